package wrapper;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet MicroEmulator runs for the UI tests; it only hands itself over.
 */
public class UiTestMidlet extends MIDlet {

    static UiTestMidlet instance;

    protected void startApp() {
        synchronized (UiTestMidlet.class) {
            instance = this;
            UiTestMidlet.class.notifyAll();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Starts MicroEmulator headless (once) and returns the running MIDlet. */
    static synchronized UiTestMidlet boot() throws InterruptedException {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", UiTestMidlet.class.getName() });
            long end = System.currentTimeMillis() + 10000;
            while (instance == null && System.currentTimeMillis() < end) {
                UiTestMidlet.class.wait(100);
            }
        }
        return instance;
    }
}
