package BlockBreaker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G4: the bottom brick drops its capsule; caught on the racket it makes the racket longer. */
public class CapsuleTest {
	@Test
	public void capsuleFallsAndApplies() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.FIRE);
		BlockBreakerKit.play(10000, () -> Game.items.size() == 1);
		assertEquals(2, Game.session.sizeIndex);
		BlockBreakerKit.play(10000, () -> Game.items.isEmpty());
		assertEquals(3, Game.session.sizeIndex);
	}
}
