package wrapper;

/**
 * Told when an entry of a ListMenu is chosen.
 */
public interface ActionTarget {

    /** @param action the id of the chosen entry */
    public void dispatchAction(int action);
}
