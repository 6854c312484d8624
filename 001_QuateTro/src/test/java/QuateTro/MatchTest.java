package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** G2 match vs the CPU, 8-ball: the break runs on the table's physics, the shot is judged, the turn passes, the CPU plays. */
public class MatchTest {
	@Test
	public void breakShotIsPlayedAndJudged() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.toTable(false);
		for (int i = 0; i < 16; i++) {
			assertNotNull("ball " + i, Scene.balls[i]);
		}
		assertEquals(0, Scene.ruleSet);
		// The 8 off the table (counted as down): only a pot of the 8 ends a match, so no shot here can end it.
		Scene.eightBall.finished = true;
		final int rackY = Scene.balls[1].y;
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
		// The cue ball runs into the rack and the rack spreads.
		Emulator.waitFor(30000, () -> Scene.balls[1].y != rackY);
		// Once the balls stop, the shot's contacts go through the rule states.
		Emulator.waitFor(60000, () -> Scene.breakDone);
		assertEquals(1, Scene.shotCounters[0]);
		Thread.sleep(300);
		// A ball that falls keeps the turn, so the first player shoots again until a shot pots
		// nothing; then the turn passes and the CPU plays its shot.
		for (int down = 1, shots = 1; Scene.currentPlayer == 0 && shots < 8; shots++) {
			assertTrue(pocketed() > down);
			down = pocketed();
			PoolKit.press(PoolKit.FIRE);
			final int shot = shots + 1;
			Emulator.waitFor(3000, () -> Scene.shotCounters[0] == shot);
			Emulator.waitFor(60000, () -> !Scene.shotRunning);
			Thread.sleep(300);
		}
		Emulator.waitFor(10000, () -> Scene.currentPlayer == 1 && Scene.shotCounters[1] >= 1);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		assertEquals(Scene.STATE_PLAY, PoolKit.state());
	}

	static int pocketed() {
		int down = 0;
		for (int i = 1; i < 16; i++) {
			down += Scene.balls[i].finished ? 1 : 0;
		}
		return down;
	}
}
