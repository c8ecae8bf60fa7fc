package wrapper;

import javax.microedition.lcdui.Font;

/**
 * Sizes of the soft-key bar.
 */
public class GraphicsUtil {

    /** @return the height of the soft-key bar (its font plus a margin) */
    public static int getLineHeight() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
            Font.SIZE_MEDIUM).getHeight() + 4;
    }

    public static int getFontHeight() {
        return getLineHeight();
    }
}
