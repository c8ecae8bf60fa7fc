/*
 * Shows a captioned image above a scrolling list, with the soft-key bar along the bottom. Entries
 * are collected by addItem and turned into the list only when build runs, and build then lays the
 * page out through onResize. Choosing a list entry reaches dispatchAction. sendCommand then
 * replaces command 10000 with the id of the selected entry before passing it on.
 */
package wrapper;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image with a caption above a list of entries. Command 10000 stands
 * for the entry selected in the list.
 */
public class MenuScreen extends BaseMenuScreen implements ActionTarget {

    /**
     * Holds the MenuItem objects until build copies them into an array, so items added after build
     * never reach the list.
     */
    private Vector entries = new Vector();
    private ImageCaption caption;
    private ListMenu list;
    private int backgroundColor = 0xffffff;

    public MenuScreen(ScreenController controller) {
        super(controller);
    }

    public void addItem(String label, short code) {
        entries.addElement(new MenuItem(label, code));
    }

    /**
     * Builds the page from the entries added so far.
     * @param imagePath the image resource
     * @param backgroundColor the page colour
     * @param captionColor the caption colour
     * @param captionText the caption, or null
     * @param textColor the colour of the entries
     */
    public void build(String imagePath, int backgroundColor, int captionColor,
            String captionText, int textColor) {
        this.backgroundColor = backgroundColor;
        Image image = null;
        try {
            // A missing or unreadable image leaves image null, and the caption is still built,
            // showing its text only.
            image = ImageUtil.loadImage(imagePath);
        } catch (IOException e) {
            image = null;
        }
        caption = new ImageCaption(this, image, captionText);
        caption.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM));
        caption.setColor(captionColor);

        MenuItem[] items = new MenuItem[entries.size()];
        entries.copyInto(items);
        list = new ListMenu(this, items, this);
        list.setWrapping(true);
        list.setBackgroundColor(backgroundColor);
        list.setTextColor(textColor);
        list.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM));
        // The screen may have been sized before the caption and list existed, so they are laid out
        // here at the current size.
        onResize(getWidth(), getHeight());
    }

    public void dispatchAction(int action) {
        sendCommand((short) action);
    }

    protected void sendCommand(short command) {
        // Only 10000 is remapped, and only once the list exists and holds entries; any other
        // command passes unchanged.
        if (command == 10000 && list != null && list.getItemCount() > 0) {
            command = list.getItem(list.getSelectedIndex()).getId();
        }
        super.sendCommand(command);
    }

    public void drawContent(Graphics g) {
        Component.fillBackground(g, backgroundColor, getWidth(), getHeight(), 0, 0);
    }

    protected void onResize(int width, int height) {
        super.onResize(width, height);
        int barHeight = GraphicsUtil.getLineHeight();
        menu.setBounds(0, height - barHeight, width, barHeight);
        if (popup != null) {
            popup.setSize(width, height);
        }
        // Before build there is no caption or list, so only the bar and the popup are placed.
        if (caption == null) {
            return;
        }
        SizeHolder size = new SizeHolder();
        caption.measureSize(size);
        // The caption gets its measured height plus 4, but never more than half the space above
        // the bar. Example: height 320, bar 20 and caption 40 give min(44, 150) = 44, so the
        // caption sits at y 2 and the list at y 46 with height 254.
        int captionHeight = Math.min(size.height + 4, (height - barHeight) / 2);
        caption.setBounds(0, 2, width, captionHeight);
        list.layout(0, captionHeight + 2, width, height - barHeight - captionHeight - 2);
    }

    protected Component getChild(int index) {
        switch (index) {
            case 0:
                return caption;
            case 1:
                return list;
            default:
                // Children 0 and 1 are this page's own, and the base class's children follow,
                // shifted by two.
                return super.getChild(index - 2);
        }
    }

    protected int getItemCount() {
        return super.getItemCount() + 2;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // The list sees a key only when the base screen did not consume it.
        return super.handleKey(keyCode, gameAction)
            || (list != null && list.handleKey(keyCode, gameAction));
    }
}
