package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** L1: intro, language choice on first start, sound choice, loading, main menu; texts drawn from /d1. */
public class StartTest {
	@Test
	public void firstStartChoosesLanguageAndSoundThenLoadsTheMenu() throws Exception {
		final GameScreen screen = Launch.start();
		Launch.waitState(-2);
		assertEquals(32, screen.transitionStep);
		Launch.pressUntil(Launch.DOWN, () -> cMIDlet.currentGame == 1);
		Launch.pressUntil(Launch.FIRE, () -> screen.state == 0);
		assertEquals(1, Launch.record(1));
		Thread.sleep(200);
		// the French sound prompt, drawn with the font sheet in white on black around row 95
		int[] row = new int[176];
		cMIDlet.instance.getScreenImage().getRGB(row, 0, 176, 0, 97, 176, 1);
		int lit = 0;
		for (int px : row) {
			lit += (px & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
		}
		assertTrue("prompt drawn: " + lit, lit > 40);
		Launch.pressUntil(Launch.SOFT_LEFT, () -> screen.state == 5);
		assertTrue(cMIDlet.hasUpdate);
		Launch.waitState(2);
		assertNotNull(screen.iconSprite);
		assertNotNull(screen.leftArrow);
		assertEquals(5, screen.screenIndex);
	}
}
