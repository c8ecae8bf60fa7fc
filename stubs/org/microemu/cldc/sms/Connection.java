/*
 * Stand-in for the phone's SMS service (WMA, JSR 120, "sms://" connections) and,
 * behind it, the operator with its premium-SMS billing - MicroEmulator 2.0.4 has
 * neither. MicroEmulator's Connector opens "sms://..." through this class
 * (org.microemu.cldc.<protocol>.Connection), so Connector.open gives a real
 * MessageConnection:
 *  - "sms://:<port>"            a listening port of this phone: messages that
 *                               arrive wait in its inbox (receive) and its
 *                               listener is told in a thread of its own;
 *  - "sms://<number>[:<port>]"  sends through the operator. The billing of this
 *                               machine answers unpaid: every send() throws
 *                               IOException, so no purchase SMS is paid.
 *                               A message the operator accepts for a port
 *                               arrives at that port of this phone (the only
 *                               phone this machine's network reaches).
 * There is no licence server: nothing here ever sends a licence SMS.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** The operator, which takes (and charges) every SMS this phone sends. */
    public interface Operator {
        /** @param address "number" or "number:port"; IOException: refused */
        void send(String address, String text) throws IOException;
    }

    /** The billing of this machine: it answers unpaid, every SMS is refused. */
    private static final Operator UNPAID = new Operator() {
        public void send(String address, String text) throws IOException {
            throw new IOException("SMS to " + address + " refused: the premium-SMS billing answers unpaid");
        }
    };

    private static Operator operator = UNPAID;

    /** Listening ports of this phone: Integer port -> Connection. */
    private static final Hashtable ports = new Hashtable();

    private String number;
    private int port = -1;
    private boolean listening;
    private boolean closed;
    private MessageListener listener;
    private final Vector inbox = new Vector();

    /**
     * Test hook, called by tests alone: an operator that takes the SMS this
     * phone sends (null: the unpaid billing again).
     */
    public static void setOperator(Operator o) {
        operator = o == null ? UNPAID : o;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        String address = name.substring(name.indexOf("//") + 2);
        int colon = address.indexOf(':');
        Connection connection = new Connection();
        connection.number = colon < 0 ? address : address.substring(0, colon);
        try {
            connection.port = colon < 0 ? -1 : Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad SMS port in " + name);
        }
        if (connection.number.length() == 0) {
            if (connection.port < 0) {
                throw new IllegalArgumentException("no SMS port in " + name);
            }
            synchronized (ports) {
                if (ports.containsKey(new Integer(connection.port))) {
                    throw new IOException("SMS port " + connection.port + " is in use");
                }
                ports.put(new Integer(connection.port), connection);
            }
            connection.listening = true;
        }
        return connection;
    }

    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text();
        }
        if (BINARY_MESSAGE.equals(type)) {
            return new Binary();
        }
        throw new IllegalArgumentException("message type " + type);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (listening) {
            throw new IOException("a listening connection has no destination");
        }
        operator.send(port < 0 ? number : number + ":" + port, msg instanceof Text ? ((Text) msg).text
                : new String(((Binary) msg).data, "ISO-8859-1"));
        if (port >= 0) {
            Connection target = (Connection) ports.get(new Integer(port));
            if (target == null) {
                throw new IOException("no one listens on SMS port " + port);
            }
            target.deliver(msg);
        }
    }

    private void deliver(Message msg) {
        final MessageListener toNotify;
        synchronized (this) {
            inbox.addElement(msg);
            notifyAll();
            toNotify = listener;
        }
        if (toNotify != null) {
            new Thread() {
                public void run() {
                    toNotify.notifyIncomingMessage(Connection.this);
                }
            }.start();
        }
    }

    public synchronized Message receive() throws IOException {
        if (!listening) {
            throw new IOException("not a listening connection");
        }
        while (inbox.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (closed) {
            throw new InterruptedIOException("connection closed");
        }
        Message message = (Message) inbox.elementAt(0);
        inbox.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        listener = l;
    }

    public void close() {
        synchronized (ports) {
            if (listening && ports.get(new Integer(port)) == this) {
                ports.remove(new Integer(port));
            }
        }
        synchronized (this) {
            closed = true;
            listener = null;
            notifyAll();
        }
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }

    private static class Binary implements BinaryMessage {
        byte[] data = new byte[0];

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] payload) {
            data = payload;
        }
    }
}
