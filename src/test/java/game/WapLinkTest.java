package game;

import static game.Emu.*;
import static game.Game.*;
import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/** Job 18: the WAP link entry of the main menu. */
public class WapLinkTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void theDescriptorsLinkAddsAMenuEntryThatOpensIt() {
        clearRms();
        // The WAP-LINK descriptor value adds a main menu entry, shown on screen 39.
        start(Collections.singletonMap("WAP-LINK", "localhost:8080/game"));
        assertTrue(waitPhase(2, 10000));
        tap('5');
        assertTrue(waitPhase(3, 10000));
        tap(SOFT_RIGHT);
        assertTrue(waitPhase(4, 5000));
        set("game.Resources", "introPlayed", Boolean.TRUE);
        tap('5');
        assertTrue("the main menu with the link", waitPhase(5, 5000) && waitScreen(39, 3000));
        sleep(300);
        choose(1);
        assertTrue(waitScreen(41, 3000));
        sleep(300);
        tap('5');
        assertTrue(waitUntil(() -> !platformRequests.isEmpty(), 3000));
        assertEquals("http://localhost:8080/game", platformRequests.get(0));

        stop();
        // Started again without the property, the menu has no link entry.
        toMainMenu();
        assertEquals("no link, no entry", 0, gs("menuIndex"));
    }
}
