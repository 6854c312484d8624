/*
 * Drives the first game's main menu by keys: the cursor is stepped down to an item and fire
 * confirms it, then each check waits on the state that item leads to. A listener collects the
 * emulator's message texts so the portal link can be caught. It is registered before the launch,
 * so no message is missed.
 */
package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import SellaNia.cMIDlet;

/** G1 main menu: the about pages carry the version, more games opens the portal, the trial screen starts level 0. */
public class MenuTest {
	/**
	 * Down moves until the cursor's entry holds the item id, then fire repeats until the given
	 * condition is true.
	 */
	static void choose(final int item, java.util.concurrent.Callable<Boolean> then) throws Exception {
		QuavoZaKit.pressUntil(QuavoZaKit.DOWN, () -> GameCanvas.menuItems[GameCanvas.menuIndex] == item);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, then);
	}

	@Test
	public void aboutMoreGamesAndTrial() throws Exception {
		final Vector<String> messages = new Vector<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
		QuavoZaKit.launch();
		choose(9, () -> GameCanvas.gameState == 11);
		assertEquals(30, GameCanvas.textBase);
		assertEquals(cMIDlet.instance.getAppProperty("MIDlet-Version"), GameCanvas.versionText);
		QuavoZaKit.pressUntil(QuavoZaKit.SOFT_LEFT, () -> GameCanvas.screenIndex == 1); // the next about page
		QuavoZaKit.pressUntil(QuavoZaKit.SOFT_RIGHT, () -> GameCanvas.gameState == 5);

		// The portal shows as a message whose text holds the server URL; that URL comes from the
		// application's properties.
		choose(4, () -> messages.toString().contains(cMIDlet.serverUrl));
		assertEquals(cMIDlet.instance.getAppProperty("URL-KIKO"), cMIDlet.serverUrl);

		// Entry 3 opens state 14, the trial screen; fire there goes on to state 7, which starts
		// level 0.
		choose(3, () -> GameCanvas.gameState == 14);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> GameCanvas.gameState == 7);
		assertEquals(0, GameCanvas.selectedLevel);
		assertTrue(GameCanvas.mainActor != null);
	}
}
