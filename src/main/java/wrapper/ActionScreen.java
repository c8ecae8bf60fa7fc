/*
 * Adds a status text line and a progress bar below the titled screen's own content, and runs a
 * spinner thread that drives the bar. initLayout creates the bar, lays it out and starts the
 * spinner, so it must run before the bar shows anything. onResize places the label just under the
 * parent's used height and the bar 10 pixels below the label.
 */
package wrapper;

public class ActionScreen extends TitledScreen {

	private TitleLabel statusLabel;

	private ProgressBar progressBar;
	private SpinnerThread spinner = null;

	public ActionScreen(ScreenController controller, String title,
			String detail, String[] resources) {

		super(controller, title, detail, resources);

		statusLabel = new TitleLabel(this);
	}

	public void setStatus(String status) {
		statusLabel.setSourceText(status);
	}

	private void startSpinner() {

		// The null check keeps a repeated initLayout call from starting a second spinner thread on
		// the same bar.
		if (spinner == null) {
			spinner = new SpinnerThread(this, 100, 2);
			spinner.setTarget(progressBar);
			spinner.start();
		}
	}

	public void initLayout() {

		statusLabel.setBackColor(0x050505);
		progressBar = new DefaultProgressBar(this);
		progressBar.setMaxValue(100);
		progressBar.setValue(50);
		progressBar.setColor(0x206fb8);
		
		// Layout runs here because the bar did not exist during any earlier resize, so it would
		// otherwise have no bounds.
		onResize(getWidth(), getHeight());

		startSpinner();
	}

	protected Component getChild(int index) {
		switch (index) {
		case 0:
			return statusLabel;
		case 1:
			return progressBar;
		}
		// Indices 0 and 1 belong to this class, so the parent's children are shifted by two,
		// matching the +2 in getItemCount; index 2 maps to the parent's child 0.
		return super.getChild(index - 2);
	}

	protected int getItemCount() {
		return super.getItemCount() + 2;
	}
	
	protected void onResize(int availableWidth, int availableHeight) {
		
		super.onResize(availableWidth, availableHeight);
		
		// onResize can run before the constructor has assigned statusLabel; in that case only the
		// parent's layout is applied.
		if (statusLabel == null) {
			return;
		}

		SizeHolder sh = new SizeHolder();
		statusLabel.measure(sh);

		statusLabel.setBounds(contentOffset + margin, usedHeight + paddingY,
				sh.width, sh.height);

		if (progressBar != null) {

			progressBar.setWidth(contentWidth - margin * 2);
			progressBar.setHeight(10);


			progressBar.setBounds(contentOffset + margin, statusLabel.getY()
					+ statusLabel.getHeight() + 10, contentWidth - margin * 2, 10);
		}
	}
	
	public void stopSpinner() {
		SpinnerThread.setStopped(spinner, true);
	}
	
	public boolean isSpinning() {
		return spinner != null && spinner.isAlive();
	}
}
