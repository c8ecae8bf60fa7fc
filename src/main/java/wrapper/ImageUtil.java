package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws the images of the screens.
 */
public class ImageUtil {

    /**
     * Loads an image resource. The path is trimmed and made absolute
     * ("icon.png", " /icon.png" and "/icon.png" are the same).
     */
    public static Image loadImage(String path) throws IOException {
        if (path == null) {
            throw new IOException("no image path");
        }
        String name = path.trim();
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        return Image.createImage(name);
    }

    /** A band of the given size, fading from white to light grey. */
    public static Image createBackground(int width, int height) {
        Image image = Image.createImage(Math.max(1, width), Math.max(1, height));
        Graphics g = image.getGraphics();
        for (int i = 0; i < height; i++) {
            int grey = 0xff - (0x30 * i) / Math.max(1, height);
            g.setColor(grey, grey, grey);
            g.drawLine(0, i, width, i);
        }
        return image;
    }

    /** The dark background of the soft-key bar. */
    public static Image createBarBackground(int width) {
        int height = GraphicsUtil.getLineHeight();
        Image image = Image.createImage(Math.max(1, width), height);
        Graphics g = image.getGraphics();
        for (int i = 0; i < height; i++) {
            int grey = 0x40 - (0x3b * i) / height;
            g.setColor(grey, grey, grey);
            g.drawLine(0, i, width, i);
        }
        return image;
    }

    /**
     * The dark band behind a page's subtitle: the given width and one
     * line of the subtitle font high (the height argument is the screen's).
     */
    public static Image createSubtitleBand(int width, int height) {
        int lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM).getHeight() + 4;
        Image image = Image.createImage(Math.max(1, width),
            Math.min(Math.max(1, height), lineHeight));
        Graphics g = image.getGraphics();
        g.setColor(0x206fb8);
        g.fillRect(0, 0, width, lineHeight);
        return image;
    }

    /** An empty (white) image of the given size. */
    public static Image createBuffer(int width, int height) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IOException("empty buffer " + width + "x" + height);
        }
        return Image.createImage(width, height);
    }

    /** A triangle pointing left, size pixels high. */
    public static Image createArrow(int size, int background, int foreground) {
        return arrow(size, background, foreground, true);
    }

    /** A triangle pointing right, size pixels high. */
    public static Image createArrowFlipped(int size, int background, int foreground) {
        return arrow(size, background, foreground, false);
    }

    private static Image arrow(int size, int background, int foreground,
            boolean left) {
        int height = size * 2 + 1;
        int width = size + 1;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, height);
        g.setColor(foreground);
        for (int i = 0; i <= size; i++) {
            int x = left ? i : size - i;
            g.drawLine(x, size - i, x, size + i);
        }
        return image;
    }
}
