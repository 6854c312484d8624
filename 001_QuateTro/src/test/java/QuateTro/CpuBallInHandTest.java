package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** G2 CPU with the ball in hand: its AI places the cue ball for the shot it chose, then plays it. */
public class CpuBallInHandTest {
	@Test
	public void cpuPlacesTheCueBallAndShoots() throws Exception {
		PoolKit.openTable(false);
		// After the break and a scratch, open table: the 5 lies before the right side pocket and
		// the CPU has the cue ball in hand.
		for (int i = 1; i < 16; i++) {
			if (i != 5 && i != 8) {
				Scene.balls[i].finished = true;
			}
		}
		Match8BallWinTest.place(Scene.balls[5], 86, 102);
		Scene.cueBall.finished = true;
		Scene.ballInHand = true;
		Scene.currentPlayer = 1;
		Emulator.waitFor(20000, () -> Scene.shotCounters[1] == 1);
		// Where the shot started (the snapshot the shot takes): not the spot the cue ball came back to.
		Unit start = Scene.cueBall.probe;
		assertTrue(start.x != Scene.cueBall.cornerA[0] || start.y != Scene.cueBall.cornerA[1]);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		assertTrue(Scene.balls[5].finished);
		assertEquals(1, Scene.currentPlayer);
	}
}
