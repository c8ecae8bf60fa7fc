package wrapper;

import javax.microedition.lcdui.Command;

/**
 * Command with a particular callback code.
 */
public class CodedCommand extends Command implements Event {

    /** Callback code for the controller. */
    private short code;

    /**
     * Creates a coded command.
     * @param label short command name
     * @param longLabel long command name
     * @param type command type
     * @param priority command priority
     * @param code callback code
     */
    public CodedCommand(String label, String longLabel, int type, int priority,
            short code) {

        super(label, longLabel, type, priority);
        this.code = code;
    }

    public short getCode() {
        return code;
    }

    public short getId() {
        return code;
    }
}
