package wrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of all widgets drawn on a ScreenCanvas. The public names (measure,
 * setBounds, paint) lead to the hooks (measureSize, layout, paintItem)
 * that the widgets override.
 */
public abstract class Component {

    /** the owning canvas (two names for the same thing) */
    protected ScreenCanvas screen;
    protected ScreenCanvas view;

    /** the laid-out rectangle (two names for the same thing) */
    protected int itemX, itemY, itemWidth, itemHeight;
    protected int x, y, width, height;

    /** preferred size set from outside; 0 or less = none */
    protected int widthHint = -1;
    protected int heightHint = -1;

    public Component(AppCanvas canvas) {
        screen = (ScreenCanvas) canvas;
        view = screen;
    }

    public void measure(SizeHolder size) {
        measureSize(size);
    }

    /** Fills size with the preferred size; by default the hints. */
    public void measureSize(SizeHolder size) {
        size.width = 0;
        size.height = 0;
        adjustSize(size);
    }

    /** Applies the width and height hints to a measured size. */
    public void adjustSize(SizeHolder size) {
        if (widthHint > 0) {
            size.width = widthHint;
        }
        if (heightHint > 0) {
            size.height = heightHint;
        }
    }

    public int getMeasuredHeight() {
        SizeHolder size = new SizeHolder();
        measureSize(size);
        return size.height;
    }

    public void setBounds(int x, int y, int width, int height) {
        layout(x, y, width, height);
    }

    public void layout(int x, int y, int width, int height) {
        this.x = itemX = x;
        this.y = itemY = y;
        this.width = itemWidth = width;
        this.height = itemHeight = height;
    }

    /** @return a copy of the laid-out rectangle */
    public Bounds getBounds() {
        return new Bounds(x, y, width, height);
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        widthHint = width;
    }

    public void setHeight(int height) {
        heightHint = height;
    }

    public void setWidthHint(int hint) {
        widthHint = hint;
    }

    public void setHeightHint(int hint) {
        heightHint = hint;
    }

    public void paint(Graphics g) {
        paintItem(g);
    }

    public void paintItem(Graphics g) {
    }

    /**
     * @param keyCode the key code
     * @param gameAction the game action of the key
     * @return true if the key was used
     */
    public boolean handleKey(int keyCode, int gameAction) {
        return false;
    }

    /** @return true if the pointer action was used */
    public boolean handleDrag(ScreenAction action) {
        return false;
    }

    public void requestFocus() {
    }

    public void invalidate() {
        screen.requestRepaint();
    }

    public void refresh() {
        invalidate();
    }

    public void resetDrag() {
    }

    protected Component getChild(int index) {
        return null;
    }

    protected int getItemCount() {
        return 0;
    }

    public static void fillBackground(Graphics g, int color, int w, int h,
            int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int w,
            int h, int anchor) {
        if (image == null) {
            return;
        }
        int px = x;
        int py = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            px += (w - image.getWidth()) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            px += w - image.getWidth();
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            py += (h - image.getHeight()) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            py += h - image.getHeight();
        }
        g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text aligned in a rectangle by the anchor bits (LEFT, HCENTER,
     * RIGHT; TOP, VCENTER, BOTTOM, BASELINE).
     */
    public static void drawText(Graphics g, Font font, int color, String text,
            int x, int y, int w, int h, int anchor, Object canvas) {
        if (text == null || font == null) {
            return;
        }
        int tx = x;
        int ty = y;
        int textWidth = font.stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            tx += (w - textWidth) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            tx += w - textWidth;
        }
        if ((anchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0) {
            ty += (h - font.getHeight()) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            ty += h - font.getHeight();
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
    }
}
