package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 two players: both shoot by keys, the turn alternates and no CPU plays. */
public class TwoPlayerTest {
	/**
	 * A soft shot straight down into the near cushion touches no ball: a foul, the turn passes with
	 * the ball in hand, and the next player moves the cue ball a little and puts it down.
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
		// An arrow moves the cue ball as soon as it is pressed, and only while it is held.
		final int x = Scene.cueBall.x;
		Emulator.display().keyPressed(PoolKit.RIGHT);
		Emulator.waitFor(2000, () -> Scene.cueBall.x > x);
		Emulator.display().keyReleased(PoolKit.RIGHT);
		Thread.sleep(200);
		final int held = Scene.cueBall.x;
		Thread.sleep(500);
		assertEquals(held, Scene.cueBall.x);
		// A tap released in the frame of its press: the release is queued at the frame's end.
		Emulator.display().keyPressed(PoolKit.RIGHT);
		Emulator.display().keyReleased(PoolKit.RIGHT);
		Thread.sleep(300);
		final int tapped = Scene.cueBall.x;
		Thread.sleep(500);
		assertEquals(tapped, Scene.cueBall.x);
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
