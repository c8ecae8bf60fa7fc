package wrapper;

/**
 * Receives the command code chosen in a popup.
 */
public interface Listener {

    /** @param value the command code of the chosen entry */
    public void dispatchCommand(int value);
}
