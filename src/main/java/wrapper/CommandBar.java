package wrapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar: the left label on the left half, the right label on
 * the right half. The soft keys (-6 left, -7 right), the select key (the
 * left command) and taps on either half trigger the commands of the
 * CommandActions given as look and feel.
 */
public class CommandBar extends MenuLayout {

    protected Label leftLabel;
    protected Label rightLabel;
    protected LookAndFeel lookAndFeel;

    public CommandBar(AppCanvas host, LookAndFeel lookAndFeel) {
        super(host);
        this.lookAndFeel = lookAndFeel;
        leftLabel = new Label(host);
        leftLabel.setText(null);
        rightLabel = new Label(host);
        rightLabel.setText(null);
    }

    public void setFont(Font font) {
        super.setFont(font);
        leftLabel.setFont(font);
        rightLabel.setFont(font);
    }

    public void setText(int slot, String text) {
        setSlotText(slot, text);
    }

    /** @param slot 0 = left, 2 = right */
    public void setSlotText(int slot, String text) {
        if (slot == 0) {
            leftLabel.setText(text);
        } else if (slot == 2) {
            rightLabel.setText(text);
        }
    }

    public void layout(int x, int y, int width, int height) {
        super.layout(x, y, width, height);
        leftLabel.layout(x, y, width / 2, height);
        rightLabel.layout(x + width / 2, y, width - width / 2, height);
    }

    public void paintItem(Graphics g) {
        fillBackground(g, backgroundColor, width, height, x, y);
        if (background != null) {
            background.layout(x, y, width, height);
            background.paintItem(g);
        }
        // each label keeps to its half
        Bounds clip = ClipHelper.saveClip(g);
        g.clipRect(x, y, width / 2, height);
        leftLabel.paintItem(g);
        ClipHelper.restoreClip(g, clip);
        g.clipRect(x + width / 2, y, width - width / 2, height);
        rightLabel.paintItem(g);
        ClipHelper.restoreClip(g, clip);
    }

    private CommandActions actions() {
        return lookAndFeel instanceof CommandActions
            ? (CommandActions) lookAndFeel : null;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        CommandActions actions = actions();
        if (actions == null) {
            return false;
        }
        if (keyCode == -6) {
            actions.triggerLeft();
            return true;
        }
        if (keyCode == -7) {
            actions.triggerRight();
            return true;
        }
        if ((keyCode == -5 || gameAction == Canvas.FIRE)
                && leftLabel.getText() != null) {
            actions.triggerLeft();
            return true;
        }
        return false;
    }

    /** A tap on the left half triggers left, on the right half right. */
    public boolean handleDrag(ScreenAction event) {
        CommandActions actions = actions();
        if (event.type == 2 && actions != null && contains(event.x, event.y)) {
            if (event.x < x + width / 2) {
                actions.triggerLeft();
            } else {
                actions.triggerRight();
            }
        }
        return true;
    }
}
