package wrapper;

import javax.microedition.lcdui.Font;

/**
 * The soft-key bar of a screen: a background, a left (slot 0) and a
 * right (slot 2) text.
 */
public abstract class MenuLayout extends Component {

    protected int backgroundColor = 0x050505;
    /** background image of the bar, or null */
    protected ImageBox background;

    public MenuLayout(AppCanvas host) {
        super(host);
    }

    public void setColors(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** The bar's texts take the font (CommandBar hands it to its labels). */
    public void setFont(Font font) {
    }

    /** Sets the background image of the bar. */
    public void setBackground(ImageBox image) {
        background = image;
    }

    /** @param slot 0 = left, 2 = right */
    public abstract void setText(int slot, String text);
}
