package testkit;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts a MIDlet in MicroEmulator's headless device (memory RMS) on the test's own
 * class loader, so that tests reach the MIDlet's statics, and drives it with key codes.
 */
public final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet class with the properties of the descriptor file and waits for a screen. */
	public static void start(final String midletClass, final String jad) throws Exception {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", midletClass, "--propertiesjad", jad });
			}
		});
		t.setDaemon(true);
		t.start();
		waitFor(10000, new Callable() {
			public Object call() {
				return Boolean.valueOf(MIDletBridge.getMIDletAccess() != null && current() != null);
			}
		});
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** Presses and releases a key, then gives the MIDlet's threads a moment. */
	public static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(60);
		display().keyReleased(keyCode);
		Thread.sleep(60);
	}

	/** Polls the condition until it answers true; fails after the time given. */
	public static void waitFor(long millis, Callable condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}
}
