import java.util.Random;
import javax.microedition.lcdui.Graphics;

// Game screen: drives the board's sprite groups, the card pairs, the flag bits and the drawing.
public final class GameUtil extends BaseScreen
{
	public static long startTime = -1L;
	private static int[][] slotParams = new int[15][5];
	private static boolean[] slotEnabled = new boolean[15];
	private static long lastFrameTime;
	public static final int[] levelScores = new int[] { 180, 300, 330 };
	public static final int[] levelTimes;
	public static final int[] scoreThresholds;
	public static final int[] bonusBases;
	public static final int[] bonusExtras;
	public static final int[] bonusSteps;
	public static int totalPoints;
	public static boolean scoreKnown;
	public static int achievementBits;
	public static String statusText;
	public static byte difficulty;
	public static int attemptsLeft;
	public static int[] altFrames;
	public static int[] pairValues;
	public static int[] altStates;
	public static int[] cellCodes;
	public static boolean[] activeFlags;
	public static boolean[] cellFlags;
	public static int moveNumber;
	public static int flipCount;
	public static boolean bonusFlag;
	public static boolean roundOver;
	public static int[][] cardValues;
	public static int[][] cardStates;
	public static short cursorPosition;
	public static int cursorPos;
	public static int firstCard;
	public static int endSlot;
	public static int bonusCounter;
	public static int halfGridSize;
	public static int extraUnits;
	public static int counter;
	public static int alarmLevel;
	public static boolean busy;
	private static byte[][][] dataBlocks;
	public static byte[] byteBuffer;
	public static AppLifecycle board;
	public static Resources resources;
	public static GameUtil currentGame;
	public static short[] bestTimes;
	public static short[] maxTimers;
	public static int[] slotValues;
	public static short[] minTimers;
	public static byte[] slotStates;
	public static Widget[][] cardGrid;
	public static int layerCount;
	public static int lastMenu;
	private static final long[] flagBits;
	private static long[] savedFlags;
	public static Widget spriteFactory;
	public static AppLifecycle canvasView;
	public Resources assets = null;
	public static final Rect basePoint;
	public static final Rect anchorRect;
	public int[] cellIds = { 35, 37, 38 };
	public static boolean needsRedraw;
	public static int soundVolume;
	public int currentChoice;
	public static Rect pageRect;
	public byte lastSoftKey;
	public int hoverIndex;
	public int focusIndex;
	public int animTicks;
	public int idleTicks;
	public int frameLimit;
	public boolean autoRepeat;
	private boolean inputEnabled;
	public boolean waiting;
	public static boolean activeRound;
	public boolean showCursor;
	public byte mode;
	public Widget[] menuItems;
	private boolean backspacePending;
	private boolean frozen;
	private int activeIndex;
	public int animStep;
	public int cursorIndex;
	public int direction;
	private boolean confirmed;
	private boolean selected;
	public int pressedIndex;
	public int stepCount;
	public boolean moving;
	public boolean correct;
	public Widget activeCell;
	public byte pendingAction;
	public byte lastAction;
	public int firstPick;
	public int bottomAction;
	public boolean animating;
	public int exitCode;
	public boolean canFlip;
	private boolean dirty;
	public boolean bonusReady;
	public boolean roundCleared;
	public int cursorFrame;
	public int delayTicks;
	public boolean closing;
	public int elapsedTicks;
	public int stepValue;
	public static int alarmCounter;

	public static final void arrangeTiles(Widget[] items, int group, int action, int slot)
	{
		int i;

		if (action == -10)
		{
			// Choices after the current index are zeroed.
			currentGame.currentChoice = currentGame.choices[currentGame.choiceIndex];
			for (int j = currentGame.choiceIndex + 1; j < currentGame.choices.length; ++j)
				currentGame.choices[j] = 0;
			// Labels start one past the current choice and count down with wraparound. With 5 ids
			// and current choice 4, the labels read ids 0, 4, 3. Only the label showing the
			// current choice gets font 0.
			int k = currentGame.currentChoice + 1;

			for (i = 0; i < items.length; ++i)
				if (items[i].type == 3)
				{
					items[i].locked = true;
					if (k >= currentGame.activeIds.length)
						k = 0;
					if (k < 0)
						k = currentGame.activeIds.length - 1;
					items[i].fontId = (k == currentGame.currentChoice ? 0 : 1);
					items[i].setTextId(currentGame.activeIds[k]);
					--k;
				}
			setSlotPaused(group, true);
			return;
		}
		if (!isSlotNotReversed(slot))
		{
			switch (action)
			{
			case 0:
				items[AppLifecycle.slotIndex[0][1]].fontId = 1;
				items[AppLifecycle.slotIndex[0][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[0][1]].textId);
				items[AppLifecycle.slotIndex[1][1]].fontId = 0;
				items[AppLifecycle.slotIndex[1][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[1][1]].textId);
				items[AppLifecycle.slotIndex[2][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[2][1]].textId);
				AppLifecycle.getSprite(0).textId = -10;
				AppLifecycle.getSprite(1).textId = -10;
				AppLifecycle.getSprite(2).textId = -10;
				break;
			case 3:
				// With 5 ids and current choice 0, next is 1 and prev is 4.
				int next = (currentGame.currentChoice + 1) % currentGame.activeIds.length;
				int current = currentGame.currentChoice;
				int prev = current == 0 ? currentGame.activeIds.length - 1 : current - 1;

				items[AppLifecycle.slotIndex[0][1]].fontId = 0;
				items[AppLifecycle.slotIndex[0][1]].setTextId(currentGame.activeIds[next]);
				items[AppLifecycle.slotIndex[1][1]].setTextId(currentGame.activeIds[current]);
				items[AppLifecycle.slotIndex[2][1]].setTextId(currentGame.activeIds[prev]);
				AppLifecycle.getSprite(0).textId = -10;
				AppLifecycle.getSprite(1).textId = -10;
				AppLifecycle.getSprite(2).textId = -10;
				break;
			default:
				items[AppLifecycle.slotIndex[0][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[0][1]].textId);
				items[AppLifecycle.slotIndex[1][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[1][1]].textId);
				items[AppLifecycle.slotIndex[2][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[2][1]].textId);
			}

		}
		else if ((action == 0))
		{
			items[AppLifecycle.slotIndex[0][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[0][1]].textId);
			items[AppLifecycle.slotIndex[1][1]].fontId = 0;
			items[AppLifecycle.slotIndex[1][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[1][1]].textId);
			items[AppLifecycle.slotIndex[2][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[2][1]].textId);
		}
		else
		{
			items[AppLifecycle.slotIndex[0][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[0][1]].textId);
			items[AppLifecycle.slotIndex[1][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[1][1]].textId);
			items[AppLifecycle.slotIndex[2][1]].setTextId(cardGrid[slot][AppLifecycle.slotIndex[2][1]].textId);
		}
	}

	public static final void processState(Widget[] items, int group, int action, int slot)
	{
		// Slot 0 gives an active layer of -1, so sprites are drawn after all layers instead of
		// after one layer.
		AppLifecycle.activeLayer = (slot - 1);
		AppLifecycle.dirtyFlag = true;
		switch (currentGame.mode)
		{
		case 0:
			resetGroup(0);
			if (action == 11)
				for (int k = 0; k < items.length; ++k)
					if (items[k].imageIndex == 148)
					{
						// The replacement keeps the old priority so drawBoard paints it in the
						// same order.
						Widget grid = spriteFactory.createGrid(28, 40);

						grid.priority = items[k].priority;
						items[k] = grid;
						items[k].pressed = true;
					}
					else if ((items[k].type == 3))
					{
						// All transition fields are set before startTransition reads them.
						Resources.transitionRect = new Rect(pageRect);
						Resources.transitionRect.shift(0, 5);
						Resources.transitionType = 3;
						Resources.transitionStep = 0;
						Resources.transitionTime = 61;
						// The label depends on whether any achievement bit is set.
						if (achievementBits > 0)
							items[k].setTextId(156);
						else
							items[k].setTextId(59);
						items[k].pressed = true;
						lastMenu = -1;
						Resources.startTransition();
					}
			break;
		case 1:
		case 2:
			resetGroup(0);
			if (action == 1)
				if (isSlotNotReversed(slot))
				{
					pushState();
					currentGame.setCursor(10, 66, 8, 10);
					currentGame.setCursorIndex(66);
				}
				else
				{
					currentGame.popState();
				}
			if (action == 5)
			{
				setSlotPaused(group, true);
				for (int i = 0; i < items.length; ++i)
					if ((items[i].type == 0) && (items[i].imageIndex == 149))
					{
						NumberTile tile = new NumberTile();
						// Copies 26 digits, so byteBuffer must hold at least 26 bytes.
						for (int digit = 0; digit < 26; ++digit)
							tile.setDigit(digit, byteBuffer[digit]);
						tile.priority = items[i].priority;
						items[i] = tile;
					}
					else if ((items[i].type == 3))
					{
						Resources.transitionRect = new Rect(pageRect);
						Resources.transitionRect.shift(0, 5);
						Resources.transitionType = 3;
						Resources.transitionStep = 0;
						Resources.transitionTime = 61;
						items[i].setTextId(61);
						items[i].pressed = true;
						lastMenu = -1;
						Resources.startTransition();
					}
				// Returns before the final break, so mode 1 and 2 handling ends here for action 5.
				return;
			}
			break;
		default:
			break;
		}
	}

	public static final void cycleSlots(Widget[] items, int group, int action, int slot)
	{
		if (action == -10)
		{
			// After this, a timer that wraps in direction 1 restarts at maxTimers - 1.
			minTimers[slot] = ((short)(maxTimers[slot] - 1));
			currentGame.cursorIndex = 0;
			for (int i = 0; i < items.length; ++i)
				if (items[i].imageIndex == 48)
				{
					Rect rect = new Rect(items[i].bounds);
					// Places sprite 1 just right of this item, sized to the move number in font 3.
					rect.left = (short)(rect.right + measureText(new StringBuffer().append("").append(moveNumber).toString(), 3));
					rect.bottom = (short)(rect.top + getFontHeight(3));
					rect.setFrom(items[i].bounds, false);
					AppLifecycle.sprites[1].bounds = rect;
				}
				else if (items[i].imageIndex == 49)
				{
					items[i].clipped = true;
					items[i].imageIndex = (short)(altStates[0] + 49);
					items[i].fitToImage();
				}

			return;
		}
		slotStates[slot] = 1;
		if ((currentGame.direction == 0) || (currentGame.direction == 2))
			setSlotReversed(group, false);
		else if (currentGame.direction == 1)
			setSlotReversed(group, true);
		if (bestTimes[slot] == 8)
		{
			setSlotPaused(group, true);
			slotStates[slot] = 3;
			setSlotPaused(22, false);
			for (int j = 0; j < items.length; ++j)
				if ((items[j].type == 0) && (items[j].imageIndex == 49))
					currentGame.activeCell = items[j];
		}
		// The else branch runs when the timer has reached its end for the current direction.
		// Directions 0 and 2 end at maxTimers - 1, and direction 1 ends at 0.
		if (((currentGame.direction == 1) || (bestTimes[slot] != maxTimers[slot] - 1)) && ((currentGame.direction != 1) || (bestTimes[slot] != 0)))
		{
			for (int k = 0; k < items.length; ++k)
				if (items[k].imageIndex == 49)
				{
					items[k].clipped = true;
					items[k].imageIndex = (short)(altStates[currentGame.cursorIndex] + 49);
					items[k].fitToImage();
				}
				else if ((items[k].type == 3))
				{
					items[k].fontId = 3;
					items[k].setText(new StringBuffer().append("").append(moveNumber).toString());
				}

		}
		else
		{
			Widget.clipBounds = new Rect(anchorRect);
			switch (currentGame.direction)
			{
			case 0:
			case 2:
				bestTimes[slot] = 0;
				// The cursor steps backward and wraps, skipping flagged cells. At least one
				// cellFlags entry must be false, or this search never ends.
				do
				{
					--currentGame.cursorIndex;
					if (currentGame.cursorIndex < 0)
						currentGame.cursorIndex = (altStates.length - 1);
				}
				while (cellFlags[currentGame.cursorIndex]);
				break;
			case 1:
				bestTimes[slot] = minTimers[slot];
				do
				{
					++currentGame.cursorIndex;
					if (currentGame.cursorIndex > altStates.length - 1)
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
					items[i].imageIndex = (short)(altStates[currentGame.cursorIndex] + 49);
					items[i].fitToImage();
				}
				else
				{
					items[i].clipped = false;
					if ((items[i].type == 3))
					{
						items[i].fontId = 3;
						items[i].setText(new StringBuffer().append("").append(moveNumber).toString());
					}
				}

		}
	}

	public static final void handleTilePick(int group, int action, int extra, int slot)
	{
		if (isSlotNotReversed(slot))
		{
			bestTimes[slot] = (short)(maxTimers[slot] - 1);
			if (action == 1029)
			{
				clearTimerFlag(addTimer(1000, 65, false));
				if (getCardValue(firstCard) != getCardValue(endSlot))
				{
					if (alarmCounter > 0)
						playMidi(15, true);
					int first = findSlotIndex(29);
					int second = findSlotIndex(1029);
					// Sprites from the two groups are added pairwise, so the second layer needs at
					// least as many entries as the first.
					for (int i = 0; i < AppLifecycle.layers[first].length; ++i)
					{
						currentGame.addSprite(AppLifecycle.layers[first][i]);
						currentGame.addSprite(AppLifecycle.layers[second][i]);
					}
				}
				else
				{
					currentGame.bonusReady = true;
					currentGame.cursorFrame = addTimer(100, 45, true);
					clearTimerFlag(currentGame.cursorFrame);
					currentGame.delayTicks = 0;
				}
			}
			else
			{
				bonusCounter = 1;
				busy = false;
			}
		}
		else
		{
			if (action == 1029)
			{
				if (getCardValue(firstCard) == getCardValue(endSlot))
				{
					// On a match, both cards get state 2 and the matched image. The card under the
					// cursor gets the cursor variant instead.
					AppLifecycle.getSprite(firstCard).setImage(93);
					if (cursorPos == endSlot)
						AppLifecycle.getSprite(endSlot).setImage(136);
					else
						AppLifecycle.getSprite(endSlot).setImage(93);
					setCardState(firstCard, 2);
					setCardState(endSlot, 2);
					// halfGridSize counts unmatched pairs. With cursorPosition 16 there are 8
					// pairs, so the first match uses bonusSteps[8 - 8] = bonusSteps[0] and the
					// last uses bonusSteps[8 - 1] = bonusSteps[7].
					totalPoints += bonusSteps[(cursorPosition >> 1) - halfGridSize];
					AppLifecycle.sprites[0].frame = 0;
					AppLifecycle.sprites[0].setCounterValue(getTotalScore());
					--halfGridSize;
					if (halfGridSize == 0)
					{
						currentGame.roundCleared = true;
						currentGame.cursorFrame = addTimer(100, 45, true);
						clearTimerFlag(currentGame.cursorFrame);
						currentGame.delayTicks = 0;
					}
				}
				else
				{
					AppLifecycle.getSprite(firstCard).setImage(117);
					currentGame.missLabel.frame = 0;
					// The shown count is clamped at 0, while extraUnits itself may go negative and
					// is tested next.
					currentGame.missLabel.setCounterValue((--extraUnits < 0) ? 0 : extraUnits);
					if (extraUnits < 0)
					{
						if (--counter >= 0)
						{
							AppLifecycle.getSprite(board.spriteBase + extraUnits).setImage(37);
							currentGame.bonusRound = false;
							++alarmLevel;
						}
						else
						{
							clearTimerFlag(addTimer(700, 59, false));
						}
					}
					if (cursorPos == endSlot)
						AppLifecycle.getSprite(endSlot).setImage(115);
					else
						AppLifecycle.getSprite(endSlot).setImage(117);
					setCardState(firstCard, 1);
					setCardState(endSlot, 1);
				}
				AppLifecycle.getSprite(firstCard).setVisible(true);
				AppLifecycle.getSprite(endSlot).setVisible(true);
				// Clearing both picks to -1 makes the next pick start a new pair.
				firstCard = -1;
				endSlot = -1;
				bonusCounter = 0;
				busy = false;
			}
			moveSlot(group, (short)300, (short)300);
			bestTimes[slot] = 0;
		}
		setSlotPaused(group, true);
	}

	public static final void refreshCounter(Widget[] items, int group, int action, int slot)
	{
		int i = 0;
		switch (bonusCounter)
		{
		case -1:
			i = 89;
			break;
		case 0:
			// The board is 4 columns wide in row-major order, so cursorPos 6 is row 1, column 2.
			i = cardValues[(cursorPos / 4)][(cursorPos % 4)];
			break;
		// When bonusCounter is 1, group 29 shows the first picked card and any other group shows
		// the second. Any other bonusCounter value leaves image 0.
		case 1:
			if (group == 29)
				i = cardValues[(firstCard / 4)][(firstCard % 4)];
			else
				i = cardValues[(endSlot / 4)][(endSlot % 4)];
		}

		for (int j = 0; j < items.length; ++j)
			if (items[j].imageIndex == 102)
				items[j].setImage(i);
	}

	public static final void updateProgressBar(Widget[] items, int group, int action, int slot)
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
				if (!scoreKnown)
				{
					score = getTotalScore();
					limit = levelTimes[0];
					if (difficulty == 1)
					{
						score -= scoreThresholds[0];
						limit = levelTimes[1] + bonusBases[0];
					}
					else if (difficulty == 2)
					{
						score -= (scoreThresholds[1] + bonusExtras[0]);
						limit = levelTimes[2] + bonusBases[1] + 50000;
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
			if (items[i].type == 3)
			{
				items[i].fontId = 5;
				items[i].setText(new StringBuffer().append("").append(getTotalScore()).toString());
				Rect rect = new Rect(items[i].bounds);
				rect.left = (short)(rect.right + measureText(new StringBuffer().append("").append(getTotalScore()).toString(), 5));
				rect.moveTo(basePoint, false);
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
		if ((flagBits[(flag / 64)] & 1L << flag % 64) == 0L)
			flagBits[(flag / 64)] |= 1L << flag % 64;
	}

	public static final void clearFlag(int flag)
	{
		// 0xFFFFFFFF is the int -1, which widens to a long of all ones, so the XOR flips all 64
		// bits and only the chosen bit is cleared.
		flagBits[(flag / 64)] &= (1L << flag % 64 ^ 0xFFFFFFFF);
		int i = 0;
	}

	public static final boolean isFlagSet(int flag)
	{
		return (flagBits[(flag / 64)] & 1L << flag % 64) != 0L;
	}

	public static final void saveFlags()
	{
		// Only two words are copied, so only flags 0 to 127 take part in the per-tick clearing.
		for (int i = 0; i < 2; ++i)
			savedFlags[i] = flagBits[i];
	}

	// Mode 0 clears every flag that was set when the flags were saved.
	public static final void restoreFlags(int mode)
	{
		switch (mode)
		{
		case 0:
			for (byte b = 0; b < 2; ++b)
				flagBits[b] &= (savedFlags[b] ^ 0xFFFFFFFF);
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
		Random random = new Random();
		lastSoftKey = -1;
		hoverIndex = -1;
		focusIndex = -1;
		animTicks = 0;
		idleTicks = 0;
		frameLimit = 60;
		autoRepeat = true;
		inputEnabled = true;
		waiting = false;
		showCursor = true;
		menuItems = null;
		backspacePending = false;
		frozen = false;
		activeIndex = -1;
		animStep = 0;
		confirmed = false;
		selected = false;
		pressedIndex = -1;
		stepCount = 0;
		moving = false;
		correct = false;
		pendingAction = -1;
		lastAction = -1;
		firstPick = -1;
		bottomAction = -1;
		animating = false;
		exitCode = -1;
		canFlip = true;
		dirty = false;
		bonusReady = false;
		roundCleared = false;
		cursorFrame = -1;
		delayTicks = -1;
		closing = false;
		elapsedTicks = -1;
		spriteFactory = new Widget(null);
		canvasView = new AppLifecycle(this);
		assets = new Resources();
		assets.init((byte)4);
		String str = new StringBuffer().append("Lungimea: ").append(new int[0].length).toString();
		new GameUtil(canvasView, assets, this);
		random = null;
	}

	public final void tick()
	{
		// Timers advance before the base tick runs, so this tick already sees their new values.
		updateTimers();
		super.tick();
		if (needsRedraw)
			markDirty();
		saveFlags();
		canvasView.refresh();
		// Together with saveFlags before refresh, this clears every flag that was already set when
		// this refresh began. A flag set during one refresh is still seen by the next one and is
		// cleared after it, so each flag lives for about one tick.
		restoreFlags(0);
	}

	public final void markDirty()
	{
		AppLifecycle.needsLayout = true;
		soundVolume++;
	}

	public final void drawBoard(Graphics graphics)
	{
		for (int i = 0; i < layerCount; ++i)
		{
			// Priorities run from high to low, so lower priorities paint later and end up on top.
			// The break means at most one dirty widget per priority is painted per layer on each
			// pass.
			for (int k = AppLifecycle.layerSizes[i] - 1; k >= 0; --k)
			{
				for (int j = 0; j < AppLifecycle.layerSizes[i]; ++j)
				{
					if ((AppLifecycle.layers[i][j] != null) && (AppLifecycle.layers[i][j].priority == k)
							&& ((((Widget)AppLifecycle.layers[i][j]).dirtyCount > 0) || (((Widget)AppLifecycle.layers[i][j]).redrawNeeded)))
					{
						AppLifecycle.layers[i][j].paint(graphics);
						break;
					}
				}
			}
			// Sprites are painted right after the active layer. In page mode 32 they are also
			// painted after the secondary layer.
			if (activeRound)
			{
				if ((AppLifecycle.activeLayer != i) && ((AppLifecycle.secondaryLayer != i) || (pageMode != 32)))
					continue;
				for (int l = 0; l < AppLifecycle.spriteCount; ++l)
				{
					if ((((Widget)AppLifecycle.sprites[l]).redrawNeeded) || (((Widget)AppLifecycle.sprites[l]).dirtyCount > 0))
						AppLifecycle.sprites[l].paint(graphics);
					// With no active layer, sprites are flagged here so the pass after all layers
					// repaints them.
					if (AppLifecycle.activeLayer == -1)
						((Widget)AppLifecycle.sprites[l]).redrawNeeded = true;
				}
			}
			else
			{
				if (AppLifecycle.activeLayer != i)
					continue;
				for (int l = 0; l < AppLifecycle.spriteCount; ++l)
				{
					if ((!((Widget)AppLifecycle.sprites[l]).redrawNeeded) && (((Widget)AppLifecycle.sprites[l]).dirtyCount <= 0))
						continue;
					AppLifecycle.sprites[l].paint(graphics);
				}
			}
		}
		if (activeRound)
		{
			if (AppLifecycle.activeLayer == -1)
			{
				if ((pageMode != 32) || ((pageMode == 32) && (AppLifecycle.secondaryLayer == -1)))
				{
					if (AppLifecycle.spriteCount <= 0)
						return;
					for (int l = 0; l < AppLifecycle.spriteCount; ++l)
					{
						if ((!((Widget)AppLifecycle.sprites[l]).redrawNeeded) && (((Widget)AppLifecycle.sprites[l]).dirtyCount <= 0))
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
						if ((!((Widget)AppLifecycle.sprites[l]).redrawNeeded) && (((Widget)AppLifecycle.sprites[l]).dirtyCount <= 0))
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
				if ((!((Widget)AppLifecycle.sprites[l]).redrawNeeded) && (((Widget)AppLifecycle.sprites[l]).dirtyCount <= 0))
					continue;
				AppLifecycle.sprites[l].paint(graphics);
			}
		}
	}
}
