package wrapper;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A list entry with an optional icon; with flag 128 its label is wrapped
 * into rows (cachedLabels) at the list's width.
 */
public abstract class IconMenuItem extends MenuItem {

    /** the label's rows (flag 128) */
    protected Vector cachedLabels;
    /** icon drawn before row 0, or null */
    protected Component icon;
    /** the screen the entry is shown on */
    protected ItemOwner owner;
    protected int flags;

    private DrawState drawState = new DrawState();
    private int cachedWidth = -1;
    private Object cachedFont;

    public IconMenuItem(String label, int id, int flags, int columns,
            ItemOwner owner) {
        super(label, (short) id);
        this.flags = flags;
        this.owner = owner;
    }

    public int getRowCount(int width) {
        buildCaches(width, 0);
        return hasFlag(128, 0) ? cachedLabels.size() : labels.length;
    }

    protected DrawState getDrawState(int row) {
        drawState.font = font;
        drawState.color = color;
        return drawState;
    }

    /** drawLabel takes a wrapped row's style from getDrawState, as for any row */
    protected void applyCachedStyle(DrawState state, int row) {
    }

    protected boolean hasFlag(int flag, int index) {
        return (flags & flag) != 0;
    }

    /** Wraps the label into cachedLabels for a width (cached). */
    protected void buildCaches(int width, int centerY) {
        if (cachedLabels == null || width != cachedWidth || font != cachedFont) {
            cachedWidth = width;
            cachedFont = font;
            String[] rows = TextWrapper.wrap(labels[0], font,
                calcTextWidth(0, width));
            cachedLabels = new Vector();
            for (int i = 0; i < rows.length; i++) {
                cachedLabels.addElement(rows[i]);
            }
        }
    }

    /** @return the width left for the text of a row */
    protected int calcTextWidth(int row, int containerWidth) {
        int width = containerWidth - 4;
        if (icon != null) {
            width -= iconWidth();
        }
        return width;
    }

    private int iconWidth() {
        SizeHolder size = new SizeHolder();
        icon.measure(size);
        return size.width + 2;
    }

    /** Paints a number before the text; @return its width (none: 0). */
    protected int paintNumber(int row, Bounds bounds, Graphics g, int offsetX,
            int centerY, int left, int right, int rowHeight, DrawState state) {
        return 0;
    }

    /** Paints items left of the text; @return their width (none: 0). */
    protected int paintLeftItems(int row, Bounds bounds, Graphics g, int left,
            int right, int rowHeight) {
        return 0;
    }

    /** Paints items right of the text; @return their width (none: 0). */
    protected int paintRightItems(int row, Bounds bounds, Graphics g, int left,
            int right, int rowHeight) {
        return 0;
    }

    protected abstract void drawLabel(String text, int row, Bounds bounds,
            Graphics g, int offsetX, int centerY);
}
