package wrapper;

import java.util.TimerTask;

import javax.microedition.rms.RecordStoreException;

/**
 * Usage meters: a task, run once a minute, that adds the minute into a
 * record of used time (ms) until the record reaches the limit.
 */
public class DisplayManager {

    private static final long MINUTE = 60000L;

    /**
     * Creates the meter.
     * @param limitMs the used time at which the meter stops
     * @param store the record store
     * @param recordId the record holding the used time in ms (RecordManager sets it up)
     * @throws RecordStoreException as its callers expect
     */
    public static TimerTask createTask(final long limitMs, final RecordManager store,
            final short recordId) throws RecordStoreException {
        return new TimerTask() {
            public void run() {
                try {
                    long used = store.addLong(recordId, MINUTE);
                    if (used >= limitMs) {
                        cancel();
                    }
                } catch (RecordStoreException e) {
                    cancel();
                }
            }
        };
    }
}
