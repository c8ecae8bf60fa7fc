package wrapper;

/**
 * Told to a screen after a key or pointer event has been handled.
 */
public class UpdateEvent {
}
