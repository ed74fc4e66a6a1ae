import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * The game's data: texts of the chosen language, images, fonts and the screen layouts of
 * /layout.txt (its format is described at its top). Images are loaded in image sets, one per
 * part of the game, and released when another part needs the memory.
 *
 * The loader works in phases, numbered like the callers' arguments: 1 the texts, 2 the image
 * queue, 3 the images of the boot loading screen (group 0), 4 the layout data.
 */
public final class Resources {

	/**
	 * Image indexes from the layout must be below 229; imageSets and queue have the same length.
	 */
	public static Image[] images = new Image[229];
	public static Image[] fontImages = new Image[GameUtil.FONT_COUNT];
	public static char[][] texts;

	/**
	 * While set, wrapped texts are laid out in defaultBounds (a text page) and in font
	 * pageFontId (a page, a dialog or a panel text); release() clears both.
	 */
	public static Rect defaultBounds = null;
	public static int pageFontId = -1;
	// The page shown in a dialog, the tutorial or the panel: its area, first line and text id.
	public static Rect currentPageRect;
	public static int pageIndex;
	public static int pageId;

	// Updated once per boot loading step; it shows nothing.
	public static Widget statusBar = new Widget(null);

	// Widget records of a layout: type, x, y, width, height, image or style or font, percent or
	// centered, sprite number.
	private static final int REC = 8;
	// group id -> short[frame][records]
	private static Hashtable frames = new Hashtable();
	// group id -> short[frame][x, y, x, y ...]
	private static Hashtable points = new Hashtable();
	// group id -> Widget[frame][] built by getWidget
	private static Hashtable templates = new Hashtable();

	// Image sets: the set ids, and for each image a bit per set it belongs to.
	private static int[] setIds;
	/**
	 * Bit k stands for the set setIds[k], so there can be at most 32 sets.
	 */
	private static int[] imageSets = new int[images.length];
	// game state -> set index, -1 for none
	private static int[] stateSets = new int[64];
	private static int[] fontIds;
	private static boolean[] oneLine;

	// Phase 2: the images still to load; phase 1: the texts are due.
	private static int[] queue = new int[images.length];
	private static int queueSize;
	private static int queueNext;
	private static int fontNext;
	private static boolean textsDue;
	private static int language;

	/** Reads the layout data (phase 4) and queues every font and image for the boot loader. */
	public final void init(byte phase) {
		// The layout fills imageSets first; the queue then holds every image that belongs to some
		// set.
		readLayout();
		queueSize = 0;
		queueNext = 0;
		for (int i = 0; i < images.length; i++)
			if (imageSets[i] != 0)
				queue[queueSize++] = i;
		fontNext = 0;
	}

	public final void beginLoading() {
		textsDue = true;
	}

	/** Runs one step of a phase; 10 means the phase has nothing left. */
	public final int loadStep(byte phase) {
		switch (phase) {
		case 1:
			// The texts are read in one step, once per beginLoading.
			if (textsDue) {
				readTexts();
				textsDue = false;
			}
			break;
		case 2:
			// One image is loaded per call, and the phase is returned while images remain.
			loadNextImage();
			if (queueNext < queueSize)
				return phase;
			break;
		case 3:
			// All of the boot screen's images load in this single step.
			loadGroupImages(0);
			break;
		}
		return 10;
	}

	public final void loadLanguage(int index) {
		language = index;
		readTexts();
	}

	/** True while the phase has steps left. */
	public static boolean hasStepsLeft(int phase) {
		switch (phase) {
		case 1:
			return textsDue;
		case 2:
			return queueNext < queueSize;
		}
		return false;
	}

	/** Loads the next font of the boot loader; false once every font is loaded. */
	public static boolean loadNextFont() {
		if (fontNext == fontIds.length)
			return false;
		loadFont(fontIds[fontNext++]);
		return true;
	}

	/** Loads the next queued image; false once the queue is empty. */
	public static boolean loadNextImage() {
		if (queueNext == queueSize)
			return false;
		loadImage(queue[queueNext++]);
		return true;
	}

	/** Loads every font and image still queued. */
	public static void loadAll() {
		while (loadNextFont())
			;
		while (loadNextImage())
			;
	}

	/** Number of load steps the boot loader gives fonts; other sets have none. */
	public static int getFontLoadSteps(int set) {
		return set == -1 ? fontIds.length - fontNext : 0;
	}

	public static boolean needsLoading(byte state) {
		return getLoadSteps(state) > 0;
	}

	/** Number of images of the state's set not loaded yet. */
	public static int getLoadSteps(byte state) {
		int n = 0;
		int mask = stateMask(state);
		for (int i = 0; i < images.length; i++)
			if ((imageSets[i] & mask) != 0 && images[i] == null)
				n++;
		return n;
	}

	/** Releases the images the state does not need and queues its missing ones. */
	public static void startLoading(byte state) {
		int mask = stateMask(state);
		// Images of set 0 stay loaded in every state.
		int keep = mask | 1 << setIndex(0);
		queueSize = 0;
		queueNext = 0;
		for (int i = 0; i < images.length; i++) {
			// An image the state needs is kept even when another set shares it.
			if ((imageSets[i] & keep) == 0)
				images[i] = null;
			else if ((imageSets[i] & mask) != 0 && images[i] == null)
				queue[queueSize++] = i;
		}
		// Lets the memory of released images be reclaimed before the queue loads new ones.
		System.gc();
	}

	/** Releases every image but those of set 0, and ends a page's text layout as release() does. */
	public static void reset() {
		release();
		int keep = 1 << setIndex(0);
		for (int i = 0; i < images.length; i++)
			if ((imageSets[i] & keep) == 0)
				images[i] = null;
		queueSize = 0;
		queueNext = 0;
		System.gc();
	}

	/** Loads the images of the state's set now. */
	public static void loadStateImages(int state) {
		int mask = stateMask(state);
		for (int i = 0; i < images.length; i++)
			if ((imageSets[i] & mask) != 0)
				loadImage(i);
	}

	/** Puts the image into the given set only; set 0 keeps it loaded. */
	public static void assignImageSet(int image, int set) {
		// Replaces every set the image was in before.
		imageSets[image] = 1 << setIndex(set);
	}

	/** Ends a page's text layout: wrapped texts take their own bounds and font again. */
	public static void release() {
		defaultBounds = null;
		pageFontId = -1;
	}

	public static String getText(int id) {
		// Returns a new String on every call.
		return new String(texts[id]);
	}

	/** True for texts laid out on one line (labels). */
	public static boolean isOneLine(int id) {
		// Ids past the end of the list are not one-line.
		return id < oneLine.length && oneLine[id];
	}

	/** Little-endian int, as the save record stores it. */
	public static int readInt(byte[] b, int off) {
		// For example, bytes 01 02 00 00 give 0x0201 = 513.
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	public static int getFrameCount(int group) {
		short[][] f = (short[][]) frames.get(new Integer(group));
		return f == null ? 0 : f.length;
	}

	public static int count(int group, int frame) {
		short[][] f = (short[][]) frames.get(new Integer(group));
		if (f == null || frame >= f.length)
			return 0;
		return f[frame].length / REC;
	}

	/** Point n of a frame as {x, y}. */
	public static short[] getFrameOffset(int group, int frame, int n) {
		// Points are stored flat: point n is at 2n and 2n + 1.
		short[] p = ((short[][]) points.get(new Integer(group)))[frame];
		return new short[] { p[n * 2], p[n * 2 + 1] };
	}

	/** Widget i of a frame; the same object on every call. */
	public static Widget getWidget(int group, int frame, int i) {
		Integer key = new Integer(group);
		// Templates are built once per frame at offset 0, 0 and shared, so changes made to them
		// persist.
		Widget[][] t = (Widget[][]) templates.get(key);
		if (t == null) {
			t = new Widget[getFrameCount(group)][];
			templates.put(key, t);
		}
		if (t[frame] == null) {
			short[] r = ((short[][]) frames.get(key))[frame];
			t[frame] = new Widget[r.length / REC];
			for (int k = 0; k < t[frame].length; k++)
				t[frame][k] = makeWidget(r, k * REC, 0, 0);
		}
		return t[frame][i];
	}

	/**
	 * New widgets for one frame of a slot, at the slot's position. Each gets its own priority,
	 * the first listed the highest, so drawBoard paints them bottom to top.
	 */
	public static Widget[] createSprites(int id, short frame) {
		short[][] f = (short[][]) frames.get(new Integer(id));
		if (f == null || frame < 0 || frame >= f.length)
			return new Widget[0];
		short[] r = f[frame];
		int n = r.length / REC;
		Widget[] list = new Widget[n];
		int dx = GameUtil.getSlotX(id);
		int dy = GameUtil.getSlotY(id);
		for (int i = 0; i < n; i++) {
			list[i] = makeWidget(r, i * REC, dx, dy);
			// For example, three records get priorities 2, 1 and 0.
			list[i].priority = (byte) (n - 1 - i);
		}
		return list;
	}

	private static Widget makeWidget(short[] r, int o, int dx, int dy) {
		int x = r[o + 1] + dx;
		int y = r[o + 2] + dy;
		Widget w;
		switch (r[o]) {
		case Widget.TYPE_IMAGE:
			// The image must already be loaded, because the widget's size is taken from it.
			Image img = images[r[o + 5]];
			w = new Widget(new Rect(x, y, x + img.getWidth(), y + img.getHeight()));
			w.imageIndex = r[o + 5];
			break;
		case Widget.TYPE_BAR:
			w = new Widget(new Rect(x, y, x + r[o + 3], y + r[o + 4]));
			w.style = (byte) r[o + 5];
			w.percent = r[o + 6];
			break;
		default:
			// no text until the code sets one
			w = new Widget(new Rect(x, y, x + r[o + 3], y + r[o + 4]));
			w.textId = -1;
			w.fontId = r[o + 5];
			w.centered = (byte) r[o + 6];
			w.lines = new char[0][];
			break;
		}
		w.type = (byte) r[o];
		w.spriteId = r[o + 7];
		return w;
	}

	// Loaders

	// Loads every image used by the frames of a group; phase 3 does this for the boot screen.
	private static void loadGroupImages(int group) {
		short[][] f = (short[][]) frames.get(new Integer(group));
		for (int k = 0; k < f.length; k++)
			for (int o = 0; o < f[k].length; o += REC)
				if (f[k][o] == Widget.TYPE_IMAGE)
					loadImage(f[k][o + 5]);
	}

	private static void loadImage(int i) {
		// An image already loaded is not read again, so queueing it twice costs nothing.
		if (images[i] == null)
			images[i] = readImage("/img/" + i + ".png");
	}

	private static void loadFont(int id) {
		GameUtil.loadFont(readAll("/font/" + id + ".bin"), id, 0);
		fontImages[id] = readImage("/font/" + id + ".png");
	}

	// /lang/en.txt ...: lines "<id><TAB><text>", where the two characters \n stand for a line break
	private static void readTexts() {
		String s;
		try {
			s = new String(readAll("/lang/" + GameUtil.langCodes[language].toLowerCase() + ".txt"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		Vector ids = new Vector();
		Vector lines = new Vector();
		int max = -1;
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf('\n', start);
			if (end == -1)
				end = s.length();
			String line = s.substring(start, end);
			start = end + 1;
			int tab = line.indexOf('\t');
			// Blank lines, lines not starting with a digit, and lines without a tab are skipped.
			if (line.length() == 0 || line.charAt(0) < '0' || line.charAt(0) > '9' || tab == -1)
				continue;
			int id = Integer.parseInt(line.substring(0, tab).trim());
			StringBuffer text = new StringBuffer();
			for (int i = tab + 1; i < line.length(); i++) {
				char c = line.charAt(i);
				// The two characters "\n" become a line break. '\r' is dropped, so CRLF files read
				// the same.
				if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
					text.append('\n');
					i++;
				} else if (c != '\r') {
					text.append(c);
				}
			}
			ids.addElement(new Integer(id));
			lines.addElement(text.toString());
			if (id > max)
				max = id;
		}
		// There is one cell per id up to the highest one. Ids missing from the file get empty
		// text, and for a repeated id the last line wins.
		char[][] t = new char[max + 1][];
		for (int i = 0; i < t.length; i++)
			t[i] = new char[0];
		for (int i = 0; i < ids.size(); i++)
			t[((Integer) ids.elementAt(i)).intValue()] = ((String) lines.elementAt(i)).toCharArray();
		texts = t;
	}

	private static void readLayout() {
		// Read in the platform's default encoding, unlike the UTF-8 texts.
		String s = new String(readAll("/layout.txt"));
		Vector groupFrames = new Vector();
		Vector groupPoints = new Vector();
		Vector recs = null;
		Vector pts = null;
		int group = -1;
		Vector sets = new Vector();
		Vector setImages = new Vector();
		for (int i = 0; i < stateSets.length; i++)
			stateSets[i] = -1;
		int start = 0;
		// "<=" so that a last line without a newline is still read; a trailing newline gives one
		// empty line, which is skipped.
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end == -1)
				end = s.length();
			String line = s.substring(start, end);
			start = end + 1;
			// Anything after '#' is a comment.
			if (line.indexOf('#') != -1)
				line = line.substring(0, line.indexOf('#'));
			String[] p = split(line);
			if (p.length == 0)
				continue;
			String cmd = p[0];
			// a group ends at the first command that does not belong to a frame
			if (group != -1 && !cmd.equals("frame") && !cmd.equals("img") && !cmd.equals("bar") && !cmd.equals("text") && !cmd.equals("pt")) {
				endFrame(groupFrames, recs, groupPoints, pts);
				putGroup(group, groupFrames, groupPoints);
				group = -1;
				recs = null;
			}
			// "group id". The frame vectors are reused, which works because putGroup copies them
			// into arrays.
			if (cmd.equals("group")) {
				group = num(p[1]);
				groupFrames.removeAllElements();
				groupPoints.removeAllElements();
			} else if (cmd.equals("frame")) {
				// Starting a new frame closes the one before it.
				if (recs != null)
					endFrame(groupFrames, recs, groupPoints, pts);
				recs = new Vector();
				pts = new Vector();
			} else if (cmd.equals("img")) {
				// "img x y image [sprite]". Width and height stay 0, because makeWidget takes them
				// from the image.
				recs.addElement(record(Widget.TYPE_IMAGE, num(p[1]), num(p[2]), 0, 0, num(p[3]), 0, p.length > 4 ? num(p[4]) : -1));
			} else if (cmd.equals("bar")) {
				// "bar x y w h style percent [sprite]", and "text" takes the same fields with font
				// and centring. A missing sprite number becomes -1.
				recs.addElement(record(Widget.TYPE_BAR, num(p[1]), num(p[2]), num(p[3]), num(p[4]), num(p[5]), num(p[6]), p.length > 7 ? num(p[7]) : -1));
			} else if (cmd.equals("text")) {
				recs.addElement(record(Widget.TYPE_TEXT, num(p[1]), num(p[2]), num(p[3]), num(p[4]), num(p[5]), num(p[6]), p.length > 7 ? num(p[7]) : -1));
			} else if (cmd.equals("pt")) {
				pts.addElement(new short[] { (short) num(p[1]), (short) num(p[2]) });
			} else if (cmd.equals("alias")) {
				Integer from = new Integer(num(p[2]));
				frames.put(new Integer(num(p[1])), frames.get(from));
				points.put(new Integer(num(p[1])), points.get(from));
			} else if (cmd.equals("set")) {
				sets.addElement(new Integer(num(p[1])));
				setImages.addElement(list(p, 2));
			} else if (cmd.equals("state")) {
				int set = indexOf(sets, num(p[p.length - 1]));
				for (int i = 1; i < p.length - 1; i++)
					stateSets[num(p[i])] = set;
			} else if (cmd.equals("fonts")) {
				fontIds = list(p, 1);
			} else if (cmd.equals("oneline")) {
				int[] ids = list(p, 1);
				int max = 0;
				for (int i = 0; i < ids.length; i++)
					if (ids[i] > max)
						max = ids[i];
				// Sized by the highest id listed.
				oneLine = new boolean[max + 1];
				for (int i = 0; i < ids.length; i++)
					oneLine[ids[i]] = true;
			}
		}
		// The file may end inside a group.
		if (group != -1) {
			endFrame(groupFrames, recs, groupPoints, pts);
			putGroup(group, groupFrames, groupPoints);
		}
		setIds = new int[sets.size()];
		for (int k = 0; k < setIds.length; k++) {
			setIds[k] = ((Integer) sets.elementAt(k)).intValue();
			int[] ids = (int[]) setImages.elementAt(k);
			for (int i = 0; i < ids.length; i++)
				imageSets[ids[i]] |= 1 << k;
		}
	}

	private static short[] record(int type, int x, int y, int w, int h, int a, int b, int sprite) {
		return new short[] { (short) type, (short) x, (short) y, (short) w, (short) h, (short) a, (short) b, (short) sprite };
	}

	private static void endFrame(Vector groupFrames, Vector recs, Vector groupPoints, Vector pts) {
		short[] r = new short[recs.size() * REC];
		for (int i = 0; i < recs.size(); i++)
			System.arraycopy((short[]) recs.elementAt(i), 0, r, i * REC, REC);
		groupFrames.addElement(r);
		short[] q = new short[pts.size() * 2];
		for (int i = 0; i < pts.size(); i++)
			System.arraycopy((short[]) pts.elementAt(i), 0, q, i * 2, 2);
		groupPoints.addElement(q);
	}

	private static void putGroup(int group, Vector groupFrames, Vector groupPoints) {
		short[][] f = new short[groupFrames.size()][];
		short[][] q = new short[groupPoints.size()][];
		groupFrames.copyInto(f);
		groupPoints.copyInto(q);
		frames.put(new Integer(group), f);
		points.put(new Integer(group), q);
	}

	// The numbers from p[from] on; "a-b" stands for a, a+1 ... b.
	private static int[] list(String[] p, int from) {
		Vector v = new Vector();
		for (int i = from; i < p.length; i++) {
			// Searching from 1 keeps a leading minus as a sign: "3-6" gives 3, 4, 5, 6, while "-5"
			// is one number.
			int dash = p[i].indexOf('-', 1);
			if (dash == -1) {
				v.addElement(new Integer(num(p[i])));
			} else {
				int last = num(p[i].substring(dash + 1));
				for (int k = num(p[i].substring(0, dash)); k <= last; k++)
					v.addElement(new Integer(k));
			}
		}
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = ((Integer) v.elementAt(i)).intValue();
		return a;
	}

	private static String[] split(String line) {
		Vector v = new Vector();
		int i = 0;
		while (i < line.length()) {
			// Spaces, tabs and '\r' all separate words.
			while (i < line.length() && line.charAt(i) <= ' ')
				i++;
			int j = i;
			while (j < line.length() && line.charAt(j) > ' ')
				j++;
			if (j > i)
				v.addElement(line.substring(i, j));
			i = j;
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static int indexOf(Vector sets, int id) {
		for (int i = 0; i < sets.size(); i++)
			if (((Integer) sets.elementAt(i)).intValue() == id)
				return i;
		return -1;
	}

	private static int setIndex(int set) {
		for (int i = 0; i < setIds.length; i++)
			if (setIds[i] == set)
				return i;
		return -1;
	}

	// Bit of the state's set, 0 for a state without one.
	private static int stateMask(int state) {
		return stateSets[state] == -1 ? 0 : 1 << stateSets[state];
	}

	private static Image readImage(String name) {
		try {
			return Image.createImage(name);
		} catch (java.io.IOException ex) {
			// The message is the path that failed.
			throw new RuntimeException(name);
		}
	}

	private static byte[] readAll(String name) {
		try {
			InputStream in = Resources.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read gives -1 at the end of the stream.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException ex) {
			throw new RuntimeException(name);
		}
	}
}
