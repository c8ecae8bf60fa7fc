import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts GameMidlet in MicroEmulator headless with the JAD's properties, plays from the wrapper's
// pages into the game (the first of the free plays), then stops the game loop so that a test
// steps frames and presses keys itself.
public final class GameRunner {

    public static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static void boot() throws Exception {
        start();
        play();
        long end = System.currentTimeMillis() + 20000;
        while (GameMidlet.mode == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        hold();
    }

    // stops the game loop (the game starts it again when a level has loaded) and waits for its end
    public static void hold() {
        GameMidlet.canvas.setRunning(false);
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("loop");
            f.setAccessible(true);
            Thread loop = (Thread) f.get(GameMidlet.canvas);
            if (loop != null) loop.join();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // starts the program (again: a new GameMidlet in the same MicroEmulator and record store) and
    // waits for the wrapper's first page
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/game.jad", "GameMidlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 20000;
        while (wrapperPage() == null && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    // FIRE on the wrapper's pages (language, sponsor splash, "Play" in the licence menu) until
    // the game shows; false when it does not
    public static boolean play() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!(Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameCanvas)
                && System.currentTimeMillis() < end) {
            wrapperKey(FIRE);
            Thread.sleep(300);
        }
        return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameCanvas;
    }

    // the wrapper's page on the display, or null
    public static Canvas wrapperPage() {
        Displayable page = GameMidlet.midlet == null ? null : Display.getDisplay(GameMidlet.midlet).getCurrent();
        return page instanceof Canvas && !(page instanceof GameCanvas) ? (Canvas) page : null;
    }

    // a key on the wrapper's page: FIRE on the language page, the sponsor splash and the
    // licence menu plays
    public static void wrapperKey(int key) throws Exception {
        Canvas page = wrapperPage();
        if (page == null) return;
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        pressed.setAccessible(true);
        pressed.invoke(page, new Object[] {new Integer(key)});
    }

    public static void frames(int count) {
        hold();
        for (int i = 0; i < count; i++) GameMidlet.canvas.frame();
    }

    // presses and releases a key, then runs two frames
    public static void press(int key) {
        hold();
        GameMidlet.canvas.keyPressed(key);
        GameMidlet.canvas.keyReleased(key);
        frames(2);
    }

    // moves the menu selection to the entry with screen code item and enters it
    public static void choose(int item) {
        for (int i = 0; i < GameMidlet.menuItems.length && GameMidlet.menuItems[GameMidlet.selectedIndex] != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // from the start to the main menu: logo, splash and title are skipped with a key, the
    // sound question is answered no
    public static void toMainMenu() {
        frames(1);
        for (int i = 0; i < 10 && GameMidlet.mode != 75; i++) press(FIRE);
        press(RIGHT_SOFT);
    }
}
