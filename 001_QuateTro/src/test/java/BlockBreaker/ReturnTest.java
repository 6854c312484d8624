package BlockBreaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import testkit.Emulator;

/**
 * G4: the game goes back to the launcher's confirm screen when the player leaves, when the demo
 * time is over and when the last ball is lost.
 */
public class ReturnTest {
	@Test
	public void gameEndsBackToTheLauncher() throws Exception {
		BlockBreakerKit.start();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.RIGHT_SOFT);
		backAtTheLauncher();
		BlockBreakerKit.launch(1500);
		backAtTheLauncher();
		BlockBreakerKit.launch(60000);
		Emulator.press(BlockBreakerKit.FIRE);
		Emulator.display().keyPressed(BlockBreakerKit.LEFT);
		Emulator.waitFor(15000, () -> Game.gameState == 51);
		Emulator.display().keyReleased(BlockBreakerKit.LEFT);
		backAtTheLauncher();
	}

	private static void backAtTheLauncher() throws Exception {
		Emulator.waitFor(10000, () -> BlockBreakerApp.instance == null && Emulator.current() instanceof GameScreen);
		assertTrue(cMIDlet.instance.blockBreakerGame == null);
		Field state = GameScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		assertEquals(3, state.getInt(cMIDlet.instance.launcher));
		Thread.sleep(300);
	}
}
