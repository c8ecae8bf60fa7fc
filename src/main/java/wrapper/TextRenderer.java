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
        Component.drawText(g, font, color, text, x + Math.max(0, offset), y, w, h,
            Graphics.LEFT | Graphics.VCENTER, canvas);
    }
}
