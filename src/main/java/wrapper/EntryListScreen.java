/*
 * A BaseScreen whose entries carry an icon. Before each command it passes the menu's selected
 * index to the UiStateController host, and it sets the menu text colour once the menu is built.
 */
package wrapper;

public class EntryListScreen extends BaseScreen {

  private UiStateController host;

  public EntryListScreen(
      UiStateController host,
      ScreenController controller,
      String title,
      String detail,
      String[] resources) {
    super(controller, title, detail, resources);
    this.host = host;
  }

  public void addOption(String text, String iconPath, int id) {
    LabeledItem item
      = new LabeledItem(text, iconPath,
        id, 128, 1, this);
    if (commands != null) {
      commands.addElement(item);
    }
  }

  protected void sendCommand(short id) {
    // The index is recorded before the parent turns 10000 into an entry id. The menu must already
    // exist at this point.
    host.setSelectedIndex(entryMenu.getSelectedIndex());
    super.sendCommand(id);
  }

  public void initMenu() {
    super.initMenu();
    if (entryMenu != null) {
      // The colour can be set only after initMenu has created the menu, and only when there were
      // entries.
      entryMenu.setTextColor(16777215);
    }
  }
}
