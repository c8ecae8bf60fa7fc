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
    /** Page states shown, in order; recorded by the page (Page) as they are set. */
    static final Vector pages = new Vector();
    static int seen;
    /** URLs MicroEmulator was asked to open (platformRequest). */
    static final Vector browser = new Vector();

    static void boot() throws Exception {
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
        until("the boot shows its first page", () -> Boolean.valueOf((app = AppState.current) != null
            && app.page != null && Display.getDisplay(MidletHolder.midlet).getCurrent() != null));
        settle();
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        jad = ((java.util.jar.Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        filed = (Attributes) jad.clone();
    }

    /** The wrapper's page, recording every state it is set to where it is set. */
    static class Page extends PageHolder {
        public void setState(short state) {
            super.setState(state);
            pages.addElement(new Integer(state));
        }
    }

    /**
     * Waits until the wrapper's threads (start, SMS sending, push port, splash,
     * cross-sell, SMS delivery) have ended and the display shows what was set.
     */
    static void settle() throws Exception {
        for (int round = 0, busy = 1; busy > 0; round++) {
            assertTrue("the wrapper's threads end", round < 50);
            busy = 0;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getClass().getName();
                if (t.isAlive() && !(t instanceof SpinnerThread) && t != Thread.currentThread()
                    && (name.startsWith("wrapper.") || name.startsWith("org.microemu.cldc.sms."))) {
                    t.join(200);
                    busy++;
                }
            }
        }
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(MidletHolder.midlet).callSerially(shown::countDown);
        assertTrue("the display shows the page", shown.await(8, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** The JAD's keys as the file has them, without the ping server. */
    static void jadAsFiled() {
        jad.clear();
        jad.putAll(filed);
        jad.remove(new Attributes.Name("FM-Service-Ping-Url"));
    }

    static void restart() throws Exception {
        restart(true);
    }

    /** Starts the wrapper from its start (as GameMidlet.startApp), on an empty record store if fresh. */
    static void restart(boolean fresh) throws Exception {
        settle();
        Field f = AppController.class.getDeclaredField("store");
        f.setAccessible(true);
        Field rs = RecordManager.class.getDeclaredField("store");
        rs.setAccessible(true);
        if (fresh && f.get(app) != null) {
            ((RecordStore) rs.get(f.get(app))).closeRecordStore();
            RecordStore.deleteRecordStore("tb4b-wrapper");
            f.set(app, null);
        }
        f = AppController.class.getDeclaredField("pingSent");
        f.setAccessible(true);
        f.setBoolean(null, false);
        synchronized (app.rootHandler) { // its StartupThread waits: the page is ours before the first state
            app.startApp();
            app.initPage();
            Page page = new Page();
            page.setModel(app.rootHandler);
            page.setDisplay(Display.getDisplay(MidletHolder.midlet));
            page.setLines(app.pageLines);
            app.page = page;
            seen = pages.size();
        }
    }

    /** From the start (language, push port) to the sponsor splash. */
    static void toSplash() throws Exception {
        restart();
        await(0);
        post(10000);
        await(25);
    }

    static void opened(String url) throws Exception {
        until("browser opens " + url + ": " + browser, () -> Boolean.valueOf(browser.contains(url)));
    }

    /** Waits until the page state is shown (after those already awaited) and the wrapper is settled. */
    static void await(int state) throws Exception {
        Integer page = new Integer(state);
        for (int i = 0; i < 400 && pages.indexOf(page, seen) < 0; i++) Thread.sleep(20);
        assertTrue("page " + state + " not shown; pages " + pages + " after " + seen, pages.indexOf(page, seen) >= 0);
        seen = pages.indexOf(page, seen) + 1;
        settle();
    }

    /** @return true while the wrapper (not the game or nobody) is in control */
    static boolean active() throws Exception {
        Field f = AppState.class.getDeclaredField("active");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    static void until(String what, java.util.concurrent.Callable done) throws Exception {
        for (int i = 0; i < 400 && !Boolean.TRUE.equals(done.call()); i++) Thread.sleep(20);
        assertTrue(what, Boolean.TRUE.equals(done.call()));
    }

    /** A command as the page delivers it (once the wrapper is settled). */
    static void post(int code) throws Exception {
        settle();
        app.postEvent(new AppEvent((short) code));
    }

    /** A key on the page shown. */
    static void key(int gameAction) throws Exception {
        settle();
        Canvas page = (Canvas) Display.getDisplay(MidletHolder.midlet).getCurrent();
        java.lang.reflect.Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        pressed.setAccessible(true);
        pressed.invoke(page, gameAction == Canvas.FIRE ? -5 : page.getKeyCode(gameAction));
    }

    /** Sends an SMS to the wrapper's port, as a licence server would (the test's operator carries it). */
    static void sms(Object payload) throws Exception {
        org.microemu.cldc.sms.Connection.setOperator(new org.microemu.cldc.sms.Connection.Operator() {
            public void send(String address, String text) {
            }
        });
        MessageConnection c = (MessageConnection) Connector.open("sms://+4930123456:" + app.getStore().getInt(18));
        Message m;
        if (payload instanceof byte[]) {
            m = c.newMessage(MessageConnection.BINARY_MESSAGE);
            ((BinaryMessage) m).setPayloadData((byte[]) payload);
        } else {
            m = c.newMessage(MessageConnection.TEXT_MESSAGE);
            ((TextMessage) m).setPayloadText((String) payload);
        }
        try {
            c.send(m);
        } finally {
            c.close();
            org.microemu.cldc.sms.Connection.setOperator(null);
        }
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
