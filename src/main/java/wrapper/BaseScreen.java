/*
 * Combines a logo image, a footer image and an optional list menu with the titled parent screen,
 * and places them just above the soft-key menu. addCommand gathers entries in a Vector. initMenu
 * turns that Vector into a ListMenu and then drops it, so every addCommand call must come before
 * initMenu. A key press goes to the parent screen first and to the menu only if the parent leaves
 * it unhandled. The menu's actions return through dispatchAction to sendCommand, which maps the
 * value 10000 to the id of the selected entry.
 */
package wrapper;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/***
 * A screen with a logo image, a footer image and an optional menu. The
 * footer image depends on the display width.
 */
public class BaseScreen extends TitledScreen implements SoftKeyPage, ActionTarget {

  protected ListMenu entryMenu;
  protected Vector commands = new Vector();
  protected ImageBox logoItem;
  protected ImageBox footerItem;
  /**
   * The spacing unit is one percent of the width plus one, so a width of 240 gives 3. The same
   * value serves as the logo's right gap.
   */
  protected int unitSize = getWidth() / 100 + 1;
  protected int gapSize = unitSize;

  /***
   * Creates the screen and its logo and footer images.
   */
  public BaseScreen(ScreenController controller, String title, String detail, String[] resources) {
    super(controller, title, detail, resources);

    logoItem = new ImageBox(this);
    try {
      // Slot 4 of resources must hold the logo path. A failed load becomes an
      // IllegalStateException, so the screen cannot be built without its logo.
      logoItem.setImage(ImageUtil.loadImage(resources[4]));
    } catch (IOException exc) {
      throw new IllegalStateException(exc.getMessage());
    }

    footerItem = new ImageBox(this);
    // The footer is as tall as the logo plus 9 plus unitSize, so it extends behind the logo. A
    // 40-pixel logo on a 240-wide screen gives 40 + 9 + 3 = 52.
    footerItem.setImage(ImageUtil.createBackground(
      getWidth(), logoItem.getMeasuredHeight() + 9 + unitSize));
  }

  public void dispatchAction(int action) {
    sendCommand((short) action);
  }

  /**
   * Indices 0 to 2 are this screen's own items, and higher indices shift down by 3 into the
   * parent's children. This has to match the 3 added in getItemCount. Index 2 returns null until
   * initMenu has built the menu.
   */
  protected Component getChild(int index) {
    switch (index) {
      case 0:
        return footerItem;
      case 1:
        return logoItem;
      case 2:
        return entryMenu;
      default:
        return super.getChild(index - 3);
    }
  }

  protected int getItemCount() {
    return super.getItemCount() + 3;
  }

  protected void onResize(int w, int h) {
    super.onResize(w, h);

    // Layout is skipped while logoItem is still unset.
    if (logoItem != null) {
      SizeHolder size = new SizeHolder();
      logoItem.measureSize(size);
      // The logo is right-aligned, inset by gapSize and 3% of the width. A width of 240 with a
      // 60-pixel logo gives 240 - 60 - 3 - 7 = 170.
      int x = getWidth() - size.width - gapSize
        - (getWidth() * 3) / 100;

      // The logo sits unitSize above the top of the soft-key menu, and the footer's bottom edge
      // meets that top.
      int y = getMenu().getY() - size.height - unitSize;
      logoItem.layout(x, y, size.width, size.height);
      footerItem.layout(0, getMenu().getY() - footerItem.getMeasuredHeight(), w, footerItem.getMeasuredHeight());
    }

    if (entryMenu != null) {
      // The menu width is reduced by 3% of the screen, and its height leaves out the footer so
      // entries never run under it.
      entryMenu.layout(contentOffset, usedHeight,
          contentWidth - (getWidth() * 3) / 100, availableHeight - footerItem.getMeasuredHeight());
    }
  }

  public void initMenu() {
    if (!commands.isEmpty()) {
      MenuItem[] cmds = new MenuItem[commands.size()];
      commands.copyInto(cmds);
      // Once the Vector is dropped, addCommand keeps nothing more.
      commands = null;
      entryMenu = new ListMenu(this, cmds, this);
      entryMenu.setWrapping(true);
      entryMenu.setBackgroundColor(328965);
      entryMenu.setBorderColor(-1);
      entryMenu.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      entryMenu.setSelectionColor(328965);
    }

    // Layout runs even when no entries were added and no menu exists.
    onResize(getWidth(), getHeight());
  }

  public boolean handleKeyPress(int keyCode, int gameAction) {
    boolean handled = false;
    final boolean isSelectKey
      = keyCode == -5;

    // The select key reaches the screen only while it is enabled
    if (selectKeyEnabled || !isSelectKey) {
      handled = super.handleKeyPress(keyCode, gameAction);
    }
    // The menu sees the key only when the parent left it unhandled. A repaint follows so the new
    // selection is shown.
    if (!handled && entryMenu != null && entryMenu.handleKey(keyCode, gameAction)) {
      handled = true;
      repaint();
    }
    return handled;
  }

  protected synchronized void onEvent(ScreenAction event) {
    super.onEvent(event);
    if (event.type == 2) {
      repaint();
    }
  }

  public void addCommand(String text, short id) {
    // The item is always built but is kept only while the command Vector still exists, that is
    // before initMenu.
    LabelItem item
      = new LabelItem(text, id, 128, 1, this);
    if (commands != null) {
      commands.addElement(item);
    }
  }

  protected void sendCommand(short id) {
    short command = id;
    // 10000 stands for the entry currently selected in the menu
    if (id == 10000) {
      // Mapping 10000 needs the menu to exist.
      command = (short) entryMenu.getItem(entryMenu.getSelectedIndex()).getId();
    }
    super.sendCommand(command);
  }
}
