package wrapper;

/**
 * Default colours: light text on the dark bars and boxes.
 */
public class ColorScheme {

    public static int getTextColor() {
        return 0xffffff;
    }
}
