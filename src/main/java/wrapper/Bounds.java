/*
 * Holds a rectangle as its top-left corner plus width and height, and tests whether a point lies
 * inside it.
 */
package wrapper;

/**
 * A rectangle.
 */
public class Bounds {

    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Left and top edges count as inside, right and bottom edges do not: with x 10 and width 5, px
     * 10 through 14 pass.
     */
    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
