package wrapper;

/**
 * Global state of the wrapper.
 */
public class AppState {

    /**
     * The running application controller (set when it is created and when it
     * starts); dropped by its reset.
     */
    public static AppController current;

    /** true while the wrapper (not the game) is in control. */
    private static boolean active;

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * The auth flow (AuthFlowHandler) is not used by this build: nothing
     * switches it on.
     */
    public static boolean isAuthFlowEnabled() {
        return false;
    }
}
