package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** G2 CPU opponent: on its turn the game's AI searches the table and plays the shot it chose. */
public class CpuAiTest {
	@Test
	public void cpuPlaysTheShotItsSearchFinds() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		Thread.sleep(500);
		// After the break, open table: the 5 lies before the right side pocket, the cue ball on a
		// slant behind it and the 3 in the way of the cut; the CPU is on turn.
		Scene.breakDone = true;
		Scene.autoRepeat = true;
		Scene.ballsMoving = true;
		for (int i = 1; i < 16; i++) {
			if (i != 3 && i != 5 && i != 8) {
				Scene.balls[i].finished = true;
			}
		}
		Match8BallWinTest.place(Scene.balls[5], 86, 102);
		Match8BallWinTest.place(Scene.balls[3], 70, 96);
		Match8BallWinTest.place(Scene.cueBall, 60, 90);
		Scene.currentPlayer = 1;
		Emulator.waitFor(20000, () -> Scene.shotCounters[1] == 1);
		assertTrue(Scene.bestShotIndex >= 0);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		// Its path tests saw the 3 in the way: the 5 goes down all the same, and the CPU plays on.
		assertTrue(Scene.balls[5].finished);
		assertEquals(1, Scene.currentPlayer);
	}
}
