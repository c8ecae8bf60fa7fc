/*
 * Shows text wrapped to the label width as lines and draws a window of visibleCount lines starting
 * at firstIndex. Up and down keys and drags move that window by a page. layout and setSourceText
 * wrap the text again, and measureSize gets the height from the number of wrapped lines.
 */
package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TitleLabel extends Label {

	protected String[] lines;
	
	protected boolean wrapLines;
	protected int visibleCount;
	protected int firstIndex;
	protected boolean repaintOnScroll;
	
	public TitleLabel(ScreenCanvas owner) {
		super(owner);
		wrapLines = true;
	}

	public void paintText(Graphics g) {
		int lineHeight = font.getHeight();
		int lineY = y + 1;
		
		if ((align & Graphics.VCENTER) == Graphics.VCENTER || (align & Graphics.BASELINE) == Graphics.BASELINE) {
			// Short text is centred vertically: with visibleCount 5, three lines and a line height
			// of 12, the first line drops by 2 * 12 / 2 = 12 pixels.
			lineY += Math.max(0, visibleCount - lines.length) * lineHeight / 2;
		}
		if (lines != null) {

			int end = Math.min(firstIndex + visibleCount, lines.length);
	        for (int i = firstIndex; i < end; i++) {
	        	drawText(g, font, textColor, lines[i], x + 1, lineY, width - 2, lineHeight, align, view);
				lineY += lineHeight;
			}
		}
	}

	public void measureSize(SizeHolder sh) {
		// The height depends on the wrap at the measured width, so wrapping happens between the
		// two adjustSize calls; the extra 2 pixels cover the 1-pixel inset that paintText uses at
		// the top and bottom.
		sh.width = view.getWidth();
		adjustSize(sh);
		wrapText(sh.width);
		sh.height = font.getHeight() * lines.length + 2;
		adjustSize(sh);
	}

	private void wrapText(int availableWidth) {

		lines = TextWrapper.wrap(text, font, availableWidth);
	}

	public void layout(int x, int y, int width, int height) {
		super.layout(x, y, width, height);
		firstIndex = 0;
		// Scrolling is reset to the top, and the number of whole lines that fit is taken from the
		// new height.
		visibleCount = this.height / font.getHeight();
		wrapText(width);
	}

	public boolean handleKey(int keyCode, int gameAction) {
		boolean handled = true;
		if (gameAction == Canvas.DOWN) {
			scroll(true);
		} else if (gameAction == Canvas.UP) {
			scroll(false);
		} else {
			handled = false;
		}
		return handled;
	}

	public boolean handleDrag(ScreenAction event) {

		if (event.kind == 0) {
			resetDrag();
		} else if (event.kind == 1) {
			resetDrag();
			
			int lineHeight = getFont().getHeight();
			// Dragging more than one line height downwards scrolls up, and the other way round;
			// lastY is only moved after a scroll, so smaller moves add up.
			if (event.y - event.lastY > lineHeight) {
				scroll(false);
				event.lastY = event.y;
			} else if (event.lastY - event.y > lineHeight) {
				scroll(true);
				event.lastY = event.y;
			}
		}
		return true;
	}

	protected void scroll(boolean down) {

		// A page keeps one line of overlap. With visibleCount 4 and 10 lines, paging down from 0
		// gives 3, then stops at 10 - 4 = 6, the last full page.
		int step = Math.max(1, visibleCount - 1);
		if (visibleCount < lines.length) {
			if (down) {
				if (lines.length <= firstIndex + step + visibleCount) {
					firstIndex = lines.length - visibleCount;
				} else {
					firstIndex += step;
				}
			} else {
				if (firstIndex - step < 0) {
					firstIndex = 0;
				} else {
					firstIndex -= step;
				}
			}
			refresh();
			
			if (repaintOnScroll) {
				view.requestRepaint();
			}
		} else {
			// If all lines already fit, the label is refreshed without scrolling.
			refresh();
		}
	}
	
	public void setRepaintOnScroll(boolean enable) {
		repaintOnScroll = enable;
	}
	
	public void setLabel(String label) {
		text = label;
	}
	
	public void setSourceText(String source) {
		text = source;
		lines = TextWrapper.wrap(text, font, width);
	}
}
