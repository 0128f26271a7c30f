package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
    extends BaseScreen
{

    public static short hitCooldown = 0;
    public static byte menuMode = 0;
    public static String errorMessage;

    public static final long flagLeft = 0x20000L
        | GameScreen.keyMaskC;

    public static final long FLAG_B = 0x80000L
        | GameScreen.keyMaskD;

    public static final long downKeyMask = 0x400000L
        | GameScreen.keyMaskD;

    public static final long flagRight = 0x40000L
        | GameScreen.keyMaskB;

    public static final long flagFire = 0x1000000L
        | GameScreen.keyMaskA;

    public static boolean canAct;
    public static short eventFlags;
    public static int frameCount2;
    public static long frameTicks;
    public static int cameraLeft;
    public static int cameraTop;
    public static boolean finished;
    public static byte exitCode = 0;
    public static int auxState;
    public static int mode = 0;
    public static boolean bonusMode;
    public static short cameraShake = 0;
    public static boolean cameraLocked = false;
    public static boolean finished2 = false;
    public static boolean hidden = false;
    public static int cameraX = 0x62000;
    public static int boundX = 0x5f000;
    public static int cameraDx = 0x2500;
    public static int cameraSpeed = 0x2000;
    public static byte lastInput;
    public static byte STATE_NONE = -1;
    public static int auxTimer;
    public static int auxCounter;
    public static int auxValue;
    public static int action;
    public static byte textStyle = 0;
    public static boolean forceRestart;
    public static Entity player;
    public static Entity checkpoint;
    public static int cameraX2;
    public static int cameraY;
    public static int savedOffsetY;
    public static short[] tiles;
    public static int eventPositions[];
    public static byte eventOffsets[];
    public static byte eventLayers[];
    public static int eventIndex;
    public static int levelWidthTiles;
    public static int levelHeightTiles;
    public static int levelWidth;
    private static boolean cameraFrozen;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int lastRow;
    public static int viewX;
    public static int rowOffset;
    public static byte currentTileIcon;
    public static boolean gateOpen;
    public static int tileIndex;
    public static int startCol;
    public static int startRow;
    public static int subTileX;
    public static int subTileY;
    public static int viewW;
    public static int viewH;
    public static int scrollDir;
    private static int currentTileValue;
    private static int colsVisible;
    private static int lineY1;
    public static int titleY;
    private static boolean rewardPending;
    public static boolean dirtyTiles[];

    private static final int NO_BOSS = 44;

    // Loads the tile layout and the event list of a stage from its level resource.
    private static void loadMap(int stage)
    {
        try
        {
            System.gc();
            if (mapImage == null)
                mapImage = Image.createImage(216, 264);
            if (mapGraphics == null)
                mapGraphics = mapImage.getGraphics();
            lastRow = -1;
            viewX = 0;
            rowOffset = 0;
            Image res = null;
            res = pickIcon(stage, hitCooldown);
            res.getWidth();
            byte map[] = null;
            if (stage == 0 && !bonusMode)
                map = Resources.readBytes("l0");
            else if (bonusMode)
                map = Resources.readBytes(new StringBuffer().append("l9").append(hitCooldown + 2).toString());
            else
                map = Resources.readBytes(new StringBuffer().append("l").append(stage).toString());
            int pos = 0;
            // Level header: width and height in tiles as little-endian 16-bit values. The high
            // byte is not masked, so a byte of 0x80 or more gives a negative size.
            levelWidthTiles = map[pos++] & 0xff;
            levelWidthTiles |= map[pos++] << 8;
            levelHeightTiles = map[pos++] & 0xff;
            levelHeightTiles |= map[pos++] << 8;
            // One short per tile, stored low byte first. A 10x40 map holds 400 tiles and takes 800
            // bytes after the 4-byte header.
            tiles = new short[levelWidthTiles * levelHeightTiles];
            // Positions use 12 fractional bits (x << 12) and tiles are 24 pixels wide, so a
            // 10-tile map is 240 << 12 = 983040 units wide.
            levelWidth = levelWidthTiles * 24 << 12;
            for (int i = 0; i < tiles.length; i++)
            {
                tiles[i] = (short)(map[pos++] & 0xff);
                tiles[i] |= (map[pos++] << 8) & 0xff00;
            }

            // Starts the view at the bottom of the map, four rows above the last row, less a
            // 220-pixel screen height. With 40 rows that is 36*24-220 = 644 pixels.
            cameraY = (levelHeightTiles - 4) * 24 - 220 << 12;
            // Centres a 176-pixel screen width on the map. A 10-tile (240 px) map gives
            // (240-176)/2 = 32 pixels.
            cameraX2 = levelWidthTiles * 24 - (176) >> 1 << 12;
            // Event count is a little-endian 16-bit value. Each event then takes 4 bytes: an
            // offset, a 16-bit row and a script index.
            int maxEvents = map[pos++] & 0xff;
            maxEvents |= (map[pos++] << 8) & 0xff00;
            eventPositions = new int[maxEvents];
            eventOffsets = new byte[maxEvents];
            eventLayers = new byte[maxEvents];
            eventIndex = 0;

            for (int i = 0; i < eventPositions.length; i++)
            {
                eventOffsets[i] = map[pos++];
                eventPositions[i] = map[pos++] & 0xff;
                eventPositions[i] |= (map[pos++] << 8) & 0xff00;
                // The stored row is 0-based, so one is added before converting to fixed point. Row
                // 5 becomes 6*24 << 12 = 589824.
                eventPositions[i]++;
                eventPositions[i] *= 24 << 12;
                eventLayers[i] = map[pos++];
            }
            // Fills the off-screen map buffer from the starting row so the first frame has tiles
            // to copy.
            setViewRow(cameraY >> 12);
            savedOffsetY = cameraY;
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    private static void releaseMap() {
        mapImage = null;
        mapGraphics = null;
        eventPositions = null;
        eventOffsets = null;
        eventLayers = null;
        tiles = null;
    }

    private static void setMode(byte newMode) {
        if(newMode == 1) {
            Resources.play(6);
        }
        cameraTop = 0;
        cameraLeft = 0;
        enterStage(10, false, -1);
        // A player in state 6 keeps its animation state; only its horizontal speed and the
        // checkpoint scale are reset. Any other state is rebuilt from scratch.
        if(player.state != 6) {
            player.state = 0;
            player.setup((short)0, (short)0, (short)0, (byte)1, (byte)2, 12);
            player.velX = 0;
            player.velY = 0;
            player.timer  = 0;
            player.animTimer = 0;
            player.flags = 0;
            player.frame = 0;
        } else if(player.state == 6) {
            checkpoint.scaleX = 1024;
            checkpoint.scaleY = 1024;
            player.velX = 0;
        }
        if(newMode == 1) {
            frameCount2 = 1;
            frameTicks = 0;
            finished = true;
        }
        if(newMode == 2) {
            frameCount2 = 1;
            frameTicks = 0L;
            finished = false;
            cameraLocked = false;
            if(lastInput == STATE_NONE) {
                finished2 = true;
            }
            // 184320 is 45 << 12, so in this mode the camera bound is fixed at 45 pixels.
            boundX = 184320;
            cameraSpeed = 0x2500;
            cameraX = player.x;
            cameraDx = 0;
        } else if(mode == 0 && !bonusMode) {
            boundX = player.y;
            cameraSpeed = 0x2500;
            cameraX = player.x;
            cameraDx = 0;
        } else {
            cameraX = player.x;
            cameraDx = 0;
            cameraSpeed = 0x2000;
            boundX = 0x5f000;
        }
        exitCode = newMode;
    }

    // Runs the scripted events whose trigger row has scrolled into view.
    private static void updateEvents() {
        // Moves the horizontal camera in proportion to how far the player is across the level.
        // 720896 is 176 << 12 (one screen width) and 47104 is 11.5 pixels.
        cameraX2 = (levelWidth - 720896 >> 12) * (player.x / (levelWidthTiles * 24));
        // Past the right margin the proportion is held at the margin, so the camera stops instead
        // of running off the map.
        if(player.x > levelWidth - 47104) {
            cameraX2 = (levelWidth - 720896 >> 12) * ((levelWidth - 47104) / (levelWidthTiles * 24));
        }
        if(finished2 || hidden) {
            finishStage();
            return;
        }
        // Events are sorted from the bottom row upward. Every event within one row (0x18000 = 24
        // << 12) above the view top fires in this frame, and eventIndex only moves forward here.
        for(; eventIndex < eventPositions.length && eventPositions[eventIndex] > cameraY - 0x18000; eventIndex++) {
            action = eventLayers[eventIndex] & 0xff;
            short[] script = Entity.scripts[action];
            short op = script[0];
            // A pending restart replaces this event's opcode with 10 one time only.
            if(forceRestart) {
                forceRestart = false;
                op = 10;
            }
            short preventedStage;
            switch(op) {
                case 0:
                    // In mode 5 this script's entity 33 is rewritten to 34. The change is made in
                    // the shared script table, so it lasts for later uses too.
                    if(mode == 5 && script[1] == 33) {
                        script[1] = 34;
                    }
                    if(script[1] == NO_BOSS) { break;}
                    int[] entry = Entity.entityTable[script[1]];
                    Entity spawned = Entity.$initiateEntityWithType(
                        (short)(entry[0] & 0xffff),
                        (eventOffsets[eventIndex] + script[2]) * 98304,
                        script[3] * 98304 - 98304);
                    if(spawned == null) {
                        break;
                    }

                    spawned.InitRESP((short)(script[4] & 0xffff), 0);
                    spawned.spriteId = (short)(
                        entry[1] & 0xffff);
                    spawned.paletteId = (short)(
                        entry[2] & 0xffff);
                    spawned.initState = 1;
                    spawned.prevSpriteId = spawned.spriteId;

                    spawned.facing = (byte)(
                        entry[3] & 0xff);
                    spawned.hitPoints = entry[4];
                    spawned.x += entry[5] * 98304;
                    spawned.y += entry[6] * 98304;
                    spawned.SetCOLC(
                        entry[7],
                        entry[8],
                        entry[9],
                        entry[10]);
                    spawned.setOrder(entry[11]);

                    // Type 14 stores the script data on its linked sprite instance rather than on
                    // itself.
                    if(spawned.type == 14) {
                        Entity.instances[spawned.EntityToSprite()].data = script[5];
                        break;
                    }
                    spawned.data = script[5];
                    break;

                case 1:
                    _spawn((byte)(script[1] & 0xff), ((eventOffsets[eventIndex] + script[2]) * 24 << 12 ), script[3] * 98304 - 98304,
                    (byte)(script[4] & 0xff), (byte)(script[5] & 0xff), (byte)(script[6] & 0xff), (byte)(script[7] & 0xff), script[8]);
                    break;
                case 5:
                    // Opcodes 5 and 6 jump the view by script[2] rows when a flag bit is set (5)
                    // or clear (6). The index then moves back to the first event below the new
                    // view top.
                    if((eventFlags & script[1]) != 0) {
                        cameraY += script[2] * 0x18000;
                        while(eventIndex >= 0 && eventPositions[eventIndex] < cameraY) {
                            eventIndex--;
                        }
                        // The loop stops one before the target event, so the index is stepped
                        // forward again. Setting cameraFrozen makes drawMap shift the row buffer
                        // by one row.
                        eventIndex++;
                        cameraFrozen = true; return;
                    }
                    eventIndex++;
                    return;
                case 6:
                    if((eventFlags & script[1]) == 0) {
                        cameraY += script[2] * 0x18000;
                        while(eventIndex >= 0 && eventPositions[eventIndex] < cameraY) {
                            eventIndex--;
                        }
                        eventIndex++;
                        cameraFrozen = true; return;
                    }
                    eventIndex++;
                    return;
                case 7:
                    if(bonusMode) {
                        beginPhase(getFrameDelay(script[1], hitCooldown));
                        break;
                    }
                    beginPhase(script[1]);
                    break;
                case 8:
                    resetTrack();
                    break;
                case 9:
                    preventedStage = 0;
                    // Only stage ids 1 to 5 can be blocked. The jump length depends on
                    // hitCooldown: 30 or 20 rows at 1, and 22 rows at 2.
                    if(script[1] >= 1 && script[1] <= 5 && handleInput(script[1], hitCooldown)) {
                        preventedStage = script[2];
                        if(hitCooldown == 1) {
                            preventedStage = script[1] == 2 ? (short)30 : (short)20;
                        } else if(hitCooldown == 2) {
                            preventedStage = 22;
                        }
                    }
                    switch(script[1]) {
                        case 7:
                            {
                                preventedStage = script[2];
                                int phase = 53 + mode;
                                if(mode == 2) {
                                    phase = 63;
                                } else if(mode == 8) {
                                    phase = 67;
                                }
                                beginPhase(phase);
                                break;
                            }
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            {
                                preventedStage = script[2];
                                short phase = script[1];
                                if(mode == 2) {
                                    if(script[1] == 8) {
                                        phase = 16;
                                    } else if(script[1] == 9) {
                                        phase = 18;
                                    }
                                } else if(mode == 6) {
                                    if(script[1] == 8) {
                                        phase = 13;
                                    } else if(script[1] == 9) {
                                        phase = 12;
                                    }
                                }
                                beginPhase(53 + phase);
                                if(script[1] == 9) {
                                    canAct = false;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // A value of zero means no jump, and event processing continues.
                    if(preventedStage == 0) { break;}
                    cameraY += preventedStage * 0x18000;
                    while(eventIndex >= 0 && eventPositions[eventIndex] < cameraY) {
                        eventIndex--;
                    }
                    eventIndex++;
                    cameraFrozen = true; return;
                case 10:
                    setMode((byte)1);
                    break;
                case 11:
                    // The random value 0..2 shifted left gives an even sprite offset, so the id is
                    // 19, 21 or 23. The shell starts one tile above the origin and moves left.
                    addShell((byte)(19 + (Resources.randomBetween(0, 2) << 1) & 0xff), (eventOffsets[eventIndex] - Resources.randomBetween(0, 9)) * 24 << 12, -98304, Resources.randomBetween(-2048, -4096), 0, (byte)96);
                    break;
                case 12:
                    addShell((byte)(18 + (Resources.randomBetween(0, 2) << 1)& 0xff), (eventOffsets[eventIndex] + Resources.randomBetween(0, 9)) * 24 << 12, -73728, Resources.randomBetween(0x800, 0x1000), 0, (byte)96);
                    break;
                case 17:
                    cameraShake = 0;
                    switch(script[1]) {
                        case 0:
                            startSlide((short)3, 0);
                            break;
                        case 1:
                            startSlide((short)0, 0);
                            break;
                        case 2:
                            gateOpen = true;
                            // Event 37 in mode 2 starts the slide but leaves the gate shut.
                            if(mode == 2 && eventIndex == 37) {
                                gateOpen = false;
                            }
                            startSlide((short)4, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

        }

        // Runs after the event loop, including on frames where a jump did not return early.
        updateSpawns();
    }

    private static void setViewRow(int row) {
        startCol = 0;
        startRow = row / 24;
        lastRow = startRow;
        rowOffset = 0;
        viewX = 0;
        renderMap(mapGraphics, 0, 0);
    }

    // The off-screen map image is a ring buffer of rows; rowOffset marks where its top row starts.
    private static void drawMap(Graphics g, int startX, int startY) {
        try {
            startCol = 0;
            startRow = startY / 24;
            subTileX = -(startX % 24);
            subTileY = -(startY % 24);
            if(cameraFrozen) {
                cameraFrozen = false;
                // A jump shifts the ring buffer up by one row (24 px) and wraps within its
                // 264-pixel height.
                rowOffset -= 24;
                if(rowOffset<0) {
                    rowOffset += 264;
                }
            }
            if(startRow != lastRow) {
                // When scrolling upward, the new top row is drawn into the slot just freed. With
                // scrollDir at 1, the row ten rows down is drawn at offset +240 instead.
                if(lastRow > startRow) {
                    rowOffset -= 24;
                    if(rowOffset < 0) {
                        rowOffset += 264;
                    }
                    scrollDir = 0;
                }
                lastRow = startRow;
                if(scrollDir > -1) {
                    // A scrollDir of -1 turns off row refills.
                    renderRow(0, startRow + 10 * scrollDir, 0, rowOffset + 240 * scrollDir);
                }
            }
            viewX = startX;
            viewW = 216 - viewX;
            // The buffer is drawn in two parts: from rowOffset to the bottom, then from the top
            // down to rowOffset, so that the ring shows as one continuous strip.
            viewH = 264 - rowOffset;
            Renderer.prepare(g);
            subTileX = 0;
            g.drawRegion(mapImage, viewX, rowOffset, viewW, viewH, 0, subTileX, subTileY, 20);
            g.drawRegion(mapImage, viewX, 0, viewW, rowOffset, 0, subTileX, viewH + subTileY, 20);
            return;
        }
        catch(Exception exception) {
            System.out.println(new StringBuffer().append("DMGame::drawMap Exception ").append(exception.getMessage()).toString());
            return;
        }
    }

    private static void renderRow(int col, int row, int px, int py) {
        // Wraps a target y that lands past the 264-pixel buffer back to its top.
        if(py >= 264) {
            py -= 264;
        }
        tileIndex = col + row * levelWidthTiles;
        // Nine 24-pixel tiles fill the 216-pixel buffer width.
        for(int i = 0; i < 9; i++) {
            currentTileValue = tiles[tileIndex];
            if(mode == 2 || mode == 6) {
                // In modes 2 and 6, tile values of 130 or more come from the second tile sheet
                // (icon 77) minus 130. Lower values use icon 76.
                if(currentTileValue >= 65 << 1) {
                    currentTileValue -= 65 << 1;
                    currentTileIcon = 77;
                } else {
                    currentTileIcon = 76;
                }
            }

            SpriteBank.drawParts(mapGraphics, SpriteBank.frameSlots[currentTileIcon], px, py, currentTileValue, -1, null, 20);

            px += 24;
            tileIndex++;
        }
    }

    private static void renderMap(Graphics g, int px, int py) {
        int sx = px;
        g.setColor(-0x1000000);
        tileIndex = startCol + startRow * levelWidthTiles;
        colsVisible = 9;
        lineY1 = 11;
        mapImage.getWidth();
        mapImage.getHeight();
        Renderer.setClip(g, 0, 0, 216, 264);
        // Draws 11 rows of 9 tiles, filling the whole 216x264 buffer.
        for(int i = 0; i < lineY1; i++) {
            int rowStart = tileIndex;
            // This stops only once the index is past the array end. An index equal to tiles.length
            // still reaches the read below.
            if(tileIndex > tiles.length) {
                break;
            }
            for(int tileX = 0; tileX < colsVisible; tileX++) {
                currentTileValue = tiles[tileIndex];
                if(mode == 2 || mode == 6) {
                    if(currentTileValue >= 65 << 1) {
                        currentTileValue -= 65 << 1;
                        currentTileIcon = 77;
                    } else {
                        currentTileIcon = 76;
                    }
                }
                SpriteBank.drawParts(g, SpriteBank.frameSlots[currentTileIcon], px, py, currentTileValue, -1, null, 20);
                tileIndex++;
                px += 24;
            }
            px = sx;
            tileIndex = rowStart;
            tileIndex += levelWidthTiles;
            py += 24;
        }

    }

    private static void drawLoadingScreen(Graphics g) {
        Renderer.setClip(g, 0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xc9c9c9);
        g.drawRoundRect(6, 200, 162, 5, 3, 3);
        // Under 99 percent the bar is clipped to 161 pixels wide, and at 99 or more to 162. Both
        // are scaled by the progress percentage.
        if(Resources.progress < 99) {
            Renderer.setClip(g, 6, 200, 161 * Resources.progress / 100, 5);
        } else {
            Renderer.setClip(g, 6, 200, 2 * 81 * Resources.progress / 100, 5);
        }
        g.fillRoundRect(6, 200, 162 * Resources.progress / 100, 5, 3, 3);
        Renderer.resetClip(g);
        if(menuMode == 1) {
            if(mode == 0 && !bonusMode) {
                Renderer.setTextStyle(57);
                // Spreads the letters of string 34 evenly across 76 pixels. A one-character string
                // divides by zero here.
                int k = 76 / (Resources.strings[34].length() - 1);
                for(int i = 0; i < Resources.strings[34].length(); i++) {
                    Renderer.drawText(g, String.valueOf(Resources.strings[34].charAt(i)), 50 + k * i, 135, 2);
                }
                Renderer.setTextStyle(56);
                SpriteBank.drawParts(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
            } else if(bonusMode) {
                SpriteBank.drawParts(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
            } else {
                Renderer.setClip(g, 0, 0, 176, 70 + 119);
                Renderer.drawTextStyled(g, errorMessage, 86, titleY, 0, textStyle, 2);
                Renderer.setClip(g, 0, 0, 176, 220);
            }
        } else if(menuMode == 2) {
            Renderer.setClip(g, 0, 0, 176, 220);
            SpriteBank.drawParts(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
        }
        // The prompt blinks, shown for eight of every sixteen animation ticks.
        if(Resources.progress == 100 && menuMode == 1 &&  (Renderer.animCounter & 0xf) > 7) {
            Renderer.drawText(g, Resources.strings[126], 88, 190, 2);
        }
        // The percentage is shown in every case except a finished load in menu mode 1.
        if(menuMode != 1 || menuMode == 1 && Resources.progress != 100) {
            Renderer.drawText(g, new StringBuffer().append("").append(Resources.progress).append("%").toString(), 88, 190, 2);
        }
        if(rewardPending && Resources.progress == 100 && menuMode == 1) {
            rewardPending = false;
            Renderer.drawText(g, Resources.strings[126], 88, 190, 2);
        }
    }

    private static void updateTileEnabled(byte iconIndex) {
        // Marks which of the first 100 icon slots are needed for this stage. The slots for the
        // stage-specific sheets and icons 59 to 63 start cleared.
        for(int i = 0; i < 100; i++)
            dirtyTiles[i] = true;

        for(int j = 73; j <= 77; j++)
            dirtyTiles[j] = false;

        dirtyTiles[7] = false;
        dirtyTiles[59] = false;
        dirtyTiles[60] = false;
        dirtyTiles[61] = false;
        dirtyTiles[62] = false;
        dirtyTiles[63] = false;


        if(iconIndex == 1 || iconIndex == 4) {
            dirtyTiles[6] = false;
            dirtyTiles[14] = false;
            dirtyTiles[17] = false;
            dirtyTiles[24] = false;
            dirtyTiles[27] = false;
            for(int k = 27; k <= 33; k++)
                dirtyTiles[k] = false;

        }
        // Slot 28 is always set back to needed, even after the loop above cleared it for icons 1
        // and 4.
        dirtyTiles[28] = true;
        switch(iconIndex) {
        case 0:
            dirtyTiles[61] = true;
            if((hitCooldown == 1 || hitCooldown == 2) && bonusMode)
            {
                currentTileIcon = 73;
                dirtyTiles[currentTileIcon] = true;
            } else
            {
                currentTileIcon = 74;
                dirtyTiles[currentTileIcon] = true;
            }
            break;
        case 1:
            dirtyTiles[7] = true;
            break;
        case 3:
            dirtyTiles[59] = true;
            break;
        case 4:
            dirtyTiles[60] = true;
            break;
        case 5:
            dirtyTiles[61] = true;
            break;
        case 6:
            dirtyTiles[62] = true;
            break;
        case 7:
            dirtyTiles[62] = true;
            break;
        case 8:
            dirtyTiles[63] = true;
            break;
        default:
            break;
        }
        // Sets currentTileIcon for the stage. Icons 2 and 6 use two sheets (76 and 77), matching
        // the split that renderRow and renderMap make in modes 2 and 6.
        if(iconIndex == 1 || iconIndex == 4) {
            currentTileIcon = 75;
            dirtyTiles[currentTileIcon] = true;
            return;
        }
        if(iconIndex == 2 || iconIndex == 6) {
            currentTileIcon = 76;
            dirtyTiles[currentTileIcon] = true;
            dirtyTiles[currentTileIcon + 1] = true;
            return;
        }
        if(iconIndex == 3 || iconIndex == 7) {
            currentTileIcon = 73;
            dirtyTiles[currentTileIcon] = true;
            return;
        }
        if(iconIndex == 5 || iconIndex == 8) {
            currentTileIcon = 74;
            dirtyTiles[currentTileIcon] = true;
        }
    }

}
