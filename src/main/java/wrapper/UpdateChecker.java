/*
 * A background thread that pings the activation controller. A ClientVersionException sets the page
 * to state 21 and posts event 1, an IOException is ignored, and any other failure is shown as an
 * error. After each of these outcomes the thread posts event 41.
 */
package wrapper;

import com.jamba.engine.ClientVersionException;

import java.io.IOException;

class UpdateChecker extends Thread {

  private final ActivationState state;

  UpdateChecker(ActivationState state) {
    this.state = state;
  }

  public void run() {
    try {
      ActivationState.getController(state).sendPing(true);
    } catch (ClientVersionException e) {
      try {
        ActivationState.getController(state).getPage().setState((short) 21);
        ActivationState.getController(state).postEvent(new AppEvent((short) 1));
      } catch (IOException exc) {
        ActivationState.getController(state).showError(exc);
      }

    } catch (IOException e) {
        // ignored
    } catch (Throwable throwable) {
      ActivationState.getController(state).showError(throwable);
    }

    // This is reached after the ping succeeds and after each caught failure, so event 41 follows
    // every check.
    ActivationState.getController(state).postEvent(new AppEvent((short) 41));

  }
}
