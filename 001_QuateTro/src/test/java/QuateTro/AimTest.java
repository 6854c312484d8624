package QuateTro;

import org.junit.Test;

import testkit.Emulator;

/** G2 aim: left and right turn the aim, and the cue ball runs where it was aimed. */
public class AimTest {
	@Test
	public void cueBallRunsWhereAimed() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		// Two players, so the second shot is aimed by keys too.
		PoolKit.press(PoolKit.LEFT);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		Thread.sleep(500);
		// The softest shots, short of the rack.
		for (int i = 0; i < 5; i++) {
			PoolKit.press(PoolKit.DOWN);
		}
		for (int i = 0; i < 24; i++) {
			PoolKit.press(PoolKit.LEFT);
		}
		final int leftStart = Scene.cueBall.x;
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(5000, () -> Scene.cueBall.x < leftStart - (4 << 14));
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		// A break that touches no ball is illegal: the second player puts the ball in hand down.
		Emulator.waitFor(3000, () -> Scene.ballInHand);
		PoolKit.press(PoolKit.FIRE);
		// The same spot aimed to the right of straight up.
		Scene.cueBall.setPosition(Scene.cueBall.cornerA[0], Scene.cueBall.cornerA[1]);
		Scene.syncBall();
		for (int i = 0; i < 48; i++) {
			PoolKit.press(PoolKit.RIGHT);
		}
		final int rightStart = Scene.cueBall.x;
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(5000, () -> Scene.cueBall.x > rightStart + (4 << 14));
	}
}
