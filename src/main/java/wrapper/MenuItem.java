package wrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An entry of a list: its label(s) and the command code it stands for.
 */
public class MenuItem {

    protected String[] labels;
    protected short id;

    /** style the list paints this entry in */
    protected Font font = FontProvider.getDefaultFont();
    protected int color = ColorScheme.getTextColor();

    public MenuItem(String label, short id) {
        this.labels = new String[] { label };
        this.id = id;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public short getId() {
        return id;
    }

    /** Sets the font and colour the list paints this entry in. */
    public void setStyle(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    /** @return the number of rows the entry takes at a width */
    public int getRowCount(int width) {
        return 1;
    }

    protected int getRowHeight(int row) {
        return font.getHeight() + 2;
    }

    /**
     * Paints one row of the entry; bounds.height is the row height after.
     * @param offsetX x offset of the text
     * @param centerY vertical centre of the row
     */
    public void paintItemAt(int row, Bounds bounds, Graphics g, int offsetX,
            int centerY) {
        int rowHeight = getRowHeight(row);
        if (row < labels.length) {
            TextRenderer.drawText(g, font, offsetX, labels[row], bounds.x,
                bounds.y, bounds.width, rowHeight, color, null);
        }
        bounds.height = rowHeight;
    }
}
