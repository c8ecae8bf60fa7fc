import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import wrapper.AppController;
import wrapper.AppStarter;
import wrapper.AppState;
import wrapper.MidletHolder;
import wrapper.NavigationController;

// The MIDlet: starts the wrapper (language, trial and licence check, purchase), which hands over
// to the game through startGame when the user may play. Owns the game's shared objects, the
// screen engine (current screen, event queue, soft keys), the music and the name entry for the
// high-score list. GameScreen does the game and the menus.
public final class GameMidlet extends MIDlet implements AppStarter {

    public static GameMidlet midlet;
    public static GameCanvas canvas;
    public static PersistentPriorityList highScores;
    public static LocaleBundle textTable;
    public static Font font;
    public static Random random;
    public static SoundPlayer player;

    // screen engine
    public static int mode;
    public static int selectedIndex;
    public static byte[] menuItems = new byte[0];
    public static int language;
    public static int playState;
    public static int[] eventData = new int[16];
    public static int queueLength;
    public static int queueStart;
    public static String[] softKeys = new String[2];

    // audio
    public static int resumeIndex;
    public static int muted;
    public static int musicState;
    public static int soundTimer;
    public static int soundLevel = 100;
    public static int focusIndex = -1;
    public static int focusKind;
    public static int pendingAction;
    private static int preparedScreen = -1;
    private static int startedScreen = -1;

    // name entry
    private static StringBuffer entry;
    private static int lastEntryKey;
    private static long lastEntryTime;
    private static boolean entryBlink;
    private static final String[] keyLetters = {" 0", ".,!1", "ABC2", "DEF3", "GHI4", "JKL5",
        "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static final int NAME_LENGTH = 8;

    private static final String SETTINGS = "Settings";
    private static final String SCORES = "Scores";
    private static final String[] TRACKS = {"/music.mid"};

    private boolean started;
    private AppController wrapper;

    public GameMidlet() {
        midlet = this;
    }

    // The wrapper is in control until it starts the game; later calls resume the game.
    protected void startApp() {
        if (started) {
            if (inGame()) GameScreen.restore();
            canvas.setRunning(true);
            return;
        }
        if (wrapper == null) {
            MidletHolder.midlet = this;
            new NavigationController();
            wrapper = AppState.current;
        }
        wrapper.startApp();
    }

    // The wrapper's check let the user play: the game starts with its logo. Its objects are made
    // once per process (a start again in the same emulator reuses them, as GameScreen's state).
    public void startGame() {
        started = true;
        if (canvas == null) {
            random = new Random();
            canvas = new GameCanvas();
            KeyInput.setKeyCodes(canvas);
            player = new SoundPlayer(TRACKS.length);
            for (int i = 0; i < TRACKS.length; i++) player.addTrack(TRACKS[i]);
            highScores = new PersistentPriorityList(SCORES, 10);
            textTable = new LocaleBundle("/lang");
        }
        Display.getDisplay(this).setCurrent(canvas);
        GameScreen.setScreenSize(canvas.getWidth(), canvas.getHeight());
        GameScreen.start();
        if (highScores.size() == 0) GameScreen.fillDefaultScores();
        byte[] settings = BlobStore.read(SETTINGS);
        if (settings != null) {
            try {
                GameScreen.readSettings(new DataInputStream(new ByteArrayInputStream(settings)));
            } catch (Exception e) {
            }
        }
        canvas.setRunning(true);
        setScreen(70);
    }

    protected void pauseApp() {
        if (!started) return;
        stopMusic();
        canvas.setRunning(false);
    }

    protected void destroyApp(boolean unconditional) {
        if (!started) return;
        canvas.setRunning(false);
        player.stop();
        commitSave();
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Enters a screen: GameScreen may redirect it; 5 ends the program. A game is in progress
    // (playState 1, "resume" in the pause list) from the game screen after loading (resetGame)
    // until the main menu.
    static void setScreen(int code) {
        int previous = mode;
        mode = code;
        mode = GameScreen.enterScreen(previous, code);
        if (mode == 5) {
            exit();
            return;
        }
        if (mode == 1) {
            playState = 0;
            GameScreen.openMainMenu();
        }
        if (mode == 2) GameScreen.initGame(0);
        if (mode == 4 && previous == 127) GameScreen.resetGame();
        if (mode == 4 && previous == 72) GameScreen.restore();
        clearSoftKey(0);
        clearSoftKey(1);
        GameScreen.setScreenSoftKeys(mode);
        markSelection();
        canvas.redraw = true;
    }

    public static boolean inGame() {
        return mode == 2 || mode == 4;
    }

    // Runs the screen startNextScreen handed over, then the queued screen changes; the emptied
    // queue starts again at slot 0.
    static void processEvents() {
        if (startedScreen >= 0) {
            int code = startedScreen;
            startedScreen = -1;
            setScreen(code);
        }
        while (queueLength > 0) {
            int code = eventData[queueStart];
            queueLength--;
            queueStart = queueLength == 0 ? 0 : (queueStart + 1) % eventData.length;
            setScreen(code);
        }
    }

    // Queues the screen codes in data for the screen engine.
    public static void dispatchBytes(int target, byte[] data, byte flags) {
        for (int i = 0; i < data.length; i++) queueEvent(data[i] & 0xff);
    }

    // A menu key: up and down move the selection over the visible entries (wrapping), fire and
    // the left soft key enter the selected entry's screen. The free queue slot holds the
    // selected entry, which GameScreen reads as its menu state.
    public static void dispatchInts(int key, int[] data, byte flags) {
        int count = menuItems.length;
        if (count > 0 && (KeyInput.isUp(key) || KeyInput.isDown(key))) {
            int step = KeyInput.isUp(key) ? count - 1 : 1;
            int index = selectedIndex;
            do {
                index = (index + step) % count;
            } while (index != selectedIndex && isHidden(index));
            selectedIndex = index;
            refresh();
        } else if (count > 0 && (KeyInput.isFire(key) || KeyInput.isLeftSoftKey(key))) {
            queueEvent(menuItems[selectedIndex]);
        }
        markSelection();
    }

    private static boolean isHidden(int index) {
        return menuItems[index] < 0 || (menuItems[index] == 4 && playState == 0);
    }

    private static void markSelection() {
        if (selectedIndex < menuItems.length) {
            eventData[(queueStart + queueLength) % eventData.length] = menuItems[selectedIndex];
        }
    }

    private static void queueEvent(int code) {
        eventData[(queueStart + queueLength) % eventData.length] = code;
        queueLength++;
    }

    // GameScreen.start loads everything before the first frame: there is no loading bar to move
    public static void setProgress(int percent) {
    }

    public static void commitSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            GameScreen.writeSettings(out);
            out.flush();
            BlobStore.write(SETTINGS, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // Sets the label of soft key slot (0 left, 1 right).
    public static void setSoftKey(String text, int slot, Image image) {
        softKeys[slot] = text;
        canvas.redraw = true;
    }

    public static void clearSoftKey(int slot) {
        softKeys[slot] = null;
    }

    public static void refresh() {
        canvas.redraw = true;
    }

    public static String getItemText(byte item) {
        return GameScreen.getMenuText(item);
    }

    // Pauses the game and shows the pause menu.
    public static void pause() {
        setScreen(GameScreen.returnToMenu());
    }

    // Leaving the program for a while (incoming call, browser): a running game goes to its pause menu.
    public static void suspend() {
        stopMusic();
        if (inGame()) pause();
    }

    public static void playMusic(int track, int loops) {
        player.play(track, loops);
    }

    public static void stopMusic() {
        player.stop();
    }

    // The next screen after the game ends; startNextScreen hands it to processEvents, which enters
    // it before the queued events (the game's postEvent right after it empties the queue).
    public static void prepareNextScreen(boolean loop, int delay, int screen, int level) {
        preparedScreen = screen;
    }

    public static void startNextScreen() {
        startedScreen = preparedScreen;
        preparedScreen = -1;
    }

    // name entry: keys 0-9 cycle through their letters, '*' deletes
    public static void startInput(String text) {
        entry = new StringBuffer(text);
        lastEntryKey = 0;
    }

    public static void inputKey(int key) {
        if (entry == null) return;
        long now = System.currentTimeMillis();
        if (key == Canvas.KEY_STAR || key == -8 || KeyInput.isRightSoftKey(key)) {
            if (entry.length() > 0) entry.setLength(entry.length() - 1);
            lastEntryKey = 0;
        } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            String letters = keyLetters[key - Canvas.KEY_NUM0];
            int length = entry.length();
            if (key == lastEntryKey && now - lastEntryTime < 1000 && length > 0) {
                int next = (letters.indexOf(entry.charAt(length - 1)) + 1) % letters.length();
                entry.setCharAt(length - 1, letters.charAt(next));
            } else if (length < NAME_LENGTH) {
                entry.append(letters.charAt(0));
            }
            lastEntryKey = key;
        } else if (key >= 32 && key < 127 && entry.length() < NAME_LENGTH) {
            entry.append(Character.toUpperCase((char) key));
            lastEntryKey = 0;
        }
        lastEntryTime = now;
        GameScreen.setScreenSoftKeys(mode);
    }

    public static String enteredText() {
        return entry == null ? "" : entry.toString();
    }

    public static void endInput() {
        entry = null;
    }

    public static void resetEntry() {
        entry = null;
        lastEntryKey = 0;
    }

    public static void prepareEntry() {
        entryBlink = (System.currentTimeMillis() / 500 & 1) == 0;
    }

    // the name being entered, centred at y, with a blinking cursor
    public static void paintEntry(Graphics g, int y) {
        String text = enteredText() + (entryBlink ? "_" : " ");
        GraphicsUtil.drawString(g, text, (canvas.getWidth() - GraphicsUtil.stringWidth(null, text)) >> 1, y, 0);
    }

    public static void paintName(Graphics g, int x, int y) {
        GraphicsUtil.drawString(g, enteredText(), x, y, 0);
    }
}
