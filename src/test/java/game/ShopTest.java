/*
 * Wins the chosen level, moves from the campaign results to the mission prompt, and tries the shop
 * twice. With the starting coins, choosing the shop shows menu 30; once coins is forced to 60000,
 * the shop opens. There the test buys cell 10, checks that its cellThresholds price is deducted
 * and its cellFlags entry becomes 0, and with zero coins gets menu 30 again. The bought upgrade
 * then shows as a specialCount of 2 in the next mission.
 */
package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 13: the mission prompt before a later campaign level and the upgrade shop. */
public class ShopTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void theShopSellsAnUpgradeWhenTheCoinsSufficeAndSaysSoWhenNot() {
        toLevelSelect();
        playChosenLevel();
        winLevel();
        confirmCampaignResults();
        assertTrue(waitPhase(6, 10000));
        sleep(300);
        assertEquals(2, gs("cursorIndex"));
        tap(SOFT_LEFT);
        assertTrue("the mission prompt", waitPhase(17, 3000) && waitScreen(42, 3000));
        sleep(300);
        choose(1);
        assertEquals("not enough money for anything", 30, gs("menuIndex"));
        tap('5');
        assertTrue(waitScreen(42, 3000));
        sleep(300);
        set("game.GameScreen", "coins", 60000);
        choose(1);
        assertTrue("the shop", waitPhase(8, 3000));
        sleep(300);
        int first = gs("cellCursor");
        tap('6');
        assertNotEquals("'6' moves to the next upgrade", first, gs("cellCursor"));
        tap('4');
        assertEquals(first, gs("cellCursor"));
        // Two taps of '4' starting from the first cell are expected to land on cell 10.
        tap('4');
        assertEquals("Specials x2", 10, gs("cellCursor"));
        int price = ((int[]) get("game.GameScreen", "cellThresholds"))[10];
        tap('5');
        assertEquals(29, gs("menuIndex"));
        tap('5');
        assertEquals(60000 - price, gs("coins"));
        assertEquals("bought", 0, ((byte[]) get("game.GameScreen", "cellFlags"))[10]);
        set("game.GameScreen", "coins", 0);
        tap('5');
        assertEquals("not enough money", 30, gs("menuIndex"));
        tap('5');
        tap(SOFT_RIGHT);
        assertTrue("back to the prompt", waitPhase(17, 3000));
        startMission();
        assertEquals("the next mission has two specials", 2, gs("specialCount"));
    }
}
