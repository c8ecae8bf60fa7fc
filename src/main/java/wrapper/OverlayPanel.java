/*
 * A CommandBar that, once given an overlay image, paints and sizes itself as that image across the
 * full screen width instead of as the normal bar. Soft-key texts are vertically centred, with the
 * left slot flushed left and the right slot flushed right.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

public class OverlayPanel extends CommandBar {

  protected ImageBox overlayItem;

  public OverlayPanel(AppCanvas host, LookAndFeel lookAndFeel) {
    super(host, lookAndFeel);
  }

  public void paint(Graphics g) {
    if (overlayItem != null) {
      overlayItem.layout(itemX, itemY, itemWidth, itemHeight);
      overlayItem.paintItem(g);
    } else {
      super.paint(g);
    }
  }

  public void setOverlayItem(ImageBox overlayItem) {
    this.overlayItem = overlayItem;
  }

  public void setSlotText(int slot, String text) {
    super.setSlotText(slot, text);
    // Slot 0 is the left label and slot 2 the right one. Any other slot keeps the parent's
    // alignment.
    if (slot == 0) {
      leftLabel.setAlignment(Graphics.VCENTER | Graphics.LEFT);
    } else if (slot == 2) {
      rightLabel.setAlignment(Graphics.VCENTER | Graphics.RIGHT);
    }
  }

  public void measureSize(SizeHolder size) {
    if (overlayItem == null) {
      super.measureSize(size);
    } else {
      size.width = screen.getWidth();
      // Width is always the full screen, and height is the overlay image's measured height.
      size.height = overlayItem.getMeasuredHeight();
    }
  }
}
