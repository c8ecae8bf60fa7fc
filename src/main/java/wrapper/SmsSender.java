package wrapper;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text SMS to a destination number (purchase SMS, send-to-friend SMS).
 */
public class SmsSender {

    /** Destination phone number. */
    private String destination;

    public void setDestination(String number) {
        destination = number;
    }

    /** Same as setDestination. */
    public void setNumber(String number) {
        setDestination(number);
    }

    /** Sends the text to the destination. */
    public void write(String text) throws IOException {
        if (destination == null || destination.length() == 0) {
            throw new IOException("no SMS destination");
        }
        MessageConnection con = (MessageConnection) Connector.open("sms://" + destination);
        try {
            TextMessage msg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            con.send(msg);
        } finally {
            con.close();
        }
    }
}
