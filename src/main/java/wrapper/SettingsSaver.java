package wrapper;

import java.io.IOException;

class SettingsSaver extends Thread {

  private final ActivationState host;

  SettingsSaver(ActivationState host) {
    this.host = host;
  }

  public void run() {
    try {
      String config = host.getSettings();

      HostInfo params = ActivationState.getController(host).getStorage();
      params.setKey(ActivationState.getSettingsKey(host).toString());
      params.write(config);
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
