package wrapper;

/**
 * A pointer action: type (and kind) 0 = pressed, 1 = dragged, 2 = released.
 * lastY is the y a drag was last acted on; handlers move it on.
 */
public class ScreenAction {

    public int type;
    public int kind;
    public int x;
    public int y;
    public int lastY;

    public ScreenAction(int type, int x, int y) {
        this.type = type;
        this.kind = type;
        this.x = x;
        this.y = y;
        this.lastY = y;
    }
}
