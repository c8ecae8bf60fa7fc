import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing, fonts and resources for the game and its support files.
// A null Font means the current font: the loaded font selected with selectFont, else the
// default font. A loaded font is drawn as a system font in the font's colour (its image is
// not read): gold for "/fontGold.png", white for the others.
public final class GraphicsUtil{

    private static final Vector fonts = new Vector(2, 2);
    private static final Vector colors = new Vector(2, 2);
    private static int current = -1;    // selected font handle, -1 = none

    public GraphicsUtil(){
    }

    public static void setColor(Graphics g, int rgb){ g.setColor(rgb); }
    public static void setColor(Graphics g, int red, int green, int blue){ g.setColor(red, green, blue); }

    public static void fillRect(Graphics g, int x, int y, int w, int h){ g.fillRect(x, y, w, h); }

    // scroll-bar thumb: a rectangle in the inverse of the current colour
    public static void fillThumb(Graphics g, int x, int y, int w, int h){
        int color = g.getColor();
        g.setColor(~color & 0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(color);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2){ g.drawLine(x1, y1, x2, y2); }

    // anchor 0 = top left
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor){
        g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawString(Graphics g, String s, int x, int y, int anchor){
        int color = g.getColor();
        if (current >= 0){
            g.setFont(selected());
            g.setColor(((Integer) colors.elementAt(current)).intValue());
        }
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        g.setColor(color);
    }

    public static int stringWidth(Font font, String s){ return orCurrent(font).stringWidth(s); }
    public static int charWidth(Font font, char c){ return orCurrent(font).charWidth(c); }

    public static int fontHeight(Font font){
        int h = orCurrent(font).getHeight();
        return h > 0 ? h : 1;
    }

    // true while a loaded font is selected: callers then pass null for the current font
    public static boolean isLoadedFontSelected(){ return current >= 0; }

    public static Font getFont(int face, int style, int size){ return Font.getFont(face, style, size); }
    public static Font getGraphicsFont(Graphics g){ return g.getFont(); }
    public static void setFont(Graphics g, Font font){ if (font != null) g.setFont(font); }

    // returns a handle >= 0; "Small" fonts are small, the others medium bold
    public static int loadFont(String name){
        Font font = name.indexOf("Small") >= 0
                ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Integer color = new Integer(name.indexOf("Gold") >= 0 ? 0xffcc33 : 0xffffff);
        int slot = fonts.indexOf(null);
        if (slot < 0){
            fonts.addElement(font);
            colors.addElement(color);
            return fonts.size() - 1;
        }
        fonts.setElementAt(font, slot);
        colors.setElementAt(color, slot);
        return slot;
    }

    // selects the current font by handle
    public static void selectFont(int handle){
        current = (handle >= 0 && handle < fonts.size() && fonts.elementAt(handle) != null) ? handle : -1;
    }

    // a font switch needs no glyph redraw: loaded fonts draw as system fonts
    public static void setRepaint(boolean on){ }

    // releases the selected font
    public static void releaseFont(){
        if (current >= 0) fonts.setElementAt(null, current);
        current = -1;
    }

    private static Font selected(){ return (Font) fonts.elementAt(current); }
    private static Font orCurrent(Font font){
        if (font != null) return font;
        return current >= 0 ? selected() : Font.getDefaultFont();
    }

    // "techLock" is read as "/techLock.png"; null if it cannot be read
    public static Image loadImage(String name){
        if (name.lastIndexOf('.') <= name.lastIndexOf('/')) name = name + ".png";
        if (!name.startsWith("/")) name = "/" + name;
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream openStream(String name){ return GraphicsUtil.class.getResourceAsStream(name); }

    public static boolean resourceExists(String name){
        InputStream in = openStream(name);
        if (in == null) return false;
        try {
            in.close();
        } catch (IOException e) {
        }
        return true;
    }

    // the whole resource, or null if it is missing or cannot be read
    public static byte[] readResource(String name){
        InputStream in = openStream(name);
        if (in == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String bytesToString(byte[] bytes){
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
