/**
 * A rectangle on the screen; right and bottom are exclusive.
 */
public final class Rect {

	/**
	 * Coordinates are shorts, and the int constructor and setSize cast, so values must fit in
	 * -32768..32767.
	 */
	public short left, top, right, bottom;

	public Rect(Rect r) {
		set(r);
	}

	public Rect(int left, int top, int right, int bottom) {
		this.left = (short) left;
		this.top = (short) top;
		this.right = (short) right;
		this.bottom = (short) bottom;
	}

	public final int width() {
		return right - left;
	}

	public final int height() {
		return bottom - top;
	}

	public final void set(Rect r) {
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}

	public final void shift(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	// Moves the top-left corner, keeping the size.
	public final void moveTo(int x, int y) {
		shift(x - left, y - top);
	}

	public final void moveTo(Rect r) {
		moveTo(r.left, r.top);
	}

	// Centres this rectangle on r; keepTop leaves the vertical position as it is.
	public final void alignTo(Rect r, boolean keepTop) {
		// >> 1 halves the difference: a rectangle 80 wide centred on one 128 wide at left 0 gets
		// left 24.
		moveTo(r.left + ((r.width() - width()) >> 1), keepTop ? top : r.top + ((r.height() - height()) >> 1));
	}

	public final void setSize(int w, int h) {
		right = (short) (left + w);
		bottom = (short) (top + h);
	}

	// Moves each side outwards by dx and dy (inwards when negative).
	public final void inflate(int dx, int dy) {
		left -= dx;
		right += dx;
		top -= dy;
		bottom += dy;
	}

	public final boolean intersects(Rect r) {
		return left < r.right && r.left < right && top < r.bottom && r.top < bottom;
	}

	/**
	 * When the two do not overlap, the result has zero or negative width or height.
	 */
	public final void intersect(Rect r) {
		if (r.left > left) left = r.left;
		if (r.top > top) top = r.top;
		if (r.right < right) right = r.right;
		if (r.bottom < bottom) bottom = r.bottom;
	}

	// True when the first rectangle holds the whole of the second.
	public static final boolean contains(short l1, short t1, short r1, short b1, short l2, short t2, short r2, short b2) {
		// Coinciding edges still count as contained.
		return l1 <= l2 && t1 <= t2 && r1 >= r2 && b1 >= b2;
	}
}
