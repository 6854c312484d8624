package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import testkit.Emulator;

/** G1 pause menu: resume goes back to play; exit returns to the launcher's confirm screen and ends the game's thread. */
public class PauseTest {
	static void pause() throws Exception {
		QuavoZaKit.pressUntil(QuavoZaKit.SOFT_LEFT, () -> GameCanvas.gameState == 9);
		assertEquals(3, GameCanvas.menuGroup);
	}

	@Test
	public void resumeThenExitToLauncher() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		pause();
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> GameCanvas.gameState == 8);
		pause();
		QuavoZaKit.pressUntil(QuavoZaKit.DOWN, () -> GameCanvas.menuItems[GameCanvas.menuIndex] == 10);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> Emulator.current() instanceof GameScreen);
		assertNull(cMIDlet.instance.quavoZaGame);
		assertEquals(0, GameCanvas.gameState);
		assertNull(AppController.midlet);
		AppController.instance.destroy(true); // a second destroy is harmless
	}
}
