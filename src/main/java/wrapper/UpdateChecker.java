package wrapper;

import com.jamba.engine.ClientVersionException;

import java.io.IOException;

class UpdateChecker extends Thread {

  private final ActivationState host;

  UpdateChecker(ActivationState host) {
    this.host = host;
  }

  public void run() {
    try {
      ActivationState.getController(host).sendPing(true);
    } catch (ClientVersionException e) {
      try {
        ActivationState.getController(host).getPage().setState((short) 21);
        ActivationState.getController(host).postEvent(new AppEvent((short) 1));
      } catch (IOException exc) {
        ActivationState.getController(host).showError(exc);
      }

    } catch (IOException e) {
        // ignored
    } catch (Throwable throwable) {
      ActivationState.getController(host).showError(throwable);
    }

    ActivationState.getController(host).postEvent(new AppEvent((short) 41));

  }
}
