/*
 * Base of a layer drawn over a ScreenCanvas. Its visibility is tied to the owner, which is enabled
 * while the overlay shows and disabled while it is hidden. Painting walks the children in index
 * order.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

public abstract class OverlayBase extends Component {

	protected abstract void layoutContent();
	public abstract void setSize(int width, int height);	
	public abstract Component getContent();
	
	private boolean visible;	
	public static int ALIGN_START = 0;
	public static int ALIGN_MIDDLE = 1;
	public static int ALIGN_END = 2;
	protected ScreenCanvas owner;
	private int alignment = ALIGN_START;
	
	public OverlayBase(ScreenCanvas owner) {

		super(owner);
		this.owner = owner;
		// This runs inside the base constructor, before any subclass constructor body, so subclass
		// fields are not yet assigned when layoutContent runs.
		layoutContent();
		setVisible(true);
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (this.visible) {
			owner.enable();
		} else {
			owner.disable();
		}
	}
	
	public void paintContent(Graphics g) {
		
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			Component item = getChild(i);
			if (item != null) {
				item.paint(g);
			}
		}
	}
	
	public void measure(SizeHolder sh) {
		// The overlay measures as the whole view.
		sh.width = view.getWidth();
		sh.height = view.getHeight();
	}
}
