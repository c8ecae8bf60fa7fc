package wrapper;

/**
 * A cell of a grid owned by a screen (base of OptionItem).
 */
public class BaseItem {

    public BaseItem(ItemOwner owner) {
    }

    public void setCellConstraints(int constraints) {
    }
}
