import java.util.ArrayList;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Starts MicroEmulator without a window (as org.microemu.app.Headless does, minus the MIDlet):
// default device for lcdui, record stores in memory for RMS. Call Emulator.start() before the
// first use; later calls do nothing.
public final class Emulator {

    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        new Headless();
        ArrayList<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        ((Common) MIDletBridge.getMicroEmulator()).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        started = true;
    }
}
