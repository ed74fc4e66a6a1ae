import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {

	/**
	 * -1 means nothing is pending. Any other value is added once to the previous frame time in
	 * updateTimers.
	 */
	public static long pausedMillis = -1;
	private static final int MAX_TIMERS = 15;

	// Each timer slot holds: elapsed time, due time, event id, duration, repeat interval
	private static int[][] slots = new int[MAX_TIMERS][5];
	/**
	 * True means the slot is held, and updateTimers skips it even while it is running.
	 */
	private static boolean[] timerHeld = new boolean[MAX_TIMERS];
	/**
	 * Marks slots held by pauseTimers, so resumeTimers releases only those and leaves other holds
	 * in place.
	 */
	private static boolean[] heldByPause = new boolean[MAX_TIMERS];
	public static int pauseDepth = 0;

	/**
	 * Number of slots ever handed out by addTimer. The timer loops scan only below it, and it
	 * never decreases here.
	 */
	private static int timerCount;
	private static long lastFrameTime;
	private static long currentTimeMillis;
	private static int elapsedMillis;
	private static int timerStep;

	public static final int[] cellKinds = new int[] { 3, 0, 0, 2, 2, 0, 0, 0, 0 };
	/**
	 * Equals the number of entries in cellKinds (9) and sizes the per-font arrays below.
	 */
	public static final byte FONT_COUNT = (byte) cellKinds.length;
	public static final int[] baseBonuses = new int[] { 210, 330, 360 };
	public static final int[] levelScores = new int[] { 180, 300, 330 };
	public static final int[] extraScores = new int[] { 180, 300, 330 };
	public static final int[] letterStagePoints = new int[] { 30000, 40000, 50000 };
	/**
	 * Running totals of letterStagePoints: 30000, 70000, 120000.
	 */
	public static final int[] scoreThresholds = new int[] { letterStagePoints[0], letterStagePoints[0] + letterStagePoints[1],letterStagePoints[0] + letterStagePoints[1] 
			+ letterStagePoints[2] };

	public static final int[] maxSequenceLengths = new int[] { 5, 7, 10 };

	public static final int[] bonusScores = { 310, 340, 370 };
	public static final int[] unchangedPickBonus = { 1060, 1240, 1360 };
	public static final int[] sequenceStagePoints = { 40000, 50000 };
	/**
	 * Running totals of sequenceStagePoints: 40000, 90000.
	 */
	public static final int[] sequenceThresholds = new int[] { sequenceStagePoints[0], sequenceStagePoints[0] + sequenceStagePoints[1] };
	public static final int[] timeBonusRates = { 100, 125, 150 };
	public static final int[] matchPoints = { 450, 490, 530, 570, 610, 650, 690, 730, 770, 790 };
	public static final int[] awardThresholds = { 3000, 10000, 20000, 30000 };

	public static boolean resetPending;
	public static int score;
	public static int sequenceScore;
	public static int pairsScore;
	public static boolean finalStage;
	public static int achievementBits;
	public static String series;
	public static String typedSeries;
	public static boolean useLetters = true;
	public static byte difficulty;
	public static byte mode;
	public static int seriesLength;
	public static int attemptsLeft;
	public static boolean checkTipDone = false;
	public static int[] letterOrder;
	public static int[] levelOffsets;
	public static int[] sequencePictures;
	public static int[] boardPictures;
	public static int[] answerValues;
	public static int[] shuffledSequence;
	public static boolean[] unchangedCells;
	public static int unchangedCount;
	public static boolean[] cellFlags;
	public static int bonusLives;
	public static int movesLeft;
	public static int sequenceLength;
	public static byte sequenceMode;
	public static byte levelIndex;
	public static int roundLength;
	public static boolean flawlessRound;
	public static boolean skipSequenceHints = false;
	public static int[][] cardValues;
	public static int[][] cardStates;
	public static short cardCount;
	public static int pairsLevel;
	public static byte faceSet;
	public static int cursorPos;
	public static int firstPick;
	public static int secondPick;
	public static int pickStep;
	public static int pairsLeft;
	public static int pairsMode;

	public static int triesLeft;
	public static int pairsLives;
	public static boolean coinFlip;
	public static int mistakeCount;
	public static int ratingRoundCount;
	public static boolean busy = false;
	public static int initialCount = 1;

	public static final int[] fontHeights = new int[FONT_COUNT];
	public static final int[] spaceWidths = new int[FONT_COUNT];
	public static final int[] charSpacings = new int[FONT_COUNT];
	public static final int[] lineSpacings = new int[FONT_COUNT];
	public static final Hashtable[] glyphMaps = new Hashtable[FONT_COUNT];

	private static byte[][][] glyphRecords = new byte[FONT_COUNT][][];
	public static RecordStore recordStore;
	public static int lnScore;
	public static int roScore;

	public static int mpScore;
	public static int savedAchievementBits;
	public static int savedLanguageIndex;

	public static byte progressFlags;
	public static byte savedVolume;
	public static byte[] ratingHistory;
	public static AppLifecycle board;
	public static Resources resources;
	public static GameUtil currentGame;
	public static short[] slotFrames;
	public static short[] slotFrameCounts;
	public static int[] slotTimers;

	public static short[] slotLoopFrames;
	public static byte[] slotTags;
	public static short[] slotX;

	public static short[] slotY;
	public static byte[] slotFrameSteps;
	public static int reversedSlotBits;
	public static int slotModeBits;
	public static int slotMode2Bits;
	public static int pausedSlotBits;
	public static int savedPausedSlotBits;
	public static Widget[][] slotWidgets;
	public static int[] slotIds;
	public static int activeSlots;
	public static int dialogTextId = -1;
	public static String placeholderToken = null;
	public static String placeholderValue = null;
	public static boolean slotsFrozen = false;
	public static int rebuildingSlotBits = 0;
	public static int pictureSlideStep;
	public static boolean firstRun = true;
	private static final long[] flagWords = new long[2];
	private static long[] savedFlagWords = new long[2];
	public static Widget widgetFactory = null;
	public static AppLifecycle savedBoard = null;
	public Resources localResources = null;
	public static final Rect screenRect = new Rect(0, 0, 128, 160);
	public static final Rect dialogRect = new Rect(36, 46, 88, 115);

	public int[] mainMenuTextIds = new int[] { 12, 16, 17, 15, 14, 13 };

	public int[] gameSelectTextIds = new int[] { 18, 20, 19 };
	public int[] infoHubTextIds = new int[] { 21, 24, 23, 22 };
	public int[] helpMenuTextIds = new int[] { 25, 30, 29, 28, 27, 26 };
	public int[] extrasMenuTextIds = new int[] { 31, 34, 33, 32 };
	public int[] optionsMenuTextIds = new int[] { 35, 37, 38 };
	public int[] choices = new int[] { 0, 0, 0, 0, 0, 0, 0 };
	public int menuChoiceIndex;
	public static boolean wipeRunning = false;
	public static int wipeFrame = 0;
	public static Image backgroundImage = Image.createImage(128, 160);
	public int[] activeIds = null;
	public int menuFocus;
	public static boolean suspended;
	public static Rect pageRect = new Rect(63, 106, 129, 139);
	public static Rect altRect = new Rect(28, 64, 100, 119);

	public static byte loadTargetState;

	public byte introState;
	public int confirmFlag;
	public int cancelFlag;
	public int loadedSteps;
	public int totalLoadSteps;
	public ResourcePack soundPack;
	public static final String[] langCodes = new String[] { "EN", "FR", "DE", "ES",
			"IT" };

	public int selectorTop;
	public static final String[] menuLabels = new String[] { "SELECT", "CHOIX",
			"SELECT", "SELECC.", "SCEGLI" };

	public static Image backdrop;
	public static int languageIndex;
	public boolean languageRowSelected;
	public Widget scoreLabel;
	public Widget countLabel;

	private boolean hintPending;
	public static int[][] grid;
	public static int wipeEndFrame;
	private byte pageLeftLabel;
	private byte pageRightLabel;
	private byte pageLeftState;
	private byte pageRightState;
	private int pageTextId;
	public boolean pageScrollable;
	public static boolean progressPanelOpen;
	public boolean locked;
	public byte stage;
	public Widget[] cards;
	public static boolean awaitingInput = true;
	public int clockFrame;
	private int bonusLabelStep;
	private int entryPosition;
	private boolean backspacePending;
	private boolean holding;
	private int lettersDialogId;
	private int revealTimer;
	public boolean bonusRound;
	private int[] revealSteps;
	private boolean revealRunning;
	private int errorCount;
	public int animStep;
	public int cursorIndex;
	public int direction;

	public static boolean shuffleFlag;
	private boolean accepted;
	private boolean finished;
	private boolean waiting;
	public int feedbackTimer;
	public int feedbackStep;
	public boolean sliding;
	public boolean correct;
	public Widget activeCell;
	public byte confirmState;
	public byte cancelState;
	public int dialogLeftLabel;
	public int dialogRightLabel;
	public boolean animating;
	public int sequenceDialogId;
	public boolean dateMessagePending;
	private boolean editingVolume;
	private boolean choosingLabel;
	private boolean dirty;
	private int languageBeforeEdit;
	public int volumeBeforeEdit;
	private int savedLevel;
	public boolean bonusReady;
	public boolean tipVisible;
	public int matchFeedbackTimer;
	public int matchFeedbackStep;
	public boolean flipBackPending;
	public int pairsDialogId;
	public int moveTimer;
	public int directionIndex;
	public Widget[] trackedSprites;
	public short[][] trackedOrigins;
	public int stepPhase;
	public int stepTimer;
	public int startX;
	public int progressPercent;
	public int pendingTouch;
	public static Player audioPlayer;
	public static int currentMidiIndex = -1;
	public static Player[] midiPlayers = new Player[18];
	public static SoundClip[] midiSources = new SoundClip[18];
	public static int[] midiVolumes;
	public static int volumeLevel = 2;

	static {
		// Tables that are built but never read
		int[] stepTimes = { 2000, 4000, 6000 };
		int[] bonusStepTimes = { 4000, 6000 };
		String[] languageNames = { "English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Italiano" };
	}

	/**
	 * Advances every slot below timerCount by the time since the previous call and raises each due
	 * slot's event id through setFlag. A pending pausedMillis is applied once, then cleared back
	 * to -1.
	 */
	public static final void updateTimers() {
		lastFrameTime = currentTimeMillis;
		currentTimeMillis = System.currentTimeMillis();
		if (pausedMillis != -1) {
			// Moving the previous frame time forward shortens this step. With pausedMillis 200 and
			// a 700 ms frame, the difference passed to clampFrameStep is 500.
			lastFrameTime = lastFrameTime + pausedMillis;
			pausedMillis = -1;
	
		}
		elapsedMillis = (int) Platform.clampFrameStep(currentTimeMillis
				- lastFrameTime);
		
		for (int i = 0; i < timerCount; ++i) { 
			// A repeating timer advances by at most one interval per frame
            if (slots[i][4] != 0 && elapsedMillis > slots[i][4]) {
                timerStep = slots[i][4];
            } else {
                timerStep = elapsedMillis;
            }
            
            // Only running timers that are not held advance
			if (slots[i][0] >= 0 && !timerHeld[i]) {
				slots[i][0] += timerStep;
				// A repeating slot keeps its elapsed time and moves its due time on by one
				// interval, so it fires once per interval. A one-shot slot is set to -1, which
				// stops it and lets addTimer reuse it.
				if (slots[i][0] >= slots[i][1]) {
					if (0 != slots[i][4]) {
						slots[i][1] += slots[i][4];
					} else {
					slots[i][0] = -1;
					}
					setFlag(slots[i][2]);
				}
			}
		}
		
	}

	public static final void clearTimers() {
		// Covers all MAX_TIMERS slots, not just those below timerCount. timerCount is left as it
		// is, so addTimer reuses the stopped slots.
		for (int i = 0; i < MAX_TIMERS; i++) {
			slots[i][0] = -1;
		}
	}

	/**
	 * Reuses the first stopped slot (elapsed below zero), or else takes the slot at timerCount and
	 * raises timerCount. setTimer leaves the new timer held, so it does not advance until
	 * releaseTimer, or resetTimerIfFlagged with true, releases it.
	 */
	public static final int addTimer(int timeout, int flag, boolean repeating) {
		int index = 0;
		int i;
		for (i = 0; i < timerCount; ++i) {
			if (slots[i][0] < 0) {
				index = i;
				break;
			}
		}
		if (i == timerCount) {
			index = timerCount++;
		}
		// A repeating timer gets due time 0 and the timeout as its interval. Once released, it
		// fires on the first frame it advances and then every timeout ms. A one-shot timer fires
		// once, when elapsed reaches timeout.
		if (repeating == true) {
			setTimer(index, 0, flag, timeout);
		} else {
			setTimer(index, timeout, flag, 0);
		}
		return index;
	}

	public static final int getTimerId(int index) {
		return slots[index][2];
	}

	/**
	 * Overwrites all five fields and leaves the slot held. index must be below MAX_TIMERS.
	 */
	public static final void setTimer(int index, int timeout, int flag,  int interval) {
		slots[index][0] = 0;
		slots[index][1] = timeout;
		slots[index][2] = flag;
		// Kept apart from the due time because repeating slots move their due time forward, and
		// resetTimer restores it from here. It is 0 for a repeating timer made by addTimer.
		slots[index][3] = timeout;
		slots[index][4] = interval;
		timerHeld[index] = true;
	}

	/**
	 * Restarts the countdown without touching the hold flag, so a held slot stays held.
	 */
	public static final void resetTimer(int index) {
		slots[index][1] = slots[index][3];
		slots[index][0] = 0;
	}
	
	/**
	 * Unlike resetTimer, this also releases the hold. It does nothing when condition is false.
	 */
	public static final void resetTimerIfFlagged(int index, boolean condition) {
        if (condition) {
            slots[index][1] = slots[index][3];
            slots[index][0] = 0;
            timerHeld[index] = false;
        }
    }

	public static final void stopTimer(int index) {
		slots[index][0] = -1;
	}

	public static final void stopAllTimers() {
		for (int i = 0; i < MAX_TIMERS; i++) {
			slots[i][0] = -1;
		}
	}

	public static final void releaseTimer(int index) {
		timerHeld[index] = false;
	}
	/**
	 * Nested pause. The first call holds every running slot whose event id is 58, 59, 62, 63 or
	 * 65, and later calls only deepen the count.
	 */
	public static final void pauseTimers() {
			if (pauseDepth > 0) {
				pauseDepth++;
			} else {
				for (int i = 0; i < timerCount; i++) {
					switch (slots[i][2]) {
					case 58:
					case 59:
					case 62:
					case 63:
					case 65:
						if (!timerHeld[i]) {
							heldByPause[i] = true;
							timerHeld[i] = true;
							// Depth becomes 1 only if at least one slot was actually held.
							// Otherwise it stays 0 and the next call scans again.
							pauseDepth = 1;
						}
					default:
					}
				}
			}
		
	}

	/**
	 * Each extra pause needs its own resume. The last one releases the slots marked in heldByPause
	 * and sets the depth to 0.
	 */
	public static final void resumeTimers() {
			if (pauseDepth > 1) {
				pauseDepth--;
			} else {
				for (int i = 0; i < timerCount; i++) {
					if (heldByPause[i]) {
						timerHeld[i] = false;
						heldByPause[i] = false;
					}
				}
				pauseDepth = 0;
			}
		
	}
	
	public static final void updateScoresAndRewards() {
		sequenceScore = roScore;
			new StringBuffer().append("RO_SCORE: ").append(sequenceScore)
				.toString();
		score = lnScore;
			new StringBuffer().append("LN_SCORE: ").append(score).toString();
			
		pairsScore = mpScore;
			new StringBuffer().append("MP_SCORE: ").append(pairsScore)
					.toString();
			
			
		languageIndex = savedLanguageIndex;
		achievementBits = savedAchievementBits;
			new StringBuffer().append("REWARDS: ").append(achievementBits)
					.toString();
			
		// Replaces the reward bits just loaded from savedAchievementBits with bits derived from
		// totalPoints().
		achievementBits = 0;
		if (totalPoints() >= awardThresholds[0]) {
			achievementBits = 1;
		}
		// Bit 0 needs awardThresholds[0] (3000) points and bit i needs i * 10000. For example, 25000
		// points gives bits 0, 1 and 2, so achievementBits is 7. Bit 26 needs 260000 and is what
		// sets finalStage.
		for (int i = 1; i <= (totalPoints()) / 10000; i++) { // one reward bit per 10000 points
			achievementBits |= 1 << i;
		}
		if ((achievementBits & 1 << 26) != 0) {
			finalStage = true;
		} else {
			finalStage = false;
		}
		// Below 30000 gives difficulty 0. At least 70000 together with sequenceScore of at least
		// 40000 gives 2. Anything in between gives 1.
		if (score < scoreThresholds[0]) {
			difficulty = 0;
		} else {
			if (score >= scoreThresholds[1]
					&& sequenceScore >= sequenceThresholds[0]) {
				difficulty = 2;
			} else {
				difficulty = 1;
			}
		}
	}

	
	/**
	 * Writes the live values back into the stored fields that updateScoresAndRewards reads.
	 * languageIndex is not copied back.
	 */
	public static final void backupScores() {
		lnScore = score;
		roScore = sequenceScore;
		mpScore = pairsScore;
		savedAchievementBits = achievementBits;
	}

	public static final void generateSeries() {
		// A pending reset flips the charset between letters and digits.
		if (resetPending) {			
			useLetters = !useLetters;
		}
		progressFlags |= 1;
		series = "";
		String charset;
		if (useLetters) {
			charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		} else {
			charset = "0123456789";
		}
		Random random = new Random();
		String pool = "";
		if (mode == 1) {
			pool = new String(charset);
		} else {
			// Picks 6 distinct characters. The pool therefore always holds at least 6 different
			// characters, so the retry in the next loop can end.
			for (int i = 0; i < 6;) {
				int idx;
				do {
					// Masking with 65535 keeps the value non-negative before the modulo, since
					// nextInt can return negatives. The same idiom keeps every random index in
					// this class within range.
					idx = (random.nextInt() & 65535) % charset.length();
				} while (pool.length() != 0 && pool.indexOf(charset.charAt(idx)) != -1);
				pool = new StringBuffer().append(pool).append(charset.charAt(idx))
						.toString();
				i++;
			}
		}
		for (int i = 0; i < 15;) {
			int idx;
			do {
				idx = (random.nextInt() & 65535) % pool.length();
			} while (i >= 2 && series.charAt(i - 1) == pool.charAt(idx)
					&& series.charAt(i - 2) == pool.charAt(idx));
			series = new StringBuffer().append(series).append(pool.charAt(idx))
					.toString();
			i++;
		}
		seriesLength = 3;
		attemptsLeft = 3;
		resetPending = false;
		new StringBuffer().append("Generated series: ").append(series).toString();
		
		shuffleUnits();
	}

	/**
	 * Label length 3 gives 4, and other lengths give length + 1 (5 gives 6). The exception is 24,
	 * once difficulty is at least 2 and the length is at least 6.
	 */
	public static final byte getLevelStep() {
		new StringBuffer().append("Progersul: ").append(seriesLength).toString();
		switch (seriesLength) {
		case 3:
			return 4;
		default:
			if (difficulty >= 2 && seriesLength >= 6) {
				return (byte) 24;
			} else {
				return (byte) (4 + seriesLength - 3);
			}
		}
	}

	/**
	 * Builds letterOrder as a permutation of 0..size-1 in which percent of the positions get a
	 * random value other than their own index. At least one position does when percent is nonzero.
	 * For example, size 10 and percent 25 fixes 2 positions.
	 */
	public static final void shuffleLetterOrder(int size, int percent) {
		int count = 0;
		letterOrder = new int[size];
		boolean[] isUsed = new boolean[size];
		for (int i = 0; i < letterOrder.length;) {
			letterOrder[i] = -1;
			isUsed[i] = false;
			i++;
		}
		int displacedCount;
		if ((displacedCount = size * percent / 100) == 0 && percent != 0) {
			displacedCount = 1;
		}
		Random random = new Random();
		for (; count < displacedCount;) {
			int v = (random.nextInt() & 65535) % size;
			int newIndex = (random.nextInt() & 65535) % size;
			if (letterOrder[newIndex] == -1 && !isUsed[v] && v != newIndex) {
				letterOrder[newIndex] = v;
				isUsed[v] = true;
				count++;
			}
		}
		// Free positions and unused values are equally many, so pairing them in ascending order
		// fills every remaining position. These positions may keep their own index.
		int freePos = 0;
		int freeValue = 0;
		do {
			for (; freePos < letterOrder.length && letterOrder[freePos] != -1; freePos++) {
			}
			for (; freeValue < letterOrder.length && isUsed[freeValue]; freeValue++) {
			}
			if (freePos >= letterOrder.length) {
				return;
			}
			letterOrder[freePos++] = freeValue++;
		} while (true);
	}

	/**
	 * Entries 0-4 of levelOffsets are 10..14. They are followed by one pair for each entry of a
	 * random permutation of 0..4.
	 */
	public static final void shuffleUnits() {
		int i = 0;
		Random random = new Random();
		levelOffsets = new int[15];
		for (i = 0; i < 5; i++) {
			levelOffsets[i] = i + 10;
		}
		int[] selected = new int[5];
		boolean[] orderTable = new boolean[5];
		for (i = 0; i < 5; i++) {
			int roll;
			while (orderTable[roll = (random.nextInt() & 65535) % 5])
				;
			selected[i] = roll;
			orderTable[roll] = true;
		}
		// orderTable is reused as a per-entry coin flip. Value 2 always takes the first form and
		// value 0 always takes the second.
		for (i = 0; i < 5; i++) {
			boolean v = (random.nextInt() & 65535) % 2 != 0;
			orderTable[i] = v;
			if (selected[i] == 2) {
				orderTable[i] = true;
			}
			if (selected[i] == 0) {
				orderTable[i] = false;
			}
		}
		i = 5;
		for (int j = 0; j < 5; j++) {
			// For selected value 3, the pair is 8, 3 when the flip is true and 18, 23 when it is
			// false.
			levelOffsets[i++] = orderTable[j] ? selected[j] + 5
					: 15 + selected[j];
			levelOffsets[i++] = orderTable[j] ? selected[j] : 20 + selected[j];
		}
	}
	
	
	public static final void initRound() {
		if (difficulty == 1) {
			generateSequence();
		} else {
			generateSequenceWithChanges();
		}
		roundLength = 3;
		levelIndex = 0;
		bonusLives = 3;
		// sequenceLength is the number of sequence items that shuffleDeck, fillSlots and buildPairs
		// use. It starts at 3, and nextRound adds one per round.
		sequenceLength = roundLength;
		flawlessRound = true;
	}

	public static final void generateSequence() {
		int picture = 0;
		Random random = new Random();
		progressFlags |= 2;
		// Always 10 distinct values from 0..29, enough for the largest entry of maxSequenceLengths.
		sequencePictures = new int[maxSequenceLengths[maxSequenceLengths.length - 1]];
		for (int i = 0; i < sequencePictures.length;) {
			do {
				picture = (random.nextInt() & 65535) % 30;
				if (i == 0) {
					break;
				}
				boolean duplicate = false;
				for (int j = 0; j < i; j++) {
					if (picture == sequencePictures[j]) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					break;
				}
			} while (true);
			sequencePictures[i] = picture;
			i++;
		}
		// difficulty must be 1 or 2 here unless finalStage is set, since sequenceStagePoints is indexed
		// with difficulty - 1. Difficulty 1 needs sequenceScore of 20000, and difficulty 2 needs
		// 25000 + 40000 = 65000.
		if (!finalStage
				&& (sequenceScore >= sequenceStagePoints[difficulty - 1] / 2 + (difficulty == 1 ? 0
						: sequenceThresholds[0]))) {
			sequenceMode = 1;
		}
		for (int i = 0; i < maxSequenceLengths[levelIndex]; i++) {
			new StringBuffer().append("Element: ").append(i).append(" = ")
					.append(sequencePictures[i])
					.toString();
		}
	}

	public static final void generateSequenceWithChanges() {
		int picture;
		Random random = new Random();
		progressFlags |= 2;
		if (!finalStage
				&& (sequenceScore >= sequenceStagePoints[difficulty - 1] / 2 + (difficulty == 1 ? 0
						: sequenceThresholds[0]))) {
			sequenceMode = 1;
		}
		sequencePictures = new int[maxSequenceLengths[maxSequenceLengths.length - 1]];
		boolean[] isElemUsed = new boolean[30];
		for (int i = 0; i < sequencePictures.length;) {
			do {
				picture = (random.nextInt() & 65535) % 30;
			} while (isElemUsed[picture]);
			sequencePictures[i] = picture;
			isElemUsed[picture] = true;
			i++;
		}
		int freeSlots = 0;
		int[] changedPositions = null;
		// These are the positions whose answer is replaced. Mode 0 changes one position in each of
		// 0-2, 3-5 and 6-9. Any other mode changes one in 0-2 and two distinct ones in each of 3-5
		// and 6-9.
		switch (sequenceMode) {
		default:
			freeSlots = 5;
			changedPositions = new int[freeSlots];
			changedPositions[0] = (random.nextInt() & 65535) % 3;
			changedPositions[1] = 3 + (random.nextInt() & 65535) % 3;
			do {
				changedPositions[2] = 3 + (random.nextInt() & 65535) % 3;
			} while (changedPositions[2] == changedPositions[1]);
			changedPositions[3] = 6 + (random.nextInt() & 65535) % 4;
			do {
				changedPositions[4] = 6 + (random.nextInt() & 65535) % 4;
			} while (changedPositions[4] == changedPositions[3]);
			break;
		case 0:
			freeSlots = 3;
			changedPositions = new int[freeSlots];
			changedPositions[0] = (random.nextInt() & 65535) % 3;
			changedPositions[1] = 3 + (random.nextInt() & 65535) % 3;
			changedPositions[2] = 6 + (random.nextInt() & 65535) % 4;
			break;
		}
		int replacement;
		answerValues = new int[maxSequenceLengths[maxSequenceLengths.length - 1]];
		for (int i = 0; i < answerValues.length;) {
			answerValues[i] = sequencePictures[i];
			i++;
		}
		// Replacements come from values that neither array uses, so answerValues differs from
		// sequencePictures exactly at those positions. At most 10 + 5 of the 30 values are taken, so the
		// retry always ends.
		for (int i = 0; i < changedPositions.length;) {
			do {
				replacement = (random.nextInt() & 65535) % 30;
			} while (isElemUsed[replacement]);
			answerValues[changedPositions[i]] = replacement;
			isElemUsed[replacement] = true;
			i++;
		}
	}

	/**
	 * Puts the first sequenceLength entries of sequencePictures or answerValues, chosen by shuffleFlag, in
	 * random order. sequenceLength must not exceed 10.
	 */
	public static final void shuffleDeck() {
		shuffledSequence = new int[sequenceLength];
		Random random = new Random();
		boolean[] used = new boolean[sequenceLength];
		for (int i = 0; i < sequenceLength; i++) {
			do {
				int j = (random.nextInt() & 65535) % sequenceLength;
				if (!used[j]) {
					shuffledSequence[i] = shuffleFlag ? sequencePictures[j] : answerValues[j];
					used[j] = true;
					break;
				}
			} while (true);
		}
	}
	
	/**
	 * movesLeft is set after buildPairs because buildPairs zeroes it and computes unchangedCount, the
	 * count of unchanged positions.
	 */
	public static final void setupRound() {
		if (difficulty == 1) {
			movesLeft = sequenceLength;
			fillSlots();
		} else {
			buildPairs();
			movesLeft = unchangedCount;
		}
	}

	public static final void fillSlots() {
		// For example, sequenceLength 3 with sequenceMode 1 gives 9 places: 3 sequence values and 6 fillers.
		boardPictures = new int[sequenceLength * (sequenceMode + 2)];
		cellFlags = new boolean[sequenceLength * (sequenceMode + 2)];
		for (int i = 0; i < boardPictures.length; i++) {
			boardPictures[i] = -1;
			cellFlags[i] = false;
		}
		Random random = new Random();
		for (int i = 0; i < sequenceLength; i++) {
			int slot;
			do {
				slot = (random.nextInt() & 65535) % boardPictures.length;
			} while (boardPictures[slot] != -1);
			boardPictures[slot] = sequencePictures[i];
		}
		// Fill the remaining places with values that are neither in the sequence nor already placed
		for (int i = 0; i < boardPictures.length; i++) {
			if (boardPictures[i] == -1) {
				while (true) {
					int v = (random.nextInt() & 65535) % 30;
					boolean taken = false;
					// Fillers avoid all 10 entries of sequencePictures, not just the ones in use. At most
					// 20 fillers therefore exist, so sequenceLength * (sequenceMode + 1) must not exceed 20.
					for (int j = 0; j < sequencePictures.length; j++) {
						if (sequencePictures[j] == v) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						for (int j = 0; j < i; j++) {
							if (boardPictures[j] == v) {
								taken = true;
								break;
							}
						}
					}
					if (!taken) {
						boardPictures[i] = v;
						break;
					}
				}
			}
		}
	}

	/**
	 * An unchanged position yields one cell and a changed one yields two, the original and its
	 * replacement. For example, 3 items with one change give 4 cells and unchangedCount 2.
	 */
	public static final void buildPairs() {
		int cellCount = 0;
		unchangedCount = 0;
		Random random = new Random();
		for (int i = 0; i < sequenceLength; i++) {
			if (sequencePictures[i] == answerValues[i]) {
				cellCount++;
			} else {
				cellCount += 2;
			}
		}
		boardPictures = new int[cellCount];
		unchangedCells = new boolean[cellCount];
		int[] values = new int[cellCount];
		boolean[] matched = new boolean[cellCount];
		int cellIndex = 0;
		movesLeft = 0;
		for (int i = 0; i < sequenceLength; i++) {
			if (sequencePictures[i] == answerValues[i]) {
				matched[cellIndex] = true;
				values[cellIndex++] = sequencePictures[i];
				unchangedCount++;
				
			} else {
				values[cellIndex++] = sequencePictures[i];
				values[cellIndex++] = answerValues[i];
				
				
			}
		}
		
		cellFlags = new boolean[boardPictures.length];
		for (int i = 0; i < boardPictures.length; i++) {
			do {
				int v = (random.nextInt() & 65535) % boardPictures.length;
				if (!cellFlags[v]) {
					
					boardPictures[i] = values[v];
					// unchangedCells is shuffled along with the values, so it still marks the cells
					// that came from unchanged positions.
					unchangedCells[i] = matched[v];
					cellFlags[v] = true;
							break;
				}
			} while (true);
		}
		// cellFlags served only as taken markers during the shuffle. A fresh all-false array of
		// the same length is left for play.
		cellFlags = new boolean[boardPictures.length];
		
		
	}

	public static final void nextRound() {
		roundLength++;
		if (flawlessRound) {
			// A life is regained only while flawlessRound is still true from the previous round, and
			// lives never exceed 3.
			bonusLives++;
		}
		if (bonusLives > 3) {
			bonusLives = 3;
		}
		sequenceLength = roundLength;
		stopAllTimers();
		
	
		
		flawlessRound = true;
	}


    public static final void initPairsBoard() {
        // Sets the bit with value 4 in progressFlags on every new board.
        progressFlags |= 4;
        // The board grows with the level: 8, 12, 16 or 20 cards
        switch (pairsLevel >> 1) {
            // Only pairsLevel 0 to 7 is covered; any other level leaves cardCount as it was.
            case 0: cardCount = 8; break;
            case 1: cardCount = 12; break;
            case 2: cardCount = 16; break;
            case 3: cardCount = 20; break;
        }
        // Cards are stored in rows of four: card 9 is row 2, column 1. cardValue, cardState and
        // setCardState use the same split.
        cardValues = new int[cardCount >> 2][];
        cardStates = new int[cardCount >> 2][];
        for (int row = 0; row < cardCount >> 2; ++row) {
            GameUtil.cardValues[row] = new int[4];
            GameUtil.cardStates[row] = new int[4];
        }
        // The face set is chosen at random only at level 0. Odd levels then use set 0 or 1, and
        // even levels use set 2 or 3 and toggle coinFlip. With coinFlip true at level 0, the sets
        // run 2, 1, 3, 0.
        if (pairsLevel == 0) {
            coinFlip = (Platform.nextRandom() & 1) != 0;
        }
        if ((pairsLevel & 1) != 0) {
            faceSet = (byte)(0 + (coinFlip ? 0 : 1));
        } else {
            faceSet = (byte)(2 + (coinFlip ? 0 : 1));
            coinFlip = !coinFlip;
        }
        final int half = cardCount >> 1;
        cursorPos = 0;
        final Random rand = new Random();
        final int[] faces = new int[half];
        int faceCount = 0;
        // Pick distinct card faces from the current set
        while (faceCount < half) {
            // Masking with 0xFFFF keeps the value non-negative, so % 10 gives 0 to 9. Every set
            // has ten faces and half is at most 10, so enough distinct faces always exist; a
            // 20-card board uses all ten.
            do {
                switch (faceSet) {
                    case 0: faces[faceCount] = 102 + ((rand.nextInt() & 0xFFFF) % 10); break;
                    case 1: faces[faceCount] = 124 + ((rand.nextInt() & 0xFFFF) % 10); break;
                    case 2: faces[faceCount] = 205 + ((rand.nextInt() & 0xFFFF) % 10); break;
                    default: faces[faceCount] = 195 + ((rand.nextInt() & 0xFFFF) % 10); break;
                }
                boolean contains = false;
                for (int j = 0; j < faceCount; ++j) {
                    if (faces[j] == faces[faceCount]) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    ++faceCount;
                    break;
                }
            } while (true);
        }
        // Put each face on two free random cells
        for (int face = 0; face < half; ++face) {
            // An empty cell holds 0 and every face is at least 102, so the freshly allocated
            // arrays start with all cells free. Exactly two cells per face fill the board, so the
            // retry loops always end.
            int cell = (rand.nextInt() & 0xFFFF) % cardCount;
            int cellRow = cell / 4;
            int cellCol = cell % 4;
            while (cardValues[cellRow][cellCol] != 0) {
                cell = (rand.nextInt() & 0xFFFF) % cardCount;
                cellRow = cell / 4;
                cellCol = cell % 4;
            }
            cardValues[cellRow][cellCol] = faces[face];
            cell = (rand.nextInt() & 0xFFFF) % cardCount;
            cellRow = cell / 4;
            cellCol = cell % 4;
            while (cardValues[cellRow][cellCol] != 0) {
                cell = (rand.nextInt() & 0xFFFF) % cardCount;
                cellRow = cell / 4;
                cellCol = cell % 4;
            }
            cardValues[cellRow][cellCol] = faces[face];
        }
        // Every card starts in state -1.
        for (int row = 0; row < cardCount >> 2; ++row) {
            for (int col = 0; col < 4; ++col) {
                cardStates[row][col] = -1;
            }
        }
        firstPick = -1;
        secondPick = -1;
        pickStep = -1;
        pairsLeft = cardCount >> 1;
        // Move allowance grows with the pair count, from 7 moves for 4 pairs to 17 for 10.
        switch (pairsLeft) {
            case 4: triesLeft = 7; break;
            case 6: triesLeft = 10; break;
            case 8: triesLeft = 14; break;
            case 10: triesLeft = 17; break;
        }
    }

    public static final int cardValue(final int card) {
        return cardValues[card / 4][card % 4];
    }

    public static final int cardState(final int card) {
        return cardStates[card / 4][card % 4];
    }

    public static final void setCardState(final int card, final int state) {
        cardStates[card / 4][card % 4] = state;
    }

    public static final void moveCursor(final char move) {
        // From pairsLevel 6 on, the 20 cards run in five columns, otherwise four. Every board size is
        // a multiple of the column count, so vertical wraps keep the column.
        int columns = 4;
        if (pairsLevel >= 6) {
            columns = 5;
        }
        switch (move) {
            case 'L': {
                --cursorPos;
                // Left from the first cell of a row wraps to its last. With four columns, 4
                // becomes 3 and then 7, and 0 becomes 3.
                if ((cursorPos + 1) % columns == 0) {
                    cursorPos += columns;
                    return;
                }
                break;
            }
            case 'R': {
                ++cursorPos;
                // Right from the end of a row wraps to its start: 3 becomes 4 and then 0.
                if (cursorPos % columns == 0) {
                    cursorPos -= columns;
                    return;
                }
                break;
            }
            case 'U': {
                // 'U' raises the index and 'D' lowers it, both wrapping around the board. With
                // four columns on 20 cards, 18 becomes 2.
                cursorPos += columns;
                if (cursorPos >= cardCount) {
                    cursorPos -= cardCount;
                }
                break;
            }
            case 'D': {
                cursorPos -= columns;
                if (cursorPos < 0) {
                    cursorPos += cardCount;
                }
                break;
            }
        }
    }

    public static final void moveSelection(final char move) {
        // The cell being left gets an image chosen by its state before the cursor moves; the new
        // cell is then highlighted.
        if (cardState(cursorPos) == -1) {
            AppLifecycle.getSprite(cursorPos).setImage(91);
        } else if (cardState(cursorPos) == 2) {
            AppLifecycle.getSprite(cursorPos).setImage(93);
        } else {
            AppLifecycle.getSprite(cursorPos).setImage(117);
        }
        moveCursor(move);
        if (cardState(cursorPos) == 2) {
            AppLifecycle.getSprite(cursorPos).setImage(136);
        } else {
            AppLifecycle.getSprite(cursorPos).setImage(115);
        }
        // Images in group 29 switch between 116 and 123 depending on whether the cursor is on the
        // first picked card.
        if (cursorPos == firstPick) {
            final int slot = findSlotIndex(29);
            for (int i = 0; i < AppLifecycle.slotCounts[slot]; ++i) {
                if (AppLifecycle.slotSprites[slot][i].imageIndex == 116) {
                    AppLifecycle.slotSprites[slot][i].setImage(123);
                }
            }
        } else {
            final int slot2 = findSlotIndex(29);
            for (int j = 0; j < AppLifecycle.slotCounts[slot2]; ++j) {
                if (AppLifecycle.slotSprites[slot2][j].imageIndex == 123) {
                    AppLifecycle.slotSprites[slot2][j].setImage(116);
                }
            }
        }
    }

    public static final void handlePairsKey(final char move) {
        // While busy is set, key moves are ignored here and picks are ignored in
        // selectCard, which sets it after each pick.
        if (busy) {
            return;
        }
        new StringBuffer().append("MPState: ").append(pickStep).toString();
        switch (pickStep) {
            case 0: moveSelection(move); break;
            case 1: moveSelection(move); break;
        }
    }

    public static final void selectCard() {
        // Cards in state 2 cannot be picked.
        if (cardState(cursorPos) == 2 || busy) {
            return;
        }
        switch (pickStep) {
            case 0: {
                if (volumeLevel > 0) {
                    playMidi(17, true);
                }
                final Widget widget = AppLifecycle.getSprite(cursorPos);
                moveSlot(29, widget.bounds.left, widget.bounds.top);
                widget.setVisible(false);
                setSlotReversed(29, false);
                setSlotPaused(29, false);
                firstPick = cursorPos;
                busy = true;
                break;
            }
            case 1: {
                // Picking the first card again does nothing, so the two picks are always different
                // cards.
                if (firstPick == cursorPos) {
                    return;
                }
                secondPick = cursorPos;
                final Widget widget2 = AppLifecycle.getSprite(cursorPos);
                widget2.setVisible(false);
                moveSlot(1029, widget2.bounds.left, widget2.bounds.top);
                setSlotReversed(1029, false);
                setSlotPaused(1029, false);
                busy = true;
                break;
            }
        }
    }

    public static final int clockInterval(final char game, final int length, final int mode, final int n3, final int n4) {
        switch (game) {
            // 'E', and 'L' with a difficulty outside 0 to 2, leave the switch and use the rates at
            // the end.
            case 'E': {
                break;
            }
            case 'L': {
                switch (difficulty) {
                    case 0: {
                        if (length < 9) {
                            // The interval scales with length in eighths. Difficulty 0 with length 8 gives 1000;
                            // with length 10 it gives 8500 / 8 = 1062 after integer division.
                            return length * 1000 / 8;
                        }
                        return length * 850 / 8;
                    }
                    case 1: {
                        return length * 1000 / 8;
                    }
                    case 2: {
                        if (length < 9) {
                            return length * 850 / 8;
                        }
                        return length * 700 / 8;
                    }
                }
                break;
            }
            case 'O': {
                if (mode == 0) {
                    if (length < 7) {
                        return length * 2600 / 8;
                    }
                    return length * 2000 / 8;
                } else {
                    if (length < 7) {
                        return length * 2000 / 8;
                    }
                    return length * 1600 / 8;
                }
            }
            case 'P': {
                if (mode == 0) {
                    if (length < 16) {
                        return length * 10000 / 8;
                    }
                    return length * 6500 / 8;
                } else {
                    if (length < 16) {
                        return length * 4500 / 8;
                    }
                    return length * 5500 / 8;
                }
            }
            case 'S': {
                if (mode == 0) {
                    if (length < 7) {
                        return length * 5200 / 8;
                    }
                    return length * 4900 / 8;
                } else {
                    if (length < 7) {
                        return length * 4900 / 8;
                    }
                    return length * 4500 / 8;
                }
            }
            default: {
                return 2000;
            }
        }
        if (mode == 0) {
            return length * 4400 / 8;
        }
        return length * 3900 / 8;
    }

    public static final int totalPoints() {
        return GameUtil.score + GameUtil.sequenceScore + GameUtil.pairsScore;
    }

    public static final int mistakeTier() {
        new StringBuffer().append("You made mistakes: ").append(mistakeCount).toString();
        if (mistakeCount == 0) {
            return 0;
        }
        // Zero and one mistake both give tier 0. After that the tiers cycle 1, 2, 0, so four
        // mistakes give 0.
        return (mistakeCount - 1) % 3;
    }

    public static final void updateRating(final int n) {
        switch (n) {
            // Adds 15 minus a penalty scaled by the level, using integer division: level 10 with 2
            // mistakes adds 15 - 6 = 9. The divisor for the chosen mode must be non-zero.
            case 0: GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakeCount / GameUtil.seriesLength); break;
            case 1: GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakeCount / GameUtil.sequenceLength); break;
            case 2: GameUtil.ratingHistory[0] += (byte)(15 - 30 * mistakeCount / (GameUtil.pairsLevel >> 1)); break;
        }
        // Clamped to 0..100. From 100, a gain of at most 15 reaches 115, still inside the byte
        // range.
        if (GameUtil.ratingHistory[0] < 0) {
            GameUtil.ratingHistory[0] = 0;
        }
        if (GameUtil.ratingHistory[0] > 100) {
            GameUtil.ratingHistory[0] = 100;
        }
        // Every third round the history is shifted by one entry
        if (++GameUtil.ratingRoundCount == 3) {
            GameUtil.ratingRoundCount = 0;
            // Each entry moves one place older. Entry 0 keeps the current rating, so that value
            // also stays in entry 1.
            for (int i = GameUtil.ratingHistory.length - 1; i > 0; --i) {
                GameUtil.ratingHistory[i] = GameUtil.ratingHistory[i - 1];
            }
        }
    }

    public static final boolean loadFont(final byte[] data, final int font, final int offset) {
        // Each font slot is parsed once; later calls return at once and ignore the data passed in.
        if (GameUtil.glyphMaps[font] != null) {
            return true;
        }
        int pos = offset;
        // Font data starts with a 16-bit glyph count and then the height. Each glyph follows as a
        // 16-bit character code and its record.
        final char glyphCount = toChar(data[pos], data[pos + 1]);
        GameUtil.glyphMaps[font] = new Hashtable(glyphCount);
        GameUtil.glyphRecords[font] = new byte[glyphCount][];
        pos += 2;
        GameUtil.fontHeights[font] = toChar(data[pos], data[pos + 1]);
        GameUtil.spaceWidths[font] = 3;
        GameUtil.charSpacings[font] = 1;
        GameUtil.lineSpacings[font] = 1;
        pos += 2;
        int i = 0;
        while (i < glyphCount) {
            final char code = toChar(data[pos], data[pos + 1]);
            GameUtil.glyphMaps[font].put(new Character(code), new Integer(i));
            pos += 2;
            final byte parts = data[pos];
            // A record is the part-count byte, two header bytes and six bytes per part, so one
            // part gives 9 bytes. The count byte is signed, so a count above 127 would give a
            // negative array size.
            final int recordLength = parts * 6 + 3;
            GameUtil.glyphRecords[font][i] = new byte[recordLength];
            System.arraycopy(data, pos, GameUtil.glyphRecords[font][i], 0, recordLength);
            for (int j = 0; j < parts; ++j) {
                for (int k = 1; k <= 4; ++k) {
                    GameUtil.glyphRecords[font][i][GameUtil.glyphRecords[font][i].length - j * 6 - 2 - k] = (byte)unsignedByte(GameUtil.glyphRecords[font][i][GameUtil.glyphRecords[font][i].length - j * 6 - 2 - k]);
                }
            }
            pos += recordLength;
            ++i;
        }
        return true;
    }

    private static final int glyphIndex(char c, final int font) {
        // Fonts 0 and 1 use upper-case glyphs for lower-case letters, and '_' looks up the glyph
        // stored for a space.
        if ((font == 0 || font == 1) && Character.isLowerCase(c)) {
            c = Character.toUpperCase(c);
        }
        if (c == '_') {
            c = ' ';
        }
        final Integer index;
        // glyphMaps[font] must have been filled by loadFont before any lookup in that font.
        if ((index = (Integer)GameUtil.glyphMaps[font].get(new Character(c))) == null) {
            return -1;
        }
        return index;
    }

    public static final int charWidth(final char c, final int font) {
        if (c == ' ') {
            return GameUtil.spaceWidths[font];
        }
        final int glyph;
        if ((glyph = glyphIndex(c, font)) == -1) {
            return 5;
        }
        return GameUtil.glyphRecords[font][glyph][2];
    }

    public static final int stringWidth(final String s, final int font) {
        String text = s;
        // Font 2 is measured in upper case, as drawString draws it.
        if (font == 2) {
            text = s.toUpperCase();
        }
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char ch;
            if ((ch = text.charAt(i)) == ' ') {
                width += GameUtil.spaceWidths[font];
            } else {
                final int glyph;
                if ((glyph = glyphIndex(ch, font)) == -1) {
                    // '|' with no glyph adds no width; any other missing character counts 5, as
                    // drawChar draws it.
                    if (ch != '|') {
                        width += 5;
                    }
                } else {
                    // Known glyphs count their advance plus the font's spacing; charWidth returns
                    // the advance alone.
                    width += GameUtil.glyphRecords[font][glyph][2] + GameUtil.charSpacings[font];
                }
            }
        }
        return width;
    }

    public static final int fontHeight(final int font) {
        return GameUtil.fontHeights[font];
    }

    public static final int drawChar(final char c, final int x, final int y, final Graphics graphics, final int font) {
        char lookupChar = c;
        if (font == 0 && Character.isLowerCase(c)) {
            lookupChar = Character.toUpperCase(c);
        }
        final int glyph;
        // A missing glyph draws a red 4-pixel block and advances 5, the same width stringWidth
        // counts for it.
        if ((glyph = glyphIndex(lookupChar, font)) < 0) {
            graphics.setColor(16711680);
            graphics.fillRect(x, y, 4, fontHeight(font));
            return 5;
        }
        // Glyph record layout: byte 0 is the part count, byte 1 is subtracted from x, and byte 2
        // is the advance. Six bytes per part follow from index 3: source x, source y, width,
        // height, x offset, y offset.
        final int originX = x - GameUtil.glyphRecords[font][glyph][1];
        int i = 0;
        int part = 1;
        while (i < GameUtil.glyphRecords[font][glyph][0]) {
            // Source x and y are read unsigned, so sheet positions up to 255 work; width, height
            // and offsets stay signed. Each part is bottom-aligned in the line box. With a font
            // height of 12, a part 9 high with y offset 0 is drawn 3 pixels below y.
            graphics.drawRegion(Resources.fontImages[font], GameUtil.glyphRecords[font][glyph][part + 2] & 0xFF, GameUtil.glyphRecords[font][glyph][part + 3] & 0xFF, GameUtil.glyphRecords[font][glyph][part + 4], GameUtil.glyphRecords[font][glyph][part + 5], Sprite.TRANS_NONE, originX + GameUtil.glyphRecords[font][glyph][part + 6], y + GameUtil.fontHeights[font] - GameUtil.glyphRecords[font][glyph][part + 5] + GameUtil.glyphRecords[font][glyph][part + 7], Graphics.TOP | Graphics.LEFT);
            part += 6;
            ++i;
        }
        return GameUtil.glyphRecords[font][glyph][2] + GameUtil.charSpacings[font];
    }

    public static final void drawString(final String s, final int x, final int y, final Graphics graphics, final int font) {
        String text = s;
        if (font == 2) {
            text = s.toUpperCase();
        }
        // Without the font's image, the literal text "null" is drawn in the device font.
        if (Resources.fontImages[font] == null) {
            graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            int offsetX = 0;
            for (int i = 0; i < text.length(); ++i) {
                char ch;
                if ((ch = text.charAt(i)) == '_') {
                    ch = ' ';
                }
                if (ch == ' ') {
                    offsetX += GameUtil.spaceWidths[font];
                } else {
                    offsetX += drawChar(ch, x + offsetX, y, graphics, font);
                }
            }
        }
    }

    private static final int unsignedByte(int value) {
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Combines two bytes, low byte first, each taken as unsigned: toChar(-56, 1) gives 200 + 256 =
     * 456.
     */
    private static final char toChar(int low, int high) {
        if (low < 0) {
            low += 256;
        }
        if (high < 0) {
            high += 256;
        }
        return (char)(low + (high << 8));
    }

    public static final void openStore() {
        try {
            // On a fresh store the default record is the first one added, so it gets record ID 1,
            // the ID loadScores and saveScores use.
            GameUtil.recordStore = RecordStore.openRecordStore("AMAMemoryBooster", true);
            if (GameUtil.recordStore.getNumRecords() < 1) {
                // 48 bytes: five 4-byte ints, two flag bytes and 26 rating entries.
                final byte[] data = new byte[48];
                GameUtil.savedLanguageIndex = 0;
                GameUtil.languageIndex = 0;
                resetScores();
                GameUtil.savedVolume = 3;
                packSaveData(data);
                GameUtil.recordStore.addRecord(data, 0, 48);
            } else {
                loadScores();
            }
        } catch (Exception ex) {}
    }

    public static final void resetScores() {
        GameUtil.lnScore = 0;
        GameUtil.roScore = 0;
        GameUtil.mpScore = 0;
        GameUtil.savedAchievementBits = 0;
        GameUtil.progressFlags = 0;
        GameUtil.ratingHistory = new byte[26];
        for (int j = 1; j < GameUtil.ratingHistory.length; ++j) {
            GameUtil.ratingHistory[j] = 0;
        }
        // Every new rating history starts at 50.
        GameUtil.ratingHistory[0] = 50;
    }

    public static final void loadScores() {
        try {
            final byte[] record = GameUtil.recordStore.getRecord(1);
            int n = 0;
            GameUtil.lnScore = Resources.readInt(record, 0);
            n += 4;
            new StringBuffer().append("------ LN_Score= ").append(GameUtil.lnScore).toString();
            GameUtil.roScore = Resources.readInt(record, 4);
            new StringBuffer().append("------ RO_Score= ").append(GameUtil.roScore).toString();
            n += 4;
            GameUtil.mpScore = Resources.readInt(record, 8);
            new StringBuffer().append("------ MP_Score= ").append(GameUtil.mpScore).toString();
            n += 4;
            GameUtil.savedAchievementBits = Resources.readInt(record, 12);
            n += 4;
            GameUtil.savedLanguageIndex = Resources.readInt(record, 16);
            n += 4;
            n++;
            GameUtil.progressFlags = record[20];
            n++;
            GameUtil.savedVolume = record[21];
            // An existing array is overwritten in place; it must hold 26 entries to match the
            // record.
            if (GameUtil.ratingHistory == null) {
                GameUtil.ratingHistory = new byte[26];
            }
            // The history starts at offset 22, right after the two flag bytes, as packSaveData
            // writes it.
            for (int i = 0; i < GameUtil.ratingHistory.length; ++i) {
                GameUtil.ratingHistory[i] = record[n++];
            }
        } catch (Exception ex) {}
    }

    public static final void saveScores() {
        try {
            // The current sound level is copied into savedVolume first, so it is the value that
            // gets stored.
            GameUtil.savedVolume = (byte)GameUtil.volumeLevel;
            final byte[] array;
            packSaveData(array = new byte[48]);
            GameUtil.recordStore.setRecord(1, array, 0, 48);
        } catch (Exception ex) {}
    }

    // Record layout: five little-endian ints, two flag bytes, then the rating history
    private static final void packSaveData(final byte[] array) {
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            // Lowest byte first: 300 is written as 44, 1, 0, 0.
            array[n++] = (byte)(GameUtil.lnScore >> 8 * i & 0xFF);
        }
        new StringBuffer().append("************LN_SCORE= ").append(GameUtil.lnScore).toString();
        for (int j = 0; j < 4; ++j) {
            array[n++] = (byte)(GameUtil.roScore >> 8 * j & 0xFF);
        }
        new StringBuffer().append("************RO_SCORE= ").append(GameUtil.roScore).toString();
        for (int k = 0; k < 4; ++k) {
            array[n++] = (byte)(GameUtil.mpScore >> 8 * k & 0xFF);
        }
        new StringBuffer().append("************MP_SCORE= ").append(GameUtil.mpScore).toString();
        for (int l = 0; l < 4; ++l) {
            array[n++] = (byte)(GameUtil.savedAchievementBits >> 8 * l & 0xFF);
        }
        for (int n2 = 0; n2 < 4; ++n2) {
            array[n++] = (byte)(GameUtil.savedLanguageIndex >> 8 * n2 & 0xFF);
        }
        array[n++] = GameUtil.progressFlags;
        array[n++] = GameUtil.savedVolume;
        // ratingHistory must hold 26 entries; more would run past the end of the 48-byte array.
        for (int n3 = 0; n3 < GameUtil.ratingHistory.length; ++n3) {
            array[n++] = GameUtil.ratingHistory[n3];
        }
    }

    /**
     * Each construction replaces the shared board, resources and currentGame references and
     * reallocates the animation pool.
     */
    public GameUtil(final AppLifecycle app, final Resources resources, final GameUtil instance) {
        new Random();
        this.introState = -1;
        this.confirmFlag = -1;
        this.cancelFlag = -1;
        this.loadedSteps = 0;
        this.totalLoadSteps = 0;
        this.selectorTop = 60;
        this.languageRowSelected = true;
        this.hintPending = true;
        this.pageScrollable = false;
        this.locked = true;
        this.cards = null;
        this.backspacePending = false;
        this.holding = false;
        this.lettersDialogId = -1;
        this.animStep = 0;
        this.accepted = false;
        this.finished = false;
        this.feedbackTimer = -1;
        this.feedbackStep = 0;
        this.sliding = false;
        this.correct = false;
        this.confirmState = -1;
        this.cancelState = -1;
        this.dialogLeftLabel = -1;
        this.dialogRightLabel = -1;
        this.animating = false;
        this.sequenceDialogId = -1;
        this.dateMessagePending = true;
        this.dirty = false;
        this.bonusReady = false;
        this.tipVisible = false;
        this.matchFeedbackTimer = -1;
        this.matchFeedbackStep = -1;
        this.flipBackPending = false;
        this.moveTimer = -1;
        GameUtil.board = app;
        GameUtil.resources = resources;
        GameUtil.currentGame = instance;
        this.resetAnimPool();
    }

    /**
     * All animation arrays share one index over 20 fixed slots. Every slot starts in state -10
     * with all counters reset.
     */
    public final void resetAnimPool() {
        GameUtil.slotFrames = new short[20];
        GameUtil.slotFrameCounts = new short[20];
        GameUtil.slotTimers = new int[20];
        GameUtil.slotLoopFrames = new short[20];
        GameUtil.slotTags = new byte[20];
        GameUtil.slotX = new short[20];
        GameUtil.slotY = new short[20];
        GameUtil.slotFrameSteps = new byte[20];
        GameUtil.reversedSlotBits = 0;
        GameUtil.pausedSlotBits = 0;
        GameUtil.slotModeBits = 0;
        GameUtil.slotMode2Bits = 0;
        for (int i = 0; i < 20; ++i) {
            GameUtil.slotTags[i] = -10;
        }
        GameUtil.slotWidgets = new Widget[20][];
        GameUtil.slotIds = new int[20];
        GameUtil.activeSlots = 0;
    }

  
  public static final void addSlot(int id, int timer, int idOverride) {
    int slot;
    // slotTags holds -10 for a free slot. When all 20 are taken, the id is dropped without
    // notice.
    for (slot = 0; slot < 20 && slotTags[slot] != -10; slot++);
    if (slot >= 20) {
      return;
    }
    byte baseId;
    // ids from 1000 and from 2000 carry the slot's mode in the two masks
    if (id >= 1000) {
      if (id >= 2000) {
        baseId = (byte)(id - 2000);
        slotModeBits = slotModeBits | 1 << slot;
        slotMode2Bits = slotMode2Bits | 1 << slot;
      } else {
        baseId = (byte)(id - 1000);
        slotModeBits = slotModeBits | 1 << slot;
        slotMode2Bits = slotMode2Bits & (1 << slot ^ 0xFFFFFFFF);
      } 
    } else {
      baseId = (byte)id;
      slotModeBits = slotModeBits & (1 << slot ^ 0xFFFFFFFF);
    } 
    slotFrameSteps[slot] = 1;
    slotTags[slot] = baseId;
    
    // A non-negative idOverride replaces the id as the key that findSlotIndex and every id-based lookup
    // use from here on.
    slotIds[slot] = (idOverride < 0) ? baseId : idOverride;
    
    slotFrameCounts[slot] = (short)Resources.getFrameCount(baseId);
    // Must run after slotIds, slotFrameCounts and the mode masks are set above, because getSlotFrame
    // finds the slot through slotIds and reads its state and frame count.
    slotFrames[slot] = getSlotFrame(baseId);
    slotLoopFrames[slot] = -10;
    
    reversedSlotBits = reversedSlotBits & (1 << slot ^ 0xFFFFFFFF);
    pausedSlotBits = pausedSlotBits & (1 << slot ^ 0xFFFFFFFF);
    if (timer > 0) {
      
      // Each slot's timer is registered under 50 + slot. -10 marks a slot with no timer, and
      // updateSlots skips it.
      slotTimers[slot] = addTimer(timer, 50 + slot, true);
      releaseTimer(slotTimers[slot]);
    } else {
      slotTimers[slot] = -10;
    } 
    
    activeSlots++;

    slotWidgets[slot] = createSlotTargets(baseId, slot, -10);
   
    for (int j = 0; j < (slotWidgets[slot]).length; j++)
    {
      board.addSlotWidget(slot, slotWidgets[slot][j]);
    }
    
    if (!firstRun && isSlotPaused(baseId) && (getSlotState(baseId) == 0 || getSlotState(baseId) == 1))
    {
      triggerSlotEvent(baseId, slotFrames[slot]);
    }
    
    // Clearing the flag lets updateSlots run again.
    slotsFrozen = false;
  }

  
  /**
   * 0 is the plain mode. 1 and 2 are the modes added with ids from 1000 and from 2000.
   */
  public static final short getSlotState(int id) {
    int slotIndex = findSlotIndex(id);
    if ((slotModeBits & 1 << slotIndex) == 0) {
      return 0;
    }
    if ((slotMode2Bits & 1 << slotIndex) == 0) {
      return 1;
    }
    return 2;
  }

  
  public static final void markSlotIdle(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }
    slotModeBits = slotModeBits | 1 << slotIndex;
    slotMode2Bits = slotMode2Bits & (1 << slotIndex ^ 0xFFFFFFFF);
  }

  
  public static final short getSlotFrame(byte id) {
    byte code = id;
    // Ids 4 to 16 share one rule. Slots not in state 0 start on their last frame.
    if (id >= 4 && code <= 16)
    {
      code = 4;
    }
    switch (code) {
      
      case 4:
      case 24:
        if (getSlotState(id) != 0) {
          return (short)(slotFrameCounts[findSlotIndex(id)] - 1);
        }
        return 0;
      case 20:
        return (short)(slotFrameCounts[findSlotIndex(id)] - 1);
      case 22:
        if (getSlotState(id) != 0) {
          return (short)currentGame.clockFrame;
        }
        return 0;
    } 
    return 0;
  }

  
  public static final void setSlotPaused(int id, boolean pause) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (pause) {
      pausedSlotBits = pausedSlotBits | 1 << slotIndex;
    } else {
      // Unpausing rewinds first, while the lock bit is still set.
      rewindSlot(id);
      pausedSlotBits = pausedSlotBits & (1 << slotIndex ^ 0xFFFFFFFF);
    } 
  }

  
  /**
   * Unlike setSlotPaused, releasing the lock does not rewind.
   */
  public static final void setSlotLocked(int id, boolean lock) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (lock) {
      pausedSlotBits = pausedSlotBits | 1 << slotIndex;
    } else {
      pausedSlotBits = pausedSlotBits & (1 << slotIndex ^ 0xFFFFFFFF);
    } 
  }

  
  public static final void setSlotReversed(int id, boolean reverse) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return;
    }

    if (!reverse) {
      reversedSlotBits = reversedSlotBits & (1 << slotIndex ^ 0xFFFFFFFF);
    } else {
      reversedSlotBits = reversedSlotBits | 1 << slotIndex;
    } 
  }

  
  public static final Widget[] createSlotTargets(int id, int slot, int step) {
    Widget[] widgets;
    handleAction(widgets = Resources.createSprites(slotIds[slot], slotFrames[slot]), slotIds[slot], step);
    
    return widgets;
  }

  
  /**
   * Returns -10 when no slot has this id, and callers test for a negative value.
   */
  public static final int findSlotIndex(int id) {
    int slot;
    for (slot = 0; slot < 20 && slotIds[slot] != id; slot++);
    if (slot == 20) {
      return -10;
    }
    return slot;
  }

  
  public static final int getSlotX(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return 0;
    }
    
    return slotX[slotIndex];
  }

  
  public static final int getSlotY(int id) {
    int slotIndex;
    if ((slotIndex = findSlotIndex(id)) < 0) {
      return 0;
    }
    
    return slotY[slotIndex];
  }

  
  public static final void updateSlots() {
    if (slotsFrozen)
      return; 
    long bits = 0L;
    for (int pos = 0; pos < activeSlots; pos++) {
      int slotIndex;
      if ((slotIndex = findSlotIndex(slotIds[pos])) >= 0 && (pausedSlotBits & 1 << slotIndex) == 0 && slotTimers[slotIndex] != -10 && isFlagSet(getTimerId(slotTimers[slotIndex]))) {
        
        // Bits follow the loop position pos, not the slot index found for it. Up to 20 positions
        // fit in the int shift.
        bits |= (1 << pos);
        
        if (advanceSlot(slotIndex) != -10)
        {
          slotWidgets[slotIndex] = createSlotTargets(slotIds[pos], slotIndex, slotFrames[slotIndex]);
        }
      } 
    } 
    if (bits != 0L) {
      updateGroups(bits);
    }
  }

  
  public static final int advanceSlot(int slot) {
    // The step size comes from slotFrameSteps, which addSlot sets to 1. A cleared reversedSlotBits bit steps
    // forward and a set bit steps back.
    if ((reversedSlotBits & 1 << slot) == 0) {
      slotFrames[slot] = (short)(slotFrames[slot] + slotFrameSteps[slot]);
    } else {
      slotFrames[slot] = (short)(slotFrames[slot] - slotFrameSteps[slot]);
    } 
    switch (slotIds[slot]) {
      
      case 32:
        switch (currentGame.stage) {

          case 0:
            if (slotFrames[slot] == 9) {
              
              setSlotFrame(16, slotIds[slot]);
              setSlotReversed(slotIds[slot], true);
              break;
            } 
            if (slotFrames[slot] == 11) {

              currentGame.setSoftKeys(11, 66, 8, 10);
              setSlotPaused(slotIds[slot], true);
            } 
            break;

          case 1:
            if (slotFrames[slot] == 16) {

              setSlotFrame(9, slotIds[slot]);
              setSlotReversed(slotIds[slot], true);
              break;
            } 
            if (slotFrames[slot] == 5) {

              currentGame.setSoftKeys(10, 66, 8, 10);
              currentGame.setFireFlag(66);
              setSlotPaused(slotIds[slot], true);
            } 
            break;
        } 
        
        break;

      case 36:
        if (slotFrames[slot] == 1) {
          
          releaseTimer(addTimer(5000, 63, false));
          setSlotPaused(36, true);
        } 
        break;
      case 40:
        // Ping-pong for slot 40, so it never reaches the end-event branch below. With slotFrameCounts 6
        // the frames run 4, 5, 5, 4 … 1, 0, 0, 1, and each end frame is held for two steps.
        if (slotFrames[slot] == slotFrameCounts[slot]) {
          slotFrames[slot] = (short)(slotFrames[slot] - 1);
          setSlotReversed(40, true);
        } 
        if (slotFrames[slot] < 0) {
          
          slotFrames[slot] = (short)(slotFrames[slot] + 1);
          setSlotReversed(40, false);
        } 
        break;

      case 42:
        // Frame 8 jumps to 11 on those inputs. The frame-7 check comes after it, so a jump from 7
        // to 8 is not checked again in the same step.
        if (slotFrames[slot] == 8 && (currentGame.introState == 21 || currentGame.introState == 13))
        {

          slotFrames[slot] = (short)(slotFrames[slot] + 3);
        }
        if (slotFrames[slot] == 7 && currentGame.confirmState == 6)
        {
          
          slotFrames[slot] = (short)(slotFrames[slot] + 1);
        }
        break;
    } 

    // past either end: wrap to the loop frame, or fire the slot's end event
    if (slotFrames[slot] >= slotFrameCounts[slot] || slotFrames[slot] < 0) {
      if (slotLoopFrames[slot] == -10) {

        triggerSlotEvent(slotIds[slot], slotFrames[slot]);
        return -10;
      } 
      slotFrames[slot] = slotLoopFrames[slot];
    } 
    return 0;
  }

  
  public static final void resetSlots() {
    for (int slot = 0; slot < 20; slot++) {
      slotTags[slot] = -10;
      slotIds[slot] = -10;
    } 

    // Board rows and timers are cleared only for the first activeSlots entries, so this must run
    // before activeSlots is reset.
    for (int slot = 0; slot < activeSlots; slot++) {
      
      slotWidgets[slot] = null;
      
      for (int j = 0; j < (AppLifecycle.slotSprites[slot]).length; j++) {
        AppLifecycle.slotSprites[slot][j] = null;
      }
      
      // Negative slotTimers, such as -10, have no timer to stop.
      if (slotTimers[slot] >= 0) {
        
        stopTimer(slotTimers[slot]);
      }
      AppLifecycle.slotCounts[slot] = 0;
    } 
    
    activeSlots = 0;

    for (int slot = 0; slot < slotX.length; slot++) {
      slotY[slot] = 0; slotX[slot] = 0;
    } 

    System.gc();
  }

  
  public static final void moveSlot(int id, short x, short y) {
    int slotIndex;
    if (isActive(slotIndex = findSlotIndex(id))) {
      return;
    }

    // For an id not found, the position is only stored, at index activeSlots.
    if (slotIndex < 0) {
      slotIndex = activeSlots;
    
    }
    else {

      for (int j = 0; j < (slotWidgets[slotIndex]).length; j++) {
        if (slotWidgets[slotIndex][j] != null) {
          // Sprites move by the difference from the stored position, so slotX and
          // slotY must always match where the sprites are. Moving from (10,20) to (15,20)
          // gives moveBy(5, 0).
          slotWidgets[slotIndex][j].shiftBounds(x - slotX[slotIndex], y - slotY[slotIndex]);
        }
      } 

      redrawSlot(slotIndex);
    } 
    slotX[slotIndex] = x;
    slotY[slotIndex] = y;
  }

  
  private static final void rewindSlot(int id) {
    int slotIndex = findSlotIndex(id);
    switch (id) {
      
      case 1:
        // Runs only when the slot plays backward and is at frame 0. Focus steps back and wraps
        // from 0 to the last id, then the frame jumps to 4.
        if (!isSlotNotReversed(slotIndex) && slotFrames[slotIndex] == 0) {
          currentGame.menuFocus--;
          
          if (currentGame.menuFocus == -1)
          {
            currentGame.menuFocus = (currentGame.activeIds).length - 1;
          }

          slotFrames[slotIndex] = 4;
        } 

      default:
        return;case 21: return;case 29: case 1029: return;case 32: return;
    } 
  }

  
  private static final void triggerSlotEvent(int id, short value) {

    try {
      int code = id;
      if (id >= 4 && code <= 16)
      {
        code = 4;
      }
      
      // Ids such as 1031 or 2031 are reduced to 31. Ids 4 to 16 share the handling of 4.
      if (code % 1000 == 31) {
        
        code %= 1000;
      }

      int slotIndex = findSlotIndex(id);
      
      switch (code) {
        
        case 36:
          setSlotPaused(39, false);
          return;

        case 39:
          ((ButtonSprite)AppLifecycle.sprites[0]).highlighted = true;
          ((ButtonSprite)AppLifecycle.sprites[0]).idle = false;
          
          releaseTimer(addTimer(4000, 59, false));
          slotFrames[slotIndex] = 0;
          setSlotPaused(39, true);
          return;
        
        case 18:
          releaseTimer(addTimer(3000, 62, false));
          
          slotFrames[slotIndex] = 0;
          setSlotPaused(id, true);
          return;

        case 1:
          if (isSlotNotReversed(slotIndex)) {
            currentGame.menuFocus++;
            if (currentGame.menuFocus == (currentGame.activeIds).length) {
              currentGame.menuFocus = 0;
            }
            setSlotPaused(id, true);
            slotFrames[slotIndex] = 0;
            
            // Labels show the next, current and previous entries. With 5 ids and focus going from
            // 4 to 0, they get ids 1, 0 and 4.
            int next = (currentGame.menuFocus + 1) % (currentGame.activeIds).length;
            int current = currentGame.menuFocus;
            int previous = (currentGame.menuFocus == 0) ? ((currentGame.activeIds).length - 1) : (currentGame.menuFocus - 1);
            
            // Rebuilt after the frame is reset to 0, so the new sprites come from frame 0 before
            // their text is set.
            slotWidgets[slotIndex] = createSlotTargets(id, slotIndex, slotFrames[slotIndex]);
            slotWidgets[slotIndex][AppLifecycle.spriteLocations[0][1]].setTextId(currentGame.activeIds[next]);
            slotWidgets[slotIndex][AppLifecycle.spriteLocations[1][1]].setTextId(currentGame.activeIds[current]);
            slotWidgets[slotIndex][AppLifecycle.spriteLocations[2][1]].setTextId(currentGame.activeIds[previous]);
            (AppLifecycle.getSprite(0)).textId = -10;
            (AppLifecycle.getSprite(1)).textId = -10;
            (AppLifecycle.getSprite(2)).textId = -10;
            return;
          } 
          slotFrames[slotIndex] = 0;
          setSlotPaused(id, true);
          return;

        case 4:
          if (getSlotState(id) != 2) {

            for (int idx = 0; idx < AppLifecycle.slotCounts[slotIndex]; idx++) {
              Widget sprite;
              
              if ((sprite = board.getItem(slotIndex, idx)).type == Widget.TYPE_IMAGE && sprite.imageIndex == 22) {
                
                sprite.visible = true;
                board.lockWidget(slotIndex, idx);
              } 
            } 
            
            if (getSlotState(id) == 0)
            {
              for (int idx = 0; idx < seriesLength; idx++) {
                Widget sprite = widgetFactory.createLabel(AppLifecycle.getSprite(idx + 3), (byte)AppLifecycle.labelStyle, series
                    .substring(idx, idx + 1), 2);
                board.addSprite(sprite);
              } 
            }

            setSlotPaused(22, false);
            releaseTimer(addTimer(1000, 63, false));

            slotFrames[slotIndex] = (short)(slotFrameCounts[slotIndex] - 1);
            setSlotPaused(id, true);
            return;
          } 
          return;
        case 24: {
          // the last label character goes onto the slot's first matching item
          int idx;
          // After this loop idx is seriesLength - 1, so the last character is the one placed on the
          // matching item. With seriesLength 4, characters 0 to 2 go on actors 0 to 2 and character
          // 3 goes on the item.
          for (idx = 0; idx < seriesLength - 1; idx++) {
            Widget sprite = widgetFactory.createLabel(AppLifecycle.sprites[idx], (byte)AppLifecycle.labelStyle, series
                .substring(idx, idx + 1), 2);
            board.addSprite(sprite);
          } 
          
          for (int j = 0; j < AppLifecycle.slotCounts[slotIndex]; j++) {
            if (AppLifecycle.slotSprites[slotIndex][j].type == Widget.TYPE_IMAGE && AppLifecycle.slotSprites[slotIndex][j].imageIndex == 22) {
              
              Widget sprite = widgetFactory.createLabel(AppLifecycle.slotSprites[slotIndex][j], (byte)AppLifecycle.labelStyle, series
                  .substring(idx, idx + 1), 2);
              board.addSprite(sprite);
              break;
            } 
          } 
          setSlotPaused(22, false);
          releaseTimer(addTimer(1000, 63, false));

          slotFrames[slotIndex] = (short)(slotFrameCounts[slotIndex] - 1);
          setSlotPaused(id, true);
          return;
        }
        case 3:
        case 37:
          Widget.groupId = 0;
          
          // In states 4, 19 and 25 the slot holds frame 0. It locks only while suspended is clear.
          switch (currentGame.currentState) {
            
            case 4:
            case 19:
            case 25:
              slotFrames[slotIndex] = 0;
              
              if (!suspended) {
                
                setSlotPaused(id, true);
                return;
              } 
              if (currentGame.currentState == 25) {
                Widget.groupId = 3;
              }
              return;
          } 
          currentGame.changeState(currentGame.confirmState);
          return;

        case 32:
          if (isSlotNotReversed(slotIndex)) {
            
            slotFrames[slotIndex] = (short)(slotFrameCounts[slotIndex] - 1);
          }
          setSlotPaused(id, true);
          return;
        
        case 42:
          Resources.release();
          currentGame.changeState(currentGame.confirmState);
          return;

        case 22:
          setSlotPaused(id, true);
          if (getSlotState(id) == 0)
          {
            setFlag(59);
          }
          return;

        case 25:
        case 26:
        case 27:
        case 28:
          // Clears items 115 and 91 from this slot, and type-0 item 36 from the slot of id 30,
          // before the counters reset.
          for (int idx = 0; idx < AppLifecycle.slotCounts[slotIndex]; idx++) {
            if ((AppLifecycle.slotSprites[slotIndex][idx]).imageIndex == 115)
            {
              board.lockWidget(slotIndex, idx);
            }
          } 
          for (int idx = 0; idx < AppLifecycle.slotCounts[slotIndex]; idx++) {
            if ((AppLifecycle.slotSprites[slotIndex][idx]).imageIndex == 91)
            {
              board.lockWidget(slotIndex, idx);
            }
          } 

          int otherSlot = findSlotIndex(30);
          for (int idx = 0; idx < AppLifecycle.slotCounts[otherSlot]; idx++) {
            if ((AppLifecycle.slotSprites[otherSlot][idx]).type == Widget.TYPE_IMAGE && (AppLifecycle.slotSprites[otherSlot][idx]).imageIndex == 36)
            {
              board.lockWidget(otherSlot, idx);
            }
          } 
          
          pickStep = 0;
          cursorPos = 0;
          slotFrames[slotIndex] = (short)(slotFrameCounts[slotIndex] - 1);
          setSlotPaused(id, true);
          setSlotPaused(22, false);
          return;
        
        case 29:
        case 1029:
          handleTilePick(id, code, value, slotIndex);
          return;
      } 
      
      slotFrames[slotIndex] = 0;
      setSlotPaused(id, true);
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    } 
  } private static final boolean isSlotNotReversed(int slot) {
    // True means the slot steps forward.
    if ((reversedSlotBits & 1 << slot) == 0) {
      return true;
    }

    return false;
  }

    /**
     * Runs one step of the action group that `action` belongs to. Step -10 takes the setup branch
     * of each group, and other steps take the per-step branch. The slot index is looked up once
     * from the raw action, not from the collapsed group. Any exception is printed and swallowed,
     * so a step that fails partway keeps the changes it made before the throw.
     */
    private static final void handleAction(final Widget[] rects, final int action, final int step) {
        int actionGroup = action;
        // actions 4 to 16 share one handler
        if (action >= 4 && actionGroup <= 16) {
            actionGroup = 4;
        }
        final int slotIndex = findSlotIndex(action);
        try {
            switch (actionGroup) {
                case 4: {
                    if (step == -10) {
                        // Slot state 1 locks only the type-0 widgets showing image 22. The one at
                        // array position letterOrder[0] also switches to image 34. State 2 locks
                        // every widget.
                        if (getSlotState(action) == 1) {
                            setSlotPaused(action, true);
                            for (int i = 0; i < rects.length; ++i) {
                                if (rects[i].type == Widget.TYPE_IMAGE && rects[i].imageIndex == 22) {
                                    rects[i].locked = true;
                                    if (i == GameUtil.letterOrder[0]) {
                                        rects[i].imageIndex = 34;
                                    }
                                }
                            }
                            break;
                        }
                        if (getSlotState(action) == 2) {
                            for (int j = 0; j < rects.length; ++j) {
                                rects[j].locked = true;
                            }
                            setSlotPaused(action, true);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 0: {
                    // Only the first type-1 widget is locked, because the loop stops there.
                    for (int k = 0; k < rects.length; ++k) {
                        if (rects[k].type == Widget.TYPE_BAR) {
                            rects[k].locked = true;
                            break;
                        }
                    }
                    setSlotPaused(action, true);
                    break;
                }
                case 2: {
                    for (int l = 0; l < rects.length; ++l) {
                        if (rects[l].type == Widget.TYPE_BAR) {
                            rects[l].bounds = new Rect(125, 35, 128, 124);
                            rects[l].style = Widget.STYLE_VERTICAL;
                            rects[l].locked = true;
                        }
                        if (rects[l].type == Widget.TYPE_IMAGE) {
                            if (rects[l].imageIndex == 86) {
                                rects[l].locked = true;
                            }
                            // Images 134 and 135 are hidden as well as locked. Image 86 is only
                            // locked.
                            if (rects[l].imageIndex == 134 || rects[l].imageIndex == 135) {
                                rects[l].locked = true;
                                rects[l].visible = false;
                            }
                        }
                    }
                    break;
                }
                case 29:
                case 1029: {
                    refreshCounter(rects, actionGroup, step, slotIndex);
                    break;
                }
                case 17: {
                    updateProgressBar(rects, action, step, slotIndex);
                    break;
                }
                case 19: {
                    // pictureSlideStep mirrors the step, including -10 during setup.
                    pictureSlideStep = step;
                    if (step == -10) {
                        currentGame.cursorIndex = 0;
                        for (int i = 0; i < rects.length; ++i) {
                            final Widget widget = rects[i];
                            if (widget.imageIndex == 41) {
                                widget.clipped = true;
                                Widget.clipBounds = new Rect(widget.bounds);
                                // The clip starts with zero height, so the widget with image 41
                                // begins fully hidden.
                                Widget.clipBounds.setSize(Widget.clipBounds.width(), 0);
                            }
                            if (widget.imageIndex == 49) {
                                widget.clipped = true;
                                if (difficulty == 1) {
                                    // difficulty 1 picks card images from sequencePictures and every other
                                    // difficulty uses shuffledSequence. Both are offset from image 49.
                                    widget.imageIndex = (short)(GameUtil.sequencePictures[0] + 49);
                                }
                                else {
                                    widget.imageIndex = (short)(GameUtil.shuffledSequence[0] + 49);
                                }
                                widget.fitToImage();
                            }
                        }
                        break;
                    }
                    // Steps 0 to 3 reveal the image-41 widget in thirds. For a height of 90, step
                    // 1 clips to 30, step 2 to 60 and step 3 to the full 90.
                    if (step < 4) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].imageIndex == 41) {
                                rects[i].clipped = true;
                                Widget.clipBounds = new Rect(rects[i].bounds);
                                Widget.clipBounds.setSize(Widget.clipBounds.width(), Widget.clipBounds.height() * step / 3);
                            }
                        }
                        break;
                    }
                    // From step 4 on the clip goes back to dialogRect and the slot is driven by
                    // its timer values.
                    Widget.clipBounds = GameUtil.dialogRect;
                    GameUtil.slotFrameSteps[slotIndex] = 1;
                    final int slotIndex2 = findSlotIndex(action);
                    // Directions 0 and 2 run the slot forward and direction 1 runs it reversed.
                    if (currentGame.direction == 0 || currentGame.direction == 2) {
                        setSlotReversed(action, false);
                    }
                    else if (currentGame.direction == 1) {
                        setSlotReversed(action, true);
                    }
                    // When slotFrames reaches 19 the slot pauses in every direction. Only direction
                    // 0 also schedules a 1600 timer with id 58.
                    if (GameUtil.slotFrames[slotIndex2] == 19 && currentGame.direction == 1) {
                        setSlotPaused(action, true);
                    }
                    if (GameUtil.slotFrames[slotIndex2] == 19 && currentGame.direction != 1) {
                        setSlotPaused(action, true);
                        if (currentGame.direction == 0) {
                            releaseTimer(addTimer(1600, 58, false));
                        }
                    }
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 49) {
                            rects[i].clipped = true;
                            if (difficulty == 1) {
                                rects[i].imageIndex = (short)(GameUtil.sequencePictures[currentGame.cursorIndex] + 49);
                            }
                            else {
                                rects[i].imageIndex = (short)(GameUtil.shuffledSequence[currentGame.cursorIndex] + 49);
                            }
                            rects[i].fitToImage();
                            // -10 in slotLoopFrames means no minimum is set yet. The first pass through
                            // here takes the current slotFrames as the minimum.
                            if (GameUtil.slotLoopFrames[slotIndex2] == -10) {
                                GameUtil.slotLoopFrames[slotIndex2] = GameUtil.slotFrames[slotIndex2];
                            }
                        }
                        else {
                            rects[i].clipped = false;
                        }
                    }
                    // Going forward, the cycle wraps once slotFrames reaches slotFrameCounts - 1. Going
                    // backward, it wraps once slotFrames falls to slotLoopFrames or below.
                    if ((currentGame.direction != 1 && GameUtil.slotFrames[slotIndex2] >= GameUtil.slotFrameCounts[slotIndex2] - 1) || (currentGame.direction == 1 && GameUtil.slotFrames[slotIndex2] <= GameUtil.slotLoopFrames[slotIndex2])) {
                        switch (currentGame.direction) {
                            default: {
                                break;
                            }
                            case 0:
                            case 2: {
                                // Restarts one below the minimum so the next forward tick lands on
                                // slotLoopFrames.
                                GameUtil.slotFrames[slotIndex2] = (short)(GameUtil.slotLoopFrames[slotIndex2] - 1);
                                ++GameUtil.currentGame.cursorIndex;
                                // In direction 0, passing the last option does not wrap. The
                                // cursor is held on the last option, sequenceDialogId becomes 99, the slot
                                // pauses and a 300 timer with id 59 is scheduled. Direction 2
                                // wraps to option 0 through the modulo below.
                                if (GameUtil.currentGame.cursorIndex == GameUtil.roundLength && currentGame.direction == 0) {
                                    --GameUtil.currentGame.cursorIndex;
                                    GameUtil.currentGame.sequenceDialogId = 99;
                                    setSlotPaused(action, true);
                                    GameUtil.releaseTimer(GameUtil.addTimer(300, 59, false));
                                }
                                // roundLength must be positive. With 0 this modulo throws
                                // ArithmeticException, which the catch below prints.
                                GameUtil.currentGame.cursorIndex %= GameUtil.roundLength;
                                break;
                            }
                            case 1: {
                                --GameUtil.currentGame.cursorIndex;
                                if (GameUtil.currentGame.cursorIndex < 0) {
                                    // Going backward from option 0 wraps to the last option.
                                    // slotFrames restarts at slotFrameCounts - 2 so the next tick does
                                    // not wrap again at once.
                                    GameUtil.currentGame.cursorIndex = GameUtil.roundLength - 1;
                                }
                                GameUtil.slotFrames[slotIndex2] = (short)(GameUtil.slotFrameCounts[slotIndex2] - 1 - 1);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 22: {
                    if (getSlotState(action) == 0) {
                        if (step == -10) {
                            setSlotPaused(action, true);
                            // The repeating timer's id is kept in moveTimer so later steps can
                            // clear, retime or stop it. directionIndex -1 means no direction has
                            // been chosen yet.
                            currentGame.moveTimer = addTimer(100, 68, true);
                            currentGame.directionIndex = -1;
                            break;
                        }
                        if (step == 5) {
                            releaseTimer(currentGame.moveTimer);
                            break;
                        }
                        if (step == 7) {
                            setTimer(currentGame.moveTimer, 40, 68, 40);
                            releaseTimer(currentGame.moveTimer);
                            break;
                        }
                        // On the last page the timer is stopped and its id dropped. If no
                        // direction was chosen, the slot pauses and flag 59 is set. Otherwise
                        // rects[0] is replaced by a fixed button 5 larger each way, and a 200
                        // timer with id 59 is scheduled.
                        if (step == Resources.getFrameCount(actionGroup) - 1) {
                            stopTimer(currentGame.moveTimer);
                            currentGame.moveTimer = -1;
                            if (currentGame.directionIndex == -1) {
                                setSlotPaused(action, true);
                                setFlag(59);
                                break;
                            }
                            final ButtonSprite button = new ButtonSprite(new Rect(rects[0].bounds));
                            button.bounds.inflate(5, 5);
                            button.highlighted = false;
                            button.fixed = true;
                            rects[0] = button;
                            releaseTimer(addTimer(200, 59, false));
                            break;
                        }
                        break;
                    }
                    else {
                        // Outside slot state 0, the slot only pauses two pages before the end.
                        if (step == Resources.getFrameCount(action) - 2) {
                            setSlotPaused(action, true);
                            break;
                        }
                        break;
                    }
                }
                case 20: {
                    cycleSlots(rects, action, step, slotIndex);
                    break;
                }
                case 24: {
                    if (step == -10) {
                        // Adds one image-22 sprite at each of the first seriesLength - 1 level offsets.
                        for (int i = 0; i < GameUtil.seriesLength - 1; ++i) {
                            final short[] layoutCoords = Resources.getFrameOffset(23, 0, GameUtil.levelOffsets[i]);
                            GameUtil.board.addSprite(GameUtil.widgetFactory.createImage(layoutCoords[0], layoutCoords[1], (short)22, (byte)0));
                        }
                        // When slot state is above 0, seriesLength must be at least 1, or
                        // levelOffsets[seriesLength - 1] throws.
                        if (getSlotState(action) > 0) {
                            for (int i = 0; i < rects.length; ++i) {
                                if (rects[i].imageIndex == 22) {
                                    final short[] layoutCoords2 = Resources.getFrameOffset(23, 0, GameUtil.levelOffsets[GameUtil.seriesLength - 1]);
                                    rects[i].bounds.moveTo(layoutCoords2[0], layoutCoords2[1]);
                                    // The widget is handed to the board and its entry is set to
                                    // null. Later code that walks this array must skip nulls.
                                    GameUtil.board.addSprite(rects[i]);
                                    rects[i] = null;
                                }
                            }
                            setSlotPaused(action, true);
                            if (getSlotState(action) == 1) {
                                AppLifecycle.sprites[0].imageIndex = 34;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 34: {
                    // Only the first widget with image 155 is locked.
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 155) {
                            rects[i].locked = true;
                            return;
                        }
                    }
                    return;
                }
                case 25:
                case 26:
                case 27:
                case 28: {
                    if (step == GameUtil.slotFrameCounts[slotIndex] - 1) {}
                    break;
                }
                case 42: {
                    if (step >= 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].type == Widget.TYPE_TEXT) {
                                Resources.currentPageRect = GameUtil.altRect;
                                Resources.pageFontId = 3;
                                Resources.pageIndex = 0;
                                // pageId runs 184 + step - 5, with one page skipped from step 7
                                // on. Step 7 gives 186 when confirmState is 14 and 187 otherwise, and
                                // step 8 gives 188.
                                if (step == 7) {
                                    if (currentGame.confirmState == 14) {
                                        Resources.pageId = 184 + step - 5;
                                    }
                                    else {
                                        Resources.pageId = 184 + step - 5 + 1;
                                    }
                                }
                                else if (step > 7) {
                                    Resources.pageId = 184 + step - 5 + 1;
                                }
                                else {
                                    Resources.pageId = 184 + step - 5;
                                }
                                rects[i].setTextId(Resources.pageId);
                                rects[i].centered = 0;
                                rects[i].enabled = true;
                                // Only the first type-3 widget gets the page. The slot pauses even
                                // when no type-3 widget is found.
                                dialogTextId = -1;
                                break;
                            }
                        }
                        setSlotPaused(action, true);
                    }
                    break;
                }
                case 37: {
                    if (step == 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            // The stored menu is shown once. dialogTextId goes back to -1 after use,
                            // so later steps skip this branch.
                            if (rects[i].type == Widget.TYPE_TEXT && GameUtil.dialogTextId != -1) {
                                Resources.currentPageRect = GameUtil.altRect;
                                Resources.pageFontId = 3;
                                Resources.pageIndex = 0;
                                Resources.pageId = GameUtil.dialogTextId;
                                // The key and message are applied and cleared only as a pair. If
                                // one of them is null, both are left in place.
                                if (GameUtil.placeholderToken != null && GameUtil.placeholderValue != null) {
                                    rects[i].target = GameUtil.placeholderToken;
                                    rects[i].replacement = GameUtil.placeholderValue;
                                    GameUtil.placeholderToken = null;
                                    GameUtil.placeholderValue = null;
                                }
                                rects[i].setTextId(GameUtil.dialogTextId);
                                rects[i].centered = 0;
                                rects[i].enabled = true;
                                GameUtil.dialogTextId = -1;
                                Resources.release();
                                AppLifecycle.dirty = true;
                                GameUtil.setSlotPaused(action, true);
                                break;
                            }
                        }
                    }
                    // Outside steps 4 to 6, every sprite in group 0 is redrawn.
                    if (step > 6 || step < 4) {
                        redrawSlot(0);
                        break;
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].type == Widget.TYPE_IMAGE && rects[i].imageIndex == 146) {
                            // The image-146 widget is swapped for a panel at the same position and
                            // priority. This happens on every step, and only for the first match.
                            rects[i] = GameUtil.widgetFactory.createPanel(rects[i].bounds.left, rects[i].bounds.top, rects[i].priority);
                            break;
                        }
                    }
                    if (step == 5) {
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].type == Widget.TYPE_TEXT && GameUtil.dialogTextId != -1) {
                                Resources.currentPageRect = GameUtil.pageRect;
                                Resources.pageFontId = 3;
                                Resources.pageIndex = 0;
                                Resources.pageId = GameUtil.dialogTextId;
                                if (GameUtil.placeholderToken != null && GameUtil.placeholderValue != null) {
                                    rects[i].target = GameUtil.placeholderToken;
                                    rects[i].replacement = GameUtil.placeholderValue;
                                    GameUtil.placeholderToken = null;
                                    GameUtil.placeholderValue = null;
                                }
                                rects[i].setTextId(GameUtil.dialogTextId);
                                rects[i].enabled = true;
                                GameUtil.dialogTextId = -1;
                                Resources.release();
                                AppLifecycle.dirty = true;
                                GameUtil.setSlotPaused(action, true);
                                break;
                            }
                        }
                    }
                    if (step > 6 || step < 4) {
                        redrawSlot(0);
                    }
                    if (step == Resources.getFrameCount(3) - 1) {}
                    break;
                }
                case 21: {
                    if (step == -10) {
                        int filled = 0;
                        for (int i = 0; i < rects.length; ++i) {
                            if (rects[i].imageIndex == 37) {
                                ++filled;
                                // The first bonusLives widgets with image 37 switch to image
                                // 36.
                                if (filled <= GameUtil.bonusLives) {
                                    rects[i].imageIndex = 36;
                                }
                            }
                            else if (rects[i].imageIndex == 87) {
                                if (!GameUtil.finalStage) {
                                    int totalScore = GameUtil.totalPoints();
                                    int scoreRange = GameUtil.letterStagePoints[0];
                                    // Score and range are offset by difficulty, so the bar
                                    // measures progress within the current difficulty band.
                                    if (GameUtil.difficulty == 1) {
                                        totalScore -= GameUtil.scoreThresholds[0];
                                        scoreRange = GameUtil.letterStagePoints[1] + GameUtil.sequenceStagePoints[0];
                                    }
                                    else if (GameUtil.difficulty == 2) {
                                        totalScore -= GameUtil.scoreThresholds[1] + GameUtil.sequenceThresholds[0];
                                        scoreRange = GameUtil.letterStagePoints[2] + GameUtil.sequenceStagePoints[1] + 50000;
                                    }
                                    // The score is clamped to 0..scoreRange. scoreRange must be
                                    // non-zero for the division below.
                                    if (totalScore > scoreRange) {
                                        totalScore = scoreRange;
                                    }
                                    if (totalScore < 0) {
                                        totalScore = 0;
                                    }
                                    // The marker moves by up to half of image 87's width. It
                                    // multiplies before dividing to keep precision. With a width
                                    // of 200, a range of 1000 and a score of 250, it moves 100 *
                                    // 250 / 1000 = 25.
                                    rects[i].shiftBounds(Resources.images[87].getWidth() / 2 * totalScore / scoreRange, 0);
                                }
                                else {
                                    // In the final stage the marker always sits at the full
                                    // half-width offset.
                                    rects[i].shiftBounds(Resources.images[87].getWidth() / 2, 0);
                                }
                            }
                            if (rects[i].type == Widget.TYPE_TEXT) {
                                final Rect bounds = new Rect(rects[i].bounds);
                                // The box is sized to the total score's text in font 5 and placed
                                // by screenRect, then given to sprites[0]. The type-3 widget itself
                                // is moved 400 to the right.
                                bounds.right = (short)(bounds.left + stringWidth(new StringBuffer().append("").append(totalPoints()).toString(), 5));
                                bounds.alignTo(GameUtil.screenRect, true);
                                AppLifecycle.sprites[0].bounds = bounds;
                                rects[i].bounds.shift(400, 0);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 30: {
                    int filled = 0;
                    for (int i = 0; i < rects.length; ++i) {
                        if (rects[i].imageIndex == 36) {
                            // This reverses the fill for case 21: image-36 widgets beyond
                            // pairsLives go back to image 37.
                            if (++filled > GameUtil.pairsLives) {
                                rects[i].imageIndex = 37;
                            }
                        }
                        else if (rects[i].type == Widget.TYPE_TEXT) {
                            final Rect bounds2 = new Rect(rects[i].bounds);
                            bounds2.right = (short)(bounds2.left + stringWidth(new StringBuffer().append("").append(totalPoints()).toString(), 5));
                            bounds2.alignTo(GameUtil.screenRect, true);
                            AppLifecycle.sprites[0].bounds = bounds2;
                            rects[i].bounds.shift(400, 0);
                        }
                        else if (rects[i].imageIndex == 87) {
                            if (!GameUtil.finalStage) {
                                final int totalScore2 = GameUtil.totalPoints();
                                final int rangeStart = 0;
                                // This bar always uses the difficulty-2 band, whatever the current
                                // difficulty is.
                                final int progress = totalScore2 - (GameUtil.scoreThresholds[1] + GameUtil.sequenceThresholds[0]);
                                final int range = GameUtil.letterStagePoints[2] + GameUtil.sequenceStagePoints[1] + 50000;
                                final int clamped = progress > range ? range : progress;
                                final int shown = (clamped < 0) ? 0 : clamped;
                                rects[i].shiftBounds(Resources.images[87].getWidth() / 2 * (shown - rangeStart) / (range - rangeStart), 0);
                            }
                            else {
                                rects[i].shiftBounds(Resources.images[87].getWidth() / 2, 0);
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    arrangeTiles(rects, action, step, findSlotIndex(action));
                    break;
                }
                case 35: {
                    final Rect bounds3 = new Rect(rects[0].bounds);
                    bounds3.right = (short)(bounds3.left + stringWidth(new StringBuffer().append("").append(GameUtil.triesLeft).toString(), 3));
                    // State 23 uses the full font-3 height and other states use 3 less.
                    if (currentGame.currentState == 23) {
                        bounds3.bottom = (short)(bounds3.top + fontHeight(3));
                    }
                    else {
                        bounds3.bottom = (short)(bounds3.top + fontHeight(3) - 3);
                    }
                    bounds3.alignTo(rects[0].bounds, false);
                    // The sized box goes to the last sprite, which is then redrawn with its
                    // overlaps.
                    AppLifecycle.sprites[AppLifecycle.spriteCount - 1].bounds = bounds3;
                    AppLifecycle.sprites[AppLifecycle.spriteCount - 1].redrawOverlaps((byte)56);
                    break;
                }
                case 32: {
                    processState(rects, action, step, slotIndex);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the sprite list of each slot whose bit is set in mask so that it matches slotWidgets.
     * Every slot is marked active while this runs and cleared afterwards. 1 << j is an int shift,
     * so only bits 0 to 31 of mask are ever tested.
     */
    public static final void updateGroups(final long mask) {
        AppLifecycle.updating = true;
        for (int i = 0; i < GameUtil.activeSlots; ++i) {
            setActive(i);
        }
        for (int j = 0; j < GameUtil.activeSlots; ++j) {
            if ((mask & 1 << j) != 0x0L) {
                final int length = slotWidgets[j].length;
                int kept;
                // keep the leading sprites that still match the grid
                for (kept = 0; kept < length && kept < AppLifecycle.slotCounts[j] && sameSprite(AppLifecycle.slotSprites[j][kept], slotWidgets[j][kept]); ++kept) {
                    // Matching sprites are kept and only their priority and clipping are synced,
                    // so unchanged sprites stay in place.
                    AppLifecycle.slotSprites[j][kept].priority = slotWidgets[j][kept].priority;
                    if (slotWidgets[j][kept].clipped) {
                        AppLifecycle.slotSprites[j][kept].setClipped(true);
                    }
                    else if (AppLifecycle.slotSprites[j][kept].clipped) {
                        AppLifecycle.slotSprites[j][kept].setClipped(false);
                    }
                }
                // Everything after the matching prefix is dropped and rebuilt from the rest of the
                // grid in order.
                GameUtil.board.truncateSlot(kept, j);
                for (int k = kept; k < GameUtil.slotWidgets[j].length; ++k) {
                    GameUtil.board.addSlotWidget(j, GameUtil.slotWidgets[j][k]);
                }
            }
        }
        for (int l = 0; l < GameUtil.activeSlots; ++l) {
            clearActive(l);
        }
        AppLifecycle.updating = false;
    }

    /**
     * Null never matches. Type 0 matches on image and top-left position. Type 3 matches on
     * position plus the same textId or equal text. Any other type never matches, so it is rebuilt
     * on every update.
     */
    public static final boolean sameSprite(final Widget widget, final Widget widget2) {
        return widget != null && widget2 != null && widget.type == widget2.type && ((widget.type == Widget.TYPE_IMAGE && widget.imageIndex == widget2.imageIndex && widget.bounds.left == widget2.bounds.left && widget.bounds.top == widget2.bounds.top) || (widget.type == Widget.TYPE_TEXT && widget.bounds.left == widget2.bounds.left && widget.bounds.top == widget2.bounds.top && (widget.textId == widget2.textId || (widget.text != null && widget2.text != null && widget.text.compareTo(widget2.text) == 0))));
    }

    /**
     * Ids that map to no slot report false. Each of the 20 slot indices has its own bit in
     * pausedSlotBits.
     */
    public static final boolean isSlotPaused(final byte id) {
        final int slotIndex;
        if ((slotIndex = findSlotIndex(id)) < 0) {
            return false;
        }
        if ((GameUtil.pausedSlotBits & 1 << slotIndex) != 0x0) {
            return true;
        }
        return false;
    }

    public static final void redrawSlot(final int slot) {
        for (int i = 0; i < AppLifecycle.slotCounts[slot]; ++i) {
            AppLifecycle.slotSprites[slot][i].redrawOverlaps((byte)56);
        }
    }

    /**
     * id must map to a slot. A negative index throws here.
     */
    public static final void setSlotFrame(final int frame, final int id) {
        GameUtil.slotFrames[findSlotIndex(id)] = (short)frame;
    }

    public static final boolean isActive(final int group) {
        if ((GameUtil.rebuildingSlotBits & 1 << group) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Each group owns one bit of rebuildingSlotBits, so group must be between 0 and 31.
     */
    public static final void setActive(final int group) {
        GameUtil.rebuildingSlotBits |= 1 << group;
    }

    public static final void clearActive(final int group) {
        GameUtil.rebuildingSlotBits &= ~(1 << group);
    }


	public static final void arrangeTiles(Widget[] items, int id, int step, int slot)
	{
		int i;

		if (step == -10)
		{
			// Choices after the current index are zeroed.
			currentGame.menuFocus = currentGame.choices[currentGame.menuChoiceIndex];
			for (int j = currentGame.menuChoiceIndex + 1; j < currentGame.choices.length; ++j)
				currentGame.choices[j] = 0;
			// Labels start one past the current choice and count down with wraparound. With 5 ids
			// and current choice 4, the labels read ids 0, 4, 3. Only the label showing the
			// current choice gets font 0.
			int k = currentGame.menuFocus + 1;

			for (i = 0; i < items.length; ++i)
				if (items[i].type == Widget.TYPE_TEXT)
				{
					items[i].locked = true;
					if (k >= currentGame.activeIds.length)
						k = 0;
					if (k < 0)
						k = currentGame.activeIds.length - 1;
					items[i].fontId = (k == currentGame.menuFocus ? 0 : 1);
					items[i].setTextId(currentGame.activeIds[k]);
					--k;
				}
			setSlotPaused(id, true);
			return;
		}
		if (!isSlotNotReversed(slot))
		{
			switch (step)
			{
			case 0:
				items[AppLifecycle.spriteLocations[0][1]].fontId = 1;
				items[AppLifecycle.spriteLocations[0][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[0][1]].textId);
				items[AppLifecycle.spriteLocations[1][1]].fontId = 0;
				items[AppLifecycle.spriteLocations[1][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[1][1]].textId);
				items[AppLifecycle.spriteLocations[2][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[2][1]].textId);
				AppLifecycle.getSprite(0).textId = -10;
				AppLifecycle.getSprite(1).textId = -10;
				AppLifecycle.getSprite(2).textId = -10;
				break;
			case 3:
				// With 5 ids and current choice 0, next is 1 and prev is 4.
				int next = (currentGame.menuFocus + 1) % currentGame.activeIds.length;
				int current = currentGame.menuFocus;
				int prev = current == 0 ? currentGame.activeIds.length - 1 : current - 1;

				items[AppLifecycle.spriteLocations[0][1]].fontId = 0;
				items[AppLifecycle.spriteLocations[0][1]].setTextId(currentGame.activeIds[next]);
				items[AppLifecycle.spriteLocations[1][1]].setTextId(currentGame.activeIds[current]);
				items[AppLifecycle.spriteLocations[2][1]].setTextId(currentGame.activeIds[prev]);
				AppLifecycle.getSprite(0).textId = -10;
				AppLifecycle.getSprite(1).textId = -10;
				AppLifecycle.getSprite(2).textId = -10;
				break;
			default:
				items[AppLifecycle.spriteLocations[0][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[0][1]].textId);
				items[AppLifecycle.spriteLocations[1][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[1][1]].textId);
				items[AppLifecycle.spriteLocations[2][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[2][1]].textId);
			}

		}
		else if ((step == 0))
		{
			items[AppLifecycle.spriteLocations[0][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[0][1]].textId);
			items[AppLifecycle.spriteLocations[1][1]].fontId = 0;
			items[AppLifecycle.spriteLocations[1][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[1][1]].textId);
			items[AppLifecycle.spriteLocations[2][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[2][1]].textId);
		}
		else
		{
			items[AppLifecycle.spriteLocations[0][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[0][1]].textId);
			items[AppLifecycle.spriteLocations[1][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[1][1]].textId);
			items[AppLifecycle.spriteLocations[2][1]].setTextId(slotWidgets[slot][AppLifecycle.spriteLocations[2][1]].textId);
		}
	}

	public static final void processState(Widget[] items, int id, int step, int slot)
	{
		// Slot 0 gives an active layer of -1, so sprites are drawn after all layers instead of
		// after one layer.
		AppLifecycle.activeLayer = (slot - 1);
		AppLifecycle.dirty = true;
		switch (currentGame.stage)
		{
		case 0:
			redrawSlot(0);
			if (step == 11)
				for (int k = 0; k < items.length; ++k)
					if (items[k].imageIndex == 148)
					{
						// The replacement keeps the old priority so drawBoard paints it in the
						// same order.
						Widget grid = widgetFactory.createGrid(28, 40);

						grid.priority = items[k].priority;
						items[k] = grid;
						items[k].enabled = true;
					}
					else if ((items[k].type == Widget.TYPE_TEXT))
					{
						// All transition fields are set before startTransition reads them.
						Resources.currentPageRect = new Rect(pageRect);
						Resources.currentPageRect.shift(0, 5);
						Resources.pageFontId = 3;
						Resources.pageIndex = 0;
						Resources.pageId = 61;
						// The label depends on whether any achievement bit is set.
						if (achievementBits > 0)
							items[k].setTextId(156);
						else
							items[k].setTextId(59);
						items[k].enabled = true;
						dialogTextId = -1;
						Resources.release();
					}
			break;
		case 1:
		case 2:
			redrawSlot(0);
			if (step == 1)
				if (isSlotNotReversed(slot))
				{
					pushSoftKeys();
					currentGame.setSoftKeys(10, 66, 8, 10);
					currentGame.setFireFlag(66);
				}
				else
				{
					currentGame.popSoftKeys();
				}
			if (step == 5)
			{
				setSlotPaused(id, true);
				for (int i = 0; i < items.length; ++i)
					if ((items[i].type == Widget.TYPE_IMAGE) && (items[i].imageIndex == 149))
					{
						NumberTile tile = new NumberTile();
						// Copies 26 ratings, so ratingHistory must hold at least 26 bytes.
						for (int digit = 0; digit < NumberTile.COUNT; ++digit)
							tile.setRating(digit, ratingHistory[digit]);
						tile.priority = items[i].priority;
						items[i] = tile;
					}
					else if ((items[i].type == Widget.TYPE_TEXT))
					{
						Resources.currentPageRect = new Rect(pageRect);
						Resources.currentPageRect.shift(0, 5);
						Resources.pageFontId = 3;
						Resources.pageIndex = 0;
						Resources.pageId = 61;
						items[i].setTextId(61);
						items[i].enabled = true;
						dialogTextId = -1;
						Resources.release();
					}
				// Returns before the final break, so stage 1 and 2 handling ends here for step 5.
				return;
			}
			break;
		default:
			break;
		}
	}

	public static final void cycleSlots(Widget[] items, int id, int step, int slot)
	{
		if (step == -10)
		{
			// After this, a timer that wraps in direction 1 restarts at slotFrameCounts - 1.
			slotLoopFrames[slot] = ((short)(slotFrameCounts[slot] - 1));
			currentGame.cursorIndex = 0;
			for (int i = 0; i < items.length; ++i)
				if (items[i].imageIndex == 48)
				{
					Rect rect = new Rect(items[i].bounds);
					// Places sprite 1 on this item, sized to the move number in font 3.
					rect.right = (short)(rect.left + stringWidth(new StringBuffer().append("").append(movesLeft).toString(), 3));
					rect.bottom = (short)(rect.top + fontHeight(3));
					rect.alignTo(items[i].bounds, true);
					AppLifecycle.sprites[1].bounds = rect;
				}
				else if (items[i].imageIndex == 49)
				{
					items[i].clipped = true;
					items[i].imageIndex = (short)(boardPictures[0] + 49);
					items[i].fitToImage();
				}

			return;
		}
		slotTags[slot] = 1;
		if ((currentGame.direction == 0) || (currentGame.direction == 2))
			setSlotReversed(id, false);
		else if (currentGame.direction == 1)
			setSlotReversed(id, true);
		if (slotFrames[slot] == 8)
		{
			setSlotPaused(id, true);
			slotTags[slot] = 3;
			setSlotPaused(22, false);
			for (int j = 0; j < items.length; ++j)
				if ((items[j].type == Widget.TYPE_IMAGE) && (items[j].imageIndex == 49))
					currentGame.activeCell = items[j];
		}
		// The else branch runs when the timer has reached its end for the current direction.
		// Directions 0 and 2 end at slotFrameCounts - 1, and direction 1 ends at 0.
		if (((currentGame.direction == 1) || (slotFrames[slot] != slotFrameCounts[slot] - 1)) && ((currentGame.direction != 1) || (slotFrames[slot] != 0)))
		{
			for (int k = 0; k < items.length; ++k)
				if (items[k].imageIndex == 49)
				{
					items[k].clipped = true;
					items[k].imageIndex = (short)(boardPictures[currentGame.cursorIndex] + 49);
					items[k].fitToImage();
				}
				else if ((items[k].type == Widget.TYPE_TEXT))
				{
					items[k].fontId = 3;
					items[k].setText(new StringBuffer().append("").append(movesLeft).toString());
				}

		}
		else
		{
			Widget.clipBounds = new Rect(dialogRect);
			switch (currentGame.direction)
			{
			case 0:
			case 2:
				slotFrames[slot] = 0;
				// The cursor steps backward and wraps, skipping flagged cells. At least one
				// cellFlags entry must be false, or this search never ends.
				do
				{
					--currentGame.cursorIndex;
					if (currentGame.cursorIndex < 0)
						currentGame.cursorIndex = (boardPictures.length - 1);
				}
				while (cellFlags[currentGame.cursorIndex]);
				break;
			case 1:
				slotFrames[slot] = slotLoopFrames[slot];
				do
				{
					++currentGame.cursorIndex;
					if (currentGame.cursorIndex > boardPictures.length - 1)
						currentGame.cursorIndex = 0;
				}
				while (cellFlags[currentGame.cursorIndex]);
				break;
			default:
				break;
			}

			for (int i = 0; i < items.length; ++i)
				if (items[i].imageIndex == 49)
				{
					items[i].clipped = true;
					items[i].imageIndex = (short)(boardPictures[currentGame.cursorIndex] + 49);
					items[i].fitToImage();
				}
				else
				{
					items[i].clipped = false;
					if ((items[i].type == Widget.TYPE_TEXT))
					{
						items[i].fontId = 3;
						items[i].setText(new StringBuffer().append("").append(movesLeft).toString());
					}
				}

		}
	}

	public static final void handleTilePick(int group, int action, int extra, int slot)
	{
		if (isSlotNotReversed(slot))
		{
			slotFrames[slot] = (short)(slotFrameCounts[slot] - 1);
			if (action == 1029)
			{
				releaseTimer(addTimer(1000, 65, false));
				if (cardValue(firstPick) != cardValue(secondPick))
				{
					if (volumeLevel > 0)
						playMidi(15, true);
					int first = findSlotIndex(29);
					int second = findSlotIndex(1029);
					// Sprites from the two groups are added pairwise, so the second layer needs at
					// least as many entries as the first.
					for (int i = 0; i < AppLifecycle.slotSprites[first].length; ++i)
					{
						currentGame.trackSprite(AppLifecycle.slotSprites[first][i]);
						currentGame.trackSprite(AppLifecycle.slotSprites[second][i]);
					}
				}
				else
				{
					currentGame.bonusReady = true;
					currentGame.matchFeedbackTimer = addTimer(100, 45, true);
					releaseTimer(currentGame.matchFeedbackTimer);
					currentGame.matchFeedbackStep = 0;
				}
			}
			else
			{
				pickStep = 1;
				busy = false;
			}
		}
		else
		{
			if (action == 1029)
			{
				if (cardValue(firstPick) == cardValue(secondPick))
				{
					// On a match, both cards get state 2 and the matched image. The card under the
					// cursor gets the cursor variant instead.
					AppLifecycle.getSprite(firstPick).setImage(93);
					if (cursorPos == secondPick)
						AppLifecycle.getSprite(secondPick).setImage(136);
					else
						AppLifecycle.getSprite(secondPick).setImage(93);
					setCardState(firstPick, 2);
					setCardState(secondPick, 2);
					// pairsLeft counts unmatched pairs. With cardCount 16 there are 8
					// pairs, so the first match uses matchPoints[8 - 8] = matchPoints[0] and the
					// last uses matchPoints[8 - 1] = matchPoints[7].
					pairsScore += matchPoints[(cardCount >> 1) - pairsLeft];
					AppLifecycle.sprites[0].frame = 0;
					AppLifecycle.sprites[0].setCounterValue(totalPoints());
					--pairsLeft;
					if (pairsLeft == 0)
					{
						currentGame.tipVisible = true;
						currentGame.matchFeedbackTimer = addTimer(100, 45, true);
						releaseTimer(currentGame.matchFeedbackTimer);
						currentGame.matchFeedbackStep = 0;
					}
				}
				else
				{
					AppLifecycle.getSprite(firstPick).setImage(117);
					currentGame.countLabel.frame = 0;
					// The shown count is clamped at 0, while triesLeft itself may go negative and
					// is tested next.
					currentGame.countLabel.setCounterValue((--triesLeft < 0) ? 0 : triesLeft);
					if (triesLeft < 0)
					{
						if (--pairsLives >= 0)
						{
							AppLifecycle.getSprite(board.nextSpriteId + triesLeft).setImage(37);
							currentGame.bonusRound = false;
							++mistakeCount;
						}
						else
						{
							releaseTimer(addTimer(700, 59, false));
						}
					}
					if (cursorPos == secondPick)
						AppLifecycle.getSprite(secondPick).setImage(115);
					else
						AppLifecycle.getSprite(secondPick).setImage(117);
					setCardState(firstPick, 1);
					setCardState(secondPick, 1);
				}
				AppLifecycle.getSprite(firstPick).setVisible(true);
				AppLifecycle.getSprite(secondPick).setVisible(true);
				// Clearing both picks to -1 makes the next pick start a new pair.
				firstPick = -1;
				secondPick = -1;
				pickStep = 0;
				busy = false;
			}
			moveSlot(group, (short)300, (short)300);
			slotFrames[slot] = 0;
		}
		setSlotPaused(group, true);
	}

	public static final void refreshCounter(Widget[] items, int id, int step, int slot)
	{
		int i = 0;
		switch (pickStep)
		{
		case -1:
			i = 89;
			break;
		case 0:
			// The board is 4 columns wide in row-major order, so cursorPos 6 is row 1, column 2.
			i = cardValues[(cursorPos / 4)][(cursorPos % 4)];
			break;
		// When pickStep is 1, group 29 shows the first picked card and any other group shows
		// the second. Any other pickStep value leaves image 0.
		case 1:
			if (id == 29)
				i = cardValues[(firstPick / 4)][(firstPick % 4)];
			else
				i = cardValues[(secondPick / 4)][(secondPick % 4)];
		}

		for (int j = 0; j < items.length; ++j)
			if (items[j].imageIndex == 102)
				items[j].setImage(i);
	}

	public static final void updateProgressBar(Widget[] items, int id, int step, int slot)
	{
		int k = 0;
		for (int i = 0; i < items.length; ++i)
		{
			if (items[i].imageIndex == 37)
			{
				items[i].locked = true;
				++k;
				// Only the first attemptsLeft markers switch from image 37 to 36.
				if (k <= attemptsLeft)
					items[i].imageIndex = 36;
			}
			else if (items[i].imageIndex == 87)
			{
				int score;
				int limit;
				if (!finalStage)
				{
					score = totalPoints();
					limit = letterStagePoints[0];
					if (difficulty == 1)
					{
						score -= scoreThresholds[0];
						limit = letterStagePoints[1] + sequenceStagePoints[0];
					}
					else if (difficulty == 2)
					{
						score -= (scoreThresholds[1] + sequenceThresholds[0]);
						limit = letterStagePoints[2] + sequenceStagePoints[1] + 50000;
					}
					// The score is clamped to [0, limit] before scaling, so the bar never moves
					// past half the image width. The multiplication runs before the division to
					// keep precision. For example, a width of 100, score 150 and limit 300 give a
					// shift of 50 * 150 / 300 = 25.
					if (score > limit)
						score = limit;
					if (score < 0)
						score = 0;
					items[i].shiftBounds(Resources.images[87].getWidth() / 2 * score / limit, 0);
				}
				else
				{
					items[i].shiftBounds(Resources.images[87].getWidth() / 2, 0);
				}
			}
			if (items[i].type == Widget.TYPE_TEXT)
			{
				items[i].fontId = 5;
				items[i].setText(new StringBuffer().append("").append(totalPoints()).toString());
				Rect rect = new Rect(items[i].bounds);
				rect.right = (short)(rect.left + stringWidth(new StringBuffer().append("").append(totalPoints()).toString(), 5));
				rect.alignTo(screenRect, true);
				if (currentGame.scoreLabel != null)
				{
					currentGame.scoreLabel.bounds = rect;
					items[i].bounds.shift(400, 0);
				}
			}
		}
	}

	// Flags are packed 64 to a long.
	public static final void setFlag(int flag)
	{
		if (flag == -1)
			return;
		// Flag 70 maps to word 70 / 64 = 1 and bit 70 % 64 = 6. A flag of -1 means none and is
		// ignored.
		if ((flagWords[(flag / 64)] & 1L << flag % 64) == 0L)
			flagWords[(flag / 64)] |= 1L << flag % 64;
	}

	public static final void clearFlag(int flag)
	{
		// 0xFFFFFFFF is the int -1, which widens to a long of all ones, so the XOR flips all 64
		// bits and only the chosen bit is cleared.
		flagWords[(flag / 64)] &= (1L << flag % 64 ^ 0xFFFFFFFF);
	}

	public static final boolean isFlagSet(int flag)
	{
		return (flagWords[(flag / 64)] & 1L << flag % 64) != 0L;
	}

	public static final void saveFlags()
	{
		// Only two words are copied, so only flags 0 to 127 take part in the per-tick clearing.
		for (int i = 0; i < 2; ++i)
			savedFlagWords[i] = flagWords[i];
	}

	// Mode 0 clears every flag that was set when the flags were saved.
	public static final void restoreFlags(int mode)
	{
		switch (mode)
		{
		case 0:
			for (byte b = 0; b < 2; ++b)
				flagWords[b] &= (savedFlagWords[b] ^ 0xFFFFFFFF);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves a flag from one index to another only if the source is set. Returns whether it moved.
	 */
	public static final boolean consumeFlag(int from, int to)
	{
		if (isFlagSet(from))
		{
			clearFlag(from);
			setFlag(to);
			return true;
		}
		return false;
	}

	public GameUtil()
	{
		new Random();
		introState = -1;
		confirmFlag = -1;
		cancelFlag = -1;
		loadedSteps = 0;
		totalLoadSteps = 0;
		selectorTop = 60;
		languageRowSelected = true;
		hintPending = true;
		pageScrollable = false;
		locked = true;
		cards = null;
		backspacePending = false;
		holding = false;
		lettersDialogId = -1;
		animStep = 0;
		accepted = false;
		finished = false;
		feedbackTimer = -1;
		feedbackStep = 0;
		sliding = false;
		correct = false;
		confirmState = -1;
		cancelState = -1;
		dialogLeftLabel = -1;
		dialogRightLabel = -1;
		animating = false;
		sequenceDialogId = -1;
		dateMessagePending = true;
		dirty = false;
		bonusReady = false;
		tipVisible = false;
		matchFeedbackTimer = -1;
		matchFeedbackStep = -1;
		flipBackPending = false;
		moveTimer = -1;
		widgetFactory = new Widget(null);
		savedBoard = new AppLifecycle(this);
		localResources = new Resources();
		localResources.init((byte)4);
		new GameUtil(savedBoard, localResources, this);
	}

	public final void tick()
	{
		// Timers advance before the base tick runs, so this tick already sees their new values.
		updateTimers();
		super.tick();
		if (wipeRunning)
			advanceWipe();
		saveFlags();
		savedBoard.refresh();
		// Together with saveFlags before refresh, this clears every flag that was already set when
		// this refresh began. A flag set during one refresh is still seen by the next one and is
		// cleared after it, so each flag lives for about one tick.
		restoreFlags(0);
	}

	public final void advanceWipe()
	{
		AppLifecycle.dirty = true;
		wipeFrame++;
	}

	public final void drawBoard(Graphics graphics)
	{
		for (int i = 0; i < activeSlots; ++i)
		{
			// Priorities run from high to low, so lower priorities paint later and end up on top.
			// The break means at most one dirty widget per priority is painted per layer on each
			// pass.
			for (int k = AppLifecycle.slotCounts[i] - 1; k >= 0; --k)
			{
				for (int j = 0; j < AppLifecycle.slotCounts[i]; ++j)
				{
					if ((AppLifecycle.slotSprites[i][j] != null) && (AppLifecycle.slotSprites[i][j].priority == k)
							&& ((AppLifecycle.slotSprites[i][j].dirtyCount > 0) || (AppLifecycle.slotSprites[i][j].redrawNeeded)))
					{
						AppLifecycle.slotSprites[i][j].paint(graphics);
						break;
					}
				}
			}
			// Sprites are painted right after the active layer. In page mode 32 they are also
			// painted after the secondary layer.
			if (progressPanelOpen)
			{
				if ((AppLifecycle.activeLayer != i) && ((AppLifecycle.secondaryLayer != i) || (currentState != 32)))
					continue;
				for (int l = 0; l < AppLifecycle.spriteCount; ++l)
				{
					if ((AppLifecycle.sprites[l].redrawNeeded) || (AppLifecycle.sprites[l].dirtyCount > 0))
						AppLifecycle.sprites[l].paint(graphics);
					// With no active layer, sprites are flagged here so the pass after all layers
					// repaints them.
					if (AppLifecycle.activeLayer == -1)
						AppLifecycle.sprites[l].redrawNeeded = true;
				}
			}
			else
			{
				if (AppLifecycle.activeLayer != i)
					continue;
				for (int l = 0; l < AppLifecycle.spriteCount; ++l)
				{
					if ((!AppLifecycle.sprites[l].redrawNeeded) && (AppLifecycle.sprites[l].dirtyCount <= 0))
						continue;
					AppLifecycle.sprites[l].paint(graphics);
				}
			}
		}
		if (progressPanelOpen)
		{
			if (AppLifecycle.activeLayer == -1)
			{
				if ((currentState != 32) || ((currentState == 32) && (AppLifecycle.secondaryLayer == -1)))
				{
					if (AppLifecycle.spriteCount <= 0)
						return;
					for (int l = 0; l < AppLifecycle.spriteCount; ++l)
					{
						if ((!AppLifecycle.sprites[l].redrawNeeded) && (AppLifecycle.sprites[l].dirtyCount <= 0))
							continue;
						AppLifecycle.sprites[l].paint(graphics);
					}
				}
				else
				{
					if (AppLifecycle.spriteCount <= 0)
						return;
					// In page mode 32 with a secondary layer set, only the last three sprites are
					// painted after the layers.
					for (int l = AppLifecycle.spriteCount - 3; l < AppLifecycle.spriteCount; ++l)
					{
						if ((!AppLifecycle.sprites[l].redrawNeeded) && (AppLifecycle.sprites[l].dirtyCount <= 0))
							continue;
						AppLifecycle.sprites[l].paint(graphics);
					}
				}
			}
		}
		else if (AppLifecycle.activeLayer == -1)
		{
			if (AppLifecycle.spriteCount <= 0)
				return;
			for (int l = 0; l < AppLifecycle.spriteCount; ++l)
			{
				if ((!AppLifecycle.sprites[l].redrawNeeded) && (AppLifecycle.sprites[l].dirtyCount <= 0))
					continue;
				AppLifecycle.sprites[l].paint(graphics);
			}
		}
	}


    /** Builds the scrollable text page. */
    public final void setupTextPage() {
        savedBoard.clearSprites();
        resetSlots();
        addSlot(2, 0, -1);
        Resources.defaultBounds = new Rect(15, 20, 120, 119);
        Resources.pageFontId = 4;
        Widget sprite;
        (sprite = widgetFactory.createText(15, 20, 115, 119, (byte) 0, this.pageTextId, 4)).bounds.alignTo(screenRect, false);
        sprite.bounds.shift(0, -5);
        this.pageScrollable = sprite.overflow;
        savedBoard.addSprite(sprite);
        savedBoard.setSelected(AppLifecycle.spriteCount - 1);
        setSoftKeys(this.pageLeftLabel, 66, this.pageRightLabel, 67);
        if (this.pageLeftLabel != -1) {
            setFireFlag(66);
        } else {
            setFireFlag(-1);
        }
        stopMidi();
    }

    /** Moves the scroll marker to the selected page's scroll position and shows the arrows that apply. */
    public final void updateTextPage() {
        Widget bar = AppLifecycle.getSprite(1);
        Widget label = AppLifecycle.getSprite(2);
        Widget label2 = AppLifecycle.getSprite(3);
        Widget label3 = AppLifecycle.getSprite(0);
        bar.setPercent(AppLifecycle.sprites[AppLifecycle.selected].scrollPercent);
        label3.moveBounds(label3.bounds.left, bar.bounds.top + bar.percent * bar.bounds.height() / 100 - 10);
        if (this.pageScrollable) {
            if (bar.percent == 0) {
                label.setVisible(false);
            } else {
                label.setVisible(true);
            }
            if (bar.percent == 100) {
                label2.setVisible(false);
            } else {
                label2.setVisible(true);
            }
        } else {
            label2.setVisible(false);
            label.setVisible(false);
        }
        if (isFlagSet(67) && this.pageRightState != -1) {
            changeState(this.pageRightState);
        }
        if (isFlagSet(66) && this.pageLeftState != -1) {
            changeState(this.pageLeftState);
        }
    }

    public final void setupLettersIntro() {
        attemptsLeft = 3;
        scoreLabel = null;
        introState = currentState;
        int code;
        if (difficulty == 0) {
            code = 65;
        } else if (difficulty == 1) {
            code = 66;
        } else {
            code = 67;
        }
        animating = true;
        if (difficulty == 0) {
            showMessage(code, 1, (byte) 30, 7, (byte) 4, 18);
        } else {
            showMessage(code, 1, (byte) 6, 7, (byte) 4, 18);
        }
        AppState.replayMusic = false; // consume the queued action

    }

    public final void updateInput() {
        if (AppState.replayMusic) {
            AppState.replayMusic = false; // consume the queued action
            playMidi(1, true);
        }

        handleDialogKeys();
    }

    public final void setupLettersGetReady() {
        resetPending = true;
        generateSeries();
        // collect the first three sprites of group 17 that show image 37
        if (cards == null) {
            cards = new Widget[3];

            int index = 0;
            int pos = 0;
            while (pos < 3) {
                Widget sprite;
                for (sprite = Resources.getWidget(17, 0, index); sprite.imageIndex != 37; sprite = Resources.getWidget(17, 0, index)) {
                    ++index;
                }

                cards[pos] = sprite;
                ++pos;
                ++index;
            }
        }

        showMessage(70, 9, (byte) 7, 7, (byte) 4, 18);
        AppState.replayMusic = false; // consume the queued action
    }

    public final void checkPendingInput() {
        if (AppState.replayMusic) {
            AppState.replayMusic = false; // consume the queued action
            playMidi(1, true);
        }

        handleDialogKeys();
    }

    public final void openProgressPanel() {
        this.savedPausedSlotBits = pausedSlotBits;
        for (int i = 0; i < this.activeSlots; ++i) {
            this.setSlotLocked(this.slotIds[i], true);
        }
        this.setSlotReversed(32, false);
        this.setSlotPaused(32, false);
        this.progressPanelOpen = true;
        this.locked = true;
        this.stage = 2;
    }

    public final void closeProgressPanel() {
        pausedSlotBits = this.savedPausedSlotBits;
        this.setSlotFrame(5, 32);
        this.setSlotReversed(32, true);
        this.setSlotPaused(32, false);
        this.progressPanelOpen = false;
        this.stage = 2;
        if (this.flipBackPending) {
            this.releaseTimer(this.addTimer(1000, 65, false));
            this.flipBackPending = false;
        }

        if (this.waiting) {
            this.releaseTimer(this.addTimer(1600, 58, false));
            this.waiting = false;
        }
    }

    public final void setupMemorise() {
        // every third level except the first
        if (seriesLength % 3 == 0 && seriesLength != 3) {
            playMidi(6, true);
        }

        awaitingInput = false;
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        addSlot(17, 0, -1);
        addSlot(22, clockInterval('L', seriesLength, mode, 2000, 10000), -1);
        addSlot(getLevelStep(), 100, -1);

        addSlot(32, 150, -1);
        this.setSlotPaused(32, true);

        if (this.getLevelStep() == 24) {

            short[] offsets = Resources.getFrameOffset(23, 0, levelOffsets[seriesLength - 1]);
            moveSlot(this.getLevelStep(), offsets[0], offsets[1]);
        }

        setSoftKeys(-1, -1, 7, 67);
        setFireFlag(-1);

    }

    // Returns true while the round is in its active (played) state, so the caller skips its own handling.
    public final boolean updateProgressPanel() {
        if (suspended) {
            return false;
        }

        if (this.isFlagSet(10) && this.isSlotPaused((byte) 32) && awaitingInput) {
            if (!progressPanelOpen) {
                this.openProgressPanel();
            } else {
                this.closeProgressPanel();
            }
        }

        if (this.isFlagSet(66) && this.isSlotPaused((byte) 32)) {
            if (progressPanelOpen && locked) {
                this.stage = 0;
                this.setSlotFrame(5, 32);
                this.setSlotPaused(32, false);
                this.setSlotReversed(32, false);
                locked = false;
            } else if (progressPanelOpen && !locked) {
                this.stage = 1;
                this.setSlotFrame(11, 32);
                this.setSlotReversed(32, false);
                this.setSlotPaused(32, false);
                locked = true;
            }
        }

        if (this.isFlagSet(14) || this.isFlagSet(15)) {
            int slot = this.findSlotIndex(32);
            // update the first type-7 widget of that slot's group
            for (int i = 0; i < AppLifecycle.slotSprites[slot].length && AppLifecycle.slotSprites[slot][i] != null; ++i) {
                if (AppLifecycle.slotSprites[slot][i].type == Widget.TYPE_MENU) {
                    AppLifecycle.slotSprites[slot][i].update();
                    break;
                }
            }
        }

        if (progressPanelOpen) {
            updateSlots();
        }

        return progressPanelOpen;
    }

    public final void updateMemorise() {
        if (this.isFlagSet(63)) {
            if (!suspended && !progressPanelOpen) {
                setSoftKeys(1, 59, 7, 67);
                awaitingInput = true;
                this.setFireFlag(76);
            } else {
                // store the soft keys for the current view instead of showing them now
                AppLifecycle.savedLeftLabels[AppLifecycle.stackTop] = 1;
                AppLifecycle.savedRightLabels[AppLifecycle.stackTop] = 7;
                AppLifecycle.savedLeftKeyFlags[AppLifecycle.stackTop] = 59;
                AppLifecycle.savedRightKeyFlags[AppLifecycle.stackTop] = 67;
                AppLifecycle.savedFireFlags[AppLifecycle.stackTop] = 76;
            }
        }

        if (this.updateProgressPanel()) {
            return;
        }

        updateSlots();

        if (this.isFlagSet(59)) {
            changeState((byte) 8);
        }

        if (suspended && this.isFlagSet(66)) {
            this.closePausePanel();
            changeState((byte) 4);
            return;
        }

        if (!suspended && (this.isFlagSet(66) || this.isFlagSet(76))) {
            changeState((byte) 8);
        }

        if (this.isFlagSet(67)) {
            if (suspended) {
                this.closePausePanel();
            } else {
                this.openPausePanel();
            }
        }

    }

    public final void setupEntryHint() {
        if (seriesLength < 4) {
            showMessage(68, 1, (byte) 9, 7, (byte) 4, 18);
        }

        int shuffle;
        if (difficulty == 1) {
            if (mode == 0) {
                shuffle = 20;
            } else {
                shuffle = 40;
            }
        } else {
            shuffle = 0;
        }

        shuffleLetterOrder(seriesLength, shuffle);
    }

    public final void continueGame() {
        if (seriesLength >= 4) {
            changeState((byte) 9);
        } else {
            handleDialogKeys();
        }
    }

    /** Sets up the answer screen with the letter entry on the first slot. */
    public final void setupLetterEntry() {
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        addSlot(17, 0, -1);
        addSlot(22, clockInterval('E', seriesLength, mode, 2000, 10000), -1);

        addSlot(this.getLevelStep() + 1000, 150, -1);
        addSlot(32, 150, -1);
        this.setSlotPaused(32, true);

        TextInput entry;
        if (this.getLevelStep() == 24) {
            entry = TextInput.create(AppLifecycle.sprites[letterOrder[0]], TextInput.STYLE_LETTERS, 2, (byte) 0);
        } else {
            entry = TextInput.create(AppLifecycle.getSprite(3 + letterOrder[0]), TextInput.STYLE_LETTERS, 2, (byte) 0);
        }

        if (!useLetters) {
            entry.setStyle(TextInput.STYLE_DIGITS);
        }

        savedBoard.addSprite(entry);
        savedBoard.setSelected(AppLifecycle.spriteCount - 1);
        typedSeries = "";

        entryPosition = 1;
        setSoftKeys(1, 66, 7, 67);
        setFireFlag(76);
        new StringBuffer().append("Time to answer: ").append(seriesLength * 4400).toString();

        this.suspended = false;
        this.releaseTimer(this.addTimer(500, 63, false));
    }

    /** Opens the pause panel over the current screen. */
    public final void openPausePanel() {
        playMidi(4, true);
        this.suspended = true;
        slotsFrozen = true;
        pauseTimers();
        Resources.release();
        Widget sprite = widgetFactory.createImage((short) 0, (short) 0, (short) 145, (byte) 0);
        Widget sprite1 = widgetFactory.createImage((short) 0, (short) 0, (short) 147, (byte) 0);
        sprite.bounds.set(screenRect);
        Rect frame = new Rect(sprite.bounds);
        AppState.busy = true;
        int style;
        switch (currentState) {
            case 3:
                style = 41;
                break;
            default:
                style = 40;
                break;
        }

        frame.inflate(-30, -3);
        Widget sprite2 = widgetFactory.createText(frame.left, frame.top, frame.width(), frame.height(), (byte) 0, style, 3);

        savedBoard.addSprite(sprite1);
        savedBoard.addSprite(sprite);
        savedBoard.addSprite(sprite2);
        AppLifecycle.repaintAll();
        if (sprite2.scrollable) {
            savedBoard.setSelected(AppLifecycle.spriteCount - 1);
        }

        pushSoftKeys();
        setSoftKeys(4, 66, 5, 67);
        this.setFireFlag(66);
        this.confirmFlag = 66;
        this.cancelFlag = 67;
        AppLifecycle.changed = false;
        System.gc();
        parkLevelFlag();
    }

    /** Closes the pause panel: drops its three sprites and restores the previous state. */
    public final void closePausePanel() {
        playMidi(5, true);
        AppLifecycle.sprites[AppLifecycle.spriteCount - 1].redrawOverlaps((byte) 56);
        AppLifecycle.sprites[AppLifecycle.spriteCount - 2].redrawOverlaps((byte) 56);
        AppLifecycle.sprites[AppLifecycle.spriteCount - 3].redrawOverlaps((byte) 56);
        AppLifecycle.spriteCount -= 3;
        this.suspended = false;

        slotsFrozen = false;
        AppLifecycle.changed = true;
        AppState.busy = true;
        popSoftKeys();

        if (currentState == 9) {
            savedBoard.setSelected(AppLifecycle.selected);
        }
        AppLifecycle.repaintAll();
        resumeTimers();
        restoreLevelFlag();
    }

    public final void handleLetterEntry() {
        if (this.updateProgressPanel()) {
            return;
        }

        if (this.isFlagSet(63)) {
            this.setSlotPaused(22, false);
        }

        updateSlots();
        if (!progressPanelOpen && !suspended) {
            moveSprites();
        }

        // after a backspace, put the entry's text back
        if (backspacePending) {
            TextInput entry;
            if (getLevelStep() != 24) {
                entry = (TextInput) AppLifecycle.sprites[0];
            } else {
                entry = (TextInput) AppLifecycle.sprites[seriesLength];
            }

            entry.setText(entry.inputText);
            backspacePending = false;
        }

        if (this.isFlagSet(59)) {
            this.clockFrame = slotFrames[this.findSlotIndex(22)];
            System.out.println("DoLnEnterSeries");
            TextInput entry;
            if (getLevelStep() == 24) {
                entry = (TextInput) AppLifecycle.sprites[seriesLength];
            } else {
                entry = (TextInput) AppLifecycle.sprites[0];
            }

            typedSeries = (new StringBuffer()).append(typedSeries).append(entry.inputText).toString();
            TextInput.reset();
            changeState((byte) 10);
        }

        if (this.suspended && this.isFlagSet(66)) {
            this.closePausePanel();
            changeState((byte) 4);
            return;
        }

        // backspace: remove the last entered letter and move the entry back one slot
        if (!this.suspended && this.isFlagSet(14) && entryPosition > 1 && !this.holding) {
            TextInput entry;
            if (getLevelStep() != 24) {
                entry = (TextInput) AppLifecycle.sprites[0];
            } else {
                entry = (TextInput) AppLifecycle.sprites[seriesLength];
            }
            Widget currentCell;
            if (getLevelStep() != 24) {
                currentCell = AppLifecycle.getSprite(3 + letterOrder[entryPosition - 1]);
            } else {
                currentCell = AppLifecycle.sprites[letterOrder[entryPosition - 1]];
            }

            currentCell.setImage(22);
            String removedText = AppLifecycle.sprites[AppLifecycle.spriteCount - 1].text;
            savedBoard.removeLast();
            typedSeries = typedSeries.substring(0, typedSeries.length() - 1);

            Widget previousCell;
            if (getLevelStep() != 24) {
                previousCell = AppLifecycle.getSprite(3 + letterOrder[entryPosition - 2]);
            } else {
                previousCell = AppLifecycle.sprites[letterOrder[entryPosition - 2]];
            }

            previousCell.setImage(34);
            entry.attach(previousCell);
            entry.setText(removedText);

            backspacePending = true;
            this.holding = true;
            --entryPosition;
        }

        // confirm the current letter and move the entry to the next slot
        if (!this.suspended && (this.isFlagSet(66) || this.isFlagSet(15) || this.isFlagSet(76))) {
            TextInput entry;
            if (this.getLevelStep() != 24) {
                entry = (TextInput) AppLifecycle.sprites[0];
            } else {
                entry = (TextInput) AppLifecycle.sprites[seriesLength];
            }

            if (entryPosition < seriesLength) {
                this.holding = false;
                if (entry.inputText.length() > 0) {
                    Widget currentCell;
                    if (this.getLevelStep() != 24) {
                        currentCell = AppLifecycle.getSprite(3 + letterOrder[entryPosition - 1]);
                    } else {
                        currentCell = AppLifecycle.sprites[letterOrder[entryPosition - 1]];
                    }

                    currentCell.setImage(22);
                    Widget letter = widgetFactory.createLabel(currentCell, (byte) 0, entry.inputText, entry.fontId);
                    savedBoard.addSprite(letter);
                    typedSeries = (new StringBuffer()).append(typedSeries).append(entry.inputText).toString();
                    Widget nextCell;
                    if (this.getLevelStep() != 24) {
                        nextCell = AppLifecycle.getSprite(3 + letterOrder[entryPosition]);
                    } else {
                        nextCell = AppLifecycle.sprites[letterOrder[entryPosition]];
                    }

                    nextCell.setImage(34);
                    entry.attach(nextCell);
                    ++entryPosition;
                }
            } else if (entry.inputText.length() > 0) {
                this.setFlag(59);
                this.handleLetterEntry();
                return;
            }
        }

        if (this.isFlagSet(67)) {
            if (suspended) {
                this.closePausePanel();
                setSoftKeys(1, 66, 7, 67);
                this.setFireFlag(66);
            } else {
                this.openPausePanel();
            }
        }
    }

    public final void setupCheckTip() {
        suspended = false;
        if (seriesLength < 4 && !checkTipDone) {
            showMessage(69, 1, (byte) 11, 7, (byte) 4, 18);
        } else {
            checkTipDone = true;
        }
    }

    public final void updateCheckTip() {
        if (seriesLength < 4 && !checkTipDone) {
            handleDialogKeys();
        } else {
            changeState((byte) 11);
        }
    }

    /** Builds the result screen: places the entered letters, counts the mistakes and starts the reveal animation. */
    public final void checkAnswer() {
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        // put each entered letter into its slot; empty slots show '_'
        char[] chars = new char[letterOrder.length];
        for (int i = 0; i < typedSeries.length(); ++i) {
            chars[letterOrder[i]] = typedSeries.charAt(i);
        }
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '\u0000') {
                chars[i] = '_';
            }
        }
        typedSeries = new String(chars);
        scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), (new StringBuffer()).append("").append(this.totalPoints()).toString(), 5);
        addSlot(17, 0, -1);
        if (this.clockFrame < Resources.getFrameCount(22)) {
            addSlot(1022, 50, -1);
            this.setSlotPaused(22, true);
        }

        addSlot(this.getLevelStep() + 2000, 150, -1);
        this.mistakeCount = 0;
        this.typedSeries = this.typedSeries.toUpperCase();
        for (int i = 0; i < this.seriesLength; ++i) {
            if (this.typedSeries.charAt(i) != series.charAt(i)) {
                ++this.mistakeCount;
            }
        }

        if (this.getLevelStep() != 24) {
            for (int i = 0; i <= this.savedBoard.count() - 3; ++i) {
                if (this.typedSeries.length() > i) {
                    Widget letter = widgetFactory.createLabel(AppLifecycle.getSprite(i + 3), (byte) AppLifecycle.labelStyle, this.typedSeries.substring(i, i + 1), 2);
                    savedBoard.addSprite(letter);
                }
            }
        } else {
            for (int i = 0; i < this.seriesLength; ++i) {
                if (this.typedSeries.length() > i) {
                    Widget letter = widgetFactory.createLabel(AppLifecycle.sprites[i], (byte) 0, this.typedSeries.substring(i, i + 1), 2);
                    savedBoard.addSprite(letter);
                }
            }
        }

        this.bonusRound = true;

        setSoftKeys(1, 66, -1, -1);
        setFireFlag(66);
        this.revealTimer = this.addTimer(100, 45, true);
        this.revealSteps = new int[this.seriesLength];

        // one hidden score label per letter
        for (int i = 0; i < this.seriesLength; ++i) {
            this.revealSteps[i] = -1;
            Widget scoreText;
            (scoreText = widgetFactory.createText(0, -20, 0, 0, (byte) 0, 0, 7)).visible = false;
            savedBoard.addSprite(scoreText);
        }

        // four highlight frames, reused by correct letters
        for (int i = 0; i < 4; ++i) {
            savedBoard.addSprite(new ButtonSprite(new Rect(0, 0, 1, 1)));
            ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).setColors(65280, 16777215);
        }

        this.revealSteps[0] = 0;

        (new StringBuffer()).append("SCORE: ").append(this.totalPoints()).toString();
        savedBoard.addSprite(this.scoreLabel);

        this.initGridSprites();

        this.releaseTimer(this.revealTimer);
    }

    /** Shows and animates the time bonus label. */
    private final void awardTimeBonus(Widget target) {
        if ((this.attemptsLeft > 0 || this.attemptsLeft == 0 && this.seriesLength > 3) && !this.revealRunning && this.clockFrame < Resources.getFrameCount(22) - 2) {
            Widget bonusText = AppLifecycle.sprites[0 + (this.getLevelStep() == 24 ? this.seriesLength : 0) + this.typedSeries.length()];
            short[] baseOffsets = Resources.getFrameOffset(22, 0, 0);
            if (this.isSlotPaused((byte) 22) && slotFrames[this.findSlotIndex(22)] < Resources.getFrameCount(22) - 2) {
                this.setSlotPaused(22, false);
                bonusText.setText((new StringBuffer()).append("").append((9 - this.clockFrame) * timeBonusRates[difficulty]).toString());
                score += (9 - this.clockFrame) * timeBonusRates[difficulty];
                this.scoreLabel.setCounterValue(this.totalPoints());

                short[] stepOffsets = Resources.getFrameOffset(31, 0, 0);
                bonusText.moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
                bonusText.setVisible(true);
                this.bonusLabelStep = 0;
            } else if (bonusLabelStep < Resources.getFrameCount(31)) {
                short[] stepOffsets = Resources.getFrameOffset(31, this.bonusLabelStep, 0);
                bonusText.moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
            }

            if (++this.bonusLabelStep < Resources.getFrameCount(31)) {
                this.revealRunning = true;
                return;
            }

            bonusText.setVisible(false);
        }
    }

    /** Advances the reveal animation of every letter: scores correct ones, costs an attempt for wrong ones. */
    private final void updateLetterStates() {
        this.revealRunning = false;

        for (int i = 0; i < this.seriesLength; ++i) {
            if (revealSteps[i] >= 0) {
                this.revealRunning = true;
                Widget cell = this.getLevelStep() == 24 ? AppLifecycle.sprites[i] : AppLifecycle.getSprite(i + 3);
                this.errorCount = 0;

                if (revealSteps[i] == 0) {
                    cell.setImage(34);
                } else if (revealSteps[i] == 1) {
                    if (i < this.typedSeries.length() && this.series.charAt(i) == this.typedSeries.toUpperCase().charAt(i)) {
                        if (volumeLevel != 0) {
                            stopMidi();
                            playMidi(16, true);
                        }

                        cell.setImage(38);
                        int deltaScore;

                        if (i < 7) {
                            deltaScore = baseBonuses[difficulty];
                        } else if (i < 12) {
                            deltaScore = levelScores[difficulty];
                        } else {
                            deltaScore = extraScores[difficulty];
                        }

                        score += deltaScore;

                        this.scoreLabel.setCounterValue(this.totalPoints());

                        Widget scoreText = AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0) + this.typedSeries.length()];
                        scoreText.setText((new StringBuffer()).append("").append(deltaScore).toString());
                        short[] offsets = Resources.getFrameOffset(31, 0, 0);
                        scoreText.moveBounds(cell.bounds.left + offsets[0], cell.bounds.top + offsets[1]);
                        scoreText.setVisible(true);
                        scoreText.bounds.alignTo(cell.bounds, true);
                        // put a free highlight frame around the cell
                        int back = 2;
                        ButtonSprite frame;
                        while (back <= 5) {
                            frame = (ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - back];
                            if (frame.idle) {
                                frame.bounds = new Rect(cell.bounds);
                                frame.bounds.inflate(5, 5);
                                frame.idle = false;
                                frame.highlighted = true;
                                break;
                            }
                            ++back;
                        }
                    } else {
                        if (volumeLevel != 0) {
                            stopMidi();
                            playMidi(15, true);
                        }

                        ++this.errorCount;
                        cell.setImage(39);
                        if (this.attemptsLeft < 3 && this.attemptsLeft >= 0) {
                            AppLifecycle.getSprite(this.attemptsLeft).setImage(37);
                        }

                        --this.attemptsLeft;
                        if (this.attemptsLeft >= 0) {
                            AppLifecycle.getSprite(this.attemptsLeft).setImage(37);
                        }

                        this.bonusRound = false;
                        trackSprite(cell);
                        if (this.typedSeries.length() > i) {
                            trackSprite(AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0)]);
                        }
                    }

                } else if (cell.imageIndex == 38) {
                    // correct letter: move its score label along the offset table, then hide it
                    if (revealSteps[i] - 1 < Resources.getFrameCount(31)) {
                        short[] offsets = Resources.getFrameOffset(31, revealSteps[i] - 1, 0);
                        AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0) + this.typedSeries.length()].moveBounds(cell.bounds.left + offsets[0], cell.bounds.top + offsets[1]);
                        AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0) + this.typedSeries.length()].bounds.alignTo(cell.bounds, true);
                    } else {
                        AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0) + this.typedSeries.length()].setVisible(false);
                        revealSteps[i] = -1;
                    }
                } else {
                    // wrong letter: blink the lost attempt, then remove the letter
                    if (attemptsLeft >= 0) {
                        AppLifecycle.getSprite(this.attemptsLeft).setImage(revealSteps[i] % 2 == 0 ? 36 : 37);
                    }

                    if (revealSteps[i] >= Resources.getFrameCount(31)) {
                        untrackSprite(cell);
                        if (this.typedSeries.length() > i) {
                            untrackSprite(AppLifecycle.sprites[i + (this.getLevelStep() == 24 ? this.seriesLength : 0)]);
                        }

                        if (this.attemptsLeft >= 0) {
                            AppLifecycle.getSprite(this.attemptsLeft).setImage(37);
                        }

                        revealSteps[i] = -1;
                    }
                }

                // start the next letter once this one reaches step 3
                if (revealSteps[i] == 3 && i < this.seriesLength - 1) {
                    ++revealSteps[i + 1];
                }

                if (revealSteps[i] >= 0) {
                    ++revealSteps[i];
                }
            }
        }
    }

    /** Changes to the given state if the total score reached a milestone not yet earned. */
    public final boolean checkMilestones(byte targetState) {
        boolean reached = false;
        int idx;
        if (difficulty == 0) {
            for (idx = 0; idx < 3; ++idx) {
                if (totalPoints() >= awardThresholds[idx] && (achievementBits & 1 << idx) == 0) {
                    this.lettersDialogId = 43;
                    changeState(targetState);
                    reached = true;
                }
            }
        } else if (difficulty == 1) {
            for (idx = 4; idx < 11; ++idx) {
                if (totalPoints() >= 10000 * idx && (achievementBits & 1 << idx) == 0) {
                    this.lettersDialogId = 43;
                    changeState(targetState);
                    reached = true;
                }
            }
        } else {
            for (idx = 12; idx < 26; ++idx) {
                if (totalPoints() >= 10000 * idx && (achievementBits & 1 << idx) == 0) {
                    this.lettersDialogId = 43;
                    changeState(targetState);
                    reached = true;
                }
            }
        }

        if (targetState == 17) {
            this.sequenceDialogId = this.lettersDialogId;
        } else if (targetState == 31) {
            this.pairsDialogId = this.lettersDialogId;
        }

        return reached;
    }


    /**
     * On each flag-45 tick this finishes the pending animation, then saves. On flag 59 it picks
     * the next screen id in lettersDialogId and moves to state 12.
     */
    public final void updateGame() {
        stepSprites();
        updateSlots();
        if (isFlagSet(45)) {
            updateLetterStates();
            awardTimeBonus(null);
            if (!this.revealRunning) {
                updateRating(0);
                // A round is counted only while attempts remain. A negative attemptsLeft is the
                // loss checked below.
                if (attemptsLeft >= 0) {
                    seriesLength++;
                }
                stopTimer(this.stepTimer);
                this.stepTimer = -1;
                backupScores();
                saveScores();
                if (this.bonusRound) {
                    // A bonus round refunds one attempt, up to at most 3.
                    attemptsLeft++;
                    if (attemptsLeft > 3) {
                        attemptsLeft = 3;
                    }
                }
                this.scoreLabel = null;
                stopTimer(this.revealTimer);
                this.revealTimer = -1;
            }
        }
        // This runs only once the tick above has cleared revealTimer.
        if (this.revealTimer == -1) {
            consumeFlag(66, 59);
        }
        if (isFlagSet(59)) {
            // The half-way mark of the current stage is added onto the previous stage's goal. For
            // example, at difficulty 1 mode becomes 1 once score ≥ scoreThresholds[0] +
            // letterStagePoints[1] / 2. At difficulty 0 only the half stage counts.
            if (!finalStage && score >= (letterStagePoints[difficulty] / 2) + (difficulty == 0 ? 0 : scoreThresholds[difficulty - 1])) {
                mode = (byte) 1;
            }
            if (!finalStage && checkMilestones((byte) 12)) {
                return;
            }
            // Score is clamped to the goal before the result screen is chosen. At difficulties 1
            // and 2, sequenceScore and pairsScore then pick the better or worse ending.
            if (!finalStage && score >= scoreThresholds[difficulty]) {
                score = scoreThresholds[difficulty];
                if (difficulty == 0) {
                    this.lettersDialogId = 78;
                } else if (difficulty == 1) {
                    if (sequenceScore < sequenceThresholds[0]) {
                        this.lettersDialogId = 81;
                    } else {
                        this.lettersDialogId = 80;
                    }
                } else if (difficulty == 2) {
                    if (sequenceScore >= sequenceThresholds[1] && pairsScore >= 50000) {
                        this.lettersDialogId = 84;
                    } else {
                        this.lettersDialogId = 83;
                    }
                }
                changeState((byte) 12);
                return;
            }
            if (attemptsLeft < 0) {
                playMidi(7, true);
                this.lettersDialogId = 100;
                changeState((byte) 12);
                return;
            }
            // Rounds 6 and 8 (seriesLength after the increment above) always show screen 72, even
            // with the goal unmet.
            if (seriesLength - 1 == 5 || seriesLength - 1 == 7) {
                this.lettersDialogId = 72;
                changeState((byte) 12);
                return;
            }
            if (seriesLength <= 15) {
                // animStep is capped at 2. In a bonus round, the pass that reaches 2 shows a
                // random bonus screen and resets the count. Outside bonus rounds the decrement
                // below cancels this increment.
                if (++this.animStep > 2) {
                    this.animStep = 2;
                }
                if (this.bonusRound) {
                    if (this.animStep == 2) {
                        this.animStep = 0;
                        // The 65535 mask keeps the operand non-negative, so % 11 gives 0..10 and
                        // the id lands in 86..96. That is the range enterState folds into case 86,
                        // and 96 still fits in a byte.
                        this.lettersDialogId = (byte) (86 + (Platform.nextRandom() & 65535) % 11);
                        changeState((byte) 12);
                        return;
                    }
                    changeState((byte) 7);
                    return;
                }
                this.animStep--;
                // mistakeTier must keep this within 74..77, the ids enterState handles
                // together.
                this.lettersDialogId = 74 + mistakeTier();
                // On round 4 the id 76 is replaced by 77.
                if (seriesLength == 4 && this.lettersDialogId == 76) {
                    this.lettersDialogId = 77;
                }
                changeState((byte) 12);
                return;
            }
            this.lettersDialogId = 71;
            changeState((byte) 12);
        }
    }

    public final void enterState() {
        Widget.groupId = 0;
        suspended = false;
        int i2 = this.lettersDialogId;
        // Random bonus screens use ids 86..96 (86 + a value 0..10), and all of them share the
        // handling of case 86.
        if (this.lettersDialogId >= 86 && this.lettersDialogId < 97) {
            i2 = 86;
        }
        switch (i2) {
            case 43:
                Widget.groupId = 2;
                int dialogId = this.lettersDialogId;
                // nextScreen is the state that follows the menu. It stays 12 for every result screen and
                // becomes 7 only when play continues with seriesLength ≤ 15.
                int nextScreen = 12;
                if (score >= scoreThresholds[difficulty]) {
                    score = scoreThresholds[difficulty];
                    if (difficulty == 0) {
                        this.lettersDialogId = 78;
                    } else if (difficulty == 1) {
                        if (sequenceScore < sequenceThresholds[0]) {
                            this.lettersDialogId = 81;
                        } else {
                            this.lettersDialogId = 80;
                        }
                    } else if (difficulty == 2) {
                        if (sequenceScore >= sequenceThresholds[1] && pairsScore >= 50000) {
                            this.lettersDialogId = 84;
                        } else {
                            this.lettersDialogId = 83;
                        }
                    }
                } else if (attemptsLeft < 0) {
                    this.lettersDialogId = 100;
                } else if (seriesLength - 1 != 5 && seriesLength - 1 != 7) {
                    if (seriesLength <= 15) {
                        nextScreen = 7;
                    } else {
                        this.lettersDialogId = 71;
                    }
                } else {
                    this.lettersDialogId = 72;
                }
                placeholderToken = "#";
                i2 = 0;
                // Take the first unused achievement bit of the current difficulty's range.
                if (difficulty == 0) {
                    for (int bit = 0; bit < 3; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                } else if (difficulty == 1) {
                    for (int bit = 4; bit < 11; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                } else {
                    for (int bit = 12; bit < 26; bit++) {
                        if ((achievementBits & (1 << bit)) == 0) {
                            achievementBits |= 1 << bit;
                            i2 = bit + 156;
                            break;
                        }
                    }
                }
                placeholderValue = Resources.getText(i2);
                // The first award of difficulty 0 (bit 0, text 156) swaps the menu id to 42. Every
                // other award keeps the index saved in dialogId on entry.
                if (i2 == 156) {
                    dialogId = 42;
                }
                showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 18);
                return;
            case 71:
                playMidi(9, true);
                Widget.groupId = 3;
                showMessage(this.lettersDialogId, 1, (byte) 6, 7, (byte) 4, 18);
                return;
            case 72:
                Widget.groupId = 5;
                showMessage(this.lettersDialogId, 4, (byte) 7, 5, (byte) 6, 18);
                return;
            case 73:
                Widget.groupId = 5;
                playMidi(1, true);
                showMessage(this.lettersDialogId, -1, (byte) -1, 7, (byte) 4, 18);
                return;
            case 74:
            case 75:
            case 76:
            case 77:
                showMessage(this.lettersDialogId, 1, (byte) 7, 7, (byte) 4, 18);
                return;
            case 78:
                showMessage(this.lettersDialogId, 1, (byte) 12, -1, (byte) -1, 18);
                // Cases 78, 80 and 84 each show a screen and then leave the next id in
                // lettersDialogId: 78→159→79, 80→167→82 and 84→182→85. Each step of a chain runs on a
                // separate entry.
                this.lettersDialogId = 159;
                return;
            case 79:
                showMessage(this.lettersDialogId, 1, (byte) 4, -1, (byte) -1, 18);
                difficulty = (byte) (difficulty + 1);
                // The mask keeps only bits 1 and 2 of progressFlags when the difficulty goes up.
                // tickWait tests bit 1 (value 2).
                progressFlags = (byte) (progressFlags & 6);
                return;
            case 80:
                showMessage(this.lettersDialogId, 1, (byte) 12, -1, (byte) -1, 18);
                this.lettersDialogId = 167;
                return;
            case 81:
                showMessage(this.lettersDialogId, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 82:
                showMessage(this.lettersDialogId, 1, (byte) 4, -1, (byte) -1, 18);
                difficulty = (byte) (difficulty + 1);
                progressFlags = (byte) (progressFlags & 6);
                return;
            case 83:
                showMessage(this.lettersDialogId, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 84:
                showMessage(this.lettersDialogId, 1, (byte) 12, -1, (byte) -1, 18);
                this.lettersDialogId = 182;
                return;
            case 85:
                playMidi(8, true);
                showMessage(this.lettersDialogId, 1, (byte) 4, -1, (byte) -1, 18);
                return;
            case 86:
                Widget.groupId = 3;
                showMessage(this.lettersDialogId, 1, (byte) 7, 7, (byte) 4, 18);
                return;
            case 100:
                playMidi(7, true);
                Widget.groupId = 4;
                showMessage(this.lettersDialogId, 4, (byte) 6, 5, (byte) 4, 18);
                return;
            case 159:
                Widget.groupId = 2;
                showMessage(this.lettersDialogId, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 8 is bit 3, the gap after difficulty 0's award bits 0..2.
                achievementBits |= 8;
                this.lettersDialogId = 79;
                return;
            case 167:
                Widget.groupId = 2;
                showMessage(this.lettersDialogId, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 2048 is bit 11, the gap after difficulty 1's award bits 4..10.
                achievementBits |= 2048;
                this.lettersDialogId = 82;
                return;
            case 182:
                Widget.groupId = 2;
                showMessage(this.lettersDialogId, -1, (byte) -1, 8, (byte) 12, 18);
                playMidi(10, true);
                // 67108864 is bit 26, just past difficulty 2's award bits 12..25. finalStage stops
                // all later goal checks.
                achievementBits |= 67108864;
                finalStage = true;
                this.lettersDialogId = 85;
                return;
            default:
                return;
        }
    }

    /**
     * Only screen 73 takes a difficulty choice, with flags 1, 2 and 3 selecting difficulties 0, 1
     * and 2. Common input is handled in every case.
     */
    public final void handleChoice() {
        if (this.lettersDialogId == 73 && !suspended) {
            if (isFlagSet(1)) {
                difficulty = (byte) 0;
                changeState((byte) 6);
            } else if (isFlagSet(2)) {
                difficulty = (byte) 1;
                changeState((byte) 6);
            } else if (isFlagSet(3)) {
                difficulty = (byte) 2;
                changeState((byte) 6);
            }
        }
        handleDialogKeys();
    }

    public final void setupSequenceIntro() {
        bonusLives = 3;
        animating = true;
        introState = currentState;
        if (difficulty == (byte) 1) {
            showMessage(97, 1, (byte) 30, 7, (byte) 4, 40);
        } else {
            showMessage(98, 1, (byte) 14, 7, (byte) 4, 40);
        }
        AppState.replayMusic = false;
    }

    public final void tickWait() {
        // While bit 1 of progressFlags is clear, the screen waits on input. Once it is set, play
        // moves on to state 14.
        if ((progressFlags & 2) == 0) {
            handleDialogKeys();
            if (AppState.replayMusic) {
                AppState.replayMusic = false;
                playMidi(3, true);
                return;
            }
            return;
        }
        changeState((byte) 14);
    }

    public final void beginLevel() {
        // This runs only when sequenceLength is a multiple of 3 other than 3. At difficulty 2,
        // accepted toggles each time, so the sound plays on every other qualifying call.
        if (sequenceLength % 3 == 0 && sequenceLength != 3) {
            if (difficulty != 2 || !this.accepted) {
                if (difficulty == 2) {
                    this.accepted = true;
                }
                playMidi(6, true);
            } else {
                this.accepted = false;
            }
        }
        // Timers, widgets and slots are cleared before any new widget or slot is added. Otherwise
        // items left over from the previous level would stay alongside them.
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        if (difficulty == 2) {
            shuffleDeck();
        }
        this.direction = 0;
        this.scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), "" + totalPoints(), 5);
        savedBoard.addSprite(this.scoreLabel);
        movesLeft = sequenceLength;
        addSlot(21, 0, -1);
        addSlot(19, 50, -1);
        addSlot(32, 150, -1);
        // Slot 32 is created paused, ready to be started later.
        setSlotPaused(32, true);
        firstRun = true;
        setSoftKeys(-1, -1, 7, 67);
        setFireFlag(-1);
        this.finished = false;
    }

    public final void processKeys() {
        if (isFlagSet(58)) {
            this.waiting = true;
        }
        if (updateProgressPanel()) {
            return;
        }
        updateSlots();
        if (!suspended && isFlagSet(12) && pictureSlideStep > 7) {
            // Only the first move out of direction 0 creates slot 22. Later moves just reverse or
            // resume slot 19.
            if (this.direction == 0) {
                addSlot(22, clockInterval('O', sequenceLength, sequenceMode, 2000, 10000), -1);
                setSlotPaused(22, false);
            }
            this.direction = 1;
            setSlotReversed(19, true);
            setSlotPaused(19, false);
            // finished makes the soft-key switch to 66 happen once per level. It is reset in
            // beginLevel.
            if (!this.finished) {
                setSoftKeys(1, 66, 7, 67);
                setFireFlag(66);
                this.finished = true;
            }
        }
        if (!suspended && isFlagSet(13)) {
            if (this.direction == 0) {
                addSlot(22, clockInterval('O', sequenceLength, sequenceMode, 2000, 10000), -1);
                setSlotPaused(22, false);
            }
            this.direction = 2;
            setSlotReversed(19, false);
            setSlotPaused(19, false);
            if (!this.finished) {
                setSoftKeys(1, 66, 7, 67);
                setFireFlag(66);
                this.finished = true;
            }
        }
        if (suspended && isFlagSet(66)) {
            closePausePanel();
            changeState((byte) 4);
            return;
        }
        if (isFlagSet(67)) {
            if (suspended) {
                closePausePanel();
                // waiting records that flag 58 was seen. Closing the pause panel then starts a 1600 ms
                // timer for flag 58.
                if (this.waiting) {
                    releaseTimer(addTimer(1600, 58, false));
                    this.waiting = false;
                }
            } else {
                openPausePanel();
            }
        }
        if (!suspended && this.finished && isFlagSet(66)) {
            // Outside difficulty 1, the first exit after setupSequenceBoard or setupSequenceGetReady sets
            // shuffleFlag to true, which routes to 102 once. Later exits use 99 or 103.
            if (difficulty != (byte) 1 && shuffleFlag) {
                shuffleFlag = false;
                this.sequenceDialogId = 102;
                changeState((byte) 17);
            } else {
                this.sequenceDialogId = difficulty == (byte) 1 ? 99 : 103;
                changeState((byte) 17);
            }
        }
        if (!suspended && isFlagSet(59)) {
            if (difficulty != (byte) 1 && shuffleFlag) {
                shuffleFlag = false;
                this.sequenceDialogId = 102;
                changeState((byte) 17);
            } else {
                this.sequenceDialogId = difficulty == (byte) 1 ? 99 : 103;
                changeState((byte) 17);
            }
        }
        if (!suspended && isFlagSet(58) && this.direction == 0) {
            setSlotPaused(19, false);
        }
    }

    public final void setupSequenceBoard() {
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        this.cursorIndex = 0;
        this.direction = 1;
        shuffleFlag = true;
        setupRound();
        AppLifecycle.suspended = true;
        this.scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), "" + totalPoints(), 5);
        savedBoard.addSprite(this.scoreLabel);
        this.countLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), "" + movesLeft, 3);
        savedBoard.addSprite(this.countLabel);
        addSlot(21, 0, -1);
        addSlot(22, clockInterval('S', sequenceLength, sequenceMode, 2000, 10000), -1);
        addSlot(20, 50, -1);
        // Only this first loop stops after one lock. The two below keep scanning their layers.
        for (int i = 0; i < AppLifecycle.slotCounts[0]; i++) {
            if (AppLifecycle.slotSprites[0][i].type == Widget.TYPE_TEXT) {
                savedBoard.lockWidget(0, i);
                break;
            }
        }
        for (int i = 0; i < AppLifecycle.slotCounts[0]; i++) {
            if (AppLifecycle.slotSprites[0][i].imageIndex == 36) {
                savedBoard.lockWidget(0, i);
            }
        }
        for (int i = 0; i < AppLifecycle.slotCounts[2]; i++) {
            if (AppLifecycle.slotSprites[2][i].type == Widget.TYPE_TEXT) {
                savedBoard.lockWidget(2, i);
            }
        }
        addSlot(32, 150, -1);
        setSlotPaused(32, true);
        Widget scoreText = widgetFactory.createText(0, 0, 0, 0, (byte) 0, 0, 7);
        scoreText.visible = false;
        savedBoard.addSprite(scoreText);
        Widget.clipBounds = new Rect(dialogRect);
        initSingleSprite();
        Rect cellRect = new Rect(0, 0, 40, 40);
        cellRect.moveTo(screenRect);
        // The 40×40 cell is anchored at screenRect. playTurn later expires and disables the last
        // widget, read as a ButtonSprite.
        ButtonSprite cellFrame = new ButtonSprite(cellRect, 200);
        cellFrame.duration = 860;
        cellFrame.setColors(16079617, 16762880);
        savedBoard.addSprite(cellFrame);
        setSoftKeys(6, 66, 7, 67);
        setFireFlag(76);
        mistakeCount = 0;
    }

    /**
     * Per-frame handler for the board. It runs the hit or miss animation, applies the end-of-round
     * result on flag 59, and turns flag 76 into an answer check against the cell under the cursor.
     */
    public final void playTurn() {
        if (updateProgressPanel()) {
            return;
        }
        AppLifecycle.suspended = false;
        // Sprites move only while slot 22 is at state 0, the game is not paused and no round is
        // active.
        if (getSlotState(findSlotIndex(22)) == (short) 0 && !suspended && !progressPanelOpen) {
            moveSprites();
        }
        updateSlots();
        if (!suspended && this.sliding) {
            if (!this.correct) {
                stepSprites();
            }
            if (isFlagSet(45)) {
                // Step 0 starts the feedback, steps 1..10 animate it, and step 11 onward finishes.
                // A hit moves widgets[2] along the offsets of resource 31. A miss blinks the
                // mistake icon between frames 37 and 36.
                if (this.feedbackStep == 0) {
                    if (this.correct) {
                        short[] offsets = Resources.getFrameOffset(31, this.feedbackStep, 0);
                        AppLifecycle.sprites[2].bounds.moveTo(this.activeCell.bounds.left + offsets[0], this.activeCell.bounds.top + offsets[1]);
                        AppLifecycle.sprites[2].bounds.alignTo(this.activeCell.bounds, true);
                        AppLifecycle.sprites[2].setVisible(true);
                    } else {
                        trackSprite(this.activeCell);
                        if (bonusLives >= 0) {
                            AppLifecycle.getSprite(bonusLives + 1).setImage(37);
                        }
                    }
                } else if (this.feedbackStep < 11) {
                    if (this.correct) {
                        if (this.feedbackStep < Resources.getFrameCount(31)) {
                            short[] offsets = Resources.getFrameOffset(31, this.feedbackStep, 0);
                            AppLifecycle.sprites[2].moveBounds(0, this.activeCell.bounds.top + offsets[1]);
                            AppLifecycle.sprites[2].bounds.alignTo(this.activeCell.bounds, true);
                        } else {
                            AppLifecycle.sprites[2].setVisible(false);
                            Widget.clipBounds = new Rect(0, 0, 0, 0);
                            this.activeCell.redrawOverlaps((byte) 56);
                            ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).expired = true;
                            ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).enabled = false;
                        }
                    } else if (bonusLives >= 0) {
                        AppLifecycle.getSprite(bonusLives + 1).setImage(this.feedbackStep % 2 == 0 ? 37 : 36);
                    }
                }
                this.feedbackStep++;
                if (this.feedbackStep >= 11) {
                    if (bonusLives == -1 || movesLeft == 0) {
                        short[] baseOffsets = Resources.getFrameOffset(22, 0, 0);
                        if (movesLeft == 0) {
                            if (this.feedbackStep == 11) {
                                int slot = findSlotIndex(22);
                                setTimer(slotTimers[slot], 0, 50 + slot, 20);
                                releaseTimer(slotTimers[slot]);
                                markSlotIdle(22);
                                this.clockFrame = slotFrames[slot];
                                // The final bonus is (9 - clockFrame) ×
                                // timeBonusRates[difficulty]. For example, clockFrame 4 with a
                                // multiplier of 10 adds 50 to sequenceScore. It is taken once, on
                                // step 11 only.
                                AppLifecycle.sprites[2].setText(new StringBuffer().append("").append((9 - this.clockFrame) * timeBonusRates[difficulty]).toString());
                                sequenceScore += (9 - this.clockFrame) * timeBonusRates[difficulty];
                                this.scoreLabel.setCounterValue(totalPoints());
                                short[] stepOffsets = Resources.getFrameOffset(31, this.feedbackStep - 11, 0);
                                AppLifecycle.sprites[2].moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
                                AppLifecycle.sprites[2].setVisible(true);
                            } else {
                                short[] stepOffsets = Resources.getFrameOffset(31, this.feedbackStep - 11, 0);
                                AppLifecycle.sprites[2].moveBounds(baseOffsets[0] + stepOffsets[0], baseOffsets[1] + stepOffsets[1]);
                            }
                        }
                        // With moves used up but mistakes left, the tail animation runs until step
                        // 11 + count(31) - 1. When mistakes are exhausted (-1), it ends on this
                        // pass.
                        if (bonusLives != -1 && this.feedbackStep != 11 + Resources.getFrameCount(31) - 1) {
                            return;
                        }
                        stopTimer(this.feedbackTimer);
                        this.feedbackTimer = -1;
                        this.sliding = false;
                        this.feedbackStep = 0;
                        if (!this.correct) {
                            untrackSprite(this.activeCell);
                        }
                        setFlag(59);
                        // The recursive call handles flag 59 in the same frame instead of waiting
                        // for the next tick.
                        playTurn();
                        return;
                    }
                    stopTimer(this.feedbackTimer);
                    this.feedbackTimer = -1;
                    this.sliding = false;
                    this.feedbackStep = 0;
                    if (!this.correct) {
                        untrackSprite(this.activeCell);
                    }
                    if (this.correct) {
                        setFlag(15);
                        playTurn();
                    }
                }
            }
            return;
        }
        if (!suspended && isFlagSet(59)) {
            // Unused moves are charged against the remaining mistakes. A negative result ends the
            // level as a loss (sequenceDialogId 100).
            bonusLives -= movesLeft;
            if (movesLeft > 0) {
                flawlessRound = false;
            }
            stopTimer(this.stepTimer);
            this.stepTimer = -1;
            if (!finalStage && checkMilestones((byte) 17)) {
                return;
            }
            // difficulty must be at least 1 here, because the goal index is difficulty - 1.
            if (!finalStage && sequenceScore >= sequenceThresholds[difficulty - 1]) {
                sequenceScore = sequenceThresholds[difficulty - 1];
                if (difficulty == 1) {
                    if (score < scoreThresholds[1]) {
                        this.sequenceDialogId = 191;
                    } else {
                        this.sequenceDialogId = 80;
                    }
                } else if (difficulty == 2) {
                    if (score >= scoreThresholds[2] && pairsScore >= 50000) {
                        this.sequenceDialogId = 84;
                    } else {
                        this.sequenceDialogId = 83;
                    }
                }
                changeState((byte) 17);
                return;
            }
            if (bonusLives < 0) {
                this.sequenceDialogId = 100;
                playMidi(7, true);
                changeState((byte) 17);
                return;
            }
            if (roundLength < maxSequenceLengths[levelIndex]) {
                if (this.animStep++ > 2) {
                    this.animStep = 2;
                }
                if (flawlessRound) {
                    if (this.animStep == 2) {
                        this.animStep = 0;
                        this.sequenceDialogId = (byte) (86 + (Platform.nextRandom() & 65535) % 11);
                        changeState((byte) 17);
                    } else {
                        changeState((byte) 15);
                    }
                } else {
                    this.animStep--;
                    // The message id grows with mistakes made and moves left. For example,
                    // mistakeCount 1 with movesLeft 2 gives 76.
                    this.sequenceDialogId = 74 + mistakeCount + movesLeft - 1;
                    changeState((byte) 17);
                }
                nextRound();
                return;
            }
            // Every level except the last shows 72 when the round limit is reached. The last level
            // shows 101.
            if (levelIndex < maxSequenceLengths.length - 1) {
                this.sequenceDialogId = 72;
                changeState((byte) 17);
                return;
            }
            this.sequenceDialogId = 101;
            changeState((byte) 17);
            return;
        }
        if (!suspended && isFlagSet(14) && isSlotPaused((byte) 20)) {
            this.direction = 2;
            consumeFlag(14, 58);
            setSlotPaused(20, false);
            setSlotReversed(20, false);
            playTurn();
        }
        if (!suspended && isFlagSet(15) && isSlotPaused((byte) 20)) {
            this.direction = 1;
            consumeFlag(15, 58);
            setSlotPaused(20, false);
            setSlotReversed(20, true);
            playTurn();
        }
        if (!suspended && isFlagSet(66) && isSlotPaused((byte) 20)) {
            consumeFlag(66, 76);
        }
        if (suspended && isFlagSet(66)) {
            closePausePanel();
            // Closing the pause panel re-checks the goal. Difficulty 1 promotes only when score also
            // meets scoreThresholds[1], and difficulty 2 sets finalStage only with pairsScore ≥
            // 50000.
            if (!finalStage && sequenceScore >= sequenceThresholds[difficulty - 1]) {
                sequenceScore = sequenceThresholds[difficulty - 1];
                if (difficulty == 1) {
                    if (score >= scoreThresholds[1]) {
                        difficulty = (byte) (difficulty + 1);
                    }
                } else if (difficulty == 2 && score >= scoreThresholds[2] && pairsScore >= 50000) {
                    finalStage = true;
                }
            }
            changeState((byte) 4);
            return;
        }
        if (isFlagSet(67)) {
            if (suspended) {
                closePausePanel();
                return;
            }
            openPausePanel();
            return;
        }
        if (!suspended && isFlagSet(76) && isSlotPaused((byte) 20)) {
            this.correct = false;
            int bonus = 0;
            if (difficulty == 1) {
                for (int i2 = 0; i2 < sequenceLength; i2++) {
                    if (sequencePictures[i2] == boardPictures[this.cursorIndex]) {
                        int used;
                        // The tier depends on moves already used. For example, sequenceLength 9 with
                        // movesLeft 3 gives used 6, which takes bonusScores[1]. Above 7 takes
                        // tier 2, and 0..4 takes tier 0.
                        if ((used = sequenceLength - movesLeft) > 7) {
                            bonus = bonusScores[2];
                        } else if (used > 4) {
                            bonus = bonusScores[1];
                        } else {
                            bonus = bonusScores[0];
                        }
                        new StringBuffer().append("SCORE: ").append(sequenceScore).toString();
                        this.correct = true;
                        break;
                    }
                }
            } else if (unchangedCells[this.cursorIndex]) {
                this.correct = true;
                int used;
                // Same tiering as the pair bonus, but counted from unchangedCount instead of
                // sequenceLength.
                if ((used = unchangedCount - movesLeft) > 7) {
                    bonus = unchangedPickBonus[2];
                } else if (used > 4) {
                    bonus = unchangedPickBonus[1];
                } else {
                    bonus = unchangedPickBonus[0];
                }
                new StringBuffer().append("SCORE: ").append(sequenceScore).toString();
            }
            if (this.correct) {
                if (volumeLevel != 0) {
                    playMidi(16, true);
                }
                sequenceScore += bonus;
                cellFlags[this.cursorIndex] = true;
                movesLeft--;
                AppLifecycle.sprites[0].setCounterValue(totalPoints());
                AppLifecycle.sprites[1].setCounterValue(movesLeft);
                AppLifecycle.sprites[2].setText(new StringBuffer().append("").append(bonus).toString());
            }
            // A miss costs one remaining mistake, raises mistakeCount for the message id at the end
            // of the round, and clears the bonus-round flag.
            if (!this.correct) {
                bonusLives--;
                mistakeCount++;
                new StringBuffer().append("RO MISTAKES: ").append(bonusLives).toString();
                flawlessRound = false;
                if (volumeLevel != 0) {
                    playMidi(15, true);
                }
            }
            this.sliding = true;
            // A repeating 100 ms timer raises flag 45, and each of its ticks advances feedbackStep
            // above.
            this.feedbackTimer = addTimer(100, 45, true);
            releaseTimer(this.feedbackTimer);
        }
    }

    public final void setupSequenceGetReady() {
        resetPending = true;
        shuffleFlag = true;
        initRound();
        showMessage(70, 9, (byte) 15, 7, (byte) 4, 40);
        AppState.replayMusic = false;
    }

    public final void resumeGame() {
        if (AppState.replayMusic) {
            AppState.replayMusic = false;
            playMidi(3, true);
        }
        handleDialogKeys();
    }


    /**
     * Shows a dialog. It stores the screens the keys lead to, rebuilds the widget list from
     * scratch and adds the slots for the layout. Layout 18 has no score label, while 40 and any
     * other value show the current total score. Dialogs 42 and 43 get no soft keys and close on a
     * timer.
     */
    private final void showMessage(int dialogId, int leftLabel, byte confirmScreen, int rightLabel, byte cancelScreen, int layout) {
        this.confirmState = confirmScreen;
        this.cancelState = cancelScreen;
        this.dialogLeftLabel = leftLabel;
        this.dialogRightLabel = rightLabel;
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        backupScores();
        saveScores();
        switch (layout) {
            case 18:
                addSlot(17, 150, -1);
                break;
            case 40:
                scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(totalPoints()).toString(), 5);
                savedBoard.addSprite(scoreLabel);
                addSlot(21, 150, -1);
                break;
            default:
                scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(totalPoints()).toString(), 5);
                savedBoard.addSprite(scoreLabel);
                addSlot(30, 150, -1);
                break;
        }
        // This is the dialog id passed in; for dialog 43 it differs from sequenceDialogId once setupDialog
        // has rewritten it.
        dialogTextId = dialogId;
        // animating is a one-shot request cleared here, so only the next dialog shown uses slot 37
        // in place of slot 3.
        if (animating) {
            animating = false;
            addSlot(37, 150, -1);
        } else {
            addSlot(3, 150, -1);
        }
        if (dialogId != 43 && dialogId != 42) {
            // Confirm uses flag 66 and cancel uses 67. A -1 pick hides that side, so
            // leftLabel -1 with rightLabel 8 leaves only cancel.
            setSoftKeys(leftLabel, leftLabel == -1 ? -1 : 66, rightLabel, rightLabel == -1 ? -1 : 67);
            setFireFlag(leftLabel == -1 ? -1 : 66);
            return;
        }
        // these dialogs close by themselves after a delay
        playMidi(10, true);
        setSoftKeys(-1, -1, -1, -1);
        setFireFlag(-1);
        releaseTimer(addTimer(2500, 63, false));
    }

    /**
     * Builds the dialog for sequenceDialogId. Several cases rewrite sequenceDialogId after showing, so each call
     * shows one dialog and leaves the id of the next one in the chain: 80 then 167 then 82, and 84
     * then 182 then 85.
     */
    public final void setupDialog() {
        int dialogCase = this.sequenceDialogId;
        Widget.groupId = 0;
        // dialogs 86..96 share one layout
        if (this.sequenceDialogId >= 86 && this.sequenceDialogId < 97) {
            dialogCase = 86;
        }
        switch (dialogCase) {
            case 43:
                {
                    Widget.groupId = 2;
                    // dialogId keeps 43, so showMessage treats this as a self-closing dialog,
                    // while sequenceDialogId is switched below to the dialog that follows.
                    int dialogId = this.sequenceDialogId;
                    int nextScreen = 17;
                    // sequenceScore is clamped to the cap of the current difficulty. Reaching it
                    // ends that difficulty, and the follow-up depends on score and, at difficulty
                    // 2, on pairsScore of at least 50000.
                    if (sequenceScore >= sequenceThresholds[difficulty - 1]) {
                        sequenceScore = sequenceThresholds[difficulty - 1];
                        if (difficulty == 1) {
                            if (score < scoreThresholds[1]) {
                                this.sequenceDialogId = 191;
                            } else {
                                this.sequenceDialogId = 80;
                            }
                        } else if (difficulty == 2) {
                            if (score >= scoreThresholds[2] && pairsScore >= 50000) {
                                this.sequenceDialogId = 84;
                            } else {
                                this.sequenceDialogId = 83;
                            }
                        }
                    } else if (bonusLives < 0) {
                        this.sequenceDialogId = 100;
                        playMidi(7, true);
                    } else if (roundLength < maxSequenceLengths[levelIndex]) {
                        nextRound();
                        nextScreen = 15;
                    } else if (levelIndex < maxSequenceLengths.length - 1) {
                        this.sequenceDialogId = 72;
                        nextScreen = 17;
                    } else {
                        this.sequenceDialogId = 101;
                        nextScreen = 17;
                    }
                    placeholderToken = "#";
                    // unlock the first achievement of this difficulty that is not yet earned
                    int textId = 0;
                    if (difficulty == 0) {
                        for (int bit = 0; bit < 3; bit++) {
                            if ((achievementBits & 1 << bit) == 0) {
                                achievementBits |= 1 << bit;
                                textId = 156 + bit;
                                break;
                            }
                        }
                    } else {
                        if (difficulty == 1) {
                            int bit = 4;
                            // This loop returns on both exits, so difficulty 1 never reaches the
                            // loop over bits 12..25.
                            while (true) {
                                if (bit >= 11) {
                                    placeholderValue = Resources.getText(textId);
                                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                                    return;
                                }
                                if ((achievementBits & 1 << bit) == 0) {
                                    achievementBits |= 1 << bit;
                                    textId = 156 + bit;
                                    placeholderValue = Resources.getText(textId);
                                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                                    return;
                                }
                                bit++;
                            }
                        }
                        for (int bit = 12; bit < 26; bit++) {
                            if ((achievementBits & 1 << bit) == 0) {
                                achievementBits |= 1 << bit;
                                textId = 156 + bit;
                                break;
                            }
                        }
                    }
                    placeholderValue = Resources.getText(textId);
                    showMessage(dialogId, -1, (byte) -1, 8, (byte) nextScreen, 40);
                    return;
                }
            case 72:
                // levelIndex is advanced before nextRound, so the level started is the new one.
                levelIndex++;
                nextRound();
                Widget.groupId = 5;
                showMessage(72, 4, (byte) 15, 5, (byte) 14, 40);
                return;
            case 74:
            case 75:
            case 76:
                showMessage(this.sequenceDialogId, 1, (byte) 15, 7, (byte) 4, 40);
                return;
            case 80:
                // The dialog is shown first and sequenceDialogId moves on afterwards, so the next
                // setupDialog call builds dialog 167.
                showMessage(this.sequenceDialogId, 1, (byte) 17, -1, (byte) -1, 40);
                this.sequenceDialogId = 167;
                return;
            case 82:
                showMessage(this.sequenceDialogId, 1, (byte) 4, -1, (byte) -1, 40);
                difficulty++;
                // The mask 5 keeps only the flag values 1 and 4 and clears all others; value 4 is
                // the one updateIntroDialog tests.
                progressFlags &= 5;
                return;
            case 83:
                showMessage(this.sequenceDialogId, 1, (byte) 4, -1, (byte) -1, 40);
                return;
            case 84:
                showMessage(this.sequenceDialogId, 1, (byte) 17, -1, (byte) -1, 40);
                this.sequenceDialogId = 182;
                return;
            case 85:
                playMidi(8, true);
                showMessage(this.sequenceDialogId, 1, (byte) 4, -1, (byte) -1, 40);
                break;
            case 86:
                Widget.groupId = 3;
                showMessage(this.sequenceDialogId, 1, (byte) 15, 7, (byte) 4, 40);
                return;
            case 99:
            case 103:
                // When sequenceLength is above 5 or skipSequenceHints is already set, no dialog is shown.
                // Only confirmState is set, and updateDialog switches straight to it.
                if (sequenceLength <= 5 && !skipSequenceHints) {
                    showMessage(this.sequenceDialogId, 1, (byte) 16, 7, (byte) 4, 40);
                    return;
                }
                confirmState = 16;
                return;
            case 100:
                Widget.groupId = 4;
                playMidi(7, true);
                showMessage(100, 4, (byte) 14, 5, (byte) 4, 40);
                return;
            case 101:
                playMidi(9, true);
                showMessage(this.sequenceDialogId, 1, (byte) 14, 7, (byte) 4, 40);
                return;
            case 102:
                if (sequenceLength <= 5 && !skipSequenceHints) {
                    showMessage(this.sequenceDialogId, 1, (byte) 15, 7, (byte) 4, 40);
                    return;
                }
                confirmState = 15;
                return;
            case 104:
                playMidi(3, true);
                Widget.groupId = 5;
                showMessage(this.sequenceDialogId, -1, (byte) -1, 7, (byte) 4, 40);
                return;
            case 167:
                Widget.groupId = 2;
                showMessage(this.sequenceDialogId, -1, (byte) -1, 8, (byte) 17, 40);
                playMidi(10, true);
                // 0x800 is bit 11, which lies outside all three ranges the dialog 43 code picks
                // from.
                achievementBits |= 0x800;
                this.sequenceDialogId = 82;
                return;
            case 182:
                Widget.groupId = 2;
                showMessage(this.sequenceDialogId, -1, (byte) -1, 8, (byte) 17, 40);
                playMidi(10, true);
                achievementBits |= 0x4000000;
                finalStage = true;
                this.sequenceDialogId = 85;
                return;
            case 191:
                showMessage(this.sequenceDialogId, 1, (byte) 4, -1, (byte) -1, 40);
                return;
            default:
                break;
        }
    }

    public final void updateDialog() {
        // Uses the same test as setupDialog for 99, 102 and 103. Dialogs skipped there are left at
        // once for confirmState, and skipSequenceHints is set so later ones are skipped too.
        if (sequenceDialogId != 99 && sequenceDialogId != 102 && sequenceDialogId != 103 || sequenceLength <= 5 && !skipSequenceHints) {
            // Dialog 104 lets flags 1 and 2 choose difficulty 1 or 2 before going to screen 14.
            if (sequenceDialogId == 104 && !suspended) {
                if (isFlagSet(1)) {
                    difficulty = 1;
                    changeState((byte) 14);
                    return;
                }
                if (isFlagSet(2)) {
                    difficulty = 2;
                    changeState((byte) 14);
                    return;
                }
            }
            handleDialogKeys();
            return;
        }
        changeState(confirmState);
        skipSequenceHints = true;
    }

    /**
     * Shared key handling for dialogs. Confirm is flag 66 or 76 and cancel is flag 67, and both
     * act only while slot 3 or 37 is visible.
     */
    public final void handleDialogKeys() {
        updateSlots();
        // Soft keys and fire key are set again when flag 63 is raised or when coming back from
        // screen 32 with no panel or dialog open.
        if (isFlagSet(63) || previousState == 32 && !suspended) {
            setSoftKeys(dialogLeftLabel, dialogLeftLabel == -1 ? -1 : 66, dialogRightLabel, dialogRightLabel == -1 ? -1 : 67);
            setFireFlag(dialogLeftLabel == -1 ? -1 : 66);
        }
        if (isSlotPaused((byte) 3) || isSlotPaused((byte) 37)) {
            if (isFlagSet(66) || isFlagSet(76)) {
                if (suspended) {
                    closePausePanel();
                    changeState((byte) 4);
                } else if (confirmState != -1) {
                    setSlotPaused(3, false);
                    setSlotPaused(37, false);
                }
            }
            if (isFlagSet(67) && cancelState != -1) {
                if (suspended) {
                    closePausePanel();
                } else if (cancelState == 4 && AppLifecycle.gameMode == 7) {
                    openPausePanel();
                } else {
                    changeState(cancelState);
                }
            }
        }
        handleKeys();
    }

    /**
     * Each menu stores its focused item in choices at index menuChoiceIndex: 3 for the hub, 4 for
     * options, 5 for help and 6 for extras. choices has 7 entries, so these must stay below
     * 7.
     */
    public final void setupInfoHub() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();
        Resources.release();
        stopAllTimers();
        activeIds = infoHubTextIds;
        menuChoiceIndex = 3;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        addSlot(3, 150, -1);
        setSlotPaused(3, true);
        setFireFlag(76);
        setSoftKeys(6, 76, 3, 67);
        // dateMessagePending shows today's message once per run, when the hub is entered from the main menu.
        if (dateMessagePending && previousState == 3) {
            dateMessagePending = false;
            showDateMessage(true);
        }
    }

    public final void updateInfoHub() {
        if (!suspended) {
            playMidi(14, true);
        }
        updateSlots();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!suspended && isFlagSet(67)) {
            changeState((byte) 3);
        }
        if (isFlagSet(76)) {
            choices[menuChoiceIndex] = menuFocus;
            switch (menuFocus) {
                case 0:
                    changeState((byte) 27);
                    return;
                case 1:
                    showDateMessage(false);
                    return;
                case 2:
                    stopMidi();
                    openTextPage(124, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 3:
                    changeState((byte) 26);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupExtrasMenu() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();
        Resources.release();
        stopAllTimers();
        activeIds = extrasMenuTextIds;
        menuChoiceIndex = 6;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        setFireFlag(76);
        setSoftKeys(6, 76, 3, 67);
    }

    public final void updateExtrasMenu() {
        updateSlots();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!suspended) {
            playMidi(14, true);
        }
        if (!suspended && isFlagSet(67)) {
            changeState((byte) 19);
        }
        if (isFlagSet(76)) {
            choices[menuChoiceIndex] = menuFocus;
            // Music stops before the focus is handled, even for a focus with no case.
            stopMidi();
            switch (menuFocus) {
                case 0:
                    openTextPage(120, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 1:
                    openTextPage(123, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 2:
                    openTextPage(122, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 3:
                    openTextPage(121, (byte) -1, (byte) -1, (byte) 3, currentState);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupHelpMenu() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();
        Resources.release();
        stopAllTimers();
        activeIds = helpMenuTextIds;
        menuChoiceIndex = 5;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        setFireFlag(76);
        setSoftKeys(6, 76, 3, 67);
    }

    public final void updateHelpMenu() {
        updateSlots();
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        handleKeys();
        if (!suspended) {
            playMidi(14, true);
        }
        if (!suspended && isFlagSet(67)) {
            changeState((byte) 19);
        }
        if (isFlagSet(76)) {
            choices[menuChoiceIndex] = menuFocus;
            stopMidi();
            switch (menuFocus) {
                case 0:
                    openTextPage(114, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 1:
                    openTextPage(119, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 2:
                    openTextPage(118, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 3:
                    openTextPage(117, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 4:
                    openTextPage(116, (byte) -1, (byte) -1, (byte) 3, currentState);
                    return;
                case 5:
                    openTextPage(115, (byte) -1, (byte) -1, (byte) 3, currentState);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupOptionsMenu() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();
        stopAllTimers();
        activeIds = optionsMenuTextIds;
        menuChoiceIndex = 4;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        addSlot(3, 150, -1);
        setSlotPaused(3, true);
        Widget anchor = AppLifecycle.getSprite(1);
        // The arrows sit 2 pixels left and right of widget 1's text, treating its x as the centre
        // of that text.
        Widget leftArrow;
        (leftArrow = widgetFactory.createImage((short) 0, (short) 0, (short) 121, (byte) 0)).bounds
                .moveTo(anchor.bounds.left - stringWidth(Resources.getText(anchor.textId), anchor.fontId) / 2 - leftArrow.bounds.width() - 2, anchor.bounds.top);
        leftArrow.setVisible(false);
        // Left arrow, right arrow, volume bar and language label are added in this order right
        // after clearWidgets. updateOptionsMenu reaches them as AppLifecycle.sprites[0] to [3], so
        // this order must stay.
        savedBoard.addSprite(leftArrow);
        Widget rightArrow;
        (rightArrow = widgetFactory.createImage((short) 0, (short) 0, (short) 122, (byte) 0)).bounds
                .moveTo(anchor.bounds.left + stringWidth(Resources.getText(anchor.textId), anchor.fontId) / 2 + 2, anchor.bounds.top);
        rightArrow.setVisible(false);
        savedBoard.addSprite(rightArrow);
        // value is volumeLevel times 25, so levels 0..4 map to 0..100; for example, level 3 gives
        // 75. The bar is placed in screenRect and raised by its own height plus 4.
        Widget volumeBar;
        (volumeBar = widgetFactory.createBar(0, 0, 21, 8, (byte) 0, Widget.STYLE_STARS)).percent = (short) (volumeLevel * 25);
        volumeBar.bounds.alignTo(screenRect, true);
        volumeBar.bounds.alignTo(screenRect, false);
        volumeBar.bounds.shift(0, -volumeBar.bounds.height() - 4);
        volumeBar.setVisible(false);
        savedBoard.addSprite(volumeBar);
        Widget languageLabel;
        (languageLabel = widgetFactory.createSelector(136)).visible = false;
        savedBoard.addSprite(languageLabel);
        editingVolume = false;
        choosingLabel = false;
        setFireFlag(76);
        setSoftKeys(6, 76, 3, 67);
        AppLifecycle.optionValue = getSlotX(1);
        // languageBeforeEdit is restored if language choice is cancelled with flag 72.
        languageBeforeEdit = languageIndex;
        System.out.println(new StringBuffer().append("---------------").append(languageIndex).toString());
        // The prompt is a one-shot flag, cleared before dialog 47 opens.
        if (AppState.showPrompt) {
            AppState.showPrompt = false;
            openDialog(47, -1, -1, 8, 67);
        }
    }

    public final void updateOptionsMenu() {
        if (!editingVolume && !choosingLabel && !suspended) {
            setFireFlag(76);
            setSoftKeys(6, 76, 3, 67);
        }
        if (!editingVolume) {
            // A cancelled volume edit is undone here on the next update: volumeLevel goes back to
            // the value saved when editing began.
            if (AppState.editCancelled) {
                AppState.editCancelled = false;
                volumeLevel = savedLevel;
                playMidi(14, true);
                dirty = false;
            }
            // The music is stopped and started again only when the level really differs from the
            // saved one.
            if (dirty) {
                if (volumeLevel != savedLevel) {
                    stopMidi();
                    playMidi(14, true);
                }
                dirty = false;
            } else {
                playMidi(14, true);
            }
        }
        if (!suspended && editingVolume) {
            // volume is edited in steps of 25 on a 0..4 scale
            if (isFlagSet(72)) {
                editingVolume = false;
                AppState.editCancelled = true;
                AppLifecycle.sprites[0].setVisible(editingVolume);
                AppLifecycle.sprites[1].setVisible(editingVolume);
                // volumeBeforeEdit holds the level from when editing began, so the bar goes back to
                // it; for example, level 2 gives 2 * 100 / 4 = 50.
                AppLifecycle.sprites[2].setPercent(volumeBeforeEdit * 100 / 4);
                return;
            }
            if (isFlagSet(15)) {
                // The bar moves by 25 on every press, while volumeLevel is kept within 0..4.
                AppLifecycle.sprites[2].setPercent(AppLifecycle.sprites[2].percent + 25);
                if (volumeLevel < 4) {
                    volumeLevel++;
                    if (volumeLevel != savedLevel) {
                        dirty = true;
                    } else {
                        dirty = false;
                    }
                }
            }
            if (isFlagSet(14)) {
                AppLifecycle.sprites[2].setPercent(AppLifecycle.sprites[2].percent - 25);
                if (volumeLevel > 0) {
                    volumeLevel--;
                    if (volumeLevel != savedLevel) {
                        dirty = true;
                    } else {
                        dirty = false;
                    }
                }
                // Level 0 stops the music outright.
                if (volumeLevel == 0) {
                    stopMidi();
                }
            }
        } else if (!suspended && choosingLabel) {
            if (isFlagSet(72)) {
                languageIndex = languageBeforeEdit;
                choosingLabel = false;
                AppState.editCancelled = true;
                AppLifecycle.sprites[0].setVisible(choosingLabel);
                AppLifecycle.sprites[1].setVisible(choosingLabel);
                AppLifecycle.sprites[3].setNavigation(choosingLabel);
                return;
            }
            if (isFlagSet(15)) {
                // The language index wraps at both ends of langCodes.
                if (++languageIndex >= langCodes.length) {
                    languageIndex = 0;
                }
                AppLifecycle.sprites[3].redrawOverlaps((byte) 56);
            }
            if (isFlagSet(14)) {
                if (--languageIndex < 0) {
                    languageIndex = langCodes.length - 1;
                }
                AppLifecycle.sprites[3].redrawOverlaps((byte) 56);
            }
        } else if (!suspended && isFlagSet(67)) {
            changeState((byte) 3);
        } else {
            updateSlots();
        }
        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }
        // While a value is edited, LEFT and RIGHT change the value, not the menu.
        if (!editingVolume && !choosingLabel) {
            handleKeys();
        }
        if (isSlotPaused((byte) 1) && menuFocus == 0) {
            AppLifecycle.sprites[2].setVisible(true);
        } else {
            AppLifecycle.sprites[2].setVisible(false);
        }
        if (isSlotPaused((byte) 1) && menuFocus == 2) {
            AppLifecycle.sprites[3].setVisible(true);
        } else {
            AppLifecycle.sprites[3].setVisible(false);
        }
        // Menu items act only while slot 3 is visible.
        if (isFlagSet(76) && isSlotPaused((byte) 3)) {
            choices[menuChoiceIndex] = menuFocus;
            switch (menuFocus) {
                case 0:
                    if (isSlotPaused((byte) 1)) {
                        editingVolume = !editingVolume;
                        if (editingVolume) {
                            Widget bar = AppLifecycle.sprites[2];
                            AppLifecycle.sprites[0].bounds
                                    .moveTo(bar.bounds.left - AppLifecycle.sprites[0].bounds.width() - 6,
                                    bar.bounds.top + (bar.bounds.height() - AppLifecycle.sprites[0].bounds.height()) / 2);
                            AppLifecycle.sprites[1].bounds.moveTo(bar.bounds.right + 6, bar.bounds.top + (bar.bounds.height() - AppLifecycle.sprites[0].bounds.height()) / 2);
                            savedLevel = volumeLevel;
                            AppState.editCancelled = false;
                        } else if (volumeLevel != savedVolume) {
                            savedVolume = (byte) volumeLevel;
                            saveScores();
                        }
                        AppLifecycle.sprites[0].setVisible(editingVolume);
                        AppLifecycle.sprites[1].setVisible(editingVolume);
                        setFireFlag(76);
                        // While editing, the cancel key is 72 instead of 67.
                        setSoftKeys(6, 76, 3, 72);
                        // On entering edit mode this records the starting level, which a cancel
                        // restores on the bar.
                        volumeBeforeEdit = volumeLevel;
                        return;
                    }
                    break;
                case 1:
                    Widget.groupId = 5;
                    openDialog(44, 4, 73, 5, 67);
                    return;
                case 2:
                    if (isSlotPaused((byte) 1)) {
                        choosingLabel = !choosingLabel;
                        if (choosingLabel) {
                            Widget label = AppLifecycle.sprites[3];
                            // The left arrow ends at x 20 and the right arrow starts 22 pixels
                            // inside the label's right edge. Both are centred on the label using
                            // the left arrow's height.
                            AppLifecycle.sprites[0].bounds.moveTo(20 - AppLifecycle.sprites[0].bounds.width(), label.bounds.top + (label.bounds.height() - AppLifecycle.sprites[0].bounds.height()) / 2);
                            AppLifecycle.sprites[1].bounds.moveTo(label.bounds.right - 20 - 2, label.bounds.top + (label.bounds.height() - AppLifecycle.sprites[0].bounds.height()) / 2);
                            setFireFlag(76);
                            setSoftKeys(6, 76, 3, 72);
                        } else if (languageIndex != languageBeforeEdit) {
                            placeholderToken = "%";
                            placeholderValue = langCodes[languageIndex];
                            openDialog(46, 4, 75, 5, 67);
                        }
                        AppLifecycle.sprites[0].setVisible(choosingLabel);
                        AppLifecycle.sprites[1].setVisible(choosingLabel);
                        AppLifecycle.sprites[3].setNavigation(choosingLabel);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void setupIntroDialog() {
        AppState.restartPending = false;
        playMidi(2, true);
        animating = true;
        // introState keeps the screen the intro was opened from.
        introState = currentState;
        showMessage(108, 1, (byte) 30, 7, (byte) 4, 88);
    }

    public final void updateIntroDialog() {
        if (AppState.replayMusic) {
            AppState.replayMusic = false;
            playMidi(2, true);
        }
        // Flag value 4 in progressFlags skips the intro dialog and goes to screen 22.
        if ((progressFlags & 4) == 0) {
            handleDialogKeys();
            return;
        }
        changeState((byte) 22);
    }

    public final void setupRestartDialog() {
        // When a restart is pending the message is not rebuilt; updateRestartDialog then clears
        // the flag and goes to screen 23.
        if (!AppState.restartPending) {
            pairsLives = 3;
            pairsLevel = 0;
            showMessage(70, 9, (byte) 23, 7, (byte) 4, 88);
        }
        initPairsBoard();
    }

    public final void updateRestartDialog() {
        if (AppState.restartPending) {
            AppState.restartPending = false;
            changeState((byte) 23);
            return;
        }
        handleDialogKeys();
    }

    public final void setupBoard() {
        // The music starts only for an even, non-zero pairsLevel.
        if ((pairsLevel & 1) == 0 && pairsLevel != 0) {
            playMidi(6, true);
        }
        stopAllTimers();
        savedBoard.clearSprites();
        resetSlots();
        scoreLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(totalPoints()).toString(), 5);
        savedBoard.addSprite(scoreLabel);
        addSlot(30, 0, -1);
        // Board types share slot ids in pairs: pairsLevel 0 and 1 give slot 25, and 2 and 3 give
        // slot 26.
        addSlot((byte) (25 + (pairsLevel >> 1)), 100, -1);
        addSlot(22, clockInterval('P', pairsLeft, pairsMode, 2000, 10000), -1);
        // Slot 29 is shown twice. The position is set with moveSlot before each addSlot, and the
        // second copy goes under id 1029 at x 430.
        moveSlot(29, (short) 330, (short) 30);
        addSlot(29, 1, -1);
        moveSlot(1029, (short) 430, (short) 30);
        addSlot(29, 1, 1029);
        setSlotPaused(29, true);
        setSlotPaused(1029, true);
        initQuadSprites();
        Widget firstPanel;
        (firstPanel = widgetFactory.createText(0, 0, 1, 1, (byte) 0, 0, 4)).visible = false;
        savedBoard.addSprite(firstPanel);
        Widget secondPanel;
        (secondPanel = widgetFactory.createText(0, 0, 1, 1, (byte) 0, 0, 4)).visible = false;
        savedBoard.addSprite(secondPanel);
        // Each cast below reaches the ButtonSprite just added at index widgetCount - 1, so it must
        // directly follow its addSprite.
        savedBoard.addSprite(new ButtonSprite(new Rect(0, 0, 1, 1)));
        ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).setColors(255, 16777215);
        savedBoard.addSprite(new ButtonSprite(new Rect(0, 0, 1, 1), 50));
        ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).setColors(255, 16777215);
        ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).step = 20;
        savedBoard.addSprite(new ButtonSprite(new Rect(0, 0, 1, 1), 50));
        ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).setColors(255, 16777215);
        ((ButtonSprite) AppLifecycle.sprites[AppLifecycle.spriteCount - 1]).step = 20;
        countLabel = widgetFactory.createCounter(new Rect(0, 0, 0, 0), new StringBuffer().append("").append(triesLeft).toString(), 3);
        new StringBuffer().append("Tries left: ").append(triesLeft).toString();
        savedBoard.addSprite(countLabel);
        addSlot(35, -1, -1);
        addSlot(32, 150, -1);
        setSlotPaused(32, true);
        setSoftKeys(6, 66, 7, 67);
        setFireFlag(76);
        suspended = false;
        bonusRound = true;
        mistakeCount = 0;
    }

  
  public final void updateBoard()
  {
    // A flag-65 event arriving while paused or during a round is remembered in flipBackPending, not acted
    // on at once.
    if ((isFlagSet(65)) && ((suspended) || (progressPanelOpen))) {
      flipBackPending = true;
    }
    if (isFlagSet(67)) {
      if (suspended)
      {
        closePausePanel();
        if (flipBackPending)
        {
          // When the pause panel closes, the remembered event is re-armed 1 s later.
          releaseTimer(addTimer(1000, 65, false));
          flipBackPending = false;
        }
        setSoftKeys(6, 76, 7, 67);
      }
      else if (!isFlagSet(65))
      {
        openPausePanel();
      }
    }
    if ((suspended) && (isFlagSet(66)))
    {
      closePausePanel();
      if ((!finalStage) && (pairsScore >= 50000))
      {
        pairsScore = 50000;
        if ((score >= scoreThresholds[2]) && (sequenceScore >= sequenceThresholds[1])) {
          finalStage = true;
        }
      }
      changeState((byte)4);
      return;
    }
    // While paused, nothing below runs.
    if (suspended) {
      return;
    }
    if (updateProgressPanel()) {
      return;
    }
    if ((!progressPanelOpen) && (!suspended)) {
      moveSprites();
    }
    if ((!progressPanelOpen) && (!suspended)) {
      stepSprites();
    }
    // Flag 65 returns all tracked sprites to their origins and runs slots 29 and 1029 in reverse.
    if ((!suspended) && (isFlagSet(65)))
    {
      untrackSprite(null);
      
      setSlotReversed(29, true);
      setSlotReversed(1029, true);
      setSlotPaused(29, false);
      setSlotPaused(1029, false);
    }
    if ((!suspended) && (bonusReady))
    {
      if (isFlagSet(45))
      {
        if (matchFeedbackStep == 0)
        {
          if (volumeLevel > 0) {
            playMidi(16, true);
          }
          // Indexes by half the cursor position minus misses, then halves the value. For example,
          // cardCount 6 and pairsLeft 1 read matchPoints[2], and a value of 40 shows "20".
          AppLifecycle.sprites[1].setText("" + (matchPoints[((cardCount >> 1) - pairsLeft)] >> 1));
          AppLifecycle.sprites[2].setText("" + (matchPoints[((cardCount >> 1) - pairsLeft)] >> 1));
          
          short[] frameOffset = Resources.getFrameOffset(31, 0, 0);
          AppLifecycle.sprites[1].bounds.moveTo(AppLifecycle.getSprite(firstPick).bounds.left + frameOffset[0], AppLifecycle.getSprite(firstPick).bounds.top + frameOffset[1]);
          AppLifecycle.sprites[2].bounds.moveTo(AppLifecycle.getSprite(secondPick).bounds.left + frameOffset[0], AppLifecycle.getSprite(secondPick).bounds.top + frameOffset[1]);
          AppLifecycle.sprites[1].setVisible(true);
          AppLifecycle.sprites[2].setVisible(true);
          

          AppLifecycle.sprites[3].bounds = new Rect(AppLifecycle.getSprite(firstPick).bounds);
          AppLifecycle.sprites[3].bounds.inflate(5, 5);
          
          AppLifecycle.sprites[4].bounds = new Rect(AppLifecycle.getSprite(secondPick).bounds);
          AppLifecycle.sprites[4].bounds.inflate(5, 5);
          
          ((ButtonSprite)AppLifecycle.sprites[3]).highlighted = true;
          ((ButtonSprite)AppLifecycle.sprites[3]).idle = false;
          
          ((ButtonSprite)AppLifecycle.sprites[4]).highlighted = true;
          ((ButtonSprite)AppLifecycle.sprites[4]).idle = false;
        }
        else
        {
          short[] frameOffset = Resources.getFrameOffset(31, matchFeedbackStep, 0);
          AppLifecycle.sprites[1].moveBounds(AppLifecycle.getSprite(firstPick).bounds.left + frameOffset[0], AppLifecycle.getSprite(firstPick).bounds.top + frameOffset[1]);
          
          AppLifecycle.sprites[2].moveBounds(AppLifecycle.getSprite(secondPick).bounds.left + frameOffset[0], AppLifecycle.getSprite(secondPick).bounds.top + frameOffset[1]);
        }
        // One animation frame is shown per flag-45 tick. After the last frame, the labels are
        // hidden and the timer whose id is in matchFeedbackTimer is stopped. The first-frame setup runs
        // only while matchFeedbackStep is 0.
        if (++matchFeedbackStep == Resources.getFrameCount(31))
        {
          bonusReady = false;
          
          stopTimer(matchFeedbackTimer);
          new StringBuffer().append("Timer code: ").append(matchFeedbackTimer).toString();
          matchFeedbackTimer = -1;
          
          AppLifecycle.sprites[1].setVisible(false);
          AppLifecycle.sprites[2].setVisible(false);
        }
        // On animation ticks, input and slot updates are skipped for the rest of this call.
        return;
      }
    }
    if ((!suspended) && (tipVisible))
    {
      if (isFlagSet(45))
      {
        short[] baseOffset = Resources.getFrameOffset(22, 0, 0);
        if (matchFeedbackStep == 0)
        {
          int slot = findSlotIndex(22);
          clockFrame = slotFrames[slot];
          

          setTimer(slotTimers[slot], 0, 50 + slot, 20);
          releaseTimer(slotTimers[slot]);
          markSlotIdle(22);
          
          // The bonus is (9 - clockFrame) * timeBonusRates[difficulty]. For example, clockFrame 3 with
          // a value of 10 gives 60. The shown text and the added points use the same expression.
          AppLifecycle.sprites[1].setText("" + (9 - clockFrame) * timeBonusRates[difficulty]);
          pairsScore += (9 - clockFrame) * timeBonusRates[difficulty];
          scoreLabel.setCounterValue(totalPoints());
          
          short[] frameOffset = Resources.getFrameOffset(31, 0, 0);
          AppLifecycle.sprites[1].moveBounds(baseOffset[0] + frameOffset[0], baseOffset[1] + frameOffset[1]);
          AppLifecycle.sprites[1].setVisible(true);
        }
        else
        {
          short[] frameOffset = Resources.getFrameOffset(31, matchFeedbackStep, 0);
          AppLifecycle.sprites[1].moveBounds(baseOffset[0] + frameOffset[0], baseOffset[1] + frameOffset[1]);
        }
        if (++matchFeedbackStep == Resources.getFrameCount(31))
        {
          tipVisible = false;
          
          stopTimer(matchFeedbackTimer);
          new StringBuffer().append("Timer code: ").append(matchFeedbackTimer).toString();
          matchFeedbackTimer = -1;
          
          AppLifecycle.sprites[1].setVisible(false);
          // Setting flag 59 here lets the round-end block below run in this same call.
          setFlag(59);
        }
      }
    }
    updateSlots();
    if ((!suspended) && ((isFlagSet(76)) || (isFlagSet(66)))) {
      selectCard();
    }
    if ((!suspended) && (isFlagSet(15))) {
      handlePairsKey('R');
    }
    if ((!suspended) && (isFlagSet(14))) {
      handlePairsKey('L');
    }
    if ((!suspended) && (isFlagSet(12))) {
      handlePairsKey('U');
    }
    if ((!suspended) && (isFlagSet(13))) {
      handlePairsKey('D');
    }
    if (isFlagSet(59))
    {
      stopTimer(stepTimer);
      
      stepTimer = -1;
      
      // Each miss costs one from pairsLives. Going below zero ends the game further down with
      // pairsDialogId 100.
      pairsLives -= pairsLeft;
      // Clearing bonusRound before the next check means a round with any miss never earns the
      // extra point back.
      if (pairsLeft > 0) {
        bonusRound = false;
      }
      // The refund never raises pairsLives above 3.
      if ((bonusRound) && (pairsLives < 3)) {
        pairsLives += 1;
      }
      pairsLevel += 1;
      // checkMilestones may take over the state change, and then the rest of the round-end logic
      // is skipped.
      if ((!finalStage) && (checkMilestones((byte)31))) {
        return;
      }
      // Points are capped at 50000. Reaching the cap ends play with 84 or 83, depending on both
      // thresholds. The same rule appears in case 43 of runMenuState and must match.
      if ((!finalStage) && (pairsScore >= 50000))
      {
        pairsScore = 50000;
        if ((score >= scoreThresholds[2]) && (sequenceScore >= sequenceThresholds[1])) {
          pairsDialogId = 84;
        } else {
          pairsDialogId = 83;
        }
        changeState((byte)31);
        return;
      }
      if (pairsLives < 0)
      {
        playMidi(7, true);
        pairsDialogId = 100;
        changeState((byte)31);
        return;
      }
      // pairsLevel counts finished rounds. Round 4 stops at 72, and 8 or more goes to 110.
      if (pairsLevel < 8)
      {
        if (pairsLevel == 4)
        {
          pairsDialogId = 72;
          changeState((byte)31);
          return;
        }
        if (!bonusRound)
        {
          // runMenuState routes only 74..76 here, so mistakeCount + pairsLeft is expected to be
          // 1..3. For example, mistakeCount 1 and pairsLeft 0 give 74.
          pairsDialogId = (74 + mistakeCount + pairsLeft - 1);
          changeState((byte)31);
          return;
        }
        // Masking to 16 bits keeps the value non-negative, because Java's % keeps the sign of the
        // dividend. The result is 86..96, which runMenuState maps to case 86. For example, 23 % 11
        // = 1 gives 87.
        pairsDialogId = (86 + (Platform.nextRandom() & 0xFFFF) % 11);
        changeState((byte)31);
      }
      else
      {
        pairsDialogId = 110;
        changeState((byte)31);
      }
    }
  }
  
  public final void checkSelection()
  {
    // Confirming on menu 72 restarts the round count.
    if ((isSlotPaused((byte)3)) && (isFlagSet(17)) && (pairsDialogId == 72)) {
      pairsLevel = 0;
    }
    handleDialogKeys();
  }
  
  public final void runMenuState()
  {
    Widget.groupId = 0;
    
    int dialogCase = pairsDialogId;
    // 75 and 76 share case 74's handling. 86..96 share case 86's.
    if ((pairsDialogId > 74) && (pairsDialogId <= 76)) {
      dialogCase = 74;
    }
    if ((pairsDialogId >= 86) && (pairsDialogId < 97)) {
      dialogCase = 86;
    }
    switch (dialogCase)
    {
    case 72: 
      AppState.restartPending = true;
      
      playMidi(9, true);
      showMessage(pairsDialogId, 4, (byte)22, 5, (byte)22, 88);
      break;
    case 74: 
    case 75: 
    case 76: 
      AppState.restartPending = true;
      
      showMessage(pairsDialogId, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 86: 
      AppState.restartPending = true;
      
      Widget.groupId = 3;
      showMessage(pairsDialogId, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 100: 
      playMidi(7, true);
      showMessage(pairsDialogId, 4, (byte)22, 5, (byte)4, 88);
      break;
    case 110: 
      AppState.restartPending = false;
      
      playMidi(9, true);
      showMessage(pairsDialogId, 1, (byte)22, 7, (byte)4, 88);
      break;
    case 43: 
      Widget.groupId = 2;
      // The current menu is kept in dialogId because pairsDialogId is reassigned below to the state that
      // follows this message.
      int dialogId = pairsDialogId;
      byte nextScreen = 31;
      placeholderToken = "#";
      if (pairsScore >= 50000)
      {
        pairsScore = 50000;
        if ((score >= scoreThresholds[2]) && (sequenceScore >= sequenceThresholds[1])) {
          pairsDialogId = 84;
        } else {
          pairsDialogId = 83;
        }
        nextScreen = 31;
      }
      else if (pairsLives < 0)
      {
        pairsDialogId = 100;
      }
      else if (pairsLevel < 8)
      {
        if (pairsLevel == 4)
        {
          pairsDialogId = 72;
        }
        else
        {
          AppState.restartPending = true;
          nextScreen = 22;
        }
      }
      else
      {
        pairsDialogId = 110;
        nextScreen = 31;
      }
      int textId = 0;
      // Sets the first clear bit from 12 to 25 and shows string 156 + bit. For example, with bits
      // 12 and 13 set, string 170 is shown. If all are set, textId stays 0.
      for (int bit = 12; bit < 26; bit++) {
        if ((achievementBits & 1 << bit) == 0)
        {
          achievementBits |= 1 << bit;
          textId = 156 + bit;
          break;
        }
      }
      placeholderValue = Resources.getText(textId);
      showMessage(dialogId, -1, (byte)-1, 8, nextScreen, 88);
      break;
    case 85: 
      playMidi(8, true);
      showMessage(pairsDialogId, 1, (byte)4, -1, (byte)-1, 88);
      break;
    case 84: 
      showMessage(pairsDialogId, 1, (byte)31, -1, (byte)-1, 88);
      // Cases 84, 182 and 85 chain: each shows its menu and then names the next state.
      pairsDialogId = 182;
      break;
    case 83: 
      showMessage(pairsDialogId, 1, (byte)4, -1, (byte)-1, 88);
      break;
    case 182: 
      Widget.groupId = 2;
      showMessage(pairsDialogId, -1, (byte)-1, 8, (byte)31, 88);
      playMidi(10, true);
      // Bit 26 sits just above the 12..25 range used in case 43.
      achievementBits |= 0x4000000;
      finalStage = true;
      pairsDialogId = 85;
    }
  }
  
  public final void checkRestart()
  {
    // Cancelling on menu 72 turns off the retry.
    if ((pairsDialogId == 72) && (isSlotPaused((byte)3)) && (isFlagSet(67))) {
      AppState.restartPending = false;
    }
    handleDialogKeys();
  }
  
  public final void showDateMessage(boolean onEntry)
  {
    // DAY_OF_MONTH runs 1..31, so strings 125..155 are used.
    int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    
    placeholderToken = "%";
    placeholderValue = Resources.getText(124 + dayOfMonth);
    if (onEntry) {
      openDialog(62, -1, -1, 8, 72);
    } else {
      openDialog(62, -1, -1, 8, 72);
    }
  }
  
  public final void moveSprites()
  {
    if (!isFlagSet(68)) {
      return;
    }
    int newDx = 0;int newDy = 0;
    int oldDx = 0;int oldDy = 0;
    if (directionIndex != -1)
    {
      if ((directionIndex > 0) && (directionIndex < 4)) {
        oldDx = 1;
      } else if (directionIndex > 4) {
        oldDx = -1;
      }
      if ((directionIndex > 2) && (directionIndex < 6)) {
        oldDy = 1;
      } else if ((directionIndex > 6) || (directionIndex < 2)) {
        oldDy = -1;
      }
    }
    // Stepping by 3 modulo 8 visits every phase: 0,3,6,1,4,7,2,5. Starting from -1 gives phase 2,
    // with the previous offset taken as zero.
    directionIndex = ((directionIndex + 3) % 8);
    if ((directionIndex > 0) && (directionIndex < 4)) {
      newDx = 1;
    } else if (directionIndex > 4) {
      newDx = -1;
    }
    if ((directionIndex > 2) && (directionIndex < 6)) {
      newDy = 1;
    } else if ((directionIndex > 6) || (directionIndex < 2)) {
      newDy = -1;
    }
    int slot = findSlotIndex(22);
    for (int i = 0; i < AppLifecycle.slotSprites[slot].length; i++) {
      if (AppLifecycle.slotSprites[slot][i] != null) {
        // Sprites move by the difference between the new and old offsets, so their base positions
        // never need storing. For example, old x offset 1 and new -1 moves them by -2.
        AppLifecycle.slotSprites[slot][i].shiftBounds(newDx - oldDx, newDy - oldDy);
      }
    }
  }
  
  public final void initGridSprites()
  {
    // trackedOrigins rows 0 and 1 hold x and y origins, indexed in parallel with trackedSprites.
    trackedSprites = new Widget[seriesLength * 2];
    trackedOrigins = new short[2][seriesLength * 2];
    stepPhase = 0;
    stepTimer = addTimer(50, 70, true);
    releaseTimer(stepTimer);
  }
  
  public final void initSingleSprite()
  {
    trackedSprites = new Widget[1];
    trackedOrigins = new short[2][1];
    stepPhase = 0;
    stepTimer = addTimer(50, 70, true);
    releaseTimer(stepTimer);
  }
  
  public final void initQuadSprites()
  {
    trackedSprites = new Widget[4];
    trackedOrigins = new short[2][4];
    stepPhase = 0;
    stepTimer = addTimer(50, 70, true);
    releaseTimer(stepTimer);
  }
  
  public final void trackSprite(Widget sprite)
  {
    // Takes the first free slot and records the sprite's position at that moment as its origin. If
    // every slot is taken, the sprite is not tracked.
    for (int i = 0; i < trackedSprites.length; i++) {
      if (trackedSprites[i] == null)
      {
        trackedOrigins[0][i] = sprite.bounds.left;
        trackedOrigins[1][i] = sprite.bounds.top;
        trackedSprites[i] = sprite;
        return;
      }
    }
  }
  
  /**
   * A null argument puts every tracked sprite back at its origin and empties all slots. A widget
   * argument restores and releases only its first match.
   */
  public final void untrackSprite(Widget sprite)
  {
    for (int i = 0; i < trackedSprites.length; i++) {
      if (sprite == null)
      {
        if (trackedSprites[i] != null) {
          trackedSprites[i].moveBounds(trackedOrigins[0][i], trackedOrigins[1][i]);
        }
        trackedSprites[i] = null;
      }
      else if (trackedSprites[i] == sprite)
      {
        trackedSprites[i] = null;
        sprite.moveBounds(trackedOrigins[0][i], trackedOrigins[1][i]);
        return;
      }
    }
  }
  
  public final void stepSprites()
  {
    if (isFlagSet(70))
    {
      int dx = 0;int dy = 0;
      
      // Unlike moveSprites, this places sprites at stored origin plus offset, so repeated ticks
      // cannot drift.
      stepPhase = ((stepPhase + 3) % 8);
      if ((stepPhase > 0) && (stepPhase < 4)) {
        dx = 1;
      } else if (stepPhase > 4) {
        dx = -1;
      }
      if ((stepPhase > 2) && (stepPhase < 6)) {
        dy = 1;
      } else if ((stepPhase > 6) || (stepPhase < 2)) {
        dy = -1;
      }
      for (int k = 0; k < trackedSprites.length; k++) {
        if (trackedSprites[k] != null) {
          trackedSprites[k].moveBounds(trackedOrigins[0][k] + dx, trackedOrigins[1][k] + dy);
        }
      }
    }
  }
  
  public final void startState(byte state)
  {
    // A state that needs loading goes through state 28, with the target kept in loadTargetState.
    // updateLoader enters that target when loading ends.
    if ((Resources.needsLoading(state)) || (AppState.skipLoading))
    {
      loadTargetState = state;
      changeState((byte)28);
    }
    else
    {
      changeState(state);
    }
  }
  
  public final void setupLoader()
  {
    stopAllTimers();
    
    resetSlots();
    
    savedBoard.clearSprites();
    
    Resources.startLoading(loadTargetState);
    
    totalLoadSteps = Resources.getLoadSteps(loadTargetState);
    if (AppState.skipLoading) {
      // When loading is skipped, the bar length is fixed at 196 loadStep(2) calls.
      totalLoadSteps = 196;
    }
    addSlot(34, 0, -1);
    
    startX = AppLifecycle.getSprite(savedBoard.currentSpriteId()).bounds.left;
    progressPercent = 0;
    loadedSteps = 0;
    
    setSoftKeys(-2, -1, -2, -1);
    setFireFlag(-1);
  }
  
  public final void updateLoader()
  {
    if (AppState.skipLoading)
    {
      if (Resources.hasStepsLeft(2))
      {
        localResources.loadStep((byte)2);
        
        Widget slider = AppLifecycle.getSprite(savedBoard.currentSpriteId());
        loadedSteps += 1;
        // totalLoadSteps must be non-zero. For example, 49 of 196 ticks gives 25.
        progressPercent = (loadedSteps * 100 / totalLoadSteps);
        
        // Slides linearly from startX toward x = -8. For example, startX 120 at 25% gives
        // -128*25/100+120 = 88.
        slider.moveBounds((-8 - startX) * progressPercent / 100 + startX, slider.bounds.top);
      }
      else
      {
        changeState(loadTargetState);
      }
    }
    else if (Resources.loadNextImage())
    {
      Widget slider = AppLifecycle.getSprite(savedBoard.currentSpriteId());
      loadedSteps += 1;
      progressPercent = (loadedSteps * 100 / totalLoadSteps);
      
      slider.moveBounds((-8 - startX) * progressPercent / 100 + startX, slider.bounds.top);
    }
    else
    {
      switch (loadTargetState)
      {
      // Puzzles are built only after every load step has finished, just before the state is
      // entered.
      case 5: 
        startWipe(0);
        break;
      case 13: 
        startWipe(2);
        break;
      case 21: 
        startWipe(1);
        break;
      }
      changeState(loadTargetState);
    }
  }
  
  public final void setupIntro()
  {
    stopAllTimers();
    savedBoard.clearSprites();
    resetSlots();
    playMidi(0, true);
    
    addSlot(39, 150, -1);
    addSlot(38, 0, -1);
    
    ButtonSprite frame = new ButtonSprite(new Rect(4, 20, 124, 140), 100);
    frame.setColors(16762880, 16777215);
    frame.lowLevel = 40;
    frame.highLevel = 80;
    frame.midLevel = 60;
    savedBoard.addSprite(frame);
    
    addSlot(36, 150, -1);
    
    setSlotPaused(39, true);
    
    addSlot(40, 150, -1);
    
    AppLifecycle.levelFlag = 1;
    
    setSoftKeys(-2, -1, -2, -1);
    setFireFlag(-1);
  }
  
  public final void updateIntro()
  {
    if (AppState.exitRequested)
    {
      changeState((byte)3);
      return;
    }
    if (AppState.interrupted)
    {
      changeState((byte)3);
      setupInterruption();
      AppState.interrupted = false;
      return;
    }
    if (isFlagSet(63)) {
      setSlotPaused(36, false);
    }
    updateSlots();
    if (isFlagSet(44))
    {
      startWipe(3);
      changeState((byte)3);
    }
    if (isFlagSet(59))
    {
      startWipe(3);
      AppLifecycle.levelFlag = -1;
      changeState((byte)3);
    }
    AppLifecycle.dirty = true;
  }
  
  public final void setupSplash()
  {
    stopAllTimers();
    savedBoard.clearSprites();
    resetSlots();
    
    Widget splash = widgetFactory.createImage((short)0, (short)0, (short)228, (byte)0);
    savedBoard.addSprite(splash);
    
    releaseTimer(addTimer(3000, 59, false));
    
    setSoftKeys(-2, -1, -2, -1);
    setFireFlag(-1);
  }
  
  public final void updateSplash()
  {
    if (AppState.exitRequested) {
      changeState((byte)3);
      return;
    }
    if (AppState.interrupted)
    {
      changeState((byte)3);
      setupInterruption();
      AppState.interrupted = false;
      return;
    }
    if ((isFlagSet(59)) || (isFlagSet(18)) || (isFlagSet(16))) {
      startState((byte)29);
    }
  }
  
  public final void setupTutorial()
  {
    resetSlots();
    
    dialogTextId = 184;
    switch (introState)
    {
    case 5: 
      // Bits 1, 2 and 4 record which of stages 5, 13 and 21 has been reached.
      progressFlags |= 0x1;
      
      confirmState = 6;
      
      addSlot(17, 0, -1);
      addSlot(22, 0, -1);
      break;
    case 13: 
      progressFlags |= 0x2;
      
      confirmState = 14;
      
      addSlot(21, 0, -1);
      addSlot(35, 0, -1);
      break;
    case 21: 
      progressFlags |= 0x4;
      
      confirmState = 22;
      
      addSlot(30, 0, -1);
      addSlot(35, 0, -1);
    }
    saveScores();
    
    addSlot(42, 150, -1);
    if ((introState == 21) || (introState == 13)) {
      setSlotFrame(6, 42);
    }
    setSoftKeys(1, 66, 7, 67);
    setFireFlag(66);
  }
  
  public final void updateTutorial()
  {
    if (isFlagSet(66)) {
      if (suspended)
      {
        closePausePanel();
        changeState((byte)4);
      }
      else
      {
        setSlotPaused(42, false);
      }
    }
    if (isFlagSet(67)) {
      if (suspended) {
        closePausePanel();
      } else {
        openPausePanel();
      }
    }
    if (!suspended) {
      updateSlots();
    }
  }
  
  public static final void playMidi(int track, boolean paramBoolean)
  {
    // Muting or wipeRunning skips the request entirely. A track that is already playing keeps
    // playing.
    if ((AppLifecycle.muted) || (wipeRunning)) {
      return;
    }
    // Playback restarts only for a different track, when there is no player, or when the player is
    // not in state 400 (Player.STARTED). Asking again for the track already playing leaves it
    // running without a restart.
    if ((track >= 0) && ((track != currentMidiIndex) || (audioPlayer == null) || (audioPlayer.getState() != Player.STARTED)))
    {
      // Only one Player is ever held, so the previous one is released before a new one is created.
      stopMidi();
      try
      {
        // volumeLevel is used as an index into midiVolumes, so it must stay within that array's
        // range.
        midiSources[track].setVolume(midiVolumes[volumeLevel]);
        midiPlayers[track] = Manager.createPlayer(midiSources[track].getStream(), "audio/midi");
        audioPlayer = midiPlayers[track];
        currentMidiIndex = track;
        audioPlayer.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static final void stopMidi()
  {
    try
    {
      if (audioPlayer != null)
      {
        // Stop, deallocate, then close, as MMAPI expects. Nulling afterwards makes playMidi treat
        // the track as absent.
        audioPlayer.stop();
        audioPlayer.deallocate();
        audioPlayer.close();
        audioPlayer = null;
      }
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void setupInterruption()
  {
    stopMidi();
    
    pauseTimers();
    
    AppState.suspended = true;
    // These menus, a busy state or a pause skip the pause overlay. Menus 29 and 2, or a busy
    // state, request an exit instead.
    if ((previousState != 18) && (previousState != 1) && (previousState != 29) && (previousState != 2) && (previousState != 28) && (!AppState.busy) && (!suspended))
    {
      // Paired with popSoftKeys in updateInterruption once the overlay is dismissed.
      pushSoftKeys();
      
      AppLifecycle.inputEnabled = false;
      AppState.resumed = false;
      
      Resources.release();
      
      Widget panel = widgetFactory.createImage((short)0, (short)0, (short)145, (byte)0);
      Widget underlay = widgetFactory.createImage((short)0, (short)0, (short)147, (byte)0);
      
      panel.bounds.alignTo(screenRect, false);
      
      Rect textBounds = new Rect(panel.bounds);
      textBounds.inflate(-30, -3);
      
      Widget pausedText = widgetFactory.createText(textBounds.left, textBounds.top, textBounds.width(), textBounds.height(), (byte)0, 193, 3);
      

      pausedText.overflow = true;
      

      pausedText.scrollable = true;
      
      savedBoard.addSprite(underlay);
      savedBoard.addSprite(panel);
      savedBoard.addSprite(pausedText);
      
      AppState.building = true;
      if (pausedText.scrollable) {
        // Focus goes to the text widget, the last of the three sprites added above.
        savedBoard.setSelected(AppLifecycle.spriteCount - 1);
      }
      setSoftKeys(192, 66, -1, -1);
      setFireFlag(66);
      
      AppState.building = false;
      parkLevelFlag();
      
      AppState.timerFired = false;
    }
    else
    {
      if ((previousState != 29) && (previousState != 2) && (!AppState.busy)) {
        AppState.exitRequested = false;
      } else {
        AppState.exitRequested = true;
      }
      AppState.resumed = true;
      AppState.suspended = false;
    }
  }
  
  public final void updateInterruption()
  {
    if (isFlagSet(65)) {
      AppState.timerFired = true;
    }
    if (AppState.resumed)
    {
      resumeTimers();
      getSlotY(previousState);
    }
    else
    {
      for (int i = 0; i < activeSlots; i++) {
        for (int j = 0; j < AppLifecycle.slotSprites[i].length; j++) {
          if (AppLifecycle.slotSprites[i][j] != null) {
            AppLifecycle.slotSprites[i][j].redrawNeeded = true;
          }
        }
      }
      for (int i = 0; i < AppLifecycle.spriteCount; i++) {
        AppLifecycle.sprites[i].redrawNeeded = true;
      }
      
      AppLifecycle.fullRepaint = true;
      AppLifecycle.fullRepaint = true;
      if (currentState != 1) {
        AppState.repaintPending = true;
      }
      savedBoard.repaint();
      
      savedBoard.serviceRepaints();
      

      AppLifecycle.dirty = true;
      if (previousState == 16)
      {
        AppLifecycle.sprites[(AppLifecycle.spriteCount - 1)].redrawNeeded = true;
        AppLifecycle.sprites[(AppLifecycle.spriteCount - 2)].redrawNeeded = true;
        AppLifecycle.sprites[(AppLifecycle.spriteCount - 3)].redrawNeeded = true;
        
        AppLifecycle.dirty = true;
      }
      if (isFlagSet(66))
      {
        if (AppLifecycle.spriteCount >= 3)
        {
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 1)].redrawOverlaps((byte) 56);
          
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 2)].redrawOverlaps((byte) 56);
          AppLifecycle.sprites[(AppLifecycle.spriteCount - 3)].redrawOverlaps((byte) 56);
          // Drops the three overlay sprites added in setupInterruption, which are the last three in the
          // list.
          AppLifecycle.spriteCount -= 3;
        }
        AppState.building = true;
        popSoftKeys();
        AppState.building = false;
        
        AppLifecycle.dirty = true;
        AppLifecycle.fullRepaint = true;
        AppLifecycle.scrolling = false;
        AppLifecycle.inputEnabled = true;
        AppState.restored = true;
        AppState.suspended = false;
        

        resumeTimers();
        getSlotY(previousState);
        // A flag-65 event seen during the pause is re-armed here so it is not lost.
        if (AppState.timerFired) {
          releaseTimer(addTimer(1000, 65, false));
        }
        restoreLevelFlag();
        if ((previousState == 20) || (previousState == 9)) {
          savedBoard.setSelected(0);
        }
      }
    }
  }
  
  public final void parkLevelFlag()
  {
    // levelFlag is parked at -1 while the overlay shows. restoreLevelFlag puts it back.
    AppLifecycle.savedLevelFlag = AppLifecycle.levelFlag;
    AppLifecycle.levelFlag = -1;
  }
  
  public final void restoreLevelFlag()
  {
    AppLifecycle.levelFlag = AppLifecycle.savedLevelFlag;
  }

    public final void setSoftKeys(int leftLabel, int leftFlag, int rightLabel, int rightFlag) {
        AppLifecycle.leftLabel = leftLabel;
        AppLifecycle.rightLabel = rightLabel;
        AppLifecycle.leftKeyFlag = leftFlag;
        AppLifecycle.rightKeyFlag = rightFlag;
        AppLifecycle.barChanged = true;
        AppLifecycle.barChanged = true;
        AppState.busy = false;
        // Both labels -1 means no soft-key bar, and then no bar image is chosen below.
        if (leftLabel == -1 && rightLabel == -1) {
            AppLifecycle.barHidden = true;
        } else {
            AppLifecycle.barHidden = false;
        }

        byte state = this.currentState;
        // While an overlay is shown, the bar image follows the state underneath it.
        if (AppState.overlayActive) {
            state = previousState;
        }

        if (!AppLifecycle.barHidden) {

            switch (state) {
                case 3:
                case 4:
                case 19:
                case 20:
                case 25:
                case 26:
                case 27:
                    AppLifecycle.barImage = 84;
                    return;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    AppLifecycle.barImage = 83;
                    return;
                case 21:
                case 22:
                case 23:
                case 24:
                case 31:
                    AppLifecycle.barImage = 82;
                    return;
                case 30:
                    // In state 30 the mode comes from confirmState. Any other sub-state leaves
                    // barImage as it was.
                    switch (confirmState) {
                        case 6:
                            AppLifecycle.barImage = 81;
                            break;
                        case 14:
                            AppLifecycle.barImage = 83;
                            break;
                        case 22:
                            AppLifecycle.barImage = 82;
                            break;
                    }

                    return;
                default:
                    if (Resources.images[81] != null) {
                        AppLifecycle.barImage = 81;
                        return;
                    }

                    if (Resources.images[83] != null) {
                        AppLifecycle.barImage = 83;
                        return;
                    }

                    if (Resources.images[82] != null) {
                        AppLifecycle.barImage = 82;
                    }
            }

        }
    }

    public final void setFireFlag(int flag) {
        AppLifecycle.fireFlag = flag;
        AppLifecycle.barChanged = true;
        AppLifecycle.barChanged = true;
        AppState.busy = false;

        byte state = this.currentState;
        if (AppState.overlayActive) {
            state = previousState;
        }

        switch (state) {
            case 3:
            case 4:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
                AppLifecycle.barImage = 84;
                return;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                AppLifecycle.barImage = 83;
                return;
            case 21:
            case 22:
            case 23:
            case 24:
                AppLifecycle.barImage = 82;
                return;
            case 30:
                if (Resources.images[81] != null) {
                    AppLifecycle.barImage = 81;
                    return;
                }

                if (Resources.images[83] != null) {
                    AppLifecycle.barImage = 83;
                    return;
                }

                AppLifecycle.barImage = 82;
                return;
            default:
                if (Resources.images[81] != null) {
                    AppLifecycle.barImage = 81;
                    return;
                }

                if (Resources.images[83] != null) {
                    AppLifecycle.barImage = 83;
                    return;
                }

                if (Resources.images[82] != null) {
                    AppLifecycle.barImage = 82;
                }
        }
    }

    public static final void pushSoftKeys() {
        // The save stack is allocated on the first push. stackTop starts at -1 so that push lands
        // in slot 0.
        if (AppLifecycle.savedLeftLabels == null) {
            AppLifecycle.savedLeftLabels = new int[3];
            AppLifecycle.savedRightLabels = new int[3];
            AppLifecycle.savedLeftKeyFlags = new int[3];
            AppLifecycle.savedRightKeyFlags = new int[3];
            AppLifecycle.savedFireFlags = new int[3];
            AppLifecycle.stackTop = -1;
        }

        // The stack holds at most three entries; the top one is overwritten when full
        if (AppLifecycle.stackTop < 2) {
            AppLifecycle.stackTop++;
        }

        AppLifecycle.savedLeftLabels[AppLifecycle.stackTop] = AppLifecycle.leftLabel;
        AppLifecycle.savedRightLabels[AppLifecycle.stackTop] = AppLifecycle.rightLabel;
        AppLifecycle.savedLeftKeyFlags[AppLifecycle.stackTop] = AppLifecycle.leftKeyFlag;
        AppLifecycle.savedRightKeyFlags[AppLifecycle.stackTop] = AppLifecycle.rightKeyFlag;
        AppLifecycle.savedFireFlags[AppLifecycle.stackTop] = AppLifecycle.fireFlag;
    }

    public final void popSoftKeys() {
        // Arguments follow setSoftKeys's order: left label, left flag, right label, right flag. The
        // fire flag is read at the current top before stackTop is decremented, so each call must
        // match an earlier pushSoftKeys.
        setSoftKeys(AppLifecycle.savedLeftLabels[AppLifecycle.stackTop],
                  AppLifecycle.savedLeftKeyFlags[AppLifecycle.stackTop],
                  AppLifecycle.savedRightLabels[AppLifecycle.stackTop],
                  AppLifecycle.savedRightKeyFlags[AppLifecycle.stackTop]);
        setFireFlag(AppLifecycle.savedFireFlags[AppLifecycle.stackTop--]);
    }

    public final void handleKeys() {
        if (!suspended) {
            if (isFlagSet(15)) {
                setSlotReversed(1, true);
                setSlotPaused(1, false);
            }

            if (isFlagSet(14)) {
                setSlotReversed(1, false);
                setSlotPaused(1, false);
            }

            if (currentState == 4 && isFlagSet(67)) {
                changeState((byte) 3);
            }
        } else {
            handleDialogAnswer();
            clearFlag(76);
        }
    }

    public final void handleDialogAnswer() {
        if (findSlotIndex(3) == -10 || isSlotPaused((byte) 3)) {
            // confirmFlag or 76 confirms and cancelFlag cancels. Both flags are set by openDialog.
            if (isFlagSet(confirmFlag) || isFlagSet(76)) {
                suspended = false;
                // In state 3 the saved soft keys are not restored on confirm.
                if (currentState != 3) {
                    popSoftKeys();
                }

                setSlotPaused(3, false);
                switch (currentState) {
                    case 3:
                        backupScores();
                        saveScores();
                        AppLifecycle.quitRequested = true;
                        break;
                    case 25:
                        if (confirmFlag == 73) {
                            resetScores();
                            updateScoresAndRewards();
                            saveScores();
                            openDialog(45, -1, -1, 8, 66);
                        } else if (confirmFlag == 75) {
                            // savedLanguageIndex is updated only when the pick differs from languageBeforeEdit. The
                            // return below skips clearFlag(confirmFlag), and startState(25)
                            // rebuilds the screen.
                            AppState.showPrompt = true;
                            localResources.loadLanguage(languageIndex);
                            if (languageIndex != languageBeforeEdit) {
                                savedLanguageIndex = languageIndex;
                            }

                            saveScores();
                            startState((byte) 25);
                            return;
                        }
                }

                clearFlag(confirmFlag);
            } else if (isFlagSet(cancelFlag)) {
                suspended = false;
                setSlotPaused(3, false);
                switch (currentState) {
                    case 3:
                        closePausePanel();
                        break;
                    case 25:
                        popSoftKeys();
                        // Cancelling restores the label index kept in languageBeforeEdit, dropping the
                        // unconfirmed pick.
                        languageIndex = languageBeforeEdit;
                        AppLifecycle.sprites[3].redrawOverlaps((byte) 56);
                        break;
                    default:
                        popSoftKeys();
                }

                clearFlag(cancelFlag);
            }

        }
    }

    public final void openDialog(int textId, int leftLabel, int confirm, int rightLabel, int cancel) {
        suspended = true;
        // The old soft keys are saved before any of them changes, so the popSoftKeys in
        // handleDialogAnswer restores the screen's own soft keys.
        pushSoftKeys();
        this.confirmFlag = confirm;
        cancelFlag = cancel;
        dialogTextId = textId;
        // confirm is the flag of the left soft key.
        setSoftKeys(leftLabel, confirm, rightLabel, cancel);
        if (leftLabel != -1) {
            setFireFlag(76);
        } else {
            setFireFlag(-1);
        }

        setSlotPaused(3, false);
    }

    public final void setupBootLoader() {
        savedBoard.clearSprites();
        localResources.loadStep((byte) 3);
        updateScoresAndRewards();
        // The loading budget in ticks is 5 × (font steps + count) + 146. With a sum of 10 it is
        // 196.
        this.totalLoadSteps = 5 * ((Resources.getFontLoadSteps(-1) + Resources.getFrameCount(1))) + 196 - 50;
        addSlot(0, 0, -1);
        Widget.clipBounds = new Rect(40, 110, 95, 114);

        for (int i = 0; i < AppLifecycle.slotCounts[0]; ++i) {
            if (AppLifecycle.slotSprites[0][i].imageIndex == 185) {
                savedBoard.setCurrentSprite(0, i);
                AppLifecycle.slotSprites[0][i].clipped = true;
                startX = AppLifecycle.slotSprites[0][i].bounds.left;
            }
        }

        AppState.loading = false;
    }

    public final void updateBootLoader() {
        if (AppState.interrupted) {
            AppState.loading = false;
            changeState((byte) 3);
        } else if (Resources.loadNextFont()) {
            Widget progress = AppLifecycle.getSprite(0);
            // Each font load adds 5 ticks and each resource step below adds 1, so progressPercent
            // reaches 100 when loadedSteps meets totalLoadSteps.
            this.loadedSteps += 5;
            this.progressPercent = this.loadedSteps * 100 / this.totalLoadSteps;
            // The bar's x moves linearly from startX toward 35 as the percent grows. With startX 5
            // at 50 percent it sits at 5 + 30 × 50 / 100 = 20.
            progress.moveBounds((35 - startX) * this.progressPercent / 100 + startX, progress.bounds.top);
        } else if (Resources.hasStepsLeft(2)) {
            Resources.statusBar.update();
            Widget progress = AppLifecycle.getSprite(0);
            localResources.loadStep((byte) 2);
            ++this.loadedSteps;
            this.progressPercent = this.loadedSteps * 100 / this.totalLoadSteps;
            progress.moveBounds((35 - startX) * this.progressPercent / 100 + startX, progress.bounds.top);
        } else {
            this.soundPack = new ResourcePack("/snd.res", true);

            // 18 clips are read from the pack, so midiSources must already hold at least 18 slots.
            for (int i = 0; i < 18; ++i) {
                byte[] data = this.soundPack.read(i);
                midiSources[i] = new SoundClip(data);
                midiSources[i].volume = 127;
            }

            // Five volume levels, index 0 to 4, the same range volumeLevel keeps in
            // updateSelection.
            midiVolumes = new int[]{0, 25, 50, 80, 127};
            Resources.loadAll();
            AppState.loading = false;
            changeState((byte) 2);
        }
    }

    public final void buildLayout() {
        localResources.beginLoading();

        AppState.busy = true;
        while (localResources.loadStep((byte) 1) != 10) ;

        Resources.assignImageSet(185, 0);
        Resources.assignImageSet(226, 0);
        Resources.assignImageSet(227, 0);
        Resources.assignImageSet(224, 0);
        Resources.assignImageSet(225, 0);

        Resources.assignImageSet(80, 0);
        Resources.assignImageSet(79, 0);
        Resources.assignImageSet(84, 0);

        savedBoard.clearSprites();
        resetSlots();
        createBackground();
        openStore();
        updateScoresAndRewards();
        volumeLevel = savedVolume;
        languageIndex = savedLanguageIndex;

        // updateSelection addresses sprites by position: 0 is the language row, 1 the volume bar,
        // and 2 and 3 the row markers. Keep this add order.
        Widget selector = widgetFactory.createSelector(this.selectorTop);
        selector.showNav = true;
        savedBoard.addSprite(selector);
        savedBoard.clearLayer(0);

        Widget volumeBar = widgetFactory.createBar(0, 0, 21, 8, (byte) 0, Widget.STYLE_STARS);
        volumeBar.bounds.alignTo(screenRect, true);
        // volumeLevel runs 0 to 4, so the bar shows 0, 25, 50, 75 or 100 percent.
        volumeBar.setPercent(volumeLevel * 100 / 4);
        volumeBar.bounds.shift(0, this.selectorTop + 23);
        savedBoard.addSprite(volumeBar);

        Widget firstIcon = widgetFactory.createImage((short) 0, (short) 0, (short) 226, (byte) 0);
        savedBoard.addSprite(firstIcon);

        Widget secondIcon = widgetFactory.createImage((short) 0, (short) 0, (short) 227, (byte) 0);
        savedBoard.addSprite(secondIcon);

        Widget topIcon = widgetFactory.createImage((short) 0, (short) 0, (short) 224, (byte) 0);
        topIcon.bounds.alignTo(screenRect, true);
        topIcon.bounds.shift(0, this.selectorTop - topIcon.bounds.height() - 2 - 2);
        savedBoard.addSprite(topIcon);

        Widget bottomIcon = widgetFactory.createImage((short) 0, (short) 0, (short) 225, (byte) 0);
        bottomIcon.bounds.alignTo(screenRect, true);
        bottomIcon.shiftBounds(0, this.selectorTop + 36 + 2 - 1);
        savedBoard.addSprite(bottomIcon);

        AppLifecycle.barChanged = true;
        setSoftKeys(6, 18, -1, -1);
        setFireFlag(18);
    }

    public final void createBackground() {

        backdrop = Image.createImage(128, 160);
        Graphics graphics;
        (graphics = backdrop.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(285567);
        graphics.drawRect(2, 2, 124, 156);
        graphics.fillRect(6, 6, 117, 149);
        graphics.setColor(16762880);
        graphics.drawRect(4, 4, 120, 152);

        int R = 25;
        int G = 55;
        int B = 65;

        // Vertical gradient bands at the top and bottom edges
        for (int i = 0; i < 30; ++i) {
            // Integer division truncates toward zero, so the last row, i = 29, gets R 5, G 89, B
            // 124. Every channel stays within 0..255, so the packed fields never spill into each
            // other.
            int red = R + (-21 * i) / 30;
            int green = G + (36 * i) / 30;
            int blue = B + (62 * i) / 30;
            int rgb = red << 16 | green << 8 | blue;
            graphics.setColor(rgb);
            graphics.drawLine(6, 6 + i, 122, 6 + i);
            // The same colour goes on row 6 + i from the top and row 154 − i from the bottom,
            // mirroring the bands.
            graphics.drawLine(6, 154 - i, 122, 154 - i);
        }

    }

    public final void updateSelection() {
        AppState.busy = false;
        if (isFlagSet(18)) {
            if (this.languageRowSelected) {
                // On the language row, the confirm key is handed to consumeFlag with 13 instead of
                // closing the screen.
                consumeFlag(18, 13);
            } else {
                localResources.loadLanguage(languageIndex);
                // The 128×160 backdrop is released before leaving, and savedVolume takes the chosen
                // volume level before saveScores runs.
                backdrop = null;
                System.gc();
                savedVolume = (byte) volumeLevel;
                saveScores();
                changeState((byte) 1);
                AppLifecycle.barChanged = true;
            }
        }

        if (this.languageRowSelected) {
            if (isFlagSet(15)) {
                ++languageIndex;
                // The language index wraps at both ends of langCodes.
                if (languageIndex >= langCodes.length) {
                    languageIndex = 0;
                }

                AppLifecycle.barChanged = true;
                AppLifecycle.sprites[0].redrawOverlaps((byte) 56);
            }

            if (isFlagSet(14)) {
                --languageIndex;
                if (languageIndex < 0) {
                    languageIndex = langCodes.length - 1;
                }

                AppLifecycle.barChanged = true;
                AppLifecycle.sprites[0].redrawOverlaps((byte) 56);
            }

            savedLanguageIndex = languageIndex;
        } else {
            // Volume moves in 25 percent steps and stays within 0..4, matching the bar's
            // volumeLevel × 100 / 4 scale.
            if (isFlagSet(15) && volumeLevel < 4) {
                AppLifecycle.sprites[1].setPercent(AppLifecycle.sprites[1].percent + 25);
                ++volumeLevel;
            }

            if (isFlagSet(14) && volumeLevel > 0) {
                AppLifecycle.sprites[1].setPercent(AppLifecycle.sprites[1].percent - 25);
                --volumeLevel;
            }
        }

        if (isFlagSet(13) || isFlagSet(12)) {
            this.languageRowSelected = !this.languageRowSelected;
        }

        // The markers sit left of x 20 and at x 111, vertically centred on the active row. A row
        // at y 40 and 16 high with an 8-pixel marker puts the marker at y 44.
        AppLifecycle.sprites[2].moveBounds(20 - AppLifecycle.sprites[2].bounds.width() - 2,
                                           AppLifecycle.sprites[this.languageRowSelected ? 0 : 1].bounds.top + (AppLifecycle.sprites[this.languageRowSelected ? 0 : 1].bounds.height() - AppLifecycle.sprites[2].bounds.height()) / 2);
        AppLifecycle.sprites[3].moveBounds(111, AppLifecycle.sprites[this.languageRowSelected ? 0 : 1].bounds.top + (AppLifecycle.sprites[this.languageRowSelected ? 0 : 1].bounds.height() - AppLifecycle.sprites[3].bounds.height()) / 2);
        AppLifecycle.sprites[0].redrawNeeded = true;
        AppLifecycle.sprites[1].redrawNeeded = true;
        AppLifecycle.sprites[2].redrawNeeded = true;
        AppLifecycle.sprites[3].redrawNeeded = true;
        AppLifecycle.sprites[4].redrawNeeded = true;
        AppLifecycle.sprites[5].redrawNeeded = true;
        AppLifecycle.barChanged = true;
    }

    public final void setupMainMenu() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();
        Resources.reset();
        stopAllTimers();
        Resources.loadStateImages(3);
        this.activeIds = this.mainMenuTextIds;
        this.menuChoiceIndex = 0;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        setSoftKeys(6, 76, -1, -1);
        setFireFlag(76);
    }

    public final void processMenuInput() {
        if (AppState.interrupted) {
            // The interrupt flag is cleared and the soft keys saved before state 32, so the soft
            // keys can be restored on return.
            AppState.interrupted = false;
            pushSoftKeys();
            changeState((byte) 32);
        } else {
            if (!suspended) {
                playMidi(14, true);
            }

            handleKeys();
            if (isFlagSet(62)) {
                setSlotPaused(18, false);
            }

            updateSlots();
            if (isFlagSet(76)) {
                // choices records the focused entry under this screen's slot: 0 for the main menu,
                // 2 for game select. The cases 0 to 5 match the six mainMenuTextIds.
                this.choices[this.menuChoiceIndex] = this.menuFocus;
                switch (this.menuFocus) {
                    case 0:
                        stopAllTimers();
                        changeState((byte) 4);
                        break;
                    case 1:
                        openPausePanel();
                        break;
                    case 2:
                        stopAllTimers();
                        // The popup is given the current state to return to, with -1 for both side
                        // entries.
                        openTextPage(112, (byte) -1, (byte) -1, (byte) 3, currentState);
                        break;
                    case 3:
                        stopAllTimers();
                        openTextPage(113, (byte) -1, (byte) -1, (byte) 3, currentState);
                        break;
                    case 4:
                        stopAllTimers();
                        changeState((byte) 25);
                        break;
                    case 5:
                        stopAllTimers();
                        changeState((byte) 19);
                }

            }
        }
    }

    public final void setupGameSelect() {
        playMidi(14, true);
        savedBoard.clearSprites();
        resetSlots();

        stopAllTimers();
        // Coming back from a game, the menu images were released by its loader.
        Resources.loadStateImages(3);
        this.activeIds = this.gameSelectTextIds;
        this.menuChoiceIndex = 2;
        addSlot(1, 75, -1);
        addSlot(18, 100, -1);
        addSlot(3, 1, -1);
        setSlotPaused(3, true);
        setSoftKeys(6, 76, 3, 67);
        setFireFlag(76);

        // The hint is shown once, since hintPending is cleared before the message opens.
        if (!finalStage && hintPending) {
            hintPending = false;
            String unmetTargets = "";
            // Texts 18, 19 and 20 are added for each target not met: score, second points (skipped
            // on difficulty 0), and 50000 total points on difficulty 2. difficulty indexes
            // scoreThresholds directly but sequenceThresholds one below.
            if (score < scoreThresholds[difficulty]) {
                unmetTargets = Resources.getText(18) + ", ";
            }

            if (difficulty > 0 && sequenceScore < sequenceThresholds[difficulty - 1]) {
                unmetTargets = unmetTargets + Resources.getText(19) + ", ";
            }

            if (difficulty == 2 && pairsScore < 50000) {
                unmetTargets = unmetTargets + Resources.getText(20) + ", ";
            }

            // Drop the trailing separator and join the last two entries with a word
            unmetTargets = unmetTargets.substring(0, unmetTargets.lastIndexOf(44));
            // When a comma remains, the last one is replaced by a space and text 194, and the rest
            // keeps its leading space. "A, B" becomes "A " + word + " B", and "A, B, C" becomes
            // "A, B " + word + " C".
            if (unmetTargets.lastIndexOf(44) != -1) {
                unmetTargets = unmetTargets.substring(0, unmetTargets.lastIndexOf(44)) + " " + Resources.getText(194) + unmetTargets.substring(unmetTargets.lastIndexOf(44) + 1);
            }

            placeholderToken = "%";
            placeholderValue = unmetTargets;
            openDialog(195, -1, -1, 8, 66);
        }
    }

    public final void startWipe(int type) {
        wipeRunning = true;
        grid = new int[21][];

        for (int i = 0; i < 21; i++) {
            grid[i] = new int[18];
        }

        switch (type) {
            case 0:
                grid[10][9] = 1;
                break;
            case 1:
                // Masking with 0xffff keeps the random value non-negative, so the remainders stay
                // within 0..20 and 0..17.
                grid[(Platform.nextRandom() & 0xffff) % 21][(Platform.nextRandom() & 0xffff) % 18] = 1;
                break;
            case 2:
                grid[0][9] = 1;
                break;
            case 3:
                // For any cell, the step distances to these two corners sum to 37, so the largest
                // value written is 19.
                grid[20][0] = 1;
                grid[0][17] = 1;
        }

        // Spread step distances outward from the seed cells until nothing changes
        int i2 = 1;
        boolean change;

        do {
            change = false;
            for (int x = 0; x < 21; ++x) {
                for (int y = 0; y < 18; ++y) {
                    // A cell written in this pass holds i2 + 1, not i2, so it cannot spread again
                    // until the next pass. On this open grid, every cell ends as its step distance
                    // to the nearest seed plus one.
                    if (x > 0 && grid[x][y] == 0 && grid[x - 1][y] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (y > 0 && grid[x][y] == 0 && grid[x][y - 1] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (x < 20 && grid[x][y] == 0 && grid[x + 1][y] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    } else if (y < 17 && grid[x][y] == 0 && grid[x][y + 1] == i2) {
                        grid[x][y] = i2 + 1;
                        change = true;
                    }
                }
            }

            ++i2;
        } while (change);

        // The flood loop leaves i2 one above the largest value written, so wipeEndFrame is that
        // maximum plus 21. With the type 0 centre seed, the far corner (0,0) gets 20, giving 41.
        // With no seed, as for an unlisted type, every cell stays 0 and wipeEndFrame is 22.
        wipeEndFrame = i2 + 20;
    }

    public final void updateGameSelect() {
        handleKeys();
        if (!suspended) {
            playMidi(14, true);
        }

        if (isFlagSet(62)) {
            setSlotPaused(18, false);
        }

        updateSlots();
        if (isFlagSet(76)) {
            this.choices[this.menuChoiceIndex] = this.menuFocus;
            stopMidi();
            switch (this.menuFocus) {
                case 0:
                    // In the final stage, these options leave directly without any threshold
                    // check.
                    if (finalStage) {
                        stopAllTimers();
                        lettersDialogId = 73;
                        startState((byte) 12);
                    } else {
                        done:
                        {
                            // Difficulty 0 skips both checks and goes straight to the bit 0 test
                            // at the end.
                            if (difficulty == 1) {
                                if (score >= scoreThresholds[1]) {
                                    placeholderToken = "#";
                                    placeholderValue = Resources.getText(19);
                                    openDialog(50, -1, -1, 3, 67);
                                    break done;
                                }

                                stopAllTimers();
                                // Bit 0 of progressFlags chooses state 6 over state 5 once the score
                                // checks pass.
                                if ((progressFlags & 1) == 0) {
                                    startState((byte) 5);
                                    break done;
                                }

                                startState((byte) 6);
                                break done;
                            }

                            if (difficulty == 2) {
                                if (score >= scoreThresholds[2]) {
                                    placeholderToken = "#";
                                    if (sequenceScore < sequenceThresholds[1] && pairsScore < 50000) {
                                        placeholderValue = Resources.getText(19) + ", " + Resources.getText(20);
                                    } else if (sequenceScore < sequenceThresholds[1]) {
                                        placeholderValue = Resources.getText(19);
                                    } else {
                                        placeholderValue = Resources.getText(20);
                                    }

                                    openDialog(51, -1, -1, 3, 67);
                                    break done;
                                }

                                stopAllTimers();
                                if ((progressFlags & 1) == 0) {
                                    startState((byte) 5);
                                    break done;
                                }

                                startState((byte) 6);
                                break done;
                            }

                            stopAllTimers();
                            if ((progressFlags & 1) == 0) {
                                startState((byte) 5);
                                break done;
                            }

                            startState((byte) 6);
                        }
                    }

                    return;
                case 1:
                    if (finalStage) {
                        stopAllTimers();
                        stopAllTimers();
                        startState((byte) 21);
                    } else {
                        done:
                        {
                            if (difficulty < 2) {
                                if (difficulty == 0) {
                                    openDialog(52, -1, -1, 3, 67);
                                    break done;
                                }

                                placeholderToken = "%";
                                // Shows the points still missing on difficulty 1: both targets
                                // summed minus both scores. With targets 300 and 100 and scores
                                // 250 and 40, it shows 110.
                                placeholderValue = "" + (scoreThresholds[1] + sequenceThresholds[0] - score - sequenceScore);
                                openDialog(49, -1, -1, 3, 67);
                                break done;
                            }

                            if (pairsScore < 50000) {
                                stopAllTimers();
                                startState((byte) 21);
                                break done;
                            }

                            placeholderToken = "#";
                            if (sequenceScore < sequenceThresholds[1] && score < scoreThresholds[2]) {
                                placeholderValue = Resources.getText(19) + ", " + Resources.getText(18);
                            } else if (sequenceScore < sequenceThresholds[1]) {
                                placeholderValue = Resources.getText(19);
                            } else {
                                placeholderValue = Resources.getText(18);
                            }

                            openDialog(51, -1, -1, 3, 67);
                        }
                    }

                    return;
                case 2:
                    if (finalStage) {
                        sequenceDialogId = 104;
                        startState((byte) 17);
                        stopAllTimers();
                    } else {
                        done:
                        {
                            if (difficulty == 0) {
                                placeholderToken = "%";
                                // Shows how far score is below the first threshold.
                                placeholderValue = "" + (scoreThresholds[0] - score);
                                openDialog(48, -1, -1, 3, 67);
                                break done;
                            }

                            if (difficulty == 1) {
                                if (sequenceScore < sequenceThresholds[0]) {
                                    startState((byte) 13);
                                    stopAllTimers();
                                    break done;
                                }

                                placeholderToken = "#";
                                placeholderValue = Resources.getText(18);
                                openDialog(50, -1, -1, 3, 67);
                                break done;
                            }

                            if (sequenceScore < sequenceThresholds[1]) {
                                startState((byte) 13);
                                stopAllTimers();
                                break done;
                            }

                            placeholderToken = "#";
                            if (score < scoreThresholds[2] && pairsScore < 50000) {
                                placeholderValue = Resources.getText(18) + ", " + Resources.getText(20);
                            } else if (score < scoreThresholds[2]) {
                                placeholderValue = Resources.getText(18);
                            } else {
                                placeholderValue = Resources.getText(20);
                            }

                            openDialog(51, -1, -1, 3, 67);
                        }
                    }
            }

        }
    }

    public final void openTextPage(int textId, byte leftLabel, byte leftKeyState, byte rightLabel, byte rightKeyState) {
        this.pageLeftLabel = leftLabel;
        this.pageRightLabel = rightLabel;
        this.pageLeftState = leftKeyState;
        this.pageRightState = rightKeyState;
        this.pageTextId = textId;
        changeState((byte) 20);
    }
}
