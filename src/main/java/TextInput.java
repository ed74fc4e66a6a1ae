import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The letters game's entry cell. It sits on the current cell and takes one character from the
 * phone keypad: in letter style (1) keys 2 to 9 type letters, multi-tap (pressing the same key
 * again within TAP_TIME ms steps to the next letter on it); in digit style (2) keys 0 to 9 type
 * their digit. The canvas hands keypad keys to keyPressed.
 */
public class TextInput extends Widget {

	public static final int STYLE_LETTERS = 1;
	public static final int STYLE_DIGITS = 2;
	public static final int TAP_TIME = 1000;

	/**
	 * Indexed by the key's digit. Keys 0 and 1 hold no letters, so in letter style they type
	 * nothing.
	 */
	private static final String[] KEY_LETTERS = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

	// The entry that takes keypad input, if any.
	public static TextInput active = null;

	public String inputText = "";

	private int lastKey = -1;
	private int tapIndex;
	private long lastTapTime;

	public TextInput(Rect r) {
		super(r);
	}

	public static final TextInput create(Widget cell, int style, int fontId, byte priority) {
		TextInput entry = new TextInput(cell.bounds);
		entry.style = (byte) style;
		entry.fontId = fontId;
		entry.priority = priority;
		// The newest entry always becomes the active one, replacing any earlier entry.
		active = entry;
		return entry;
	}

	// Ends keypad input once the entries have been read, and empties the entry.
	public static final void reset() {
		if (active != null)
			active.inputText = "";
		active = null;
	}

	/**
	 * Called by the canvas for every key press. Returns true when the key was a keypad digit
	 * taken by the active entry, so it must not also act as a game key. The entry takes keys
	 * only while it is in the sprite list and the game is not paused.
	 */
	public static final boolean keyPressed(int keyCode) {
		if (active == null || GameUtil.suspended || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
			return false;
		// An active entry that is no longer among the sprites leaves the key to the game.
		for (int i = 0; i < AppLifecycle.spriteCount; i++) {
			if (AppLifecycle.sprites[i] == active) {
				active.typeKey(keyCode - Canvas.KEY_NUM0);
				return true;
			}
		}
		return false;
	}

	public final void setStyle(int style) {
		this.style = (byte) style;
		// Forgetting the last key makes the next press start at the first letter of its key.
		lastKey = -1;
	}

	// Moves the entry onto another cell, empty.
	public final void attach(Widget cell) {
		// This runs while bounds still hold the old cell.
		redrawOverlaps((byte) 56);
		bounds = new Rect(cell.bounds);
		lastKey = -1;
		setText("");
	}

	public void setText(String str) {
		inputText = str;
		text = str;
		redrawOverlaps((byte) 56);
	}

	private final void typeKey(int key) {
		if (style == STYLE_DIGITS) {
			setText(String.valueOf((char) ('0' + key)));
			return;
		}

		String letters = KEY_LETTERS[key];
		if (letters.length() == 0)
			return;
		long now = System.currentTimeMillis();
		// Example: key 2 pressed three times, each within 1000 ms of the last, gives A, B, C, and
		// a fourth press wraps to A. A gap of 1000 ms or more starts again at A.
		if (key == lastKey && now - lastTapTime < TAP_TIME)
			tapIndex = (tapIndex + 1) % letters.length();
		else
			tapIndex = 0;
		lastKey = key;
		lastTapTime = now;
		// Each press replaces the single character; it never appends.
		setText(letters.substring(tapIndex, tapIndex + 1));
	}

	public void paintClipped(Graphics g, Rect clipRect) {
		if (inputText.length() == 0)
			return;
		g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
		GameUtil.drawString(inputText, bounds.left + (bounds.width() - GameUtil.stringWidth(inputText, fontId)) / 2,
				bounds.top + (bounds.height() - GameUtil.fontHeight(fontId)) / 2, g, fontId);
	}
}
