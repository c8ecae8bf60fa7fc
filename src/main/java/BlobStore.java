import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// A named byte blob in RMS: one record store per key, the blob in record 1.
public final class BlobStore{

    public BlobStore(){
    }

    // the stored bytes, or null if there are none
    public static byte[] read(String key){
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            close(store);
        }
    }

    // replaces the stored bytes
    public static void write(String key, byte[] data) throws RecordStoreException{
        RecordStore store = RecordStore.openRecordStore(key, true);
        try {
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store){
        if (store == null) return;
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
