package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's resource archive, a classpath resource: a sequence of entries, each its name
 * (writeUTF), its length (writeInt) and its bytes.
 */
public final class ResourceArchive {
	private final Hashtable entries = new Hashtable();

	public ResourceArchive(String path) {
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IllegalStateException("missing resource archive " + path);
		}
		DataInputStream in = new DataInputStream(stream);
		try {
			while (in.available() > 0) {
				String name = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				entries.put(name, data);
			}
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException("unreadable resource archive " + path + ": " + e);
		}
	}

	/**
	 * The entry's bytes, or null when there is none.
	 */
	public byte[] read(String name) {
		return (byte[]) entries.get(name);
	}
}
