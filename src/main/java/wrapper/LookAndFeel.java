package wrapper;

/**
 * Look and feel handed to a command bar (OverlayPanel, CommandBar).
 */
public interface LookAndFeel {
}
