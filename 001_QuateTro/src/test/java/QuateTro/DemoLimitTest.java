package QuateTro;

import org.junit.Test;

/** G2 demo limit: when the demo time the launcher handed over (cMIDlet.lives) is spent, the game ends. */
public class DemoLimitTest {
	@Test
	public void gameEndsWhenTheDemoTimeIsSpent() throws Exception {
		PoolKit.start();
		PoolKit.launch(8000);
		PoolKit.backInLauncher(60000);
	}
}
