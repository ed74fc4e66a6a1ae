import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A standard MIDI file held in memory. getStream plays it at the current volume: every note-on
 * velocity is scaled by volume / 127 in a copy of the data, so 0 silences it.
 */
public final class SoundClip {

	public int volume = 127;
	private final byte[] data;
	private byte[] scaled;
	private int scaledVolume = 127;

	public SoundClip(byte[] data) {
		this.data = data;
		scaled = data;
	}

	public final void setVolume(int volume) {
		this.volume = volume;
	}

	public final InputStream getStream() {
		// The constructor sets scaled to data itself and scaledVolume to 127, so at full volume
		// the bytes are handed out without a copy. Rescaling runs only when volume has changed
		// since the last scaling.
		if (volume != scaledVolume) {
			// Each rescale starts again from the untouched data, so going 127, then 64, then back
			// to 127 restores the original velocities instead of compounding.
			scaled = new byte[data.length];
			System.arraycopy(data, 0, scaled, 0, data.length);
			// Chunks: 4-byte type, 4-byte big-endian length, body
			int pos = 0;
			while (pos + 8 <= scaled.length) {
				int end = pos + 8 + ((scaled[pos + 4] & 0xFF) << 24 | (scaled[pos + 5] & 0xFF) << 16
						| (scaled[pos + 6] & 0xFF) << 8 | (scaled[pos + 7] & 0xFF));
				if (scaled[pos] == 'M' && scaled[pos + 1] == 'T' && scaled[pos + 2] == 'r' && scaled[pos + 3] == 'k') {
					// A chunk length running past the array is cut at its end; the next pos then
					// fails the loop test.
					scaleTrack(pos + 8, Math.min(end, scaled.length));
				}
				pos = end;
			}
			scaledVolume = volume;
		}
		return new ByteArrayInputStream(scaled);
	}

	private final void scaleTrack(int p, int end) {
		int status = 0;
		while (p < end) {
			// delta time
			while ((scaled[p++] & 0x80) != 0) {
			}
			int b = scaled[p] & 0xFF;
			if (b >= 0x80) {
				p++;
			} else {
				// running status: the data bytes follow directly
				b = status;
			}
			if (b == 0xFF || b == 0xF0 || b == 0xF7) {
				// meta (type byte first) or sysex: skip the variable-length body
				if (b == 0xFF) {
					p++;
				}
				int len = 0;
				int c;
				do {
					c = scaled[p++] & 0xFF;
					len = (len << 7) | (c & 0x7F);
				} while ((c & 0x80) != 0);
				p += len;
			} else {
				status = b;
				int type = b & 0xF0;
				if (type == 0x90 && scaled[p + 1] != 0) {
					// Example: velocity 100 at volume 64 gives 100 * 64 / 127 = 50.
					int v = scaled[p + 1] * volume / 127;
					// a velocity of 0 would turn the note-on into a note-off
					if (v == 0 && volume > 0) {
						v = 1;
					}
					scaled[p + 1] = (byte) v;
				}
				// Program change and channel pressure carry one data byte, the other channel
				// messages two.
				p += (type == 0xC0 || type == 0xD0) ? 1 : 2;
			}
		}
	}
}
