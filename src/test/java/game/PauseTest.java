/*
 * Drives a level through the emulator helpers and checks pausing. Both the soft-right key and a
 * platform pause followed by a resume reach screen 9 with gameplayPaused set to 1. From that
 * screen the test resumes play, opens the in-game options and, after confirming the quit prompt
 * with '5', returns to the main menu.
 */
package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 11: the pause menu from the back key and from the platform, its options, resume and quit. */
public class PauseTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void backKeyPausesAndTheMenuResumesOpensOptionsAndQuits() {
        toLevelSelect();
        playChosenLevel();
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(9, 3000));
        assertEquals(1, gs("gameplayPaused"));
        int cameraY = gs("cameraY");
        // Half a second with cameraY unchanged shows that the paused level is not scrolling.
        sleep(500);
        assertEquals("the level stands still", cameraY, gs("cameraY"));
        // Entry 0 resumes play, while entries 1 and 3 open the options and the quit prompt below.
        choose(0);
        assertTrue("resumed", waitUntil(() -> gs("gameplayPaused") == 0, 3000));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(9, 3000));
        sleep(300);
        choose(1);
        assertTrue("in-game options", waitScreen(36, 3000));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(9, 3000));
        sleep(300);
        choose(3);
        assertTrue("quit?", waitScreen(45, 3000));
        tap('5');
        assertTrue("back at the main menu", waitPhase(5, 15000));
        assertEquals(0, gs("menuIndex"));
    }

    @Test
    public void platformPauseOpensThePauseMenu() {
        toLevelSelect();
        playChosenLevel();
        pauseApp();
        resumeApp();
        assertTrue(waitScreen(9, 3000));
        assertEquals(1, gs("gameplayPaused"));
    }
}
