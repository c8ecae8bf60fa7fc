package wrapper;

import com.jamba.engine.RecordHasNoDataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The wrapper's record store. Record id n of the wrapper is RMS record n.
 * A number record holds one number (8 bytes) whatever accessor wrote or reads
 * it; a string record holds one UTF string; an empty record has no data.
 * <p>
 * Records: 3 update available, 4 update mandatory, 6 locale, 8 loop-SMS counts,
 * 9 update URL, 11 free-trial time used (ms), 12 bought time used (ms),
 * 13 last start, 17 start failed, 18 SMS port, 19 free plays used,
 * 20 bought plays used, 21 bought plays, 22 bought minutes, 23 plan,
 * 24 licence, 25 purchase pending, 26.. menu item clicks.
 */
public class RecordManager {

    /** Record of the licence / purchase blob. */
    private static final int LICENCE = 24;

    /** First record of the menu item clicks. */
    private static final int FIRST_CLICK = 26;

    private final RecordStore store;

    /**
     * Opens (or creates) the store. Records without data get their defaults:
     * the plan (23) the given trial plan, the counters 0.
     */
    public RecordManager(String name, byte initialPlan, int menuCount) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (!hasData(23)) {
                writeLong(23, initialPlan);
            }
            int[] counters = {11, 12, 19, 20, 21, 22};
            for (int i = 0; i < counters.length; i++) {
                if (!hasData(counters[i])) {
                    writeLong(counters[i], 0L);
                }
            }
        } catch (RecordStoreException e) {
            throw new IllegalStateException("cannot open record store " + name + ": " + e);
        }
    }

    // ------------------------------------------------------------------ raw

    /** @return true if the record holds data */
    public synchronized boolean hasData(int id) throws RecordStoreException {
        return id < store.getNextRecordID() && store.getRecordSize(id) > 0;
    }

    private synchronized byte[] read(int id) throws RecordStoreException {
        if (!hasData(id)) {
            throw new RecordHasNoDataException("record " + id + " has no data");
        }
        return store.getRecord(id);
    }

    private synchronized void write(int id, byte[] data) throws RecordStoreException {
        while (store.getNextRecordID() <= id) {
            store.addRecord(new byte[0], 0, 0);
        }
        if (data == null) {
            data = new byte[0];
        }
        store.setRecord(id, data, 0, data.length);
    }

    // ------------------------------------------------------------------ numbers

    public synchronized long readLong(int id) throws RecordStoreException {
        byte[] data = read(id);
        if (data.length != 8) {
            throw new RecordStoreException("record " + id + " is not a number");
        }
        return LicenseCodec.readLong(data, 0);
    }

    public synchronized void writeLong(int id, long value) throws RecordStoreException {
        byte[] data = new byte[8];
        LicenseCodec.writeLong(data, 0, value, 8);
        write(id, data);
    }

    /** Adds to a number record (no data counts as 0). @return the new value */
    synchronized long addLong(int id, long amount) throws RecordStoreException {
        long value = (hasData(id) ? readLong(id) : 0L) + amount;
        writeLong(id, value);
        return value;
    }

    /** @return the number, cut to the int range */
    public int readInt(int id) throws RecordStoreException {
        long value = readLong(id);
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /** @return the number, 0 if the record has no data */
    public int readCount(int id) throws RecordStoreException {
        return hasData(id) ? readInt(id) : 0;
    }

    public void writeNumber(int id, long value) throws RecordStoreException {
        writeLong(id, value);
    }

    public void setLong(int id, long value) throws RecordStoreException {
        writeLong(id, value);
    }

    public void saveValue(int id, int value) throws RecordStoreException {
        writeLong(id, value);
    }

    /** Sets the record to the given value. */
    public void clearRecord(int id, long value) throws RecordStoreException {
        writeLong(id, value);
    }

    /** Same as writeLong, without checked exception. */
    public void setTimestamp(int id, long value) {
        try {
            writeLong(id, value);
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Same as writeLong, without checked exception. */
    public void setInt(int id, int value) {
        setTimestamp(id, value);
    }

    /** @return the number, 0 if the record has no data; no checked exception */
    public int getInt(int id) {
        try {
            return readCount(id);
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    // ------------------------------------------------------------------ flags

    public void setBoolean(int id, boolean value) throws RecordStoreException {
        writeLong(id, value ? 1L : 0L);
    }

    /** @return true if the record holds a number other than 0 */
    public boolean hasFlag(int id) throws RecordStoreException {
        return readCount(id) != 0;
    }

    /** Same as hasFlag. */
    public boolean getFlag(int id) throws RecordStoreException {
        return hasFlag(id);
    }

    // ------------------------------------------------------------------ strings

    public synchronized void writeString(int id, String value) throws RecordStoreException {
        if (value == null) {
            write(id, null);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value);
            out.close();
            write(id, bytes.toByteArray());
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    /** @return the string, null if the record has no data */
    public synchronized String readString(int id) throws RecordStoreException {
        if (!hasData(id)) {
            return null;
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(read(id))).readUTF();
        } catch (IOException e) {
            throw new RecordStoreException("record " + id + " is not a string");
        }
    }

    public void setString(int id, String value) throws RecordStoreException {
        writeString(id, value);
    }

    public String getValue(int id) throws RecordStoreException {
        return readString(id);
    }

    // ------------------------------------------------------------------ licence

    /** Stores the licence or purchase blob. */
    public void saveBytes(byte[] blob) throws RecordStoreException {
        write(LICENCE, blob);
    }

    /** Same as saveBytes. */
    public void storeLicense(byte[] licence) throws RecordStoreException {
        saveBytes(licence);
    }

    /** @return the stored licence or purchase blob */
    public byte[] readRecord() throws RecordStoreException {
        return read(LICENCE);
    }

    // ------------------------------------------------------------------ statistics

    /** Counts a click on the menu item. */
    public void countClick(int item) throws RecordStoreException {
        addLong(FIRST_CLICK + item, 1L);
    }

    /**
     * @return the statistics events to send, each with the keys eventID, date,
     *         data, status and rms_id: "1" start (record 13), "2" start failed (17),
     *         "3" purchase pending (25; kept after sending), "4" menu item clicks
     */
    public synchronized Hashtable[] readEvents(int menuCount) throws RecordStoreException {
        Vector events = new Vector();
        String now = String.valueOf(System.currentTimeMillis());
        long started = hasData(13) ? readLong(13) : 0L;
        if (started > 0) {
            events.addElement(event("1", String.valueOf(started), "", "0", 13));
        }
        if (readCount(17) > 0) {
            events.addElement(event("2", now, "", "1", 17));
        }
        if (readCount(25) == 1) {
            events.addElement(event("3", now, "", "1", 25));
        }
        for (int i = 0; i < menuCount; i++) {
            int clicks = readCount(FIRST_CLICK + i);
            if (clicks > 0) {
                events.addElement(event("4", now, String.valueOf(i), String.valueOf(clicks),
                        FIRST_CLICK + i));
            }
        }
        Hashtable[] result = new Hashtable[events.size()];
        events.copyInto(result);
        return result;
    }

    private static Hashtable event(String id, String date, String data, String status, int record) {
        Hashtable event = new Hashtable();
        event.put("eventID", id);
        event.put("date", date);
        event.put("data", data);
        event.put("status", status);
        event.put("rms_id", String.valueOf(record));
        return event;
    }
}
