import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 2: the main-menu carousel and its items; job 17: exit (runs last, it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private static final int PLAY = 0, EXIT = 1, HELP = 2, ABOUT = 3, OPTIONS = 4, EXTRAS = 5;

	/** Turns the carousel one place and waits until it stops. */
	private static void turn(int key) {
		GameUtil g = GameHarness.game();
		int before = g.menuFocus;
		GameHarness.press(key);
		// Both conditions must hold: the focus has moved and slot 1 is at rest, so the next key
		// never lands mid-turn.
		assertTrue(GameHarness.waitFor(() -> g.menuFocus != before && GameUtil.isSlotPaused((byte) 1), 3000));
	}

	private static void turnTo(int item) {
		// At most six turns, one per item, so a focus that never reaches the item fails the assert
		// instead of looping.
		for (int i = 0; i < 6 && GameHarness.game().menuFocus != item; i++)
			turn(GameHarness.LEFT);
		assertEquals(item, GameHarness.game().menuFocus);
	}

	/** The text the carousel shows in the middle (sprite 1 of slot 1). */
	private static int centreText() {
		// The wait result is ignored; if slot 1 has no sprite 1, -1 comes back and the caller's
		// assert fails.
		GameHarness.waitFor(() -> GameUtil.isSlotPaused((byte) 1), 3000);
		for (Widget w : GameUtil.slotWidgets[GameUtil.findSlotIndex(1)])
			if (w.spriteId == 1)
				return w.textId;
		return -1;
	}

	/** Waits for the panel or text page showing the text: the sprite added last. */
	private static boolean shows(int textId) {
		return GameHarness.waitFor(() -> AppLifecycle.spriteCount > 0
				&& AppLifecycle.sprites[AppLifecycle.spriteCount - 1].textId == textId, 3000);
	}

	/** Fires the item, checks the screen (and text page) it opens, goes back with the right soft key. */
	private static void open(int item, int state, int page) {
		turnTo(item);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(state, 10000);
		if (page != -1)
			assertTrue(shows(page));
		// the first visit of game select and of the hub opens a message: close it first
		if (GameHarness.waitFor(() -> GameUtil.suspended && GameUtil.isSlotPaused((byte) 3), 1500)) {
			GameHarness.press(GameHarness.SOFT_RIGHT);
			GameHarness.waitFor(() -> !GameUtil.suspended, 5000);
		}
		// The second right soft key leaves the screen; the menu must come back with the same item
		// in focus.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		GameHarness.waitState(3, 10000);
		assertEquals(item, GameHarness.game().menuFocus);
	}

	@Test
	public void carouselTurnsAndFireOpensEachItem() {
		GameUtil g = GameHarness.toMainMenu();
		assertEquals(PLAY, g.menuFocus);
		// Centre texts seen here: 12 for PLAY, 13 for EXTRAS, 16 for EXIT.
		assertEquals(12, centreText());
		// RIGHT turns back and wraps, 0 to 5; LEFT goes forward, 5 to 0 to 1.
		turn(GameHarness.RIGHT);
		assertEquals(EXTRAS, g.menuFocus);
		assertEquals(13, centreText());
		turn(GameHarness.LEFT);
		turn(GameHarness.LEFT);
		assertEquals(EXIT, g.menuFocus);
		assertEquals(16, centreText());

		open(PLAY, 4, -1);
		open(HELP, 20, 112);
		open(ABOUT, 20, 113);
		open(OPTIONS, 25, -1);
		open(EXTRAS, 19, -1);

		// exit asks first; No closes the panel and the menu turns again
		turnTo(EXIT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(shows(41) && GameUtil.suspended);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitFor(() -> !GameUtil.suspended, 3000));
		turn(GameHarness.LEFT);
		assertEquals(HELP, g.menuFocus);
	}

	@Test
	public void exitConfirmationSavesAndEndsMidlet() throws Exception {
		GameUtil g = GameHarness.toMainMenu();
		turnTo(EXIT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(shows(41) && GameUtil.suspended);
		// points earned since the last save
		GameUtil.score = 1234;
		GameUtil.sequenceScore = 567;
		assertNotNull(MIDletBridge.getMIDletContext(CMIDlet.midlet));
		GameHarness.press(GameHarness.SOFT_LEFT);
		// A null context means the MIDlet has been destroyed.
		assertTrue(GameHarness.waitFor(() -> MIDletBridge.getMIDletContext(CMIDlet.midlet) == null, 5000));
		byte[] record = GameUtil.recordStore.getRecord(1);
		// Record 1 holds the score at bytes 0 to 3 and the sequence score at bytes 4 to 7.
		assertEquals(1234, Resources.readInt(record, 0));
		assertEquals(567, Resources.readInt(record, 4));
		// the loop has stopped: keys change nothing any more
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.sleep(500);
		assertEquals(EXIT, g.menuFocus);
	}
}
