package wrapper;

public class EntryListScreen extends BaseScreen {

  private UiStateController host;

  public EntryListScreen(
      UiStateController host,
      Display2 gc,
      String title,
      String text,
      String[] files) {
    super(gc, title, text, files);
    this.host = host;
  }

  public void addOption(String text, String value, int image) {
    LabeledItem item
      = new LabeledItem(text, value,
        image, 128, 1, this);
    if (commands != null) {
      commands.addElement(item);
    }
  }

  protected void sendCommand(short id) {
    host.setSelectedIndex(menu.getSelectedIndex());
    super.sendCommand(id);
  }

  public void initMenu() {
    super.initMenu();
    if (menu != null) {
      menu.setTextColor(16777215);
    }
  }
}
