package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that drives every staged loading sequence through GameData.loadStep and draws the menus
 * and result tables. Most state is static, so only one set of values exists at a time.
 */
public final class GameScreen extends BaseScreen {
    public static byte screenMode = 0;
    public static boolean loadingGame = false;
    public static String message;
    public static byte targetState;
    public static boolean needsCleanup = false;
    /**
     * Key masks combine a raw bit with the BaseScreen key constant, so either source matches in a
     * bitwise test.
     */
    public static final long CONFIRM_KEYS = 0x20000L | GameScreen.KEY_CONFIRM;
    public static final long BACK_KEYS = 0x40000L | GameScreen.KEY_BACK;
    public static final long ANY_CONFIRM_KEYS = 0x2a0000L | GameScreen.KEY_CONFIRM | GameScreen.KEY_SELECT | GameScreen.KEY_NUM5;
    public static GameScreen instance;
    public static int phase;
    public static long resultTimer;
    public static int totalScore;
    public static int savedScore;
    public static int score;
    public static int levelStartScore;
    public static byte[] itemCounts = new byte[5];
    public static byte gameMode;
    public static short firstSupplyLeft;
    public static short secondSupplyLeft;
    public static short thirdSupplyLeft;
    public static boolean paused = false;
    public static Image splashImage;
    public static Image digitsImage;
    public static int digitWidth;
    public static int digitHeight;
    public static int tickCount;
    public static short primaryHits;
    public static short secondaryHits;
    public static short primaryShots;
    public static short secondaryShots;
    public static String linkText = "";
    private static Image linkImage;
    private static Image noLinkImage;
    public static int levelIndex = 0;
    public static boolean menuLoading;
    /**
     * Speeds are kept as large integers; only their relative size is used here.
     */
    public static int baseSpeed = 389120;
    public static short cursorPos;
    public static short cursorLimit;
    public static boolean hudVisible;
    public static int topSpeed = 614400;
    public static int minValue = 0;
    public static int maxValue = 100;
    public static int rangeStart;
    public static int rangeEnd;
    public static int step = 16;
    public static int offset;
    public static short menuId = 0;
    public static byte resultRows = 0;
    public static byte resultType = 0;
    public static final int TEXT_WIDTH;
    public static short maxHp;
    public static short parTime;
    public static short firstSupplyStart;
    public static short secondSupplyStart;
    public static short thirdSupplyStart;
    public static Hero hero;
    public static byte retryCount;
    public static int elapsedTime;
    public static byte penaltyCount;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static byte selectedIndex;
    public static byte scrollOffset;
    // 结算表：每行 {文字索引, 数值, 显示类型}
    private static int[][] resultTable;

    // 启动时分步加载
    private static void loadStartupStep() {
        if (GameData.loadStep >= 0 && GameData.loadStep <= 4 || GameData.loadStep == 25 || GameData.loadStep >= 43 && GameData.loadStep <= 55 || GameData.loadStep == 57 || GameData.loadStep == 64
                || GameData.loadStep == 66) {
            // These steps load their entry with the third argument true; the other steps in the
            // range pass false.
            if (GameData.loadStep != 3 && GameData.loadStep != 50 && GameData.loadStep != 54 && GameData.loadStep != 55 && GameData.loadStep != 57 && GameData.loadStep != 66) {
                if (GameData.loadStep == 4) {
                    // Entry 4 is skipped entirely when skipExtraImage is set, but the step still
                    // advances.
                    if (!GameData.skipExtraImage) {
                        SpriteManager.load(4, SpriteManager.entries[4], false);
                    }
                } else {
                    SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], false);
                }
            } else {
                SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], true);
            }
        } else if (GameData.loadStep == 10) {
            // The splash is dropped here so its memory is freed before the link images are loaded.
            splashImage = null;
            // A missing link image leaves loading running; the failure is ignored.
            try {
                linkImage = loadImage("/WapLink1.png");
            } catch (Exception e) {}
            try {
                noLinkImage = loadImage("/noWapLink1.png");
            } catch (Exception e) {
                noLinkImage = null;
            }
            linkText = getLinkText();
        } else if (GameData.loadStep == 20) {
            GameData.loadPart();
        } else if (GameData.loadStep == 70) {
            GameData.loadChunk(0);
        } else if (GameData.loadStep == 75) {
            GameData.loadChunk(1);
        } else if (GameData.loadStep == 80) {
            GameData.loadChunk(2);
        } else if (GameData.loadStep == 85) {
            GameData.loadChunk(3);
        } else if (GameData.loadStep == 88) {
            GameData.loadChunk(4);
        } else if (GameData.loadStep == 90) {
            GameData.loadData(false, false);
        } else if (GameData.loadStep == 95) {
            GameData.finishLoading();
        } else if (GameData.loadStep == 100) {
            changeState(targetState, true, -1);
            System.gc();
            return;
        }
        GameData.loadStep++;
    }

    // 进入关卡时分步加载
    private static void loadGameStep() {
        if (GameData.loadStep >= 5 && GameData.loadStep <= 36 || GameData.loadStep >= 39 && GameData.loadStep <= 42 || GameData.loadStep == 58
                || GameData.loadStep >= 59 && GameData.loadStep <= 72 && GameData.loadStep != 66 && GameData.loadStep != 68 && GameData.loadStep != 70 || GameData.loadStep == 78) {
            if (GameData.loadStep != 8 && GameData.loadStep != 13 && GameData.loadStep != 18 && GameData.loadStep != 23 && GameData.loadStep != 28 && GameData.loadStep != 32 && GameData.loadStep != 36
                    && GameData.loadStep != 42 && GameData.loadStep != 64 && GameData.loadStep != 69 && GameData.loadStep != 67 && GameData.loadStep != 72 && GameData.loadStep != 78) {
                SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], false);
            } else {
                SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], true);
            }
        } else if (GameData.loadStep == 0) {
            // needsCleanup is cleared before releaseLevel so the previous level is released only
            // once.
            if (needsCleanup) {
                needsCleanup = false;
                releaseLevel();
            }
            digitsImage = null;
            GameData.reset();
            System.out.println(" 66666666666666 ");
            initLevel((byte) levelIndex);
        } else if (GameData.loadStep == 3) {
            // Step 3 frees the menu and startup sprites before the level data is loaded with
            // loadData(true, true), keeping peak memory down.
            SpriteManager.release(SpriteManager.entries[2]);
            SpriteManager.menuImage = null;
            SpriteManager.menuFrames = null;
            SpriteManager.release(SpriteManager.entries[3]);
            SpriteManager.release(SpriteManager.entries[4]);
            for (int index = 43; index <= 47; index++) {
                SpriteManager.release(SpriteManager.entries[index]);
            }
            SpriteManager.release(SpriteManager.entries[66]);
            linkImage = null;
            noLinkImage = null;
            new StringBuffer().append(GameData.texts[126]).append("\n").append(GameData.texts[126]).toString();
            GameData.loadData(true, true);
            System.gc();
        } else if (GameData.loadStep == 50) {
            cursorPos = 0;
            cursorLimit = 22;
            hudVisible = true;
            Hero.reset();
        } else if (GameData.loadStep == 45) {
            SpriteManager.load(73, SpriteManager.entries[73], true);
            SpriteManager.load(74, SpriteManager.entries[74], true);
            SpriteManager.load(75, SpriteManager.entries[75], true);
            SpriteManager.load(76, SpriteManager.entries[76], true);
            SpriteManager.load(77, SpriteManager.entries[77], true);
        } else if (GameData.loadStep == 81) {
            // Later steps depend on this order: setupLevel at 81, enemies at 85, stage and camera
            // reset at 88, HUD at 90.
            setupLevel(levelIndex);
        } else if (GameData.loadStep == 85) {
            spawnEnemies();
        } else if (GameData.loadStep == 88) {
            resetStage();
            resetCamera();
        } else if (GameData.loadStep == 90) {
            initHud(true);
            // Each level begins with zero retries; rank() and the result table read this counter.
            retryCount = 0;
        }
        if (GameData.loadStep == 100) {
            if (instance.isReady()) {
                loadingGame = false;
                changeState(targetState, false, -1);
                System.gc();
                return;
            }
        } else {
            GameData.loadStep++;
        }
    }

    // 返回菜单时分步释放和加载
    private static void loadMenuStep() {
        if (GameData.loadStep != 3 && GameData.loadStep != 4 && GameData.loadStep != 25 && GameData.loadStep != 37 && (GameData.loadStep < 43 || GameData.loadStep > 48)
                && (GameData.loadStep < 51 || GameData.loadStep > 53) && GameData.loadStep != 55 && GameData.loadStep != 66) {
            if (GameData.loadStep == 0) {
                menuOpen = false;
                dialogOpen = false;
                SpriteManager.levelImage = null;
                SpriteManager.levelFrames = null;
            } else if (GameData.loadStep == 1) {
                SpriteManager.release(SpriteManager.entries[55]);
                SpriteManager.release(SpriteManager.entries[51]);
                SpriteManager.release(SpriteManager.entries[52]);
                SpriteManager.release(SpriteManager.entries[53]);
                SpriteManager.release(SpriteManager.entries[39]);
                SpriteManager.release(SpriteManager.entries[40]);
                SpriteManager.release(SpriteManager.entries[41]);
                SpriteManager.release(SpriteManager.entries[42]);
                SpriteManager.release(SpriteManager.entries[67]);
                SpriteManager.release(SpriteManager.entries[68]);
                SpriteManager.release(SpriteManager.entries[38]);
                SpriteManager.release(SpriteManager.entries[70]);
                SpriteManager.release(SpriteManager.entries[58]);
                SpriteManager.release(SpriteManager.entries[71]);
                SpriteManager.release(SpriteManager.entries[72]);
                SpriteManager.release(SpriteManager.entries[7]);
                for (int index = 59; index <= 63; index++) {
                    SpriteManager.release(SpriteManager.entries[index]);
                }
                SpriteManager.release(SpriteManager.entries[78]);
                SpriteManager.release(SpriteManager.entries[73]);
                SpriteManager.release(SpriteManager.entries[74]);
                SpriteManager.release(SpriteManager.entries[75]);
                SpriteManager.release(SpriteManager.entries[76]);
                SpriteManager.release(SpriteManager.entries[77]);
                for (int index = 5; index < 37; index++) {
                    SpriteManager.release(SpriteManager.entries[index]);
                }
            } else if (GameData.loadStep == 2) {
                releaseLevel();
            } else if (GameData.loadStep == 80) {
                GameData.loadData(true, false);
            } else if (GameData.loadStep == 83) {
                SpriteManager.load(1, SpriteManager.entries[1], false);
                SpriteManager.load(2, SpriteManager.entries[2], true);
            } else if (GameData.loadStep == 85) {
                SpriteManager.load(57, SpriteManager.entries[57], true);
                digitsImage = createImage(3);
                // The digits image is one strip of equal cells, one per glyph. For example, a
                // strip 110 pixels wide with 11 glyphs gives cells 10 pixels wide.
                digitWidth = digitsImage.getWidth() / GameData.glyphs.length;
                digitHeight = digitsImage.getHeight();
            } else if (GameData.loadStep == 90) {
                try {
                    linkImage = loadImage("/WapLink1.png");
                } catch (Exception e) {}
                try {
                    noLinkImage = loadImage("/noWapLink1.png");
                } catch (Exception e) {
                    noLinkImage = null;
                }
            }
        } else if (GameData.loadStep != 37 && GameData.loadStep != 64 && GameData.loadStep != 55 && GameData.loadStep != 66) {
            if (GameData.loadStep == 4) {
                if (!GameData.skipExtraImage) {
                    SpriteManager.load(4, SpriteManager.entries[4], false);
                }
            } else {
                SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], false);
            }
        } else {
            SpriteManager.load(GameData.loadStep, SpriteManager.entries[GameData.loadStep], true);
        }
        if (GameData.loadStep == 100) {
            menuLoading = false;
            changeState(targetState, false, -1);
            System.gc();
            return;
        }
        GameData.loadStep++;
    }

    /**
     * Step 10 releases the level before the ending texts are wrapped. Text 44 is wrapped to
     * TEXT_WIDTH minus 10 and text 68 to 166 pixels, before prepareEnding runs.
     */
    private static void loadEndingStep() {
        if (GameData.loadStep == 10) {
            releaseLevel();
        } else if (GameData.loadStep == 20) {
            GameData.texts[44] = GameData.wrap(GameData.texts[44], TEXT_WIDTH - 10);
        } else if (GameData.loadStep == 30) {
            GameData.texts[68] = GameData.wrap(GameData.texts[68], 166);
        } else if (GameData.loadStep == 50) {
            prepareEnding();
        } else if (GameData.loadStep == 100) {
            changeState(targetState, true, -1);
            System.gc();
            return;
        }
        GameData.loadStep++;
    }

    /**
     * At step 100 the state changes and then music starts and level 0 begins with phase 1, so the
     * new game opens on the first level.
     */
    private static void loadNewGameStep() {
        if (GameData.loadStep == 10) {
            GameData.loadPart();
        } else if (GameData.loadStep == 20) {
            GameData.loadChunk(0);
        } else if (GameData.loadStep == 30) {
            GameData.loadChunk(1);
        } else if (GameData.loadStep == 40) {
            GameData.loadChunk(2);
        } else if (GameData.loadStep == 50) {
            GameData.loadChunk(3);
        } else if (GameData.loadStep == 60) {
            GameData.loadChunk(4);
        } else if (GameData.loadStep == 80) {
            GameData.loadData(false, false);
        } else if (GameData.loadStep == 100) {
            changeState(targetState, true, -1);
            playMusic((short) 34);
            GameData.startLevel(0);
            phase = 1;
            System.gc();
            return;
        }
        GameData.loadStep++;
    }

    /**
     * Returns the pixel width of the widest line, or 0 for a null array.
     */
    private static int maxWidth(String[] lines) {
        if (lines == null) {
            return 0;
        }
        int widest = TextPainter.stringWidth(lines[0]);
        for (int index = 1; index < lines.length; index++) {
            int width = TextPainter.stringWidth(lines[index]);
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }

    // 当前菜单的选项文字（表中前4项为菜单参数）
    private static String[] menuLabels() {
        String[] labels = new String[menuTable[menuId].length - 4];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = GameData.texts[menuTable[menuId][index + 4]];
        }
        return labels;
    }

    /**
     * Rows wrap with a modulo from selectedIndex, so the list cycles. Only row 1 uses style 55;
     * every row then resets to style 56.
     */
    private static void drawMenuList(Graphics graphics, int y, int count, int lineHeight) {
        String[] labels = menuLabels();
        if (count <= 0) {
            count = labels.length;
        }
        byte first = selectedIndex;
        int rowY = y + 5;
        if (first < 0) {
            first = 0;
        }
        for (int row = 0; row < count; row++) {
            int index = (row + first) % labels.length;
            if (row == 1) {
                TextPainter.setStyle(55);
            }
            TextPainter.drawString(graphics, labels[index], 88, rowY, 2);
            TextPainter.setStyle(56);
            rowY += lineHeight;
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y, int count, int lineHeight) {
        String[] labels;
        int textWidth = maxWidth(labels = menuLabels());
        if (count <= 0 || count > labels.length) {
            count = labels.length;
        }
        int width = textWidth;
        int height = lineHeight * count;
        if (x < 0) {
            // Subtraction binds tighter than the shift, so this centres on a 176-pixel width. A
            // width of 100 gives x = 38.
            x = 176 - width >> 1;
        }
        if (y < 0) {
            // Centres on a 220-pixel height. For 4 rows of 20 pixels, height is 80 and y = 70.
            y = 220 - height >> 1;
        }
        SpriteManager.drawPanel(graphics, SpriteManager.entries[53], 30, y - 8, 115, height + 30, 67895, 1, 10, 10, true, 5, 7);
        int rowY = y + 5 + 5;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        for (int row = 0; row < count; row++) {
            int index;
            if ((index = (row + scrollOffset) % labels.length) == selectedIndex) {
                // An option is drawn greyed out in two cases: the second-to-last entry of menus 51
                // and 44 while itemCounts[1] is at least 1, and the last entry of menu 42 when
                // there is no save data.
                if ((menuId != 51 && menuId != 44 || index != labels.length - 2 || itemCounts[1] < 1)
                        && (menuId != 42 || index != labels.length - 1 || hasSaveData())) {
                    drawStretched(graphics, 51, 33, rowY, 109, 6);
                    // In menu 42, entry 1 blinks when save data exists: it is drawn only while bit
                    // 3 of frameCounter is set, which is 8 of every 16 frames.
                    if (menuId == 42 && (hasSaveData() && index == 1 && (TextPainter.frameCounter & 0xf) > 7 || index != 1) || menuId != 42) {
                        TextPainter.setStyle(55);
                        TextPainter.drawString(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                        TextPainter.setStyle(56);
                    }
                } else {
                    // 不可用的选项以灰色显示
                    TextPainter.setTint(10);
                    drawStretched(graphics, 51, 33, rowY, 109, 6);
                    TextPainter.setTint(0);
                    TextPainter.setStyle(55);
                    if (menuId != 42) {
                        TextPainter.setTint(4);
                    }
                    TextPainter.drawString(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                    TextPainter.setTint(0);
                    TextPainter.setStyle(56);
                }
            } else if ((menuId != 51 && menuId != 44 || index != labels.length - 2 || itemCounts[1] < 1) && (menuId != 42 || index != 1 || hasSaveData())) {
                drawStretched(graphics, 52, 38, rowY, 99, 6);
                if (menuId == 42 && (hasSaveData() && index == 1 && (TextPainter.frameCounter & 0xf) > 7 || index != 1) || menuId != 42) {
                    TextPainter.drawString(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                }
            } else {
                TextPainter.setTint(10);
                drawStretched(graphics, 52, 38, rowY, 99, 6);
                TextPainter.setTint(0);
                TextPainter.drawString(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
            }
            rowY += lineHeight;
        }
        drawUpArrow(graphics, x + (width >> 1), y - 2, 1);
        drawDownArrow(graphics, x + (width >> 1), y + height + 7, 1);
    }

    /**
     * 20 points per hit point lost. With maxHp 100 and hp 70 this gives 600, which the result
     * table shows as -600.
     */
    private static int hpPenalty(int hp) {
        int unused = 0;
        int lost;
        int penalty;
        return penalty = (lost = maxHp - hp) * 20;
    }

    /**
     * Fills resultTable with rows of {text index, value, display type} and sets resultRows. Type 0
     * is the level summary; type 1 is the score breakdown and also carries the running total
     * forward.
     */
    private static void buildResults(int type) {
        resultTimer = 0L;
        switch (type) {
            case 0:
                resultTable = new int[5][3];
                resultTable[0][0] = 38;
                // In modes 0 and 1 the full score is shown; other modes show only what was earned
                // since the level started.
                if (gameMode != 0 && gameMode != 1) {
                    resultTable[0][1] = score - levelStartScore;
                } else {
                    resultTable[0][1] = score;
                }
                resultTable[1][0] = 37;
                resultTable[1][1] = (primaryHits + secondaryHits) * 100 / (primaryShots + secondaryShots);
                resultTable[1][2] = 1;
                resultTable[2][0] = 79;
                resultTable[2][1] = hero.hp * 100 / maxHp;
                resultTable[2][2] = 1;
                resultTable[3][0] = 90;
                resultTable[3][1] = retryCount;
                resultTable[4][0] = 133;
                resultTable[4][1] = rank();
                resultTable[4][2] = 3;
                resultType = 1;
                resultRows = (byte) resultTable.length;
                return;
            case 1:
                resultTable = new int[5][3];
                resultTable[1][0] = 140;
                resultTable[1][1] = -hpPenalty(hero.hp);
                resultTable[2][0] = 48;
                // elapsedTime is shifted right 12 bits before it is compared with parTime. With
                // parTime 120 and a shifted time of 100, the value is -200.
                resultTable[2][1] = -(parTime - (elapsedTime >> 12)) * 10;
                resultTable[3][0] = 40;
                // Supplies used across the three kinds cost 10 each, and each penalty costs 150.
                // For example, 5 supplies and 1 penalty give -200. The value is 0 only when that
                // sum is negative.
                resultTable[3][1] = (thirdSupplyStart - thirdSupplyLeft + (secondSupplyStart - secondSupplyLeft) + (firstSupplyStart - firstSupplyLeft)) * 10 + penaltyCount * 150 >= 0
                        ? (thirdSupplyStart - thirdSupplyLeft + (secondSupplyStart - secondSupplyLeft) + (firstSupplyStart - firstSupplyLeft)) * -10 - penaltyCount * 150 : 0;
                resultTable[0][0] = 17;
                resultTable[0][1] = score - levelStartScore;
                resultTable[4][0] = 45;
                // Row 4 is the sum of rows 0 to 3, clamped so the total never drops below 0.
                resultTable[4][1] = resultTable[0][1] + resultTable[1][1] + resultTable[2][1] + resultTable[3][1];
                if (resultTable[4][1] < 0) {
                    resultTable[4][1] = 0;
                }
                for (int row = 0; row < resultTable.length; row++) {
                    resultTable[row][2] = 2;
                }
                // The level total is added to savedScore, and levelStartScore moves to the current
                // score, so the next level's rows count only new points.
                totalScore = resultTable[4][1] + savedScore;
                levelStartScore = score;
                savedScore = totalScore;
                resultType = 0;
                resultRows = (byte) resultTable.length;
                break;
            default:
                break;
        }
    }

    // 根据重试次数、生命和命中率返回评级文字索引
    private static int rank() {
        int accuracy = (primaryHits + secondaryHits) * 100 / (primaryShots + secondaryShots);
        if (retryCount <= 0) {
            if (hero.hp < 90 && accuracy < 80) {
                return 135;
            }
            return 134;
        }
        if (retryCount <= 1) {
            if (hero.hp < 60 && accuracy < 70) {
                return 136;
            }
            return 135;
        }
        if (retryCount <= 2) {
            if (hero.hp < 40 && accuracy < 60) {
                return 137;
            }
            return 136;
        }
        if (retryCount <= 3) {
            if (hero.hp < 20 && accuracy < 50) {
                return 138;
            }
            return 137;
        }
        if (hero.hp < 1 && accuracy < 40) {
            return 138;
        }
        return 138;
    }
}
