import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/** Job 18: every clip of /snd.res plays at the chosen volume, and level 0 is silent. */
public class SoundTest {

	@Test
	public void clipsScaleEveryNoteToTheVolume() throws Exception {
		ResourcePack pack = new ResourcePack("/snd.res", true);
		for (int i = 0; i < 18; i++) {
			byte[] data = pack.read(i);
			SoundClip clip = new SoundClip(data);
			List<Integer> full = velocities(clip.getStream());
			assertTrue("clip " + i + " has notes", full.size() > 0);
			// Each getStream call starts from the beginning; at full volume the bytes equal the
			// input.
			assertArrayEquals(data, readAll(clip.getStream()));
			// The options' levels 0..4 play at these volumes.
			for (int volume : new int[] { 0, 25, 50, 80, 127 }) {
				clip.setVolume(volume);
				List<Integer> scaled = velocities(clip.getStream());
				assertEquals(full.size(), scaled.size());
				for (int n = 0; n < full.size(); n++) {
					// Integer division: a velocity of 3 at volume 25 gives 75 / 127 = 0, which is
					// played as 1.
					int v = full.get(n) * volume / 127;
					// A sounding note keeps a velocity of at least 1 unless the level is 0 (off).
					assertEquals("clip " + i + " volume " + volume, full.get(n) > 0 && volume > 0 && v == 0 ? 1 : v, (int) scaled.get(n));
				}
			}
		}
	}

	/** Velocities of the note-ons, in file order. */
	private static List<Integer> velocities(InputStream in) throws Exception {
		List<Integer> list = new ArrayList<Integer>();
		for (Track t : MidiSystem.getSequence(in).getTracks())
			for (int i = 0; i < t.size(); i++)
				if (t.get(i).getMessage() instanceof ShortMessage) {
					ShortMessage m = (ShortMessage) t.get(i).getMessage();
					// Note-ons of velocity 0 are counted too; they stay 0 at every volume.
					if (m.getCommand() == ShortMessage.NOTE_ON)
						list.add(m.getData2());
				}
		return list;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		byte[] b = new byte[in.available()];
		in.read(b);
		return b;
	}
}
