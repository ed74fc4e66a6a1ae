import org.microemu.app.Headless;

/**
 * Starts CMIDlet once per test JVM in MicroEmulator's headless device, the way
 * org.microemu.app.Headless does, with the system class loader so the tests see the game's
 * statics. Keys go through the canvas like a player's.
 */
public final class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * The emulator is started only once per JVM; later calls only wait, which is why start is
	 * synchronized.
	 */
	private static boolean started;

	public static synchronized GameUtil start() {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--usesystemclassloader", "CMIDlet" });
			started = true;
		}
		// This wait runs on every call and its result is not checked. A game in state 0 or 18 does
		// not count as started.
		waitFor(() -> game() != null && game().currentState != 0 && game().currentState != 18, 60000);
		return game();
	}

	/** Starts the game and goes from the first-run screen through the splash and intro to the main menu. */
	public static GameUtil toMainMenu() {
		start();
		// From state 2, DOWN then SOFT_LEFT lead on to the main menu (state 3).
		if (state() == 2) {
			press(DOWN);
			press(SOFT_LEFT);
		}
		waitState(3, 60000);
		return game();
	}

	/** From the main menu, opens game select and closes its once-per-run hint of what is missing. */
	public static void toGameSelect() {
		press(FIRE);
		waitState(4, 10000);
		if (!waitFor(() -> GameUtil.suspended && GameUtil.isSlotPaused((byte) 3) && Resources.pageId == 195, 5000))
			throw new AssertionError("no hint dialog");
		press(SOFT_RIGHT);
		if (!waitFor(() -> !GameUtil.suspended, 5000))
			throw new AssertionError("hint dialog still open");
	}

	public static GameUtil game() {
		return GameUtil.currentGame;
	}

	public static int state() {
		return game().currentState;
	}

	/** Presses a key and lets the game loop take it. */
	public static void press(int keyCode) {
		GameUtil.savedBoard.keyPressed(keyCode);
		// The pause gives the game loop time to handle the key before the next step.
		sleep(250);
	}

	public static void waitState(int state, long millis) {
		waitFor(() -> state() == state, millis);
		if (state() != state)
			throw new AssertionError("state " + state() + ", expected " + state);
	}

	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// On timeout this returns false and never throws; callers that need the condition
			// assert it themselves.
			if (System.currentTimeMillis() > end)
				return false;
			sleep(50);
		}
		return true;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
