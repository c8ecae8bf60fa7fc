/*
 * Stand-in for javax.wireless.messaging.Message (WMA, JSR 120), which
 * MicroEmulator 2.0.4 lacks. The wrapper calls none of its members.
 */
package javax.wireless.messaging;

public interface Message {
}
