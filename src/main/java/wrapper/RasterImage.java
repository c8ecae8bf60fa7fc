/*
 * Draws one bitmap, loaded from a resource path, into its bounds with its alignment. Its measured
 * size is the bitmap's own size, passed through adjustSize.
 */
package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap image, measured at its natural size.
 */
public class RasterImage extends ImageRenderer {

    public RasterImage(ScreenCanvas screen) {
        super(screen);
    }

    public RasterImage(ScreenCanvas screen, String path) {
        super(screen);
        setSource(path);
    }

    public void setSource(String source) {
        try {
            image = ImageUtil.loadImage(source);
        } catch (IOException e) {
            // A failed load leaves no image, so the component measures 0 by 0 before adjustSize.
            image = null;
        }
    }

    public void measureSize(SizeHolder size) {
        size.width = image == null ? 0 : image.getWidth();
        size.height = image == null ? 0 : image.getHeight();
        adjustSize(size);
    }

    public void paintItem(Graphics g) {
        drawImage(g, image, x, y, width, height, alignment);
    }
}
