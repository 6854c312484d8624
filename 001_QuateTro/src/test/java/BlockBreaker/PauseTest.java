/*
 * Serves the ball, lets it rise, then checks that pauseApp freezes the ball's vertical position
 * across 300 ms and that startApp makes it move again.
 */
package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

import SellaNia.cMIDlet;

/** G4: pauseApp stops the ball, startApp lets it fly on. */
public class PauseTest {
	@Test
	public void pauseAndResume() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.FIRE);
		// Positions are fixed-point with 8 fraction bits, so 150 << 8 (38400) means pixel row 150.
		BlockBreakerKit.play(1000, () -> Game.balls[0].posY < 150 << 8);
		cMIDlet.instance.pauseApp();
		Thread.sleep(100);
		int y = Game.balls[0].posY;
		Thread.sleep(300);
		assertEquals(y, Game.balls[0].posY);
		cMIDlet.instance.startApp();
		Thread.sleep(300);
		assertTrue(Game.balls[0].posY != y);
	}
}
