package wrapper;

import java.io.IOException;

import javax.microedition.lcdui.Display;

/**
 * The pages as the logic drives them (implemented by UiStateController).
 */
public interface UiCallback {

    /** Shows page state. */
    public void setState(short state) throws IOException;

    /** Hands data to the page state shown next. */
    public void setStateData(Object data, short state);

    public void setModel(Object model);

    public void setDisplay(Display display);
}
