package QuavoZa;

import SellaNia.cMIDlet;

public class AppController {
	static AppController instance;

	public static cMIDlet midlet = null;

	static GameCanvas engine;

	/**
	 * Constructing replaces the static instance and engine, so the last controller built owns the
	 * single shared canvas.
	 */
	public AppController(cMIDlet midlet) {
		instance = this;
		this.midlet = midlet;
		engine = new GameCanvas();
	}

	public final void pauseEngine() {
		engine.show();
	}

	public final void resumeEngine() {
		engine.pauseGame();
	}

	/**
	 * Ends the game thread's loop and clears the static midlet after closing, so a later destroy
	 * (the level-complete message calls it every frame) does nothing.
	 */
	public final void destroy(boolean b) {
		if (midlet == null) return;
		GameCanvas.gameState = 0;
		if (engine != null) GameCanvas.stopSound();
		midlet.closeGame(b);
		midlet = null;
		System.gc();
	}

}
