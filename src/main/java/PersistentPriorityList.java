/*
 * Keeps a fixed-capacity list of string values sorted by descending integer priority and persists
 * it as a byte blob under a storage key. The constructor loads any stored blob, insert shifts
 * lower entries down to place a value, and save writes the filled entries back only when an insert
 * has changed them. Entries fill the front of the arrays without gaps, the first null value marks
 * the end, and the accessors use 1-based positions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PersistentPriorityList {

	private int[] priorities;

	private String[] values;
	

	private String storageKey;
	

	/**
	 * Set by a successful insert and cleared by save; load leaves it false, so an unchanged list
	 * is not rewritten.
	 */
	private boolean dirty;

	
	private BlobStore storage;

	public PersistentPriorityList(String storageKey, int size)
			throws IllegalArgumentException {
		this.storage = new BlobStore();

		if (size <= 0)
			throw new IllegalArgumentException("0");
		if (storageKey == null)
			throw new IllegalArgumentException("n");
		this.storageKey = storageKey;
		values = new String[size];
		priorities = new int[size];
		// -1 marks an empty slot, the same value getPriority returns for an out-of-range position.
		for (int i = 0; i < size; i++)
			priorities[i] = -1;
		load();
	}

	// Stored layout: one count byte, then (int priority, UTF value) per entry.
	private final int load() {
		int i = 0;
		byte[] bytes = null;

		if ((bytes = BlobStore.read(storageKey)) == null)
			return 0;

		ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
		DataInputStream dataIn = new DataInputStream(bytesIn);

		try {
			int length = dataIn.readUnsignedByte();

			// Stops at capacity, so a blob holding more entries keeps only the first ones; a
			// truncated blob ends the loop through the ignored exception.
			for (i = 0; (i < length) && (i < values.length); i++) {
				priorities[i] = dataIn.readInt();
				values[i] = dataIn.readUTF();
			}
		} catch (Exception ignored) {
		}

		try {
			bytesIn.close();
		} catch (Exception ignored) {
		}
		try {
			dataIn.close();
		} catch (Exception ignored) {
		}

		System.gc();

		return i;
	}

	public final void save() {
		if (!dirty)
			return;
		dirty = false;

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);

		int i, length = 0;

		for (i = 0; i < values.length; i++)
			if (values[i] == null)
				break;
		length = i;

		try {
			dataOut.writeByte(length);

			for (i = 0; i < length; i++) {
				dataOut.writeInt(priorities[i]);
				dataOut.writeUTF(values[i]);
			}

			byte[] bytes = bytesOut.toByteArray();
			BlobStore.write(storageKey, bytes);
		} catch (Exception ignored) {
		}
		try {
			bytesOut.close();
		} catch (Exception ignored) {
		}
		try {
			dataOut.close();
		} catch (Exception ignored) {
		}
	}

	public final void insert(String value, int priority) {
		int i = 0;

		for (i = 0; i < values.length; i++) {
			if (values[i] == null)
				break;
			// The strict comparison places a new value after existing equal priorities, and the
			// shift drops the last entry when the list is full.
			if (priorities[i] < priority) {
				for (int j = values.length - 1; j > i; j--) {
					priorities[j] = priorities[j - 1];
					values[j] = values[j - 1];
				}
				break;
			}
		}

		// i equals the capacity only when the list is full and no entry has a lower priority, so
		// the value is discarded.
		if (i != values.length) {
			priorities[i] = priority;
			values[i] = value;
			dirty = true;
		}
	}

	public final int findPosition(int priority) {
		int i = 0;

		for (i = 0; i < values.length; i++) {
			if (values[i] == null)
				break;
			// With priorities 9 and 5 and priority 7, this returns position 2.
			if (priorities[i] < priority)
				return i + 1;
		}

		// A full list with no lower entry gives 0, the same case in which insert discards the
		// value.
		if (i == values.length)
			return 0;
		return i + 1;
	}

	public final String getValue(int index) {
		if ((index < 1) || (index > values.length))
			return null;
		return values[index - 1];
	}

	public final int getPriority(int index) {
		if ((index < 1) || (index > values.length))
			return -1;
		return priorities[index - 1];
	}

	public final int size() {
		int i = 0;

		for (i = 0; i < values.length; i++)
			if (values[i] == null)
				break;
		return i;
	}
}
