/*
 * Plays each of the six practice drills by reacting to the messages the game shows. Whenever the
 * game sits in phase 9, paused on menu 11, the test records currentEvent, dismisses the message
 * with '5', waits for the player and performs the inputs that act maps to that message. A drill
 * ends when the phase returns to 12, and the recorded message ids must then equal that drill's
 * entry in MESSAGES, in order. setMissileAim walks the pause and options screens to set helpOn,
 * and target finds the entity that the missile drill must shoot.
 */
package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 9: the practice drills, each played by doing what its messages ask. */
public class PracticeTest {
    @After
    public void tearDown() {
        stop();
    }

    /** The messages each drill shows; the missile drill's first try is made with the wrong aim. */
    private static final List<List<Integer>> MESSAGES = Arrays.asList(
            Arrays.asList(190, 196, 197, 198, 199, 195),
            Arrays.asList(200, 188, 200, 201, 203, 202),
            Arrays.asList(205, 207),
            Arrays.asList(209),
            Arrays.asList(211),
            Arrays.asList(210));

    @Test
    public void everyDrillEndsBackAtTheDrillListOnceItsStepsAreDone() {
        toMainMenu();
        choose(0);
        assertTrue(waitScreen(1, 3000));
        sleep(300);
        choose(1);
        // The loop index is both the list entry chosen and the index into MESSAGES, so MESSAGES
        // must stay in the drill list's order.
        for (int drill = 0; drill < MESSAGES.size(); drill++) {
            assertTrue("the drill list", waitPhase(12, 10000) && waitScreen(32, 3000));
            sleep(300);
            choose(drill);
            assertEquals(drill, gs("drillIndex"));
            check(waitUntil(() -> phase() == 1 && res("loadStep") == 100, 10000), "drill loaded");
            tap('5');
            assertTrue(waitPhase(9, 5000));
            List<Integer> shown = new ArrayList<Integer>();
            // Each drill gets at most 90 seconds; when time runs out the loop stops and the
            // comparison below fails instead of hanging.
            long end = System.currentTimeMillis() + 90000;
            while (phase() != 12 && System.currentTimeMillis() < end) {
                // Only a paused message screen triggers a reaction; otherwise the loop just polls
                // every 50 ms.
                if (phase() == 9 && gs("menuIndex") == 11 && gs("gameplayPaused") == 1) {
                    int text = gs("currentEvent");
                    shown.add(text);
                    sleep(300);
                    tap('5');
                    waitPlayerReady();
                    // retried is true for any message after the first one. In the missile drill
                    // (200, 188, 200, ...), the first 200 sees a size of 1 and gets false, while
                    // the second 200 sees a size of 3 and gets true.
                    act(text, shown.size() > 1);
                }
                sleep(50);
            }
            assertEquals("drill " + drill, MESSAGES.get(drill), shown);
        }
        assertTrue(waitPhase(12, 10000));
    }

    /** Does what the message asks. */
    private static void act(int text, boolean retried) {
        switch (text) {
            case 190:
                for (int key : new int[] {'2', '5', '1', '3'}) {
                    hold(key, 300);
                }
                break;
            case 196:
                tap('1');
                tap('1');
                break;
            case 198:
                tap('5');
                tap('5');
                break;
            case 200:
            case 201:
                // The first 200 leaves the aim as it is, the repeated 200 sets auto aim, and 201
                // sets manual aim.
                if (text == 201 || retried) {
                    setMissileAim(text == 200);
                }
                assertTrue("a target above", waitUntil(() -> target() != null, 10000));
                tap('*');
                if (text == 201) {
                    tap('7');
                }
                break;
            case 205:
                hold('9', 300);
                break;
            case 209:
                tap('#');
                break;
            case 211:
                assertTrue("the alert", waitUntil(() -> gs("alerted") == 1, 8000));
                tap('8');
                break;
            case 210:
                hold('0', 300);
                break;
            default:
                break;
        }
    }

    /** Pause, Options, Missile aim: Auto or Manual, and back to the drill. */
    private static void setMissileAim(boolean auto) {
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(46, 3000));
        sleep(300);
        choose(1);
        assertTrue(waitScreen(36, 3000));
        sleep(300);
        choose(2);
        assertTrue(waitScreen(35, 3000));
        // '4' is tapped only when helpOn differs from the wanted value; the final assertion
        // confirms that helpOn ended on that value.
        if (res("helpOn") != (auto ? 1 : 0)) {
            tap('4');
        }
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(36, 3000));
        sleep(300);
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(46, 3000));
        sleep(300);
        choose(0);
        assertTrue("resumed", waitUntil(() -> gs("gameplayPaused") == 0, 5000));
        assertEquals(auto ? 1 : 0, res("helpOn"));
    }

    /** The missile drill's target (kind 32) on the screen above the player, if any. */
    private static Object target() {
        for (Object e : (Object[]) get("game.Entity", "entities")) {
            int y = ((Number) field(e, "posY")).intValue();
            // Bounds are shifted left by 12, the same scale as posY. A match needs a y above 20 <<
            // 12 (81920) and more than 40 << 12 (163840) below the player's posY.
            if ((Boolean) field(e, "active") && ((Number) field(e, "type")).intValue() == 32 && y > 20 << 12
                    && y < pl("posY") - (40 << 12)) {
                return e;
            }
        }
        return null;
    }
}
