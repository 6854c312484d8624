package BlockBreaker;

import java.io.File;
import java.util.concurrent.Callable;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** Starts the pack and launches BlockBreaker as the launcher's menu entry 3 does; plays it by keys. */
final class BlockBreakerKit {
	static final int LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

	static void start() throws Exception {
		Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
	}

	/** The launcher hands over its demo time (60000 ms), then loads the game. */
	static void launch(int demoMillis) throws Exception {
		cMIDlet.counter = demoMillis;
		cMIDlet.instance.loadBlockBreaker();
		Emulator.waitFor(10000, () -> Emulator.current() instanceof Game && Game.gameState == 5);
	}

	/** Holds the move keys to keep the racket under a falling capsule, else the first ball, until the condition holds. */
	static void play(long millis, Callable until) throws Exception {
		int held = 0;
		long end = System.currentTimeMillis() + millis;
		try {
			while (!Boolean.TRUE.equals(until.call())) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("not reached in " + millis + " ms");
				}
				int x = !Game.items.isEmpty() ? ((Block) Game.items.elementAt(0)).posX + 1280 : Game.ballCount > 0 ? Game.balls[0].posX : Game.session.posX;
				int d = x - Game.session.posX;
				int key = d < -1024 ? LEFT : d > 1024 ? RIGHT : 0;
				if (key != held) {
					if (held != 0) {
						Emulator.display().keyReleased(held);
					}
					if (key != 0) {
						Emulator.display().keyPressed(key);
					}
					held = key;
				}
				Thread.sleep(20);
			}
		} finally {
			if (held != 0) {
				Emulator.display().keyReleased(held);
			}
		}
	}
}
