package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 two players: both shoot by keys, the turn alternates and no CPU plays. */
public class TwoPlayerTest {
	/**
	 * A soft shot straight down into the near cushion touches no ball: a foul, the turn passes with
	 * the ball in hand, and the next player puts the cue ball down where it lies.
	 */
	static void missEveryBall(int player) throws Exception {
		Scene.aimAngle = 128 << 14;
		for (int i = 0; i < 5; i++) {
			PoolKit.press(PoolKit.DOWN);
		}
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
		assertEquals(1, Scene.shotCounters[player]);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		Emulator.waitFor(3000, () -> Scene.ballInHand);
		assertEquals(1 - player, Scene.currentPlayer);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> !Scene.ballInHand);
	}

	@Test
	public void turnsAlternateBetweenTwoPlayers() throws Exception {
		PoolKit.openTable(true);
		// After the break.
		missEveryBall(0);
		// The second player's turn, and nobody shoots for them.
		Thread.sleep(1500);
		assertEquals(0, Scene.shotCounters[1]);
		Scene.cueBall.setPosition(Scene.cueBall.cornerA[0], Scene.cueBall.cornerA[1]);
		missEveryBall(1);
	}
}
