import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames of equal size in an image, read row by row; paint draws the current frame with its
// anchor point on the position.
public final class Sprite{

    public int width;   // frame size
    public int height;

    private Image image;
    private int frame;
    private int x;
    private int y;
    private int anchorX;
    private int anchorY;

    public Sprite(Image image, int frameWidth, int frameHeight){
        this.image = image;
        width = frameWidth;
        height = frameHeight;
    }

    public void setFrame(int frame){ this.frame = frame; }
    public void setPosition(int x, int y){ this.x = x; this.y = y; }
    public void setAnchor(int x, int y){ anchorX = x; anchorY = y; }

    public void paint(Graphics g){
        int columns = image.getWidth() / width;
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, 0,
                x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    public void release(){ image = null; }
}
