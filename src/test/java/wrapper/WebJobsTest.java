/*
 * Runs the web jobs in name order, a_ through y_, because later tests rely on earlier state: b_
 * restarts on the store a_ left with its two menu clicks counted under 26. Before each test the
 * JAD and the browser record are reset. serve() starts a PingServer on a free loopback port and
 * points FM-Service-Ping-Url at it, and stop() shuts that server down after every test. current()
 * reads NavigationController's private currentMachine by reflection, so tests can wait until a
 * given state machine has control.
 */
package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.PingServer;

/**
 * The jobs that use the ping/update server stand-in and the browser
 * (MicroEmulator's platformRequest), each from the wrapper's start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebJobsTest {

    static final String TXID = "4F2A9C71D03E";
    static final String DOWNLOAD = "http://localhost:8099/download/td.jad";
    static PingServer server;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void jad() {
        Phone.jadAsFiled();
        Phone.browser.removeAllElements();
    }

    @After
    public void stop() {
        // The field is nulled so that a test which never calls serve(), or a second stop() as in
        // c_'s loop, does not stop a server twice.
        if (server != null) server.stop();
        server = null;
    }

    static void serve(String version, boolean mandatory) throws Exception {
        // Port 0 lets the system pick a free port, and getPort() then reads the one chosen for the
        // JAD URL.
        server = new PingServer(0, version, DOWNLOAD, mandatory);
        Phone.jad.putValue("FM-Service-Ping-Url", "http://localhost:" + server.getPort() + "/ping");
    }

    static Object current() throws Exception {
        Field f = NavigationController.class.getDeclaredField("currentMachine");
        f.setAccessible(true);
        return f.get(Phone.app.handler);
    }

    @Test
    public void a_menuCrossSellOpensTheLinkAndComesBackAlsoAfterTheTimeout() throws Exception {
        Phone.toSplash();
        Phone.post(54);
        Phone.await(1);
        Phone.post(1000);
        Phone.opened("http://localhost:8080/more-games?txid=" + TXID);
        // Polls until the navigation has handed control back to the menu's PurchaseStateMachine.
        Phone.until("back in the menu", () -> Boolean.valueOf(current() instanceof PurchaseStateMachine));
        Phone.post(35); // the menu's machine answers again: help
        Phone.await(5);
        Phone.post(18);
        Phone.await(1);
        // the link cannot be opened (no txid rule in the JAD): error page, the 10 s timeout brings it back
        Phone.jad.remove(new java.util.jar.Attributes.Name("FM-Append-Txid-To-Urls-Enabled"));
        Phone.post(1000);
        Phone.await(19);
        // Cancelling the task and running it directly fires the timeout at once, instead of
        // waiting the 10 s.
        java.util.TimerTask timeout = CrossSellState.getTimeoutTask((CrossSellState) current());
        timeout.cancel();
        timeout.run();
        Phone.until("back in the menu", () -> Boolean.valueOf(current() instanceof PurchaseStateMachine));
        assertEquals(2, Phone.app.getStore().readCount(26)); // menu item clicks, for the ping
    }

    @Test
    public void b_pingSendsTheStoredEventsNoUpdateWhenCurrent() throws Exception {
        serve("1.0.0", false);
        Phone.restart(false); // the store of a_ with its menu clicks
        Phone.await(25);
        // Two pings are expected: the start event (event=1) and the stored menu clicks (event=4,
        // data=0, status=2).
        Phone.until("pinged", () -> Boolean.valueOf(server.getEvents().size() == 2));
        String start = (String) server.getEvents().elementAt(0);
        assertTrue(start, start.startsWith("ttype=4&txid=" + TXID + "&event=1&data=&status=0&date="));
        String clicks = (String) server.getEvents().elementAt(1);
        assertTrue(clicks, clicks.startsWith("ttype=4&txid=" + TXID + "&event=4&data=0&status=2&date="));
        // After sending, the stored click count must fall to zero. Flag 3 stays unset because the
        // server's 1.0.0 offers no update, the same way c_ ties flag 3 to an update.
        Phone.until("events sent are dropped", () -> Boolean.valueOf(Phone.app.getStore().readCount(26) == 0));
        assertFalse(Phone.app.getStore().hasFlag(3));
        Phone.post(54);
        Phone.await(1);
    }

    @Test
    public void c_updateOptionalThenMandatoryThenNoneAfterTheUpdate() throws Exception {
        // Each row holds the server's version, its mandatory flag and the page expected after
        // post(54). Row 0, for example, offers an optional 1.0.1 and expects page 27. The rows run
        // optional, then mandatory, then no update.
        String[][] answers = {{"1.0.1", "false", "27"}, {"2.0", "true", "24"}, {"1.0.0", "false", "1"}};
        for (int i = 0; i < answers.length; i++) {
            stop();
            serve(answers[i][0], Boolean.valueOf(answers[i][1]).booleanValue());
            // Only the first round starts from the splash. Later rounds restart the wrapper and
            // wait for page 25 before the new answer is checked.
            if (i == 0) Phone.toSplash();
            else {
                Phone.restart(false);
                Phone.await(25);
            }
            final boolean update = i < 2;
            Phone.until("answer stored", () -> Boolean.valueOf(server.getEvents().size() > 0
                && Phone.app.getStore().hasFlag(3) == update));
            // Flag 4 is checked only when an update is offered: it is true for the mandatory 2.0
            // round and false for 1.0.1.
            if (update) assertEquals(i == 1, Phone.app.getStore().getFlag(4));
            Phone.post(54);
            Phone.await(Integer.parseInt(answers[i][2]));
        }
        // The download URL from the update answers is still stored under 9 after the closing 1.0.0
        // round.
        assertEquals(DOWNLOAD, Phone.app.getStore().getValue(9));
    }

    @Test
    public void d_sponsorSplashMenuAndOffer() throws Exception {
        Phone.toSplash();
        Phone.post(53);
        Phone.await(26);
        Phone.post(2000);
        Phone.opened("http://www.example.com/sponsor?txid=" + TXID);
        Phone.until("back in the menu", () -> Boolean.valueOf(current() instanceof PurchaseStateMachine));
        Phone.post(54); // the offer's machine has handed back (72, after 1 s)
        Phone.await(1);
    }

    @Test
    public void y_updateDownloadOpensTheUrlAndEnds() throws Exception {
        // The y_ prefix sorts this test after the others under NAME_ASCENDING, and it leaves the
        // wrapper no longer active.
        serve("1.1", true);
        Phone.toSplash();
        Phone.until("answer stored", () -> Boolean.valueOf(Phone.app.getStore().hasFlag(3)));
        Phone.post(54);
        Phone.await(24);
        Phone.post(47);
        Phone.opened(DOWNLOAD);
        assertFalse(Phone.active());
    }
}
