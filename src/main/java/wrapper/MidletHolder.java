package wrapper;

import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet. Must be set before a NavigationController is
 * created.
 */
public class MidletHolder {

    public static MIDlet midlet;
}
