package wrapper;

/**
 * A cell of a grid owned by a screen (base of OptionItem).
 */
public class BaseItem {

    protected ItemOwner owner;
    protected int cellConstraints;

    public BaseItem(ItemOwner owner) {
        this.owner = owner;
    }

    public void setCellConstraints(int constraints) {
        cellConstraints = constraints;
    }
}
