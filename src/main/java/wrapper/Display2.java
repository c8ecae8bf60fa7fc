package wrapper;

/**
 * The display a screen belongs to; passed to every screen constructor.
 */
public interface Display2 {
}
