import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game canvas: a loop thread runs the screen engine and draws each frame into a back
// buffer (the game redraws only what changed); keys go to the current screen.
public final class GameCanvas extends Canvas implements Runnable {

    boolean redraw = true;
    private Thread loop;
    private volatile boolean running;
    private Image buffer;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public synchronized void setRunning(boolean run) {
        running = run;
        if (run && loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            long wait = GameScreen.defaultScale - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        loop = null;
    }

    // One frame of the current screen, drawn into the back buffer.
    void frame() {
        synchronized (GameMidlet.class) {
            GameMidlet.processEvents();
            if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
                buffer = Image.createImage(getWidth(), getHeight());
                redraw = true;
            }
            Graphics g = buffer.getGraphics();
            boolean labels;
            if (GameMidlet.inGame()) {
                GameScreen.tick();
                labels = GameScreen.paint(g, redraw) || redraw;
            } else {
                labels = GameScreen.paintScreen(g, GameMidlet.mode);
            }
            redraw = false;
            if (labels) paintSoftKeys(g);
        }
    }

    private void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        int y = getHeight() - GraphicsUtil.fontHeight(null) - 2;
        g.setColor(0xffffff);
        for (int slot = 0; slot < 2; slot++) {
            String label = GameMidlet.softKeys[slot];
            if (label == null) continue;
            int x = slot == 0 ? 2 : getWidth() - GraphicsUtil.stringWidth(null, label) - 2;
            GraphicsUtil.drawString(g, label, x, y, 0);
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        synchronized (GameMidlet.class) {
            KeyInput.pressKey(key);
            handleKey(key);
        }
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    protected void keyReleased(int key) {
        synchronized (GameMidlet.class) {
            KeyInput.releaseKey(key);
        }
    }

    // A key on a game screen goes to the game, on a menu screen to its action; a result >= 0 is
    // the next screen.
    void handleKey(int key) {
        if (GameMidlet.inGame()) {
            GameScreen.keyPressed(key);
            return;
        }
        int next = GameScreen.action(key, GameMidlet.mode);
        if (next >= 0) GameMidlet.setScreen(next);
    }
}
