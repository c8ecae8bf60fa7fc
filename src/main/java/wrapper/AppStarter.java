package wrapper;

/**
 * Implemented by the game MIDlet that hosts the wrapper. The MIDlet sets
 * MidletHolder.midlet to itself, creates one NavigationController (which
 * creates the AppController, then found in AppState.current) and calls the
 * AppController's startApp() from its own startApp() while the wrapper, not
 * the game, is in control.
 */
public interface AppStarter {

    /**
     * Called when the licence or trial check has passed and the user chose to
     * play: the MIDlet shows the game. The trial counters are already running.
     */
    public void startGame();
}
