package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 9: the practice drills. */
public class PracticeTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void aDrillPlaysItsMapAndComesBackToTheDrillList() {
        toMainMenu();
        choose(0);
        assertTrue(waitScreen(1, 3000));
        sleep(300);
        choose(1);
        assertTrue("the drill list", waitPhase(12, 3000) && waitScreen(32, 3000));
        sleep(300);
        choose(0);
        assertEquals("the first drill", 0, gs("hitCooldown"));
        assertEquals(1, gs("bonusMode"));
        check(waitUntil(() -> phase() == 1 && res("loadStep") == 100, 10000), "drill loaded");
        tap('5');
        assertTrue(waitPhase(9, 5000));
        boolean message = false;
        boolean moved = false;
        long end = System.currentTimeMillis() + 60000;
        while (phase() != 12 && System.currentTimeMillis() < end) {
            if (phase() == 9 && gs("menuIndex") == 11) {
                message = true;
                sleep(300);
                tap('5');
            } else if (!moved && pl("state") == 0) {
                // the drill: up, down, left and right
                for (int key : new int[] {'2', '5', '1', '3'}) {
                    hold(key, 300);
                }
                moved = true;
            }
            sleep(100);
        }
        assertTrue("the drill's messages show", message);
        assertEquals("back at the drill list", 12, phase());
    }
}
