/*
 * Drives the SMS and push setup with a single-state machine. On code -1 it checks three
 * permissions and shows page 22 when any check returns -1; it then dispatches 37, as code 18 also
 * does. Code 37 starts a MidletNameLoader bound to this controller, and code 38 picks page 17 or
 * 29 from the permission results. Code 66 stores the port set earlier through setPort and then
 * dispatches 39. The static accessors let other classes read the host and set the port.
 */
package wrapper;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Checks the SMS and push permissions, starts the ping thread and stores the
 * push port.
 */
public class SmsPushController extends StateMachine {
    
    /**
     * Push port to store; -1 until it is set.
     */
    private int port = -1;
    
    /** Host object. */
    private AppController host;
    
    /** Creates a SmsPushController. */
    public SmsPushController(AppController host) {
        super((short) 0);
        this.host = host;
    }
    
    protected short transition(short state, Event command) {
        short result;
        switch(state) {
            case 0:
                result = routeCommand(command);
                break;
            
            default:
                return -2;
        }
        return result;
    }
    
    private short routeCommand(Event command) {
        int result = -1;
        switch (command.getCode()) {
            case -1:
                try {
                    // On MIDP, a checkPermission result of -1 means the answer is not yet known
                    // without asking the user; 0 means denied.
                    if(host.checkPermission("javax.microedition.io.Connector.sms") == -1
                        || host.checkPermission("javax.microedition.io.PushRegistry") == -1
                        || host.checkPermission("javax.wireless.messaging.sms.receive") == -1) {
                        host.getPage().setStateData(new Short((short) 2),
                            (short) 22);
                        host.getPage().setState((short) 22);
                    }
                } catch (IOException e) {
                    host.showError(e);
                }
                // Code 37 is dispatched even after an I/O error or a switch to page 22, so setup
                // always continues.
                host.dispatchCommand(new AppEvent(
                    (short) 37));
                break;

            case 18:
                host.dispatchCommand(new AppEvent(
                    (short) 37));
                break;

            case 37:
                new MidletNameLoader(this).start();
                break;

            case 38:
                try {
                    int permissionState =
                        host.checkPermission("javax.microedition.io.PushRegistry");
                    // True only when none of the three permissions is denied; a denied push
                    // permission alone makes it false.
                    boolean smsSupported = permissionState != 0
                        && host.checkPermission("javax.microedition.io.Connector.sms") != 0
                        && host.checkPermission("javax.wireless.messaging.sms.receive") != 0;
                    // A denied push permission leads to page 17; any other result leads to page
                    // 29. Both pages receive smsSupported.
                    if(permissionState == 0) {
                        host.getPage().setStateData(new Boolean(smsSupported),
                            (short) 17);
                        host.getPage().setState((short) 17);
                    } else {
                        host.getPage().setStateData(new Boolean(smsSupported),
                            (short) 29);
                        host.getPage().setState((short) 29);
                    }
                } catch (IOException e) {
                    host.showError(e);
                }
                break;

            case 66:
                // Port must be positive; the default of -1, or a port of 0, makes code 66 throw
                // instead of storing.
                if(port > 0) {
                    try {
                        host.getStore().saveValue(18,
                            port);
                        // Code 39 is sent only after the port has been saved to store slot 18.
                        host.dispatchCommand(new AppEvent((short) 39));
                    } catch (RecordStoreException rsee) {
                        host.showError(rsee);
                    }
                } else {
                    throw new IllegalStateException(
                        "storing port "
                        + port
                        + " is not allowed");
                }
                break;

            default:
                result = -2;
                break;
        } // switch
        // Returns -1 for every handled code and -2 for any other, so the caller can tell them
        // apart.
        return(short) result;
    }
    
    public void onIdle() {
        this.host = null;
    }

    /** Returns the host of the given controller. */
    static AppController getHost(SmsPushController controller) {
        return controller.host;
    }

    /** Sets the port the given controller stores and returns it. */
    static int setPort(SmsPushController controller, int port) {
        controller.port = port;
        return port;
    }
}
