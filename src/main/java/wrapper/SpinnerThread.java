/*
 * Runs as its own thread: it sleeps for period ms, then adds step to the target bar and asks the
 * screen to repaint, until setStopped(true) or an interrupt. With no target set, it only sleeps.
 */
package wrapper;

/**
 * Moves a progress bar on by a step every period until stopped, and
 * repaints its screen.
 */
public class SpinnerThread extends Thread {

    private ScreenCanvas screen;
    private int period;
    private int step;
    private ProgressBar target;
    /**
     * Volatile, so a stop set from another thread is seen by the loop.
     */
    private volatile boolean stopped;

    public SpinnerThread(ScreenCanvas screen, int period, int step) {
        this.screen = screen;
        this.period = period;
        this.step = step;
    }

    public void setTarget(ProgressBar target) {
        this.target = target;
    }

    public static void setStopped(SpinnerThread spinner, boolean stopped) {
        if (spinner != null) {
            spinner.stopped = stopped;
        }
    }

    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
            // Checked again after the sleep, so no step is taken once a stop arrived during the
            // sleep.
            if (target != null && !stopped) {
                int value = target.getValue() + step;
                // Passing the maximum wraps to 0; for example value 95, step 10, max 100 gives
                // 105, which becomes 0.
                target.setValue(value > target.getMaxValue() ? 0 : value);
                screen.requestRepaint();
            }
        }
    }
}
