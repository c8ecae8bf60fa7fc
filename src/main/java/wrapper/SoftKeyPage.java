package wrapper;

/**
 * A page with a primary (left soft key) and a secondary (right soft key) command.
 */
public interface SoftKeyPage {

    public void setPrimaryCommand(String label, short code);

    public void setSecondaryCommand(String label, short code);
}
