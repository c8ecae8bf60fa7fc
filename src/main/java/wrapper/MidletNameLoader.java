/*
 * A background thread that reads the MIDlet-Name application property after a short pause and
 * stores the SMS port derived from it in the controller. It then posts event 66. A
 * SecurityException posts event 38 instead, and any other failure is shown as an error.
 */
package wrapper;

class MidletNameLoader extends Thread {

  private final SmsPushController controller;

  MidletNameLoader(SmsPushController controller) {
    this.controller = controller;
  }

  /***
   * Reads the MIDlet name from the application properties
   */
  public void run() {
    try {
      Thread.sleep(50);
      String name = SmsPushController.getHost(controller).getAppProperty("MIDlet-Name");
      SmsPushController.setPort(controller, FeatureFlags.getSmsPort(name));
      SmsPushController.getHost(controller).postEvent(new AppEvent((short) 66));
    } catch (SecurityException exc) {
      SmsPushController.getHost(controller).postEvent(new AppEvent((short) 38));
    } catch (Throwable throwable) {
      SmsPushController.getHost(controller).showError(throwable);
    }
  }
}
