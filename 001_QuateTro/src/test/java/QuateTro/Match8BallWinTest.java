package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/**
 * G2 8-ball, two players, after the break with the groups decided: the first player pots the last
 * of the solids and keeps the turn, then pots the 8 and wins; the match ends and goes back to the menu.
 */
public class Match8BallWinTest {
	static void place(Unit ball, int x, int y) {
		ball.setPosition(x << 14, -y << 14);
		ball.finished = false;
	}

	/** Cue ball at (60, 102), the ball at (88, 102) in front of the right side pocket; shot to the right. */
	static void potIntoSidePocket(Unit ball) throws Exception {
		place(Scene.cueBall, 60, 102);
		place(ball, 88, 102);
		Scene.aimAngle = 64 << 14;
		Scene.shotPower = 8192;
		// The shot is counted as it starts: this short one may be over before the key is let go.
		final int player = Scene.currentPlayer, shots = Scene.shotCounters[player];
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotCounters[player] > shots);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		// The verdict comes later in the frame that ended the shot: the next frame follows it.
		final int frame = Scene.frameCounter;
		Emulator.waitFor(3000, () -> Scene.frameCounter > frame);
	}

	@Test
	public void eightBallWinsTheMatch() throws Exception {
		PoolKit.openTable(true);
		// What the break and the first pots leave: solids to the first player, 1-6 down.
		Scene.initReels(0, 1);
		for (int i = 1; i <= 6; i++) {
			Scene.balls[i].finished = true;
		}
		potIntoSidePocket(Scene.balls[7]);
		assertTrue(Scene.balls[7].finished);
		assertEquals(0, Scene.currentPlayer);
		// The solids are cleared: the 8 is the first player's ball now.
		assertEquals(1 << 8, Scene.pocketState[1]);
		potIntoSidePocket(Scene.eightBall);
		PoolKit.waitState(Scene.STATE_OVER, 5000);
		assertEquals(0, Scene.pendingWinner);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
	}
}
