/*
 * Mutable width and height, filled in place by measuring methods such as measureContent.
 */
package wrapper;

/**
 * A measured size.
 */
public class SizeHolder {

    public int width;
    public int height;

    public SizeHolder() {
    }

    public SizeHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
