/**
 * Flags shared by the screens, the pause handling and the MIDlet. All start false.
 */
public final class AppState {

	// Set by CMIDlet.pauseApp, cleared when the MIDlet starts again.
	public static boolean paused;
	// Set when the MIDlet was paused; the screens show their interruption overlay and clear it.
	public static boolean interrupted;
	/**
	 * While this is set, BaseScreen keeps the interruption overlay (state 32) open.
	 */
	public static boolean suspended;
	public static boolean resumed;
	public static boolean restored;
	public static boolean building;
	public static boolean timerFired;
	public static boolean repaintPending;
	public static boolean exitRequested;
	// True while the screen may not show the interruption overlay.
	public static boolean busy;
	public static boolean loading;
	public static boolean skipLoading;
	/**
	 * Set by BaseScreen.tick exactly while state 32 is the current state.
	 */
	public static boolean overlayActive;
	// Set on resume so the intro screens start their music again.
	public static boolean replayMusic;
	// The pairs run goes on in state 22 without resetting lives and rounds.
	public static boolean restartPending;
	public static boolean editCancelled;
	// The options screen shows its prompt once, after the language was changed.
	public static boolean showPrompt;
	// Makes the next scrollable text draw its arrows.
	public static boolean forceRedraw;
}
