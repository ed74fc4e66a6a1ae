import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: progress kept in the RecordStore and shown again after a restart. */
public class SaveTest {

	@Test
	public void progressVolumeAndLanguageComeBackAfterARestart() throws Exception {
		GameUtil g = GameHarness.toMainMenu();
		// Progress as rounds and the options leave it, saved as after a letters round.
		GameUtil.score = 72000;
		GameUtil.sequenceScore = 41000;
		GameUtil.pairsScore = 5000;
		GameUtil.progressFlags = 3;
		GameUtil.ratingHistory[0] = 64;
		GameUtil.volumeLevel = 1;
		GameUtil.savedLanguageIndex = 3;
		// The backup comes first so the saved totals include this progress.
		GameUtil.backupScores();
		GameUtil.saveScores();

		// The record: five little-endian ints, tutorial bits, volume, rating history.
		byte[] r = GameUtil.recordStore.getRecord(1);
		// The int at byte 12 is not checked here.
		assertEquals(48, r.length);
		assertEquals(0x40, r[0] & 0xFF);
		assertEquals(0x19, r[1] & 0xFF);
		assertEquals(0x01, r[2] & 0xFF);
		assertEquals(41000, Resources.readInt(r, 4));
		assertEquals(5000, Resources.readInt(r, 8));
		assertEquals(3, Resources.readInt(r, 16));
		// Byte 20 holds 3, byte 21 the volume level, byte 22 the first rating.
		assertEquals(3, r[20]);
		assertEquals(1, r[21]);
		assertEquals(64, r[22]);

		// A restart: the live values are gone, the start-up opens the store on the first-run screen.
		GameUtil.lnScore = GameUtil.roScore = GameUtil.mpScore = GameUtil.savedAchievementBits = 0;
		GameUtil.score = GameUtil.sequenceScore = GameUtil.pairsScore = GameUtil.achievementBits = 0;
		GameUtil.difficulty = 0;
		GameUtil.progressFlags = 0;
		// Loading has to build this array again; reading ratingHistory[0] afterwards fails
		// otherwise.
		GameUtil.ratingHistory = null;
		// Both differ from the saved values, so the checks below only pass if the record was read.
		GameUtil.volumeLevel = 2;
		GameUtil.savedLanguageIndex = GameUtil.languageIndex = 0;
		// The boot loader would have loaded the splash image again; the main menu released it.
		Resources.loadStateImages(1);
		g.changeState((byte) 2);
		GameHarness.waitState(2, 5000);
		GameHarness.waitFor(() -> AppLifecycle.spriteCount == 6, 5000);
		// The volume bar shows the saved level, on the screen.
		assertEquals(25, AppLifecycle.sprites[1].percent);
		assertTrue(AppLifecycle.sprites[1].bounds.bottom <= 160);
		// The first-run screen: the left soft key goes from the language row to the volume row,
		// and from there on.
		for (int i = 0; i < 2 && GameHarness.state() == 2; i++)
			GameHarness.press(GameHarness.SOFT_LEFT);
		// The splash and the intro run before the main menu, hence the long wait.
		GameHarness.waitState(3, 60000);

		assertEquals(72000, GameUtil.score);
		assertEquals(41000, GameUtil.sequenceScore);
		assertEquals(5000, GameUtil.pairsScore);
		// The restored totals feed the rules: 72000 LN and 41000 RO pass the 70000 and 40000
		// limits.
		assertEquals("LN 70000 and RO 40000 unlock difficulty 2", 2, GameUtil.difficulty);
		// 72000 + 41000 + 5000 = 118000.
		assertEquals("awards for 118000 points", 0xFFF, GameUtil.achievementBits);
		assertEquals(3, GameUtil.progressFlags);
		assertEquals(64, GameUtil.ratingHistory[0]);
		assertEquals(1, GameUtil.volumeLevel);
		assertEquals(3, GameUtil.languageIndex);
		assertEquals("Opciones", Resources.getText(14));
	}

	@Test
	public void restoredTotalsGiveDifficultyAwardsAndFinalStage() {
		GameHarness.toMainMenu();
		// Each pair of rows sits on either side of one limit: MP 3000 for the first award, LN
		// 30000 for difficulty 1, RO 40000 for difficulty 2.
		int[][] cases = {
				// LN, RO, MP, difficulty, awards
				{ 0, 0, 2999, 0, 0 },
				{ 0, 0, 3000, 0, 1 },
				{ 29999, 0, 0, 0, 0x7 },
				{ 30000, 0, 0, 1, 0xF },
				{ 70000, 39999, 0, 1, 0x7FF },
				{ 70000, 40000, 0, 2, 0xFFF },
				{ 120000, 90000, 50000, 2, 0x7FFFFFF } };
		for (int[] c : cases) {
			GameUtil.lnScore = c[0];
			GameUtil.roScore = c[1];
			GameUtil.mpScore = c[2];
			GameUtil.updateScoresAndRewards();
			assertEquals(c[3], GameUtil.difficulty);
			assertEquals(c[4], GameUtil.achievementBits);
			// The final stage opens only with all 27 award bits.
			assertEquals(c[4] == 0x7FFFFFF, GameUtil.finalStage);
		}
	}
}
