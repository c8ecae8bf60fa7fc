package wrapper;

/**
 * Opens the cross-sell link in the browser: posts 73 (request started, the
 * state starts its 10 s timeout), then 74 (done) and 68 (finished).
 */
class CrossSellLoadThread extends Thread {

    private final CrossSellState state;

    CrossSellLoadThread(CrossSellState state) {
        this.state = state;
    }

    public void run() {
        AppController host = CrossSellState.getHost(state);
        if (host == null) {
            return;
        }
        host.postEvent(new AppEvent((short) 73));
        try {
            host.platformRequest(host.appendTxid(CrossSellState.getUrl(state)));
            host.postEvent(new AppEvent((short) 74));
            host.postEvent(new AppEvent((short) 68));
        } catch (Throwable t) {
            // the 10 s timeout (71) brings the wrapper back
            host.showError(t);
        }
    }
}
