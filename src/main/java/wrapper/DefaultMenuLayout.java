package wrapper;

/**
 * The soft-key bar of the screens, working the screen's CommandActions.
 */
public class DefaultMenuLayout extends OverlayPanel {

    public DefaultMenuLayout(ScreenCanvas owner, CommandActions actions) {
        super(owner, actions);
    }
}
