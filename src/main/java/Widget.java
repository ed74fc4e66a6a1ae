/*
 * Models one on-screen element whose integer type picks its behaviour: an image, a progress bar, a
 * wrapped or scrolling text block, a rolling number counter, a grid of items, a panel, or a
 * language selector. The create methods build and configure new widgets, update advances per-type
 * state from GameUtil flags, and paint redraws either the whole bounds or each queued dirty
 * rectangle through paintClipped. Any change to bounds or content calls redrawOverlaps, which
 * queues this widget's area on every overlapping widget in the AppLifecycle slots and sprite list
 * and sets AppLifecycle.dirty. Text goes through layoutText, which runs wrapLines twice: first to
 * count lines, then to fill them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {
	
	public static final byte TYPE_IMAGE = 0;
	public static final byte TYPE_BAR = 1;
	public static final byte TYPE_TEXT = 3;
	public static final byte TYPE_COUNTER = 6;
	public static final byte TYPE_MENU = 7;
	public static final byte TYPE_COVER = 8;
	public static final byte TYPE_SELECTOR = 9;
	public static final byte TYPE_PANEL = 10;
	
	/**
	 * Styles are read only by the TYPE_BAR branch of paintClipped.
	 */
	public static final byte STYLE_INVENTORY = 0;
	public static final byte STYLE_VERTICAL = 1;
	public static final byte STYLE_STARS = 2;
	
	/**
	 * Selects which branch update and paintClipped take; compare against the TYPE_ constants.
	 */
	public byte type;
	public Rect bounds;
	/**
	 * enabled gates update, visible gates paint, and redrawNeeded makes paint repaint the full
	 * bounds instead of just the queued dirty rectangles.
	 */
	public boolean enabled, pressed, visible, redrawNeeded;
	/**
	 * Other widgets' redrawOverlaps calls queue a dirty rectangle here only when this priority is
	 * below their priorityLimit, unless a layer or depth rule applies.
	 */
	public byte priority;
	/**
	 * When true and the shared clipBounds is set, all painting of this widget is further cut to
	 * clipBounds.
	 */
	public boolean clipped = false;
	public boolean locked = false;
	
	public boolean showArrows = true;
	/**
	 * Static, so one clip area is shared by every widget with clipped set.
	 */
	public static Rect clipBounds = null; 
	/**
	 * A depth above 1000 makes redrawOverlaps dirty every intersecting slot widget regardless of
	 * layer or priority.
	 */
	public int depth;
	// The number AppLifecycle.getSprite finds this widget under, -1 for none.
	public int spriteId = -1;
	/**
	 * Slot index limit: overlapping widgets in slots above this are always dirtied by
	 * redrawOverlaps.
	 */
	public byte layerLimit;
	
	/**
	 * Flat left, top, right, bottom quadruples; dirtyCount counts shorts, not rectangles, so it
	 * always moves in steps of 4.
	 */
	public short[] dirtyRects;
	public short dirtyCount;
	
	/**
	 * Set by createText when the wrapped text is taller than the requested height.
	 */
	public boolean overflow = false;
	public short imageIndex = -1;
	
	/**
	 * Kept in 0..100 by setPercent and scaled against the bar size when painted.
	 */
	public short percent;
	
	public byte style;
	public int textId;
	/**
	 * When 1, bounds.left is treated as the horizontal centre and paint and overlap tests shift
	 * left by half the width.
	 */
	public byte centered;
	public int fontId;
	/**
	 * One char array per wrapped line, built by layoutText; must be null before layoutText runs
	 * because wrapLines only counts when it is null.
	 */
	public char[][] lines = null;
	public int lineHeight;
	/**
	 * Zero or negative pixel offset added to each line's y; 0 shows the first line at the top.
	 */
	public int scrollY = 0;
	public byte scrollPercent = 0;
	/**
	 * When both are non-null, layoutText replaces the first occurrence of target in the text with
	 * replacement.
	 */
	public String replacement = null;
	public String target = null;
	public String text = null;
	
	public boolean scrollable;
	
	/**
	 * displayText is the value shown now; nextText is the value rolling in during a counter
	 * animation.
	 */
	public StringBuffer displayText;
	public StringBuffer nextText;
	/**
	 * Counter animation frame: 0 means idle, 1 to 7 while rolling; paint slides digits by frame
	 * eighths of the font height.
	 */
	public int frame;
	public int rollTimer = -1;
	
	/**
	 * selectedIndex wraps within 0..itemCount-1 in update.
	 */
	public int selectedIndex, itemCount;
	/**
	 * One bit per grid item, copied from GameUtil.achievementBits when the grid is built; a clear
	 * bit paints the item with a locked image.
	 */
	public int stateBits;
	
	public boolean showNav = false;
	/**
	 * Static group number shared by all panels when fetching their item widgets from Resources.
	 */
	public static byte groupId = 0;
	
	/**
	 * Copies r so the caller can reuse its Rect; a null r leaves bounds null, which most other
	 * methods then dereference.
	 */
	public Widget(Rect r) {
		if (r != null)
			this.bounds = new Rect(r);
		else
			this.bounds = null;
		enabled = false;
		pressed = false;
		visible = true;
		redrawNeeded = true;
		
		// 4 shorts per rectangle times 30 rectangles gives 120 entries.
		dirtyRects = new short[ 4 * 10 * 3 ]; // up to 30 zones
		dirtyCount = 0;	
	}
	
	/**
	 * Does nothing unless enabled; only counter, text and menu widgets have per-frame behaviour.
	 */
	public void update() {
		if (!enabled)
			return;
		
		switch (type) {
		
		case TYPE_COUNTER:
			if (GameUtil.isFlagSet(69)) {
				
				// The digits move inside the bounds on every frame, so the area is invalidated
				// before the frame advances.
				this.redrawOverlaps((byte) 56);
				
				frame ++;
				
				// The roll animation lasts 8 frames; at frame 8 the new value becomes the shown
				// value and the repeating timer (flag 69) started by setCounterValue is stopped.
				if (frame == 8) {
					frame = 0;
					// After this frame is 0 again, so paint stops sliding digits and shows the new
					// value statically.
					displayText = nextText;
					redrawNeeded = true;
					
					if (rollTimer != -1) {
						GameUtil.stopTimer(rollTimer);
						rollTimer = -1;
					}
				}
			}
			break;
			
		case TYPE_TEXT:
			// Scrolling only applies when the total text height exceeds the box; for 10 lines of
			// 10 px font plus 2 px spacing that is 120 px, so an 80 px box scrolls between 0 and
			// -40.
			if (lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) > bounds.height()) {
				
				// Flag 12 moves toward the top, clamped at 0; from scrollY -24 with lineHeight 12
				// it becomes -12 and scrollPercent 12 * 100 / 40 = 30.
				if (GameUtil.isFlagSet(12)) {
					scrollY += lineHeight;
					if (scrollY > 0)
						scrollY = 0;
					redrawOverlaps((byte) 56);
					if (scrollY == 0)
						scrollPercent = 0;
					else 
						scrollPercent = (byte) ((-scrollY) * 100 / (lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) - bounds.height()));		
				}
				
				if (GameUtil.isFlagSet(13)) {					
					// Flag 13 moves toward the bottom, clamped so the last line never rises above
					// the box bottom; from -36 it would reach -48, leaving 72 px below 80, so it
					// is set to -40 (100 percent).
					scrollY -= lineHeight;
					if (lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY < bounds.height())
						scrollY = bounds.height() - lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]);
					redrawOverlaps((byte) 56);
					if (scrollY == 0)
						scrollPercent = 0;
					else 
						scrollPercent = (byte) ((-scrollY) * 100 / (lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) - bounds.height()));		
				}
			}
			break;
			
		case TYPE_MENU:
			
			// Flag 15 selects the next item and flag 14 the previous one, both wrapping around
			// itemCount.
			if (GameUtil.isFlagSet(15)) {
				selectedIndex ++;
				if (selectedIndex >= itemCount)
					selectedIndex = 0;
				// Here only widgets with priority below 30, or in a slot above layerLimit, are
				// dirtied.
				redrawOverlaps((byte) 30);
			}
			
			if (GameUtil.isFlagSet(14)) {
				selectedIndex --;
				if (selectedIndex < 0)
					selectedIndex = itemCount - 1;
				redrawOverlaps((byte) 56);
			}
			
			// The item description is refreshed only when the selection actually moved this frame.
			if (!GameUtil.isFlagSet(15) && !GameUtil.isFlagSet(14))
				break;
			
			// update the first text widget of the group with the status of the selected item
			int slot = GameUtil.findSlotIndex(32);
				for (int i = 0; i < AppLifecycle.slotSprites[slot].length && AppLifecycle.slotSprites[slot][i] != null; i ++)
					if (AppLifecycle.slotSprites[slot][i].type == Widget.TYPE_TEXT) {
						// A new description always starts unscrolled.
						AppLifecycle.slotSprites[slot][i].scrollY = 0;
						// With no bits set at all, text 59 is shown whatever item is selected.
						if (GameUtil.achievementBits == 0) {
							AppLifecycle.slotSprites[slot][i].setTextId(59);
						} else {
							// Bit selectedIndex of achievementBits decides whether the item gets its
							// own text (156 + selectedIndex) or one of the fallback texts.
							if ((GameUtil.achievementBits & (1 << selectedIndex)) != 0) {
								AppLifecycle.slotSprites[slot][i].setTextId(156 + selectedIndex);   
								break;
							} else {
								// Example: difficulty 1 and selectedIndex 5 passes the check and
								// shows text 58; difficulty 0 and selectedIndex 5 falls through to
								// text 60.
								if ((GameUtil.difficulty == 0 && selectedIndex < 4) || 
									(GameUtil.difficulty == 1 && selectedIndex < 12) ||
									GameUtil.difficulty == 2)
								{
									// target and replacement are set only around setTextId so
									// layoutText substitutes the number, then cleared so later
									// layouts of this widget don't substitute again.
									AppLifecycle.slotSprites[slot][i].target = "%";
									// Example: selectedIndex 3 and totalPoints 21000 put "9000" in
									// place of "%".
									AppLifecycle.slotSprites[slot][i].replacement = "" + (selectedIndex * 10000 - GameUtil.totalPoints());
									AppLifecycle.slotSprites[slot][i].setTextId(58);
									AppLifecycle.slotSprites[slot][i].target = null;
									AppLifecycle.slotSprites[slot][i].replacement = null;
								} else {
									AppLifecycle.slotSprites[slot][i].setTextId(60);
								}
								break;
							}
						}
						break;
					}
			
			break;
		}
	}
	
	/**
	 * The old area is invalidated with limit 56, then the new area with this widget's own
	 * priority, so both places get repainted.
	 */
	public final void shiftBounds(int dx, int dy) {
		redrawOverlaps((byte) 56);
		bounds.shift(dx, dy);
		redrawNeeded = true;
		this.redrawOverlaps(priority);
	}
	
	public final void moveBounds(int left, int top) {
		redrawOverlaps((byte) 56);
		bounds.moveTo(left, top);
		redrawNeeded = true;
		this.redrawOverlaps(priority);
	}
	
	/**
	 * Only the old area is invalidated; the new position is drawn through this widget's
	 * redrawNeeded and overlapping widgets are not told.
	 */
	public final void shiftSilently(int dx, int dy) {
		redrawOverlaps((byte) 56);
		bounds.shift(dx, dy);
		redrawNeeded = true;
	}
	
	public void setEnabled(boolean value) {
		enabled = value;
	}
	
	/**
	 * Showing only flags this widget for a full repaint; hiding invalidates overlapping widgets so
	 * the area behind it gets redrawn. Repeating the current value does nothing.
	 */
	public final void setVisible(boolean value) {
		if (value == true) {
			if (!visible) {
				redrawNeeded = true;
				visible = true;
			}
		} else {
			if (visible) {
				this.redrawOverlaps((byte) 56);
				visible = false;
			}
		}
	}
	
	/**
	 * Invalidates even when the value is unchanged.
	 */
	public final void setClipped(boolean value) {
		clipped = value;
		this.redrawOverlaps((byte) 56);
	}
	
	/**
	 * Bounds match the image's size at x, y; the image at index must already be loaded in
	 * Resources.images.
	 */
	public final Widget createImage(short x, short y, short index, byte priority) {
		Widget w = new Widget(new Rect(x, y, x + Resources.images[index].getWidth(), y + Resources.images[index].getHeight()));
		w.type = TYPE_IMAGE;
		w.priority = priority;
		w.imageIndex = index;
		return w;
	}
	
	public final Widget createPanel(int x, int y, byte priority) {
		// Panels have a fixed 82 by 93 size; their content comes from Resources group 41 at paint
		// time.
		Widget w = new Widget(new Rect(x, y, x + 82, y + 93));
		w.type = TYPE_PANEL;
		w.priority = priority;		
		return w;
	}
	
	public final Widget createBar(int left, int top, int width, int height, byte priority, byte style) {
		Widget w = new Widget(new Rect(left, top, left + width, top + height));
		w.type = TYPE_BAR;
		w.priority = priority;
		w.percent = 0;
		w.style = style;
		return w;
	}
	
	public final Widget createText(int left, int top, int width, int height, byte priority, int textId, int fontId) {
		Widget w = new Widget(new Rect(left, top, left + width, top + height));
		w.type = TYPE_TEXT;
		w.priority = priority;
		w.textId = textId;
		w.centered = 0;
		w.fontId = fontId;
		// Layout errors are printed and swallowed, which can leave w.lines null; the overflow test
		// below checks for that.
		try {
			if (textId != -1)
				w.layoutText(textId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (w.lines != null && w.lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY > height) {
			// Only text ids 41, 40 and 193 are made scrollable here; other overflowing texts just
			// get the overflow flag.
			if (textId == 41 || textId == 40 || textId == 193) {
				w.scrollable = true;
			}
			w.overflow = true;
		} else
			w.overflow = false;
		
		return w;
	}
	
	/**
	 * The old bounds are copied first because setSize changes bounds in place and the copy is the
	 * reference for alignTo.
	 */
	public final void fitToImage() {
		Rect center = new Rect(bounds);
		bounds.setSize(Resources.images[imageIndex].getWidth(), Resources.images[imageIndex].getHeight());
		bounds.alignTo(center, false);
	}
	
	public final Widget createLabel(Widget w, byte priority, String text, int fontId) {
		// The label starts sized to the string in the given font and is aligned against w's bounds
		// before layout.
		Rect r = new Rect(0, 0, GameUtil.stringWidth(text, fontId), GameUtil.fontHeight(fontId));
		
		r.alignTo(w.bounds, false);
		Widget label = new Widget(r);
		label.type = TYPE_TEXT;
		label.priority = priority;
		label.textId = -1;
		label.text = new String(text);
		label.centered = 0;
		label.fontId = fontId;
		// A text with a space that is not its last char takes the wrapped branch of layoutText,
		// which swaps in Resources.defaultBounds when that is set.
		label.layoutText(-1);
		
		return label;
	}
	
	/**
	 * Grid size is the furthest right and bottom edge of the item widgets in Resources group 33,
	 * whose bounds are relative to the grid's top-left.
	 */
	public final Widget createGrid(int left, int top) {
		
		// calculate grid bounds using available items
		short maxRight, maxBottom;
		maxRight = maxBottom = 0;
		int count = Resources.count(33, 0);
		for (int i = 0; i < count; i++) {
			Widget it = Resources.getWidget(33, 0, i);
			if (it.bounds.right > maxRight)
				maxRight = it.bounds.right;
			if (it.bounds.bottom > maxBottom)
				maxBottom = it.bounds.bottom;
		}
		Widget w = new Widget(new Rect(left, top, left + maxRight, top + maxBottom));
		// left and top only shape the initial Rect; the grid always ends up with its top-left at
		// 5, 5.
		w.bounds.moveTo(5, 5);
		w.type = Widget.TYPE_MENU;
		w.selectedIndex = 0;
		w.itemCount = count;
		w.stateBits = GameUtil.achievementBits;
		
		return w;
	}
	
	public final Widget createSelector(int top) {
		// The selector spans 128 px wide and is 4 px taller than font 0.
		Widget selector = new Widget(new Rect(0, top, 128, top + GameUtil.fontHeight(0) + 4));
		selector.type = TYPE_SELECTOR;
		return selector;
	}
	
	/**
	 * The counter starts sized to the current string and takes its position from position via
	 * moveTo.
	 */
	public final Widget createCounter(Rect position, String currentValue, int fontId) {
		Rect r = new Rect(0, 0, GameUtil.stringWidth(currentValue, fontId), GameUtil.fontHeight(fontId));
		r.moveTo(position);
		Widget counter = new Widget(r);
		counter.type = TYPE_COUNTER;
		counter.nextText = new StringBuffer(currentValue);
		counter.displayText = new StringBuffer(currentValue);
		counter.frame = 0;
		counter.fontId = fontId;
		return counter;
	}
	
	public final void setCounterValue(int value) {
		
		// Frame 0 means no roll is running, so a new one is started with a timer and the widget
		// enabled; during a roll only the target text and bounds are replaced, and the roll
		// continues from its current frame.
		if (frame == 0) {
			// The number is converted to text through StringBuffer.append, so negative values keep
			// their minus sign.
			nextText = new StringBuffer("");
			nextText.append(value);
			Rect r = new Rect(0, 0, GameUtil.stringWidth(nextText.toString(), fontId), GameUtil.fontHeight(fontId));
			r.moveTo(bounds);
			// The old area is invalidated before bounds is replaced and the new area after,
			// because a new value can have a different width.
			this.redrawOverlaps((byte) 56);
			bounds = r;
			frame = 1;
			
			// The timer id is kept in rollTimer so update can stop it when the roll reaches frame
			// 8.
			rollTimer = GameUtil.addTimer(1, 69, true);
			GameUtil.releaseTimer(rollTimer);
			enabled = true;
			
			this.redrawOverlaps((byte) 56);
		} else {
			nextText = new StringBuffer("");
			nextText.append(value);
			Rect r = new Rect(0, 0, GameUtil.stringWidth(nextText.toString(), fontId), GameUtil.fontHeight(fontId));
			r.moveTo(bounds);
			this.redrawOverlaps((byte) 56);
			bounds = r;
			this.redrawOverlaps((byte) 56);
		}
	}
	
	/**
	 * Precondition: lines must be null on entry, since the first wrapLines pass only counts when
	 * lines is null.
	 */
	public final void layoutText(int index) {
		
		// A page-wide font, when set, overrides the widget's own fontId for layout and painting.
		if (Resources.pageFontId != -1)
			fontId = Resources.pageFontId;
		
		// && binds tighter than ||: a resource text wraps unless Resources marks it one-line, and
		// a literal text wraps only if it has a space before its last char, so "New game" wraps
		// but "OK" and "OK " do not.
		if (index != -1 && !Resources.isOneLine(index) || (index == -1 && (text.indexOf(" ") != -1 && text.indexOf(" ") != text.length() - 1))) {
			// wrapped text takes the default bounds, if any
			if (Resources.defaultBounds != null)
				bounds = new Rect(Resources.defaultBounds);
		} else {
			// A single-line text keeps its top-left and gets exactly the string width and one line
			// height.
			bounds = new Rect(bounds.left, bounds.top, bounds.left + GameUtil.stringWidth(index != -1 ? new String(Resources.texts[index]) : text, fontId), bounds.top + (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]));
		}
		
		if (target != null && replacement != null) {
			if (index != -1)
				text = Resources.getText(index);
			// Only the first occurrence is replaced; target must occur in the text, otherwise
			// substring(0, -1) throws. index becomes -1 so wrapLines reads the substituted text.
			text = text.substring(0, text.indexOf(target)) + replacement + text.substring(text.indexOf(target) + target.length());
			index = -1;
		}
		
		// first pass counts the lines, second pass fills them
		int count = wrapLines(index);
		lines = new char[count][];
		
		wrapLines(index);
		
		if (lines.length >= 1) {
			Rect oldBounds = new Rect(bounds);
	        // The height shrinks to fit shorter text, while moveTo(oldBounds) keeps the top-left;
	        // taller text keeps the box height and scrolls.
	        if (lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) < bounds.height()) {
	        	bounds.setSize(bounds.width(), lines.length * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]));
	        	bounds.moveTo(oldBounds);
	        }
	        this.redrawOverlaps((byte) 56);
		}
		// update moves scrollY by this many pixels per scroll step.
		lineHeight = GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId];
	}
	
	/**
	 * The value is cast to short before clamping, so values outside short range wrap first; 150
	 * becomes 100 and -5 becomes 0.
	 */
	public final void setPercent(int value) {
		percent = (short) value;
		if (percent > 100)
			percent = 100;
		if (percent < 0) 
			percent = 0;
        redrawOverlaps((byte) 56);
	}
	
	/**
	 * Returns the number of lines; fills lines as well when it is non-null. lineWidth is in pixels
	 * against maxWidth, while lineBuffer holds at most bounds.width() chars.
	 */
	private final int wrapLines(int index) {
		int textLength, line, lineWidth, bufferLength, maxWidth, lastSpace, startSearch;
		String source;
		
		if (index != -1) {
			textLength = Resources.texts[index].length;
			source = new String(Resources.texts[index]);
		} else {
			textLength = text.length();
			source = new String(text);
		}
		
		maxWidth = bounds.width();
		
		// LAYOUT
		line = 0;
		lineWidth = 0;
		bufferLength = 0;
		lastSpace = -1;
		// Index in source where the current line began, used to detect when backing up to
		// lastSpace would go into an earlier line.
		startSearch = -1;
		char[] lineBuffer = new char[maxWidth];
		
		for (int i = 0; i < textLength; i ++) {
			// write char
			char ch = source.charAt(i);
			lineBuffer[bufferLength ++] = ch;
			
			// current char is LF
			if (ch == '\n') {
				if (lines != null) {
					// If the line grew too wide before the line feed, it is split at the last
					// space in the buffer into two stored lines; the counting pass adds the same
					// extra line below.
					if (lineWidth > maxWidth) {
						int k = bufferLength - 1;
						while (k > 0 && lineBuffer[k] != ' ') { k--; }
					    	
						lines[line] = new char[k];
						for (int j = 0; j < k; j++) {
					        	lines[line][j] = lineBuffer[j];
					    }
						line++;
				    
						// The second part skips both the space and the line feed, hence the - 2.
						lines[line] = new char[bufferLength - k - 2];
						for (int j = k + 1; j < bufferLength - 1; j++) {
							lines[line][j - k - 1] = lineBuffer[j];
					    }
					} else {
						lines[line] = new char[bufferLength - 1];
						for (int j = 0; j < bufferLength - 1; j++) {
							lines[line][j] = lineBuffer[j];
					    }
					}
				} else {
					if (lineWidth > maxWidth) {
						line ++;
					}
				}
				line ++;
				
				// reset line and word
				lineWidth = 0;
				bufferLength = 0;
				startSearch = i;
				
			} else if (ch == ' ') {
				
				// current char is SPACE
				if (lineWidth == maxWidth) { // line exactly fills the width
					// On an exact fit the buffer, including the space just written, becomes the
					// line.
					if (lines != null) {
						lines[line] = new char[bufferLength];
					    for (int j = 0; j < bufferLength; j++) {
					        lines[line][j] = lineBuffer[j];
					    }
					}
					line ++;
					
					// reset line and word
					lineWidth = 0;
					bufferLength = 0;
					
				} else if (lineWidth > maxWidth) { // line overflowed
					// Overflow at a space: the buffer backs up to the previous space and the text
					// before it becomes the line.
					if (lines != null) {
						bufferLength -= 2; // back to the last space
						while (bufferLength >= 0 && lineBuffer[bufferLength] != ' ') bufferLength--;
					    if (bufferLength != -1) {
					        lines[line] = new char[bufferLength];
					        for (int j = 0; j < bufferLength; j++) {
			        			lines[line][j] = lineBuffer[j];
					        }
					    } else {
					    	// A word with no earlier space in the buffer yields a line reading
					    	// "!ERROR:" plus index.
					    	lines[line] = new StringBuffer().append("!ERROR:").append(index).append("!").toString().toCharArray();
					    }
					}
					line ++;
					
					// reset line and word
					lineWidth = 0;
					// Rewinding i to lastSpace makes the loop's i++ restart scanning at the first
					// char of the overflowing word.
					i = lastSpace;
					
					// If lastSpace lies before the current line's start, rewinding would rescan
					// earlier text, so scanning resumes at the next space or line feed after
					// startSearch instead, and stops with the current count when neither exists.
					if (lastSpace < startSearch) {
						String s = "";
						for (int k = 0; k <= bufferLength; k++)
							s = s + lineBuffer[k];
						int nextSpace = source.indexOf(' ', startSearch);
						if (nextSpace == -1 || 
							nextSpace > source.indexOf('\n', startSearch + 1) && source.indexOf('\n', startSearch + 1) != -1) {
							i = source.indexOf('\n', startSearch + 1);
						} else
							i = nextSpace;
						if (i == -1)
							return line;
					}
					startSearch = lastSpace + 1;
				    bufferLength = 0;
				    
				} else {
					lineWidth += GameUtil.charWidth(ch, fontId);
				}
				lastSpace = i; // remembers the last SPACE
			} else {
				// any other char
				if (lineWidth >= maxWidth) {
					// Same backtracking as the space case, but with only one char to drop, since
					// no space was written at the end.
					if (lines != null) {
						bufferLength -= 1; // back to the last space
						while (bufferLength >= 0 && lineBuffer[bufferLength] != ' ') bufferLength--;
					    if (bufferLength != -1) {
					        lines[line] = new char[bufferLength];
					        for (int j = 0; j < bufferLength; j++) {
					        	lines[line][j] = lineBuffer[j];
					        }
					    } else {
					    	lines[line] = new StringBuffer().append("!ERROR:").append(index).append("!").toString().toCharArray();
					    }
					}
					line ++;
					i = lastSpace;
					
					// reset line and word
					lineWidth = 0;
					
					if (lastSpace < startSearch) {
						String s = "";
						for (int k = 0; k <= bufferLength; k++)
							s = s + lineBuffer[k];
						int nextSpace = source.indexOf(' ', startSearch);
						if (nextSpace == -1 || 
							nextSpace > source.indexOf('\n', startSearch + 1) && source.indexOf('\n', startSearch + 1) != -1) {
							i = source.indexOf('\n', startSearch + 1);
						} else
							i = nextSpace;
						if (i == -1)
							return line;
					}
					startSearch = lastSpace + 1;
				    bufferLength = 0;
				} else {
					// no letter spacing after the last char or after '_'
					lineWidth += GameUtil.charWidth(ch, fontId) + ((i != textLength - 1 && ch != '_') ? GameUtil.charSpacings[fontId] : 0);
				}
			}
		}
		// Chars left after the loop form the final line.
		if (bufferLength > 0) {
			line ++;
			if (lines != null) {
				lines[line - 1] = new char[bufferLength];
				for (int i = 0; i < bufferLength; i ++)
					lines[line - 1][i] = lineBuffer[i];
			}
		}
		
		return line;
	}

	/**
	 * layerLimit is truncated to a byte, so values above 127 wrap.
	 */
	public final void setDepthAndLayer(int depth, int layerLimit) {
		this.depth = depth;
		this.layerLimit = (byte) layerLimit;
		this.redrawOverlaps((byte) 56);
	}
	
	/**
	 * The top-left is kept and the size is taken from the image; the old area is invalidated
	 * before bounds changes and the new one is drawn through redrawNeeded.
	 */
	public final void setImage(int index) {
		imageIndex = (short) index;
		Image img = Resources.images[index];
		Rect newBounds = new Rect(0, 0, img.getWidth(), img.getHeight());
		newBounds.moveTo(bounds);
		redrawNeeded = true;
		this.redrawOverlaps((byte) 56);
		bounds = new Rect(newBounds);
	}
	
	/**
	 * lines is cleared to meet layoutText's precondition. scrollable is set when fewer whole lines
	 * fit than exist (height 50 and line height 12 fit 4, so 5 lines scroll) and is never reset to
	 * false here.
	 */
	public final void setTextId(int id) {
		textId = id;
		lines = null;
		layoutText(id);
		if (bounds.height() / (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) < lines.length) {
	    	scrollable = true;
		}
		redrawNeeded = true;
	}
	
	/**
	 * Same as setTextId for a literal string; textId becomes -1 so layoutText reads text.
	 */
	public void setText(String str) {
		textId = -1;
		lines = null;
		text = str;
		layoutText(textId);
		if (bounds.height() / (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) < lines.length) {
	    	scrollable = true;
		}
		this.redrawOverlaps((byte) 56);
		redrawNeeded = true;
	}
	
	public void paintClipped(Graphics g, Rect clipRect) {
		
		switch (type) {
		
		case TYPE_TEXT:
			// A centred text is drawn half its width to the left of bounds.left.
			int tx = 0;
			if (centered == 1) 
				tx = -(bounds.width() >> 1);
			g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
			// Starts with both arrow bits set; drawn lines clear them below.
			int arrowBits = 3;
			for (int i = 0; i < lines.length; ++i) {
				if (i * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY < bounds.height() && i * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY >= 0) {
					GameUtil.drawString(new String(lines[i]), bounds.left + tx,  
					bounds.top + i * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY, g, fontId);

					// hide the up arrow at the top and the down arrow at the bottom
					if (i == 0) arrowBits = arrowBits ^ 1;
					// arrowBits bit 1 marks the up arrow and bit 2 the down arrow; the first line visible
					// at the top clears the up arrow, and the last line ending inside the box
					// clears the down arrow.
					if (i == lines.length - 1 && (i + 1) * (GameUtil.fontHeight(fontId) + GameUtil.lineSpacings[fontId]) + scrollY <= bounds.height()) arrowBits = arrowBits ^ 2;
				}
			}
			// Arrows sit 1 px right of the box, 4 px above and below its vertical middle, and are
			// drawn only if their strip is inside the clip, a full redraw is pending, or
			// AppState.forceRedraw is set.
			if (showArrows && scrollable) { 
		    	Image arrowUp = Resources.images[193];
				Image arrowDown = Resources.images[194];
				Rect rect = new Rect(bounds.right + tx + 1, bounds.top, bounds.right + tx + 1 + arrowUp.getWidth(), bounds.bottom);
				if (rect.intersects(clipRect) || redrawNeeded || AppState.forceRedraw) {
					g.setClip(bounds.right + tx + 1, bounds.top, arrowUp.getWidth(), bounds.height());
    				if ((arrowBits & 1) != 0)
        				g.drawImage(arrowUp, bounds.right + tx + 1, bounds.top + (bounds.height() >> 1) - arrowUp.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
					if ((arrowBits & 2) != 0)
        				g.drawImage(arrowDown, bounds.right + tx + 1, bounds.top + (bounds.height() >> 1) + 4, Graphics.TOP | Graphics.LEFT);
				}
				// The global force flag is consumed by whichever scrollable text widget paints
				// first.
				AppState.forceRedraw = false;
			}
			break;

		case TYPE_IMAGE:

			// intersect img with clip rect
			if (clipRect == null) {
				Rect r;
				r = new Rect(bounds);
				if (clipBounds != null && clipped && !r.intersects(clipBounds)) {
					redrawNeeded = false;
					return; 
				}
				
				g.setClip(r.left, r.top, r.width(), r.height());
			} else {

				// set clip to the cumulative quad size
				g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
				// Narrows the clip to the intersection of the dirty area, the widget's bounds and,
				// when clipped, clipBounds.
				g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());
				if (clipBounds != null && clipped)
					g.clipRect(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
			}
			
			g.drawImage(Resources.images[imageIndex], bounds.left, bounds.top, Graphics.TOP | Graphics.LEFT);
			break;

		// figure out the percentage    	    	
		case TYPE_BAR:    		
			
			switch (style) {
			case STYLE_INVENTORY:
				// The clip is one pixel larger than bounds because drawRect covers width + 1 by
				// height + 1 pixels.
				g.setClip(bounds.left, bounds.top, bounds.width() + 1, bounds.height() + 1);
				g.setColor(0x000000);
	        	g.drawRect(bounds.left, bounds.top, bounds.width(), bounds.height());
    	    	g.setColor(0x82b2be);
        		// The fill is inset 2 px inside the outline; width 53 at 50 percent fills (53 - 3)
        		// * 50 / 100 = 25 px.
        		g.fillRect(bounds.left + 2, bounds.top + 2, (bounds.width() - 3) * percent / 100, bounds.height() - 3);
				break;
				
			case STYLE_VERTICAL:
				g.setClip(bounds.left, bounds.top, bounds.width() + 1, bounds.height() + 1);
				g.setColor(0x264251);
        		g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height());
	        	g.setColor(0xee7215);
				// The lighter fill grows downward from the top edge in proportion to percent.
				g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height() * percent / 100);
				break;
				
			case STYLE_STARS:
				g.setClip(bounds.left, bounds.top, bounds.width() + 1, bounds.height() + 1);
				// Zero shows text 2 centred at the bottom, or "OFF" if that lookup throws.
				if (percent == 0) {
					String s;
					try {
						s = Resources.getText(2);
					} catch (Exception ex) {
						s = "OFF";
					}
					GameUtil.drawString(s, bounds.left + (bounds.width() - GameUtil.stringWidth(s, 0)) / 2, bounds.top + bounds.height() - GameUtil.fontHeight(0) - 1, g, 0);
				} else {
					// Four bars 3 px wide at 6 px steps, each a quarter taller than the last; bar
					// i is lit when percent * 4 / 100 > i, so 60 percent lights bars 0 and 1.
					for (int i = 0; i < 4; i++) {
						if (percent * 4 / 100 > i)
			        		g.setColor(0xffd940);
						else 
							g.setColor(0xb1a69e);
						g.fillRect(bounds.left + i * 3 * 2, bounds.top + bounds.height() * (4 - i - 1) / 4, 3, bounds.height() - bounds.height() * (4 - i - 1) / 4);
					}
				}
				break;
			}
        	break;

        case TYPE_COUNTER:
        	
        	int height = GameUtil.fontHeight(fontId);
        	g.setClip(bounds.left, bounds.top, bounds.right, height);
        	
        	int characterWidth = GameUtil.charWidth('0', fontId);
        	int diffFrom = 0;
        	int digitCount = displayText.length(); 
        	// When rolling between values of equal length, diffFrom counts the leading digits that
        	// stay the same; those are drawn still and only the rest slide.
        	if (frame != 0 && nextText.length() == digitCount) {
        		while (diffFrom < digitCount && nextText.charAt(diffFrom) == displayText.charAt(diffFrom))
        			diffFrom++;
        	}
        	
	        for (int i = 0; i < diffFrom; i++) {
	        	// Digits are right-aligned: digit i sits digitCount - i slots of char width plus 1
	        	// left of bounds.right.
	        	GameUtil.drawChar(displayText.charAt(i), bounds.right - (digitCount - i) * (characterWidth + 1), bounds.top, g, fontId);
			}

    		for (int i = diffFrom; i < digitCount; i++) {
	        	// Changing digits rise by frame eighths of the font height while the new digit
	        	// follows 2 px below; with height 8 and frame 4 the old digit is at top - 4 and
	        	// the new at top + 6.
	        	GameUtil.drawChar(displayText.charAt(i), bounds.right - (digitCount - i) * (characterWidth + 1), bounds.top - (frame * height >> 3), g, fontId);
				if (frame > 0 && i < nextText.length())
					GameUtil.drawChar(nextText.charAt(i), bounds.right - (digitCount - i) * (characterWidth + 1), height + bounds.top - (frame * height >> 3) + 2, g, fontId);
			}

	        for (int i = 0; i < diffFrom; i++) {
	        	GameUtil.drawChar(displayText.charAt(i), bounds.right - (digitCount - i) * (characterWidth + 1), bounds.top, g, fontId);
			}
	        
	        break;
        
        case TYPE_MENU:
        	
        	if (clipRect == null) {
				Rect r;
				r = new Rect(bounds);
				if (clipBounds != null && clipped && !r.intersects(clipBounds)) {
					redrawNeeded = false;
					return; 
				}
				
				g.setClip(r.left, r.top, r.width(), r.height());
			} else {

				// set clip to the cumulative quad size
				g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
				g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());
				if (clipBounds != null && clipped)
					g.clipRect(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
			}
        	
        	short itemImage;
        	// An item with its stateBits bit clear uses a locked image (183 for item image 152,
        	// otherwise 182); the selected item uses 184 when locked, else its own image index
        	// minus 3.
        	for (int i = 0; i < itemCount; i++) {
        		Widget w = Resources.getWidget(33, 0, i);
        		if (i != selectedIndex) {
        			if ((stateBits & (1 << i)) == 0) {
        				if (w.imageIndex == 152)
        					itemImage = 183;
        				else
        					itemImage = 182;
        			} else
        				itemImage = w.imageIndex;
        			g.drawImage(Resources.images[itemImage], bounds.left + w.bounds.left, bounds.top + w.bounds.top, Graphics.TOP | Graphics.LEFT);
        		} else {
        			if ((stateBits & (1 << i)) == 0)
        				itemImage = 184;
        			else
        				itemImage = (short) (w.imageIndex - 3);
        			// The selected image is centred on the item's place.
        			g.drawImage(Resources.images[itemImage], bounds.left + w.bounds.left - (Resources.images[itemImage].getWidth() - w.bounds.width()) / 2, bounds.top + w.bounds.top - (Resources.images[itemImage].getHeight() - w.bounds.height()) / 2, Graphics.TOP | Graphics.LEFT);
        		}
        	}
        	
       		break;
        	
        case TYPE_PANEL:
        	
			if (clipRect == null) {
				Rect r;
				r = new Rect(bounds);
				if (clipBounds != null && clipped && !r.intersects(clipBounds)) {
					redrawNeeded = false;
					return; 
				}
				
				g.setClip(r.left, r.top, r.width(), r.height());
			} else {

				// set clip to the cumulative quad size
				g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
				g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());
				if (clipBounds != null && clipped)
					g.clipRect(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
			}
        	
        	// Draws every item of the current panel group at offsets relative to the panel's
        	// top-left.
        	for (int i = 0; i < Resources.count(41, groupId); i++) {
        		Widget w = Resources.getWidget(41, groupId, i);
        		g.drawImage(Resources.images[w.imageIndex], bounds.left + w.bounds.left, bounds.top + w.bounds.top, Graphics.TOP | Graphics.LEFT);
        	}
        	break;
        	
        case TYPE_SELECTOR:
        	
			if (clipRect == null) {
				Rect r;
				r = new Rect(bounds);
				if (clipBounds != null && clipped && !r.intersects(clipBounds)) {
					redrawNeeded = false;
					return; 
				}
				
				g.setClip(r.left, r.top, r.width(), r.height());
			} else {

				// set clip to the cumulative quad size
				g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
				g.clipRect(bounds.left, bounds.top, bounds.width(), bounds.height());
				if (clipBounds != null && clipped)
					g.clipRect(clipBounds.left, clipBounds.top, clipBounds.width(), clipBounds.height());
			}
        	
        	if (showNav) {
	    		g.setColor(0xb6660d);
	    		// The highlight is a 19 px wide box centred across the selector width, measured
	    		// from x 0.
	    		g.fillRoundRect((bounds.width() - 19) / 2, bounds.top + 1, 19, bounds.height() - 1, 3, 3);
        	}

        	// The current language code is centred in font 0 over the highlight.
        	GameUtil.drawString(GameUtil.langCodes[GameUtil.languageIndex], (bounds.width() - GameUtil.stringWidth(GameUtil.langCodes[GameUtil.languageIndex], 0)) / 2, bounds.top + (bounds.height() - GameUtil.fontHeight(0)) / 2, g, 0);

        	if (showNav) {
        		// draw right labels
	        	int labelX = (bounds.width() + 19) / 2 + 5;
        		// Half of the codes go to the right and half to the left, wrapping round the list;
        		// with 5 codes at index 0 the right shows 1, 2 and the left shows 4, 3.
        		for (int i = 0; i < GameUtil.langCodes.length / 2; i++) {
        			int ind = (GameUtil.languageIndex + i + 1) % GameUtil.langCodes.length;
        			GameUtil.drawString(GameUtil.langCodes[ind], labelX, bounds.top + (bounds.height() - GameUtil.fontHeight(1)) / 2, g, 1);
        			labelX += GameUtil.stringWidth(GameUtil.langCodes[ind], 1) + 5;
        		}
        		// draw left labels
        		labelX = (bounds.width() - 19) / 2 - 5;
        		for (int i = 0; i < GameUtil.langCodes.length / 2; i++) {
        			int ind = GameUtil.languageIndex - i - 1;
        			while (ind < 0)
        				ind += GameUtil.langCodes.length;
        			GameUtil.drawString(GameUtil.langCodes[ind], labelX - GameUtil.stringWidth(GameUtil.langCodes[ind], 1), bounds.top + (bounds.height() - GameUtil.fontHeight(1)) / 2, g, 1);
        			labelX -= GameUtil.stringWidth(GameUtil.langCodes[ind], 1) + 5;
        		}
        		return;
        	}
        	
        	break;
        	
		}
	}
	
	/**
	 * Acts only on a change; redrawOverlaps also flags this widget itself for a full repaint.
	 */
	public final void setNavigation(boolean value) {
		if (showNav != value) {
			this.redrawOverlaps((byte) 56);
			showNav = value;
		}
	}
	
	/**
	 * A pending full redraw paints the whole bounds once; otherwise each queued dirty rectangle is
	 * painted, newest first. Both queue and flag are cleared afterwards.
	 */
	public void paint(Graphics g) {
		
		if (!visible)
			return;
		
		Rect paintBounds = new Rect(bounds);

		if (type == TYPE_TEXT && centered == 1) 
			paintBounds.shift(-(bounds.width() >> 1), 0);
				
		if (redrawNeeded) {
			
			if (clipped && clipBounds != null)
				paintBounds.intersect(clipBounds);
			
			paintClipped(g, paintBounds);
			
		} else {
			
			while (dirtyCount > 0) {
				paintBounds.set(bounds);

				if (type == TYPE_TEXT && centered == 1) 
					paintBounds.shift(-(bounds.width() >> 1), 0);
				
				// The last four entries hold the newest rectangle; the loop pops it by lowering
				// dirtyCount by 4.
				paintBounds.intersect(new Rect(dirtyRects[dirtyCount - 4], dirtyRects[dirtyCount - 3], dirtyRects[dirtyCount - 2], dirtyRects[dirtyCount - 1]));

				if (clipped && clipBounds != null)
					paintBounds.intersect(clipBounds);
				
				paintClipped(g, paintBounds);
				
				dirtyCount -= 4;
			}
		}
		
		dirtyCount = 0;
		redrawNeeded = false;
	}
	
	/**
	 * A rectangle inside an already queued one is dropped, and one enclosing a queued rectangle
	 * overwrites only the first such entry.
	 */
	public void addDirtyRect(Rect r) {
		
		// reduce clutter rendering
		short left, top, right ,bottom;
		
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
		
		for (int i = 0; i < dirtyCount; i += 4) {
			if (Rect.contains(dirtyRects[i],  dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3], left, top, right, bottom))
				// skip rectangle
				return;
			if (Rect.contains(left, top, right, bottom, dirtyRects[i],  dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3])) {
				// replace the contained rectangle
				dirtyRects[i] = r.left;
				dirtyRects[i + 1] = r.top;	
				dirtyRects[i + 2] = r.right;
				dirtyRects[i + 3] = r.bottom;
				return;
			}
		}
		
		// When all 30 slots are used, the newest entry is overwritten: dirtyCount 120 drops to 116
		// and the new rectangle fills 116 to 119.
		if (dirtyCount + 4 > dirtyRects.length)
			dirtyCount -= 4;
		dirtyRects[dirtyCount ++] = r.left;
		dirtyRects[dirtyCount ++] = r.top;	
		dirtyRects[dirtyCount ++] = r.right;
		dirtyRects[dirtyCount ++] = r.bottom;
	}
	
	/**
	 * Also flags this widget for a full repaint, whatever the limit.
	 */
	public void redrawOverlaps(byte priorityLimit) {
		
		this.redrawNeeded = true;
		
		Rect thisBounds = new Rect(bounds);
		Rect testBounds = new Rect(0, 0, 0, 0);

		if (type == Widget.TYPE_TEXT && centered == 1) 
			thisBounds.shift(-(bounds.width() >> 1), 0);

		// include the scroll arrows
		if (scrollable)
			thisBounds.inflate(Resources.images[193].getWidth() + 1, GameUtil.lineSpacings[fontId]);
		
		// A cover widget always invalidates with priority limit 56, whatever the caller passed.
		if (type == Widget.TYPE_COVER) {
			priorityLimit = 56;
		}
		
		// Slot entries that are null are skipped; slotCounts bounds each slot's scan.
		for (int i = 0; i < GameUtil.activeSlots; i++) {
			for (int j = 0; j < AppLifecycle.slotCounts[i]; j++) {
				Widget w = AppLifecycle.slotSprites[i][j];
				if (w != null) { 
					testBounds.set(w.bounds);

					if (w.type == Widget.TYPE_TEXT && w.centered == 1) 
						testBounds.shift(-(testBounds.width() / 2), 0);
					
					// Widgets on a layer above layerLimit, widgets whose priority is lower than
					// priorityLimit, or any widget when depth exceeds 1000 are told to repaint the
					// overlapped area; 56 is passed as priorityLimit by most callers to reach every
					// lower priority.
					if (((i > layerLimit || priorityLimit > w.priority) || (depth > 1000)) && testBounds.intersects(thisBounds))
						w.addDirtyRect(thisBounds);
				}
			}
		}
		
        // Every intersecting sprite gets the dirty rectangle regardless of priority; entries below
        // spriteCount must be non-null.
        for (int i = 0; i < AppLifecycle.spriteCount; i++) {
            Widget w = AppLifecycle.sprites[i];
			testBounds.set(w.bounds);

			if (w.type == Widget.TYPE_TEXT && w.centered == 1) 
				testBounds.shift(-(testBounds.width() / 2), 0);

			if (testBounds.intersects(thisBounds))
                w.addDirtyRect(thisBounds);
        }
        
        // Tells the main loop that some widget has something to repaint.
        AppLifecycle.dirty = true;
	}

}
