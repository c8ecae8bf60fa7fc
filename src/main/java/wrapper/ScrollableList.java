/*
 * Keeps an array of MenuItems, the index of the selected entry and a pixel scroll offset. Each
 * entry's height is worked out again from its rows at the given width and font on every use, never
 * cached. Layout and key moves call showSelection, so the selected entry stays inside the list's
 * height. A pointer press selects, a drag changes the scroll directly, and a release on the
 * pressed entry calls fire. Painting draws only the entries that overlap the list and adds a
 * scroll bar when the content is taller than the list.
 */
package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of MenuItems with one selected entry: UP/DOWN move the
 * selection (round if wrap-around is on), FIRE or a tap chooses it and
 * tells the observer the entry's id. Scrolls to keep the selection shown.
 */
public class ScrollableList extends Component {

    protected MenuItem[] items;
    protected int selected;
    protected Font font = Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_ITALIC, Font.SIZE_MEDIUM);

    private ListObserver observer;
    private boolean wrapAround;
    /**
     * A negative colour means no background fill; paintItem only fills when the value is 0 or
     * more, and borderColor works the same way.
     */
    private int backgroundColor = -1;
    private int textColor = ColorScheme.getTextColor();
    private int borderColor = -1;
    private int focusColor = 0x206fb8;
    private int selectionColor = 0x206fb8;

    /** pixels scrolled */
    private int scroll;
    /**
     * The entry under the last press, or -1 when the press missed every entry or after a release.
     */
    private int pressedIndex = -1;
    /**
     * Set once a drag has scrolled; it stops the following release from choosing an entry.
     */
    private boolean dragged;

    public ScrollableList(ScreenCanvas owner, MenuItem[] items,
            ListObserver observer) {
        super(owner);
        // A null array becomes an empty one, so the length checks below are enough.
        this.items = items == null ? new MenuItem[0] : items;
        this.observer = observer;
    }

    public void setWrapAround(boolean wrap) {
        wrapAround = wrap;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setFocusColor(int color) {
        focusColor = color;
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getItemCount() {
        return items.length;
    }

    public MenuItem getVisibleItem(int index) {
        return items[index];
    }

    /** The height of all entries at the screen's width (the popup works out its width). */
    public void measureContent(SizeHolder size) {
        size.height = 0;
        for (int i = 0; i < items.length; i++) {
            // Measured at the owner screen's width rather than the list's laid-out width.
            size.height += itemHeight(i, screen.getWidth());
        }
    }

    public void layout(int x, int y, int width, int height) {
        super.layout(x, y, width, height);
        // Scrolls again after every layout, so the selection stays visible in the new height.
        showSelection();
    }

    /** @return the height of entry i at a width */
    protected int itemHeight(int index, int width) {
        MenuItem item = items[index];
        // The font changes how rows wrap, so the style is set before the rows are counted.
        item.setStyle(font, textColor);
        int rows = item.getRowCount(width);
        int h = 0;
        for (int r = 0; r < rows; r++) {
            h += item.getRowHeight(r);
        }
        return h;
    }

    /**
     * Adds up the heights of all earlier entries, so each call walks the list from the start.
     */
    private int itemTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += itemHeight(i, width);
        }
        return top;
    }

    private int contentHeight() {
        return itemTop(items.length);
    }

    /** Scrolls so that the selected entry is shown. */
    private void showSelection() {
        // With no entries or no height there is nothing to show, so the scroll goes back to 0.
        if (items.length == 0 || height <= 0) {
            scroll = 0;
            return;
        }
        int top = itemTop(selected);
        int bottom = top + itemHeight(selected, width);
        // Example: height 100, scroll 0, selected entry from 120 to 150; 150 - 0 > 100, so scroll
        // becomes 50 and the entry ends at the list's bottom.
        if (bottom - scroll > height) {
            scroll = bottom - height;
        }
        if (top < scroll) {
            scroll = top;
        }
        clampScroll();
    }

    private void clampScroll() {
        // Keeps scroll in 0..contentHeight-height; when the content fits, that upper bound is
        // negative and max turns it into 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight() - height));
    }

    /** @return the entry at y, or -1 */
    private int indexAt(int py) {
        // The first entry starts scroll pixels above the list's top.
        int top = y - scroll;
        for (int i = 0; i < items.length; i++) {
            int h = itemHeight(i, width);
            if (py >= top && py < top + h) {
                return i;
            }
            top += h;
        }
        return -1;
    }

    public void paintItem(Graphics g) {
        Bounds clip = ClipHelper.saveClip(g);
        g.clipRect(x, y, width, height);
        if (backgroundColor >= 0) {
            fillBackground(g, backgroundColor, width, height, x, y);
        }
        int total = contentHeight();
        // While a scroll bar shows, entries are 4 pixels narrower so the 3-pixel bar stays clear.
        int textWidth = total > height ? width - 4 : width;
        int top = y - scroll;
        for (int i = 0; i < items.length; i++) {
            MenuItem item = items[i];
            int h = itemHeight(i, textWidth);
            // Skips entries wholly outside the list; the clip set above cuts off the ones that are
            // only partly visible.
            if (top + h > y && top < y + height) {
                int color = textColor;
                if (i == selected) {
                    // When the selection colour equals the background, the focus colour is used
                    // instead so the selected entry still stands out.
                    int fill = selectionColor == backgroundColor ? focusColor
                        : selectionColor;
                    fillBackground(g, fill, textWidth, h, x, top);
                    g.setColor(focusColor);
                    g.drawRect(x, top, textWidth - 1, h - 1);
                    color = contrast(fill);
                }
                item.setStyle(font, color);
                int rowTop = top;
                int rows = item.getRowCount(textWidth);
                for (int r = 0; r < rows; r++) {
                    int rowHeight = item.getRowHeight(r);
                    Bounds bounds = new Bounds(x, rowTop, textWidth, rowHeight);
                    item.paintItemAt(r, bounds, g, 2, rowTop + rowHeight / 2);
                    rowTop += rowHeight;
                }
                // Puts the normal colour back so later measuring sees the default style.
                item.setStyle(font, textColor);
            }
            top += h;
        }
        if (total > height) {
            // scroll bar
            g.setColor(0xc9c9c9);
            g.fillRect(x + width - 3, y, 3, height);
            g.setColor(focusColor);
            // Example: height 100, total 400, scroll 300 gives a thumb 25 pixels tall, 75 pixels
            // down the bar.
            g.fillRect(x + width - 3, y + scroll * height / total, 3,
                Math.max(3, height * height / total));
        }
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
        ClipHelper.restoreClip(g, clip);
    }

    /** @return a text colour readable on a background colour */
    private static int contrast(int background) {
        // Weighted sum with a maximum of 2550; for 0x206fb8 it is 32*3 + 111*6 + 184 = 946, below
        // 1280, so the text is white.
        int luma = ((background >> 16) & 0xff) * 3 + ((background >> 8) & 0xff) * 6
            + (background & 0xff);
        return luma > 1280 ? 0x050505 : 0xffffff;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (items.length == 0) {
            // Returns false on an empty list so the screen can use the key.
            return false;
        }
        if (gameAction == Canvas.UP) {
            if (selected > 0) {
                selected--;
            } else if (wrapAround) {
                selected = items.length - 1;
            }
        } else if (gameAction == Canvas.DOWN) {
            if (selected < items.length - 1) {
                selected++;
            } else if (wrapAround) {
                selected = 0;
            }
        } else if (gameAction == Canvas.FIRE) {
            // FIRE chooses without moving the selection, so no new scroll is needed.
            fire(items[selected].getId());
            return true;
        } else {
            // Any other key is left unused for the caller.
            return false;
        }
        showSelection();
        return true;
    }

    /** A press selects, a drag scrolls, a release where pressed chooses. */
    public boolean handleDrag(ScreenAction event) {
        if (event.type == 0) {
            dragged = false;
            pressedIndex = indexAt(event.y);
            if (pressedIndex >= 0) {
                selected = pressedIndex;
            }
        } else if (event.type == 1) {
            int delta = event.y - event.lastY;
            // Moves smaller than one font height are ignored, so a slightly shaky tap still counts
            // as a tap.
            if (delta > font.getHeight() || -delta > font.getHeight()) {
                dragged = true;
                // Dragging up gives a negative delta, which raises scroll and moves the content up
                // with the pointer.
                scroll -= delta;
                clampScroll();
                // Moving lastY here makes the next delta count from this point; ScreenCanvas
                // carries it over to the next event.
                event.lastY = event.y;
            }
        } else if (event.type == 2) {
            int index = indexAt(event.y);
            // Chooses only when nothing was scrolled and the release lies on the same entry as the
            // press.
            if (!dragged && index >= 0 && index == pressedIndex) {
                fire(items[index].getId());
            }
            pressedIndex = -1;
        }
        // Every pointer action is reported as used.
        return true;
    }

    /** Tells the observer that the entry with this id was chosen. */
    protected void fire(int id) {
        if (observer != null) {
            observer.onItemSelected(id);
        }
    }
}
