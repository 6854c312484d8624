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
		// 8-ball, the CPU's solids cleared and the stripes down: the 8 lies before the right side
		// pocket and the CPU has the cue ball in hand.
		for (int i = 1; i < 16; i++) {
			if (i != 8) {
				Scene.balls[i].finished = true;
			}
		}
		Scene.initReels(1, 0);
		Scene.pocketState[4] = Scene.pocketState[5] = 1 << 8;
		Match8BallWinTest.place(Scene.eightBall, 86, 102);
		Scene.cueBall.finished = true;
		Scene.ballInHand = true;
		Scene.currentPlayer = 1;
		Emulator.waitFor(20000, () -> Scene.shotCounters[1] == 1);
		// Where the shot started (the snapshot the shot takes): where the AI placed the cue ball
		// for its chosen shot, the chosen spot less the path to it; not the spot the cue ball came
		// back to.
		int x = Scene.cueBall.probe.x, y = Scene.cueBall.probe.y;
		assertEquals("0 8 p", CpuAiTest.chosenShot());
		Object[] shot = Scene.anchors[Scene.arrayUtil1[Scene.bestShotIndex * 3]];
		int[] spot = (int[]) ((Object[]) shot[3])[1];
		int[] path = (int[]) shot[2];
		assertEquals(spot[0] - path[0], x);
		assertEquals(spot[1] - path[1], y);
		assertTrue(x != Scene.cueBall.cornerA[0] || y != Scene.cueBall.cornerA[1]);
	}
}
