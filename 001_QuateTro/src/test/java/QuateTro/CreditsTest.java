package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 about and credits: the wheel's about entry shows the about page, fire the credits, and both lead back to the main menu. */
public class CreditsTest {
	@Test
	public void aboutThenCreditsThenBack() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(10);
		Emulator.waitFor(5000, () -> PoolKit.state() == 56);
		assertEquals("About Version 1.0.0", Scene.logLine);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_CREDITS, 5000);
		Thread.sleep(300);
		// The credits lead on to the high scores, and these back to the menu.
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_SCORES, 5000);
		Thread.sleep(300);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
	}
}
