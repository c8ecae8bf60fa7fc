/*
 * Stand-in for javax.wireless.messaging.TextMessage (WMA, JSR 120), which
 * MicroEmulator 2.0.4 lacks. Only the members the wrapper calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
