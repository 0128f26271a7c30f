package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    private static MainApplication app;
    public static int selectedIndex = -1;
    public static boolean soundStarted = false;
    public static short hitCooldown = 0;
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
    public static final long FLAG_SOLID = 0x40000L | GameScreen.keyMaskMove;
    public static final long confirmKeyMask = 0x200000L | GameScreen.keyMaskAction;
    public static final long flagLeft = 0x20000L | GameScreen.keyMaskSide;
    public static final long FLAG_B = 0x80000L | GameScreen.keyMaskVertical;
    public static final long hitMaskE = 0x100000L | GameScreen.keyMaskSide;
    public static final long downKeyMask = 0x400000L | GameScreen.keyMaskVertical;
    /**
     * This has the same value as FLAG_SOLID, so tests against either mask match the same keys.
     */
    public static final long flagRight = 0x40000L | GameScreen.keyMaskMove;
    public static final long flagFire = 0x1000000L | GameScreen.keyMaskAction;
    /**
     * The low bits 0x2a0000 are 0x20000 | 0x80000 | 0x200000, the same bits used in flagLeft,
     * FLAG_B and confirmKeyMask. Combined with the side, vertical and action masks, this matches
     * any of those keys.
     */
    public static final long anyKeyMask = 0x2a0000L | GameScreen.keyMaskSide | GameScreen.keyMaskVertical | GameScreen.keyMaskAction;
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
    public static int frameCount = 0;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static byte difficulty;
    public static int timeLeft;
    public static long startTime;
    public static long pauseTime;
    public static int cameraX;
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
    public static byte menuIndex = 0;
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
    public static short messageTimer;
    public static byte dialogState;
    public static String inputText = "";
    /**
     * The last entry is an empty array, so code that indexes into an entry must check its length
     * before reading element 0.
     */
    public static final byte[][] frameTable = {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, new byte[0]};
    public static int animTick = 0;
    public static boolean animPaused;
    public static short cursorX = 50;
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
    public static short spawnX;
    public static short spawnY;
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
    public static short shakeX = 0;
    public static short shakeY = 0;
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
    public static byte[] slideSteps;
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
    public static final int boxWidth;
    public static final int boxX;
    public static final int boxY;
    public static final int boxOffRightX;
    public static final int boxOffLeftX;
    public static final int boxHeight;
    public static int menuScroll;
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
    public static int[] goalScores;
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
    public static byte bombCount;
    public static byte maxBombs;
    public static byte weaponType;
    public static boolean bombActive;
    public static boolean shieldActive;
    public static boolean magnetActive;
    public static byte powerUpType;
    public static boolean powerUpActive;
    public static int powerUpDuration;
    public static long[] powerUpEndTimes;
    public static boolean hudVisible;
    public static boolean hudFlash;
    public static int hudTimer;
    public static final int[] rankScores;
    public static final short[] swingOffsets;
    public static boolean[] achievements;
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
    public static final short[][] animations;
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
    public static boolean[] visitedTiles;
    public static byte pendingScreen;
    public static byte currentScreen;
    public static byte previousScreen;
    public static byte screenTransition;
    public static int lineHeight;
    private static int[][] layout;
    private static byte layoutMode;
    public static byte fontStyle;

    static {
        int[] goalValues = {10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 150000, 30000};
        slideX = 0;
        slideY = 0;
        slideTargetX = 0;
        slideTargetY = 0;
        slideSteps = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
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
        boxWidth = 176 - (panelInset << 1);
        // Same centring as panelX, with the same precedence: (176 - 164) >> 1 = 6.
        boxX = 176 - boxWidth >> 1;
        // The box sits near the bottom of the 180-pixel screen: 180 - (83 + 16) = 81 with the
        // default margin of 4.
        boxY = 180 - (83 + (panelMargin << 2));
        boxOffRightX = 176 + panelMargin * 2 + 24;
        // Unlike panelOffLeftX this subtracts the full screen width, not the box width, so the box
        // starts further left: -(176 + 4 + 24) = -204.
        boxOffLeftX = -(176 + panelMargin + 24);
        // With a margin of 4 this gives 84 + 16 + 23 = 123, which is taller than the 99 rows from
        // boxY to the bottom edge.
        boxHeight = 84 + panelMargin * 4 + 23;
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
        goalScores = new int[]{10000, 50000, 10000, 50000, 5000, 30000, 10000, 30000, 10000, 30000, 40000, 150000, 80000};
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
        powerUpDuration = 12288;
        powerUpEndTimes = new long[2];
        hudFlash = false;
        rankScores = new int[]{0, 1000, 0, 2000, 5000, 6000, 0, 10000, 20000, 0, 0};
        // This is a symmetric swing that runs from 192 down to -256 and back up to 256, in steps
        // of 64.
        swingOffsets = new short[]{192, 128, 64, 0, 0, -64, -128, -192, -256, -192, -128, -64, 0, 64, 128, 192, 256};
        achievements = new boolean[20];
        levelLengths = new int[]{3, 8, 13, 15, 19, 13, 21, 17, 20, 23, 23, 21, 21, 21, 21, 21};
        // Each sequence ends in a negative code. Frame indices are non-negative, and -3 and -4
        // appear as entries inside a sequence, so a reader must treat negative values as control
        // codes rather than frames.
        animations = new short[][]{{44, 45, 46, 47, 48, 49, -1}, {50, 51, 52, 53, 54, 55, -1}, {67, 68, 69, 70, 71, -2},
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
        visitedTiles = new boolean[100];
        previousScreen = -1;
        screenTransition = 0;
        lineHeight = 24;
    }

    /**
     * Storing the application and this instance in statics means only the most recently built
     * screen can be reached through them.
     */
    public GameScreen(MainApplication application) {
        super(application, 0);
        app = application;
        instance = this;
        GameData.init(56);
    }

    /**
     * lastTick is cleared only after resources load, so the time spent loading is not counted as
     * the first frame's elapsed time.
     */
    public final void start() {
        display.setFullScreenMode(true);
        setRunning(true);
        setVisible(true);
        // The new object is not kept anywhere; the call is made only for whatever its constructor
        // does.
        new GameData();
        resources.load();
        lastTick = 0L;
    }

    public final void logError(Throwable error) {
        error.printStackTrace();
    }

    /**
     * The screen is released before its assets, so nothing drawn from those assets is still in use
     * when they are freed.
     */
    public final void reset() {
        releaseScreen();
        resources.releaseAssets();
    }
}
