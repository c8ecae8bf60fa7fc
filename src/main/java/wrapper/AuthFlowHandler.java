package wrapper;

/**
 * The auth flow, used in place of the PurchaseStateMachine when
 * AppState.isAuthFlowEnabled(); nothing switches it on in this build, so it
 * only answers its callers and hands every command on to its parent.
 */
public class AuthFlowHandler extends StateMachine {

    private final AppController controller;

    private boolean consent;

    public AuthFlowHandler(AppController controller) {
        super((short) 0);
        this.controller = controller;
    }

    protected short transition(short state, Command2 command) {
        return -2;
    }

    public void setConsent(boolean consent) {
        this.consent = consent;
    }
}
