package wrapper;

import javax.microedition.lcdui.Image;

/**
 * An image with a caption below it (ScrollableItem).
 */
public class ImageCaption extends ScrollableItem {

    public ImageCaption(ScreenCanvas screen, Image image, String caption) {
        super(screen, image, caption);
    }

    public void setColor(int color) {
        setTextColor(color);
    }
}
