/*
 * A BaseItem whose cell constraints are set to 33 when it is built.
 */
package wrapper;

public class OptionItem extends BaseItem {

	public OptionItem(ItemOwner owner) {
		super(owner);
		setCellConstraints(33);
	}
}
