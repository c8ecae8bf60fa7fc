package wrapper;

/**
 * The controller that makes the screens (UiStateController); passed to every screen constructor.
 */
public interface ScreenController {
}
