package wrapper;

/**
 * An event with a code, delivered like a command.
 * -1 = state entered, -2 = state left, -3 = error (AppException).
 */
public class AppEvent implements Event {

    /** The event code. */
    private final short code;

    public AppEvent(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }

    public short getId() {
        return code;
    }
}
