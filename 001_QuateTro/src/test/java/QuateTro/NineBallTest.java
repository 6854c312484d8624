package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/**
 * G2 9-ball, two players, after the break: hitting another ball before the lowest one is a foul
 * and the turn passes with the ball in hand; a scratch passes it back with the ball in hand,
 * placed by the arrows; the 9 potted after a fair first hit wins.
 */
public class NineBallTest {
	@Test
	public void foulsTurnsAndTheNineWin() throws Exception {
		PoolKit.openTable(true, true);
		assertEquals(2, Scene.ruleSet);
		// The 1 is the ball to hit first; the 3 is hit instead: the second player has the ball in
		// hand and puts it down where it lies.
		Match8BallWinTest.potIntoSidePocket(Scene.balls[3]);
		Emulator.waitFor(3000, () -> Scene.ballInHand);
		assertEquals(1, Scene.currentPlayer);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> !Scene.ballInHand);
		// The second player scratches: the cue ball alone into the side pocket.
		Match8BallWinTest.place(Scene.balls[3], 2, 205);
		Match8BallWinTest.potIntoSidePocket(Scene.cueBall);
		assertEquals(0, Scene.currentPlayer);
		assertTrue(Scene.ballInHand);
		Thread.sleep(300);
		int x = Scene.cueBall.x;
		PoolKit.press(PoolKit.RIGHT);
		assertTrue(Scene.cueBall.x > x);
		PoolKit.press(PoolKit.FIRE);
		assertFalse(Scene.ballInHand);
		// 1-8 down, the 9 is the ball on: potting it wins.
		for (int i = 1; i <= 8; i++) {
			Scene.balls[i].finished = true;
		}
		Scene.lastTarget = 9;
		Match8BallWinTest.potIntoSidePocket(Scene.balls[9]);
		PoolKit.waitState(Scene.STATE_OVER, 5000);
		assertEquals(0, Scene.pendingWinner);
	}
}
