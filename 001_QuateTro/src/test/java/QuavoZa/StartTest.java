package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.cMIDlet;

/** G1 start: the copyright pages one after another, then the main menu over the looping title task. */
public class StartTest {
	@Test
	public void copyrightPagesThenMainMenu() throws Exception {
		QuavoZaKit.start();
		cMIDlet.instance.loadQuavoZa();
		for (int page = 0; page < 3; page++) {
			final int p = page;
			QuavoZaKit.waitFor(10000, () -> GameCanvas.gameState == 2 && GameCanvas.screenIndex == p);
		}
		QuavoZaKit.waitFor(30000, () -> GameCanvas.gameState == 5 && GameCanvas.inTask);
		assertEquals(0, GameCanvas.menuGroup);
		assertTrue(GameCanvas.menuCount > 1);
		assertTrue("options stay locked", GameCanvas.isLocked(5));
		assertTrue("help stays locked", GameCanvas.isLocked(8));
	}
}
