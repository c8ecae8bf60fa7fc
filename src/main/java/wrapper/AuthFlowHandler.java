package wrapper;

/**
 * The auth flow, used in place of the PurchaseStateMachine when
 * AppState.isAuthFlowEnabled(); nothing switches it on in this build, so it
 * only answers its callers and hands every command on to its parent.
 */
public class AuthFlowHandler extends StateMachine {

    public AuthFlowHandler(AppController controller) {
        super((short) 0);
    }

    protected short transition(short state, Event command) {
        return -2;
    }

    public void setConsent(boolean consent) {
    }
}
