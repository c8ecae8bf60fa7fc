package wrapper;

/**
 * An ActionScreen belonging to some UiStateController.
 */
class OwnedScreen extends ActionScreen {
    
    // owner
    private final UiStateController owner;
    
    /** Creates an OwnedScreen. */
    OwnedScreen(UiStateController owner, Display2 display, String message,
            String left, String[] right) {
        super(display, message, left, right);
        this.owner = owner;
    }
    
    /**
     * When this screen disappears, sends command 60 to the owner's handler.
     */
    protected void hideNotify() {
        UiStateController.getNavigator(owner).handle(
            new AppEvent((short) 60));
    }
}
