/*
 * Keeps the primary command of a list screen in step with its selected entry. After the screen is
 * shown, after pointer input and after each update, it passes that entry's text pair to the UI
 * state controller and lays the screen out again.
 */
package wrapper;

/**
 * Screen that refreshes its localized text item whenever the list selection changes.
 */
public class LocalizedForm extends BaseScreen  {

	private String[][] commandTexts;
	private UiStateController uiState;

	public LocalizedForm(ScreenController controller, String title, String detail, String[] resources , String[][] texts, UiStateController owner) {
			super(controller, title, detail, resources);
			commandTexts = texts;
			uiState = owner;
	}
	
	private void refreshLabels() {
		int selectedIndex = entryMenu.getSelectedIndex();
		// The selected index must be a row of commandTexts, and that row must hold at least two
		// texts (indices 0 and 1).
		uiState.setPrimaryCommand(this, commandTexts[selectedIndex][0], commandTexts[selectedIndex][1], (short) 10000);
		onResize(getWidth(), getHeight());
	} 
	
	public void onShow() {
		super.onShow();
		refreshLabels();
	}
	
	public boolean handlePointer(int x, int y) {
		boolean handled = super.handlePointer(x, y);
		refreshLabels();
		return handled;
	}
	
	public void onUpdate(UpdateEvent event) {
		super.onUpdate(event);
		refreshLabels();
	}
}
