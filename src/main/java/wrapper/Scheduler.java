package wrapper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The timer of the wrapper's delayed events (DelayedTask). The pages that
 * start a new part of the wrapper (language list, menu, sponsor splash)
 * drop the events still pending from the part before.
 */
public class Scheduler {

    private static Scheduler instance;

    private Timer timer;

    public static synchronized Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /** Cancels all pending tasks. */
    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Makes the scheduler ready for new tasks. */
    public synchronized void reset() {
        if (timer == null) {
            timer = new Timer();
        }
    }

    /** Cancels all pending tasks and makes the scheduler ready again. */
    public synchronized void cancelAll() {
        cancel();
        reset();
    }

    /** Runs the task once after the delay (ms). */
    synchronized void schedule(TimerTask task, long delay) {
        reset();
        timer.schedule(task, delay < 0 ? 0 : delay);
    }
}
