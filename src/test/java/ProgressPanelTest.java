import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8 and 16: the progress panel of the letters game (rating chart and awards grid), then the
 * award dialog when the points pass a milestone. The rating rule runs first, at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressPanelTest {

	@Test
	public void a_ratingMovesWithMistakesAndShiftsEveryThirdRound() {
		GameHarness.toMainMenu();
		byte[] history = GameUtil.ratingHistory;
		// A fresh 26-byte history is swapped in; the player's array is put back at the end so
		// later tests see it.
		GameUtil.ratingHistory = new byte[26];
		GameUtil.ratingHistory[0] = 50;
		GameUtil.ratingRoundCount = 0;
		GameUtil.seriesLength = 10;
		GameUtil.mistakeCount = 2;
		GameUtil.updateRating(0);
		// Ten letters: 2 mistakes raise 50 to 59, 10 mistakes then lower it to 44, and 0 mistakes
		// cap 95 at 100.
		assertEquals(59, GameUtil.ratingHistory[0]);
		GameUtil.mistakeCount = 10;
		GameUtil.updateRating(0);
		assertEquals(44, GameUtil.ratingHistory[0]);
		assertEquals(0, GameUtil.ratingHistory[1]);
		GameUtil.ratingHistory[0] = 95;
		GameUtil.mistakeCount = 0;
		GameUtil.updateRating(0);
		assertEquals(100, GameUtil.ratingHistory[0]);
		// Only the third rated round shifts the value into slot 1; after the second, slot 1 is
		// still 0.
		assertEquals(100, GameUtil.ratingHistory[1]);
		GameUtil.ratingRoundCount = 0;
		GameUtil.ratingHistory = history;
	}

	@Test
	public void b_panelShowsTheRatingChartAndTheAwardsGrid() {
		toLettersRound();
		// The player has 3000 points and the first award, as a restart with them saved gives.
		GameUtil.score = 3000;
		GameUtil.achievementBits = 1;
		GameHarness.press(Canvas.KEY_STAR);
		assertTrue(GameUtil.progressPanelOpen);
		int clock = GameUtil.slotFrames[GameUtil.findSlotIndex(22)];
		// Page 1: the rating chart, with Awards on the left soft key and Close on the right.
		assertTrue(GameHarness.waitFor(() -> panelWidget(0) instanceof NumberTile, 5000));
		assertArrayEquals(GameUtil.ratingHistory, ((NumberTile) panelWidget(0)).values);
		assertEquals(61, panelWidget(3).textId);
		assertEquals(10, AppLifecycle.leftLabel);
		assertEquals(8, AppLifecycle.rightLabel);
		// Page 0: the awards grid with the first award won and its text. Browsing shows the
		// points still missing, or that the award is not for this level.
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitFor(() -> panelWidget(7) != null, 5000));
		assertEquals(11, AppLifecycle.leftLabel);
		assertEquals(1, panelWidget(7).stateBits);
		assertEquals(156, panelWidget(3).textId);
		// The left edge of award 1 is kept to check that selecting it does not move it.
		int place = Resources.getWidget(33, 0, 1).bounds.left;
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, panelWidget(7).selectedIndex);
		// The selected award is drawn in its own place in the grid.
		assertEquals(place, Resources.getWidget(33, 0, 1).bounds.left);
		assertEquals(58, panelWidget(3).textId);
		// Text 58 includes the points still missing, here 10000 minus the total points.
		assertTrue(panelWidget(3).text.indexOf("" + (10000 - GameUtil.totalPoints())) >= 0);
		for (int i = 0; i < 3; i++)
			GameHarness.press(GameHarness.RIGHT);
		assertEquals(60, panelWidget(3).textId);
		// From index 4, five LEFT presses wrap past 0 to 26, so the grid runs from 0 to 26.
		for (int i = 0; i < 5; i++)
			GameHarness.press(GameHarness.LEFT);
		assertEquals(26, panelWidget(7).selectedIndex);
		// The round's clock waits while the panel is open; Close gives the round back.
		assertEquals(clock, GameUtil.slotFrames[GameUtil.findSlotIndex(22)]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(GameUtil.progressPanelOpen);
		// Left label 1 and right key flag 67 show the round takes keys again.
		assertTrue(GameHarness.waitFor(() -> AppLifecycle.leftLabel == 1 && AppLifecycle.rightKeyFlag == 67, 5000));
		// The clock must move again, unless the round has already ended.
		assertTrue(GameHarness.waitFor(() -> GameHarness.state() != 7 || GameUtil.slotFrames[GameUtil.findSlotIndex(22)] != clock, 5000));
		GameUtil.score = 0;
		GameUtil.achievementBits = 0;
	}

	@Test
	public void c_awardDialogWhenThePointsPassAMilestone() {
		// After test b the game may still be in a round (states 7 to 11); only otherwise is a new
		// one entered.
		if (GameHarness.state() < 7 || GameHarness.state() > 11)
			toLettersRound();
		// The player has the points of the first award (3000) and ends the round: OK, an A in
		// each cell, then the check.
		GameUtil.score = 3000;
		long end = System.currentTimeMillis() + 40000;
		// Soft key flags 59 and 66 are confirmed with the left soft key; in state 9, key 2 enters
		// the letter.
		while (GameHarness.state() != 12 && System.currentTimeMillis() < end) {
			if (GameHarness.state() == 9)
				GameHarness.press(Canvas.KEY_NUM2);
			if (AppLifecycle.leftKeyFlag == 59 || AppLifecycle.leftKeyFlag == 66)
				GameHarness.press(GameHarness.SOFT_LEFT);
			else
				GameHarness.sleep(200);
		}
		GameHarness.waitState(12, 1000);
		// Bit 0 of the award bits is the first award.
		assertEquals(1, GameUtil.achievementBits & 1);
		assertTrue(GameHarness.waitFor(() -> dialogText() != null, 5000));
		assertTrue(dialogText(), dialogText().indexOf(Resources.getText(156)) >= 0);
		// After a while the dialog offers Close, and the game goes on with the next round.
		assertTrue(GameHarness.waitFor(() -> AppLifecycle.rightLabel == 8, 5000));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(7, 5000);
	}

	/** From the main menu into the memorise step of a letters round, ready for keys. */
	static void toLettersRound() {
		GameHarness.toMainMenu();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(4, 10000);
		// Once open, the hint of the missing targets closes with the right soft key (Close);
		// then FIRE opens the letters game.
		long start = System.currentTimeMillis() + 20000;
		// A 20-second deadline for leaving state 4.
		while (GameHarness.state() == 4 && System.currentTimeMillis() < start) {
			if (AppLifecycle.rightLabel == 8 && GameUtil.isSlotPaused((byte) 3))
				GameHarness.press(GameHarness.SOFT_RIGHT);
			else if (AppLifecycle.leftLabel == 6 && !GameUtil.suspended)
				GameHarness.press(GameHarness.FIRE);
			else
				GameHarness.sleep(200);
		}
		// Intro, tutorial pages and "get ready" go on with the left soft key.
		long end = System.currentTimeMillis() + 60000;
		while (GameHarness.state() != 7 && System.currentTimeMillis() < end) {
			if (AppLifecycle.leftKeyFlag == 66)
				GameHarness.press(GameHarness.SOFT_LEFT);
			else
				GameHarness.sleep(200);
		}
		GameHarness.waitState(7, 1000);
		assertTrue(GameHarness.waitFor(() -> GameUtil.awaitingInput, 10000));
	}

	// The first panel widget of the given type: 0 image (the chart), 3 text, 7 the awards grid.
	private static Widget panelWidget(int type) {
		int slot = GameUtil.findSlotIndex(32);
		for (int i = 0; i < AppLifecycle.slotCounts[slot]; i++) {
			Widget w = AppLifecycle.slotSprites[slot][i];
			// Type 0 needs a NumberTile, since the panel can hold other type-0 widgets besides the
			// chart.
			if (w != null && w.type == type && (type != 0 || w instanceof NumberTile))
				return w;
		}
		return null;
	}

	private static String dialogText() {
		int slot = GameUtil.findSlotIndex(3);
		// A negative slot index, with no dialog slot, gives null.
		for (int i = 0; slot >= 0 && i < AppLifecycle.slotCounts[slot]; i++) {
			Widget w = AppLifecycle.slotSprites[slot][i];
			if (w != null && w.type == 3 && w.textId == 42 && w.text != null)
				return w.text;
		}
		return null;
	}
}
