/*
 * Runs the FM-Unlock-Url purchase twice in one test. The first time uses MicroEmulator's own
 * EmulatorContext, so the MIDlet stays active after the shop URL opens. Then the context is
 * swapped by reflection for a proxy whose platformRequest answers true, and after the same request
 * the wrapper must no longer be active.
 */
package wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Buying through FM-Unlock-Url, from the wrapper's start: the browser opens the shop. */
public class UnlockUrlTest {

    @Test
    public void unlockUrlOpensTheShopAndEndsTheWrapperWhenThePhoneAsks() throws Exception {
        Phone.boot();
        Phone.jadAsFiled();
        Phone.jad.putValue("FM-Unlock-Url", "http://localhost:8080/unlock");
        int start = Phone.pages.size();
        Phone.toSplash(); // no push port needed: no page 22
        assertFalse(Phone.pages.subList(start, Phone.seen).contains(new Integer(22)));
        Phone.post(54);
        Phone.await(1);
        Phone.post(31);
        Phone.opened("http://localhost:8080/unlock");
        assertTrue("MicroEmulator opens it beside the running MIDlet", Phone.active());
        // a phone that must close the MIDlet for the browser (platformRequest answers true)
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        // The real context is kept so the proxy can forward every call to it and replace only
        // platformRequest's result.
        final Object context = f.get(MIDletBridge.getMicroEmulator());
        f.set(MIDletBridge.getMicroEmulator(), Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {EmulatorContext.class}, (proxy, method, args) -> {
                Object answer = method.invoke(context, args);
                return method.getName().equals("platformRequest") ? Boolean.TRUE : answer;
            }));
        // Empties the browser record left by the first request before the same menu step is
        // repeated against the proxy.
        Phone.browser.removeAllElements();
        Phone.post(31);
        Phone.opened("http://localhost:8080/unlock");
        assertFalse(Phone.active());
    }
}
