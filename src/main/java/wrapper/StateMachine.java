package wrapper;

/**
 * Base of the wrapper's state machines.
 * <p>
 * Protocol: entering a state delivers event -1 to it, leaving a state
 * delivers event -2 to it. As a return value of handle/transition, -1 means
 * "handled" and -2 "not handled".
 */
public abstract class StateMachine implements CommandHandler {

    /** Current state. */
    private short state;

    public StateMachine(short initialState) {
        this.state = initialState;
    }

    /**
     * Handles a command in the given state.
     * @return -1 if handled, -2 if not
     */
    protected abstract short transition(short state, Event command);

    public short handle(Event command) {
        return transition(state, command);
    }

    /**
     * Leaves the current state (event -2) and enters the new one (event -1).
     */
    protected void setState(short newState) {
        transition(state, new AppEvent((short) -2));
        state = newState;
        transition(newState, new AppEvent((short) -1));
    }

    /** Enters the initial state (event -1). */
    public void start() {
        transition(state, new AppEvent((short) -1));
    }

    /** Frees the resources of this state machine. */
    public void onIdle() {
    }
}
