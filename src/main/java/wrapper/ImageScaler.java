/*
 * Resizes images by nearest-neighbour sampling of their ARGB pixels into a new image with alpha; a
 * width or height of zero or less returns the source unchanged.
 */
package wrapper;

import javax.microedition.lcdui.Image;

/**
 * Resizes images (nearest neighbour).
 */
public class ImageScaler {

    /** Note the order: height before width. */
    public static Image scale(Image source, int height, int width) {
        if (width <= 0 || height <= 0) {
            return source;
        }
        int sw = source.getWidth();
        int sh = source.getHeight();
        int[] in = new int[sw * sh];
        source.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Scaling a width of 10 to 5 samples source columns 0, 2, 4, 6 and 8.
            int row = (y * sh / height) * sw;
            for (int x = 0; x < width; x++) {
                out[y * width + x] = in[row + x * sw / width];
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }
}
