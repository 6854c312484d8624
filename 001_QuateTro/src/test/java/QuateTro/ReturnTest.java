package QuateTro;

import org.junit.Test;

/** G2 return: the wheel's exit entry goes back to the launcher's confirm screen. */
public class ReturnTest {
	@Test
	public void exitEntryReturnsToTheLauncher() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(11);
		PoolKit.backInLauncher(10000);
	}
}
