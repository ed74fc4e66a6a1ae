import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and scene. It holds the per-slot widget lists that drawBoard paints, the
 * sprite list painted over them, the soft-key state, and runs the main loop for CMIDlet.
 */
public class AppLifecycle extends Canvas implements Runnable {

	/**
	 * The scene is always drawn at this fixed size into an offscreen image, which paint centres on
	 * the real screen.
	 */
	private static final int SCREEN_WIDTH = 128;
	private static final int SCREEN_HEIGHT = 160;
	/**
	 * Target frame length, so at most 20 ticks run each second.
	 */
	private static final int FRAME_MILLIS = 50;
	/**
	 * Slots 0 to 19. Sprites get layer MAX_SLOTS, so they lie above every slot.
	 */
	private static final int MAX_SLOTS = 20;
	/**
	 * Sprite numbers must stay below this, because they index spriteLocations.
	 */
	private static final int MAX_SPRITE_IDS = 40;
	// The sprite number the loading screens move; setCurrentSprite puts a widget under it.
	private static final int CURRENT_SPRITE = 0;

	public static boolean started;
	// Set by the exit confirmation; the loop then ends the MIDlet.
	public static boolean quitRequested;

	// Widgets of each slot, painted by drawBoard; each row is exactly slotCounts[slot] long
	// once something was added to it.
	public static Widget[][] slotSprites = new Widget[MAX_SLOTS][0];
	public static int[] slotCounts = new int[MAX_SLOTS];
	// Sprite number -> {slot, position in the slot}; {-1, -1} when unused. Locked slot widgets
	// get the next number when they are added, the screens lock others with lockWidget.
	public static int[][] spriteLocations = new int[MAX_SPRITE_IDS][2];

	// Sprites painted over the slots, in the order they were added.
	public static Widget[] sprites = new Widget[16];
	public static int spriteCount;
	// Index of the sprite that gets the keys (enabled), -1 for none.
	public static int selected = -1;
	private static int previousSelected = -1;

	public static int labelStyle;
	public static boolean changed;
	public static boolean updating;
	public static boolean suspended;

	// Slot after which the sprites are painted; -1 paints them after all slots.
	public static int activeLayer = -1;
	public static int secondaryLayer = -1;

	// Soft keys: label text ids (-1 none), the flags the left and right soft keys raise, the
	// flag FIRE raises, and the image of the soft-key bar.
	public static int leftLabel = -1;
	public static int rightLabel = -1;
	public static int leftKeyFlag = -1;
	public static int rightKeyFlag = -1;
	public static int fireFlag = -1;
	public static int barImage = -1;
	// The bar changed and must be drawn again; barHidden means no bar.
	public static boolean barChanged;
	public static boolean barHidden = true;

	// Soft-key save stack used by pushSoftKeys and popSoftKeys.
	public static int[] savedLeftLabels;
	public static int[] savedRightLabels;
	public static int[] savedLeftKeyFlags;
	public static int[] savedRightKeyFlags;
	public static int[] savedFireFlags;
	public static int stackTop = -1;

	// Repaint requests; the view repaints every frame and clears them.
	public static boolean dirty;
	// Clear the screen and paint every widget again.
	public static boolean fullRepaint = true;

	public static int levelFlag;
	public static int savedLevelFlag;
	public static boolean inputEnabled = true;
	public static boolean scrolling;
	public static boolean muted;
	public static int gameMode;
	public static int optionValue;

	private static GameUtil game;
	private static AppLifecycle view;
	private static boolean running;
	/**
	 * Time of the last pause(); start() turns it into GameUtil.pausedMillis on resume.
	 */
	private static long pausedAt;

	// Keys pressed on the event thread, handed to the loop one per frame.
	private static int[] keyQueue = new int[16];
	/**
	 * The key queue is a ring buffer. keyHead == keyTail means empty, and one cell always stays
	 * free, so at most 15 keys can wait; presses beyond that are dropped. Key code 0 means "no
	 * key".
	 */
	private static int keyHead;
	private static int keyTail;

	// Next free sprite number.
	public int nextSpriteId;

	private GameUtil owner;
	private Image screen;
	private volatile boolean drawPending;

	static {
		// A new int array holds zeros, and {0, 0} is a real slot position, so every number starts
		// as unused {-1, -1}.
		resetSpriteIds();
	}

	public AppLifecycle() {
	}

	public AppLifecycle(GameUtil game) {
		owner = game;
		screen = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * The first call creates the game, shows its view and starts the loop. Later calls resume
	 * after pause(): the timers skip the paused time and the music starts again.
	 */
	public void start() {
		// Only the first call finds no game, so only one loop thread is started.
		if (game == null) {
			game = new GameUtil();
			view = GameUtil.savedBoard;
			view.setFullScreenMode(true);
			Display.getDisplay(CMIDlet.midlet).setCurrent(view);
			running = true;
			new Thread(this).start();
			return;
		}
		if (AppState.paused) {
			// The wall-clock time spent paused, which the timers skip.
			GameUtil.pausedMillis = System.currentTimeMillis() - pausedAt;
			AppState.replayMusic = true;
			fullRepaint = true;
			AppState.paused = false;
		}
		Display.getDisplay(CMIDlet.midlet).setCurrent(view);
	}

	public void run() {
		while (running) {
			long frameStart = System.currentTimeMillis();
			// While paused, keys stay queued and no tick runs; the loop only sleeps.
			if (!AppState.paused) {
				// One key is taken per frame, so a burst of presses is spread over several frames
				// in order.
				int key = takeKey();
				if (key != 0)
					view.applyKey(key);
				game.tick();
				// Checked after the tick, so the frame that asked to quit runs to its end first.
				if (quitRequested) {
					CMIDlet.midlet.destroyApp(true);
					return;
				}
			}
			// The sleep fills the rest of the frame: a 30 ms tick sleeps 20 ms. An overlong tick
			// still sleeps 1 ms, so the event thread gets to run.
			long wait = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** The MIDlet is paused: the screens are told through AppState.interrupted, music stops. */
	public static void pause() {
		pausedAt = System.currentTimeMillis();
		AppState.interrupted = true;
		GameUtil.stopMidi();
	}

	public static void destroy() {
		running = false;
		GameUtil.stopMidi();
	}

	protected void keyPressed(int code) {
		// Runs on the event thread; the lock pairs with takeKey, which runs on the loop thread.
		synchronized (keyQueue) {
			int next = (keyTail + 1) % keyQueue.length;
			if (next != keyHead) {
				keyQueue[keyTail] = code;
				keyTail = next;
			}
		}
	}

	private static int takeKey() {
		synchronized (keyQueue) {
			if (keyHead == keyTail)
				return 0;
			int code = keyQueue[keyHead];
			keyHead = (keyHead + 1) % keyQueue.length;
			return code;
		}
	}

	// Turns a key into the event flags the screens test with isFlagSet. Keypad keys go to the
	// letters game's entry first.
	private void applyKey(int code) {
		if (TextInput.keyPressed(code))
			return;
		// -6 and -7 are the left and right soft keys; each raises the flag the current screen put
		// on it.
		if (code == -6) {
			GameUtil.setFlag(leftKeyFlag);
			return;
		}
		if (code == -7) {
			GameUtil.setFlag(rightKeyFlag);
			return;
		}
		// '*' opens and closes the progress panel in a game.
		if (code == KEY_STAR) {
			GameUtil.setFlag(10);
			return;
		}
		// Keys 1 to 3 raise flags 1 to 3.
		if (code >= KEY_NUM1 && code <= KEY_NUM3) {
			GameUtil.setFlag(code - KEY_NUM0);
			return;
		}
		// The other digits and '#' raise nothing. Returning here keeps devices that map digits to
		// game actions from turning them into arrows or FIRE.
		if (code >= KEY_NUM0 && code <= KEY_NUM9 || code == KEY_POUND)
			return;
		switch (getGameAction(code)) {
		case UP:
			GameUtil.setFlag(12);
			break;
		case DOWN:
			GameUtil.setFlag(13);
			break;
		case LEFT:
			GameUtil.setFlag(14);
			break;
		case RIGHT:
			GameUtil.setFlag(15);
			break;
		case FIRE:
			GameUtil.setFlag(fireFlag);
			break;
		}
	}

	/** Runs once per frame from GameUtil.tick: updates the sprites and paints the screen. */
	public void refresh() {
		for (int i = 0; i < spriteCount; i++)
			sprites[i].update();
		// Tells paint to draw a new frame. Paints the system asks for on its own only copy the
		// last one.
		drawPending = true;
		repaint();
		// Waits until paint has run, so the frame is drawn before the next tick changes the scene.
		serviceRepaints();
	}

	protected void paint(Graphics g) {
		if (drawPending) {
			drawPending = false;
			drawScene(screen.getGraphics());
		}
		// The image is centred: on a 176 x 208 screen it goes to 24, 24, and black fills the rest.
		int x = (getWidth() - SCREEN_WIDTH) / 2;
		int y = (getHeight() - SCREEN_HEIGHT) / 2;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(screen, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawScene(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Everything is painted again from black: each widget is marked, and the bar and the
		// scroll arrows are drawn again.
		if (fullRepaint) {
			fullRepaint = false;
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			for (int i = 0; i < MAX_SLOTS; i++)
				for (int j = 0; j < slotCounts[i]; j++)
					if (slotSprites[i][j] != null)
						slotSprites[i][j].redrawNeeded = true;
			for (int i = 0; i < spriteCount; i++)
				sprites[i].redrawNeeded = true;
			AppState.forceRedraw = true;
			barChanged = true;
		}
		// The backdrop lies behind the sprite-only screens, which repaint all sprites each frame.
		if (GameUtil.backdrop != null)
			g.drawImage(GameUtil.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (barChanged && (barHidden || barImage < 0 || Resources.images[barImage] == null)) {
			// Nothing covers the old bar: the widgets under it paint that area again.
			new Widget(new Rect(0, SCREEN_HEIGHT - barHeight(), SCREEN_WIDTH, SCREEN_HEIGHT)).redrawOverlaps((byte) 56);
		}
		barChanged = false;
		owner.drawBoard(g);
		if (!barHidden)
			drawSoftKeys(g);
		if (GameUtil.wipeRunning)
			drawWipe(g);
		dirty = false;
	}

	// The tile wipe startWipe sets up: advanceWipe counts its frames in wipeFrame, each cell
	// opens over 20 frames from the frame of its grid value, and it ends at wipeEndFrame.
	private static void drawWipe(Graphics g) {
		int frame = GameUtil.wipeFrame;
		if (frame >= GameUtil.wipeEndFrame) {
			GameUtil.wipeRunning = false;
			GameUtil.wipeFrame = 0;
		} else {
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0);
			for (int x = 0; x < 21; x++)
				for (int y = 0; y < 18; y++) {
					// The grid has 21 x 18 cells. The integer division spreads the remainder:
					// across 128 pixels most cells are 6 wide and a few are 7, and they tile the
					// screen without gaps.
					int left = x * SCREEN_WIDTH / 21, top = y * SCREEN_HEIGHT / 18;
					int w = (x + 1) * SCREEN_WIDTH / 21 - left, h = (y + 1) * SCREEN_HEIGHT / 18 - top;
					// A cell stays fully black (20) until frame reaches its grid value, then
					// shrinks one twentieth per frame. For grid 5: 20 at frame 5, 10 at frame 15,
					// 0 at frame 25.
					int shut = Math.max(0, Math.min(20, 20 - frame + GameUtil.grid[x][y]));
					// The black part stays centred in its cell: w 6 with shut 10 gives a part 3
					// pixels wide that starts 1 pixel in.
					g.fillRect(left + w * (20 - shut) / 40, top + h * (20 - shut) / 40, w * shut / 20, h * shut / 20);
				}
		}
		// The black squares are painted over the scene, so the next frame must repaint all of it.
		// This also removes them once the wipe has ended.
		fullRepaint = true;
	}

	private static int barHeight() {
		if (barImage >= 0 && Resources.images[barImage] != null)
			return Resources.images[barImage].getHeight();
		// Without a bar image, the bar is one line of font 0 with 2 pixels above and below it.
		return GameUtil.fontHeight(0) + 4;
	}

	// The bar is drawn over the widgets each frame, so widgets repainted under it never hide it.
	private static void drawSoftKeys(Graphics g) {
		int h = barHeight();
		int top = SCREEN_HEIGHT - h;
		g.setClip(0, top, SCREEN_WIDTH, h);
		if (barImage >= 0 && Resources.images[barImage] != null)
			g.drawImage(Resources.images[barImage], 0, top, Graphics.TOP | Graphics.LEFT);
		int textTop = top + (h - GameUtil.fontHeight(0)) / 2;
		if (leftLabel >= 0)
			GameUtil.drawString(Resources.getText(leftLabel), 3, textTop, g, 0);
		if (rightLabel >= 0) {
			String s = Resources.getText(rightLabel);
			// Right-aligned 3 pixels from the edge, matching the left label.
			GameUtil.drawString(s, SCREEN_WIDTH - 3 - GameUtil.stringWidth(s, 0), textTop, g, 0);
		}
	}

	/** Requests a repaint of the whole screen. */
	public static void repaintAll() {
		fullRepaint = true;
	}

	// Sprite list

	public void addSprite(Widget w) {
		// When the list is full it doubles: 16, then 32, and so on.
		if (spriteCount == sprites.length) {
			Widget[] list = new Widget[spriteCount * 2];
			System.arraycopy(sprites, 0, list, 0, spriteCount);
			sprites = list;
		}
		sprites[spriteCount] = w;
		// Sprites lie above every slot, so they mark everything they overlap for repaint.
		w.setDepthAndLayer(1001 + spriteCount, MAX_SLOTS);
		spriteCount++;
	}

	public void removeLast() {
		// The last sprite marks the area it covered before it leaves the count; its array cell
		// itself is not cleared.
		sprites[spriteCount - 1].redrawOverlaps((byte) 56);
		spriteCount--;
	}

	/** Empties the sprite list and the sprite numbers for a new screen. */
	public void clearSprites() {
		// A new screen numbers its sprites from 0 again.
		spriteCount = 0;
		selected = -1;
		previousSelected = -1;
		activeLayer = -1;
		resetSpriteIds();
		nextSpriteId = 0;
		fullRepaint = true;
	}

	/**
	 * Gives sprite i the keys and takes them from the one selected before. When i is no longer
	 * in the list, the selection goes back to the sprite selected before it.
	 */
	public void setSelected(int i) {
		// An index past the list falls back to the sprite selected before; -1 leaves no sprite
		// with the keys.
		if (i >= spriteCount)
			i = previousSelected;
		if (selected >= 0 && selected < spriteCount && selected != i)
			sprites[selected].setEnabled(false);
		// The sprite given up is remembered only when the selection changes and that sprite is
		// still in the list.
		if (selected != i && selected < spriteCount)
			previousSelected = selected;
		selected = i;
		if (i >= 0)
			sprites[i].setEnabled(true);
	}

	// Slot lists

	public void addSlotWidget(int slot, Widget w) {
		if (w == null)
			return;
		int n = slotCounts[slot];
		// The row is reallocated one longer on each add, so its length always equals the count.
		Widget[] row = new Widget[n + 1];
		System.arraycopy(slotSprites[slot], 0, row, 0, n);
		row[n] = w;
		slotSprites[slot] = row;
		slotCounts[slot] = n + 1;
		// A sprite number from the layout wins. nextSpriteId is moved past it so that number()
		// does not hand it out again.
		if (w.spriteId >= 0) {
			// the layout gives the widget's sprite number
			spriteLocations[w.spriteId][0] = slot;
			spriteLocations[w.spriteId][1] = n;
			if (nextSpriteId <= w.spriteId)
				nextSpriteId = w.spriteId + 1;
		} else if (w.locked)
			number(slot, n);
		// The widget's depth is its position in the slot, and its layer is the slot.
		w.setDepthAndLayer(n, slot);
	}

	public Widget getItem(int slot, int i) {
		return slotSprites[slot][i];
	}

	/** Keeps the first keep widgets of the slot and drops the rest. */
	public void truncateSlot(int keep, int slot) {
		int n = slotCounts[slot];
		if (keep >= n)
			return;
		// Dropped widgets mark their area first, so what lay under them is painted again.
		for (int i = keep; i < n; i++)
			if (slotSprites[slot][i] != null)
				slotSprites[slot][i].redrawOverlaps((byte) 56);
		Widget[] row = new Widget[keep];
		System.arraycopy(slotSprites[slot], 0, row, 0, keep);
		slotSprites[slot] = row;
		slotCounts[slot] = keep;
	}

	/**
	 * Takes the widget out of the slot's frame changes: it is locked and gets the next sprite
	 * number, and it stays where it is painted.
	 */
	public void lockWidget(int slot, int i) {
		slotSprites[slot][i].locked = true;
		number(slot, i);
	}

	// Gives the widget at this slot position the next sprite number, once.
	private void number(int slot, int i) {
		// Only numbers below nextSpriteId can be in use. A position that already has a number
		// keeps it.
		for (int k = 0; k < nextSpriteId; k++)
			if (spriteLocations[k][0] == slot && spriteLocations[k][1] == i)
				return;
		spriteLocations[nextSpriteId][0] = slot;
		spriteLocations[nextSpriteId][1] = i;
		nextSpriteId++;
	}

	public void clearLayer(int slot) {
		// Unlike truncateSlot, this marks nothing for repaint.
		slotSprites[slot] = new Widget[0];
		slotCounts[slot] = 0;
	}

	// Sprite numbers

	/** The widget with sprite number n. */
	public static Widget getSprite(int n) {
		// n must be in use: an unused number holds -1, and the lookup throws.
		return slotSprites[spriteLocations[n][0]][spriteLocations[n][1]];
	}

	/** Number of sprite numbers in use. */
	public int count() {
		return nextSpriteId;
	}

	/** Puts the widget at this slot position under the current sprite number. */
	public void setCurrentSprite(int slot, int i) {
		spriteLocations[CURRENT_SPRITE][0] = slot;
		spriteLocations[CURRENT_SPRITE][1] = i;
		// Keeps number 0 from being handed out again by number().
		if (nextSpriteId <= CURRENT_SPRITE)
			nextSpriteId = CURRENT_SPRITE + 1;
	}

	public int currentSpriteId() {
		return CURRENT_SPRITE;
	}

	private static void resetSpriteIds() {
		for (int i = 0; i < MAX_SPRITE_IDS; i++) {
			spriteLocations[i][0] = -1;
			spriteLocations[i][1] = -1;
		}
	}
}
