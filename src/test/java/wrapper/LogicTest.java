/*
 * Runs the wrapper's classes directly on one headless emulator MIDlet that is booted once for the
 * class. Before each test, the command log is emptied, the JAD is reset to a fixed set of keys and
 * the wrapper's record store is deleted. Controllers made by app() send their commands to
 * RECORDER, which logs the command codes, so tests assert on the codes that were emitted. JAD keys
 * are written into the emulator's parsed descriptor, so the classes under test read them as real
 * properties.
 */
package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import com.jamba.engine.RecordHasNoDataException;

/**
 * The wrapper's logic through its real classes on MicroEmulator headless:
 * state-machine protocol and routing, record store, plan decision, purchases,
 * licence codes, JAD keys.
 */
public class LogicTest {

    /**
     * The record store that RecordManager opens here; clean() deletes it, so each test starts from
     * the defaults.
     */
    static final String STORE = "tb4b-wrapper";
    /**
     * The transaction ID put in the JAD; licence codes are bound to it, and decoding with any
     * other ID yields null.
     */
    static final String TXID = "TX0815";
    static UiTestMidlet midlet;
    static Attributes jad;
    /**
     * Command codes recorded by RECORDER in the order they arrive.
     */
    static final Vector codes = new Vector();

    /** Records the commands the controller delivers. */
    static final CommandHandler RECORDER = new CommandHandler() {
        public short handle(Event command) {
            codes.addElement(new Integer(command.getCode()));
            return -1;
        }
    };

    @BeforeClass
    public static void boot() throws Exception {
        // The MIDlet is shared through MidletHolder so that wrapper classes which look it up find
        // this instance.
        midlet = UiTestMidlet.boot();
        assertNotNull("MicroEmulator did not start the MIDlet", midlet);
        MidletHolder.midlet = midlet;
        // The emulator keeps the parsed JAD in a private field of Common; its main attributes are
        // the map behind the MIDlet's properties, so putValue on jad changes what getAppProperty
        // returns.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        jad = ((java.util.jar.Manifest) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    @Before
    public void clean() throws Exception {
        codes.removeAllElements();
        // Cleared and then refilled with the baseline keys; keys such as trial counts must be put
        // after this, at the start of each test.
        jad.clear();
        jad.putValue("MIDlet-1", "Tower Defence, /icon.png, GameMidlet");
        jad.putValue("MIDlet-Name", "Tower Defence");
        jad.putValue("MIDlet-Version", "1.0.0");
        jad.putValue("TransactionID", TXID);
        jad.putValue("MenuItem1Url", "http://example.com/more");
        // openRecordStore with create set to false throws when the store is absent, so the delete
        // runs only for a store that exists.
        try {
            RecordStore.openRecordStore(STORE, false).closeRecordStore();
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // not there yet
        }
    }

    static AppController app() {
        return new AppController(midlet, RECORDER);
    }

    /** Waits until the display shows a new page of the kind; returns it. */
    static Object waitFor(Class kind, Object old) throws Exception {
        // Page changes happen on other threads, so the display is polled every 20 ms for up to
        // five seconds until it shows a new object of the given class.
        long end = System.currentTimeMillis() + 5000;
        Object shown = Display.getDisplay(midlet).getCurrent();
        while ((shown == old || !kind.isInstance(shown)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shown = Display.getDisplay(midlet).getCurrent();
        }
        assertTrue("shows " + shown, shown != old && kind.isInstance(shown));
        return shown;
    }

    /** A state machine that logs "state:code" for every event it gets. */
    static class Logger extends StateMachine {
        final StringBuffer log = new StringBuffer();

        Logger() {
            super((short) 0);
        }

        protected short transition(short state, Event command) {
            // Code 5 moves to state 1 and returns -1; every other event returns -2.
            log.append(state).append(':').append(command.getId()).append(' ');
            if (command.getCode() == 5) {
                setState((short) 1);
                return -1;
            }
            return -2;
        }
    }

    @Test
    public void protocolEntersAndLeavesStates() {
        Logger m = new Logger();
        m.start();
        // The expected log shows the protocol: start enters state 0 with id -1, each event is
        // logged with its id, and setState first leaves the old state with -2 and then enters the
        // new one with -1.
        assertEquals(-2, m.handle(new AppEvent((short) 7)));
        assertEquals(-1, m.handle(new AppEvent((short) 5)));
        assertEquals(-2, m.handle(new AppEvent((short) 7)));
        assertEquals("0:-1 0:7 0:5 0:-2 1:-1 1:7 ", m.log.toString());
    }

    @Test
    public void childHandlesFirstThenParent() throws Exception {
        // A trial of three plays without a sponsor page; with no locale stored, navigation starts
        // on the language page.
        jad.putValue("jamba-pas-freeTrialPlayCount", "3");
        jad.putValue("FM-Unlock-Url", "http://example.com/unlock");
        jad.putValue("FM-Sponsor-Enabled", "false");
        NavigationController nav = new NavigationController();
        AppController app = AppState.current;
        Object page = Display.getDisplay(midlet).getCurrent();
        nav.handle(new AppEvent((short) -1));
        page = waitFor(BaseScreen.class, page); // language page: no locale known
        // Event 10000 on the language page stores en_GB in record 6 and moves on to the menu form.
        app.postEvent(new AppEvent((short) 10000));
        assertEquals("en_GB", app.getStore().readString(6));
        // menu with the licence (TrialCommandHandler under the purchase machine)
        page = waitFor(LocalizedForm.class, page);
        app.postEvent(new AppEvent((short) 35)); // not the child's: the purchase machine shows help
        page = waitFor(TextPage.class, page);
        // Event 18 leaves the help text and returns to the menu form.
        app.postEvent(new AppEvent((short) 18));
        waitFor(LocalizedForm.class, page);
        nav.onIdle();
    }

    @Test
    public void playsAreCountedUntilTheTrialEnds() throws Exception {
        // Two free plays: start emits 26, the plan resolvePlan gives for a play-count trial. Each
        // play event, 12, emits 43 and raises the counter in record 19, and after both plays the
        // plan is 30.
        jad.putValue("jamba-pas-freeTrialPlayCount", "2");
        AppController app = app();
        app.initPage();
        app.getMenuItems();
        TrialCommandHandler trial = new TrialCommandHandler(app);
        trial.start();
        assertEquals("[26]", codes.toString());
        trial.handle(new AppEvent((short) 26));
        for (int play = 1; play <= 2; play++) {
            codes.removeAllElements();
            trial.handle(new AppEvent((short) 12));
            assertEquals("[43]", codes.toString());
            assertEquals(play, app.getStore().readInt(19));
        }
        assertEquals(30, app.createRequestFactory().resolvePlan());
        trial.onIdle();
    }

    @Test
    public void recordsKeepOneNumberWhateverTheAccessor() throws Exception {
        // On a fresh store, the byte 26 is written as the default of record 23.
        RecordManager s = new RecordManager(STORE, (byte) 26, 1);
        assertEquals(26, s.readInt(23));
        // Record 11 reads 0 as a long, but readLong on the unwritten record 18 throws, even though
        // readInt, getInt and readCount on 18 return 0.
        assertEquals(0L, s.readLong(11));
        assertEquals(0, s.readInt(19));
        assertEquals(0, s.getInt(18));
        assertEquals(0, s.readCount(18));
        assertNull(s.readString(6));
        assertFalse(s.hasFlag(3));
        try {
            s.readLong(18);
            fail("empty record read");
        } catch (RecordHasNoDataException e) {
            // expected
        }
        // Each record holds one number, whatever accessor wrote it: setInt is readable as a long,
        // and writeNumber 3 followed by setLong gives 3 + 1 = 4 through readCount.
        s.setInt(20, 5);
        assertEquals(5L, s.readLong(20));
        s.writeNumber(19, 3L);
        s.setLong(19, s.readInt(19) + 1L);
        assertEquals(4, s.readCount(19));
        // 5000000000 is beyond the int range, so readInt gives Integer.MAX_VALUE instead of a
        // truncated value.
        s.setTimestamp(12, 5000000000L);
        assertEquals(5000000000L, s.readLong(12));
        assertEquals(Integer.MAX_VALUE, s.readInt(12));
        s.saveValue(18, 16001);
        assertEquals(16001, s.getInt(18));
        s.setBoolean(4, true);
        assertTrue(s.getFlag(4));
        s.setString(9, "http://example.com/new");
        assertEquals("http://example.com/new", s.getValue(9));
        s.saveBytes(new byte[] { 1, 2, 3 });
        assertEquals(3, s.readRecord().length);
        // writeLong on 25, countClick and setTimestamp on 13 leave three events with eventIDs 1, 3
        // and 4, the first naming record 13; clearRecord on 25 leaves two.
        s.writeLong(25, 1L);
        s.countClick(0);
        s.setTimestamp(13, 123L);
        Hashtable[] events = s.readEvents(1);
        assertEquals(3, events.length);
        assertEquals("1", events[0].get("eventID"));
        assertEquals("13", events[0].get("rms_id"));
        assertEquals("3", events[1].get("eventID"));
        assertEquals("4", events[2].get("eventID"));
        s.clearRecord(25, -1L);
        assertEquals(2, s.readEvents(1).length);
        assertEquals(26, new RecordManager(STORE, (byte) 25, 1).readInt(23)); // defaults do not overwrite
    }

    @Test
    public void planDecision() throws Exception {
        // A ten-minute time trial gives plan 25. The meter task counts one minute per run in
        // record 11, so after nine runs one minute remains and the tenth run ends the trial with
        // 30.
        jad.putValue("jamba-pas-freeTrialPeriodMins", "10");
        AppController app = app();
        FreeTrialState plan = app.createRequestFactory();
        assertEquals(25, plan.resolvePlan());
        TimerTask meter = DisplayManager.createTask(10 * 60000L, app.getStore(), (short) 11);
        for (int minute = 0; minute < 9; minute++) {
            meter.run();
        }
        assertEquals(25, plan.resolvePlan());
        assertEquals(1, plan.getRemainingPeriodMinutes());
        meter.run();
        assertEquals(30, plan.resolvePlan());

        clean();
        jad.putValue("jamba-pas-freeTrialPlayCount", "1");
        app = app();
        // A one-play trial gives 26 until record 19 holds one play, then 30.
        assertEquals(26, app.createRequestFactory().resolvePlan());
        app.getStore().writeNumber(19, 1L);
        assertEquals(30, app.createRequestFactory().resolvePlan());

        clean();
        app = app();
        assertEquals(30, app.createRequestFactory().resolvePlan()); // no trial in the JAD
        LicenseCodec codec = new LicenseCodec(TXID);
        // A stored licence for option 1 with value 20 gives 27; once record 12 reaches 20 minutes
        // in milliseconds, the plan is 30.
        app.getStore().saveBytes(codec.encodePurchase((byte) 1, 20, TXID));
        app.setPurchaseOption((byte) 1, 20);
        assertEquals(27, app.createRequestFactory().resolvePlan());
        app.getStore().setTimestamp(12, 20 * 60000L);
        assertEquals(30, app.createRequestFactory().resolvePlan());

        // Option 2 with the value 3 gives 28. Record 21 must agree with the licence's 3, so 30
        // there gives plan 30, and with 21 back at 3, record 20 at 3 also gives 30.
        app.getStore().saveBytes(codec.encodePurchase((byte) 2, 3, TXID));
        app.setPurchaseOption((byte) 2, 3);
        assertEquals(28, app.createRequestFactory().resolvePlan());
        app.getStore().setInt(21, 30); // more plays than the licence holds
        assertEquals(30, app.createRequestFactory().resolvePlan());
        app.getStore().setInt(21, 3);
        app.getStore().setInt(20, 3);
        assertEquals(30, app.createRequestFactory().resolvePlan());

        // Option 3 with 0 gives 29.
        app.setPurchaseOption((byte) 3, 0);
        assertEquals(29, app.createRequestFactory().resolvePlan());
    }

    @Test
    public void purchaseOptionsAndRefusals() throws Exception {
        AppController app = app();
        RecordManager s = app.getStore();
        // setPurchaseOption writes the plan to record 23; option 0 gives 29, option 1 stores its
        // value in 22, and option 2 stores it in 21 and sets 20 to 0.
        app.setPurchaseOption((byte) 0, 0);
        assertEquals(29, s.readInt(23));
        app.setPurchaseOption((byte) 1, 45);
        assertEquals(27, s.readInt(23));
        assertEquals(45, s.readInt(22));
        app.setPurchaseOption((byte) 2, 7);
        assertEquals(28, s.readInt(23));
        assertEquals(7, s.readInt(21));
        assertEquals(0, s.readInt(20));
        // Option 4, a negative value and 40000 are each refused with IllegalArgumentException, and
        // after every refusal record 23 holds 30.
        int[][] refused = { { 4, 1 }, { 1, -1 }, { 2, 40000 } };
        for (int i = 0; i < refused.length; i++) {
            try {
                app.setPurchaseOption((byte) refused[i][0], refused[i][1]);
                fail("accepted " + refused[i][0] + "/" + refused[i][1]);
            } catch (IllegalArgumentException e) {
                assertEquals(30, s.readInt(23));
            }
        }
    }

    @Test
    public void licenceCodesRoundTripAndNothingElse() throws Exception {
        LicenseCodec codec = new LicenseCodec(TXID);
        // For each type from 0 to 3, a licence encoded for TXID survives the trip through hex and
        // decode, and parse reads the same value; another transaction ID makes decode and
        // parseLicense return null.
        for (byte type = 0; type <= 3; type++) {
            byte[] licence = codec.encodePurchase(type, 11, TXID);
            Receipt r = codec.parseLicense(codec.decode(hex(licence)), TXID);
            assertEquals(type, r.kind);
            assertEquals(11, r.value);
            assertEquals(11, codec.parse(licence, TXID).value);
            assertNull(new LicenseCodec("OTHER").decode(hex(licence)));
            assertNull(codec.parseLicense(licence, "OTHER"));
            // Flipping bit 4 in any single byte makes both decode and parseLicense return null, so
            // every byte of the licence is checked.
            for (int i = 0; i < licence.length; i++) {
                byte[] changed = (byte[]) licence.clone();
                changed[i] ^= 0x10;
                assertNull("byte " + i, codec.decode(hex(changed)));
                assertNull("byte " + i, codec.parseLicense(changed, TXID));
            }
        }
        // A purchase request from encode decodes, but parseLicense does not accept it; decode
        // rejects the lower-case form of the hex and empty text.
        String request = codec.encode((byte) 0, 0);
        assertNotNull(codec.decode(request));
        assertNull("a purchase request is no licence", codec.parseLicense(codec.decode(request), TXID));
        assertNull(codec.decode(request.toLowerCase()));
        assertNull(codec.decode(""));
        assertNull(codec.parseLicense(new byte[32], TXID));
    }

    @Test
    public void jadKeys() {
        // Continuation lines in a JAD value, a CRLF followed by a space, are joined by
        // getAppProperty.
        jad.putValue("MenuItem1Url", "http://example.com/a\r\n b\r\n c");
        AppController app = app();
        assertEquals("http://example.com/abc", app.getAppProperty("MenuItem1Url"));
        try {
            // A missing required key throws IllegalStateException whose message names the key.
            app.getRequiredProperty("FM-Loop-Flow-SMS-Price");
            fail("missing key accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().indexOf("FM-Loop-Flow-SMS-Price") >= 0);
        }
        // A purchase option is split at semicolons: the price text "2,50 EUR" parses to 250, the
        // fourth field gives code 2 and the sixth gives flow state 1.
        jad.putValue("FM-Purchase-Option-1", "KEY;12345;2,50 EUR;2;5;1;Five plays;More");
        ListEntry[] options = PurchaseOptionsLoader.load(app);
        assertEquals(1, options.length);
        assertEquals(250, ListEntry.parsePrice(options[0].getPriceText()));
        assertEquals(2, options[0].getCode());
        assertEquals(1, options[0].getFlowState());
        assertFalse(app.needsActivation());
    }

    @Test
    public void delayedTaskPostsUnlessCancelled() throws Exception {
        AppController app = app();
        // Both tasks wait 30 ms and only the cancelled one never posts, so after 300 ms only 99
        // has reached RECORDER.
        app.createTimerTask(30L, new AppEvent((short) 99));
        app.createTimerTask(30L, new AppEvent((short) 98)).cancel();
        Thread.sleep(300);
        assertEquals("[99]", codes.toString());
    }

    /**
     * Upper-case hex, two digits per byte with the high nibble first; decode needs this case and
     * rejects lower case.
     */
    static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append("0123456789ABCDEF".charAt((b[i] >> 4) & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
        }
        return s.toString();
    }
}
