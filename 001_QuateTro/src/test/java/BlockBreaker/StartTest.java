package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** G4 start: from the launcher the game loads its sheets and levels.dat and shows level 1 with a ball on the racket. */
public class StartTest {
	@Test
	public void launchShowsTheFirstLevel() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		assertEquals(3, Game.levelCount);
		assertEquals(0, Game.levelNumber);
		assertEquals(3, BlockBoard.height);
		assertEquals(1, Game.ballCount);
		assertSame(Game.balls[0], Game.session.caughtBall);
	}
}
