package wrapper;

/**
 * State of the activation sub-flow (send to friend). No code reaches it with
 * what it needs (nothing sends event 7), so it only answers its helpers'
 * calls and hands every command on to its parent.
 */
public class ActivationState extends StateMachine {

    private final AppController controller;

    /** Phone number to send to (page 12 fills such a buffer). */
    private final StringBuffer friendNumber = new StringBuffer();

    public ActivationState(AppController controller) {
        super((short) 0);
        this.controller = controller;
    }

    protected short transition(short state, Event command) {
        return -2;
    }

    static AppController getController(ActivationState state) {
        return state.controller;
    }

    /** @return the text to send: none is set in this build */
    String getMessageText() {
        return null;
    }

    static Object getFriendNumber(ActivationState state) {
        return state.friendNumber;
    }
}
