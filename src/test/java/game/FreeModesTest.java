package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 8, and the records of job 14: the free modes, their level choice and best results. */
public class FreeModesTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void freeModeCyclesTheOpenLevelsShowsTheirRecordsAndKeepsANewBest() {
        toMainMenu();
        // Live static arrays of the running game; writes here change its state directly.
        byte[] counters = (byte[]) get("game.GameScreen", "counters");
        counters[0] = 2;
        counters[1] = 1;
        byte[] unlocked = (byte[]) get("game.Resources", "unlockedLevels");
        unlocked[1] = 1;
        unlocked[3] = 1;
        int[][][] best = (int[][][]) get("game.GameScreen", "bestRecords");
        // The third value is read back as a text id: the rank shown must contain text(135).
        best[0][3] = new int[] {1234, 56, 135};
        choose(0);
        assertTrue(waitScreen(44, 3000));
        sleep(300);
        choose(2);
        assertEquals("expert mode is still locked", 53, gs("menuIndex"));
        tap('5');
        assertTrue(waitScreen(44, 3000));
        sleep(300);
        choose(1);
        assertEquals("free mode's notice", 55, gs("menuIndex"));
        tap('5');
        assertTrue(waitPhase(6, 3000));
        sleep(300);
        assertEquals(1, gs("cursorIndex"));
        // Only levels 1 and 3 were unlocked above, so '6' goes from 1 to 3, and the next '6' wraps
        // back to 1.
        tap('6');
        assertEquals("'6' skips the closed levels", 3, gs("cursorIndex"));
        assertTrue("the level's best score", text(14).contains("|1234|"));
        assertTrue("accuracy", text(14).contains("|56%|"));
        assertTrue("rank", text(14).contains(text(135)));
        tap('6');
        assertEquals("and wraps round", 1, gs("cursorIndex"));
        playChosenLevel();
        winLevel();
        assertTrue(waitUntil(() -> gs("frameCount2") == -2, 5000));
        int score = ((int[][]) get("game.GameScreen", "resultTable"))[0][1];
        assertTrue(score > 0);
        tap('5');
        assertTrue("back to the level select", waitPhase(6, 10000));
        // Reads the array fetched before the run, so this holds only while the game updates the
        // record in place.
        assertEquals("the new best score", score, best[0][1][0]);

        // Relaunched without clearRms(), so the best score must come back from the record store.
        stop();
        start();
        // With the language already saved, the launch goes straight to the sound prompt.
        assertTrue(waitPhase(3, 12000));
        assertEquals("kept across runs", score, ((int[][][]) get("game.GameScreen", "bestRecords"))[0][1][0]);
    }
}
