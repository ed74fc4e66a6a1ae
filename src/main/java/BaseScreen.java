/**
 * The screen state machine. Each state has a setup, run once when the state is entered, and an
 * update, run on every tick while it is the current state.
 */
public class BaseScreen {

	/**
	 * previousState is the state left by the last switch; closing the overlay returns to it.
	 */
	public byte currentState;
	public byte previousState;

	// The state asked for by changeState, entered after the current update has run.
	private byte nextState;
	/**
	 * True while a requested state has not been entered yet.
	 */
	private boolean switching;

	public BaseScreen() {
		// The start-up loading screen.
		changeState((byte) 18);
	}

	/**
	 * Asks for a switch to the given state. The switch and the new state's setup happen once the
	 * running update returns, so values the caller sets after this call are seen by the setup.
	 * The last request of a tick wins, and asking for the current state runs its setup again.
	 */
	public final void changeState(byte state) {
		nextState = state;
		switching = true;
	}

	public void tick() {
		// The screen is always a GameUtil; each state calls its methods.
		GameUtil g = (GameUtil) this;
		// Only the states listed handle an interruption themselves; any other state is covered by
		// the overlay.
		if (AppState.interrupted) {
			switch (currentState) {
			case 1:
			case 3:
			case 18:
			case 29:
				// These updates read the flag themselves.
				break;
			case 32:
				// The overlay is already shown.
				AppState.interrupted = false;
				break;
			default:
				AppState.interrupted = false;
				// This sets switching, so the interrupted state's update is skipped in this tick.
				changeState((byte) 32);
			}
		}
		// A switch asked for before the update (the start, an interruption) is made first.
		if (!switching) {
			update(g, currentState);
			// The overlay is closed: back to the state under it, without running its setup.
			if (currentState == 32 && !AppState.suspended && !switching) {
				// The state under the overlay goes on without running its setup again, and
				// previousState becomes 32.
				currentState = previousState;
				previousState = 32;
				AppState.overlayActive = false;
			}
		}
		// This is a loop because a setup may ask for yet another state; chained setups all run in
		// this tick, each recording the state just left.
		while (switching) {
			switching = false;
			previousState = currentState;
			currentState = nextState;
			// While the overlay shows, the soft-key bar follows the state under it.
			AppState.overlayActive = currentState == 32;
			setup(g, currentState);
		}
	}

	private static void setup(GameUtil g, byte state) {
		// States without a case, such as 24, run no setup and no update.
		switch (state) {
		case 1: g.setupSplash(); break;
		case 2: g.buildLayout(); break;
		case 3: g.setupMainMenu(); break;
		case 4: g.setupGameSelect(); break;
		case 5: g.setupLettersIntro(); break;
		case 6: g.setupLettersGetReady(); break;
		case 7: g.setupMemorise(); break;
		case 8: g.setupEntryHint(); break;
		case 9: g.setupLetterEntry(); break;
		case 10: g.setupCheckTip(); break;
		case 11: g.checkAnswer(); break;
		case 12: g.enterState(); break;
		case 13: g.setupSequenceIntro(); break;
		case 14: g.setupSequenceGetReady(); break;
		case 15: g.beginLevel(); break;
		case 16: g.setupSequenceBoard(); break;
		case 17: g.setupDialog(); break;
		case 18: g.setupBootLoader(); break;
		case 19: g.setupInfoHub(); break;
		case 20: g.setupTextPage(); break;
		case 21: g.setupIntroDialog(); break;
		case 22: g.setupRestartDialog(); break;
		case 23: g.setupBoard(); break;
		case 25: g.setupOptionsMenu(); break;
		case 26: g.setupHelpMenu(); break;
		case 27: g.setupExtrasMenu(); break;
		case 28: g.setupLoader(); break;
		case 29: g.setupIntro(); break;
		case 30: g.setupTutorial(); break;
		case 31: g.runMenuState(); break;
		case 32: g.setupInterruption(); break;
		}
	}

	private static void update(GameUtil g, byte state) {
		switch (state) {
		case 1: g.updateSplash(); break;
		case 2: g.updateSelection(); break;
		case 3: g.processMenuInput(); break;
		case 4: g.updateGameSelect(); break;
		case 5: g.updateInput(); break;
		case 6: g.checkPendingInput(); break;
		case 7: g.updateMemorise(); break;
		case 8: g.continueGame(); break;
		case 9: g.handleLetterEntry(); break;
		case 10: g.updateCheckTip(); break;
		case 11: g.updateGame(); break;
		case 12: g.handleChoice(); break;
		case 13: g.tickWait(); break;
		case 14: g.resumeGame(); break;
		case 15: g.processKeys(); break;
		case 16: g.playTurn(); break;
		case 17: g.updateDialog(); break;
		case 18: g.updateBootLoader(); break;
		case 19: g.updateInfoHub(); break;
		case 20: g.updateTextPage(); break;
		case 21: g.updateIntroDialog(); break;
		case 22: g.updateRestartDialog(); break;
		case 23: g.updateBoard(); break;
		case 25: g.updateOptionsMenu(); break;
		case 26: g.updateHelpMenu(); break;
		case 27: g.updateExtrasMenu(); break;
		case 28: g.updateLoader(); break;
		case 29: g.updateIntro(); break;
		case 30: g.updateTutorial(); break;
		case 31: g.checkRestart(); break;
		case 32: g.updateInterruption(); break;
		}
	}
}
