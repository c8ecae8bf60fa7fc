package wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The SMS jobs from the wrapper's start, with the SMS and billing stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Before
    public void jad() {
        Phone.jadAsFiled();
    }

    @Test
    public void a_pushPortIsRegisteredOnTheFirstStart() throws Exception {
        Phone.restart();
        Phone.await(0);
        Phone.post(10000);
        Phone.await(22);
        Phone.await(25);
        int port = Phone.app.getStore().getInt(18);
        assertTrue("port " + port, port >= 16000 && port < 17000);
        System.out.println("PAGES " + Phone.pages);
    }
}
