package wrapper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image in its laid-out rectangle.
 */
public abstract class ImageRenderer extends Component {

    protected Image image;
    protected int alignment = Graphics.HCENTER | Graphics.VCENTER;

    public ImageRenderer(ScreenCanvas screen) {
        super(screen);
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    /** Loads the image from a resource path. */
    public abstract void setSource(String source);

    public void applyAlignment(int alignment) {
        this.alignment = alignment;
    }
}
