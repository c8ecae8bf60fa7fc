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
     * @param recordId the record holding the used time in ms
     * @throws RecordStoreException if the record cannot be read or set up
     */
    public static TimerTask createTask(final long limitMs, final RecordManager store,
            final short recordId) throws RecordStoreException {
        if (!store.hasData(recordId)) {
            store.writeLong(recordId, 0L);
        }
        store.readLong(recordId);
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
