package wrapper;

import java.util.TimerTask;

/**
 * Posts a command to the controller once the delay has passed. Schedules
 * itself on creation; cancel() stops it.
 */
public class DelayedTask extends TimerTask {

    private final AppController controller;
    private final Event command;

    public DelayedTask(AppController controller, long delay, Event command) {
        this.controller = controller;
        this.command = command;
        Scheduler.getInstance().schedule(this, delay);
    }

    public void run() {
        controller.postEvent(command);
    }
}
