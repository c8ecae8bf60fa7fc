/*
 * Paints a framed light grey track filled in the bar's colour up to value; its preferred size is
 * the screen width by 10 pixels, hints overriding.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

/**
 * A framed track filled to the value.
 */
public class DefaultProgressBar extends ProgressBar {

    public DefaultProgressBar(ScreenCanvas screen) {
        super(screen);
    }

    public void measureSize(SizeHolder size) {
        size.width = screen.getWidth();
        size.height = 10;
        adjustSize(size);
    }

    public void paintItem(Graphics g) {
        fillBackground(g, 0xe5e5e5, width, height, x, y);
        // Inner width 100, value 30 and max 60 give 50 pixels; value is capped at max, and max 0
        // fills nothing.
        int filled = maxValue > 0 ? (width - 2) * Math.min(value, maxValue) / maxValue : 0;
        fillBackground(g, color, filled, height - 2, x + 1, y + 1);
        g.setColor(0x909090);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
