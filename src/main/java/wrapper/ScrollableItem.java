package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableItem extends Component{
  
  private ImageBox imageItem;
  private TitleLabel textItem;
  private ScrollIndicator scrollBar;
  
  private int offset;
  private int height;
  
  public ScrollableItem(ItemStyle context, Image image, String text) {
    super(context);
    
    this.imageItem = new ImageBox(context);
    this.imageItem.setImage(image);
    
    if(text != null) {
      this.textItem = new TitleLabel(context);
      this.textItem.setText(text);
      this.textItem.setAlignment(3);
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
    SizeHolder name = new SizeHolder();
    if (textItem != null) {
      textItem.measureSize(name);
      size.width = Math.max(size.width, name.width);
      size.height += name.height;
    }
  }

  protected Component getChildItem(int pos) {
    switch (pos) {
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

  public boolean handleKey(int type, int keyCode) {
    boolean handled = true;
    if (keyCode == Canvas.UP) {
      scrollTo(false);
      invalidate();
    } else if (keyCode == Canvas.DOWN) {
      scrollTo(true);
      invalidate();
    } else {
      handled = false;
    }
    return handled;
  }
  
  public void layout(int x, int y, int width, int height) {
    super.layout(x, y, width, height);

    this.height = 0;
    SizeHolder size = new SizeHolder();
    if (imageItem != null) {
      imageItem.measureSize(size);
      this.height += size.height;
      this.height += (height * 4) / 100;
    }
    
    if (textItem != null) {
      textItem.setWidth(width - 7);
      textItem.measureSize(size);
      this.height += size.height;
    }
    
    scrollBar = null;
    if (this.height > height) {
      scrollBar = new ScrollIndicator(screen);
      scrollBar.setBackgroundColor(15066597);
      scrollBar.setForegroundColor(9474192);
      scrollBar.layout(x + width - 7, y, 7, height);
      scrollBar.setScrollLength((height * 100) / this.height);
    }

    scrollTo(false);
  }

  private void scrollTo(boolean down) {
    Bounds bounds = getBounds();

    if (down) {
      if (offset + bounds.height >= this.height) {
        return;
      }
    }
    
    if (down) {
      offset += (this.screen.getHeight() * 10) / 100;
      if (offset > this.height - bounds.height) {
        offset = this.height - bounds.height;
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
        xpos += (width - size.width) / 2;
        }
      imageItem.layout(xpos, ypos, size.width, size.height);
      ypos = ypos + ((bounds.height * 4) / 100) + size.height;
    }

    if (textItem != null) {
      textItem.measureSize(size);
      textItem.layout(bounds.x, ypos, width, size.height);
    }
    
    if (scrollBar != null) {
      scrollBar.setScrollStart((offset * 100) / this.height);
    }
    
  }
  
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
