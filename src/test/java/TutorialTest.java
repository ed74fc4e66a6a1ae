import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 7: the first-time tutorial (state 30) of the letters game, and of the sequence game. */
public class TutorialTest {

	@Test
	public void tutorialPagesShowOnceBeforeEachGame() {
		GameUtil g = GameHarness.toMainMenu();
		GameHarness.toGameSelect();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(5, 20000);
		// Intro dialog 65, then the letters tutorial: pages 186 and 187 are not part of it.
		assertEquals(65, confirm(GameHarness.SOFT_LEFT));
		assertEquals(Arrays.asList(184, 185, 188, 189, 190), pages());
		GameHarness.waitState(6, 5000);
		// Bit 1 marks the letters tutorial as seen, bit 2 the sequence one.
		assertTrue((GameUtil.progressFlags & 1) != 0);
		assertEquals(70, confirm(GameHarness.SOFT_RIGHT)); // Menu: back to the game select
		GameHarness.waitState(4, 5000);

		// As in a saved game at level 2, the sequence game is open: its intro leads to its page.
		GameUtil.score = 30000;
		GameUtil.difficulty = 1;
		while (g.menuFocus != 2) {
			int focus = g.menuFocus;
			GameHarness.press(GameHarness.LEFT);
			assertTrue(GameHarness.waitFor(() -> g.menuFocus != focus, 3000));
		}
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(13, 20000);
		assertEquals(97, confirm(GameHarness.SOFT_LEFT));
		assertEquals(Arrays.asList(186), pages());
		GameHarness.waitState(14, 5000);
		assertTrue((GameUtil.progressFlags & 2) != 0);

		// Seen once: the letters game now starts without its intro and tutorial.
		assertEquals(70, confirm(GameHarness.SOFT_RIGHT));
		GameHarness.waitState(4, 5000);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.waitFor(() -> g.menuFocus == 0, 3000);
		GameHarness.press(GameHarness.FIRE);
		// Waiting for either state makes a returning intro fail the check below instead of timing
		// out.
		GameHarness.waitFor(() -> GameHarness.state() == 5 || GameHarness.state() == 6, 20000);
		assertEquals(6, GameHarness.state());
	}

	/** Reads each tutorial page and turns it with the left soft key until the tutorial ends. */
	private static List<Integer> pages() {
		GameHarness.waitState(30, 5000);
		List<Integer> pages = new ArrayList<Integer>();
		// A page is read only once slot 42 is paused; the loop ends when the tutorial is left or
		// nothing changes for 5 seconds.
		while (GameHarness.waitFor(() -> GameHarness.state() != 30 || GameUtil.isSlotPaused((byte) 42), 5000)
				&& GameHarness.state() == 30) {
			int page = Resources.pageId;
			pages.add(page);
			GameHarness.press(GameHarness.SOFT_LEFT);
			GameHarness.waitFor(() -> GameHarness.state() != 30 || Resources.pageId != page, 5000);
		}
		return pages;
	}

	private static int confirm(int key) {
		// The dialog is up once slot 3 or 37 is paused; its page is read before the key closes it.
		GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 3) || GameUtil.isSlotPaused((byte) 37), 5000);
		int shown = Resources.pageId;
		int state = GameHarness.state();
		GameHarness.press(key);
		GameHarness.waitFor(() -> GameHarness.state() != state, 5000);
		return shown;
	}
}
