package wrapper;

/**
 * An ActionScreen belonging to some AppStateController.
 */
class OwnedScreen extends ActionScreen {
    
    // owner
    private final AppStateController owner;
    
    /** Creates an OwnedScreen. */
    OwnedScreen(AppStateController owner, Display2 display, String message,
            String left, String[] right) {
        super(display, message, left, right);
        this.owner = owner;
    }
    
    /**
     * When this screen disappears, sends command 60 to the owner's handler.
     */
    protected void hideNotify() {
        AppStateController.getNavigator(owner).handle(
            new AppEvent((short) 60));
    }
}
