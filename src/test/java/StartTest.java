import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: loading, first-run language and volume screen, splash, intro, main menu. */
public class StartTest {

	@Test
	public void startReachesMainMenuThroughFirstRunSplashAndIntro() {
		GameHarness.start();
		GameHarness.waitState(2, 30000);
		// DOWN moves to the volume row; the left soft key then leaves the first-run screen.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.SOFT_LEFT);
		GameHarness.waitState(1, 5000);
		GameHarness.waitState(29, 10000);
		GameHarness.waitState(3, 30000);
		// The main menu is reached from the intro (29).
		assertEquals(29, GameHarness.game().previousState);
	}
}
