/*
 * Paints one row of a menu item from left to right: an optional icon, a number, side items at the
 * left and right, and then the row's text clipped to the space that remains between them. The left
 * and right variables in drawLabel count pixels used from each edge as the parts are painted, and
 * the text gets whatever is left. paintItem rebuilds the caches for the given width before
 * drawing. paintItemAt instead draws from cachedLabels when flag 128 is set. Rows are 30% taller
 * than the superclass's rows, and text widths lose the icon padding.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

public class LabelItem extends IconMenuItem {

	public LabelItem(String text, int id, int flags, int columns,
			ItemOwner owner) {
		super(text, id, flags, columns, owner);

	}

	protected void drawLabel(String text, int row, Bounds bounds,
			Graphics graphics, int offsetX, int centerY) {
		DrawState state = getDrawState(row);

		// A stored offset of -1 means none is set yet, so the first paint of this row records
		// offsetX and any later stored value is kept.
		if (state.offset == -1) {
			state.offset = offsetX;
		}

		// left starts after the icon padding and grows by each part's width; right counts the
		// pixels reserved at the right edge.
		int left = bounds.x + getIconPadding();
		int right = 0;

		int rowHeight = getRowHeight(row);

		SizeHolder iconSize;

			if (icon != null) {
				iconSize = new SizeHolder();

			icon.measure(iconSize);
				int space = 2;
				
				// The icon reserves its measured width plus a 2-pixel gap before the text.
				int iconWidth = iconSize.width + space;

			// The icon is painted on row 0 only, but its width is reserved on every row so the
			// text of later rows lines up with the first.
			if (row == 0) {
				if (state.alignRight) {
					icon.setBounds(bounds.x + bounds.width - iconWidth, bounds.y, iconWidth,
							rowHeight);
				} else {
					icon.setBounds(left, bounds.y, iconWidth,
							rowHeight);
				}
				
				icon.paint(graphics);
				
			}

			if (state.alignRight) {
				right += iconWidth;
			} else {
				left += iconWidth;
			}

	
		}

		// draw number
		int numberWidth = 0;
		
		{
			// paintNumber returns the width it used, which moves the text start further right.
			numberWidth = paintNumber(row, bounds, graphics,
					offsetX, centerY, left, right, rowHeight, state);
			left += numberWidth;

		}

		left += paintLeftItems(row, bounds, graphics, left,
				right, rowHeight);

		// The right items get the left position as it is after the left items, so they can see how
		// much room is left.
		right += paintRightItems(row, bounds, graphics,
				left, right, rowHeight);

		Bounds oldClip = ClipHelper.saveClip(graphics);
		// The clip width is the row width minus both margins. For example, with x 0, width 200,
		// left 30 and right 20, the text may use 150 pixels.
		graphics.setClip(left, bounds.y, bounds.width - left
				+ bounds.x - right, rowHeight);

		
		TextRenderer.drawText(graphics, state.font,
				state.offset, text, left, bounds.y, bounds.width
						+ bounds.x - left - right, rowHeight,
				state.color, null);

		// Restoring the saved clip keeps later painting outside this text column from being cut
		// off.
		ClipHelper.restoreClip(graphics, oldClip);

		// The caller reads back the height actually used for this row.
		bounds.height = rowHeight;
	}

	public void paintItem(int row, Bounds bounds, Graphics graphics,
			int offsetX, int centerY) {
		buildCaches(bounds.width, centerY);
		drawLabel(labels[row], row, bounds, graphics, offsetX, centerY);
		
	}
	public void paintItemAt(int row, Bounds bounds, Graphics graphics, int offsetX, int centerY) {
		if(hasFlag(128, 0))
		{
			// Rows outside the cached list draw nothing.
			if(cachedLabels != null && row >= 0 && row < cachedLabels.size())
			{
				applyCachedStyle(new DrawState(), row);
				drawLabel((String)cachedLabels.elementAt(row), row, bounds, graphics, offsetX, centerY);
			}
		}
		else
			paintItem(row, bounds, graphics, offsetX, centerY);
		
	}

	protected int getIconPadding() {
		// Padding is 2% of the owner's width; for example, a width of 240 gives 4 pixels.
		return (owner.getWidth() * 2) / 100;
	}
	
	protected int calcTextWidth(int row, int containerWidth) {
		int width = super.calcTextWidth(row, containerWidth);
		// Text loses the same padding that drawLabel adds before the icon.
		width -= getIconPadding();
		return width;
	}
	
	protected int getRowHeight(int row) {
		int height = super.getRowHeight(row);
		// Integer scaling by 13/10, so a height of 20 becomes 26.
		height = (height * 13) / 10;
		return height;
		
	}
}
