package wrapper;

/**
 * An ActionScreen belonging to some UiStateController.
 */
class OwnedScreen extends ActionScreen {
    
    // owner
    private final UiStateController owner;
    
    /** Creates an OwnedScreen. */
    OwnedScreen(UiStateController owner, ScreenController controller, String title,
            String detail, String[] resources) {
        super(controller, title, detail, resources);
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
