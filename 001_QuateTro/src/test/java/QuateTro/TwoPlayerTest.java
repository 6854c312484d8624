package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 two players: both shoot by keys, the turn alternates and no CPU plays. */
public class TwoPlayerTest {
	@Test
	public void turnsAlternateBetweenTwoPlayers() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(PoolKit.LEFT);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		Thread.sleep(500);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		// Nothing fell on the break: the second player's turn, and nobody shoots for them.
		assertEquals(1, Scene.currentPlayer);
		Thread.sleep(1500);
		assertEquals(0, Scene.shotCounters[1]);
		// A soft shot down into the near cushion touches no ball: a foul, the turn goes back.
		Scene.aimAngle = 128 << 14;
		for (int i = 0; i < 5; i++) {
			PoolKit.press(PoolKit.DOWN);
		}
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
		assertEquals(1, Scene.shotCounters[1]);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		assertEquals(0, Scene.currentPlayer);
	}
}
