package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: the launch and the first run's language choice. */
public class LaunchTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void firstRunShowsSplashThenPickerLoadingSoundPromptAndTitle() {
        clearRms();
        start();
        // The splash image is loaded while the phase is still 0.
        assertTrue(waitUntil(() -> get("game.GameScreen", "splashImage") != null, 3000));
        assertEquals(0, phase());
        assertTrue("language picker", waitPhase(2, 8000));
        tap('5');
        assertTrue("loading", waitPhase(1, 2000));
        assertTrue("sound prompt", waitPhase(3, 8000));
        assertEquals(31, gs("menuIndex"));
        tap(SOFT_RIGHT);
        assertTrue("title", waitPhase(4, 3000));
    }

    @Test
    public void languageWrapsRoundIsSavedAndSkippedOnTheNextLaunch() {
        clearRms();
        start();
        assertTrue(waitPhase(2, 8000));
        tap('4');
        // Index 1 is the last language, so the picker holds two.
        assertEquals("'4' from the first language wraps to the last", 1, res("languageIndex"));
        tap('6');
        assertEquals("'6' from the last wraps to the first", 0, res("languageIndex"));
        // Chooses index 1 before confirming.
        tap('6');
        tap('5');
        assertTrue(waitPhase(3, 8000));
        assertEquals("texts of the second language", "ENABLE SOUND?", text(35));
        tap(SOFT_RIGHT);
        assertTrue(waitPhase(4, 3000));
        tap('5');
        // The title's key leads to loading, and that is when the record is written. Stopping
        // earlier would lose the language.
        assertTrue("the title's key saves the record", waitPhase(1, 3000));

        stop();
        start();
        // The saved language lets the second launch go straight to loading.
        assertTrue("second launch loads without the picker", waitPhase(1, 8000));
        assertTrue(waitPhase(3, 8000));
        assertEquals(1, res("languageIndex"));
        assertEquals("ENABLE SOUND?", text(35));
    }

    @Test
    public void aRotatedDisplayModeDrawsIntoATurnedBackBuffer() {
        clearRms();
        start();
        assertTrue(waitPhase(2, 8000));
        // Display mode 1 turns the back buffer, giving 220 wide by 176 high.
        invoke(get("game.GameScreen", "instance"), "setDisplayMode", 1);
        Object buffer = get("game.BaseScreen", "backBuffer");
        assertEquals(220, invoke(buffer, "getWidth"));
        assertEquals(176, invoke(buffer, "getHeight"));
        // Leaves an empty record store behind.
        clearRms();
    }
}
