package wrapper;

import java.util.TimerTask;

public class CrossSellState extends StateMachine {

  private AppController host;
  private TimerTask timeoutTask;
  private String title;

  CrossSellState(AppController host, String title) {
    super((short) 1);
    this.host = host;
    this.title = title;
  }

  protected short transition(short state, Event cmd) {
    switch (state) {
      case 1:
        return handleEvent(cmd);

      case 2:
        return handleStop(cmd);
    }
    return -2;
  }

  protected short handleEvent(Event cmd) {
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

  protected short handleStop(Event cmd) {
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

  public void onIdle() {
    if (timeoutTask != null) {
      timeoutTask.cancel();
      timeoutTask = null;
    }
    title = null;
    host = null;
  }

  static AppController getHost(CrossSellState state) {
    return state.host;
  }

  static TimerTask getTimeoutTask(CrossSellState state) {
    return state.timeoutTask;
  }

  static String getTitle(CrossSellState state) {
    return state.title;
  }
}
