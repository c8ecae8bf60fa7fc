package wrapper;

import javax.microedition.lcdui.Graphics;

/**
 * Saves and restores the clip of a Graphics.
 */
public class ClipHelper {

    public static Bounds saveClip(Graphics g) {
        return new Bounds(g.getClipX(), g.getClipY(), g.getClipWidth(),
            g.getClipHeight());
    }

    public static void restoreClip(Graphics g, Bounds clip) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }
}
