import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    private static ScoreTable scoreTable;
    private static Texts texts;
    private static Random random = new Random();
    private static int width;
    private static int height;
    private static StringBuffer text;
    private static int phase;
    private static byte fullRedraw;
    private static byte status = 0;
    private static final int[] steps = {0, 24895, 45955, 60060};
    private static int overlay = -1;
    public static int fontHeight;
    private static int previous = -1;
    private static int cursorMode;
    private static int speed = 10;
    private static int[][] grid = null;
    private static int originX;
    private static int originY;
    private static int columns;
    private static int rows;
    private static int cellWidth;
    private static int cellHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int marginLeft;
    private static int marginTop;
    private static int panelWidth;
    private static int panelHeight;
    private static int[] queueX = new int[200];
    private static int[] queueY = new int[200];
    private static Sprite sprite = null;
    private static int markX;
    private static int markY;
    private static int markTime = -1000;
    private static int blinkTimer = 3;
    private static int blinkPhase = 0;
    private static int maxBurst = 5;
    private static int burst;
    private static int timeLeft;
    private static int timeStep;
    private static int[] counts;
    private static int timeTotal;
    private static byte[] data;
    private static int faceFrame;
    private static int level;
    private static int score;
    private static int pendingSpawns = 0;
    private static int spawned = 0;
    private static int spawnDelay = 10;
    private static int spawnTimer = 0;
    private static boolean busy = false;
    private static int spawnType = 0;
    private static String message;
    private static final int[] offsets;
    private static int[][] layout;
    private static Sprite marker;
    private static int[][][] pieces;
    private static final int[][] directions;
    private static int cursorX;
    private static int cursorY;
    private static int pieceRow;
    private static int pieceCol;
    private static boolean animate;
    private static boolean vibrate;
    private static int pieceLimit;
    private static int[][] history;
    private static int piecesPlaced;
    private static int[] pieceLevels;
    private static boolean menuOpen;
    private static boolean suspended;
    private static int menuScroll;
    private static int menuSelection;
    private static Menu menu;
    private static int difficulty;
    private static int hintFlags;
    private static int dialog;
    private static int dialogArg;
    private static boolean dialogModal;
    private static int timeBar;
    private static int dirty;
    private static byte[] logoFrames;
    private static Image logoImage;
    private static int logoFrameCount;
    private static int logoFrame;
    private static int logoDelay;
    private static long timerStart;
    private static Image titleImage;
    private static boolean gameRunning;
    private static int menuState;
    private static boolean vibrationOn;
    private static boolean hintsOn;
    private static boolean animationsOn;
    private static int menuX;
    private static int menuY;
    private static boolean resumed;
    private static int resumeSlot;
    private static boolean languageChosen;
    private static int languageId;
    private static boolean musicOn;
    private static boolean soundOn;
    private static boolean loadPending;
    private static boolean settingsApplied;
    private static final boolean mixAllowed;
    private static Image splashImage;
    private static int nextScreen;
    private static long loadTarget;
    private static long loadProgress;
    private static boolean promoSkipped;
    private static boolean promoDirect;
    private static boolean promoAvailable;
    private static Image promoImage;
    private static int redrawDelay;
    private static boolean showLevelNumber;

    public static int returnToMenu() {
        App.stopMusic();
        App.selectedIndex = 1;
        resetMenu();
        return 72;
    }

    public static void restore() {
        Keys.state = 0;
        if (gameRunning) {
            endGame();
        }
        if (dialog >= 0 && !suspended) {
            showDialog(dialog, dialogArg, dialogModal);
        } else if (dialog == 11 && suspended) {
            updateDialog();
        }
        clearInput();
        dirty = -1;
    }

    public static void keyPressed(int key) {
        recordKey(key);
        if (dialog >= 0) {
            if (dialog != 10 && Keys.isRightSoft(key)) {
                App.pause();
                return;
            }
            dialogKey(key);
            return;
        }
        switch (phase) {
            case 0:
            case 1:
            case 2:
                if (cursorMode == 2) {
                    dragKey(key);
                    return;
                }
                if (Keys.isFire(key)) {
                    switch (cursorMode) {
                        case 1:
                            {
                                int cell;
                                if (((cell = grid[cursorX][cursorY]) & 0x100) != 0) {
                                    openTileMenu(2);
                                    return;
                                }
                                if ((cell & 6) == 0) {
                                    if ((cell & 0x400) != 0) {
                                        openTileMenu(1);
                                        return;
                                    }
                                    openTileMenu(0);
                                    if ((hintFlags & 5) == 0) {
                                        showHint(4);
                                        return;
                                    }
                                }
                                break;
                            }
                        case 3:
                            {
                                int cell = grid[cursorX][cursorY];
                                if (piecesPlaced < pieceLimit && (cell & 6) == 0 && (cell & 0x400) == 0) {
                                    int piece = pieces[0][pieceRow][pieceCol] - 0;
                                    int pieceLevel;
                                    if ((pieceLevel = pieceLevels[piece]) > 0) {
                                        pieceLevel--;
                                    }
                                    placePiece(piece, pieceLevel, cursorX, cursorY);
                                    setMode(1, 0);
                                    moveCursor(cursorX, cursorY);
                                    if ((hintFlags & 9) == 0) {
                                        showHint(8);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                if (Keys.isLeftSoft(key)) {
                    if (cursorMode == 1) {
                        openTileMenu(2);
                        return;
                    }
                    keyPressed(Keys.fireKeyCode());
                    return;
                }
                if (Keys.isRightSoft(key)) {
                    if (cursorMode == 1) {
                        App.pause();
                        return;
                    }
                    setMode(1, 0);
                    moveCursor(cursorX, cursorY);
                }
                break;
            default:
                break;
        }
    }

    public static void tick() {
        if (--blinkTimer < 0) {
            blinkPhase = blinkPhase != 0 ? 0 : 1;
            blinkTimer = 3;
        }
        if (phase != 1) {
            if (timeLeft > 0) {
                faceFrame = (faceFrame & 1) == 1 ? 0 : 1;
            } else {
                faceFrame = 4;
            }
        }
        if (dialog >= 0) {
            updateDialog();
            if (dialogModal) {
                return;
            }
        } else if ((phase == 0 || phase == 1 || phase == 2) && cursorMode != 2) {
            updateCursor();
        }
        if ((phase == 0 || phase == 1 || phase == 2) && cursorMode == 2) {
            updateDrag();
        }
        if (phase == 1) {
            updateTimer();
            timeLeft -= timeStep;
            timeBar = 19 * timeLeft / timeTotal;
            dirty |= 2;
            if (timeLeft <= 0) {
                changePhase(2, -1);
                timeLeft = 0;
            } else {
                if (timeBar == 0) {
                    timeBar = 1;
                }
                if (burst > 0) {
                    if (faceFrame != 2) {
                        faceFrame = 2;
                    } else {
                        faceFrame = 3;
                        burst--;
                    }
                } else {
                    int nextInt;
                    if (((nextInt = random.nextInt()) & 1) != 0) {
                        burst = nextInt % maxBurst + 1;
                    }
                }
            }
            updateEffects();
            return;
        }
        if (phase != 0 && phase != 3) {
            if (phase == 2) {
                updateBonus();
                if (pendingSpawns > 0 && --spawnTimer < 0) {
                    int spawnIndex = 0;
                    spawn(spawnType);
                    pendingSpawns--;
                    spawned++;
                    spawnTimer = spawnDelay;
                }
                updateCombo();
                updateBoard();
                updateEffects();
            }
            return;
        }
        if (pendingSpawns > 0 && --spawnTimer < 0) {
            spawn(spawnType);
            pendingSpawns--;
            spawned++;
            spawnTimer = spawnDelay;
        }
        updateBoard();
        updateEffects();
    }

    public static boolean paint(Graphics graphics, boolean force) {
        if (--redrawDelay >= 0 && (menuOpen || cursorMode == 2)) {
            return false;
        }
        redrawDelay = 2;
        showLevelNumber = false;
        if (force || fullRedraw == 1) {
            if (dialog >= 0) {
                dirty = -1;
                clip(graphics, viewX, viewY, viewWidth, viewHeight);
                paintBoard(graphics);
                paintPieces(graphics);
                clip(graphics, 0, 0, width, height);
                paintHud(graphics);
                paintDialog(graphics);
                paintOverlay(overlay);
                if (dialog == 9 || dialog == 10 || dialog == 11) {
                    showLevelNumber = true;
                }
            } else {
                switch (phase) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        clip(graphics, viewX, viewY, viewWidth, viewHeight);
                        paintBoard(graphics);
                        paintCursor(graphics);
                        paintPieces(graphics);
                        clip(graphics, 0, 0, width, height);
                        if (cursorMode == 2 || cursorMode == 3) {
                            dirty = -1;
                        }
                        paintHud(graphics);
                        if (cursorMode == 2) {
                            paintDrag(graphics);
                        } else {
                            paintSelection(graphics);
                            paintInfo(graphics);
                        }
                        Gfx.setColor(graphics, 255, 255, 255);
                        paintOverlay(overlay);
                        break;
                    default:
                        break;
                }
                if ((dirty & 1) != 0) {
                    showLevelNumber = true;
                }
            }
            if (showLevelNumber) {
                String label = new StringBuffer().append(level + 1).append("/50").toString();
                int labelWidth = Gfx.textWidth(null, label);
                Gfx.drawString(graphics, label, width - labelWidth >> 1, height - fontHeight, 0);
            }
        }
        if ((dirty & 1) == 0) {
            dirty = 0;
            return false;
        }
        dirty = 0;
        return true;
    }

    public static int action(int key, int mode) {
        if (menuOpen && mode != 51) {
            if (Keys.isUp(key)) {
                menu.scrollUp();
            }
            if (Keys.isDown(key)) {
                menu.scrollDown();
            }
            if (Keys.isLeft(key)) {
                menu.scroll(-1);
            }
            if (Keys.isRight(key)) {
                menu.scroll(1);
            }
        }
        if (mode == 1 && Keys.isMenuKey(key)) {
            return changeScreen(99);
        }
        if (mode != 127) {
            if (mode == 71) {
                logoDone();
            } else if (mode == 76) {
                splashDone();
            } else if (mode == 77) {
                titleDone();
            } else if (mode == 78) {
                if (Keys.isLeftSoft(key) && linkAvailable()) {
                    changeScreen(linkScreen());
                } else if (Keys.isRightSoft(key)) {
                    changeScreen(5);
                }
            } else if (mode != 74 && mode != 93) {
                if (mode == 100) {
                    if (Keys.isFire(key) || Keys.isLeftSoft(key)) {
                        App.language = App.selectedIndex - 1;
                        Texts.setLanguage(App.language);
                        App.refresh();
                        languageId = languageIndex(Texts.languageName());
                        if (languageChosen) {
                            return 60;
                        }
                        languageChosen = true;
                        return 75;
                    }
                    navigate(key);
                } else if (mode == 75) {
                    if (Keys.isLeftSoft(key)) {
                        closeMenu();
                        App.muted = 0;
                        App.mixer.setMuted(false);
                        if (!soundOn && !musicOn) {
                            playMusic();
                        } else {
                            App.musicState = 0;
                            if (musicOn) {
                                loadPending = true;
                            }
                        }
                        App.refresh();
                        changeScreen(1);
                        settingsApplied = true;
                        return 1;
                    }
                    if (Keys.isRightSoft(key)) {
                        closeMenu();
                        App.muted = 0;
                        App.muted = 1;
                        App.mixer.setMuted(true);
                        soundOn = false;
                        musicOn = false;
                        App.refresh();
                        changeScreen(1);
                        settingsApplied = true;
                        return 1;
                    }
                } else if (mode == 91) {
                    if (Keys.isRightSoft(key)) {
                        closeMenu();
                        if (menuState == 84) {
                            return 1;
                        }
                        if (gameRunning) {
                            resumeGame();
                        }
                        return 80;
                    }
                } else if (mode == 92) {
                    if (Keys.isFire(key) || Keys.isRightSoft(key)) {
                        closeMenu();
                        return 1;
                    }
                } else if (mode == 99) {
                    if (Keys.isLeftSoft(key)) {
                        return 78;
                    }
                    if (Keys.isRightSoft(key)) {
                        closeMenu();
                        return 1;
                    }
                } else if (mode == 96) {
                    if (Keys.isLeftSoft(key)) {
                        promoImage = null;
                        closeMenu();
                        return linkScreen();
                    }
                    if (Keys.isRightSoft(key)) {
                        promoImage = null;
                        closeMenu();
                        return 1;
                    }
                } else if (mode == 97) {
                    if (Keys.isFire(key) || Keys.isLeftSoft(key)) {
                        promoImage = null;
                        closeMenu();
                        startLoading(413406463489L, true, true, false);
                        return 1;
                    }
                } else if (App.menuItems != null) {
                    byte item = App.menuItems[App.selectedIndex];
                    switch (mode) {
                        case 51:
                            if (Keys.isRightSoft(key)) {
                                closeMenu();
                                return 1;
                            }
                            if (Keys.isLeft(key)) {
                                int slot = App.selectedIndex - 1;
                                if (--slot < 0) {
                                    slot = 3;
                                }
                                selectSlot(slot);
                                break;
                            }
                            if (Keys.isRight(key)) {
                                int slot = App.selectedIndex - 1;
                                if (++slot > 3) {
                                    slot = 0;
                                }
                                selectSlot(slot);
                                break;
                            }
                            navigate(key);
                            return -1;
                        case 60:
                            if (Keys.isRightSoft(key)) {
                                menuState = 60;
                                if (gameRunning) {
                                    return 72;
                                }
                                return 1;
                            }
                            if (item == 10 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
                                if (musicOn) {
                                    musicOn = false;
                                    App.stopMusic();
                                    if (!soundOn) {
                                        App.muted = 1;
                                        App.mixer.setMuted(true);
                                    }
                                    App.musicState = 0;
                                } else {
                                    if (!mixAllowed) {
                                        soundOn = false;
                                    }
                                    musicOn = true;
                                    App.muted = 0;
                                    App.mixer.setMuted(false);
                                    if (!gameRunning) {
                                        App.playMusic(App.musicTrack, 0);
                                    }
                                }
                                App.refresh();
                                return -1;
                            }
                            if (item == 64 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
                                if (soundOn) {
                                    soundOn = false;
                                    if (!musicOn) {
                                        App.muted = 1;
                                        App.mixer.setMuted(true);
                                    }
                                } else {
                                    soundOn = true;
                                    App.muted = 0;
                                    App.mixer.setMuted(false);
                                    if (!mixAllowed) {
                                        musicOn = false;
                                        App.stopMusic();
                                    }
                                }
                                if (!musicOn) {
                                    App.musicState = 0;
                                }
                                App.refresh();
                                return -1;
                            }
                            if (item == 61 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
                                vibrationOn = !vibrationOn;
                                vibrate = vibrationOn;
                                App.refresh();
                                return -1;
                            }
                            if (item == 63 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
                                hintsOn = !hintsOn;
                                // bit 0 of the hint flags suppresses hints
                                if (hintsOn) {
                                    hintFlags &= ~1;
                                } else {
                                    hintFlags |= 1;
                                }
                                App.refresh();
                                return -1;
                            }
                            if (item == 62 && (Keys.isFire(key) || Keys.isLeftSoft(key))) {
                                animationsOn = !animationsOn;
                                animate = animationsOn;
                                App.refresh();
                                return -1;
                            }
                            navigate(key);
                            return -1;
                        case 72:
                            if (Keys.isRightSoft(key)) {
                                return 4;
                            }
                            navigate(key);
                            return -1;
                        case 73:
                            if (Keys.isRightSoft(key)) {
                                resumeGame();
                                return 72;
                            }
                            if (Keys.isLeftSoft(key)) {
                                endGame();
                                dialog = -1;
                                dialogArg = -1;
                                startLoading(413406463489L, false, false, false);
                                return 127;
                            }
                            return -1;
                        case 80:
                            if (Keys.isRightSoft(key)) {
                                if (gameRunning) {
                                    return 72;
                                }
                                return 1;
                            }
                            navigate(key);
                            return -1;
                        default:
                            break;
                    }
                    navigate(key);
                }
            } else {
                // name entry: confirm stores the score, other keys edit the text
                if ((Keys.isFire(key) || Keys.isLeftSoft(key) || key == 35) && key != 53) {
                    App.enteredText();
                    Object pending = null;
                    scoreTable.add(App.enteredText(), score);
                    scoreTable.save();
                    App.endInput();
                    menuOpen = false;
                    int keptScroll = menuScroll;
                    int keptSelection = menuSelection;
                    changeScreen(1);
                    changeScreen(92);
                    menuScroll = keptScroll;
                    menuSelection = keptSelection;
                    showScores();
                    return 92;
                }
                int count = 0;
                App.inputKey(key);
                invalidate(16);
            }
        }
        return -1;
    }

    public static boolean paintScreen(Graphics graphics, int screen) {
        if (screen == 127) {
            if (loadTarget != loadProgress && !loadingDone()) {
                paintLoading(graphics);
            } else {
                changeScreen(nextScreen);
                if (nextScreen == 92 || nextScreen == 93 || nextScreen == 74) {
                    loadPending = true;
                }
            }
            if (loadPending) {
                loadResources();
            }
        } else if (screen == 71) {
            Gfx.setColor(graphics, 3030086);
            Gfx.fillRect(graphics, 0, 0, width, height);
            drawFrame(graphics, logoFrames, logoImage, 0, logoFrame, width >> 1, height >> 1);
            if (--logoDelay < 0) {
                if (logoFrame < logoFrameCount - 1) {
                    logoFrame++;
                }
                logoDelay = 0;
            }
            if (System.currentTimeMillis() - timerStart > 3000L) {
                logoDone();
            }
            if (loadPending) {
                loadResources();
            }
        } else if (screen == 76) {
            Gfx.setColor(graphics, 16777215);
            Gfx.fillRect(graphics, 0, 0, width, height);
            Gfx.drawImage(graphics, splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, 0);
            if (System.currentTimeMillis() - timerStart > 3000L) {
                splashDone();
            }
        } else if (screen == 77) {
            Gfx.setColor(graphics, 0);
            Gfx.fillRect(graphics, 0, 0, width, height);
            Gfx.drawImage(graphics, titleImage, width - titleImage.getWidth() >> 1, 0, 0);
            if (System.currentTimeMillis() - timerStart > 3000L) {
                titleDone();
            }
        } else if (screen == 78) {
            Gfx.setColor(graphics, 16777215);
            Gfx.fillRect(graphics, 0, 0, width, height);
            Gfx.drawImage(graphics, splashImage, width - splashImage.getWidth() >> 1, height - splashImage.getHeight() >> 1, 0);
            if (System.currentTimeMillis() - timerStart > 5000L) {
                changeScreen(5);
            }
        } else {
            paintMenu(graphics);
        }
        return true;
    }

    public static int enterScreen(int previousScreen, int screen) {
        switch (screen) {
            case 51:
                showDialog(13, -1, true);
                openMenu(new byte[]{}, 52);
                return 51;
            case 52:
            case 53:
            case 54:
            case 55:
                menuOpen = false;
                difficulty = screen - 52;
                resumeSlot = -1;
                resumed = false;
                App.refresh();
                return 2;
            case 60:
                if (!menuOpen) {
                    showDialog(23, -1, true);
                }
                openMenu(new byte[]{}, menuState);
                return 60;
            case 70:
                return changeScreen(71);
            case 71:
                logoFrame = 0;
                timerStart = System.currentTimeMillis();
                return 71;
            case 72:
                openMenu(new byte[]{}, menuState);
                return 72;
            case 73:
                showDialog(14, -1, true);
                return 73;
            case 74:
                App.startInput("");
                showDialog(16, -1, true);
                return 74;
            case 75:
                if (resumeSlot >= 0) {
                    menuState = 90;
                } else {
                    menuState = 51;
                }
                showDialog(17, -1, true);
                return 75;
            case 76:
                timerStart = System.currentTimeMillis();
                return 76;
            case 77:
                timerStart = System.currentTimeMillis();
                return 77;
            case 78:
                App.stopMusic();
                startLoading(1512918091265L, true, true, false);
                timerStart = System.currentTimeMillis();
                return 78;
            case 80:
                {
                    if (!menuOpen) {
                        showDialog(23, -1, true);
                    }
                    int selection = 81;
                    if (menuState > 80 && menuState < 84) {
                        selection = menuState;
                    }
                    openMenu(new byte[]{}, selection);
                    menuState = 80;
                    return 80;
                }
            case 81:
            case 82:
            case 83:
            case 84:
                showDialog(18, -1, true);
                return 91;
            case 90:
                difficulty = resumeSlot;
                resumed = true;
                return 2;
            case 92:
                showDialog(19, -1, true);
                return 92;
            case 93:
                App.startInput("");
                showDialog(20, -1, true);
                return 93;
            case 96:
                if (promoDirect) {
                    return changeScreen(97);
                }
                if (promoSkipped) {
                    return changeScreen(linkScreen());
                }
                showDialog(21, -1, true);
                return 96;
            case 97:
                if (promoAvailable) {
                    showDialog(22, -1, true);
                    return 97;
                }
                startLoading(413406463489L, true, true, false);
                return changeScreen(1);
            case 99:
                menuState = App.menuItems[App.selectedIndex];
                showDialog(15, -1, true);
                return 99;
            case 100:
                {
                    int count;
                    if ((count = Texts.languageCount()) > 1) {
                        // language entries 101.. framed by -1 markers
                        byte[] items = new byte[count + 2];
                        items[count + 1] = -1;
                        items[0] = -1;
                        for (int index = 1; index <= count; index++) {
                            items[index] = (byte) (100 + index);
                        }
                        openMenu(items, 100 + App.language + 1);
                        return 100;
                    }
                    languageChosen = true;
                    languageId = languageIndex(Texts.languageName());
                    return changeScreen(75);
                }
            case 127:
                if (App.playState == 0 && previousScreen == 2) {
                    nextScreen = 4;
                } else if (previousScreen != 92 && previousScreen != 93 && previousScreen != 74) {
                    nextScreen = 1;
                } else {
                    nextScreen = previousScreen;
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
        if (menuOpen && !gameRunning) {
            closeMenu();
        }
        openMenu(new byte[]{-1, 51, (byte) (resumeSlot >= 0 ? 90 : -1), 60, 80, 92, 84, (byte) (showsLink() ? 96 : -1), 99, -1}, menuState);
    }

    public static void paintMenu(Graphics graphics) {
        if (loadPending) {
            loadResources();
        }
        Gfx.setColor(graphics, 0);
        Gfx.fillRect(graphics, 0, 0, width, height);
        if (!menuOpen && !suspended) {
            Gfx.drawImage(graphics, titleImage, width - titleImage.getWidth() >> 1, 0, 0);
            paintTitleMenu(graphics, menuX, menuY);
            return;
        }
        if (gameRunning) {
            dirty = -1;
            clip(graphics, viewX, viewY, viewWidth, viewHeight);
            paintBoard(graphics);
            paintPieces(graphics);
            clip(graphics, 0, 0, width, height);
            paintHud(graphics);
        } else {
            Gfx.drawImage(graphics, titleImage, width - titleImage.getWidth() >> 1, 0, 0);
        }
        paintOverlay(overlay);
        updateDialog();
        paintDialog(graphics);
    }

    public static String aboutText() {
        if (menuState >= 81 && menuState <= 84) {
            if (menuState - 81 == 3) {
                return new StringBuffer().append(App.midlet.getAppProperty("MIDlet-Name")).append("\n").append("Version: ")
                        .append(App.midlet.getAppProperty("MIDlet-Version")).append("\n\n")
                        .append(App.midlet.getAppProperty("MIDlet-Vendor"))
                        .append("")
                        .append(Texts.get("")).toString();
            }
            return Texts.get(new StringBuffer().append("").append(menuState - 81).toString());
        }
        return null;
    }
}
