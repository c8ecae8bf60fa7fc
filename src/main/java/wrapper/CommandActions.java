package wrapper;

/**
 * Actions of the two soft keys, called by the command bar.
 */
public interface CommandActions extends LookAndFeel {

    public void triggerLeft();

    public void triggerRight();
}
