/*
 * Shows an image above optional centred text and scrolls vertically when their combined height
 * exceeds the bounds. layout computes the content height, creates a scroll indicator only on
 * overflow, then positions the children through scrollTo. Up and Down keys, and drags longer than
 * a text line, move the offset in steps of 10% of the screen height, clamped to the content, and
 * lay the children out again. layout must run before scrolling, because scrollTo depends on the
 * bounds and content height it sets.
 */
package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableItem extends Component{
  
  private ImageBox imageItem;
  private TitleLabel textItem;
  private ScrollIndicator scrollBar;
  
  /**
   * Pixels scrolled from the top; scrolling keeps it between 0 and contentHeight minus the visible
   * height.
   */
  private int offset;
  private int contentHeight;
  
  public ScrollableItem(ScreenCanvas context, Image image, String text) {
    super(context);
    
    this.imageItem = new ImageBox(context);
    this.imageItem.setImage(image);
    
    if(text != null) {
      this.textItem = new TitleLabel(context);
      this.textItem.setText(text);
      this.textItem.setAlignment(Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public void setFont(Font font) {
    if(textItem!= null) {
      textItem.setFont(font);
    }
  }
  
  public void setTextColor(int color) {
    if(textItem!= null) {
      textItem.setTextColor(color);
    }
  }
  
  public void measureSize(SizeHolder size) {
    imageItem.measureSize(size);
    SizeHolder textSize = new SizeHolder();
    if (textItem != null) {
      textItem.measureSize(textSize);
      // The preferred size stacks the text under the image. It leaves out the 4% gap that layout
      // adds.
      size.width = Math.max(size.width, textSize.width);
      size.height += textSize.height;
    }
  }

  protected Component getChildItem(int index) {
    switch (index) {
      case 0:
        return imageItem;
      case 1:
        return textItem;
      case 2:
        return scrollBar;
      default:
        return null;
    }
  }

  protected int getChildCount() {
    return 3;
  }

  public void paintItem(Graphics g) {
    imageItem.paintItem(g);
    if (textItem != null) {
      textItem.paintItem(g);
    }
    if (scrollBar != null) {
      scrollBar.paintItem(g);
    }
  }

  public boolean handleKey(int keyCode, int gameAction) {
    boolean handled = true;
    if (gameAction == Canvas.UP) {
      scrollTo(false);
      invalidate();
    } else if (gameAction == Canvas.DOWN) {
      scrollTo(true);
      invalidate();
    } else {
      handled = false;
    }
    return handled;
  }
  
  public void layout(int x, int y, int width, int height) {
    super.layout(x, y, width, height);

    this.contentHeight = 0;
    SizeHolder size = new SizeHolder();
    if (imageItem != null) {
      imageItem.measureSize(size);
      this.contentHeight += size.height;
      // The gap between image and text is 4% of the height, so 8 pixels for a height of 200.
      this.contentHeight += (height * 4) / 100;
    }
    
    if (textItem != null) {
      // The text width leaves a 7-pixel column for the scroll bar.
      textItem.setWidth(width - 7);
      textItem.measureSize(size);
      this.contentHeight += size.height;
    }
    
    scrollBar = null;
    // The scroll bar appears only on overflow. Its length is a percentage: height 200 with content
    // 400 gives 50.
    if (this.contentHeight > height) {
      scrollBar = new ScrollIndicator(screen);
      scrollBar.setBackgroundColor(15066597);
      scrollBar.setForegroundColor(9474192);
      scrollBar.layout(x + width - 7, y, 7, height);
      scrollBar.setScrollLength((height * 100) / this.contentHeight);
    }

    // This call lays out the children. As an upward step it also lowers the offset by one step,
    // clamped at 0.
    scrollTo(false);
  }

  private void scrollTo(boolean down) {
    Bounds bounds = getBounds();

    if (down) {
      // A downward step is ignored once the bottom is already visible.
      if (offset + bounds.height >= this.contentHeight) {
        return;
      }
    }
    
    if (down) {
      // A screen height of 320 gives a step of 32. The clamp stops the last line at the bottom
      // edge.
      offset += (this.screen.getHeight() * 10) / 100;
      if (offset > this.contentHeight - bounds.height) {
        offset = this.contentHeight - bounds.height;
      }
    } else {
      offset -= (this.screen.getHeight() * 10) / 100;
      if (offset < 0) {
        offset = 0;
      }
    }
    
    int width = bounds.width - 7;
    SizeHolder size = new SizeHolder();
    int ypos = bounds.y - offset;
    if (imageItem != null) {
      imageItem.measureSize(size);
      int xpos = bounds.x;
      if (width > size.width) {
        // The image is centred in the width that excludes the scroll-bar column.
        xpos += (width - size.width) / 2;
        }
      imageItem.layout(xpos, ypos, size.width, size.height);
      // The text starts below the image plus the same 4% gap used in layout.
      ypos = ypos + ((bounds.height * 4) / 100) + size.height;
    }

    if (textItem != null) {
      textItem.measureSize(size);
      textItem.layout(bounds.x, ypos, width, size.height);
    }
    
    if (scrollBar != null) {
      // The start is a percentage: an offset of 100 in a content height of 400 gives 25.
      scrollBar.setScrollStart((offset * 100) / this.contentHeight);
    }
    
  }
  
  /**
   * A press (type 0) takes focus. A move (type 1) of more than one text line triggers one step,
   * and dragging down scrolls up. Resetting lastY means the next step needs another full line of
   * movement. Without text nothing happens, yet the drag is always reported as consumed.
   */
  public boolean handleDrag(ScreenAction event) {
    if(textItem != null) {
      safeguard: {
        if(event.type == 0) {
          requestFocus();
          break safeguard;
        }
        if(event.type == 1) {
          int textHeight = textItem.getFont().getHeight();
          if(event.y - event.lastY > textHeight) {
            handleKey(0, Canvas.UP);
            event.lastY = event.y;
            break safeguard;
          }
          if(event.lastY - event.y > textHeight) {
            handleKey(0, Canvas.DOWN);
            event.lastY = event.y;
            break safeguard;
          }
        }
      }
    }
    return true;
  }
  
}
