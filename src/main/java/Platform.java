import java.util.Random;

/**
 * The game's random source and frame clock.
 */
public final class Platform {

	private static final Random random = new Random();

	/**
	 * A raw random int; callers mask it to the range they need.
	 */
	public static final int nextRandom() {
		// Can be any int, negative too. Masking with a positive mask such as 0x7F gives 0..127.
		return random.nextInt();
	}

	/**
	 * Turns the real milliseconds since the last frame into the step the timers advance by.
	 * The first frame (measured from 0), a stall or a resume would give a huge step, and a clock set
	 * back a negative one; the step is kept within 0..1000 so timers never jump far ahead and the
	 * int cast in updateTimers cannot overflow.
	 */
	public static final long clampFrameStep(long millis) {
		if (millis < 0) {
			return 0;
		}
		if (millis > 1000) {
			return 1000;
		}
		return millis;
	}
}
