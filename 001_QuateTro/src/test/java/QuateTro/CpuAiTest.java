package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 CPU opponent: on its turn the game's AI searches the table and plays the shot it chose. */
public class CpuAiTest {
	/** The balls of the shot the AI chose, from the cue ball to the pocket ("p"), as its search chained them. */
	static String chosenShot() {
		StringBuilder chain = new StringBuilder();
		for (Object[] entry = Scene.anchors[Scene.arrayUtil1[Scene.bestShotIndex * 3]]; entry != null; entry = (Object[]) entry[3]) {
			Unit unit = (Unit) entry[0];
			chain.append(unit.type == 1 ? " " + unit.slot : " p");
		}
		return chain.toString().trim();
	}

	@Test
	public void cpuPlaysTheShotItsSearchFinds() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 20000);
		PoolKit.press(PoolKit.DOWN);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 20000);
		Thread.sleep(500);
		// 9-ball after the break, 1, 2 and 4-8 down: the 3 is the ball on and lies in the way of
		// the cut of the 9 into the right side pocket; the CPU is on turn.
		Scene.breakDone = true;
		Scene.autoRepeat = true;
		Scene.ballsMoving = true;
		for (int i = 1; i < 9; i++) {
			if (i != 3) {
				Scene.balls[i].finished = true;
			}
		}
		Scene.lastTarget = 3;
		Scene.pocketState[1] = Scene.pocketState[5] = 1 << 3;
		Match8BallWinTest.place(Scene.balls[9], 86, 102);
		Match8BallWinTest.place(Scene.balls[3], 70, 96);
		Match8BallWinTest.place(Scene.cueBall, 60, 90);
		Scene.currentPlayer = 1;
		Emulator.waitFor(20000, () -> Scene.shotCounters[1] == 1);
		// Its path tests saw the 3 in the way: it plays the 3 on, into the 9, into the pocket.
		assertEquals("0 3 9 p", chosenShot());
	}
}
