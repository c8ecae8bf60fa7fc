package wrapper;

/**
 * A command or event delivered to the state machines. getCode and getId
 * are the same value under two names.
 */
public interface Event {

    /** @return the command code */
    public short getCode();

    /** @return the command code (same as getCode) */
    public short getId();
}
