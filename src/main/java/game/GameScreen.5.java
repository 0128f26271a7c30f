package game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

    public static byte STATE_RUN2 = 0, STATE_FINISH = 3, STATE_NONE = -1;
    public static int boundY = 614400, ammoCount, cellCountL;
    public static int barBase = 16, screenX, screenY;
    public static int baseY = 0, maxLength = 100, intensity, clearance, heightTarget;
    public static byte lastInput, bestTime, respawnTimer;
    public static int elapsedTime, animPhase, lastY = 0, holdTimer = 0;
    public static boolean autoMove, isEntering = true, flying = false, dead = false, bossReady, paused2;
    public static final byte[] routePoints = { 28, 52, 24, 40, 31, 35, 52, 45, 62, 36, 8, 37, 46, 41, 76, 35, 92, 46 };
    public static Entity player, checkpoint;
    public static int originX, meterValue = 0;
    private static int colsVisible, lineY1, lineX2, lineY2;
    public static boolean hasFinishedLap;
    public final static long flagLeft = 0x20000L | GameScreen.flagLeftBase, FLAG_B = 0x80000L | GameScreen.flagBBase, flagRight = 0x40000L | GameScreen.flagRightBase;

    // fixed-point (<< 12) positions of the last 32 rope points
    public static int[] headingHistory = new int[32];
    public static int[] historyI = new int[32];
    public static int mode = 0;
    public static byte cursorIndex = 1;
    public static boolean paused3 = false;
    public static boolean bonusMode;
    public static boolean finished2 = false;
    public static boolean hidden = false;
    public static boolean hasTarget2;
    public static short hitCooldown = 0;
    public static boolean hasTarget = false;
    public static int messageTimer;
    public static String message = "";
    public static int score;
    public static short pressCount;
    public static byte difficulty;
    public static short ammoA, ammo, bombs;
    public static boolean[] keyHeld = { false, false, false, false, false, false, false, false, false, false };
    public static int stateArg;
    public static int stateTimer;

    private static void drawRoute(Graphics g, int targetX) {
        if (targetX == 6) {
            animPhase = cursorIndex;
        } else {
            animPhase = mode;
        }
        // node state 2 is always marked, state 1 only on screens 6 and 12
        byte[] cpState = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        if (difficulty == 0) {
            cpState = Resources.nodeStatesEasy;
        } else if (difficulty == 2) {
            cpState = Resources.nodeStatesHard;
        }
        if (targetX == 12) {
            animPhase = 0;
        }
        Renderer.drawBackground(g);
        int bx = originX;
        g.setColor(0xff808080);
        short[] map = SpriteBank.getFrameSize(SpriteBank.frameSlots[3], 88, 110, 0, 0);
        // DRAW CONNECTIONS
        colsVisible = bx + (routePoints[2] * map[0]) / 100;
        lineY1 = 23 + ((routePoints[3] * map[1]) / 100);
        // routeOrder lists node indices starting from its second entry. -1 ends the path and 0
        // entries are skipped, so segments chain from the previous node to each listed one.
        for (int i = 1; i < Resources.routeOrder.length; i++) {
            if (Resources.routeOrder[i] == -1) {
                break;
            }
            if (Resources.routeOrder[i] == 0) {
                continue;
            }
            lineX2 = bx + (routePoints[Resources.routeOrder[i] << 1] * map[0]) / 100;
            lineY2 = 23 + ((routePoints[(Resources.routeOrder[i] << 1) + 1] * map[1]) / 100);
            g.drawLine(colsVisible, lineY1, lineX2, lineY2);
            colsVisible = lineX2;
            lineY1 = lineY2;
        }
        // The final segment always runs to the current node, animPhase, even if it is not in
        // routeOrder.
        lineX2 = bx + (routePoints[animPhase << 1] * map[0]) / 100;
        lineY2 = 23 + ((routePoints[(animPhase << 1) + 1] * map[1]) / 100);
        g.drawLine(colsVisible, lineY1, lineX2, lineY2);
        // DRAW NODES
        for (int i = 2; i < routePoints.length; i += 2) {
            // The current node blinks: it is skipped on frames 0-7 of every 16-frame cycle.
            if (i >> 1 == animPhase) {
                if ((Renderer.frameCount & 15) <= 7) {
                    continue;
                }
            }
            colsVisible = bx + (routePoints[i] * map[0]) / 100;
            lineY1 = 23 + ((routePoints[i + 1] * map[1]) / 100);
            if (cpState[i >> 1] == 2) {
                g.setColor(0x0000ff00);
            } else if (cpState[i >> 1] == 1) {
                g.setColor(0x00ff0000);
            }
            // State 2 nodes are always drawn. State 1 nodes are drawn only when targetX is 6 or
            // 12. Other states leave the colour from the previous node and are not drawn.
            if (cpState[i >> 1] == 2 || ((targetX == 6 || targetX == 12) && cpState[i >> 1] == 1)) {
                g.fillRect(colsVisible, lineY1, 2, 2);
                g.setColor(0x00000000);
                g.drawRect(colsVisible - 1, lineY1 - 1, 2 + 1, 2 + 1);
            }
        }
        int cpCount = 0;
        // Node 0 is not counted, matching the node loop, which also starts at pair 1.
        for (int i = 0 + 1; i < cpState.length; i++) {
            if (cpState[i] == 1) {
                cpCount++;
            }
        }
        if (difficulty != 2 && cpCount > 1 && ((Renderer.frameCount & 15) > 7)) {
            if (targetX == 6) {
                // diff cycles 85, 86, 87 every 9 frames, so the two arrows bob at either side of
                // centre 88, the second one mirrored.
                int diff = 1 + ((Renderer.frameCount / 9) % 3) + 84;
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 - diff, 63, 0, 0, null, 0);
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 + diff, 63, 0, 1, null, 0);
            }
        }
    }

    /**
     * Maps a checkpoint and an index to a text or event id. Unknown pairs return 0. Some pairs
     * also clear flying and refill ammoA as a side effect.
     */
    private static int getFrameDelay(int cpIndex, int ultimateIndex) {
        int eventId = 0;
        switch (cpIndex) {
            case 0: {
                switch (ultimateIndex) {
                    case 0: {
                        eventId = 190;
                        break;
                    }
                    case 1: {
                        eventId = 200;
                        flying = false;
                        break;
                    }
                    case 2: {
                        eventId = 205;
                        break;
                    }
                    case 3: {
                        eventId = 209;
                        break;
                    }
                    case 4: {
                        eventId = 211;
                        break;
                    }
                    case 5: {
                        eventId = 210;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (ultimateIndex) {
                    case 0: {
                        eventId = 196;
                        break;
                    }
                    case 1: {
                        eventId = 201;
                        flying = false;
                        ammoA = 5;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (ultimateIndex) {
                    case 0: {
                        eventId = 198;
                        break;
                    }
                    case 1: {
                        eventId = 202;
                        break;
                    }
                    case 2: {
                        eventId = 207;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (ultimateIndex) {
                    case 0: {
                        eventId = 195;
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return eventId;
    }

    /**
     * Returns true when the pickup is accepted. An accepted pickup starts the sound or phase in
     * soundId, sets the player's boostA action and refills elapsedTime to the full airTimeBase. A
     * rejected pickup whose flag bit was set instead clears that bit and opens text 197 or 199.
     */
    private static boolean handleInput(int itemType, int itemSubtype) {
        boolean valid = false;
        int soundId = 187;
        boolean keyPressed = false;
        switch (itemType) {
            case 1: {
                if (itemSubtype == 0) {
                    // When all four keys 0-3 are held, they are consumed and the pickup is
                    // refused.
                    if (keyHeld[1] && keyHeld[0] && keyHeld[2] && keyHeld[3]) {
                        keyHeld[1] = false;
                        keyHeld[0] = false;
                        keyHeld[2] = false;
                        keyHeld[3] = false;
                    } else {
                        valid = true;
                    }
                    break;
                }
                if (hitCooldown == 1) {
                    if (dead) {
                        dead = false;
                    } else {
                        // The hold on key 9 is consumed whether or not the pickup is taken.
                        // pressCount is reset either way.
                        if (pressCount < 1 || !keyHeld[9]) {
                            valid = true;
                            hasTarget2 = false;
                            flying = true;
                            if (!Resources.hintShown) {
                                soundId = 188;
                            }
                            ammoA = 5;
                        }
                        pressCount = 0;
                        keyHeld[9] = false;
                    }
                } else if (hitCooldown == 2) {
                    if (!keyHeld[5]) {
                        valid = true;
                        ammo = 5;
                    } else {
                        keyHeld[5] = false;
                    }
                } else if (hitCooldown == 3) {
                    if (!keyHeld[7]) {
                        valid = true;
                        bombs = 5;
                    } else {
                        keyHeld[7] = false;
                    }
                } else if (hitCooldown == 4) {
                    if (!keyHeld[6]) {
                        valid = true;
                        paused3 = false;
                    } else {
                        keyHeld[6] = false;
                    }
                } else if (hitCooldown == 5) {
                    if (!keyHeld[8]) {
                        valid = true;
                    } else {
                        keyHeld[8] = false;
                    }
                }
                break;
            }
            case 2: {
                if (hitCooldown == 0) {
                    if ((eventFlags & 2) == 0) {
                        valid = true;
                    } else {
                        eventFlags &= (~2);
                        keyPressed = true;
                    }
                } else if (hitCooldown == 1) {
                    // With key 4 held after at least one press, phase 203 opens instead of taking
                    // the pickup.
                    if (pressCount >= 1 && keyHeld[4]) {
                        beginPhase(203);
                    } else {
                        valid = true;
                        hasTarget2 = false;
                        dead = true;
                        flying = true;
                        ammoA = 5;
                    }
                    pressCount = 0;
                    keyHeld[4] = false;
                }
                break;
            }
            case 3: {
                if (hitCooldown == 0) {
                    if ((eventFlags & 4) == 0) {
                        valid = true;
                    } else {
                        eventFlags &= (~4);
                        keyPressed = true;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (valid) {
            beginPhase(soundId);
            player.setAction(boostA);
            elapsedTime = airTimeBase << 12;
        } else if (keyPressed) {
            beginPhase(itemType == 2 ? 197 : 199);
        }
        return valid;
    }

    /**
     * Copies the phase text into slot 212 before screen 11 opens, so that screen shows it. Entry
     * state is reset to 4 frames from zero ticks.
     */
    private static void beginPhase(int phase) {
        Resources.texts[212] = Resources.texts[phase];
        showScreen((short) 11);
        paused2 = true;
        isEntering = true;
        frameCount2 = 4;
        frameTicks = 0L;
        currentEvent = phase;
    }

    public static int hitStreak = 0;
    public static int frameCount2;
    public static long frameTicks;
    public static int blinkFrames = 0;

    public static int currentEvent;
    public static short eventFlags;

    public static short boostA;
    public static short airTimeBase;

    private static void resetHistory() {
        headingHistory = new int[32];
        historyI = new int[32];
        lastInput = STATE_NONE;
    }

    /**
     * 589824 is 144 px in fixed point. Every history slot is filled with the anchor so the rope
     * starts collapsed at it.
     */
    private static void resetTrack() {
        boundY = 589824;
        ammoCount = 0;
        cellCountL = 0;
        eventFlags |= 1;
        for (int i = 0; i < 32; i++) {
            headingHistory[i] = boundY;
            historyI[i] = ammoCount;
        }
        maxLength = -20;
        baseY = -20;
        hitStreak = 0;
        clearance = 0;
        heightTarget = 0;
        lastInput = STATE_RUN2;
        // The starting intensity is 2.0 in the same 12-bit fixed point. The release path sets it
        // to -0.5.
        intensity = 8192;
    }

    private static void drawHud(Graphics g) {
        if (!bonusMode) {
            Renderer.drawText(g, Resources.texts[144] + " " + score, 156, 0, 1);
        }
        animPhase = 12;
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 157, animPhase + 2, 10, -1, null, 20);
        // A negative timer is shown as 0.
        Renderer.drawText(g, (respawnTimer < 0 ? "0" : ("" + respawnTimer)), 164, animPhase - 2, 0);
        animPhase += 20;

        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 157, animPhase + 2, 7, -1, null, 20);
        Renderer.drawText(g, "" + ammoA, 164, animPhase - 2, 0);
        animPhase += 20;

        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 157, animPhase + 2, 6, -1, null, 20);
        Renderer.drawText(g, "" + bombs, 164, animPhase - 2, 0);
        animPhase += 20;

        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 157, animPhase + 2, 9, -1, null, 20);
        Renderer.drawText(g, "" + ammo, 164, animPhase - 2, 0);
        animPhase += 20;

        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 158, animPhase + 2, 11, -1, null, 20);
        Renderer.drawText(g, "" + bestTime, 164, animPhase - 2, 0);
        animPhase += 20;

        if (mode == 0 && !bonusMode) {
            Renderer.setFont(57);
            if ((Renderer.frameCount & 31) > 15) {
                int j = 0;
                // Letters are spaced evenly across 92 px, so text 34 must have at least two
                // characters.
                int step = 92 / (Resources.texts[34].length() - 1);
                for (int i = 0; i < Resources.texts[34].length(); i++) {
                    char c = Resources.texts[34].charAt(i);
                    Renderer.drawText(g, String.valueOf(c), 30 + i * step, 55, 0);
                }
            }
            Renderer.setFont(56);
        }
        Renderer.resetClip(g);
        // the life gauge blinks at one notch when empty
        int lives = (player.health / 10);
        if (lives == 0 & (Renderer.frameCount & 15) > 7) {
            lives = 1;
        }
        int yellow = lives * 4;
        // Four 2 px rows, each one pixel narrower than the row above, give the gauge a slanted
        // right edge.
        Renderer.setClip(g, 1, 1, yellow + 4, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 3, yellow + 3, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 5, yellow + 2, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 7, yellow + 1, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.resetClip(g);

        // The bar holds 13, 18 or 22 segments at full air time, depending on airTimeBase. For
        // example, 60 of 120 gives 9 segments.
        if (airTimeBase == 100) {
            drawBar(g, ((elapsedTime >> 12) * 13) / airTimeBase, 2, 14, 2, 2, 0xff00ff00);
        } else if (airTimeBase == 120) {
            drawBar(g, ((elapsedTime >> 12) * 18) / airTimeBase, 2, 14, 2, 2, 0xff00ff00);
        } else {
            drawBar(g, ((elapsedTime >> 12) * 22) / airTimeBase, 2, 14, 2, 2, 0xff00ff00);
        }
        if ((mode == 2 || mode == 5 || mode == 7) && (checkpoint != null && checkpoint.active && checkpoint.health > 0)) {
            drawBar(g, checkpoint.health >> 4, 2, 40, 2, 2, 0xffffff00);
        }
        if (hasTarget) {
            messageTimer++;
            if (messageTimer < 20) {
                Renderer.setFont(57);
                Renderer.drawText(g, message, 88, 110, 2);
                Renderer.setFont(56);
            }
            Renderer.setFont(55);
            Renderer.drawText(g, message, 176, 0, 1);
            Renderer.setFont(56);
        }
        if (bossReady && !hidden && !finished2) {
            drawBar(g, meterValue, 2, 30, 3, 2, 0x00ff0000);

            if (mode == 6) {
                // In mode 6 two black bands grow from the top and bottom, up to 30 px, and retract
                // once the lap is finished. They stay still while paused2 is set.
                fillBar(g, 0, 0, 0, 176, blinkFrames, 0);
                fillBar(g, 1, 0, 220, 176, blinkFrames, 0);
                if (paused2) {
                    return;
                }
                if (hasFinishedLap) {
                    if (blinkFrames > 0) {
                        blinkFrames--;
                    }
                } else if (blinkFrames < 30) {
                    blinkFrames++;
                }
            }
        }
    }

    /**
     * Draws value segments of the given width with a 1 px black gap after each. Segments past the
     * 13th take their colour from setBarColor instead of color. The outline spans every segment.
     */
    private static void drawBar(Graphics g, int value, int x, int y, int width, int height, int color) {
        int initialValue = x;
        int[] slopes = new int[] { 0, -13, 18 };
        for (int i = 0; i < value; i++) {
            if (i > 12) {
                for (int j = 0; j < slopes.length; j++) {
                    slopes[j] *= (i - 13) / 2;
                }
                setBarColor(g, 0x006ba28f, slopes);
            } else {
                g.setColor(color);
            }
            g.fillRect(x, y, width, height);
            g.setColor(0x00000000);
            g.drawLine(x + width, y, x + width, y + height);
            x += width + 1;
        }
        g.drawRect(initialValue - 1, y, value * (width + 1), height);
    }

    private static void fillBar(Graphics g, int varA, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // varA 0 grows the band down from y; any other value grows it up so it ends at y.
        g.fillRect(x, varA == 0 ? y : y - height, width, height);
    }

    /**
     * slopes are added per channel with index 0 as blue and 2 as red, and each result is clamped
     * to 0-255.
     */
    private static void setBarColor(Graphics g, int baseColor, int[] slopes) {
        int[] colorParts = new int[] { 0, 0, 0 };
        for (int i = 0; i < 3; i++) {
            colorParts[i] = ((baseColor >> (i * 8)) & 255);
            colorParts[i] += slopes[i];
            colorParts[i] = Math.min(255, Math.max(0, colorParts[i]));
        }
        g.setColor(colorParts[2], colorParts[1], colorParts[0]);
    }

    public static int screenTransition, framesUntilStart, outTimeOffset;

    private static void drawScene(Graphics g) {
        if (lastInput == STATE_NONE) {
            return;
        }
        if (!paused2 && !autoMove) {
            updateSway();
        }
        // Positions are fixed point with 12 fraction bits. The camera offset screenTransition is
        // subtracted before shifting to pixels.
        int baseX = boundY - screenTransition;
        baseX >>= 12;
        int topY = ammoCount;
        topY >>= 12;
        animPhase = cellCountL;
        // headingHistory and historyI are a 32-slot ring buffer indexed by cellCountL. In
        // STATE_RUN2 the previous slot is drawn, wrapping 0 back to 31.
        if (lastInput == STATE_RUN2) {
            animPhase--;
            if (animPhase == -1) {
                animPhase = 31;
            }
        }
        int dx = headingHistory[animPhase];
        dx -= screenTransition;
        dx >>= 12;
        int heightUp = historyI[animPhase];
        heightUp >>= 12;
        heightUp += baseY;
        // While autoMove is on, the hook stays frozen at the last position drawn by hand, saved in
        // holdTimer and lastY.
        if (autoMove) {
            dx = holdTimer;
            heightUp = lastY;
        } else {
            holdTimer = dx;
            lastY = heightUp;
        }
        screenX = player.x;
        screenX -= screenTransition;
        // 4096 is one pixel and 106496 is 26 pixels (26 << 12). These are the same offsets added
        // back when the player is pinned to the hook below.
        screenX += 4096;
        screenY = player.y;
        screenY -= 106496;
        Renderer.resetClip(g);

        boolean msTrajectory = false;
        if (lastInput != STATE_FINISH && !paused2) {
            msTrajectory = checkTouchHit(dx, heightUp, screenX >> 12, screenY >> 12);
        }
        // the hook flashes green while it is on target
        int color = -1;
        if (msTrajectory & (Renderer.frameCount & 3) == 0) {
            color = 0xff00ff00;
        }
        // color is -1 (all bits set) unless flashing, so each mask yields a fixed grey; while
        // flashing the same masks darken 0xff00ff00 instead. The five spokes use different masks
        // for a shaded fan.
        g.setColor(~0x3f3f3f & color);
        g.drawLine(dx, heightUp, dx - 6, heightUp + 12);
        g.setColor(~0x5f3f5f & color);
        g.drawLine(dx, heightUp, dx - 3, heightUp + 12);
        g.setColor(~0x7f7f7f & color);
        g.drawLine(dx, heightUp, dx, heightUp + 12);
        g.setColor(~0x9f9f9f & color);
        g.drawLine(dx, heightUp, dx + 3, heightUp + 12);
        g.setColor(~0xbfbfbf & color);
        g.drawLine(dx, heightUp, dx + 6, heightUp + 12);
        g.setColor(~0x7f7f7f & color);
        g.drawLine(dx + 6, heightUp + 12, dx - 6, heightUp + 12);
        if (msTrajectory) {
            // The outer triangle shrinks as hitStreak rises. At streak 0 it spreads 15 px and 18
            // px wider; at streak 15 it meets the inner hook.
            animPhase = 15 - hitStreak;
            g.drawLine(dx, heightUp - animPhase, dx - 6 - ((animPhase * 5) >> 2), heightUp + 12 + animPhase);
            g.drawLine(dx, heightUp - animPhase, dx + 6 + ((animPhase * 5) >> 2), heightUp + 12 + animPhase);
            g.drawLine(dx + 6 + ((animPhase * 5) >> 2), heightUp + 12 + animPhase, dx - 6 - ((animPhase * 5) >> 2), heightUp + 12 + animPhase);
        }
        g.setColor(0x00c0c0c0);
        g.drawLine(baseX - 1, topY, dx - 1, heightUp);
        g.setColor(0x00404040);
        g.drawLine(baseX + 1, topY, dx + 1, heightUp);
        g.setColor(0x00808080);
        g.drawLine(baseX, topY, dx, heightUp);
        if (msTrajectory && ((Renderer.frameCount & 3) == 0)) {
            g.setColor(0x00e0e0e0);
        }
        // The clearance rectangle hangs from barBase below the player and grows upward as
        // clearance rises.
        g.drawRect(screenX >> 12, (screenY >> 12) + barBase - clearance, 1, clearance);

        Renderer.resetClip(g);
        Resources.drawSprite(g, 132, boundY - screenTransition >> 12, ammoCount >> 12);
        player.draw(g, false);
        if (paused2) {
            return;
        }

        // A streak above 15 means the hook has caught. The player is then pinned to the hook each
        // frame, offset by framesUntilStart and outTimeOffset in pixels, and elapsedTime counts up
        // by one pixel unit (4096) per frame.
        if (hitStreak > 15) {
            int targetX = dx << 12;
            int targetY = heightUp << 12;
            player.x = targetX + (-framesUntilStart << 12) + screenTransition + 4096;
            player.y = targetY + (-outTimeOffset << 12) + 106496;
            elapsedTime += 4096;
            // Once elapsedTime passes airTimeBase in fixed point, the rope is released. lastInput
            // becomes STATE_FINISH, which also stops checkTouchHit on later frames, and bit 1 of
            // eventFlags, set in resetTrack, is cleared.
            if (elapsedTime > (airTimeBase << 12)) {
                hitStreak = 0;
                maxLength = 0;
                heightTarget = 0;
                lastInput = STATE_FINISH;
                autoMove = false;
                intensity = -2048;
                eventFlags &= (~1);
                // A pending finish switches to mode 2 and returns before startSlide runs.
                if (finished2) {
                    finished2 = false;
                    setMode((byte) 2);
                    return;
                }
                startSlide((short) 0, 0);
            }
        }
    }
}
