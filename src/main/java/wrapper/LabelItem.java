package wrapper;

import javax.microedition.lcdui.Graphics;

public class LabelItem extends ItemMenu {

	public LabelItem(String style, int dl, int d2, int length,
			ItemOwner signals) {
		super(style, dl, d2, length, signals);

	}

	protected void drawLabel(String allow, int drawables, Bounds bounds,
			Graphics graphics, int offsetX, int centerY) {
		DrawState State = getDrawState(drawables);

		if (State.offset == -1) {
			State.offset = offsetX;
		}

		int leftWidth = bounds.x + getIconPadding();
		int rightWidth = 0;

		int iconHeight = getRowHeight(drawables);

		SizeHolder iconProxy;

			if (icon != null) {
				iconProxy = new SizeHolder();

			icon.measure(iconProxy);
				int space = 2;
				
				int iconWidth = iconProxy.width + space;

			if (drawables == 0) {
				if (State.alignRight) {
					icon.setBounds(bounds.x + bounds.width - iconWidth, bounds.y, iconWidth,
							iconHeight);
				} else {
					icon.setBounds(leftWidth, bounds.y, iconWidth,
							iconHeight);
				}
				
				icon.paint(graphics);
				
			}

			if (State.alignRight) {
				rightWidth += iconWidth;
			} else {
				leftWidth += iconWidth;
			}

	
		}

		// draw number
		int numberWidth = 0;
		
		{
			numberWidth = paintNumber(drawables, bounds, graphics,
					offsetX, centerY, leftWidth, rightWidth, iconHeight, State);
			leftWidth += numberWidth;

		}

		leftWidth += paintLeftItems(drawables, bounds, graphics, leftWidth,
				rightWidth, iconHeight);

		rightWidth += paintRightItems(drawables, bounds, graphics,
				leftWidth, rightWidth, iconHeight);

		Bounds oldClip = ClipHelper.saveClip(graphics);
		graphics.setClip(leftWidth, bounds.y, bounds.width - leftWidth
				+ bounds.x - rightWidth, iconHeight);

		
		TextRenderer.drawText(graphics, State.font,
				State.offset, allow, leftWidth, bounds.y, bounds.width
						+ bounds.x - leftWidth - rightWidth, iconHeight,
				State.color, null);

		ClipHelper.restoreClip(graphics, oldClip);

		bounds.height = iconHeight;
	}

	public void paintItem(int itemId, Bounds bounds, Graphics graphics,
			int offsetX, int centerY) {
		buildCaches(bounds.width, centerY);
		drawLabel(labels[itemId], itemId, bounds, graphics, offsetX, centerY);
		
	}
	public void paintItemAt(int itemId, Bounds bounds, Graphics graphics, int centerX, int offsetY) {
		if(hasFlag(128, 0))
		{
			if(cachedLabels != null && itemId >= 0 && itemId < cachedLabels.size())
			{
				applyCachedStyle(new DrawState(), itemId);
				drawLabel((String)cachedLabels.elementAt(itemId), itemId, bounds, graphics, centerX, offsetY);
			}
		}
		else
			paintItem(itemId, bounds, graphics, centerX, offsetY);
		
	}

	protected int getIconPadding() {
		return (style.getWidth() * 2) / 100;
	}
	
	protected int calcTextWidth(int i, int containerWidth) {
		int width = super.calcTextWidth(i, containerWidth);
		width -= getIconPadding();
		return width;
	}
	
	protected int getRowHeight(int i) {
		int h = super.getRowHeight(i);
		h = (h * 13) / 10;
		return h;
		
	}
}
