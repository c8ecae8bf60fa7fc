package wrapper;

/**
 * Told when an entry of a ScrollableList is chosen.
 */
public interface ListObserver {

    /** @param id the id of the chosen entry (MenuItem.getId()) */
    public void onItemSelected(int id);
}
