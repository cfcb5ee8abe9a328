package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

/**
 * The game's key/value store. Values are kept as text in a table; commit writes the whole table,
 * every value written since the last commit included, into the one record of an RMS store, and
 * open loads it back.
 */
public final class RecordStore {
	private final String storeName;
	private final Hashtable values = new Hashtable();

	private RecordStore(String storeName) {
		this.storeName = storeName;
	}

	public static RecordStore open(byte id) {
		RecordStore store = new RecordStore("game" + id);
		try {
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(store.storeName, true);
			try {
				if (rms.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
					for (int count = in.readInt(); count > 0; --count) {
						store.values.put(in.readUTF(), in.readUTF());
					}
				}
			} finally {
				rms.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// An unreadable store starts empty, like a first run.
		} catch (IOException e) {
		}
		return store;
	}

	/**
	 * The value of key as a number, or Integer.MIN_VALUE when there is none.
	 */
	public int readInt(String key) {
		String value = (String) values.get(key);
		if (value == null) {
			return Integer.MIN_VALUE;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * The value of key, or null when there is none.
	 */
	public String readString(String key) {
		return (String) values.get(key);
	}

	public void writeInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public void writeString(String key, String value) {
		values.put(key, value);
	}

	public void commit() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			byte[] data = bytes.toByteArray();
			javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
			try {
				if (rms.getNumRecords() > 0) {
					rms.setRecord(1, data, 0, data.length);
				} else {
					rms.addRecord(data, 0, data.length);
				}
			} finally {
				rms.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			// The values stay in memory; the next commit writes them again.
		} catch (IOException e) {
		}
	}
}
