/*
 * Plays the picture-sequence game through the harness, then checks its rules by calling the static
 * game routines directly. The tests run in name order and share static GameUtil state. Test a
 * reaches a round by key presses, while b to f set difficulty, mode, score and lengths themselves
 * before generating sequences, building boards, advancing rounds or comparing clock intervals. The
 * helpers repeat presses until a condition holds and turn the board until the cursor cell is or is
 * not a right pick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 5: the picture-sequence game (RO points), and the rules it rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SequenceGameTest {

	/**
	 * Runs once for the whole class, so every test starts from the game that this single boot
	 * reached.
	 */
	@BeforeClass
	public static void boot() {
		GameHarness.toMainMenu();
	}

	/** Presses a key until the condition holds (a key taken during an animation is lost). */
	private static void pressUntil(int key, BooleanSupplier condition) {
		// There is a 20-second overall deadline, and each press waits up to 700 ms. A press
		// swallowed by an animation is simply repeated on the next pass.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + GameHarness.state(), System.currentTimeMillis() < end);
			GameHarness.press(key);
			GameHarness.waitFor(condition, 700);
		}
	}

	/**
	 * Only the first sequenceLength entries count, so pictures drawn beyond the current round's
	 * length are treated as absent.
	 */
	private static boolean inSequence(int picture) {
		for (int i = 0; i < GameUtil.sequenceLength; i++)
			if (GameUtil.sequencePictures[i] == picture)
				return true;
		return false;
	}

	/** Turns the board with RIGHT until the picture under the cursor is (or is not) in the sequence. */
	private static void turnTo(boolean wanted) {
		GameUtil g = GameHarness.game();
		// A press made before slot 20 pauses and the slide ends may be lost, so each turn waits
		// for this idle condition.
		BooleanSupplier idle = () -> GameUtil.isSlotPaused((byte) 20) && !g.sliding;
		assertTrue("board not idle", GameHarness.waitFor(idle, 10000));
		// A cell is a right pick when its picture is in the sequence and cellFlags has not marked
		// it. RIGHT is pressed until that matches the wanted value, waiting each time for the
		// cursor to move and the board to settle.
		while ((inSequence(GameUtil.boardPictures[g.cursorIndex]) && !GameUtil.cellFlags[g.cursorIndex]) != wanted) {
			int cell = g.cursorIndex;
			GameHarness.press(GameHarness.RIGHT);
			assertTrue(GameHarness.waitFor(() -> g.cursorIndex != cell && idle.getAsBoolean(), 5000));
		}
	}

	@Test
	public void a_roundAtDifficultyOneScoresPicksAndCountsAMistake() {
		GameUtil g = GameHarness.game();
		// The saved LN total of 30000 opens the sequence game.
		GameUtil.lnScore = 30000;
		GameUtil.updateScoresAndRewards();
		assertEquals(1, GameUtil.difficulty);
		GameHarness.toGameSelect();
		pressUntil(GameHarness.RIGHT, () -> g.menuFocus == 2);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(13, 15000);
		// Introduction (dialog 97), tutorial, start dialog, then the pictures are shown.
		pressUntil(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 30);
		pressUntil(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 14);
		pressUntil(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 15);
		// At difficulty 1 the first round shows three pictures and grants three lives.
		assertEquals(3, GameUtil.sequenceLength);
		assertEquals(3, GameUtil.bonusLives);
		// DOWN steps through the pictures by hand; the left soft key ends the watching.
		GameHarness.press(GameHarness.DOWN);
		pressUntil(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 17);
		assertEquals(99, g.sequenceDialogId);
		pressUntil(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 16);

		int points = GameUtil.sequenceScore;
		turnTo(false);
		assertEquals(6, GameUtil.boardPictures.length);
		// A wrong pick costs one life and adds no points.
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameHarness.waitFor(() -> GameUtil.bonusLives == 2, 5000));
		assertEquals(points, GameUtil.sequenceScore);
		// Three right picks count movesLeft down through 2, 1 and 0, and each adds 310 points.
		for (int left = 3; left > 0; left--) {
			turnTo(true);
			GameHarness.press(GameHarness.FIRE);
			int remaining = left - 1;
			assertTrue(GameHarness.waitFor(() -> GameUtil.movesLeft == remaining, 5000));
			points += 310;
			assertEquals(points, GameUtil.sequenceScore);
		}
		// All found: time bonus, then the feedback for one mistake (74) and the next, longer round.
		GameHarness.waitState(17, 10000);
		assertEquals(74, g.sequenceDialogId);
		int bonus = GameUtil.sequenceScore - points;
		// The bonus is a whole number of 125-point steps, from 0 up to 9 steps, which is 1125.
		assertTrue("time bonus " + bonus, bonus >= 0 && bonus <= 9 * 125 && bonus % 125 == 0);
		assertEquals(2, GameUtil.bonusLives);
		// The mistake keeps lives at 2, and the next round grows from three pictures to four.
		assertEquals(4, GameUtil.sequenceLength);
	}

	/**
	 * Each value must be a picture index in 0 to 29, with no repeats.
	 */
	private static void assertDistinctPictures(int[] values) {
		for (int i = 0; i < values.length; i++) {
			assertTrue(values[i] >= 0 && values[i] < 30);
			for (int j = 0; j < i; j++)
				assertTrue(values[i] != values[j]);
		}
	}

	@Test
	public void b_generateSequenceDrawsTenPicturesAndHardensAtHalfTheTarget() {
		GameUtil.difficulty = 1;
		GameUtil.sequenceMode = 0;
		GameUtil.sequenceScore = 19999;
		GameUtil.generateSequence();
		assertEquals(10, GameUtil.sequencePictures.length);
		assertDistinctPictures(GameUtil.sequencePictures);
		assertEquals(0, GameUtil.sequenceMode);
		GameUtil.sequenceScore = 20000;
		GameUtil.generateSequence();
		assertEquals(1, GameUtil.sequenceMode);
	}

	/** Positions where the changed copy differs, and the replacements are new pictures. */
	private static int[] changedPerBlock() {
		// Blocks are positions 0 to 2, 3 to 5 and 6 to 9. The array all gathers the originals plus
		// each replacement, at most 20, so the distinct check proves that replacements are new
		// pictures.
		int[] perBlock = new int[3];
		int[] all = new int[20];
		int n = 0;
		for (int i = 0; i < 10; i++) {
			all[n++] = GameUtil.sequencePictures[i];
			if (GameUtil.answerValues[i] != GameUtil.sequencePictures[i]) {
				perBlock[i < 3 ? 0 : i < 6 ? 1 : 2]++;
				all[n++] = GameUtil.answerValues[i];
			}
		}
		assertDistinctPictures(java.util.Arrays.copyOf(all, n));
		return perBlock;
	}

	@Test
	public void c_generateSequenceWithBonusChangesThreeOrFivePictures() {
		// At difficulty 2, a score of 64999 keeps mode 0 with one change per block (3 in all). At
		// 65000 the mode becomes 1, with 1, 2 and 2 changes (5 in all).
		GameUtil.difficulty = 2;
		GameUtil.sequenceMode = 0;
		GameUtil.sequenceScore = 64999;
		GameUtil.generateSequenceWithChanges();
		assertEquals(0, GameUtil.sequenceMode);
		assertEquals("[1, 1, 1]", java.util.Arrays.toString(changedPerBlock()));
		GameUtil.sequenceScore = 65000;
		GameUtil.generateSequenceWithChanges();
		assertEquals(1, GameUtil.sequenceMode);
		assertEquals("[1, 2, 2]", java.util.Arrays.toString(changedPerBlock()));
	}

	@Test
	public void d_boardsHoldTheSequenceOnceAmongNewPictures() {
		// Difficulty 1: (seed + 2) cells per picture, each shown picture once, fillers not shown.
		GameUtil.difficulty = 1;
		GameUtil.sequenceMode = 1;
		GameUtil.generateSequence();
		GameUtil.sequenceLength = 5;
		GameUtil.setupRound();
		// Mode 1 gives 1 + 2 = 3 cells per picture, so 5 pictures make 15 cells and 5 moves.
		assertEquals(15, GameUtil.boardPictures.length);
		assertEquals(5, GameUtil.movesLeft);
		assertDistinctPictures(GameUtil.boardPictures);
		int shown = 0;
		for (int v : GameUtil.boardPictures)
			if (inSequence(v))
				shown++;
		assertEquals(5, shown);

		// Difficulty 2: one cell per kept picture (the right picks), two per changed one.
		GameUtil.difficulty = 2;
		GameUtil.sequenceMode = 0;
		GameUtil.sequenceScore = 40000;
		GameUtil.generateSequenceWithChanges();
		GameUtil.sequenceLength = 10;
		GameUtil.setupRound();
		// A score of 40000 is below 65000, so there are 3 changes. That leaves 7 kept pictures
		// with one cell each, plus 3 changed ones with two cells each: 7 + 6 = 13 cells and 7
		// moves.
		assertEquals(13, GameUtil.boardPictures.length);
		assertEquals(7, GameUtil.movesLeft);
		for (int i = 0; i < GameUtil.boardPictures.length; i++) {
			int v = GameUtil.boardPictures[i];
			boolean kept = false;
			for (int j = 0; j < 10; j++)
				kept |= GameUtil.sequencePictures[j] == v && GameUtil.answerValues[j] == v;
			assertEquals(kept, GameUtil.unchangedCells[i]);
		}
	}

	@Test
	public void e_aLifeComesBackOnlyAfterARoundWithoutMistakes() {
		GameUtil.roundLength = 4;
		GameUtil.bonusLives = 2;
		GameUtil.flawlessRound = false;
		// The flawed round lengthens the sequence from 4 to 5 but keeps 2 lives. The second call
		// then restores one life, and the third does not raise it above 3.
		GameUtil.nextRound();
		assertEquals(2, GameUtil.bonusLives);
		assertEquals(5, GameUtil.sequenceLength);
		GameUtil.nextRound();
		assertEquals(3, GameUtil.bonusLives);
		GameUtil.nextRound();
		assertEquals(3, GameUtil.bonusLives);
	}

	@Test
	public void f_watchingIsTimedShorterThanChoosing() {
		// For seeds 0 and 1 and every length from 3 to 10, the 'O' interval must be shorter than
		// the 'S' interval given the same bounds.
		for (int seed = 0; seed < 2; seed++)
			for (int n = 3; n <= 10; n++)
				assertTrue(GameUtil.clockInterval('O', n, seed, 2000, 10000) < GameUtil.clockInterval('S', n, seed, 2000, 10000));
	}
}
