import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A pack of binary entries in one resource file, read whole by the constructor.
 * Format (big-endian, as DataInputStream reads it):
 *   u16 count
 *   count x u32 length of entry i
 *   the bytes of entries 0 .. count-1, one after the other
 */
public final class ResourcePack {

	private byte[][] entries;

	/**
	 * The flag asks for every entry to be loaded at once, which is what this always does.
	 */
	public ResourcePack(String path, boolean preload) {
		try {
			InputStream in = getClass().getResourceAsStream(path);
			DataInputStream data = new DataInputStream(in);
			// The count is an unsigned 16-bit value, so a pack holds at most 65535 entries.
			entries = new byte[data.readUnsignedShort()][];
			for (int i = 0; i < entries.length; i++) {
				// All lengths come before any data, so every array is made first and then filled
				// in order.
				entries[i] = new byte[data.readInt()];
			}
			for (int i = 0; i < entries.length; i++) {
				data.readFully(entries[i]);
			}
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final byte[] read(int i) {
		return entries[i];
	}
}
