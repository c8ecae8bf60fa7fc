/*
 * Stand-in for javax.wireless.messaging.BinaryMessage (WMA, JSR 120), which
 * MicroEmulator 2.0.4 lacks. Only the members the wrapper calls (setPayloadData:
 * the tests' licence SMS).
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
