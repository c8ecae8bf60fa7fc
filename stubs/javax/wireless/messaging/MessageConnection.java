/*
 * Stand-in for javax.wireless.messaging.MessageConnection (WMA, JSR 120), which
 * MicroEmulator 2.0.4 lacks. Only the members the wrapper calls (BINARY_MESSAGE:
 * for the tests' licence SMS); close() comes from javax.microedition.io.Connection.
 * stubs/org/microemu/cldc/sms/Connection.java implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
