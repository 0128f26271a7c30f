package game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static int pendingCommand = -1;
    public static short hitCooldown = 0;
    public static final long flagLeft = 0x20000L | GameScreen.heroWalkingLeft;
    public static final long flagRight = 0x40000L | GameScreen.heroWalkingRight;
    public static GameScreen instance;
    public static boolean switchingScreen;
    public static boolean gameOver;
    public static boolean firstFrame;
    public static int stageTimer = 0;
    public static boolean bossActive = false;
    public static int comboCount;
    public static short playerFlags;
    public static boolean hasKey;
    public static boolean perfectRun;
    public static int transitionFrames;
    public static int coins;
    public static int[] inventory = new int[5];
    public static short pressCount;
    public static short bonusCount;
    public static byte difficulty;
    public static boolean showEP = false;
    public static short holdTimer;
    public static byte comboIndex;
    public static boolean[] keyHeld = {false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false};
    public static int cameraX;
    public static int cameraY;
    public static int cameraRight;
    public static boolean shaking;
    public static byte cursorIndex = 1;
    public static short sliderCount;
    public static short enemiesKilled;
    public static short itemsCollected;
    public static short bonusTimer;
    public static short loopCount;
    public static int shakeX;
    public static int shakeY;
    public static int frameDelay;
    public static byte mode2;
    public static short energy;
    public static int gameMode = 0;
    public static boolean playerControlled;
    public static short selectedItem = 0;
    public static boolean levelCleared = false;
    public static boolean exitReached = false;
    public static boolean heroArrived = false;
    public static int spawnX = 401408;
    public static boolean hasWeapon = false;
    public static boolean hasShield = false;
    public static boolean invincible = false;
    public static int screenX;
    public static int heroX;
    public static int screenY;
    public static int warpTimer = 0;
    public static int targetTileX = 0;
    public static int targetTileY = 0;
    public static short currentScreen = 0;
    public static short menuIndex = 0;
    public static byte scrollPos2 = 0;
    public static byte scrollMax = 0;
    public static byte currentLength = 0;
    public static boolean needsRepaint = true;
    public static int tickerOffset;
    public static int borderWidth;
    public static int infoPanelX;
    public static int infoPanelTargetX;
    public static int inventoryPanelX;
    public static int inventoryPanelTargetX;
    public static int titlePanelX;
    public static int titlePanelTargetX;
    public static int itemPanelX;
    public static int itemPanelTargetX;
    public static int itemPanelHeight;
    public static int sidePanelX;
    public static int sidePanelTargetX;
    public static int textScroll;
    public static int textScrollLimit;
    public static final int titlePanelWidth;
    public static final int itemPanelWidth;
    public static final int itemPanelY;
    public static final int inventoryPanelY;
    public static int rightButtonLabel;
    public static int leftButtonLabel;
    public static int middleButtonLabel;
    public static int middleButtonX;
    public static int cheatStep;
    public static boolean godMode;
    public static boolean showDebugInfo;
    public static Entity player;
    public static Entity checkpoint;
    public static Entity[] slots;
    public static Entity grabbedSprite;
    public static Entity hazard;
    public static short gridX;
    public static short gridY;
    public static byte facing;
    public static byte bossPhase;
    public static boolean bossIntro;
    public static boolean autoWalk;
    public static boolean grabbing;
    public static byte collisionCount;
    public static boolean exitOpen;
    public static int respawnDelay;
    public static boolean heroPlaced;
    public static boolean heroHidden;
    public static boolean[] virtualKeys;
    public static boolean levelEnded;
    public static int levelOffsetX;
    public static int scrollPos;
    public static int scrollStart;
    public static int selectedColor;

    /**
     * Draws the overlay for the given screen state. States 6, 12 and 7 return early, and every
     * other state draws the title column and then the item column for menuIndex. The panel
     * positions are forced to their targets first, so the equality checks below always pass within
     * this call.
     */
    private static void drawScreen(Graphics g, int state) {
        // Any offset from the target snaps straight to it. No intermediate position is drawn, so
        // panels never slide here.
        if (titlePanelX < titlePanelTargetX || titlePanelX > titlePanelTargetX) {
            titlePanelX = titlePanelTargetX;
        }
        if (sidePanelX < sidePanelTargetX || sidePanelX > sidePanelTargetX) {
            sidePanelX = sidePanelTargetX;
        }
        if (inventoryPanelX < inventoryPanelTargetX || inventoryPanelX > inventoryPanelTargetX) {
            inventoryPanelX = inventoryPanelTargetX;
        }
        if (itemPanelX < itemPanelTargetX || itemPanelX > itemPanelTargetX) {
            itemPanelX = itemPanelTargetX;
        }
        if (infoPanelX < infoPanelTargetX || infoPanelX > infoPanelTargetX) {
            infoPanelX = infoPanelTargetX;
        }

        // State 6 shows the scrolled text panel with arrows. The text is drawn only once the panel
        // sits at its target.
        if (state == 6) {

            drawPanelFrame(g, infoPanelX, 23, 160, 84);

            SpriteBank.drawFrame(g, SpriteBank.frameSlots[3], infoPanelX, 23, 0, 0, null, 20);

            SpriteBank.drawPanel(g, SpriteBank.frameSlots[1], inventoryPanelX, inventoryPanelY - 2, 176, 76, 67895, 1, 26, 26, false, 5,
                    5);

            SpriteBank.drawFrame(g, SpriteBank.frameSlots[1], inventoryPanelX + 7, inventoryPanelY + 6, 0, 0, null, 20);

            //arrows
            if (textScroll > 15104) {
                drawLeftArrow(g, (inventoryPanelX + 112) - 3, inventoryPanelY - 2, 1);
            }
            // Shows the down arrow while the scroll stays short of textScrollLimit minus 7 lines.
            // For example, a limit of 20 gives a threshold of 13 << 8 = 3328.
            if (textScroll < (textScrollLimit - 7) << 8) {
                drawRightArrow(g, (inventoryPanelX + 112) - 3, (inventoryPanelY + 72) - 6, 1);
            }

            if (inventoryPanelX == inventoryPanelTargetX) {
                Renderer.setClip(g, inventoryPanelX, inventoryPanelY + 7, 176, 58);
                // Line capacity comes from the font height, and the integer division truncates.
                // With a font height of 12 this is 72 / 12 - 5 = 1.
                currentLength = (byte) (72 / Renderer.getFontHeight() - 5);

                // At difficulty 2 the text is picked by cursorIndex from the strings starting at
                // index 53. Any other difficulty shows string 14.
                if (difficulty != 2) {
                    Renderer.drawText(g, Resources.strings[14], (inventoryPanelX - 2) + 112, inventoryPanelY + 72 - 7 - (textScroll >> 8), 0,
                            scrollMax, 2);
                } else {
                    // This relies on 53 + cursorIndex staying within Resources.strings.
                    // cursorIndex starts at 1.
                    Renderer.drawText(g, Resources.strings[53 + cursorIndex], inventoryPanelX + 112, inventoryPanelY + 72 - 7 - (textScroll >> 8), 0,
                            scrollMax, 2);
                }

                Renderer.resetClip(g);
                drawInventoryDetails(g, state);
            }
            return;
        } else if (state == 12) {
            // Column 1 of a stageData row holds a type code. Type 3 rows are drawn as a menu
            // panel.
            if (stageData[menuIndex][1] == 3) {
                drawMenuPanel(g, -1, 72, 4, selectedColor);
            }
            return;
        } else if (state == 7) {
            drawStats(g);
            return;
        }

        if (stageData[menuIndex][1] == 3) {
            // Both branches make the same call, so the row length has no effect on what is drawn.
            if (stageData[menuIndex].length - 4 > 4) {
                drawMenuPanel(g, -1, 72, 4, selectedColor);
            } else {
                drawMenuPanel(g, -1, 72, 4, selectedColor);
            }
        } else if (stageData[menuIndex][0] != -1) {

            //first col (title)
            byte chars = countLines(Resources.strings[stageData[menuIndex][0]]);
            drawPanelFrame(g, titlePanelX, 180 - chars * 10, titlePanelWidth, (chars + 1) * 10);

            if (titlePanelX == titlePanelTargetX) {
                // Menu 48 scrolls its title and appends the coin count. The whole string moves
                // left by one pixel per frame.
                if (menuIndex == 48) {
                    // scrolling ticker title
                    String milestoneTitle
                            = Resources.strings[stageData[menuIndex][0]] + " [" + Resources.strings[16] + coins + " $" + "]";
                    int prog
                            = Renderer.textWidth(milestoneTitle);
                    // 256 is one pixel in the 8-bit fixed-point offset.
                    tickerOffset -= 256;
                    // Once the text has fully left on the left side, it wraps back to x = 176,
                    // since 45056 is 176 << 8, which is the screen width.
                    if (tickerOffset < -(prog << 8)) {
                        tickerOffset = 45056;
                    }
                    Renderer.setClip(g, titlePanelX, 180 - chars * 10, titlePanelWidth, (chars + 1) * 10);
                    // This rebuilds the same string as milestoneTitle. If one of them changes, the
                    // other must change too, or the wrap width will no longer match.
                    Renderer.drawText(g, Resources.strings[stageData[menuIndex][0]] + " [" + Resources.strings[16] + coins + " $" + "]",
                            tickerOffset >> 8, 180, 0);
                    // This restores the full-screen clip of 176 by 220 used everywhere in this
                    // class.
                    Renderer.setClip(g, 0, 0, 176, 220);
                } else if (chars > 1) {
                    Renderer.drawText(g, Resources.strings[stageData[menuIndex][0]], titlePanelX + (titlePanelWidth >> 1),
                            180 - ((chars - 1) * 10),
                            0, chars, 2);
                } else {
                    // Type 3 titles are wrapped in braces. The centre point is half the title
                    // panel width.
                    Renderer.drawText(g, ((stageData[menuIndex][1] == 3) ? "{ " : "") + Resources.strings[stageData[menuIndex][0]] + ((stageData[menuIndex][1] == 3) ? " }" : ""), titlePanelX + (titlePanelWidth >> 1),
                            180, 2);
                }
            }
        }

        //second col (items)
        drawPanelFrame(g, itemPanelX, itemPanelY - 3, itemPanelWidth, itemPanelHeight + 2);

        // Item content is drawn only after the panel has reached its target. A panel that is still
        // moving shows just its frame.
        if (itemPanelX == itemPanelTargetX) {
            // For type 1 rows, menus 37, 2, 5 and 38 get special layouts. Other type 1 rows show a
            // paged text range.
            if (stageData[menuIndex][1] == 1) {
                if (menuIndex == 37) {
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[64], 88, itemPanelY + (itemPanelHeight >> 1) - 2, 0, -1, null, 20);
                    // This clears string 83 on every frame that menu 37 is drawn.
                    Resources.strings[83] = "";

                    Renderer.setClip(g, itemPanelX, itemPanelY - 3, itemPanelWidth, itemPanelHeight + 2);
                    // Each inventory slot gets one row, numbered from 1. Counts are drawn as
                    // absolute values, so negative entries show as positive.
                    for (int prog = 1; prog < inventory.length + 1; ++prog) {
                        Renderer.drawText(g, prog + "", itemPanelX + 5,
                                itemPanelY + 2 + (prog - 1) * (Renderer.getFontHeight() + 7) - (textScroll >> 8),
                                0);
                        Renderer.drawText(g, Math.abs(inventory[prog - 1]) + "", itemPanelX + itemPanelWidth - 5,
                                itemPanelY + 2 + (prog - 1) * (Renderer.getFontHeight() + 7) - (textScroll >> 8),
                                1);
                    }
                    Renderer.setClip(g, 0, 0, 176, 220);
                    if (scrollPos2 > 0) {
                        drawLeftArrow(g, itemPanelX + (itemPanelWidth >> 1), itemPanelY - Renderer.getFontHeight() + 2, 1);
                    }
                    // This check uses scrollPos2, not textScroll, even though the rows above are
                    // offset by textScroll.
                    if (scrollPos2 + currentLength + 1 < scrollMax - 2) {
                        drawRightArrow(g, itemPanelX + (itemPanelWidth >> 1), (itemPanelY + itemPanelHeight) - 5, 1);
                    }
                } else if (menuIndex == 2) {
                    // The arrow gap pulses by 1 to 3 pixels, changing every 7 frames.
                    int prog
                            = 1 + (((Renderer.frameTick / 7) % 3)) + itemPanelWidth / 2;
                    // The same frame is drawn twice, with the transform argument 0 on the left and
                    // 1 on the right, around the screen centre x = 88.
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 - prog, itemPanelY + itemPanelHeight - 15, 0, 0, null, 0);
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 + prog, itemPanelY + itemPanelHeight - 15, 0, 1, null, 0);

                    Renderer.drawText(g, Resources.getLabel(mode2, (byte) 0),
                            88,
                            itemPanelY + itemPanelHeight - 14, 2);
                    // Menu 2 uses an up-arrow threshold based on the panel height, minus 18
                    // pixels, instead of a fixed value.
                    if (textScroll > (itemPanelHeight - 18) << 8) {
                        drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                    }
                    if (textScroll < textScrollLimit << 8) {
                        drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                    }
                    Renderer.setClip(g, 0, itemPanelY + 2, 176, itemPanelHeight - 17);
                    Renderer.drawText(g, Resources.strings[80],
                            86,
                            itemPanelY + itemPanelHeight - (textScroll >> 8) - 18, 0, scrollMax, 2);
                    Renderer.setClip(g, 0, 0, 176, 220);
                } else {
                    // Menus 5 and 38 scroll smoothly by pixels. Other rows page by whole lines
                    // between scrollPos2 and scrollPos2 + currentLength.
                    if (menuIndex == 5
                            || menuIndex == 38) {
                        if (textScroll > (itemPanelHeight - (4))
                                << 8) {
                            drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                        }
                        if (textScroll < textScrollLimit << 8) {
                            drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                        }
                        Renderer.setClip(g, 0, itemPanelY, 176, itemPanelHeight - 7);
                        Renderer.drawText(g, Resources.strings[stageData[menuIndex][4]],
                                86,
                                itemPanelY + itemPanelHeight - (textScroll >> 8) - 2, 0, scrollMax, 2);
                        Renderer.setClip(g, 0, 0, 176, 220);
                    } else {
                        // Only lines scrollPos2 to scrollPos2 + currentLength of the text in
                        // column 4 are drawn.
                        Renderer.drawText(g, Resources.strings[stageData[menuIndex][4]], itemPanelX + (itemPanelWidth >> 1), itemPanelY, scrollPos2, scrollPos2 + currentLength, 2);

                        if (scrollPos2 > 0) {
                            drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                        }
                        if (scrollPos2 + currentLength < scrollMax - 2) {
                            drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                        }
                    }
                }
            } else if (menuIndex == 3 || menuIndex == 4
                    || menuIndex == 35) {

                int prog
                        = 1 + (((Renderer.frameTick / 7) % 3)) + itemPanelWidth / 2;
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 - prog, itemPanelY + 1, 0, 0, null, 0);
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 + prog, itemPanelY + 1, 0, 1, null, 0);

                if (menuIndex == 3) {
                    // String 119 is shown when the setting is off, and 120 when it is on.
                    Renderer.drawText(g, Resources.strings[119 + ((!Resources.soundOn) ? 0 : 1)],
                            itemPanelX + (itemPanelWidth >> 1),
                            itemPanelY + 2, 2);
                } else if (menuIndex == 4) {
                    Renderer.drawText(g, Resources.strings[119 + ((!Resources.vibrateOn) ? 0 : 1)],
                            itemPanelX + (itemPanelWidth >> 1),
                            itemPanelY + 2, 2);
                } else if (menuIndex == 35) {
                    Renderer.drawText(g, ((Resources.langOn ? Resources.strings[174] : Resources.strings[6])),
                            itemPanelX + (itemPanelWidth >> 1),
                            itemPanelY + 2, 2);
                }

            }

        }
    }

    /**
     * The value -1 means no label. drawButtons only replaces a label when it receives a value
     * other than -1.
     */
    private static void resetButtons() {
        leftButtonLabel = -1;
        rightButtonLabel = -1;
        middleButtonX = 114 - 1;
        middleButtonLabel = -1;
    }

    /**
     * Passing -1 for a button keeps the label it had before. A left label of -2 draws a literal
     * "OK" instead of a string from the table.
     */
    private static void drawButtons(Graphics g, int button1, int button2) {
        final int h = Renderer.getFontHeight() + 8;

        if (button1 != -1) {
            leftButtonLabel = button1;
        }
        if (button2 != -1) {
            rightButtonLabel = button2;
        }

        // The soft keys sit at the bottom edge of the 220-pixel screen, one pixel above it. They
        // shift outward by borderWidth.
        final int   x = -borderWidth, y = 220 - h - 1;
        // left soft key
        if (leftButtonLabel != -1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[37], 0, y, 0, -1, null, 0);
        }
        // Any negative label other than -2 still draws the key frame, but with no text.
        if (leftButtonLabel >= 0) {
            Renderer.drawText(g, Resources.strings[leftButtonLabel], (x + 52) >> 1,
                    y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        } else if (leftButtonLabel == -2) {
            Renderer.drawText(g, "OK", (x + 52) >> 1, y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        }

        // right soft key
        final int b = 124 + borderWidth;
        // The right key always reads from Resources.strings, so a label of -2 here would index out
        // of range.
        if (rightButtonLabel != -1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[37], b, y, 1, -1, null, 0);
            Renderer.drawText(g, Resources.strings[rightButtonLabel], b + 26, y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        }
    }

    /**
     * This is guarded by switchingScreen, so repeated calls before resetGame clears the flag are
     * ignored. Only the first request takes effect.
     */
    public static void setScreen(byte mode) {
        if (!switchingScreen) {
            switchingScreen = true;
            showScreen((short) mode);

            // Both currentScreen and menuIndex take the new mode, and needsRepaint forces a
            // redraw.
            currentScreen = menuIndex = mode;

            needsRepaint = true;
            transitionFrames = 2;

            // Only start modes 0 and 6 are queued as pendingCommand. The -1 test is redundant
            // given the equality checks.
            if (Resources.startMode != -1 && (Resources.startMode == 0
                    || Resources.startMode == 6)) {

                pendingCommand = Resources.startMode;
            }
            Resources.init();
        }
    }

    /**
     * Advances through a four-key sequence; completing it toggles the debug
     * info flag or god mode, depending on the last key.
     */
    private static void checkKeySequence(long firstKey, long secondKey, long thirdKey, long lastKey) {
        // Key 8 restarts the sequence from the beginning whenever it is pressed.
        if (instance.isKeyPressed(8L)) {
            cheatStep = 0;
        }
        // A wrong key leaves cheatStep unchanged, so only the expected key advances the sequence.
        // Steps do not time out.
        switch (cheatStep) {
            case 0:
                if (instance.isKeyPressed(firstKey)) {
                    cheatStep = 1;
                    return;
                }
                break;
            case 1:
                if (instance.isKeyPressed(secondKey)) {
                    cheatStep = 2;
                    return;
                }
                break;
            case 2:
                if (instance.isKeyPressed(thirdKey)) {
                    cheatStep = 3;
                    return;
                }
                break;
            case 3:
                if (instance.isKeyPressed(lastKey)) {
                    cheatStep = 0;
                    // 33554432 is 1 << 25. A sequence ending with this key toggles the debug info.
                    // Any other final key toggles god mode.
                    if (lastKey == 33554432L) {
                        showDebugInfo = !showDebugInfo;
                    } else {
                        godMode = !godMode;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores all per-attempt state for a new run. switchingScreen is cleared here, which allows
     * setScreen to run again.
     */
    private static void resetGame(boolean resetViews) {
        Renderer.frameTick = 0;
        // 12 << 10 = 12288.
        respawnDelay = 12 << 10;
        checkpoint = null;
        shakeY = 0;
        invincible = false;
        shakeX = 0;
        hasWeapon = false;
        levelCleared = false;
        heroHidden = false;
        heroPlaced = false;
        hasShield = false;
        hasKey = false;
        exitReached = false;
        heroArrived = false;
        exitOpen = false;
        selectedItem = -1;
        playerFlags &= ~1;
        playerFlags &= ~2;
        playerFlags &= ~4;

        bonusCount = 0;
        bossActive = false;
        comboCount = 0;

        // The player is template 0 itself, not a copy, so these changes persist in
        // Entity.templates.
        player = Entity.templates[0];

        player.flags |= 0x400;
        player.active = true;
        player.solid = true;
        player.velocity = 0;
        // Positions use 12 fractional bits. (11 << 12) * 8 is 88 tiles, which is x = 360448, added
        // to levelOffsetX.
        player.posX = levelOffsetX + (11 << 12) * 8;
        // 1097728 is 268 << 12.
        player.posY = 1097728;

        player.health = 100;

        player.setBounds(-8, -16, 8, 16);

        player.state = -1;
        // 4 << 12 is 4 units in 12-bit fixed point.
        player.clipLeft = -(4 << 12);
        player.clipTop = -(4 << 12);

        energy = 50;
        showEP = false;

        sliderCount = 0;

        collisionCount = 0;
        grabbing = false;
        slots[0] = null;
        slots[1] = null;
        hazard = null;
        grabbedSprite = null;

        itemsCollected = 0;
        loopCount = 0;
        enemiesKilled = 0;
        bonusTimer = 0;
        if (resetViews) {
            // Runs before initSpawns, so the saved cursor state comes from the previous run.
            saveCursorState();
        }

        gridX = 0;
        facing = 0;
        pressCount = 0;
        holdTimer = 0;
        comboIndex = 0;
        autoWalk = false;
        levelEnded = false;
        bossIntro = false;
        warpTimer = 0;
        stageTimer = 0;

        initSpawns();
        gameOver = false;
        switchingScreen = false;
        firstFrame = true;

        if (playerControlled) {
            // A run counts as perfect only when hitCooldown is 0 at reset.
            perfectRun = hitCooldown == 0;
            for (int i8 = 0; i8 < keyHeld.length; i8++) {
                keyHeld[i8] = false;
            }
        }
        shaking = false;

        // 1 << 13 is 2 units in 12-bit fixed point.
        cameraY = -(1 << 13);
        cameraX = -(1 << 13);

        cameraRight = (1 << 13);
        gridY = 13;

        // Outside mode 0, four entities of type 29 are spawned symmetrically. 98304 is 24 << 12
        // and 196608 is 48 << 12.
        if (gameMode != 0) {
            Entity.spawn((short) 29, player.posX + 98304, player.posY + 98304);
            Entity.spawn((short) 29, player.posX - 98304, player.posY + 98304);
            Entity.spawn((short) 29, player.posX + 196608, player.posY + 196608);
            Entity.spawn((short) 29, player.posX - 196608, player.posY + 196608);
        }
        bossPhase = 0;
    }

    /**
     * Moves the player toward the target tile by 2 tiles per call, adjusting each axis
     * independently. Once both distances are under 7 tiles, it snaps the player into place and
     * sets heroPlaced.
     */
    private static void steerPlayer() {
        // This only applies to target rows beyond 90 while player flag bit 1 is set, and it stops
        // once heroPlaced is true.
        if (targetTileY > 90 && !heroPlaced && (playerFlags & 1) != 0) {
            if ((screenY >> 12) - targetTileY < 7 && Math.abs((heroX >> 12) - targetTileX) < 7) {
                heroPlaced = true;
                // The net x offset is +1 tile, since -(1 << 12) + (2 << 12) = 4096.
                player.posX = levelOffsetX + (((targetTileX) << 12) - (1 << 12)) + (2 << 12);
                // 24576 + 106496 = 131072, which is a 32-tile drop below the target row.
                player.posY = (targetTileY << 12) + 24576 + 106496;
            } else {
                if (screenY >> 12 > targetTileY) {
                    player.posY -= 2 << 12;
                }
                if (screenY >> 12 < targetTileY) {
                    player.posY += 2 << 12;
                }

                if (heroX >> 12 > targetTileX) {
                    player.posX -= 2 << 12;
                }
                if (heroX >> 12 < targetTileX) {
                    player.posX += 2 << 12;
                }
            }
        }
    }

    /**
     * Presses and releases virtual keys according to the current scroll
     * position.
     */
    private static void updateTriggers() {
        // In demo play (mode 0 without player control), scrollPos distance from scrollStart in
        // cameraRight steps selects which virtual key to hold. Exact-equality branches release
        // keys, so they only fire when scrollPos lands exactly on that multiple.
        if (gameMode == 0 && !playerControlled) {
            // With cameraRight at 1 << 13, step 33 corresponds to scrollStart - 270336.
            if (scrollPos <= scrollStart - 33 * cameraRight && scrollPos >= scrollStart - (50 * cameraRight)) {
                virtualKeys[3] = true;
            } else if (scrollPos <= scrollStart - 51 * cameraRight && scrollPos >  scrollStart - 80 * cameraRight) {
                virtualKeys[0] = true;
            } else if (scrollPos == scrollStart - 80 * cameraRight) {
                virtualKeys[0] = false;
            } else if (scrollPos <= scrollStart - 81 * cameraRight && scrollPos > scrollStart - (118 * cameraRight)) {
                virtualKeys[1] = true;
            } else if (scrollPos == scrollStart - 118 * cameraRight) {
                virtualKeys[1] = false;
            } else if (scrollPos <= scrollStart - 119 * cameraRight && scrollPos > scrollStart - (145 * cameraRight)) {
                virtualKeys[0] = true;

            } else if (scrollPos == scrollStart - 145 * cameraRight) {
                virtualKeys[0] = false;
            } else if (scrollPos <= scrollStart - 146 * cameraRight && scrollPos > scrollStart - (179 * cameraRight)) {
                virtualKeys[1] = true;
            } else if (scrollPos == scrollStart - 179 * cameraRight) {
                virtualKeys[1] = false;
            } else if (scrollPos <= scrollStart - 180 * cameraRight && scrollPos > scrollStart - 194 * cameraRight) {
                virtualKeys[0] = true;
            } else if (scrollPos == scrollStart - 194 * cameraRight) {

                virtualKeys[0] = false;
            } else if (scrollPos <= scrollStart - 195 * cameraRight && scrollPos >= scrollStart - 213 * cameraRight) {
                virtualKeys[2] = true;
            } else if (scrollPos <= scrollStart - 223 * cameraRight && scrollPos >= scrollStart - 241 * cameraRight) {
                virtualKeys[3] = true;
            } else if (scrollPos <= scrollStart - 242 * cameraRight && scrollPos > scrollStart - 260 * cameraRight) {
                virtualKeys[2] = true;
            } else if (scrollPos == scrollStart - 260 * cameraRight) {
                // Key 7 is pressed here and never released in this method.
                virtualKeys[7] = true;
            } else if (scrollPos <= scrollStart - 282 * cameraRight && scrollPos > scrollStart - 299 * cameraRight) {
                virtualKeys[1] = true;
            } else if (scrollPos == scrollStart - 299 * cameraRight) {
                virtualKeys[1] = false;
            } else if (scrollPos <= scrollStart - 301 * cameraRight && scrollPos > scrollStart - 320 * cameraRight) {
                virtualKeys[3] = true;
            } else if (scrollPos == scrollStart - 330 * cameraRight) {
                // Key 10 is indexed here, so virtualKeys must have at least 11 entries.
                virtualKeys[10] = true;
            } else if (scrollPos <= scrollStart - 350 * cameraRight && scrollPos > scrollStart - 360 * cameraRight) {
                virtualKeys[2] = true;
            } else if (scrollPos == scrollStart - 360 * cameraRight) {
                virtualKeys[2] = false;
            } else if (scrollPos <= scrollStart - 365 * cameraRight && scrollPos > scrollStart - 375 * cameraRight) {
                virtualKeys[3] = true;
            } else if (scrollPos == scrollStart - 375 * cameraRight) {
                virtualKeys[3] = false;
            } else if (scrollPos <= scrollStart - 378 * cameraRight && scrollPos > scrollStart - 403 * cameraRight) {
                virtualKeys[0] = true;
            } else if (scrollPos == scrollStart - 403 * cameraRight) {
                virtualKeys[0] = false;
            } else if (scrollPos <= scrollStart - 404 * cameraRight && scrollPos > scrollStart - 423 * cameraRight) {
                virtualKeys[2] = true;
            } else if (scrollPos <= scrollStart - 424 * cameraRight && scrollPos > scrollStart - 444 * cameraRight) {
                virtualKeys[0] = true;
            } else if (scrollPos == scrollStart - 444 * cameraRight) {
                virtualKeys[0] = false;
            } else if (scrollPos <= scrollStart - 446 * cameraRight && scrollPos > scrollStart - 468 * cameraRight) {
                virtualKeys[1] = true;
            } else if (scrollPos == scrollStart - 468 * cameraRight) {
                virtualKeys[1] = false;
                virtualKeys[6] = true;
                holdTimer = 3;

            } else if (scrollPos <= scrollStart - 544 * cameraRight && scrollPos > scrollStart - 561 * cameraRight) {
                virtualKeys[2] = true;
            } else if (scrollPos <= scrollStart - 561 * cameraRight && scrollPos > scrollStart - 575 * cameraRight) {
                virtualKeys[1] = true;

            } else if (scrollPos == scrollStart - (575 * cameraRight)) {
                virtualKeys[1] = false;

            }
        } else if (gameMode == 6 && autoWalk && !heroArrived) {
            moveHeroToward(401408, 655360, 8192, 8192);
        }
    }
}
