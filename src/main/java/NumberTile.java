import javax.microedition.lcdui.Graphics;

/**
 * The rating chart of the progress panel: one bar per rating in the history, 0 to 100. Entry 0
 * is the current rating and is drawn rightmost; older entries go to the left.
 */
public class NumberTile extends Widget {

	public static final int COUNT = 26;

	public byte[] values = new byte[COUNT];

	public NumberTile() {
		// A 1 pixel frame and a 1 pixel margin around 26 bars, each 2 pixels wide with 1 pixel
		// between them, and 50 pixels of height for 100 percent: 81 x 54 pixels.
		super(new Rect(24, 40, 24 + 2 + COUNT * 3 - 1 + 2, 40 + 2 + 50 + 2));
	}

	public final void setRating(int index, byte value) {
		values[index] = value;
		redrawNeeded = true;
	}

	public void paintClipped(Graphics g, Rect clipRect) {
		g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
		g.setColor(0x264251);
		g.fillRect(bounds.left, bounds.top, bounds.width(), bounds.height());
		g.setColor(0x000000);
		g.drawRect(bounds.left, bounds.top, bounds.width() - 1, bounds.height() - 1);

		int h = bounds.height() - 4;
		g.setColor(0xee7215);
		for (int i = 0; i < COUNT; i++) {
			int v = values[i];
			// Values are signed bytes, and anything outside 0..100 is clamped.
			if (v < 0)
				v = 0;
			if (v > 100)
				v = 100;
			// h is 50 pixels, so a value of 100 gives 50 and 37 gives 18.
			int barHeight = h * v / 100;
			// Bar 0 sits at right - 4: with right 105 it covers pixels 101 and 102, then one
			// margin pixel, then the frame at 104.
			int x = bounds.right - 4 - i * 3;
			g.fillRect(x, bounds.bottom - 2 - barHeight, 2, barHeight);
		}
	}
}
