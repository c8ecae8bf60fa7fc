import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * All members are static, so there is one copy of this state per process. Values set in the static
 * block hold until code changes them.
 */
public final class GameScreen {
    private static PersistentPriorityList highScores;
    private static LocaleBundle textTable;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameTime = 100;
    private static StringBuffer textBuffer;
    /**
     * Each name gets one random score in fillDefaultScores.
     */
    private static final String[] playerNames = new String[]{"Tom", "Kira", "Olaf", "Greta", "Bruno", "Ines", "Paul", "Zoe", "Hugo", "Mira"};
    private static int phase;
    private static byte fullRedraw;
    private static byte cursorMode = 0;
    private static Image sheetImage = null;
    private static final int[] angleTable = new int[]{0, 24895, 45955, 60060};
    private static int fontTitle = -1;
    public static int titleHeight;
    private static int fontBody = -1;
    public static int lineHeight;
    private static int editMode;
    private static int gridWidth = 10;
    private static int gridHeight = 10;
    private static int[][] cellData = null;
    private static int isoScale;
    private static int mapWidthPx;
    private static int mapHeightPx;
    private static int originX;
    private static int originY;
    private static int minOriginX;
    private static int maxOriginX;
    private static int minOriginY;
    private static int maxOriginY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    private static int[] pathCol = new int[200];
    private static int[] pathRow = new int[200];
    private static int[] stepLeader = new int[200];
    private static int lastPathStep;
    private static int gateStep;
    private static int stepPosMask = 127;
    private static Sprite tileSprite = null;
    private static Sprite tileCursor;
    private static final int[] cursorAnimFrames = new int[]{0, 1, 2, 3, 3, 3, 3, 3, 2, 1, 0};
    private static int cursorAnimIndex = 0;
    private static int tileWidth;
    private static int tileHeight;
    private static int halfTileWidth;
    private static int halfTileHeight;
    private static int lastScrollCol = -1000;
    private static int lastScrollRow = -1000;
    private static int backBufCols;
    private static int backBufRows;
    private static Image backBuffer = null;
    private static int fireDelay = 3;
    private static int blinkPhase = 0;
    private static int altX;
    private static int altY;
    private static int gateScreenX;
    private static int gateScreenY;
    private static int maxGateShakes = 5;
    private static int gateShakes;
    private static int gateStrength;
    private static int gateDecay;
    private static int[] gateMaxStrengths;
    private static int[] gateUpgradeCosts;
    private static int[] gateRepairCosts;
    private static int gateLevel = 0;
    private static int repairDiscountLevel = -1;
    private static int[] repairDiscounts;
    private static int gateMaxStrength;
    private static int repairCost;
    private static int upgradeCost = -1;
    private static Image gatesImage;
    private static byte[] gatesData;
    private static int gateFrame;
    private static int nodeCount;
    private static int towerIdBase;
    private static int enemyIdBase;
    private static int towerIdLimit;
    private static int markerBase;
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
    private static int waveIndex;
    private static int score;
    private static int money;
    private static int startTechPoints;
    private static int bonusStartTechPoints;
    private static int startMoney;
    private static int bonusStartMoney;
    private static int startPoints;
    private static int bonusStartPoints;
    private static int startInterest;
    private static int bonusStartInterest;
    private static int interestRate;
    private static int interestLevel;
    private static int[] interestRaises;
    private static int actionPoints;
    private static int citadelIndex;
    private static int[] citadelCosts;
    private static int bonusPoints;
    private static int lossesToRefund;
    private static int purchasesToBonus;
    private static int enemiesLeft = 0;
    private static int enemiesAlive = 0;
    private static int spawnInterval = 10;
    private static int spawnTimer = 0;
    private static int baseSpeed = 10;
    private static boolean wavePastGate = false;
    private static int activeWave = 0;
    private static String waveTitle;
    private static Sprite antSprite = null;
    /**
     * spriteSizes, spriteAnchors and framesPerFacing each have 29 rows. In every spriteAnchors pair the first
     * value is the smaller.
     */
    private static final int[][] spriteSizes = new int[][]{{20, 20}, {20, 20}, {30, 30}, {20, 20}, {20, 20}, {33, 33}, {35, 36}, {24, 24}, {29, 29}, {20, 20}, {31, 31}, {30, 30}, {25, 25}, {32, 32}, {30, 30}, {20, 20}, {32, 32}, {23, 23}, {33, 33}, {35, 35}, {30, 30}, {22, 22}, {28, 28}, {30, 30}, {22, 22}, {43, 43}, {23, 23}, {43, 43}, {27, 27}};
    private static final int[][] spriteAnchors = new int[][]{{4, 8}, {5, 10}, {9, 15}, {8, 12}, {9, 13}, {10, 18}, {13, 15}, {7, 14}, {9, 11}, {4, 14}, {12, 20}, {10, 17}, {8, 17}, {10, 15}, {11, 23}, {4, 11}, {10, 14}, {7, 12}, {8, 19}, {10, 13}, {8, 19}, {6, 13}, {7, 16}, {9, 24}, {6, 13}, {14, 15}, {7, 13}, {14, 15}, {7, 29}};
    private static final int[] framesPerFacing;
    private static final int[] waveEnemyName;
    private static final int[] waveEnemyType;
    private static int[] speedTable;
    private static int regenInterval;
    private static int[][] waveTable;
    private static final int[] enemyScreenX;
    private static final int[] enemyScreenY;
    private static final int[] enemyFacing;
    private static final int[] enemyType;
    private static final int[] enemyPathStep;
    private static final int[] enemyStepProgress;
    private static final int[] enemyHealth;
    private static final int[] enemyBarWidth;
    private static final int[] enemyOrder;
    private static final int[] enemyProgress;
    private static final int[] enemyX;
    private static final int[] enemyY;
    private static final int[] enemySlow;
    private static final int[] enemySlowTimer;
    private static final int[] regenTimer;
    private static final int[] enemyFlash;
    private static int healthScale;
    private static int labelOffsetX;
    private static int labelOffsetY;
    private static int lowHpThreshold;
    private static int animFrame;
    private static int animDelay;
    private static Sprite popupIcons;
    private static Sprite popupCursor;
    private static Sprite popupMiniIcons;
    private static int menuCursorBlink;
    private static int blinkTimer;
    private static int showReason;
    private static int pulseTimer;
    private static int sidePanelHeight;
    private static int sidePanelWidth;
    private static int sidePanelX;
    private static int sidePanelTargetX;
    private static int sidePanelY;
    private static int animTick;
    private static int popupOffsetX;
    private static int popupOffsetY;
    private static final int[] menuEntryStates;
    private static int activeMenu;
    private static int[][][] menuLayouts;
    private static final int[][] menuStartCells;
    private static int savedCol;
    private static int savedRow;
    private static final int[] menuPanelHeights;
    private static final int[] menuPanelWidths;
    private static int cursorAnchorX;
    private static int cursorAnchorY;
    private static int curCol;
    private static int curRow;
    private static int activeCol;
    private static int activeRow;
    private static int stateIdle;
    private static int stateSelectTile;
    private static int stateBuild;
    private static int state;
    private static int iconIndex;
    private static boolean confirmPlacement;
    private static Sprite cursorSprite;
    private static boolean cursorSteps;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorDrawX;
    private static int cursorDrawY;
    private static int lastInput;
    private static int velX;
    private static int velY;
    private static int inverseHalfTileWidth;
    private static boolean inputReady;
    private static int repeatCount;
    private static int maxTowers;
    private static int[] towerKind;
    private static int[] towerLevel;
    private static int[] towerBuilding;
    private static int[] towerCol;
    private static int[] towerRow;
    private static int[] towerX;
    private static int[] towerY;
    private static int[] towerScreenX;
    private static int[] towerScreenY;
    private static int[] towerCooldown;
    private static int[][] towerPathSpans;
    private static int[] towerFireFrame;
    private static int[] towerRange;
    private static int towerCount;
    private static int upgradePriceLevel;
    private static int[] upgradePriceScale;
    private static int refundLevel;
    private static int[] refundScale;
    private static final int[][] buildingIds;
    private static int[] buildLevels;
    private static int[][] damageMatrix;
    private static int slowDuration;
    private static int[][] cooldownTable;
    private static int[] hitRadii;
    private static int[][] buildingStats;
    private static Image towersImage;
    private static byte[] towersData;
    private static final int[] buildingIcons;
    private static final int[] radiusLevels;
    private static final int[] rangeSquared;
    private static final int[] rangeWidths;
    private static final int[] rangeHeights;
    private static int rangeColor;
    private static int arcAngle;
    private static int maxProjectiles;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectileBuilding;
    private static int[] projectileStepX;
    private static int[] projectileStepY;
    private static int[] projectileTargetX;
    private static int[] projectileTargetY;
    private static int[] projectileSteps;
    private static Sprite frameParts;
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
    private static TextWrapper textBox;
    private static int currentCiv;
    private static int tutorialFlags;
    private static int tutorialId;
    private static int actionType;
    private static int currentState;
    private static int currentParam;
    private static boolean currentFlag;
    private static int scoreListHeight;
    private static int scoreListY;
    private static int scoreScroll;
    private static int scoreScrollMin;
    private static int scoreScrollStep;
    private static int scoreScrollDelay;
    private static int titleX;
    private static int titleY;
    private static int headerX;
    private static int headerY;
    private static int mapX;
    private static int mapY;
    private static int statX;
    private static int statStartY;
    private static int pageFlags;
    private static int secondPageRemaining;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int footerY;
    private static int textViewHeight;
    private static final int[][] barColors;
    private static final int[] barWidths;
    private static final int[][][] techTree;
    private static final int visibleThreshold;
    private static final int[] techStates;
    private static final int[][] techPositions;
    private static int selectedRow;
    private static int selectedCol;
    private static int boardX;
    private static int itemStep;
    private static int areaHeight;
    private static int boardTargetX;
    private static int boardY;
    private static int techPoints;
    private static int techPointValue;
    private static Image techButton;
    private static Sprite[] techArrows;
    private static Image techShield;
    private static Image techLock;
    private static Sprite techIcons;
    private static int rowGap;
    private static int visibleLines;
    private static int visibleCount;
    private static int firstVisible;
    private static int scrollPos;
    private static int scrollMin;
    private static int scrollMax;
    private static boolean scrollable;
    private static int scrollDelay;
    private static Sprite hudIcons;
    private static Sprite hudProgressBar;
    private static int gateBarFill;
    private static int hudWidth;
    private static int hudHeight;
    private static int barHeight;
    private static final int[] colorRamp;
    private static int flashStep;
    private static int dirtyFlags;
    private static int digitMode;
    private static int[] configValues;
    private static byte[] splashData;
    private static Image splashImage;
    private static int splashFrameCount;
    private static int splashFrame;
    private static int splashTimer;
    private static long lastTickTime;
    private static Image menuImage;
    private static Sprite menuArrows;
    private static boolean paused;
    private static int keyCode;
    private static boolean cursorStepsOption;
    private static boolean tutorialEnabled;
    private static boolean confirmPlacementOption;
    private static Sprite countryIconsSprite;
    private static int dialogTextY;
    private static int dialogContentH;
    private static int dialogBoxY;
    private static int dialogRemain;
    private static int pausedState;
    private static int pausedParam;
    private static boolean pausedFlag;
    private static int menuTop;
    private static int menuHeight;
    private static int iconCount;
    private static final byte[][] triggerSequences;
    private static int[] keyHistory;
    private static boolean continuing;
    private static int continueIndex;
    private static boolean firstRun;
    private static int linkIndex;
    public static int firstVisibleIndex;
    public static int menuRows;
    public static int visibleItemCount;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean audioPending;
    private static boolean soundAnswered;
    private static boolean deviceAvailable;
    private static final boolean debugBuild;
    private static Image logoImage;
    private static int screenAfterLoading;
    private static long loadedTasks;
    private static long requestedTasks;
    private static long lastRequest;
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
    private static boolean promoSkipped;
    private static boolean promoDirect;
    private static boolean promoAvailable;
    private static int menuScroll;
    private static int menuSelection;
    private static Image bannerImage;
    private static boolean hasExit;
    private static String[] linkKeys;
    private static String[] links;
    private static String[] labels;
    private static DataInputStream saveReader;
    private static ByteArrayInputStream saveStream;
    private static boolean loadPending;
    private static byte postedCode;
    private static int redrawCounter;
    private static boolean needsRedraw;

    static {
        int[] frameDurations = {4, 4, 5, 7, 7, 15, 11, 6, 5, 8, 7, 7, 10, 10, 15, 6, 12, 6, 8, 9, 10, 6, 8, 7, 7, 13, 7, 13, 11};
        framesPerFacing = new int[]{2, 2, 2, 2, 2, 2, 1, 2, 1, 2, 1, 2, 2, 1, 1, 2, 1, 2, 1, 2, 2, 2, 2, 2, 2, 1, 2, 1, 1};
        int[] typeFlags = {0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1};
        // waveEnemyName and waveEnemyType hold the same 50 values, each from 0 to 28, which is the
        // index range of the 29-row tables above. They are separate arrays, so changing one leaves
        // the other as it is.
        waveEnemyName = new int[]{0, 0, 0, 1, 1, 2, 0, 1, 3, 2, 4, 4, 5, 4, 7, 8, 7, 2, 5, 6, 9, 10, 6, 11, 9, 12, 13, 14, 15, 15, 16, 16, 17, 18, 17, 19, 18, 20, 21, 22, 23, 24, 22, 23, 25, 23, 22, 26, 27, 28};
        waveEnemyType = new int[]{0, 0, 0, 1, 1, 2, 0, 1, 3, 2, 4, 4, 5, 4, 7, 8, 7, 2, 5, 6, 9, 10, 6, 11, 9, 12, 13, 14, 15, 15, 16, 16, 17, 18, 17, 19, 18, 20, 21, 22, 23, 24, 22, 23, 25, 23, 22, 26, 27, 28};
        speedTable = null;
        waveTable = null;
        // All sixteen per-enemy arrays are sized 40. Keep them the same length.
        enemyScreenX = new int[40];
        enemyScreenY = new int[40];
        enemyFacing = new int[40];
        enemyType = new int[40];
        enemyPathStep = new int[40];
        enemyStepProgress = new int[40];
        enemyHealth = new int[40];
        enemyBarWidth = new int[40];
        enemyOrder = new int[40];
        enemyProgress = new int[40];
        enemyX = new int[40];
        enemyY = new int[40];
        enemySlow = new int[40];
        enemySlowTimer = new int[40];
        regenTimer = new int[40];
        enemyFlash = new int[40];
        animFrame = 0;
        animDelay = 1;
        blinkTimer = 0;
        pulseTimer = 10;
        menuEntryStates = new int[14];
        menuLayouts = new int[][][]{{{0}, {1}, {2}, {3}, {4}, {12}}, {{5}, {6}, {12}}, {{8}, {9}, {10}, {11}, {7}, {13}, {12}}};
        menuStartCells = new int[][]{{5, 0}, {2, 0}, {6, 0}};
        menuPanelHeights = new int[3];
        menuPanelWidths = new int[3];
        stateIdle = 0;
        stateSelectTile = 1;
        stateBuild = 2;
        state = stateIdle;
        iconIndex = 0;
        confirmPlacement = false;
        cursorSprite = null;
        cursorSteps = true;
        lastInput = 0;
        velX = 0;
        velY = 0;
        inputReady = true;
        repeatCount = 0;
        towerCount = 0;
        // The five groups list each id from 0 to 22 exactly once, 23 in all. This matches the 23
        // entries of buildingIcons, which is itself an ordering of 0 to 22.
        buildingIds = new int[][]{{0, 1, 4, 6, 9, 13, 18}, {2, 3, 5, 7, 10, 14, 19}, {8, 11, 15, 20}, {17, 22}, {12, 16, 21}};
        towersImage = null;
        towersData = null;
        buildingIcons = new int[]{0, 1, 7, 8, 2, 9, 3, 10, 14, 4, 11, 15, 18, 5, 12, 16, 19, 21, 6, 13, 17, 20, 22};
        radiusLevels = new int[]{1, 2, 3, 4};
        rangeSquared = new int[4];
        rangeWidths = new int[4];
        rangeHeights = new int[4];
        rangeColor = 16777215;
        arcAngle = 0;
        frameParts = null;
        confirmed = true;
        animating = false;
        closing = false;
        transitionDelay = 0;
        textBox = new TextWrapper();
        currentCiv = 0;
        tutorialFlags = 0;
        tutorialId = 0;
        actionType = 0;
        currentState = -1;
        currentParam = -1;
        currentFlag = false;
        barColors = new int[][]{{0, 15466496}, {0, 15504640}, {0, 10011942}, {0, 2534085}, {0, 3355443}};
        barWidths = new int[2];
        // The first fields run from 0 to 24 in order across all rows, matching the 25 slots of
        // techStates and techPositions. The second and third fields name an earlier first field or
        // -1.
        techTree = new int[][][]{{{0, -1, -1, 0}, {1, -1, -1, 10}}, {{2, 0, -1, 0}, {3, 1, -1, 5}, {4, 1, -1, 10}},
                {{5, 2, -1, 0}, {6, 2, -1, 15}, {7, 3, -1, 5}, {8, 4, -1, 10}},
                {{9, 5, -1, 0}, {10, 6, -1, 15}, {11, 6, -1, 15}, {12, 7, -1, 5}, {13, 8, -1, 10}},
                {{14, 9, -1, 0}, {15, 10, -1, 15}, {16, 11, -1, 15}, {17, 12, -1, 5}, {18, 13, -1, 10}},
                {{19, 14, 15, 12}, {20, 15, -1, 15}, {21, 15, 17, 7}, {22, 16, -1, 15}, {23, 17, -1, 5},
                {24, 18, -1, 10}}};
        // This is fixed at 6, the length of the last row of techTree. It is computed once at class
        // load, so it must come after techTree is built.
        visibleThreshold = techTree[5].length;
        techStates = new int[25];
        techPositions = new int[25][2];
        selectedRow = 0;
        selectedCol = 0;
        boardX = 240;
        boardTargetX = 50;
        boardY = 50;
        techPoints = 0;
        techPointValue = 10000;
        techButton = null;
        techArrows = new Sprite[3];
        techShield = null;
        techLock = null;
        techIcons = null;
        rowGap = 4;
        visibleLines = 0;
        scrollPos = 0;
        scrollMin = 0;
        scrollMax = 0;
        scrollable = false;
        scrollDelay = 10;
        hudIcons = null;
        hudProgressBar = null;
        gateBarFill = 19;
        colorRamp = new int[6];
        flashStep = -1;
        dirtyFlags = -1;
        splashData = null;
        splashImage = null;
        splashTimer = 0;
        paused = false;
        keyCode = -1;
        cursorStepsOption = true;
        tutorialEnabled = true;
        confirmPlacementOption = false;
        countryIconsSprite = null;
        // The sequence lengths are 9, 11, 7 and 12, so keyHistory must keep at least 12 slots for
        // recordKey's index to stay in range.
        triggerSequences = new byte[][]{{52, 50, 54, 52, 55, 56, 51, 55, 55}, {48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48},
                {55, 57, 55, 52, 54, 51, 54}, {50, 54, 54, 52, 52, 52, 53, 50, 56, 52, 54, 54}};
        keyHistory = new int[12];
        continuing = false;
        continueIndex = -1;
        firstRun = false;
        linkIndex = -1;
        audioPending = false;
        soundAnswered = false;
        deviceAvailable = true;
        // This call also sets musicEnabled and soundEnabled during class initialisation; see
        // detectDebugBuild.
        debugBuild = detectDebugBuild();
        logoImage = null;
        loadedTasks = 0L;
        requestedTasks = 0L;
        lastRequest = 0L;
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

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void fillDefaultScores() {
        highScores = GameMidlet.highScores;
        for(int i = 0; i < playerNames.length; i++) {
            // Each score is a multiple of 100 from 0 to 74900. The remainder is taken before
            // Math.abs, so abs never sees Integer.MIN_VALUE. For example, a remainder of -12345
            // becomes 12345, then 12300.
            highScores.insert(playerNames[i], Math.abs(random.nextInt()%75000)/100*100);
        }
        // save is called once, after all ten entries are added.
        highScores.save();
    }

    // 16.16 fixed-point division
    private static int fixedDivide(int dividend, int divisor) {
        // Shifting left by 32 and back by 16 nets a 16-bit left shift of the dividend, so two
        // 16.16 inputs give a 16.16 quotient. For example, 3.0 (196608) over 2.0 (131072) gives
        // 98304, which is 1.5. A zero divisor throws ArithmeticException, and a quotient beyond
        // the int range wraps on the cast.
        long shifted = (long)dividend << 32;
        long quotient = shifted / divisor;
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
                        String[] contentTypes;
                        try{
                            // A null protocol asks for the content types of every protocol. If the
                            // query throws, the list stays empty and the rest of the report is
                            // still shown.
                            contentTypes = Manager.getSupportedContentTypes(null);
                        }
                        catch(Exception exc){
                            contentTypes = new String[0];
                        }
                        for(int typeIndex = 0; typeIndex < contentTypes.length; typeIndex++){
                            text += "\n" + contentTypes[typeIndex];
                        }
                        text += "\n" + System.getProperty("audio.encodings");
                        Alert alert = new Alert("SysInfo", text, null, AlertType.INFO);
                        // FOREVER keeps the alert up until the user dismisses it. The display then
                        // returns to the game canvas.
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(GameMidlet.midlet).setCurrent(alert, GameMidlet.canvas);
                        break;
                    case 3:
                        writeSave();
                        enterPhase(3, -1);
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
        musicEnabled = true;
        soundEnabled = false;
        return false;
    }

    public static void onMediaEvent(int event, String param) {
        // The identity test catches the same literal without a full compare, and equals still
        // matches an equal string from elsewhere. Only the change from unavailable to available
        // acts. In phases 2 and 4 audio resumes at once; in any other phase only audioPending is set.
        if (("deviceAvailable" == param || "deviceAvailable".equals(param)) && !deviceAvailable) {
            deviceAvailable = true;
            if (GameMidlet.mode != 2 && GameMidlet.mode != 4) {
                audioPending = true;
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
        // Nothing changes unless musicEnabled or soundEnabled is on and soundAnswered is set.
        if ((musicEnabled || soundEnabled) && soundAnswered) {
            GameMidlet.focusIndex = -1;
            GameMidlet.focusKind = 0;
            GameMidlet.player.setVolume(30);
        }
    }

    private static void resumeAudio() {
        refreshAudio();
    }

    private static void updateAudioState() {
        // Nothing happens while the device is unavailable, and audioPending is cleared only when it is
        // available.
        if (deviceAvailable) {
            GameMidlet.pendingAction = 0;
            audioPending = false;
            refreshAudio();
            // Playback restarts only when musicEnabled is on, paused is false and soundAnswered is set.
            // In every case pendingAction ends at 0.
            if (!musicEnabled || paused || !soundAnswered) {
                GameMidlet.pendingAction = 0;
            } else {
                GameMidlet.player.play(GameMidlet.resumeIndex, 0);
            }

        }
    }

    private static void setSoftKey(String text, int slot, Image image) {
        GameMidlet.setSoftKey(text, slot, image);
    }

    /**
     * Screens 2 and 4 get the soft keys of the phase, and 74 and 93 those of prompt 16. Screen 100 adds
     * "mok" only on the first run. Screen 78 adds the link label when an exit link exists, then
     * "mqu". Returns true only for 92, 78 and unlisted screens.
     */
    public static boolean setScreenSoftKeys(int mode) {
        dirtyFlags |= 1;
        selectFont(fontTitle);
        if (mode != 2 && mode != 4) {
            // Branches that add items directly do not clear the soft keys first, unlike
            // setPromptSoftKeys.
            if (mode == 1) {
                setSoftKey(LocaleBundle.getText("mok"), 0, null);
                setSoftKey(LocaleBundle.getText("mqu"), 1, null);
                return false;
            }
            if (mode != 51 && mode != 60 && mode != 80 && mode != 72) {
                if (mode == 92) {
                    setPromptSoftKeys(19);
                    return true;
                }
                if (mode == 91) {
                    setPromptSoftKeys(18);
                    return false;
                }
                if (mode == 75) {
                    setPromptSoftKeys(17);
                    return false;
                }
                if (mode == 73) {
                    setPromptSoftKeys(14);
                    return false;
                }
                if (mode != 74 && mode != 93) {
                    if (mode == 99) {
                        setPromptSoftKeys(15);
                        return false;
                    }
                    if (mode == 100) {
                        if (firstRun) {
                            setSoftKey(LocaleBundle.getText("mok"), 0, null);
                        }
                        return false;
                    }
                    if (mode == 96) {
                        setPromptSoftKeys(21);
                        return false;
                    }
                    if (mode == 97) {
                        setPromptSoftKeys(22);
                        return false;
                    }
                    if (mode == 78) {
                        if (hasExitLink()) {
                            setSoftKey(getLinkLabel(), 0, null);
                        }
                        setSoftKey(LocaleBundle.getText("mqu"), 1, null);
                    }
                    return true;
                }
                setPromptSoftKeys(16);
                return false;
            }
            setSoftKey(LocaleBundle.getText("mok"), 0, null);
            setSoftKey(LocaleBundle.getText("mba"), 1, null);
            return false;
        }
        updateSoftKeys(phase);
        return false;
    }

    /**
     * Clears both soft keys, then fills them for prompt promptId; a negative promptId leaves both empty.
     * Unlisted prompts, such as 11 from enterPhase, get "mcon" and "m".
     */
    private static void setPromptSoftKeys(int promptId) {
        dirtyFlags |= 1;
        selectFont(fontTitle);
        GameMidlet.clearSoftKey(0);
        GameMidlet.clearSoftKey(1);
        if (promptId < 0) {
            return;
        }
        switch (promptId) {
            case 10:
            case 14:
            case 15:
            case 17:
                setSoftKey(LocaleBundle.getText("yes"), 0, null);
                setSoftKey(LocaleBundle.getText("no"), 1, null);
                return;
            case 16:
                String s = GameMidlet.enteredText();
                setSoftKey(LocaleBundle.getText("mok"), 0, null);
                // A single character ending in "_" counts as empty, so "mdel" is offered only when
                // there is more text than that.
                if (s.length() > 1 || (s.length() == 1 && !s.endsWith("_"))) {
                    setSoftKey(LocaleBundle.getText("mdel"), 1, null);
                    return;
                }
                return;
            case 18:
                setSoftKey(LocaleBundle.getText("mba"), 1, null);
                return;
            case 19:
                if (keyCode != 51) {
                    setSoftKey(LocaleBundle.getText("mba"), 1, null);
                    return;
                }
                setSoftKey(LocaleBundle.getText("m"), 1, null);
                return;
            case 21:
                setSoftKey(yesLabel == null ? LocaleBundle.getText("yes") : yesLabel, 0, null);
                setSoftKey(noLabel == null ? LocaleBundle.getText("no") : noLabel, 1, null);
                return;
            case 22:
                setSoftKey(LocaleBundle.getText("mok"), 0, null);
                return;
            default:
                setSoftKey(LocaleBundle.getText("mcon"), 0, null);
                setSoftKey(LocaleBundle.getText("m"), 1, null);
                return;
        }
    }

    /**
     * A pending prompt (currentState >= 0) takes precedence over the textBox. For phase 0 to 2
     * the labels follow editMode, and an editMode outside 1..3 leaves both soft keys empty.
     */
    private static void updateSoftKeys(int forPhase) {
        dirtyFlags |= 1;
        if (currentState >= 0) {
            setPromptSoftKeys(currentState);
            return;
        }
        selectFont(fontTitle);
        GameMidlet.clearSoftKey(0);
        GameMidlet.clearSoftKey(1);
        switch (forPhase) {
            case 0:
            case 1:
            case 2:
                switch (editMode) {
                    case 1:
                        setSoftKey(LocaleBundle.getText("contr"), 0, null);
                        setSoftKey(LocaleBundle.getText("m"), 1, null);
                        return;
                    case 2:
                        setSoftKey(LocaleBundle.getText("mok"), 0, null);
                        setSoftKey(LocaleBundle.getText("mca"), 1, null);
                        return;
                    case 3:
                        setSoftKey(LocaleBundle.getText("mok"), 0, null);
                        setSoftKey(LocaleBundle.getText("mca"), 1, null);

                        return;
                    default:
                        return;
                }
            default:
                setSoftKey(LocaleBundle.getText("mcon"), 0, null);
                setSoftKey(LocaleBundle.getText("m"), 1, null);
                return;
        }
    }

    public static void resetGame() {
        GameMidlet.selectedIndex = 0;
        GameMidlet.playState = 1;
        GameMidlet.canvas.setRunning(true);
        audioPending = true;
    }

    private static void selectFont(int font) {
        GraphicsUtil.selectFont(font);
        GraphicsUtil.setRepaint(true);
    }


    private static void startNewGame() {

        requestTasks(413406463489L, true, true, false);
        postEvent(77);

    }

    private static void startContinue() {

        requestTasks(413406463489L, true, true, false);
        if (firstRun) {
            postEvent(75);
            return;
        }
        postEvent(100);

    }

    // Reads a big-endian signed 16-bit value.
    private static short readShortAt(byte[] bytes, int pos) {
        // Adding 256 turns each signed byte into 0..255, so bytes 0x01 and 0xF4 give 500. The
        // short cast makes results of 32768 or more negative once widened to int.
        int high = bytes[pos++];
        if (high < 0) {
            high += 256;
        }
        int low = bytes[pos];
        if (low < 0) {
            low += 256;
        }
        return (short) ((high << 8) | low);
    }

    /**
     * Icon number icon has an 8-byte record at 3 + icon * 8 holding source x, source y, width and height; icon
     * 2 starts at byte 19. The icon is centred on centerX, with its bottom edge at bottomY + halfTileHeight.
     * Indices at or above the count in bytes[2] draw nothing.
     */
    private static void drawIcon(Graphics graphics, byte[] bytes, Image image, int icon, int centerX, int bottomY) {
        if (icon > bytes[2] - 1) {
            return;
        }
        int pos = 2 + ((icon << 3) + 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int srcX = readShortAt(bytes, pos);
        int srcYPos = pos + 2;
        int srcY = readShortAt(bytes, srcYPos);
        pos = srcYPos + 2;
        int width = readShortAt(bytes, pos);
        pos += 2;
        int height = readShortAt(bytes, pos);
        int left = centerX - (width >> 1);
        int top = (bottomY - height) + halfTileHeight;
        // Clipping to the icon's size and shifting the sheet back by its source position shows
        // only that icon.
        graphics.clipRect(left, top, width, height);
        GraphicsUtil.drawImage(graphics, image, left - srcX, top - srcY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Animation frames are built from icon parts in the same byte table drawIcon reads. The anchor
     * is (anchorX, anchorY), shifted by the animation's x and y offsets. frameCounter is a running frame counter.
     */
    private static void drawFrame(Graphics graphics, byte[] bytes, Image image, int anim, int frameCounter, int anchorX, int anchorY) {
        int wideParts = bytes[0];
        int frameHeaders = bytes[1];
        // The animation table starts right after the icon records. With 4 icons it begins at 3 + 4
        // * 8 = 35, and its first byte is the animation count.
        int animTable = 2 + ((bytes[2] << 3) + 1);
        int animCount = bytes[animTable];
        int animNo = Math.max(0, Math.min(anim, animCount - 1));
        // Each animation record is 7 bytes: first frame index (short), frame count (byte), then x
        // and y offsets (shorts). (animNo << 3) - animNo is animNo * 7, so animation 1 of that example
        // starts at 35 + 1 + 7 = 43. The index is clamped to the valid animations.
        int firstFrame = readShortAt(bytes, animTable + (animNo << 3) - animNo + 1);
        // The counter wraps by the animation's frame count; a count of zero throws
        // ArithmeticException.
        int frame = frameCounter % bytes[animTable + (animNo << 3) - animNo + 3];
        int offsetX = readShortAt(bytes, animTable + (animNo << 3) - animNo + 4);
        int offsetY = readShortAt(bytes, animTable + (animNo << 3) - animNo + 6);
        int offsetTable = animTable + (animCount << 3) - animCount + 1;
        int offsetCount = readShortAt(bytes, offsetTable);
        offsetTable += 2;
        // After the animation table comes a short entry count, then that many short offsets, one
        // per frame across all animations. The chosen offset is relative to the end of that offset
        // table.
        int partPos = readShortAt(bytes, offsetTable + ((firstFrame + frame) << 1)) + (offsetTable + (offsetCount << 1));
        if (frameHeaders != 0) {
            partPos += 8;
        }
        int parts = bytes[partPos++];
        for (int partIndex = 0; partIndex < parts; partIndex++) {
            int top = anchorY - offsetY;
            int left = anchorX - offsetX;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // A part is 5 bytes (short x, short y, icon byte) when bytes[0] is nonzero, else 3
            // bytes (signed byte x, signed byte y, icon byte). The icon record sits at icon * 8 +
            // 3, the same place drawIcon reads.
            int iconPos = (bytes[partPos + (wideParts != 0 ? 4 : 2)] << 3) + 3;
            int srcX = readShortAt(bytes, iconPos);
            iconPos += 2;
            int srcY = readShortAt(bytes, iconPos);
            iconPos += 2;
            int width = readShortAt(bytes, iconPos);
            iconPos += 2;
            int height = readShortAt(bytes, iconPos);
            if (wideParts != 0) {
                int partX = readShortAt(bytes, partPos);
                int partY = readShortAt(bytes, partPos + 2);
                graphics.clipRect(partX + left, partY + top, width, height);
                GraphicsUtil.drawImage(graphics, image, -srcX + partX + left, -srcY + partY + top, 0);
            } else {
                graphics.clipRect(bytes[partPos] + left, bytes[partPos + 1] + top, width, height);
                GraphicsUtil.drawImage(graphics, image, -srcX + bytes[partPos] + left, -srcY + bytes[partPos + 1] + top, 0);
            }
            // Restoring the caller's clip after every part keeps one part's clipRect from
            // narrowing the next.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            partPos += wideParts != 0 ? 5 : 3;
        }
    }

    /**
     * Uses the same layout as drawFrame and returns the frame-count byte of animation anim, with anim
     * clamped to the valid range.
     */
    private static int readFrameCount(byte[] bytes, int anim) {
        int animTable = 2 + ((bytes[2] << 3) + 1);
        anim = Math.max(0, Math.min(anim, bytes[animTable] - 1));
        return bytes[animTable + (((anim << 3) - anim) + 3)];
    }

    /**
     * Needs the menu option from loadBuySetup, links not disabled, and a URL at linkIndex.
     */
    private static boolean hasMenuLink() {
        return hasMenu && !disabled && links[linkIndex] != null;
    }

    /**
     * Falls back to the "gmg" text when no label was configured.
     */
    private static String getLinkLabel() {
        return labels[linkIndex] == null ? LocaleBundle.getText("gmg") : labels[linkIndex];
    }

    private static boolean hasExitLink() {
        return hasExit && !disabled && links[linkIndex] != null;
    }

    // Replaces \\uXXXX escape sequences with the characters they stand for.
    private static String unescapeUnicode(String s) {
        // Each escape needs four hex digits; a malformed one ends the loop through the catch,
        // keeping the replacements made so far.
        try {
            while (true) {
                int escapePos = s.indexOf("\\u");
                if (escapePos < 0) {
                    break;
                }
                s = new StringBuffer().append(s.substring(0, escapePos)).append((char) Integer.parseInt(s.substring(escapePos + 2, escapePos + 6), 16)).append(s.substring(escapePos + 6, s.length())).toString();
            }
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * A comma splits the property into two trimmed tokens, each of which may be "menu" or "exit".
     * Without a comma the whole untrimmed value must match. Nothing changes when the property is
     * absent.
     */
    private static void loadBuySetup() {
        String property = GameMidlet.midlet.getAppProperty("HO-BuySetup");
        if (property != null) {
            String substring;
            int indexOf = property.indexOf(44);
            if (indexOf >= 0) {
                substring = property.substring(0, indexOf).trim();
                property = property.substring(indexOf + 1, property.length()).trim();
            } else {
                substring = null;
            }
            if ("menu".equals(property) || "menu".equals(substring)) {
                hasMenu = true;
            }
            if ("exit".equals(property) || "exit".equals(substring)) {
                hasExit = true;
            }
            // linkKeys, links and labels need at least five entries. Labels are trimmed, unescaped
            // and cut to 16 characters.
            for (int i = 0; i < 5; i++) {
                links[i] = GameMidlet.midlet.getAppProperty(new StringBuffer().append("HO-URL-").append(linkKeys[i]).toString());
                labels[i] = GameMidlet.midlet.getAppProperty(new StringBuffer().append("HO-Label-").append(linkKeys[i]).toString());
                if (links[i] != null) {
                    links[i] = links[i].trim();
                }
                if (labels[i] != null) {
                    labels[i] = unescapeUnicode(labels[i].trim());
                    if (labels[i].length() > 16) {
                        labels[i] = labels[i].substring(0, 16);
                    }
                }
            }
            disabled = false;
            loaded = true;
            hasCredits = false;
        }
    }

    /**
     * pendingUrl is set before the request, so it holds the URL even if platformRequest throws. On
     * failure this returns 97 when a fallback URL exists or fallback is blocked, 5 when logoImage
     * is loaded, else 1.
     */
    private static byte openLink() {
        try {
            GameMidlet.suspend();
            pendingUrl = links[linkIndex];
            GameMidlet.midlet.platformRequest(pendingUrl);
            return 5;
        } catch (Exception e) {
            if (fallbackUrl != null || fallbackBlocked) {
                return 97;
            }
            if (logoImage != null) {
                return 5;
            }
            return 1;
        }
    }

    private static void enterPhase(int newPhase, int unused) {
        phase = newPhase;
        // When editMode is 2, the active cell is copied into the cursor before setMode changes
        // editMode to 1.
        if (phase == 3) {
            openDialog(11, -1, false);
            if (editMode == 2) {
                curCol = activeCol;
                curRow = activeRow;
            }
            setMode(1, 0);
            setCursorCell(curCol, curRow);
            // interestRate is in 128ths: money 200 with interestRate 32 grows by 6400 >> 7 = 50 to
            // 250. This runs before score adds money, so the score uses the grown value.
            money += (money * interestRate) >> 7;
            if (waveIndex == 49 && actionPoints > 0) {
                score += money;
                score += techPoints * techPointValue;
            }
            // -1 sets every dirty bit.
            dirtyFlags = -1;
            for (int i = 0; i < maxProjectiles; i++) {
                if (projectileSteps[i] >= 0) {
                    projectileSteps[i] = -1;
                    projectileX[i] = -1;
                }
            }
            for (int i = 0; i < maxTowers; i++) {
                if (towerX[i] >= 0) {
                    towerFireFrame[i] = 0;
                }
            }
        } else if (newPhase == 2) {
            gateBarFill = 0;
            dirtyFlags |= 2;
        }
        // updateSoftKeys runs again here, after setMode's call, so the soft keys match the final
        // editMode and phase.
        updateSoftKeys(phase);
    }

    private static void setMode(int mode, int unused) {
        editMode = mode;
        updateSoftKeys(phase);
    }

    // Draws the map through a back buffer; after scrolling only the uncovered strips are redrawn.
    private static void drawMap(Graphics graphics) {
        int stripStart = 0;
        int stripY = 0;
        GraphicsUtil.setColor(graphics, 8157190);
        GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        int scrollRow = 0;
        // Scroll position in half-tile units. lastScrollCol and lastScrollRow hold the previous values,
        // which decide how much of the back buffer is still valid.
        int scrollCol = (maxOriginX - originX) / halfTileWidth;
        scrollRow = (maxOriginY - originY) / halfTileHeight;
        Graphics bufferGraphics = backBuffer.getGraphics();
        int x = halfTileWidth;
        int y = 0;
        // -1000 on both means the buffer has never been drawn, so it is cleared and filled
        // completely.
        if (lastScrollCol == -1000 && lastScrollRow == -1000) {
            GraphicsUtil.setColor(bufferGraphics, 8157190);
            GraphicsUtil.fillRect(bufferGraphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            // Tiles go into the buffer half a tile in from the left edge; the final drawImage
            // shifts back by halfTileWidth and halfTileHeight.
            for (int halfCol = scrollCol; halfCol < (scrollCol + backBufCols) + 1 && halfCol < (mapWidthTiles << 1) + 1 && halfCol >= 0; halfCol++) {
                for (int halfRow = scrollRow; halfRow < (scrollRow + backBufRows) + 1 && halfRow < (mapHeightTiles << 1) + 1 && halfRow >= 0; halfRow++) {
                    // Only positions where column plus row is odd hold a tile. Column 3, row 4
                    // with mapWidthTiles 5 maps to cellData[3][5]. Because >> 1 floors negative values,
                    // column 4, row 1 maps to cellData[2][3].
                    if (((halfCol + halfRow) & 1) != 0) {
                        int cellRow = (((halfRow - halfCol) - 1) >> 1) + mapWidthTiles;
                        drawTile(bufferGraphics, halfCol + cellRow - mapWidthTiles, cellRow, x, y);
                    }
                    y += halfTileHeight;
                }
                x += halfTileWidth;
                y = 0;
            }
        } else if (!(scrollCol == lastScrollCol && scrollRow == lastScrollRow)) {
            // This is the shift in pixels since the last draw, positive when the view moved left
            // or up. lastScrollCol 5, new column 3 and halfTileWidth 16 give a 32-pixel shift and a
            // 32-pixel strip to redraw on the left.
            int shiftX = (lastScrollCol - scrollCol) * halfTileWidth;
            int shiftY = (lastScrollRow - scrollRow) * halfTileHeight;
            // Only the still-valid part of the buffer is moved (copyArea needs a real anchor, not
            // 0); the uncovered strip is cleared and redrawn below.
            bufferGraphics.copyArea(shiftX < 0 ? -shiftX : 0, shiftY < 0 ? -shiftY : 0, shiftX < 0 ? (backBuffer.getWidth() + shiftX) : backBuffer.getWidth() - shiftX, shiftY < 0 ? (backBuffer.getHeight() + shiftY) : backBuffer.getHeight() - shiftY, shiftX < 0 ? 0 : shiftX, shiftY < 0 ? 0 : shiftY, Graphics.TOP | Graphics.LEFT);
            if (scrollCol != lastScrollCol) {
                int stripLeft = shiftX < 0 ? backBuffer.getWidth() + shiftX : 0;
                bufferGraphics.setClip(stripLeft, 0, Math.abs(lastScrollCol - scrollCol) * halfTileWidth, 200);
                GraphicsUtil.setColor(bufferGraphics, 8157190);
                GraphicsUtil.fillRect(bufferGraphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                // A negative shift uncovers columns on the right, starting backBufCols past the
                // old first column.
                stripStart = shiftX < 0 ? lastScrollCol + backBufCols : scrollCol;
                int stripCols = Math.abs(lastScrollCol - scrollCol);
                int stripX = shiftX < 0 ? stripLeft : halfTileWidth;
                stripY = 0;
                for (int halfCol = stripStart; halfCol < (stripStart + stripCols) + 1 && halfCol < (mapWidthTiles << 1) + 1 && halfCol >= 0; halfCol++) {
                    for (int halfRow = scrollRow; halfRow < (scrollRow + backBufRows) + 1 && halfRow < (mapHeightTiles << 1) + 1 && halfRow >= 0; halfRow++) {
                        if (((halfCol + halfRow) & 1) != 0) {
                            int cellRow = (((halfRow - halfCol) - 1) >> 1) + mapWidthTiles;
                            drawTile(bufferGraphics, halfCol + cellRow - mapWidthTiles, cellRow, stripX, stripY);
                        }
                        stripY += halfTileHeight;
                    }
                    stripX += halfTileWidth;
                    stripY = 0;
                }
            }
            if (scrollRow != lastScrollRow) {
                int stripTop = shiftY < 0 ? backBuffer.getHeight() + shiftY : 0;
                bufferGraphics.setClip(0, stripTop, 200, Math.abs(lastScrollRow - scrollRow) * halfTileHeight);
                GraphicsUtil.setColor(bufferGraphics, 8157190);
                GraphicsUtil.fillRect(bufferGraphics, 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                bufferGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                stripStart = shiftY < 0 ? lastScrollRow + backBufRows : scrollRow;
                int stripRows = Math.abs(lastScrollRow - scrollRow);
                int rowX = halfTileWidth;
                int rowTop = shiftY < 0 ? stripTop - halfTileHeight : 0;
                int rowY = rowTop;
                for (int halfCol = scrollCol; halfCol < (scrollCol + backBufCols) + 1 && halfCol < (mapWidthTiles << 1) + 1 && halfCol >= 0; halfCol++) {
                    for (int halfRow = stripStart; halfRow < (stripStart + stripRows) + 1 && halfRow < (mapHeightTiles << 1) + 1 && halfRow >= 0; halfRow++) {
                        if (((halfCol + halfRow) & 1) != 0) {
                            int cellRow = (((halfRow - halfCol) - 1) >> 1) + mapWidthTiles;
                            drawTile(bufferGraphics, halfCol + cellRow - mapWidthTiles, cellRow, rowX, rowY);
                        }
                        rowY += halfTileHeight;
                    }
                    rowX += halfTileWidth;
                    rowY = rowTop;
                }
            }
        }
        // These are recorded only after the buffer is updated, so the next call measures its shift
        // from what the buffer now holds.
        lastScrollCol = scrollCol;
        lastScrollRow = scrollRow;
        // This is the sub-tile remainder of the scroll. An offset of 50 with halfTileWidth 16 gives
        // column 3 and 48 - 50 = -2 pixels.
        int offsetX = (scrollCol * halfTileWidth) - (maxOriginX - originX);
        int offsetY = (scrollRow * halfTileHeight) - (maxOriginY - originY);
        GraphicsUtil.fillRect(graphics, viewLeft, viewTop, viewWidth, viewHeight);
        GraphicsUtil.drawImage(graphics, backBuffer, viewLeft - halfTileWidth + offsetX, viewTop - halfTileHeight + offsetY, 0);
        if ((phase == 0 || phase == 2 || phase == 1) && editMode != 2) {
            if (++cursorAnimIndex >= cursorAnimFrames.length) {
                cursorAnimIndex = 0;
            }
            int cursorFrame = cursorAnimFrames[cursorAnimIndex];
            // Adding 4 switches to the second cursor frame set when the cell under the cursor has
            // a bit of mask 6 or bit 1024 set.
            if ((cellData[curCol][curRow] & 6) != 0 || (cellData[curCol][curRow] & 1024) != 0) {
                cursorFrame += 4;
            }
            tileCursor.setFrame(cursorFrame);
            tileCursor.setPosition(cursorDrawX, cursorDrawY - halfTileHeight);
            tileCursor.paint(graphics);
        }
    }

    /**
     * Cells with bit 1 set draw nothing. Type bits (mask 6) of 2 or 4 always draw; type 6 draws
     * only when one of bits 8, 16 or 32 is set. Types 2 and 6 use frame 0. Type 4 takes its frame
     * from bits 8..128, and each listed pair of values shares one frame.
     */
    private static void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int cell = cellData[col][row];
        if ((cell & 1) != 0) {
            return;
        }
        int type = cell & 6;
        if (type != 0 && type != 6 || type != 0 && type == 6 && (cell & 56) != 0) {
            int frame;
            if (type != 2 && type != 6) {
                frame = cell & 248;
                switch (frame) {
                    case 8:
                    case 16:
                        frame = 1;
                        break;
                    case 32:
                    case 64:
                        frame = 2;
                        break;
                    case 40:
                    case 208:
                        frame = 4;
                        break;
                    case 48:
                    case 200:
                        frame = 3;
                        break;
                    case 72:
                    case 176:
                        frame = 5;
                        break;
                    case 80:
                    case 168:
                        frame = 6;
                        break;
                    default:
                        break;
                }
            } else {
                frame = 0;
            }
            tileSprite.setFrame(frame);
            tileSprite.setPosition(x, y);
            tileSprite.paint(graphics);
        }
    }

    /**
     * Reads /map<map>.bin: two ints, mapWidthTiles and mapHeightTiles, then (mapWidthTiles + mapHeightTiles) squared cell
     * ints in cellData[col][row] order. The grid is square.
     */
    private static void loadMap(int map) {
        int size = 0;
        int step = 0;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        // Any failure, a missing resource included, is swallowed. Fields set before it keep their
        // values, and unread cells stay 0.
        try {
            inputStream = GameMidlet.canvas.getClass().getResourceAsStream(new StringBuffer().append("/map").append(map).append(".bin").toString());
            dataInputStream = new DataInputStream(inputStream);
            mapWidthTiles = dataInputStream.readInt();
            mapHeightTiles = dataInputStream.readInt();
            size = mapWidthTiles + mapHeightTiles;
            gridHeight = size;
            gridWidth = size;
            cellData = new int[gridWidth][gridHeight];
            // All 200 id slots start at -1, so ids the map never uses read as absent.
            for (int id = 0; id < 200; id++) {
                pathCol[id] = -1;
                pathRow[id] = -1;
            }
            for (int col = 0; col < size; col++) {
                for (int row = 0; row < size; row++) {
                    int cell = dataInputStream.readInt();
                    // Only the low 15 bits are kept as the cell value; the upper 16 bits carry an
                    // id.
                    cellData[col][row] = cell & 32767;
                    // A type-4 cell records its coordinates under its id. 0x00030204 stores 0x204,
                    // places id 3, and sets lastPathStep to 3 because bit 512 is set. Ids must be
                    // below 200.
                    if ((cell & 6) == 4) {
                        step = cell >> 16;
                        pathCol[step] = col;
                        pathRow[step] = row;
                        if ((cell & 512) != 0) {
                            lastPathStep = step;
                        }
                        if ((cell & 256) != 0) {
                            gateStep = step;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void addIsoNodes() {
        // project tile centres into isometric screen space and register the marker nodes
        int px = (pathCol[gateStep] << 7) + 64;
        int py = (pathRow[gateStep] << 7) + 64;
        int s = px + py;
        int d = px - py;
        int hp = s >> 1;
        depthKey[centerNode] = (hp << 8) + d;
        orderIndex[centerNode] = activeCount;
        activeSlots[activeCount++] = centerNode;
        gateScreenX = (d * isoScale) >> 16;
        gateScreenY = (hp * isoScale) >> 16;
        // leftNode and rightNode take their depth from the tiles one row below and above so they
        // sort against what stands there. drawAll places them at gateScreenX/gateScreenY shifted by
        // halfTileWidth/halfTileHeight, not at a projection of their own.
        px = (pathCol[gateStep] << 7) + 64;
        py = ((pathRow[gateStep] + 1) << 7) + 64;
        depthKey[leftNode] = (((px + py) >> 1) << 8) + (px - py);
        orderIndex[leftNode] = activeCount;
        activeSlots[activeCount++] = leftNode;
        px = (pathCol[gateStep] << 7) + 64;
        py = ((pathRow[gateStep] - 1) << 7) + 64;
        depthKey[rightNode] = (((px + py) >> 1) << 8) + (px - py);
        orderIndex[rightNode] = activeCount;
        activeSlots[activeCount++] = rightNode;
        // altNode sits one column and one row past path step lastPathStep and keeps its own screen
        // offset in altX/altY.
        px = ((pathCol[lastPathStep] + 1) << 7) + 64;
        py = ((pathRow[lastPathStep] + 1) << 7) + 64;
        s = px + py;
        d = px - py;
        hp = s >> 1;
        depthKey[altNode] = (hp << 8) + d;
        orderIndex[altNode] = activeCount;
        activeSlots[activeCount++] = altNode;
        altX = (d * isoScale) >> 16;
        altY = (hp * isoScale) >> 16;
    }

    private static void drawGateIcon(Graphics g, int level, int x, int y) {
        drawIcon(g, gatesData, gatesImage, level, x, y);
    }

    private static void sortDrawOrder() {
        // insertion sort of active slots by depth, compacting removed (-1) entries
        int seen = 0;
        // Ascending depthKey means smaller keys are drawn first, i.e. behind. The scan stops once
        // all activeCount live entries were seen. Every move also updates orderIndex, because
        // moveEnemies finds an entry through it when removing an enemy.
        for (int j = 0; j < nodeCount && seen < activeCount; j++) {
            if (activeSlots[j] < 0) {
                continue;
            } else {
                seen++;
            }
            for (int k = j - 1; k >= 0; k--) {
                if (activeSlots[k] < 0) {
                    // A hole moves the live entry down one place and the hole up, so repeated
                    // sorts compact the list toward index 0.
                    int slot = activeSlots[k] = activeSlots[k + 1];
                    activeSlots[k + 1] = -1;
                    orderIndex[slot]--;
                } else if (depthKey[activeSlots[k]] > depthKey[activeSlots[k + 1]]) {
                    int tmp = activeSlots[k];
                    activeSlots[k] = activeSlots[k + 1];
                    activeSlots[k + 1] = tmp;
                    orderIndex[tmp]++;
                    orderIndex[activeSlots[k]]--;
                } else
                    break;
            }
        }
    }

    private static void drawAll(Graphics g) {
        culledCount = 0;
        // Ids below maxProjectiles are skipped here. Ids up to towerIdBase are enemy slots
        // registered by spawnEnemy, ids up to towerIdLimit go to drawTower, and the rest are marker
        // nodes. Removed entries (-1) fall under the first test.
        for (int j = 0; j < activeCount; j++) {
            int slotId;
            if ((slotId = activeSlots[j]) < maxProjectiles) {
                continue;
            } else if (slotId < towerIdBase) {
                drawEnemy(g, slotId - enemyIdBase);
            } else if (slotId < towerIdLimit) {
                drawTower(g, slotId - towerIdBase);
            } else if (slotId == centerNode) {
                int gateX = gateScreenX + originX;
                int gateY = gateScreenY + originY;
                if (gateX < boundsLeft || gateX > boundsRight || gateY < boundsTop || gateY > boundsBottom) {
                    culledCount++;
                } else
                    drawFrame(g, gatesData, gatesImage, gateLevel, gateFrame, gateX, gateY);
                continue;
            } else {
                int px;
                int py;
                if (slotId == altNode) {
                    px = altX + originX;
                    py = altY + originY;
                } else {
                    px = gateScreenX + originX;
                    py = gateScreenY + originY;
                }

                if (slotId == leftNode) {
                    px -= halfTileWidth;
                    py += halfTileHeight;
                } else if (slotId == rightNode) {
                    px += halfTileWidth;
                    py -= halfTileHeight;
                }
                if (px < boundsLeft || px > boundsRight || py < boundsTop || py > boundsBottom) {
                    culledCount++;
                } else
                    drawGateIcon(g, gateLevel, px, py);
            }
        }
    }

    /**
     * Buys one action point for citadelCosts[citadelIndex] money, so citadelIndex must be >= 0.
     * Menu entry 11 is only enabled then. While purchasesToBonus is positive, each time it counts down to
     * 0 an extra point is added and it restarts at 3. At zero or below no extra point ever comes.
     */
    private static void buyActionPoint() {
        actionPoints++;
        money -= citadelCosts[citadelIndex];
        dirtyFlags |= 12;
        if (purchasesToBonus <= 0)
            return;
        if (--purchasesToBonus == 0) {
            purchasesToBonus = 3;
            actionPoints++;
        }
    }

    /**
     * Charges the loss for an enemy of this type leaving the path. Columns 8, 9 and 10 of its
     * waveTable row are score, money and action-point losses, and the lost points are added to
     * bonusPoints. Returns true when action points end at 0, which makes moveEnemies switch to
     * state 3.
     */
    private static boolean chargeEscapedEnemy(int type) {
        flashStep = 5;
        score -= waveTable[type][8];
        money -= waveTable[type][9];
        actionPoints -= waveTable[type][10];
        bonusPoints += waveTable[type][10];
        dirtyFlags |= 28;
        // Each 3 points of loss refund one point. Example: lossesToRefund 2 and loss 5 give -3; two
        // passes refund 2 points and leave it at 3. Clamping comes after the refund.
        if (lossesToRefund > 0) {
            lossesToRefund -= waveTable[type][10];
            while (lossesToRefund <= 0) {
                lossesToRefund += 3;
                actionPoints++;
                bonusPoints--;
            }
        }
        if (money < 0)
            money = 0;
        if (score < 0)
            score = 0;
        if (actionPoints < 0)
            actionPoints = 0;
        if (actionPoints == 0)
            return true;
        return false;
    }

    private static String enemyName(int wave) {
        return LocaleBundle.getText("enemNa" + waveEnemyName[wave]);
    }

    private static String enemySpeedText(int type) {
        return LocaleBundle.getText("enSpeed" + type);
    }

    private static String enemyTypeText(int type) {
        return LocaleBundle.getText("enType" + type);
    }

    /**
     * Takes the first of the 40 enemy slots with negative enemyPathStep and starts it on path step 0
     * at spawn health. Fraction and progress start at -baseSpeed, so the first full-speed tick
     * brings them to 0. The draw-list entry is appended unsorted, and sortDrawOrder places it by
     * depth.
     */
    private static void spawnEnemy(int type) {
        int enemy = 0;
        // The new entry takes the first free order slot: a kill leaves a -1 hole that moveEnemies
        // closes only on its next pass, and enemiesAlive has already dropped for it.
        int orderPos = 0;
        while (enemyOrder[orderPos] >= 0)
            orderPos++;
        while (enemy < 40 && enemyPathStep[enemy] >= 0)
            enemy++;
        enemyPathStep[enemy] = 0;
        if (stepLeader[0] < 0)
            stepLeader[0] = enemy;
        enemyType[enemy] = type;
        enemyFlash[enemy] = -1;
        regenTimer[enemy] = regenInterval;
        enemyHealth[enemy] = waveTable[type][4];
        enemyBarWidth[enemy] = 10;
        enemySlowTimer[enemy] = 0;
        enemyStepProgress[enemy] = -baseSpeed;
        enemyProgress[enemy] = enemyStepProgress[enemy];
        for (enemyOrder[orderPos] = enemy, orderPos--; orderPos >= 0 && enemyProgress[enemyOrder[orderPos]] < enemyProgress[enemyOrder[orderPos + 1]]; orderPos--) {
            int key = enemyProgress[enemyOrder[orderPos]];
            enemyProgress[enemyOrder[orderPos]] = enemyProgress[enemyOrder[orderPos + 1]];
            enemyProgress[enemyOrder[orderPos + 1]] = key;
        }
        // orderIndex must be set together with the draw-list entry so moveEnemies can blank this
        // entry later.
        activeSlots[activeCount] = enemy + enemyIdBase;
        orderIndex[enemy + enemyIdBase] = activeCount;
        activeCount++;
    }

    private static void drawEnemy(Graphics g, int enemy) {
        // Frame index = facing times frames per facing for this level, plus the shared walk frame.
        int spriteFrame = enemyFacing[enemy] * framesPerFacing[waveEnemyType[activeWave]] + animFrame;
        int x = enemyScreenX[enemy] + originX;
        int y = enemyScreenY[enemy] + originY;
        if (x < boundsLeft || x > boundsRight || y < boundsTop || y > boundsBottom) {
            culledCount++;
            return;
        }
        antSprite.setFrame(spriteFrame);
        antSprite.setPosition(x, y);
        antSprite.paint(g);
        int barX = x + labelOffsetX;
        int barY = y + labelOffsetY;
        // Health bar: a 12x3 black box with a 1-pixel bar up to 10 wide inside it. It is red at or
        // below lowHpThreshold, colour 52465 while a hit's slow lasts, and green otherwise.
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, barX, barY, 12, 3);
        if (enemyHealth[enemy] <= lowHpThreshold) {
            GraphicsUtil.setColor(g, 255, 0, 0);
        } else if (enemySlowTimer[enemy] > 0) {
            GraphicsUtil.setColor(g, 52465);
        } else
            GraphicsUtil.setColor(g, 0, 255, 0);
        barX++;
        barY++;
        GraphicsUtil.fillRect(g, barX, barY, enemyBarWidth[enemy], 1);
    }

    /**
     * Rebuilds depth keys and screen offsets of listed enemies from stored world positions without
     * moving them. The offsets scale with isoScale, so they go stale when it changes.
     */
    private static void updateNodePositions() {
        for (int i = 0; i < 40; i++) {
            int enemy;
            if ((enemy = enemyOrder[i]) < 0) {
                continue;
            }
            int dx = enemyX[enemy];
            int dy = enemyY[enemy];
            int s = dx + dy;
            int u = dx - dy;
            int v = s >> 1;
            depthKey[enemy + enemyIdBase] = (v << 8) + u;
            enemyScreenX[enemy] = (u * isoScale) >> 16;
            enemyScreenY[enemy] = (v * isoScale) >> 16;
        }
    }

    private static void moveEnemies() {
        int facingIndex = 0;
        int lx = 0;
        int ly = 0;
        // animDelay cycles 1, 0, so the walk pathStep advances every second call and wraps at the
        // pathStep count per facing.
        if (--animDelay < 0) {
            if (++animFrame >= framesPerFacing[waveEnemyType[activeWave]])
                animFrame = 0;
            animDelay = 1;
        }
        for (int i = 0; i < 200; i++) {
            stepLeader[i] = -1;
        }
        boolean spawningDone = false;
        // Set only once no more enemies are due, in mode 2. It is cleared again in this same tick
        // if any enemy still stands at or before gateStep.
        if (!wavePastGate && enemiesLeft == 0 && phase == 2) {
            spawningDone = true;
            wavePastGate = true;
        }
        for (int orderIdx = 0; orderIdx < 40; orderIdx++) {
            int enemy;
            if ((enemy = enemyOrder[orderIdx]) < 0) {
                continue;
            }
            int pathStep = enemyPathStep[enemy];
            int speed = baseSpeed;
            // A recent hit slows the enemy by enemySlow for enemySlowTimer ticks, capped so
            // speed never drops below 0.
            if (enemySlowTimer[enemy] > 0) {
                speed -= enemySlow[enemy] > baseSpeed ? baseSpeed : enemySlow[enemy];
                enemySlowTimer[enemy]--;
            }
            enemyProgress[enemy] += speed;
            // the fraction within a path step wraps every 128 units
            int attemptedMove = speed + enemyStepProgress[enemy];
            int fraction = attemptedMove;
            // Bit 7 set means fraction plus speed reached 128, so the enemy crossed into the next
            // path step, and masking with stepPosMask (127 as initialised) keeps the remainder.
            // Example: fraction 120 plus speed 10 gives 130, so the step advances and the fraction
            // becomes 2. At most one step is taken per tick.
            attemptedMove &= 128;
            if (attemptedMove != 0) {
                enemyPathStep[enemy]++;
                pathStep++;
                fraction &= stepPosMask;
            }
            enemyStepProgress[enemy] = fraction;
            // Regenerating types (column 11 > 0) heal that much every regenInterval + 1 ticks, capped
            // at column 4, the spawn health. Bar width is healthScale * health >> 16 with a
            // minimum of 1, and snaps to the full 10 at max health.
            if (waveTable[enemyType[enemy]][11] > 0 && --regenTimer[enemy] < 0) {
                regenTimer[enemy] = regenInterval;
                enemyHealth[enemy] += waveTable[enemyType[enemy]][11];
                if (enemyHealth[enemy] > waveTable[enemyType[enemy]][4]) {
                    enemyHealth[enemy] = waveTable[enemyType[enemy]][4];
                }
                if (enemyHealth[enemy] < waveTable[enemyType[enemy]][4]) {
                    if ((enemyBarWidth[enemy] = healthScale * enemyHealth[enemy] >> 16) <= 0) {
                        enemyBarWidth[enemy] = 1;
                    }
                } else
                    enemyBarWidth[enemy] = 10;
            }
            // lastPathStep is the last path step an enemy can stand on; past it the enemy is
            // removed below.
            if (pathStep <= lastPathStep) {
                // Keeps enemyOrder in descending progress, leader first. The current entry bubbles
                // past slower ones and fills emptied (-1) entries ahead of it.
                for (int mi = orderIdx - 1; mi >= 0; mi--) {
                    if (enemyOrder[mi] < 0) {
                        enemyOrder[mi] = enemyOrder[mi + 1];
                        enemyOrder[mi + 1] = -1;
                    } else if (enemyProgress[enemyOrder[mi]] < enemyProgress[enemyOrder[mi + 1]]) {
                        int tmp = enemyOrder[mi];
                        enemyOrder[mi] = enemyOrder[mi + 1];
                        enemyOrder[mi + 1] = tmp;
                    } else
                        break;
                }
                int head;
                // Records the enemy furthest into this step.
                if ((head = stepLeader[pathStep]) < 0 || head >= 0 && fraction > enemyStepProgress[head]) {
                    stepLeader[pathStep] = enemy;
                }
                int col = pathCol[pathStep];
                int row = pathRow[pathStep];
                int tileData = cellData[col][row];
                int mask = tileData & 248;
                int dir;
                // Which direction bits apply depends on the half of the tile the enemy is in. When
                // fraction bit 64 (positions 64..127) agrees with tile bit 128, bits 32/64 give
                // the heading; otherwise bits 8/16 do. If the chosen pair is empty, the whole
                // masked value is tried, and that only matches a case when it holds a single one
                // of 8, 16, 32 or 64.
                if ((fraction & 64) == 0 && (mask & 128) == 0 || (fraction & 64) != 0 && (mask & 128) != 0) {
                    dir = mask & 96;
                } else
                    dir = mask & 24;
                if (dir == 0) {
                    dir = mask;
                }
                // Each heading fixes one axis at the tile centre (64) and runs the other across
                // the tile with the fraction. Headings 8 and 32 run it backwards as 127 - fraction. facingIndex
                // becomes the facing 0..3 that drawEnemy multiplies by the frames per facing.
                switch (dir) {
                    default:
                        break;

                    case 64:
                        lx = 64;
                        ly = fraction;
                        facingIndex = 2;
                        break;

                    case 8:
                        lx = 127 - fraction;
                        ly = 64;
                        facingIndex = 1;
                        break;

                    case 16:
                        lx = fraction;
                        ly = 64;
                        facingIndex = 0;
                        break;

                    case 32:
                        lx = 64;
                        ly = 127 - fraction;
                        facingIndex = 3;
                        break;
                }
                enemyFacing[enemy] = facingIndex;
                // World position is 128 units per tile. Example: col 3, row 2, heading 16, fraction 40
                // gives px = 40 + 384 = 424 and py = 64 + 256 = 320.
                int px = lx + (col << 7);
                int py = ly + (row << 7);
                enemyX[enemy] = px;
                enemyY[enemy] = py;
                int s = px + py;
                lx = px - py;
                ly = s >> 1;
                depthKey[enemy + enemyIdBase] = (ly << 8) + lx;
                enemyScreenX[enemy] = (lx * isoScale) >> 16;
                enemyScreenY[enemy] = (ly * isoScale) >> 16;
                if (phase == 0 && pathStep == gateStep) {
                    enterPhase(1, -1);
                }
                if (spawningDone && pathStep <= gateStep) {
                    spawningDone = false;
                    wavePastGate = false;
                }
                continue;
            }
            // Leaving the path frees the slot and punches a -1 hole into activeSlots through
            // orderIndex; sortDrawOrder compacts it later. Mode 3 skips the loss and end checks.
            enemyPathStep[enemy] = -1;
            enemyOrder[orderIdx] = -1;
            activeSlots[orderIndex[enemyIdBase + enemy]] = -1;
            activeCount--;
            if (phase != 3) {
                boolean end = false;
                if (chargeEscapedEnemy(enemyType[enemy])) {
                    end = true;
                    writeSave();
                    enterPhase(3, -1);
                }
                // The last queued enemy leaving with none left to come ends with state 3. end
                // avoids a second enterPhase when the loss already did it.
                if (--enemiesAlive == 0 && enemiesLeft == 0 && !end) {
                    writeSave();
                    enterPhase(3, -1);
                }
            }
        }
    }

    /**
     * Recomputes the 14 menu entries: 0 disabled, 1 enabled, 2 unavailable. The cell read is the
     * one the menu was opened on while editMode is 2. Entries 5 and 6 act on the tower on that
     * cell.
     */
    private static void computeMenuState() {
        int col = curCol;
        int row = curRow;
        if (editMode == 2) {
            col = activeCol;
            row = activeRow;
        }

        for (int i = 0; i < 14; i++) {
            menuEntryStates[i] = 0;
        }
        menuEntryStates[12] = 1;
        int cell;
        // Bits 0x6 disable both tower entries and bit 0x400 marks a tower. The tower index is bits
        // 11-17; the flag bit falls out in the shift.
        if (((cell = cellData[col][row]) & 0x6) != 0) {
            menuEntryStates[5] = menuEntryStates[6] = 0;
        } else if ((cell & 0x400) != 0) {
            menuEntryStates[6] = 1;
            int towerSlot = (cell & 261120) >> 11;
            int kind = towerKind[towerSlot];
            if (towerLevel[towerSlot] + 1 > buildLevels[kind] && buildLevels[kind] + 1 < buildingIds[kind].length) {
                menuEntryStates[5] = 2;
            }else if ((buildingStats[towerBuilding[towerSlot]][5] * upgradePriceScale[upgradePriceLevel] >> 7) > money || towerLevel[towerSlot] + 1 > buildLevels[kind]) {
                menuEntryStates[5] = 0;
            } else {
                menuEntryStates[5] = 1;
            }
        } else {
            menuEntryStates[5] = menuEntryStates[6] = 0;
        }
        for (int i = 0; i < 5; i++) {
            if (buildLevels[i] < 0) {
                menuEntryStates[i] = 2;
                continue;
            }
            // Levels 0 and 1 both read buildingIds[i][0]; higher levels use level - 1.
            int levelIndex;
            if ((levelIndex = buildLevels[i]) > 0) {
                levelIndex--;
            }
            if (towerCount < maxTowers && buildingStats[buildingIds[i][levelIndex]][4] <= money) {
                menuEntryStates[i] = 1;
            } else {
                menuEntryStates[i] = 0;
            }
        }

        menuEntryStates[7] = 1;
        if (phase == 0 || phase == 1) {
            menuEntryStates[10] = 1;
        } else
            menuEntryStates[10] = 0;
        // Entry 8 sets gateStrength to gateMaxStrength, so it stays disabled until gateStrength
        // changes again.
        if ((phase == 0 || phase == 1 || wavePastGate) && repairCost <= money && gateStrength != gateMaxStrength) {
            menuEntryStates[8] = 1;
        } else
            menuEntryStates[8] = 0;
        // Negative upgradeCost means no further level. The entry is hidden unless techStates[9] is 2,
        // and then only disabled.
        if (upgradeCost < 0 && techStates[9] != 2) {
            menuEntryStates[9] = 2;
        } else if (!(phase == 0 || phase == 1 || wavePastGate) || upgradeCost < 0 || upgradeCost > money) {
            menuEntryStates[9] = 0;
        } else {
            menuEntryStates[9] = 1;
        }
        if (citadelIndex < 0) {
            menuEntryStates[11] = 2;
        } else if (citadelCosts[citadelIndex] <= money) {
            menuEntryStates[11] = 1;
        } else {
            menuEntryStates[11] = 0;
        }
        menuEntryStates[13] = 1;
    }

    private static void openSideMenu(int menuIndex) {
        activeMenu = menuIndex;
        sidePanelHeight = menuPanelHeights[menuIndex];
        sidePanelWidth = menuPanelWidths[menuIndex];
        if (menuIndex == 0 || menuIndex == 1) {
            selectFont(fontBody);
            // widen the panel so the icon plus a six or eight digit number fits
            int needed = 44 + popupMiniIcons.width + 5 + (digitMode == 0 ? GraphicsUtil.stringWidth(null, "000000") : GraphicsUtil.stringWidth(null, "00000000"));
            if (needed > sidePanelWidth) {
                sidePanelWidth = needed;
            }
        }
        // The panel starts 4 px past screenWidth and targets screenWidth - sidePanelWidth; the last
        // line snaps it in at once. sidePanelY is centred in the viewTop/viewHeight band and kept 4 px
        // above the bottom bar.
        sidePanelX = screenWidth + 4;
        sidePanelTargetX = screenWidth - sidePanelWidth;
        sidePanelY = viewTop + (viewHeight - sidePanelHeight >> 1);
        if (sidePanelY + sidePanelHeight + 4 >= screenHeight - barHeight) {
            sidePanelY = screenHeight - barHeight - 4 - sidePanelHeight - 1;
        }
        setMode(2, 0);
        // Keeps the map cell the menu was opened on; the cursor moves to menu entries next.
        activeCol = curCol;
        activeRow = curRow;
        // Must run before the initial selection, since menu 1 checks menuEntryStates[5].
        computeMenuState();
        if (activeMenu == 0) {
            setCursorCell(savedCol, savedRow);
        } else if (activeMenu == 1 && menuEntryStates[5] == 1) {
            setCursorCell(0, 0);
        } else {
            setCursorCell(menuStartCells[activeMenu][0], menuStartCells[activeMenu][1]);
        }
        sidePanelX = sidePanelTargetX;
    }

    private static void updateMenuAnim() {
        if (sidePanelTargetX != sidePanelX) {
            // Halves the remaining distance each tick and snaps under 5 px: 100, 50, 25, 13, 7, 4,
            // then 0.
            if (Math.abs(sidePanelX - sidePanelTargetX) < 5) {
                sidePanelX = sidePanelTargetX;
            } else
                sidePanelX -= (sidePanelX - sidePanelTargetX) / 2;
        }
        // blinkTimer resets to 0, so menuCursorBlink flips between 1 and 2 every call; showReason
        // flips every 11 calls.
        if (--blinkTimer < 0) {
            menuCursorBlink = (menuCursorBlink == 1) ? 2 : 1;
            blinkTimer = 0;
        }
        if (--pulseTimer < 0) {
            showReason = showReason == 0 ? 1 : 0;
            pulseTimer = 10;
        }
        computeMenuState();
    }

    /**
     * Arrow keys wrap and skip negative cells. Reaching the starting row or column ends the
     * search, so the cursor stays put when no other cell is valid. Fire only acts on entries
     * marked 1.
     */
    private static void handleMenuKey(int keyCode) {
        showReason = 1;
        pulseTimer = 10;
        int col = curCol;
        int row = curRow;
        if (KeyInput.isUp(keyCode)) {
            while (true) {
                col--;
                if (col < 0) {
                    col = menuLayouts[activeMenu].length - 1;
                }
                if (menuLayouts[activeMenu][col][row] >= 0 || col == curCol) {
                    break;
                }
            }
            setCursorCell(col, row);
        } else if (KeyInput.isDown(keyCode)) {
            while (true) {
                if (++col >= menuLayouts[activeMenu].length)
                    col = 0;
                if (menuLayouts[activeMenu][col][row] >= 0 || col == curCol) {
                    break;
                }
            }
            setCursorCell(col, row);
        } else if (KeyInput.isLeft(keyCode)) {
            while (true) {
                row--;
                if (row < 0) {
                    row = menuLayouts[activeMenu][0].length - 1;
                }
                if (menuLayouts[activeMenu][col][row] >= 0 || row == curRow) {
                    break;
                }
            }
            setCursorCell(col, row);
        } else if (KeyInput.isRight(keyCode)) {
            while (true) {
                row++;
                if (row >= menuLayouts[activeMenu][0].length) {
                    row = 0;
                }
                if (menuLayouts[activeMenu][col][row] >= 0 || row == curRow) {
                    break;
                }
            }
            setCursorCell(col, row);
        } else if (KeyInput.isFire(keyCode)) {
            // -1 marks every dirty bit.
            dirtyFlags = -1;
            int entry = menuLayouts[activeMenu][curCol][curRow];

            if (menuEntryStates[entry] ==1)
                if (entry == 6) {
                    removeSlot((cellData[activeCol][activeRow] & 261120) >> 11);
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry == 5) {
                    upgradeTower((cellData[activeCol][activeRow] & 261120) >> 11);
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry == 12) {
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry < 5) {
                    if (towerCount < maxTowers) {
                        // activeCol/activeRow now hold the chosen entry, and savedCol/savedRow
                        // keep it for reopening menu 0. The cursor returns to the map cell. When
                        // confirmPlacement is false the pending action is handled at once.
                        setMode(3, 0);
                        int mapCol = activeCol;
                        int mapRow = activeRow;
                        activeCol = curCol;
                        activeRow = curRow;
                        savedCol = activeCol;
                        savedRow = activeRow;
                        curCol = mapCol;
                        curRow = mapRow;
                        setCursorCell(curCol, curRow);
                        if (!confirmPlacement) {
                            keyPressed(KeyInput.getFireCode());
                        }
                    }
                } else if (entry == 7) {
                    openDialog(2, -1, true);
                } else if (entry == 10) {
                    gateStrength = 0;
                    enterPhase(2, -1);
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry == 8) {
                    money -= repairCost;
                    dirtyFlags |= 8;
                    gateStrength = gateMaxStrength;
                    gateBarFill = 19;
                    dirtyFlags |= 2;
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry == 9) {
                    money -= upgradeCost;
                    dirtyFlags |= 8;
                    // Advances to the next level's tables; entry 9 is only enabled while upgradeCost >=
                    // 0.
                    gateStrength = gateMaxStrength = gateMaxStrengths[++gateLevel];
                    upgradeCost = gateUpgradeCosts[gateLevel];
                    repairCost = gateRepairCosts[gateLevel];
                    dirtyFlags |= 2;
                    gateBarFill = 19;
                    if (repairDiscountLevel >= 0) {
                        // repairDiscounts scales the price in 1/128ths: 300 at 64 gives 150.
                        repairCost = repairCost * repairDiscounts[repairDiscountLevel] >> 7;
                    }
                    setMode(1, 0);
                    curCol = activeCol;
                    curRow = activeRow;
                    setCursorCell(curCol, curRow);
                } else if (entry == 11) {
                    // Buying a point keeps the menu open.
                    buyActionPoint();
                } else if (entry == 13) {
                    showDialog(0, false);
                }
        } else {
            if (KeyInput.isLeftSoftKey(keyCode)) {
                keyPressed(KeyInput.getFireCode());
            } else if (KeyInput.isRightSoftKey(keyCode)) {
                dirtyFlags = -1;
                setMode(1, 0);
                curCol = activeCol;
                curRow = activeRow;
                setCursorCell(curCol, curRow);
            }
        }
    }

    /**
     * Draws the active menu's option grid, a separator and the details of the highlighted option.
     * curCol and curRow must index menuLayouts[activeMenu]; cases 5 and 6 also read the tower slot
     * of cellData[activeCol][activeRow].
     */
    private static void drawSelectionPanel(Graphics g) {
        selectFont(fontBody);

        drawPanel(g, sidePanelX - 4, sidePanelY - 4, sidePanelWidth + 8, sidePanelHeight + 8);

        int cols = menuLayouts[activeMenu].length;
        int rows = menuLayouts[activeMenu][0].length;
        // The first menuLayouts index runs across and the second down; this centres the grid:
        // sidePanelWidth 176 with 4 across of width 40 gives (176-160)>>1 = 8.
        int gridLeft = sidePanelWidth - (cols * popupCursor.width) >> 1;
        GraphicsUtil.setColor(g, 0, 255, 0);

        int baseX = gridLeft + sidePanelX;
        int baseY = sidePanelY;
        for (int col = 0; col < cols; ++col) {
            for (int row = 0; row < rows; ++row) {
                if (menuLayouts[activeMenu][col][row] >= 0) {
                    int iconIdx = menuLayouts[activeMenu][col][row];
                    popupIcons.setFrame(iconIdx);
                    popupIcons.setPosition(baseX + popupOffsetX, baseY + popupOffsetY);
                    popupIcons.paint(g);

                    // Any option type other than 1 gets icon frame 14 drawn over it; type 2 also
                    // gets the flag at the icon's bottom-right corner.
                    if (menuEntryStates[iconIdx] != 1) {
                        popupIcons.setFrame(14);
                        popupIcons.setPosition(baseX + popupOffsetX, baseY + popupOffsetY);
                        popupIcons.paint(g);
                        if (menuEntryStates[iconIdx] == 2) { // unavailable option
                            GraphicsUtil.drawImage(g, techLock, baseX + popupOffsetX + popupIcons.width - techLock.getWidth(), baseY + popupOffsetY + popupIcons.height - techLock.getHeight(), 0);
                        }
                    }
                    // Only the highlighted cell uses menuCursorBlink; negative entries leave a
                    // gap but still advance the position.
                    int blink = curCol == col && curRow == row ? menuCursorBlink : 0;
                    popupCursor.setFrame(blink);
                    popupCursor.setPosition(baseX, baseY);
                    popupCursor.paint(g);
                }
                baseY += popupCursor.height;
            }
            baseX += popupCursor.width;
            baseY = sidePanelY;
        }

        int step = sidePanelX;
        baseY = sidePanelY + (popupCursor.height * rows) - (frameParts.height >> 2);

        // separator line under the option grid
        frameParts.setFrame(4);
        // The separator runs from sidePanelX to the view's right edge, a quarter arrow height above
        // the grid's bottom.
        for (int endIdx = viewLeft + viewWidth; step < endIdx; step += frameParts.width) {
            frameParts.setPosition(step, baseY);
            frameParts.paint(g);
        }

        // Details start half an arrow height below the grid; detailHeight is what is left of the panel.
        baseY = sidePanelY + (((popupCursor.height * rows)) + ((frameParts.height >> 1)));
        int detailHeight = sidePanelHeight - (((popupCursor.height * rows)) + ((frameParts.height >> 1)));
        int detailX = sidePanelX;
        int cellId;
        // An empty highlighted slot shows no details; grid and separator are already drawn.
        if ((cellId = menuLayouts[activeMenu][curCol][curRow]) < 0) {
            return;
        }
        // Type 2 shows only the centred "unav" text and never reaches the per-option cases.
        if (menuEntryStates[cellId] == 2) {
            int centerOffset = ((detailHeight - lineHeight) >> 1);
            String infoText = LocaleBundle.getText("unav");
            int textWidth = GraphicsUtil.stringWidth(null, infoText);
            GraphicsUtil.drawString(g, infoText, detailX + ((sidePanelWidth - textWidth) >> 1), baseY + centerOffset, 0);
            return;
        }
        switch (cellId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                if (menuEntryStates[cellId] == 2) {
                    return;
                }
                // Level to buildingIds index: level 3 gives 2, while levels 1 and 0 both give 0.
                int levelIndex = ((buildLevels[cellId]) > (0)) ? ((buildLevels[cellId]) - (1)) : buildLevels[cellId];
                // The tower name shows for type 1, or type 0 with showReason 0; otherwise
                // "maxTow" once towerCount reaches maxTowers, else "noGold".
                String buildStr = (menuEntryStates[cellId] != 1 && (menuEntryStates[cellId] != 0 || showReason != 0)) ? (towerCount >= maxTowers ? LocaleBundle.getText("maxTow") : LocaleBundle.getText("noGold")) : getTowerName(buildingIds[cellId][levelIndex]);
                int textWidth = GraphicsUtil.stringWidth(null, buildStr);
                GraphicsUtil.drawString(g, buildStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                int building = buildingIds[cellId][levelIndex];
                // animTick advances once per draw and steps the building icon's animation; the
                // stat column then starts 47 pixels in.
                drawTowerFrame(g, buildingIcons[building], ++animTick, detailX + 22, sidePanelY + sidePanelHeight - halfTileHeight);
                detailX += 47;
                // Offset that centres a text line on a stat icon: icon height 16 with lineHeight
                // 12 gives 2.
                int iconTextOffset = popupMiniIcons.height - lineHeight >> 1;
                popupMiniIcons.setFrame(0);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                String statStr = "" + buildingStats[building][2];
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                // Values are right-aligned 2 pixels inside the panel's right edge.
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(2);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getFireRateLabel(buildingStats[building][1]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(1);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getRangeLabel(buildingStats[building][6]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(3);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = buildingStats[building][4] + "$";
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(6);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getTowerType(buildingStats[building][0]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                break;
            }
            case 5: { // Upgrade tower
                // The active map cell's tower slot is read as (cell & 261120) >> 11, which is at
                // most 127. towerLevel, towerKind and towerBuilding are all indexed by it.
                // maxTower is true when the kind has no building id past the current level, so the
                // next-level lookups below are not made.
                boolean maxTower = (towerLevel[((cellData[activeCol][activeRow]) & (261120)) >> 11]) + (1) >= buildingIds[towerKind[((cellData[activeCol][activeRow]) & (261120)) >> 11]].length;
                String upgrStr = maxTower || menuEntryStates[cellId] == 1 || (menuEntryStates[cellId] == 0 && showReason == 0) ?
                        (maxTower ? LocaleBundle.getText("maxUpgr") : (LocaleBundle.getText("upgr")) + (": ") + getTowerName(buildingIds[towerKind[((cellData[activeCol][activeRow]) & (261120)) >> 11]][(towerLevel[((cellData[activeCol][activeRow]) & (261120)) >> 11]) + (1)])) :
                        LocaleBundle.getText("noGold");
                int textWidth = GraphicsUtil.stringWidth(null, upgrStr);
                GraphicsUtil.drawString(g, upgrStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                // At max level the current building's stats are shown, otherwise the next level's.
                int building = buildingIds[towerKind[((cellData[activeCol][activeRow]) & (261120)) >> 11]][maxTower ? towerLevel[((cellData[activeCol][activeRow]) & (261120)) >> 11] : (towerLevel[((cellData[activeCol][activeRow]) & (261120)) >> 11]) + (1)];
                drawTowerFrame(g, buildingIcons[building], ++animTick, detailX + 22, sidePanelY + sidePanelHeight - halfTileHeight);
                detailX += 47;
                int iconTextOffset = popupMiniIcons.height - lineHeight >> 1;
                popupMiniIcons.setFrame(0);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                String statStr = "" + buildingStats[building][2];
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += (popupMiniIcons.height + 1);
                popupMiniIcons.setFrame(2);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getFireRateLabel(buildingStats[building][1]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(1);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getRangeLabel(buildingStats[building][6]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(5);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                // Upgrade price is the current building's stat 5 scaled by a factor in 1/128
                // units: stat 200 with factor 96 gives 200*96>>7 = 150. It uses the current
                // level's building, not the next-level building drawn above.
                statStr = maxTower ? LocaleBundle.getText("max") : (buildingStats[buildingIds[towerKind[(cellData[activeCol][activeRow] & 261120) >> 11]][towerLevel[(cellData[activeCol][activeRow] & 261120) >> 11]]][5] * upgradePriceScale[upgradePriceLevel] >> 7) + "$";
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(6);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getTowerType(buildingStats[building][0]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                break;
            }
            case 6: { // Sell tower
                // Sell reads the slot's building id directly, not kind plus level.
                int building = towerBuilding[((cellData[activeCol][activeRow]) & (261120)) >> 11];
                String sellStr = (LocaleBundle.getText("sell")) + (" ") + getTowerName(building);
                int textWidth = GraphicsUtil.stringWidth(null, sellStr);
                GraphicsUtil.drawString(g, sellStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                baseY += (lineHeight + 1);
                drawTowerFrame(g, buildingIcons[building], ++animTick, detailX + 22, sidePanelY + sidePanelHeight - halfTileHeight);
                detailX += 47;
                int iconTextOffset = popupMiniIcons.height - lineHeight >> 1;
                popupMiniIcons.setFrame(0);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                String statStr = "" + buildingStats[building][2];
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += (popupMiniIcons.height + 1);
                popupMiniIcons.setFrame(2);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getFireRateLabel(buildingStats[building][1]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(1);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getRangeLabel(buildingStats[building][6]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(4);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                // Sell price is stat 4 scaled in 1/128 units: 100 with factor 64 gives 100*64>>7 =
                // 50.
                statStr = (buildingStats[building][4] * refundScale[refundLevel] >> 7) + "$";
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                baseY += popupMiniIcons.height;
                popupMiniIcons.setFrame(6);
                popupMiniIcons.setPosition(detailX, baseY);
                popupMiniIcons.paint(g);
                statStr = getTowerType(buildingStats[building][0]);
                textWidth = GraphicsUtil.stringWidth(null, statStr);
                GraphicsUtil.drawString(g, statStr, sidePanelX + sidePanelWidth - textWidth - 2, baseY + iconTextOffset, 0);
                break;
            }
            case 7: { // Tech tree
                int centerOffset = ((detailHeight - lineHeight) >> 1);
                String infoText = LocaleBundle.getText("techtree");
                int textWidth = GraphicsUtil.stringWidth(null, infoText);
                GraphicsUtil.drawString(g, infoText, detailX + ((sidePanelWidth - textWidth) >> 1), baseY + centerOffset, 0);
                break;
            }
            case 8: { // Repair gate
                // Type 1, or type 0 with showReason 0, shows "repGate". Otherwise, with
                // phase 0 or 1 or wavePastGate set, "gateRep" when gateStrength equals
                // gateMaxStrength, else "noGold"; failing that, "repNot".
                String repStr = menuEntryStates[cellId] != 1 && (menuEntryStates[cellId] != 0 || showReason != 0) ? ((phase == 0 || phase == 1 || wavePastGate) ? (gateStrength == gateMaxStrength ? LocaleBundle.getText("gateRep") : LocaleBundle.getText("noGold")) : LocaleBundle.getText("repNot")) : LocaleBundle.getText("repGate");
                int textWidth = GraphicsUtil.stringWidth(null, repStr);
                GraphicsUtil.drawString(g, repStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                // Centres the cost icon in the space under the title line.
                baseY += (lineHeight + ((detailHeight - lineHeight - popupMiniIcons.height >> 1)));
                repStr = ((" ") + (repairCost) + ("$"));
                textWidth = GraphicsUtil.stringWidth(null, repStr);
                // Icon and cost text are centred together as one unit.
                int iconX = detailX + (((sidePanelWidth - ((popupMiniIcons.width) + (textWidth))) >> 1));
                popupMiniIcons.setFrame(3);
                popupMiniIcons.setPosition(iconX, baseY);
                popupMiniIcons.paint(g);
                GraphicsUtil.drawString(g, repStr, iconX + popupMiniIcons.width, baseY + (((popupMiniIcons.height - lineHeight) >> 1)), 0);
                break;
            }
            case 9: { // Upgrade gates
                boolean capped = upgradeCost < 0;
                String upgStr = capped || menuEntryStates[cellId] == 1 || (menuEntryStates[cellId] == 0 && showReason == 0) ?
                        (capped ? LocaleBundle.getText("gateMax") : LocaleBundle.getText("gateUpgr")) :
                        ((phase == 0 || phase == 1 || wavePastGate) ? LocaleBundle.getText("noGold") : LocaleBundle.getText("gateUpgrNot"));
                int textWidth = GraphicsUtil.stringWidth(null, upgStr);
                GraphicsUtil.drawString(g, upgStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                baseY += (lineHeight + ((detailHeight - lineHeight - popupMiniIcons.height >> 1)));
                String blockStr = capped ? ("  ") + (LocaleBundle.getText("max")) : (("  ") + (upgradeCost) + ("$"));
                textWidth = GraphicsUtil.stringWidth(null, blockStr);
                int iconX = detailX + (((sidePanelWidth - ((popupMiniIcons.width) + (textWidth))) >> 1));
                popupMiniIcons.setFrame(3);
                popupMiniIcons.setPosition(iconX, baseY);
                popupMiniIcons.paint(g);
                GraphicsUtil.drawString(g, blockStr, iconX + popupMiniIcons.width, baseY + (((popupMiniIcons.height - lineHeight) >> 1)), 0);
                break;
            }
            case 10: { // Destroy gate
                int centerOffset = ((detailHeight - lineHeight) >> 1);
                String infoText = LocaleBundle.getText("desGate");
                int textWidth = GraphicsUtil.stringWidth(null, infoText);
                GraphicsUtil.drawString(g, infoText, detailX + ((sidePanelWidth - textWidth) >> 1), baseY + centerOffset, 0);
                break;
            }
            case 11: { // Buy citadel
                String citStr = (menuEntryStates[cellId] == 1 || (menuEntryStates[cellId] == 0 && showReason == 0)) ?
                        LocaleBundle.getText("citBuy") : LocaleBundle.getText("noGold");
                int textWidth = GraphicsUtil.stringWidth(null, citStr);
                GraphicsUtil.drawString(g, citStr, detailX + ((sidePanelWidth - textWidth) >> 1), baseY, 0);
                baseY += (lineHeight + ((detailHeight - lineHeight - popupMiniIcons.height >> 1)));
                // citadelIndex must stay within citadelCosts.
                citStr = (("  ") + (citadelCosts[citadelIndex]) + ("$"));
                textWidth = GraphicsUtil.stringWidth(null, citStr);
                int iconX = detailX + (((sidePanelWidth - ((popupMiniIcons.width) + (textWidth))) >> 1));
                popupMiniIcons.setFrame(3);
                popupMiniIcons.setPosition(iconX, baseY);
                popupMiniIcons.paint(g);
                GraphicsUtil.drawString(g, citStr, iconX + popupMiniIcons.width, baseY + (((popupMiniIcons.height - lineHeight) >> 1)), 0);
                break;
            }
            case 12: { // MCA
                int centerOffset = ((detailHeight - lineHeight) >> 1);
                String infoText = LocaleBundle.getText("mca");
                int textWidth = GraphicsUtil.stringWidth(null, infoText);
                GraphicsUtil.drawString(g, infoText, detailX + ((sidePanelWidth - textWidth) >> 1), baseY + centerOffset, 0);
                break;
            }
            case 13: { // Sacrifice
                int centerOffset = ((detailHeight - lineHeight) >> 1);
                String infoText = LocaleBundle.getText("sacr");
                int textWidth = GraphicsUtil.stringWidth(null, infoText);
                GraphicsUtil.drawString(g, infoText, detailX + ((sidePanelWidth - textWidth) >> 1), baseY + centerOffset, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Centres the view on cell (newCol, newRow) by moving the map origin, kept within its bounds.
     */
    private static void centerOnCell(int newCol, int newRow) {
        cursorAnchorX = (viewWidth >> 1) + viewLeft;
        cursorAnchorY = (viewHeight >> 1) + viewTop;
        curCol = newCol;
        curRow = newRow;
        // Places the origin so cell (curCol, curRow) lies under the anchor: x steps by (col - row)
        // half-tile widths, y by (col + row) half-tile heights. With anchorX 120, col 3, row 1 and
        // halfTileWidth 16, originX = 120 - 2*16 = 88.
        originX = cursorAnchorX - (curCol - curRow) * halfTileWidth;
        originY = cursorAnchorY - (curCol + curRow) * halfTileHeight;
        cursorScreenX = cursorAnchorX;
        // The cursor sits half a tile below the anchor so its point falls inside the cell rather
        // than on its corner, where flooring in updateCursor would tip into a neighbour for any
        // upward offset.
        cursorScreenY = cursorAnchorY + halfTileHeight;
        // keep the map origin inside its bounds, moving the cursor instead
        if (originY > maxOriginY) {
            cursorScreenY -= originY - maxOriginY;
            if (cursorScreenY < viewTop) {
                cursorScreenY = viewTop;
            }
            originY = maxOriginY;
        }
        if (originY < minOriginY) {
            cursorScreenY += minOriginY - originY;
            int maxY = viewTop + viewHeight - cursorSprite.height;
            if (cursorScreenY > maxY) {
                cursorScreenY = maxY;
            }
            originY = minOriginY;
        }
        if (originX > maxOriginX) {
            cursorScreenX -= originX - maxOriginX;
            if (cursorScreenX < viewLeft) {
                cursorScreenX = viewLeft;
            }
            originX = maxOriginX;
        }
        if (originX < minOriginX) {
            cursorScreenX += minOriginX - originX;
            int maxX = viewLeft + viewWidth - cursorSprite.width;
            if (cursorScreenX > maxX) {
                cursorScreenX = maxX;
            }
            originX = minOriginX;
        }
        updateCursor();
    }

    /**
     * Per-frame key handling: picks one input, sets a velocity, then moves the cursor or scrolls
     * the map and reselects the cell under the cursor.
     */
    private static void processInput() {
        // Key repeat: the first frame of a new input acts at once, the next two frames with the
        // same keys return early, then every frame acts. lastInput holds a single bit, so holding
        // two keys never matches: the count resets and every frame acts.
        if (lastInput != 0 && (KeyInput.keyMask | KeyInput.keyMaskChanged) == lastInput) {
            if (++repeatCount < 3) {
                return;
            }
        } else {
            repeatCount = 0;
        }
        // Fast-forward takes priority; then only one direction is handled per frame, in the order
        // 1, 2, 8, 4.
        if (((KeyInput.keyMask | KeyInput.keyMaskChanged) & 0x8000) == 32768 && inputReady) {
            KeyInput.keyMaskChanged &= ~0x8000;
            // Cleared during the five extra updates so that reaching this code again inside them
            // cannot start another burst. lastInput is reset to 0, so a held key bursts every
            // frame with no repeat delay.
            inputReady = false;
            for (int step = 0; step < 5; ++step) {
                tick();
            }
            inputReady = true;
            lastInput = 0;
            velX = 0;
            velY = 0;
        } else if (((KeyInput.keyMask | KeyInput.keyMaskChanged) & 1) == 1) {
            // In snap mode each key moves one cell: in centerOnCell's mapping +halfTileWidth,
            // -halfTileHeight is one row back, and key 8's +halfTileWidth, +halfTileHeight is
            // one column forward.
            if (cursorSteps) {
                velX = halfTileWidth;
                velY = -halfTileHeight;
            } else {
                velX = 0;
                // Free movement starts at 4 pixels and doubles on each acting frame while the same
                // key stays down, capped at 39: 4, 8, 16, 32, 39.
                velY = lastInput != 1 ? -4 : 2 * velY;
                if (velY < -39) {
                    velY = -39;
                }
            }
            lastInput = 1;
            // Clearing the pressed bit consumes a tap once; a held key still shows in keyMask.
            KeyInput.keyMaskChanged &= ~1;
        } else if (((KeyInput.keyMask | KeyInput.keyMaskChanged) & 2) == 2) {
            if (cursorSteps) {
                // A neighbour whose low cell bit is set is stepped over by a whole box size
                // instead of half a tile; at the last row the cursor stays put.
                if (curRow < gridHeight - 1 && (cellData[curCol][curRow + 1] & 1) != 0) {
                    velX = -tileWidth;
                    velY = tileHeight;
                } else if (curRow != gridHeight - 1) {
                    velX = -halfTileWidth;
                    velY = halfTileHeight;
                } else {
                    velX = 0;
                    velY = 0;
                }
            } else {
                velX = 0;
                velY = lastInput != 2 ? 4 : 2 * velY;
                if (velY > 39) {
                    velY = 39;
                }
            }
            lastInput = 2;
            KeyInput.keyMaskChanged &= ~2;
        } else if (((KeyInput.keyMask | KeyInput.keyMaskChanged) & 8) == 8) {
            if (cursorSteps) {
                velX = halfTileWidth;
                velY = halfTileHeight;
            } else {
                velY = 0;
                velX = lastInput != 8 ? 4 : 2 * velX;
                if (velX > 39) {
                    velX = 39;
                }
            }
            lastInput = 8;
            KeyInput.keyMaskChanged &= ~8;
        } else if (((KeyInput.keyMask | KeyInput.keyMaskChanged) & 4) == 4) {
            if (cursorSteps) {
                // Same rule for the column before; at column 0 nothing moves.
                if (curCol > 0 && (cellData[curCol - 1][curRow] & 1) != 0) {
                    velX = -tileWidth;
                    velY = -tileHeight;
                } else if (curCol != 0) {
                    velX = -halfTileWidth;
                    velY = -halfTileHeight;
                } else {
                    velX = 0;
                    velY = 0;
                }
            } else {
                velY = 0;
                velX = lastInput != 4 ? -4 : 2 * velX;
                if (velX < -39) {
                    velX = -39;
                }
            }
            lastInput = 4;
            KeyInput.keyMaskChanged &= ~4;
        } else if (lastInput != 0) {
            lastInput = 0;
            velX = 0;
            velY = 0;
        }

        if (lastInput != 0) {
            // move the cursor; near the view edge scroll the map instead
            if (velY < 0) {
                // Within 30 pixels of an edge the map scrolls instead: with viewTop 0, cursorScreenY 40
                // and velY -16 the cursor pins at 30 and originY rises by 6. Any excess past
                // maxOriginY goes back to the cursor, clamped to the view top.
                int limit = viewTop + 30;
                if (cursorScreenY + velY < limit) {
                    originY += limit - (cursorScreenY + velY);
                    cursorScreenY = limit;
                    if (originY > maxOriginY) {
                        cursorScreenY -= originY - maxOriginY;
                        if (cursorScreenY < viewTop) {
                            cursorScreenY = viewTop;
                        }
                        originY = maxOriginY;
                    }
                } else {
                    cursorScreenY += velY;
                }
            } else if (velY > 0) {
                int limit = viewTop + viewHeight - 30;
                if (cursorScreenY + velY > limit) {
                    originY += limit - (cursorScreenY + velY);
                    cursorScreenY = limit;
                    if (originY < minOriginY) {
                        cursorScreenY += minOriginY - originY;
                        int maxY = viewTop + viewHeight - cursorSprite.height;
                        if (cursorScreenY > maxY) {
                            cursorScreenY = maxY;
                        }
                        originY = minOriginY;
                    }
                } else {
                    cursorScreenY += velY;
                }
            }
            if (velX < 0) {
                int limit = viewLeft + 30;
                if (cursorScreenX + velX < limit) {
                    originX += limit - (cursorScreenX + velX);
                    cursorScreenX = limit;
                    if (originX > maxOriginX) {
                        cursorScreenX -= originX - maxOriginX;
                        if (cursorScreenX < viewLeft) {
                            cursorScreenX = viewLeft;
                        }
                        originX = maxOriginX;
                    }
                } else {
                    cursorScreenX += velX;
                }
            } else if (velX > 0) {
                int limit = viewLeft + viewWidth - 30;
                if (cursorScreenX + velX > limit) {
                    originX += limit - (cursorScreenX + velX);
                    cursorScreenX = limit;
                    if (originX < minOriginX) {
                        cursorScreenX += minOriginX - originX;
                        int maxX = viewLeft + viewWidth - cursorSprite.width;
                        if (cursorScreenX > maxX) {
                            cursorScreenX = maxX;
                        }
                        originX = minOriginX;
                    }
                } else {
                    cursorScreenX += velX;
                }
            }
            updateCursor();
        }
    }

    /**
     * Maps the cursor's offset from the map origin to a cell and passes it to setCursorCell.
     */
    private static void updateCursor() {
        int dx = cursorScreenX - originX;
        int dy = cursorScreenY - originY;
        // screen offset to isometric column/row, in 16.16 fixed point
        int col = (dy << 1) + dx >> 1;
        int row = col - dx;
        setCursorCell(col * inverseHalfTileWidth >> 16, row * inverseHalfTileWidth >> 16);
    }

    private static void setCursorCell(int col, int row) {
        int cell;
        // -2 clears the highlight, and any other negative coordinate is ignored.
        if (col == -2) {
            cursorAnchorX = -1;
            return;
        } else if (col < 0 || row < 0) {
            return;
        }

        if (editMode == 2) {
            if (col < menuLayouts[activeMenu].length && row < menuLayouts[activeMenu][0].length && menuLayouts[activeMenu][col][row] >= 0) {
                curCol = col;
                curRow = row;
                state = stateIdle;
            }
        } else if (col < gridWidth && row < gridHeight) {
            if ((cellData[col][row] & 1) != 0) {
                return;
            }

            cursorAnchorX = cursorScreenX;
            cursorAnchorY = cursorScreenY;
            cursorDrawX = (col - row) * halfTileWidth + originX;
            cursorDrawY = (col + row + 1) * halfTileHeight + originY;
            // The cursor jumps to the tile, then is clamped so the sprite stays within the view's
            // right and bottom edges.
            if (cursorSteps) {
                cursorScreenX = cursorAnchorX = cursorDrawX;
                cursorScreenY = cursorAnchorY = cursorDrawY;
                if (cursorAnchorX > viewLeft + viewWidth - cursorSprite.width) {
                    cursorAnchorX = viewLeft + viewWidth - cursorSprite.width;
                }

                if (cursorAnchorY > viewTop + viewHeight - cursorSprite.height) {
                    cursorAnchorY = viewTop + viewHeight - cursorSprite.height;
                }
            }

            curCol = col;
            curRow = row;
            if (editMode == 1) {
                // bit 0x400 marks a tower, bits 11 and up hold its slot
                if (((cell = cellData[curCol][curRow]) & 6) == 0 && (cell & 1024) != 0) {
                    state = stateSelectTile;
                    rangeColor = 16777215;
                    // 261120 covers bits 10 to 17. Shifting by 11 drops the tower flag and leaves
                    // the slot, 0 to 127.
                    iconIndex = (cell & 261120) >> 11;
                } else {
                    state = stateIdle;
                }
            } else if (editMode == 3) {
                // state build
                if ((cellData[col][row] & 6) != 0 || (cellData[col][row] & 1024) != 0) {
                    rangeColor = 11879985;
                } else {
                    rangeColor = 13232433;
                }

                state = stateBuild;
                cell = menuLayouts[0][activeCol][activeRow];
                int level;
                // A positive level is used one lower, and zero stays 0.
                if ((level = buildLevels[cell]) > 0) {
                    --level;
                }

                iconIndex = buildingIds[cell][level];
            } else {
                state = stateIdle;
            }
        }
    }

    private static void drawCursor(Graphics graphics) {
        cursorSprite.setPosition(cursorAnchorX, cursorAnchorY);
        cursorSprite.setFrame(0);
        cursorSprite.paint(graphics);
    }

    private static void drawBuildHint(Graphics graphics) {
        if (state == stateBuild) {
            drawTowerFrame(graphics, buildingIcons[iconIndex], 0, cursorDrawX, cursorDrawY);
        }

    }

    private static void drawTileState(Graphics graphics) {
        if (state == stateSelectTile) {
            drawRangeArc(graphics, towerRange[iconIndex], towerScreenX[iconIndex] + originX, towerScreenY[iconIndex] + originY);
        } else if (state == stateBuild) {
            drawRangeArc(graphics, buildingStats[iconIndex][6], cursorDrawX, cursorDrawY);
        }

    }

    private static String getTowerName(int index) {
        return LocaleBundle.getText("towNa" + index);
    }

    private static String getFireRateLabel(int index) {
        return LocaleBundle.getText("firRat" + index);
    }

    private static String getTowerType(int index) {
        return LocaleBundle.getText("towType" + index);
    }

    private static String getRangeLabel(int index) {
        return LocaleBundle.getText("range" + index);
    }

    private static void initRangeTables() {
        for(int level = 0; level < 4; ++level) {
            // Range is whole tiles plus half a tile. 2 tiles gives 320, squared 102400 for
            // isInRange.
            int radius = radiusLevels[level] * 128 + 64;
            rangeSquared[level] = radius * radius;
            int scaled;
            // The width is (2r + 1) * 2 * (tileWidth >> 2), scaled by angleTable[2] through
            // mulShift in 16.16. Shifting one bit further makes the height half the width.
            int width = (scaled = mulShift(((radiusLevels[level] << 1) + 1 << 1) * (tileWidth >> 2) << 16, angleTable[2])) >> 16;
            scaled >>= 17;
            rangeWidths[level] = width;
            rangeHeights[level] = scaled;
        }

    }

    private static int getRangeWidth(int level) {
        return rangeWidths[level];
    }

    private static int getRangeHeight(int level) {
        return rangeHeights[level];
    }

    private static void drawRangeArc(Graphics graphics, int level, int centerX, int centerY) {
        // the sign of arcAngle tells whether the arc is growing or shrinking
        if (arcAngle >= 0) {
            if ((arcAngle += 18) > 360) {
                arcAngle = -18;
            }
        } else if ((arcAngle -= 18) < -360) {
            arcAngle = 18;
        }

        int width = getRangeWidth(level);
        int height = getRangeHeight(level);
        int left = centerX - (width >> 1);
        int top = centerY - (height >> 1);
        GraphicsUtil.setColor(graphics, rangeColor);
        if (arcAngle >= 0) {
            graphics.drawArc(left, top, width, height, 0, arcAngle);
            // A 10-degree filled wedge marks the moving end.
            graphics.fillArc(left, top, width, height, arcAngle, 10);
            return;
        }

        graphics.drawArc(left, top, width, height, -arcAngle, 360 + arcAngle);
        graphics.fillArc(left, top, width, height, -arcAngle, 10);
    }

    private static void drawTower(Graphics graphics, int tower) {
        int x = towerScreenX[tower] + originX;
        int y = towerScreenY[tower] + originY;
        // Towers outside the bounds are skipped and counted in culledCount.
        if (x >= boundsLeft && x <= boundsRight && y >= boundsTop && y <= boundsBottom) {
            drawTowerFrame(graphics, buildingIcons[towerBuilding[tower]], towerFireFrame[tower], x, y);
            return;
        }

        ++culledCount;
    }

    private static void drawTowerFrame(Graphics graphics, int sprite, int frame, int x, int y) {
        // The sprite is drawn 27 pixels above the tile point.
        drawFrame(graphics, towersData, towersImage, sprite, frame, x, y - 27);
    }

    private static void updateEnemyTargets() {
        int enemyPathPos = -1;

        for(int tower = 0; tower < maxTowers; ++tower) {
            if (towerX[tower] >= 0) {
                // towerFireFrame above zero is the firing frame. It returns to 0 one frame before the
                // sprite's frame count.
                if (towerFireFrame[tower] > 0 && ++towerFireFrame[tower] == readFrameCount(towersData, buildingIcons[towerBuilding[tower]]) - 1) {
                    towerFireFrame[tower] = 0;
                }

                if (towerCooldown[tower] <= 0) {
                    int enemySlot = 0;
                    int segment = 0;
                    int segmentPos = towerPathSpans[tower][0];
                    int enemy;
                    boolean searching;
                    if ((enemy = enemyOrder[0]) >= 0) {
                        enemyPathPos = enemyPathStep[enemy];
                        searching = true;
                    } else {
                        searching = false;
                    }

                    // walk the enemy list and the in-range path segments side by side
                    while (searching) {
                        if (enemyPathPos > segmentPos) {
                            if (++enemySlot < 40 && (enemy = enemyOrder[enemySlot]) >= 0) {
                                enemyPathPos = enemyPathStep[enemy];
                            } else {
                                searching = false;
                            }
                        } else if (enemyPathPos == segmentPos) {
                            if (damageMatrix[waveTable[enemyType[enemy]][0]][buildingStats[towerBuilding[tower]][0]] > 0 && isInRange(enemy, tower)) {
                                launchProjectile(tower, enemy);
                                towerCooldown[tower] = cooldownTable[buildingStats[towerBuilding[tower]][1]][0];
                                // A zero in column 8 fires once per cooldown. Otherwise the tower
                                // fires at every matching enemy in the same tick.
                                if (buildingStats[towerBuilding[tower]][8] == 0) {
                                    searching = false;
                                    continue;
                                }
                            }

                            if (++enemySlot < 40 && (enemy = enemyOrder[enemySlot]) >= 0) {
                                enemyPathPos = enemyPathStep[enemy];
                            } else {
                                searching = false;
                            }
                        } else if (++segment >= 200 || (segmentPos = towerPathSpans[tower][segment]) < 0) {
                            searching = false;
                        }
                    }

                    continue;
                }

                --towerCooldown[tower];
            }
        }

    }

    private static boolean isInRange(int enemy, int tower) {
        int type = enemyType[enemy];
        int halfWidth;
        int halfHeight;
        // From twice framesPerFacing[waveEnemyType[activeWave]] upward, enemyFacing swaps the two half
        // extents.
        if (enemyFacing[enemy] < framesPerFacing[waveEnemyType[activeWave]] << 1) {
            halfWidth = spriteSizes[waveEnemyType[type]][0];
            halfHeight = spriteSizes[waveEnemyType[type]][1];
        } else {
            halfWidth = spriteSizes[waveEnemyType[type]][1];
            halfHeight = spriteSizes[waveEnemyType[type]][0];
        }

        int dx;
        // Per axis, this is the distance to the nearest edge of the enemy box, or zero inside it.
        // Tower x 320, enemy x 500 and half width 20 give 160.
        if ((dx = towerX[tower] - enemyX[enemy]) < 0) {
            dx = -dx;
        }

        if (dx > halfWidth) {
            dx -= halfWidth;
        } else {
            dx = 0;
        }

        int dy;
        if ((dy = towerY[tower] - enemyY[enemy]) < 0) {
            dy = -dy;
        }

        if (dy > halfHeight) {
            dy -= halfHeight;
        } else {
            dy = 0;
        }

        return dx * dx + dy * dy <= rangeSquared[towerRange[tower]];
    }

    private static void upgradeTower(int tower) {
        if (towerX[tower] >= 0 && towerLevel[tower] < buildLevels[towerKind[tower]]) {
            int level = ++towerLevel[tower];
            int kind = towerKind[tower];
            // Time already spent cooling down carries over. An old cooldown of 30 with 10 ticks
            // left and a new one of 24 leaves 4. A result of zero or below fires on the next
            // check. This line and the next read the old building through towerBuilding, so they must stay
            // before towerBuilding is reassigned.
            towerCooldown[tower] = cooldownTable[buildingStats[buildingIds[kind][level]][1]][0] - (cooldownTable[buildingStats[towerBuilding[tower]][1]][0] - towerCooldown[tower]);
            // The cost is column 5 of the old building's stats scaled by upgradePriceScale[upgradePriceLevel],
            // where 128 means full price.
            money -= buildingStats[towerBuilding[tower]][5] * upgradePriceScale[upgradePriceLevel] >> 7;
            dirtyFlags |= 8;
            towerBuilding[tower] = buildingIds[kind][level];
            towerRange[tower] = buildingStats[towerBuilding[tower]][6];
            updateTargetPath(tower);
        }

    }

    private static void placeTower(int kind, int level, int col, int row) {
        placeSlot(kind, level, col, row);
        money -= buildingStats[buildingIds[kind][level]][4];
        dirtyFlags |= 8;
    }

    private static void placeSlot(int kind, int level, int col, int row) {
        // Kind 5 and up, or all maxTowers slots taken, places nothing.
        if (kind >= 5 || towerCount >= maxTowers) {
            return;
        }

        int slot;
        for(slot = 0; slot < maxTowers && towerX[slot] >= 0; ++slot) {
            ;
        }

        ++towerCount;
        // Bit 0x400 flags the tower and bits 11 to 17 hold the slot. A slot must stay below 128 to
        // fit the mask read in setCursorCell and cleared in removeSlot.
        cellData[col][row] |= slot << 11 | 1024;
        towerCol[slot] = col;
        towerRow[slot] = row;
        towerCooldown[slot] = cooldownTable[buildingStats[buildingIds[kind][level]][1]][0];
        towerKind[slot] = kind;
        towerLevel[slot] = level;
        towerBuilding[slot] = buildingIds[kind][level];
        towerRange[slot] = buildingStats[towerBuilding[slot]][6];
        // Tile centres sit at +64. Col 3, row 2 gives x 448, y 320.
        int x = (col << 7) + 64;
        int y = (row << 7) + 64;
        towerX[slot] = x;
        towerY[slot] = y;
        // isometric projection of the tile centre, also used as draw depth
        int isoX = x - y;
        int isoY = x + y >> 1;
        // isoY outweighs isoX in the key. For the example above, isoX is 128, isoY 384 and the key
        // 98432.
        depthKey[slot + towerIdBase] = (isoY << 8) + isoX;
        // activeSlots and orderIndex point at each other, so removeSlot can blank the entry
        // without a search.
        activeSlots[activeCount] = towerIdBase + slot;
        orderIndex[towerIdBase + slot] = activeCount;
        ++activeCount;
        sortDrawOrder();
        // isoScale is 16.16 fixed point. The result is the screen offset from originX/originY that
        // drawTower uses.
        towerScreenX[slot] = isoX * isoScale >> 16;
        towerScreenY[slot] = isoY * isoScale >> 16;
        // This runs last because it reads towerRange, towerCol and towerRow set above.
        updateTargetPath(slot);
    }

    private static void removeSlot(int tower) {
        towerX[tower] = -1;
        // -261121 is the complement of 261120. It clears the tower flag and slot bits and keeps
        // the path and blocking bits.
        cellData[towerCol[tower]][towerRow[tower]] &= -261121;
        // The refund uses column 4, the price placeTower charges, scaled by refundScale[refundLevel]
        // over 128.
        money += buildingStats[towerBuilding[tower]][4] * refundScale[refundLevel] >> 7;
        dirtyFlags |= 8;
        --towerCount;
        // The draw entry is blanked with -1 rather than removed.
        activeSlots[orderIndex[tower + towerIdBase]] = -1;
        --activeCount;
        sortDrawOrder();
    }

    private static void updateTargetPath(int tower) {
        int pathIndex = lastPathStep;
        int range = radiusLevels[towerRange[tower]];
        int count = 0;

        // store the boundaries of the path stretches that lie within the tower's range
        for(boolean inRange = false; pathIndex >= gateStep; --pathIndex) {
            if (Math.abs(towerCol[tower] - pathCol[pathIndex]) <= range && Math.abs(towerRow[tower] - pathRow[pathIndex]) <= range) {
                if (!inRange && pathIndex < lastPathStep) {
                    towerPathSpans[tower][count++] = pathIndex + 1;
                }

                inRange = true;
                towerPathSpans[tower][count++] = pathIndex;
            } else if (inRange) {
                inRange = false;
                towerPathSpans[tower][count++] = pathIndex;
            }
        }

        // Unused entries are -1, which ends the search in updateEnemyTargets.
        while(count < 200) {
            towerPathSpans[tower][count++] = -1;
        }

    }

    private static void launchProjectile(int tower, int enemy) {
        towerCooldown[tower] = cooldownTable[buildingStats[towerBuilding[tower]][1]][0];
        int offsetX = 0;
        int offsetY = 0;
        int pathPos = enemyPathStep[enemy];
        int progress = enemyStepProgress[enemy] + spriteSizes[waveEnemyType[enemyType[enemy]]][0];
        // aim ahead of the enemy, into the next path tile if needed
        if ((progress & 128) != 0) {
            ++pathPos;
            progress &= stepPosMask;
            if (pathPos > lastPathStep) {
                progress = 128;
                pathPos = lastPathStep;
            }
        }

        int col = pathCol[pathPos];
        int row = pathRow[pathPos];
        // Bits 3 to 7 hold path directions. Bit 128, matched against the tile half the aim lies in
        // (bit 64 of progress), picks the 32/64 pair or the 8/16 pair. An empty pair falls back to
        // all bits.
        int directions = cellData[col][row] & 248;
        int direction;
        if ((progress & 64) == 0 && (directions & 128) == 0 || (progress & 64) != 0 && (directions & 128) != 0) {
            direction = directions & 96;
        } else {
            direction = directions & 24;
        }

        if (direction == 0) {
            direction = directions;
        }

        // 8 and 32 run toward lower x and y, 16 and 64 toward higher. A value matching no case,
        // such as several bits at once, leaves the aim at the tile corner.
        switch (direction) {
            case 8:
                offsetX = 127 - progress;
                offsetY = 64;
                break;
            case 16:
                offsetX = progress;
                offsetY = 64;
                break;
            case 32:
                offsetX = 64;
                offsetY = 127 - progress;
                break;
            case 64:
                offsetX = 64;
                offsetY = progress;
        }

        int targetX = offsetX + (col << 7);
        int targetY = offsetY + (row << 7);
        if (towerFireFrame[tower] == 0) {
            towerFireFrame[tower] = 1;
        }

        int startX = towerX[tower];
        int startY = towerY[tower];

        int slot;
        for(slot = 0; slot < maxProjectiles && projectileX[slot] >= 0; ++slot) {
            ;
        }

        // With every projectile slot busy the shot is dropped, but the cooldown set above still
        // runs.
        if (slot == maxProjectiles) {
            return;
        }

        projectileTargetX[slot] = targetX;
        projectileTargetY[slot] = targetY;
        int distX = Math.abs(targetX - startX);
        int distY = Math.abs(targetY - startY);
        int steps;
        // The step count is the longer axis divided by the speed in cooldownTable column 1. A
        // delta of 300 by 120 at speed 40 gives 7 steps of 42 by 17, counted as 6 moves before the
        // final snap. Under one step, the first update snaps straight to the target.
        if ((steps = (distX > distY ? distX : distY) / cooldownTable[buildingStats[towerBuilding[tower]][1]][1]) != 0) {
            projectileStepX[slot] = (targetX - startX) / steps;
            projectileStepY[slot] = (targetY - startY) / steps;
            projectileSteps[slot] = steps - 1;
        } else {
            projectileStepX[slot] = targetX - startX;
            projectileStepY[slot] = targetY - startY;
            projectileSteps[slot] = 0;
        }

        projectileX[slot] = startX;
        projectileY[slot] = startY;
        projectileBuilding[slot] = towerBuilding[tower];
    }

    private static void updateProjectiles() {
        for(int slot = 0; slot < maxProjectiles; ++slot) {
            if (projectileX[slot] >= 0) {
                // A negative counter means the projectile snapped to its exact target last update,
                // making up for rounded steps. It hits now and frees its slot.
                if (projectileSteps[slot] < 0) {
                    damageEnemies(slot);
                    projectileX[slot] = -1;
                } else if (--projectileSteps[slot] < 0) {
                    projectileX[slot] = projectileTargetX[slot];
                    projectileY[slot] = projectileTargetY[slot];
                } else {
                    projectileX[slot] += projectileStepX[slot];
                    projectileY[slot] += projectileStepY[slot];
                }
            }
        }

    }

    private static void damageEnemies(int projectile) {
        int enemySlot = 0;
        int missed = 0;
        int x = projectileX[projectile];
        int y = projectileY[projectile];
        int splash = 0;
        int radiusY;
        int radiusX;
        if (buildingStats[projectileBuilding[projectile]][7] < 0) {
            radiusY = 51;
            radiusX = 51;
        } else {
            splash = 1;
            radiusX = hitRadii[buildingStats[projectileBuilding[projectile]][7]];
            radiusY = hitRadii[buildingStats[projectileBuilding[projectile]][7]];
        }

        for(; enemySlot < 40; ++enemySlot) {
            if (enemyOrder[enemySlot] >= 0) {
                int enemy = enemyOrder[enemySlot];
                int type = enemyType[enemy];
                // Each axis tests overlap between the projectile square (radiusX/radiusY) and the
                // enemy's half extents from spriteSizes, unswapped here unlike in isInRange.
                if ((x > enemyX[enemy] ? x - radiusX <= enemyX[enemy] + spriteSizes[waveEnemyType[type]][0] : enemyX[enemy] - spriteSizes[waveEnemyType[type]][0] <= x + radiusX)
                        && (y > enemyY[enemy] ? y - radiusY <= enemyY[enemy] + spriteSizes[waveEnemyType[type]][1] : enemyY[enemy] - spriteSizes[waveEnemyType[type]][1] <= y + radiusY)) {
                    int factor = damageMatrix[waveTable[type][0]][buildingStats[projectileBuilding[projectile]][0]];
                    // Factor 128 is full damage, so 40 base damage at factor 192 deals 60.
                    if ((enemyHealth[enemy] -= buildingStats[projectileBuilding[projectile]][2] * factor >> 7) > 0) {
                        // The slow is column 3 times baseSpeed times factor over 16384. Only a
                        // nonzero slow stamps slowDuration.
                        enemySlow[enemy] = buildingStats[projectileBuilding[projectile]][3] * baseSpeed * factor >> 14;
                        if (enemySlow[enemy] > 0) {
                            enemySlowTimer[enemy] = slowDuration;
                        }

                        // Below waveTable column 4, the bar is health scaled by healthScale in
                        // 16.16, never under 1 while alive. Otherwise it is the full 10.
                        if (enemyHealth[enemy] < waveTable[type][4]) {
                            if ((enemyBarWidth[enemy] = healthScale * enemyHealth[enemy] >> 16) <= 0) {
                                enemyBarWidth[enemy] = 1;
                            }
                        } else {
                            enemyBarWidth[enemy] = 10;
                        }

                        if (enemyFlash[enemy] < 0) {
                            enemyFlash[enemy] = 0;
                        }
                    } else {
                        enemyPathStep[enemy] = -1;
                        score += waveTable[enemyType[enemy]][6];
                        money += waveTable[enemyType[enemy]][5];
                        dirtyFlags |= 24;
                        // The round ends only when enemiesAlive drops to zero with enemiesLeft also
                        // zero, and not again in state 3, where the round is already over (as in
                        // moveEnemies).
                        if (--enemiesAlive == 0 && enemiesLeft == 0 && phase != 3) {
                            writeSave();
                            enterPhase(3, -1);
                        }

                        enemyOrder[enemySlot] = -1;
                        // Enemies index the shared draw list from enemyIdBase, towers from
                        // towerIdBase.
                        activeSlots[orderIndex[enemyIdBase + enemy]] = -1;
                        --activeCount;
                    }

                    // Without splash, only the first enemy hit is damaged.
                    if (splash == 0) {
                        return;
                    }
                } else if (missed++ == enemiesAlive) {
                    return;
                }
            }
        }

    }

    private static void layoutTextBox(int x, int y, int width, int height) {
        int bottom;
        if (height >= 0) {
            bottom = y + height - 3;
        } else {
            bottom = y + 3;
        }

        textBox.layout(x + 2, y + 3, x + width - 10, bottom, 0);
        // Arrows show when the text fills or overflows the visible lines.
        if (textBox.lineCount >= textBox.visibleLines) {
            textBox.arrowMode = 3;
            return;
        }

        textBox.arrowMode = 0;
    }

    private static boolean drawPanel(Graphics graphics, int x, int y, int width, int height) {
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        setClip(graphics, innerX, innerY, innerWidth, innerHeight);
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, innerX, innerY, innerWidth, innerHeight);
        int edgeX = x + frameParts.width;
        int edgeWidth = width - (frameParts.width << 1);
        int bottomY = y + height - frameParts.height;
        // Each edge loop is clipped so its last tile cannot cover the corners. A side shorter than
        // twice the sprite leaves its loop empty.
        setClip(graphics, edgeX, y, edgeWidth, height);
        int edgeEndX = edgeX + edgeWidth;

        for(; edgeX < edgeEndX; edgeX += frameParts.width) {
            frameParts.setFrame(7);
            frameParts.setPosition(edgeX, y);
            frameParts.paint(graphics);
            frameParts.setFrame(8);
            frameParts.setPosition(edgeX, bottomY);
            frameParts.paint(graphics);
        }

        int rightX = x + width - frameParts.width;
        int edgeHeight = height - (frameParts.height << 1);
        int edgeY = y + frameParts.height;
        setClip(graphics, x, edgeY, width, edgeHeight);
        int edgeEndY = edgeY + edgeHeight;

        for(; edgeY < edgeEndY; edgeY += frameParts.height) {
            frameParts.setFrame(2);
            frameParts.setPosition(x, edgeY);
            frameParts.paint(graphics);
            frameParts.setFrame(3);
            frameParts.setPosition(rightX, edgeY);
            frameParts.paint(graphics);
        }

        setClip(graphics, 0, 0, screenWidth, screenHeight);
        int cornerX = x + width - frameParts.width;
        int cornerY = y + height - frameParts.height;
        frameParts.setFrame(0);
        frameParts.setPosition(x, y);
        frameParts.paint(graphics);
        frameParts.setFrame(1);
        frameParts.setPosition(cornerX, y);
        frameParts.paint(graphics);
        frameParts.setFrame(5);
        frameParts.setPosition(x, cornerY);
        frameParts.paint(graphics);
        frameParts.setFrame(6);
        frameParts.setPosition(cornerX, cornerY);
        frameParts.paint(graphics);
        return true;
    }

  private static String getCivName(int civIndex) {
    return LocaleBundle.getText("civ" + civIndex);
  }

  private static String getEndingText(int endingIndex) {
    return LocaleBundle.getText("en" + endingIndex);
  }

  private static String describeEventI(int id) {
    // All text builders share textBuffer, so only the returned String survives the next call.
    textBuffer.setLength(0);
    textBuffer.append(LocaleBundle.getText("eI" + id + "a"));
    // Only ids 0 and 5 insert the civilization name. After it, id 5 adds a space before the b text
    // and id 0 joins the b text directly.
    if (id == 0 || id == 5) {
      textBuffer.append(" ");
      textBuffer.append(getCivName(currentCiv));
      if (id != 0) {
        textBuffer.append(" ");
      }
      textBuffer.append(LocaleBundle.getText("eI" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeEventL(int id) {
    textBuffer.setLength(0);
    textBuffer.append(LocaleBundle.getText("eL" + id + "a"));
    if (id == 2 || id == 3 || id == 5) {
      textBuffer.append(" ");
      textBuffer.append(getCivName(currentCiv));
      if (id == 2) {
        textBuffer.append(" ");
      }
      textBuffer.append(LocaleBundle.getText("eL" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeEventW(int id) {
    textBuffer.setLength(0);
    // Id 2 has no a text and starts with the name. Id 5 puts a space before the name but none
    // after it.
    if (id != 2) {
      textBuffer.append(LocaleBundle.getText("eW" + id + "a"));
    }
    if (id == 2 || id == 5) {
      if (id != 2) {
        textBuffer.append(" ");
      }
      textBuffer.append(getCivName(currentCiv));
      if (id != 5) {
        textBuffer.append(" ");
      }
      textBuffer.append(LocaleBundle.getText("eW" + id + "b"));
    }
    return textBuffer.toString();
  }

  private static String describeGainI() {
    textBuffer.setLength(0);
    textBuffer.append(LocaleBundle.getText("gIa"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(LocaleBundle.getText("gIb"));
    return textBuffer.toString();
  }

  private static String describeGainL() {
    textBuffer.setLength(0);
    textBuffer.append(LocaleBundle.getText("gLa"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(LocaleBundle.getText("gLb"));
    return textBuffer.toString();
  }

  private static String describeGainW() {
    textBuffer.setLength(0);
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(LocaleBundle.getText("gWb"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(" ");
    textBuffer.append(LocaleBundle.getText("gWc"));
    textBuffer.append(" ");
    textBuffer.append(getCivName(currentCiv));
    textBuffer.append(LocaleBundle.getText("gWd"));
    return textBuffer.toString();
  }

  private static void showTutorial(int index) {
    tutorialId = index;
    openDialog(9, -1, true);
  }

  private static final String getTutorialText(int id) {
    textBuffer.setLength(0);
    switch (id) {
      case 2:
        textBuffer.append(LocaleBundle.getText("tut0"));
        break;
      case 4:
        textBuffer.append(LocaleBundle.getText("tut1a"));
        if (confirmPlacement) {
          textBuffer.append(" " + LocaleBundle.getText("tut1b"));
        }
        break;
      case 8:
        textBuffer.append(LocaleBundle.getText("tut2"));
        break;
      // Ids other than 2, 4 and 8 yield an empty string.
      default:
        break;
    }
    return textBuffer.toString();
  }

  private static void showDialog(int action, boolean animate) {
    actionType = action;
    confirmed = true;
    openDialog(10, -1, animate);
  }

  private static String getSacrificeText(int id) {
    textBuffer.setLength(0);
    switch (id) {
      case 0:
        int total = enemiesAlive + enemiesLeft;
        int multiplier = waveTable[activeWave][10];
        textBuffer.append(LocaleBundle.getText("sacr0") + " ");
        textBuffer.append(multiplier);
        // The multiplier picks between the two sacr1 texts, one for a value above 1 and one for
        // any other.
        if (multiplier > 1) {
          textBuffer.append(" " + LocaleBundle.getText("sacr1a"));
        } else {
          textBuffer.append(" " + LocaleBundle.getText("sacr1b"));
        }
        textBuffer.append(" " + LocaleBundle.getText("sacr2"));
        int cost;
        // With multiplier 2 and 7 enemies pending the cost is 14; against 10 action points this
        // shows the sacr3 text instead of the number.
        if ((cost = multiplier * total) >= actionPoints) {
          textBuffer.append(" " + LocaleBundle.getText("sacr3"));
        } else {
          textBuffer.append(" " + cost);
        }
        textBuffer.append(
            " " + LocaleBundle.getText("sacr4") + " " + actionPoints + " " + LocaleBundle.getText("sacr5"));
        break;
      default:
        break;
    }
    return textBuffer.toString();
  }

  private static String getResultText() {
    textBuffer.setLength(0);
    // Three outcomes: points left with a bonus, points left without one, or no points left.
    if (actionPoints > 0) {
      if (bonusPoints > 0) {
        textBuffer.append(LocaleBundle.getText("end0a") + " " + bonusPoints + " " + LocaleBundle.getText("end0b"));
      } else {
        textBuffer.append(LocaleBundle.getText("end1"));
      }
    } else {
      textBuffer.append(LocaleBundle.getText("end2"));
    }
    return textBuffer.toString();
  }

  private static void setBarWidths(int normalWidth, int selectedWidth) {
    barWidths[0] = normalWidth;
    barWidths[1] = selectedWidth;
  }

  private static void drawBar(Graphics graphics, int scheme, int x, int y, int height, boolean selected) {
    // barWidths[0] is the normal width and barWidths[1] the selected one; the height comes from
    // the caller.
    int index = selected ? 1 : 0;
    int width = barWidths[index];
    GraphicsUtil.setColor(graphics, barColors[scheme][1]);
    GraphicsUtil.fillRect(graphics, x, y, width, height);
  }

  // Fills the flash colours from dark to bright red
  private static void initColorRamp() {
    int red = 150;
    int green = 16;
    // Index 5 is the brightest, (150, 16, 0), and each lower index loses 25 red and 2 green, down
    // to (25, 6, 0) at index 0. colorRamp needs at least 6 entries.
    for (int step = 5; step >= 0; step--) {
      colorRamp[step] = red << 16 | green << 8 | 0;
      red -= 25;
      green -= 2;
    }
  }

  // Draws the parts of the top bar flagged in dirtyFlags (-1 redraws everything)
  private static void drawHud(Graphics graphics) {
    GraphicsUtil.setColor(graphics, 0);
    // The header is split into four columns, each 2 * columnWidth wide, with centres at
    // columnWidth, 3, 5 and 7 times columnWidth; a 240-pixel header gives 30, 90, 150 and 210.
    int columnWidth = hudWidth / 8;
    int bottom = hudHeight;
    // Bits: 1 bottom bar and borders, 2 fill bar, 4 points, 8 money, 0x10 score. -1 sets every
    // bit and also repaints the black background, the icons and the separators.
    if (dirtyFlags == -1) {
      setClip(graphics, 0, 0, hudWidth, hudHeight);
      GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, hudHeight);
      int iconX = columnWidth - (hudIcons.width >> 1);
      hudIcons.setFrame(0);
      hudIcons.setPosition(iconX, 0);
      hudIcons.paint(graphics);
      int secondIconX = iconX + (columnWidth << 1);
      hudIcons.setFrame(1);
      hudIcons.setPosition(secondIconX, 0);
      hudIcons.paint(graphics);
      int thirdIconX = secondIconX + (columnWidth << 1);
      hudIcons.setFrame(3);
      hudIcons.setPosition(thirdIconX, 0);
      hudIcons.paint(graphics);
    }
    int valueY = hudIcons.height + 2;
    if ((dirtyFlags & 2) != 0) {
      int barX = columnWidth - (hudProgressBar.width >> 1);
      hudProgressBar.setFrame(0);
      hudProgressBar.setPosition(barX, valueY);
      if (dirtyFlags == -1) {
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, barX, valueY, hudProgressBar.width, hudProgressBar.height);
      }
      hudProgressBar.paint(graphics);
      if (gateBarFill > 0) {
        // Only the first gateBarFill + 1 pixels of the filled frame show over the empty one.
        setClip(graphics, barX, valueY, gateBarFill + 1, hudProgressBar.height);
        hudProgressBar.setFrame(1);
        hudProgressBar.paint(graphics);
        setClip(graphics, 0, 0, screenWidth, screenHeight);
      }
    }
    selectFont(fontBody);
    int moneyX = columnWidth + (columnWidth << 1);
    if ((dirtyFlags & 8) != 0) {
      // On a partial redraw the old number is blanked first, 2 pixels inside each column edge so
      // the separators stay.
      if (dirtyFlags != -1) {
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, moneyX - columnWidth + 2, valueY, (columnWidth << 1) - 4, lineHeight);
      }
      textBuffer.setLength(0);
      textBuffer.append(money);
      GraphicsUtil.drawString(graphics, textBuffer.toString(),
          moneyX - (GraphicsUtil.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    int scoreX = moneyX + (columnWidth << 1);
    if ((dirtyFlags & 0x10) != 0) {
      if (dirtyFlags != -1) {
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, scoreX - columnWidth + 2, valueY, (columnWidth << 1) - 4, lineHeight);
      }
      textBuffer.setLength(0);
      textBuffer.append(score);
      GraphicsUtil.drawString(graphics, textBuffer.toString(),
          scoreX - (GraphicsUtil.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    int pointsX = scoreX + (columnWidth << 1);
    // While a flash is running the points column is redrawn every call, and each call steps one
    // entry down the ramp until flashStep reaches -1.
    if (flashStep >= 0) {
      dirtyFlags |= 4;
    }
    if ((dirtyFlags & 4) != 0) {
      if (flashStep >= 0) {
        GraphicsUtil.setColor(graphics, colorRamp[flashStep]);
        GraphicsUtil.fillRect(graphics, hudWidth - (columnWidth << 1) + 2, 0, columnWidth << 1, hudHeight - 2);
        flashStep--;
      }
      hudIcons.setFrame(4);
      hudIcons.setPosition(hudWidth - columnWidth - (hudIcons.width >> 1), 0);
      hudIcons.paint(graphics);
      textBuffer.setLength(0);
      textBuffer.append(actionPoints);
      GraphicsUtil.drawString(graphics, textBuffer.toString(),
          pointsX - (GraphicsUtil.stringWidth(null, textBuffer.toString()) >> 1), valueY, 0);
    }
    // Keeps the separators inside the header.
    setClip(graphics, 0, 0, hudWidth, hudHeight);
    if (dirtyFlags == -1) {
      GraphicsUtil.setColor(graphics, 10921638);
      int lineX = columnWidth << 1;
      for (int column = 0; column < 3; column++) {
        GraphicsUtil.drawLine(graphics, lineX, 0, lineX, bottom);
        lineX += columnWidth << 1;
      }
    }
    setClip(graphics, 0, 0, screenWidth, screenHeight);
    // Two-pixel border lines run just above the play area (hudHeight - 1 and - 2) and along the
    // top of the bottom bar.
    if ((dirtyFlags & 1) != 0) {
      int barTop = screenHeight - barHeight;
      GraphicsUtil.setColor(graphics, 0);
      GraphicsUtil.fillRect(graphics, 0, barTop, screenWidth, barHeight);
      int top = hudHeight;
      GraphicsUtil.setColor(graphics, 16751701);
      GraphicsUtil.fillRect(graphics, 0, top - 1, screenWidth, 1);
      GraphicsUtil.fillRect(graphics, 0, barTop, screenWidth, 1);
      GraphicsUtil.setColor(graphics, 14380329);
      GraphicsUtil.fillRect(graphics, 0, top - 2, screenWidth, 1);
      GraphicsUtil.fillRect(graphics, 0, barTop + 1, screenWidth, 1);
    }
  }

  // Reads the unit, level and tuning tables from /params.bin
  private static void loadParams() {
    try {
      InputStream resourceAsStream = GameMidlet.canvas.getClass().getResourceAsStream("/params.bin");
      DataInputStream stream;
      short buildingCount;
      // The file is a run of big-endian signed 16-bit values in this order: building table (count,
      // then 9 per row), wave table (count, then 12 per row), damage table with its own row and
      // column counts, cooldown pairs, speed table, hit radii, then the tuning list.
      buildingStats = new int[buildingCount = (stream = new DataInputStream(resourceAsStream)).readShort()][9];
      for (int row = 0; row < buildingCount; row++) {
        for (int col = 0; col < 9; col++) {
          buildingStats[row][col] = stream.readShort();
        }
      }
      short waveCount;
      waveTable = new int[waveCount = stream.readShort()][12];
      for (int row = 0; row < waveCount; row++) {
        for (int col = 0; col < 12; col++) {
          waveTable[row][col] = stream.readShort();
        }
      }
      short tableRows = stream.readShort();
      short tableCols = stream.readShort();
      damageMatrix = new int[tableRows][tableCols];
      for (int row = 0; row < tableRows; row++) {
        for (int col = 0; col < tableCols; col++) {
          damageMatrix[row][col] = stream.readShort();
        }
      }
      short pairCount;
      cooldownTable = new int[pairCount = stream.readShort()][2];
      for (int row = 0; row < pairCount; row++) {
        cooldownTable[row][0] = stream.readShort();
        cooldownTable[row][1] = stream.readShort();
      }
      short speedCount;
      speedTable = new int[speedCount = stream.readShort()];
      for (int index = 0; index < speedCount; index++) {
        speedTable[index] = stream.readShort();
      }
      short radiusCount;
      hitRadii = new int[radiusCount = stream.readShort()];
      for (int index = 0; index < radiusCount; index++) {
        hitRadii[index] = stream.readShort();
      }
      short paramCount;
      configValues = new int[paramCount = stream.readShort()];
      for (int index = 0; index < paramCount; index++) {
        configValues[index] = stream.readShort();
      }
      // The tuning list must hold at least 32 values: 0-1 points, 2-5 prices, 6-7 money, 8-9
      // interest, 10-12 raises, 13-14 bonus, 15-23 gate strengths and costs, 24 discount, 25-26 sell
      // refunds, 27 upgrades, 28 slow time, 29 regen interval, 30 tower slots, 31 projectile slots.
      citadelCosts = new int[4];
      for (int index = 0; index < 4; index++) {
        citadelCosts[index] = configValues[2 + index];
      }
      gateMaxStrengths = new int[3];
      gateUpgradeCosts = new int[3];
      gateRepairCosts = new int[3];
      for (int index = 0; index < 3; index++) {
        gateMaxStrengths[index] = configValues[15 + index];
        gateUpgradeCosts[index] = configValues[18 + index];
        gateRepairCosts[index] = configValues[21 + index];
      }
      // The third upgrade cost is always -1, whatever the file holds.
      gateUpgradeCosts[2] = -1;
      repairDiscounts = new int[] {configValues[24]};
      refundScale = new int[2];
      refundScale[0] = configValues[25];
      refundScale[1] = configValues[26];
      upgradePriceScale = new int[] {128, 0};
      upgradePriceScale[1] = configValues[27];
      bonusStartPoints = configValues[1];
      startPoints = configValues[0];
      bonusStartMoney = configValues[7];
      startMoney = configValues[6];
      bonusStartInterest = configValues[9];
      startInterest = configValues[8];
      interestRaises = new int[3];
      for (int index = 0; index < 3; index++) {
        interestRaises[index] = configValues[10 + index];
      }
      bonusStartTechPoints = configValues[14];
      startTechPoints = configValues[13];
      slowDuration = configValues[28];
      regenInterval = configValues[29];
      maxTowers = configValues[30];
      towerKind = new int[maxTowers];
      towerLevel = new int[maxTowers];
      towerBuilding = new int[maxTowers];
      towerCol = new int[maxTowers];
      towerRow = new int[maxTowers];
      towerX = new int[maxTowers];
      towerY = new int[maxTowers];
      towerScreenX = new int[maxTowers];
      towerScreenY = new int[maxTowers];
      towerCooldown = new int[maxTowers];
      towerPathSpans = new int[maxTowers][200];
      towerFireFrame = new int[maxTowers];
      towerRange = new int[maxTowers];
      maxProjectiles = configValues[31];
      projectileX = new int[maxProjectiles];
      projectileY = new int[maxProjectiles];
      projectileBuilding = new int[maxProjectiles];
      projectileStepX = new int[maxProjectiles];
      projectileStepY = new int[maxProjectiles];
      projectileTargetX = new int[maxProjectiles];
      projectileTargetY = new int[maxProjectiles];
      projectileSteps = new int[maxProjectiles];
      // With 6 granaries and 20 enemies: ants at 6-45, enemies at 46-65, the four special nodes at
      // 66-69, 70 nodes in all.
      nodeCount = maxProjectiles + 40 + maxTowers + 4;
      enemyIdBase = maxProjectiles;
      towerIdBase = enemyIdBase + 40;
      towerIdLimit = towerIdBase + maxTowers;
      markerBase = towerIdLimit;
      leftNode = markerBase;
      rightNode = markerBase + 1;
      centerNode = markerBase + 2;
      altNode = markerBase + 3;
      activeSlots = new int[nodeCount];
      depthKey = new int[nodeCount];
      orderIndex = new int[nodeCount];
      return;
    } catch (Exception e1) {
      return;
    }
  }

  private static void prepareMenu() {
    requestTasks(963162277377L, true, true, false);
    postEvent(76);
  }

  private static String getCivDescription(int civIndex) {
    return LocaleBundle.getText("civd" + civIndex);
  }

  // Lays out the civilization dialog: icon rows on top, the description text below
  private static void layoutCivDialog(int civIndex) {
    int rows = 5;
    int textLines;
    // Starts at 4 icon rows and drops one row per pass until at least 2 text lines fit below them;
    // below 4 rows the buttons take space as well.
    do {
      rows--;
      // Rows are separated by 2-pixel gaps: 20-pixel cells in 4 rows give 20 * 4 + 2 * 3 = 86.
      dialogContentH = techButton.getHeight() * rows + 2 * (rows - 1);
      if (rows < 4) {
        // The shift binds after the addition, so this adds (menuArrows.height + 2) * 2 for the
        // button row; a 10-pixel button adds 24.
        dialogContentH += menuArrows.height + 2 << 1;
      }
      dialogRemain = dialogHeight - (dialogContentH + titleHeight + frameParts.height + 3 + 3);
      textLines = dialogRemain / lineHeight;
      dialogRemain += 6;
    } while (textLines < 2);
    if (textLines > 7) {
      textLines = 7;
    }
    reserveSpace(dialogContentH + titleHeight + frameParts.height + 3 + 3 + textLines * lineHeight);
    dialogRemain = textLines * lineHeight + 3 + 3;
    dialogTextY = dialogY + titleHeight + (frameParts.height >> 1);
    selectFont(fontBody);
    textBox.clear();
    textBox.setText(getCivDescription(civIndex));
    layoutTextBox(0, 0, dialogWidth, 10);
    int boxHeight = textBox.lineCount * lineHeight + 3 + 3;
    dialogBoxY = dialogTextY + dialogContentH + (frameParts.height >> 1);
    if (textBox.lineCount > textLines) {
      scrollable = true;
      scrollDelay = 10;
      // Integer division leaves a delay of 3.
      scrollDelay /= 3;
      // The text can scroll from one window height below the top edge until its last line has gone
      // out above the top.
      scrollMin = -textBox.lineCount * lineHeight;
      scrollMax = lineHeight * textLines;
      scrollPos = 0;
      int visibleHeight = textLines * lineHeight + 3 + 3;
      // By precedence this is (dialogRemain - visibleHeight) >> 1, which centres the scrolling
      // window in the space left over.
      dialogBoxY += dialogRemain - visibleHeight >> 1;
      dialogRemain = visibleHeight;
      boxHeight = textBox.lineCount * lineHeight + 3 + 3;
    } else {
      dialogBoxY += dialogRemain - boxHeight >> 1;
      scrollable = false;
    }
    layoutTextBox(dialogX, dialogBoxY, dialogWidth, boxHeight);
    iconCount = 0;
    int tileX = dialogX;
    int right = dialogX + dialogWidth;
    // Counts frame tiles needed to cover the dialog width, rounding up: 200 pixels of 16-pixel
    // tiles gives 13. A frame width of 0 would never end the loop.
    for (; tileX < right; tileX += frameParts.width) {
      iconCount++;
    }
  }

  private static void pauseGame() {
    // A second pause while already paused keeps the first backup, so the pause menu state never
    // overwrites what resumeGame restores.
    if (!paused) {
      paused = true;
      pausedState = currentState;
      pausedParam = currentParam;
      pausedFlag = currentFlag;
      openPauseMenu();
    }
  }

  private static void resumeGame() {
    paused = false;
    animating = false;
    currentState = pausedState;
    currentParam = pausedParam;
    currentFlag = pausedFlag;
    // Music chooses the sound state; the sound timer restarts if either music or sound is on.
    if (musicEnabled) {
      GameMidlet.musicState = 1;
    } else {
      GameMidlet.musicState = 0;
    }
    if (musicEnabled || soundEnabled) {
      GameMidlet.soundTimer = 0;
    }
  }

  private static void openPauseMenu() {
    openDialog(12, -1, true);
  }

  private static void startLevel(int level) {
    activeWave = level;
    wavePastGate = false;
    // Wave columns used here and elsewhere: 1 enemy total, 2 spawn interval, 3 speed table index for the
    // enemy speed, 4 spawn health, 7 gate decay, 10 sacrifice multiplier.
    enemiesLeft = waveTable[activeWave][1];
    enemiesAlive = 0;
    spawnInterval = waveTable[activeWave][2];
    spawnTimer = 0;
    baseSpeed = speedTable[waveTable[activeWave][3]];
    waveTitle = enemyName(activeWave);
    // The level 0 guard keeps waveEnemyType from being read at index -1; tasks are swapped only when
    // the age changes between consecutive levels.
    if (activeWave > 0 && waveEnemyType[activeWave - 1] != waveEnemyType[activeWave]) {
      completeTask(8589934592L);
      requestTasks(8070450807125704342L, true, true, false);
    }
    gateDecay = waveTable[activeWave][7];
  }

  private static void resetLevel() {
    flashStep = -1;
    // Each occupied slot is unlinked in both directions and its node leaves the active list, so
    // activeCount drops once per ant freed.
    for (int slot = 0; slot < 40; slot++) {
      int ant;
      if ((ant = enemyOrder[slot]) >= 0) {
        enemyPathStep[ant] = -1;
        enemyOrder[slot] = -1;
        activeSlots[orderIndex[enemyIdBase + ant]] = -1;
        activeCount--;
      }
    }
    // The holes are closed before the next level's first spawn appends.
    sortDrawOrder();
    resetTowerCooldowns();
    bonusPoints = 0;
    // 655360 is 10 << 16, so both operands carry the same 16-bit shift.
    healthScale = fixedDivide(655360, waveTable[activeWave][4] << 16);
    // By precedence this is ((width - 12) >> 1) - (width >> 1); a 20-pixel sprite gives 4 - 10 =
    // -6.
    labelOffsetX = (antSprite.width - 12 >> 1) - (antSprite.width >> 1);
    labelOffsetY = -antSprite.height - 3 - 1;
    // Integer arithmetic: a level value of 5 gives a speed of 1.
    lowHpThreshold = waveTable[activeWave][4] * 3 / 10;
    enterPhase(0, -1);
    setMode(1, 0);
  }

  private static void finishGame() {
    keyCode = 51;
    // With score at 0, 1 or -1 screen 92 always comes next (0 counts as 1: nextInt(0) would throw);
    // otherwise it has a 1 in |score| chance.
    if (GameMidlet.random.nextInt(Math.max(1, Math.abs(score))) == 0) {
      GameMidlet.prepareNextScreen(false, 0, 92, GameMidlet.soundLevel);
    } else {
      GameMidlet.prepareNextScreen(false, 0, 93, GameMidlet.soundLevel);
    }
    GameMidlet.startNextScreen();
    if (!musicEnabled) {
      GameMidlet.musicState = 0;
    }
    requestTasks(413406463489L, false, false, false);
  }

  private static void setTickRate(int mode) {
    // Mode 1 and above only slows the tick; fullRedraw and the timer are left as they are.
    if (mode >= 1) {
      frameTime = 100;
      return;
    }
    frameTime = 1;
    fullRedraw = 1;
    resetTimer();
  }

  // Opens the saved game record and keeps its stream for the later reads
  private static void loadSavedGame() {
    byte[] data;
    if ((data = BlobStore.read("SvG")) == null) {
      return;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    DataInputStream input = new DataInputStream(stream);
    try {
      // The record starts with two ints, era then wave index. loadPending is set only once both are
      // read, and the stream stays open for later reads.
      currentEra = input.readInt();
      waveIndex = input.readInt();
      loadPending = true;
      saveReader = input;
      saveStream = stream;
    } catch (Exception e1) {}
    // A failed read closes both streams; a missing record returns before anything is touched.
    if (!loadPending) {
      try {
        input.close();
      } catch (Exception e1) {}
      try {
        stream.close();
        return;
      } catch (Exception e1) {
        return;
      }
    }
  }

	private static final void applySaveData(){
		
			// The caller must have set saveReader and saveStream. They and loadPending are cleared
			// before parsing, so a save that fails to parse is not applied a second time.
			DataInputStream dis=saveReader;
			ByteArrayInputStream bis=saveStream;
			loadPending=false;
			saveReader=null;
			saveStream=null;
			try{
				// The fields after the slot records are read in the same order writeSave writes
				// them. Changing one order without the other shifts every later field.
				int slotCount=dis.readInt();
				for(int index=0;index < slotCount;index++){
					placeSlot(dis.readInt(),dis.readInt()
						,dis.readInt(),dis.readInt());
				}
				tutorialFlags=dis.readInt();
				for(int index=0;index < techStates.length;index++){
					techStates[index]=dis.readInt();
					// A stored step value of 2 replays that step's tech effect, so restored state
					// matches a game that reached it normally.
					if(techStates[index]==2){
						applyTech(index);
					}
				}
				gateStrength=dis.readInt();
				// Rescales gateStrength to 0..19. For example, gateStrength 50 against
				// gateMaxStrength 100 gives 9 after integer division. A gateMaxStrength of 0
				// throws, and the remaining fields keep their old values.
				gateBarFill=(19 * gateStrength) / gateMaxStrength;
				score=dis.readInt();
				money=dis.readInt();
				techPoints=dis.readInt();
				actionPoints=dis.readInt();
				lossesToRefund=dis.readInt();
				purchasesToBonus=dis.readInt();
			}catch(Exception e){
				
			}
			try{
				dis.close();
			}catch(Exception e){
			}
			try{
				bis.close();
			}catch(Exception e){
			}
		
	}
	
	private final static void writeSave(){
		ByteArrayOutputStream byteOutput=new ByteArrayOutputStream();
		DataOutputStream dos=new DataOutputStream(byteOutput);
		try{
			dos.writeInt(currentEra);
			dos.writeInt(waveIndex);
			dos.writeInt(towerCount);
			for(int index=0;index < maxTowers;index++){
				// Only slots with towerX at 0 or above are saved; initGame marks every slot
				// -1. Each record is four ints, matching the four arguments placeSlot reads back.
				if(towerX[index] >= 0){
					dos.writeInt(towerKind[index]);
					dos.writeInt(towerLevel[index]);
					dos.writeInt(towerCol[index]);
					dos.writeInt(towerRow[index]);
				}
			}
			dos.writeInt(tutorialFlags);
			for(int index=0;index < techStates.length;index++){
				dos.writeInt(techStates[index]);
			}
			dos.writeInt(gateStrength);
			dos.writeInt(score);
			dos.writeInt(money);
			dos.writeInt(techPoints);
			dos.writeInt(actionPoints);
			dos.writeInt(lossesToRefund);
			dos.writeInt(purchasesToBonus);
			continueIndex=currentCiv;
			// commitSave is reached only if the write returns without throwing. All errors are
			// swallowed.
			BlobStore.write("SvG",byteOutput.toByteArray());
			GameMidlet.commitSave();
		}catch(Exception e){
		}
		try{
			dos.close();
		}catch(Exception e){
		}
		try{
			byteOutput.close();
		}catch(Exception e){
		}
	}
	
	 private final static void setClip(Graphics graphics,int x
			,int y,int width,int height)
	    {
	        graphics.setClip(x,y,width,height); }
        private                 final static void clipRect(Graphics graphics,int x
                                ,int y,int width,int height) { graphics.clipRect(x,y,width,height); }
	
	private static final byte postEvent(int code){
        int savedCount=GameMidlet.queueLength,savedStart=GameMidlet.queueStart;
        postedCode=(byte)code;
        // The queue is emptied so the dispatch can be detected. If nothing was queued, the
        // previous length and start are put back untouched.
        GameMidlet.queueLength=0;
        GameMidlet.dispatchBytes(GameMidlet.mode,new byte[]{(byte)code},(byte)0);
        if(GameMidlet.queueLength==0){
            GameMidlet.queueLength=savedCount;
            GameMidlet.queueStart=savedStart;
        }
        // Returns postedCode as it stands after dispatch, not necessarily the code passed in.
        return postedCode;
    }
	private final static void forwardKey(int key){
		if(KeyInput.isPressed(key)||KeyInput.isRepeated(key)){
			// keyCode is captured before dispatchInts runs, reading the slot at the current queue
			// length.
			keyCode=GameMidlet.eventData[GameMidlet.queueLength];
		}
		GameMidlet.dispatchInts(key,GameMidlet.eventData,(byte)0);
	}
	
	/* requests the resources whose bits are set in the mask;
	   loads them now or hands the work to the event loop */
    private static final void requestTasks(long tasks,boolean synchronous
            ,boolean loadAll,boolean finish){
		// Bits in lockedMask are always added to the request, so they are never unloaded by this
		// path. completeTask is the only place that clears them.
		requestedTasks=tasks|lockedMask;
		lastRequest=tasks;
		fullRedraw=1;
		synchronousLoad=synchronous;
        loadAllTasks=loadAll;
        finishOnLoad=finish;
		// If the requested set already equals what is loaded, nothing is loaded and onLevelStart
		// is not run, even when finish is true.
		if(!(loadedTasks==requestedTasks)){
			if(synchronousLoad){
				processTasks();
			}else{
				postEvent(127);
			}
		}
	}
	private static boolean processTasks(){
		long startTime=System.currentTimeMillis();
		long budget=50L;
		long requested=requestedTasks;
		long bit=1;
		long zeroBits=0L;
        long pending;
		if(loadAllTasks){
			// On a first call with loadAll false, everything loaded that is not locked is dropped.
			// Otherwise only loaded bits that are no longer requested are dropped.
			pending=~requestedTasks&loadedTasks;
		}else{
			pending=~lockedMask&loadedTasks;
		}
		/* unload resources no longer requested*/
		if(pending!=0){
			while(pending!=0){
				if((pending&bit)!=0){
					unloadTask(bit);
					pending&=~bit;
					loadedTasks&=~bit;
				}
				bit<<=1;
			}
			collectGarbage();
			if(!synchronousLoad){
				budget-=System.currentTimeMillis()-startTime;
			}
		}
		/* load requested resources within the time budget*/
		loadAllTasks=true;
		long bitCursor=1;
		// Because the unload pass above leaves loadedTasks with no bits outside requestedTasks, the
		// bits that still differ are exactly the ones to load, so this scan always stops on one.
		// bitCursor restarts at 1 on every call, so a resumed call rescans from the lowest bit.
		while(loadedTasks!=requestedTasks&&budget > 0){
			for(;(loadedTasks&bitCursor)==(requested&bitCursor);
                    bitCursor<<=1){
				                }
			loadTask(bitCursor);
			loadedTasks|=bitCursor;
			// The 50 ms budget is only spent on asynchronous loads. A synchronous load runs until
			// every requested bit is loaded.
			if(!synchronousLoad){
				budget-=System.currentTimeMillis()-startTime;
			}
			bitCursor<<=1;
		}
		if(loadedTasks==requestedTasks){
			if(finishOnLoad){
				onLevelStart();
			}
			return true;
		}else{
			// Returning false means loading ran out of budget and processTasks must be called
			// again to finish.
			return false;
		}
	}
	private static void onLevelStart(){
		/* initialises state based on loaded media*/
		if(lastRequest==413406463497L){
			barHeight=2+titleHeight;
			itemSpan=screenWidth-2;
			if(itemSpan >  132){
				itemSpan=132;
			}
			panelHeight=screenHeight-2;
			panelHeight-=barHeight;
			// Subtraction binds before the shift: a 40 px wide button gives 12 and 16.
			setBarWidths(
					techButton.getWidth()-16 >> 1
					,techButton.getWidth()-8 >> 1);
		}else if(lastRequest==8070450807125704342L){
			tileWidth=tileCursor.width;
			tileHeight=tileCursor.height;
			halfTileWidth=tileWidth >> 1;
			halfTileHeight=tileHeight >> 1;
			isoScale=fixedDivide(tileHeight << 16,8388608);
			inverseHalfTileWidth=fixedDivide(65536,halfTileWidth << 16)+1;
			mapWidthPx=tileWidth*mapWidthTiles;
			mapHeightPx=tileHeight*mapHeightTiles;
			hudWidth=screenWidth;
			hudHeight=5+hudIcons.height
                    +(hudProgressBar.height >  lineHeight?hudProgressBar.height:lineHeight);
			viewWidth=screenWidth;
			viewHeight=screenHeight-hudHeight-barHeight;
			// The visible map area is clamped to the map's pixel size. With screenWidth 240 and
			// mapWidthPx 200, viewWidth is 200 and viewLeft is 20.
			if(mapWidthPx < viewWidth){
				viewWidth=mapWidthPx;
			}
			if(mapHeightPx < viewHeight){
				viewHeight=mapHeightPx;
			}
			viewLeft=screenWidth-viewWidth >> 1;
			viewTop=((screenHeight-hudHeight-barHeight-viewHeight)
			     >> 1)+hudHeight;
			// The bounds extend 22 px left and right of the map view, one tile height above it and
			// 27 px below it.
			boundsLeft=viewLeft-22;
			boundsRight=viewLeft+viewWidth+22;
			boundsTop=viewTop-tileHeight;
			boundsBottom=viewTop+viewHeight+27;
			maxOriginX=halfTileWidth*mapWidthTiles+viewLeft;
			minOriginX=maxOriginX-(mapWidthPx-viewWidth);
			maxOriginY=-halfTileHeight*mapWidthTiles+viewTop;
			minOriginY=maxOriginY-(mapHeightPx-viewHeight);
			menuPanelWidths[0]=menuLayouts[0].length*popupCursor.width;
			menuPanelWidths[1]=menuLayouts[1].length*popupCursor.width;
			menuPanelWidths[2]=menuLayouts[2].length*popupCursor.width;
			int statsHeight=popupMiniIcons.height*5;
			// statsHeight is never below 40. menuPanelHeights[2] uses twice the mini-icon height instead.
			if(40 > statsHeight){
				statsHeight=40;
			}
			menuPanelHeights[0]=popupCursor.height*menuLayouts[0][0].length
			           +(frameParts.height >> 1)
                    +statsHeight+lineHeight+1;
			menuPanelHeights[1]=popupCursor.height*menuLayouts[1][0].length
			           +(frameParts.height >> 1)
                    +statsHeight+lineHeight;
			menuPanelHeights[2]=popupCursor.height*menuLayouts[2][0].length
			           +(frameParts.height >> 1)+lineHeight
			           +(popupMiniIcons.height << 1);
			popupOffsetX=popupCursor.width-popupIcons.width >> 1;
			popupOffsetY=popupCursor.height-popupIcons.height >> 1;
			if(loadPending){
				applySaveData();
			}
			// This runs after applySaveData, so the current fullscreen setting always overrides
			// bit 0 of a loaded tutorialFlags.
			if(tutorialEnabled){
				tutorialFlags&=~1;
			}else{
				tutorialFlags|=1;
			}
			addIsoNodes();
			enterPhase(0,-1);
			setMode(1,-1);
			
			centerOnCell(pathCol[gateStep+1],pathRow[gateStep+1]);
			initRangeTables();
			sortDrawOrder();
			if(continuing){
				enterPhase(3,-1);
				
				setScreenSoftKeys(GameMidlet.mode);
			}else{
				openDialog(0,-1,true);
			}
			savedCol=0;
			savedRow=0;
			// The back buffer is built only once and then kept. With viewWidth 200 and halfTileWidth
			// 16, it is 14 columns and 15*16 = 240 px wide.
			if(backBuffer==null){
				backBufCols=(viewWidth/halfTileWidth)+2;
				backBufRows=(viewHeight/halfTileHeight)+2;
				backBuffer=Image.createImage(
				        (backBufCols+1)*halfTileWidth
						,(backBufRows+1)*halfTileHeight);
			}
			// Resets to the initial -1000 so no cached view position carries into the new level.
			lastScrollCol=-1000;
			lastScrollRow=-1000;
		}
	}
	
	private static void completeTask(long mask){
		unloadTask(mask);
		loadedTasks&=~mask; // not loaded any more, so the next request loads it again
		// Clearing the lock bit lets later requests drop this resource like any other.
		lockedMask&=~mask;
	}
	private static void unloadTask(long mask){
		// Each branch matches one single-bit mask, so a combined mask matches nothing and unloads
		// nothing. Callers must pass one bit at a time, as processTasks does.
		if(mask==1){
			menuImage=null;
		}else if(mask==274877906944L){
			menuArrows.release();
			menuArrows=null;
		}
		else if(mask==8){
			splashData=null;
			splashImage=null;
		}else if(mask==131072){
			countryIconsSprite.release();
			countryIconsSprite=null;
		}else if(mask==65536){
			cursorSprite.release();
			cursorSprite=null;
		}else if(mask==512){
			// The font branches check the handle, so a repeated unload does nothing. Sprite
			// branches call release without a null check.
			if(fontTitle>=0){
				selectFont(fontTitle);
				GraphicsUtil.releaseFont();
				fontTitle=-1;
			}
		}else if(mask==1024){
			if(fontBody>=0){
				selectFont(fontBody);
				GraphicsUtil.releaseFont();
				fontBody=-1;
			}
		}else if(mask==262144){
			hudIcons.release();
			hudIcons=null;
		}else if(mask==524288){
			hudProgressBar.release();
			hudProgressBar=null;
		}else if(mask==8388608){
			frameParts.release();
			frameParts=null;
		}else if(mask==33554432){
			popupIcons.release();
			popupIcons=null;
		}else if(mask==67108864){
			popupMiniIcons.release();
			popupMiniIcons=null;
		}else if(mask==16777216){
			popupCursor.release();
			popupCursor=null;
		}else if(mask==134217728){
			techArrows[0].release();
			techArrows[0]=null;
		}else if(mask==268435456){
			techArrows[1].release();
			techArrows[1]=null;
		}else if(mask==536870912){
			techArrows[2].release();
			techArrows[2]=null;
		}else if(mask==1073741824){
			techButton=null;
		}else if(mask==2048){
			techIcons.release();
			techIcons=null;
		}else if(mask==2147483648L){
			techLock=null;
		}else if(mask==4294967296L){
			techShield=null;
        } else if(mask==8589934592L){
			 antSprite.release();
			 antSprite=null;
		 }else if(mask==17179869184L){
			 
		 }else if(mask==34359738368L){
			 
		 }else if(mask==8192){
			 gatesData=null;
			 gatesImage=null;
		 }else if(mask==16384){

		 }else if(mask==4){
			tileSprite.release();
			tileSprite=null;
		}else if(mask==68719476736L){
			tileCursor.release();
			 tileCursor=null;
		 }else if(mask==2){
			 towersData=null;
			 towersImage=null;
		 }else if(mask==549755813888L){
			 // Both logo bits share logoImage. Unloading either one clears it, and loading both
			 // keeps only the last.
			 logoImage=null;
		 }else if(mask==1099511627776L){
			 logoImage=null;
		 }
	}
	private static void loadTask(long mask){
		Image newImg=null;
		if(mask==1){
			menuImage=GraphicsUtil.loadImage(
					"/menu");
		}else if(mask==274877906944L){
			newImg=GraphicsUtil.loadImage(
					"/menuArrows");
			menuArrows=new Sprite(newImg
					,newImg.getWidth()
					,newImg.getHeight() >> 1);
		}
		else if(mask==8){
			splashData=GraphicsUtil.readResource("/oasys.bin");
				splashImage=GraphicsUtil.loadImage("/oasys.png");
				splashFrameCount=readFrameCount(splashData,0);
			
		}else if(mask==131072){
			sheetImage=GraphicsUtil.loadImage("/countryIcons");
			
			countryIconsSprite=new Sprite(sheetImage
					,sheetImage.getWidth() / 4
					,sheetImage.getHeight());
		}else if(mask==65536){
			newImg=GraphicsUtil.loadImage("/cursor");
			cursorSprite=new Sprite(newImg,
					newImg.getWidth()
					,newImg.getHeight());
		}else if(mask==512){
			if(fontTitle<0){
				fontTitle=GraphicsUtil.loadFont("/fontGold.png");
				selectFont(fontTitle);
				// titleHeight, the title font height, feeds barHeight and the loading box height, so
				// this bit must be loaded before onLevelStart lays out the screen.
				titleHeight=GraphicsUtil.fontHeight(null);
			}
		}else if(mask==1024){
			if(fontBody<0){
				fontBody=GraphicsUtil.loadFont("/fontSmall.png");
				selectFont(fontBody);
				lineHeight=GraphicsUtil.fontHeight(null);
			}
		}else if(mask==262144){
			newImg=GraphicsUtil.loadImage("/HUDicons");
			hudIcons=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==524288){
			newImg=GraphicsUtil.loadImage("/HUDprogressBar");
			hudProgressBar=new Sprite(newImg,newImg.getWidth()
					,newImg.getHeight() >> 1);
		}else if(mask==8388608){
			sheetImage=GraphicsUtil.loadImage("/mFrameParts");
			frameParts=new Sprite(sheetImage
					,sheetImage.getWidth() / 5
					,sheetImage.getHeight() >> 1);
		}else if(mask==33554432){
			newImg=GraphicsUtil.loadImage("/popupIcons");
			// The popup icons form a grid of 5 columns and 3 rows.
			popupIcons=new Sprite(newImg,newImg.getWidth() / 5
					,newImg.getHeight() / 3);
		}else if(mask==67108864){
			newImg=GraphicsUtil.loadImage("/popupMiniIcons");
			popupMiniIcons=new Sprite(newImg
					,newImg.getWidth() / 7
					,newImg.getHeight());
		}else if(mask==16777216){
			newImg=GraphicsUtil.loadImage("/popupCursor");
			popupCursor=new Sprite(newImg
					,newImg.getWidth() / 3
					,newImg.getHeight());
		}else if(mask==134217728){
			newImg=GraphicsUtil.loadImage("/techArrow0");
			techArrows[0]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==268435456){
			newImg=GraphicsUtil.loadImage("/techArrow1");
			techArrows[1]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight());
		}else if(mask==536870912){
			newImg=GraphicsUtil.loadImage("/techArrow2");
			techArrows[2]=new Sprite(newImg
					,newImg.getWidth() / 5
					,newImg.getHeight() / 2);
		}else if(mask==1073741824){
			techButton=GraphicsUtil.loadImage("/techButton");
		}else if(mask==2048){
			newImg=GraphicsUtil.loadImage("/techIcons");
			techIcons=new Sprite(newImg,newImg.getWidth() / 5
					,newImg.getHeight() / 5);
		}else if(mask==2147483648L){
			techLock=GraphicsUtil.loadImage("techLock");
			
		}else if(mask==4294967296L){
			techShield=GraphicsUtil.loadImage("/techShield");
        }else if(mask==8589934592L){
			newImg=GraphicsUtil.loadImage(new StringBuffer().append("/ant")
					.append(waveEnemyType[waveIndex]).toString());
			antSprite=new Sprite(newImg
					,newImg.getWidth()
					/ (framesPerFacing[waveEnemyType[waveIndex]] << 2)
					,newImg.getHeight());
			antSprite.setAnchor(spriteAnchors
					[waveEnemyType[waveIndex]][0]
					,spriteAnchors[waveEnemyType[waveIndex]][1]);
		}else if(mask==17179869184L){
			
		}else if(mask==34359738368L){
			
		}else if(mask==8192){
			gatesData=GraphicsUtil.readResource("/gates.bin");
			gatesImage=GraphicsUtil.loadImage("/gates.png");
			
		}else if(mask==16384){
			
		}else if(mask==4){
			sheetImage=GraphicsUtil.loadImage("/tiles");
			tileSprite=new Sprite(sheetImage
					,sheetImage.getWidth() / 7
					,sheetImage.getHeight());
			tileSprite.setAnchor(tileSprite.width >> 1,0);
		}else if(mask==68719476736L){
			newImg=GraphicsUtil.loadImage("/tilesCursor");
			tileCursor=new Sprite(newImg,newImg.getWidth() >> 2
					,newImg.getHeight() >> 1);
			tileCursor.setAnchor(tileCursor.width >> 1,0);
		}else if(mask==2){
			towersData=GraphicsUtil.readResource("/towers.bin");
				towersImage=GraphicsUtil.loadImage("/towers.png");
			
		}else if(mask==32768){
			
		}else if(mask==549755813888L){
			logoImage=GraphicsUtil.loadImage("/de1");
		}else if(mask==1099511627776L){
			logoImage=GraphicsUtil.loadImage("/de3");
		}
		
	}
	private static void drawLoading(Graphics graphics){
		GraphicsUtil.setColor(graphics,0);
		
        GraphicsUtil.fillRect(graphics,0,0,screenWidth,screenHeight);
		
		int labelW=GraphicsUtil.stringWidth(GameMidlet.font,
                LocaleBundle.getText("w"));
		int txtWidth=labelW+GraphicsUtil.stringWidth(GameMidlet.font," ...");
		int startX=screenWidth-txtWidth >> 1;
		int boxH=titleHeight*3;
		int boxY=screenHeight-boxH >> 1;
		// The panel is twice the text width when that fits within itemSpan minus 10, otherwise
		// itemSpan wide. Both are centred horizontally.
		if(txtWidth  << 1 <= itemSpan-10){
			drawPanel(graphics
					,startX-(txtWidth >> 1)
					,boxY
					,txtWidth << 1
					,boxH);
		}else{
			drawPanel(graphics
					,screenWidth-itemSpan >> 1
					,boxY
					,itemSpan
					,boxH);
		}
		// The box is three font lines high. The text sits on the middle line.
		boxY+=titleHeight;
		String dots=" ";
		for(int  dot=0;dot < dotFrame;dot++){
			dots=new StringBuffer().append(dots).append(".").toString();
		}
		GraphicsUtil.drawString(graphics
				,LocaleBundle.getText("w")
				,startX
				,boxY
				,0);
		GraphicsUtil.drawString(graphics
				,dots
				,startX+labelW
				,boxY
				,0);
		// dotFrame cycles 0 to 3, so the trailing dots run from none to three and then repeat.
		dotFrame++;
		if(dotFrame  > 3){
			dotFrame=0;
		}
	}
	
	public static void start(){
		highScores=GameMidlet.highScores;
		textTable=GameMidlet.textTable;
		GameMidlet.setProgress(70);
		textBuffer=new StringBuffer();
		linkIndex=getLanguageIndex(LocaleBundle.currentName());
		loadBuySetup();
		// A synchronous request with finish set, so onLevelStart has run before the calls below,
		// provided something needed loading.
		requestTasks(413406463497L,true,true,true);
		/* select the title font*/
		selectFont(fontTitle);
		
		initColorRamp();
		indexTechTree();
		loadParams();
		collectGarbage();
		
		GameMidlet.setProgress(100);
		
		
	}
	public static void initGame(int level){
		if(cursorMode==0)resetCursorMode();
		
		setPhase(0);
		tutorialFlags=0;
		
		
		dirtyFlags=-1;
		
		currentEra=0;
		waveIndex=0;
		score=0;
		selectedRow=currentEra;
		selectedCol=0;
		towerCount=0;
		
		
		gateLevel=0;
		repairDiscountLevel=-1;
		
		
		gateMaxStrength=gateMaxStrengths[gateLevel];
		// A full gateStrength pairs with gateBarFill 19, the same ratio applySaveData computes.
		gateStrength=gateMaxStrength;
		gateBarFill=19;
		repairCost=gateRepairCosts[gateLevel];
		upgradeCost=-1;
		citadelIndex=-1;
		
		

		lossesToRefund=-1;
		
		purchasesToBonus=-1;
		buildLevels=new int[]{0,0,-1,-1,-1};
		upgradePriceLevel=0;
		refundLevel=0;
		
		for (int idx=0;idx<25;idx++){
			techStates[idx]=0;
		}
		for (int idx=0;idx<maxProjectiles;idx++){
			projectileX[idx]=-1;
			projectileSteps[idx]=-1;
		}
		for (int idx=0;idx<40;idx++){
			enemyPathStep[idx] = -1;
			enemyOrder[idx] = -1;
		}
		enemiesAlive = 0;
		enemiesLeft=0;
		for (int idx=0;idx<200;idx++){
            stepLeader[idx]=-1;
		}
		for (int idx=0;idx<maxTowers;idx++){
			towerX[idx]=-1;
		}
		for (int idx=0;idx<14;idx++){
			menuEntryStates[idx]=1;
		}

		for (int idx=0;idx<nodeCount;idx++){
			activeSlots[idx]=-1;
		}
		activeCount=0;
		// Starting values depend on civ: 3 uses bonusStartPoints, 1 uses bonusStartMoney, 2 uses bonusStartInterest, and 0
		// uses bonusStartTechPoints.
		if(currentCiv==3){
			actionPoints=bonusStartPoints;
		}else{
			actionPoints=startPoints;
		}
		if(currentCiv==1){
			money=bonusStartMoney;
		}else{
			money=startMoney;
		}
		interestLevel = -1;
		if(currentCiv==2){
			interestRate=bonusStartInterest;
		}else{
			interestRate=startInterest;
		}
		if(currentCiv==0){
			techPoints =bonusStartTechPoints;
		}else{
			techPoints =startTechPoints;
		}
		
		loadMap(currentCiv);

		if(continuing)loadSavedGame();
		// Asynchronous, so onLevelStart runs only when the last budgeted slice of loading
		// completes.
		requestTasks(8070450807125704342L,false,true,true);
		collectGarbage();
		KeyInput.keyMask=0;
	}

    public static int returnToMenu() {
        GameMidlet.stopMusic();
        GameMidlet.selectedIndex = 1;
        pauseGame();
        return 72;
    }

    public static void restore() {
        KeyInput.keyMask = 0;
        if (paused) {
            resumeGame();
        }
        if (currentState >= 0 && !closing) {
            openDialog(currentState, currentParam, currentFlag);
        } else if (currentState == 11 && closing) {
            updateDialog();
        }
        clearInput();
        dirtyFlags = -1;
    }

    public static void keyPressed(int key) {
        recordKey(key);
        if (currentState >= 0) {
            if (currentState != 10 && KeyInput.isRightSoftKey(key)) {
                GameMidlet.pause();
                return;
            }
            handleDialogKey(key);
            return;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
                if (editMode == 2) {
                    handleMenuKey(key);
                    return;
                }
                if (KeyInput.isFire(key)) {
                    switch (editMode) {
                        case 1:
                            {
                                int cell;
                                if (((cell = cellData[curCol][curRow]) & 0x100) != 0) {
                                    openSideMenu(2);
                                    return;
                                }
                                if ((cell & 6) == 0) {
                                    if ((cell & 0x400) != 0) {
                                        openSideMenu(1);
                                        return;
                                    }
                                    openSideMenu(0);
                                    if ((tutorialFlags & 5) == 0) {
                                        showTutorial(4);
                                        return;
                                    }
                                }
                                break;
                            }
                        case 3:
                            {
                                int cell = cellData[curCol][curRow];
                                if (towerCount < maxTowers && (cell & 6) == 0 && (cell & 0x400) == 0) {
                                    int kind = menuLayouts[0][activeCol][activeRow];
                                    int level;
                                    if ((level = buildLevels[kind]) > 0) {
                                        level--;
                                    }
                                    placeTower(kind, level, curCol, curRow);
                                    setMode(1, 0);
                                    setCursorCell(curCol, curRow);
                                    if ((tutorialFlags & 9) == 0) {
                                        showTutorial(8);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                if (KeyInput.isLeftSoftKey(key)) {
                    if (editMode == 1) {
                        openSideMenu(2);
                        return;
                    }
                    keyPressed(KeyInput.getFireCode());
                    return;
                }
                if (KeyInput.isRightSoftKey(key)) {
                    if (editMode == 1) {
                        GameMidlet.pause();
                        return;
                    }
                    setMode(1, 0);
                    setCursorCell(curCol, curRow);
                }
                break;
            default:
                break;
        }
    }

    public static void tick() {
        if (--fireDelay < 0) {
            blinkPhase = blinkPhase != 0 ? 0 : 1;
            fireDelay = 3;
        }
        if (phase != 1) {
            if (gateStrength > 0) {
                gateFrame = (gateFrame & 1) == 1 ? 0 : 1;
            } else {
                gateFrame = 4;
            }
        }
        if (currentState >= 0) {
            updateDialog();
            if (currentFlag) {
                return;
            }
        } else if ((phase == 0 || phase == 1 || phase == 2) && editMode != 2) {
            processInput();
        }
        if ((phase == 0 || phase == 1 || phase == 2) && editMode == 2) {
            updateMenuAnim();
        }
        if (phase == 1) {
            updateTimer();
            gateStrength -= gateDecay;
            gateBarFill = 19 * gateStrength / gateMaxStrength;
            dirtyFlags |= 2;
            if (gateStrength <= 0) {
                enterPhase(2, -1);
                gateStrength = 0;
            } else {
                if (gateBarFill == 0) {
                    gateBarFill = 1;
                }
                if (gateShakes > 0) {
                    if (gateFrame != 2) {
                        gateFrame = 2;
                    } else {
                        gateFrame = 3;
                        gateShakes--;
                    }
                } else {
                    int roll;
                    if (((roll = random.nextInt()) & 1) != 0) {
                        gateShakes = roll % maxGateShakes + 1;
                    }
                }
            }
            updateEffects();
            return;
        }
        if (phase != 0 && phase != 3) {
            if (phase == 2) {
                updateBonus();
                if (enemiesLeft > 0 && --spawnTimer < 0) {
                    spawnEnemy(activeWave);
                    enemiesLeft--;
                    enemiesAlive++;
                    spawnTimer = spawnInterval;
                }
                updateCombo();
                moveEnemies();
                updateEffects();
            }
            return;
        }
        if (enemiesLeft > 0 && --spawnTimer < 0) {
            spawnEnemy(activeWave);
            enemiesLeft--;
            enemiesAlive++;
            spawnTimer = spawnInterval;
        }
        moveEnemies();
        updateEffects();
    }

    public static boolean paint(Graphics graphics, boolean force) {
        if (--redrawCounter >= 0 && (animating || editMode == 2)) {
            return false;
        }
        redrawCounter = 2;
        needsRedraw = false;
        if (force || fullRedraw == 1) {
            if (currentState >= 0) {
                dirtyFlags = -1;
                setClip(graphics, viewLeft, viewTop, viewWidth, viewHeight);
                drawMap(graphics);
                drawAll(graphics);
                setClip(graphics, 0, 0, screenWidth, screenHeight);
                drawHud(graphics);
                paintDialog(graphics);
                selectFont(fontTitle);
                if (currentState == 9 || currentState == 10 || currentState == 11) {
                    needsRedraw = true;
                }
            } else {
                switch (phase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setClip(graphics, viewLeft, viewTop, viewWidth, viewHeight);
                        drawMap(graphics);
                        drawTileState(graphics);
                        drawAll(graphics);
                        setClip(graphics, 0, 0, screenWidth, screenHeight);
                        if (editMode == 2 || editMode == 3) {
                            dirtyFlags = -1;
                        }
                        drawHud(graphics);
                        if (editMode == 2) {
                            drawSelectionPanel(graphics);
                        } else {
                            drawBuildHint(graphics);
                            drawCursor(graphics);
                        }
                        GraphicsUtil.setColor(graphics, 255, 255, 255);
                        selectFont(fontTitle);
                        break;
                    default:
                        break;
                }
                if ((dirtyFlags & 1) != 0) {
                    needsRedraw = true;
                }
            }
            if (needsRedraw) {
                String label = new StringBuffer().append(waveIndex + 1).append("/50").toString();
                int labelWidth = GraphicsUtil.stringWidth(null, label);
                GraphicsUtil.drawString(graphics, label, screenWidth - labelWidth >> 1, screenHeight - titleHeight, 0);
            }
        }
        if ((dirtyFlags & 1) == 0) {
            dirtyFlags = 0;
            return false;
        }
        dirtyFlags = 0;
        return true;
    }

    public static int action(int key, int mode) {
        if (animating && mode != 51) {
            if (KeyInput.isUp(key)) {
                textBox.scrollUp();
            }
            if (KeyInput.isDown(key)) {
                textBox.scrollDown();
            }
            if (KeyInput.isLeft(key)) {
                textBox.scroll(-1);
            }
            if (KeyInput.isRight(key)) {
                textBox.scroll(1);
            }
        }
        if (mode == 1 && KeyInput.isRightSoftKey(key)) {
            return postEvent(99);
        }
        if (mode != 127) {
            if (mode == 71) {
                prepareMenu();
            } else if (mode == 76) {
                startNewGame();
            } else if (mode == 77) {
                startContinue();
            } else if (mode == 78) {
                if (KeyInput.isLeftSoftKey(key) && hasExitLink()) {
                    postEvent(openLink());
                } else if (KeyInput.isRightSoftKey(key)) {
                    postEvent(5);
                }
            } else if (mode != 74 && mode != 93) {
                if (mode == 100) {
                    if (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key)) {
                        GameMidlet.language = GameMidlet.selectedIndex - 1;
                        LocaleBundle.selectIndex(GameMidlet.language);
                        GameMidlet.refresh();
                        linkIndex = getLanguageIndex(LocaleBundle.currentName());
                        if (firstRun) {
                            return 60;
                        }
                        firstRun = true;
                        return 75;
                    }
                    forwardKey(key);
                } else if (mode == 75) {
                    if (KeyInput.isLeftSoftKey(key)) {
                        closeDialog();
                        GameMidlet.muted = 0;
                        GameMidlet.player.setMuted(false);
                        if (!soundEnabled && !musicEnabled) {
                            playMusic();
                        } else {
                            GameMidlet.musicState = 0;
                            if (musicEnabled) {
                                audioPending = true;
                            }
                        }
                        GameMidlet.refresh();
                        postEvent(1);
                        soundAnswered = true;
                        return 1;
                    }
                    if (KeyInput.isRightSoftKey(key)) {
                        closeDialog();
                        GameMidlet.muted = 1;
                        GameMidlet.player.setMuted(true);
                        soundEnabled = false;
                        musicEnabled = false;
                        GameMidlet.refresh();
                        postEvent(1);
                        soundAnswered = true;
                        return 1;
                    }
                } else if (mode == 91) {
                    if (KeyInput.isRightSoftKey(key)) {
                        closeDialog();
                        if (keyCode == 84) {
                            return 1;
                        }
                        if (paused) {
                            openPauseMenu();
                        }
                        return 80;
                    }
                } else if (mode == 92) {
                    if (KeyInput.isFire(key) || KeyInput.isRightSoftKey(key)) {
                        closeDialog();
                        return 1;
                    }
                } else if (mode == 99) {
                    if (KeyInput.isLeftSoftKey(key)) {
                        return 78;
                    }
                    if (KeyInput.isRightSoftKey(key)) {
                        closeDialog();
                        return 1;
                    }
                } else if (mode == 96) {
                    if (KeyInput.isLeftSoftKey(key)) {
                        bannerImage = null;
                        closeDialog();
                        return openLink();
                    }
                    if (KeyInput.isRightSoftKey(key)) {
                        bannerImage = null;
                        closeDialog();
                        return 1;
                    }
                } else if (mode == 97) {
                    if (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key)) {
                        bannerImage = null;
                        closeDialog();
                        requestTasks(413406463489L, true, true, false);
                        return 1;
                    }
                } else if (GameMidlet.menuItems != null) {
                    byte item = GameMidlet.menuItems[GameMidlet.selectedIndex];
                    switch (mode) {
                        case 51:
                            if (KeyInput.isRightSoftKey(key)) {
                                closeDialog();
                                return 1;
                            }
                            if (KeyInput.isLeft(key)) {
                                int slot = GameMidlet.selectedIndex - 1;
                                if (--slot < 0) {
                                    slot = 3;
                                }
                                selectSlot(slot);
                                break;
                            }
                            if (KeyInput.isRight(key)) {
                                int slot = GameMidlet.selectedIndex - 1;
                                if (++slot > 3) {
                                    slot = 0;
                                }
                                selectSlot(slot);
                                break;
                            }
                            forwardKey(key);
                            if (KeyInput.isUp(key) || KeyInput.isDown(key)) {
                                selectSlot(GameMidlet.selectedIndex - 1);
                            }
                            return -1;
                        case 60:
                            if (KeyInput.isRightSoftKey(key)) {
                                keyCode = 60;
                                if (paused) {
                                    return 72;
                                }
                                return 1;
                            }
                            if (item == 10 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
                                if (musicEnabled) {
                                    musicEnabled = false;
                                    GameMidlet.stopMusic();
                                    if (!soundEnabled) {
                                        GameMidlet.muted = 1;
                                        GameMidlet.player.setMuted(true);
                                    }
                                    GameMidlet.musicState = 0;
                                } else {
                                    if (!debugBuild) {
                                        soundEnabled = false;
                                    }
                                    musicEnabled = true;
                                    GameMidlet.muted = 0;
                                    GameMidlet.player.setMuted(false);
                                    if (!paused) {
                                        GameMidlet.playMusic(GameMidlet.resumeIndex, 0);
                                    }
                                }
                                GameMidlet.refresh();
                                return -1;
                            }
                            if (item == 64 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
                                if (soundEnabled) {
                                    soundEnabled = false;
                                    if (!musicEnabled) {
                                        GameMidlet.muted = 1;
                                        GameMidlet.player.setMuted(true);
                                    }
                                } else {
                                    soundEnabled = true;
                                    GameMidlet.muted = 0;
                                    GameMidlet.player.setMuted(false);
                                    if (!debugBuild) {
                                        musicEnabled = false;
                                        GameMidlet.stopMusic();
                                    }
                                }
                                if (!musicEnabled) {
                                    GameMidlet.musicState = 0;
                                }
                                GameMidlet.refresh();
                                return -1;
                            }
                            if (item == 61 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
                                cursorStepsOption = !cursorStepsOption;
                                cursorSteps = cursorStepsOption;
                                GameMidlet.refresh();
                                return -1;
                            }
                            if (item == 63 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
                                tutorialEnabled = !tutorialEnabled;
                                // bit 0 of the hint flags suppresses hints
                                if (tutorialEnabled) {
                                    tutorialFlags &= ~1;
                                } else {
                                    tutorialFlags |= 1;
                                }
                                GameMidlet.refresh();
                                return -1;
                            }
                            if (item == 62 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
                                confirmPlacementOption = !confirmPlacementOption;
                                confirmPlacement = confirmPlacementOption;
                                GameMidlet.refresh();
                                return -1;
                            }
                            forwardKey(key);
                            return -1;
                        case 72:
                            if (KeyInput.isRightSoftKey(key)) {
                                return 4;
                            }
                            forwardKey(key);
                            return -1;
                        case 73:
                            if (KeyInput.isRightSoftKey(key)) {
                                openPauseMenu();
                                return 72;
                            }
                            if (KeyInput.isLeftSoftKey(key)) {
                                resumeGame();
                                currentState = -1;
                                currentParam = -1;
                                requestTasks(413406463489L, false, false, false);
                                return 127;
                            }
                            return -1;
                        case 80:
                            if (KeyInput.isRightSoftKey(key)) {
                                if (paused) {
                                    return 72;
                                }
                                return 1;
                            }
                            forwardKey(key);
                            return -1;
                        default:
                            break;
                    }
                    forwardKey(key);
                }
            } else {
                // name entry: confirm stores the score, other keys edit the text
                if ((KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key) || key == 35) && key != 53) {
                    GameMidlet.enteredText();
                    Object pending = null;
                    highScores.insert(GameMidlet.enteredText(), score);
                    highScores.save();
                    GameMidlet.endInput();
                    animating = false;
                    int keptScroll = menuScroll;
                    int keptSelection = menuSelection;
                    postEvent(1);
                    postEvent(92);
                    menuScroll = keptScroll;
                    menuSelection = keptSelection;
                    showScores();
                    return 92;
                }
                GameMidlet.inputKey(key);
                setPromptSoftKeys(16);
            }
        }
        return -1;
    }

    public static boolean paintScreen(Graphics graphics, int screen) {
        if (screen == 127) {
            if (requestedTasks != loadedTasks && !processTasks()) {
                drawLoading(graphics);
            } else {
                postEvent(screenAfterLoading);
                if (screenAfterLoading == 92 || screenAfterLoading == 93 || screenAfterLoading == 74) {
                    audioPending = true;
                }
            }
            if (audioPending) {
                updateAudioState();
            }
        } else if (screen == 71) {
            GraphicsUtil.setColor(graphics, 3030086);
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            drawFrame(graphics, splashData, splashImage, 0, splashFrame, screenWidth >> 1, screenHeight >> 1);
            if (--splashTimer < 0) {
                if (splashFrame < splashFrameCount - 1) {
                    splashFrame++;
                }
                splashTimer = 0;
            }
            if (System.currentTimeMillis() - lastTickTime > 3000L) {
                prepareMenu();
            }
            if (audioPending) {
                updateAudioState();
            }
        } else if (screen == 76) {
            GraphicsUtil.setColor(graphics, 16777215);
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawImage(graphics, logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
            if (System.currentTimeMillis() - lastTickTime > 3000L) {
                startNewGame();
            }
        } else if (screen == 77) {
            GraphicsUtil.setColor(graphics, 0);
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawImage(graphics, menuImage, screenWidth - menuImage.getWidth() >> 1, 0, 0);
            if (System.currentTimeMillis() - lastTickTime > 3000L) {
                startContinue();
            }
        } else if (screen == 78) {
            GraphicsUtil.setColor(graphics, 16777215);
            GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawImage(graphics, logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - logoImage.getHeight() >> 1, 0);
            if (System.currentTimeMillis() - lastTickTime > 5000L) {
                postEvent(5);
            }
        } else {
            paintMenu(graphics);
        }
        return true;
    }

    public static int enterScreen(int previousScreen, int screen) {
        switch (screen) {
            case 51:
                openDialog(13, -1, true);
                setMenuData(new byte[]{-1, 52, 53, 54, 55, -1}, 52);
                return 51;
            case 52:
            case 53:
            case 54:
            case 55:
                animating = false;
                currentCiv = screen - 52;
                continueIndex = -1;
                continuing = false;
                GameMidlet.refresh();
                return 2;
            case 60:
                if (!animating) {
                    openDialog(23, -1, true);
                }
                setMenuData(new byte[]{-1, 10, 64, 61, 62, 63, 100, -1}, keyCode);
                return 60;
            case 70:
                return postEvent(71);
            case 71:
                splashFrame = 0;
                lastTickTime = System.currentTimeMillis();
                return 71;
            case 72:
                setMenuData(new byte[]{-1, 4, 60, 80, 73, -1}, keyCode);
                return 72;
            case 73:
                openDialog(14, -1, true);
                return 73;
            case 74:
                GameMidlet.startInput("");
                openDialog(16, -1, true);
                return 74;
            case 75:
                if (continueIndex >= 0) {
                    keyCode = 90;
                } else {
                    keyCode = 51;
                }
                openDialog(17, -1, true);
                return 75;
            case 76:
                lastTickTime = System.currentTimeMillis();
                return 76;
            case 77:
                lastTickTime = System.currentTimeMillis();
                return 77;
            case 78:
                GameMidlet.stopMusic();
                requestTasks(1512918091265L, true, true, false);
                lastTickTime = System.currentTimeMillis();
                return 78;
            case 80:
                {
                    if (!animating) {
                        openDialog(23, -1, true);
                    }
                    int selection = 81;
                    if (keyCode > 80 && keyCode < 84) {
                        selection = keyCode;
                    }
                    setMenuData(new byte[]{-1, 81, 82, 83, -1}, selection);
                    keyCode = 80;
                    return 80;
                }
            case 81:
            case 82:
            case 83:
            case 84:
                openDialog(18, -1, true);
                return 91;
            case 90:
                currentCiv = continueIndex;
                continuing = true;
                return 2;
            case 92:
                openDialog(19, -1, true);
                return 92;
            case 93:
                GameMidlet.startInput("");
                openDialog(20, -1, true);
                return 93;
            case 96:
                if (promoDirect) {
                    return postEvent(97);
                }
                if (promoSkipped) {
                    return postEvent(openLink());
                }
                openDialog(21, -1, true);
                return 96;
            case 97:
                if (promoAvailable) {
                    openDialog(22, -1, true);
                    return 97;
                }
                requestTasks(413406463489L, true, true, false);
                return postEvent(1);
            case 99:
                keyCode = GameMidlet.menuItems[GameMidlet.selectedIndex];
                openDialog(15, -1, true);
                return 99;
            case 100:
                {
                    int count;
                    if ((count = LocaleBundle.getCount()) > 1) {
                        // language entries 101.. framed by -1 markers
                        byte[] items = new byte[count + 2];
                        items[count + 1] = -1;
                        items[0] = -1;
                        for (int index = 1; index <= count; index++) {
                            items[index] = (byte) (100 + index);
                        }
                        setMenuData(items, 100 + GameMidlet.language + 1);
                        return 100;
                    }
                    firstRun = true;
                    linkIndex = getLanguageIndex(LocaleBundle.currentName());
                    return postEvent(75);
                }
            case 127:
                if (GameMidlet.playState == 0 && previousScreen == 2) {
                    screenAfterLoading = 4;
                } else if (previousScreen != 92 && previousScreen != 93 && previousScreen != 74) {
                    screenAfterLoading = 1;
                } else {
                    screenAfterLoading = previousScreen;
                }
                return 127;
            default:
                return screen;
        }
    }

    public static void command(int screen, int key) {
        action(key, screen);
    }

    public static void openMainMenu() {
        if (animating && !paused) {
            closeDialog();
        }
        setMenuData(new byte[]{-1, 51, (byte) (continueIndex >= 0 ? 90 : -1), 60, 80, 92, 84, (byte) (hasMenuLink() ? 96 : -1), 99, -1}, keyCode);
    }

    public static void paintMenu(Graphics graphics) {
        if (audioPending) {
            updateAudioState();
        }
        GraphicsUtil.setColor(graphics, 0);
        GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        if (!animating && !closing) {
            GraphicsUtil.drawImage(graphics, menuImage, screenWidth - menuImage.getWidth() >> 1, 0, 0);
            paintMenu(graphics, menuTop, menuHeight);
            return;
        }
        if (paused) {
            dirtyFlags = -1;
            setClip(graphics, viewLeft, viewTop, viewWidth, viewHeight);
            drawMap(graphics);
            drawAll(graphics);
            setClip(graphics, 0, 0, screenWidth, screenHeight);
            drawHud(graphics);
        } else {
            GraphicsUtil.drawImage(graphics, menuImage, screenWidth - menuImage.getWidth() >> 1, 0, 0);
        }
        selectFont(fontTitle);
        updateDialog();
        paintDialog(graphics);
    }

    public static String aboutText() {
        if (keyCode >= 81 && keyCode <= 84) {
            if (keyCode - 81 == 3) {
                return new StringBuffer().append(GameMidlet.midlet.getAppProperty("MIDlet-Name")).append("\n").append("Version: ")
                        .append(GameMidlet.midlet.getAppProperty("MIDlet-Version")).append("\n\n")
                        .append(GameMidlet.midlet.getAppProperty("MIDlet-Vendor"))
                        .append("")
                        .append(LocaleBundle.getText("3")).toString();
            }
            return LocaleBundle.getText(new StringBuffer().append("").append(keyCode - 81).toString());
        }
        return null;
    }

    /**
     * Ids 101 to 105 map to entries 0 to 4 of LocaleBundle.getEntries(), ids 52 to 55 map to getCivName
     * 0 to 3, and any id not listed returns "G".
     */
    public static String getMenuText(int id) {
        if (id > 100 && id <= 105) return (String) LocaleBundle.getEntries().elementAt(id - 101);
        switch (id) {
            // This case and id 64 build into the shared textBuffer. toString returns a new String,
            // so clearing the buffer later does not alter a label already returned.
            case 10: textBuffer.setLength(0); textBuffer.append(LocaleBundle.getText("mmu")).append(": "); return textBuffer.append(musicEnabled ? LocaleBundle.getText("on") : LocaleBundle.getText("off")).toString();
            case 60: return LocaleBundle.getText("mopt");
            case 64: textBuffer.setLength(0); textBuffer.append(LocaleBundle.getText("mso")).append(": "); return textBuffer.append(soundEnabled ? LocaleBundle.getText("on") : LocaleBundle.getText("off")).toString();
            case 83: return LocaleBundle.getText("mghe");
            case 92: return LocaleBundle.getText("msc");
            case 61: return LocaleBundle.getText("mma") + ": " + (cursorStepsOption ? LocaleBundle.getText("miso") : LocaleBundle.getText("mcro"));
            case 62: return LocaleBundle.getText("mcu") + ": " + (confirmPlacementOption ? LocaleBundle.getText("mcuS") : LocaleBundle.getText("mcuC"));
            case 63: return LocaleBundle.getText("mtut") + ": " + (tutorialEnabled ? LocaleBundle.getText("on") : LocaleBundle.getText("off"));
            case 99: return LocaleBundle.getText("mqu");
            case 4: return LocaleBundle.getText("mre");
            case 72: return LocaleBundle.getText("pause");
            case 73: return LocaleBundle.getText("mm");
            case 80: return LocaleBundle.getText("mhe");
            case 81: return LocaleBundle.getText("mint");
            case 82: return LocaleBundle.getText("mco");
            case 84: return LocaleBundle.getText("mabo");
            case 90: return LocaleBundle.getText("mlo");
            case 96: return getLinkLabel();
            case 100: return LocaleBundle.getText("mla");
            case 51: return LocaleBundle.getText("mst");
            case 52: case 53: case 54: case 55: return getCivName(id - 52);
        }
        return "G";
    }

    /**
     * Returns true when the menu entry at {@code index} is hidden: negative
     * entries, entry 4 while {@code GameMidlet.playState} is zero, and entry 96
     * when no menu link is available.
     */
    private static boolean isHidden(int index) {
        return (GameMidlet.menuItems[index] < 0)
                || (((GameMidlet.menuItems[index] == 4) && (GameMidlet.playState == 0)))
                || ((GameMidlet.menuItems[index] == 96) && (!hasMenuLink()));
    }

    /**
     * Scans forward from {@code firstVisibleIndex} counting entries for
     * which {@link #isHidden} returns false. Stops early when the count
     * reaches {@code menuRows} and returns the index at that point.
     * Falls back to {@code firstVisibleIndex + menuRows} if the full
     * range is exhausted without reaching the limit.
     */
    private static final int countVisibleBefore() {
        int visibleFound = 0;
        for (int i = firstVisibleIndex; i < GameMidlet.menuItems.length; ++i) {
            if (!isHidden(i)) {
                ++visibleFound;
                // A menuRows of zero or less never matches here, so the fallback is returned;
                // that fallback counts hidden entries too and can exceed the array length.
                if (visibleFound == menuRows) return i;
            }
        }
        return firstVisibleIndex + menuRows;
    }

    /**
     * Sets {@code visibleItemCount} to the number of menu entries that
     * are not hidden.
     */
    private static void countVisibleItems() {
        visibleItemCount = 0;
        for (int i = 0; i < GameMidlet.menuItems.length; i++) {
            if (!isHidden(i)) {
                visibleItemCount++;
            }
        }
    }

    /**
     * Returns the index of the first non-hidden entry in the textBox. Scans
     * forward from index 0 and stops at the first entry for which
     * {@link #isHidden} returns false.
     */
    private static int findFirstVisible() {
        int idx;
        // The loop has no upper bound, so at least one entry must be visible or the index runs
        // past the array.
        for (idx = 0; isHidden(idx); idx++) ;
        return idx;
    }

    /**
     * Scans backward from the end of the menu (index 0 excluded) and returns
     * the {@code menuRows}-th visible entry from the bottom, or the last
     * visible entry found if there are fewer.
     */
    private static int findLastVisible() {
        int idx = 0;
        int trackVisibleCount = 0;
        // Index 0 is never a match. With menuRows 3 and visible entries 2, 5, 7 and 9, the
        // scan meets 9, 7, 5 and returns 5. It returns 0 when nothing from index 1 up is visible.
        for (int i = GameMidlet.menuItems.length - 1; i > 0; i--) {
            if (!isHidden(i)) {
                idx = i;
                trackVisibleCount++;
                if (trackVisibleCount == menuRows) {
                    return idx;
                }
            }
        }
        return idx;
    }

    /**
     * Recomputes the menu area's position and the number of rows shown at
     * once, which is at most 3.
     */
    private static void updateLayout() {
        if (animating) {
            if (currentState == 13) {
                menuTop = dialogTextY;
                menuHeight = dialogContentH;
            } else if ((currentState == 12) || (currentState == 23)) {
                menuTop = (dialogY + titleHeight + (frameParts.height >> 2) + (frameParts.height >> 1));
                menuHeight = (dialogHeight - titleHeight - frameParts.height);
            }
        } else {
            // Outside animation the area is four cells plus 6 px tall and ends 3 px above the
            // screen bottom.
            menuHeight = techButton.getHeight() * 4 + 6;
            menuTop = screenHeight - menuHeight;
            menuTop -= 3;
        }
        menuRows = 1;
        // Each row after the first needs the cell height plus a 2 px gap. Cell height 20 and
        // menuHeight 86 give 1 + 66 / 22 = 4, which is capped to 3. Division truncates toward zero, so
        // a menuHeight slightly below one cell still yields 1.
        menuRows += (menuHeight - techButton.getHeight()) / (techButton.getHeight() + 2);
        if (menuRows > 3) {
            menuRows = 3;
        }
    }

    /**
     * Replaces the menu's entry array with {@code items}, recomputes the
     * layout, and optionally selects the first entry whose value matches
     * {@code selected}, or the first non-hidden entry if no match is found.
     *
     * @param items    the new entry array
     * @param selected the entry ID to select, or a negative value to skip selection
     */
    private static void setMenuData(byte[] items, int selected) {
        GameMidlet.menuItems = items;
        // The recount comes before any search that uses isHidden, so visibleItemCount matches the
        // new array.
        countVisibleItems();
        if (selected >= 0) {
            boolean found = false;
            int index = 0;
            while ((index < GameMidlet.menuItems.length) && (!found)) {
                if (GameMidlet.menuItems[index] == selected) {
                    found = true;
                    // The continue leaves index on the match, and the found flag then ends the
                    // loop.
                    continue;
                }
                index++;
            }
            // With no match, the selection falls back to the first visible entry, or to the array
            // length if every entry is hidden. A negative selected leaves GameMidlet.selectedIndex unchanged.
            if (!found) {
                for (index = 0; (index < GameMidlet.menuItems.length) && (isHidden(index)); index++)
                    ;
            }
            GameMidlet.selectedIndex = index;
        }
        updateLayout();
    }

    /**
     * Draws the visible menu rows centred horizontally inside the given
     * area, keeping the selected entry in view. Unselected rows are drawn as
     * two offset halves of {@code techButton}; scroll arrows are shown above
     * and below when not all entries fit.
     *
     * @param graphics  the drawing context
     * @param top       top of the menu area in pixels
     * @param height    height of the menu area in pixels
     */
    private static final void paintMenu(Graphics graphics, int top, int height) {
        // A zero total means the entry array changed without a recount, so the window restarts at
        // the selection.
        if ((GameMidlet.menuItems != null) && (visibleItemCount == 0)) {
            countVisibleItems();
            firstVisibleIndex = GameMidlet.selectedIndex;
        } else if ((GameMidlet.menuItems != null) && (isHidden(firstVisibleIndex))) {
            firstVisibleIndex = findFirstVisible();
        }
        if (firstVisibleIndex > GameMidlet.selectedIndex) {
            while (firstVisibleIndex > GameMidlet.selectedIndex) {
                firstVisibleIndex--;
            }
        } else {
            // Advances the window until the menuRows-th visible entry from its start is at or
            // past the selection. The fallback of countVisibleBefore grows with firstVisibleIndex,
            // so this loop always ends.
            while (countVisibleBefore() < GameMidlet.selectedIndex) {
                firstVisibleIndex++;
            }
        }
        // When the selection is the top row, an earlier visible entry is pulled in above it. Index
        // 0 is never used for this.
        if ((firstVisibleIndex == GameMidlet.selectedIndex) && (menuRows > 1)) {
            int scan = firstVisibleIndex - 1;
            while ((scan > 0) && (isHidden(scan))) {
                scan--;
            }
            if (scan > 0) {
                firstVisibleIndex = scan;
            }
        }
        // When the selection is the bottom row and a visible entry follows it, the window moves so
        // that entry shows below. With menuRows 3, selected 4 and entries 3 to 5 visible,
        // backScan counts 4 and stops at 3, giving rows 3, 4 and 5. With menuRows 2 the count
        // loop is skipped and the window starts one below the following entry.
        if ((countVisibleBefore() == GameMidlet.selectedIndex) && (menuRows > 1)) {
            int scan = GameMidlet.selectedIndex + 1;
            while ((scan < GameMidlet.menuItems.length) && (isHidden(scan))) {
                scan++;
            }
            if (scan < GameMidlet.menuItems.length) {
                int backCount = menuRows - 2;
                int backScan = scan - 1;
                while (backCount != 0) {
                    if (!isHidden(backScan)) {
                        backCount--;
                    }
                    backScan--;
                }
                firstVisibleIndex = backScan;
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The number of rows is capped by the number of visible entries, and the block is centred.
        // For example, height 100, cell height 20 and 3 rows leave (100 - 60 - 4) >> 1 = 18 px
        // above the first row.
        int min = Math.min(menuRows, visibleItemCount);
        int rowY = top + ((height - (min * techButton.getHeight())
                - (min - 1) * 2) >> 1);
        int index = 0;
        int shown = 0;
        // The up arrow shows only when entries overflow the rows and a visible entry lies above
        // the window. It is drawn 2 px above the first row.
        if ((visibleItemCount > menuRows) && (firstVisibleIndex > findFirstVisible())) {
            menuArrows.setFrame(0);
            menuArrows.setPosition((screenWidth - menuArrows.width) >> 1, rowY - menuArrows.height - 2);
            menuArrows.paint(graphics);
        }
        while ((shown < min) && (index + firstVisibleIndex < GameMidlet.menuItems.length)) {
            // Hidden entries take no row.
            while ((index + firstVisibleIndex < GameMidlet.menuItems.length) && (isHidden(index + firstVisibleIndex))) {
                index++;
            }
            if (index + firstVisibleIndex < GameMidlet.menuItems.length) {
                int left = (screenWidth - techButton.getWidth()) >> 1;
                int textX = left + 4;
                int tileH = techButton.getHeight() - 2;
                if (index + firstVisibleIndex == GameMidlet.selectedIndex) {
                    drawBar(graphics, 0, textX, rowY + 1, tileH, true);
                    drawBar(graphics, 0, left + (techButton.getWidth() >> 1), rowY + 1, tileH, true);
                    GraphicsUtil.drawImage(graphics, techButton, left, rowY, 0);
                } else {
                    textX += 4;
                    drawBar(graphics, 4, textX, rowY + 1, tileH, false);
                    drawBar(graphics, 4, left + (techButton.getWidth() >> 1), rowY + 1, tileH, false);
                    clipRect(graphics, left, 0, (techButton.getWidth() >> 1), screenHeight);
                    GraphicsUtil.drawImage(graphics, techButton, left + 4, rowY, 0);
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                    clipRect(graphics, left + (techButton.getWidth() >> 1), 0, (techButton.getWidth() >> 1), screenHeight);
                    GraphicsUtil.drawImage(graphics, techButton, left - 4, rowY, 0);
                    setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                }
                if (GameMidlet.mode == 51) {
                    // The icon frame is the entry index minus one, so entry 1 uses frame 0.
                    // Unselected icons move right 4 px along with the inset row.
                    countryIconsSprite.setFrame((index + firstVisibleIndex) - 1);
                    if (index + firstVisibleIndex == GameMidlet.selectedIndex) {
                        countryIconsSprite.setPosition(left + 4 + 5, rowY + ((techButton.getHeight() - countryIconsSprite.height) >> 1));
                    } else {
                        countryIconsSprite.setPosition(left + 4 + 4 + 5, rowY + ((techButton.getHeight() - countryIconsSprite.height) >> 1));
                    }
                    countryIconsSprite.paint(graphics);
                }
                byte item = GameMidlet.menuItems[(index + firstVisibleIndex)];
                String label = GameMidlet.getItemText(item);
                int labelW = GraphicsUtil.stringWidth(GameMidlet.font, label);
                // The label is centred horizontally on screen and vertically using titleHeight as the
                // text height.
                GraphicsUtil.drawString(graphics, label, (screenWidth - labelW) >> 1, rowY + ((techButton.getHeight() - titleHeight) >> 1), 0);
            }
            rowY += techButton.getHeight() + 2;
            shown++;
            index++;
        }
        if (visibleItemCount > menuRows) {
            // The down arrow sits right below the last row while the window starts before the
            // index given by findLastVisible.
            if (firstVisibleIndex < findLastVisible()) {
                menuArrows.setFrame(1);
                menuArrows.setPosition((screenWidth - menuArrows.width) >> 1, rowY);
                menuArrows.paint(graphics);
            }
        }
    }

    public static final void readSettings(DataInputStream stream) {
        try {
            // The field order must match writeSettings: one int, then five booleans.
            continueIndex = stream.readInt();
            musicEnabled = stream.readBoolean();
            soundEnabled = stream.readBoolean();
            // cursorSteps mirrors cursorStepsOption, and confirmPlacement mirrors confirmPlacementOption.
            cursorSteps = (cursorStepsOption = stream.readBoolean());
            confirmPlacement = (confirmPlacementOption = stream.readBoolean());
            tutorialEnabled = stream.readBoolean();
            // Bit 0 of tutorialFlags is kept as the inverse of tutorialEnabled.
            if (tutorialEnabled) {
                tutorialFlags = (tutorialFlags & (~1));
            } else {
                tutorialFlags = tutorialFlags | 1;
            }
            firstRun = true;
        } catch (java.lang.Exception exception) {
            // On a read failure, fields already read keep their new values, while the rest and
            // firstRun stay as they were.
            return;
        }
    }

    public static final void writeSettings(DataOutputStream stream) {
        try {
            stream.writeInt(continueIndex);
            stream.writeBoolean(musicEnabled);
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(cursorStepsOption);
            stream.writeBoolean(confirmPlacementOption);
            stream.writeBoolean(tutorialEnabled);
        } catch (java.lang.Exception exception) {
        }
    }

    /**
     * Shrinks the dialog to {@code needed} pixels when that fits and moves it
     * accordingly; returns whether it was shrunk.
     */
    private static boolean reserveSpace(int needed) {
        boolean moved = false;
        // When the request fits, the dialog shrinks to exactly needed pixels and its top moves
        // down by the amount removed, so its bottom edge stays put. For example, dialogHeight 100
        // and needed 60 remove 40 and add 40 to dialogY. A request taller than the dialog changes
        // nothing here and returns false.
        if (needed <= dialogHeight) {
            // From here needed holds the amount removed, not the request, and the finishing branch
            // below lifts the dialog by half of it.
            needed = dialogHeight - needed;
            panelRemaining -= needed;
            dialogHeight -= needed;
            dialogY += needed;
            moved = true;
        }
        // This lift runs on every call, shrunk or not. While the panel is shorter than viewHeight
        // outside finishing mode, it raises dialogY by half the shortfall.
        if ((panelRemaining < viewHeight) && (!finishing)) {
            dialogY -= (viewHeight - panelRemaining) >> 1;
        } else if (finishing && (moved)) {
            dialogY -= needed >> 1;
        }
        return moved;
    }

    private static void layoutFooter() {
        // Shift binds looser than minus, so this is (screenWidth - currentWidth) >> 1, which
        // centres the panel horizontally.
        panelX = screenWidth - currentWidth >> 1;
        if ((panelRemaining < viewHeight) && (!finishing)) {
            panelY = viewTop + ((viewHeight - currentHeight) >> 1) - 1;
        } else if (finishing) {
            // Finishing panels are centred in the screen height above the bar.
            panelY = screenHeight - 1 - currentHeight >> 1;
            panelY -= barHeight >> 1;
        } else {
            // Otherwise the panel ends one pixel above the bar; with currentHeight equal to
            // panelRemaining this is that bottom minus the panel height.
            panelY = (screenHeight - barHeight) - 1 - (panelRemaining + currentHeight >> 1);
        }
    }

    /**
     * Sets up the dialog for state. It resets the pageFlags, sizes the dialog from itemSpan and
     * panelHeight, reserves the space that state needs, then sizes and positions the panel.
     * Negative states are ignored.
     */
    private static void openDialog(int state, int param, boolean keepOpen) {
        if (state < 0) return;
        confirmed = true;
        finishing = false;
        animating = true;
        closing = false;
        currentWidth = frameParts.width << 1;
        currentHeight = frameParts.height << 1;
        targetWidth = itemSpan;
        panelRemaining = panelHeight;
        // The dialog sits 4 px inside the panel on every side, with its bottom edge 4 px above the
        // bar.
        dialogX = (screenWidth - itemSpan >> 1) + 4;
        dialogWidth = itemSpan - 8;
        dialogHeight = panelHeight - 8;
        dialogY = screenHeight - 1 - barHeight - 4 - dialogHeight;
        currentState = state;
        currentParam = param;
        currentFlag = keepOpen;
        selectFont(fontBody);
        switch (currentState) {
            case 0: case 4: case 5: case 7: case 8: case 9: case 10: case 11: case 14: case 15: case 17: case 18: {
                selectFont(fontBody);
                textBox.clear();
                switch (currentState) {
                    case 0: textBox.setText(describeGainI()); break;
                    case 4: textBox.setText(describeEventW(currentEra)); break;
                    case 5: textBox.setText(describeEventL(currentEra)); break;
                    case 7: textBox.setText(describeGainW()); break;
                    case 8: textBox.setText(describeGainL()); break;
                    case 9: textBox.setText(getTutorialText(tutorialId)); break;
                    case 10: textBox.setText(getSacrificeText(actionType)); break;
                    case 11: textBox.setText(getResultText()); break;
                    case 14:
                        // The second exit line is added only when waveIndex is positive.
                        textBox.setText(waveIndex > 0
                                ? LocaleBundle.getText("exitqA") + " " + LocaleBundle.getText("exitqB")
                                : LocaleBundle.getText("exitqA"));
                        break;
                    case 15:
                        textBox.setText(LocaleBundle.getText("exitqA"));
                        finishing = true;
                        break;
                    case 17:
                        textBox.setText(LocaleBundle.getText("qso"));
                        finishing = true;
                        break;
                    case 18:
                        textBox.setText(aboutText());
                        if (!paused) {
                            finishing = true;
                        }
                        break;
                }
                selectFont(fontBody);
                // The sizing call at 0,0 comes before textBox.lineCount is used for the height; the later
                // call places the text at the dialog's real position.
                layoutTextBox(0, 0, dialogWidth, 10);
                int needed = textBox.lineCount * lineHeight;
                // This adds 3 px of padding above and below the text. If that does not fit, the
                // text gets the whole dialog height.
                needed += 6;
                int height;
                if (reserveSpace(needed)) {
                    height = textBox.lineCount * lineHeight + 3 + 3;
                } else {
                    height = dialogHeight;
                }
                int startY = dialogY;
                selectFont(fontBody);
                layoutTextBox(dialogX, startY, dialogWidth, height);
                break;
            }
            case 2: {
                rowGap = ((2 + techArrows[2].height) << 1) - techArrows[1].height - techButton.getHeight();
                // Starts one above visibleThreshold so the first pass tries visibleThreshold rows.
                visibleCount = visibleThreshold + 1;
                int messageLines;
                do {
                    visibleCount--;
                    itemStep = techButton.getWidth() + (2 + techArrows[0].width + techArrows[1].width << 1);
                    areaHeight = (techButton.getHeight() * visibleCount) + ((visibleCount - 1) * rowGap);
                    if (visibleCount < visibleThreshold) {
                        // With fewer rows than visibleThreshold, room for two arrows is added:
                        // (arrow height + 2) * 2.
                        areaHeight += menuArrows.height + 2 << 1;
                    }
                } while ((messageLines = (dialogHeight - (areaHeight + (frameParts.height >> 1) + hudIcons.height + 3 + 3)) / lineHeight) < 2);
                // Text is capped at 5 lines plus 3 px of padding top and bottom.
                visibleLines = Math.min(messageLines, 5);
                textViewHeight = (visibleLines * lineHeight) + 3 + 3;
                reserveSpace(areaHeight + (frameParts.height >> 1) + hudIcons.height + textViewHeight);
                boardTargetX = dialogX + (dialogWidth - itemStep >> 1);
                boardY = dialogY;
                firstVisible = 0;
                selectedRow = currentEra;
                // The remembered column resets to 0 when the row is shorter or the column would
                // fall outside the shown columns.
                if (selectedCol >= techTree[selectedRow].length) {
                    selectedCol = 0;
                }
                if (selectedCol >= visibleCount) {
                    selectedCol = 0;
                }
                boardX = (screenWidth - itemSpan >> 1) + itemSpan;
                boardX = boardTargetX;
                showTechInfo(selectedRow, selectedCol);
                break;
            }
            case 3: {
                requestTasks(8070450807125704342L, true, true, false);
                textBox.clear();
                textBox.setText(describeEventI(currentEra));
                layoutTextBox(0, 0, dialogWidth, 10);
                // Reserves one titleHeight-high row above the text. Without room, the text gets what is
                // left below that row.
                int needed = textBox.lineCount * lineHeight + (titleHeight + 3 + 3);
                int height;
                if (reserveSpace(needed)) {
                    height = (textBox.lineCount * lineHeight) + 3 + 3;
                } else {
                    height = dialogHeight - titleHeight;
                }
                titleX = dialogX;
                titleY = dialogY;
                int startY = titleY + titleHeight;
                layoutTextBox(dialogX, startY, dialogWidth, height);
                break;
            }
            case 6: {
                startLevel(waveIndex);
                selectFont(fontBody);
                pageFlags = 0;
                boolean split = false;
                int savedRemaining = 0;
                int savedHeight = 0;
                int savedY = 0;
                int textHeight = tileHeight << 1;
                boolean minTextHeight = false;
                // The text area height is the largest of twice tileHeight, tileHeight plus the
                // level's table value, and four lines.
                if (textHeight < tileHeight + spriteAnchors[waveEnemyType[activeWave]][1]) {
                    textHeight = tileHeight + spriteAnchors[waveEnemyType[activeWave]][1];
                }
                if (textHeight < lineHeight * 4) {
                    textHeight = lineHeight * 4;
                    minTextHeight = true;
                }
                int needed;
                // When a titleHeight-high label, a header and the text all fit, one box holds them.
                // Otherwise the first box gets only the label row and the rest goes into a second
                // box.
                if ((titleHeight << 1) + textHeight < dialogHeight) {
                    pageFlags = 3;
                    needed = (titleHeight << 1) + textHeight;
                } else {
                    pageFlags = 1;
                    split = true;
                    needed = titleHeight;
                    savedRemaining = panelRemaining;
                    savedHeight = dialogHeight;
                    savedY = dialogY;
                }
                reserveSpace(needed);
                titleX = dialogX;
                titleY = dialogY;
                int textY = titleY + titleHeight;
                headerX = dialogX;
                if (split) {
                    // The second box is laid out from the panel state before the first one was placed.
                    int firstRemaining = panelRemaining;
                    panelRemaining = savedRemaining;
                    int firstHeight = dialogHeight;
                    dialogHeight = savedHeight;
                    int firstY = dialogY;
                    dialogY = savedY;
                    reserveSpace(titleHeight + textHeight);
                    secondPageRemaining = panelRemaining;
                    headerY = dialogY;
                    panelRemaining = firstRemaining;
                    dialogHeight = firstHeight;
                    dialogY = firstY;
                } else {
                    headerY = textY;
                }
                if (!minTextHeight) {
                    // Without the minimum, the board is bottom-aligned in the text area and the
                    // four stat lines are centred. For example, textHeight 80 and lineHeight 12
                    // start the stats 16 px down.
                    mapY = headerY + titleHeight + textHeight - (tileHeight << 1);
                    statStartY = headerY + titleHeight + (textHeight - lineHeight * 4 >> 1);
                } else {
                    statStartY = headerY + titleHeight;
                    int boardHeight = tileHeight << 1;
                    if (boardHeight < tileHeight + spriteAnchors[waveEnemyType[activeWave]][1]) {
                        boardHeight = tileHeight + spriteAnchors[waveEnemyType[activeWave]][1];
                    }
                    // With the minimum, mapY moves up by half the spare space between textHeight
                    // and the recomputed board height.
                    mapY = statStartY + textHeight - (tileHeight << 1) - (textHeight - boardHeight >> 1);
                }
                mapX = dialogX;
                // Stats sit 4 px right of a span 2 * tileWidth wide.
                statX = dialogX + (tileWidth << 1) + 4;
                resetLevel();
                break;
            }
            case 12: // 'tseli'
            case 23: // 'tslej'
            {
                reserveSpace(techButton.getHeight() * 4 + titleHeight + frameParts.height);
                iconCount = 0;
                int startX = dialogX;
                int endX = dialogX + dialogWidth;
                // Counts the frameParts widths needed to cover the dialog width, rounding up:
                // width 100 and sprite width 16 give 7. The sprite width must be positive for the
                // loop to end, and a dialog width of zero or less gives 0.
                for (; startX < endX; startX += frameParts.width) {
                    iconCount++;
                }
                break;
            }
            case 13: // 'tenotsli'
                finishing = true;
                layoutCivDialog(0);
                break;
            case 16: // 'teunits'
            {
                finishing = true;
                reserveSpace((titleHeight << 2) + frameParts.height);
                iconCount = 0;
                int startX = dialogX;
                int endX = dialogX + dialogWidth;
                for (; startX < endX; startX += frameParts.width) {
                    iconCount++;
                }
                break;
            }
            case 20: {
                int totalHeight;
                if ((totalHeight = (highScores.size() + 1) * titleHeight) > dialogHeight) {
                    // The list does not fit, so state 16 opens instead. The nested call does the
                    // final sizing and layout, and this call returns before reaching them.
                    openDialog(16, -1, true);
                    return;
                }
            }
            // falls through
            case 19: {
                // Reached for state 19, or from state 20 when all unit rows plus one titleHeight-high
                // header row fit in dialogHeight.
                int totalHeight = (highScores.size() + 1) * titleHeight;
                finishing = true;
                reserveSpace(totalHeight);
                scoreListHeight = dialogHeight - titleHeight;
                scoreListY = dialogY + titleHeight;
                scoreScroll = 0;
                // This is the lowest scroll offset, negative when the unit rows exceed the footer.
                // For example, 10 units, titleHeight 12 and scoreListHeight 60 give -60; a list that fits
                // gives zero or above.
                scoreScrollMin = -(highScores.size() * titleHeight - scoreListHeight);
                scoreScrollStep = -1;
                scoreScrollDelay = 10;
                scoreScrollDelay /= 3;
                break;
            }
            case 21: // 'thtemp'
            {
                int height = 0;
                finishing = true;
                bannerImage = null;
                if (hintText != null) {
                    bannerImage = GraphicsUtil.loadImage(hintText);
                    height = bannerImage.getHeight();
                }
                if (loaded) {
                    textBox.clear();
                    if (linkLabel != null) {
                        textBox.setText(linkLabel);
                    } else {
                        textBox.setText(LocaleBundle.getText("gmt"));
                    }
                    layoutTextBox(0, 0, dialogWidth, 10);
                    int textHeight;
                    if (reserveSpace(height + (textBox.lineCount * lineHeight + 3 + 3))) {
                        textHeight = textBox.lineCount * lineHeight + 3 + 3;
                    } else {
                        textHeight = dialogHeight;
                        if (bannerImage != null) {
                            textHeight -= bannerImage.getHeight();
                        }
                    }
                    int startY = dialogY;
                    if (bannerImage != null) {
                        startY += bannerImage.getHeight();
                    }
                    layoutTextBox(dialogX, startY, dialogWidth, textHeight);
                    break;
                }
                reserveSpace(height);
                break;
            }
            case 22: // 'tlttemp'
            {
                int height = 0;
                finishing = true;
                bannerImage = null;
                if (fallbackUrl != null) {
                    bannerImage = GraphicsUtil.loadImage(fallbackUrl);
                    height = bannerImage.getHeight();
                }
                if (fallbackBlocked) {
                    textBox.clear();
                    if (titleText != null) {
                        textBox.setText(titleText);
                    } else {
                        textBox.setText(LocaleBundle.getText("gma"));
                    }
                    layoutTextBox(0, 0, dialogWidth, 10);
                    int textHeight;
                    if (reserveSpace(height + (textBox.lineCount * lineHeight + 3 + 3))) {
                        textHeight = textBox.lineCount * lineHeight + 3 + 3;
                    } else {
                        textHeight = dialogHeight;
                        if (bannerImage != null) {
                            textHeight -= bannerImage.getHeight();
                        }
                    }
                    int startY = dialogY;
                    if (bannerImage != null) {
                        startY += bannerImage.getHeight();
                    }
                    layoutTextBox(dialogX, startY, dialogWidth, textHeight);
                    break;
                }
                reserveSpace(height);
                break;
            }
            default:
                break;
        }
        // The panel takes its final width and the height left after this state's reservation
        // before layoutFooter positions it.
        currentWidth = targetWidth;
        currentHeight = panelRemaining;
        setPromptSoftKeys(currentState);
        layoutFooter();
    }

    /**
     * The dialog is not hidden at once. transitionDelay 0 makes the next updateDialog tick run the
     * follow-up transition for the old type. Calling this again while already closing does not
     * restart the delay. Every call still forces a full redraw through dirtyFlags -1, which sets
     * all bits.
     */
    private static void closeDialog() {
        if (animating && !closing) {
            animating = false;
            closing = true;
            transitionDelay = 0;
        }
        dirtyFlags = -1;
    }

    /**
     * The tech tree owns every key while open. Dialog 6 pages with fire or left soft, and dialog
     * 10 accepts only the soft keys. Other keys go to the text box.
     */
    private static void handleDialogKey(int key) {
        if (currentState == 2) {
            handleTechTreeKey(key);
            return;
        }
        if (currentState == 6 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
            // pageFlags is a one-bit page marker: 1 is the era page and 2 is the unit page.
            // Shifting 1 to 2 moves to the second page. A key on page 2 closes the dialog.
            if ((pageFlags & 2) != 0) {
                closeDialog();
                return;
            }
            pageFlags <<= 1;
            panelRemaining = secondPageRemaining;
            return;
        }
        // && binds tighter than ||, so left soft closes every type, including 10, while fire
        // closes every type except 10. On type 10 neither of these keys touches confirmed.
        if (KeyInput.isFire(key) && currentState != 10 || KeyInput.isLeftSoftKey(key)) {
            closeDialog();
            return;
        }
        if (currentState == 10 && KeyInput.isRightSoftKey(key)) {
            confirmed = false;
            closeDialog();
            return;
        }
        // Only types below 12 have a pageable text box; the higher types ignore arrow keys here.
        if (currentState < 12) {
            if (KeyInput.isLeft(key)) {
                textBox.scrollUp();
            }
            if (KeyInput.isRight(key)) {
                textBox.scrollDown();
            }
            if (KeyInput.isUp(key)) {
                textBox.scroll(-1);
            }
            if (KeyInput.isDown(key)) {
                textBox.scroll(1);
            }
        }
    }

    private static void updateDialog() {
        // currentState is cleared to -1 before the follow-up dialog is opened. This way the switch
        // acts only on the closed dialog's type, and each case can open a new one.
        if (closing && --transitionDelay < 0) {
            closing = false;
            int previousType = currentState;
            currentState = -1;
            switch (previousType) {
                case 0:
                    openDialog(2, 3, true);
                    break;
                case 2:
                    openDialog(currentParam, -1, true);
                    updateSoftKeys(phase);
                    break;
                case 3:
                    openDialog(6, -1, true);
                    break;
                case 4:
                    // Era is capped at 5. Eras 1 and 2 grant 1 tech point, eras 3 and 4 grant 2,
                    // and era 5 grants 3. Once currentEra is already 5, the dialog leads to dialog 7,
                    // which ends the game after it closes.
                    if (currentEra < 5) {
                        currentEra++;
                        if (currentEra > 4) {
                            techPoints += 3;
                        } else if (currentEra > 2) {
                            techPoints += 2;
                        } else {
                            techPoints++;
                        }
                        openDialog(2, 3, true);
                        break;
                    }
                    openDialog(7, -1, false);
                    break;
                case 5:
                    openDialog(8, -1, false);
                    break;
                case 6:
                    if ((tutorialFlags & 3) == 0) {
                        showTutorial(2);
                        break;
                    }
                    updateSoftKeys(phase);
                    break;
                case 7:
                case 8:
                    finishGame();
                    continueIndex = -1;
                    GameMidlet.resetEntry();
                    break;
                case 9:
                    tutorialFlags |= tutorialId;
                    updateSoftKeys(phase);
                    break;
                case 10:
                    if (confirmed) {
                        switch (actionType) {
                            case 0:
                                // Each cost is per unit, times the total count of ordered plus
                                // extra units. For example, a score cost of 5 with 2 ordered and 1
                                // extra takes 15 score. Column 10 is moved from population (actionPoints) into
                                // troops (bonusPoints).
                                score -= waveTable[activeWave][8] * (enemiesAlive + enemiesLeft);
                                money -= waveTable[activeWave][9] * (enemiesAlive + enemiesLeft);
                                actionPoints -= waveTable[activeWave][10] * (enemiesAlive + enemiesLeft);
                                bonusPoints += waveTable[activeWave][10] * (enemiesAlive + enemiesLeft);
                                dirtyFlags |= 0x1c;
                                // Costs are subtracted first and clamped to 0 afterwards, so an
                                // order beyond the stocks still goes through. bonusPoints gains the
                                // full amount even when actionPoints is clamped.
                                if (money < 0) {
                                    money = 0;
                                }
                                if (score < 0) {
                                    score = 0;
                                }
                                if (actionPoints < 0) {
                                    actionPoints = 0;
                                }
                                // Buying from return states 0 and 1 restarts the attack timing and
                                // sets redraw bit 1 as well.
                                if (phase == 0 || phase == 1) {
                                    gateBarFill = 0;
                                    gateStrength = 0;
                                    dirtyFlags |= 2;
                                }
                                writeSave();
                                enterPhase(3, -1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    updateSoftKeys(phase);
                    break;
                case 11:
                    // With no population (actionPoints) left, the run is lost: dialog 5 leads to dialog 8 and
                    // then to finishGame.
                    if (actionPoints > 0) {
                        waveIndex++;
                        // These level indices mark an era boundary. Finishing the level before one
                        // opens the era-advance dialog 4 instead of the next level's info dialog
                        // 6.
                        if (waveIndex != 6 && waveIndex != 13 && waveIndex != 20 && waveIndex != 28
                                && waveIndex != 38 && waveIndex != 50) {
                            openDialog(6, -1, true);
                            break;
                        }
                        openDialog(4, -1, false);
                        break;
                    }
                    openDialog(5, -1, false);
                    break;
                default:
                    break;
            }
        }
        // grow or shrink the dialog frame towards its target size
        if (targetWidth != currentWidth || panelRemaining != currentHeight) {
            // Each tick the frame closes half the remaining gap, then snaps once within 4 pixels.
            // Without the snap, integer halving would stall at a gap of 1, because 1 / 2 is 0. For
            // example, a width of 100 with target 20 goes 60, 40, 30, 25, 23, 20.
            if (Math.abs(currentWidth - targetWidth) < 5) {
                currentWidth = targetWidth;
            } else {
                currentWidth -= (currentWidth - targetWidth) / 2;
            }
            if (Math.abs(currentHeight - panelRemaining) < 5) {
                currentHeight = panelRemaining;
            } else {
                currentHeight -= (currentHeight - panelRemaining) / 2;
            }
            layoutFooter();
        }
        if (currentState == 6) {
            // The unit animation advances one frame every second tick, because the delay is reset
            // to 1 and must drop below 0. It wraps at the frame count of the unit type's
            // animation.
            if (--animDelay < 0) {
                animFrame++;
                if (animFrame >= framesPerFacing[waveEnemyType[activeWave]]) {
                    animFrame = 0;
                }
                animDelay = 1;
                return;
            }
        } else if (currentState == 2) {
            updateTechTree();
        }
    }

    private static void paintDialog(Graphics graphics) {
        // Nothing is drawn during the close delay, so the old content never shows in the frame of
        // the next dialog.
        if (closing) {
            return;
        }
        if (drawPanel(graphics, panelX, panelY, currentWidth, currentHeight)) {
            int innerX = panelX + 4;
            int innerWidth = currentWidth - 8;
            // Content is clipped 4 pixels inside the frame on every side.
            clipRect(graphics, innerX, panelY + 4, innerWidth, currentHeight - 8);
            switch (currentState) {
                case 0:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 14:
                case 15:
                case 17:
                case 18:
                    GraphicsUtil.setColor(graphics, 16777215);
                    selectFont(fontBody);
                    textBox.paint(graphics, true, true);
                    break;
                case 2:
                    drawSelectorPanel(graphics);
                    break;
                case 3:
                    {
                        selectFont(fontTitle);
                        String title = getEndingText(currentEra);
                        // Language index (linkIndex) 1 shows the era name alone. The other languages append the
                        // separate "era" word.
                        if (linkIndex != 1) {
                            title = new StringBuffer().append(title).append(" ").append(LocaleBundle.getText("era")).toString();
                        }
                        GraphicsUtil.drawString(graphics, title, titleX, titleY, 0);
                        GraphicsUtil.setColor(graphics, 255, 255, 255);
                        selectFont(fontBody);
                        textBox.paint(graphics, true, true);
                        break;
                    }
                case 6:
                    if ((pageFlags & 1) != 0) {
                        selectFont(fontTitle);
                        String title = getEndingText(currentEra);
                        if (linkIndex != 1) {
                            title = new StringBuffer().append(title).append(" ").append(LocaleBundle.getText("era")).toString();
                        }
                        GraphicsUtil.drawString(graphics, title, titleX, titleY, 0);
                        GraphicsUtil.setColor(graphics, 255, 255, 255);
                    }
                    if ((pageFlags & 2) != 0) {
                        selectFont(fontTitle);
                        GraphicsUtil.drawString(graphics,
                                new StringBuffer().append(waveIndex + 1).append(" - ").append(waveTitle).toString(),
                                headerX, headerY, 0);
                        selectFont(fontBody);
                        int centerX = mapX + halfTileWidth;
                        int centerY = mapY + halfTileHeight;
                        GraphicsUtil.setColor(graphics, 8157190);
                        GraphicsUtil.fillRect(graphics, mapX, mapY, tileWidth << 1, tileHeight << 1);
                        int spriteX = centerX + halfTileWidth;
                        int spriteY = centerY + halfTileHeight;
                        tileSprite.setFrame(1);
                        tileSprite.setPosition(spriteX, spriteY - halfTileHeight);
                        tileSprite.paint(graphics);
                        antSprite.setFrame(animFrame);
                        antSprite.setPosition(spriteX, spriteY);
                        antSprite.paint(graphics);
                        int textY = statStartY;
                        GraphicsUtil.drawString(graphics,
                                new StringBuffer().append("").append(waveTable[activeWave][1])
                                .append(waveTable[activeWave][1] > 1
                                ? new StringBuffer().append(" ").append(LocaleBundle.getText("units")).append(" ").toString()
                                : new StringBuffer().append(" ").append(LocaleBundle.getText("unit")).append(" ").toString())
                                .append(linkIndex == 0 ? LocaleBundle.getText("arriv") : "").toString(), statX, textY, 0);
                        int strengthY = textY + lineHeight;
                        GraphicsUtil.drawString(graphics,
                                new StringBuffer().append(LocaleBundle.getText("stren")).append(": ").append(waveTable[activeWave][4])
                                .append(" ").append(LocaleBundle.getText("hp")).toString(), statX, strengthY, 0);
                        int speedY = strengthY + lineHeight;
                        GraphicsUtil.drawString(graphics,
                                new StringBuffer()
                                .append(linkIndex == 0
                                ? new StringBuffer().append(LocaleBundle.getText("speed")).append(": ").toString()
                                : "").append(enemySpeedText(waveTable[activeWave][3])).toString(), statX, speedY, 0);
                        int typeY = speedY + lineHeight;
                        GraphicsUtil.drawString(graphics,
                                new StringBuffer()
                                .append(linkIndex == 0
                                ? new StringBuffer().append(LocaleBundle.getText("type")).append(": ").toString() : "")
                                .append(enemyTypeText(waveTable[activeWave][0])).toString(), statX, typeY, 0);
                    }
                    break;
                case 12:
                case 23:
                    {
                        int titleWidth = GraphicsUtil.stringWidth(null, getMenuText(GameMidlet.mode));
                        GraphicsUtil.drawString(graphics, getMenuText(GameMidlet.mode),
                                dialogX + (dialogWidth - titleWidth >> 1), dialogY + (frameParts.height >> 2), 0);
                        int tileX = dialogX;
                        for (int tile = 0; tile < iconCount; tile++) {
                            frameParts.setFrame(4);
                            frameParts.setPosition(tileX, dialogY + titleHeight);
                            frameParts.paint(graphics);
                            tileX += frameParts.width;
                        }
                        paintMenu(graphics, menuTop, menuHeight);
                        break;
                    }
                case 13:
                    {
                        int titleWidth = GraphicsUtil.stringWidth(null, LocaleBundle.getText("civSele"));
                        GraphicsUtil.drawString(graphics, LocaleBundle.getText("civSele"),
                                dialogX + (dialogWidth - titleWidth >> 1), dialogY, 0);
                        int tileX = dialogX;
                        for (int tile = 0; tile < iconCount; tile++) {
                            frameParts.setFrame(4);
                            frameParts.setPosition(tileX, dialogY + titleHeight - (frameParts.height >> 2));
                            frameParts.paint(graphics);
                            tileX += frameParts.width;
                        }
                        paintMenu(graphics, menuTop, menuHeight);
                        int bottomTileX = dialogX;
                        for (int tile = 0; tile < iconCount; tile++) {
                            frameParts.setFrame(4);
                            frameParts.setPosition(bottomTileX, menuTop + menuHeight - (frameParts.height >> 2));
                            frameParts.paint(graphics);
                            bottomTileX += frameParts.width;
                        }
                        selectFont(fontBody);
                        if (scrollable) {
                            // The current clip is saved because the scrolling text needs a
                            // narrower clip, 3 pixels in from the top and bottom of its area. The
                            // dialog clip must be restored before the frame's remaining drawing.
                            int clipX = graphics.getClipX();
                            int clipY = graphics.getClipY();
                            int clipWidth = graphics.getClipWidth();
                            int clipHeight = graphics.getClipHeight();
                            clipRect(graphics, dialogX, dialogBoxY + 3, dialogWidth, dialogRemain - 3 - 3);
                            textBox.paint(graphics, true, false);
                            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                            // This scrolling runs in paint, so its speed follows the paint rate: 3
                            // pixels per paint. After the text has passed scrollMin, it
                            // restarts from scrollMax.
                            if (--scrollDelay < 0) {
                                scrollPos--;
                                scrollPos -= 2;
                                if (scrollPos <= scrollMin) {
                                    scrollPos = scrollMax;
                                }
                                scrollDelay = 0;
                                textBox.offsetY = scrollPos;
                            }
                            break;
                        }
                        textBox.paint(graphics, true, false);
                        break;
                    }
                case 16:
                    {
                        int titleWidth = GraphicsUtil.stringWidth(null,
                                new StringBuffer().append(LocaleBundle.getText("entName")).append(":").toString());
                        GraphicsUtil.drawString(graphics, new StringBuffer().append(LocaleBundle.getText("entName")).append(":").toString(),
                                dialogX + (dialogWidth - titleWidth >> 1), dialogY + (frameParts.height >> 2), 0);
                        int tileX = dialogX;
                        for (int tile = 0; tile < iconCount; tile++) {
                            frameParts.setFrame(4);
                            frameParts.setPosition(tileX, dialogY + titleHeight);
                            frameParts.paint(graphics);
                            tileX += frameParts.width;
                        }
                        int nameY = dialogY + (titleHeight << 1) + frameParts.height;
                        GameMidlet.prepareEntry();
                        GameMidlet.paintEntry(graphics, nameY);
                        break;
                    }
                case 19:
                case 20:
                    {
                        int x = dialogX;
                        int y = dialogY;
                        int rows = highScores.size();
                        selectFont(fontTitle);
                        String title = LocaleBundle.getText("msc");
                        GraphicsUtil.drawString(graphics, title, dialogX + (dialogWidth - GraphicsUtil.stringWidth(null, title) >> 1), y, 0);
                        // bounce the score list up and down
                        if (--scoreScrollDelay < 0) {
                            scoreScroll += scoreScrollStep;
                            scoreScroll += scoreScrollStep * 2;
                            if (scoreScroll <= scoreScrollMin) {
                                scoreScroll = scoreScrollMin;
                                scoreScrollStep = 1;
                                scoreScrollDelay = 10;
                                scoreScrollDelay /= 3;
                            } else if (scoreScroll >= 0) {
                                scoreScroll = 0;
                                scoreScrollStep = -1;
                                scoreScrollDelay = 10;
                                scoreScrollDelay /= 3;
                            } else {
                                scoreScrollDelay = 0;
                            }
                        }
                        int rowY = scoreListY + scoreScroll;
                        clipRect(graphics, innerX, scoreListY, innerWidth, scoreListHeight);
                        selectFont(fontBody);
                        for (int rank = 1; rank <= rows; rank++) {
                            // On dialog 20 the player's score is inserted at the rank it would
                            // earn, drawn in the title font. The entry that held that rank is
                            // drawn on the following row. rows is decremented so that the lowest
                            // entry drops off and the list keeps its length.
                            if (currentState == 20 && highScores.findPosition(score) == rank) {
                                selectFont(fontTitle);
                                GameMidlet.prepareEntry();
                                // The title font row is raised by half the height difference,
                                // rounded up, to line up with text rows. For example, a titleHeight
                                // of 20 and a lineHeight of 14 raise it by 3.
                                GameMidlet.paintName(graphics, x, rowY - (titleHeight - lineHeight + 1 >> 1));
                                String scoreText = new StringBuffer().append("").append(score).toString();
                                GraphicsUtil.drawString(graphics, scoreText, x + dialogWidth - GraphicsUtil.stringWidth(null, scoreText),
                                        rowY - (titleHeight - lineHeight + 1 >> 1), 0);
                                selectFont(fontBody);
                                int nextY = rowY + titleHeight;
                                GraphicsUtil.drawString(graphics, new StringBuffer().append("").append(highScores.getValue(rank)).toString(),
                                        x, nextY, 0);
                                String rankScore = new StringBuffer().append("").append(highScores.getPriority(rank)).toString();
                                GraphicsUtil.drawString(graphics, rankScore, x + dialogWidth - GraphicsUtil.stringWidth(null, rankScore), nextY, 0);
                                rowY = nextY + titleHeight;
                                rows--;
                            } else {
                                GraphicsUtil.drawString(graphics, new StringBuffer().append("").append(highScores.getValue(rank)).toString(),
                                        x, rowY, 0);
                                String rankScore = new StringBuffer().append("").append(highScores.getPriority(rank)).toString();
                                GraphicsUtil.drawString(graphics, rankScore, x + dialogWidth - GraphicsUtil.stringWidth(null, rankScore), rowY, 0);
                                rowY += titleHeight;
                            }
                        }
                        break;
                    }
                case 21:
                    if (bannerImage != null) {
                        GraphicsUtil.drawImage(graphics, bannerImage, dialogX + (dialogWidth - bannerImage.getWidth() >> 1), dialogY, 0);
                    }
                    if (loaded) {
                        selectFont(fontBody);
                        textBox.paint(graphics, true, true);
                    }
                    break;
                case 22:
                    if (bannerImage != null) {
                        GraphicsUtil.drawImage(graphics, bannerImage, dialogX + (dialogWidth - bannerImage.getWidth() >> 1), dialogY, 0);
                    }
                    if (fallbackBlocked) {
                        selectFont(fontBody);
                        textBox.paint(graphics, true, true);
                    }
                    break;
                default:
                    break;
            }
        }
        // Font and clip are reset to the full screen, so later painting is not limited by the
        // dialog's clip.
        selectFont(fontTitle);
        setClip(graphics, 0, 0, screenWidth, screenHeight);
    }

    private static String techName(int tech) {
        return LocaleBundle.getText(new StringBuffer().append("tech").append(tech).toString());
    }

    private static String techDescription(int tech) {
        // The shared textBuffer is reused, so the returned String is built fresh by toString.
        // Nested calls must not share the buffer mid-build.
        textBuffer.setLength(0);
        textBuffer.append(LocaleBundle.getText(new StringBuffer().append("techDsc").append(tech).append("a").toString()));
        // These techs have a two-part text with the formatted currentCiv between the parts. Tech 16
        // puts no space between the value and its second part.
        if (tech == 2 || tech == 4 || tech == 10 || tech == 16 || tech == 17) {
            textBuffer.append(" ");
            textBuffer.append(getCivName(currentCiv));
            if (tech != 16) {
                textBuffer.append(" ");
            }
            textBuffer.append(LocaleBundle.getText(new StringBuffer().append("techDsc").append(tech).append("b").toString()));
        }
        return textBuffer.toString();
    }

    // maps each tech id to its era and slot in the tree
    private static void indexTechTree() {
        for (int era = 0; era < techTree.length; era++) {
            for (int tech = 0; tech < techTree[era].length; tech++) {
                techPositions[techTree[era][tech][0]][0] = era;
                techPositions[techTree[era][tech][0]][1] = tech;
            }
        }
    }

    private static void applyTech(int tech) {
        switch (tech) {
            case 0:
                buildLevels[0]++;
                buildLevels[1]++;
                return;
            case 1:
                // interestLevel is raised before indexing, so interestRaises needs an entry for each
                // storage tech past the starting level.
                interestLevel++;
                interestRate += interestRaises[interestLevel];
                return;
            case 2:
                buildLevels[0]++;
                buildLevels[1]++;
                return;
            case 3:
                citadelIndex++;
                return;
            case 4:
                interestLevel++;
                interestRate += interestRaises[interestLevel];
                return;
            case 5:
                buildLevels[0]++;
                buildLevels[1]++;
                return;
            case 6:
                buildLevels[2]++;
                return;
            case 7:
                citadelIndex++;
                return;
            case 8:
                // The rate is recomputed from the civilisation's base each time, so multipliers do
                // not compound. The multiplier is a fraction over 128: a base of 40 with a
                // multiplier of 192 gives 60. repairDiscountLevel starts at -1, so the first purchase uses
                // entry 0.
                repairDiscountLevel++;
                repairCost = gateRepairCosts[gateLevel];
                repairCost = repairCost * repairDiscounts[repairDiscountLevel] >> 7;
                return;
            case 9:
                buildLevels[0]++;
                buildLevels[1]++;
                upgradeCost = gateUpgradeCosts[gateLevel];
                return;
            case 10:
                buildLevels[4]++;
                return;
            case 11:
                buildLevels[2]++;
                return;
            case 12:
                citadelIndex++;
                return;
            case 13:
                refundLevel++;
                return;
            case 14:
                buildLevels[0]++;
                buildLevels[1]++;
                return;
            case 15:
                buildLevels[4]++;
                return;
            case 16:
                buildLevels[2]++;
                buildLevels[3]++;
                return;
            case 17:
                // Armour and weapon techs set an absolute level of 3 rather than adding to it.
                purchasesToBonus = 3;
                return;
            case 18:
                upgradePriceLevel++;
                return;
            case 19:
                buildLevels[0]++;
                buildLevels[1]++;
                return;
            case 20:
                buildLevels[4]++;
                return;
            case 21:
                lossesToRefund = 3;
                return;
            case 22:
                buildLevels[2]++;
                buildLevels[3]++;
                return;
            case 23:
                citadelIndex++;
                return;
            case 24:
                interestLevel++;
                interestRate += interestRaises[interestLevel];
                break;
            default:
                break;
        }
    }

    private static void handleTechTreeKey(int key) {
        if (KeyInput.isFire(key)) {
            // A point is spent only on an available tech. The state is marked researched before
            // applyTech. Spending the last point closes the tree.
            if (techPoints > 0 && techStatus(selectedRow, selectedCol) == 1) {
                int tech = techTree[selectedRow][selectedCol][0];
                techStates[tech] = 2;
                applyTech(tech);
                techPoints--;
                if (techPoints == 0) {
                    closeDialog();
                    return;
                }
            }
        } else {
            if (KeyInput.isLeftSoftKey(key)) {
                closeDialog();
                return;
            }
            if (KeyInput.isLeft(key) && selectedRow > 0) {
                selectedRow--;
                boardX = (screenWidth - itemSpan >> 1) - itemStep;
            }
            if (KeyInput.isRight(key) && selectedRow < techTree.length - 1) {
                selectedRow++;
                boardX = (screenWidth - itemSpan >> 1) + itemSpan;
            }
            // Up and down are handled only when the panel sits at its target. This way a key that
            // also changes the era does not move the selection in the same event.
            if (boardX == boardTargetX) {
                if (KeyInput.isUp(key)) {
                    // Moving above the first visible row scrolls the window up with it. Moving
                    // below the last row scrolls it down.
                    if (firstVisible == selectedCol) {
                        firstVisible--;
                    }
                    selectedCol--;
                }
                if (KeyInput.isDown(key)) {
                    selectedCol++;
                    if (firstVisible + visibleCount <= selectedCol) {
                        firstVisible++;
                    }
                }
            }
            boardX = boardTargetX;
            // The order matters: the selection is clamped to the era's list, then the window is
            // fitted to the list end. The final clamp to 0 covers eras with fewer techs than
            // visibleCount, where the window start would go negative.
            if (selectedCol < 0) {
                selectedCol = 0;
            }
            if (selectedCol >= techTree[selectedRow].length) {
                selectedCol = techTree[selectedRow].length - 1;
            }
            if (firstVisible + visibleCount >= techTree[selectedRow].length) {
                firstVisible = techTree[selectedRow].length - visibleCount;
            }
            if (firstVisible < 0) {
                firstVisible = 0;
            }
            showTechInfo(selectedRow, selectedCol);
        }
    }

    /**
     * The era panel eases to its target the same way the dialog frame does. Scrolled tech text
     * moves 1 pixel per tick and restarts from scrollMax after passing scrollMin.
     */
    private static void updateTechTree() {
        if (boardX != boardTargetX) {
            if (Math.abs(boardX - boardTargetX) < 5) {
                boardX = boardTargetX;
            } else {
                boardX -= (boardX - boardTargetX) / 2;
            }
        }
        if (scrollable && --scrollDelay < 0) {
            scrollPos--;
            if (scrollPos <= scrollMin) {
                scrollPos = scrollMax;
            }
            scrollDelay = 0;
            textBox.offsetY = scrollPos;
        }
    }

    private static void showTechInfo(int era, int tech) {
        textBox.clear();
        textBox.setText(techDescription(techTree[era][tech][0]));
        // For a locked tech, only unmet requirements are listed: each unresearched prerequisite,
        // plus the era if it is beyond the current one.
        if (techStatus(era, tech) == 0) {
            textBox.setText(" ");
            textBox.setText(LocaleBundle.getText("techUn"));
            textBox.setText(" ");
            textBox.setText(new StringBuffer().append(techName(techTree[era][tech][0])).append(" ").append(LocaleBundle.getText("req")).append(":")
                    .toString());
            if (techTree[era][tech][1] != -1
                    && techStatus(techPositions[techTree[era][tech][1]][0], techPositions[techTree[era][tech][1]][1]) != 2) {
                textBox.setText(new StringBuffer().append("- ").append(techName(techTree[era][tech][1])).append(" -").toString());
            }
            if (techTree[era][tech][2] != -1
                    && techStatus(techPositions[techTree[era][tech][2]][0], techPositions[techTree[era][tech][2]][1]) != 2) {
                textBox.setText(new StringBuffer().append("- ").append(techName(techTree[era][tech][2])).append(" -").toString());
            }
            if (era > currentEra) {
                String line = new StringBuffer().append("- ").append(getEndingText(era)).toString();
                if (linkIndex != 1) {
                    line = new StringBuffer().append(line).append(" ").append(LocaleBundle.getText("era")).toString();
                }
                String requirement = new StringBuffer().append(line).append(" -").toString();
                textBox.setText(requirement);
            }
        }
        selectFont(fontBody);
        // Bounds are set first with a provisional height so lineCount is taken against
        // dialogWidth. The final height is known only after that.
        layoutTextBox(dialogX, 0, dialogWidth, 100);
        // This adds 3 pixels of padding top and bottom. For example, 4 lines of 12 pixels give a
        // height of 54.
        int textHeight = textBox.lineCount * lineHeight + 3 + 3;
        footerY = dialogY + areaHeight + hudIcons.height + (frameParts.height >> 1);
        // Text longer than visibleLines scrolls. It starts at offset 0, runs until fully above the
        // area, and then re-enters from the bottom at lineHeight × visibleLines.
        if (textBox.lineCount > visibleLines) {
            // too long to fit: scroll the text automatically
            scrollable = true;
            scrollDelay = 10;
            scrollMin = -textBox.lineCount * lineHeight;
            scrollMax = lineHeight * visibleLines;
            scrollPos = 0;
        } else {
            // Short text is centred vertically in the text area. The shift applies to the
            // difference, because >> binds looser than -.
            footerY += textViewHeight - textHeight >> 1;
            scrollable = false;
        }
        layoutTextBox(dialogX, footerY, dialogWidth, textHeight);
    }

    // 0 = locked, 1 = can be researched, 2 = researched
    private static int techStatus(int era, int tech) {
        // This era check comes first, so even a tech marked researched reports 0 while its era is
        // ahead.
        if (era > currentEra) {
            return 0;
        }
        if (techStates[techTree[era][tech][0]] == 2) {
            return 2;
        }
        if (era == 0) {
            return 1;
        }
        if (techTree[era][tech][1] != -1 && (techTree[era][tech][1] == -1 || techStates[techTree[era][tech][1]] != 2)
                || techTree[era][tech][2] != -1 && (techTree[era][tech][2] == -1 || techStates[techTree[era][tech][2]] != 2)) {
            return 0;
        }
        return 1;
    }

    /**
     * Draws one column of cells for the given era, with connectors to the
     * neighbouring eras when requested.
     */
    private static void drawBoardRow(Graphics g, int rowX, int rowY, int era, boolean compact)
    {
        // Callers pass selectedRow - 1 while sliding, which is -1 from the first era; nothing is
        // drawn then.
        if (era < 0)
        {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int segCount = Math.min(techTree[era].length, visibleCount);
        int boxH = segCount * techButton.getHeight() + (segCount - 1) * rowGap;
        // Subtraction binds tighter than >>, so this is (areaHeight - boxH) / 2, which centres the
        // visible cells. For example, 3 cells of 20 px with rowGap 4 give boxH 68, and in an
        // areaHeight of 100 the column starts 16 px down.
        int drawY = rowY + (areaHeight - boxH >> 1);
        int drawX = rowX + 2 + techArrows[0].width + techArrows[1].width;
        int colHeight = techButton.getHeight() - 2;
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            boolean highlighted = false;
            int segX = drawX + 4;
            // The low two bits give the base frame and the remaining bits the advanced one. Equal
            // values mean one full-height tile; otherwise base fills the top half and advanced the
            // bottom half.
            int base = techTree[era][ci][3] & 3;
            int advanced = techTree[era][ci][3] >> 2;
            int segBase = base;
            int segAdv = advanced;
            int textY;
            if (techStatus(era, ci) == 0)
            {
                selectFont(fontBody);
                textY = techButton.getHeight() - lineHeight >> 1;
                if (base == advanced)
                {
                    // While status is 0, frame 4 replaces the stored frames. For split cells, each
                    // half switches only when the cell it links to in the previous era also has
                    // status 0.
                    segBase = segAdv = 4;
                }
                else
                {
                    if (techStatus(era - 1, techPositions[techTree[era][ci][1]][1]) == 0)
                    {
                        segBase = 4;
                    }
                    if (techStatus(era - 1, techPositions[techTree[era][ci][2]][1]) == 0)
                    {
                        segAdv = 4;
                    }
                }
            }
            else
            {
                selectFont(fontTitle);
                textY = techButton.getHeight() - titleHeight >> 1;
            }
            String txt = techName(techTree[era][ci][0]);
            int txtW = GraphicsUtil.stringWidth(null, txt);
            int drawTy = drawY + textY;
            int drawTx = drawX + techButton.getWidth() - 4 - 4 - txtW - 3;
            // The selected cell is drawn at full width without the inward pinch. Its text
            // therefore moves 6 px right and 1 px up, and its tiles keep a 4 px inset instead of
            // 8.
            if (ci == selectedCol && era == selectedRow)
            {
                highlighted = true;
                drawTy--;
                drawTx += 6;
            }
            else
            {
                segX += 4;
            }
            if (base == advanced)
            {
                drawBar(g, segBase, segX, drawY + 1, colHeight, highlighted);
                drawBar(g, segBase, drawX + (techButton.getWidth() >> 1), drawY + 1, colHeight, highlighted);
            }
            else
            {
                drawBar(g, segBase, segX, drawY + 1, colHeight >> 1, highlighted);
                drawBar(g, segBase, drawX + (techButton.getWidth() >> 1), drawY + 1, colHeight >> 1, highlighted);
                drawBar(g, segAdv, segX, drawY + 1 + (colHeight >> 1), colHeight >> 1, highlighted);
                drawBar(g, segAdv, drawX + (techButton.getWidth() >> 1), drawY + 1 + (colHeight >> 1),
                        colHeight >> 1, highlighted);
            }
            GraphicsUtil.drawString(g, txt, drawTx, drawTy, 0);
            if (highlighted)
            {
                GraphicsUtil.drawImage(g, techButton, drawX, drawY, 0);
            }
            if (compact && era > 0)
            {
                if (base == advanced)
                {
                    techArrows[1].setPosition(drawX - techArrows[1].width - 1, drawY
                            + (techButton.getHeight() - techArrows[1].height >> 1));
                    techArrows[1].setFrame(segBase);
                    techArrows[1].paint(g);
                    // Two adjacent cells that share the same first link and have no second link
                    // (-1) are joined. The upper cell draws a connector centred on the gap between
                    // them, and the lower one draws only the lower cap (segBase + 5). The check
                    // uses the full era length, so the partner may lie outside the visible window.
                    if (ci < techTree[era].length - 1 && techTree[era][ci][1] == techTree[era][ci + 1][1]
                            && techTree[era][ci][2] == -1 && techTree[era][ci + 1][2] == -1)
                    {
                        if (segBase != 4)
                        {
                            // The joint takes the base frame of the linked cell, found through
                            // techPositions as an [era, index] pair, unless this cell already shows
                            // frame 4.
                            segAdv = techTree[techPositions[techTree[era][ci][1]][0]][techPositions[techTree[era][ci][1]][1]][3] & 3;
                        }
                        techArrows[0].setPosition(drawX - techArrows[0].width - techArrows[1].width - 1, drawY
                                + ((techButton.getHeight() << 1) + rowGap - techArrows[0].height >> 1));
                        techArrows[0].setFrame(segAdv);
                        techArrows[0].paint(g);
                        techArrows[2].setPosition(drawX - techArrows[1].width - 1 - techArrows[2].width, drawY
                                + (techButton.getHeight() - techArrows[1].height >> 1) + 2);
                        techArrows[2].setFrame(segBase);
                        techArrows[2].paint(g);
                    }
                    else if (ci > 0 && techTree[era][ci][1] == techTree[era][ci - 1][1]
                            && techTree[era][ci][2] == -1 && techTree[era][ci - 1][2] == -1)
                    {
                        techArrows[2].setPosition(drawX - techArrows[1].width - 1 - techArrows[2].width, drawY
                                + (techButton.getHeight() + techArrows[1].height >> 1) - 2 - techArrows[2].height);
                        techArrows[2].setFrame(segBase + 5);
                        techArrows[2].paint(g);
                    }
                    else
                    {
                        techArrows[0].setPosition(drawX - techArrows[0].width - techArrows[1].width - 1, drawY
                                + (techButton.getHeight() - techArrows[0].height >> 1));
                        techArrows[0].setFrame(segBase);
                        techArrows[0].paint(g);
                    }
                }
                else
                {
                    // Split cells draw the back connector twice: clipped to the upper half in the
                    // base frame, then to the lower half in the advanced frame. The saved clip is
                    // restored in between so the second clip starts from the caller's area.
                    clipRect(g, clipX, drawY + (techButton.getHeight() >> 1) - techArrows[1].height + 2, clipW, techArrows[1].height - 2);
                    techArrows[1].setPosition(drawX - techArrows[1].width - 1, drawY
                            + (techButton.getHeight() >> 1) - techArrows[1].height + 2);
                    techArrows[1].setFrame(segBase);
                    techArrows[1].paint(g);
                    techArrows[0].setPosition(drawX - techArrows[0].width - techArrows[1].width - 1, drawY
                            + (techButton.getHeight() >> 1) - techArrows[0].height);
                    techArrows[0].setFrame(segBase);
                    techArrows[0].paint(g);
                    setClip(g, clipX, clipY, clipW, clipH);
                    clipRect(g, clipX, drawY + (techButton.getHeight() >> 1), clipW, techArrows[1].height);
                    techArrows[1].setPosition(drawX - techArrows[1].width - 1, drawY
                            + (techButton.getHeight() >> 1) - 2);
                    techArrows[1].setFrame(segAdv);
                    techArrows[1].paint(g);
                    techArrows[0].setPosition(drawX - techArrows[0].width - techArrows[1].width - 1, drawY
                            + (techButton.getHeight() >> 1));
                    techArrows[0].setFrame(segAdv);
                    techArrows[0].paint(g);
                    setClip(g, clipX, clipY, clipW, clipH);
                }
            }
            // connector towards the next era
            if (compact && era != 5)
            {
                // The forward connector keeps its frame only for eras before currentEra whose cell
                // has status 2; otherwise it uses frame 4.
                if (era >= currentEra || techStatus(era, ci) != 2)
                {
                    segBase = 4;
                }
                techArrows[0].setPosition(drawX + techButton.getWidth() + 1, drawY + (techButton.getHeight() - techArrows[0].height >> 1));
                techArrows[0].setFrame(segBase);
                techArrows[0].paint(g);
                techArrows[1].setPosition(drawX + techButton.getWidth() + 1 + techArrows[0].width, drawY
                        + (techButton.getHeight() - techArrows[1].height >> 1));
                techArrows[1].setFrame(segBase);
                techArrows[1].paint(g);
            }
            drawY += techButton.getHeight() + rowGap;
        }
        // The previous loop advanced drawY, so each pass restarts at the top of the column.
        drawY = rowY + (areaHeight - boxH >> 1);
        // This pass is clipped to the left half of the cell image. A status 2 cell gets its icon;
        // any other cell gets the mark, plus the flag when its status is 0.
        clipRect(g, drawX, drawY, techButton.getWidth() >> 1, boxH);
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            if (ci == selectedCol && era == selectedRow)
            {
                if (techStatus(era, ci) != 2)
                {
                    GraphicsUtil.drawImage(g, techShield, drawX, drawY, 0);
                    if (techStatus(era, ci) == 0)
                    {
                        GraphicsUtil.drawImage(g, techLock, drawX + 4, drawY + (techShield.getHeight() - techLock.getHeight() >> 1), 0);
                    }
                }
                else
                {
                    techIcons.setFrame(techTree[era][ci][0]);
                    techIcons.setPosition(drawX + 4 + 5, drawY + (techShield.getHeight() - techIcons.height >> 1));
                    techIcons.paint(g);
                }
            }
            else
            {
                GraphicsUtil.drawImage(g, techButton, drawX + 4, drawY, 0);
                if (techStatus(era, ci) != 2)
                {
                    GraphicsUtil.drawImage(g, techShield, drawX + 4, drawY, 0);
                    if (techStatus(era, ci) == 0)
                    {
                        GraphicsUtil.drawImage(g, techLock, drawX + 4 + 4, drawY + (techShield.getHeight() - techLock.getHeight() >> 1), 0);
                    }
                }
                else
                {
                    techIcons.setFrame(techTree[era][ci][0]);
                    techIcons.setPosition(drawX + 4 + 4 + 5, drawY + (techShield.getHeight() - techIcons.height >> 1));
                    techIcons.paint(g);
                }
            }
            drawY += techButton.getHeight() + rowGap;
        }
        drawY = rowY + (areaHeight - boxH >> 1);
        setClip(g, clipX, clipY, clipW, clipH);
        // Unselected cells are drawn as two clipped halves shifted 4 px inward: the left half is
        // drawn at +4 and the right half at -4, so the 8 middle columns are dropped. With a 60 px
        // image, an unselected cell spans drawX+4 to drawX+56, while the selected cell is drawn
        // whole in the first pass.
        clipRect(g, drawX + (techButton.getWidth() >> 1), drawY, techButton.getWidth() >> 1, boxH);
        for (int ci = firstVisible; ci < firstVisible + segCount; ci++)
        {
            if (ci != selectedCol || era != selectedRow)
            {
                GraphicsUtil.drawImage(g, techButton, drawX - 4, drawY, 0);
            }
            drawY += techButton.getHeight() + rowGap;
        }
        setClip(g, clipX, clipY, clipW, clipH);
    }

    private static void drawSelectorPanel(Graphics g)
    {
        selectFont(fontTitle);
        boolean compact = visibleCount >= visibleThreshold;
        // While boardX differs from boardTargetX the board is sliding. The neighbouring era
        // is drawn one itemStep away, the previous era on the left when boardX is greater
        // and the next era on the right otherwise, then the selected era at boardX.
        if (boardX != boardTargetX)
        {
            if (boardX > boardTargetX)
            {
                drawBoardRow(g, boardX - itemStep, boardY, selectedRow - 1, compact);
            }
            else
            {
                drawBoardRow(g, boardX + itemStep, boardY, selectedRow + 1, compact);
            }
            drawBoardRow(g, boardX, boardY, selectedRow, compact);
        }
        else
        {
            // Once settled, the row is always drawn with connectors; scroll arrows appear only
            // when not compact.
            drawBoardRow(g, boardX, boardY, selectedRow, true);
            if (!compact)
            {
                if (firstVisible > 0)
                {
                    menuArrows.setFrame(0);
                    menuArrows.setPosition(boardX + (itemStep - menuArrows.width >> 1), boardY);
                    menuArrows.paint(g);
                }
                // The down arrow shows only while cells remain below the visible window of the
                // selected era.
                if (firstVisible + visibleCount < techTree[selectedRow].length)
                {
                    menuArrows.setFrame(1);
                    menuArrows.setPosition(boardX + (itemStep - menuArrows.width >> 1), boardY + areaHeight - 2);
                    menuArrows.paint(g);
                }
            }
        }
        // The counter is centred on boardTargetX rather than boardX, so it stays still during
        // a slide. The bonus count sits to its right, vertically centred against the sprite.
        int markX = boardTargetX + (itemStep - hudIcons.width >> 1);
        int markY = boardY + areaHeight + (frameParts.height >> 2);
        hudIcons.setFrame(2);
        hudIcons.setPosition(markX, markY);
        hudIcons.paint(g);
        markX += hudIcons.width;
        markY += hudIcons.height - lineHeight >> 1;
        selectFont(fontBody);
        GraphicsUtil.drawString(g, "" + techPoints, markX, markY, 0);
        markY = boardY + areaHeight + hudIcons.height;
        markX = dialogX;
        int endX = dialogX + dialogWidth;
        frameParts.setFrame(4);
        // Tiles are placed while markX <= endX, so the last tile can reach up to one tile width
        // past dialogX + dialogWidth.
        while (markX <= endX)
        {
            frameParts.setPosition(markX, markY);
            frameParts.paint(g);
            markX += frameParts.width;
        }
        if (scrollable)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The text is clipped 3 px inside the top and bottom of the view, and the caller's
            // clip is restored afterwards.
            clipRect(g, dialogX, footerY + 3, dialogWidth, textViewHeight - 3 - 3);
            textBox.paint(g, true, true);
            setClip(g, clipX, clipY, clipW, clipH);
        }
        else
        {
            textBox.paint(g, true, true);
        }
    }

    // 16.16 fixed-point multiplication, the counterpart of fixedDivide
    private static int mulShift(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    // The per-tick combat update: towers pick targets and fire, projectiles fly and hit. It ends
    // every tick branch that moves or hits enemies, so it then compacts the holes that leaving and
    // killed enemies left in the draw list and sorts it by depth before the next append.
    private static void updateEffects() {
        updateEnemyTargets();
        updateProjectiles();
        sortDrawOrder();
    }

    // Back in the game after a pause: no key counts as held or repeating.
    private static void clearInput() {
        KeyInput.keyMaskChanged = 0;
        lastInput = 0;
        velX = 0;
        velY = 0;
        repeatCount = 0;
    }

    // Civilization choice: selects entry slot + 1 of the list and shows that civilization.
    private static void selectSlot(int slot) {
        GameMidlet.selectedIndex = slot + 1;
        layoutCivDialog(slot);
    }

    // The high-score list (dialog 19), now holding the name just entered.
    private static void showScores() {
        openDialog(19, -1, true);
    }

    // "Yes" to the sound question with music and sound both off turns the music on.
    private static void playMusic() {
        musicEnabled = true;
        GameMidlet.playMusic(GameMidlet.resumeIndex, 0);
    }

    // Level reset: every tower starts the level ready to fire.
    private static void resetTowerCooldowns() {
        for (int tower = 0; tower < maxTowers; tower++) {
            towerCooldown[tower] = 0;
        }
    }

    // The tick timing starts over from now.
    private static void resetTimer() {
        lastTickTime = System.currentTimeMillis();
    }

    // A new game starts in phase newPhase (0: enemies walking up to the gate).
    private static void setPhase(int newPhase) {
        phase = newPhase;
    }

    // Per-tick hooks of phases 1 (gate holding) and 2 (gate down); the game has no further
    // per-tick work for them.
    private static void updateTimer() {
    }

    private static void updateBonus() {
    }

    private static void updateCombo() {
    }
}
