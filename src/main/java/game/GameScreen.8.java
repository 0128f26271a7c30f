package game;

// Player update logic: input handling, state changes, shell firing and bounds
// clamping, plus the shared flag masks and state fields it depends on.
// Used here, declared elsewhere:
//   updateTriggers()
//   removeBullet(int), removeShellsOf(int)
//   fire(int, int, int)
//   enterStage(int, boolean, int), startSlide(short, int), setScreen(byte)
//   addShell(byte, Entity, int, int, byte), addShell(byte, int, int, int, int, byte)
//   fireBullet(byte, int, int, int, int, short)
//   findBulletNear(Entity, byte)
//   hasEFlags(long), hasFFlags(long)
//   flagStand, flagAir, flagClimb, flagCeil
public final class GameScreen extends BaseScreen {
    public static short hitCooldown = 0;
    public static final long FLAG_SOLID = 0x40000L | GameScreen.flagStand;
    public static final long FLAG_B = 0x200000L | GameScreen.flagAir;
    public static final long flagLeft = 0x20000L | GameScreen.flagClimb;
    public static final long FLAG_B2 = 0x80000L | GameScreen.flagCeil;
    public static final long downKeyMask = 0x400000L | GameScreen.flagCeil;
    public static final long flagRight = 0x40000L | GameScreen.flagStand;
    public static final long anyKeyMask = 0x2A0000L
                                          | GameScreen.flagClimb
                                          | GameScreen.flagCeil
                                          | GameScreen.flagAir;
    public static GameScreen instance;
    public static boolean paused2;
    public static boolean holdingItem;
    public static boolean monochrome;
    public static boolean canAct;
    public static boolean timedEffectActive;
    public static long effectStartTime;
    public static int animFrame2;
    public static short eventState;
    public static int invulnerableTicks = 0;
    public static boolean allowHit;
    public static boolean effectEnded;
    public static int frameCount2;
    public static long effectTimer;
    public static byte difficulty;
    public static short ammoA;
    public static short ammo;
    public static short bombCount;
    public static short bombs;
    public static boolean hasTarget2;
    public static boolean bonusActive = false;
    public static short hitStun;
    public static byte comboIndex;
    public static boolean[] keyHeld = {false, false, false, false, false, false, false, false, false, false};
    public static int cameraLeft;
    public static int cameraTop;
    public static byte exitCode = 0;
    public static int frameCount3;
    public static int combo2;
    public static int bonusTime;
    public static int savedDelta;
    public static byte difficulty2 = 1;
    public static short energy;
    public static int mode = 0;
    public static boolean bonusMode;
    public static boolean cameraLocked = false;
    public static boolean hidden = false;
    public static int cameraX = 98 << 12;
    public static byte lastInput;
    public static byte STATE_NONE = -1;
    public static int animPhase;
    public static short boostA;
    public static short airTimeBase;
    public static short hardAttack;
    public static short dashRight;
    public static short hardSpeed;
    public static short jumpPower;
    public static short ammoBRate;
    public static short energyRate;
    public static short ammoRate;
    public static short dropCost;
    public static short chargeCost;
    public static Entity player;
    public static Entity checkpoint;
    public static Entity grabbedSprite;
    public static short gridX;
    public static short gridY;
    public static byte combo;
    public static byte hitTimer;
    public static byte deathCount;
    public static int elapsedTime;
    public static int animTarget;
    public static boolean hurt;
    public static byte bestTime;
    public static byte livesUsed;
    public static byte respawnTimer;
    public static boolean bossReady;
    public static boolean inputBlocked;
    public static byte collisionCount;
    public static boolean dashing;
    public static int cameraZoom;
    public static long[] eventTimestamps;
    public static boolean landed;
    public static int fallSpeed;
    public static boolean[] forcedActions;
    public static int cameraX2;
    public static int levelWidth;
    private static boolean cameraFrozen;

    /**
     * Runs one player update: input, pickups, damage, clamping, state machine, auto-fire and combo
     * detection, in that order. A command of 10 skips countdowns, clamps and most input, but state
     * 6 still runs its vertical handling.
     */
    private static void updatePlayer(int command) {
        if (paused2) {
            return;
        }
        // Input stays blocked in mode 0 unless bonus mode is on, in mode 6 once the boss is ready,
        // and while hidden. Forced actions still run while blocked.
        if (mode == 0 && !bonusMode || mode == 6 && bossReady || hidden) {
            inputBlocked = true;
        } else {
            inputBlocked = false;
        }

        if (dashing) {
            if (Renderer.frameTick % 2 == 0) {
                animFrame2++;
            }
            if (animFrame2 >= SpriteBank.getPartCount(SpriteBank.frameSlots[78])) {
                animFrame2 = 0;
            }
        }
        updateTriggers();
        // A running bomb blast grows every 16 frames and damages every entity inside it.
        if (combo2 > 1) {
            combo2++;
            // combo2 starts at 1 when a bomb is thrown and only counts while above 1. At 3 the
            // player is forced into the same rising state-4 move as the queued up combo.
            if (combo2 == 3) {
                player.state = 4;
                player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                player.velY = -8192;
                player.accY = -3 << 12;
                player.damping = -1024;
            }
            int level;
            // The blast level is (combo2 >> 4) + 1, so it steps up every 16 frames. It runs from 1
            // to 5, and at combo2 == 80 the level would be 6, which resets combo2 to 0 and ends
            // the blast.
            if ((level = (combo2 >> 4) + 1) > 5) {
                combo2 = 0;
            } else {
                // The half-width is level * 24 in 12-bit fixed point. Level 1 gives 24 << 12 =
                // 98304 and level 5 gives 120 << 12.
                int range = level * 24 << 12;
                // Damage is dealt only when combo2 is a multiple of 16, once per level, not every
                // frame.
                if ((combo2 & 0xF) == 0) {
                    // Only slots 1 through 33 are tested. Slot 0 is never hit by the blast.
                    for (int index = 1; index < 34; index++) {
                        if (Entity.overlaps(32, 0, bonusTime - range, savedDelta - range, bonusTime + range, savedDelta + range, Entity.entities[index])
                            && Entity.entities[index].hp > 0) {
                            Entity.entities[index].addHealth(-100);
                        }
                    }
                }
            }
        }

        if (command != 10) {
            elapsedTime -= 64;
        }
        // Once the timer runs out, the player loses 1 HP every other frame. State 5 is spared so
        // the dying sequence is not restarted.
        if (elapsedTime <= 0) {
            elapsedTime = 0;
            if (Renderer.frameTick % 2 == 0 && player.state != 5) {
                player.addHealth(-1);
            }
        }

        // The timed effect lasts 5000 ms of wall-clock time, not frames, so it still expires while
        // frames stall.
        if (timedEffectActive && System.currentTimeMillis() - effectStartTime > 5000) {
            timedEffectActive = false;
            effectEnded = true;
        }

        int bulletIndex;
        // hitTimer doubles as post-hit invulnerability. Contact damage is skipped while it runs
        // and during states 3 and 4 (the dodge moves).
        if (hitTimer == 0 && player.state != 4 && player.state != 3 && (bulletIndex = findBulletNear(player, (byte) 4)) != -1 && !cameraLocked && command != 10) {
            timedEffectActive = false;
            effectEnded = true;
            removeBullet(bulletIndex);
            player.addHealth(-jumpPower);
            // 32 frames of immunity after any hit. Respawn sets 96.
            hitTimer = 32;
        }

        // Respawn rise: state -1 flies up until posY drops below 196 << 12. Then the velocity is
        // eased out through damping, divided by energy. energy is set to 10 on respawn, and a zero
        // value would throw at this division.
        if (player.state == -1 && player.posY < 196 << 12) {
            player.accY = 0;
            player.damping = -player.velY / energy;
            player.state = 0;
            if (mode != 0 && Entity.entities[1].state == 100) {
                Entity.entities[1].velX = 8 << 8;
                Entity.entities[1].targetVelX = 2 << 6;
                Entity.entities[2].velX = -8 << 8;
                Entity.entities[2].targetVelX = -2 << 6;
                Entity.entities[3].velX = 12 << 8;
                Entity.entities[3].targetVelX = 3 << 6;
                Entity.entities[4].velX = -12 << 8;
                Entity.entities[4].targetVelX = -3 << 6;
            }
        }

        Entity hit;
        // The search size is passed in a 2-bit-shifted unit. 40 << 12 >> 10 is 160 and 192 << 12
        // >> 10 is 768.
        if ((hit = player.findNear(40 << 12 >> 10, 192 << 12 >> 10)) != null) {
            // Flag 0x20 marks a hostile contact: both sides lose 10 HP. Anything else is treated
            // as a pickup and deactivated below, even types the switch does not list.
            if ((hit.flags & 0x20) != 0) {
                if (hitTimer == 0
                    && player.state != 3
                    && player.state != 4
                    && player.state != -1) {
                    hit.addHealth(-10);
                    timedEffectActive = false;
                    effectEnded = true;
                    player.addHealth(-10);
                    hitTimer = 32;
                }
            } else {
                // Pick-up items.
                switch (hit.type) {
                    case 43:
                        Resources.playSound(2);
                        // The gain scales with difficulty2 and is capped at hardSpeed. ammoA and
                        // ammo below follow the same pattern with their own caps.
                        bombs += difficulty2 * energyRate;
                        if (bombs > hardSpeed) {
                            bombs = hardSpeed;
                        }
                        break;
                    case 50:
                    case 44:
                        // This heals up to boostA: either the gap to boostA, or a flat 10% of
                        // boostA. For example, boostA 200 heals 20 unless less than 20 is missing.
                        // The gap is measured with the pickup's own hp, not the player's.
                        if (hit.hp + boostA / 10 > boostA) {
                            player.addHealth(boostA - hit.hp);
                        } else {
                            player.addHealth(boostA * 10 / 100);
                        }
                        Resources.playSound(2);
                        break;
                    case 45:
                        Resources.playSound(8);
                        if (combo < 9) {
                            combo++;
                        }
                        break;
                    case 46:
                        Resources.playSound(2);
                        // Adds a tenth of airTimeBase, capped at the full airTimeBase, all in
                        // 12-bit fixed point. For example, with a base of 50, the timer gains 5 <<
                        // 12 but never goes past 50 << 12.
                        if (elapsedTime + (airTimeBase / 10 << 12) > airTimeBase << 12) {
                            elapsedTime += (airTimeBase << 12) - elapsedTime;
                        } else {
                            elapsedTime += airTimeBase / 10 << 12;
                        }
                        break;
                    case 47:
                        Resources.playSound(2);
                        ammoA += difficulty2 * ammoRate;
                        if (ammoA > hardAttack) {
                            ammoA = hardAttack;
                        }
                        break;
                    case 48:
                        Resources.playSound(2);
                        ammo += difficulty2 * ammoBRate;
                        if (ammo > dashRight) {
                            ammo = dashRight;
                        }
                        break;
                    case 49:
                        Resources.playSound(2);
                        bombCount++;
                        break;
                }

                // Shells attached to the pickup are removed before it is deactivated, so none are
                // left pointing at a dead entity.
                removeShellsOf(Entity.indexOf(hit));
                hit.active = false;
            }
        }

        if (hitTimer != 0) {
            hitTimer--;
        }
        // Horizontal clamp keeps 23 << 11 (11.5 units in 12-bit fixed point) from each level edge.
        // Zeroing all three velocity terms stops the player from sliding back out.
        if (player.posX < 23 << 11 && command != 10) {
            player.posX = 23 << 11;
            player.targetVelX = 0;
            player.accX = 0;
            player.velX = 0;
        } else if (player.posX > levelWidth - (23 << 11) && command != 10) {
            player.posX = levelWidth - (23 << 11);
            player.targetVelX = 0;
            player.accX = 0;
            player.velX = 0;
        }

        // Vertical clamp between 24 and 203 units. It is skipped during the respawn rise (state
        // -1), which starts below the lower limit.
        if ((command != 10 || player.state == 6) && player.state != -1) {
            if (player.posY < 48 << 11) {
                player.posY = 48 << 11;
                player.damping = 0;
                player.velY = 0;
                player.accY = 0;
            } else if (player.posY > 406 << 11) {
                player.posY = 406 << 11;
                player.damping = 0;
                player.velY = 0;
                player.accY = 0;
            }
        }
        if (hitStun > 0) {
            hitStun--;
        }
        if (invulnerableTicks > 0) {
            invulnerableTicks--;
        }

        switch (player.state) {
            case 10:
            case 0:
                if (command == 10) {
                    break;
                }
                // Combo moves queued by the last direction burst.
                if (hitStun > 0 && (eventState & 1) == 0) {
                    if (!inputBlocked
                        && instance.hasEFlags(FLAG_B2)
                        && comboIndex == 2
                        || forcedActions[5])
                    {
                        // Dashes have a 5000 ms cooldown from the last finished dash. While it
                        // runs, only the pose is shown. A forced action bypasses the cooldown.
                        if (System.currentTimeMillis() - eventTimestamps[0] < 5000
                            && !forcedActions[5])
                        {
                            animTarget = 9;
                            player.setAnim((short) 9,
                                           (short) 9,
                                           (short) 9,
                                           (byte) 1,
                                           (byte) 4,
                                           12);
                            break;
                        }
                        if (forcedActions[5]) {
                            forcedActions[5] = false;
                        }
                        animTarget = 17;
                        player.state = 3;
                        player.setAnim((short) 9,
                                       (short) 9,
                                       (short) 17,
                                       (byte) 1,
                                       (byte) 4,
                                       12);
                        player.accX = 2048;
                        player.velX = 4096;
                        player.targetVelX = 512;
                        eventState |= 2;
                        break;
                    }
                    if (!inputBlocked
                        && instance.hasEFlags(flagLeft)
                        && comboIndex == 1
                        || forcedActions[4])
                    {
                        if (System.currentTimeMillis() - eventTimestamps[0] < 5000
                            && !forcedActions[4])
                        {
                            animTarget = 17;
                            player.setAnim((short) 17,
                                           (short) 17,
                                           (short) 17,
                                           (byte) 1,
                                           (byte) 4,
                                           12);
                            break;
                        }
                        if (forcedActions[4]) {
                            forcedActions[4] = false;
                        }
                        animTarget = 9;
                        player.state = 3;
                        player.setAnim((short) 17,
                                       (short) 17,
                                       (short) 9,
                                       (byte) -1,
                                       (byte) 4,
                                       12);
                        player.accX = -2048;
                        player.velX = -4096;
                        player.targetVelX = -512;
                        eventState |= 2;
                        break;
                    }
                    if (!inputBlocked
                        && instance.hasEFlags(FLAG_B)
                        && comboIndex == 3
                        || forcedActions[6])
                    {
                        // The jump cooldown is 10000 ms, and unlike the dashes it applies even to
                        // a forced action. In that case forcedActions[6] stays set until the
                        // cooldown ends.
                        if (System.currentTimeMillis() - eventTimestamps[1] < 10000) {
                            animTarget = 18;
                            player.setAnim((short) 18,
                                           (short) 18,
                                           (short) 18,
                                           (byte) 1,
                                           (byte) 4,
                                           12);
                            break;
                        }
                        if (forcedActions[6]) {
                            forcedActions[6] = false;
                        }
                        player.state = 4;
                        player.setAnim((short) 18,
                                       (short) 18,
                                       (short) 33,
                                       (byte) 1,
                                       (byte) 4,
                                       12);
                        player.velY = -8192;
                        player.accY = -3 << 12;
                        player.damping = -1024;
                        eventState |= 4;
                        break;
                    }
                }

                // The bomb key starts the blast sequence above by setting combo2 to 1, and throws
                // an entity that rises and slows through damping. For example, velY -3 << 12 gives
                // damping of 192.
                if (!inputBlocked
                    && instance.hasEFlags(2097152L)
                    && bombCount > 0
                    && (eventState & 1) == 0)
                {
                    bombCount--;
                    combo2 = 1;
                    Entity thrown;
                    (thrown =
                         Entity.spawn((short) 40,
                                      player.posX,
                                      player.posY)).velY = -3 << 12;
                    thrown.accY = 0;
                    thrown.damping = -(thrown.velY >> 6);
                    break;
                }

                // The movement and action keys are exclusive, in priority order: left, right,
                // grab/fire, second fire, bomb, special. Only the first that matches acts in a
                // frame.
                if (!inputBlocked && instance.hasFFlags(flagLeft)
                    || forcedActions[0])
                {
                    if (forcedActions[0]) {
                        forcedActions[0] = false;
                    }
                    player.state = 1;
                    player.setAnim((short) 1,
                                   (short) 1,
                                   (short) 3,
                                   (byte) 1,
                                   (byte) 2,
                                   12);
                    player.velX = -cameraZoom;
                    player.targetVelX = -cameraZoom;
                    keyHeld[2] = true;
                } else if (!inputBlocked && instance.hasFFlags(FLAG_B2)
                           || forcedActions[1])
                {
                    if (forcedActions[1]) {
                        forcedActions[1] = false;
                    }
                    player.state = 2;
                    player.setAnim((short) 5,
                                   (short) 5,
                                   (short) 7,
                                   (byte) 1,
                                   (byte) 2,
                                   12);
                    player.velX = cameraZoom;
                    player.targetVelX = cameraZoom;
                    keyHeld[3] = true;
                } else if (!inputBlocked
                           && instance.hasEFlags(1024L)
                           && ammoA > 0
                           && (eventState & 1) == 0
                           && canAct
                           || forcedActions[7])
                {
                    timedEffectActive = false;
                    effectEnded = true;
                    // With sound effects off, this key grabs a nearby sprite instead of firing.
                    // hasTarget2 then enables the second fire key below.
                    if (!Resources.sfxEnabled) {
                        if (forcedActions[7]) {
                            forcedActions[7] = false;
                        }
                        grabbedSprite = player.grab();
                        hasTarget2 = grabbedSprite != null;
                    } else {
                        if (forcedActions[7]) {
                            forcedActions[7] = false;
                        }
                        ammoA--;
                        keyHeld[9] = true;
                        Entity.spawn((short) 38, player.posX, player.posY);
                    }
                } else if (!inputBlocked
                           && hasTarget2
                           && instance.hasEFlags(8388608L)
                           && ammoA > 0
                           && (eventState & 1) == 0
                           && canAct
                           || forcedActions[8])
                {
                    if (forcedActions[8]) {
                        forcedActions[8] = false;
                    }
                    timedEffectActive = false;
                    ammoA--;
                    keyHeld[4] = true;
                    Entity.spawn((short) 38, player.posX, player.posY);
                } else if (!inputBlocked
                           && !timedEffectActive
                           && instance.hasEFlags(8L)
                           && bombs > 0
                           && (eventState & 1) == 0
                           && canAct
                           || forcedActions[10])
                {
                    if (forcedActions[10]) {
                        forcedActions[10] = false;
                    }
                    bombs--;
                    Entity.spawn((short) 41, player.posX, player.posY);
                    bonusActive = true;
                    Entity.spawn((short) 42, player.posX, player.posY);
                } else if (!inputBlocked && instance.hasFFlags(65536L)
                           && bestTime > 0 && canAct)
                {
                    bestTime--;
                    livesUsed++;
                    keyHeld[8] = true;
                    player.state = 7;
                    animTarget = 192;
                    player.setAnim((short) 184,
                                   (short) 184,
                                   (short) 192,
                                   (byte) 1,
                                   (byte) 2,
                                   12);
                }

                // Holding the throw key aims; releasing it throws.
                if ((eventState & 1) == 0) {
                    if (!holdingItem) {
                        if (ammo > 0
                            && (!inputBlocked && instance.hasFFlags(33554432L)
                                    && canAct
                                || forcedActions[9])
                            && mode != 1
                            && mode != 4)
                        {
                            if (forcedActions[9]) {
                                forcedActions[9] = false;
                            }
                            holdingItem = true;
                        }
                    } else if (!instance.hasFFlags(33554432L)
                               && !forcedActions[9])
                    {
                        timedEffectActive = false;
                        effectEnded = true;
                        ammo--;
                        holdingItem = false;
                        Entity thrown;
                        (thrown =
                             Entity.spawn((short) 40,
                                          player.posX,
                                          player.posY)).velY = -3 << 12;
                        thrown.accY = 0;
                        thrown.damping = -(thrown.velY >> 6);
                    } else {
                        monochrome = false;
                        int probeX = player.posX;
                        int probeY = player.posY - (72 << 12);
                        if (Entity.findOverlap(10 << 8,
                                               0,
                                               probeX - (220 << 10),
                                               probeY - (220 << 10),
                                               probeX + (220 << 10),
                                               probeY + (220 << 10))
                            != null)
                        {
                            monochrome = true;
                        }
                    }
                } else {
                    holdingItem = false;
                }
                break;
            case 1:
                // Releasing the key, or a command of 10, returns to idle. The small opposite drift
                // brakes the slide. Positive acceleration is cut so it cannot carry on.
                if ((!instance.hasFFlags(flagLeft) || command == 10)
                    && !forcedActions[0])
                {
                    player.state = 0;
                    player.setAnim((short) 3,
                                   (short) 3,
                                   (short) 0,
                                   (byte) 1,
                                   (byte) 2,
                                   12);
                    player.velX = 0;
                    player.targetVelX = 40 << 6;
                    if (player.accX > 0) {
                        player.accX = 0;
                    }
                }
                break;

            case 2:
                if ((!instance.hasFFlags(FLAG_B2) || command == 10)
                    && !forcedActions[1])
                {
                    player.state = 0;
                    player.setAnim((short) 7,
                                   (short) 7,
                                   (short) 4,
                                   (byte) 1,
                                   (byte) 2,
                                   12);
                    player.velX = 0;
                    player.targetVelX = -40 << 6;
                    if (player.accX < 0) {
                        player.accX = 0;
                    }
                }
                break;

            case 3:
                // The dash ends when its animation reaches animTarget. The cooldown stamp and
                // timer cost apply only then, and no cost is taken while hurt.
                if (player.animFrame == animTarget) {
                    player.state = 0;
                    eventTimestamps[0] = System.currentTimeMillis();
                    if (!hurt) {
                        elapsedTime -= chargeCost << 12;
                    }
                }
                // At frames 16 (right dash) and 10 (left dash), forward speed is cut and a small
                // reverse drift added, to end the dash.
                if (player.velX > 0 && player.animFrame == 16
                    || player.velX < 0 && player.animFrame == 10)
                {
                    player.velX = 0;
                    player.targetVelX = -player.accX >> 3;
                }
                break;
            case 4:
                // Jump phases are driven by animation frame: fall at 21, hover at 25, rise at 29,
                // and land at 33.
                switch (player.animFrame) {
                    case 21:
                        player.accY = 16 << 10;
                        player.damping = 2 << 10;
                        break;
                    case 25:
                        player.accY = 0;
                        player.damping = -1 << 10;
                        break;
                    case 29:
                        player.accY = -8 << 10;
                        player.damping = -512;
                        break;
                    case 33:
                        if ((mode != 8 || command != 10) && !hurt) {
                            elapsedTime -= dropCost << 12;
                        }
                        eventTimestamps[1] = System.currentTimeMillis();
                        // In mode 8 with command 10, the jump restarts at frame 33 instead of
                        // ending, so it loops. The timer cost is skipped in that case.
                        if (mode == 8 && command == 10) {
                            player.state = 4;
                            player.setAnim((short) 18,
                                           (short) 18,
                                           (short) 33,
                                           (byte) 1,
                                           (byte) 4,
                                           12);
                            player.velY = -8192;
                            player.accY = -3 << 12;
                            player.damping = -1024;
                        } else {
                            player.state = 0;
                            player.accY = 0;
                            player.damping = 2 << 10;
                        }
                }

                break;
            case 5:
                hitStun = 0;
                comboIndex = 0;
                collisionCount = 0;
                dashing = false;
                // Dying: sparks every 16 timer ticks. When the timer reaches 0, the death
                // animation starts in state 9.
                if (--player.timer == 0) {
                    animTarget = 210;
                    player.setAnim((short) 207,
                                   (short) 207,
                                   (short) 210,
                                   (byte) 1,
                                   (byte) 10,
                                   12);
                    player.state = 9;
                } else {
                    if ((player.timer & 0xF) == 0) {
                        fire(6,
                             player.posX + Resources.random(-24, 24),
                             player.posY + Resources.random(-24, 24));
                    }
                }
                break;

            case 6:
                // Descending onto the checkpoint platform; steer until landed.
                holdingItem = false;
                int rawDist;
                // dist is the height above the platform surface (62 units over the checkpoint) in
                // 12-unit steps, plus 1, clamped to 0..5. It picks one of frames 168..173 and
                // scales steering.
                int dist = (rawDist = player.posY
                                      - (checkpoint.posY + (62 << 12)))
                           / (48 << 10);
                if (++dist < 0) {
                    dist = 0;
                }
                if (dist > 5) {
                    dist = 5;
                }
                player.animFrame = (short) (168 + (5 - dist) & 0xFF);
                // -13 clears flag bits 4 and 8 and keeps the rest.
                player.flags &= -13;
                if (dist == 0 || landed) {
                    landed = true;
                    player.rotation = 0;
                    player.damping = 0;
                    player.velY = fallSpeed;
                    player.accY = fallSpeed;
                    player.posY -= cameraLeft;
                    player.posY += checkpoint.velY;
                    // Once landed, the player rides the checkpoint. Failing to stay on it is fatal
                    // (-1000 HP).
                    if (!player.moveOn(0, 0, checkpoint)) {
                        player.addHealth(-1000);
                    } else {
                        dashing = false;
                        // Centering moves 1/4 unit per frame and snaps once within 1/2 unit, so it
                        // never oscillates around checkpoint.posX.
                        if (player.posX > checkpoint.posX) {
                            player.posX -= 1 << 10;
                            if (Math.abs(player.posX - checkpoint.posX) < 1 << 11)
                            {
                                player.posX = checkpoint.posX;
                            }
                        } else if (player.posX < checkpoint.posX) {
                            player.posX += 1 << 10;
                            if (Math.abs(player.posX - checkpoint.posX) < 1 << 11)
                            {
                                player.posX = checkpoint.posX;
                            }
                        }
                        // Timer 10 emits two shells. Timer 64 starts the slide transition and
                        // resets the descent state.
                        if (++player.timer == 10) {
                            addShell((byte) 12,
                                     player,
                                     0,
                                     1 << 10,
                                     (byte) 4);
                            addShell((byte) 12,
                                     player.posX + (4 << 12),
                                     player.posY,
                                     0,
                                     1 << 10,
                                     (byte) 4);
                        } else if (player.timer == 64) {
                            startSlide((short) 0, 0);
                            effectTimer = 0L;
                            fallSpeed = 0;
                        }
                        Entity playerAlias = player;
                        Entity playerAlias2 = player;
                        player.accX = 0;
                        playerAlias2.targetVelX = 0;
                        playerAlias.velX = 0;
                    }
                } else {
                    if (!inputBlocked && instance.hasFFlags(FLAG_B2)
                            || forcedActions[1])
                    {
                        if (forcedActions[1]) {
                            forcedActions[1] = false;
                        }
                        // Steering grows stronger closer to the platform. For example, dist 5
                        // gives 56 * 256 / 1 = 14336, and dist 1 gives 14336 / 5 = 2867.
                        player.velX = 56 * (1 << 8) / (6 - dist);
                        player.accX = player.velX >> 2;
                        player.targetVelX = player.velX >> 3;
                    } else if (!inputBlocked && instance.hasFFlags(flagLeft)
                               || forcedActions[0])
                    {
                        if (forcedActions[0]) {
                            forcedActions[0] = false;
                        }
                        player.velX = -56 * (1 << 8) / (6 - dist);
                        player.accX = player.velX >> 2;
                        player.targetVelX = player.velX >> 3;
                    } else {
                        // With no input, the player drifts by frameCount3, which eases 1/8 of the
                        // way toward animPhase each frame.
                        player.posX -= frameCount3 * 2;
                        animPhase = 32 * (1 << 8) / (6 - dist);
                        if (frameCount3 < animPhase || frameCount3 > animPhase) {
                            frameCount3 += animPhase - frameCount3 >> 3;
                        }
                        player.velX = 0;
                        player.targetVelX = -player.accX >> 4;
                    }
                    fallSpeed = -8 << 8;
                }
                break;
            case 7:
                if (player.animFrame == animTarget) {
                    player.state = 0;
                    timedEffectActive = true;
                    effectStartTime = System.currentTimeMillis();
                }
                break;
            case 8:
                if (Renderer.frameTick % 2 == 0) {
                    animFrame2++;
                }
                if (animFrame2 >= SpriteBank.getPartCount(SpriteBank.frameSlots[78])) {
                    animFrame2 = 0;
                    player.state = 5;
                }
                break;
            case 9:
                // Death animation finished: game over or respawn.
                if (player.animFrame == animTarget && command != 10) {
                    respawnTimer--;
                    // respawnTimer counts remaining lives down. Below -1 the game is over. At -1
                    // the stage ends, and the screen depends on difficulty. In mode 6 after
                    // landing, it exits. Otherwise the player respawns.
                    if (respawnTimer < -1) {
                        exitCode = 6;
                        enterStage(10, false, -1);
                        startSlide((short) 2, 0);
                        Resources.playSound(7);
                        cameraTop = 0;
                        cameraLeft = 0;
                        respawnTimer = 0;
                    } else if (respawnTimer < 0) {
                        enterStage(10, false, -1);
                        if (difficulty == 2) {
                            setScreen((byte) 52);
                        } else {
                            setScreen((byte) 47);
                            exitCode = 4;
                            respawnTimer = 0;
                        }
                        frameCount2 = 6;
                        cameraTop = 0;
                        cameraLeft = 0;
                    } else if (mode == 6 && landed) {
                        enterStage(10, false, -1);
                        setScreen((byte) 47);
                        exitCode = 4;
                        frameCount2 = 6;
                        cameraTop = 0;
                        cameraLeft = 0;
                    } else {
                        deathCount++;
                        hitTimer = 96;
                        player.setLife((short) boostA);
                        player.setAnim((short) 0,
                                       (short) 0,
                                       (short) 0,
                                       (byte) 1,
                                       (byte) 1,
                                       12);
                        holdingItem = false;
                        elapsedTime = airTimeBase << 12;
                        player.state = -1;
                        Entity playerAlias = player;
                        player.velY = -3 << 12;
                        playerAlias.accY = -3 << 12;
                        energy = 10;
                        // Respawn enters from below near the camera and rises in state -1. It has
                        // 96 frames of invulnerability, copied from hitTimer, and the air timer is
                        // refilled.
                        player.posX = cameraX2 + (88 << 12);
                        player.posY = 268 << 12;
                        cameraFrozen = false;
                        invulnerableTicks = hitTimer;
                    }
                }
        }

        if (command != 10 || player.state == 6) {
            switch (player.state) {
                case 0:
                case 1:
                case 2:
                    // Up and down set vertical acceleration. Damping is signed toward the current
                    // velocity so the change eases in. On release, residual acceleration is zeroed
                    // with a fixed brake.
                    if (!inputBlocked && instance.hasFFlags(FLAG_SOLID)
                        || forcedActions[2])
                    {
                        if (forcedActions[2]) {
                            forcedActions[2] = false;
                        }
                        player.accY = -cameraZoom;
                        if (player.accY < player.velY) {
                            player.damping = -cameraZoom;
                        } else {
                            player.damping = cameraZoom;
                        }
                        keyHeld[0] = true;
                    } else if (player.accY < 0) {
                        player.accY = 0;
                        player.damping = 10 << 8;
                    }
                    if (!inputBlocked && instance.hasFFlags(FLAG_B)
                        || forcedActions[3])
                    {
                        if (forcedActions[3]) {
                            forcedActions[3] = false;
                        }
                        player.accY = cameraZoom;
                        player.damping = cameraZoom;
                        keyHeld[1] = true;
                        break;
                    }
                    if (player.accY > 0) {
                        player.accY = 0;
                        player.damping = -10 << 8;
                    }
                    break;
                default:
                    break;
            }

            // Auto-fire at a fixed interval while the player can act.
            if (!timedEffectActive
                && canAct
                && player.state != 5
                && player.state != 8
                && player.state != 9
                && player.state != 4
                && lastInput == STATE_NONE)
            {
                // gridX counts down frames between shots and reloads from gridY. It fires straight
                // up from 14 units above the player. In bonus mode it fires only when hits are
                // allowed.
                if (gridX == 0) {
                    gridX = gridY;
                    if (!bonusMode || allowHit) {
                        fireBullet((byte) 1,
                                   player.posX + 0,
                                   player.posY - (14 << 12),
                                   0,
                                   7 << 12,
                                   (short) 64);
                    }
                } else {
                    gridX--;
                }
            }
        }

        // A direction press opens a 16-frame combo window, read by the combo checks on later
        // frames. It needs more than 5 units of timer, no active blast, and a checkpoint that is
        // not type 27. The keys map to comboIndex 1, 2 or 3.
        if (!inputBlocked
            && instance.hasEFlags(GameScreen.anyKeyMask)
            && elapsedTime > 5 << 12
            && combo2 == 0
            && (checkpoint == null || checkpoint.type != 27))
        {
            hitStun = 16;
            if (!instance.hasEFlags(131072L)
                && !instance.hasEFlags(GameScreen.flagClimb))
            {
                if (!instance.hasEFlags(524288L)
                    && !instance
                            .hasEFlags(GameScreen.flagCeil))
                {
                    comboIndex = 3;
                } else {
                    comboIndex = 2;
                }
            } else {
                comboIndex = 1;
            }
        }
    }
}
