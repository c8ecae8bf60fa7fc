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
            long wait = GameScreen.frameTime - (System.currentTimeMillis() - start);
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

    // Where each label was last drawn (x, y, width, height): that place on the black bottom bar
    // is cleared before the current labels are drawn, as the screen need not have repainted it.
    private final int[][] drawnKeys = new int[2][4];

    private void paintSoftKeys(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        int height = GraphicsUtil.fontHeight(null);
        int y = getHeight() - height - 2;
        for (int slot = 0; slot < 2; slot++) {
            int[] place = drawnKeys[slot];
            g.setColor(0);
            g.fillRect(place[0], place[1], place[2], place[3]);
            place[2] = 0;
            String label = GameMidlet.softKeys[slot];
            if (label == null) continue;
            int width = GraphicsUtil.stringWidth(null, label);
            int x = slot == 0 ? 2 : getWidth() - width - 2;
            g.setColor(0xffffff);
            GraphicsUtil.drawString(g, label, x, y, 0);
            place[0] = x;
            place[1] = y;
            place[2] = width;
            place[3] = height;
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
