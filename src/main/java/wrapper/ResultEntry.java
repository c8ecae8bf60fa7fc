package wrapper;

/**
 * An entry of the main (licence) menu: its labels, its row texts and the
 * command it sends.
 */
public class ResultEntry {

    private final short commandId;

    /** Index of the first of its four texts in Localization. */
    private final int text;

    ResultEntry(short commandId, int text) {
        this.commandId = commandId;
        this.text = text;
    }

    public String getShortLabel() {
        return Localization.getStrings()[text];
    }

    public String getLongLabel() {
        return Localization.getStrings()[text + 1];
    }

    public String getTitle() {
        return Localization.getStrings()[text + 2];
    }

    public String getSubtitle() {
        return Localization.getStrings()[text + 3];
    }

    public short getCommandId() {
        return commandId;
    }
}
