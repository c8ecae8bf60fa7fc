package wrapper;

import java.io.IOException;

import javax.microedition.io.PushRegistry;

/**
 * The SMS port of the push registry: the port licence SMS come to, and
 * whether an SMS is waiting on it.
 */
public class FeatureFlags {

    private static final String SMS = "sms://:";

    /**
     * @return the SMS port registered for this MIDlet; if none is, a port
     *         derived from the MIDlet name (16000..16999), registered now
     * @throws SecurityException if the registration is refused
     */
    public static int getSmsPort(String midletName) {
        String[] connections = PushRegistry.listConnections(false);
        for (int i = 0; i < connections.length; i++) {
            if (connections[i].startsWith(SMS)) {
                return Integer.parseInt(connections[i].substring(SMS.length()));
            }
        }
        int port = 16000 + ((midletName == null ? 0 : midletName.hashCode()) & 0x7fffffff) % 1000;
        try {
            PushRegistry.registerConnection(SMS + port,
                    MidletHolder.midlet.getClass().getName(), "*");
        } catch (ClassNotFoundException e) {
            // no push start; the port is still listened to while the wrapper runs
        } catch (IOException e) {
            // as above
        }
        return port;
    }

    /** @return true if an SMS is waiting on a push connection */
    public static boolean isEnabled() {
        String[] waiting = PushRegistry.listConnections(true);
        for (int i = 0; i < waiting.length; i++) {
            if (waiting[i].startsWith(SMS)) {
                return true;
            }
        }
        return false;
    }
}
