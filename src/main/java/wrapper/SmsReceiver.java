package wrapper;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Listens for SMS on a port.
 */
public class SmsReceiver {

    private final int port;

    public SmsReceiver(int port) {
        this.port = port;
    }

    /** Opens the port and reports incoming SMS to the listener. */
    public MessageConnection open(MessageListener listener) throws IOException {
        MessageConnection con = (MessageConnection) Connector.open("sms://:" + port);
        con.setMessageListener(listener);
        return con;
    }
}
