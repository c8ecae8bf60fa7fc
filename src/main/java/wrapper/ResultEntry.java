package wrapper;

/**
 * An entry of the main (licence) menu: its labels, its row texts and the
 * command it sends.
 */
public class ResultEntry {

    private final short commandId;

    /** Index of the first of its four texts in Localization. */
    private final int textIndex;

    ResultEntry(short commandId, int textIndex) {
        this.commandId = commandId;
        this.textIndex = textIndex;
    }

    public String getShortLabel() {
        return Localization.getStrings()[textIndex];
    }

    public String getLongLabel() {
        return Localization.getStrings()[textIndex + 1];
    }

    public String getTitle() {
        return Localization.getStrings()[textIndex + 2];
    }

    public String getSubtitle() {
        return Localization.getStrings()[textIndex + 3];
    }

    public short getCommandId() {
        return commandId;
    }
}
