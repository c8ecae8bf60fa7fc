import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * All members are static, so there is one copy of this state per process. Values set in the static
 * block hold until code changes them.
 */
public final class GameScreen {
    private static GameState battle;
    private static TextTable inputHandler;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int defaultScale = 100;
    private static StringBuffer textBuffer;
    /**
     * Each name gets one random score in setupMenu.
     */
    private static final String[] playerNames = new String[]{"Tom", "Kira", "Olaf", "Greta", "Bruno", "Ines", "Paul", "Zoe", "Hugo", "Mira"};
    private static int gameSpeed;
    private static byte dirtyFlag;
    private static byte cursorMode = 0;
    private static Image backImage = null;
    private static final int[] angleTable = new int[]{0, 24895, 45955, 60060};
    private static int fontTitle = -1;
    public static int count;
    private static int fontBody = -1;
    public static int lineHeight;
    private static int editMode;
    private static int gridWidth = 10;
    private static int mapCols = 10;
    private static int[][] cellData = (int[][])null;
    private static int mapOffsetX;
    private static int mapWidthPx;
    private static int rowCount;
    private static int originX;
    private static int originY;
    private static int cellSize;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int viewLeft;
    private static int viewTop;
    private static int clipWidth;
    private static int cityLimit;
    private static int armyCount;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int halfCols;
    private static int culture;
    private static int[] trailX = new int[200];
    private static int[] trailY = new int[200];
    private static int[] trailAge = new int[200];
    private static int battleTimer;
    private static int endTile;
    private static int angleMask = 127;
    private static Sprite cityIcon = null;
    private static Sprite cursorSprite;
    private static final int[] animFrames = new int[]{0, 1, 2, 3, 3, 3, 3, 3, 2, 1, 0};
    private static int animIndex = 0;
    private static int boxWidth;
    private static int boxHeight;
    private static int halfCols2;
    private static int halfRows;
    private static int lastMouseX = -1000;
    private static int lastMouseY = -1000;
    private static int backBufCols;
    private static int backBufRows;
    private static Image backBuffer = null;
    private static int fireDelay = 3;
    private static int blinkPhase = 0;
    private static int altX;
    private static int altY;
    private static int pointX;
    private static int pointY;
    private static int burstLength = 5;
    private static int stunTimer;
    private static int accumulator;
    private static int bonus;
    private static int[] levelGold;
    private static int[] ammoTable;
    private static int[] damageTable;
    private static int selectedTower = 0;
    private static int cursorIndex = -1;
    private static int[] unitMoves;
    private static int gateRepRequired;
    private static int currentWeight;
    private static int ammo = -1;
    private static Image atlasImage;
    private static byte[] atlasData;
    private static int animFrame2;
    private static int nodeCount;
    private static int enemyIndexBase;
    private static int enemyOffset;
    private static int cityBase;
    private static int stateBase;
    private static int leftNode;
    private static int rightNode;
    private static int centerNode;
    private static int altNode;
    private static int[] activeSlots;
    private static int[] depthKey;
    private static int[] orderIndex;
    private static int activeCount = 0;
    public static int culledCount;
    private static int currentEra;
    private static int antIndex;
    private static int earnedGold;
    private static int foodCount;
    private static int costScaleA;
    private static int costScaleB;
    private static int costA;
    private static int costB;
    private static int initialGold;
    private static int initialFood;
    private static int iconXA;
    private static int iconXB;
    private static int friction;
    private static int iconY;
    private static int[] progressTable;
    private static int actionPoints;
    private static int citadelIndex;
    private static int[] citadelCosts;
    private static int bonusPoints;
    private static int fatigueTimer;
    private static int cooldown;
    private static int enemiesLeft = 0;
    private static int queuedCount = 0;
    private static int spawnInterval = 10;
    private static int spawnTimer = 0;
    private static int baseSpeed = 10;
    private static boolean firstWaveDone = false;
    private static int levelIndex = 0;
    private static String cityName;
    private static Sprite antSprite = null;
    /**
     * spriteSizes, rangeTable and ageColors each have 29 rows. In every rangeTable pair the first
     * value is the smaller.
     */
    private static final int[][] spriteSizes = new int[][]{{20, 20}, {20, 20}, {30, 30}, {20, 20}, {20, 20}, {33, 33}, {35, 36}, {24, 24}, {29, 29}, {20, 20}, {31, 31}, {30, 30}, {25, 25}, {32, 32}, {30, 30}, {20, 20}, {32, 32}, {23, 23}, {33, 33}, {35, 35}, {30, 30}, {22, 22}, {28, 28}, {30, 30}, {22, 22}, {43, 43}, {23, 23}, {43, 43}, {27, 27}};
    private static final int[][] rangeTable = new int[][]{{4, 8}, {5, 10}, {9, 15}, {8, 12}, {9, 13}, {10, 18}, {13, 15}, {7, 14}, {9, 11}, {4, 14}, {12, 20}, {10, 17}, {8, 17}, {10, 15}, {11, 23}, {4, 11}, {10, 14}, {7, 12}, {8, 19}, {10, 13}, {8, 19}, {6, 13}, {7, 16}, {9, 24}, {6, 13}, {14, 15}, {7, 13}, {14, 15}, {7, 29}};
    private static final int[] ageColors;
    private static final int[] colorTable;
    private static final int[] ageIndexMap;
    private static int[] rowMap;
    private static int maxCities;
    private static int[][] antFrames;
    private static final int[] enemyScreenX;
    private static final int[] enemyScreenY;
    private static final int[] enemyFacing;
    private static final int[] enemyType;
    private static final int[] enemyActive;
    private static final int[] enemyFraction;
    private static final int[] enemyHealth;
    private static final int[] enemyBarWidth;
    private static final int[] enemyOrder;
    private static final int[] enemyProgress;
    private static final int[] enemyNodeA;
    private static final int[] enemyNodeB;
    private static final int[] enemyLastDamage;
    private static final int[] enemyLastHit;
    private static final int[] moveTimer;
    private static final int[] enemyFlash;
    private static int healthScale;
    private static int labelOffsetX;
    private static int labelOffsetY;
    private static int lowHpThreshold;
    private static int animFrame;
    private static int animDelay;
    private static Sprite nextLevel;
    private static Sprite cellSprite;
    private static Sprite menuPanel;
    private static int blinkPhase2;
    private static int blinkTimer;
    private static int buildEnabled;
    private static int pulseTimer;
    private static int panelHeight2;
    private static int panelHeight3;
    private static int panelDrawY;
    private static int panelTargetY;
    private static int panelX2;
    private static int animTick;
    private static int popupOffsetX;
    private static int popupOffsetY;
    private static final int[] cellType;
    private static int activeMap;
    private static int[][][] animCells;
    private static final int[][] gridTemplate;
    private static int savedRow;
    private static int savedCol;
    private static final int[] labelX;
    private static final int[] labelWidth;
    private static int highlightX;
    private static int centerY;
    private static int curRow;
    private static int curCol;
    private static int activeRow;
    private static int activeCol;
    private static int stateIdle;
    private static int stateSelectTile;
    private static int stateBuild;
    private static int state;
    private static int iconIndex;
    private static boolean musicOn;
    private static Sprite cursorSprite2;
    private static boolean musicFlag;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorDrawX;
    private static int cursorDrawY;
    private static int lastInput;
    private static int velX;
    private static int velY;
    private static int mapViewWidth;
    private static boolean inputReady;
    private static int repeatCount;
    private static int costLimit;
    private static int[] armyOwner;
    private static int[] armyX;
    private static int[] armyY;
    private static int[] armyHp;
    private static int[] armyAttack;
    private static int[] armyDefense;
    private static int[] armySpeed;
    private static int[] armyRange;
    private static int[] armyCost;
    private static int[] armyUpkeep;
    private static int[][] armyPaths;
    private static int[] armyTargets;
    private static int[] armyStates;
    private static int enemyCount;
    private static int eventCount;
    private static int[] cityOffsets;
    private static int eventFlag;
    private static int[] cityBounds;
    private static final int[][] buildingIds;
    private static int[] buildLevels;
    private static int[][] damageMatrix;
    private static int lastShotTime;
    private static int[][] cooldownTable;
    private static int[] hitRadii;
    private static int[][] buildingStats;
    private static Image enemyImage;
    private static byte[] spriteData;
    private static final int[] buildingIcons;
    private static final int[] radiusLevels;
    private static final int[] rangeSquared;
    private static final int[] spriteWidths;
    private static final int[] spriteHeights;
    private static int fillColor;
    private static int arcAngle;
    private static int maxBuildings;
    private static int[] buildQueue;
    private static int[] buildTimers;
    private static int[] buildCosts;
    private static int[] buildOwners;
    private static int[] buildTypes;
    private static int[] buildSlots;
    private static int[] buildStates;
    private static int[] buildTargets;
    private static Sprite arrowSprite;
    private static boolean confirmed;
    private static boolean finishing;
    private static boolean animating;
    private static boolean closing;
    private static int transitionDelay;
    private static int panelX;
    private static int panelY;
    private static int targetWidth;
    private static int panelRemaining;
    private static int currentWidth;
    private static int currentHeight;
    private static int itemSpan;
    private static int panelHeight;
    private static Cursor menu;
    private static int currentCiv;
    private static int flagBits;
    private static int cityIndex;
    private static int actionType;
    private static int currentState;
    private static int currentParam;
    private static boolean currentFlag;
    private static int footerHeight;
    private static int scrollBaseY;
    private static int scrollOffset2;
    private static int scrollMin2;
    private static int scrollStep;
    private static int scrollTimer;
    private static int labelX2;
    private static int labelY;
    private static int headerX;
    private static int headerY;
    private static int mapX;
    private static int mapY;
    private static int statX;
    private static int statStartY;
    private static int flags;
    private static int lastTargetY;
    private static int dialogY;
    private static int dialogX;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int footerY;
    private static int viewHeight;
    private static final int[][] tileSprites;
    private static final int[] scrollOffset;
    private static final int[][][] cells;
    private static final int visibleThreshold;
    private static final int[] tutorialSteps;
    private static final int[][] neighbors;
    private static int selectedRow;
    private static int selectedCol;
    private static int currentIndex;
    private static int itemStep;
    private static int areaHeight;
    private static int targetIndex;
    private static int areaY;
    private static int bonusA;
    private static int bonusB;
    private static Image cellImage;
    private static Sprite[] borderSprites;
    private static Image markImage;
    private static Image flagImage;
    private static Sprite iconSprite;
    private static int rowGap;
    private static int visibleLines;
    private static int visibleCount;
    private static int firstVisible;
    private static int scrollPos;
    private static int scrollMin;
    private static int scrollMax;
    private static boolean scrollable;
    private static int scrollDelay;
    private static Sprite counterSprite;
    private static Sprite cityBar;
    private static int flashTimer;
    private static int hudLeft;
    private static int hudBottom;
    private static int barHeight;
    private static final int[] colorRamp;
    private static int dirtyMask;
    private static int dirtyFlags;
    private static int[] configValues;
    private static byte[] frameData;
    private static Image backgroundImage;
    private static int frameCount;
    private static int frameIndex;
    private static int frameTimer;
    private static long lastTickTime;
    private static Image menuImage;
    private static Sprite arrowSprite2;
    private static boolean hasSave;
    private static int keyCode;
    private static boolean isoMode;
    private static boolean fullscreenEnabled;
    private static boolean cursorMode2;
    private static Sprite countryIconsSprite;
    private static int dialogTextY;
    private static int dialogContentH;
    private static int dialogBoxY;
    private static int dialogRemain;
    private static int backupCe;
    private static int backupCf;
    private static boolean backupShown;
    private static int introX;
    private static int introY;
    private static int iconCount;
    private static final byte[][] triggerSequences;
    private static int[] keyHistory;
    private static boolean fromMenu;
    private static int continueIndex;
    private static boolean firstRun;
    private static int linkIndex;
    public static int firstVisibleIndex;
    public static int visibleCount2;
    public static int hiddenCountTotal;
    private static boolean musicOn2;
    private static boolean menuHeld;
    private static boolean ready;
    private static boolean actionDone;
    private static boolean deviceAvailable;
    private static final boolean debugBuild;
    private static Image logoImage;
    private static int lastCommand;
    private static long lastTickSample;
    private static long tickSample;
    private static long lastTickTime2;
    private static long lockedMask;
    private static boolean finishOnLoad;
    private static boolean loadAllTasks;
    private static boolean synchronousLoad;
    private static int dotFrame;
    private static boolean hasMenu;
    private static String yesLabel;
    private static String noLabel;
    private static String titleText;
    private static String fallbackUrl;
    private static String pendingUrl;
    private static String linkLabel;
    private static String hintText;
    private static boolean loaded;
    private static boolean hasContinue;
    private static boolean disabled;
    private static boolean hasCredits;
    private static boolean fallbackBlocked;
    private static Image bannerImage;
    private static boolean hasExit;
    private static String[] linkKeys;
    private static String[] links;
    private static String[] labels;
    private static DataInputStream saveReader;
    private static ByteArrayInputStream saveStream;
    private static boolean loadPending;
    private static byte lastByte;
    private static int redrawCounter;
    private static boolean needsRedraw;

    static {
        int[] frameDurations = {4, 4, 5, 7, 7, 15, 11, 6, 5, 8, 7, 7, 10, 10, 15, 6, 12, 6, 8, 9, 10, 6, 8, 7, 7, 13, 7, 13, 11};
        ageColors = new int[]{2, 2, 2, 2, 2, 2, 1, 2, 1, 2, 1, 2, 2, 1, 1, 2, 1, 2, 1, 2, 2, 2, 2, 2, 2, 1, 2, 1, 1};
        int[] typeFlags = {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1};
        // colorTable and ageIndexMap hold the same 50 values, each from 0 to 28, which is the
        // index range of the 29-row tables above. They are separate arrays, so changing one leaves
        // the other as it is.
        colorTable = new int[]{0, 0, 0, 1, 1, 2, 0, 1, 3, 2, 4, 4, 5, 4, 7, 8, 7, 2, 5, 6, 9, 10, 6, 11, 9, 12, 13, 14, 15, 15, 16, 16, 17, 18, 17, 19, 18, 20, 21, 22, 23, 24, 22, 23, 25, 23, 22, 26, 27, 28};
        ageIndexMap = new int[]{0, 0, 0, 1, 1, 2, 0, 1, 3, 2, 4, 4, 5, 4, 7, 8, 7, 2, 5, 6, 9, 10, 6, 11, 9, 12, 13, 14, 15, 15, 16, 16, 17, 18, 17, 19, 18, 20, 21, 22, 23, 24, 22, 23, 25, 23, 22, 26, 27, 28};
        rowMap = null;
        antFrames = (int[][])null;
        // All sixteen per-enemy arrays are sized 40. Keep them the same length.
        enemyScreenX = new int[40];
        enemyScreenY = new int[40];
        enemyFacing = new int[40];
        enemyType = new int[40];
        enemyActive = new int[40];
        enemyFraction = new int[40];
        enemyHealth = new int[40];
        enemyBarWidth = new int[40];
        enemyOrder = new int[40];
        enemyProgress = new int[40];
        enemyNodeA = new int[40];
        enemyNodeB = new int[40];
        enemyLastDamage = new int[40];
        enemyLastHit = new int[40];
        moveTimer = new int[40];
        enemyFlash = new int[40];
        animFrame = 0;
        animDelay = 1;
        blinkTimer = 0;
        pulseTimer = 10;
        cellType = new int[14];
        animCells = new int[][][]{{{0}, {1}, {2}, {3}, {4}, {12}}, {{5}, {6}, {12}}, {{8}, {9}, {10}, {11}, {7}, {13}, {12}}};
        gridTemplate = new int[][]{{5, 0}, {2, 0}, {6, 0}};
        labelX = new int[3];
        labelWidth = new int[3];
        stateIdle = 0;
        stateSelectTile = 1;
        stateBuild = 2;
        state = stateIdle;
        iconIndex = 0;
        musicOn = false;
        cursorSprite2 = null;
        musicFlag = true;
        lastInput = 0;
        velX = 0;
        velY = 0;
        inputReady = true;
        repeatCount = 0;
        enemyCount = 0;
        // The five groups list each id from 0 to 22 exactly once, 23 in all. This matches the 23
        // entries of buildingIcons, which is itself an ordering of 0 to 22.
        buildingIds = new int[][]{{0, 1, 4, 6, 9, 13, 18}, {2, 3, 5, 7, 10, 14, 19}, {8, 11, 15, 20}, {17, 22}, {12, 16, 21}};
        enemyImage = null;
        spriteData = null;
        buildingIcons = new int[]{0, 1, 7, 8, 2, 9, 3, 10, 14, 4, 11, 15, 18, 5, 12, 16, 19, 21, 6, 13, 17, 20, 22};
        radiusLevels = new int[]{1, 2, 3, 4};
        rangeSquared = new int[4];
        spriteWidths = new int[4];
        spriteHeights = new int[4];
        fillColor = 16777215;
        arcAngle = 0;
        arrowSprite = null;
        confirmed = true;
        animating = false;
        closing = false;
        transitionDelay = 0;
        menu = new Cursor();
        currentCiv = 0;
        flagBits = 0;
        cityIndex = 0;
        actionType = 0;
        currentState = -1;
        currentParam = -1;
        currentFlag = false;
        tileSprites = new int[][]{{0, 15466496}, {0, 15504640}, {0, 10011942}, {0, 2534085}, {0, 3355443}};
        scrollOffset = new int[2];
        // The first fields run from 0 to 24 in order across all rows, matching the 25 slots of
        // tutorialSteps and neighbors. The second and third fields name an earlier first field or
        // -1.
        cells = new int[][][]{{{0, -1, -1, 0}, {1, -1, -1, 10}}, {{2, 0, -1, 0}, {3, 1, -1, 5}, {4, 1, -1, 10}},
                {{5, 2, -1, 0}, {6, 2, -1, 15}, {7, 3, -1, 5}, {8, 4, -1, 10}},
                {{9, 5, -1, 0}, {10, 6, -1, 15}, {11, 6, -1, 15}, {12, 7, -1, 5}, {13, 8, -1, 10}},
                {{14, 9, -1, 0}, {15, 10, -1, 15}, {16, 11, -1, 15}, {17, 12, -1, 5}, {18, 13, -1, 10}},
                {{19, 14, 15, 12}, {20, 15, -1, 15}, {21, 15, 17, 7}, {22, 16, -1, 15}, {23, 17, -1, 5},
                {24, 18, -1, 10}}};
        // This is fixed at 6, the length of the last row of cells. It is computed once at class
        // load, so it must come after cells is built.
        visibleThreshold = cells[5].length;
        tutorialSteps = new int[25];
        neighbors = new int[25][2];
        selectedRow = 0;
        selectedCol = 0;
        currentIndex = 240;
        targetIndex = 50;
        areaY = 50;
        bonusA = 0;
        bonusB = 10000;
        cellImage = null;
        borderSprites = new Sprite[3];
        markImage = null;
        flagImage = null;
        iconSprite = null;
        rowGap = 4;
        visibleLines = 0;
        scrollPos = 0;
        scrollMin = 0;
        scrollMax = 0;
        scrollable = false;
        scrollDelay = 10;
        counterSprite = null;
        cityBar = null;
        flashTimer = 19;
        colorRamp = new int[6];
        dirtyMask = -1;
        dirtyFlags = -1;
        frameData = null;
        backgroundImage = null;
        frameTimer = 0;
        hasSave = false;
        keyCode = -1;
        isoMode = true;
        fullscreenEnabled = true;
        cursorMode2 = false;
        countryIconsSprite = null;
        // The sequence lengths are 9, 11, 7 and 12, so keyHistory must keep at least 12 slots for
        // recordKey's index to stay in range.
        triggerSequences = new byte[][]{{52, 50, 54, 52, 55, 56, 51, 55, 55}, {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48},
                {55, 57, 55, 52, 54, 51, 54}, {50, 54, 54, 52, 52, 52, 53, 50, 56, 52, 54, 54}};
        keyHistory = new int[12];
        fromMenu = false;
        continueIndex = -1;
        firstRun = false;
        linkIndex = -1;
        ready = false;
        actionDone = false;
        deviceAvailable = true;
        // This call also sets musicOn2 and menuHeld during class initialisation; see
        // detectDebugBuild.
        debugBuild = detectDebugBuild();
        logoImage = null;
        lastTickSample = 0L;
        tickSample = 0L;
        lastTickTime2 = 0L;
        lockedMask = 412332590592L;
        loadAllTasks = false;
        synchronousLoad = false;
        dotFrame = 0;
        hasMenu = false;
        yesLabel = null;
        noLabel = null;
        titleText = null;
        fallbackUrl = null;
        pendingUrl = null;
        linkLabel = null;
        hintText = null;
        loaded = false;
        hasContinue = false;
        disabled = true;
        hasCredits = true;
        fallbackBlocked = false;
        bannerImage = null;
        hasExit = false;
        linkKeys = new String[]{"en-GB", "de-DE", "es-ES", "fr-FR", "it-IT"};
        links = new String[5];
        labels = new String[5];
        saveReader = null;
        saveStream = null;
        loadPending = false;
        redrawCounter = 0;
    }

    private static void collectGarbage() {
        System.gc();
        try {
            // The 50 ms pause follows the gc request. An interrupt only cuts the pause short, and
            // the exception is swallowed.
            Thread.sleep(50L);
        } catch (Exception ex) {
        }

    }

    public static void layoutMenu(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void setupMenu() {
        battle = GameMidlet.mainState;
        for(int i = 0; i < playerNames.length; i++) {
            // Each score is a multiple of 100 from 0 to 74900. The remainder is taken before
            // Math.abs, so abs never sees Integer.MIN_VALUE. For example, a remainder of -12345
            // becomes 12345, then 12300.
            battle.addEntry(playerNames[i], Math.abs(random.nextInt()%75000)/100*100);
        }
        // finish is called once, after all ten entries are added.
        battle.finish();
    }

    // 16.16 fixed-point division
    private static int fixedDivide(int dividend, int divisor) {
        // Shifting left by 32 and back by 16 nets a 16-bit left shift of the dividend, so two
        // 16.16 inputs give a 16.16 quotient. For example, 3.0 (196608) over 2.0 (131072) gives
        // 98304, which is 1.5. A zero divisor throws ArithmeticException, and a quotient beyond
        // the int range wraps on the cast.
        long shifted = (long)dividend << 32;
        long quotient = shifted / (long)divisor;
        // The arithmetic right shift rounds negative quotients toward minus infinity, not toward
        // zero.
        return (int)(quotient >> 16);
    }

    // Pushes the key into the history and checks the history against the key sequences
    private static void recordKey(int key){
        int i;
        // Moves the history one slot toward the front and drops the oldest key. keyHistory starts
        // all zero, so its leading slots hold 0 until twelve keys have arrived.
        for(i = 0; i < keyHistory.length-1; i++){
            keyHistory[i] = keyHistory[i+1];
        }
        keyHistory[i] = key;
        for(int j = 0; j < triggerSequences.length; j++){
            for(i = 0; i < triggerSequences[j].length; i++){
                // Each sequence is compared with the newest keys, ending at the key just stored,
                // so a match fires when its last key arrives. The start index is keyHistory.length
                // minus the sequence length, so no sequence may be longer than keyHistory.
                if(triggerSequences[j][i] != keyHistory[keyHistory.length-triggerSequences[j].length+i]){
                    // Setting i back to 0 makes the length test below fail for this sequence.
                    i = 0;
                    break;
                }
            }
            if(i == triggerSequences[j].length){
                // Only the third and fourth sequences have a case here, so a match on the first
                // two has no effect.
                switch(j){
                    case 2:
                        String text = "Num alp: " + Display.getDisplay(GameMidlet.midlet).numAlphaLevels() + "\n Num col: " + Display.getDisplay(GameMidlet.midlet).numColors();
                        text += "\n MMAPI: " + System.getProperty("microedition.media.version");
                        text += "\n Mixing: " + System.getProperty("supports.mixing");
                        text += "\n Double: " + GameMidlet.canvas.isDoubleBuffered();
                        String[] sprt_type;
                        try{
                            // A null protocol asks for the content types of every protocol. If the
                            // query throws, the list stays empty and the rest of the report is
                            // still shown.
                            sprt_type = Manager.getSupportedContentTypes(null);
                        }
                        catch(Exception exc){
                            sprt_type = new String[0];
                        }
                        for(int typeIndex = 0; typeIndex < sprt_type.length; typeIndex++){
                            text += "\n" + sprt_type[typeIndex];
                        }
                        text += "\n" + System.getProperty("audio.encodings");
                        Alert alert = new Alert("SysInfo", text, null, AlertType.INFO);
                        // FOREVER keeps the alert up until the user dismisses it. The display then
                        // returns to the game canvas.
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(GameMidlet.midlet).setCurrent(alert, GameMidlet.canvas);
                        break;
                    case 3:
                        resetGameState();
                        setState(3, -1);
                        break;
                }
            }
        }
    }

    /**
     * Returns -1 for null and -2 for an unrecognised name, so the two cases stay distinct.
     * Matching is exact and case-sensitive. Results 0 to 4 follow the same order as linkKeys. The
     * accented names are written as Unicode escapes, so the match does not depend on the source
     * file encoding.
     */
    private static int getLanguageIndex(String name) {
        if (name == null) {
            return -1;
        } else if (name.compareTo("English") == 0) {
            return 0;
        } else if (name.compareTo("Deutsch") == 0) {
            return 1;
        } else if (name.compareTo("Espa\u00f1ol") == 0) {
            return 2;
        } else if (name.compareTo("Fran\u00e7ais") == 0) {
            return 3;
        } else {
            return name.compareTo("Italiano") == 0 ? 4 : -2;
        }
    }

    private static void resetCursorMode() {
        cursorMode = 1;
    }

    /**
     * This is called from the static initializer. Its real effect is the two assignments; the
     * result is always false.
     */
    private static boolean detectDebugBuild() {
        musicOn2 = true;
        menuHeld = false;
        return false;
    }

    public static void onMediaEvent(int event, String param) {
        // The identity test catches the same literal without a full compare, and equals still
        // matches an equal string from elsewhere. Only the change from unavailable to available
        // acts. In phases 2 and 4 audio resumes at once; in any other phase only ready is set.
        if (("deviceAvailable" == param || "deviceAvailable".equals(param)) && !deviceAvailable) {
            deviceAvailable = true;
            if (GameMidlet.phase != 2 && GameMidlet.phase != 4) {
                ready = true;
            } else {
                resumeAudio();
            }
        }

        // Losing the device only clears the flag, so the next deviceAvailable event is the one
        // that acts.
        if ("deviceUnavailable" == param || "deviceUnavailable".equals(param)) {
            deviceAvailable = false;
        }

        if (event <= 3 || "started" != param) {
            "started".equals(param);
        }

        if (event > 3 && "endOfMedia" != param && "stopped" != param && !"endOfMedia".equals(param)) {
            "stopped".equals(param);
        }

    }

    private static void refreshAudio() {
        // Nothing changes unless musicOn2 or menuHeld is on and actionDone is set.
        if ((musicOn2 || menuHeld) && actionDone) {
            GameMidlet.focusIndex = -1;
            GameMidlet.focusKind = 0;
            GameMidlet.player.setVolume(30);
            GameMidlet.player.setLoop(false);
        }
    }

    private static void resumeAudio() {
        refreshAudio();
    }

    private static void updateAudioState() {
        // Nothing happens while the device is unavailable, and ready is cleared only when it is
        // available.
        if (deviceAvailable) {
            GameMidlet.pendingAction = 0;
            ready = false;
            refreshAudio();
            // Playback restarts only when musicOn2 is on, hasSave is false and actionDone is set.
            // In every case pendingAction ends at 0.
            if (!musicOn2 || hasSave || !actionDone) {
                GameMidlet.pendingAction = 0;
            } else {
                GameMidlet.player.play(GameMidlet.resumeIndex, 0);
            }

        }
    }

    private static void showMessage(String text, int duration, Image image) {
        GameMidlet.showMessage(text, duration, image);
    }

}
