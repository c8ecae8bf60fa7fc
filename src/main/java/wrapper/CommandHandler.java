package wrapper;

/**
 * Receives commands.
 */
public interface CommandHandler {
    
    /**
     * Handles a particular command.
     * @return the resulting status code
     */
    public short handle(Event command);
}
