package wrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a list row's text.
 */
public class TextRenderer {

    /**
     * Draws text at x + offset, vertically centred in the row x, y, w, h.
     * @param canvas unused
     */
    public static void drawText(Graphics g, Font font, int offset, String text,
            int x, int y, int w, int h, int color, Object canvas) {
        if (text == null || font == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x + Math.max(0, offset), y + (h - font.getHeight()) / 2,
            Graphics.TOP | Graphics.LEFT);
    }
}
