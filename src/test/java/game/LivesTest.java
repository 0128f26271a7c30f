package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 12: lives, the retry on the last one, paying to continue and the game over. */
public class LivesTest {
    @After
    public void tearDown() {
        stop();
    }

    static void die() {
        // Takes 1000 health in one call, which the test relies on to end a life at once.
        invoke(player(), "addHealth", -1000);
    }

    static void lastLife() {
        set("game.GameScreen", "livesLeft", (byte) 0);
    }

    @Test
    public void aLostLifeRespawnsAndTheLastOneOffersARetryOrTheGameOver() {
        toLevelSelect();
        playChosenLevel();
        waitPlayerReady();
        int lives = gs("livesLeft");
        die();
        // State -1 is the ship coming back, before waitPlayerReady sees 0.
        assertTrue("the ship comes back", waitUntil(() -> pl("state") == -1, 5000));
        assertEquals(lives - 1, gs("livesLeft"));
        waitPlayerReady();
        lastLife();
        die();
        // Phase 10 with screen 52 is the retry prompt on the last life.
        assertTrue("the retry prompt", waitUntil(() -> phase() == 10 && gs("menuIndex") == 52, 5000));
        tap('5');
        assertTrue("the level starts again", waitUntil(() -> phase() == 9 && pl("state") == -1, 8000));
        waitPlayerReady();
        lastLife();
        die();
        // After the retry has been used, a last-life death waits with frameCount2 at 6. The right
        // soft key then leads to the game over.
        assertTrue(waitUntil(() -> phase() == 10 && gs("frameCount2") == 6, 5000));
        tap(SOFT_RIGHT);
        assertTrue("game over leads to the menu", waitPhase(5, 15000));
        assertFalse("the campaign is over", flag("Resources", "campaignStarted"));
    }

    @Test
    public void aHealthPickupHealsUpToFullHealthAndNoFurther() {
        toLevelSelect();
        playChosenLevel();
        waitPlayerReady();
        int full = gs("lifeCap");
        // Health goes 5 below lifeCap. A type 44 spawn on the ship must bring hp back to exactly
        // lifeCap and no higher.
        invoke(player(), "addHealth", -5);
        call("game.Entity", "spawn", (short) 44, pl("posX"), pl("posY"));
        assertTrue(waitUntil(() -> pl("hp") != full - 5, 3000));
        assertEquals(full, pl("hp"));
    }

    @Test
    public void payingToContinueNeedsTwentyThousandCoinsAndCallsThePickUp() {
        toLevelSelect();
        playChosenLevel();
        waitPlayerReady();
        tap(SOFT_RIGHT);
        assertTrue(waitScreen(9, 3000));
        sleep(300);
        choose(2);
        assertTrue(waitScreen(48, 3000));
        tap('5');
        assertEquals("not enough money", 30, gs("menuIndex"));
        tap('5');
        assertTrue(waitScreen(9, 3000));
        set("game.GameScreen", "coins", 25000);
        sleep(300);
        choose(2);
        assertTrue(waitScreen(48, 3000));
        tap('5');
        assertEquals(5000, gs("coins"));
        assertTrue("the ship leaves", waitPhase(10, 5000));
        assertTrue("and comes back under the pick-up rope",
                waitUntil(() -> phase() == 9 && gs("hidden") == 1 && gs("ropeState") != -1, 10000));
    }
}
