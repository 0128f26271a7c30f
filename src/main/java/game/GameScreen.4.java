package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
    /**
     * Each flag combines a high bit with an input constant, so FLAG_SOLID and FLAG_RIGHT hold the
     * same value and match the same key state.
     */
    public static final long FLAG_SOLID		= 0x40000L | INPUT_RIGHT;
    public static final long FLAG_FREEZE	= 0x200000 | INPUT_FIRE;
    public static final long FLAG_DEAD		= 0x20000 | INPUT_UP;
    public static final long FLAG_B			= 0x80000 | INPUT_LEFT;
    public static final long FLAG_CANCEL   = 0x100000 | INPUT_UP;
    public static final long FLAG_DOWN		= 0x400000 | INPUT_LEFT;
    public static final long FLAG_RIGHT	= 0x40000 | INPUT_RIGHT;
    public static final long FLAG_FIRE		= 0x1000000 | INPUT_FIRE;
    /**
     * 0x2a0000 is the union of the high bits of FLAG_DEAD, FLAG_B and FLAG_FREEZE, and the input
     * bits are theirs too, so this flag is the union of those three.
     */
    public static final long FLAG_C = 0x2a0000L | INPUT_UP | INPUT_LEFT | INPUT_FIRE;

    public static GameScreen instance = null;
    public static boolean screenDirty = false;
    public static boolean paintEnabled;
    public static boolean paused;
    public static boolean overlayVisible;
    public static boolean introPending;

    public static int ticksLeft;

    public static byte[] counters = new byte[5];
    public static boolean dialogVisible;
    public static boolean featureEnabled = false;
    public static Image splashImage;
    public static Image pageStripImage;
    public static int pageWidth;
    public static int pageHeight;
    public static byte tileIndex = 1;
    public static int levelIndex = 0;
    public static boolean tutorialSeen;

    // ---- level banner (slides in from both sides, then shows a caption) ----
    public static short bannerDuration = 50;
    public static short bannerLeftX = -10;
    public static short bannerRightX = 128;
    public static short bannerY = 110;
    public static short bannerTimer = 0;
    public static short bannerType = 0;
    public static boolean bannerActive = false;

    // ---- exit movement of the player (fixed point, 12 fractional bits) ----
    public static int targetX = 401408;
    public static int targetY = 389120;
    /**
     * 9472 / 4096 is about 2.31 px per frame on X; 8192 is exactly 2 px per frame on Y.
     */
    public static int stepX = 9472;
    public static int stepY = 8192;
    public static boolean exitMoveStarted = false;

    // ---- screen wipe ----
    public static short wipeStep;
    public static short wipeTarget;
    public static boolean wipeActive;

    public static int miscCounter;
    public static int miscTimer;
    public static short sceneId = 0;
    public static byte textStyle = 0;
    public static boolean paintReady = true;
    public static boolean showSoftKey = false;
    public static byte[] upgradeSlots;
    public static int creditsScroll;
    public static int softKeyRight;
    public static int softKeyLeft;
    public static boolean easyMode;

    // ---- upgradable stats ----
    public static short statA;
    public static short statC;
    public static short statB;
    public static short capacityA;
    public static short capacityB;
    public static short statABase;
    public static short statCBase;
    public static short statBBase;
    public static byte pickupMultiplier;

    public static Projectile player;
    public static Projectile partner;
    public static byte spawnDelay;
    public static byte spawnDelayReset;
    public static boolean debugMode;
    public static byte rewardMultiplier;
    public static boolean bannerHold;
    public static int cameraX;
    public static int cameraY;
    public static boolean rewardPending;
    private static int pageLeft;
    private static int pageTop;

    public static void resetDefaults() {
        statA = 5;
        statABase = 5;
        statB = 5;
        statBBase = 5;
        statC = 5;
        statCBase = 5;
        capacityA = 100;
        capacityB = 100;
        rewardMultiplier = 1;
        pickupMultiplier = 1;
        debugMode = false;
        tileIndex = 1;
    }

    // Applies an upgrade and unlocks the next one of the same line.
    private static void applyUpgrade(int slot) {
        // Slots come in pairs (0/1, 2/3, 4/5, 6/7, 8/9). The first slot of a pair clears itself
        // and sets the next one to 1; the second only clears itself. Slot 10 stands alone. Indices
        // reach 10, so upgradeSlots needs at least 11 entries. Any other slot does nothing.
        switch (slot) {
            case 0:
                statA = 8;
                statABase = 8;
                upgradeSlots[slot] = 0;
                upgradeSlots[1] = 1;
                return;
            case 1:
                statA = 10;
                statABase = 10;
                upgradeSlots[slot] = 0;
                return;
            case 2:
                statB = 8;
                statBBase = 8;
                upgradeSlots[slot] = 0;
                upgradeSlots[3] = 1;
                return;
            case 3:
                statB = 10;
                statBBase = 10;
                upgradeSlots[slot] = 0;
                return;
            case 4:
                statC = 8;
                statCBase = 8;
                upgradeSlots[slot] = 0;
                upgradeSlots[5] = 1;
                return;
            case 5:
                statC = 10;
                statCBase = 10;
                upgradeSlots[slot] = 0;
                return;
            case 6:
                capacityA = 120;
                upgradeSlots[slot] = 0;
                upgradeSlots[7] = 1;
                return;
            case 7:
                capacityA = 140;
                upgradeSlots[slot] = 0;
                return;
            case 8:
                capacityB = 120;
                upgradeSlots[slot] = 0;
                upgradeSlots[9] = 1;
                return;
            case 9:
                capacityB = 140;
                upgradeSlots[slot] = 0;
                return;
            case 10:
                // Both multipliers go from the default 1 set in resetDefaults to 2.
                rewardMultiplier = 2;
                pickupMultiplier = 2;
                upgradeSlots[slot] = 0;
                break;
            default:
                break;
        }
    }

    private static void unloadResources() {
        // Level objects and the player references are dropped before the first gc, so their images
        // can be collected before freeImages and the reload run.
        clearMapImages();
        releaseLevelObjects();
        deinitHeld();
        Projectile.reset();
        partner = null;
        player = null;
        System.gc();
        Resources.freeImages();
        // A second collection after freeImages gives back the freed image memory before
        // reloadImages allocates again.
        System.gc();
        Resources.reloadImages();
    }

    private static void paintScreen(Graphics graphics, int screen) {
        if (!paintEnabled) {
            return;
        }
        Renderer.resetClip(graphics);
        // skip one frame when requested
        if (!paintReady) {
            paintReady = true;
            return;
        }
        switch (screen) {
            case 0:
                // -1 is 0xFFFFFFFF; setColor uses the low 24 bits, so this is white.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                if (splashImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on the 176x220 screen.
                    graphics.drawImage(splashImage, 88, 110, 3);
                }
                break;
            case 1:
                drawMenu(graphics);
                break;
            case 2:
                {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, 176, 220);
                    // -16777216 is 0xFF000000, which gives black for the page border.
                    graphics.setColor(-16777216);
                    // Subtraction binds tighter than >>, so this is (176 - pageWidth) / 2. For
                    // example, pageWidth 120 gives pageLeft 28.
                    pageLeft = 176 - pageWidth >> 1;
                    pageTop = 220 - pageHeight >> 1;
                    graphics.fillRect(pageLeft - 1, pageTop - 1, pageWidth + 2, pageHeight + 2);
                    int arrowX = pageLeft - 4;
                    // Each arrow spans the middle third of the page height and points out to the
                    // page's vertical centre.
                    int arrowSize = pageHeight / 3;
                    int arrowY = pageTop + arrowSize;
                    // The left arrow is hidden while FLAG_CANCEL is held, and the right arrow
                    // while FLAG_DOWN is held.
                    if (!instance.isKeyHeld(FLAG_CANCEL)) {
                        graphics.drawLine(arrowX, arrowY, arrowX, arrowY + (arrowSize - 1));
                        graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, pageTop + (pageHeight >> 1));
                        graphics.drawLine(arrowX, arrowY + (arrowSize - 1), arrowX - arrowSize, pageTop + (pageHeight >> 1));
                    }
                    if (!instance.isKeyHeld(FLAG_DOWN)) {
                        int rightArrowX = pageLeft + 3 + pageWidth;
                        graphics.drawLine(rightArrowX, arrowY, rightArrowX, arrowY + (arrowSize - 1));
                        graphics.drawLine(rightArrowX, arrowY, rightArrowX + arrowSize, pageTop + (pageHeight >> 1));
                        graphics.drawLine(rightArrowX, arrowY + (arrowSize - 1), rightArrowX + arrowSize, pageTop + (pageHeight >> 1));
                    }
                    // All pages sit side by side in one strip. Clipping to one page and shifting
                    // the strip left by pageWidth * pageIndex shows only the current page. Anchor
                    // 20 is TOP|LEFT.
                    Renderer.setClip(graphics, pageLeft, pageTop, pageWidth, pageHeight);
                    if (pageStripImage != null) {
                        graphics.drawImage(pageStripImage, pageLeft - pageWidth * Resources.pageIndex, pageTop, 20);
                    }
                    Renderer.resetClip(graphics);
                    drawSoftKeys(graphics, -2, showSoftKey ? 8 : -1);
                    break;
                }
            case 3:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawLoadingBar(graphics, 0, 103, 176, 13);
                    SpriteBank.drawFrame(graphics, SpriteBank.sprites[0], 88, 110, 0, 0, null, 0);
                    Renderer.drawText(graphics, Resources.strings[35], 88, 105, 2);
                    drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                    break;
                }
            case 4:
                {
                    // The first fill is painted over at once by the next fill.
                    graphics.setColor(268435455);
                    graphics.fillRect(0, 0, 176, 220);
                    Renderer.frameCount++;
                    graphics.setColor(11390434);
                    graphics.fillRect(0, 0, 176, 220);
                    SpriteBank.drawFrame(graphics, SpriteBank.sprites[2], 88, 110, 0, -1, null, 0);
                    // blinking prompt
                    if ((Renderer.frameCount & 0xf) > 7) {
                        Renderer.drawText(graphics, Resources.strings[126], 88, 196, 2);
                    }
                    break;
                }
            case 5:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                if (sceneId == 41) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawTransitionScreen(graphics);
                    drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                    break;
                }
                // Scenes 0, 39 and 40 use the main menu; every other scene except 41 draws the
                // background and a panel.
                if (sceneId != 0 && sceneId != 39 && sceneId != 40) {
                    drawBackground(graphics);
                    drawPanel(graphics, screen);
                } else {
                    drawMainMenu(graphics);
                }
                drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                break;
            case 6:
            case 7:
            case 12:
            case 17:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawBackground(graphics);
                drawPanel(graphics, screen);
                drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                drawWipe(graphics);
                break;
            case 8:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawBackground(graphics);
                if (sceneId == 12) {
                    drawDetailPanel(graphics);
                } else {
                    drawPanel(graphics, screen);
                }
                drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                drawWipe(graphics);
                break;
            case 9:
            case 10:
                if (screenDirty) {
                    screenDirty = false;
                }
                graphics.translate(0, 0);
                // A failure in any map layer is caught here, so the overlay, dialog, banner and
                // wipe below are still drawn that frame.
                try {
                    // The camera is kept in 12-bit fixed point, so the shift gives whole pixels.
                    drawMap(graphics, cameraX >> 12, cameraY >> 12);
                    drawLayer(graphics, 0);
                    Projectile.drawAll(graphics);
                    drawLayer(graphics, 1);
                    Projectile.drawAllFront(graphics);
                    drawEntities(graphics);
                    drawLayer(graphics, 2);
                    drawParticles(graphics);
                    Renderer.drawEffects(graphics);
                    drawHud(graphics);
                } catch (Exception e) {
                    System.out.println(" paint throw an exception ");
                }
                if (overlayVisible) {
                    drawOverlay(graphics);
                }
                if (dialogVisible) {
                    drawDialog(graphics);
                }
                graphics.translate(0, 0);
                Renderer.resetClip(graphics);
                drawBanner(graphics);
                updateExitMove(graphics, screen);
                drawWipe(graphics);
                if (Renderer.frameCount % 32 > 16) {
                    graphics.setColor(-13619152);
                }
                // While paused on the first level before the tutorial has been seen, a panel
                // appears only in scene 50.
                if (paused && !wipeActive) {
                    if (levelIndex == 0 && !tutorialSeen) {
                        if (sceneId == 50) {
                            drawPanel(graphics, screen);
                            drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                        }
                        break;
                    }
                    drawPanel(graphics, screen);
                    drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                    break;
                }
                // The indicator and hint are skipped on screens 10 and 1, during a wipe, and while
                // banner type 0 or 2 is set.
                if (screen != 10 && screen != 1 && !wipeActive && bannerType != 0 && bannerType != 2) {
                    if (levelIndex != 0 || tutorialSeen) {
                        Resources.drawIndicator(graphics, 150, 164, 210);
                    }
                    if (easyMode && instance.isKeyHeld(8L)) {
                        showBanner((short) 0, 0);
                    }
                    if (levelIndex == 0) {
                        Renderer.drawText(graphics, Resources.strings[132], 0, 210, 0);
                    }
                }
                break;
            case 18:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawInfoScreen(graphics);
                drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                break;
            case 19:
                {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, 176, 220);
                    SpriteBank.drawFrame(graphics, SpriteBank.sprites[4], 88, 110, 0, -1, null, 0);
                    Renderer.setClip(graphics, 0, 5, 176, 195);
                    // creditsScroll carries 8 fractional bits: a value of 2560 lifts the text 10
                    // px from y = 195. The clip keeps the text between y = 5 and y = 200.
                    Renderer.drawTextStyled(graphics, Resources.strings[73], 86, 195 - (creditsScroll >> 8), 0, textStyle, 2);
                    Renderer.setClip(graphics, 0, 0, 176, 220);
                    drawSoftKeys(graphics, softKeyLeft, softKeyRight);
                    break;
                }
            default:
                break;
        }
        if (easyMode) {
            graphics.setColor(16711680);
            graphics.drawString("E", 2, 2, 0);
        }
    }

    public static void showBanner(short type, int timer) {
        // An active type-1 banner cannot be replaced by any other banner until it finishes.
        if (bannerType == 1 && bannerActive) {
            return;
        }
        bannerActive = true;
        bannerType = type;
        bannerTimer = (short) timer;
        // The first intro banner on level 0 before the tutorial gets duration 0, so it ends on the
        // first counted frame after it starts.
        if (bannerType == 0 && levelIndex == 0 && !tutorialSeen) {
            bannerDuration = 0;
            return;
        }
        bannerDuration = 50;
    }

    /**
     * Phase one slides two sprites in by 2 px per frame. The left one goes from -10 to 20 and the
     * right one from 128 to 98, so both take 15 frames and arrive together. Phase two waits for a
     * frameCount phase, then shows the caption for bannerDuration frames before running the
     * follow-up for the banner type.
     */
    private static void drawBanner(Graphics graphics) {
        if (bannerActive && !paused) {
            int textId = 0;
            if (bannerType == 0) {
                textId = 105;
                introPending = false;
            } else if (bannerType == 4) {
                textId = 217;
            } else if (bannerType == 3) {
                textId = 106;
            } else if (bannerType == 2) {
                textId = 78;
            } else if (bannerType == 1) {
                textId = 11;
            } else if (bannerType == 5) {
                textId = 123;
            } else if (bannerType == 6) {
                textId = 125;
            } else if (bannerType == 7) {
                textId = 20;
            } else if (bannerType == 8) {
                textId = 183;
                // This duration is set again on every frame while a type-8 banner is drawn.
                bannerDuration = 70;
            } else if (bannerType == 9) {
                textId = 184;
            }
            if (bannerActive && bannerTimer == 0) {
                if (bannerLeftX == 20) {
                    // The counted phase starts only when frameCount / 3 % 3 is 2. Until then the
                    // caption flickers in the other two thirds of each 9-frame cycle.
                    if (Renderer.frameCount / 3 % 3 == 2) {
                        bannerTimer++;
                    } else {
                        Renderer.setTextStyle(57);
                        Renderer.drawText(graphics, Resources.strings[textId], 88, bannerY, 2);
                        Renderer.setTextStyle(56);
                    }
                } else {
                    // both halves slide towards the centre
                    bannerLeftX += 2;
                    if (bannerLeftX > 20) {
                        bannerLeftX = 20;
                    }
                    bannerRightX -= 2;
                    if (bannerRightX < 98) {
                        bannerRightX = 98;
                    }
                    SpriteBank.drawFrame(graphics, SpriteBank.sprites[58], bannerLeftX, bannerY + 10, 0, -1, null, 0);
                    SpriteBank.drawFrame(graphics, SpriteBank.sprites[58], bannerRightX, bannerY + 10, 0, -1, null, 0);
                }
            }
            if (bannerTimer > 0) {
                bannerTimer++;
                Renderer.setTextStyle(57);
                Renderer.drawText(graphics, Resources.strings[textId], 88, bannerY, 2);
                Renderer.setTextStyle(56);
                // Text 125 ignores the timer and stays up exactly as long as bannerHold is set.
                if (bannerTimer > bannerDuration && textId != 125 || textId == 125 && !bannerHold) {
                    // A type-8 banner returns before the reset, so it stays active and keeps
                    // drawing.
                    if (bannerType == 8) {
                        return;
                    }
                    bannerTimer = 0;
                    bannerLeftX = -10;
                    bannerActive = false;
                    bannerRightX = 128;
                    if (bannerType == 0) {
                        // The follow-up depends on the level. Level 4 with counters[0] at 0 and
                        // level 8 with counters[1] at 1 start an event instead of finishing. Level
                        // 2 finishes only in easy mode, which also sets the spawn delay to 8.
                        if (levelIndex == 4 && counters[0] == 0) {
                            startEvent(74);
                            return;
                        }
                        if (levelIndex == 8 && counters[1] == 1) {
                            startEvent(75);
                            return;
                        }
                        if (levelIndex != 2) {
                            finishLevel((byte) 1);
                            return;
                        }
                        if (easyMode) {
                            finishLevel((byte) 1);
                            spawnDelay = 8;
                            spawnDelayReset = 8;
                            return;
                        }
                    } else {
                        if (bannerType == 1) {
                            finishLevel((byte) 2);
                            return;
                        }
                        if (bannerType == 2 && sceneId != 47 && sceneId != 52) {
                            // ticksLeft of 1 leaves one tick on the countdown that ticksLeft
                            // holds.
                            ticksLeft = 1;
                            return;
                        }
                        if (bannerType == 4 && rewardPending) {
                            Resources.playEffect(5);
                        }
                    }
                }
            }
            return;
        }
    }

    // Moves the player one step towards the destination; returns the step taken on each axis.
    private static int[] moveToward(int destX, int destY, int speedX, int speedY) {
        // The step on each axis is the sign of the remaining distance times the speed. When the
        // distance is under one step, the position snaps to the destination, so it never
        // overshoots.
        int moveX = 0;
        int[] step = {0, 0};
        if (Math.abs(destX - player.posX) > 0) {
            // Dividing the difference by its absolute value gives exactly +1 or -1. The guard
            // above keeps this from dividing by zero.
            moveX = (destX - player.posX) / Math.abs(destX - player.posX) * speedX;
        }
        int moveY = 0;
        if (Math.abs(destY - player.posY) > 0) {
            moveY = (destY - player.posY) / Math.abs(destY - player.posY) * speedY;
        }
        if (Math.abs(destX - player.posX) >= Math.abs(moveX)) {
            player.posX += moveX;
        } else {
            player.posX = destX;
        }
        if (Math.abs(destY - player.posY) >= Math.abs(moveY)) {
            player.posY += moveY;
        } else {
            player.posY = destY;
        }
        step[0] = moveX;
        step[1] = moveY;
        return step;
    }

    private static void updateExitMove(Graphics graphics, int screen) {
        if (screen == 10 && !paused) {
            // No exit movement happens while the player is in state 6 or 9.
            if (player.state != 6 && player.state != 9) {
                if (bannerType == 0 || bannerType == 2) {
                    int textId = bannerType == 0 ? 105 : 78;
                    if ((Renderer.frameCount & 0xf) > 7) {
                        Renderer.setTextStyle(57);
                        Renderer.drawText(graphics, Resources.strings[textId], 88, 110, 2);
                        Renderer.setTextStyle(56);
                    }
                }
                int[] step = moveToward(targetX, targetY, stepX, stepY);
                // Once the first approach lines up on Y, a one-time switch turns the target into a
                // horizontal run towards x = 98 at the current height. exitMoveStarted stops this
                // from running twice.
                if (bannerType == 0 && (levelIndex != 0 || tutorialSeen) && (step[0] == 0 || Math.abs(targetY - player.posY) <= Math.abs(step[1])) && !exitMoveStarted) {
                    exitMoveStarted = true;
                    stepX = 9472;
                    targetX = 401408;
                    stepY = 0;
                    targetY = player.posY;
                    player.state = 3;
                    player.setAnim((short) 9, (short) 9, (short) 17, (byte) 1, (byte) 4, 4);
                }
                if (Math.abs(player.posY - targetY) <= Math.abs(step[0]) && Math.abs(player.posX - targetX) <= Math.abs(step[1])) {
                    // At the target, the intro case starts a jump with upward velocity. The type-1
                    // or tutorial case starts a diagonal launch, and the tutorial case uses a
                    // stronger Y acceleration and drag.
                    if (bannerType == 0 && exitMoveStarted && (levelIndex != 0 || tutorialSeen)) {
                        player.state = 0;
                        player.setAnim((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
                        player.velocityY = -12288;
                        player.accelY = -20480;
                        player.dragY = -1280;
                        return;
                    }
                    if (bannerType == 1 || levelIndex == 0 && !tutorialSeen) {
                        exitMoveStarted = true;
                        player.state = 10;
                        player.setAnim((short) 217, (short) 217, (short) 221, (byte) 1, (byte) 4, 12);
                        player.velocityX = 9472;
                        player.accelX = 16384;
                        player.dragX = 2048;
                        player.velocityY = -9472;
                        if (levelIndex == 0 && !tutorialSeen) {
                            player.accelY = -17664;
                            player.dragY = -4096;
                            return;
                        }
                        player.accelY = -13568;
                        player.dragY = -1536;
                    }
                }
                return;
            }
            return;
        }
    }

    private static void drawWipe(Graphics graphics) {
        if (!wipeActive) {
            return;
        }
        screenDirty = true;
        Renderer.resetClip(graphics);
        graphics.setColor(-1);
        // When wipeStep is below wipeTarget, eight 22 px columns covering the 176 px width shrink
        // by 1 px per frame until they vanish. The wipe then ends, and pausing freezes it.
        if (wipeStep < wipeTarget) {
            if (!paused) {
                wipeStep++;
            }
            if (wipeStep >= wipeTarget) {
                wipeStep = wipeTarget;
            }
            for (int x = 0; x < 176; x += 22) {
                graphics.fillRect(x, 0, wipeTarget - wipeStep, 220);
            }
            if (wipeStep == wipeTarget) {
                wipeActive = false;
            }
            graphics.setColor(-13619152);
            return;
        }
        // In the reverse case, the columns are 22 - wipeStep wide, so they grow as wipeStep counts
        // down to 0. wipeActive is not cleared on this path.
        if (wipeStep > wipeTarget || wipeStep == 0) {
            if (wipeStep > 0 && !paused) {
                wipeStep--;
                if (wipeStep <= 0) {
                    wipeStep = 0;
                }
            }
            for (int x = 0; x < 176; x += 22) {
                graphics.fillRect(x, 0, 22 - wipeStep, 220);
            }
        }
    }
}
