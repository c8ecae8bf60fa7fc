package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens: a full canvas painting its content and then its
 * children (getChild(i) for i < getItemCount()), routing keys
 * (keyPressed -> handleKeyPress -> handleKey) and pointer actions
 * (onEvent -> handlePointer -> the child under the pointer's handleDrag;
 * a release is also a tap, handlePointer(x, y)).
 */
public abstract class ScreenCanvas extends AppCanvas implements ItemOwner {

    /** whether the select key (-5) reaches the soft-key bar */
    protected boolean selectKeyEnabled = true;

    /** the child a pointer press landed on */
    private Component pointerTarget;

    /** the y a drag was last acted on */
    private int lastY;

    public ScreenCanvas(ScreenController controller) {
    }

    protected void onResize(int width, int height) {
    }

    protected void sizeChanged(int width, int height) {
        onResize(width, height);
        repaint();
    }

    protected Component getChild(int index) {
        return null;
    }

    protected int getItemCount() {
        return 0;
    }

    /** Paints the background of the screen. */
    public void drawContent(Graphics g) {
        Component.fillBackground(g, 0xffffff, getWidth(), getHeight(), 0, 0);
    }

    protected void paint(Graphics g) {
        drawContent(g);
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Component child = getChild(i);
            if (child != null) {
                g.setClip(0, 0, getWidth(), getHeight());
                child.paint(g);
            }
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        return handleKey(keyCode, gameAction);
    }

    protected void keyPressed(int keyCode) {
        handleKeyPress(keyCode, gameActionOf(keyCode));
        onUpdate(new UpdateEvent());
        repaint();
    }

    /** A held direction key repeats; commands do not. */
    protected void keyRepeated(int keyCode) {
        int gameAction = gameActionOf(keyCode);
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN
                || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
            keyPressed(keyCode);
        }
    }

    /** @return the game action of a key, 0 for keys without one (soft keys) */
    protected int gameActionOf(int keyCode) {
        if (keyCode == -5) {
            return Canvas.FIRE;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointer(1, x, y);
    }

    protected void pointerReleased(int x, int y) {
        pointer(2, x, y);
    }

    private void pointer(int type, int x, int y) {
        onEvent(new PointerEvent(type, x, y));
        onUpdate(new UpdateEvent());
        repaint();
    }

    protected void onEvent(ScreenAction event) {
        handlePointer((PointerEvent) event);
    }

    /**
     * Gives a pointer action to the child it started on (the topmost one
     * under the press); a release is then also a tap.
     */
    protected void handlePointer(PointerEvent event) {
        if (event.type == 0) {
            lastY = event.y;
            pointerTarget = null;
            for (int i = getItemCount() - 1; i >= 0 && pointerTarget == null; i--) {
                Component child = getChild(i);
                if (child != null && child.contains(event.x, event.y)) {
                    pointerTarget = child;
                }
            }
        }
        event.lastY = lastY;
        if (pointerTarget != null) {
            pointerTarget.handleDrag(event);
        }
        lastY = event.lastY;
        if (event.type == 2) {
            pointerTarget = null;
            handlePointer(event.x, event.y);
        }
    }

    /** A tap at x, y. @return true if used */
    public boolean handlePointer(int x, int y) {
        return false;
    }

    protected void showNotify() {
        onResize(getWidth(), getHeight());
        onShow();
    }

    /** Called when the screen is shown. */
    public void onShow() {
    }

    /** Called after a key or pointer event has been handled. */
    public void onUpdate(UpdateEvent event) {
    }

    /** An overlay of this screen was shown. */
    public void enable() {
        requestRepaint();
    }

    /** An overlay of this screen was hidden. */
    public void disable() {
        requestRepaint();
    }

    public void requestRepaint() {
        if (isShown()) {
            repaint();
        }
    }
}
