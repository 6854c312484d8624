/*
 * Stand-in for JSR-135's javax.microedition.media.Manager on the TV client's classpath only (the
 * stubs jar comes before MicroEmulator's, whose createPlayer(String) answers null). It holds only
 * the member the client calls and hands out the stand-in video player, which plays nothing.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator");
		}
		return new StandInVideoPlayer();
	}
}
