package wrapper;

/**
 * Started by AppController.startApp: gives the top state machine its host
 * again (reset drops it), starts it (event -1), then sends the statistics
 * ping once per run when a ping server is configured.
 */
class StartupThread extends Thread {

    private final AppController controller;

    StartupThread(AppController controller) {
        this.controller = controller;
    }

    public void run() {
        try {
            synchronized (controller.rootHandler) {
                AppState.current = controller;
                if (controller.handler instanceof NavigationController) {
                    ((NavigationController) controller.handler).setHost(controller);
                }
            }
            controller.postEvent(new AppEvent((short) -1));
        } catch (Throwable t) {
            controller.showError(t);
            return;
        }
        if (controller.getAppProperty("FM-Service-Ping-Url") != null) {
            try {
                controller.sendPing(false);
            } catch (Throwable t) {
                // the update flags are stored by sendPing; nothing to show here
            }
        }
    }
}
