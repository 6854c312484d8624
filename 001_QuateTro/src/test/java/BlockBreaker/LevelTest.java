package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import testkit.Emulator;

/** G4: level 1 cleared, the racket leaves and level 2 of levels.dat loads with a new ball on the racket. */
public class LevelTest {
	@Test
	public void clearedLevelLoadsTheNext() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.FIRE);
		BlockBreakerKit.play(50000, () -> Game.levelNumber == 1 && Game.gameState == 5);
		assertEquals(9, BlockBoard.width);
		assertEquals(4, BlockBoard.height);
		assertSame(Game.balls[0], Game.session.caughtBall);
	}
}
