package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 15: the ending after the campaign's last level. */
public class EndingTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void winningTheLastLevelPlaysTheEndingThenTheMenu() {
        toLevelSelect();
        // This is the game's live static array, so writes change the running game's level states.
        byte[] states = (byte[]) get("game.Resources", "levelStates");
        for (int level = 1; level < 8; level++) {
            // Levels 1 to 7 get state 2 and level 8 gets state 1, so level 8 is the one Continue
            // selects, as the next assertion checks.
            states[level] = 2;
        }
        states[8] = 1;
        continueCampaign();
        assertEquals("the last level is the open one", 8, gs("cursorIndex"));
        startFromMissionPrompt();
        winLevel();
        confirmCampaignResults();
        assertTrue("the ending", waitPhase(18, 10000));
        assertEquals("expert mode is open", 2, ((byte[]) get("game.GameScreen", "counters"))[1]);
        assertTrue("it waits for a key at its end", waitUntil(() -> gs("frameCount2") == 6, 60000));
        sleep(500);
        tap('5');
        assertTrue("back at the main menu", waitPhase(5, 10000));
        assertFalse(flag("Resources", "campaignStarted"));
    }
}
