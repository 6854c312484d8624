package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G2 two players: the second player wins 8-ball, and the end screen names that player as the winner. */
public class TwoPlayerWinTest {
	@Test
	public void secondPlayerWinsAndIsNamed() throws Exception {
		PoolKit.openTable(true);
		// The first player misses, then the second, with the solids and 1-6 down, pots the 7 and the 8.
		TwoPlayerTest.missEveryBall(0);
		Scene.initReels(1, 0);
		for (int i = 1; i <= 6; i++) {
			Scene.balls[i].finished = true;
		}
		Match8BallWinTest.potIntoSidePocket(Scene.balls[7]);
		assertEquals(1, Scene.currentPlayer);
		Match8BallWinTest.potIntoSidePocket(Scene.eightBall);
		PoolKit.waitState(Scene.STATE_OVER, 5000);
		assertEquals(1, Scene.pendingWinner);
		assertEquals("Player 2|You win", Scene.logLine);
	}
}
