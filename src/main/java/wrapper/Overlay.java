/*
 * Adapts OverlayBase to a popup that paints and hit-tests through its children. Subclasses expose
 * those children through getSectionCount and getChild, and drawing goes through paintContent.
 */
package wrapper;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn over a screen (a popup): OverlayBase under the names
 * PopupMenu uses. Pointer actions go to the child under the pointer.
 */
public abstract class Overlay extends OverlayBase {

    public Overlay(ScreenCanvas owner) {
        super(owner);
    }

    public abstract Component getAttachedComponent();

    public Component getContent() {
        return getAttachedComponent();
    }

    /**
     * There are no children by default, so contains stays false and handleDrag does nothing until
     * a subclass overrides this.
     */
    protected int getSectionCount() {
        return 0;
    }

    protected int getItemCount() {
        return getSectionCount();
    }

    public void draw(Graphics g) {
        paintContent(g);
    }

    public void paintItem(Graphics g) {
        draw(g);
    }

    public boolean contains(int px, int py) {
        for (int i = 0; i < getItemCount(); i++) {
            Component child = getChild(i);
            if (child != null && child.contains(px, py)) {
                return true;
            }
        }
        return false;
    }

    public boolean handleDrag(ScreenAction event) {
        boolean handled = false;
        // A press (type 0) reaches only the children under the pointer, while drags and releases
        // reach every child, so a child that took the press still gets the release. The |= offers
        // the event to all children even after one has handled it.
        for (int i = 0; i < getItemCount(); i++) {
            Component child = getChild(i);
            if (child != null && (event.type != 0 || child.contains(event.x, event.y))) {
                handled |= child.handleDrag(event);
            }
        }
        return handled;
    }
}
