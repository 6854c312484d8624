package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import testkit.Emulator;

/** L3: options of a game entry: sound toggle, language, back to the menu, exit. */
public class OptionsTest {
	private GameScreen screen;

	private void choose(final int row, Callable<Boolean> done) throws Exception {
		Launch.pressUntil(Launch.SOFT_RIGHT, () -> screen.state == 10);
		while (screen.cursor != row) {
			final int from = screen.cursor;
			Launch.pressUntil(Launch.DOWN, () -> screen.cursor != from);
		}
		if (done != null) {
			Launch.pressUntil(Launch.FIRE, done);
		} else {
			// exit: the MIDlet is gone before a release could follow, so the key is only pressed
			Emulator.display().keyPressed(Launch.FIRE);
		}
	}

	@Test
	public void soundLanguageBackAndExit() throws Exception {
		screen = Launch.toMenu();
		Launch.toEntry(0);
		assertFalse(cMIDlet.hasUpdate);
		choose(2, () -> cMIDlet.hasUpdate);
		choose(4, () -> screen.state == 2);
		choose(3, () -> screen.state == -2);
		Launch.pressUntil(Launch.UP, () -> cMIDlet.currentGame == 4);
		Launch.pressUntil(Launch.FIRE, () -> screen.state == 2);
		assertEquals(4, Launch.record(1));
		choose(5, null);
		Launch.waitFor(() -> cMIDlet.instance.launcher == null);
		assertTrue(screen.quit);
	}
}
