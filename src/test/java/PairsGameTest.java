import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6: the pairs game. The rule tests run first (name order), while the game still waits on
 * the first-run screen and does not touch the pairs board.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PairsGameTest {

	@Test
	public void deckOfEveryRoundHoldsRealPairsOfOneFaceSet() {
		GameHarness.start();
		// Rounds come in pairs of equal size: 8, 12, 16, then 20 cards, each size with its own
		// number of tries.
		int[] sizes = { 8, 8, 12, 12, 16, 16, 20, 20 };
		int[] tries = { 7, 7, 10, 10, 14, 14, 17, 17 };
		// The deck is random, so twenty deals are checked, not one.
		for (int shuffle = 0; shuffle < 20; shuffle++) {
			int[] sets = new int[8];
			for (int round = 0; round < 8; round++) {
				GameUtil.pairsLevel = round;
				GameUtil.initPairsBoard();
				int n = GameUtil.cardCount;
				assertEquals(sizes[round], n);
				assertEquals(n / 2, GameUtil.pairsLeft);
				assertEquals(tries[round], GameUtil.triesLeft);
				int low = Integer.MAX_VALUE, high = 0;
				for (int i = 0; i < n; i++) {
					int copies = 0;
					for (int j = 0; j < n; j++)
						if (GameUtil.cardValue(j) == GameUtil.cardValue(i))
							copies++;
					assertEquals("face " + GameUtil.cardValue(i) + " on board " + round, 2, copies);
					assertEquals(-1, GameUtil.cardState(i));
					low = Math.min(low, GameUtil.cardValue(i));
					high = Math.max(high, GameUtil.cardValue(i));
				}
				// One set of ten faces per board, and four rounds in a row use four sets.
				assertTrue(high - low < 10);
				sets[round] = GameUtil.faceSet;
				// Each set must differ from those of up to three rounds before it.
				for (int before = Math.max(0, round - 3); before < round; before++)
					assertTrue(sets[before] != sets[round]);
			}
		}
	}

	@Test
	public void cursorWrapsWithinRowsAndAroundTheBoard() {
		GameHarness.start();
		GameUtil.pairsLevel = 0;
		GameUtil.initPairsBoard();
		// Round 0 has 8 cards in four columns and two rows. Moves wrap within a row (0 to 3, 7 to
		// 4), and UP and DOWN both reach the other row.
		assertEquals(3, moved(0, 'L'));
		assertEquals(4, moved(7, 'R'));
		assertEquals(4, moved(0, 'U'));
		assertEquals(0, moved(4, 'U'));
		assertEquals(4, moved(0, 'D'));
		// From round 6 the 20 cards lie in five columns.
		GameUtil.pairsLevel = 6;
		GameUtil.initPairsBoard();
		// In five columns and four rows: 0 to 4 and 9 to 5 wrap within the row, 17 UP wraps to 2,
		// 2 DOWN wraps to 17, and 7 RIGHT is 8.
		assertEquals(4, moved(0, 'L'));
		assertEquals(5, moved(9, 'R'));
		assertEquals(2, moved(17, 'U'));
		assertEquals(17, moved(2, 'D'));
		assertEquals(8, moved(7, 'R'));
	}

	private static int moved(int from, char key) {
		GameUtil.cursorPos = from;
		GameUtil.moveCursor(key);
		return GameUtil.cursorPos;
	}

	@Test
	public void playerMatchesPairsMissesAndLosesLivesToGameOver() {
		GameUtil game = GameHarness.toMainMenu();
		// Saved totals that open difficulty 2, and the pairs tutorial already seen.
		GameUtil.lnScore = 70000;
		GameUtil.roScore = 40000;
		GameUtil.mpScore = 0;
		GameUtil.updateScoresAndRewards();
		GameUtil.progressFlags |= 4;
		assertEquals(2, GameUtil.difficulty);

		GameHarness.toGameSelect();
		GameHarness.press(GameHarness.LEFT);
		assertTrue(GameHarness.waitFor(() -> game.menuFocus == 1 && GameUtil.isSlotPaused((byte) 1), 5000));
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(22, 15000);
		confirmDialog();
		GameHarness.waitState(23, 5000);
		assertTrue(GameHarness.waitFor(() -> GameUtil.pickStep == 0, 5000));
		assertEquals(8, GameUtil.cardCount);
		assertEquals(3, GameUtil.pairsLives);
		// The score sits in the top bar, clear of the cards.
		for (int i = 0; i < 8; i++)
			assertFalse(AppLifecycle.getSprite(i).bounds.intersects(game.scoreLabel.bounds));

		// A miss costs a try and no points; the k-th match of the round scores 450, 490, 530, 570.
		miss();
		assertEquals(6, GameUtil.triesLeft);
		assertEquals(0, GameUtil.pairsScore);
		// Each match scores 40 more than the one before. The four add up to 2040, which is
		// subtracted below.
		int[] steps = { 450, 490, 530, 570 };
		for (int k = 0; k < 4; k++) {
			int points = GameUtil.pairsScore;
			matchNext();
			assertEquals(points + steps[k], GameUtil.pairsScore);
		}
		// Board cleared: time bonus by the clock frame, praise (lives kept), next round.
		GameHarness.waitState(31, 5000);
		int bonus = GameUtil.pairsScore - 2040;
		// For example, clock frame 3 gives a bonus of six times the difficulty-2 rate.
		assertEquals((9 - game.clockFrame) * GameUtil.timeBonusRates[2], bonus);
		assertTrue(bonus > 0);
		assertTrue(game.pairsDialogId >= 86 && game.pairsDialogId <= 96);
		assertEquals(1, GameUtil.pairsLevel);
		confirmDialog();
		GameHarness.waitState(23, 5000);
		assertTrue(GameHarness.waitFor(() -> GameUtil.pickStep == 0, 5000));
		assertEquals(3, GameUtil.pairsLives);
		assertEquals(7, GameUtil.triesLeft);

		// With no tries left a miss costs a life and empties its marker; with no life left the
		// round ends in the game-over dialog, whose Yes starts again from round 0 with 3 lives.
		GameUtil.triesLeft = 0;
		miss();
		assertEquals(2, GameUtil.pairsLives);
		assertEquals(37, AppLifecycle.getSprite(GameUtil.board.nextSpriteId - 1).imageIndex);
		GameUtil.pairsLives = 0;
		miss();
		GameHarness.waitState(31, 5000);
		assertEquals(100, game.pairsDialogId);
		confirmDialog();
		GameHarness.waitState(22, 5000);
		assertEquals(3, GameUtil.pairsLives);
		assertEquals(0, GameUtil.pairsLevel);
	}

	/** Presses the left soft key once the dialog box is open. */
	private static void confirmDialog() {
		assertTrue(GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 3), 5000));
		GameHarness.press(GameHarness.SOFT_LEFT);
	}

	private static void miss() {
		int a = GameUtil.cursorPos;
		// A miss pairs card a with the nearest unmatched card that has another face.
		flip(a, nearest(a, GameUtil.cardValue(a), false));
	}

	private static void matchNext() {
		int a = GameUtil.cursorPos;
		// If the card under the cursor is already matched (state 2), start from the nearest
		// unmatched one.
		if (GameUtil.cardState(a) == 2)
			a = nearest(a, -1, false);
		flip(a, nearest(a, GameUtil.cardValue(a), true));
	}

	/** The open card fewest key presses from card "from", with (or, if not same, without) the face. */
	private static int nearest(int from, int face, boolean same) {
		int best = -1;
		for (int i = 0; i < GameUtil.cardCount; i++)
			if (i != from && GameUtil.cardState(i) != 2 && (GameUtil.cardValue(i) == face) == same
					&& (best < 0 || presses(from, i) < presses(from, best)))
				best = i;
		return best;
	}

	private static int presses(int from, int to) {
		// The added 64 and 16 keep the left side non-negative, since Java's % keeps the sign. From
		// 3 to 4: dc 1, dr 1, so two presses.
		int dc = (to - from + 64) % 4, dr = (to / 4 - from / 4 + 16) % (GameUtil.cardCount / 4);
		return Math.min(dc, 4 - dc) + Math.min(dr, GameUtil.cardCount / 4 - dr);
	}

	private static void flip(int a, int b) {
		moveTo(a);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor(() -> GameUtil.pickStep == 1 && !GameUtil.busy, 5000));
		moveTo(b);
		GameHarness.press(GameHarness.FIRE);
		// The wait also ends when the state leaves 23, as on a cleared board or game over.
		GameHarness.waitFor(() -> GameUtil.pickStep == 0 && !GameUtil.busy || GameHarness.state() != 23, 5000);
	}

	/** Moves the cursor with the arrow keys, the short way round (row 0 is the bottom row). */
	private static void moveTo(int target) {
		// Four columns holds for the 8-card boards this test plays; from round 6 there are five.
		int columns = 4, rows = GameUtil.cardCount / columns;
		int dc = (target % columns - GameUtil.cursorPos % columns + columns) % columns;
		for (int i = 0; i < Math.min(dc, columns - dc); i++)
			GameHarness.press(dc <= columns / 2 ? GameHarness.RIGHT : GameHarness.LEFT);
		int dr = (target / columns - GameUtil.cursorPos / columns + rows) % rows;
		for (int i = 0; i < Math.min(dr, rows - dr); i++)
			GameHarness.press(dr <= rows / 2 ? GameHarness.UP : GameHarness.DOWN);
		assertEquals(target, GameUtil.cursorPos);
	}
}
