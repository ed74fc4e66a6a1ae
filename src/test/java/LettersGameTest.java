import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: the letters game, and the rules it rests on (series, entry order, places, clocks). */
public class LettersGameTest {

	/**
	 * The same layout as the keypad table of TextInput: keys 0 and 1 have no letters.
	 */
	private static final String[] KEYPAD = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	@BeforeClass
	public static void start() {
		GameHarness.start();
	}

	@Test
	public void roundsScorePointsAndTimeBonusAndSpendAttempts() {
		GameUtil g = GameHarness.toMainMenu();
		// As in a saved game: tutorial seen, first awards earned (no award dialogs in between).
		GameUtil.progressFlags |= 1;
		GameUtil.achievementBits |= 7;
		GameHarness.toGameSelect();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(6, 20000);
		assertEquals(70, confirm(GameHarness.SOFT_LEFT));
		boolean letters = Character.isLetter(GameUtil.series.charAt(0));

		// Round 1, three right: 3 x 210 points and (9 - clock frame) x 100 time bonus.
		int before = GameUtil.score;
		playRound(0);
		// Example: clock frame 3 gives 630 + 600 = 1230 points.
		assertEquals(3 * 210 + (9 - g.clockFrame) * 100, GameUtil.score - before);
		assertTrue(g.clockFrame < 8);
		// A perfect round keeps all 3 attempts and grows the series from 3 to 4.
		assertEquals(3, GameUtil.attemptsLeft);
		assertEquals(4, GameUtil.seriesLength);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(7, 10000); // a perfect round goes on without a dialog

		// Round 2, four wrong: the attempts run out, no points, game over; Yes starts a new series.
		before = GameUtil.score;
		playRound(4);
		assertEquals(0, GameUtil.score - before);
		// Each wrong character spends one attempt: 3 - 4 = -1.
		assertEquals(-1, GameUtil.attemptsLeft);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(12, 10000);
		assertEquals(100, confirm(GameHarness.SOFT_LEFT));
		GameHarness.waitState(6, 10000);
		GameHarness.waitFor(LettersGameTest::dialogOpen, 5000);
		// A new series switches between letters and digits.
		assertEquals(!letters, Character.isLetter(GameUtil.series.charAt(0)));
		// As in a saved game at level 3, round 6: the cells stand on the 5x5 grid.
		GameUtil.difficulty = 2;
		GameUtil.seriesLength = 6;
		assertEquals(70, confirm(GameHarness.SOFT_LEFT));
		GameHarness.waitFor(() -> AppLifecycle.leftKeyFlag == 59, 10000);
		short[] place = Resources.getFrameOffset(23, 0, GameUtil.levelOffsets[5]);
		assertEquals(place[0], GameUtil.getSlotX(24));
		assertEquals(place[1], GameUtil.getSlotY(24));

		// One wrong: 5 x 360 and (9 - clock frame) x 150; the result dialog's Menu key.
		before = GameUtil.score;
		playRound(1);
		// Example: clock frame 4 gives 1800 + 750 = 2550 points. The one wrong character spends an
		// attempt, 3 down to 2.
		assertEquals(5 * 360 + (9 - g.clockFrame) * 150, GameUtil.score - before);
		assertEquals(2, GameUtil.attemptsLeft);
		assertEquals(7, GameUtil.seriesLength);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(12, 10000);
		assertEquals(74, confirm(GameHarness.SOFT_RIGHT));
		GameHarness.waitState(4, 10000);
		GameHarness.press(GameHarness.LEFT); // the game select is back and turns
		assertTrue(GameHarness.waitFor(() -> g.menuFocus != 0, 5000));
	}

	/** Memorises, types the series back with the first wrong characters wrong, and waits out the check. */
	private static void playRound(int wrong) {
		GameHarness.waitState(7, 10000);
		GameHarness.waitFor(() -> AppLifecycle.leftKeyFlag == 59, 10000); // the left soft key ends memorising
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitFor(() -> GameHarness.state() == 9 || dialogOpen(), 5000);
		// Only a series shorter than 4, the first round, shows dialog 68 before entry.
		if (GameUtil.seriesLength < 4)
			assertEquals(68, confirm(GameHarness.SOFT_LEFT));
		GameHarness.waitState(9, 5000);
		for (int k = 0; k < GameUtil.seriesLength; k++) {
			// Characters are asked for in letterOrder, not in series order.
			char c = GameUtil.series.charAt(GameUtil.letterOrder[k]);
			if (k < wrong)
				c = c == 'A' ? 'B' : c == '0' ? '1' : Character.isDigit(c) ? '0' : 'A';
			type(c);
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitFor(() -> GameHarness.state() == 11 || dialogOpen(), 5000);
		// State 10 is the dialog 69 step before the check; answering it leads on to state 11.
		if (GameHarness.state() == 10)
			assertEquals(69, confirm(GameHarness.SOFT_LEFT));
		GameHarness.waitState(11, 5000);
		GameUtil g = GameHarness.game();
		GameHarness.waitFor(() -> g.scoreLabel != null, 2000);
		GameHarness.waitFor(() -> g.scoreLabel == null, 20000); // all cells shown, points added
	}

	// Multi-tap: 'C' is key 2 pressed three times in a row.
	private static void type(char c) {
		// A digit is its own key with one tap. A letter takes its key and as many taps as its
		// place on that key plus one.
		int key = c - '0', taps = 1;
		for (int k = 2; Character.isLetter(c) && k < KEYPAD.length; k++)
			if (KEYPAD[k].indexOf(c) != -1) {
				key = k;
				taps = KEYPAD[k].indexOf(c) + 1;
			}
		for (int t = 0; t < taps; t++) {
			GameUtil.savedBoard.keyPressed(Canvas.KEY_NUM0 + key);
			// 100 ms between taps stays under TAP_TIME (1000 ms), so the taps step through the
			// letters instead of restarting. Keys go straight to the canvas to avoid the 250 ms
			// pause of press.
			GameHarness.sleep(100);
		}
	}

	/** Waits for the dialog to open and answers it; returns its text id. */
	private static int confirm(int key) {
		GameHarness.waitFor(LettersGameTest::dialogOpen, 5000);
		int shown = Resources.pageId;
		int state = GameHarness.state();
		GameHarness.press(key);
		GameHarness.waitFor(() -> GameHarness.state() != state, 5000);
		return shown;
	}

	private static boolean dialogOpen() {
		return GameUtil.isSlotPaused((byte) 3) || GameUtil.isSlotPaused((byte) 37);
	}

	@Test
	public void seriesHoldsSixCharactersNeverThreeInARowAndSwitchesCharset() {
		byte mode = GameUtil.mode;
		try {
			for (int n = 0; n < 100; n++) {
				boolean letters = GameUtil.useLetters;
				// With resetPending set, generateSeries starts over: length and attempts go back
				// to 3.
				GameUtil.resetPending = true;
				GameUtil.mode = (byte) (n % 2);
				GameUtil.generateSeries();
				String s = GameUtil.series;
				assertEquals(!letters, GameUtil.useLetters);
				assertEquals(15, s.length());
				assertEquals(3, GameUtil.seriesLength);
				assertEquals(3, GameUtil.attemptsLeft);
				String distinct = "";
				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					assertTrue(s, GameUtil.useLetters ? c >= 'A' && c <= 'Z' : c >= '0' && c <= '9');
					// No character appears three times in a row.
					assertTrue(s, i < 2 || c != s.charAt(i - 1) || c != s.charAt(i - 2));
					if (distinct.indexOf(c) == -1)
						distinct += c;
				}
				// Only mode 0 limits a series to six distinct characters.
				if (n % 2 == 0)
					assertTrue(s, distinct.length() <= 6);
			}
		} finally {
			GameUtil.mode = mode;
		}
	}

	@Test
	public void entryOrderMixesTheGivenShareAndLevel3PlacesAreDistinct() {
		for (int size = 3; size <= 15; size++) {
			for (int gamma : new int[] { 0, 20, 40 }) {
				GameUtil.shuffleLetterOrder(size, gamma);
				boolean[] seen = new boolean[size];
				int moved = 0;
				for (int i = 0; i < size; i++) {
					int v = GameUtil.letterOrder[i];
					assertTrue(!seen[v]);
					seen[v] = true;
					if (v != i)
						moved++;
				}
				// Example: size 10 at 40 percent moves at least 4 entries; size 3 at 20 percent
				// gives 0, raised to at least 1.
				assertTrue(size + "/" + gamma, gamma == 0 ? moved == 0 : moved >= Math.max(1, size * gamma / 100));
			}
		}
		GameUtil.shuffleUnits();
		boolean[] used = new boolean[25];
		for (int i = 0; i < 15; i++) {
			int p = GameUtil.levelOffsets[i];
			assertTrue(p >= 0 && p < 25 && !used[p]);
			used[p] = true;
			// The first five places are always 10 to 14.
			if (i < 5)
				assertEquals(10 + i, p);
		}
	}

	@Test
	public void clocksGiveEighthsOfTheirRatePerCharacter() {
		// Difficulty is restored in finally because the other tests in this JVM read the same
		// static.
		byte difficulty = GameUtil.difficulty;
		try {
			GameUtil.difficulty = 0;
			assertEquals(1000, GameUtil.clockInterval('L', 8, 0, 2000, 10000));
			// 9 * 850 / 8 = 956; for 8 characters the result is 1000, not 8 * 850 / 8. At
			// difficulty 2: 12 * 700 / 8 = 1050, and for 'E' 3 * 4400 / 8 = 1650 and 3 * 3900 / 8
			// = 1462.
			assertEquals(9 * 850 / 8, GameUtil.clockInterval('L', 9, 0, 2000, 10000));
			GameUtil.difficulty = 2;
			assertEquals(5 * 850 / 8, GameUtil.clockInterval('L', 5, 0, 2000, 10000));
			assertEquals(12 * 700 / 8, GameUtil.clockInterval('L', 12, 0, 2000, 10000));
			assertEquals(3 * 4400 / 8, GameUtil.clockInterval('E', 3, 0, 2000, 10000));
			assertEquals(3 * 3900 / 8, GameUtil.clockInterval('E', 3, 1, 2000, 10000));
		} finally {
			GameUtil.difficulty = difficulty;
		}
	}
}
