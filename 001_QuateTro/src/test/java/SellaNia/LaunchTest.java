package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

/**
 * L4: each game entry goes through states 4, 7, 8 to its cMIDlet.loadX, which gets the demo time;
 * after the first launch (by keys) the test ends each game through closeGame(true) and starts the
 * next entry from the launcher that comes back.
 */
public class LaunchTest {
	@Test
	public void eachEntryLoadsItsGameWithTheDemoTime() throws Exception {
		final GameScreen first = Launch.toMenu();
		final cMIDlet m = cMIDlet.instance;
		final Vector<Integer> states = new Vector<Integer>();
		Thread watch = new Thread(() -> {
			while (m.quavoZaGame == null) {
				if (states.isEmpty() || states.lastElement() != first.state) {
					states.add(first.state);
				}
				LockSupport.parkNanos(1000000);
			}
		});
		watch.start();
		Launch.launch(0, () -> m.quavoZaGame);
		watch.join();
		assertTrue(states.toString(), states.indexOf(4) == 1 && states.lastElement() == 8);
		assertEquals(60000, cMIDlet.score);
		assertNull(m.launcher);
		assertTrue(first.quit);
		Callable<?>[] loaded = { () -> m.quateTroGame, () -> m.asphalt2Game, () -> m.blockBreakerGame, () -> m.screenManager };
		for (int entry = 1; entry <= 4; entry++) {
			m.closeGame(true);
			final GameScreen back = m.launcher;
			Launch.waitFor(() -> back.screenReady);
			back.screenIndex = entry;
			back.state = 4;
			final Callable<?> game = loaded[entry - 1];
			Launch.playing(game);
		}
		assertEquals(60000, cMIDlet.lives);
		assertEquals(60000, cMIDlet.timer);
		assertEquals(60000, cMIDlet.counter);
		assertEquals(60000, cMIDlet.phase);
	}
}
