/*
 * Runs a two-state machine for a cross-sell flow. In state 1 event -1 starts a loading thread,
 * events 68 and 71 switch to state 2, and events 73 and 74 arm or cancel a ten-second timeout that
 * posts 71. In state 2 event -1 starts an idle thread. transition returns -2 for the ending events
 * and for unknown states, and -1 otherwise. Helper threads read the fields through the static
 * accessors until onIdle clears them.
 */
package wrapper;

import java.util.TimerTask;

public class CrossSellState extends StateMachine {

  private AppController host;
  private TimerTask timeoutTask;
  private String url;

  CrossSellState(AppController host, String url) {
    super((short) 1);
    this.host = host;
    this.url = url;
  }

  protected short transition(short state, Event cmd) {
    switch (state) {
      case 1:
        return handleOpening(cmd);

      case 2:
        return handleReturning(cmd);
    }
    return -2;
  }

  protected short handleOpening(Event cmd) {
    switch (cmd.getId()) {
      case -3:
      case 1:
      case 13:
        return -2;

      case -1:
        new CrossSellLoadThread(this).start();
        break;

      case 68:
      case 71:
        // Event 71 is the one the timeout posts, so a timeout moves the flow on just as 68 does.
        setState((short) 2);
        break;

      case 73:
        if (timeoutTask != null) {
          timeoutTask.cancel();  // don't let to old tasks pile up
        }
        // posts event 71 after ten seconds unless cancelled first
        timeoutTask = host.createTimerTask(10000L, new AppEvent((short) 71));
        break;

      case 74:
        if (timeoutTask != null) {
          timeoutTask.cancel();
        }
        break;
    }
    return -1;
  }

  protected short handleReturning(Event cmd) {
    switch (cmd.getId()) {
      case -1:
        new CrossSellIdleThread(this).start();
        break;

      case -3:
      case 13:
      case 72:
        return -2;
    }
    return -1;
  }

  /**
   * After this call the accessors return null for the host, the URL and the task, and any pending
   * timeout is cancelled.
   */
  public void onIdle() {
    if (timeoutTask != null) {
      timeoutTask.cancel();
      timeoutTask = null;
    }
    url = null;
    host = null;
  }

  /**
   * These package-level static accessors let the loader and idle threads reach private state
   * without instance getters.
   */
  static AppController getHost(CrossSellState state) {
    return state.host;
  }

  static TimerTask getTimeoutTask(CrossSellState state) {
    return state.timeoutTask;
  }

  static String getUrl(CrossSellState state) {
    return state.url;
  }
}
