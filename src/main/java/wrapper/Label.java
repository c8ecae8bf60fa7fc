/*
 * A single-line text component that can fill a background colour and draw an ImageBox behind its
 * text. Its size comes from the font, or from the content image when one is set, and adjustSize
 * then finishes it. Painting draws the background, then the image, then the text inset by one
 * pixel on each side.
 */
package wrapper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label extends Component {

  protected String text;
  protected Font font;
  protected int align;
  protected int textColor;
  protected int backColor = -1;
  protected ImageBox contentItem = null;

  public Label(AppCanvas ctx) {
    super(ctx);
    init();
  }

  /**
   * init runs from the constructor, so an override here runs before the subclass's own field
   * initialisers.
   */
  protected void init() {
    setText("Label");
    setFont(FontProvider.getDefaultFont());
    setTextColor(ColorScheme.getTextColor());
    setAlignment(Graphics.TOP | Graphics.LEFT);
  }

  public void measureSize(SizeHolder size) {
    if (contentItem == null) {
      if (text != null) {
        size.width = font.stringWidth(text);
      } else {
        // With no text the label takes the full screen width.
        size.width = screen.getWidth();
      }
      // The extra 2 pixels match the one-pixel inset on each side in paintText.
      size.height = font.getHeight() + 2;
    } else {
      contentItem.measureSize(size);
    }
    adjustSize(size);
  }

  public void paintItem(Graphics g) {
    paintContent(g);
    paintText(g);
  }

  public boolean handleKey(int keyCode, int gameAction) {
    return false;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setFont(Font font) {
    this.font = font;
  }

  public Font getFont() {
    return font;
  }

  public void setTextColor(int color) {
    textColor = color;
  }

  public void paintContent(Graphics g) {
    // A negative colour, which is the default -1, means no fill.
    if (backColor >= 0) {
      fillBackground(g, backColor, itemWidth, itemHeight, itemX, itemY);
    }

    if (contentItem != null) {
      contentItem.layout(itemX, itemY, itemWidth, itemHeight);
      // The label's alignment is copied only when the image was not explicitly aligned, so it does
      // not override alignment set elsewhere.
      if (!contentItem.isAlignmentSet()) {
        contentItem.setAlignment(align);
      }
      contentItem.paintItem(g);
    }
  }

  public void paintText(Graphics g) {
    drawText(g, font, textColor, text,
        itemX + 1, itemY + 1, itemWidth - 2, itemHeight - 2, align, screen);
  }

  public void setAlignment(int align) {
    this.align = align;
  }

  public int getAlignment() {
    return align;
  }

  public void setBackColor(int color) {
    backColor = color;
  }

  public void setContentItem(ImageBox item) {
    contentItem = item;
  }
}
