package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    public static short screenState = 0;
    /**
     * Each mask combines one extra bit with its flag group.
     */
    public static final long PRIMARY_MASK = 0x40000L | GameScreen.PRIMARY_FLAGS;
    public static final long SECONDARY_MASK = 0x20000L | GameScreen.SECONDARY_FLAGS;
    public static final long TERTIARY_MASK = 0x80000L | GameScreen.TERTIARY_FLAGS;
    public static final long PRIMARY_MASK_ALT = 0x40000L | GameScreen.PRIMARY_FLAGS;
    public static GameScreen instance;
    public static boolean monochrome;
    public static long startTime;
    public static long endTime;
    public static boolean paused3 = false;
    public static int cameraLeft;
    public static int mode = 0;
    public static boolean bonusMode;
    public static boolean hidden = false;
    public static int scrollLimit = 389120;
    public static int scrollSpeed = 9472;
    public static int minScrollSpeed = 8192;
    public static int scrollRange = 614400;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int[] itemValues;
    public static Entity player;
    public static Entity grabbedSprite;
    public static Entity hazard;
    public static byte combo;
    public static byte collisionCount;
    public static int[] angleTable;
    public static int animFrame;
    // frame script per shell type; negative entries are commands
    public static final short[][] shellFrames;
    public static boolean alerted;
    public static long alertTime;
    public static int cameraX2;
    private static int colsVisible;
    private static int lineY1;

    public static void fire(int type, int posX, int posY) {
        spawnEffect(type, posX, posY, 0);
    }

    public static void spawnEffect(int type, int posX, int posY, int arg) {
        switch (type) {
            case 0: {
                addShell((byte) 0, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 1: {
                addShell((byte) 1, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 2: {
                // For types 2, 3 and 12, posX is an index into Entity.entities, not a coordinate,
                // and posY is ignored.
                addShell((byte) 0, Entity.entities[posX].x, Entity.entities[posX].y, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 3: {
                addShell((byte) 1, Entity.entities[posX].x, Entity.entities[posX].y, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 4: {
                int idx = addShell((byte) 4, posX, posY, Resources.polarX(arg, 12288), Resources.polarY(arg, 12288), (byte) Resources.random(1, 3));
                // Raises the timer above the delay so this shell waits 5..14 extra ticks before it
                // appears, as addShell set timer == delay.
                shellTimer[idx] += Resources.random(5, 15);
                break;
            }
            case 5: {
                addShell((byte) 5, posX, posY, Resources.polarX(arg, 8192), Resources.polarY(arg, 8192), (byte) 0);
                break;
            }
            // Spawns one burst at the point, then six shells in random directions (angles 0..255).
            case 6: {
                fire(0, posX, posY);
                spawnEffect(15, posX, posY, Resources.random(0, 255));
                spawnEffect(14, posX, posY, Resources.random(0, 255));
                spawnEffect(16, posX, posY, Resources.random(0, 255));
                spawnEffect(15, posX, posY, Resources.random(0, 255));
                spawnEffect(14, posX, posY, Resources.random(0, 255));
                spawnEffect(16, posX, posY, Resources.random(0, 255));
                break;
            }
            case 7: {
                fire(0, posX, posY);
                {
                    spawnEffect(4, posX, posY, Resources.random(0, 255));
                    spawnEffect(4, posX, posY, Resources.random(0, 255));
                    spawnEffect(9, posX, posY, Resources.random(0, 255));
                    spawnEffect(5, posX, posY, Resources.random(0, 255));
                    spawnEffect(5, posX, posY, Resources.random(0, 255));
                    spawnEffect(4, posX, posY, Resources.random(0, 255));
                    spawnEffect(4, posX, posY, Resources.random(0, 255));
                    spawnEffect(9, posX, posY, Resources.random(0, 255));
                    spawnEffect(10, posX, posY, Resources.random(0, 255));
                    spawnEffect(5, posX, posY, Resources.random(0, 255));
                    spawnEffect(5, posX, posY, Resources.random(0, 255));
                }
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                addShell((byte) 7, posX, posY, Resources.polarX(arg, 12288), Resources.polarY(arg, 12288), (byte) Resources.random(1, 3));
                break;
            }
            case 10: {
                addShell((byte) 8, posX, posY, Resources.polarX(arg, 12288), Resources.polarY(arg, 12288), (byte) Resources.random(1, 3));
                break;
            }
            case 11: {
                addShell((byte) 9, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 12: {
                addShell((byte) 9, Entity.entities[posX].x, Entity.entities[posX].y, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 13: {
                addShell((byte) 6, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 14: {
                addShell((byte) 7, posX, posY, Resources.polarX(arg, 4096), Resources.polarY(arg, 4096), (byte) Resources.random(1, 3));
                break;
            }
            case 15: {
                // Same random delayed start as type 4, but shorter: 2..5 ticks.
                int idx = addShell((byte) 4, posX, posY, Resources.polarX(arg, 2048), Resources.polarY(arg, 2048), (byte) Resources.random(0, 2));
                shellTimer[idx] += Resources.random(2, 6);
                break;
            }
            case 16: {
                addShell((byte) 5, posX, posY, Resources.polarX(arg, 2048), Resources.polarY(arg, 2048), (byte) 0);
                break;
            }
            case 17:
            {
               addShell( (byte) 24, posX, posY, 0, 0, (byte) Resources.random(1, 3));
               break;
            }
            case 18:
            {
               addShell( (byte) 25, posX, posY, 0, 0, (byte) Resources.random(1, 3));
               break;
            }
            default:
                break;
        }
    }

    // bullet pool, parallel arrays
    public static int[]   bulletX, bulletY, bulletVelX, bulletVelY;
    public static byte[]  bulletType;
    public static short[] bulletLife;
    public static byte[]  bulletDelay;
    private static void initBullets() {
        bulletX = new int[32];
        bulletY = new int[32];
        bulletVelX = new int[32];
        bulletVelY = new int[32];
        bulletType = new byte[32];
        bulletLife = new short[32];
        bulletDelay = new byte[32];
    }

    private static void freeBullets() {
        bulletX = (int[])(int[])(bulletY = (int[])(bulletVelX = (int[])(bulletVelY = null)));
        bulletType = null;
        bulletLife = null;
        bulletDelay = null;
    }

    private static void updateBullets() {
        for (int idx = 0; idx < 32; idx++) {
            if (bulletLife[idx] != 0) {
                bulletLife[idx]--;
                bulletX[idx] += bulletVelX[idx];
                bulletY[idx] += bulletVelY[idx];
                // Positions are 12-bit fixed point. The bullet is dropped once it leaves 0..216
                // pixels horizontally (884736 >> 12) or 0..244 pixels vertically (999424 >> 12).
                if (bulletX[idx] < 0 || bulletX[idx] > 884736 || bulletY[idx] < 0 || bulletY[idx] > 999424) {
                    bulletLife[idx] = 0;
                }
            }
        }
    }

    public static int findBulletNear(Entity ent, byte idx) {
        // These statics are only scratch storage for the entity position during this call.
        colsVisible = ent.x;
        lineY1 = ent.y;
        int ret;
        if (ent == player) {
            // The player is first tested against a tall, narrow box (±5 px wide, ±16 px high),
            // then against a wide, shallow box (±12 px, -4..+6 px).
            if ((ret =  findBullet(colsVisible - 20480, lineY1 - 65536, colsVisible + 20480, lineY1 + 65536, idx)) == -1) {
                return findBullet(colsVisible - 49152, lineY1 - 16384, colsVisible + 49152, lineY1 + 24576, idx);
            }
            return ret;
        } else {
            // Non-player entities use their own bounds, which are offsets from their position.
            return findBullet(colsVisible + ent.boundLeft, lineY1 + ent.boundTop, colsVisible + ent.boundRight, lineY1 + ent.boundBottom, idx);
        }
    }

    public static int findBullet(int leftX, int topY, int rightX, int bottomY, byte idx) {
        for (int i = 0; i < 32; i++) {
            // The hit window extends 1/3 of angleTable[combo] (in pixels) behind the bullet and
            // 1/4 ahead. Only those two edge points are tested against the box, not the span
            // between them.
            int x1 = bulletX[i] - (angleTable[combo] << 12) / 3;
            int x2 = bulletX[i] + (angleTable[combo] << 12) / 4;
            int yOff = 20480;
            if (idx == 4) {  // type 4 is tested at its exact point
                x1 = x2 = bulletX[i];
                yOff = 0;
            }
            if (bulletLife[i] != 0 && ((x1 >= leftX && x1 <= rightX) || (x2 <= rightX && x2 >= leftX
                )) && bulletY[i] - yOff >= topY && bulletY[i] - yOff <= bottomY) {
                // An idx of -1 matches any bullet. Otherwise idx is used as a bit mask against
                // bulletType.
                if (idx == -1 || (bulletType[i] & idx) != 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void fireBullet(byte type, int originX, int originY, int angle, int speed, short lifetime) {
        spawnBullet(type, originX, originY, Resources.polarX(angle, speed), Resources.polarY(angle, speed), lifetime);
    }

    private static void spawnBullet(byte type, int originX, int originY, int velX, int velY, short lifetime) {
        // Bullet type 1 fired while the player is in state 4 with stateTime 22..28 has its
        // vertical direction reversed.
        if (type == 1 && player.state == 4 && player.stateTime > 21 && player.stateTime < 29) {
            velY = -velY;
        }
        for (int i = 0; i < 32; i++) {
            if (bulletLife[i] == 0) {
                // Lifetime is doubled, so a lifetime of 10 keeps the bullet alive for 20 updates.
                bulletLife[i] = (short) (lifetime << 1);
                bulletType[i] = type;
                bulletX[i] = originX;
                bulletY[i] = originY;
                bulletVelX[i] = velX;
                bulletVelY[i] = velY;
                if (type == 4) {
                    // Type 4 bullets stay hidden for their first 3 draws. drawBullets counts this
                    // delay down.
                    bulletDelay[i] = 3;
                }
                return;
            }
        }
    }

    public static void removeBullet(int idx) {
        bulletLife[idx] = 0;
    }

    private static void drawBullets(Graphics g) {
        try {
            for (int i = 0; i < 32; i++) {
                if (bulletLife[i] != 0) {
                    animFrame = 0;
                    switch (bulletType[i]) {
                        case 4: {
                            // Type 4 cycles through frames 37..40 as its life counts down.
                            animFrame = 37 + bulletLife[i] % 4;
                            break;                        
                        }
                    }
                    if (bulletDelay[i] > 0) {
                        bulletDelay[i]--;
                    } else {
                        if (bulletType[i] == 1) {
                            SpriteBank.drawFrame(g, SpriteBank.frameSlots[42], bulletX[i] - cameraX2 >> 12, bulletY[i] >> 12, combo, -1, null, 20);
                        } else {
                            Resources.drawSprite(g, animFrame, 0, bulletX[i] - cameraX2 >> 12, bulletY[i] >> 12, null);
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
            System.out.println("DMGame::drawBullets Exception " + ex.getMessage());
        }
    }

    // shell pool, parallel arrays
    public static int[]  shellX, shellY, shellVelX, shellVelY;
    public static byte[] shellType, shellState, shellTimer, shellDelay, shellTarget;
    private static void initShells() {
        shellX = new int[46];
        shellY = new int[46];
        shellVelX = new int[46];
        shellVelY = new int[46];
        shellType = new byte[46];
        shellState = new byte[46];
        shellDelay = new byte[46];
        shellTimer = new byte[46];
        shellTarget = new byte[46];
        for (int i = 0; i < 45; i++) {
            shellState[i] = -1;
        }
    }

    private static void freeShells() {
        shellX = (int[])(shellY = (int[])(shellVelX = (int[])(shellVelY = null)));
        shellState = null;
        shellType = null;
        shellTimer = null;
        shellDelay = null;
        shellTarget = null;
    }

    private static void updateShells() {
        for (int i = 0; i < 45; i++) {
            if (shellState[i] != -1) {
                if (shellTarget[i] == -1) {
                    // Untargeted shells shift by cameraLeft every tick to stay in step with
                    // scrolling. Targeted shells are positioned relative to their entity and skip
                    // this shift.
                    shellY[i] -= cameraLeft;
                }
                // A shell moves only while its timer is at or below its delay. Raising the timer
                // above the delay, as spawnEffect types 4 and 15 do, holds the shell still and
                // undrawn first. Example: timer 2, delay 2, plus 10 gives 10 idle ticks before it
                // starts moving.
                if (shellTimer[i] <= shellDelay[i]) {
                    shellX[i] += shellVelX[i];
                    shellY[i] += shellVelY[i];
                }
                // When the timer reaches 0 it reloads from the delay, so each script entry lasts
                // delay+1 ticks.
                if (shellTimer[i] == 0) {
                    shellTimer[i] = shellDelay[i];
                    if (shellState[i] != -1) {
                        shellState[i]++;
                    }
                    // Frame-script interpreter: -1 ends the shell and frees its slot, -2 loops
                    // back to entry 0, and -3/-4 are held like frames. Any other negative value
                    // (bits above 0x7FFF set) also skips the entry after it, so a command can
                    // carry one operand.
                    if (shellFrames[shellType[i]][shellState[i]] == -1) {
                        shellState[i] = -1;
                    } else if (shellFrames[shellType[i]][shellState[i]] == -2) {
                        shellState[i] = 0;
                    } else if (shellFrames[shellType[i]][shellState[i]] == -3 || shellFrames[shellType[i]][shellState[i]]  == -4) {
                        // line or empty entry: no skip
                    } else if ((shellFrames[shellType[i]][shellState[i]] & 0xFFFF8000) != 0) {
                        shellState[i]++;
                    } // else frame number
                } else {
                    shellTimer[i]--;
                }
            }
        }
    }

    public static void removeShellsOf(int entityIdx) {
        for (int i = 0; i < 45; i++) {
            if (shellTarget[i] == entityIdx) {
                shellState[i] = -1;
            }
        }
    }

    public static void clearSpecialShells() {
        for (int i = 37; i < 45; i++) {
            shellState[i] = -1;
        }
    }

    public static int addShell(byte type, int posX, int posY, int velX, int velY, byte timer) {
        return addShell(type, posX, posY, velX, velY, timer, -1);
    }

    public static int addShell(byte type, Entity ent, int velX, int velY, byte timer) {
        return addShell(type, ent.x, ent.y, velX, velY, timer, -1);
    }

    public static int addShell(byte type, int posX, int posY, int velX, int velY, byte timer, int targetEntity) {
        for (int i = 0; i < 45; i++) {
            // Slots 37..44 can only hold type 0, so other types stop here with 45 even when later
            // slots are free. clearSpecialShells empties exactly this range.
            if (type != 0 && i >= 37) {
                // the top slots are reserved for type 0
                return 45;
            }
            if (shellState[i] == -1) {
                // The target is stored as a byte, so -1 round-trips as (byte)255 == -1. Other
                // indices must fit in a byte for the shellTarget checks to match.
                shellTarget[i] = (byte) (targetEntity & 255);
                if (targetEntity != -1) {
                    // Targeted shells store a pixel offset (>>12) from the entity, not a world
                    // position. drawShells adds it to the entity's pixel position.
                    shellX[i] = posX >> 12;
                    shellY[i] = posY >> 12;
                }else{
                    shellX[i] = posX;
                    shellY[i] = posY;
                }
                shellVelX[i] = velX;
                shellVelY[i] = velY;
                shellState[i] = 0;
                shellType[i] = type;
                shellTimer[i] = timer;
                shellDelay[i] = timer;
                return i;
            }
        }
        // 45 means no slot was found. The arrays have 46 entries, so callers that write
        // shellTimer[45] touch a spare element instead of overflowing.
        return 45;
    }

    private static void drawAimReticle(Graphics g) {
        Renderer.resetClip(g);
        int shade, outRed;
        outRed = 0xFF000000;
        // Triangle wave for a pulsing shade. frameCount × 16 wraps at 512 and the upper half is
        // folded back. Example: frameCount 20 gives 320, which folds to 191, so the shade runs
        // 0..255..0.
        shade = Renderer.frameCount << 4 & 0x1ff;
        if (shade > 0xFF) {
            shade = 0x1ff - shade;
        }
        if (!monochrome) {
            g.setColor(outRed | (shade | shade << 8 | shade << 16));
        } else {
            g.setColor(outRed | shade << 16);
        }
        // The reticle is drawn 72 px above the player, as four small bars around a gap.
        int _x = player.x - cameraX2 >> 12, _y = player.y >> 12;
        _y -= 72;
        g.drawRect(_x - 8, _y - 1, 5, 2);
        g.drawRect(_x + 3, _y - 1, 5, 2);
        g.drawRect(_x - 1, _y - 8, 2, 5);
        g.drawRect(_x - 1, _y + 3, 2, 5);
    }

    private static void drawPickupMarker(Graphics g) {
        Renderer.resetClip(g);
        if (grabbedSprite == null) {
            return;            
        }
        int _x = (grabbedSprite.x >> 12) - (cameraX2 >> 12);
        int _y = grabbedSprite.y >> 12;
        // If the grabbed sprite has left the 0..166 × 0..210 pixel area, the marker moves to the
        // player's next target. If there is none, nothing is drawn.
        if (_x > 166 || _x < 0 || _y < 0 || _y > 210) {
            grabbedSprite = player.nextTarget();
            if (grabbedSprite == null) {
                return;            
            }
            _x = (grabbedSprite.x >> 12) - (cameraX2 >> 12);
            _y = grabbedSprite.y >> 12;
        }
        // Kind 30 shifts the marker 56 px up and 6 px left.
        if (grabbedSprite.kind == 30) {
            _y -= 56;
            _x -= 6;
        }
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[41], _x, _y, 0, 0, null, 20);
    }

    /**
     * Layer 0 draws types 6, 10 and 11. Layer 1 draws 13, 14, 16 and 18..23. Layer 2 draws all
     * other types. Each shell is drawn in exactly one layer.
     */
    private static void drawShells(Graphics g, int layer) {
        if (hidden) {
            return;
        }
        try {
            for (int i = 0; i < 45; i++) {
                if (shellState[i] != -1) {
                    if (shellTimer[i] <= shellDelay[i]) {
                        if (shellType[i] == 4) {
                            shellType[i] = 4;
                        }
                        switch (shellType[i]) {
                            case 6:
                            case 10:
                            case 11: {
                                if (layer != 0) {
                                    continue;
                                }
                                break;
                            }
                            case 13:
                            case 14:
                            case 16:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23: {
                                if (layer != 1) {
                                    continue;
                                }
                                break;
                            }
                            default: {
                                if (layer != 2) {
                                    continue;
                                }
                                break;
                            }
                        }
                        if (shellFrames[shellType[i]][shellState[i]] == -3) {
                            // line
                            Renderer.resetClip(g);
                            // Each shell index gets a slightly different red-based color.
                            g.setColor(0xFFFF0000 + (i & 0x0F) * 0x1010);
                            int x = shellX[i] - cameraX2 >> 12;
                            int y = shellY[i] >> 12;
                            // The line runs along the velocity. Shifting by 10 instead of 12 makes
                            // it 4 times one tick's movement in pixels.
                            g.drawLine(x, y, x + (shellVelX[i] >> 10), y +  (shellVelY[i] >> 10));
                        } else if (shellFrames[shellType[i]][shellState[i]] == -4 || shellState[i] == -1) {
                            // draw nothing
                        } else if (shellTarget[i] == -1) {
                            Resources.drawFrame(g, shellFrames[shellType[i]][shellState[i]], shellX[i] - cameraX2 >> 12 , shellY[i] >> 12);
                        } else {
                            try {
                                // If the target entity lookup throws, this one shell is skipped
                                // without stopping the loop.
                                Resources.drawFrame(g, shellFrames[shellType[i]][shellState[i]], (Entity.entities[shellTarget[i]].x  - cameraX2 >> 12) + shellX[i], (Entity.entities[shellTarget[i]].y >> 12)  + shellY[i]);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            return;
        } catch (Exception ex) {
        }
    }

    public static void triggerAlarm() {
        startSlide((short) 6, 1);
        alerted = true;
        alertTime = System.currentTimeMillis();
    }

    public static void checkDetection(Entity ent, int length) {
        // Within `length` ms of the alarm, the first eligible detection marks the player caught
        // (paused3) and spawns kind 38 at the player. Player states 5, 8 and 9 are exempt.
        if (System.currentTimeMillis() - alertTime < length) {
            if (  (instance.hasEFlags(16777216L)) && !paused3 && player.state != 9 && player.state != 5 && player.state != 8) {
                paused3 = true;
                hazard = ent;
                Entity.spawnAt((short) 38, player.x, player.y);
            }
        } else {
            // After the window ends without a catch, the alarm clears. Kind 35 then gets a
            // mode-specific result: mode 6 spawns kind 39 and sets collisionCount, and mode 7 adds
            // a tenth of itemValues[35].
            if (!paused3) {
                alerted = false;

                if (ent.kind == 35) {
                    if (mode == 6) {
                        collisionCount = 4;
                        startSlide( (short) 9, 1);
                        Entity.spawnAt( (short) 39, ent.x, ent.y);
                    } else if (mode == 7) {
                        ent.value +=  itemValues[35] / 10;
                        startSlide( (short) 9, 1);
                    }
                }
            }
        }
    }

    // spawns to be executed after a delay
    public static int[]  spawnX, spawnY;
    public static byte[] spawnInterval, spawnCountdown, spawnKind, spawnRemaining, spawnSlot, spawnArg;
    public static short[] spawnFlags;

    private static void initSpawns() {
        spawnX = new int[6];
        spawnY = new int[6];
        spawnInterval = new byte[6];
        spawnCountdown = new byte[6];
        spawnKind = new byte[6];
        spawnRemaining = new byte[6];
        spawnSlot = new byte[6];
        spawnArg = new byte[6];
        spawnFlags = new short[6];
        for (int i = 0; i < 6; i++) {
            spawnSlot[i] = -1;
        }
    }

    private static void updateSpawns() {
        for (int s = 0; s < 6; s++) {
            // Each slot fires `delay` ticks after being queued, then every interval+1 ticks until
            // its remaining count reaches 0.
            if (spawnRemaining[s] > 0) {
                if (spawnCountdown[s] == 0) {
                    spawnCountdown[s] = spawnInterval[s];
                    spawnRemaining[s]--;
                    // The spawn slot index is passed to the new entity.
                    Entity ent = Entity.spawn((short) spawnKind[s], spawnX[s], spawnY[s], (byte) (s & 0xFF));
                    ent.setAction( (byte) spawnArg[s], 0);
                } else {
                    spawnCountdown[s]--;
                }
            }
        }
    }

    /**
     * If all 6 slots are taken, the request is dropped.
     */
    private static void queueSpawn(byte kind, int x, int y, byte cnt, byte interval, byte delay, byte arg, short flags) {
        for (int s = 0; s < 6; s++) {
            if (spawnSlot[s] == -1) {
                spawnCountdown[s] = delay;
                spawnInterval[s] = interval;
                spawnRemaining[s] = cnt;
                // A slot counts as taken while spawnSlot is not -1. It is set to the count, so a
                // count of -1 leaves the slot free.
                spawnSlot[s] = cnt;
                spawnX[s] = x;
                spawnY[s] = y;
                spawnKind[s] = kind;
                spawnArg[s] = arg;
                spawnFlags[s] = flags;
                return;
            }
        }
    }

    /**
     * Returns null for item classes outside 0..8.
     */
    private static Image pickIcon( int itemClass, short anim) {
        Image icon = null;
        if (itemClass == 1 || itemClass == 4) {
            icon = SpriteBank.images[64];
        } else if (itemClass == 2 || itemClass == 6) {
            icon = SpriteBank.images[65];
        } else if (itemClass == 3 || itemClass == 7) {
            icon = SpriteBank.images[62];
        } else if (itemClass == 5 || itemClass == 8) {
            icon = SpriteBank.images[63];
        } else if (itemClass == 0) {
            // Class 0 uses a different icon only for animations 1 or 2 in bonus mode.
            if ((anim == 1 || anim == 2) && bonusMode) {
                icon = SpriteBank.images[62];
            } else {
                icon = SpriteBank.images[63];
            }
        }
        return icon;
    }

}
