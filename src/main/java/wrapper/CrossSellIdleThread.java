package wrapper;

/**
 * After the cross-sell link: waits a moment, then posts 72 (back from the
 * service) so the wrapper returns where it was.
 */
class CrossSellIdleThread extends Thread {

    private static final long DELAY = 1000L;

    private final CrossSellState state;

    CrossSellIdleThread(CrossSellState state) {
        this.state = state;
    }

    public void run() {
        AppController host = CrossSellState.getHost(state);
        try {
            Thread.sleep(DELAY);
        } catch (InterruptedException e) {
            // go on
        }
        if (host != null) {
            host.postEvent(new AppEvent((short) 72));
        }
    }
}
