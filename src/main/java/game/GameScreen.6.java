package game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static short hitCooldown = 0;
    public static byte subState = 0;
    public static final long FLAG_SOLID = 0x40000L | GameScreen.CELL_FULL_W;
    public static final long confirmKeyMask = 0x200000L | GameScreen.CELL_SCALE;
    public static final long flagLeft = 0x20000L | GameScreen.CELL_ROTATION;
    public static final long hitMaskE = 0x100000L | GameScreen.CELL_ROTATION;
    public static final long downKeyMask = 0x400000L | GameScreen.CELL_MIRROR;
    public static final long flagRight = 0x40000L | GameScreen.CELL_FULL_W;
    public static final long flagFire = 0x1000000L | GameScreen.CELL_SCALE;
    public static GameScreen instance;
    public static int frameCount2;
    public static long frameTicks;
    public static long lastFrameTicks;
    public static int coins;
    public static int[] inventory = new int[5];
    public static byte difficulty;
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static boolean altMainMenu;
    public static byte mode2;
    public static int mode = 0;
    public static boolean bonusMode;
    public static byte lastInput;
    public static byte STATE_RUN2 = 0;
    public static byte phaseHold = 1;
    public static byte STATE_FINISH = 3;
    public static byte STATE_NONE = -1;
    public static int boundY = 614400;
    public static int driftX;
    public static int cellCountH;
    public static int ammoCount;
    public static int cameraHeight;
    public static int shakeY;
    public static int[] headingHistory = new int[32];
    public static int[] historyI = new int[32];
    public static int cellCountL;
    public static int baseY = 0;
    public static int maxLength = 100;
    public static int clearance;
    public static int heightTarget;
    public static int barBase = 16;
    public static int hitStreak = 0;
    public static int frameCount;
    public static int hitDy;
    public static int animPhase;
    public static byte[][] savedCursor = new byte[GameScreen.SCREEN_DATA.length][2];
    public static short currentScreen = 0;
    public static short menuIndex = 0;
    public static short lastMenuItem = 0;
    public static boolean returnToPrev = false;
    public static byte scrollPos2 = 0;
    public static byte scrollMax = 0;
    public static byte currentLength = 0;
    public static boolean isEntering = true;
    public static boolean leftArrowFlash = false;
    public static boolean movedRight = false;
    public static int flashFrame;
    public static int points;
    public static int scoreScreenTextScroll;
    public static int borderWidth;
    public static int originX;
    public static int prevModeArg;
    public static int panelX;
    public static int cameraTarget;
    public static int animPos;
    public static int animTarget2;
    public static int boxX;
    public static int boxTargetX;
    public static int barWidth;
    public static int barCurrent;
    public static int barTarget;
    public static int lineHeight;
    public static final int STATE_DONE;
    public static final int STATE_RUN;
    public static final int ZERO_LEVEL;
    public static final int DELAY_LONG;
    public static final int DELAY_SHORT;
    public static final int COUNT_RESET;
    public static final int MARK_RESET;
    public static int focusY;
    public static int focusX;
    public static int cursorX;
    public static int buttonBaseY;

    /**
     * Price of each shop item.
     */
    public static int[] itemThresholds;

    private static int colsVisible;
    public static byte cellCursor;
    public static byte commandIndex;
    public static byte cursorMode;
    public static byte menuScroll;

    /**
     * Advances the drifting motion one frame and records the position into 32-entry ring buffers.
     * It does nothing while lastInput equals STATE_NONE, and it sets lastInput back to STATE_NONE
     * once the finish condition is met.
     */
    private static void refreshHitStreak() {
        if (lastInput == STATE_NONE) {
            return;
        }
        // Write index cellCountL wraps from 31 back to 0, so each buffer always holds the most
        // recent 32 samples.
        headingHistory[cellCountL] = boundY;
        historyI[cellCountL] = ammoCount;
        cellCountL++;
        if (cellCountL == 32) {
            cellCountL = 0;
        }
        // clearance moves one unit per frame toward heightTarget, so a large change in the target
        // takes many frames to reach.
        if (clearance < heightTarget) {
            clearance++;
        } else if (clearance > heightTarget) {
            clearance--;
        }
        // Easing step is one-thirty-second of the remaining gap, held between 1 and 3. Example:
        // baseY 0 and maxLength 100 give 100 >> 5 = 3. A gap of 20 gives 0, which is raised to 1
        // so the value still moves.
        if (baseY < maxLength) {
            animPhase = (maxLength - baseY) >> 5;
            if (animPhase > 3) {
                animPhase = 3;
            }
            if (animPhase == 0) {
                animPhase = 1;
            }
            baseY += animPhase;
        } else if (baseY > maxLength) {
            baseY--;
        }
        // Velocity cellCountH steps by 64 toward driftX each frame. When it lies within 64 of the
        // target it keeps jumping across it, so it never settles exactly.
        if (cellCountH > driftX) {
            cellCountH -= 64;
        } else if (cellCountH < driftX) {
            cellCountH += 64;
        }
        boundY += cellCountH;
        // Random retargeting happens only when mode is nonzero, about 8 frames in 100. With mode 0
        // the drift target stays where it is.
        if (Resources.random(0, 100) < 8 && mode != 0) {
            driftX = Resources.random(-12288, 12288);
        }
        // Soft bounds on boundY at 393216 and 638976. Past a bound the target is flipped to point
        // back inside, and the velocity is divided by 4 with an arithmetic shift.
        if (boundY < 393216 && driftX < 0) {
            driftX = -driftX;
            cellCountH >>= 2;
        }
        if (boundY > 638976 && driftX > 0) {
            driftX = -driftX;
            cellCountH >>= 2;
        }
        if (shakeY > cameraHeight) {
            shakeY -= 48;
        } else if (shakeY < cameraHeight) {
            shakeY += 48;
        }
        ammoCount += shakeY;
        // Every state except STATE_FINISH returns after this block, so the final check below runs
        // only in the finish state.
        if (lastInput != STATE_FINISH) {
            if (lastInput == STATE_RUN2) {
                // In STATE_RUN2, ammoCount climbs a further 2048 per frame. Once it passes 40960
                // the state switches to phaseHold, and maxLength and heightTarget take new values.
                ammoCount += 2048;
                if (ammoCount > 40960) {
                    maxLength = 96;
                    heightTarget = barBase;
                    lastInput = phaseHold;
                }
            }
            if (Resources.random(0, 100) < 16 && mode != 0) {
                cameraHeight = Resources.random(-4096, 4096);
            }
            // Vertical bounds of 0 to 81920, handled like the horizontal ones. Here the velocity
            // shakeY is only halved.
            if (ammoCount < 0 && cameraHeight < 0) {
                cameraHeight = -cameraHeight;
                shakeY >>= 1;
            }
            if (ammoCount > 81920 && cameraHeight > 0) {
                cameraHeight = -cameraHeight;
                shakeY >>= 1;
            }
            return;
        }
        // Finish completes when baseY is below 50 and ammoCount is below -163840. After that,
        // lastInput is STATE_NONE and later calls return at once.
        if (baseY < 50 && ammoCount < -163840) {
            lastInput = STATE_NONE;
        }
    }


    /**
     * Returns true while the touch point lies in a narrowing cone above the reference point. The
     * cone is under 12 units tall, 6 units to each side, and the horizontal offset must be less
     * than half the height. hitStreak counts consecutive hits. From 15 onward it is pinned at 16
     * and the cone test is skipped.
     */
    private static boolean tapInsideRegion(int touchX, int touchY, int referenceX, int referenceY) {
        if (hitStreak >= 15) {
            hitStreak = 16;
            return true;
        }
        if (touchY < referenceY && touchY + 12 > referenceY
                && touchX >= referenceX - 6
                && touchX <= referenceX + 6) {
            animPhase = Math.abs(touchX - referenceX);
            if (((referenceY - touchY) >> 1) > animPhase) {
                hitStreak++;
                // The offset is recorded only on the 15th consecutive hit, the frame the streak
                // locks in.
                if (hitStreak == 15) {
                    frameCount = touchX - referenceX;
                    hitDy = touchY - referenceY;
                }
                return true;
            }
        }
        // Any miss resets the streak to zero.
        hitStreak = 0;
        return false;
    }


    /**
     * While the screen is entering, this only moves the enter animation forward. Afterwards it
     * handles list navigation, toggles and back or confirm for the current menu screen.
     */
    private static void handleInput() {

        int len;
        if (!isEntering) {
            // Field 1 of the screen data is the screen type. Type 3 is a list whose item count is
            // the row length minus 4, shown four rows at a time.
            len = SCREEN_DATA[menuIndex].length;
            if (instance.hasEFlags(flagRight) && SCREEN_DATA[menuIndex][1] == 3) {
                leftArrowFlash = true;
                if (commandIndex > 0) {
                    commandIndex--;
                } else {
                    // Moving up from the first item wraps to the last item and scrolls so the last
                    // four rows show. Example: row length 10 gives 6 items, commandIndex 5 and
                    // menuScroll 2.
                    commandIndex = (byte) (len - 4 - 1);
                    menuScroll = (byte) (len - 4 - 4);
                }
                if (commandIndex < menuScroll) {
                    menuScroll--;
                    if (menuScroll < 0) {
                        menuScroll = 0;
                    }
                }
            } else if (instance.hasEFlags(flagFire) && SCREEN_DATA[menuIndex][1] == 3) {
                movedRight = true;
                if (commandIndex + 1 < len - 4) {
                    commandIndex++;
                } else {
                    commandIndex = 0;
                    menuScroll = 0;
                }
                // Keeps the selection inside the four-row window by scrolling just far enough.
                if (commandIndex > menuScroll + 4 - 1) {
                    menuScroll = (byte) (commandIndex - 4 + 1);
                }
            }
            if (SCREEN_DATA[menuIndex][1] == 1) {
                if (instance.hasEFlags(flagRight)) {
                    if (scrollPos2 > 0) {
                        // Type 1 is scrolling text that moves one page of currentLength + 1 lines
                        // at a time and is clamped at 0 at the top.
                        scrollPos2 -= (currentLength + 1);
                        if (scrollPos2 < 0) {
                            scrollPos2 = 0;
                        }
                    }
                } else if (instance.hasEFlags(flagFire) && scrollPos2 + currentLength < scrollMax - 2) {
                    scrollPos2 += (currentLength + 1);
                }
            }
            if (menuIndex == 5 || menuIndex == 38) {
                updateScrollPosition(4);
            }
            if (instance.hasEFlags(hitMaskE) || instance.hasEFlags(downKeyMask)) {
                if (menuIndex == 3) {
                    Resources.soundOn = !Resources.soundOn;
                    if (!Resources.soundOn) {
                        Resources.stop();
                    } else if (instance.lastKeyCode != 9 && instance.lastKeyCode != 10) {
                        Resources.playSound(0);
                    }
                    updateSound(Resources.soundOn);
                }
                if (menuIndex == 4) {
                    Resources.vibeOn = !Resources.vibeOn;
                    Resources.refresh();
                    updateVibration(Resources.vibeOn);
                    if (Resources.vibeOn) {
                        instance.vibrate(500);
                    }
                }
                if (menuIndex == 35) {
                    Resources.helpOn = !Resources.helpOn;
                    Resources.refresh();
                }
            }
            if (instance.hasEFlags(538968320L)) {
                if (menuIndex == 32) {
                    hitCooldown = (short) commandIndex;
                    bonusMode = true;
                    return;
                }
            } else if (instance.hasEFlags(1073741824L)) {
                // Back navigation. Settings-style screens return to lastMenuItem, the listed
                // screens return to the main menu 0, and screen 36 branches on difficulty. Any
                // other screen ignores back.
                short nextScreen;
                if (menuIndex == 28
                        || menuIndex == 2 || menuIndex == 3
                        || menuIndex == 4 || menuIndex == 37
                        || menuIndex == 38 || menuIndex == 5
                        || menuIndex == 35) {
                    nextScreen = lastMenuItem;
                } else if (menuIndex == 34
                        || menuIndex == 43 || menuIndex == 44
                        || menuIndex == 1 || menuIndex == 51) {
                    nextScreen = 0;
                } else if (menuIndex == 36) {
                    if (difficulty == 0 || difficulty == 1) {
                        nextScreen = 49;
                    } else if (difficulty == 3 || difficulty == 2) {
                        nextScreen = (short) (bonusMode ? 46 : 9);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                // Back passes saveCursor = true, so the previous screen gets its saved cursor and
                // scroll back.
                pushScreen(nextScreen, true);
            }
        } else if (animPos <= STATE_DONE && animTarget2 == STATE_DONE) {
            showScreen(currentScreen);
        } else if (animTarget2 == animPos && animPos == STATE_RUN) {
            isEntering = false;
        }
    }


    /**
     * A pending resource state sends the player to screen 27. Otherwise it counts one more
     * frameCount2, clears frameTicks and pushes -1, which showScreen ignores.
     */
    private static void handleBack() {


        if (Resources.pending) {
            pushScreen((short) 27, false);
        } else {
            frameCount2++;
            frameTicks = 0L;
            pushScreen((short) -1, false);
        }
    }


    /**
     * Records the transition, then applies the target screen straight away.
     */
    private static void pushScreen(short nextScreenIndex, boolean saveCursor) {
        setScreen(nextScreenIndex, false, saveCursor);
        showScreen(currentScreen);
    }


    /**
     * Saves the cursor of the screen being left into savedCursor before switching. savedCursor has
     * one row per SCREEN_DATA entry, so the index must be a valid screen. With altMainMenu set,
     * main menu 0 is replaced by 39.
     */
    private static void setScreen(short nextScreenIndex, boolean fast, boolean saveCursor) {
        if (nextScreenIndex == 0 && altMainMenu) {
            nextScreenIndex = 39;
        }
        lastMenuItem = menuIndex;
        savedCursor[lastMenuItem][0] = commandIndex;
        savedCursor[lastMenuItem][1] = menuScroll;
        returnToPrev = saveCursor;
        currentScreen = nextScreenIndex;
        isEntering = true;
        animTarget2 = STATE_DONE;
        if (!fast) {
            boxTargetX = DELAY_LONG;
        }
        scrollPos2 = 0;
        // -1 marks the button and focus positions as unset until showScreen fills them in.
        buttonBaseY = -1;
        cursorX = -1;
        focusY = -1;
        focusX = -1;
    }


    /**
     * Applies the screen's data. A screen index of -1 means no screen and changes nothing.
     */
    private static void showScreen(short screenIndex) {
        int height;
        if (screenIndex == -1) {
            return;
        }
        if (screenIndex == 0 && altMainMenu) {
            screenIndex = 39;
        }
        menuIndex = screenIndex;
        // The saved cursor is restored only once. The flag is cleared so the next show starts at
        // the top.
        if (returnToPrev) {
            commandIndex = savedCursor[screenIndex][0];
            menuScroll = savedCursor[screenIndex][1];
            returnToPrev = false;
        } else {
            commandIndex = 0;
            menuScroll = 0;
        }
        animTarget2 = STATE_RUN;
        // Screen types other than 0 and 3 use the short box delay.
        if (SCREEN_DATA[menuIndex][1] != 0 && SCREEN_DATA[menuIndex][1] != 3) {

            boxTargetX = DELAY_SHORT;
        }
        if (SCREEN_DATA[menuIndex][1] == 1) {
            if (menuIndex == 37) {
                scrollMax = (byte) inventory.length;
                height = scrollMax * 17;
            } else if (menuIndex == 2) {
                Resources.texts[80] = Resources.pick(mode2, (byte) 1);
                showMessage(80);
                height = 83;
            } else if (menuIndex == 5) {
                showMessage(SCREEN_DATA[screenIndex][4]);
                height = lineHeight;
            } else if (menuIndex == 38) {
                showMessage(SCREEN_DATA[screenIndex][4]);
                height = 83;
            } else {
                scrollMax = countLines(Resources.texts[SCREEN_DATA[screenIndex][4]]);

                // Text height is 10 pixels per line. countLines returns the number of separators,
                // so the count is one less than the number of lines. The visible area is capped at
                // 83 below.
                height = (scrollMax - 1) * 10;
            }
            if (height > 83) {
                barWidth = 83;
            } else {
                barWidth = height;
            }
        } else if (SCREEN_DATA[menuIndex][1] == 2) {
            barWidth = 13;
        }

        // Number of whole cells that fit in barWidth, minus one. It is used as the page step for
        // text scrolling.
        currentLength = (byte) (((barWidth / Renderer.getCellSize()) - 1) & 0xFF);




        focusX = buttonBaseY = SCREEN_DATA[screenIndex][2];
        focusY = cursorX = SCREEN_DATA[screenIndex][3];




        // Screens 13 to 23 are the shop items, with item index menuIndex - 13. The buy button is
        // hidden when coins are below the item's price in itemThresholds or when colsVisible is -1
        // or 1.
        if (menuIndex >= 13 && menuIndex <= 23) {
            Resources.texts[173] = new String(Resources.texts[SCREEN_DATA[menuIndex][0] + 1]);

            animPhase = menuIndex - 13;
            if (colsVisible == -1 || colsVisible == 1 || coins < itemThresholds[animPhase]) {
                buttonBaseY = -1;
            }
        }
        // Cleared after use by the code above, so a newly shown screen always starts unscrolled.
        scrollPos2 = 0;
    }


    /**
     * Counts the '|' and newline separators in the text.
     */
    private static byte countLines(String s) {
        // The count is a byte, so more than 127 separators would wrap to a negative value.
        byte count = 0;
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '|' || s.charAt(i) == '\n') {
                count++;
            }
            i++;
        }
        return count;
    }

    private static void drawScoreScreen(Graphics g_graphics) {

        Renderer.fillArea(g_graphics, 0, 0, 176, 220);
        g_graphics.setColor(11390434);
        g_graphics.fillRect(0, 0, 176, 220);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[43], 88, 110, 0, -1, null, 20);
        drawTiledRow(g_graphics, 44, 42, 71, 94, 9);
        drawTiledRow(g_graphics, 45, 36, 92, 106, 9);
        drawTiledRow(g_graphics, 46, 42, 117, 94, 9);
        // Gives a bobbing offset of 54, 55 or 56 pixels that changes every 7 frames. The two
        // copies of sprite 48 are drawn mirrored around x = 88.
        int animationOffset = (Renderer.frameNo / 7) % 3;
        animationOffset =
                animationOffset + 1 + 53;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48],
                88 - animationOffset, 98, 0, 0, null, 20);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48],
                88 + animationOffset, 98, 0, 1, null, 20);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[47], 88, 192,
                Renderer.frameNo / 7, -1, null, 20);
        drawLeftArrow(g_graphics, 86, 62, 0);
        drawRightArrow(g_graphics, 86, 136, 0);
        // Both counters advance every 7th frame. points runs 100, 200 and so on up to 900, then
        // wraps back to 100.
        if (Renderer.frameNo % 7 == 0) {
            flashFrame++;
            if (flashFrame >= 10) {
                flashFrame = 0;
            }
            points += 100;
            if (points > 900) {
                points = 100;
            }
        }
        Renderer.drawText(g_graphics, "" + points, 106, 137, 0);
        Renderer.drawText(g_graphics, "" + points, 58, 137, 0);
        Renderer.fillArea(g_graphics, 0, 0, 176, 220);
        drawMenuItems(g_graphics, 71, 3, 23);
        // Drawing this screen finishes its enter state at once.
        isEntering = false;
    }


    /**
     * Draws a horizontal bar made of a left cap (frame 0), repeated middle tiles (frame 2), one
     * overlapping partial tile and a right cap (frame 1). Example: width 94 and cell 9 give 8
     * middle tiles with a remainder of 4. The partial tile is shifted back 5 pixels so it meets
     * the right cap.
     */
    private static void drawTiledRow(Graphics g_graphics, int row, int xStart, int y, int width, int cellSize) {
        int tileIdx;


        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[row],
                xStart, y, 0, 0, null, 0);


        int middleCount = (width - (cellSize << 1)) / cellSize;
        for (int i = 0; i < middleCount; i++) {
            SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[row],
                    xStart + cellSize + i * cellSize, y, 2, 0, null, 0);
        }


        int partialWidth = (width - (cellSize << 1)) % cellSize;
        if (partialWidth != 0) {
            tileIdx = xStart + (1 + middleCount) * cellSize
                    - (cellSize - partialWidth);
            SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[row],
                    tileIdx, y, 2, 0, null, 0);
        }


        tileIdx = xStart + width - cellSize;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[row],
                tileIdx, y, 1, 0, null, 0);
    }

    private static void drawShop(Graphics g_graphics) {
        int imgId = 0;


        String itemOwns = "";


        final byte yIncrement2 = 12;


        final int itemY2 = 108;
        int itemY = itemY2;


        String[] sMenuItemPrice = currentMenuItems();
        maxTextWidth(sMenuItemPrice);


        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                10, 10, 156, 30, 8099487, 1, 10, 10, false, 3, 5);


        Renderer.fillArea(g_graphics, 13, 15, 150, 20);


        g_graphics.setColor(8099487);
        g_graphics.fillRect(13, 15, 150, 20);


        Renderer.fillArea(g_graphics, 0, 0, 176, 220);
        Renderer.drawText(g_graphics, Resources.texts[146],
                88, 20, 2);


        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                40, 40, 96, 110, 67895, 1, 10, 10, true, 5, 7);


        Renderer.fillArea(g_graphics, 0, 0, 176, 220);


        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[66], 88, 75, 0, -1, null, 3);


        Renderer.fillArea(g_graphics, 0, 0, 176, 220);
        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                40, 100, 96, 50, 67895, 1, 10, 10, true, 5, 7);


        Renderer.drawText(g_graphics, Resources.texts[16] + " " + coins + " $",
                88, itemY2, 2);
        itemY += yIncrement2;


        // cellCursor -1 means no item is selected, and every item-specific draw is skipped.
        if (cellCursor != -1) {
            if (cellCursor <= 1) {
                imgId = cellCursor / 2;
            }
            switch (cellCursor) {
                case 0:
                    imgId = 7;
                    itemOwns = "x8";
                    break;
                case 1:
                    imgId = 7;
                    itemOwns = "x10";
                    break;
                case 2:
                    imgId = 6;
                    itemOwns = "x8";
                    break;
                case 3:
                    imgId = 6;
                    itemOwns = "x10";
                    break;
                case 4:
                    imgId = 9;
                    itemOwns = "x8";
                    break;
                case 5:
                    imgId = 9;
                    itemOwns = "x10";
                    break;
                case 6:
                    itemOwns = "20%";
                    imgId = 13;
                    break;
                case 7:
                    itemOwns = "40%";
                    imgId = 13;
                    break;
                case 8:
                    itemOwns = "20%";
                    imgId = 12;
                    break;
                case 9:
                    itemOwns = "40%";
                    imgId = 12;
                    break;
                case 10:
                    itemOwns = "X2";
                    imgId = 11;
                    break;
                case 11:
                    imgId = 14;
                    break;
                default:
                    break;
            }
            if (!itemOwns.equals("")) {
                Renderer.drawText(g_graphics, itemOwns, 88,
                        itemY2 + yIncrement2, 0);
            }
            if (imgId > 0) {
                SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[25], 88
                        - (itemOwns.equals("") ? 0 : 8), 124, imgId, -1, null, 0);
            }
            itemY += yIncrement2;
        }


        if (cellCursor != -1) {
            Renderer
                    .drawText(
                            g_graphics,
                            Resources.texts[128]
                                    + " "
                                    + itemThresholds[cellCursor]
                                    + " $",
                            88, itemY, 2);
        }


        drawTiledRow(g_graphics, 51, 10, 150, 156, 6);


        int animationOffset = (Renderer.frameNo / 7) % 3;
        animationOffset = animationOffset + 1 + 70;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48], 88
                - animationOffset, 155, 0, 0, null, 0);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48], 88
                + animationOffset, 155, 0, 1, null, 0);


        // An item the player can afford has its label flash, shown 8 frames out of every 16. An
        // item the player can't afford shows the label all the time.
        if (cellCursor != -1 && (coins < itemThresholds[cellCursor]
                || coins >= itemThresholds[cellCursor]
                && (Renderer.frameNo & 15) > 7)) {
            Renderer.drawText(g_graphics, sMenuItemPrice[cellCursor],
                    88, 156, 2);
        }
        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                0, 170, 176, 30, 67895, 1, 10, 10, true, 5, 7);
        if (cellCursor != -1) {
            int nWidth = Renderer
                    .textWidth(Resources.texts[cellCursor + 160]);


            // The scroll position is held in 8.8 fixed point and moves 1 pixel per frame. Once the
            // text has fully left the left edge it starts again from x = 176.
            scoreScreenTextScroll -= 256;
            if (scoreScreenTextScroll < -nWidth << 8) {
                scoreScreenTextScroll = 176 << 8;
            }
            Renderer.fillArea(g_graphics, 0 + 8, 170, 176 - 16, 30);
            Renderer.drawText(g_graphics, Resources.texts[cellCursor + 160],
                    scoreScreenTextScroll >> 8, 170 + 10, 0);
            Renderer.fillArea(g_graphics, 0, 0, 176, 220);
        }
    }

    private static void drawLoading(Graphics g_graphics) {

        g_graphics.setColor(11390434);
        g_graphics.fillRect(0, 0, 176, 220);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[2], 88, 110, 0, -1, null, 0);
    }

    /**
     * Draws a three-line bevelled frame that extends borderWidth beyond each side of the given
     * rectangle.
     */
    private static void drawPanelFrame(Graphics g_graphics, int nX,
                                       int nY, int nW, int nH) {
        Renderer.resetClip(g_graphics);
        int nRectX = nX - borderWidth;
        int nRectY = nY - borderWidth;
        int nRectW = nW + (borderWidth << 1);
        int nRectH = nH + (borderWidth << 1);
        g_graphics.setColor(-15198184);
        g_graphics.fillRect(nRectX, nRectY, nRectW, nRectH);
        g_graphics.setColor(-12566464);
        g_graphics.drawRect(nRectX, nRectY, nRectW - 1, nRectH - 1);
        g_graphics.drawRect(nRectX + 2, nRectY + 2, nRectW - 5, nRectH - 5);
        g_graphics.setColor(-8355712);
        g_graphics.drawRect(nRectX + 1, nRectY + 1, nRectW - 3, nRectH - 3);
    }

    private static void resetState(int typeLoading) {

        // Resets every animated value to its rest constant before the load-specific settings are
        // applied.
        animPos = animTarget2 = STATE_DONE;
        boxX = boxTargetX = DELAY_LONG;
        barTarget = ZERO_LEVEL;
        barCurrent = ZERO_LEVEL;
        // An originX of 8 is kept as it is. Any other value is reset along with prevModeArg.
        if (originX != 8) {
            originX = COUNT_RESET;
            prevModeArg = COUNT_RESET;
        }
        cameraTarget = MARK_RESET;
        panelX = MARK_RESET;
        resetButtons();


        animTarget2 = STATE_RUN;


        if (typeLoading == 8) {
            cursorMode = 5;
            barTarget = 0;
        } else if (typeLoading == 6 || typeLoading == 7 || typeLoading == 12) {
            cameraTarget = 0;
            prevModeArg = 8;
        }

        currentLength = 0;

        scrollMax = 0;
        scrollPos2 = 0;


        // Only load types 5 and 12 open a screen here: the main menu and screen 32. Type 9 sets
        // the cursor mode only.
        if (typeLoading == 5) {
            cursorMode = -1;
            showScreen((short) 0);
        } else if (typeLoading == 12) {
            cursorMode = 3;
            showScreen((short) 32);
        } else if (typeLoading == 9) {
            cursorMode = 3;
        }
        isEntering = true;
    }

}
