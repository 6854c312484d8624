/*
 * Every method has an empty body, so calls change nothing; the static buffers, counter, slot,
 * timestamp and flags keep their initial values, as no method here assigns them.
 */
package QuavoZa;

public class StatePool {

	private static int[] intBuffer = new int[10];

	private static long[] longBuffer = new long[10];

	private static int intCount = 0;

	private static int slot = 0x0;

	private static long timestamp = 0;

	private static int flags = 0;

	public static final void setFlag(int mask) {
	}

	public static final void clearFlag(int mask) {
	}

	public static final void selectSlot(int value) {
	}

	public static final void releaseSlot(int slotId) {
	}

	public static final void reset() {
	}

	public static final void markSlot(int slotId) {
	}

	public static final void unmarkSlot(int slotId) {
	}

	public static final void clearAll() {
	}
}
