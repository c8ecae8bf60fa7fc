/*
 * Routes application events through a top-level state machine that hands each event to an optional
 * sub-machine before handling it itself. transition gives events with non-negative codes to
 * currentMachine first, and any status other than -2 ends handling there. Otherwise, in state 0,
 * routeCommand switches on the event code to change pages, exit, open URLs, or swap currentMachine
 * for a new flow. previousMachine holds one saved machine that code 72 can restore. Any Throwable
 * is reported through host, or the MIDlet is destroyed when host is null, which it becomes after
 * onIdle.
 */
package wrapper;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Top-level state machine. Commands go to the current sub-state machine
 * first; the ones it leaves unhandled are routed here.
 */
public class NavigationController extends StateMachine {

    /** The application controller. */
    private AppController host = new AppController(MidletHolder.midlet, this);

    /** Current state machine. */
    private StateMachine currentMachine;

    /** Saved state machine, restored on request. */
    private StateMachine previousMachine;

    /** The URL of the pending cross-sell item. */
    private String pendingUrl;

    /** Creates a NavigationController. */
    public NavigationController() {
        super((short) 0);
    }

    protected short transition(short state, Event command) {
        // -2 means the command was not handled
        short status = -2;
        try {
            // Negative codes such as -3, -2 and -1 skip the sub-machine, so the current flow can
            // never intercept them.
            if (command.getCode() > -1 && currentMachine != null) {
                status = currentMachine.handle(command);
            }
            if (status != -2) {
                return status;
            }
            switch (state) {
                case 0:
                    status = routeCommand(command);
                    break;
                default:
                    status = -2;
                    break;
            } // switch
        } catch (Throwable t) {
            // Host is null once onIdle has run, so no error page can be shown and the MIDlet is
            // destroyed directly.
            if (host == null) {
                MidletHolder.midlet.notifyDestroyed();
            } else if (command.getCode() == -3) {
                host.exit();
            } else {
                host.showError(t);
            }
            status = -1;
        }
        return status;
    }

    /**
     * Initialize host reference.
     * 
     * @param host host reference
     */
    public void setHost(AppBase host) {
        // Any host that is not an AppController is ignored, and the one created at field
        // initialisation stays in place.
        if (host instanceof AppController) {
            this.host = (AppController) host;
        }
    }

    /**
     * Handles the commands of the main state.
     */
    private short routeCommand(Event command) {
        // Every code matched below returns -1, even when its own handling failed; only unmatched
        // codes return -2.
        short commandState = -1;
        if (command.getCode() == -3) {
            try {
                host.getPage().setState((short) 19);
            } catch (IOException ex) {
                // ignored
            }
        } else if (command.getCode() == -2) {
            // Saves the current flow so that code 72 can later reinstate it.
            previousMachine = currentMachine;
        } else if (command.getCode() == -1 || command.getCode() == 18) {
            // Starts a new flow only when an auth or purchase flow is not already current, so
            // repeating code -1 or 18 does not restart one in progress.
            if (!(currentMachine instanceof AuthFlowHandler || currentMachine instanceof PurchaseStateMachine)) {

                if (AppState.isAuthFlowEnabled()) {
                    currentMachine = new AuthFlowHandler(host);
                } else {
                    currentMachine = new PurchaseStateMachine(host);
                }

                currentMachine.start();
            }
        } else if (command.getCode() == 1) {
            try {
                // Store flag 4 picks the page: state 24 when set, state 27 otherwise.
                if (host.getStore().getFlag(4)) {
                    host.getPage().setState((short) 24);
                } else {
                    host.getPage().setState((short) 27);
                }
            } catch (Exception ex) {
                host.showError(ex);
            }
        } else if (command.getCode() == 13 || command.getCode() == 55) {
            // exit immediately
            host.exit();
        } else if (command.getCode() == 31) {
            String url = host.getAppProperty("FM-Unlock-Url");
            // Without the FM-Unlock-Url property, unlocking runs through an SMS purchase flow,
            // which is created only if one is not already current.
            if (url == null) {
                if (currentMachine == null
                        || !(currentMachine instanceof SmsPurchaseFlow)) {
                    currentMachine = new SmsPurchaseFlow(host);
                    currentMachine.start();
                }
            } else {
                try {
                    // The application exits only when platformRequest returns true, which on MIDP
                    // means the request can be served only after the MIDlet leaves.
                    if (host.platformRequest(url)) {
                        host.exit();
                    }
                } catch (Throwable t) {
                    host.showError(t);
                }
            }
        } else if (command.getCode() == 67) {
            // Same as code -1, except that a new auth flow starts with consent already granted.
            if (!(currentMachine instanceof AuthFlowHandler || currentMachine instanceof PurchaseStateMachine)) {

                if (AppState.isAuthFlowEnabled()) {
                    AuthFlowHandler flow = new AuthFlowHandler(host);
                    flow.setConsent(true);
                    currentMachine = flow;
                } else {
                    currentMachine = new PurchaseStateMachine(host);
                }
                currentMachine.start();
            }
        } else if (command.getCode() == 47) {
            try {
                // Store value 9 holds the URL that is opened before the application exits.
                String url = host.getStore().getValue(9);
                MidletHolder.midlet.platformRequest(url);
                host.exit();
            } catch (Throwable t) {
                host.showError(t);
            }
        } else if (command.getCode() == 72) {
            currentMachine = previousMachine;
        } else if (command.getCode() == 34) {
            // reset to begin from the start
            currentMachine = null;
            try {
                // Clears store record 25 before going back to page state 9, so the application
                // begins again from the start.
                host.getStore().clearRecord(25, -1L);
            } catch (RecordStoreException ex) {
                host.showError(ex);
            } // try - catch
            try {
                host.getPage().setState((short) 9);
            } catch (IOException ex) {
                host.showError(ex);
            } // try - catch
        } else if (command.getCode() >= 1000
                && command.getCode() <= 1999) {
            // Codes 1000 to 1999 map to menu item indexes 0 to 999; for example, 1003 looks up the
            // URL of item 3 and counts a click on item 3.
            pendingUrl = host.getMenuItems().getUrl(
                    command.getCode() - 1000);
            if (pendingUrl == null) {
                host.showError(new IllegalStateException(
                        "No url available"));
            } else {
                try {
                    host.getStore().countClick(
                            command.getCode() - 1000);
                } catch (Exception e) {
                    // A failed click count is reported, but the cross-sell flow still starts.
                    host.showError(e);
                }
                // Remembers the flow the user came from, so that code 72 can return to it after
                // the cross-sell page.
                previousMachine = currentMachine;
                currentMachine = new CrossSellState(host, pendingUrl);
                currentMachine.start();
            }
        } else {
            commandState = -2;
        } // else - if
        return commandState;
    }

    @Override
	public void onIdle() {
        if (currentMachine != null) {
            currentMachine.onIdle();
            currentMachine = null;
        }
        // After this, any event that reaches host fails, and transition's catch then destroys the
        // MIDlet.
        host = null;
    }
}
