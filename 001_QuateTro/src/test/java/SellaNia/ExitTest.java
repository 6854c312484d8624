package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

import testkit.Emulator;

/** L6: exit from the confirm screen: "DemoPack" marks the relaunch, the refused alarm is caught, the MIDlet ends. */
public class ExitTest {
	@Test
	public void exitStoresTheRelaunchMarkAndEnds() throws Exception {
		Launch.toMenu();
		Launch.launch(0, () -> cMIDlet.instance.quavoZaGame);
		cMIDlet.instance.closeGame(true);
		final GameScreen back = cMIDlet.instance.launcher;
		Launch.waitFor(() -> back.screenReady && back.inputLock == 0);
		// the MIDlet is gone before a release could follow, so the key is only pressed
		Emulator.display().keyPressed(Launch.SOFT_RIGHT);
		Launch.waitFor(() -> cMIDlet.instance.launcher == null);
		assertTrue(cMIDlet.instance.exitRequested);
		assertTrue(back.quit);
		// sound was chosen off: record 2 holds 1 (relaunch, no sound)
		assertEquals(1, Launch.record(2));
		Launch.waitFor(() -> MIDletBridge.getCurrentMIDlet() != cMIDlet.instance);
	}
}
