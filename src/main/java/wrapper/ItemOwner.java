package wrapper;

/**
 * Owner of list entries (the screen they are painted on).
 */
public interface ItemOwner {

    public int getWidth();
}
