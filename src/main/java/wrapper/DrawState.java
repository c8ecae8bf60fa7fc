package wrapper;

import javax.microedition.lcdui.Font;

/**
 * How a list row is drawn.
 */
public class DrawState {

    /** x offset of the text; -1 = not yet set */
    public int offset = -1;
    public boolean alignRight;
    public Font font;
    public int color;
}
