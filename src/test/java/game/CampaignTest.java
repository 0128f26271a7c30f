/*
 * Plays the campaign through simulated key presses and checks state read from GameScreen, the
 * player entity and Resources. The first test covers movement, missiles, bombs, the dash and a won
 * level; the second, the level states kept after the results and where Continue resumes; the
 * third, the confirm prompt before a new campaign. After each test, stop is called.
 */
package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 7, 10 and 14: the campaign, a level played to its end, the results and the progress kept. */
public class CampaignTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void playKeysMoveFireBombAndDashAndTheLevelEndsWon() {
        toLevelSelect();
        assertEquals("the first open level", 1, gs("cursorIndex"));
        playChosenLevel();
        waitPlayerReady();
        int x = pl("posX");
        hold('3', 400);
        // Only the direction is checked, so the assertion does not depend on speed or frame
        // timing.
        assertTrue("'3' moves right", pl("posX") > x);
        x = pl("posX");
        hold('1', 400);
        assertTrue("'1' moves left", pl("posX") < x);
        sleep(400);
        int missiles = gs("ammoA");
        tap('*');
        // With the third option off, the first '*' must leave ammoA unchanged.
        assertEquals("'*' grabs while the third option is off", missiles, gs("ammoA"));
        set("game.Resources", "helpOn", Boolean.TRUE);
        // Resources.helpOn was set to true just above, so the same key must now spend exactly one
        // missile.
        tap('*');
        assertEquals("'*' fires a missile while it is on", missiles - 1, gs("ammoA"));
        int bombs = gs("bombs");
        tap('#');
        assertEquals("'#' sets off a bomb", bombs - 1, gs("bombs"));
        sleep(400);
        tap('3');
        tap('3');
        assertTrue("a double '3' dashes", waitUntil(() -> pl("state") == 3, 1000));
        assertTrue("the ship fires by itself", gs("primaryShots") > 0);
        assertTrue("the level ends won", waitPhase(7, 60000));
    }

    @Test
    public void resultsKeepTheProgressAndContinueResumesAtTheNextLevel() {
        toLevelSelect();
        playChosenLevel();
        winLevel();
        confirmCampaignResults();
        assertTrue(waitPhase(6, 10000));
        byte[] states = (byte[]) get("game.Resources", "levelStates");
        // resetCampaign opens only level 1 (state 1), so a 2 here and a 1 at level 2 both come
        // from finishing the level.
        assertEquals("level 1 done", 2, states[1]);
        assertEquals("level 2 open", 1, states[2]);

        relaunchToMainMenu();
        sleep(300);
        choose(0);
        assertTrue("the game menu with Continue", waitScreen(43, 3000));
        sleep(300);
        choose(0);
        assertTrue(waitPhase(6, 3000));
        sleep(300);
        assertEquals("continue picks the next open level", 2, gs("cursorIndex"));
    }

    @Test
    public void aNewCampaignAsksFirstWhileOneIsUnderWay() {
        toLevelSelect();
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(43, 3000));
        sleep(300);
        choose(1);
        assertTrue(waitScreen(27, 3000));
        tap(SOFT_RIGHT);
        assertTrue("no keeps the campaign", waitScreen(43, 3000));
        sleep(300);
        ((byte[]) get("game.Resources", "levelStates"))[2] = 1;
        // Level 2 was forced open just above, so after yes it must read 0 again, as resetCampaign
        // leaves every state but level 1's.
        choose(1);
        assertTrue(waitScreen(27, 3000));
        tap(SOFT_LEFT);
        assertTrue("yes goes to the level select", waitPhase(6, 3000));
        assertEquals("the campaign starts over", 0, ((byte[]) get("game.Resources", "levelStates"))[2]);
    }
}
