package BlockBreaker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G4: the served ball breaks level 1's bottom brick and scores 300. */
public class BreakTest {
	@Test
	public void ballBreaksABrickAndScores() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.FIRE);
		BlockBreakerKit.play(10000, () -> Game.level.cells[0][2] == 0);
		assertEquals(300, Game.score);
	}
}
