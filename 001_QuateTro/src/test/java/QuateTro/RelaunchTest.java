package QuateTro;

import org.junit.Test;

/** G2 relaunch: after the return to the launcher, a second launch starts the game afresh and reaches its menu. */
public class RelaunchTest {
	@Test
	public void secondLaunchReachesTheMenu() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(11);
		PoolKit.backInLauncher(10000);
		PoolKit.launch(600000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
	}
}
