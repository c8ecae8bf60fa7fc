package wrapper;

import javax.microedition.lcdui.Canvas;

/**
 * The canvas the widgets are drawn on; ScreenCanvas is its only kind.
 */
public abstract class AppCanvas extends Canvas {
}
