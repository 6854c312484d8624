/*
 * Holds the static scene, midlet and flags for one game session; the constructor replaces the
 * scene, update resumes it when present, and destroy drops scene and instance before closing the
 * midlet.
 */
package QuateTro;

import SellaNia.cMIDlet;

public class GameApp {
	public static GameApp instance;

	public static Scene scene;

	public static volatile boolean ready = true;

	public static volatile boolean paused;

	public static cMIDlet midlet;

	public GameApp(cMIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		// A second launch starts afresh: resume runs initGame again.
		Scene.backBuffer2 = null;
		scene = new Scene();
	}

	public final void update() {
		if (scene != null) {
			scene.resume();
		}
	}

	public final void markReady() {
		ready = true;
	}

	public final void destroy(boolean b) {
		scene = null;
		instance = null;
		System.gc();
		midlet.closeGame(b);
		midlet = null;
		System.gc();
	}

}
