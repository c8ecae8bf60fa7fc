package wrapper;

/**
 * The list of a screen; a chosen entry's id goes to the screen.
 */
public class ListMenu extends ScrollableList {

    private ActionTarget target;

    public ListMenu(ScreenCanvas owner, MenuItem[] items, ActionTarget target) {
        super(owner, items, null);
        this.target = target;
    }

    public void setWrapping(boolean wrap) {
        setWrapAround(wrap);
    }

    public MenuItem getItem(int index) {
        return items[index];
    }

    public int getSelectedIndex() {
        return selected;
    }

    protected void fire(int id) {
        if (target != null) {
            target.dispatchAction(id);
        }
    }
}
