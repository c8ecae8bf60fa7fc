package wrapper;

import java.io.IOException;

class SendToFriendTask extends Thread {

  private final ActivationState host;

  SendToFriendTask(ActivationState host) {
    this.host = host;
  }

  public void run() {
    try {
      String text = host.getMessageText();

      SmsSender sender = ActivationState.getController(host).getFriendSmsSender();
      sender.setNumber(ActivationState.getFriendNumber(host).toString());
      sender.write(text);
      ActivationState.getController(host).postEvent(new AppEvent((short) 6));
    } catch (SecurityException exc) {
      ActivationState.getController(host).postEvent(new AppEvent((short) 15));
    } catch (IOException exc) {
      ActivationState.getController(host).postEvent(new AppEvent((short) 15));
    } catch (Throwable exc) {
      ActivationState.getController(host).showError(exc);
    }
  }
}
