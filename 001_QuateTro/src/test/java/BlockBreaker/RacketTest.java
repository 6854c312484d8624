package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** G4: the move keys carry the racket with the held ball; fire serves it upwards, and with the turret shoots. */
public class RacketTest {
	@Test
	public void racketMovesAndServes() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		int x = Game.session.posX;
		Emulator.display().keyPressed(BlockBreakerKit.RIGHT);
		Thread.sleep(200);
		Emulator.display().keyReleased(BlockBreakerKit.RIGHT);
		Thread.sleep(200);
		assertTrue(Game.session.posX > x);
		assertEquals(Game.session.posX, Game.balls[0].posX);
		Emulator.press(BlockBreakerKit.FIRE);
		assertNull(Game.session.caughtBall);
		assertTrue(Game.balls[0].velY < 0);
		// the turret's shot kicks the racket, which then steps back to its base line
		Game.session.addPowerFlag(8);
		Emulator.press(BlockBreakerKit.FIRE);
		BlockBreakerKit.play(3000, () -> Racket.lastShotTime != 0);
		BlockBreakerKit.play(3000, () -> Game.session.bounceOffset == 0 && Game.session.posY == Game.racketBaseY);
	}
}
