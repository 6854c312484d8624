package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * G2 9-ball, two players, after the break: once the 1 is potted the lowest ball left, the 2, is
 * the ball on, and potting it keeps the turn with no ball in hand.
 */
public class NineBallOnTest {
	@Test
	public void theLowestBallLeftIsTheBallOn() throws Exception {
		PoolKit.openTable(true, true);
		Match8BallWinTest.potIntoSidePocket(Scene.balls[1]);
		assertEquals(2, Scene.lastTarget);
		Match8BallWinTest.potIntoSidePocket(Scene.balls[2]);
		assertEquals(0, Scene.currentPlayer);
		assertFalse(Scene.ballInHand);
		assertEquals(3, Scene.lastTarget);
	}
}
