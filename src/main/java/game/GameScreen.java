package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static int selectedIndex = -1;
    public static boolean soundStarted = false;
    public static short drillIndex = 0;
    public static boolean dataLoaded;
    public static byte menuMode = 0;
    public static boolean pauseRequested = false;
    public static String statusText;
    public static byte attemptCount;
    public static boolean exitRequested = false;
    /**
     * The key masks are built from masks in the superclass, and these finals are set when the
     * class loads, so those base masks must already be set by then.
     */
    public static final long playUpMask = 0x40000L | GameScreen.upActionMask;
    public static final long playDownMask = 0x200000L | GameScreen.downActionMask;
    public static final long playLeftMask = 0x20000L | GameScreen.leftActionMask;
    public static final long playRightMask = 0x80000L | GameScreen.rightMask;
    public static final long menuLeftMask = 0x100000L | GameScreen.leftActionMask;
    public static final long menuRightMask = 0x400000L | GameScreen.rightMask;
    /**
     * This has the same value as playUpMask, so tests against either mask match the same keys.
     */
    public static final long menuUpMask = 0x40000L | GameScreen.upActionMask;
    public static final long menuDownMask = 0x1000000L | GameScreen.downActionMask;
    /**
     * The low bits 0x2a0000 are 0x20000 | 0x80000 | 0x200000, the same bits used in playLeftMask,
     * playRightMask and playDownMask. Combined with the side, vertical and action masks, this matches
     * any of those keys.
     */
    public static final long comboKeysMask = 0x2a0000L | GameScreen.leftActionMask | GameScreen.rightMask | GameScreen.downActionMask;
    public static GameScreen instance;
    public static boolean gameOver = false;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static boolean bossActive;
    public static boolean inputLocked;
    public static boolean screenDirty;
    public static boolean menuVisible;
    public static long frameTime;
    public static int score = 0;
    public static int highScore = 0;
    public static int level;
    public static boolean levelLoaded = false;
    public static int levelTimer;
    public static short stageIndex;
    public static boolean cheatEnabled;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static byte difficulty;
    public static int timeLeft;
    public static long startTime;
    public static long pauseTime;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int[] slotValues = new int[5];
    public static int[][][] levelGrid = new int[2][9][3];
    public static short targetX;
    public static short targetY;
    public static byte[] slotStates = new byte[5];
    public static byte playerState;
    public static short playerX;
    public static short playerY;
    public static short playerVx;
    public static short playerVy;
    public static boolean onGround;
    public static int jumpTimer;
    public static boolean jumping = false;
    public static boolean falling = false;
    public static short invincibleTimer;
    public static byte facing;
    public static Image backgroundImage;
    public static Image foregroundImage;
    public static int backgroundX;
    public static int backgroundY;
    public static boolean[] unlockedItems = {false, false, false, false, false, false, false, false, false, false};
    public static int itemX;
    public static int itemY;
    public static int itemType;
    public static boolean itemVisible;
    public static byte menuPage = 1;
    public static byte menuLevel = 1;
    public static short textX;
    public static short textY;
    public static short textWidth;
    public static short textHeight;
    public static short textLines;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static int scrollStep;
    public static byte musicVolume = 1;
    public static String messageText = "";
    public static String titleText = null;
    private static Image arrowImage;
    private static Image logoImage;
    public static boolean messageVisible;
    public static byte messageType;
    public static byte dialogState;
    public static String inputText = "";
    /**
     * The last entry is an empty array, so code that indexes into an entry must check its length
     * before reading element 0.
     */
    public static final byte[][] frameTable = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, new byte[0]};
    public static int animTick = 0;
    public static boolean animPaused;
    public static short cursorY = -10;
    public static short cursorWidth = 128;
    public static short cursorHeight = 110;
    public static short cursorDx = 0;
    public static short cursorDy = 0;
    public static boolean cursorMoving = false;
    public static boolean cursorLocked = false;
    public static boolean cursorBlink = false;
    /**
     * Positions appear to use fixed point with 8 fractional bits, as titleOffset >> 8 does below;
     * under that reading 401408 is 1568 whole units.
     */
    public static int worldWidth = 401408;
    public static int worldHeight = 389120;
    public static int gravity = 9472;
    public static int maxFallSpeed = 8192;
    public static boolean worldWrapped = false;
    public static boolean spawnPending;
    public static final byte[] letterOffsets = {28, 52, 24, 40, 31, 35, 52, 45, 62, 36, 8, 37, 46, 41, 76, 35, 92, 46};
    public static boolean tutorialShown = false;
    public static boolean tutorialActive = false;
    public static byte tutorialStep;
    public static byte currentMode = 0;
    public static byte nextMode = 1;
    public static byte lives = 3;
    public static byte lastMode = -1;
    public static int maxDistance = 614400;
    public static int distance;
    public static int speed;
    public static int acceleration;
    public static int targetSpeed;
    public static int distanceStep;
    public static int[] trailX = new int[32];
    public static int[] trailY = new int[32];
    public static int trailLength;
    public static int trailHead = 0;
    public static int health = 100;
    public static int maxHealth;
    public static int damage;
    public static int tileSize = 16;
    public static int tileCols;
    public static int tileRows;
    public static int comboCount = 0;
    public static int comboTimer;
    public static int comboBonus;
    public static int bonusScore = 0;
    public static int bonusTimer = 0;
    public static int bonusType = 0;
    public static int bonusValue;
    /**
     * Each row is variable length, and the seventh row is empty. Any reader of a fixed column must
     * check the row's length first.
     */
    public static final short[][] spriteTable = {{-1, 3, 113, -1, 132, 52, 121, 81, 34}, {-1, 3, 113, 8, 110, 189},
            {81, 1, -1, 8, 80}, {179, 2, -1, 8}, {216, 2, -1, 8}, {4, 1, -1, 8, 0}, {132, 0, 113, -1}, new short[0],
            {23, 0, 113, -1}, {-1, 3, 113, -1, 23, 121, 182, 100}, {132, 0, 113, -1}, {-1, 1, -1, -1, 212},
            {15, 3, 113, 8, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158}, {148, 1, 15, 8, 160},
            {149, 1, 15, 8, 161}, {150, 1, 15, 8, 162}, {151, 1, 15, 8, 163}, {152, 1, 15, 8, 164},
            {153, 1, 15, 8, 165}, {154, 1, 15, 8, 166}, {155, 1, 15, 8, 167}, {156, 1, 15, 8, 167},
            {157, 1, 15, 8, 168}, {159, 1, 15, 8, 170}, {159, 1, 15, 8, 171}, {15, 1, 113, 8, 15},
            {130, 1, 113, 8, 130}, {41, 0, 218, 118}, {130, 0, 218, 118}, {147, 0, 218, 118}, {172, 0, 113, -1},
            {35, 0, 218, 118}, {189, 3, 113, 8, 24, 142, 103, 47, 129, 181}, {130, 0, 218, 118},
            {121, 3, 113, 8, 179, 216, 141, 82, 25, 4, 86}, {141, 2, -1, 8}, {121, 3, 113, 8, 179, 216, 141, 82, 25, 4},
            {82, 1, -1, 8, 83}, {25, 1, -1, 8, 26}, {-1, 3, 113, -1, 132, 52, 108, 121, 81, 34},
            {-1, 3, 113, -1, 132, 110, 108, 121, 81, 34}, {-1, 3, 113, -1, 110, 108, 121, 81, 132, 34},
            {-1, 3, 113, 8, 106, 146}, {-1, 3, 113, 8, 22, 110, 189}, {-1, 3, 113, 8, 110, 111, 115, 189},
            {131, 0, 218, 118}, {-1, 3, 113, -1, 23, 121}, {187, 0, 218, 118}, {10, 0, 218, 118},
            {-1, 3, 113, -1, 23, 121, 100}, {130, 0, 218, 118}, {-1, 3, 113, 8, 22, 110, 111, 115, 189},
            {87, 0, 218, 118}, {116, 0, 113, -1}, {-1, 3, 113, 8, 106}, {-1, 1, 113, -1, 74}, {-1, 1, 113, -1, 75},
            {-1, 1, 113, -1, 77}, {-1, 1, 113, -1, 76}};
    /**
     * This holds one two-byte state record for each spriteTable row, so its size always matches
     * that table, including the empty row.
     */
    public static byte[][] spriteStates = new byte[GameScreen.spriteTable.length][2];
    public static short shakeTimer = 0;
    public static boolean shaking = false;
    public static byte fadeLevel = 0;
    public static byte fadeDirection = 0;
    public static byte fadeTarget = 0;
    public static boolean musicOn = true;
    public static boolean effectsOn = true;
    public static boolean fading = false;
    public static boolean fadeIn = false;
    public static boolean fadeOut = false;
    public static int slideX;
    public static int slideY;
    public static int slideTargetX;
    public static int slideTargetY;
    public static byte[] cellFlags;
    public static int panelMargin;
    public static int panelInset;
    public static int panelCurrentX;
    public static int panelCurrentY;
    public static int panelTargetX;
    public static int panelTargetY;
    public static int boxCurrentX;
    public static int boxCurrentY;
    public static int boxTargetX;
    public static int boxTargetY;
    public static int panelSpeed;
    public static int boxSpeed;
    public static int titleX;
    public static int titleOffset;
    public static int titleSpeed;
    public static byte panelState;
    public static final int panelWidth;
    public static final int panelOffLeftX;
    public static final int panelX;
    public static final int panelOffLeftX2;
    public static final int panelOffRightX;
    public static final int itemPanelWidth;
    public static final int boxX;
    public static final int itemPanelY;
    public static final int boxOffRightX;
    public static final int boxOffLeftX;
    public static final int inventoryPanelY;
    public static int menuScrollTarget;
    public static int menuItemCount;
    public static int menuVisibleCount;
    public static int menuBlinkTimer;
    public static boolean menuSliding;
    public static boolean menuClosing;
    public static boolean menuOpening;
    public static final long[] cheatSequence;
    public static final long[] cheatSequenceAlt;
    public static short upgradeSpeed;
    public static short upgradeJump;
    public static short upgradeArmor;
    public static short upgradeHealth;
    public static short upgradeEnergy;
    public static short upgradeMagnet;
    public static short upgradeShield;
    public static short upgradeFire;
    public static byte upgradeLevel;
    public static int energyMax;
    public static int energyValue;
    public static short bonusDuration;
    public static short bonusInterval;
    public static short bonusMultiplier;
    public static short coinValue;
    public static short gemValue;
    public static short starValue;
    public static short comboStep;
    public static short comboLimit;
    public static byte startLives;
    public static final int[] bitMasks;
    public static int[] upgradeCosts;
    public static int[] upgradeLimits;
    public static int[] cellThresholds;
    public static Entity player;
    public static Entity boss;
    public static Entity[] companions;
    public static Entity projectile;
    public static Entity pickup;
    public static short bossX;
    public static short bossY;
    public static byte bossState;
    public static byte bossPhase;
    public static byte bossAttack;
    public static byte bossFrame;
    public static int bossHealth;
    public static int bossTimer;
    public static boolean bossDefeated;
    public static byte weaponLevel;
    public static byte armorLevel;
    public static byte shieldLevel;
    public static byte maxBombs;
    public static byte weaponType;
    public static boolean bombActive;
    public static boolean shieldActive;
    public static boolean magnetActive;
    public static byte powerUpType;
    public static boolean powerUpActive;
    public static int moveSpeed;
    public static long[] eventTimestamps;
    public static boolean hudVisible;
    public static boolean hudFlash;
    public static int hudTimer;
    public static final int[] rankScores;
    public static final short[] swingOffsets;
    public static boolean[] forcedActions;
    public static int[] obstacleX;
    public static int[] obstacleY;
    public static int[] obstacleWidth;
    public static int[] obstacleHeight;
    public static byte[] obstacleTypes;
    public static short[] obstacleFrames;
    public static byte[] obstacleStates;
    public static int[] levelLengths;
    public static int obstacleCount;
    public static int[] coinX;
    public static int[] coinY;
    public static int[] coinVx;
    public static int[] coinVy;
    public static byte[] coinTypes;
    public static byte[] coinStates;
    public static byte[] coinFrames;
    public static byte[] coinTimers;
    public static byte[] coinLayers;
    public static final short[][] shellFrames;
    public static boolean animationsLoaded;
    public static long animationTime;
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleVx;
    public static byte[] particleVy;
    public static byte[] particleLife;
    public static byte[] particleTypes;
    public static byte[] particleColors;
    public static byte[] particleFrames;
    public static short[] particleTimers;
    public static int particleCount;
    public static int particleMax;
    public static int particleNext;
    public static short[] effectTimers;
    public static int[] effectX;
    public static byte[] effectTypes;
    public static byte[] effectFrames;
    public static int effectCount;
    public static int effectNext;
    public static int effectMax;
    public static int effectTick;
    private static boolean bufferReady;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferSize;
    public static byte bufferMode;
    public static boolean bufferValid;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int drawX;
    public static int drawY;
    public static int drawWidth;
    public static int drawHeight;
    private static int waveTick;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int waveSpeed;
    private static int waveOffset;
    public static final int titleY;
    private static boolean titleShown;
    private static boolean titleDone;
    public static boolean[] frameSlotEnabled;
    public static byte pendingScreen;
    public static byte previousScreen;
    public static byte screenTransition;
    public static int selectedColor;
    private static int[][] layout;
    private static byte layoutMode;
    public static byte fontStyle;

    static {
        int[] goalValues = {10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 150000, 30000};
        slideX = 0;
        slideY = 0;
        slideTargetX = 0;
        slideTargetY = 0;
        cellFlags = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        panelMargin = 4;
        panelInset = 6;
        // Panel and box positions on the 176x180 screen, including their off-screen slide positions
        panelWidth = 176 - (panelInset << 1);
        // Off-screen start for the panel's slide: its own width plus the margin plus 24 more to
        // the left, so with a 164-wide panel it starts at x = -192 and no part of it shows.
        panelOffLeftX = -(panelWidth + panelMargin + 24);
        // Shift binds looser than subtraction, so this is (176 - panelWidth) >> 1, centring the
        // panel: (176 - 164) / 2 = 6, the same as panelInset.
        panelX = 176 - panelWidth >> 1;
        panelOffLeftX2 = -(panelWidth + panelMargin + 24);
        // Right-hand off-screen position, past the 176-pixel edge by twice the margin plus 24: 176
        // + 8 + 24 = 208.
        panelOffRightX = 176 + panelMargin * 2 + 24;
        itemPanelWidth = 176 - (panelInset << 1);
        // Same centring as panelX, with the same precedence: (176 - 164) >> 1 = 6.
        boxX = 176 - itemPanelWidth >> 1;
        // The box sits near the bottom of the 180-pixel screen: 180 - (83 + 16) = 81 with the
        // default margin of 4.
        itemPanelY = 180 - (83 + (panelMargin << 2));
        boxOffRightX = 176 + panelMargin * 2 + 24;
        // Unlike panelOffLeftX this subtracts the full screen width, not the box width, so the box
        // starts further left: -(176 + 4 + 24) = -204.
        boxOffLeftX = -(176 + panelMargin + 24);
        // With a margin of 4 this gives 84 + 16 + 23 = 123, which is taller than the 99 rows from
        // boxY to the bottom edge.
        inventoryPanelY = 84 + panelMargin * 4 + 23;
        menuBlinkTimer = 0;
        menuSliding = false;
        menuClosing = false;
        menuOpening = false;
        // Each step of a sequence is a single key bit, so input must be compared one step at a
        // time, in order.
        cheatSequence = new long[]{1024L, 131072L, 8388608L, 65536L};
        cheatSequenceAlt = new long[]{1024L, 65536L, 524288L, 33554432L};
        upgradeSpeed = 5;
        upgradeJump = 5;
        upgradeArmor = 5;
        upgradeHealth = 100;
        upgradeEnergy = 100;
        upgradeMagnet = 5;
        upgradeShield = 5;
        upgradeFire = 5;
        upgradeLevel = 1;
        energyMax = 100;
        energyValue = 100;
        bonusDuration = 10000;
        bonusInterval = 200;
        bonusMultiplier = 5;
        coinValue = 1;
        gemValue = 1;
        starValue = 1;
        comboStep = 10;
        comboLimit = 15;
        startLives = 3;
        // Entry i equals 1 << i for i = 0 to 15, which covers a 16-bit mask.
        bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        // This is read by index together with upgradeLimits, so both arrays must keep the same
        // length (37 entries each) and the same order.
        upgradeCosts = new int[]{1, 8, 8, 5, 8, 8, 10, 300, 4500, 245760, 100, 100, 10, 300, 200, 1000, 200, 200, 100, 100, 100,
                100, 100, 100, 200, 100, 100, 0, 2000, 0, 3333, 8000, 48000, 128000, 272000, 1152000, 5120000};
        upgradeLimits = new int[]{40, 40, 40, 100, 100, 100, 100, 100, 500, 500, 100, 100, 100, 100, 100, 100, 200, 200, 100, 100,
                100, 100, 100, 100, 200, 100, 100, 100, 100, 200, 100, 1000, 2000, 5000, 6000, 10000, 20000};
        // This list has 13 entries, while the local goalValues above has 12 and is never stored,
        // so only this array is kept once the class has loaded.
        cellThresholds = new int[]{10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 40000, 150000, 80000};
        companions = new Entity[2];
        bossState = 0;
        bossPhase = 0;
        weaponLevel = 1;
        armorLevel = 1;
        shieldLevel = 0;
        bombCount = 3;
        maxBombs = 3;
        bombActive = false;
        magnetActive = false;
        powerUpType = 0;
        powerUpActive = false;
        moveSpeed = 12288;
        eventTimestamps = new long[2];
        hudFlash = false;
        rankScores = new int[]{0, 1000, 0, 2000, 5000, 6000, 0, 10000, 20000, 0, 0};
        // This is a symmetric swing that runs from 192 down to -256 and back up to 256, in steps
        // of 64.
        swingOffsets = new short[]{192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256};
        forcedActions = new boolean[20];
        levelLengths = new int[]{3, 8, 13, 15, 19, 13, 21, 17, 20, 23, 23, 21, 21, 21, 21, 21};
        // Each sequence ends in a negative code. Frame indices are non-negative, and -3 and -4
        // appear as entries inside a sequence, so a reader must treat negative values as control
        // codes rather than frames.
        shellFrames = new short[][]{{44, 45, 46, 47, 48, 49, -1}, {50, 51, 52, 53, 54, 55, -1}, {67, 68, 69, 70, 71, -2},
                {59, 60, 61, -2}, {193, 194, 195, 196, -1}, {-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -1},
                {73, 74, 75, 76, 77, 78, 79, 80, -1}, {81, 82, 83, 84, 85, -1}, {86, 87, 88, 89, 90, -1},
                {91, 92, 93, 94, 95, 96, -1}, {99, 100, 101, -2}, {102, 103, 104, 105, 106, -2},
                {128, 129, 130, 131, -1}, {43, 42, 41, -1}, {56, 57, -2}, {-4, 128, 129, 130, 131, -1},
                {-4, -4, 128, 129, 130, 131, -1}, {111, 112, 113, 114, -2}, {161, 161, 161, 161, -1},
                {162, 162, 162, 162, -1}, {163, 163, 163, 163, -1}, {164, 164, 164, 164, -1}, {165, 165, 165, 165, -1},
                {166, 166, 166, 166, -1}, {207, 208, 209, 210, -1}, {211, 212, 213, 214, 215, 216, -1}};
        animationsLoaded = false;
        // These are read as (tile, value) pairs, so each array must keep an even length. Most
        // second values are 0.
        short[] tilePairsA = {14, 0, 87, 0, 92, 0, 93, 0, 94, 0, 95, 0, 110, 0, 116, 0};
        short[] tilePairsB = {111, 0, 113, 0, 114, 0, 115, 0, 119, 0, 120, 0, 130, 0, 131, 0, 133, 0, 144, 0, 145, 0, 146, 0,
                152, 0, 153, 0, 154, 0, 155, 0, 156, 0, 157, 0, 158, 0, 159, 0, 160, 0, 161, 0, 162, 0, 168, 0, 172, 0,
                174, 0, 175, 0, 176, 0, 177, 0, 178, 0, 179, 0, 180, 0, 181, 0, 182, 0, 183, 0, 184, 0, 185, 0, 186, 0,
                187, 0, 188, 0, 189, 0, 190, 0, 191, 0, 195, 0, 197, 0, 202, 0, 210, 0, 215, 0, 216, 0, 220, 0, 221, 0,
                222, 0, 223, 0, 224, 105, 225, 0, 226, 0, 227, 0, 228, 0, 229, 0, 230, 0, 231, 0, 232, 0, 235, 0, 238,
                0};
        short[] tilePairsC = {9, 0, 15, 0, 16, 0, 33, 0, 37, 0, 108, 0, 109, 0, 110, 0, 111, 0, 124, 0, 125, 0, 130, 0, 132, 0,
                134, 0, 137, 0, 139, 0, 140, 0, 154, 0, 158, 0, 159, 0, 160, 0, 161, 0, 179, 171, 180, 169};
        short[] tilePairsD = {88, 0, 89, 0, 90, 0, 91, 0, 92, 0, 94, 0, 95, 0, 96, 0, 97, 0, 98, 0, 99, 0, 100, 0, 101, 0, 103,
                0, 106, 0, 107, 0, 112, 0, 113, 0, 114, 0, 115, 0, 116, 0, 117, 0, 118, 0, 138, 0, 140, 0, 141, 0, 150,
                0, 157, 0, 158, 0, 169, 0, 170, 0, 174, 0, 175, 0, 185, 0};
        bufferValid = false;
        byte[] bobOffsets = {0, 3, 5, 6, 5, 3, 0, -3, -5, -6, -5, -3, 0};
        // titleOffset is still at its default of 0 when this static block runs, so titleY is fixed
        // at 60; later changes to titleOffset have no effect on this final value.
        titleY = 60 - (titleOffset >> 8);
        titleShown = false;
        titleDone = false;
        frameSlotEnabled = new boolean[100];
        previousScreen = -1;
        screenTransition = 0;
        selectedColor = 24;
    }

    /**
     * Storing the application and this instance in statics means only the most recently built
     * screen can be reached through them.
     */
    public GameScreen(MainApplication application) {
        super(application, 0);
        app = application;
        instance = this;
        Renderer.setFont(56);
    }

    /**
     * lastTick is cleared only after resources load, so the time spent loading is not counted as
     * the first frame's elapsed time.
     */
    public final void onStart() {
        canvas.setFullScreenMode(true);
        setRunning(true);
        setVisible(true);
        // The new object is not kept anywhere; the call is made only for whatever its constructor
        // does.
        new Resources();
        Resources.load();
        lastTick = 0L;
    }

    public final void onError(Throwable error) {
        error.printStackTrace();
    }

    /**
     * The screen is released before its assets, so nothing drawn from those assets is still in use
     * when they are freed.
     */
    public final void onDestroy() {
        releaseScreen();
        Resources.releaseAssets();
    }


    public static boolean paused = false;
    public static byte nextPhase;

    public static boolean ready;
    public static boolean gameplayPaused;
    public static boolean messageActive = false;
    public static int messageTimer;
    public static int frameCount2;
    public static long frameTicks;
    public static String linkLabel="";
    public static String pendingUrl=null;

    public static boolean hasWapLink;
    public static String message="";
    public static int levelNumber = 0;
    public static boolean practiceMode;
    public static boolean exitStarted;
    public static int cursorX;
    public static int buttonBaseY;
    private static boolean frameDone;
    private static boolean deferred;

    /**
     * Pauses the game loop and remembers the queued command.
     */
    public final void onPause() {
        // Sets the flag before anything else so the whole pause runs as a repaint pass.
        screenDirty=true;
        paused=true;
        // Saves the frame tick count so enter() can restore it and the time spent paused does not
        // count toward game time.
        lastFrameTicks = frameTicks;
        // Only commands 0 and 6 are kept across the pause. Any other queued command is dropped
        // when Resources.flush() runs.
        if( Resources.currentSound != -1 && (Resources.currentSound == 0 || Resources.currentSound == 6) ) {
            pendingCommand = Resources.currentSound;
        }
        Resources.stop();
        // Outside the active play states, or when no action is running, the game is not sent to
        // another screen. The first pause only sets gameplayPaused. A repeated pause while gameplayPaused is
        // still set marks the pause as deferred instead.
        if (instance.currentPhase != 9 && instance.currentPhase != 10 || exitStarted || bannerType == 0 || bannerType == 2) {
            if(!gameplayPaused) {
                gameplayPaused=true;
                return;
            }
            deferred=true;
            return;
        }
        if(difficulty == 4) {
            if(!gameplayPaused) {
                gameplayPaused=true;
                return;
            }
            deferred=true;
            return;
        }
        // Difficulties other than 0, 1 and 4 go to screen 46 in practice mode and to screen 9
        // otherwise. Difficulties 0 and 1 go to screen 49.
        if(difficulty != 0 && difficulty != 1 ) {
            setScreen(practiceMode ? (byte) 46 : (byte) 9);
            return;
        }
        setScreen((byte) 49);
    }

    /**
     * Resumes the game loop and dispatches the remembered command.
     */
    public final void onResume() {
        screenDirty=true;
        paused=false;
        // Mirrors the branch order in update(), so resuming undoes the same case that pausing
        // took.
        if (instance.currentPhase != 9 && instance.currentPhase != 10 || exitStarted || bannerType == 0 || bannerType == 2) {
            // A deferred pause keeps gameplayPaused set through this resume, so it takes a second resume
            // to clear it.
            if(!deferred) {
                gameplayPaused=false;
            }
            if (pendingCommand == 0 || pendingCommand == 6 || pendingCommand == 7) {
                Resources.playSound(pendingCommand);
            }
            // Cleared even when nothing was dispatched, so a remembered command runs at most once.
            pendingCommand = -1;
        }
        else if(difficulty == 4) {
            if(!deferred) {
                gameplayPaused=false;
            }
        }
        else if(difficulty != 0 && difficulty != 1 ) {
            setScreen(practiceMode ? (byte) 46 : (byte) 9);
        }
        else {
            setScreen((byte) 49);
        }
        // Restores the tick count saved in update(), so time does not jump forward across the
        // pause.
        frameTicks = lastFrameTicks;
        deferred=false;
        frameDone = true;
        if (instance.currentPhase == 10) {
            exitStarted  = false;
        }

    }

    /**
     * Paints the screen and then opens a pending URL, if any.
     *
     * @param graphics the Graphics object used for rendering
     * @param delta the value passed on to the painting
     */
    public final void render(Graphics graphics, int delta) {
        try {
            paintScreen(graphics, delta);
            if (pendingUrl != null) {
                try {
                    getMidlet().platformRequest(pendingUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                // Cleared even when the request fails, so each URL is attempted only once.
                pendingUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MIDlet getMidlet() {
        return app;
    }


    private boolean hasEFlags(long mask) {
        return (this.pressedKeys & mask) != 0L;
    }

    private boolean hasAnyEFlag() {
        return this.pressedKeys != 0L;
    }

    private boolean hasFFlags(long mask) {
        return (this.heldKeys & mask) != 0L;
    }

    /**
     * 读取 WAP-LINK 属性并构造 URL：
     * - 无该键或值为 "NO" 时返回 null
     * - 否则返回 "http://..."
     */
    private static final String readWapLink() {
        String link = null;
        try {
            if ((link = getMidlet().getAppProperty("WAP-LINK")) == null) {
                hasWapLink = false; // 无该键
            } else {
                hasWapLink = true; // 有该键
                link = link.trim();
                if (link.toUpperCase().compareTo("NO") == 0) {
                    // 例如：WAP-LINK=no 或 WAP-LINK=NO
                    link=null;
                } else {
                    link="http://"+link;
                }
            }
        } catch (Exception e) {
            link = null;
            hasWapLink = false;
        }
        return link;
    }


    /**
     * Draws the link icon or the background image and sets the button layout.
     *
     * @param g the graphics object
     */
    private static void drawTitle(Graphics g) {
        try {
            // Each branch sets both layout values, so the layout always follows whichever image
            // was chosen.
            if (linkLabel != null) {
                if (linkImage != null) {
                    g.drawImage(linkImage, 0, 0, 0);
                }
                buttonBaseY = 113;
                cursorX = 8;
            } else {
                if(noLinkImage!= null){
                    g.drawImage(noLinkImage, 0, 0, 0);
                }
                buttonBaseY = -1;
                cursorX = 8;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes the frame counters so the new stage starts its timing from the beginning.
     */
    public static void enterStage(int stage, boolean ready,int f) {
        instance.changePhase(stage);
        GameScreen.ready = ready;
        GameScreen.frameCount2 = 0;
        GameScreen.frameTicks = 0L;
        GameScreen.nextPhase = (byte) f;
    }


    private static void buildStatusText() {
        Resources.texts[14]="";
        // A stored index of 0 is replaced by 138 before use. That keeps the final lookup off
        // strings[0].
        if (bestRecords[difficulty][cursorIndex][2] == 0) {
            bestRecords[difficulty][cursorIndex][2] = 138;
        }
        // The name comes from strings[53 + cursorIndex]. cursorIndex must stay within the 9 rows
        // of bestRecords.
        String clip = Renderer.selectLines(Resources.texts[53 + cursorIndex], 0, 1);
        String str = "";
        StringBuffer temp = new StringBuffer();
        temp.append(str);
        temp.append(clip);
        temp.append("|");
        temp.append(Resources.texts[38]);
        temp.append("|");
        temp.append(bestRecords[difficulty][cursorIndex][0]);
        temp.append("|");
        temp.append(Resources.texts[37]);
        temp.append("|");
        temp.append(bestRecords[difficulty][cursorIndex][1]);
        temp.append("%");
        temp.append("|");
        temp.append(Resources.texts[133]);
        temp.append("|");
        temp.append(Resources.texts[bestRecords[difficulty][cursorIndex][2]]);
        // The fields are separated by "|". The record ends with "||", and the whole record
        // replaces strings[14].
        temp.append("||");
        str = temp.toString();
        Resources.texts[14] += str;
    }

    private static void showText(byte id, String text) {
        message = text;
        messageActive = true;
        // Resetting the timer restarts the display of the new message.
        messageTimer =0;
    }

    /**
     * Returns the score multiplier for the given count and shows its label
     * when a threshold is reached.
     *
     * @param count the current count
     */
    public static int getScale(int count){
            int c=1;
            // In practice mode on level 0 the multiplier is 0, so no score is added, and no label is
            // shown.
            if(levelNumber == 0 && practiceMode){
                return 0;
            }
            // Each label appears only on the exact count that reaches it. The multiplier itself
            // rises one count later. For example, count 3 shows "X2" but returns 1, count 4
            // returns 2, and count 51 and above return 32.
            switch (count)
            {
                case 3:
                    showText((byte) 1, "X2");
                    break;

                case 10:
                    showText((byte) 2, "X4");
                    break;
                case 20:
                    showText((byte) 3, "X8");
                    break;
                case 30:
                    showText((byte) 4, "X16");
                    break;
                case 50:
                    showText((byte) 5, "X32");
                    break;
            }
            if(count>=51)
            {
                c = 32;
            }
            else if(count>=31)
            {
                c = 16;
            }
            else if(count>=21)
            {
                c = 8;
            }
            else if(count>=11)
            {
                c = 4;
            }
            else if(count>=4)
            {
                c = 2;
            }
            return c;
        }

    /**
     * Processes per-frame logic; sleeps instead while paused.
     *
     * @param delta the value passed on to the state logic
     */
    public final void update(int delta) {
        try {
            // While paused the loop sleeps 50 ms per call instead of spinning, and it skips both
            // refresh and state logic.
            if(paused) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                return;
            }
            // Refresh runs before the state logic, so the logic acts on the refreshed renderer
            // state.
            Renderer.refresh();
            this.runState(delta);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


  public static int pendingCommand = -1;
  public static boolean pendingRetry;
  public static boolean restartPending = false;
  public static String errorMessage;
  public static long effectStartTime;
  public static int coins;
  public static int coinsSnapshot;
  public static int currentScore;
  public static int displayedCoins;
  public static int[][][] bestRecords = new int[2][9][3];
  public static byte[] counters = new byte[5];
  public static int scrollVelocity;
  public static int targetScrollVelocity;
  public static int scrollUnit;
  public static boolean finished;
  public static byte exitCode = 0;
  public static byte cursorIndex = 1;
  public static byte savedLevelCursor = 1;
  public static int currentEvent;
  public static int blastTimer;
  public static int blastX;
  public static int blastY;
  public static byte helpPage;
  public static short energy;
  public static byte savedLanguageIndex;
  public static final byte[][] levelLinks = { { 1 }, { 2 }, { 3 }, { 4 },
      { 5 }, { 6 }, { 7 }, { 8 }, new byte[0] };
  public static boolean cameraLocked = false;
  public static boolean finished2 = false;
  public static boolean hidden = false;
  public static int exitTargetX = 401408;
  public static int exitTargetY = 389120;
  public static int exitSpeedX = 9472;
  public static int exitSpeedY = 8192;
  public static short holdCounter;
  public static short holdTarget;
  public static int ropeAnchorX = 614400;
  public static int ropeAnchorVelX;
  public static int anchorHistoryIndex;
  public static int ropeLength = 0;
  public static int maxLength = 100;
  public static int clearance;
  public static int heightTarget;
  public static int barBase = 16;
  public static int hitStreak = 0;
  public static int hitDx;
  public static int hitDy;
  public static int blinkFrames = 0;
  public static int animPhase;
  public static short menuIndex = 0;
  public static short lastMenuItem = 0;
  public static boolean returnToPrev = false;
  public static byte textTopLine = 0;
  public static byte scrollMax = 0;
  public static byte currentLength = 0;
  public static boolean languageFromMenu = false;
  public static boolean leftArrowFlash = false;
  public static boolean movedRight = false;
  public static int mapPanelTargetX;
  public static int inventoryPanelTargetX;
  public static int titlePanelX;
  public static int titlePanelTargetX;
  public static int barTarget;
  public static int scrollPos;
  public static int lineHeight;
  public static byte scrollDirection;
  public static int shownRightLabel;
  public static int shownLeftLabel;
  public static boolean hasFinishedLap;
  public static boolean bossReady;
  public static boolean inputBlocked;
  public static byte collisionCount;
  public static boolean alerted;
  public static int cameraX;
  public static int savedOffsetY;
  public static int eventIndex;
  public static int levelWidthTiles;
  public static int levelHeightTiles;
  private static boolean viewJumped;
  public static Graphics mapGraphics;
  public static byte cellCursor;
  public static byte commandIndex;
  private static byte stepState;
  public static byte endingAnimFrame;

  /**
   * Advances the screen state machine by one frame; newState picks the screen and frameCount2 is
   * the step within it, with many steps returning right away so that later code waits for the next
   * frame.
   */
  private void runState(int newState) {
    // For states 9 and 10 the first call after frameDone is set adds no elapsed time, so the frame
    // that set the flag does not count towards frameTicks.
    if (frameDone && (newState == 9 || newState == 10)) {
      frameDone = false;
    }
    else {
      // frameTicks adds up the renderer's frame deltas, so the waits below (2000, 3000, 5500) are
      // in the renderer's time units and not in frames.
      frameTicks += Renderer.frameTime - Renderer.lastFrameTime;
    }
    switch (newState) {
    default:
      break;
    case 0:
      if (frameCount2 == 0) {
        // The first step shows an image and marks the first 100 entries of frameSlotEnabled for redraw;
        // frameSlotEnabled must hold at least 100 entries.
        splashImage = loadNumberedImage(6);
        ++frameCount2;
        frameTicks = 0L;
        ready = true;

        for (int i = 0; i < 100; ++i) {
          frameSlotEnabled[i] = true;
        }
      }
      else if (frameCount2 == 1) {
        // Loading is spread over two steps so that the first image is on screen before the heavier
        // resource and sprite loads run.
        Resources.load();
        SpriteBank.load();
        SpriteBank.loadFrame(37, SpriteBank.frameSlots[37], false);
        SpriteBank.loadFrame(56, SpriteBank.frameSlots[56], true);
        ++frameCount2;
      }
      else if (frameCount2 == 2 && frameTicks > 2000L) {
        frameCount2 = 3;
        frameTicks = 0L;
        // The old reference is dropped before the next image loads, so the old image can be
        // collected first.
        splashImage = null;
        splashImage = loadNumberedImage(7);
      }
      else if (frameCount2 == 3 && frameTicks > 2000L) {
        // Once a language has been chosen this goes straight to loading with menuMode 0; otherwise
        // it goes to the language picker, state 2.
        if (Resources.languageSelected) {
          Resources.loadStep = 0;
          menuMode = 0;
          enterStage(1, true, 3);
        }
        else {
          enterStage(2, true, -1);
        }

        // Collects garbage between the splash images and the tile sheet load.
        System.gc();
        frameTicks = 0L;
        frameCount2 = 0;
        pageStripImage = loadNumberedImage(3);
        // The tile sheet is one column per language, so the tile width is the sheet width divided
        // by the language count, e.g. 240 / 4 = 60.
        pageWidth = pageStripImage.getWidth() / Resources.languages.length;
        pageHeight = pageStripImage.getHeight();
      }
      break;
    case 1:
      try {
        // menuMode picks which loader runs in the loading state; modes 2, 3 and 4 return right
        // after their loader, and mode 1 goes on to build the tip text and load the game.
        if (menuMode == 0) {
          loadStartupStep();
        }
        else {
          if (menuMode != 1) {
            if (menuMode == 2) {
              loadMenuStep();
            }
            else if (menuMode == 3) {
              loadNewGameStep();
            }
            else if (menuMode == 4) {
              loadEndingStep();
            }

            return;
          }

          // restartPending guards the tip text so it is built once per load; it has to be set
          // before loadGame, which may take several frames.
          if (!restartPending) {
            // The text array is sized for three indices, so randomCount must stay at 2 or 3.
            int randomCount = Resources.random(2, 3);
            short[] randomIndices = new short[]{-1, -1, -1};
            errorMessage = "";
            if (levelNumber == 0 && !practiceMode) {
              errorMessage = Resources.texts[34];
            }
            else {
              // picks randomCount different tips out of nine
              for (int k = 0; k < randomCount; ++k) {
                boolean dup = false;
                int rnd = Resources.random(0, 8);

                for (int idx = 0; idx < 3; ++idx) {
                  if (rnd == randomIndices[idx]) {
                    dup = true;
                    break;
                  }
                }

                if (!dup) {
                  randomIndices[k] = (short) rnd;
                  // Tips are joined with "||" before wrapping, so each tip starts a new paragraph.
                  errorMessage = errorMessage + Resources.texts[91 + rnd] + "||";
                }
                else {
                  --k;
                }
              }

              errorMessage = Resources.wrapText(errorMessage, 166);
              scrollMax = countLines(errorMessage);
              // Every wrapped line is 10 high, and the scroll height never goes below 185; for
              // example 12 lines give 115, which is raised to 185.
              lineHeight = scrollMax * 10 - 5;
              if (lineHeight < 185) {
                lineHeight = 185;
              }

              scrollPos = 0;
              scrollDirection = 0;
            }

            restartPending = true;
          }

          loadGameStep();
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    case 2:
      if (frameCount2 == 0) {
        resetButtons();
        ready = true;
        ++frameCount2;
        cursorX = -1;
        buttonBaseY = -2;
        if (languageFromMenu) {
          cursorX = 8;
        }

        // Remembers the language on entry so that backing out of the expert path can undo
        // browsing.
        savedLanguageIndex = Resources.languageIndex;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(menuLeftMask)) {
          --Resources.languageIndex;
          if (Resources.languageIndex == -1) {
            // Going left from index 0 wraps round to the last language.
            Resources.languageIndex = (byte) (Resources.languages.length - 1 & 255);
          }
        }
        else if (instance.hasEFlags(menuRightMask)) {
          ++Resources.languageIndex;
          // Going right past the last language wraps round to index 0.
          if (Resources.languageIndex == Resources.languages.length) {
            Resources.languageIndex = 0;
          }
        }
        else if (instance.hasEFlags(538968320L)) {
          ++frameCount2;
          frameTicks = 0L;
          buttonBaseY = -1;
          Resources.save();
        }

        // This back path only exists when the picker was opened from the menu, that is in
        // languageFromMenu.
        if (languageFromMenu && instance.hasEFlags(1073741824L)) {
          Resources.languageIndex = savedLanguageIndex;
          enterStage(5, true, -1);
          frameCount2 = 1;
          returnToPrev = true;
          showScreen((short) 34);
          paintReady = false;
          return;
        }
      }
      else {
        // On first run, confirming goes on to the startup load; from the menu it stores progress
        // and reloads the menu with menuMode 3.
        if (!languageFromMenu) {
          Resources.languageSelected = true;
          Resources.loadStep = 0;
          menuMode = 0;
          enterStage(1, true, 3);
          return;
        }

        Resources.languageSelected = true;
        Resources.save();
        returnToPrev = true;
        Resources.loadStep = 0;
        menuMode = 3;
        enterStage(1, true, 5);
      }
      break;
    case 3:
      if (frameCount2 == 0) {
        resetState(newState);
        showScreen((short) 31);
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(538968320L)) {
          // The flag is set before setSound so that both stay in step; music only starts when
          // sound is switched on.
          Resources.soundEnabled = true;
          setMusicEnabled(Resources.soundEnabled);
          ++frameCount2;
          frameTicks = 0L;
          Resources.playSound(0);
          pushScreen((short) -1, true);
        }
        else if (instance.hasEFlags(1073741824L)) {
          Resources.soundEnabled = false;
          setMusicEnabled(Resources.soundEnabled);
          ++frameCount2;
          frameTicks = 0L;
          pushScreen((short) -1, false);
        }

        handleInput();
      }
      else if (frameCount2 == 2) {
        enterStage(4, true, -1);
      }
      break;
    case 4:
      // Any key moves on. The first time, the intro level is loaded as difficulty 4 on level 0,
      // and after that the main menu opens.
      if (instance.hasAnyEFlag()) {
        frameTicks = 0L;
        if (!Resources.introPlayed) {
          difficulty = 4;
          Resources.introPlayed = true;
          levelNumber = 0;
          menuMode = 1;
          Resources.loadStep = 0;
          enterStage(1, true, 9);
        }
        else {
          enterStage(5, true, -1);
        }

        Resources.save();
        ready = true;
      }
      break;
    case 5:
      if (frameCount2 == 0) {
        exitStarted = false;
        resetState(newState);
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        if (!Resources.isMusicPlaying()) {
          Resources.playSound(0);
        }
      }
      else if (frameCount2 == 1) {
        // Main menus 0, 39 and 40 and the game menus 43, 44, 1 and 51 are handled by their
        // selection index in the branches below; every other menuIndex has its own handler here.
        if (menuIndex != 0 && menuIndex != 40 && menuIndex != 39) {
          if (menuIndex != 43 && menuIndex != 44 && menuIndex != 1 && menuIndex != 51) {
            if (menuIndex == 34) {
              handleCommand();
            }
            else if (menuIndex == 41) {
              if (instance.hasEFlags(538968320L)) {
                // Compares references, not contents, so only a label other than the "" literal
                // instance starts a link.
                if (linkLabel != "") {
                  pendingUrl = linkLabel;
                }
              }
              else if (instance.hasEFlags(1073741824L)) {
                pushScreen(lastMenuItem, true);
                Resources.playSound(0);
              }
            }
            else if (menuIndex == 6 && instance.hasEFlags(538968320L)) {
              pushScreen((short) 28, false);
            }
            else if (menuIndex == 28
                && (instance.hasEFlags(538968320L) || instance.hasEFlags(1073741824L))) {
              if (instance.hasEFlags(538968320L)) {
                frameTicks = 0L;
                pushScreen((short) -1, false);
                instance.destroyGame();
              }
              else if (instance.hasEFlags(1073741824L)) {
                pushScreen((short) 0, true);
              }
            }
            else if (menuIndex == 27
                && (instance.hasEFlags(538968320L) || instance.hasEFlags(1073741824L))) {
              if (instance.hasEFlags(538968320L)) {
                Resources.resetCampaign();
                Resources.campaignStarted = true;
                Resources.save();
                ++frameCount2;
                frameTicks = 0L;
                pushScreen((short) -1, false);
              }
              else if (instance.hasEFlags(1073741824L)) {
                // Back returns to whichever game menu fits the progress: counters[0] >= 2 gives 44
                // or 51, otherwise 1 or 43, picked by whether a campaign has started.
                if (counters[0] >= 2) {
                  if (!Resources.campaignStarted) {
                    pushScreen((short) 44, true);
                  }
                  else {
                    pushScreen((short) 51, true);
                  }
                }
                else if (!Resources.campaignStarted) {
                  pushScreen((short) 1, true);
                }
                else {
                  pushScreen((short) 43, true);
                }
              }
            }
            else if (menuIndex == 2) {
              if (instance.hasEFlags(menuLeftMask)) {
                // helpPage cycles through 0 to 5 both ways, and the screen is redrawn after each
                // change.
                --helpPage;
                if (helpPage < 0) {
                  helpPage = 5;
                }

                showScreen((short) 2);
              }
              else if (instance.hasEFlags(menuRightMask)) {
                ++helpPage;
                if (helpPage >= 6) {
                  helpPage = 0;
                }

                showScreen((short) 2);
              }

              updateScrollPosition(20);
            }
            else if (menuIndex == 37) {
              // scrollPos is in 8.8 fixed point, so 340 is about 1.3 pixels a frame.
              if (scrollPos > 0) {
                scrollPos -= 340;
              }
            }
            else if (menuIndex == 53 && instance.hasEFlags(538968320L)) {
              if (!Resources.campaignStarted) {
                pushScreen((short) 44, true);
              }
              else {
                pushScreen((short) 51, true);
              }
            }
            else if (menuIndex == 55 && instance.hasEFlags(538968320L)) {
              // Marks this notice as shown (3) so that it does not come up again before the chosen
              // mode starts.
              counters[0] = 3;
              cursorIndex = 1;
              ++frameCount2;
            }
            else if (menuIndex == 56 && instance.hasEFlags(538968320L)) {
              counters[1] = 3;
              cursorIndex = 1;
              ++frameCount2;
            }
            else if (menuIndex == 57 && instance.hasEFlags(538968320L)) {
              ++frameCount2;
              cursorIndex = 1;
            }
            else if (menuIndex == 58 && instance.hasEFlags(538968320L)) {
              cursorIndex = 1;
              ++frameCount2;
            }
          }
          else {
            // the game menus show fewer entries, so the selection maps onto the full list
            int selHighEnd = commandIndex;
            // Menu 43 has no entry for value 3, so its third entry (2) maps to 4; menu 1 has two
            // entries mapping to 1 and 4; menu 44 hides entry 0, so every index moves up by one.
            if (menuIndex == 43) {
              if (commandIndex == 2) {
                selHighEnd = 4;
              }
            }
            else if (menuIndex == 1) {
              if (commandIndex == 0) {
                selHighEnd = 1;
              }
              else if (commandIndex == 1) {
                selHighEnd = 4;
              }
            }
            else if (menuIndex == 44) {
              ++selHighEnd;
            }

            if (instance.hasEFlags(538968320L)) {
              switch (selHighEnd) {
              // 0 starts a new campaign, 1 continues one, 2 and 3 open the two unlock modes after
              // any notice, and 4 opens the shop state 12.
              case 0:
                difficulty = 2;
                cursorIndex = savedLevelCursor;
                ++frameCount2;
                break;
              case 1:
                difficulty = 2;
                cursorIndex = savedLevelCursor;
                handleBack();
                break;
              case 2:
                difficulty = 0;
                // counters[0] == 2 means the mode has just been unlocked and its notice (55) has
                // not been seen yet.
                if (counters[0] == 2) {
                  showScreen((short) 55);
                }
                else {
                  showScreen((short) 57);
                }
                break;
              case 3:
                difficulty = 1;
                if (counters[1] == 3) {
                  showScreen((short) 58);
                }
                else if (counters[1] == 2) {
                  showScreen((short) 56);
                }
                else {
                  showScreen((short) 53);
                }
                break;
              case 4:
                difficulty = 3;
                ++frameCount2;
                frameTicks = 0L;
                enterStage(12, false, -1);
                pushScreen((short) -1, false);
                break;
              default:
                break;
              }
            }
          }
        }
        else if (instance.hasEFlags(538968320L)) {
          int selHighEnd = commandIndex;
          // Main menu 0 hides the entry at value 1, so every selection from 1 upwards moves up by
          // one.
          if (menuIndex == 0 && selHighEnd >= 1) {
            ++selHighEnd;
          }

          switch (selHighEnd) {
          case 0:
            if (counters[0] >= 2) {
              if (!Resources.campaignStarted) {
                pushScreen((short) 44, false);
              }
              else {
                pushScreen((short) 51, false);
              }
            }
            else if (!Resources.campaignStarted) {
              pushScreen((short) 1, false);
            }
            else {
              pushScreen((short) 43, false);
            }
            break;
          case 1:
            pushScreen((short) 41, false);
            linkLabel = readWapLink();
            break;
          case 2:
            pushScreen((short) 34, false);
            break;
          case 3:
            helpPage = 0;
            pushScreen((short) 2, false);
            break;
          case 4:
            levelNumber = 0;
            menuMode = 1;
            Resources.loadStep = 0;
            difficulty = 4;
            enterStage(1, true, 9);
            pushScreen((short) -1, false);
            break;
          case 5:
            pushScreen((short) 28, false);
            break;
          default:
            break;
          }
        }

        handleInput();
        if (menuIndex == 0 || menuIndex == 39 || menuIndex == 40) {
          // Both key sequences are only checked on the top menus.
          checkKeySequence(cheatSequence[0], cheatSequence[1], cheatSequence[2], cheatSequence[3]);
          checkKeySequence(cheatSequenceAlt[0], cheatSequenceAlt[1], cheatSequenceAlt[2], cheatSequenceAlt[3]);
        }
      }
      else if (frameCount2 == 2) {
        ++frameCount2;
        frameTicks = 0L;
      }
      else if (frameCount2 == 3) {
        // With no campaign started, the campaign goes to the intro screen (19) first instead of
        // the level picker.
        if (!Resources.campaignStarted && difficulty == 2) {
          enterStage(19, false, -1);
        }
        else {
          enterStage(6, false, -1);
        }
      }
      else if (frameCount2 == 4) {
        ++frameCount2;
        frameTicks = 0L;
      }
      break;
    case 6:
    case 7:
    case 12:
      if (frameCount2 == 0) {
        exitStarted = false;
        resetState(newState);
        // State 7 is the results screen, so it leaves the music that is already playing as it is.
        if ((newState == 6 || newState == 12) && !Resources.isMusicPlaying()) {
          Resources.playSound(0);
        }

        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        textTopLine = 0;
        buttonBaseY = 113;
        if (newState == 6) {
          cursorX = 8;
          if (difficulty == 2) {
            // The saved cursor is kept only if that level is still open, that is neither 0 nor 2;
            // otherwise the search starts over.
            if (savedLevelCursor != 0) {
              if (Resources.levelStates[cursorIndex] != 0
                  && Resources.levelStates[cursorIndex] != 2) {
                cursorIndex = savedLevelCursor;
              }
              else {
                savedLevelCursor = 0;
              }
            }

            if (savedLevelCursor == 0) {
              // Looks for the first open level (state 1); if none is found before 8, cursorIndex
              // stays at 8.
              for (cursorIndex = 0; cursorIndex < 8
                  && Resources.levelStates[cursorIndex] != 1; ++cursorIndex) {
              }
            }

            // Level 0 is the intro level, so it is never chosen here.
            if (cursorIndex == 0) {
              cursorIndex = 1;
            }

            scrollMax = countLines(Resources.texts[53 + cursorIndex]);
          }
          else {
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
          }

          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
          return;
        }

        if (newState == 12) {
          cursorX = 8;
          return;
        }

        // The results screen runs its own negative steps: -1 shows rows, -2 waits, -3 shows the
        // second page, and -4 confirms.
        frameCount2 = -1;
        cursorX = -1;
        if (secondaryShots == 0) {
          ++secondaryShots;
        }

        buildResults(0);
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasFFlags(menuUpMask)) {
          // Scrolling stops 7 pixels before the end of the text height, which is turned into 8.8
          // fixed point by the shift.
          if (scrollPos < lineHeight - 7 << 8) {
            scrollPos += 340;
            scrollDirection = 0;
          }
        }
        else if (instance.hasFFlags(menuDownMask)) {
          // 15104 is 59 pixels in 8.8 fixed point, the top limit for scrolling.
          if (scrollPos > 15104) {
            scrollPos -= 340;
            scrollDirection = 1;
          }
          else {
            scrollDirection = 0;
          }
        }
        else if (scrollDirection == 0) {
          if (scrollPos < lineHeight - 7 << 8) {
            scrollPos += 85;
          }
        }
        else if (scrollPos > 15104) {
          scrollPos -= 85;
        }
      }

      if (frameCount2 == -1) {
        // One more result line is shown on each frame until all scrollMax lines are visible.
        if (currentLength < scrollMax) {
          frameTicks = 0L;
          ++currentLength;
        }

        if (currentLength >= scrollMax) {
          frameCount2 = -2;
        }
      }
      else if (frameCount2 == -2) {
        if (instance.hasEFlags(538968320L)) {
          if (difficulty == 0 || difficulty == 1 || difficulty == 2) {
            if (difficulty == 2) {
              // On the first campaign record, both difficulty rows start from this run, so later
              // comparisons have a baseline.
              if (bestRecords[0][levelNumber][0] == 0 && bestRecords[0][levelNumber][1] == 0
                  && bestRecords[0][levelNumber][2] == 0) {
                for (int i = 0; i <= 1; ++i) {
                  bestRecords[i][levelNumber][0] = resultTable[0][1];
                  bestRecords[i][levelNumber][1] = resultTable[1][1];
                  bestRecords[i][levelNumber][2] = resultTable[4][1];
                }
              }

              frameCount2 = -3;
              buildResults(1);
            }
            else {
              restoreFromSave();
              // The first two values count as better when higher, and the third (sampleTable[4])
              // counts as better when lower.
              if (resultTable[0][1] > bestRecords[difficulty][levelNumber][0]) {
                bestRecords[difficulty][levelNumber][0] = resultTable[0][1];
              }

              if (resultTable[1][1] > bestRecords[difficulty][levelNumber][1]) {
                bestRecords[difficulty][levelNumber][1] = resultTable[1][1];
              }

              if (resultTable[4][1] < bestRecords[difficulty][levelNumber][2]) {
                bestRecords[difficulty][levelNumber][2] = resultTable[4][1];
              }

              frameCount2 = -4;
              // Dropping the samples means this branch may run only once per result.
              resultTable = (int[][]) null;
            }
          }
          else {
            frameCount2 = -3;
            buildResults(1);
          }
        }
      }
      else if (frameCount2 == -3) {
        if (currentLength < scrollMax) {
          frameTicks = 0L;
          ++currentLength;
        }

        if (currentLength >= scrollMax) {
          frameCount2 = -4;
        }
      }

      if (frameCount2 == -4) {
        if (instance.hasEFlags(538968320L)) {
          if (newState == 7) {
            frameCount2 = 0;
            frameTicks = 0L;
            // Beating the last level (8) in the campaign unlocks it as done, records the score and
            // plays the ending load (menuMode 4).
            if (levelNumber == 8 && finished) {
              if (difficulty == 2) {
                counters[1] = 2;
                Resources.unlockedLevels[levelNumber] = 1;
                Resources.levelStates[levelNumber] = 1;
                Resources.completionOrder[levelNumber] = (byte) levelNumber;
                recordTopScore(currentScore);
              }

              cursorIndex = 1;
              savedLevelCursor = 1;
              levelNumber = 1;
              Resources.loadStep = 0;
              menuMode = 4;
              enterStage(1, true, 18);
            }
            else {
              Resources.loadStep = 0;
              menuMode = 2;
              enterStage(1, true, 6);
            }

            Resources.save();
          }
          else {
            frameTicks = 0L;
            frameCount2 = -2;
            inventoryPanelTargetX = boxOffLeftX;
          }
        }
      }
      else if (frameCount2 == 1) {
        if (newState == 12) {
          handleInput();
          cursorIndex = 0;
        }
        else if (difficulty != 2) {
          byte[] levelAllowed = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
          if (difficulty == 0) {
            levelAllowed = Resources.unlockedLevels;
          }

          if (instance.hasEFlags(menuLeftMask)) {
            // Skips levels that are not allowed and wraps from 1 to 8; levelAllowed[cursorIndex]
            // must reach 1 somewhere, or this loop never ends.
            do {
              --cursorIndex;
              if (cursorIndex == 0 || cursorIndex == -1) {
                cursorIndex = 8;
              }
            } while (levelAllowed[cursorIndex] != 1);

            textTopLine = 0;
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
            lineHeight = scrollMax * 10 - 5;
            scrollPos = 0;
            scrollDirection = 0;
          }

          if (instance.hasEFlags(menuRightMask)) {
            do {
              ++cursorIndex;
              if (cursorIndex == 9) {
                cursorIndex = 1;
              }
            } while (levelAllowed[cursorIndex] != 1);

            textTopLine = 0;
            buildStatusText();
            scrollMax = countLines(Resources.texts[14]);
            lineHeight = scrollMax * 10 - 5;
            scrollPos = 0;
            scrollDirection = 0;
          }
        }

        // Level select in state 6 confirms with a different key mask from the other states.
        if (instance.hasEFlags(newState != 6 ? 538968320L : 536871168L)) {
          frameTicks = 0L;
          ++frameCount2;
          pushScreen((short) -1, false);
          mapPanelTargetX = boxOffRightX;
          inventoryPanelTargetX = boxOffLeftX;
        }
        else if (instance.hasEFlags(1073741824L)) {
          frameTicks = 0L;
          frameCount2 = 3;
          pushScreen((short) -1, true);
          mapPanelTargetX = boxOffRightX;
          inventoryPanelTargetX = boxOffLeftX;
        }
      }
      else {
        if (frameCount2 == 2) {
          levelNumber = cursorIndex;
          savedLevelCursor = cursorIndex;
          // Levels above 1 go through the shop prompt (17) in the campaign; levels 0 and 1 load
          // straight away after the hold step.
          if (levelNumber > 1) {
            if (difficulty != 1 && difficulty != 0) {
              enterStage(17, false, -1);
            }
            else {
              pushScreen((short) -1, false);
              menuMode = 1;
              Resources.loadStep = 0;
              enterStage(1, true, 9);
            }
          }
          else {
            pushScreen((short) -1, false);
            frameCount2 = 4;
            frameTicks = 0L;
          }
        }
        else if (frameCount2 == 3) {
          Resources.loadStep = 0;
          menuMode = 2;
          enterStage(5, false, -1);
          frameCount2 = 1;
          if (counters[0] >= 2) {
            if (!Resources.campaignStarted) {
              pushScreen((short) 44, true);
            }
            else {
              pushScreen((short) 51, true);
            }
          }
          else if (!Resources.campaignStarted) {
            pushScreen((short) 1, true);
          }
          else {
            pushScreen((short) 43, true);
          }

          ready = true;
        }
        else if (frameCount2 == -5) {
          Resources.loadStep = 0;
          menuMode = 2;
          enterStage(1, true, 6);
        }
        else if (frameCount2 == 4) {
          holdCounter = 0;
          holdTarget = 22;
          ++frameCount2;
          frameTicks = 0L;
        }
        else if (frameCount2 == 5) {
          menuMode = 1;
          Resources.loadStep = 0;
          enterStage(1, true, 9);
        }
      }
      break;
    case 8:
      if (frameCount2 == 0) {
        displayedCoins = coins;
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        cellCursor = -1;
        resetState(newState);
        showScreen((short) 12);
        moveCellCursor(true);
      }
      else if (frameCount2 == 1) {
        // Left and right only move the cell cursor while the focused item's type is 3.
        if (instance.hasEFlags(menuLeftMask) && spriteTable[menuIndex][1] == 3) {
          leftArrowFlash = true;
          shopTickerOffset = 45056;
          moveCellCursor(false);
        }
        else if (instance.hasEFlags(menuRightMask)
            && spriteTable[menuIndex][1] == 3) {
          movedRight = true;
          shopTickerOffset = 45056;
          moveCellCursor(true);
        }

        if (instance.hasEFlags(538968320L)) {
          if (menuIndex == 26) {
            frameCount2 = 3;
            frameTicks = 0L;
            pushScreen((short) -1, false);
            barTarget = panelOffLeftX2;
          }
          else if (menuIndex == 12 && cellCursor != -1) {
            // Buying needs coins of at least the threshold of the chosen cell; otherwise the
            // not-enough screen (30) shows.
            if (coins >= cellThresholds[cellCursor]) {
              ++frameCount2;
              showScreen((short) 29);
            }
            else {
              frameCount2 = 2;
              showScreen((short) 30);
            }
          }
        }
        else if (instance.hasEFlags(1073741824L)) {
          enterStage(17, false, -1);
          returnToPrev = true;
          barTarget = panelOffLeftX2;
        }
      }
      else if (frameCount2 == 2) {
        handleInput();
        // buttonBaseY of -1 stops confirmation while the buttons are hidden.
        if (instance.hasEFlags(538968320L) && buttonBaseY != -1) {
          if (menuIndex == 29) {
            animPhase = cellCursor;
            if (animPhase != -1) {
              coins -= cellThresholds[animPhase];
              coinsSnapshot = coins;
              applyUpgrade(animPhase);
              frameCount2 = 1;
              showScreen((short) 12);
              moveCellCursor(true);
            }
          }
          else if (menuIndex == 30) {
            frameCount2 = 1;
            showScreen((short) 12);
          }
        }

        if (instance.hasEFlags(1073741824L) && cursorX != -1) {
          if (menuIndex != 29 && menuIndex != 30) {
            frameCount2 = 1;
            pushScreen((short) 26, true);
          }
          else {
            frameCount2 = 1;
            showScreen((short) 12);
          }
        }
      }
      else if (frameCount2 == 3) {
        ++frameCount2;
        frameTicks = 0L;
      }
      else if (frameCount2 == 4) {
        frameCount2 = 6;
        frameTicks = 0L;
        holdCounter = 0;
        holdTarget = 22;
        exitStarted = true;
        finished = false;
      }
      else if (frameCount2 == 5) {
        enterStage(6, false, -1);
      }
      else if (frameCount2 == 6) {
        menuMode = 1;
        Resources.loadStep = 0;
        enterStage(1, true, 9);
      }

      // the shown amount counts down towards the real one, one digit place per frame
      if (coins != displayedCoins) {
        // For example, a 12,345 gap drops by 10,000 first and then by 1,000, so larger gaps close
        // in fewer frames. This only counts down, so coins must not go above the shown amount.
        animPhase = displayedCoins - coins;
        if (animPhase >= 100000) {
          displayedCoins -= 100000;
        }
        else if (animPhase >= 10000) {
          displayedCoins -= 10000;
        }
        else if (animPhase >= 1000) {
          displayedCoins -= 1000;
        }
        else if (animPhase >= 100) {
          displayedCoins -= 100;
        }
        else if (animPhase >= 10) {
          displayedCoins -= 10;
        }
        else if (animPhase >= 1) {
          --displayedCoins;
        }
      }
      break;
    case 9:
    case 10:
      if (frameCount2 == 0) {
        resetState(newState);
        buttonBaseY = -1;
        cursorX = -1;
        ++frameCount2;
      }
      else if (frameCount2 == 1) {
        // While paused, the game logic for this frame does not run.
        if (gameplayPaused) {
          return;
        }
        if (levelNumber != 6 || !bossReady) {
          // The scroll speed scrollVelocity moves towards targetScrollVelocity by 128 a frame, and the camera
          // stops while the boss is waiting on level 6.
          cameraY += scrollVelocity;
        }

        // In the tutorial the camera may not pass 600 units per scrollUnit above the saved
        // offset.
        if (levelNumber == 0 && !practiceMode && cameraY <= savedOffsetY - 600 * scrollUnit) {
          cameraY = savedOffsetY - 600 * scrollUnit;
        }

        if (scrollVelocity < targetScrollVelocity) {
          scrollVelocity += 128;
        }
        else if (scrollVelocity > targetScrollVelocity) {
          scrollVelocity -= 128;
        }

        updatePlayer(newState);
        updateEvents();
        Entity.updateAll();
        updateBullets();
        updateShells();
        // The pause menus only open while no exit is running and actionState is neither 0 nor 2.
        if (levelNumber == 0 && instance.hasEFlags(536870912L) && newState != 10 && !exitStarted
            && bannerType != 0 && bannerType != 2) {
          setScreen(practiceMode ? (byte) 33 : (byte) 50);
        }

        if (instance.hasEFlags(1073741824L) && newState != 10 && !exitStarted
            && bannerType != 0 && bannerType != 2) {
          if (difficulty != 0 && difficulty != 1) {
            if (difficulty == 3 || difficulty == 2) {
              setScreen(practiceMode ? (byte) 46 : (byte) 9);
            }
          }
          else {
            setScreen((byte) 49);
          }
        }
      }
      else if (frameCount2 == 2) {
        short item;
        if (menuIndex == 9 || menuIndex == 46 || menuIndex == 49) {
          if (instance.hasEFlags(538968320L)) {
            byte selLowEnd = commandIndex;
            if (menuIndex == 49) {
              if (commandIndex == 2) {
                selLowEnd = 3;
              }
            }
            else if (menuIndex == 46 && commandIndex == 2) {
              selLowEnd = 3;
            }

            switch (selLowEnd) {
            case 0:
              ++frameCount2;
              // Restores the tick count that was saved when the game paused, so timers carry on.
              frameTicks = lastFrameTicks;
              pushScreen((short) -1, false);
              pendingCommand = -1;
              break;
            case 1:
              item = 36;
              pushScreen(item, false);
              break;
            case 2:
              // Menus 46 and 49 have no entry 2, so their third entry maps to 3; the continue
              // option (entry 2) needs a player kind other than 5, 8 or 9 and no earlier use.
              if (!hidden && !finished2 && player.state != 5
                  && player.state != 8 && player.state != 9) {
                pushScreen((short) 48, true);
                tickerOffset = 45056;
              }
              break;
            case 3:
              item = menuIndex == 46 ? (short) 33 : (short) 45;
              pushScreen(item, false);
              break;
            default:
              break;
            }
          }

          checkKeySequence(cheatSequence[0], cheatSequence[1], cheatSequence[2], cheatSequence[3]);
          checkKeySequence(cheatSequenceAlt[0], cheatSequenceAlt[1], cheatSequenceAlt[2], cheatSequenceAlt[3]);
        }
        else if (menuIndex == 45) {
          if (instance.hasEFlags(538968320L)) {
            ++frameCount2;
            frameTicks = 0L;
            pushScreen((short) -1, false);
          }
          else if (instance.hasEFlags(1073741824L)) {
            if (difficulty != 0 && difficulty != 1) {
              if (difficulty == 3 || difficulty == 2) {
                pushScreen(practiceMode ? (short) 46 : (short) 9, true);
              }
            }
            else {
              item = 49;
              pushScreen(item, true);
            }
          }
        }
        else if ((menuIndex == 33 || menuIndex == 50)
            && instance.hasEFlags(538968320L)) {
          ++frameCount2;
          frameTicks = 0L;
          pendingRetry = true;
          pushScreen((short) -1, false);
        }
        else if ((menuIndex == 33 || menuIndex == 50) && instance.hasEFlags(1073741824L)) {
          ++frameCount2;
          frameTicks = 0L;
          pendingRetry = false;
          item = -1;
          pushScreen(item, true);
        }
        else if (menuIndex == 36) {
          handleCommand();
        }
        else if (menuIndex == 37) {
          if (scrollPos > 0) {
            scrollPos -= 340;
          }
        }
        else if (menuIndex == 48) {
          if (instance.hasEFlags(538968320L)) {
            // Continuing costs 20000 coins and clears the run flags, and finished2 stops it from
            // being used twice.
            if (coins >= 20000) {
              coins -= 20000;
              coinsSnapshot = coins;
              pushScreen((short) -1, false);
              gameplayPaused = false;
              frameCount2 = 1;
              bossReady = false;
              alerted = false;
              hasFinishedLap = false;
              inputBlocked = false;
              collisionCount = 0;
              finished2 = true;
              showBanner((short) 1, 0);
            }
            else {
              showScreen((short) 30);
            }
          }
          else if (instance.hasEFlags(1073741824L)) {
            item = 9;
            pushScreen(item, true);
          }
        }
        else if (menuIndex == 30 && instance.hasEFlags(538968320L)) {
          if (practiceMode) {
            item = 46;
          }
          else {
            item = 9;
          }
          pushScreen(item, true);
        }

        handleInput();
      }
      else if (frameCount2 == 3) {
        // Waits until the menu closing animation has finished before acting on the choice.
        if (titlePanelX == titlePanelTargetX) {
          if (lastMenuItem == 45
              || (menuIndex == 33 || menuIndex == 50) && pendingRetry) {
            if (!exitStarted) {
              // Starts the fade: holdCounter counts from 22 down to holdTarget, and the load waits
              // for both the fade and 1200 ticks.
              frameTicks = 500L;
              exitStarted = true;
              gameplayPaused = false;
              holdTarget = 0;
              holdCounter = 22;
              return;
            }

            if (frameTicks > 1200L && holdCounter == holdTarget) {
              menuMode = 2;
              Resources.loadStep = 0;
              frameTicks = 0L;
              if ((menuIndex == 33 || menuIndex == 50) && pendingRetry) {
                if (practiceMode) {
                  enterStage(1, true, 12);
                }
                else {
                  Resources.save();
                  enterStage(1, true, 5);
                  pushScreen((short) 0, false);
                }

                pushScreen((short) -1, true);
              }
              else {
                menuMode = 2;
                Resources.loadStep = 0;
                if (levelNumber == 0) {
                  if (practiceMode) {
                    enterStage(1, true, 12);
                    pushScreen((short) -1, true);
                  }
                  else {
                    enterStage(1, true, 5);
                    pushScreen((short) 0, false);
                  }
                }
                else {
                  enterStage(1, true, 5);
                  pushScreen((short) 0, false);
                }
              }

              // Runs after enterStage, so that the mode state is restored for the menu being
              // loaded.
              restoreModeState();
            }

            return;
          }

          if (pendingCommand == 6) {
            Resources.playSound(pendingCommand);
            pendingCommand = -1;
          }

          frameCount2 = 1;
          gameplayPaused = false;
        }
      }
      else if (frameCount2 == 4) {
        buttonBaseY = 113;
        if (instance.hasEFlags(538968320L)) {
          pushScreen((short) -1, false);
          ++frameCount2;
          frameTicks = 0L;
          boxTargetX = panelOffRightX;
          buttonBaseY = -1;
          if (currentEvent == 74 || currentEvent == 75) {
            gameplayPaused = false;
            setMode((byte) 1);
          }
        }
        else {
          handleInput();
        }
      }
      else if (frameCount2 == 5 && itemPanelX >= panelOffRightX - 5) {
        frameCount2 = 1;
        gameplayPaused = false;
      }

      // State 10 is the end of a level: step 6 asks whether to retry, and otherwise it waits on
      // timers before leaving.
      if (newState == 10) {
        if (frameCount2 == 6) {
          if (instance.hasEFlags(538968320L)) {
            if (menuIndex == 47) {
              exitCode = 4;
            }
            else if (menuIndex == 52) {
              exitCode = 5;
            }
            else {
              exitCode = 2;
            }

            exitStarted = true;
            holdTarget = 0;
            frameCount2 = 7;
            // Starting at 4000 puts the later waits (over 3000 and 3500) almost at their end, so
            // the exit is quick.
            frameTicks = 4000L;
            holdCounter = 22;
            gameplayPaused = false;
            bannerTimer = 0;
            bannerLeftX = -10;
            cameraLocked = false;
            bannerRightX = 128;
            pushScreen((short) -1, false);
            return;
          }

          if (instance.hasEFlags(1073741824L)) {
            exitCode = 3;
            showBanner((short) 2, 0);
            Resources.playSound(7);
            frameCount2 = 1;
            frameTicks = 0L;
            gameplayPaused = false;
            pushScreen((short) -1, false);
            return;
          }
        }
        else if (!gameplayPaused) {
          if (finished2) {
            if (frameTicks > 2000L && !exitStarted) {
              exitStarted = true;
              holdTarget = 0;
              holdCounter = 22;
            }
            else if (frameTicks > 2500L && holdCounter == holdTarget) {
              exitStarted = false;
              hidden = true;
              enterStage(9, false, -1);

              // Slot 0 is the player, so only slots 1 to 33 are cleared.
              for (int i = 1; i < 34; ++i) {
                if (Entity.entities[i].active) {
                  Entity.entities[i].active = false;
                }
              }

              resetTrack();
              frameCount2 = 1;
              frameTicks = 0L;
              player.state = -1;
              player.setAnim((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
              player.posX = 360448;
              player.posY = 1097728;
              player.velX = -8192;
              player.velY = -8192;
              player.accX = 0;
              player.accY = 0;
              energy = 50;
            }

            ready = true;
            return;
          }

          // With sound on, a finish waits for 5500 ticks and the end of the music; otherwise the
          // wait is 3000 ticks before the fade starts.
          if (!exitStarted && (Resources.soundEnabled && finished && frameTicks > 5500L
              && !Resources.isMusicPlaying() || !Resources.soundEnabled && finished && frameTicks > 3000L
              || !finished && frameTicks > 3000L)) {
            exitStarted = true;
            holdTarget = 0;
            holdCounter = 22;
            if (levelNumber == 0 && !practiceMode) {
              exitTargetX = player.posX;
              exitSpeedX = 0;
              exitSpeedY = 8192;
              exitTargetY = 389120;
            }
          }

          // Leaves only after the fade has finished (holdCounter == holdTarget) and the longer
          // wait has passed.
          if ((!finished && frameTicks > 3500L
              || Resources.soundEnabled && finished && frameTicks > 5500L && !Resources.isMusicPlaying()
              || !Resources.soundEnabled && finished && frameTicks > 3500L)
              && holdCounter == holdTarget) {
            blastTimer = 0;
            if (finished) {
              if (difficulty != 0 && difficulty != 1) {
                restoreFromSave();
              }

              // Hits are capped at the gold amount.
              if (primaryHits > primaryShots) {
                primaryHits = primaryShots;
              }

              if (levelNumber != 8 && levelNumber != 0 && difficulty == 2) {
                Resources.levelStates[levelNumber] = 2;
                if (Resources.unlockedLevels[levelNumber] == 0) {
                  Resources.unlockedLevels[levelNumber] = 1;
                }

                // appends the level at the first free place of the completion order
                int emptySlot = 1;
                // Needs a -1 entry at index 1 or later; the index stops one past the free slot,
                // and the decrement below steps back to it.
                while (Resources.completionOrder[emptySlot++] != -1) {
                }

                --emptySlot;
                Resources.completionOrder[emptySlot] = (byte) (levelNumber & 255);
                // Finishing a level opens the levels listed in levelLinks for it, but only those
                // that are still locked (0).
                if (levelLinks[levelNumber].length != 0) {
                  for (int i = 0; i < levelLinks[levelNumber].length; ++i) {
                    animPhase = levelLinks[levelNumber][i];
                    if (Resources.levelStates[animPhase] == 0) {
                      Resources.levelStates[animPhase] = 1;
                    }
                  }
                }

                // the last level opens once all the others are done
                animPhase = 0;
                // Levels 1 up to the next to last must all be 2 before the last one opens.
                for (int i = 1; i < Resources.levelStates.length - 1; ++i) {
                  if (Resources.levelStates[i] != 2) {
                    animPhase = 1;
                  }
                }

                if (animPhase == 0) {
                  Resources.levelStates[Resources.levelStates.length - 1] = 1;
                }

                Resources.save();
              }

              if (practiceMode) {
                menuMode = 2;
                Resources.loadStep = 0;
                enterStage(1, true, 12);
                pushScreen((short) -1, true);
              }
              else if (levelNumber == 0 && !practiceMode) {
                menuMode = 2;
                Resources.loadStep = 0;
                enterStage(1, true, 5);
                pushScreen((short) -1, false);
              }
              else {
                enterStage(7, true, -1);
              }

              // Finishing level 4 in the campaign makes the two unlock modes available once.
              if (difficulty == 2 && levelNumber == 4) {
                if (counters[0] == 0) {
                  counters[0] = 2;
                }

                if (counters[1] == 0) {
                  counters[1] = 1;
                }
              }

              Resources.save();
            }
            else {
              if (exitCode == 2 || exitCode == 4 || exitCode == 5) {
                enterStage(9, false, -1);
                // Puts the camera over the rows near the bottom of the map and centres it across:
                // 24-pixel tiles, a 176 by 220 view, in 20.12 fixed point.
                cameraY = (levelHeightTiles - 4) * 24 - 220 << 12;
                cameraX = levelWidthTiles * 24 - 176 >> 1 << 12;
                eventIndex = 0;
                bossReady = false;
                alerted = false;
                hasFinishedLap = false;
                inputBlocked = false;
                collisionCount = 0;
                blinkFrames = 0;
                viewJumped = false;
                // Resets the clip to the full 216 by 264 map buffer before the view row is
                // redrawn.
                mapGraphics.setClip(0, 0, 216, 264);
                mapGraphics.clipRect(0, 0, 216, 264);
                setViewRow(cameraY >> 12);
                Entity.resetAll();
                initShells();
                initBullets();
                resetHistory();
                resetGame(false);
                enterMode();
                frameCount2 = 0;
                frameTicks = 0L;
                exitStarted = false;
                ready = true;
                return;
              }

              endRun();
              menuMode = 2;
              Resources.loadStep = 0;
              if (difficulty == 2) {
                enterStage(1, true, 5);
              }
              else {
                enterStage(1, true, 6);
              }
            }

            frameTicks = 0L;
            return;
          }
        }
      }

      ready = true;
      return;
    case 17:
      if (frameCount2 == 0) {
        showScreen((short) 42);
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        if (instance.hasEFlags(538968320L)) {
          switch (commandIndex) {
          case 0:
            pushScreen((short) -1, false);
            menuMode = 1;
            Resources.loadStep = 0;
            enterStage(1, true, 9);
            break;
          case 1:
            if (!anyCellReady()) {
              pushScreen((short) -1, false);
              showScreen((short) 30);
              frameCount2 = 2;
            }
            else {
              pushScreen((short) -1, false);
              enterStage(8, false, -1);
            }
            break;
          default:
            break;
          }
        }
        else if (instance.hasEFlags(1073741824L)) {
          enterStage(6, false, -1);
        }

        handleInput();
      }
      else if (frameCount2 == 2) {
        if (instance.hasEFlags(538968320L)) {
          frameCount2 = 0;
          returnToPrev = true;
        }
      }
      break;
    case 18:
      if (frameCount2 == 0) {
        frameTicks = 0L;
        ++frameCount2;
        endingAnimFrame = 0;
        shownLeftLabel = -1;
        shownRightLabel = -1;
        buttonBaseY = -1;
        cursorX = -1;
        stepState = -1;
      }
      else if (frameCount2 == 1) {
        stepState = 0;
        // Element 1 of frame slot 70 sets how many frames the ending animation has; it moves
        // forward only when frameTicks is a multiple of 3.
        int length = ((short[]) SpriteBank.frameSlots[70].elementAt(1)).length;
        if (endingAnimFrame < length) {
          if (frameTicks % 3L == 0L) {
            ++endingAnimFrame;
          }
        }
        else {
          ++frameCount2;
          endingAnimFrame = 0;
          scrollMax = countLines(Resources.texts[68]);
          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
        }
      }
      else if (frameCount2 == 2) {
        stepState = 1;
        // Credits scroll until the text has fully gone past the 220 high view plus a 10 pixel
        // margin.
        if (scrollPos < lineHeight + 220 - 10 << 8) {
          scrollPos += 170;
        }
        else {
          ++frameCount2;
          showBanner((short) 7, 0);
        }
      }
      else if (frameCount2 == 3) {
        stepState = 2;
        // Waits until the slide started before has released cameraLocked.
        if (!cameraLocked) {
          ++frameCount2;
          scrollMax = countLines(Resources.texts[44]);
          lineHeight = scrollMax * 10 - 5;
          scrollPos = 0;
          scrollDirection = 0;
        }
      }
      else if (frameCount2 == 4) {
        stepState = 3;
        if (scrollPos < lineHeight + 220 - 10 << 8) {
          scrollPos += 170;
        }
        else {
          ++frameCount2;
          frameTicks = 0L;
        }
      }
      else if (frameCount2 == 5) {
        stepState = 4;
        if (frameTicks > 1000L) {
          ++frameCount2;
          showBanner((short) 8, 0);
        }
      }
      else if (frameCount2 == 6) {
        stepState = 5;
        if (instance.hasAnyEFlag()) {
          // Puts the camera effect values back to their defaults before going back to the menu.
          bannerTimer = 0;
          bannerLeftX = -10;
          cameraLocked = false;
          bannerRightX = 128;
          frameCount2 = 0;
          frameTicks = 0L;
          Resources.loadStep = 0;
          menuMode = 2;
          if (difficulty == 2) {
            Resources.campaignStarted = false;
          }

          enterStage(1, true, 5);
          pushScreen((short) 0, false);
        }
      }

      ready = true;
      return;
    case 19:
      if (frameCount2 == 0) {
        // Starting a campaign clears the old progress and saves it before the intro text shows.
        Resources.resetCampaign();
        Resources.campaignStarted = true;
        Resources.save();
        buttonBaseY = 113;
        frameTicks = 0L;
        ++frameCount2;
        ready = true;
        return;
      }

      if (frameCount2 == 1) {
        scrollMax = countLines(Resources.texts[73]);
        lineHeight = scrollMax * 10 - 5;
        scrollPos = 0;
        scrollDirection = 0;
        ++frameCount2;
        return;
      }

      if (frameCount2 == 2) {
        if (scrollPos < lineHeight + 220 - 10 - 20 << 8) {
          scrollPos += 170;
        }
        else {
          // The intro text loops back to the top until it is confirmed.
          scrollPos = 0;
        }

        if (instance.hasEFlags(538968320L)) {
          enterStage(6, false, -1);
          return;
        }
      }
      break;
    }
  }


    public static boolean featureEnabled = false;
    public static Image splashImage;
    public static Image pageStripImage;
    public static int pageWidth;
    public static int pageHeight;

    // ---- level banner (slides in from both sides, then shows a caption) ----
    public static short bannerDuration = 50;
    public static short bannerLeftX = -10;
    public static short bannerRightX = 128;
    public static short bannerY = 110;
    public static short bannerTimer = 0;
    public static short bannerType = 0;
    public static boolean exitMoveStarted = false;

    public static int miscCounter;
    public static int miscTimer;
    public static boolean paintReady = true;
    public static boolean debugMode;
    public static boolean rewardPending;
    private static int pageLeft;
    private static int pageTop;

    public static void resetDefaults() {
        savedAmmoA = 5;
        ammoACap = 5;
        savedBombs = 5;
        bombsCap = 5;
        savedAmmo = 5;
        ammoCap = 5;
        lifeCap = 100;
        airTimeBase = 100;
        savedSpecialCount = 1;
        specialsPerMission = 1;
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
                savedAmmoA = 8;
                ammoACap = 8;
                cellFlags[slot] = 0;
                cellFlags[1] = 1;
                return;
            case 1:
                savedAmmoA = 10;
                ammoACap = 10;
                cellFlags[slot] = 0;
                return;
            case 2:
                savedBombs = 8;
                bombsCap = 8;
                cellFlags[slot] = 0;
                cellFlags[3] = 1;
                return;
            case 3:
                savedBombs = 10;
                bombsCap = 10;
                cellFlags[slot] = 0;
                return;
            case 4:
                savedAmmo = 8;
                ammoCap = 8;
                cellFlags[slot] = 0;
                cellFlags[5] = 1;
                return;
            case 5:
                savedAmmo = 10;
                ammoCap = 10;
                cellFlags[slot] = 0;
                return;
            case 6:
                lifeCap = 120;
                cellFlags[slot] = 0;
                cellFlags[7] = 1;
                return;
            case 7:
                lifeCap = 140;
                cellFlags[slot] = 0;
                return;
            case 8:
                airTimeBase = 120;
                cellFlags[slot] = 0;
                cellFlags[9] = 1;
                return;
            case 9:
                airTimeBase = 140;
                cellFlags[slot] = 0;
                return;
            case 10:
                // Both multipliers go from the default 1 set in resetDefaults to 2.
                savedSpecialCount = 2;
                specialsPerMission = 2;
                cellFlags[slot] = 0;
                break;
            default:
                break;
        }
    }

    private static void unloadResources() {
        // Level objects and the player references are dropped before the first gc, so their images
        // can be collected before freeImages and the reload run.
        releaseMap();
        freeShells();
        freeBullets();
        Entity.resetAll();
        checkpoint = null;
        player = null;
        System.gc();
        SpriteBank.updateImageRefs(null, 2);
        // A second collection after freeImages gives back the freed image memory before
        // reloadImages allocates again.
        System.gc();
        SpriteBank.updateImageRefs(null, 3);
    }

    private static void paintScreen(Graphics graphics, int screen) {
        if (!ready) {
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
                drawLoadingScreen(graphics);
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
                    if (!instance.hasFFlags(menuLeftMask)) {
                        graphics.drawLine(arrowX, arrowY, arrowX, arrowY + (arrowSize - 1));
                        graphics.drawLine(arrowX, arrowY, arrowX - arrowSize, pageTop + (pageHeight >> 1));
                        graphics.drawLine(arrowX, arrowY + (arrowSize - 1), arrowX - arrowSize, pageTop + (pageHeight >> 1));
                    }
                    if (!instance.hasFFlags(menuRightMask)) {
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
                        graphics.drawImage(pageStripImage, pageLeft - pageWidth * Resources.languageIndex, pageTop, 20);
                    }
                    Renderer.resetClip(graphics);
                    drawButtons(graphics, -2, languageFromMenu ? 8 : -1);
                    break;
                }
            case 3:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawPanelFrame(graphics, 0, 103, 176, 13);
                    SpriteBank.drawFrame(graphics, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
                    Renderer.drawText(graphics, Resources.texts[35], 88, 105, 2);
                    drawButtons(graphics, buttonBaseY, cursorX);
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
                    SpriteBank.drawFrame(graphics, SpriteBank.frameSlots[2], 88, 110, 0, -1, null, 0);
                    // blinking prompt
                    if ((Renderer.frameCount & 0xf) > 7) {
                        Renderer.drawText(graphics, Resources.texts[126], 88, 196, 2);
                    }
                    break;
                }
            case 5:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                if (menuIndex == 41) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawTitle(graphics);
                    drawButtons(graphics, buttonBaseY, cursorX);
                    break;
                }
                // Scenes 0, 39 and 40 use the main menu; every other scene except 41 draws the
                // background and a panel.
                if (menuIndex != 0 && menuIndex != 39 && menuIndex != 40) {
                    drawLoading(graphics);
                    drawScreen(graphics, screen);
                } else {
                    drawMainMenu(graphics);
                }
                drawButtons(graphics, buttonBaseY, cursorX);
                break;
            case 6:
            case 7:
            case 12:
            case 17:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawLoading(graphics);
                drawScreen(graphics, screen);
                drawButtons(graphics, buttonBaseY, cursorX);
                drawWipe(graphics);
                break;
            case 8:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawLoading(graphics);
                if (menuIndex == 12) {
                    drawShop(graphics);
                } else {
                    drawScreen(graphics, screen);
                }
                drawButtons(graphics, buttonBaseY, cursorX);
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
                    drawShells(graphics, 0);
                    Entity.drawAll(graphics);
                    drawShells(graphics, 1);
                    Entity.drawAllFront(graphics);
                    drawScene(graphics);
                    drawShells(graphics, 2);
                    drawBullets(graphics);
                    Renderer.drawEffects(graphics);
                    drawHud(graphics);
                } catch (Exception e) {
                    System.out.println(" paint throw an exception ");
                }
                if (holdingItem) {
                    drawAimReticle(graphics);
                }
                if (targetLocked) {
                    drawPickupMarker(graphics);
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
                if (gameplayPaused && !exitStarted) {
                    if (levelNumber == 0 && !practiceMode) {
                        if (menuIndex == 50) {
                            drawScreen(graphics, screen);
                            drawButtons(graphics, buttonBaseY, cursorX);
                        }
                        break;
                    }
                    drawScreen(graphics, screen);
                    drawButtons(graphics, buttonBaseY, cursorX);
                    break;
                }
                // The indicator and hint are skipped on screens 10 and 1, during a wipe, and while
                // banner type 0 or 2 is set.
                if (screen != 10 && screen != 1 && !exitStarted && bannerType != 0 && bannerType != 2) {
                    if (levelNumber != 0 || practiceMode) {
                        SpriteBank.drawFrame(graphics, 150, 164, 210);
                    }
                    if (godMode && instance.hasFFlags(8L)) {
                        showBanner((short) 0, 0);
                    }
                    if (levelNumber == 0) {
                        Renderer.drawText(graphics, Resources.texts[132], 0, 210, 0);
                    }
                }
                break;
            case 18:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 220);
                drawResultPanel(graphics);
                drawButtons(graphics, buttonBaseY, cursorX);
                break;
            case 19:
                {
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, 176, 220);
                    SpriteBank.drawFrame(graphics, SpriteBank.frameSlots[4], 88, 110, 0, -1, null, 0);
                    Renderer.setClip(graphics, 0, 5, 176, 195);
                    // creditsScroll carries 8 fractional bits: a value of 2560 lifts the text 10
                    // px from y = 195. The clip keeps the text between y = 5 and y = 200.
                    Renderer.drawText(graphics, Resources.texts[73], 86, 195 - (scrollPos >> 8), 0, scrollMax, 2);
                    Renderer.setClip(graphics, 0, 0, 176, 220);
                    drawButtons(graphics, buttonBaseY, cursorX);
                    break;
                }
            default:
                break;
        }
        if (godMode) {
            graphics.setColor(16711680);
            graphics.drawString("E", 2, 2, 0);
        }
    }

    public static void showBanner(short type, int timer) {
        // An active type-1 banner cannot be replaced by any other banner until it finishes.
        if (bannerType == 1 && cameraLocked) {
            return;
        }
        cameraLocked = true;
        bannerType = type;
        bannerTimer = (short) timer;
        // The first intro banner on level 0 before the tutorial gets duration 0, so it ends on the
        // first counted frame after it starts.
        if (bannerType == 0 && levelNumber == 0 && !practiceMode) {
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
        if (cameraLocked && !gameplayPaused) {
            int textId = 0;
            if (bannerType == 0) {
                textId = 105;
                canAct = false;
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
            if (cameraLocked && bannerTimer == 0) {
                if (bannerLeftX == 20) {
                    // The counted phase starts only when frameCount / 3 % 3 is 2. Until then the
                    // caption flickers in the other two thirds of each 9-frame cycle.
                    if (Renderer.frameCount / 3 % 3 == 2) {
                        bannerTimer++;
                    } else {
                        Renderer.setFont(57);
                        Renderer.drawText(graphics, Resources.texts[textId], 88, bannerY, 2);
                        Renderer.setFont(56);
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
                    SpriteBank.drawFrame(graphics, SpriteBank.frameSlots[58], bannerLeftX, bannerY + 10, 0, -1, null, 0);
                    SpriteBank.drawFrame(graphics, SpriteBank.frameSlots[58], bannerRightX, bannerY + 10, 0, -1, null, 0);
                }
            }
            if (bannerTimer > 0) {
                bannerTimer++;
                Renderer.setFont(57);
                Renderer.drawText(graphics, Resources.texts[textId], 88, bannerY, 2);
                Renderer.setFont(56);
                // Text 125 ignores the timer and stays up exactly as long as bannerHold is set.
                if (bannerTimer > bannerDuration && textId != 125 || textId == 125 && !alerted) {
                    // A type-8 banner returns before the reset, so it stays active and keeps
                    // drawing.
                    if (bannerType == 8) {
                        return;
                    }
                    bannerTimer = 0;
                    bannerLeftX = -10;
                    cameraLocked = false;
                    bannerRightX = 128;
                    if (bannerType == 0) {
                        // The follow-up depends on the level. Level 4 with counters[0] at 0 and
                        // level 8 with counters[1] at 1 start an event instead of finishing. Level
                        // 2 finishes only in easy mode, which also sets the spawn delay to 8.
                        if (levelNumber == 4 && counters[0] == 0) {
                            beginPhase(74);
                            return;
                        }
                        if (levelNumber == 8 && counters[1] == 1) {
                            beginPhase(75);
                            return;
                        }
                        if (levelNumber != 2) {
                            setMode((byte) 1);
                            return;
                        }
                        if (godMode) {
                            setMode((byte) 1);
                            fireCooldown = 8;
                            fireInterval = 8;
                            return;
                        }
                    } else {
                        if (bannerType == 1) {
                            setMode((byte) 2);
                            return;
                        }
                        if (bannerType == 2 && menuIndex != 47 && menuIndex != 52) {
                            // ticksLeft of 1 leaves one tick on the countdown that ticksLeft
                            // holds.
                            frameCount2 = 1;
                            return;
                        }
                        if (bannerType == 4 && rewardPending) {
                            Resources.playSound(5);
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
        if (screen == 10 && !gameplayPaused) {
            // No exit movement happens while the player is in state 6 or 9.
            if (player.state != 6 && player.state != 9) {
                if (bannerType == 0 || bannerType == 2) {
                    int textId = bannerType == 0 ? 105 : 78;
                    if ((Renderer.frameCount & 0xf) > 7) {
                        Renderer.setFont(57);
                        Renderer.drawText(graphics, Resources.texts[textId], 88, 110, 2);
                        Renderer.setFont(56);
                    }
                }
                int[] step = moveToward(exitTargetX, exitTargetY, exitSpeedX, exitSpeedY);
                // Once the first approach lines up on Y, a one-time switch turns the target into a
                // horizontal run towards x = 98 at the current height. exitMoveStarted stops this
                // from running twice.
                if (bannerType == 0 && (levelNumber != 0 || practiceMode) && (step[0] == 0 || Math.abs(exitTargetY - player.posY) <= Math.abs(step[1])) && !exitMoveStarted) {
                    exitMoveStarted = true;
                    exitSpeedX = 9472;
                    exitTargetX = 401408;
                    exitSpeedY = 0;
                    exitTargetY = player.posY;
                    player.state = 3;
                    player.setAnim((short) 9, (short) 9, (short) 17, (byte) 1, (byte) 4, 4);
                }
                if (Math.abs(player.posY - exitTargetY) <= Math.abs(step[0]) && Math.abs(player.posX - exitTargetX) <= Math.abs(step[1])) {
                    // At the target, the intro case starts a jump with upward velocity. The type-1
                    // or tutorial case starts a diagonal launch, and the tutorial case uses a
                    // stronger Y acceleration and drag.
                    if (bannerType == 0 && exitMoveStarted && (levelNumber != 0 || practiceMode)) {
                        player.state = 0;
                        player.setAnim((short) 0, (short) 0, (short) 0, (byte) 1, (byte) 2, 12);
                        player.velY = -12288;
                        player.accY = -20480;
                        player.damping = -1280;
                        return;
                    }
                    if (bannerType == 1 || levelNumber == 0 && !practiceMode) {
                        exitMoveStarted = true;
                        player.state = 10;
                        player.setAnim((short) 217, (short) 217, (short) 221, (byte) 1, (byte) 4, 12);
                        player.velX = 9472;
                        player.accX = 16384;
                        player.targetVelX = 2048;
                        player.velY = -9472;
                        if (levelNumber == 0 && !practiceMode) {
                            player.accY = -17664;
                            player.damping = -4096;
                            return;
                        }
                        player.accY = -13568;
                        player.damping = -1536;
                    }
                }
                return;
            }
            return;
        }
    }

    private static void drawWipe(Graphics graphics) {
        if (!exitStarted) {
            return;
        }
        screenDirty = true;
        Renderer.resetClip(graphics);
        graphics.setColor(-1);
        // When wipeStep is below wipeTarget, eight 22 px columns covering the 176 px width shrink
        // by 1 px per frame until they vanish. The wipe then ends, and pausing freezes it.
        if (holdCounter < holdTarget) {
            if (!gameplayPaused) {
                holdCounter++;
            }
            if (holdCounter >= holdTarget) {
                holdCounter = holdTarget;
            }
            for (int x = 0; x < 176; x += 22) {
                graphics.fillRect(x, 0, holdTarget - holdCounter, 220);
            }
            if (holdCounter == holdTarget) {
                exitStarted = false;
            }
            graphics.setColor(-13619152);
            return;
        }
        // In the reverse case, the columns are 22 - wipeStep wide, so they grow as wipeStep counts
        // down to 0. wipeActive is not cleared on this path.
        if (holdCounter > holdTarget || holdCounter == 0) {
            if (holdCounter > 0 && !gameplayPaused) {
                holdCounter--;
                if (holdCounter <= 0) {
                    holdCounter = 0;
                }
            }
            for (int x = 0; x < 176; x += 22) {
                graphics.fillRect(x, 0, 22 - holdCounter, 220);
            }
        }
    }


    public static int intensity;
    public static boolean autoMove, flying = false, dead = false;
    public static final byte[] routePoints = { 28, 52, 24, 40, 31, 35, 52, 45, 62, 36, 8, 37, 46, 41, 76, 35, 92, 46 };
    public static int meterValue = 0;
    private static int lineX2, lineY2;

    // fixed-point (<< 12) positions of the last 32 rope points
    public static int[] anchorHistoryX = new int[32];
    public static int[] anchorHistoryY = new int[32];
    public static boolean playerCaught = false;
    public static boolean targetLocked;
    public static short recentMissileHits;
    public static int stateArg;
    public static int stateTimer;

    private static void drawRoute(Graphics g, int state) {
        if (state == 6) {
            animPhase = cursorIndex;
        } else {
            animPhase = levelNumber;
        }
        // node state 2 is always marked, state 1 only on screens 6 and 12
        byte[] cpState = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        if (difficulty == 0) {
            cpState = Resources.unlockedLevels;
        } else if (difficulty == 2) {
            cpState = Resources.levelStates;
        }
        if (state == 12) {
            animPhase = 0;
        }
        Renderer.drawBackground(g);
        int bx = mapPanelX;
        g.setColor(0xff808080);
        short[] mapSize = SpriteBank.getFrameSize(SpriteBank.frameSlots[3], 88, 110, 0, 0);
        // DRAW CONNECTIONS
        colsVisible = bx + (routePoints[2] * mapSize[0]) / 100;
        lineY1 = 23 + ((routePoints[3] * mapSize[1]) / 100);
        // routeOrder lists node indices starting from its second entry. -1 ends the path and 0
        // entries are skipped, so segments chain from the previous node to each listed one.
        for (int i = 1; i < Resources.completionOrder.length; i++) {
            if (Resources.completionOrder[i] == -1) {
                break;
            }
            if (Resources.completionOrder[i] == 0) {
                continue;
            }
            lineX2 = bx + (routePoints[Resources.completionOrder[i] << 1] * mapSize[0]) / 100;
            lineY2 = 23 + ((routePoints[(Resources.completionOrder[i] << 1) + 1] * mapSize[1]) / 100);
            g.drawLine(colsVisible, lineY1, lineX2, lineY2);
            colsVisible = lineX2;
            lineY1 = lineY2;
        }
        // The final segment always runs to the current node, animPhase, even if it is not in
        // routeOrder.
        lineX2 = bx + (routePoints[animPhase << 1] * mapSize[0]) / 100;
        lineY2 = 23 + ((routePoints[(animPhase << 1) + 1] * mapSize[1]) / 100);
        g.drawLine(colsVisible, lineY1, lineX2, lineY2);
        // DRAW NODES
        for (int i = 2; i < routePoints.length; i += 2) {
            // The current node blinks: it is skipped on frames 0-7 of every 16-frame cycle.
            if (i >> 1 == animPhase) {
                if ((Renderer.frameCount & 15) <= 7) {
                    continue;
                }
            }
            colsVisible = bx + (routePoints[i] * mapSize[0]) / 100;
            lineY1 = 23 + ((routePoints[i + 1] * mapSize[1]) / 100);
            if (cpState[i >> 1] == 2) {
                g.setColor(0x0000ff00);
            } else if (cpState[i >> 1] == 1) {
                g.setColor(0x00ff0000);
            }
            // State 2 nodes are always drawn. State 1 nodes are drawn only when state is 6 or
            // 12. Other states leave the colour from the previous node and are not drawn.
            if (cpState[i >> 1] == 2 || ((state == 6 || state == 12) && cpState[i >> 1] == 1)) {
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
            if (state == 6) {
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
    private static int getEventPhase(int cpIndex, int ultimateIndex) {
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
     * Returns true when the pickup is accepted. An accepted pickup starts the phase in
     * phaseId, restores the player's life to lifeCap and refills elapsedTime to the full airTimeBase. A
     * rejected pickup whose flag bit was set instead clears that bit and opens text 197 or 199.
     */
    private static boolean acceptPickup(int itemType, int itemSubtype) {
        boolean valid = false;
        int phaseId = 187;
        boolean flagConsumed = false;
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
                if (drillIndex == 1) {
                    if (dead) {
                        dead = false;
                    } else {
                        // The hold on key 9 is consumed whether or not the pickup is taken.
                        // recentMissileHits is reset either way.
                        if (recentMissileHits < 1 || !keyHeld[9]) {
                            valid = true;
                            targetLocked = false;
                            flying = true;
                            if (!Resources.helpOn) {
                                phaseId = 188;
                            }
                            ammoA = 5;
                        }
                        recentMissileHits = 0;
                        keyHeld[9] = false;
                    }
                } else if (drillIndex == 2) {
                    if (!keyHeld[5]) {
                        valid = true;
                        ammo = 5;
                    } else {
                        keyHeld[5] = false;
                    }
                } else if (drillIndex == 3) {
                    if (!keyHeld[7]) {
                        valid = true;
                        bombs = 5;
                    } else {
                        keyHeld[7] = false;
                    }
                } else if (drillIndex == 4) {
                    if (!keyHeld[6]) {
                        valid = true;
                        playerCaught = false;
                    } else {
                        keyHeld[6] = false;
                    }
                } else if (drillIndex == 5) {
                    if (!keyHeld[8]) {
                        valid = true;
                    } else {
                        keyHeld[8] = false;
                    }
                }
                break;
            }
            case 2: {
                if (drillIndex == 0) {
                    if ((eventFlags & 2) == 0) {
                        valid = true;
                    } else {
                        eventFlags &= (~2);
                        flagConsumed = true;
                    }
                } else if (drillIndex == 1) {
                    // With key 4 held after at least one press, phase 203 opens instead of taking
                    // the pickup.
                    if (recentMissileHits >= 1 && keyHeld[4]) {
                        beginPhase(203);
                    } else {
                        valid = true;
                        targetLocked = false;
                        dead = true;
                        flying = true;
                        ammoA = 5;
                    }
                    recentMissileHits = 0;
                    keyHeld[4] = false;
                }
                break;
            }
            case 3: {
                if (drillIndex == 0) {
                    if ((eventFlags & 4) == 0) {
                        valid = true;
                    } else {
                        eventFlags &= (~4);
                        flagConsumed = true;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        if (valid) {
            beginPhase(phaseId);
            player.setLife(lifeCap);
            elapsedTime = airTimeBase << 12;
        } else if (flagConsumed) {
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
        gameplayPaused = true;
        isEntering = true;
        frameCount2 = 4;
        frameTicks = 0L;
        currentEvent = phase;
    }
    public static short eventFlags;

    public static short lifeCap;
    public static short airTimeBase;

    private static void resetHistory() {
        anchorHistoryX = new int[32];
        anchorHistoryY = new int[32];
        ropeState = STATE_NONE;
    }

    /**
     * 589824 is 144 px in fixed point. Every history slot is filled with the anchor so the rope
     * starts collapsed at it.
     */
    private static void resetTrack() {
        ropeAnchorX = 589824;
        ropeAnchorY = 0;
        anchorHistoryIndex = 0;
        eventFlags |= 1;
        for (int i = 0; i < 32; i++) {
            anchorHistoryX[i] = ropeAnchorX;
            anchorHistoryY[i] = ropeAnchorY;
        }
        maxLength = -20;
        ropeLength = -20;
        hitStreak = 0;
        clearance = 0;
        heightTarget = 0;
        ropeState = STATE_ARRIVE;
        // The starting intensity is 2.0 in the same 12-bit fixed point. The release path sets it
        // to -0.5.
        intensity = 8192;
    }

    private static void drawHud(Graphics g) {
        if (!practiceMode) {
            Renderer.drawText(g, Resources.texts[144] + " " + currentScore, 156, 0, 1);
        }
        animPhase = 12;
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[25], 157, animPhase + 2, 10, -1, null, 20);
        // A negative timer is shown as 0.
        Renderer.drawText(g, (livesLeft < 0 ? "0" : ("" + livesLeft)), 164, animPhase - 2, 0);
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
        Renderer.drawText(g, "" + specialCount, 164, animPhase - 2, 0);
        animPhase += 20;

        if (levelNumber == 0 && !practiceMode) {
            Renderer.setFont(57);
            if ((Renderer.frameCount & 31) > 15) {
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
        int notches = (player.hp / 10);
        if (notches == 0 & (Renderer.frameCount & 15) > 7) {
            notches = 1;
        }
        int gaugeWidth = notches * 4;
        // Four 2 px rows, each one pixel narrower than the row above, give the gauge a slanted
        // right edge.
        Renderer.setClip(g, 1, 1, gaugeWidth + 4, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 3, gaugeWidth + 3, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 5, gaugeWidth + 2, 2);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[36], 1, 1, 0, -1, null, 20);
        Renderer.setClip(g, 1, 7, gaugeWidth + 1, 2);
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
        if ((levelNumber == 2 || levelNumber == 5 || levelNumber == 7) && (checkpoint != null && checkpoint.active && checkpoint.hp > 0)) {
            drawBar(g, checkpoint.hp >> 4, 2, 40, 2, 2, 0xffffff00);
        }
        if (messageActive) {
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

            if (levelNumber == 6) {
                // On level 6 two black bands grow from the top and bottom, up to 30 px, and retract
                // once the lap is finished. They stay still while gameplayPaused is set.
                fillBar(g, 0, 0, 0, 176, blinkFrames, 0);
                fillBar(g, 1, 0, 220, 176, blinkFrames, 0);
                if (gameplayPaused) {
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
        int[] steps = new int[slopes.length];
        for (int i = 0; i < value; i++) {
            if (i > 12) {
                for (int j = 0; j < slopes.length; j++) {
                    steps[j] = slopes[j] * ((i - 13) / 2);
                }
                setBarColor(g, 0x006ba28f, steps);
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

    private static void fillBar(Graphics g, int direction, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // direction 0 grows the band down from y; any other value grows it up so it ends at y.
        g.fillRect(x, direction == 0 ? y : y - height, width, height);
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

    private static void drawScene(Graphics g) {
        if (ropeState == STATE_NONE) {
            return;
        }
        if (!gameplayPaused && !autoMove) {
            updateRope();
        }
        // Positions are fixed point with 12 fraction bits. The camera offset screenTransition is
        // subtracted before shifting to pixels.
        int baseX = ropeAnchorX - cameraX;
        baseX >>= 12;
        int topY = ropeAnchorY;
        topY >>= 12;
        animPhase = anchorHistoryIndex;
        // anchorHistoryX and anchorHistoryY are a 32-slot ring buffer indexed by anchorHistoryIndex. In
        // STATE_ARRIVE the previous slot is drawn, wrapping 0 back to 31.
        if (ropeState == STATE_ARRIVE) {
            animPhase--;
            if (animPhase == -1) {
                animPhase = 31;
            }
        }
        int dx = anchorHistoryX[animPhase];
        dx -= cameraX;
        dx >>= 12;
        int heightUp = anchorHistoryY[animPhase];
        heightUp >>= 12;
        heightUp += ropeLength;
        // While autoMove is on, the hook stays frozen at the last position drawn by hand, saved in
        // hookHoldX and hookHoldY.
        if (autoMove) {
            dx = hookHoldX;
            heightUp = hookHoldY;
        } else {
            hookHoldX = dx;
            hookHoldY = heightUp;
        }
        screenX = player.posX;
        screenX -= cameraX;
        // 4096 is one pixel and 106496 is 26 pixels (26 << 12). These are the same offsets added
        // back when the player is pinned to the hook below.
        screenX += 4096;
        screenY = player.posY;
        screenY -= 106496;
        Renderer.resetClip(g);

        boolean hookOnTarget = false;
        if (ropeState != STATE_FINISH && !gameplayPaused) {
            hookOnTarget = hookInGrabZone(dx, heightUp, screenX >> 12, screenY >> 12);
        }
        // the hook flashes green while it is on target
        int color = -1;
        if (hookOnTarget & (Renderer.frameCount & 3) == 0) {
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
        if (hookOnTarget) {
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
        if (hookOnTarget && ((Renderer.frameCount & 3) == 0)) {
            g.setColor(0x00e0e0e0);
        }
        // The clearance rectangle hangs from barBase below the player and grows upward as
        // clearance rises.
        g.drawRect(screenX >> 12, (screenY >> 12) + barBase - clearance, 1, clearance);

        Renderer.resetClip(g);
        SpriteBank.drawFrame(g, 132, ropeAnchorX - cameraX >> 12, ropeAnchorY >> 12);
        player.draw(g, false);
        if (gameplayPaused) {
            return;
        }

        // A streak above 15 means the hook has caught. The player is then pinned to the hook each
        // frame, offset by framesUntilStart and outTimeOffset in pixels, and elapsedTime counts up
        // by one pixel unit (4096) per frame.
        if (hitStreak > 15) {
            int targetX = dx << 12;
            int targetY = heightUp << 12;
            player.posX = targetX + (-hitDx << 12) + cameraX + 4096;
            player.posY = targetY + (-hitDy << 12) + 106496;
            elapsedTime += 4096;
            // Once elapsedTime passes airTimeBase in fixed point, the rope is released. ropeState
            // becomes STATE_FINISH, which also stops checkTouchHit on later frames, and bit 1 of
            // eventFlags, set in resetTrack, is cleared.
            if (elapsedTime > (airTimeBase << 12)) {
                hitStreak = 0;
                maxLength = 0;
                heightTarget = 0;
                ropeState = STATE_FINISH;
                autoMove = false;
                intensity = -2048;
                eventFlags &= (~1);
                // A pending finish switches to mode 2 and returns before startSlide runs.
                if (finished2) {
                    finished2 = false;
                    setMode((byte) 2);
                    return;
                }
                showBanner((short) 0, 0);
            }
        }
    }


    public static byte subState = 0;
    public static long lastFrameTicks;
    public static int[] inventory = new int[5];
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static byte ropeState;
    public static byte STATE_ARRIVE = 0;
    public static byte STATE_HOLD = 1;
    public static byte STATE_FINISH = 3;
    public static byte STATE_NONE = -1;
    public static int driftX;
    public static int ropeAnchorY;
    public static int driftY;
    public static int ropeAnchorVelY;
    public static byte[][] savedCursor = new byte[GameScreen.spriteTable.length][2];
    public static short currentScreen = 0;
    public static boolean isEntering = true;
    public static int flashFrame;
    public static int points;
    public static int shopTickerOffset;
    public static int borderWidth;
    public static int mapPanelX;
    public static int barCurrent;

    private static int colsVisible;
    public static byte cursorMode;
    public static byte menuScroll;

    /**
     * Advances the drifting motion one frame and records the position into 32-entry ring buffers.
     * It does nothing while ropeState equals STATE_NONE, and it sets ropeState back to STATE_NONE
     * once the finish condition is met.
     */
    private static void updateRope() {
        if (ropeState == STATE_NONE) {
            return;
        }
        // Write index anchorHistoryIndex wraps from 31 back to 0, so each buffer always holds the most
        // recent 32 samples.
        anchorHistoryX[anchorHistoryIndex] = ropeAnchorX;
        anchorHistoryY[anchorHistoryIndex] = ropeAnchorY;
        anchorHistoryIndex++;
        if (anchorHistoryIndex == 32) {
            anchorHistoryIndex = 0;
        }
        // clearance moves one unit per frame toward heightTarget, so a large change in the target
        // takes many frames to reach.
        if (clearance < heightTarget) {
            clearance++;
        } else if (clearance > heightTarget) {
            clearance--;
        }
        // Easing step is one-thirty-second of the remaining gap, held between 1 and 3. Example:
        // ropeLength 0 and maxLength 100 give 100 >> 5 = 3. A gap of 20 gives 0, which is raised to 1
        // so the value still moves.
        if (ropeLength < maxLength) {
            animPhase = (maxLength - ropeLength) >> 5;
            if (animPhase > 3) {
                animPhase = 3;
            }
            if (animPhase == 0) {
                animPhase = 1;
            }
            ropeLength += animPhase;
        } else if (ropeLength > maxLength) {
            ropeLength--;
        }
        // Velocity ropeAnchorVelX steps by 64 toward driftX each frame. When it lies within 64 of the
        // target it keeps jumping across it, so it never settles exactly.
        if (ropeAnchorVelX > driftX) {
            ropeAnchorVelX -= 64;
        } else if (ropeAnchorVelX < driftX) {
            ropeAnchorVelX += 64;
        }
        ropeAnchorX += ropeAnchorVelX;
        // Random retargeting happens only off level 0, about 8 frames in 100. On level 0
        // the drift target stays where it is.
        if (Resources.random(0, 100) < 8 && levelNumber != 0) {
            driftX = Resources.random(-12288, 12288);
        }
        // Soft bounds on ropeAnchorX at 393216 and 638976. Past a bound the target is flipped to point
        // back inside, and the velocity is divided by 4 with an arithmetic shift.
        if (ropeAnchorX < 393216 && driftX < 0) {
            driftX = -driftX;
            ropeAnchorVelX >>= 2;
        }
        if (ropeAnchorX > 638976 && driftX > 0) {
            driftX = -driftX;
            ropeAnchorVelX >>= 2;
        }
        if (ropeAnchorVelY > driftY) {
            ropeAnchorVelY -= 48;
        } else if (ropeAnchorVelY < driftY) {
            ropeAnchorVelY += 48;
        }
        ropeAnchorY += ropeAnchorVelY;
        // Every state except STATE_FINISH returns after this block, so the final check below runs
        // only in the finish state.
        if (ropeState != STATE_FINISH) {
            if (ropeState == STATE_ARRIVE) {
                // In STATE_ARRIVE, ropeAnchorY climbs a further 2048 per frame. Once it passes 40960
                // the state switches to STATE_HOLD, and maxLength and heightTarget take new values.
                ropeAnchorY += 2048;
                if (ropeAnchorY > 40960) {
                    maxLength = 96;
                    heightTarget = barBase;
                    ropeState = STATE_HOLD;
                }
            }
            if (Resources.random(0, 100) < 16 && levelNumber != 0) {
                driftY = Resources.random(-4096, 4096);
            }
            // Vertical bounds of 0 to 81920, handled like the horizontal ones. Here the velocity
            // ropeAnchorVelY is only halved.
            if (ropeAnchorY < 0 && driftY < 0) {
                driftY = -driftY;
                ropeAnchorVelY >>= 1;
            }
            if (ropeAnchorY > 81920 && driftY > 0) {
                driftY = -driftY;
                ropeAnchorVelY >>= 1;
            }
            return;
        }
        // Finish completes when ropeLength is below 50 and ropeAnchorY is below -163840. After that,
        // ropeState is STATE_NONE and later calls return at once.
        if (ropeLength < 50 && ropeAnchorY < -163840) {
            ropeState = STATE_NONE;
        }
    }


    /**
     * Returns true while the touch point lies in a narrowing cone above the reference point. The
     * cone is under 12 units tall, 6 units to each side, and the horizontal offset must be less
     * than half the height. hitStreak counts consecutive hits. From 15 onward it is pinned at 16
     * and the cone test is skipped.
     */
    private static boolean hookInGrabZone(int touchX, int touchY, int referenceX, int referenceY) {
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
                    hitDx = touchX - referenceX;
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
            len = spriteTable[menuIndex].length;
            if (instance.hasEFlags(menuUpMask) && spriteTable[menuIndex][1] == 3) {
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
            } else if (instance.hasEFlags(menuDownMask) && spriteTable[menuIndex][1] == 3) {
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
            if (spriteTable[menuIndex][1] == 1) {
                if (instance.hasEFlags(menuUpMask)) {
                    if (textTopLine > 0) {
                        // Type 1 is scrolling text that moves one page of currentLength + 1 lines
                        // at a time and is clamped at 0 at the top.
                        textTopLine -= (currentLength + 1);
                        if (textTopLine < 0) {
                            textTopLine = 0;
                        }
                    }
                } else if (instance.hasEFlags(menuDownMask) && textTopLine + currentLength < scrollMax - 2) {
                    textTopLine += (currentLength + 1);
                }
            }
            if (menuIndex == 5 || menuIndex == 38) {
                updateScrollPosition(4);
            }
            if (instance.hasEFlags(menuLeftMask) || instance.hasEFlags(menuRightMask)) {
                if (menuIndex == 3) {
                    Resources.soundEnabled = !Resources.soundEnabled;
                    if (!Resources.soundEnabled) {
                        Resources.stop();
                    } else if (instance.currentPhase != 9 && instance.currentPhase != 10) {
                        Resources.playSound(0);
                    }
                    setMusicEnabled(Resources.soundEnabled);
                }
                if (menuIndex == 4) {
                    Resources.vibeOn = !Resources.vibeOn;
                    Resources.save();
                    setVibrationEnabled(Resources.vibeOn);
                    if (Resources.vibeOn) {
                        instance.vibrateIfEnabled(500);
                    }
                }
                if (menuIndex == 35) {
                    Resources.helpOn = !Resources.helpOn;
                    Resources.save();
                }
            }
            if (instance.hasEFlags(538968320L)) {
                if (menuIndex == 32) {
                    drillIndex = (short) commandIndex;
                    practiceMode = true;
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
                        nextScreen = (short) (practiceMode ? 46 : 9);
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
        } else if (titlePanelX <= panelOffLeftX && titlePanelTargetX == panelOffLeftX) {
            showScreen(currentScreen);
        } else if (titlePanelTargetX == titlePanelX && titlePanelX == panelX) {
            isEntering = false;
        }
    }


    /**
     * A pending resource state sends the player to screen 27. Otherwise it counts one more
     * frameCount2, clears frameTicks and pushes -1, which showScreen ignores.
     */
    private static void handleBack() {


        if (Resources.campaignStarted) {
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
        if (nextScreenIndex == 0 && hasWapLink) {
            nextScreenIndex = 39;
        }
        lastMenuItem = menuIndex;
        savedCursor[lastMenuItem][0] = commandIndex;
        savedCursor[lastMenuItem][1] = menuScroll;
        returnToPrev = saveCursor;
        currentScreen = nextScreenIndex;
        isEntering = true;
        titlePanelTargetX = panelOffLeftX;
        if (!fast) {
            boxTargetX = panelOffRightX;
        }
        textTopLine = 0;
        // -1 marks the button and focus positions as unset until showScreen fills them in.
        buttonBaseY = -1;
        cursorX = -1;
        shownRightLabel = -1;
        shownLeftLabel = -1;
    }


    /**
     * Applies the screen's data. A screen index of -1 means no screen and changes nothing.
     */
    private static void showScreen(short screenIndex) {
        int height;
        if (screenIndex == -1) {
            return;
        }
        if (screenIndex == 0 && hasWapLink) {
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
        titlePanelTargetX = panelX;
        // Screen types other than 0 and 3 use the short box delay.
        if (spriteTable[menuIndex][1] != 0 && spriteTable[menuIndex][1] != 3) {

            boxTargetX = boxX;
        }
        if (spriteTable[menuIndex][1] == 1) {
            if (menuIndex == 37) {
                scrollMax = (byte) inventory.length;
                height = scrollMax * 17;
            } else if (menuIndex == 2) {
                Resources.texts[80] = Resources.getHelpText(helpPage, (byte) 1);
                showMessage(80);
                height = 83;
            } else if (menuIndex == 5) {
                showMessage(spriteTable[screenIndex][4]);
                height = lineHeight;
            } else if (menuIndex == 38) {
                showMessage(spriteTable[screenIndex][4]);
                height = 83;
            } else {
                scrollMax = countLines(Resources.texts[spriteTable[screenIndex][4]]);

                // Text height is 10 pixels per line. countLines returns the number of separators,
                // and these texts end with "||", so the count is one more than the number of
                // lines. The visible area is capped at 83 below.
                height = (scrollMax - 1) * 10;
            }
            if (height > 83) {
                itemPanelHeight = 83;
            } else {
                itemPanelHeight = height;
            }
        } else if (spriteTable[menuIndex][1] == 2) {
            itemPanelHeight = 13;
        }

        // Number of whole cells that fit in barWidth, minus one. It is used as the page step for
        // text scrolling.
        currentLength = (byte) (((itemPanelHeight / Renderer.getFontHeight()) - 1) & 0xFF);




        shownLeftLabel = buttonBaseY = spriteTable[screenIndex][2];
        shownRightLabel = cursorX = spriteTable[screenIndex][3];




        // Screens 13 to 23 are the shop items, with item index menuIndex - 13. The buy button is
        // hidden when coins are below the item's price in itemThresholds or when colsVisible is -1
        // or 1.
        if (menuIndex >= 13 && menuIndex <= 23) {
            Resources.texts[173] = new String(Resources.texts[spriteTable[menuIndex][0] + 1]);

            animPhase = menuIndex - 13;
            if (colsVisible == -1 || colsVisible == 1 || coins < cellThresholds[animPhase]) {
                buttonBaseY = -1;
            }
        }
        // Cleared after use by the code above, so a newly shown screen always starts unscrolled.
        textTopLine = 0;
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

    private static void drawMainMenu(Graphics g_graphics) {

        Renderer.setClip(g_graphics, 0, 0, 176, 220);
        g_graphics.setColor(11390434);
        g_graphics.fillRect(0, 0, 176, 220);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[43], 88, 110, 0, -1, null, 20);
        drawTiledRow(g_graphics, 44, 42, 71, 94, 9);
        drawTiledRow(g_graphics, 45, 36, 92, 106, 9);
        drawTiledRow(g_graphics, 46, 42, 117, 94, 9);
        // Gives a bobbing offset of 54, 55 or 56 pixels that changes every 7 frames. The two
        // copies of sprite 48 are drawn mirrored around x = 88.
        int animationOffset = (Renderer.frameCount / 7) % 3;
        animationOffset =
                animationOffset + 1 + 53;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48],
                88 - animationOffset, 98, 0, 0, null, 20);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48],
                88 + animationOffset, 98, 0, 1, null, 20);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[47], 88, 192,
                Renderer.frameCount / 7, -1, null, 20);
        drawLeftArrow(g_graphics, 86, 62, 0);
        drawRightArrow(g_graphics, 86, 136, 0);
        // Both counters advance every 7th frame. points runs 100, 200 and so on up to 900, then
        // wraps back to 100.
        if (Renderer.frameCount % 7 == 0) {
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
        Renderer.setClip(g_graphics, 0, 0, 176, 220);
        drawMenuList(g_graphics, 71, 3, 23);
        // Drawing this screen finishes its enter state at once.
        isEntering = false;
    }


    /**
     * Draws a horizontal bar made of a left cap (frame 0), repeated middle tiles (frame 2), one
     * overlapping partial tile and a right cap (frame 1). Example: width 94 and cell 9 give 8
     * middle tiles with a remainder of 4. The partial tile is shifted back 5 pixels so it meets
     * the right cap.
     */
    private static void drawTiledRow(Graphics g_graphics, int slot, int xStart, int y, int width, int cellSize) {
        int tileX;


        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[slot],
                xStart, y, 0, 0, null, 0);


        int middleCount = (width - (cellSize << 1)) / cellSize;
        for (int i = 0; i < middleCount; i++) {
            SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[slot],
                    xStart + cellSize + i * cellSize, y, 2, 0, null, 0);
        }


        int partialWidth = (width - (cellSize << 1)) % cellSize;
        if (partialWidth != 0) {
            tileX = xStart + (1 + middleCount) * cellSize
                    - (cellSize - partialWidth);
            SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[slot],
                    tileX, y, 2, 0, null, 0);
        }


        tileX = xStart + width - cellSize;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[slot],
                tileX, y, 1, 0, null, 0);
    }

    private static void drawShop(Graphics g_graphics) {
        int imgId = 0;


        String itemOwns = "";


        final byte lineSpacing = 12;


        final int firstLineY = 108;
        int lineY = firstLineY;


        String[] sMenuItemPrice = menuLabels();
        maxWidth(sMenuItemPrice);


        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                10, 10, 156, 30, 8099487, 1, 10, 10, false, 3, 5);


        Renderer.setClip(g_graphics, 13, 15, 150, 20);


        g_graphics.setColor(8099487);
        g_graphics.fillRect(13, 15, 150, 20);


        Renderer.setClip(g_graphics, 0, 0, 176, 220);
        Renderer.drawText(g_graphics, Resources.texts[146],
                88, 20, 2);


        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                40, 40, 96, 110, 67895, 1, 10, 10, true, 5, 7);


        Renderer.setClip(g_graphics, 0, 0, 176, 220);


        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[66], 88, 75, 0, -1, null, 3);


        Renderer.setClip(g_graphics, 0, 0, 176, 220);
        SpriteBank.drawPanel(g_graphics, SpriteBank.frameSlots[53],
                40, 100, 96, 50, 67895, 1, 10, 10, true, 5, 7);


        Renderer.drawText(g_graphics, Resources.texts[16] + " " + coins + " $",
                88, firstLineY, 2);
        lineY += lineSpacing;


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
                        firstLineY + lineSpacing, 0);
            }
            if (imgId > 0) {
                SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[25], 88
                        - (itemOwns.equals("") ? 0 : 8), 124, imgId, -1, null, 0);
            }
            lineY += lineSpacing;
        }


        if (cellCursor != -1) {
            Renderer
                    .drawText(
                            g_graphics,
                            Resources.texts[128]
                                    + " "
                                    + cellThresholds[cellCursor]
                                    + " $",
                            88, lineY, 2);
        }


        drawTiledRow(g_graphics, 51, 10, 150, 156, 6);


        int animationOffset = (Renderer.frameCount / 7) % 3;
        animationOffset = animationOffset + 1 + 70;
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48], 88
                - animationOffset, 155, 0, 0, null, 0);
        SpriteBank.drawFrame(g_graphics, SpriteBank.frameSlots[48], 88
                + animationOffset, 155, 0, 1, null, 0);


        // An item the player can afford has its label flash, shown 8 frames out of every 16. An
        // item the player can't afford shows the label all the time.
        if (cellCursor != -1 && (coins < cellThresholds[cellCursor]
                || coins >= cellThresholds[cellCursor]
                && (Renderer.frameCount & 15) > 7)) {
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
            shopTickerOffset -= 256;
            if (shopTickerOffset < -nWidth << 8) {
                shopTickerOffset = 176 << 8;
            }
            Renderer.setClip(g_graphics, 0 + 8, 170, 176 - 16, 30);
            Renderer.drawText(g_graphics, Resources.texts[cellCursor + 160],
                    shopTickerOffset >> 8, 170 + 10, 0);
            Renderer.setClip(g_graphics, 0, 0, 176, 220);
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
        titlePanelX = titlePanelTargetX = panelOffLeftX;
        itemPanelX = boxTargetX = panelOffRightX;
        barTarget = panelOffLeftX2;
        barCurrent = panelOffLeftX2;
        // A mapPanelX of 8 is kept as it is. Any other value is reset along with mapPanelTargetX.
        if (mapPanelX != 8) {
            mapPanelX = boxOffRightX;
            mapPanelTargetX = boxOffRightX;
        }
        inventoryPanelTargetX = boxOffLeftX;
        inventoryPanelX = boxOffLeftX;
        resetButtons();


        titlePanelTargetX = panelX;


        if (typeLoading == 8) {
            cursorMode = 5;
            barTarget = 0;
        } else if (typeLoading == 6 || typeLoading == 7 || typeLoading == 12) {
            inventoryPanelTargetX = 0;
            mapPanelTargetX = 8;
        }

        currentLength = 0;

        scrollMax = 0;
        textTopLine = 0;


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


    public static int stageTimer = 0;
    public static boolean hasKey;
    public static short bonusCount;
    public static boolean showEP = false;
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
    public static int shakeX;
    public static int frameDelay;
    public static boolean hasShield = false;
    public static boolean invincible = false;
    public static int screenX;
    public static int heroX;
    public static int screenY;
    public static int warpTimer = 0;
    public static int targetTileX = 0;
    public static int targetTileY = 0;
    public static boolean needsRepaint = true;
    public static int tickerOffset;
    public static int inventoryPanelX;
    public static int itemPanelX;
    public static int itemPanelHeight;
    public static int cheatStep;
    public static boolean godMode;
    public static boolean showDebugInfo;
    public static Entity checkpoint;
    public static Entity grabbedSprite;
    public static Entity hazard;
    public static short fireCooldown;
    public static short fireInterval;
    public static boolean heroPlaced;
    public static boolean heroHidden;
    public static boolean levelEnded;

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
        if (barCurrent < barTarget || barCurrent > barTarget) {
            barCurrent = barTarget;
        }
        if (inventoryPanelX < inventoryPanelTargetX || inventoryPanelX > inventoryPanelTargetX) {
            inventoryPanelX = inventoryPanelTargetX;
        }
        if (itemPanelX < boxTargetX || itemPanelX > boxTargetX) {
            itemPanelX = boxTargetX;
        }
        if (mapPanelX < mapPanelTargetX || mapPanelX > mapPanelTargetX) {
            mapPanelX = mapPanelTargetX;
        }

        // State 6 shows the scrolled text panel with arrows. The text is drawn only once the panel
        // sits at its target.
        if (state == 6) {

            drawPanelFrame(g, mapPanelX, 23, 160, 84);

            SpriteBank.drawFrame(g, SpriteBank.frameSlots[3], mapPanelX, 23, 0, 0, null, 20);

            SpriteBank.drawPanel(g, SpriteBank.frameSlots[1], inventoryPanelX, inventoryPanelY - 2, 176, 76, 67895, 1, 26, 26, false, 5,
                    5);

            SpriteBank.drawFrame(g, SpriteBank.frameSlots[1], inventoryPanelX + 7, inventoryPanelY + 6, 0, 0, null, 20);

            //arrows
            if (scrollPos > 15104) {
                drawLeftArrow(g, (inventoryPanelX + 112) - 3, inventoryPanelY - 2, 1);
            }
            // Shows the down arrow while the scroll stays short of textScrollLimit minus 7 lines.
            // For example, a limit of 20 gives a threshold of 13 << 8 = 3328.
            if (scrollPos < (lineHeight - 7) << 8) {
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
                    Renderer.drawText(g, Resources.texts[14], (inventoryPanelX - 2) + 112, inventoryPanelY + 72 - 7 - (scrollPos >> 8), 0,
                            scrollMax, 2);
                } else {
                    // This relies on 53 + cursorIndex staying within Resources.strings.
                    // cursorIndex starts at 1.
                    Renderer.drawText(g, Resources.texts[53 + cursorIndex], inventoryPanelX + 112, inventoryPanelY + 72 - 7 - (scrollPos >> 8), 0,
                            scrollMax, 2);
                }

                Renderer.resetClip(g);
                drawRoute(g, state);
            }
            return;
        } else if (state == 12) {
            // Column 1 of a stageData row holds a type code. Type 3 rows are drawn as a menu
            // panel.
            if (spriteTable[menuIndex][1] == 3) {
                drawMenu(g, -1, 72, 4, selectedColor);
            }
            return;
        } else if (state == 7) {
            drawStats(g);
            return;
        }

        if (spriteTable[menuIndex][1] == 3) {
            // Both branches make the same call, so the row length has no effect on what is drawn.
            if (spriteTable[menuIndex].length - 4 > 4) {
                drawMenu(g, -1, 72, 4, selectedColor);
            } else {
                drawMenu(g, -1, 72, 4, selectedColor);
            }
        } else if (spriteTable[menuIndex][0] != -1) {

            //first col (title)
            byte chars = countLines(Resources.texts[spriteTable[menuIndex][0]]);
            drawPanelFrame(g, titlePanelX, 180 - chars * 10, panelWidth, (chars + 1) * 10);

            if (titlePanelX == titlePanelTargetX) {
                // Menu 48 scrolls its title and appends the coin count. The whole string moves
                // left by one pixel per frame.
                if (menuIndex == 48) {
                    // scrolling ticker title
                    String milestoneTitle
                            = Resources.texts[spriteTable[menuIndex][0]] + " [" + Resources.texts[16] + coins + " $" + "]";
                    int titleWidth
                            = Renderer.textWidth(milestoneTitle);
                    // 256 is one pixel in the 8-bit fixed-point offset.
                    tickerOffset -= 256;
                    // Once the text has fully left on the left side, it wraps back to x = 176,
                    // since 45056 is 176 << 8, which is the screen width.
                    if (tickerOffset < -(titleWidth << 8)) {
                        tickerOffset = 45056;
                    }
                    Renderer.setClip(g, titlePanelX, 180 - chars * 10, panelWidth, (chars + 1) * 10);
                    // This rebuilds the same string as milestoneTitle. If one of them changes, the
                    // other must change too, or the wrap width will no longer match.
                    Renderer.drawText(g, Resources.texts[spriteTable[menuIndex][0]] + " [" + Resources.texts[16] + coins + " $" + "]",
                            tickerOffset >> 8, 180, 0);
                    // This restores the full-screen clip of 176 by 220 used everywhere in this
                    // class.
                    Renderer.setClip(g, 0, 0, 176, 220);
                } else if (chars > 1) {
                    Renderer.drawText(g, Resources.texts[spriteTable[menuIndex][0]], titlePanelX + (panelWidth >> 1),
                            180 - ((chars - 1) * 10),
                            0, chars, 2);
                } else {
                    // Type 3 titles are wrapped in braces. The centre point is half the title
                    // panel width.
                    Renderer.drawText(g, ((spriteTable[menuIndex][1] == 3) ? "{ " : "") + Resources.texts[spriteTable[menuIndex][0]] + ((spriteTable[menuIndex][1] == 3) ? " }" : ""), titlePanelX + (panelWidth >> 1),
                            180, 2);
                }
            }
        }

        //second col (items)
        drawPanelFrame(g, itemPanelX, itemPanelY - 3, itemPanelWidth, itemPanelHeight + 2);

        // Item content is drawn only after the panel has reached its target. A panel that is still
        // moving shows just its frame.
        if (itemPanelX == boxTargetX) {
            // For type 1 rows, menus 37, 2, 5 and 38 get special layouts. Other type 1 rows show a
            // paged text range.
            if (spriteTable[menuIndex][1] == 1) {
                if (menuIndex == 37) {
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[64], 88, itemPanelY + (itemPanelHeight >> 1) - 2, 0, -1, null, 20);
                    // This clears string 83 on every frame that menu 37 is drawn.
                    Resources.texts[83] = "";

                    Renderer.setClip(g, itemPanelX, itemPanelY - 3, itemPanelWidth, itemPanelHeight + 2);
                    // Each inventory slot gets one row, numbered from 1. Counts are drawn as
                    // absolute values, so negative entries show as positive.
                    for (int row = 1; row < inventory.length + 1; ++row) {
                        Renderer.drawText(g, row + "", itemPanelX + 5,
                                itemPanelY + 2 + (row - 1) * (Renderer.getFontHeight() + 7) - (scrollPos >> 8),
                                0);
                        Renderer.drawText(g, Math.abs(inventory[row - 1]) + "", itemPanelX + itemPanelWidth - 5,
                                itemPanelY + 2 + (row - 1) * (Renderer.getFontHeight() + 7) - (scrollPos >> 8),
                                1);
                    }
                    Renderer.setClip(g, 0, 0, 176, 220);
                    if (textTopLine > 0) {
                        drawLeftArrow(g, itemPanelX + (itemPanelWidth >> 1), itemPanelY - Renderer.getFontHeight() + 2, 1);
                    }
                    // This check uses textTopLine, not textScroll, even though the rows above are
                    // offset by textScroll.
                    if (textTopLine + currentLength + 1 < scrollMax - 2) {
                        drawRightArrow(g, itemPanelX + (itemPanelWidth >> 1), (itemPanelY + itemPanelHeight) - 5, 1);
                    }
                } else if (menuIndex == 2) {
                    // The arrow gap pulses by 1 to 3 pixels, changing every 7 frames.
                    int arrowOffset
                            = 1 + (((Renderer.frameCount / 7) % 3)) + itemPanelWidth / 2;
                    // The same frame is drawn twice, with the transform argument 0 on the left and
                    // 1 on the right, around the screen centre x = 88.
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 - arrowOffset, itemPanelY + itemPanelHeight - 15, 0, 0, null, 0);
                    SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 + arrowOffset, itemPanelY + itemPanelHeight - 15, 0, 1, null, 0);

                    Renderer.drawText(g, Resources.getHelpText(helpPage, (byte) 0),
                            88,
                            itemPanelY + itemPanelHeight - 14, 2);
                    // Menu 2 uses an up-arrow threshold based on the panel height, minus 18
                    // pixels, instead of a fixed value.
                    if (scrollPos > (itemPanelHeight - 18) << 8) {
                        drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                    }
                    if (scrollPos < lineHeight << 8) {
                        drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                    }
                    Renderer.setClip(g, 0, itemPanelY + 2, 176, itemPanelHeight - 17);
                    Renderer.drawText(g, Resources.texts[80],
                            86,
                            itemPanelY + itemPanelHeight - (scrollPos >> 8) - 18, 0, scrollMax, 2);
                    Renderer.setClip(g, 0, 0, 176, 220);
                } else {
                    // Menus 5 and 38 scroll smoothly by pixels. Other rows page by whole lines
                    // between textTopLine and textTopLine + currentLength.
                    if (menuIndex == 5
                            || menuIndex == 38) {
                        if (scrollPos > (itemPanelHeight - (4))
                                << 8) {
                            drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                        }
                        if (scrollPos < lineHeight << 8) {
                            drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                        }
                        Renderer.setClip(g, 0, itemPanelY, 176, itemPanelHeight - 7);
                        Renderer.drawText(g, Resources.texts[spriteTable[menuIndex][4]],
                                86,
                                itemPanelY + itemPanelHeight - (scrollPos >> 8) - 2, 0, scrollMax, 2);
                        Renderer.setClip(g, 0, 0, 176, 220);
                    } else {
                        // Only lines textTopLine to textTopLine + currentLength of the text in
                        // column 4 are drawn.
                        Renderer.drawText(g, Resources.texts[spriteTable[menuIndex][4]], itemPanelX + (itemPanelWidth >> 1), itemPanelY, textTopLine, textTopLine + currentLength, 2);

                        if (textTopLine > 0) {
                            drawLeftArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, itemPanelY - Renderer.getFontHeight() + 2, 1);
                        }
                        if (textTopLine + currentLength < scrollMax - 2) {
                            drawRightArrow(g, (itemPanelX + (itemPanelWidth >> 1)) - 3, (itemPanelY + itemPanelHeight) - 5, 1);
                        }
                    }
                }
            } else if (menuIndex == 3 || menuIndex == 4
                    || menuIndex == 35) {

                int arrowOffset
                        = 1 + (((Renderer.frameCount / 7) % 3)) + itemPanelWidth / 2;
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 - arrowOffset, itemPanelY + 1, 0, 0, null, 0);
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[48], 88 + arrowOffset, itemPanelY + 1, 0, 1, null, 0);

                if (menuIndex == 3) {
                    // String 119 is shown when the setting is off, and 120 when it is on.
                    Renderer.drawText(g, Resources.texts[119 + ((!Resources.soundEnabled) ? 0 : 1)],
                            itemPanelX + (itemPanelWidth >> 1),
                            itemPanelY + 2, 2);
                } else if (menuIndex == 4) {
                    Renderer.drawText(g, Resources.texts[119 + ((!Resources.vibeOn) ? 0 : 1)],
                            itemPanelX + (itemPanelWidth >> 1),
                            itemPanelY + 2, 2);
                } else if (menuIndex == 35) {
                    Renderer.drawText(g, ((Resources.helpOn ? Resources.texts[174] : Resources.texts[6])),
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
        shownLeftLabel = -1;
        shownRightLabel = -1;
        buttonBaseY = 114 - 1;
        cursorX = -1;
    }

    /**
     * Passing -1 for a button keeps the label it had before. A left label of -2 draws a literal
     * "OK" instead of a string from the table.
     */
    private static void drawButtons(Graphics g, int button1, int button2) {
        final int h = Renderer.getFontHeight() + 8;

        if (button1 != -1) {
            shownLeftLabel = button1;
        }
        if (button2 != -1) {
            shownRightLabel = button2;
        }

        // The soft keys sit at the bottom edge of the 220-pixel screen, one pixel above it. They
        // shift outward by borderWidth.
        final int   x = -borderWidth, y = 220 - h - 1;
        // left soft key
        if (shownLeftLabel != -1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[37], 0, y, 0, -1, null, 0);
        }
        // Any negative label other than -2 still draws the key frame, but with no text.
        if (shownLeftLabel >= 0) {
            Renderer.drawText(g, Resources.texts[shownLeftLabel], (x + 52) >> 1,
                    y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        } else if (shownLeftLabel == -2) {
            Renderer.drawText(g, "OK", (x + 52) >> 1, y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        }

        // right soft key
        final int b = 124 + borderWidth;
        // The right key always reads from Resources.strings, so a label of -2 here would index out
        // of range.
        if (shownRightLabel != -1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[37], b, y, 1, -1, null, 0);
            Renderer.drawText(g, Resources.texts[shownRightLabel], b + 26, y + (h >> 1) - (Renderer.getFontHeight() >> 1) + 2, 2);
        }
    }

    /**
     * This is guarded by switchingScreen, so repeated calls before resetGame clears the flag are
     * ignored. Only the first request takes effect.
     */
    public static void setScreen(byte screen) {
        if (!gameplayPaused) {
            gameplayPaused = true;
            showScreen((short) screen);

            // Both currentScreen and menuIndex take the new screen, and needsRepaint forces a
            // redraw.
            currentScreen = menuIndex = screen;

            needsRepaint = true;
            frameCount2 = 2;

            // Only start modes 0 and 6 are queued as pendingCommand. The -1 test is redundant
            // given the equality checks.
            if (Resources.currentSound != -1 && (Resources.currentSound == 0
                    || Resources.currentSound == 6)) {

                pendingCommand = Resources.currentSound;
            }
            Resources.stop();
        }
    }

    /**
     * Advances through a four-key sequence; completing it toggles the debug
     * info flag or god mode, depending on the last key.
     */
    private static void checkKeySequence(long firstKey, long secondKey, long thirdKey, long lastKey) {
        // Key 8 restarts the sequence from the beginning whenever it is pressed.
        if (instance.hasEFlags(8L)) {
            cheatStep = 0;
        }
        // A wrong key leaves cheatStep unchanged, so only the expected key advances the sequence.
        // Steps do not time out.
        switch (cheatStep) {
            case 0:
                if (instance.hasEFlags(firstKey)) {
                    cheatStep = 1;
                    return;
                }
                break;
            case 1:
                if (instance.hasEFlags(secondKey)) {
                    cheatStep = 2;
                    return;
                }
                break;
            case 2:
                if (instance.hasEFlags(thirdKey)) {
                    cheatStep = 3;
                    return;
                }
                break;
            case 3:
                if (instance.hasEFlags(lastKey)) {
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
        Renderer.frameCount = 0;
        // 12 << 10 = 12288.
        moveSpeed = 12 << 10;
        checkpoint = null;
        ropeAnchorVelY = 0;
        invincible = false;
        shakeX = 0;
        exitMoveStarted = false;
        cameraLocked = false;
        heroHidden = false;
        heroPlaced = false;
        hasShield = false;
        hasKey = false;
        finished2 = false;
        hidden = false;
        dashing = false;
        bannerType = -1;
        eventFlags &= ~1;
        eventFlags &= ~2;
        eventFlags &= ~4;

        bonusCount = 0;
        messageActive = false;
        messageTimer = 0;

        // The player is template 0 itself, not a copy, so these changes persist in
        // Entity.templates.
        player = Entity.entities[0];

        player.flags |= 0x400;
        player.active = true;
        player.solid = true;
        player.velX = 0;
        // Positions use 12 fractional bits. (11 << 12) * 8 is 88 tiles, which is x = 360448, added
        // to levelOffsetX.
        player.posX = cameraX + (11 << 12) * 8;
        // 1097728 is 268 << 12.
        player.posY = 1097728;

        player.hp = 100;

        player.setBounds(-8, -16, 8, 16);

        player.state = -1;
        // 4 << 12 is 4 units in 12-bit fixed point.
        player.clipLeft = -(4 << 12);
        player.clipTop = -(4 << 12);

        energy = 50;
        showEP = false;

        primaryHits = 0;

        collisionCount = 0;
        inputBlocked = false;
        companions[0] = null;
        companions[1] = null;
        hazard = null;
        grabbedSprite = null;

        primaryShots = 0;
        secondaryShots = 0;
        secondaryHits = 0;
        bonusTimer = 0;
        if (resetViews) {
            // Runs before initSpawns, so the saved cursor state comes from the previous run.
            initRunStats();
        }

        fireCooldown = 0;
        facing = 0;
        recentMissileHits = 0;
        comboWindow = 0;
        comboIndex = 0;
        bossReady = false;
        levelEnded = false;
        hasFinishedLap = false;
        warpTimer = 0;
        stageTimer = 0;

        initSpawns();
        holdingItem = false;
        gameplayPaused = false;
        canAct = true;

        if (practiceMode) {
            // A run counts as perfect only when drillIndex is 0 at reset.
            allowHit = drillIndex == 0;
            for (int i = 0; i < keyHeld.length; i++) {
                keyHeld[i] = false;
            }
        }
        finished = false;

        // 1 << 13 is 2 units in 12-bit fixed point.
        targetScrollVelocity = -(1 << 13);
        scrollVelocity = -(1 << 13);

        scrollUnit = (1 << 13);
        fireInterval = 13;

        // Outside level 0, four entities of type 29 are spawned symmetrically. 98304 is 24 << 12
        // and 196608 is 48 << 12.
        if (levelNumber != 0) {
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
        if (targetTileY > 90 && !heroPlaced && (eventFlags & 1) != 0) {
            if ((screenY >> 12) - targetTileY < 7 && Math.abs((heroX >> 12) - targetTileX) < 7) {
                heroPlaced = true;
                // The net x offset is +1 tile, since -(1 << 12) + (2 << 12) = 4096.
                player.posX = cameraX + (((targetTileX) << 12) - (1 << 12)) + (2 << 12);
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
        // In demo play (level 0 without player control), scrollPos distance from scrollStart in
        // scrollUnit steps selects which virtual key to hold. Exact-equality branches release
        // keys, so they only fire when scrollPos lands exactly on that multiple.
        if (levelNumber == 0 && !practiceMode) {
            // With scrollUnit at 1 << 13, step 33 corresponds to scrollStart - 270336.
            if (cameraY <= savedOffsetY - 33 * scrollUnit && cameraY >= savedOffsetY - (50 * scrollUnit)) {
                forcedActions[3] = true;
            } else if (cameraY <= savedOffsetY - 51 * scrollUnit && cameraY >  savedOffsetY - 80 * scrollUnit) {
                forcedActions[0] = true;
            } else if (cameraY == savedOffsetY - 80 * scrollUnit) {
                forcedActions[0] = false;
            } else if (cameraY <= savedOffsetY - 81 * scrollUnit && cameraY > savedOffsetY - (118 * scrollUnit)) {
                forcedActions[1] = true;
            } else if (cameraY == savedOffsetY - 118 * scrollUnit) {
                forcedActions[1] = false;
            } else if (cameraY <= savedOffsetY - 119 * scrollUnit && cameraY > savedOffsetY - (145 * scrollUnit)) {
                forcedActions[0] = true;

            } else if (cameraY == savedOffsetY - 145 * scrollUnit) {
                forcedActions[0] = false;
            } else if (cameraY <= savedOffsetY - 146 * scrollUnit && cameraY > savedOffsetY - (179 * scrollUnit)) {
                forcedActions[1] = true;
            } else if (cameraY == savedOffsetY - 179 * scrollUnit) {
                forcedActions[1] = false;
            } else if (cameraY <= savedOffsetY - 180 * scrollUnit && cameraY > savedOffsetY - 194 * scrollUnit) {
                forcedActions[0] = true;
            } else if (cameraY == savedOffsetY - 194 * scrollUnit) {

                forcedActions[0] = false;
            } else if (cameraY <= savedOffsetY - 195 * scrollUnit && cameraY >= savedOffsetY - 213 * scrollUnit) {
                forcedActions[2] = true;
            } else if (cameraY <= savedOffsetY - 223 * scrollUnit && cameraY >= savedOffsetY - 241 * scrollUnit) {
                forcedActions[3] = true;
            } else if (cameraY <= savedOffsetY - 242 * scrollUnit && cameraY > savedOffsetY - 260 * scrollUnit) {
                forcedActions[2] = true;
            } else if (cameraY == savedOffsetY - 260 * scrollUnit) {
                // Key 7 is pressed here and never released in this method.
                forcedActions[7] = true;
            } else if (cameraY <= savedOffsetY - 282 * scrollUnit && cameraY > savedOffsetY - 299 * scrollUnit) {
                forcedActions[1] = true;
            } else if (cameraY == savedOffsetY - 299 * scrollUnit) {
                forcedActions[1] = false;
            } else if (cameraY <= savedOffsetY - 301 * scrollUnit && cameraY > savedOffsetY - 320 * scrollUnit) {
                forcedActions[3] = true;
            } else if (cameraY == savedOffsetY - 330 * scrollUnit) {
                // Key 10 is indexed here, so virtualKeys must have at least 11 entries.
                forcedActions[10] = true;
            } else if (cameraY <= savedOffsetY - 350 * scrollUnit && cameraY > savedOffsetY - 360 * scrollUnit) {
                forcedActions[2] = true;
            } else if (cameraY == savedOffsetY - 360 * scrollUnit) {
                forcedActions[2] = false;
            } else if (cameraY <= savedOffsetY - 365 * scrollUnit && cameraY > savedOffsetY - 375 * scrollUnit) {
                forcedActions[3] = true;
            } else if (cameraY == savedOffsetY - 375 * scrollUnit) {
                forcedActions[3] = false;
            } else if (cameraY <= savedOffsetY - 378 * scrollUnit && cameraY > savedOffsetY - 403 * scrollUnit) {
                forcedActions[0] = true;
            } else if (cameraY == savedOffsetY - 403 * scrollUnit) {
                forcedActions[0] = false;
            } else if (cameraY <= savedOffsetY - 404 * scrollUnit && cameraY > savedOffsetY - 423 * scrollUnit) {
                forcedActions[2] = true;
            } else if (cameraY <= savedOffsetY - 424 * scrollUnit && cameraY > savedOffsetY - 444 * scrollUnit) {
                forcedActions[0] = true;
            } else if (cameraY == savedOffsetY - 444 * scrollUnit) {
                forcedActions[0] = false;
            } else if (cameraY <= savedOffsetY - 446 * scrollUnit && cameraY > savedOffsetY - 468 * scrollUnit) {
                forcedActions[1] = true;
            } else if (cameraY == savedOffsetY - 468 * scrollUnit) {
                forcedActions[1] = false;
                forcedActions[6] = true;
                comboWindow = 3;

            } else if (cameraY <= savedOffsetY - 544 * scrollUnit && cameraY > savedOffsetY - 561 * scrollUnit) {
                forcedActions[2] = true;
            } else if (cameraY <= savedOffsetY - 561 * scrollUnit && cameraY > savedOffsetY - 575 * scrollUnit) {
                forcedActions[1] = true;

            } else if (cameraY == savedOffsetY - (575 * scrollUnit)) {
                forcedActions[1] = false;

            }
        } else if (levelNumber == 6 && bossReady && !hidden) {
            moveToward(401408, 655360, 8192, 8192);
        }
    }


    public static boolean holdingItem;
    public static boolean aimOnTarget;
    public static boolean canAct;
    public static boolean timedEffectActive;
    public static int animFrame2;
    public static int invulnerableTicks = 0;
    public static boolean allowHit;
    public static boolean effectEnded;
    public static short ammoA;
    public static short ammo;
    public static short bombCount;
    public static short bombs;
    public static boolean bonusActive = false;
    public static short comboWindow;
    public static int descentDrift;
    public static byte pickupMultiplier = 1;
    public static short ammoACap;
    public static short ammoCap;
    public static short bombsCap;
    public static byte gunLevel;
    public static byte hitTimer;
    public static int elapsedTime;
    public static int animTarget;
    public static boolean hurt;
    public static byte specialCount;
    public static byte specialsUsed;
    public static byte livesLeft;
    public static boolean dashing;
    public static boolean landed;
    public static int fallSpeed;
    public static int levelWidth;

    /**
     * Runs one player update: input, pickups, damage, clamping, state machine, auto-fire and combo
     * detection, in that order. A command of 10 skips countdowns, clamps and most input, but state
     * 6 still runs its vertical handling.
     */
    private static void updatePlayer(int command) {
        if (gameplayPaused) {
            return;
        }
        // Input stays blocked on level 0 unless practice mode is on, on level 6 once the boss is ready,
        // and while hidden. Forced actions still run while blocked.
        if (levelNumber == 0 && !practiceMode || levelNumber == 6 && bossReady || hidden) {
            inputBlocked = true;
        } else {
            inputBlocked = false;
        }

        if (dashing) {
            if (Renderer.frameCount % 2 == 0) {
                animFrame2++;
            }
            if (animFrame2 >= SpriteBank.getPartCount(SpriteBank.frameSlots[78])) {
                animFrame2 = 0;
            }
        }
        updateTriggers();
        // A running bomb blast grows every 16 frames and damages every entity inside it.
        if (blastTimer > 1) {
            blastTimer++;
            // blastTimer starts at 1 when a bomb is thrown and only counts while above 1. At 3 the
            // player is forced into the same rising state-4 move as the queued up combo.
            if (blastTimer == 3) {
                player.state = 4;
                player.setAnim((short) 18, (short) 18, (short) 33, (byte) 1, (byte) 4, 12);
                player.velY = -8192;
                player.accY = -3 << 12;
                player.damping = -1024;
            }
            int blastLevel;
            // The blast level is (blastTimer >> 4) + 1, so it steps up every 16 frames. It runs from 1
            // to 5, and at blastTimer == 80 the level would be 6, which resets blastTimer to 0 and ends
            // the blast.
            if ((blastLevel = (blastTimer >> 4) + 1) > 5) {
                blastTimer = 0;
            } else {
                // The half-width is level * 24 in 12-bit fixed point. Level 1 gives 24 << 12 =
                // 98304 and level 5 gives 120 << 12.
                int range = blastLevel * 24 << 12;
                // Damage is dealt only when blastTimer is a multiple of 16, once per level, not every
                // frame.
                if ((blastTimer & 0xF) == 0) {
                    // Only slots 1 through 33 are tested. Slot 0 is never hit by the blast.
                    for (int index = 1; index < 34; index++) {
                        if (Entity.overlaps(32, 0, blastX - range, blastY - range, blastX + range, blastY + range, Entity.entities[index])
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
            if (Renderer.frameCount % 2 == 0 && player.state != 5) {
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
            player.addHealth(-bonusMultiplier);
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
            if (levelNumber != 0 && Entity.entities[1].state == 100) {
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
                        // The gain scales with pickupMultiplier and is capped at bombsCap. ammoA and
                        // ammo below follow the same pattern with their own caps.
                        bombs += pickupMultiplier * gemValue;
                        if (bombs > bombsCap) {
                            bombs = bombsCap;
                        }
                        break;
                    case 50:
                    case 44:
                        // This heals up to lifeCap: either the gap to lifeCap, or a flat 10% of
                        // lifeCap. For example, lifeCap 200 heals 20 unless less than 20 is missing.
                        if (player.hp + lifeCap / 10 > lifeCap) {
                            player.addHealth(lifeCap - player.hp);
                        } else {
                            player.addHealth(lifeCap * 10 / 100);
                        }
                        Resources.playSound(2);
                        break;
                    case 45:
                        Resources.playSound(8);
                        if (gunLevel < 9) {
                            gunLevel++;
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
                        ammoA += pickupMultiplier * starValue;
                        if (ammoA > ammoACap) {
                            ammoA = ammoACap;
                        }
                        break;
                    case 48:
                        Resources.playSound(2);
                        ammo += pickupMultiplier * coinValue;
                        if (ammo > ammoCap) {
                            ammo = ammoCap;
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
        if (comboWindow > 0) {
            comboWindow--;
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
                if (comboWindow > 0 && (eventFlags & 1) == 0) {
                    if (!inputBlocked
                        && instance.hasEFlags(playRightMask)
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
                        eventFlags |= 2;
                        break;
                    }
                    if (!inputBlocked
                        && instance.hasEFlags(playLeftMask)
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
                        eventFlags |= 2;
                        break;
                    }
                    if (!inputBlocked
                        && instance.hasEFlags(playDownMask)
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
                        eventFlags |= 4;
                        break;
                    }
                }

                // The bomb key starts the blast sequence above by setting blastTimer to 1, and throws
                // an entity that rises and slows through damping. For example, velY -3 << 12 gives
                // damping of 192.
                if (!inputBlocked
                    && instance.hasEFlags(2097152L)
                    && bombCount > 0
                    && (eventFlags & 1) == 0)
                {
                    bombCount--;
                    blastTimer = 1;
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
                if (!inputBlocked && instance.hasFFlags(playLeftMask)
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
                    player.velX = -moveSpeed;
                    player.targetVelX = -moveSpeed;
                    keyHeld[2] = true;
                } else if (!inputBlocked && instance.hasFFlags(playRightMask)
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
                    player.velX = moveSpeed;
                    player.targetVelX = moveSpeed;
                    keyHeld[3] = true;
                } else if (!inputBlocked
                           && instance.hasEFlags(1024L)
                           && ammoA > 0
                           && (eventFlags & 1) == 0
                           && canAct
                           || forcedActions[7])
                {
                    timedEffectActive = false;
                    effectEnded = true;
                    // With sound effects off, this key grabs a nearby sprite instead of firing.
                    // targetLocked then enables the second fire key below.
                    if (!Resources.helpOn) {
                        if (forcedActions[7]) {
                            forcedActions[7] = false;
                        }
                        grabbedSprite = player.grab();
                        targetLocked = grabbedSprite != null;
                    } else {
                        if (forcedActions[7]) {
                            forcedActions[7] = false;
                        }
                        ammoA--;
                        keyHeld[9] = true;
                        Entity.spawn((short) 38, player.posX, player.posY);
                    }
                } else if (!inputBlocked
                           && targetLocked
                           && instance.hasEFlags(8388608L)
                           && ammoA > 0
                           && (eventFlags & 1) == 0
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
                           && (eventFlags & 1) == 0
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
                           && specialCount > 0 && canAct)
                {
                    specialCount--;
                    specialsUsed++;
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
                if ((eventFlags & 1) == 0) {
                    if (!holdingItem) {
                        if (ammo > 0
                            && (!inputBlocked && instance.hasFFlags(33554432L)
                                    && canAct
                                || forcedActions[9])
                            && levelNumber != 1
                            && levelNumber != 4)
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
                        aimOnTarget = false;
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
                            aimOnTarget = true;
                        }
                    }
                } else {
                    holdingItem = false;
                }
                break;
            case 1:
                // Releasing the key, or a command of 10, returns to idle. The small opposite drift
                // brakes the slide. Positive acceleration is cut so it cannot carry on.
                if ((!instance.hasFFlags(playLeftMask) || command == 10)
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
                if ((!instance.hasFFlags(playRightMask) || command == 10)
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
                        elapsedTime -= comboLimit << 12;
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
                        if ((levelNumber != 8 || command != 10) && !hurt) {
                            elapsedTime -= comboStep << 12;
                        }
                        eventTimestamps[1] = System.currentTimeMillis();
                        // On level 8 with command 10, the jump restarts at frame 33 instead of
                        // ending, so it loops. The timer cost is skipped in that case.
                        if (levelNumber == 8 && command == 10) {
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
                comboWindow = 0;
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
                        spawnEffectAt(6,
                             player.posX + Resources.random(-24, 24),
                             player.posY + Resources.random(-24, 24));
                    }
                }
                break;

            case 6:
                // Descending onto the checkpoint platform; steer until landed.
                holdingItem = false;
                // dist is the height above the platform surface (62 units over the checkpoint) in
                // 12-unit steps, plus 1, clamped to 0..5. It picks one of frames 168..173 and
                // scales steering.
                int dist = (player.posY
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
                    player.posY -= scrollVelocity;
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
                            showBanner((short) 0, 0);
                            frameTicks = 0L;
                            fallSpeed = 0;
                        }
                        player.accX = 0;
                        player.targetVelX = 0;
                        player.velX = 0;
                    }
                } else {
                    if (!inputBlocked && instance.hasFFlags(playRightMask)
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
                    } else if (!inputBlocked && instance.hasFFlags(playLeftMask)
                               || forcedActions[0])
                    {
                        if (forcedActions[0]) {
                            forcedActions[0] = false;
                        }
                        player.velX = -56 * (1 << 8) / (6 - dist);
                        player.accX = player.velX >> 2;
                        player.targetVelX = player.velX >> 3;
                    } else {
                        // With no input, the player drifts by descentDrift, which eases 1/8 of the
                        // way toward animPhase each frame.
                        player.posX -= descentDrift * 2;
                        animPhase = 32 * (1 << 8) / (6 - dist);
                        if (descentDrift < animPhase || descentDrift > animPhase) {
                            descentDrift += animPhase - descentDrift >> 3;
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
                if (Renderer.frameCount % 2 == 0) {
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
                    livesLeft--;
                    // livesLeft counts remaining lives down. Below -1 the game is over. At -1
                    // the stage ends, and the screen depends on difficulty. On level 6 after
                    // landing, it exits. Otherwise the player respawns.
                    if (livesLeft < -1) {
                        exitCode = 6;
                        enterStage(10, false, -1);
                        showBanner((short) 2, 0);
                        Resources.playSound(7);
                        targetScrollVelocity = 0;
                        scrollVelocity = 0;
                        livesLeft = 0;
                    } else if (livesLeft < 0) {
                        enterStage(10, false, -1);
                        if (difficulty == 2) {
                            setScreen((byte) 52);
                        } else {
                            setScreen((byte) 47);
                            exitCode = 4;
                            livesLeft = 0;
                        }
                        frameCount2 = 6;
                        targetScrollVelocity = 0;
                        scrollVelocity = 0;
                    } else if (levelNumber == 6 && landed) {
                        enterStage(10, false, -1);
                        setScreen((byte) 47);
                        exitCode = 4;
                        frameCount2 = 6;
                        targetScrollVelocity = 0;
                        scrollVelocity = 0;
                    } else {
                        retryCount++;
                        hitTimer = 96;
                        player.setLife((short) lifeCap);
                        player.setAnim((short) 0,
                                       (short) 0,
                                       (short) 0,
                                       (byte) 1,
                                       (byte) 1,
                                       12);
                        holdingItem = false;
                        elapsedTime = airTimeBase << 12;
                        player.state = -1;
                        player.velY = -3 << 12;
                        player.accY = -3 << 12;
                        energy = 10;
                        // Respawn enters from below near the camera and rises in state -1. It has
                        // 96 frames of invulnerability, copied from hitTimer, and the air timer is
                        // refilled.
                        player.posX = cameraX + (88 << 12);
                        player.posY = 268 << 12;
                        viewJumped = false;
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
                    if (!inputBlocked && instance.hasFFlags(playUpMask)
                        || forcedActions[2])
                    {
                        if (forcedActions[2]) {
                            forcedActions[2] = false;
                        }
                        player.accY = -moveSpeed;
                        if (player.accY < player.velY) {
                            player.damping = -moveSpeed;
                        } else {
                            player.damping = moveSpeed;
                        }
                        keyHeld[0] = true;
                    } else if (player.accY < 0) {
                        player.accY = 0;
                        player.damping = 10 << 8;
                    }
                    if (!inputBlocked && instance.hasFFlags(playDownMask)
                        || forcedActions[3])
                    {
                        if (forcedActions[3]) {
                            forcedActions[3] = false;
                        }
                        player.accY = moveSpeed;
                        player.damping = moveSpeed;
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
                && ropeState == STATE_NONE)
            {
                // fireCooldown counts down frames between shots and reloads from fireInterval. It fires straight
                // up from 14 units above the player. In practice mode it fires only when hits are
                // allowed.
                if (fireCooldown == 0) {
                    fireCooldown = fireInterval;
                    if (!practiceMode || allowHit) {
                        fireBullet((byte) 1,
                                   player.posX + 0,
                                   player.posY - (14 << 12),
                                   0,
                                   7 << 12,
                                   (short) 64);
                    }
                } else {
                    fireCooldown--;
                }
            }
        }

        // A direction press opens a 16-frame combo window, read by the combo checks on later
        // frames. It needs more than 5 units of timer, no active blast, and a checkpoint that is
        // not type 27. The keys map to comboIndex 1, 2 or 3.
        if (!inputBlocked
            && instance.hasEFlags(GameScreen.comboKeysMask)
            && elapsedTime > 5 << 12
            && blastTimer == 0
            && (checkpoint == null || checkpoint.type != 27))
        {
            comboWindow = 16;
            if (!instance.hasEFlags(131072L)
                && !instance.hasEFlags(GameScreen.leftActionMask))
            {
                if (!instance.hasEFlags(524288L)
                    && !instance
                            .hasEFlags(GameScreen.rightMask))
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


    public static short screenState = 0;
    public static long endTime;
    public static int scrollLimit = 389120;
    public static int minScrollSpeed = 8192;
    public static int scrollRange = 614400;
    public static int areaLeft;
    public static int areaTop;
    public static int areaRight;
    public static int areaBottom;
    public static int animFrame;
    public static long alertTime;
    private static int lineY1;

    public static void spawnEffectAt(int type, int posX, int posY) {
        spawnEffect(type, posX, posY, 0);
    }

    public static void spawnEffect(int type, int posX, int posY, int angle) {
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
                addShell((byte) 0, Entity.entities[posX].posX, Entity.entities[posX].posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 3: {
                addShell((byte) 1, Entity.entities[posX].posX, Entity.entities[posX].posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 4: {
                int idx = addShell((byte) 4, posX, posY, Resources.polarX(angle, 12288), Resources.polarY(angle, 12288), (byte) Resources.random(1, 3));
                // Raises the timer above the delay so this shell waits 5..14 extra ticks before it
                // appears, as addShell set timer == delay.
                shellTimer[idx] += Resources.random(5, 15);
                break;
            }
            case 5: {
                addShell((byte) 5, posX, posY, Resources.polarX(angle, 8192), Resources.polarY(angle, 8192), (byte) 0);
                break;
            }
            // Spawns one burst at the point, then six shells in random directions (angles 0..255).
            case 6: {
                spawnEffectAt(0, posX, posY);
                spawnEffect(15, posX, posY, Resources.random(0, 255));
                spawnEffect(14, posX, posY, Resources.random(0, 255));
                spawnEffect(16, posX, posY, Resources.random(0, 255));
                spawnEffect(15, posX, posY, Resources.random(0, 255));
                spawnEffect(14, posX, posY, Resources.random(0, 255));
                spawnEffect(16, posX, posY, Resources.random(0, 255));
                break;
            }
            case 7: {
                spawnEffectAt(0, posX, posY);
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
                addShell((byte) 7, posX, posY, Resources.polarX(angle, 12288), Resources.polarY(angle, 12288), (byte) Resources.random(1, 3));
                break;
            }
            case 10: {
                addShell((byte) 8, posX, posY, Resources.polarX(angle, 12288), Resources.polarY(angle, 12288), (byte) Resources.random(1, 3));
                break;
            }
            case 11: {
                addShell((byte) 9, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 12: {
                addShell((byte) 9, Entity.entities[posX].posX, Entity.entities[posX].posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 13: {
                addShell((byte) 6, posX, posY, 0, 0, (byte) Resources.random(1, 3));
                break;
            }
            case 14: {
                addShell((byte) 7, posX, posY, Resources.polarX(angle, 4096), Resources.polarY(angle, 4096), (byte) Resources.random(1, 3));
                break;
            }
            case 15: {
                // Same random delayed start as type 4, but shorter: 2..5 ticks.
                int idx = addShell((byte) 4, posX, posY, Resources.polarX(angle, 2048), Resources.polarY(angle, 2048), (byte) Resources.random(0, 2));
                shellTimer[idx] += Resources.random(2, 6);
                break;
            }
            case 16: {
                addShell((byte) 5, posX, posY, Resources.polarX(angle, 2048), Resources.polarY(angle, 2048), (byte) 0);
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
        bulletX = bulletY = bulletVelX = bulletVelY = null;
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

    public static int findBulletNear(Entity ent, byte typeMask) {
        // These statics are only scratch storage for the entity position during this call.
        colsVisible = ent.posX;
        lineY1 = ent.posY;
        int ret;
        if (ent == player) {
            // The player is first tested against a tall, narrow box (±5 px wide, ±16 px high),
            // then against a wide, shallow box (±12 px, -4..+6 px).
            if ((ret =  findBullet(colsVisible - 20480, lineY1 - 65536, colsVisible + 20480, lineY1 + 65536, typeMask)) == -1) {
                return findBullet(colsVisible - 49152, lineY1 - 16384, colsVisible + 49152, lineY1 + 24576, typeMask);
            }
            return ret;
        } else {
            // Non-player entities use their own bounds, which are offsets from their position.
            return findBullet(colsVisible + ent.boundLeft, lineY1 + ent.boundTop, colsVisible + ent.boundRight, lineY1 + ent.boundBottom, typeMask);
        }
    }

    public static int findBullet(int leftX, int topY, int rightX, int bottomY, byte typeMask) {
        for (int i = 0; i < 32; i++) {
            // The hit window extends 1/3 of angleTable[gunLevel] (in pixels) behind the bullet and
            // 1/4 ahead. Only those two edge points are tested against the box, not the span
            // between them.
            int x1 = bulletX[i] - (levelLengths[gunLevel] << 12) / 3;
            int x2 = bulletX[i] + (levelLengths[gunLevel] << 12) / 4;
            int yOff = 20480;
            if (typeMask == 4) {  // type 4 is tested at its exact point
                x1 = x2 = bulletX[i];
                yOff = 0;
            }
            if (bulletLife[i] != 0 && ((x1 >= leftX && x1 <= rightX) || (x2 <= rightX && x2 >= leftX
                )) && bulletY[i] - yOff >= topY && bulletY[i] - yOff <= bottomY) {
                // A typeMask of -1 matches any bullet. Otherwise typeMask is used as a bit mask against
                // bulletType.
                if (typeMask == -1 || (bulletType[i] & typeMask) != 0) {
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
        if (type == 1 && player.state == 4 && player.animFrame > 21 && player.animFrame < 29) {
            velY = -velY;
        }
        for (int i = 0; i < 32; i++) {
            if (bulletLife[i] == 0) {
                // Lifetime is doubled, so a lifetime of 10 keeps the bullet alive for 20 updates.
                bulletLife[i] = (short) (lifetime << 1);
                bulletType[i] = type;
                if (type == 1) {
                    ++primaryShots;
                }
                bulletX[i] = originX;
                bulletY[i] = originY;
                bulletVelX[i] = velX;
                bulletVelY[i] = velY;
                bulletDelay[i] = 0;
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
                            SpriteBank.drawFrame(g, SpriteBank.frameSlots[42], bulletX[i] - cameraX >> 12, bulletY[i] >> 12, gunLevel, -1, null, 20);
                        } else {
                            SpriteBank.drawFrame(g, animFrame, 0, bulletX[i] - cameraX >> 12, bulletY[i] >> 12, null);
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
        shellX = shellY = shellVelX = shellVelY = null;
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
                    // Untargeted shells shift by scrollVelocity every tick to stay in step with
                    // scrolling. Targeted shells are positioned relative to their entity and skip
                    // this shift.
                    shellY[i] -= scrollVelocity;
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
        return addShell(type, ent.posX, ent.posY, velX, velY, timer, -1);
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
        int shade, opaqueAlpha;
        opaqueAlpha = 0xFF000000;
        // Triangle wave for a pulsing shade. frameCount × 16 wraps at 512 and the upper half is
        // folded back. Example: frameCount 20 gives 320, which folds to 191, so the shade runs
        // 0..255..0.
        shade = Renderer.frameCount << 4 & 0x1ff;
        if (shade > 0xFF) {
            shade = 0x1ff - shade;
        }
        if (!aimOnTarget) {
            g.setColor(opaqueAlpha | (shade | shade << 8 | shade << 16));
        } else {
            g.setColor(opaqueAlpha | shade << 16);
        }
        // The reticle is drawn 72 px above the player, as four small bars around a gap.
        int _x = player.posX - cameraX >> 12, _y = player.posY >> 12;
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
        int _x = (grabbedSprite.posX >> 12) - (cameraX >> 12);
        int _y = grabbedSprite.posY >> 12;
        // If the grabbed sprite has left the 0..166 × 0..210 pixel area, the marker moves to the
        // player's next target. If there is none, nothing is drawn.
        if (_x > 166 || _x < 0 || _y < 0 || _y > 210) {
            grabbedSprite = player.nextTarget();
            if (grabbedSprite == null) {
                return;            
            }
            _x = (grabbedSprite.posX >> 12) - (cameraX >> 12);
            _y = grabbedSprite.posY >> 12;
        }
        // Kind 30 shifts the marker 56 px up and 6 px left.
        if (grabbedSprite.type == 30) {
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
                            int x = shellX[i] - cameraX >> 12;
                            int y = shellY[i] >> 12;
                            // The line runs along the velocity. Shifting by 10 instead of 12 makes
                            // it 4 times one tick's movement in pixels.
                            g.drawLine(x, y, x + (shellVelX[i] >> 10), y +  (shellVelY[i] >> 10));
                        } else if (shellFrames[shellType[i]][shellState[i]] == -4 || shellState[i] == -1) {
                            // draw nothing
                        } else if (shellTarget[i] == -1) {
                            SpriteBank.drawFrame(g, shellFrames[shellType[i]][shellState[i]], shellX[i] - cameraX >> 12 , shellY[i] >> 12);
                        } else {
                            try {
                                // If the target entity lookup throws, this one shell is skipped
                                // without stopping the loop.
                                SpriteBank.drawFrame(g, shellFrames[shellType[i]][shellState[i]], (Entity.entities[shellTarget[i]].posX  - cameraX >> 12) + shellX[i], (Entity.entities[shellTarget[i]].posY >> 12)  + shellY[i]);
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
        showBanner((short) 6, 1);
        alerted = true;
        alertTime = System.currentTimeMillis();
    }

    public static void checkDetection(Entity ent, int windowMs) {
        // Within `windowMs` ms of the alarm, the first eligible detection marks the player caught
        // (playerCaught) and spawns kind 38 at the player. Player states 5, 8 and 9 are exempt.
        if (System.currentTimeMillis() - alertTime < windowMs) {
            if (  (instance.hasEFlags(16777216L)) && !playerCaught && player.state != 9 && player.state != 5 && player.state != 8) {
                playerCaught = true;
                keyHeld[6] = true;
                hazard = ent;
                Entity.spawn((short) 38, player.posX, player.posY);
            }
        } else {
            // After the window ends without a catch, the alarm clears. Kind 35 then gets a
            // level-specific result: level 6 spawns kind 39 and sets collisionCount, and level 7 adds
            // a tenth of itemValues[35].
            if (!playerCaught) {
                alerted = false;

                if (ent.type == 35) {
                    if (levelNumber == 6) {
                        collisionCount = 4;
                        showBanner( (short) 9, 1);
                        Entity.spawn( (short) 39, ent.posX, ent.posY);
                    } else if (levelNumber == 7) {
                        ent.value +=  upgradeLimits[35] / 10;
                        showBanner( (short) 9, 1);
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
    private static Image pickIcon( int stage, short drill) {
        Image icon = null;
        if (stage == 1 || stage == 4) {
            icon = SpriteBank.images[64];
        } else if (stage == 2 || stage == 6) {
            icon = SpriteBank.images[65];
        } else if (stage == 3 || stage == 7) {
            icon = SpriteBank.images[62];
        } else if (stage == 5 || stage == 8) {
            icon = SpriteBank.images[63];
        } else if (stage == 0) {
            // Class 0 uses a different icon only for animations 1 or 2 in practice mode.
            if ((drill == 1 || drill == 2) && practiceMode) {
                icon = SpriteBank.images[62];
            } else {
                icon = SpriteBank.images[63];
            }
        }
        return icon;
    }


    public static int auxState;
    public static int auxTimer;
    public static int auxCounter;
    public static int auxValue;
    public static int scriptIndex;
    public static boolean forceRestart;
    public static short[] tiles;
    public static int eventPositions[];
    public static byte eventOffsets[];
    public static byte eventScriptIds[];
    public static Image mapImage;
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
            res = pickIcon(stage, drillIndex);
            res.getWidth();
            byte map[] = null;
            if (stage == 0 && !practiceMode)
                map = Resources.readBytes("l0");
            else if (practiceMode)
                map = Resources.readBytes(new StringBuffer().append("l9").append(drillIndex + 2).toString());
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
            cameraX = levelWidthTiles * 24 - (176) >> 1 << 12;
            // Event count is a little-endian 16-bit value. Each event then takes 4 bytes: an
            // offset, a 16-bit row and a script index.
            int maxEvents = map[pos++] & 0xff;
            maxEvents |= (map[pos++] << 8) & 0xff00;
            eventPositions = new int[maxEvents];
            eventOffsets = new byte[maxEvents];
            eventScriptIds = new byte[maxEvents];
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
                eventScriptIds[i] = map[pos++];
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
        eventScriptIds = null;
        tiles = null;
    }

    private static void setMode(byte newMode) {
        if(newMode == 1) {
            Resources.playSound(6);
        }
        targetScrollVelocity = 0;
        scrollVelocity = 0;
        enterStage(10, false, -1);
        // A player in state 6 keeps its animation state; only its horizontal speed and the
        // checkpoint scale are reset. Any other state is rebuilt from scratch.
        if(player.state != 6) {
            player.state = 0;
            player.setAnim((short)0, (short)0, (short)0, (byte)1, (byte)2, 12);
            player.velX = 0;
            player.velY = 0;
            player.timer  = 0;
            player.animTimer = 0;
            player.flags = 0;
            player.animFrame = 0;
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
            if(ropeState == STATE_NONE) {
                finished2 = true;
            }
            // 184320 is 45 << 12, so in this mode the camera bound is fixed at 45 pixels.
            exitTargetY = 184320;
            exitSpeedY = 0x2500;
            exitTargetX = player.posX;
            exitSpeedX = 0;
        } else if(levelNumber == 0 && !practiceMode) {
            exitTargetY = player.posY;
            exitSpeedY = 0x2500;
            exitTargetX = player.posX;
            exitSpeedX = 0;
        } else {
            exitTargetX = player.posX;
            exitSpeedX = 0;
            exitSpeedY = 0x2000;
            exitTargetY = 0x5f000;
        }
        exitCode = newMode;
    }

    // Runs the scripted events whose trigger row has scrolled into view.
    private static void updateEvents() {
        // Moves the horizontal camera in proportion to how far the player is across the level.
        // 720896 is 176 << 12 (one screen width) and 47104 is 11.5 pixels.
        cameraX = (levelWidth - 720896 >> 12) * (player.posX / (levelWidthTiles * 24));
        // Past the right margin the proportion is held at the margin, so the camera stops instead
        // of running off the map.
        if(player.posX > levelWidth - 47104) {
            cameraX = (levelWidth - 720896 >> 12) * ((levelWidth - 47104) / (levelWidthTiles * 24));
        }
        if(finished2 || hidden) {
            finishStage();
            return;
        }
        // Events are sorted from the bottom row upward. Every event within one row (0x18000 = 24
        // << 12) above the view top fires in this frame, and eventIndex only moves forward here.
        for(; eventIndex < eventPositions.length && eventPositions[eventIndex] > cameraY - 0x18000; eventIndex++) {
            scriptIndex = eventScriptIds[eventIndex] & 0xff;
            short[] script = Entity.scripts[scriptIndex];
            short op = script[0];
            // A pending restart replaces this event's opcode with 10 one time only.
            if(forceRestart) {
                forceRestart = false;
                op = 10;
            }
            short jumpRows;
            switch(op) {
                case 0:
                    // On level 5 this script's entity 33 is rewritten to 34. The change is made in
                    // the shared script table, so it lasts for later uses too.
                    if(levelNumber == 5 && script[1] == 33) {
                        script[1] = 34;
                    }
                    if(script[1] == NO_BOSS) { break;}
                    int[] entry = Entity.entityTable[script[1]];
                    Entity spawned = Entity.spawn(
                        (short)(entry[0] & 0xffff),
                        (eventOffsets[eventIndex] + script[2]) * 98304,
                        script[3] * 98304 - 98304);
                    if(spawned == null) {
                        break;
                    }

                    spawned.setAction((short)(script[4] & 0xffff), 0);
                    spawned.spriteId = (short)(
                        entry[1] & 0xffff);
                    spawned.paletteId = (short)(
                        entry[2] & 0xffff);
                    spawned.initState = 1;
                    spawned.prevSpriteId = spawned.spriteId;

                    spawned.facing = (byte)(
                        entry[3] & 0xff);
                    spawned.hp = entry[4];
                    spawned.posX += entry[5] * 98304;
                    spawned.posY += entry[6] * 98304;
                    spawned.setBounds(
                        entry[7],
                        entry[8],
                        entry[9],
                        entry[10]);
                    spawned.setOrder(entry[11]);

                    // Type 14 stores the script data on its linked sprite instance rather than on
                    // itself.
                    if(spawned.type == 14) {
                        Entity.entities[spawned.slotIndex()].dropKind = script[5];
                        break;
                    }
                    spawned.dropKind = script[5];
                    break;

                case 1:
                    queueSpawn((byte)(script[1] & 0xff), ((eventOffsets[eventIndex] + script[2]) * 24 << 12 ), script[3] * 98304 - 98304,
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
                        // forward again. Setting viewJumped makes drawMap shift the row buffer
                        // by one row.
                        eventIndex++;
                        viewJumped = true; return;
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
                        viewJumped = true; return;
                    }
                    eventIndex++;
                    return;
                case 7:
                    if(practiceMode) {
                        beginPhase(getEventPhase(script[1], drillIndex));
                        break;
                    }
                    beginPhase(script[1]);
                    break;
                case 8:
                    resetTrack();
                    break;
                case 9:
                    jumpRows = 0;
                    // Only stage ids 1 to 5 can be blocked. The jump length depends on
                    // drillIndex: 30 or 20 rows at 1, and 22 rows at 2.
                    if(script[1] >= 1 && script[1] <= 5 && acceptPickup(script[1], drillIndex)) {
                        jumpRows = script[2];
                        if(drillIndex == 1) {
                            jumpRows = script[1] == 2 ? (short)30 : (short)20;
                        } else if(drillIndex == 2) {
                            jumpRows = 22;
                        }
                    }
                    switch(script[1]) {
                        case 7:
                            {
                                jumpRows = script[2];
                                int phase = 53 + levelNumber;
                                if(levelNumber == 2) {
                                    phase = 63;
                                } else if(levelNumber == 8) {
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
                                jumpRows = script[2];
                                short phase = script[1];
                                if(levelNumber == 2) {
                                    if(script[1] == 8) {
                                        phase = 16;
                                    } else if(script[1] == 9) {
                                        phase = 18;
                                    }
                                } else if(levelNumber == 6) {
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
                    if(jumpRows == 0) { break;}
                    cameraY += jumpRows * 0x18000;
                    while(eventIndex >= 0 && eventPositions[eventIndex] < cameraY) {
                        eventIndex--;
                    }
                    eventIndex++;
                    viewJumped = true; return;
                case 10:
                    setMode((byte)1);
                    break;
                case 11:
                    // The random value 0..2 shifted left gives an even sprite offset, so the id is
                    // 19, 21 or 23. The shell starts one tile above the origin and moves left.
                    addShell((byte)(19 + (Resources.random(0, 2) << 1) & 0xff), (eventOffsets[eventIndex] - Resources.random(0, 9)) * 24 << 12, -98304, Resources.random(-2048, -4096), 0, (byte)96);
                    break;
                case 12:
                    addShell((byte)(18 + (Resources.random(0, 2) << 1)& 0xff), (eventOffsets[eventIndex] + Resources.random(0, 9)) * 24 << 12, -73728, Resources.random(0x800, 0x1000), 0, (byte)96);
                    break;
                case 17:
                    bannerTimer = 0;
                    switch(script[1]) {
                        case 0:
                            showBanner((short)3, 0);
                            break;
                        case 1:
                            showBanner((short)0, 0);
                            break;
                        case 2:
                            gateOpen = true;
                            // Event 37 on level 2 starts the slide but leaves the gate shut.
                            if(levelNumber == 2 && eventIndex == 37) {
                                gateOpen = false;
                            }
                            showBanner((short)4, 0);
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
            if(viewJumped) {
                viewJumped = false;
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
            Renderer.resetClip(g);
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
            if(levelNumber == 2 || levelNumber == 6) {
                // In modes 2 and 6, tile values of 130 or more come from the second tile sheet
                // (icon 77) minus 130. Lower values use icon 76.
                if(currentTileValue >= 65 << 1) {
                    currentTileValue -= 65 << 1;
                    currentTileIcon = 77;
                } else {
                    currentTileIcon = 76;
                }
            }

            SpriteBank.drawFrame(mapGraphics, SpriteBank.frameSlots[currentTileIcon], px, py, currentTileValue, -1, null, 20);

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
                if(levelNumber == 2 || levelNumber == 6) {
                    if(currentTileValue >= 65 << 1) {
                        currentTileValue -= 65 << 1;
                        currentTileIcon = 77;
                    } else {
                        currentTileIcon = 76;
                    }
                }
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[currentTileIcon], px, py, currentTileValue, -1, null, 20);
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
        if(Resources.loadStep < 99) {
            Renderer.setClip(g, 6, 200, 161 * Resources.loadStep / 100, 5);
        } else {
            Renderer.setClip(g, 6, 200, 2 * 81 * Resources.loadStep / 100, 5);
        }
        g.fillRoundRect(6, 200, 162 * Resources.loadStep / 100, 5, 3, 3);
        Renderer.resetClip(g);
        if(menuMode == 1) {
            if(levelNumber == 0 && !practiceMode) {
                Renderer.setFont(57);
                // Spreads the letters of string 34 evenly across 76 pixels. A one-character string
                // divides by zero here.
                int k = 76 / (Resources.texts[34].length() - 1);
                for(int i = 0; i < Resources.texts[34].length(); i++) {
                    Renderer.drawText(g, String.valueOf(Resources.texts[34].charAt(i)), 50 + k * i, 135, 2);
                }
                Renderer.setFont(56);
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
            } else if(practiceMode) {
                SpriteBank.drawFrame(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
            } else {
                Renderer.setClip(g, 0, 0, 176, 70 + 119);
                Renderer.drawText(g, errorMessage, 86, titleY, 0, scrollMax, 2);
                Renderer.setClip(g, 0, 0, 176, 220);
            }
        } else if(menuMode == 2) {
            Renderer.setClip(g, 0, 0, 176, 220);
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[0], 88, 110, 0, 0, null, 0);
        }
        // The prompt blinks, shown for eight of every sixteen animation ticks.
        if(Resources.loadStep == 100 && menuMode == 1 &&  (Renderer.frameCount & 0xf) > 7) {
            Renderer.drawText(g, Resources.texts[126], 88, 190, 2);
        }
        // The percentage is shown in every case except a finished load in menu mode 1.
        if(menuMode != 1 || menuMode == 1 && Resources.loadStep != 100) {
            Renderer.drawText(g, new StringBuffer().append("").append(Resources.loadStep).append("%").toString(), 88, 190, 2);
        }
        if(rewardPending && Resources.loadStep == 100 && menuMode == 1) {
            rewardPending = false;
            Renderer.drawText(g, Resources.texts[126], 88, 190, 2);
        }
    }

    private static void updateFrameSlotsEnabled(byte iconIndex) {
        // Marks which of the first 100 icon slots are needed for this stage. The slots for the
        // stage-specific sheets and icons 59 to 63 start cleared.
        for(int i = 0; i < 100; i++)
            frameSlotEnabled[i] = true;

        for(int j = 73; j <= 77; j++)
            frameSlotEnabled[j] = false;

        frameSlotEnabled[7] = false;
        frameSlotEnabled[59] = false;
        frameSlotEnabled[60] = false;
        frameSlotEnabled[61] = false;
        frameSlotEnabled[62] = false;
        frameSlotEnabled[63] = false;


        if(iconIndex == 1 || iconIndex == 4) {
            frameSlotEnabled[6] = false;
            frameSlotEnabled[14] = false;
            frameSlotEnabled[17] = false;
            frameSlotEnabled[24] = false;
            frameSlotEnabled[27] = false;
            for(int k = 27; k <= 33; k++)
                frameSlotEnabled[k] = false;

        }
        // Slot 28 is always set back to needed, even after the loop above cleared it for icons 1
        // and 4.
        frameSlotEnabled[28] = true;
        switch(iconIndex) {
        case 0:
            frameSlotEnabled[61] = true;
            if((drillIndex == 1 || drillIndex == 2) && practiceMode)
            {
                currentTileIcon = 73;
                frameSlotEnabled[currentTileIcon] = true;
            } else
            {
                currentTileIcon = 74;
                frameSlotEnabled[currentTileIcon] = true;
            }
            break;
        case 1:
            frameSlotEnabled[7] = true;
            break;
        case 3:
            frameSlotEnabled[59] = true;
            break;
        case 4:
            frameSlotEnabled[60] = true;
            break;
        case 5:
            frameSlotEnabled[61] = true;
            break;
        case 6:
            frameSlotEnabled[62] = true;
            break;
        case 7:
            frameSlotEnabled[62] = true;
            break;
        case 8:
            frameSlotEnabled[63] = true;
            break;
        default:
            break;
        }
        // Sets currentTileIcon for the stage. Icons 2 and 6 use two sheets (76 and 77), matching
        // the split that renderRow and renderMap make in modes 2 and 6.
        if(iconIndex == 1 || iconIndex == 4) {
            currentTileIcon = 75;
            frameSlotEnabled[currentTileIcon] = true;
            return;
        }
        if(iconIndex == 2 || iconIndex == 6) {
            currentTileIcon = 76;
            frameSlotEnabled[currentTileIcon] = true;
            frameSlotEnabled[currentTileIcon + 1] = true;
            return;
        }
        if(iconIndex == 3 || iconIndex == 7) {
            currentTileIcon = 73;
            frameSlotEnabled[currentTileIcon] = true;
            return;
        }
        if(iconIndex == 5 || iconIndex == 8) {
            currentTileIcon = 74;
            frameSlotEnabled[currentTileIcon] = true;
        }
    }


    public static boolean needsCleanup = false;
    public static int tickCount;
    public static short primaryHits;
    public static short secondaryHits;
    public static short primaryShots;
    public static short secondaryShots;
    private static Image linkImage;
    private static Image noLinkImage;
    /**
     * Speeds are kept as large integers; only their relative size is used here.
     */
    public static int baseSpeed = 389120;
    public static int topSpeed = 614400;
    public static int minValue = 0;
    public static int maxValue = 100;
    public static int rangeStart;
    public static int rangeEnd;
    public static int step = 16;
    public static int offset;
    public static byte retryCount;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    // 结算表：每行 {文字索引, 数值, 显示类型}
    private static int[][] resultTable;

    // 启动时分步加载
    private static void loadStartupStep() {
        if (Resources.loadStep >= 0 && Resources.loadStep <= 4 || Resources.loadStep == 25 || Resources.loadStep >= 43 && Resources.loadStep <= 55 || Resources.loadStep == 57 || Resources.loadStep == 64
                || Resources.loadStep == 66) {
            // These steps load their entry with the third argument true; the other steps in the
            // range pass false.
            if (Resources.loadStep != 3 && Resources.loadStep != 50 && Resources.loadStep != 54 && Resources.loadStep != 55 && Resources.loadStep != 57 && Resources.loadStep != 66) {
                if (Resources.loadStep == 4) {
                    // Entry 4 is skipped entirely when skipExtraImage is set, but the step still
                    // advances.
                    if (!Resources.campaignStarted) {
                        SpriteBank.loadFrame(4, SpriteBank.frameSlots[4], false);
                    }
                } else {
                    SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], false);
                }
            } else {
                SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], true);
            }
        } else if (Resources.loadStep == 10) {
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
            linkLabel = readWapLink();
        } else if (Resources.loadStep == 20) {
            Resources.loadPart();
        } else if (Resources.loadStep == 70) {
            Resources.loadChunk(0);
        } else if (Resources.loadStep == 75) {
            Resources.loadChunk(1);
        } else if (Resources.loadStep == 80) {
            Resources.loadChunk(2);
        } else if (Resources.loadStep == 85) {
            Resources.loadChunk(3);
        } else if (Resources.loadStep == 88) {
            Resources.loadChunk(4);
        } else if (Resources.loadStep == 90) {
            Resources.loadData(false, false);
        } else if (Resources.loadStep == 95) {
            Resources.finishLoading();
        } else if (Resources.loadStep == 100) {
            enterStage(nextPhase, true, -1);
            System.gc();
            return;
        }
        Resources.loadStep++;
    }

    // 进入关卡时分步加载
    private static void loadGameStep() {
        if (Resources.loadStep >= 5 && Resources.loadStep <= 36 || Resources.loadStep >= 39 && Resources.loadStep <= 42 || Resources.loadStep == 58
                || Resources.loadStep >= 59 && Resources.loadStep <= 72 && Resources.loadStep != 66 && Resources.loadStep != 68 && Resources.loadStep != 70 || Resources.loadStep == 78) {
            if (Resources.loadStep != 8 && Resources.loadStep != 13 && Resources.loadStep != 18 && Resources.loadStep != 23 && Resources.loadStep != 28 && Resources.loadStep != 32 && Resources.loadStep != 36
                    && Resources.loadStep != 42 && Resources.loadStep != 64 && Resources.loadStep != 69 && Resources.loadStep != 67 && Resources.loadStep != 72 && Resources.loadStep != 78) {
                SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], false);
            } else {
                SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], true);
            }
        } else if (Resources.loadStep == 0) {
            // needsCleanup is cleared before releaseLevel so the previous level is released only
            // once.
            if (needsCleanup) {
                needsCleanup = false;
                unloadResources();
            }
            pageStripImage = null;
            Resources.reset();
            System.out.println(" 66666666666666 ");
            updateFrameSlotsEnabled((byte) levelNumber);
        } else if (Resources.loadStep == 3) {
            // Step 3 frees the menu and startup sprites before the level data is loaded with
            // loadData(true, true), keeping peak memory down.
            SpriteBank.clearFrame(SpriteBank.frameSlots[2]);
            SpriteBank.clearFrame(SpriteBank.frameSlots[3]);
            SpriteBank.clearFrame(SpriteBank.frameSlots[4]);
            for (int index = 43; index <= 47; index++) {
                SpriteBank.clearFrame(SpriteBank.frameSlots[index]);
            }
            SpriteBank.clearFrame(SpriteBank.frameSlots[66]);
            linkImage = null;
            noLinkImage = null;
            new StringBuffer().append(Resources.texts[126]).append("\n").append(Resources.texts[126]).toString();
            Resources.loadData(true, true);
            System.gc();
        } else if (Resources.loadStep == 50) {
            holdCounter = 0;
            holdTarget = 22;
            exitStarted = true;
            Entity.resetAll();
        } else if (Resources.loadStep == 45) {
            SpriteBank.loadFrame(73, SpriteBank.frameSlots[73], true);
            SpriteBank.loadFrame(74, SpriteBank.frameSlots[74], true);
            SpriteBank.loadFrame(75, SpriteBank.frameSlots[75], true);
            SpriteBank.loadFrame(76, SpriteBank.frameSlots[76], true);
            SpriteBank.loadFrame(77, SpriteBank.frameSlots[77], true);
        } else if (Resources.loadStep == 81) {
            // Later steps depend on this order: setupLevel at 81, enemies at 85, stage and camera
            // reset at 88, HUD at 90.
            loadMap(levelNumber);
        } else if (Resources.loadStep == 85) {
            spawnEnemies();
        } else if (Resources.loadStep == 88) {
            resetStage();
            resetCamera();
        } else if (Resources.loadStep == 90) {
            resetGame(true);
            // Each level begins with zero retries; rank() and the result table read this counter.
            retryCount = 0;
        }
        if (Resources.loadStep == 100) {
            if (instance.hasAnyEFlag()) {
                restartPending = false;
                enterStage(nextPhase, false, -1);
                System.gc();
                return;
            }
        } else {
            Resources.loadStep++;
        }
    }

    // 返回菜单时分步释放和加载
    private static void loadMenuStep() {
        if (Resources.loadStep != 3 && Resources.loadStep != 4 && Resources.loadStep != 25 && Resources.loadStep != 37 && (Resources.loadStep < 43 || Resources.loadStep > 48)
                && (Resources.loadStep < 51 || Resources.loadStep > 53) && Resources.loadStep != 55 && Resources.loadStep != 66) {
            if (Resources.loadStep == 0) {
                menuOpen = false;
                dialogOpen = false;
            } else if (Resources.loadStep == 1) {
                SpriteBank.clearFrame(SpriteBank.frameSlots[55]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[51]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[52]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[53]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[39]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[40]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[41]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[42]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[67]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[68]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[38]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[70]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[58]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[71]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[72]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[7]);
                for (int index = 59; index <= 63; index++) {
                    SpriteBank.clearFrame(SpriteBank.frameSlots[index]);
                }
                SpriteBank.clearFrame(SpriteBank.frameSlots[78]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[73]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[74]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[75]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[76]);
                SpriteBank.clearFrame(SpriteBank.frameSlots[77]);
                for (int index = 5; index < 37; index++) {
                    SpriteBank.clearFrame(SpriteBank.frameSlots[index]);
                }
            } else if (Resources.loadStep == 2) {
                unloadResources();
            } else if (Resources.loadStep == 80) {
                Resources.loadData(true, false);
            } else if (Resources.loadStep == 83) {
                SpriteBank.loadFrame(1, SpriteBank.frameSlots[1], false);
                SpriteBank.loadFrame(2, SpriteBank.frameSlots[2], true);
            } else if (Resources.loadStep == 85) {
                SpriteBank.loadFrame(57, SpriteBank.frameSlots[57], true);
                pageStripImage = loadNumberedImage(3);
                // The digits image is one strip of equal cells, one per glyph. For example, a
                // strip 110 pixels wide with 11 glyphs gives cells 10 pixels wide.
                pageWidth = pageStripImage.getWidth() / Resources.languages.length;
                pageHeight = pageStripImage.getHeight();
            } else if (Resources.loadStep == 90) {
                try {
                    linkImage = loadImage("/WapLink1.png");
                } catch (Exception e) {}
                try {
                    noLinkImage = loadImage("/noWapLink1.png");
                } catch (Exception e) {
                    noLinkImage = null;
                }
            }
        } else if (Resources.loadStep != 37 && Resources.loadStep != 64 && Resources.loadStep != 55 && Resources.loadStep != 66) {
            if (Resources.loadStep == 4) {
                if (!Resources.campaignStarted) {
                    SpriteBank.loadFrame(4, SpriteBank.frameSlots[4], false);
                }
            } else {
                SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], false);
            }
        } else {
            SpriteBank.loadFrame(Resources.loadStep, SpriteBank.frameSlots[Resources.loadStep], true);
        }
        if (Resources.loadStep == 100) {
            practiceMode = false;
            enterStage(nextPhase, false, -1);
            System.gc();
            return;
        }
        Resources.loadStep++;
    }

    /**
     * Step 10 releases the level before the ending texts are wrapped. Text 44 is wrapped to
     * TEXT_WIDTH minus 10 and text 68 to 166 pixels, before prepareEnding runs.
     */
    private static void loadEndingStep() {
        if (Resources.loadStep == 10) {
            unloadResources();
        } else if (Resources.loadStep == 20) {
            Resources.texts[44] = Resources.wrapText(Resources.texts[44], panelWidth - 10);
        } else if (Resources.loadStep == 30) {
            Resources.texts[68] = Resources.wrapText(Resources.texts[68], 166);
        } else if (Resources.loadStep == 50) {
            loadSprites();
        } else if (Resources.loadStep == 100) {
            enterStage(nextPhase, true, -1);
            System.gc();
            return;
        }
        Resources.loadStep++;
    }

    /**
     * At step 100 the state changes and then music starts and level 0 begins with phase 1, so the
     * new game opens on the first level.
     */
    private static void loadNewGameStep() {
        if (Resources.loadStep == 10) {
            Resources.loadPart();
        } else if (Resources.loadStep == 20) {
            Resources.loadChunk(0);
        } else if (Resources.loadStep == 30) {
            Resources.loadChunk(1);
        } else if (Resources.loadStep == 40) {
            Resources.loadChunk(2);
        } else if (Resources.loadStep == 50) {
            Resources.loadChunk(3);
        } else if (Resources.loadStep == 60) {
            Resources.loadChunk(4);
        } else if (Resources.loadStep == 80) {
            Resources.loadData(false, false);
        } else if (Resources.loadStep == 100) {
            enterStage(nextPhase, true, -1);
            showScreen((short) 34);
            Resources.playSound(0);
            frameCount2 = 1;
            System.gc();
            return;
        }
        Resources.loadStep++;
    }

    /**
     * Returns the pixel width of the widest line, or 0 for a null array.
     */
    private static int maxWidth(String[] lines) {
        if (lines == null) {
            return 0;
        }
        int widest = Renderer.textWidth(lines[0]);
        for (int index = 1; index < lines.length; index++) {
            int width = Renderer.textWidth(lines[index]);
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }

    // 当前菜单的选项文字（表中前4项为菜单参数）
    private static String[] menuLabels() {
        String[] labels = new String[spriteTable[menuIndex].length - 4];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = Resources.texts[spriteTable[menuIndex][index + 4]];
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
        byte first = commandIndex;
        int rowY = y + 5;
        if (first < 0) {
            first = 0;
        }
        for (int row = 0; row < count; row++) {
            int index = (row + first) % labels.length;
            if (row == 1) {
                Renderer.setFont(55);
            }
            Renderer.drawText(graphics, labels[index], 88, rowY, 2);
            Renderer.setFont(56);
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
        SpriteBank.drawPanel(graphics, SpriteBank.frameSlots[53], 30, y - 8, 115, height + 30, 67895, 1, 10, 10, true, 5, 7);
        int rowY = y + 5 + 5;
        if (menuScroll < 0) {
            menuScroll = 0;
        }
        for (int row = 0; row < count; row++) {
            int index;
            if ((index = (row + menuScroll) % labels.length) == commandIndex) {
                // An option is drawn greyed out in two cases: the second-to-last entry of menus 51
                // and 44 while counters[1] is under 2 (mode B locked), and the last entry of menu 42 when
                // there is no save data.
                if ((menuIndex != 51 && menuIndex != 44 || index != labels.length - 2 || counters[1] > 1)
                        && (menuIndex != 42 || index != labels.length - 1 || anyCellReady())) {
                    drawTiledRow(graphics, 51, 33, rowY, 109, 6);
                    // In menu 42, entry 1 blinks when save data exists: it is drawn only while bit
                    // 3 of frameCounter is set, which is 8 of every 16 frames.
                    if (menuIndex == 42 && (anyCellReady() && index == 1 && (Renderer.frameCount & 0xf) > 7 || index != 1) || menuIndex != 42) {
                        Renderer.setFont(55);
                        Renderer.drawText(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                        Renderer.setFont(56);
                    }
                } else {
                    // 不可用的选项以灰色显示
                    Renderer.setTextColor(10);
                    drawTiledRow(graphics, 51, 33, rowY, 109, 6);
                    Renderer.setTextColor(0);
                    Renderer.setFont(55);
                    if (menuIndex != 42) {
                        Renderer.setTextColor(4);
                    }
                    Renderer.drawText(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                    Renderer.setTextColor(0);
                    Renderer.setFont(56);
                }
            } else if ((menuIndex != 51 && menuIndex != 44 || index != labels.length - 2 || counters[1] > 1) && (menuIndex != 42 || index != 1 || anyCellReady())) {
                drawTiledRow(graphics, 52, 38, rowY, 99, 6);
                if (menuIndex == 42 && (anyCellReady() && index == 1 && (Renderer.frameCount & 0xf) > 7 || index != 1) || menuIndex != 42) {
                    Renderer.drawText(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
                }
            } else {
                Renderer.setTextColor(10);
                drawTiledRow(graphics, 52, 38, rowY, 99, 6);
                Renderer.setTextColor(0);
                Renderer.drawText(graphics, labels[index], 87, rowY + 10 - 4 - 1, 2);
            }
            rowY += lineHeight;
        }
        drawLeftArrow(graphics, x + (width >> 1), y - 2, 1);
        drawRightArrow(graphics, x + (width >> 1), y + height + 7, 1);
    }

    /**
     * 20 points per hit point lost. With maxHp 100 and hp 70 this gives 600, which the result
     * table shows as -600.
     */
    private static int hpPenalty(int hp) {
        return (lifeCap - hp) * 20;
    }

    /**
     * Fills resultTable with rows of {text index, value, display type} and sets resultRows. Type 0
     * is the level summary; type 1 is the score breakdown and also carries the running total
     * forward.
     */
    private static void buildResults(int type) {
        frameTicks = 0L;
        switch (type) {
            case 0:
                resultTable = new int[5][3];
                resultTable[0][0] = 38;
                // In modes 0 and 1 the full score is shown; other modes show only what was earned
                // since the level started.
                if (difficulty != 0 && difficulty != 1) {
                    resultTable[0][1] = currentScore - previousScore;
                } else {
                    resultTable[0][1] = currentScore;
                }
                resultTable[1][0] = 37;
                resultTable[1][1] = (primaryHits + secondaryHits) * 100 / (primaryShots + secondaryShots);
                resultTable[1][2] = 1;
                resultTable[2][0] = 79;
                resultTable[2][1] = player.hp * 100 / lifeCap;
                resultTable[2][2] = 1;
                resultTable[3][0] = 90;
                resultTable[3][1] = retryCount;
                resultTable[4][0] = 133;
                resultTable[4][1] = rank();
                resultTable[4][2] = 3;
                currentLength = 1;
                scrollMax = (byte) resultTable.length;
                return;
            case 1:
                resultTable = new int[5][3];
                resultTable[1][0] = 140;
                resultTable[1][1] = -hpPenalty(player.hp);
                resultTable[2][0] = 48;
                // elapsedTime is shifted right 12 bits before it is compared with parTime. With
                // parTime 120 and a shifted time of 100, the value is -200.
                resultTable[2][1] = -(airTimeBase - (elapsedTime >> 12)) * 10;
                resultTable[3][0] = 40;
                // Supplies used across the three kinds cost 10 each, and each penalty costs 150.
                // For example, 5 supplies and 1 penalty give -200. The value is 0 only when that
                // sum is negative.
                resultTable[3][1] = (bombsCap - bombs + (ammoCap - ammo) + (ammoACap - ammoA)) * 10 + specialsUsed * 150 >= 0
                        ? (bombsCap - bombs + (ammoCap - ammo) + (ammoACap - ammoA)) * -10 - specialsUsed * 150 : 0;
                resultTable[0][0] = 17;
                resultTable[0][1] = currentScore - previousScore;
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
                coins = resultTable[4][1] + coinsSnapshot;
                previousScore = currentScore;
                coinsSnapshot = coins;
                currentLength = 0;
                scrollMax = (byte) resultTable.length;
                break;
            default:
                break;
        }
    }

    // 根据重试次数、生命和命中率返回评级文字索引
    private static int rank() {
        int accuracy = (primaryHits + secondaryHits) * 100 / (primaryShots + secondaryShots);
        if (retryCount <= 0) {
            if (player.hp < 90 && accuracy < 80) {
                return 135;
            }
            return 134;
        }
        if (retryCount <= 1) {
            if (player.hp < 60 && accuracy < 70) {
                return 136;
            }
            return 135;
        }
        if (retryCount <= 2) {
            if (player.hp < 40 && accuracy < 60) {
                return 137;
            }
            return 136;
        }
        if (retryCount <= 3) {
            if (player.hp < 20 && accuracy < 50) {
                return 138;
            }
            return 137;
        }
        if (player.hp < 1 && accuracy < 40) {
            return 138;
        }
        return 138;
    }


    public static int previousScore;
    public static int fadeAlpha;
    public static int hookHoldX = 0;
    public static int hookHoldY = 0;
    public static short savedAmmoA;
    public static short savedAmmo;
    public static short savedBombs;
    public static byte specialsPerMission;
    public static byte savedGunLevel;
    public static byte savedSpecialCount;
    public static byte savedLivesLeft;

    /* ==========================================================================
        内部 — 统计面板渲染
        Internal — Stats panel rendering
        ========================================================================== */

    private static void drawStats(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (resultTable == null) return;

        SpriteBank.drawPanel(g, SpriteBank.frameSlots[1], 12, 10, 152, 60, 0, 1, 36, 36, false, 6, 6);
        Renderer.setClip(g, 15, 13, 146, 54);
        g.setColor(0);
        g.fillRect(15, 13, 146, 54);
        Renderer.setClip(g, 0, 0, 176, 220);
        Renderer.setFont(57);
        Renderer.setTextColor(5);
        Renderer.drawText(g, Resources.texts[36], 88, 25, 0, 2, 2);
        Renderer.setFont(56);
        Renderer.setTextColor(0);
        SpriteBank.drawFrame(g, SpriteBank.frameSlots[64], 88, 150, 0, -1, null, 20);

        // Rows share 106 pixels of height evenly; with 5 rows each is 21 pixels tall. Integer
        // division leaves the remainder unused, and an empty runStats would divide by zero here.
        int rowH = 106 / resultTable.length;
        for (int i = 0; i < resultTable.length; i++) {
            // Rows at or past textTopLine + currentLength are never drawn, so currentLength caps
            // how many rows show; the loop stops rather than skipping because later rows are only
            // further past the limit.
            if (i >= textTopLine + currentLength) break;
            // A label id of -1 leaves the left column blank for that row.
            if (resultTable[i][0] != -1)
                Renderer.drawText(g, Resources.texts[resultTable[i][0]], 16, 90 + rowH * i, 0);
            // A value of -1 means the row has only a label, so no right-hand text is drawn.
            if (resultTable[i][1] == -1) continue;

            // column 2 of a row selects its format: plain number, percent, money or text entry
            if (resultTable[i][2] == 0) {
                // Only row 0 under difficulty 0 or 1 is compared with the stored best; bestRecords
                // has just two difficulty slots, so other difficulties would index past it.
                if (i == 0 && (difficulty == 0 || difficulty == 1)) {
                    // A higher value than the best gets colour 8, equal or lower gets colour 9.
                    // For 1200 against a best of 1000 the text reads "1200(+200)".
                    if (resultTable[i][1] - bestRecords[difficulty][levelNumber][0] > 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    // A negative difference already carries its own minus sign, so "+" is only
                    // added when the difference is positive.
                    Renderer.drawText(g,
                        new StringBuffer().append(Integer.toString(resultTable[i][1]))
                            .append("(").append(resultTable[i][1] - bestRecords[difficulty][levelNumber][0] > 0 ? "+" : "")
                            .append(resultTable[i][1] - bestRecords[difficulty][levelNumber][0]).append(")").toString(),
                        160, 90 + rowH * i, 1);
                    // Colour is put back to 0 so later rows are not drawn in the comparison
                    // colour.
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, Integer.toString(resultTable[i][1]), 160, 90 + rowH * i, 1);
                }
            } else if (resultTable[i][2] == 1) {
                // Row 1 is compared with the second stored best, again only for difficulties 0 and
                // 1. For 85 against 90 the text reads "85%(-5%)".
                if (i == 1 && (difficulty == 0 || difficulty == 1)) {
                    if (resultTable[i][1] - bestRecords[difficulty][levelNumber][1] > 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    Renderer.drawText(g,
                        new StringBuffer().append(resultTable[i][1]).append("%")
                            .append("(").append(resultTable[i][1] - bestRecords[difficulty][levelNumber][1] > 0 ? "+" : "")
                            .append(resultTable[i][1] - bestRecords[difficulty][levelNumber][1]).append("%)").toString(),
                        160, 90 + rowH * i, 1);
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, new StringBuffer().append(resultTable[i][1]).append("%").toString(), 160, 90 + rowH * i, 1);
                }
            } else if (resultTable[i][2] == 2) {
                Renderer.drawText(g, new StringBuffer().append(resultTable[i][1]).append(" $").toString(), 160, 90 + rowH * i, 1);
            } else {
                // Row 4 stores a text id instead of a number; it is compared with the third stored
                // best by id.
                if (i == 4 && (difficulty == 0 || difficulty == 1)) {
                    // Here the test is reversed: a value below the best gets colour 8, so a lower
                    // id counts as the better result for this row.
                    if (resultTable[i][1] - bestRecords[difficulty][levelNumber][2] < 0) Renderer.setTextColor(8);
                    else Renderer.setTextColor(9);
                    // Only the first character of the best entry's text is shown in brackets after
                    // the current entry.
                    Renderer.drawText(g,
                        new StringBuffer().append(Resources.texts[resultTable[i][1]])
                            .append("(").append(Resources.texts[bestRecords[difficulty][levelNumber][2]].charAt(0)).append(")").toString(),
                        160, 90 + rowH * i, 1);
                    Renderer.setTextColor(0);
                } else {
                    Renderer.drawText(g, Resources.texts[resultTable[i][1]], 160, 90 + rowH * i, 1);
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
                    if (cellCursor == (byte)(spriteTable[12].length - 4)) cellCursor = 0;
                } while (cellFlags[cellCursor] != 1);
            } else {
                do {
                    cellCursor--;
                    if (cellCursor == -1) cellCursor = (byte)(spriteTable[12].length - 4 - 1);
                } while (cellFlags[cellCursor] != 1);
            }
        } else {
            // With nothing pending the cursor and focus values are set to -1 to mark that there is
            // no selection.
            cellCursor = -1;
            shownLeftLabel = -1;
            buttonBaseY = -1;
        }
    }

    /* ==========================================================================
        内部 — 箭头图标
        Internal — Left/right arrow icons
        ========================================================================== */

    private static void drawLeftArrow(Graphics g, int x, int y, int frame) {
        if (leftArrowFlash) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[49], x, y, Renderer.frameCount, -1, null, 0);
            // The flash plays on the animation tick and clears itself on the first odd tick, so it
            // lasts at most about one tick cycle.
            if (Renderer.frameCount % 2 == 1) leftArrowFlash = false;
        } else {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[49], x, y, frame, -1, null, 0);
        }
    }

    private static void drawRightArrow(Graphics g, int x, int y, int frame) {
        if (movedRight) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[50], x, y, Renderer.frameCount, -1, null, 0);
            if (Renderer.frameCount % 2 == 1) movedRight = false;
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
        if (stepState == 0) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[70], 88, 110, endingAnimFrame, -1, null, 0);
            return;
        } else if (stepState == 1) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            Renderer.setClip(g, 0, 5, 176, 215);
            // scrollPos is shifted by 8 to whole pixels, so the text moves up as scrollPos grows
            // from its start at y 215.
            Renderer.drawText(g, Resources.texts[68], 86, 215 - (scrollPos >> 8), 0, scrollMax, 2);
        } else if (stepState == 2) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            drawBanner(g);
            return;
        } else if (stepState == 3) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[68], 88, 110, 0, -1, null, 0);
            Renderer.setClip(g, 0, 5, 176, 215);
            Renderer.drawText(g, Resources.texts[44], 86, 215 - (scrollPos >> 8), 0, scrollMax, 2);
        } else if (stepState == 4) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[38], 88, 110, 0, -1, null, 20);
            return;
        } else if (stepState == 5) {
            SpriteBank.drawFrame(g, SpriteBank.frameSlots[38], 88, 110, 0, -1, null, 20);
            drawBanner(g);
            // Bits 0–3 of the tick cycle every 16 ticks; the prompt shows in the upper 8 of them,
            // so it blinks on and off evenly.
            if ((Renderer.frameCount & 15) > 7)
                Renderer.drawText(g, Resources.texts[126], 88, 196, 2);
        } else {
            return;
        }
        Renderer.setClip(g, 0, 0, 176, 220);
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
        if (instance.hasFFlags(menuUpMask)) {
            // Holding right scrolls forward 340/256, about 1.33 pixels a frame, clamped at
            // lineHeight.
            if (scrollPos < lineHeight << 8) {
                scrollPos += 340;
                if (scrollPos > lineHeight << 8) scrollPos = lineHeight << 8;
                scrollDirection = 0;
            }
        } else {
            if (instance.hasFFlags(menuDownMask)) {
                // Holding fire scrolls back at the same speed, down to barWidth - halfScreen; at
                // that floor the direction flips back to forward.
                if (scrollPos > (itemPanelHeight - halfScreen) << 8) {
                    scrollPos -= 340;
                    if (scrollPos < (itemPanelHeight - halfScreen) << 8)
                        scrollPos = (itemPanelHeight - halfScreen) << 8;
                    scrollDirection = 1;
                } else {
                    scrollDirection = 0;
                }
            } else if (scrollDirection == 0) {
                if (scrollPos < lineHeight << 8) {
                    scrollPos += 85;
                    if (scrollPos > lineHeight << 8) scrollPos = lineHeight << 8;
                }
            } else if (scrollPos > (itemPanelHeight - halfScreen) << 8) {
                scrollPos -= 85;
                if (scrollPos < (itemPanelHeight - halfScreen) << 8)
                    scrollPos = (itemPanelHeight - halfScreen) << 8;
            }
        }
    }

    /* ==========================================================================
        内部 — 模式状态保存/恢复
        Internal — Mode-state save/restore
        ========================================================================== */

    private static void initRunStats() {
        savedGunLevel = gunLevel;
        coinsSnapshot = coins;
        previousScore = currentScore;

        // On difficulty 2, stats are rebuilt from the cell flags, and the per-run values come from
        // the saved fields instead of fixed defaults.
        if (difficulty == 2) {
            // stats start from their base values and rise for each cell whose flag is cleared
            ammoACap = 5; bombsCap = 5; ammoCap = 5;
            specialsPerMission = 1;
            lifeCap = 100; airTimeBase = 100;
            // Each pair of cells is a two-step upgrade; the second cell only counts once the first
            // is cleared, so 5→8→10 or 100→120→140.
            if (cellFlags[0] == 0) {
                ammoACap = 8;
                if (cellFlags[1] == 0) ammoACap = 10;
            }
            if (cellFlags[2] == 0) {
                bombsCap = 8;
                if (cellFlags[3] == 0) bombsCap = 10;
            }
            if (cellFlags[4] == 0) {
                ammoCap = 8;
                if (cellFlags[5] == 0) ammoCap = 10;
            }
            if (cellFlags[6] == 0) {
                lifeCap = 120;
                if (cellFlags[7] == 0) lifeCap = 140;
            }
            if (cellFlags[8] == 0) {
                airTimeBase = 120;
                if (cellFlags[9] == 0) airTimeBase = 140;
            }
            if (cellFlags[10] == 0) specialsPerMission = 2;
            livesLeft = savedLivesLeft;
            player.setLife(lifeCap);
            // elapsedTime is airTimeBase shifted 12 bits, so 100 becomes 409600.
            elapsedTime = airTimeBase << 12;
            ammoA = savedAmmoA; ammo = savedAmmo; bombs = savedBombs;
            specialCount = savedSpecialCount;
            bombCount = 0;
        } else if (difficulty == 4) {
            coins = 0; currentScore = 0;
            livesLeft = 3;
            gunLevel = 8;
            // The stat setup follows gunLevel here, while for difficulty 3 it comes first; neither
            // reads gunLevel.
            setupEasyStats();
        } else if (difficulty == 3) {
            livesLeft = 3;
            setupEasyStats();
            gunLevel = 8;
        } else if (difficulty == 0) {
            coins = 0; currentScore = 0;
            livesLeft = 3;
            setupEasyStats();
            gunLevel = (byte)levelNumber;
            // Level 8 gets one extra gun level, giving 9, the same value as difficulty 1.
            if (levelNumber == 8) gunLevel++;
            specialCount = 1;
        } else if (difficulty == 1) {
            coins = 0; currentScore = 0;
            livesLeft = 3;
            setupHardStats();
            gunLevel = 9;
        }
    }

    private static void restoreModeState() {
        // Only states 9 and 10 roll values back to the snapshot taken on entry; other states keep
        // current values.
        if (instance.currentPhase == 9 || instance.currentPhase == 10) {
            coins = coinsSnapshot;
            currentScore = previousScore;
            gunLevel = savedGunLevel;
            if (difficulty == 2) {
                savedLivesLeft = livesLeft;
                savedAmmoA = ammoA; savedAmmo = ammo; savedBombs = bombs;
                savedSpecialCount = specialCount;
            }
        }
    }

    private static void restoreFromSave() {
        if (difficulty == 2) {
            savedSpecialCount = specialsPerMission; savedGunLevel = gunLevel;
            savedAmmoA = ammoACap; savedAmmo = ammoCap;
            savedBombs = bombsCap; savedLivesLeft = livesLeft;
        } else {
            coins = coinsSnapshot; currentScore = previousScore;
            gunLevel = savedGunLevel;
        }
    }

    private static void endRun() {
        // Mode 0 never enters the top-score list.
        if (levelNumber != 0) recordTopScore(currentScore);

        if (difficulty == 2) {
            Resources.resetCampaign();
            Resources.campaignStarted = false;
            Resources.save();
        } else {
            coins = coinsSnapshot; currentScore = previousScore;
            gunLevel = savedGunLevel;
        }
    }

    /* ==========================================================================
        内部 — 模式初始化
        Internal — Mode init
        ========================================================================== */

    private static void enterMode() {
        if (difficulty == 2) {
            player.setLife(lifeCap);
            elapsedTime = airTimeBase << 12;
            // exitCode 2 keeps the live difficulty-2 values instead of reloading the saved ones;
            // both 2 and 4 end the method early.
            if (exitCode != 2) {
                specialCount = savedSpecialCount; gunLevel = savedGunLevel;
                ammoA = savedAmmoA; ammo = savedAmmo; bombs = savedBombs;
                coins = coinsSnapshot; currentScore = previousScore;
            }
            if (exitCode == 4) return;
            if (exitCode == 2) return;
        } else if (difficulty == 4) {
            coins = coinsSnapshot; currentScore = previousScore;
            gunLevel = savedGunLevel;
        } else if (difficulty == 3) {
            coins = coinsSnapshot; currentScore = previousScore;
            gunLevel = savedGunLevel;
            player.setLife(lifeCap);
            elapsedTime = airTimeBase << 12;
        } else if (difficulty == 0) {
            coins = 0; currentScore = 0;
            player.setLife(lifeCap);
            elapsedTime = airTimeBase << 12;
            ammoA = 5; ammo = 5; bombs = 5; bombCount = 0; specialCount = 1;
            gunLevel = (byte)levelNumber;
            if (levelNumber == 8) gunLevel++;
        } else if (difficulty == 1) {
            coins = 0; currentScore = 0;
            // gunLevel and specialCount are set here but overwritten a few lines below, so the final
            // values are 9 and 2.
            gunLevel = savedGunLevel; specialCount = savedSpecialCount;
            player.setLife(lifeCap);
            elapsedTime = airTimeBase << 12;
            ammoA = 10; ammo = 10; bombs = 10; bombCount = 0; specialCount = 2;
            gunLevel = 9;
        }
    }

    private static void setupHardStats() {
        lifeCap = 140; airTimeBase = 140;
        player.setLife(lifeCap);
        elapsedTime = airTimeBase << 12;
        ammoA = 10; ammo = 10; bombs = 10; bombCount = 0;
        ammoACap = 10; ammoCap = 10; bombsCap = 10;
        specialCount = 2;
    }

    private static void setupEasyStats() {
        lifeCap = 100; airTimeBase = 100;
        player.setLife(lifeCap);
        elapsedTime = airTimeBase << 12;
        ammoA = 5; ammo = 5; bombs = 5; bombCount = 0;
        ammoACap = 5; ammoCap = 5; bombsCap = 5;
        specialCount = 1;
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
                    languageFromMenu = true;
                    pushScreen((short) -1, false);
                    enterStage(2, true, -1);
                    break;
            }
        }
    }

    /**
     * Drops the level's map and object pools when the game ends.
     */
    private static void releaseScreen() {
        releaseMap();
        freeShells();
        freeBullets();
    }

    /**
     * Clears the stage state a level starts from: the boss and alarm flags and the shell, bullet
     * and rope pools.
     */
    private static void resetStage() {
        bossReady = false;
        alerted = false;
        hasFinishedLap = false;
        inputBlocked = false;
        collisionCount = 0;
        blinkFrames = 0;
        initShells();
        initBullets();
        resetHistory();
    }

    /**
     * Puts the exit movement back to its start values; the last level's exit changed them.
     */
    private static void resetCamera() {
        viewJumped = false;
        exitTargetX = 401408;
        exitTargetY = 389120;
        exitSpeedX = 9472;
        exitSpeedY = 8192;
    }

    /**
     * The level's enemies come from its events and the timed spawn queue, which starts empty.
     */
    private static void spawnEnemies() {
        initSpawns();
    }

    /**
     * No more timed spawns once the stage is ending.
     */
    private static void finishStage() {
        initSpawns();
    }
}
