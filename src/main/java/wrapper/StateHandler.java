package wrapper;

import javax.microedition.midlet.MIDlet;

/**
 * Root handler: the one path by which UI commands and the events of
 * threads and timers reach the top state machine. Deliveries are serialized,
 * so that only one thread runs the state machines at a time.
 */
public class StateHandler extends StateMachine {

    /** The top state machine (the NavigationController). */
    private final CommandHandler target;

    public StateHandler(CommandHandler target, MIDlet midlet) {
        super((short) 0);
        this.target = target;
    }

    protected synchronized short transition(short state, Event command) {
        return target.handle(command);
    }

    /** Stops pending timers and resets the top state machine. */
    public synchronized void onIdle() {
        Scheduler.getInstance().cancelAll();
        if (target instanceof StateMachine) {
            ((StateMachine) target).onIdle();
        }
    }
}
