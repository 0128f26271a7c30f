/*
 * Checks fixed rules directly through the reflection helpers: the bit each key sets in
 * GameScreen.heldKeys, the factor getScale returns for a kill count, and what unlocks once level 4
 * is won. The unlock test edits Resources.levelStates in place, plays level 4 with godMode on, and
 * then reads counters and the ninth level state.
 */
package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: the key masks, the score multiplier and the unlocks. */
public class RulesTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void eachKeySetsItsOwnMaskBit() {
        clearRms();
        start();
        assertTrue(waitPhase(2, 10000));
        Object screen = get("game.GameScreen", "instance");
        int[] keys = {'0', '5', '9', '*', '#', FIRE, SOFT_LEFT, SOFT_RIGHT};
        long[] bits = {0x10000L, 0x200000L, 0x2000000L, 1024L, 8L, 256L, 0x20000000L, 0x40000000L};
        // Each key is released and given 100 ms before the next press, so heldKeys carries exactly
        // one bit when it is read.
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            sleep(100);
            assertEquals("key " + keys[i], bits[i], ((Long) field(screen, "heldKeys")).longValue());
            release(keys[i]);
            sleep(100);
        }
    }

    @Test
    public void theScoreMultiplierStepsUpWithTheKillCountAndPracticeScoresNothing() {
        toMainMenu();
        // Counts and scales pair by index and bracket each step: 3 kills give 1 and 4 give 2, 10
        // give 2 and 11 give 4, 50 give 16 and 51 give 32.
        int[] counts = {1, 3, 4, 10, 11, 21, 31, 50, 51, 200};
        int[] scales = {1, 1, 2, 2, 4, 8, 16, 16, 32, 32};
        for (int i = 0; i < counts.length; i++) {
            assertEquals("kill " + counts[i], scales[i], call("game.GameScreen", "getScale", counts[i]));
        }
        set("game.GameScreen", "levelNumber", (byte) 0);
        set("game.GameScreen", "practiceMode", Boolean.TRUE);
        // With practiceMode set and levelNumber 0, the same 51 kills that gave 32 above give 0.
        assertEquals(0, call("game.GameScreen", "getScale", 51));
    }

    @Test
    public void levelFourOpensTheFreeModesAndTheLastLevelOpensOnceTheOthersAreDone() {
        toLevelSelect();
        byte[] states = (byte[]) get("game.Resources", "levelStates");
        for (int level = 1; level < 8; level++) {
            // Levels 1 to 7 all get state 2 except level 4, which gets 1, and continueCampaign is
            // then expected to put the cursor on 4.
            states[level] = (byte) (level == 4 ? 1 : 2);
        }
        continueCampaign();
        assertEquals(4, gs("cursorIndex"));
        startFromMissionPrompt();
        set("game.GameScreen", "godMode", Boolean.TRUE);
        press('#');
        assertTrue("level 4 tells of the free modes first", waitScreen(11, 8000));
        release('#');
        assertEquals(text(74), text(212));
        sleep(300);
        tap('5');
        assertTrue(waitPhase(7, 8000));
        byte[] counters = (byte[]) get("game.GameScreen", "counters");
        assertEquals("free mode is new", 2, counters[0]);
        assertEquals("expert mode is announced", 1, counters[1]);
        assertEquals("the last level opens", 1, states[8]);
    }
}
