/*
 * Supplies the medium, plain, proportional system font as the default.
 */
package wrapper;

import javax.microedition.lcdui.Font;

/**
 * Default fonts.
 */
public class FontProvider {

    public static Font getDefaultFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
}
