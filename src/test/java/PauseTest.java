import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: the pause panel of a game (resume, quit) and the interruption overlay after the phone
 * pauses the MIDlet.
 */
public class PauseTest {

	@Test
	public void interruptionOverlayAndPausePanelHoldTheRound() {
		ProgressPanelTest.toLettersRound();
		int slot = GameUtil.findSlotIndex(22);

		// The phone pauses and restarts the MIDlet: the overlay holds the round until Resume.
		CMIDlet.midlet.pauseApp();
		GameHarness.sleep(500);
		CMIDlet.midlet.startApp();
		GameHarness.waitState(32, 5000);
		assertEquals(192, AppLifecycle.leftLabel);
		// The frame of slot 22 is the round's clock; it must not move while the overlay is up.
		int clock = GameUtil.slotFrames[slot];
		GameHarness.sleep(1000);
		assertEquals(clock, GameUtil.slotFrames[slot]);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(7, GameHarness.state());
		assertEquals(32, GameHarness.game().previousState);
		assertEquals(1, AppLifecycle.leftLabel);

		// The right soft key (Menu) opens the pause panel: Yes quits, No resumes; the clock waits.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameUtil.suspended);
		assertEquals(4, AppLifecycle.leftLabel);
		assertEquals(5, AppLifecycle.rightLabel);
		clock = GameUtil.slotFrames[slot];
		GameHarness.sleep(1500);
		assertEquals(clock, GameUtil.slotFrames[slot]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertFalse(GameUtil.suspended);
		assertEquals(7, GameHarness.state());
		assertEquals(1, AppLifecycle.leftLabel);

		GameHarness.press(GameHarness.SOFT_RIGHT);
		// Menu, then Yes: the round is quit and the game menu (state 4) returns.
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(4, 2000);
		// The game menu works again: the letters game starts from it.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitState(6, 10000);
	}
}
