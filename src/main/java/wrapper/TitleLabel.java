package wrapper;

import javax.microedition.lcdui.Graphics;

public class TitleLabel extends Label {

	protected String[] items;
	
	protected boolean wrapLines;
	protected int visibleCount;
	protected int firstIndex;
	protected boolean wrapEnabled;
	
	public TitleLabel(ItemStyle owner) {
		super(owner);
		wrapLines = true;
		setSelectedIndex(-1);
	}

	public void paintLines(Graphics g) {
		int lineHeight = font.getHeight();
		int y2 = y + 1;
		
		if ((flags & 2) == 2 || (flags & 64) == 64) {
			y2 += Math.max(0, visibleCount - items.length) * lineHeight / 2;
		}
		if (items != null) {

			int end = Math.min(firstIndex + visibleCount, items.length);
	        for (int i = firstIndex; i < end; i++) {
	        	drawText(g, font, textColor, items[i], x + 1, y2, width - 2, lineHeight, flags, view);
				y2 += lineHeight;
			}
		}
	}

	public void measure(SizeHolder sh) {
		sh.width = view.getWidth();
		measureBase(sh);
		loadItems(sh.width);
		sh.height = font.getHeight() * items.length + 2;
		measureBase(sh);
	}

	private void loadItems(int availableWidth) {

		items = TextWrapper.wrap(sourceText, font, availableWidth);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		firstIndex = 0;
		visibleCount = this.height / font.getHeight();
		loadItems(width);
	}

	public boolean handleKey(int type, int keyCode) {
		boolean handled = true;
		if (keyCode == 6) {
			scroll(true);
		} else if (keyCode == 1) {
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
			
			if (wrapEnabled) {
				view.requestRepaint();
			}
		} else {
			refresh();
		}
	}
	
	public void setWrapEnabled(boolean enable) {
		wrapEnabled = enable;
	}
	
	public void setLabel(String label) {
		sourceText = label;
	}
	
	public void setSourceText(String source) {
		sourceText = source;
		items = TextWrapper.wrap(sourceText, font, width);
	}
}
