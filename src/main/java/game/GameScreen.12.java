package game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static final long flagLeft = 0x20000L | eFlagsLeft;
    public static final long flagRight = 0x40000L | eFlagsRight;
    public static final long flagFire = 0x1000000L | eFlagsFire;
    public static GameScreen instance;
    public static long effectStartTime;
    public static long frameTicks;
    public static long heldKeys;
    public static int coins;
    public static int coinsSnapshot;
    public static int currentScore;
    public static int previousScore;
    public static int[] inventory = new int[5];
    public static int[][][] bestRecords = new int[2][9][3];
    public static byte difficulty;
    public static short ammoA;
    public static short ammo;
    public static short bombCount;
    public static short bombs;
    public static byte exitCode = 0;
    public static int mode = 0;
    public static int screenY;
    public static int fadeAlpha;
    public static int hitStreak = 0;
    public static int drawX;
    public static int frameCount;
    public static int blinkFrames = 0;
    public static int holdTimer = 0;
    public static int lastY = 0;
    public static int animPhase;
    public static byte scrollPos2 = 0;
    public static byte scrollMax = 0;
    public static byte currentLength = 0;
    public static boolean expertMode = false;
    public static boolean leftArrowFlash = false;
    public static boolean movedRight = false;
    public static byte[] cellFlags;
    public static int barWidth;
    public static int scrollPos;
    public static int lineHeight;
    public static byte scrollDirection;
    public static int focusX;
    public static int buttonBaseY;
    public static short jumpLeft;
    public static short dashLeft;
    public static short savedSpeed;
    public static short boostA;
    public static short airTimeBase;
    public static short hardAttack;
    public static short dashRight;
    public static short hardSpeed;
    public static byte hardMode;
    public static int[] cellThresholds;
    public static Entity player;
    public static byte combo;
    public static byte healthMax;
    public static int elapsedTime;
    public static byte bestTime;
    public static byte savedStatMode;
    public static byte respawnTimer;
    public static byte savedModeValue2;
    public static byte cellCursor;
    public static byte commandIndex;
    private static int[][] runStats;
    private static byte panelPhase;
    public static byte dialogFrame;

    /* ==========================================================================
        内部 — 统计面板渲染
        Internal — Stats panel rendering
        ========================================================================== */

    private static void drawStats(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (runStats == null) return;

        SpriteBank.drawPanel(g, SpriteBank.frameSlots[1], 12, 10, 152, 60, 0, 1, 36, 36, false, 6, 6);
        Renderer.drawBox(g, 15, 13, 146, 54);
        g.setColor(0);
        g.fillRect(15, 13, 146, 54);
        Renderer.drawBox(g, 0, 0, 176, 220);
        Renderer.setFont(57);
        Renderer.setTextColor(5);
        Renderer.drawText(g, Resources.texts[36], 88, 25, 0, 2, 2);
        Renderer.setFont(56);
        Renderer.setTextColor(0);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[64], 88, 150, 0, -1, null, 20);

        // Rows share 106 pixels of height evenly; with 5 rows each is 21 pixels tall. Integer
        // division leaves the remainder unused, and an empty runStats would divide by zero here.
        int rowH = 106 / runStats.length;
        for (int i = 0; i < runStats.length; i++) {
            // Rows at or past scrollPos2 + currentLength are never drawn, so currentLength caps
            // how many rows show; the loop stops rather than skipping because later rows are only
            // further past the limit.
            if (i >= scrollPos2 + currentLength) break;
            // A label id of -1 leaves the left column blank for that row.
            if (runStats[i][0] != -1)
                Renderer.drawText(g, Resources.texts[runStats[i][0]], 16, 90 + rowH * i, 0);
            // A value of -1 means the row has only a label, so no right-hand text is drawn.
            if (runStats[i][1] == -1) continue;

            // column 2 of a row selects its format: plain number, percent, money or text entry
            if (runStats[i][2] == 0) {
                // Only row 0 under difficulty 0 or 1 is compared with the stored best; bestRecords
                // has just two difficulty slots, so other difficulties would index past it.
                if (i == 0 && (difficulty == 0 || difficulty == 1)) {
                    // A higher value than the best gets colour 8, equal or lower gets colour 9.
                    // For 1200 against a best of 1000 the text reads "1200(+200)".
                    if (runStats[i][1] - bestRecords[difficulty][mode][0] > 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    // A negative difference already carries its own minus sign, so "+" is only
                    // added when the difference is positive.
                    Renderer.drawText(g,
                        new StringBuffer().append(Integer.toString(runStats[i][1]))
                            .append("(").append(runStats[i][1] - bestRecords[difficulty][mode][0] > 0 ? "+" : "")
                            .append(runStats[i][1] - bestRecords[difficulty][mode][0]).append(")").toString(),
                        160, 90 + rowH * i, 1);
                    // Colour is put back to 0 so later rows are not drawn in the comparison
                    // colour.
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, Integer.toString(runStats[i][1]), 160, 90 + rowH * i, 1);
                }
            } else if (runStats[i][2] == 1) {
                // Row 1 is compared with the second stored best, again only for difficulties 0 and
                // 1. For 85 against 90 the text reads "85%(-5%)".
                if (i == 1 && (difficulty == 0 || difficulty == 1)) {
                    if (runStats[i][1] - bestRecords[difficulty][mode][1] > 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    Renderer.drawText(g,
                        new StringBuffer().append(runStats[i][1]).append("%")
                            .append("(").append(runStats[i][1] - bestRecords[difficulty][mode][1] > 0 ? "+" : "")
                            .append(runStats[i][1] - bestRecords[difficulty][mode][1]).append("%)").toString(),
                        160, 90 + rowH * i, 1);
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, new StringBuffer().append(runStats[i][1]).append("%").toString(), 160, 90 + rowH * i, 1);
                }
            } else if (runStats[i][2] == 2) {
                Renderer.drawText(g, new StringBuffer().append(runStats[i][1]).append(" $").toString(), 160, 90 + rowH * i, 1);
            } else {
                // Row 4 stores a text id instead of a number; it is compared with the third stored
                // best by id.
                if (i == 4 && (difficulty == 0 || difficulty == 1)) {
                    // Here the test is reversed: a value below the best gets colour 8, so a lower
                    // id counts as the better result for this row.
                    if (runStats[i][1] - bestRecords[difficulty][mode][2] < 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    // Only the first character of the best entry's text is shown in brackets after
                    // the current entry.
                    Renderer.drawText(g,
                        new StringBuffer().append(Resources.texts[runStats[i][1]])
                            .append("(").append(Resources.texts[bestRecords[difficulty][mode][2]].charAt(0)).append(")").toString(),
                        160, 90 + rowH * i, 1);
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, Resources.texts[runStats[i][1]], 160, 90 + rowH * i, 1);
                }
            }
        }
    }

    /* ==========================================================================
        内部 — 排行榜插入
        Internal — Top-score insertion
        ========================================================================== */

    private static void recordTopScore(int score) {
        // Scores are ranked by magnitude; a negative score is stored as its positive value.
        score = Math.abs(score);
        for (int i = 0; i < inventory.length; i++) {
            // The list stays in descending order of magnitude. The first slot the score beats is
            // taken, lower entries shift down one and the last entry is dropped. A score that
            // beats nothing, or only ties, is not recorded.
            if (score > Math.abs(inventory[i])) {
                for (int j = inventory.length - 1; j > i; j--)
                    inventory[j] = inventory[j - 1];
                inventory[i] = score;
                return;
            }
        }
    }

    /* ==========================================================================
        内部 — 格子管理辅助
        Internal — Cell management helpers
        ========================================================================== */

    private static boolean allCellsClear() {
        // A cell counts as pending only when its flag equals 1; any other value counts as clear.
        for (int i = 0; i < cellFlags.length; i++)
            if (cellFlags[i] == 1) return false;
        return true;
    }

    private static boolean anyCellReady() {
        for (int i = 0; i < cellFlags.length; i++)
            if (cellFlags[i] == 1 && coins >= cellThresholds[i]) return true;
        return false;
    }

    private static void moveCellCursor(boolean forward) {
        // The search loops below only end on a cell flagged 1, so they run only when such a cell
        // exists; otherwise they would never stop.
        if (!allCellsClear()) {
            if (forward) {
                do {
                    cellCursor++;
                    // Cells wrap at layouts[12].length - 4, so that expression must match the
                    // number of cells; a flagged cell beyond it would never be reached.
                    if (cellCursor == (byte)(layouts[12].length - 4)) cellCursor = 0;
                } while (cellFlags[cellCursor] != 1);
            } else {
                do {
                    cellCursor--;
                    if (cellCursor == -1) cellCursor = (byte)(layouts[12].length - 4 - 1);
                } while (cellFlags[cellCursor] != 1);
            }
        } else {
            // With nothing pending the cursor and focus values are set to -1 to mark that there is
            // no selection.
            cellCursor = -1;
            focusX = -1;
            buttonBaseY = -1;
        }
    }

    /* ==========================================================================
        内部 — 箭头图标
        Internal — Left/right arrow icons
        ========================================================================== */

    private static void drawLeftArrow(Graphics g, int x, int y, int frame) {
        if (leftArrowFlash) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[49], x, y, Renderer.animTick, -1, null, 0);
            // The flash plays on the animation tick and clears itself on the first odd tick, so it
            // lasts at most about one tick cycle.
            if (Renderer.animTick % 2 == 1) leftArrowFlash = false;
        } else {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[49], x, y, frame, -1, null, 0);
        }
    }

    private static void drawRightArrow(Graphics g, int x, int y, int frame) {
        if (movedRight) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[50], x, y, Renderer.animTick, -1, null, 0);
            if (Renderer.animTick % 2 == 1) movedRight = false;
        } else {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[50], x, y, frame, -1, null, 0);
        }
    }

    /* ==========================================================================
        内部 — 精灵加载
        Internal — Sprite pack loading helpers
        ========================================================================== */

    private static void loadSprites() {
        SpriteBank.loadFrame(68, SpriteBank.frameSlots[68], false);
        SpriteBank.loadFrame(38, SpriteBank.frameSlots[38], false);
        // Slot 70 is loaded with true while 68 and 38 use false.
        SpriteBank.loadFrame(70, SpriteBank.frameSlots[70], true);
    }

    /* ==========================================================================
        内部 — 结果面板渲染
        Internal — Result panel rendering
        ========================================================================== */

    private static void drawResultPanel(Graphics g) {
        // Phases 0, 2 and 4 return before the closing box is drawn; phases 1, 3 and 5 fall through
        // to it. Any other phase draws nothing.
        if (panelPhase == 0) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[70], 88, 110, dialogFrame, -1, null, 0);
            return;
        } else if (panelPhase == 1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            Renderer.drawBox(g, 0, 5, 176, 215);
            // scrollPos is shifted by 8 to whole pixels, so the text moves up as scrollPos grows
            // from its start at y 215.
            Renderer.drawText(g, Resources.texts[68], 86, 215 - (scrollPos >> 8), 0, scrollMax, 2);
        } else if (panelPhase == 2) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            drawResultOverlay(g);
            return;
        } else if (panelPhase == 3) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            Renderer.drawBox(g, 0, 5, 176, 215);
            Renderer.drawText(g, Resources.texts[44], 86, 215 - (scrollPos >> 8), 0, scrollMax, 2);
        } else if (panelPhase == 4) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[38], 88, 110, 0, -1, null, 20);
            return;
        } else if (panelPhase == 5) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[38], 88, 110, 0, -1, null, 20);
            drawResultOverlay(g);
            // Bits 0–3 of the tick cycle every 16 ticks; the prompt shows in the upper 8 of them,
            // so it blinks on and off evenly.
            if ((Renderer.animTick & 15) > 7)
                Renderer.drawText(g, Resources.texts[126], 88, 196, 2);
        } else {
            return;
        }
        Renderer.drawBox(g, 0, 0, 176, 220);
    }

    /* ==========================================================================
        内部 — 滚动文本面板
        Internal — Scrolling-text panel
        ========================================================================== */

    private static void showMessage(int resId) {
        // Ten pixels per line: a 12-line message lets scrollPos reach 120 pixels, stored as 120 <<
        // 8.
        scrollMax = countLines(Resources.texts[resId]);
        lineHeight = scrollMax * 10;
        scrollPos = 0;
        // Direction 0 means scrolling forward, so a new message starts drifting toward its end.
        scrollDirection = 0;
    }

    // scrollPos is fixed-point with 8 fractional bits
    private static void updateScrollPosition(int halfScreen) {
        if (instance.hasFFlags(flagRight)) {
            // Holding right scrolls forward 340/256, about 1.33 pixels a frame, clamped at
            // lineHeight.
            if (scrollPos < lineHeight << 8) {
                scrollPos += 340;
                if (scrollPos > lineHeight << 8) scrollPos = lineHeight << 8;
                scrollDirection = 0;
            }
        } else {
            if (instance.hasFFlags(flagFire)) {
                // Holding fire scrolls back at the same speed, down to barWidth - halfScreen; at
                // that floor the direction flips back to forward.
                if (scrollPos > (barWidth - halfScreen) << 8) {
                    scrollPos -= 340;
                    if (scrollPos < (barWidth - halfScreen) << 8)
                        scrollPos = (barWidth - halfScreen) << 8;
                    scrollDirection = 1;
                } else {
                    scrollDirection = 0;
                }
            } else if (scrollDirection == 0) {
                if (scrollPos < lineHeight << 8) {
                    scrollPos += 85;
                    if (scrollPos > lineHeight << 8) scrollPos = lineHeight << 8;
                }
            } else if (scrollPos > (barWidth - halfScreen) << 8) {
                scrollPos -= 85;
                if (scrollPos < (barWidth - halfScreen) << 8)
                    scrollPos = (barWidth - halfScreen) << 8;
            }
        }
    }

    /* ==========================================================================
        内部 — 模式状态保存/恢复
        Internal — Mode-state save/restore
        ========================================================================== */

    private static void saveCursorState() {
        healthMax = combo;
        coinsSnapshot = coins;
        previousScore = currentScore;

        // On difficulty 2, stats are rebuilt from the cell flags, and the per-run values come from
        // the saved fields instead of fixed defaults.
        if (difficulty == 2) {
            // stats start from their base values and rise for each cell whose flag is cleared
            hardAttack = 5; hardSpeed = 5; dashRight = 5;
            hardMode = 1;
            boostA = 100; airTimeBase = 100;
            // Each pair of cells is a two-step upgrade; the second cell only counts once the first
            // is cleared, so 5→8→10 or 100→120→140.
            if (cellFlags[0] == 0) {
                hardAttack = 8;
                if (cellFlags[1] == 0) hardAttack = 10;
            }
            if (cellFlags[2] == 0) {
                hardSpeed = 8;
                if (cellFlags[3] == 0) hardSpeed = 10;
            }
            if (cellFlags[4] == 0) {
                dashRight = 8;
                if (cellFlags[5] == 0) dashRight = 10;
            }
            if (cellFlags[6] == 0) {
                boostA = 120;
                if (cellFlags[7] == 0) boostA = 140;
            }
            if (cellFlags[8] == 0) {
                airTimeBase = 120;
                if (cellFlags[9] == 0) airTimeBase = 140;
            }
            if (cellFlags[10] == 0) hardMode = 2;
            respawnTimer = savedModeValue2;
            player.setSpeed(boostA);
            // elapsedTime is airTimeBase shifted 12 bits, so 100 becomes 409600.
            elapsedTime = airTimeBase << 12;
            ammoA = jumpLeft; ammo = dashLeft; bombs = savedSpeed;
            bestTime = savedStatMode;
            bombCount = 0;
        } else if (difficulty == 4) {
            coins = 0; currentScore = 0;
            respawnTimer = 3;
            combo = 8;
            // The stat setup follows combo here, while for difficulty 3 it comes first; neither
            // reads combo.
            setupEasyStats();
        } else if (difficulty == 3) {
            respawnTimer = 3;
            setupEasyStats();
            combo = 8;
        } else if (difficulty == 0) {
            coins = 0; currentScore = 0;
            respawnTimer = 3;
            setupEasyStats();
            combo = (byte)mode;
            // Mode 8 gets one extra combo, giving 9, the same value as difficulty 1.
            if (mode == 8) combo++;
            bestTime = 1;
        } else if (difficulty == 1) {
            coins = 0; currentScore = 0;
            respawnTimer = 3;
            setupHardStats();
            combo = 9;
        }
    }

    private static void restoreModeState() {
        // Only states 9 and 10 roll values back to the snapshot taken on entry; other states keep
        // current values.
        if (instance.stateId == 9 || instance.stateId == 10) {
            coins = coinsSnapshot;
            currentScore = previousScore;
            combo = healthMax;
            if (difficulty == 2) {
                savedModeValue2 = respawnTimer;
                jumpLeft = ammoA; dashLeft = ammo; savedSpeed = bombs;
                savedStatMode = bestTime;
            }
        }
    }

    private static void restoreFromSave() {
        if (difficulty == 2) {
            savedStatMode = hardMode; healthMax = combo;
            jumpLeft = hardAttack; dashLeft = dashRight;
            savedSpeed = hardSpeed; savedModeValue2 = respawnTimer;
        } else {
            coins = coinsSnapshot; currentScore = previousScore;
            combo = healthMax;
        }
    }

    private static void resetCursor() {
        // Mode 0 never enters the top-score list.
        if (mode != 0) recordTopScore(currentScore);

        if (difficulty == 2) {
            Resources.resetAudio();
            Resources.audioPaused = false;
            Resources.restartAudio();
        } else {
            coins = coinsSnapshot; currentScore = previousScore;
            combo = healthMax;
        }
    }

    /* ==========================================================================
        内部 — 模式初始化
        Internal — Mode init
        ========================================================================== */

    private static void enterMode() {
        if (difficulty == 2) {
            player.setSpeed(boostA);
            elapsedTime = airTimeBase << 12;
            // exitCode 2 keeps the live difficulty-2 values instead of reloading the saved ones;
            // both 2 and 4 end the method early.
            if (exitCode != 2) {
                bestTime = savedStatMode; combo = healthMax;
                ammoA = jumpLeft; ammo = dashLeft; bombs = savedSpeed;
                coins = coinsSnapshot; currentScore = previousScore;
            }
            if (exitCode == 4) return;
            if (exitCode == 2) return;
        } else if (difficulty == 4) {
            coins = coinsSnapshot; currentScore = previousScore;
            combo = healthMax;
        } else if (difficulty == 3) {
            coins = coinsSnapshot; currentScore = previousScore;
            combo = healthMax;
            player.setSpeed(boostA);
            elapsedTime = airTimeBase << 12;
        } else if (difficulty == 0) {
            coins = 0; currentScore = 0;
            player.setSpeed(boostA);
            elapsedTime = airTimeBase << 12;
            ammoA = 5; ammo = 5; bombs = 5; bombCount = 0; bestTime = 1;
            combo = (byte)mode;
            if (mode == 8) combo++;
        } else if (difficulty == 1) {
            coins = 0; currentScore = 0;
            // combo and bestTime are set here but overwritten a few lines below, so the final
            // values are 9 and 2.
            combo = healthMax; bestTime = savedStatMode;
            player.setSpeed(boostA);
            elapsedTime = airTimeBase << 12;
            ammoA = 10; ammo = 10; bombs = 10; bombCount = 0; bestTime = 2;
            combo = 9;
        }
    }

    private static void setupHardStats() {
        boostA = 140; airTimeBase = 140;
        player.setSpeed(boostA);
        elapsedTime = airTimeBase << 12;
        ammoA = 10; ammo = 10; bombs = 10; bombCount = 0;
        hardAttack = 10; dashRight = 10; hardSpeed = 10;
        bestTime = 2;
    }

    private static void setupEasyStats() {
        boostA = 100; airTimeBase = 100;
        player.setSpeed(boostA);
        elapsedTime = airTimeBase << 12;
        ammoA = 5; ammo = 5; bombs = 5; bombCount = 0;
        hardAttack = 5; dashRight = 5; hardSpeed = 5;
        bestTime = 1;
    }

    /* ==========================================================================
        内部 — 命令系统
        Internal — Commands
        ========================================================================== */

    private static void handleCommand() {
        // Commands fire only while one of the flags in this mask is set; an index outside 0–6 does
        // nothing.
        if (instance.hasEFlags(0x20200000L)) {
            switch (commandIndex) {
                case 0:
                    pushScreen((short) 3, false);
                    break;
                case 1:
                    pushScreen((short) 4, false);
                    break;
                case 2:
                    pushScreen((short) 35, false);
                    break;
                case 3:
                    scrollMax = 10;
                    pushScreen((short) 37, false);
                    // 21248 is 83 << 8, so the scroll text starts 83 pixels in.
                    scrollPos = 21248;
                    break;
                case 4:
                    pushScreen((short) 38, false);
                    break;
                case 5:
                    pushScreen((short) 5, false);
                    break;
                case 6:
                    // Expert mode is set before the stack is cleared and stage 2 entered, so it is
                    // in place when the stage starts.
                    expertMode = true;
                    pushScreen((short) -1, false);
                    enterStage(2, true, -1);
                    break;
            }
        }
    }
}
