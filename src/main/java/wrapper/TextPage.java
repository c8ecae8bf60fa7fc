/*
 * Shows a status text below the title in a label and adds a scroll indicator only while the label
 * has more lines than it can show. The two extra children come ahead of the parent's: getChild
 * maps index 0 to the label and 1 to the indicator, shifting every other index down by two, which
 * is why getItemCount adds two. onResize lays out the label and then rebuilds or drops the
 * indicator. Keys reach the parent first, and onUpdate resyncs the indicator with the label after
 * each handled event.
 */
package wrapper;

/**
 * A page of text below the title: the status text wraps and scrolls with
 * UP/DOWN (or a drag).
 */
public class TextPage extends TitledScreen {

    private TitleLabel statusLabel;

    /** shown while the status text is longer than its area */
    private ScrollIndicator scrollBar;

    public TextPage(ScreenController controller, String title, String detail,
            String[] resources) {
        super(controller, title, detail, resources);
        statusLabel = new TitleLabel(this);
        statusLabel.setTextColor(0x050505);
    }

    public void setStatus(String status) {
        statusLabel.setSourceText(status);
    }

    public void setTextColor(int color) {
        statusLabel.setTextColor(color);
    }

    public void initLayout() {
        onResize(getWidth(), getHeight());
    }

    protected Component getChild(int index) {
        switch (index) {
            case 0:
                return statusLabel;
            case 1:
                return scrollBar;
            default:
                return super.getChild(index - 2);
        }
    }

    protected int getItemCount() {
        return super.getItemCount() + 2;
    }

    protected void onResize(int width, int height) {
        super.onResize(width, height);
        // statusLabel is null until the constructor's super call returns, so a resize arriving
        // before then lays out only the parent.
        if (statusLabel == null) {
            return;
        }
        // The label's width keeps room for the 4-pixel indicator that sits at contentWidth -
        // margin - 4; with contentWidth 176 and margin 2 the label gets 166 and the bar starts at
        // 170.
        statusLabel.setBounds(contentOffset + margin, usedHeight + paddingY,
            contentWidth - 3 * margin - 4, availableHeight - 2 * paddingY);
        // The indicator is rebuilt on every resize and left null when the lines are null, none are
        // visible or all fit, so index 1 of getChild can be null.
        scrollBar = null;
        if (statusLabel.lines != null && statusLabel.visibleCount > 0
                && statusLabel.visibleCount < statusLabel.lines.length) {
            scrollBar = new ScrollIndicator(this);
            scrollBar.setBackgroundColor(0xe5e5e5);
            scrollBar.setForegroundColor(0x909090);
            scrollBar.layout(contentWidth - margin - 4, usedHeight + paddingY, 4,
                availableHeight - 2 * paddingY);
            updateScrollBar();
        }
    }

    private void updateScrollBar() {
        if (scrollBar != null) {
            // Passes total lines, visible lines, the first visible line and a step of one line.
            scrollBar.updateScroll(statusLabel.lines.length, statusLabel.visibleCount,
                statusLabel.firstIndex, (short) 1);
        }
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // The label only sees a key that the parent left unhandled.
        return super.handleKey(keyCode, gameAction)
            || statusLabel.handleKey(keyCode, gameAction);
    }

    /** Keeps the scroll bar with the text after keys and drags. */
    public void onUpdate(UpdateEvent event) {
        updateScrollBar();
    }
}
