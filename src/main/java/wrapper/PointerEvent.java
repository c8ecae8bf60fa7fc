package wrapper;

/**
 * A pointer event of the canvas (type 0 pressed, 1 dragged, 2 released).
 */
public class PointerEvent extends ScreenAction {

    public PointerEvent(int type, int x, int y) {
        super(type, x, y);
    }
}
