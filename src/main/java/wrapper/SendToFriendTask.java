/*
 * On its own thread, reads the state's message text and sends it by SMS to the friend number
 * through the controller's friend sender. It posts event 6 when sent and 15 on a security or I/O
 * failure; any other throwable goes to showError.
 */
package wrapper;

import java.io.IOException;

class SendToFriendTask extends Thread {

  private final ActivationState state;

  SendToFriendTask(ActivationState state) {
    this.state = state;
  }

  public void run() {
    try {
      String text = state.getMessageText();

      SmsSender sender = ActivationState.getController(state).getFriendSmsSender();
      sender.setNumber(ActivationState.getFriendNumber(state).toString());
      sender.write(text);
      ActivationState.getController(state).postEvent(new AppEvent((short) 6));
    } catch (SecurityException exc) {
      ActivationState.getController(state).postEvent(new AppEvent((short) 15));
    } catch (IOException exc) {
      ActivationState.getController(state).postEvent(new AppEvent((short) 15));
    } catch (Throwable exc) {
      ActivationState.getController(state).showError(exc);
    }
  }
}
