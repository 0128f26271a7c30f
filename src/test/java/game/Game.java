package game;

import static game.Emu.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Game-side helpers for the tests: the running game's state, read through the classes
 * MicroEmulator loaded, and the ways to the screens the tests start from.
 */
final class Game {
    private Game() {}

    /** The phase (state) BaseScreen is running. */
    static int phase() {
        // The phase is an instance field of the screen object, unlike the statics read by gs and
        // res.
        return ((Number) field(get("game.GameScreen", "instance"), "currentPhase")).intValue();
    }

    /** A static GameScreen number. */
    static int gs(String name) {
        Object v = get("game.GameScreen", name);
        // Boolean statics read as 1 or 0, so flags and numbers compare alike with assertEquals.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** A static Resources number. */
    static int res(String name) {
        Object v = get("game.Resources", name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static boolean flag(String cls, String name) {
        // The field must be a boolean; a number field fails the cast.
        return (Boolean) get("game." + cls, name);
    }

    static String text(int id) {
        return ((String[]) get("game.Resources", "texts"))[id];
    }

    static boolean waitPhase(int p, long ms) {
        return waitUntil(() -> phase() == p, ms);
    }

    static boolean waitScreen(int screen, long ms) {
        return waitUntil(() -> gs("menuIndex") == screen, ms);
    }

    /** An instance field, searched up the class chain. */
    static Object field(Object o, String name) {
        try {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Searches from the object's own class upward; the first field with the name
                    // wins.
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(o);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls an instance method by name and arity. */
    static Object invoke(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first name-and-arity match wins, as in Emu.call.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object player() {
        return get("game.GameScreen", "player");
    }

    /** A number field of the player. */
    static int pl(String name) {
        return ((Number) field(player(), name)).intValue();
    }

    static void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
    }

    /** Waits until the player has risen into view and stands idle. */
    static void waitPlayerReady() {
        check(waitUntil(() -> pl("state") == 0, 5000), "player in view");
    }

    /** A first launch with a fresh record store, up to the title, with sound on or off. */
    static void toTitle(boolean sound) {
        // Empty record store, so the launch goes through the language picker like a first run.
        clearRms();
        start();
        check(waitPhase(2, 10000), "language picker");
        tap('5');
        check(waitPhase(3, 10000), "sound prompt");
        // The left soft key answers yes to sound, the right soft key no.
        tap(sound ? SOFT_LEFT : SOFT_RIGHT);
        check(waitPhase(4, 5000), "title");
    }

    /** On to the main menu; the intro is marked as seen so that the title leads straight there. */
    static void toMainMenu() {
        // Sets the flag before the title's key. Without it, the title starts the intro level
        // instead, as MenuTest's title test shows.
        toTitle(false);
        set("game.Resources", "introPlayed", Boolean.TRUE);
        tap('5');
        // Phase 5 covers several menu screens, so screen 0 is waited for as well.
        check(waitPhase(5, 5000) && waitScreen(0, 3000), "main menu");
        sleep(300);
    }

    /** A later launch, with the record kept: the sound prompt, then the title, to the main menu. */
    static void relaunchToMainMenu() {
        stop();
        start();
        check(waitPhase(3, 12000), "sound prompt");
        tap(SOFT_RIGHT);
        check(waitPhase(4, 3000), "title");
        tap('5');
        check(waitPhase(5, 3000), "main menu");
    }

    /** Moves a list's cursor to item i with '8' and confirms it with '5'. */
    static void choose(int item) {
        // The item must exist in the current list; otherwise the cursor never matches and this
        // loop never ends.
        while (gs("commandIndex") != item) {
            tap('8');
        }
        tap('5');
    }

    /** A first launch to the main menu, then a new campaign, through its intro, to the level select. */
    static void toLevelSelect() {
        toMainMenu();
        newCampaign();
    }

    /** From the main menu: a new campaign, through its intro, to the level select. */
    static void newCampaign() {
        choose(0);
        // In a new campaign the game menu is screen 1. continueCampaign waits for screen 43
        // instead.
        check(waitScreen(1, 3000), "game menu");
        choose(0);
        check(waitPhase(19, 5000), "campaign intro");
        sleep(300);
        tap('5');
        check(waitPhase(6, 5000), "level select");
        sleep(500);
    }

    /** From the level select: back to the game menu and Continue, to the level select again. */
    static void continueCampaign() {
        tap(SOFT_RIGHT);
        check(waitScreen(43, 3000), "game menu");
        sleep(300);
        choose(0);
        check(waitPhase(6, 3000), "level select");
        sleep(300);
    }

    /** Through a later campaign level's mission prompt, Start, to the play. */
    static void startFromMissionPrompt() {
        tap(SOFT_LEFT);
        check(waitPhase(17, 3000), "mission prompt");
        startMission();
    }

    /** On the mission prompt: Start, to the play. */
    static void startMission() {
        sleep(300);
        choose(0);
        // loadStep reaching 100 marks the level as loaded; only then does '5' start the play.
        check(waitUntil(() -> res("loadStep") == 100, 10000), "level loaded");
        tap('5');
        check(waitPhase(9, 5000), "play");
    }

    /** Starts the chosen level from the level select and waits for the play. */
    static void playChosenLevel() {
        tap(SOFT_LEFT);
        check(waitPhase(1, 5000), "level load");
        check(waitUntil(() -> res("loadStep") == 100, 10000), "level loaded");
        tap('5');
        // Play is reached only once the phase is 9 and exitStarted is 0.
        check(waitPhase(9, 5000) && waitUntil(() -> gs("exitStarted") == 0, 3000), "play");
    }

    /** In play: god mode's held '#' ends the level won at once. */
    static void winLevel() {
        set("game.GameScreen", "godMode", Boolean.TRUE);
        // '#' stays held until the results phase is reached, and only then is released.
        press('#');
        check(waitPhase(7, 8000), "results");
        release('#');
    }

    /** From a campaign's results, through both pages to what follows. */
    static void confirmCampaignResults() {
        // frameCount2 at -2 and -4 mark the first and second results pages.
        check(waitUntil(() -> gs("frameCount2") == -2, 5000), "results shown");
        tap('5');
        check(waitUntil(() -> gs("frameCount2") == -4, 5000), "second page");
        tap('5');
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            // The message carries the current phase and screen to show where the flow stopped.
            throw new AssertionError("did not reach: " + what + " (phase " + phase() + ", screen " + gs("menuIndex") + ")");
        }
    }
}
