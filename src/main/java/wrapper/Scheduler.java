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

    /** Makes the scheduler ready for new tasks: the next one starts a new timer. */
    public void reset() {
    }

    /** Cancels all pending tasks; the scheduler stays ready. */
    public void cancelAll() {
        cancel();
    }

    /** Runs the task once after the delay (ms). */
    synchronized void schedule(TimerTask task, long delay) {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(task, delay < 0 ? 0 : delay);
    }
}
