package QuateTix;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;

public class ScreenManager {

	static ScreenManager current;

	public static cMIDlet midlet;

	public static ScreenManager instance;

	public ScreenManager() {

	}

	public ScreenManager(cMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
	}

	/**
	 * Creates the shared canvas and starts it only once; later calls just make it current again.
	 */
	public final void show() {
		current = this;
		if (ByteCodec.instance == null) {
			new ByteCodec();
			ByteCodec.instance.initialize();
		} else if (Display.getDisplay(midlet).getCurrent() == ByteCodec.instance) {
			// A start after the host's pause: the canvas is still current, so it is only told that
			// it shows again (setting it current again would hide it after the show).
			ByteCodec.instance.showNotify();
			return;
		}
		Display.getDisplay(midlet).setCurrent(ByteCodec.instance);
	}

	public final void destroy(boolean b) {
		Display.getDisplay(midlet).setCurrent(null);
		ByteCodec.instance.running = false;
		ByteCodec.instance = null;
		midlet.closeGame(b);
		midlet = null;
		System.gc();
	}

	/**
	 * Only sets a flag for the canvas to act on; the local copy is unused.
	 */
	public final void requestPause() {
		ByteCodec canvas = ByteCodec.instance;
		ByteCodec.paused = true;
	}

}
