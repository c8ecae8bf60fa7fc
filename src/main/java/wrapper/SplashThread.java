package wrapper;

/**
 * Posts event 75 (splash delay over) to the purchase state machine after a
 * short delay.
 */
class SplashThread extends Thread {

    /** Delay before the splash decision, ms. */
    private static final long DELAY = 500L;

    private final PurchaseStateMachine machine;

    SplashThread(PurchaseStateMachine machine) {
        this.machine = machine;
    }

    public void run() {
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            // go on
        }
        AppController controller = PurchaseStateMachine.getContext(machine);
        if (controller != null) {
            controller.postEvent(new AppEvent((short) 75));
        }
    }
}
