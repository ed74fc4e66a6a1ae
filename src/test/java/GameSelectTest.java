import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 3: game select. Games are open or locked by the difficulty the saved point totals give;
 * the dialogs say what is still missing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSelectTest {

	private static final int LETTERS = 0, PAIRS = 1, SEQUENCE = 2;

	/** Saved totals as loadScores leaves them, then the game's own recompute. Call in the main menu. */
	private static void saved(int ln, int ro, int mp) {
		// The totals are written straight into the statics, and then the game derives difficulty
		// from them.
		GameHarness.waitState(3, 10000);
		GameUtil.lnScore = ln;
		GameUtil.roScore = ro;
		GameUtil.mpScore = mp;
		GameUtil.updateScoresAndRewards();
	}

	/** The text widget of the open dialog box (slot 3 or 37, stopped on its open frame), or null. */
	private static Widget dialog() {
		// id takes only the values 3 and 37.
		for (int id = 3; id <= 37; id += 34) {
			int slot = GameUtil.findSlotIndex(id);
			Widget[] w = slot < 0 || !GameUtil.isSlotPaused((byte) id) ? null : GameUtil.slotWidgets[slot];
			for (int i = 0; w != null && i < w.length; i++)
				if (w[i] != null && w[i].type == 3 && w[i].textId > 0)
					return w[i];
		}
		return null;
	}

	private static Widget waitDialog(int textId) {
		GameHarness.waitFor(() -> dialog() != null && dialog().textId == textId, 10000);
		Widget d = dialog();
		assertNotNull("dialog " + textId, d);
		assertEquals(textId, d.textId);
		return d;
	}

	private static void turnTo(int item) {
		GameUtil g = GameHarness.game();
		// At most six LEFT presses. After each one it waits until focus has moved and slot 1 is
		// paused, so the next press is not lost mid-turn.
		for (int i = 0; i < 6 && g.menuFocus != item; i++) {
			int before = g.menuFocus;
			GameHarness.press(GameHarness.LEFT);
			GameHarness.waitFor(() -> g.menuFocus != before && GameUtil.isSlotPaused((byte) 1), 3000);
		}
		assertEquals(item, GameHarness.game().menuFocus);
	}

	/** Turns the game-select carousel to the item and fires it. */
	private static void pick(int item) {
		turnTo(item);
		GameHarness.press(GameHarness.FIRE);
	}

	/** A locked game: its dialog with the missing part, closed with the right soft key. */
	private static void assertLocked(int item, int textId, String missing) {
		pick(item);
		Widget d = waitDialog(textId);
		if (missing != null)
			assertTrue(d.text, d.text.contains(missing));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(() -> !GameUtil.suspended, 5000);
		assertEquals(4, GameHarness.state());
	}

	/** An open game: its first screen, then back to game select with the right soft key. */
	private static void assertOpen(int item, int state) {
		pick(item);
		GameHarness.waitState(state, 15000);
		GameHarness.waitFor(() -> dialog() != null, 10000);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(4, 10000);
	}

	private static void toSelect() {
		GameHarness.waitState(3, 10000);
		turnTo(0);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(4, 10000);
	}

	private static void toMenu() {
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(3, 10000);
	}

	/**
	 * The tests share one game. Name order runs this test first, so only this test sees the
	 * once-per-run hint.
	 */
	@Test
	public void firstVisitSaysWhatIsMissingAndOpensOrLocksEachGame() {
		GameHarness.toMainMenu();
		// 30000 Letters points reach difficulty 1; 29999 stays at 0 ("score 1 more").
		saved(30000, 0, 0);
		assertEquals(1, GameUtil.difficulty);
		toSelect();
		Widget hint = waitDialog(195);
		assertEquals("To reach the next level, score more points in Letters and Sequence.", hint.text);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitFor(() -> !GameUtil.suspended, 5000);
		// Pairs needs a Letters plus Sequence total of 110000: 30000 + 80000 here, and 70000 +
		// 39999 + 1 below.
		assertLocked(PAIRS, 49, "need 80000 points");
		assertOpen(SEQUENCE, 13);
		assertOpen(LETTERS, 5);
		toMenu();
	}

	@Test
	public void locksFollowDifficultyAndSavedTotals() {
		GameHarness.toMainMenu();
		saved(29999, 0, 0);
		assertEquals(0, GameUtil.difficulty);
		toSelect();
		if (GameHarness.waitFor(() -> dialog() != null, 1500)) // the hint, when this test runs alone
			GameHarness.press(GameHarness.SOFT_RIGHT);
		assertLocked(PAIRS, 52, null);
		assertLocked(SEQUENCE, 48, "score 1 more");
		toMenu();

		// Difficulty 2 needs both 70000 Letters and 40000 Sequence; one point short on either
		// keeps 1.
		saved(70000, 39999, 0);
		assertEquals(1, GameUtil.difficulty);
		toSelect();
		assertLocked(LETTERS, 50, "points in Sequence");
		assertLocked(PAIRS, 49, "need 1 points");
		toMenu();

		saved(69999, 40000, 0);
		assertEquals(1, GameUtil.difficulty);
		toSelect();
		assertLocked(SEQUENCE, 50, "points in Letters");
		toMenu();

		saved(70000, 40000, 0);
		assertEquals(2, GameUtil.difficulty);
		toSelect();
		assertOpen(PAIRS, 21);
		toMenu();

		// At difficulty 2 each game waits for the others' totals: 90000 Sequence and 50000 Pairs,
		// as the one-short cases show.
		saved(120000, 90000, 49999);
		toSelect();
		assertLocked(LETTERS, 51, "points in Pairs");
		assertLocked(SEQUENCE, 51, "points in Pairs");
		toMenu();

		saved(120000, 89999, 50000);
		toSelect();
		assertLocked(PAIRS, 51, "points in Sequence");
		toMenu();

		// All three totals reached: finalStage, and Letters leads to state 12 with dialog 73.
		saved(120000, 90000, 50000);
		assertTrue(GameUtil.finalStage);
		toSelect();
		pick(LETTERS);
		GameHarness.waitState(12, 15000);
		waitDialog(73);
	}
}
