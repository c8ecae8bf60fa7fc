package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Special screen containing a particular menu, with specific command actions.
 */
public abstract class BaseMenuScreen extends ScreenCanvas implements
    CommandActions, SoftKeyPage, Listener {
    
    // the menu bar
    protected MenuLayout menu = new DefaultMenuLayout(this, this);

    // bar background
    protected ImageBox barBackground;

    /** Popup listing the commands of a softkey. */
    protected PopupMenu popup;
    /** Whether the popup is open. */
    protected boolean popupOpen;

    /** The command handler. */
    protected CommandHandler handler;

    /** Labels and codes of the left and right softkey commands. */
    private String[] leftLabels;
    private short[] leftCodes;
    private String[] rightLabels;
    private short[] rightCodes;
    
    /** Creates a BaseMenuScreen. */
    public BaseMenuScreen(ScreenController controller) {
        super(controller);

        // setup menu
        menu.setColors(0x050505);
        menu.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
            Font.SIZE_MEDIUM));
        buildBarBackground();

        // always full-screen
        setFullScreenMode(true);
    }
    
    // hooks from ScreenCanvas
    
    protected void onResize(int width, int height) {
        // check if background is to be rebuilt
        Bounds barBounds = menu.getBounds();
        if (barBounds.width != width) {
            buildBarBackground();
        }
    }
    
    /** Builds the bar background for the current width and sets it on the menu. */
    protected void buildBarBackground() {
        barBackground = new ImageBox(this);
        barBackground.setImage(ImageUtil.createBarBackground(getWidth()));
        menu.setBackground(barBackground);
    }

    public Component getMenu() {
        return menu;
    }
    
    public void setLeftCommand(String text, short command) {
        setLeftCommands(" " + text, new String[] { text }, new short[]{ command });
    }
    
    public void setLeftCommands(String barText, String[] items, short[] codes) {
        menu.setText(0, barText);
        leftCodes = codes;
        leftLabels = items;
        if (items.length > 1) {
            buildPopup(items, codes, Graphics.LEFT);
        }
    }
    
    public void setPrimaryCommand(String text, short command) {
        setLeftCommand(text, command);
    }

    public void setSecondaryCommand(String text, short command) {
        setRightCommand(text, command);
    }

    public void setRightCommand(String text, short command) {
        setRightCommands(text + " ", new String[] { text }, new short[]{ command });
    }
    
    public void setRightCommands(String barText, String[] items, short[] codes) {
        menu.setText(2, barText);
        rightCodes = codes;
        rightLabels = items;
        if (items.length > 1) {
            buildPopup(items, codes, Graphics.RIGHT);
        }
    }
    
    public void triggerLeft() {
        if (leftLabels != null) {
            // trigger immediately if only one
            if (leftLabels.length == 1) {
                sendCommand(leftCodes[0]);
            } else {
                // there are two or more, so open/close popup
                popupOpen = !popupOpen;
                if (popupOpen) buildPopup(leftLabels, leftCodes, Graphics.LEFT);
                repaint();
            }
        }
    }
    
    public void triggerRight() {
        if (rightLabels != null) {
            // trigger immediately if only one
            if (rightLabels.length == 1) {
                sendCommand(rightCodes[0]);
            } else {
                // there are two or more, so open/close popup
                popupOpen = !popupOpen;
                if (popupOpen) buildPopup(rightLabels, rightCodes, Graphics.RIGHT);
                repaint();
            }
        }
    }

    public void performLeft() {
        triggerLeft();
    }
    
    public void dispatchCommand(int value) {
        // close popup first
        popupOpen = false;
        repaint();
        // delegate value
        sendCommand((short)value);
    }
    
    /**
     * Send a command to the command handler.
     * @param command command to send
     */
    protected void sendCommand(short command) {
        handler.handle(new AppEvent(command));
    }
    
    /**
     * Set the command handler.
     */
    public void setCommandHandler(CommandHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Rebuilds the popup.
     * @param options array of labels to set for each option
     * @param codes command codes for each option
     * @param alignment whether the popup is to be aligned right toward the left
     * menu or the right menu; one of {@link Graphics#LEFT} or
     * {@link Graphics#RIGHT}
     */
    private void buildPopup(String[] options, short[] codes,
            int alignment) {
        // create a list of menu items of the popup size
        MenuItem[] popupItems = new MenuItem[options.length];
        for (int i = 0; i < options.length; ++i) {
            popupItems[i] = new MenuItem(options[i], codes[i]);
        }
        
        // create and position popup
        try {
            // create it
            popup = new PopupMenu(this, popupItems, this);
            
            // align properly
            popup.setAlignment(alignment);
        } catch (RuntimeException ex) {
        	// ignored
        }
    }

    protected Component getChild(int index) {
        switch (index) {
            case 0:
                return menu;
            case 1:
                return popupOpen ? popup : null;
            default:
                return null;
        }
    }

    protected int getItemCount() {
        return 2;
    }
    
    public boolean handleKey(int keyCode, int gameAction) {
        // handle popup if open
        boolean handled = false;
        if (popup != null && popupOpen && popup.handleKey(keyCode, gameAction)) {
            repaint();
            handled = true;
        }

        // try to handle by the menu
        if (!handled) {
            handled = menu.handleKey(keyCode, gameAction);
        }

        return handled;
    }
}
