import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Test;

/** Jobs 10, 11, 12 and 18: the options screen (state 25) and the music at the chosen volume. */
public class OptionsTest {

	/** From the main menu to the options screen (main-menu item 4), its carousel at rest. */
	private static GameUtil toOptions() {
		GameUtil g = GameHarness.toMainMenu();
		// RIGHT turns back from PLAY, 0 to 5 to 4, so two presses normally reach OPTIONS; six is
		// the bound.
		for (int i = 0; i < 6 && g.menuFocus != 4; i++) {
			GameHarness.press(GameHarness.RIGHT);
			GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 1), 5000);
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(25, 10000);
		// Both the carousel and the dialog slot must be at rest before keys are sent.
		GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 1) && GameUtil.isSlotPaused((byte) 3), 5000);
		return g;
	}

	/** Turns the options carousel with LEFT to item 0 volume, 1 reset or 2 language. */
	private static void focus(GameUtil g, int item) {
		// The options carousel has three items, so three presses are the bound.
		for (int i = 0; i < 3 && g.menuFocus != item; i++) {
			GameHarness.press(GameHarness.LEFT);
			GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 1), 5000);
		}
		assertEquals(item, g.menuFocus);
	}

	/** Waits until the dialog box is open and takes keys. */
	private static boolean dialogOpen() {
		return GameHarness.waitFor(() -> GameUtil.suspended && GameUtil.isSlotPaused((byte) 3), 5000);
	}

	private static byte[] record() throws Exception {
		return GameUtil.recordStore.getRecord(1);
	}

	@After
	public void backToMainMenu() {
		// The right soft key closes an open dialog or edit first, then leaves the screen.
		for (int i = 0; i < 3 && GameHarness.state() == 25; i++) {
			GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 3), 3000);
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitFor(() -> GameHarness.state() == 3, 3000);
		}
	}

	@Test
	public void volumeIsEditedKeptSavedAndReachesTheMusic() throws Exception {
		GameUtil g = toOptions();
		focus(g, 0);
		// The menu music is asked for at level 3 once the screen wipe has ended.
		assertTrue(GameHarness.waitFor(() -> !GameUtil.wipeRunning && GameUtil.currentMidiIndex == 14, 10000));
		assertEquals(80, GameUtil.midiSources[14].volume);

		GameHarness.press(GameHarness.FIRE);
		// Four presses from level 3 would go below zero; the level must stop at 0.
		for (int i = 0; i < 4; i++)
			GameHarness.press(GameHarness.LEFT);
		assertEquals(0, GameUtil.volumeLevel);
		assertEquals("the carousel stays on the volume item while editing", 0, g.menuFocus);
		GameHarness.press(GameHarness.FIRE);
		// Byte 21 of record 1 holds the volume level and is written on the confirming FIRE.
		assertEquals(0, record()[21]);
		assertTrue(GameHarness.waitFor(() -> GameUtil.midiSources[14].volume == 0, 5000));
		// This reads the clip stream itself, so level 0 must leave every note-on at velocity 0.
		assertEquals("level 0 plays no note", 0, maxVelocity(14));

		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(2, GameUtil.volumeLevel);
		assertEquals(2, record()[21]);
		assertTrue(GameHarness.waitFor(() -> GameUtil.midiSources[14].volume == 50, 5000));

		// Cancel (right soft key) drops the unsaved level.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		// The level is raised to 3 but not confirmed.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.sleep(300);
		assertEquals(2, GameUtil.volumeLevel);
		assertEquals(2, record()[21]);
	}

	@Test
	public void languageChangeSwitchesEveryTextAndIsSaved() throws Exception {
		GameUtil g = toOptions();
		// Ids 0 to 199 are probed; any that throw come back as null and are skipped in the
		// comparison below.
		int max = 200;
		String[] english = new String[max];
		for (int i = 0; i < max; i++)
			english[i] = text(i);
		focus(g, 2);
		GameHarness.press(GameHarness.FIRE);
		// Two RIGHT presses leave the choice at index 2, which is not saved until Yes.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("dialog 46 asks to confirm", dialogOpen());
		assertEquals(2, GameUtil.languageIndex);
		GameHarness.press(GameHarness.SOFT_LEFT);
		// The screen is built again in German, and dialog 47 says so.
		assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 25 && g.previousState == 25, 10000));
		assertTrue(dialogOpen());
		assertEquals(2, GameUtil.savedLanguageIndex);
		// The saved language is an int at byte 16 of record 1.
		assertEquals(2, Resources.readInt(record(), 16));
		assertEquals("Optionen", Resources.getText(14));
		int same = 0;
		for (int i = 0; i < max; i++)
			if (english[i] != null && english[i].length() > 0 && english[i].equals(text(i)))
				same++;
		// Up to nine non-empty texts may read the same in both languages.
		assertTrue(same + " texts stayed as in English", same < 10);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor(() -> !GameUtil.suspended, 5000));
	}

	@Test
	public void resetClearsAllProgressButKeepsVolumeAndLanguage() throws Exception {
		GameHarness.toMainMenu();
		// Progress as rounds leave it: points, tutorial bits, a rating.
		GameUtil.score = 35000;
		GameUtil.sequenceScore = 2000;
		GameUtil.pairsScore = 1000;
		GameUtil.progressFlags = 7;
		GameUtil.ratingHistory[0] = 80;
		GameUtil.backupScores();
		GameUtil.saveScores();
		GameUtil.updateScoresAndRewards();
		// These totals give difficulty 1, so the reset has a value to clear.
		assertEquals(1, GameUtil.difficulty);
		int volume = GameUtil.volumeLevel;
		int language = GameUtil.savedLanguageIndex;

		GameUtil g = toOptions();
		focus(g, 1);
		GameHarness.press(GameHarness.FIRE);
		assertTrue("dialog 44 asks to confirm", dialogOpen());
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.sleep(300);
		assertEquals(0, GameUtil.score + GameUtil.sequenceScore + GameUtil.pairsScore);
		assertEquals(0, GameUtil.achievementBits);
		assertEquals(0, GameUtil.difficulty);
		assertEquals(0, GameUtil.progressFlags);
		// After a reset, every byte of the 48-byte record is zero except byte 16 (language), byte
		// 21 (volume) and byte 22, which must read 50.
		byte[] expected = new byte[48];
		expected[16] = (byte) language;
		expected[21] = (byte) volume;
		expected[22] = 50;
		assertArrayEquals(expected, record());
		assertTrue("dialog 45 confirms", dialogOpen());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor(() -> !GameUtil.suspended, 5000));
	}

	private static String text(int id) {
		try {
			return Resources.getText(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The loudest note-on of the clip's stream as the player gets it. */
	static int maxVelocity(int clip) throws Exception {
		int max = 0;
		// The volume is checked in the stream the player receives, by note-on velocity.
		for (Track t : MidiSystem.getSequence(GameUtil.midiSources[clip].getStream()).getTracks())
			for (int i = 0; i < t.size(); i++) {
				MidiEvent e = t.get(i);
				if (e.getMessage() instanceof ShortMessage && ((ShortMessage) e.getMessage()).getCommand() == ShortMessage.NOTE_ON)
					max = Math.max(max, ((ShortMessage) e.getMessage()).getData2());
			}
		return max;
	}
}
