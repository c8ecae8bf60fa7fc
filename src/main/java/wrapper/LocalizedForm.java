package wrapper;

/**
 * Screen that refreshes its localized text item whenever the list selection changes.
 */
public class LocalizedForm extends BaseScreen  {

	private String[][] overwrites;
	private UiStateController uiState;

	public LocalizedForm(Display2 display, String title, String footer, String[] listItems , String[][] overwirte, UiStateController uiState2) {
			super(display, title, footer, listItems);
			overwrites = overwirte;
			uiState = uiState2;
	}
	
	private void refreshLabels() {
		int selectedIndex = menu.getSelectedIndex();
		uiState.addTextItem(this, overwrites[selectedIndex][0], overwrites[selectedIndex][1], (short) 10000);
		onResize(getWidth(), getHeight());
	} 
	
	public void onShow() {
		super.onShow();
		refreshLabels();
	}
	
	public boolean handlePointer(int x, int y) {
		boolean value = super.handlePointer(x, y);
		refreshLabels();
		return value;
	}
	
	public void onUpdate(UpdateEvent event) {
		super.onUpdate(event);
		refreshLabels();
	}
}
