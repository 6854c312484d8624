package QuavoZa;

import java.io.File;
import java.util.concurrent.Callable;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import testkit.Emulator;

/** Starts the pack, lets the launcher load its menu font, then launches the platform game as entry 0 does. */
final class QuavoZaKit {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void launch() throws Exception {
		start();
		cMIDlet.score = 60000; // the demo time the launcher hands over
		cMIDlet.instance.loadQuavoZa();
		waitFor(30000, () -> GameCanvas.gameState == 5 && GameCanvas.inTask);
	}

	static void start() throws Exception {
		Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
		pressUntil(FIRE, () -> GameScreen.menuSprite != null);
	}

	/** The threads running the game's loop (GameCanvas.run). */
	static int gameThreads() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("QuavoZa.GameCanvas") && e.getMethodName().equals("run")) {
					n++;
				}
			}
		}
		return n;
	}

	static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
		Emulator.waitFor(millis, condition);
	}

	/** Holds the key for two frames, again until the condition holds (a press can fall in an input lock). */
	static void pressUntil(int key, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 40 && !condition.call(); i++) {
			hold(key, 200);
			for (int t = 0; t < 10 && !condition.call(); t++) {
				Thread.sleep(50);
			}
		}
		if (!condition.call()) {
			throw new AssertionError("no effect of key " + key);
		}
	}

	static void hold(int key, long millis) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(millis);
		Emulator.display().keyReleased(key);
	}

	/** From the main menu: the trial entry, then select on the trial screen starts level 0 at its title. */
	static void playLevel() throws Exception {
		pressUntil(DOWN, () -> GameCanvas.menuItems[GameCanvas.menuIndex] == 3);
		pressUntil(FIRE, () -> GameCanvas.gameState == 14);
		pressUntil(FIRE, () -> GameCanvas.gameState == 7);
		pressUntil(FIRE, () -> GameCanvas.gameState == 8);
		waitFor(20000, () -> !GameCanvas.inTask && GameCanvas.taskWait == 0 && GameCanvas.inputLock == 0);
	}

	/** Level 0's enemy, the raptor (type 1671174). */
	static Actor raptor() {
		Actor raptor = null;
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			if (GameCanvas.objects[i].type == 1671174) {
				raptor = GameCanvas.objects[i];
			}
		}
		return raptor;
	}

	/** Holds the key until the condition holds. */
	static void holdUntil(int key, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + millis + " ms");
			}
			hold(key, 400);
		}
	}
}
