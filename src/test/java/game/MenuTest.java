package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 3 to 6 and 16 to 20: the sound prompt, the title, the main menu, options, help, exit and the key sequences. */
public class MenuTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void soundPromptConfirmTurnsSoundOnAndStartsTheMenuMusic() {
        toTitle(true);
        assertTrue(flag("Resources", "soundEnabled"));
        // Music follows the sound choice made at the prompt.
        assertEquals(Boolean.TRUE, call("game.BaseScreen", "isMusicEnabled"));
        assertEquals("menu music", 0, res("currentSound"));
        // toTitle clears the record store, so the second run is asked about sound again.
        stop();
        toTitle(false);
        assertFalse(flag("Resources", "soundEnabled"));
        assertEquals(Boolean.FALSE, call("game.BaseScreen", "isMusicEnabled"));
    }

    @Test
    public void titlePlaysTheIntroTheFirstTimeAndOpensTheMenuAfter() {
        toTitle(false);
        tap('5');
        assertTrue(waitPhase(1, 3000));
        // The title's first key loads the intro level: difficulty 4, level 0.
        assertEquals("intro difficulty", 4, gs("difficulty"));
        assertEquals(0, gs("levelNumber"));
        assertTrue(waitUntil(() -> res("loadStep") == 100, 8000));
        tap('5');
        assertTrue("the intro level plays", waitPhase(9, 3000));
        // The relaunch keeps the record of the played intro, so the title leads to the main menu.
        relaunchToMainMenu();
        assertEquals(0, gs("menuIndex"));
    }

    @Test
    public void mainMenuMovesAndOpensEachEntry() {
        toMainMenu();
        tap('2');
        assertEquals("'2' from the first entry wraps to the last", 4, gs("commandIndex"));
        tap('8');
        assertEquals(0, gs("commandIndex"));
        // Entries 0 to 2 open screens 1, 34 and 2, each closed with the right soft key. Entry 3
        // replays the intro and entry 4 is exit, both checked separately.
        int[] screens = {1, 34, 2};
        for (int i = 0; i < screens.length; i++) {
            choose(i);
            assertTrue("entry " + i, waitScreen(screens[i], 3000));
            sleep(300);
            tap(SOFT_RIGHT);
            assertTrue(waitScreen(0, 3000));
            sleep(300);
        }
        choose(3);
        assertTrue("the intro again", waitPhase(1, 3000));
        assertEquals(4, gs("difficulty"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        toMainMenu();
        choose(4);
        assertTrue(waitScreen(28, 3000));
        sleep(300);
        tap(SOFT_RIGHT);
        assertTrue("no goes back", waitScreen(0, 3000));
        sleep(300);
        choose(4);
        assertTrue(waitScreen(28, 3000));
        sleep(300);
        tap(SOFT_LEFT);
        // Becomes true once the MIDlet calls notifyDestroyed.
        assertTrue(waitUntil(Emu::appEnded, 3000));
    }

    @Test
    public void optionsToggleSoundVibrationAndTheThirdOptionAndKeepThem() {
        toMainMenu();
        choose(1);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        choose(0);
        assertTrue(waitScreen(3, 3000));
        tap('6');
        assertTrue(flag("Resources", "soundEnabled"));
        assertEquals("the menu music starts", 0, res("currentSound"));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        choose(1);
        assertTrue(waitScreen(4, 3000));
        tap('4');
        assertTrue(flag("Resources", "vibeOn"));
        assertEquals(Boolean.TRUE, call("game.BaseScreen", "isVibrationEnabled"));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        choose(2);
        assertTrue(waitScreen(35, 3000));
        tap('6');
        assertTrue(flag("Resources", "helpOn"));

        // Relaunched without clearing, so all three settings must come from the record store.
        stop();
        start();
        assertTrue(waitPhase(3, 12000));
        assertTrue(flag("Resources", "soundEnabled"));
        assertTrue(flag("Resources", "vibeOn"));
        assertTrue(flag("Resources", "helpOn"));
    }

    @Test
    public void languageChangedFromOptionsComesBackToOptions() {
        toMainMenu();
        choose(1);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        // Options item 6 opens the language picker. After loading, the options screen (34) returns
        // in the new language.
        choose(6);
        assertTrue(waitPhase(2, 3000));
        tap('6');
        tap('5');
        assertTrue(waitPhase(1, 3000));
        assertTrue(waitPhase(5, 8000));
        assertEquals(34, gs("menuIndex"));
        assertEquals("OPTIONS", text(121));
    }

    @Test
    public void helpPagesTurnAndScrollAndTheTopFiveAndAboutOpen() {
        toMainMenu();
        choose(2);
        assertTrue(waitScreen(2, 3000));
        sleep(300);
        // Text 80 holds the current help page's body.
        String firstBody = text(80);
        tap('6');
        assertEquals(1, gs("helpPage"));
        assertNotEquals("the page body changes", firstBody, text(80));
        tap('4');
        // From page 1, the first '4' goes to page 0 and the second wraps to page 5, the last.
        tap('4');
        assertEquals("'4' from the first page wraps to the last", 5, gs("helpPage"));
        int scroll = gs("scrollPos");
        // Held for 400 ms; the check only needs scrollPos to grow.
        press('2');
        sleep(400);
        release('2');
        assertTrue("'2' scrolls", gs("scrollPos") > scroll);
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(0, 3000));
        sleep(300);
        choose(1);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        choose(3);
        assertTrue("top five", waitScreen(37, 3000));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(34, 3000));
        sleep(300);
        choose(4);
        assertTrue("about", waitScreen(38, 3000));
    }

    @Test
    public void keySequencesOnTheMenuToggleTheHiddenModes() {
        toMainMenu();
        // '*' followed by three digits toggles a mode: *170 god mode, *039 debug info. Typing a
        // sequence again switches that mode off.
        for (int k : new int[] {'*', '1', '7', '0'}) {
            tap(k);
        }
        assertEquals(1, gs("godMode"));
        for (int k : new int[] {'*', '0', '3', '9'}) {
            tap(k);
        }
        assertEquals(1, gs("showDebugInfo"));
        for (int k : new int[] {'*', '1', '7', '0'}) {
            tap(k);
        }
        assertEquals(0, gs("godMode"));
    }

    /** The strings the game draws in one frame of its own paint. */
    static String frameTexts() {
        StringBuilder drawn = new StringBuilder();
        // Only drawString is recorded, each string followed by '|', so the patterns below can
        // anchor on those separators.
        invoke(get("game.GameScreen", "instance"), "paintFrame", new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.append(s).append('|');
            }
        });
        return drawn.toString();
    }

    @Test
    public void debugKeySequenceShowsTheFrameTimeInPlayUntilTypedAgain() {
        toMainMenu();
        for (int k : new int[] {'*', '0', '3', '9'}) {
            tap(k);
        }
        newCampaign();
        playChosenLevel();
        // Some drawn string must be exactly a number followed by " ms".
        assertTrue("the frame time", frameTexts().matches("(.*\\|)?\\d+ ms\\|.*"));
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(9, 3000));
        sleep(300);
        // Typed on the pause screen, before choosing Continue.
        for (int k : new int[] {'*', '0', '3', '9'}) {
            tap(k);
        }
        choose(0);
        // Continue unpauses the play before the frame is painted again.
        assertTrue(waitUntil(() -> gs("gameplayPaused") == 0, 3000));
        assertFalse("typed again, it is gone", frameTexts().contains(" ms|"));
    }
}
