import javax.microedition.lcdui.Graphics;

/**
 * A two-colour frame drawn around a cell. A fixed frame is drawn steadily in the first colour.
 * Setting highlighted starts a pulse: every period ms the level moves by step between lowLevel and
 * highLevel (starting at midLevel), and the frame is drawn in the first colour mixed with that
 * percent of the second. After duration ms the pulse ends, the frame disappears and idle is set
 * again, so the frame can be reused.
 */
public class ButtonSprite extends Widget {

	public int colorA = 0xFFFFFF, colorB = 0xFFFFFF;
	public int period;
	public int duration = 1000;
	public int step = 100;
	public int lowLevel = 0, midLevel = 0, highLevel = 100;

	public boolean highlighted = false;
	public boolean idle = true;
	public boolean fixed = false;
	public boolean expired = false;

	/**
	 * -1 while no pulse is running.
	 */
	private long startTime = -1;
	private long lastStep;
	private int level;
	private int direction;

	public ButtonSprite(Rect r) {
		this(r, 100);
	}

	public ButtonSprite(Rect r, int period) {
		super(r);
		this.period = period;
		enabled = true;
	}

	public final void setColors(int first, int second) {
		colorA = first;
		colorB = second;
		redrawNeeded = true;
	}

	public void update() {
		if (!enabled || expired)
			return;

		if (!highlighted) {
			// The pulse was stopped from outside; clear what it left on screen.
			if (startTime != -1) {
				startTime = -1;
				redrawOverlaps((byte) 56);
			}
			return;
		}

		long now = System.currentTimeMillis();
		// The first highlighted update only starts the pulse at midLevel; the level first moves
		// one period later.
		if (startTime == -1) {
			startTime = now;
			lastStep = now;
			level = midLevel;
			direction = step;
			redrawNeeded = true;
			AppLifecycle.dirty = true;
			return;
		}

		if (now - startTime >= duration) {
			highlighted = false;
			idle = true;
			startTime = -1;
			redrawOverlaps((byte) 56);
			return;
		}

		if (now - lastStep >= period) {
			lastStep = now;
			// With step 30 between 0 and 100, the level runs 30, 60, 90, then 100 (clamped,
			// turning back), 70, 40 and so on.
			level += direction;
			// The level bounces between the two limits.
			if (level >= highLevel) {
				level = highLevel;
				direction = -step;
			} else if (level <= lowLevel) {
				level = lowLevel;
				direction = step;
			}
			redrawNeeded = true;
			AppLifecycle.dirty = true;
		}
	}

	public void paintClipped(Graphics g, Rect clipRect) {
		if (expired || !(highlighted || fixed))
			return;

		int color = colorA;
		if (highlighted) {
			// Each channel goes level percent of the way from the first colour to the second.
			color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = (colorA >> shift) & 0xFF;
				int b = (colorB >> shift) & 0xFF;
				// For a = 0x00, b = 0xFF and level 50: 255 * 50 / 100 = 127.
				color |= (a + (b - a) * level / 100) << shift;
			}
		}

		g.setClip(clipRect.left, clipRect.top, clipRect.width(), clipRect.height());
		g.setColor(color);
		// Two nested rectangles make a frame 2 pixels thick. drawRect covers width + 1 pixels,
		// hence the -1 and -3.
		g.drawRect(bounds.left, bounds.top, bounds.width() - 1, bounds.height() - 1);
		g.drawRect(bounds.left + 1, bounds.top + 1, bounds.width() - 3, bounds.height() - 3);
	}
}
