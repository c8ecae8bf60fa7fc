package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TitleLabel extends Label {

	protected String[] items;
	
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
		int y2 = y + 1;
		
		if ((align & Graphics.VCENTER) == Graphics.VCENTER || (align & Graphics.BASELINE) == Graphics.BASELINE) {
			y2 += Math.max(0, visibleCount - items.length) * lineHeight / 2;
		}
		if (items != null) {

			int end = Math.min(firstIndex + visibleCount, items.length);
	        for (int i = firstIndex; i < end; i++) {
	        	drawText(g, font, textColor, items[i], x + 1, y2, width - 2, lineHeight, align, view);
				y2 += lineHeight;
			}
		}
	}

	public void measureSize(SizeHolder sh) {
		sh.width = view.getWidth();
		adjustSize(sh);
		loadItems(sh.width);
		sh.height = font.getHeight() * items.length + 2;
		adjustSize(sh);
	}

	private void loadItems(int availableWidth) {

		items = TextWrapper.wrap(text, font, availableWidth);
	}

	public void layout(int x, int y, int width, int height) {
		super.layout(x, y, width, height);
		firstIndex = 0;
		visibleCount = this.height / font.getHeight();
		loadItems(width);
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

	public boolean handleDrag(ScreenAction ev) {

		if (ev.kind == 0) {
			resetDrag();
		} else if (ev.kind == 1) {
			resetDrag();
			
			int lineHeight = getFont().getHeight();
			if (ev.y - ev.lastY > lineHeight) {
				scroll(false);
				ev.lastY = ev.y;
			} else if (ev.lastY - ev.y > lineHeight) {
				scroll(true);
				ev.lastY = ev.y;
			}
		}
		return true;
	}

	protected void scroll(boolean down) {

		int step = Math.max(1, visibleCount - 1);
		if (visibleCount < items.length) {
			if (down) {
				if (items.length <= firstIndex + step + visibleCount) {
					firstIndex = items.length - visibleCount;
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
		items = TextWrapper.wrap(text, font, width);
	}
}
