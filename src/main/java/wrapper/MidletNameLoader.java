package wrapper;

class MidletNameLoader extends Thread {

  private final SmsPushController midlet;

  MidletNameLoader(SmsPushController midlet) {
    this.midlet = midlet;
  }

  /***
   * Reads the MIDlet name from the application properties
   */
  public void run() {
    try {
      Thread.sleep(50);
      String name = SmsPushController.getHost(midlet).getAppProperty("MIDlet-Name");
      SmsPushController.setPort(midlet, FeatureFlags.fromName(name));
      SmsPushController.getHost(midlet).postEvent(new AppEvent((short) 66));
    } catch (SecurityException exc) {
      SmsPushController.getHost(midlet).postEvent(new AppEvent((short) 38));
    } catch (Throwable throwable) {
      SmsPushController.getHost(midlet).showError(throwable);
    }
  }
}
