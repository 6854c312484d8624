package SellaNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** L2: the main menu's six entries, moved through both ways and wrapping. */
public class MenuTest {
	@Test
	public void arrowsMoveThroughTheSixEntries() throws Exception {
		final GameScreen screen = Launch.toMenu();
		assertEquals(5, screen.screenIndex);
		for (int i = 0; i <= 5; i++) {
			final int next = i;
			Launch.pressUntil(Launch.RIGHT, () -> screen.screenIndex == next);
		}
		Launch.pressUntil(Launch.LEFT, () -> screen.screenIndex == 4);
	}
}
