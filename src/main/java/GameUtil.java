import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends BaseScreen {

	/**
	 * -1 means nothing is pending. Any other value is added once to the previous frame time in
	 * updateTimers.
	 */
	public static long lastKeyState = -1;
	private static final int MAX_TIMERS = 15;

	// Each timer slot holds: elapsed time, due time, event id, duration, repeat interval
	private static int[][] slots = new int[MAX_TIMERS][5];
	/**
	 * True means the slot is held, and updateTimers skips it even while it is running.
	 */
	private static boolean[] slotOpen = new boolean[MAX_TIMERS];
	/**
	 * Marks slots held by pauseTimers, so resumeTimers releases only those and leaves other holds
	 * in place.
	 */
	private static boolean[] cellDirty = new boolean[MAX_TIMERS];
	public static int pauseDepth = 0;

	/**
	 * Number of slots ever handed out by addTimer. The timer loops scan only below it, and it
	 * never decreases here.
	 */
	private static int frameCount;
	private static long lastFrameTime;
	private static long currentTimeMillis;
	private static int elapsedMillis;
	private static int lastLevel;

	public static final int[] cellKinds = new int[] { 3, 0, 0, 2, 2, 0, 0, 0, 0 };
	/**
	 * Equals the number of entries in cellKinds (9) and sizes the per-kind arrays below.
	 */
	public static final byte TYPE_MASK = (byte) cellKinds.length;
	public static final int[] baseBonuses = new int[] { 210, 330, 360 };
	public static final int[] levelScores = new int[] { 180, 300, 330 };
	public static final int[] extraScores = new int[] { 180, 300, 330 };
	public static final int[] levelTimes = new int[] { 30000, 40000, 50000 };
	/**
	 * Running totals of levelTimes: 30000, 70000, 120000.
	 */
	public static final int[] scoreThresholds = new int[] { levelTimes[0], levelTimes[0] + levelTimes[1],levelTimes[0] + levelTimes[1] 
			+ levelTimes[2] };

	public static final int[] cellCoords = new int[] { 5, 7, 10 };

	public static final int[] bonusScores = { 310, 340, 370 };
	public static final int[] mistakeBonus = { 1060, 1240, 1360 };
	public static final int[] bonusBases = { 40000, 50000 };
	/**
	 * Running totals of bonusBases: 40000, 90000.
	 */
	public static final int[] bonusExtras = new int[] { bonusBases[0], bonusBases[0] + bonusBases[1] };
	public static final int[] bonusValues = { 100, 125, 150 };
	public static final int[] bonusSteps = { 450, 490, 530, 570, 610, 650, 690, 730, 770, 790 };
	public static final int[] bonusSpans = { 3000, 10000, 20000, 30000 };

	public static boolean resetPending;
	public static int score;
	public static int pointsSecond;
	public static int totalPoints;
	public static boolean finalStage;
	public static int achievementBits;
	public static String statusText;
	public static String seriesCharset;
	public static boolean hintShown = true;
	public static byte difficulty;
	public static byte mode;
	public static int labelLength;
	public static int attemptsLeft;
	public static boolean ghandiel = false;
	public static int[] letterOrder;
	public static int[] levelOffsets;
	public static int[] altFrames;
	public static int[] altStates;
	public static int[] answerValues;
	public static int[] cardFlags;
	public static boolean[] confirmed;
	public static int lastKey;
	public static boolean[] cellFlags;
	public static int bonusLives;
	public static int moveNumber;
	public static int levelDivisor;
	public static byte seed;
	public static byte levelIndex;
	public static int animFrame;
	public static boolean paused;
	public static boolean bonusFlag = false;
	public static int[][] cardValues;
	public static int[][] cardStates;
	public static short cursorPosition;
	public static int boardType;
	public static byte byteBonus;
	public static int cursorPos;
	public static int secondPick;
	public static int endSlot;
	public static int bonusCounter;
	public static int halfGridSize;
	public static int tempo;

	public static int extraUnits;
	public static int counter;
	public static boolean coinFlip;
	public static int alarmLevel;
	public static int aiLevel;
	public static boolean busy = false;
	public static int initialCount = 1;

	public static final int[] kindOffsets = new int[TYPE_MASK];
	public static final int[] kindCounts = new int[TYPE_MASK];
	public static final int[] kindSizes = new int[TYPE_MASK];
	public static final int[] kindFrames = new int[TYPE_MASK];
	public static final Hashtable[] glyphMaps = new Hashtable[TYPE_MASK];

	private static byte[][][] dataBlocks = new byte[TYPE_MASK][][];
	public static RecordStore recordStore;
	public static int lnScore;
	public static int roScore;

	public static int mpScore;
	public static int extraScore;
	public static int menuIndex;

	public static byte progressFlags;
	public static byte saveSlot;
	public static byte[] byteBuffer;
	public static Board board;
	public static Resources resources;
	public static GameUtil currentGame;
	public static short[] bestTimes;
	public static short[] maxTimers;
	public static int[] counters;

	public static short[] minTimers;
	public static byte[] byteTable;
	public static short[] timeRecords;

	public static short[] bonusRecords;
	public static byte[] recordBytes;
	public static short bestTime;
	public static short lastTime;
	public static short totalTime;
	public static short roundTime;
	public static short bonusTime;
	public static Card[][] cardGrid;
	public static int[] cardPhases;
	public static int activeSlots;
	public static int selectedSlot = -1;
	public static String inputText = null;
	public static String savedText = null;
	public static boolean textChanged = false;
	public static int textCursor = 0;
	public static int lastMenu;
	public static boolean firstRun = true;
	private static final long[] timeStamps = new long[2];
	private static long[] timeTotals = new long[2];
	public static Card pendingCard = null;
	public static Board savedBoard = null;
	public Resources localResources = null;
	public static final Rect screenRect = new Rect(0, 0, 128, 160);
	public static final Rect dialogRect = new Rect(36, 46, 88, 115);

	public int[] imageIds12to17 = new int[] { 12, 16, 17, 15, 14, 13 };

	public int[] imageIds18to20 = new int[] { 18, 20, 19 };
	public int[] imageIds21to24 = new int[] { 21, 24, 23, 22 };
	public int[] imageIds25to30 = new int[] { 25, 30, 29, 28, 27, 26 };
	public int[] imageIds31to34 = new int[] { 31, 34, 33, 32 };
	public int[] imageIds35to38 = new int[] { 35, 37, 38 };
	public int[] choices = new int[] { 0, 0, 0, 0, 0, 0, 0 };
	public int animOffset;
	public static boolean needsRedraw = false;
	public static int soundVolume = 0;
	public static Image backgroundImage = Image.createImage(128, 160);
	public int[] activeIds = null;
	public int menuFocus;
	public static boolean suspended;
	public static Rect pageRect = new Rect(63, 106, 129, 139);
	public static Rect altRect = new Rect(28, 64, 100, 119);

	public static byte bonusByte;

	public byte lastInput;
	public int hoverIndex;
	public int focusIndex;
	public int animTicks;
	public int idleTicks;
	public Drawer drawer;
	public static final String[] langCodes = new String[] { "EN", "FR", "DE", "ES",
			"IT" };

	public int frameLimit;
	public static final String[] menuLabels = new String[] { "SELECT", "CHOIX",
			"SELECT", "SELECC.", "SCEGLI" };

	public static Image backdrop;
	public static int labelIndex;
	public boolean autoRepeat;
	public Card scoreLabel;
	public Card secondCard;

	private boolean hFlag;
	public static int[][] grid;
	public static int gridIndex;
	private byte phase;
	private byte subPhase;
	private byte step;
	private byte subStep;
	private int holdTicks;
	public boolean highlighted;
	public static boolean activeRound;
	public boolean locked;
	public byte stage;
	public Card[] cards;
	public static boolean awaitingInput = true;
	public int cardValue;
	private int blinkTick;
	private int countC;
	private boolean backspacePending;
	private boolean holding;
	private int activeIndex;
	private int repeatDelay;
	public boolean bonusRound;
	private int[] slotValues;
	private boolean blinking;
	private int errorCount;
	public int animStep;
	public int cursorIndex;
	public int direction;

	public static boolean shuffleFlag;
	private boolean accepted;
	private boolean finished;
	private boolean waiting;
	public int pressedIndex;
	public int animDelay;
	public boolean sliding;
	public boolean correct;
	public Card activeCell;
	public byte pickState;
	public byte pickCount;
	public int firstPick;
	public int bottomAction;
	public boolean animating;
	public int exitCode;
	public boolean canFlip;
	private boolean expanded;
	private boolean choosingLabel;
	private boolean dirty;
	private int holdCount;
	public int displayedHint;
	private int savedLevel;
	public boolean bonusReady;
	public boolean tipVisible;
	public int cursorFrame;
	public int lastMatch;
	public boolean closing;
	public int menuState;
	public int elapsedTicks;
	public int directionIndex;
	public Card[] hintCards;
	public short[][] shortGrid;
	public int hintCount;
	public int pendingChoice;
	public int startX;
	public int progressPercent;
	public int pendingTouch;
	public static Player audioPlayer;
	public static int currentMidiIndex = -1;
	public static Player[] midiPlayers = new Player[18];
	public static MidiSource[] midiSources = new MidiSource[18];
	public static int[] midiVolumes;
	public static int audioMode = 2;

	static {
		// Tables that are built but never read
		int[] stepTimes = { 2000, 4000, 6000 };
		int[] bonusStepTimes = { 4000, 6000 };
		String[] languageNames = { "English", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Italiano" };
	}

	/**
	 * Advances every slot below frameCount by the time since the previous call and raises each due
	 * slot's event id through setFlag. A pending lastKeyState is applied once, then cleared back
	 * to -1.
	 */
	public static final void updateTimers() {
		lastFrameTime = currentTimeMillis;
		currentTimeMillis = System.currentTimeMillis();
		if (lastKeyState != -1) {
			// Moving the previous frame time forward shortens this step. With lastKeyState 200 and
			// a 700 ms frame, the difference passed to scaleTime is 500.
			lastFrameTime = lastFrameTime + lastKeyState;
			lastKeyState = -1;
	
		}
		elapsedMillis = (int) Platform.scaleTime(currentTimeMillis
				- lastFrameTime);
		
		for (int i = 0; i < frameCount; ++i) { 
			// A repeating timer advances by at most one interval per frame
            if (slots[i][4] != 0 && elapsedMillis > slots[i][4]) {
                lastLevel = slots[i][4];
            } else {
                lastLevel = elapsedMillis;
            }
            
            // Only running timers that are not held advance
			if (slots[i][0] >= 0 && !slotOpen[i]) {
				slots[i][0] += lastLevel;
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
		// Covers all MAX_TIMERS slots, not just those below frameCount. frameCount is left as it
		// is, so addTimer reuses the stopped slots.
		for (int i = 0; i < 15; i++) {
			slots[i][0] = -1;
		}
	}

	/**
	 * Reuses the first stopped slot (elapsed below zero), or else takes the slot at frameCount and
	 * raises frameCount. setTimer leaves the new timer held, so it does not advance until
	 * clearTimerFlag, or resetTimerIfFlagged with true, releases it.
	 */
	public static final int addTimer(int timeout, int flag, boolean repeating) {
		int index = 0;
		int i;
		for (i = 0; i < frameCount; ++i) {
			if (slots[i][0] < 0) {
				index = i;
				break;
			}
		}
		if (i == frameCount) {
			index = frameCount++;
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
		slotOpen[index] = true;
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
            slotOpen[index] = false;
        }
    }

	public static final void stopTimer(int index) {
		slots[index][0] = -1;
	}

	public static final void stopAllTimers() {
		for (int i = 0; i < 15; i++) {
			slots[i][0] = -1;
		}
	}

	public static final void clearTimerFlag(int index) {
		slotOpen[index] = false;
	}
	/**
	 * Nested pause. The first call holds every running slot whose event id is 58, 59, 62, 63 or
	 * 65, and later calls only deepen the count.
	 */
	public static final void pauseTimers() {
			if (pauseDepth > 0) {
				pauseDepth++;
			} else {
				for (int i = 0; i < frameCount; i++) {
					switch (slots[i][2]) {
					case 58:
					case 59:
					case 62:
					case 63:
					case 65:
						if (!slotOpen[i]) {
							cellDirty[i] = true;
							slotOpen[i] = true;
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
	 * Each extra pause needs its own resume. The last one releases the slots marked in cellDirty
	 * and sets the depth to 0.
	 */
	public static final void resumeTimers() {
			if (pauseDepth > 1) {
				pauseDepth--;
			} else {
				for (int i = 0; i < frameCount; i++) {
					if (cellDirty[i]) {
						slotOpen[i] = false;
						cellDirty[i] = false;
					}
				}
				pauseDepth = 0;
			}
		
	}
	
	public static final void updateScoresAndRewards() {
		pointsSecond = roScore;
			new StringBuffer().append("RO_SCORE: ").append(pointsSecond)
				.toString();
		score = lnScore;
			new StringBuffer().append("LN_SCORE: ").append(score).toString();
			
		totalPoints = mpScore;
			new StringBuffer().append("MP_SCORE: ").append(totalPoints)
					.toString();
			
			
		labelIndex = menuIndex;
		achievementBits = extraScore;
			new StringBuffer().append("REWARDS: ").append(achievementBits)
					.toString();
			
		// Replaces the reward bits just loaded from extraScore with bits derived from
		// getTotalScore().
		achievementBits = 0;
		if (getTotalScore() >= bonusSpans[0]) {
			achievementBits = 1;
		}
		// Bit 0 needs bonusSpans[0] (3000) points and bit i needs i * 10000. For example, 25000
		// points gives bits 0, 1 and 2, so achievementBits is 7. Bit 26 needs 260000 and is what
		// sets finalStage.
		for (int i = 1; i <= (getTotalScore()) / 10000; i++) { // one reward bit per 10000 points
			achievementBits |= 1 << i;
		}
		if ((achievementBits & 1 << 26) != 0) {
			finalStage = true;
		} else {
			finalStage = false;
		}
		// Below 30000 gives difficulty 0. At least 70000 together with pointsSecond of at least
		// 40000 gives 2. Anything in between gives 1.
		if (score < scoreThresholds[0]) {
			difficulty = 0;
		} else {
			if (score >= scoreThresholds[1]
					&& pointsSecond >= bonusExtras[0]) {
				difficulty = 2;
			} else {
				difficulty = 1;
			}
		}
	}

	
	/**
	 * Writes the live values back into the stored fields that updateScoresAndRewards reads.
	 * labelIndex is not copied back.
	 */
	public static final void backupScores() {
		lnScore = score;
		roScore = pointsSecond;
		mpScore = totalPoints;
		extraScore = achievementBits;
	}

	public static final void generateSeries() {
		// A pending reset flips the charset between letters and digits.
		if (resetPending) {			
			hintShown = !hintShown;
		}
		progressFlags |= 1;
		statusText = "";
		String charset;
		if (hintShown) {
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
			} while (i >= 2 && statusText.charAt(i - 1) == pool.charAt(idx)
					&& statusText.charAt(i - 2) == pool.charAt(idx));
			statusText = new StringBuffer().append(statusText).append(pool.charAt(idx))
					.toString();
			i++;
		}
		labelLength = 3;
		attemptsLeft = 3;
		resetPending = false;
		new StringBuffer().append("Generated series: ").append(statusText).toString();
		
		shuffleUnits();
	}

	/**
	 * Label length 3 gives 4, and other lengths give length + 1 (5 gives 6). The exception is 24,
	 * once difficulty is at least 2 and the length is at least 6.
	 */
	public static final byte getLevelStep() {
		new StringBuffer().append("Progersul: ").append(labelLength).toString();
		switch (labelLength) {
		case 3:
			return 4;
		default:
			if (difficulty >= 2 && labelLength >= 6) {
				return (byte) 24;
			} else {
				return (byte) (4 + labelLength - 3);
			}
		}
	}

	/**
	 * Builds letterOrder as a permutation of 0..size-1 in which gamma percent of positions get a
	 * random value other than their own index. At least one position does when gamma is nonzero.
	 * For example, size 10 and gamma 25 fixes 2 positions.
	 */
	public static final void shuffleLinks(int size, int gamma) {
		int count = 0;
		int index = 0;
		letterOrder = new int[size];
		boolean[] isUsed = new boolean[size];
		for (int i = 0; i < letterOrder.length;) {
			letterOrder[i] = -1;
			isUsed[i] = false;
			i++;
		}
		int totalElemsD;
		if ((totalElemsD = size * gamma / 100) == 0 && gamma != 0) {
			totalElemsD = 1;
		}
		Random random = new Random();
		for (; count < totalElemsD;) {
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
		int u = 0;
		int iv = 0;
		do {
			for (; u < letterOrder.length && letterOrder[u] != -1; u++) {
			}
			for (; iv < letterOrder.length && isUsed[iv]; iv++) {
			}
			if (u >= letterOrder.length) {
				return;
			}
			letterOrder[u++] = iv++;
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
			generateSequenceWithBonus();
		}
		animFrame = 3;
		levelIndex = 0;
		bonusLives = 3;
		// levelDivisor is the number of sequence items that shuffleDeck, fillSlots and buildPairs
		// use. It starts at 3, and nextRound adds one per round.
		levelDivisor = animFrame;
		paused = true;
	}

	public static final void generateSequence() {
		int n = 0;
		Random random = new Random();
		progressFlags |= 2;
		// Always 10 distinct values from 0..29, enough for the largest entry of cellCoords.
		altFrames = new int[cellCoords[cellCoords.length - 1]];
		for (int i = 0; i < altFrames.length;) {
			do {
				n = (random.nextInt() & 65535) % 30;
				if (i == 0) {
					break;
				}
				boolean duplicate = false;
				for (int j = 0; j < i; j++) {
					if (n == altFrames[j]) {
						duplicate = true;
						break;
					}
				}
				if (!duplicate) {
					break;
				}
			} while (true);
			altFrames[i] = n;
			i++;
		}
		// difficulty must be 1 or 2 here unless finalStage is set, since bonusBases is indexed
		// with difficulty - 1. Difficulty 1 needs pointsSecond of 20000, and difficulty 2 needs
		// 25000 + 40000 = 65000.
		if (!finalStage
				&& (pointsSecond >= bonusBases[difficulty - 1] / 2 + (difficulty == 1 ? 0
						: bonusExtras[0]))) {
			seed = 1;
		}
		for (int i = 0; i < cellCoords[levelIndex]; i++) {
			new StringBuffer().append("Element: ").append(i).append(" = ")
					.append(altFrames[i])
					.toString();
		}
	}

	public static final void generateSequenceWithBonus() {
		int n;
		Random random = new Random();
		progressFlags |= 2;
		if (!finalStage
				&& (pointsSecond >= bonusBases[difficulty - 1] / 2 + (difficulty == 1 ? 0
						: bonusExtras[0]))) {
			seed = 1;
		}
		altFrames = new int[cellCoords[cellCoords.length - 1]];
		boolean[] isElemUsed = new boolean[30];
		for (int i = 0; i < altFrames.length;) {
			do {
				n = (random.nextInt() & 65535) % 30;
			} while (isElemUsed[n]);
			altFrames[i] = n;
			isElemUsed[n] = true;
			i++;
		}
		int freeSlots = 0;
		int[] freeSlotsArray = null;
		// These are the positions whose answer is replaced. Seed 0 changes one position in each of
		// 0-2, 3-5 and 6-9. Any other seed changes one in 0-2 and two distinct ones in each of 3-5
		// and 6-9.
		switch (seed) {
		default:
			freeSlots = 5;
			freeSlotsArray = new int[freeSlots];
			freeSlotsArray[0] = (random.nextInt() & 65535) % 3;
			freeSlotsArray[1] = 3 + (random.nextInt() & 65535) % 3;
			do {
				freeSlotsArray[2] = 3 + (random.nextInt() & 65535) % 3;
			} while (freeSlotsArray[2] == freeSlotsArray[1]);
			freeSlotsArray[3] = 6 + (random.nextInt() & 65535) % 4;
			do {
				freeSlotsArray[4] = 6 + (random.nextInt() & 65535) % 4;
			} while (freeSlotsArray[4] == freeSlotsArray[3]);
			break;
		case 0:
			freeSlots = 3;
			freeSlotsArray = new int[freeSlots];
			freeSlotsArray[0] = (random.nextInt() & 65535) % 3;
			freeSlotsArray[1] = 3 + (random.nextInt() & 65535) % 3;
			freeSlotsArray[2] = 6 + (random.nextInt() & 65535) % 4;
			break;
		}
		int v;
		answerValues = new int[cellCoords[cellCoords.length - 1]];
		for (int i = 0; i < answerValues.length;) {
			answerValues[i] = altFrames[i];
			i++;
		}
		// Replacements come from values that neither array uses, so answerValues differs from
		// altFrames exactly at those positions. At most 10 + 5 of the 30 values are taken, so the
		// retry always ends.
		for (int i = 0; i < freeSlotsArray.length;) {
			do {
				v = (random.nextInt() & 65535) % 30;
			} while (isElemUsed[v]);
			answerValues[freeSlotsArray[i]] = v;
			isElemUsed[v] = true;
			i++;
		}
	}

	/**
	 * Puts the first levelDivisor entries of altFrames or answerValues, chosen by shuffleFlag, in
	 * random order. levelDivisor must not exceed 10.
	 */
	public static final void shuffleDeck() {
		cardFlags = new int[levelDivisor];
		Random random = new Random();
		boolean[] used = new boolean[levelDivisor];
		for (int i = 0; i < levelDivisor; i++) {
			do {
				int j = (random.nextInt() & 65535) % levelDivisor;
				if (!used[j]) {
					cardFlags[i] = shuffleFlag ? altFrames[j] : answerValues[j];
					used[j] = true;
					break;
				}
			} while (true);
		}
	}
	
	/**
	 * moveNumber is set after buildPairs because buildPairs zeroes it and computes lastKey, the
	 * count of unchanged positions.
	 */
	public static final void setupRound() {
		if (difficulty == 1) {
			moveNumber = levelDivisor;
			fillSlots();
		} else {
			buildPairs();
			moveNumber = lastKey;
		}
	}

	public static final void fillSlots() {
		// For example, levelDivisor 3 with seed 1 gives 9 places: 3 sequence values and 6 fillers.
		altStates = new int[levelDivisor * (seed + 2)];
		cellFlags = new boolean[levelDivisor * (seed + 2)];
		for (int i = 0; i < altStates.length; i++) {
			altStates[i] = -1;
			cellFlags[i] = false;
		}
		Random random = new Random();
		for (int i = 0; i < levelDivisor; i++) {
			int slot;
			do {
				slot = (random.nextInt() & 65535) % altStates.length;
			} while (altStates[slot] != -1);
			altStates[slot] = altFrames[i];
		}
		// Fill the remaining places with values that are neither in the sequence nor already placed
		for (int i = 0; i < altStates.length; i++) {
			if (altStates[i] == -1) {
				while (true) {
					int v = (random.nextInt() & 65535) % 30;
					boolean taken = false;
					// Fillers avoid all 10 entries of altFrames, not just the ones in use. At most
					// 20 fillers therefore exist, so levelDivisor * (seed + 1) must not exceed 20.
					for (int j = 0; j < altFrames.length; j++) {
						if (altFrames[j] == v) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						for (int j = 0; j < i; j++) {
							if (altStates[j] == v) {
								taken = true;
								break;
							}
						}
					}
					if (!taken) {
						altStates[i] = v;
						break;
					}
				}
			}
		}
	}

	/**
	 * An unchanged position yields one cell and a changed one yields two, the original and its
	 * replacement. For example, 3 items with one change give 4 cells and lastKey 2.
	 */
	public static final void buildPairs() {
		int elemNum = 0;
		lastKey = 0;
		Random random = new Random();
		for (int i = 0; i < levelDivisor; i++) {
			if (altFrames[i] == answerValues[i]) {
				elemNum++;
			} else {
				elemNum += 2;
			}
		}
		altStates = new int[elemNum];
		confirmed = new boolean[elemNum];
		int[] values = new int[elemNum];
		boolean[] matched = new boolean[elemNum];
		int u = 0;
		moveNumber = 0;
		for (int i = 0; i < levelDivisor; i++) {
			if (altFrames[i] == answerValues[i]) {
				matched[u] = true;
				values[u++] = altFrames[i];
				lastKey++;
				
			} else {
				values[u++] = altFrames[i];
				values[u++] = answerValues[i];
				
				
			}
		}
		
		cellFlags = new boolean[altStates.length];
		for (int i = 0; i < altStates.length; i++) {
			do {
				int v = (random.nextInt() & 65535) % altStates.length;
				if (!cellFlags[v]) {
					
					altStates[i] = values[v];
					// confirmed is shuffled along with the values, so it still marks the cells
					// that came from unchanged positions.
					confirmed[i] = matched[v];
					cellFlags[v] = true;
							break;
				}
			} while (true);
		}
		// cellFlags served only as taken markers during the shuffle. A fresh all-false array of
		// the same length is left for play.
		cellFlags = new boolean[altStates.length];
		
		
	}

	public static final void nextRound() {
		animFrame++;
		if (paused) {
			// A life is regained only while paused is still true from the previous round, and
			// lives never exceed 3.
			bonusLives++;
		}
		if (bonusLives > 3) {
			bonusLives = 3;
		}
		levelDivisor = animFrame;
		stopAllTimers();
		
	
		
		paused = true;
	}

}
