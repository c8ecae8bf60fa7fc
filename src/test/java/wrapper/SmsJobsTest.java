package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.wireless.messaging.MessageConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.sms.Connection;

/** The SMS jobs from the wrapper's start (GameMidlet on MicroEmulator): push port, buying, licence SMS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsJobsTest {

    /**
     * Transaction id the expected SMS texts must carry; it is also the key for the LicenseCodec
     * that builds expected codes and licence payloads.
     */
    static final String TXID = "4F2A9C71D03E";
    /** SMS the operator took; filled only when a test makes the billing pay. */
    static final Vector sent = new Vector();

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void jad() {
        Phone.jadAsFiled();
        // Added after jadAsFiled on every run, so a test that changes the JAD (as f does with
        // TransactionID) cannot leak into the next one.
        Phone.jad.putValue("FM-Purchase-Option-3", "TOWERQ;12345;0.99 EUR;1;60;2;1 hour;Quit and wait");
        Phone.jad.putValue("FM-Purchase-Option-4", "TOWERL;12345;2.99 EUR;3;0;3;Full by 3 SMS;Three SMS");
    }

    @After
    public void unpaid() {
        // With no operator an SMS send throws IOException; d relies on that for its unpaid check,
        // so every test starts unpaid.
        Connection.setOperator(null);
        sent.removeAllElements();
    }

    /** The billing pays: a test-side operator that takes the SMS. */
    static void paying() {
        // Records each SMS as "number>text", the form the expected strings in c and e are built
        // in, e.g. "12345>TOWER ...".
        Connection.setOperator(new Connection.Operator() {
            public void send(String number, String text) {
                sent.addElement(number + ">" + text);
            }
        });
    }

    /** From the start to the shown menu page (1 while playable, 2 when locked). */
    static void toMenu(int menuPage) throws Exception {
        Phone.restart();
        Phone.await(0);
        Phone.post(10000); // the language
        Phone.await(22);   // the phone will ask for the SMS permissions
        // The playable path passes the sponsor splash (25) and leaves it with 54; the locked path
        // goes from 22 straight to page 2.
        if (menuPage == 1) {
            Phone.await(25);  // sponsor splash
            Phone.post(54);
        }
        Phone.await(menuPage);
    }

    /** Buy (31), the option at index, its detail page, send. */
    static void buy(int index) throws Exception {
        // From the menu 31 opens the options page; choose then picks the entry.
        Phone.post(31);
        choose(index);
    }

    static void choose(int index) throws Exception {
        Phone.await(6);
        // Selection starts on the first entry, so index 2 means two DOWN presses before FIRE opens
        // the detail page (7), where 18 sends.
        for (int i = 0; i < index; i++) Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.await(7);
        Phone.post(18);
    }

    static Object flow() throws Exception {
        // The navigation's running state machine; during a purchase it is the SmsPurchaseFlow that
        // timer and test e read.
        Field f = NavigationController.class.getDeclaredField("currentMachine");
        f.setAccessible(true);
        return f.get(Phone.app.handler);
    }

    /** Runs the flow's pending timer (30 s / 15 s) at once. */
    static void timer(String name) throws Exception {
        Field f = SmsPurchaseFlow.class.getDeclaredField(name);
        f.setAccessible(true);
        TimerTask t = (TimerTask) f.get(flow());
        // Cancelled first so the scheduled run cannot fire again later; run() then does the
        // timeout work at once, on the test thread.
        t.cancel();
        t.run();
    }

    @Test
    public void a_pushPortIsRegisteredOnTheFirstStartOrRefused() throws Exception {
        toMenu(1);
        int port = Phone.app.getStore().getInt(18);
        // The value at store key 18 is used as the SMS port (see Phone.sms); a first start must
        // place it in 16000–16999.
        assertTrue("port " + port, port >= 16000 && port < 17000);
        // the phone refuses the push registration: page 29, or 17 when push is denied for good
        Field impl = PushRegistry.class.getDeclaredField("impl");
        impl.setAccessible(true);
        Object registry = impl.get(null);
        // Replaces the registry delegate with a proxy that refuses registerConnection with
        // SecurityException and forwards every other call.
        impl.set(null, java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {org.microemu.microedition.io.PushRegistryDelegate.class},
            (proxy, method, args) -> {
                if (method.getName().equals("registerConnection")) throw new SecurityException("denied");
                return method.invoke(registry, args);
            }));
        try {
            // Two passes: permission -1 must end on page 29, permission 0 on page 17; restart
            // empties the store, so key 18 stays 0 in both.
            for (int denied = -1; denied <= 0; denied++) {
                MIDletSystemProperties.setPermission("javax.microedition.io.PushRegistry", denied);
                Phone.restart();
                Phone.await(0);
                Phone.post(10000);
                Phone.await(denied == 0 ? 17 : 29);
                assertEquals(0, Phone.app.getStore().getInt(18));
            }
        } finally {
            // Puts back the real delegate and permission even if an assertion failed, since later
            // tests share the emulator.
            impl.set(null, registry);
            MIDletSystemProperties.setPermission("javax.microedition.io.PushRegistry", -1);
        }
    }

    @Test
    public void b_billingRefusesEveryFlowThenRetryAndBack() throws Exception {
        toMenu(1);
        for (int option = 0; option < 4; option++) {
            // Only from the second option on: the first buy starts from the menu, later ones go
            // back to the options page first.
            if (option > 0) Phone.post(14); // back to the options
            buy(option);
            // No operator, so sending fails and page 14 appears; the retry (18) fails the same way
            // and returns to 14.
            Phone.await(14); // sending failed: retry offered
            Phone.post(18);
            Phone.await(14);
        }
        assertEquals(26, Phone.app.createRequestFactory().resolvePlan());
        assertTrue(!Phone.app.getStore().hasFlag(25));
        // retry after the billing pays: the purchase SMS goes out, the wait begins
        paying();
        Phone.post(18);
        Phone.await(28);
        assertEquals(1, sent.size());
    }

    @Test
    public void c_flow0SendsWaitsTimesOutThenTheLicenceSmsArrives() throws Exception {
        toMenu(1);
        paying();
        buy(0);
        Phone.await(8);
        int port = Phone.app.getStore().getInt(18);
        String code = new LicenseCodec(TXID).encode((byte) 0, 0);
        // Text is keyword, TXID, the push port and the encoded purchase (type 0, amount 0), then
        // 0.
        assertEquals("[12345>TOWER " + TXID + " " + port + " " + code + " 0]", sent.toString());
        assertTrue(Phone.app.getStore().hasFlag(25));
        // Runs the send timeout without waiting for it, so page 15 shows before any licence
        // arrives.
        timer("sendTimeout");
        Phone.await(15); // no licence yet
        Phone.sms(Phone.licence(0, 0, TXID));
        Phone.await(9);
        assertEquals(29, Phone.app.getStore().readInt(23));
        // The licence SMS clears the pending purchase, so the count at key 25 reads -1.
        assertEquals(-1, Phone.app.getStore().readCount(25)); // no purchase pending
        Phone.post(67);
        Phone.await(1);
        assertEquals(29, Phone.app.createRequestFactory().resolvePlan());
    }

    @Test
    public void d_lockedMenuListensForTheLicenceAndRefusesWrongSms() throws Exception {
        // Five payloads, one per restart: the first three (plain text, a licence for another txid,
        // two bare bytes) must be refused with page 19 and plan 30. The last two are valid
        // licences whose text lands in UiStateController.licenseInfo.
        Object[] sms = {"TB licence please", Phone.licence(2, 5, "OTHER-TXID"), "12".getBytes(),
            Phone.licence(1, 90, TXID), Phone.licence(2, 5, TXID)};
        // Expected licence texts: type 1 with amount 90 shows as "1 h 30 min", type 2 with amount
        // 5 shows as the number 5.
        String[] shows = {null, null, null, Localization.getStrings()[214] + "1 h 30 min",
            Localization.getStrings()[212] + 5};
        Field licence = UiStateController.class.getDeclaredField("licenseInfo");
        licence.setAccessible(true);
        for (int i = 0; i < sms.length; i++) {
            Phone.restart();
            toMenuLocked();
            if (i == 0) { // only a test's operator carries an SMS, even to the port
                // Without an operator the send must throw IOException; reaching fail means the
                // unpaid billing sent an SMS.
                MessageConnection c = (MessageConnection) Connector.open("sms://+49301:" + Phone.app.getStore().getInt(18));
                try {
                    c.send(c.newMessage(MessageConnection.TEXT_MESSAGE));
                    fail("the unpaid billing sent an SMS");
                } catch (IOException e) {
                    c.close();
                }
            }
            Phone.sms(sms[i]);
            if (shows[i] == null) {
                Phone.await(19);
                assertEquals(30, Phone.app.createRequestFactory().resolvePlan());
            } else {
                Phone.await(9);
                Phone.post(67);
                Phone.await(1);
                // Accepted licences give plan 27 + i - 3: i = 3 gives 27, i = 4 gives 28.
                assertEquals(27 + i - 3, Phone.app.createRequestFactory().resolvePlan());
                assertEquals(shows[i], licence.get(null));
            }
        }
    }

    /**
     * Must follow Phone.restart, which it does not call itself.
     */
    static void toMenuLocked() throws Exception {
        Phone.await(0);
        // Written before the language is chosen, so the start ends on the locked menu (2) instead
        // of the splash.
        Phone.app.getStore().writeNumber(19, 3L); // the free plays are used up
        Phone.post(10000);
        Phone.await(22);
        Phone.await(2);
    }

    @Test
    public void e_flow1UnlocksAtOnceFlow3SendsOneSmsPerPriceShare() throws Exception {
        toMenu(1);
        paying();
        buy(1);
        Phone.await(8);
        // Here the text carries 0 where c has the port, and the code is encode(2, 10).
        assertEquals("[12345>TOWER10 " + TXID + " 0 " + new LicenseCodec(TXID).encode((byte) 2, 10) + " 0]",
            sent.toString());
        Phone.await(9); // after 5 s
        assertEquals(28, Phone.app.createRequestFactory().resolvePlan());
        Phone.post(67);
        Phone.await(1);
        // loop flow: 2.99 EUR at 0.99 EUR an SMS = 3 SMS, keyword numbered from the second
        sent.removeAllElements();
        // Index 3 is the loop option: the first SMS goes out on buy, each resendTimeout offers the
        // next (31, then 30 for the last), and 18 sends it.
        buy(3);
        Phone.await(28);
        assertEquals(3, SmsPurchaseFlow.getTotalSmsCount((SmsPurchaseFlow) flow()));
        timer("resendTimeout");
        Phone.await(31);
        Phone.post(18);
        Phone.await(28);
        timer("resendTimeout");
        Phone.await(30); // the last one
        Phone.post(18);
        Phone.await(9);
        assertEquals(3, sent.size());
        // The keyword is numbered from the second SMS: TOWERL1, then TOWERL2.
        assertTrue(sent.elementAt(1).toString().startsWith("12345>TOWERL1 "));
        assertTrue(sent.elementAt(2).toString().startsWith("12345>TOWERL2 "));
        assertEquals(29, Phone.app.createRequestFactory().resolvePlan());
    }

    @Test
    public void f_smsTextOver160CharactersIsNotSent() throws Exception {
        toMenu(1);
        paying();
        StringBuffer txid = new StringBuffer();
        while (txid.length() < 100) txid.append("TXID");
        Phone.jad.putValue("TransactionID", txid.toString());
        buy(0);
        Phone.await(19);
        assertEquals(0, sent.size());
    }

    @Test
    public void z_flow2SendsThenTheGameCloses() throws Exception {
        toMenu(1);
        paying();
        buy(2);
        Phone.await(16); // the licence comes by SMS; the game closes
        assertEquals(1, sent.size());
        assertTrue(Phone.app.getStore().hasFlag(25));
        // Page 16 with 18 ends the MIDlet, checked through MIDlet's private destroyed flag.
        Phone.post(18);
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(MidletHolder.midlet));
    }
}
