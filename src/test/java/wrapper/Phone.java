package wrapper;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: GameMidlet on MicroEmulator headless with the JAD, the wrapper
 * restarted from its start with a new record store, the pages it shows, keys,
 * commands, SMS to its port and the URLs handed to the browser.
 */
class Phone {

    static AppController app;
    static Attributes jad;
    static Attributes filed;
    /** Page states shown, in order; read from the page by a watcher thread. */
    static final Vector pages = new Vector();
    static int seen;
    /** URLs MicroEmulator was asked to open (platformRequest). */
    static final Vector browser = new Vector();

    static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "handle the following URL: ";
                if (text != null && text.indexOf(prefix) >= 0) {
                    browser.addElement(text.substring(text.indexOf(prefix) + prefix.length()));
                }
            }
        });
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "src/main/jad/game.jad", "GameMidlet"});
        for (int i = 0; i < 200 && AppState.current == null; i++) Thread.sleep(50);
        app = AppState.current;
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        jad = ((java.util.jar.Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        filed = (Attributes) jad.clone();
        final Field state = UiStateController.class.getDeclaredField("state");
        state.setAccessible(true);
        Thread watcher = new Thread() {
            public void run() {
                Object shown = null;
                while (true) {
                    try {
                        Object now = Display.getDisplay(MidletHolder.midlet).getCurrent();
                        if (now != shown && app.errorScreen != null) {
                            Thread.sleep(5);
                            pages.addElement(new Integer(state.getShort(app.errorScreen)));
                            shown = now;
                        }
                        Thread.sleep(2);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The JAD's keys as the file has them, without the ping server. */
    static void jadAsFiled() {
        jad.clear();
        jad.putAll(filed);
        jad.remove(new Attributes.Name("FM-Service-Ping-Url"));
    }

    /** Starts the wrapper again from its start (as GameMidlet.startApp), on an empty record store. */
    static void restart() throws Exception {
        Field f = AppController.class.getDeclaredField("store");
        f.setAccessible(true);
        Field rs = RecordManager.class.getDeclaredField("store");
        rs.setAccessible(true);
        if (f.get(app) != null) {
            ((RecordStore) rs.get(f.get(app))).closeRecordStore();
            RecordStore.deleteRecordStore("tb4b-wrapper");
            f.set(app, null);
        }
        f = AppController.class.getDeclaredField("pingSent");
        f.setAccessible(true);
        f.setBoolean(null, false);
        seen = pages.size();
        app.startApp();
    }

    /** Waits until the page state is shown (after those already awaited); -1: 600 ms of quiet. */
    static void await(int state) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            for (int i = seen; i < pages.size(); i++) {
                if (((Integer) pages.elementAt(i)).intValue() == state) {
                    seen = i + 1;
                    return;
                }
            }
            Thread.sleep(10);
        }
        assertTrue("page " + state + " not shown; pages " + pages + " after " + seen, false);
    }

    static int last() {
        return pages.isEmpty() ? -1 : ((Integer) pages.lastElement()).intValue();
    }

    /** A command as the page delivers it. */
    static void post(int code) {
        app.postEvent(new AppEvent((short) code));
    }

    /** A key on the page shown. */
    static void key(int gameAction) throws Exception {
        Canvas page = (Canvas) Display.getDisplay(MidletHolder.midlet).getCurrent();
        java.lang.reflect.Method pressed = Canvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        pressed.setAccessible(true);
        pressed.invoke(page, new Object[] {new Integer(gameAction == Canvas.FIRE ? -5 : page.getKeyCode(gameAction))});
    }

    /** Sends an SMS to the wrapper's port, as a licence server would. */
    static void sms(Object payload) throws Exception {
        MessageConnection c = (MessageConnection) Connector.open("sms://+4930123456:" + app.getStore().getInt(18));
        Message m;
        if (payload instanceof byte[]) {
            m = c.newMessage(MessageConnection.BINARY_MESSAGE);
            ((BinaryMessage) m).setPayloadData((byte[]) payload);
        } else {
            m = c.newMessage(MessageConnection.TEXT_MESSAGE);
            ((TextMessage) m).setPayloadText((String) payload);
        }
        c.send(m);
        c.close();
    }

    /** @return the licence text a licence server would send */
    static byte[] licence(int type, int amount, String txid) {
        byte[] b = new LicenseCodec(txid).encodePurchase((byte) type, amount, txid);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append("0123456789ABCDEF".charAt((b[i] >> 4) & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
        }
        return s.toString().getBytes();
    }
}
