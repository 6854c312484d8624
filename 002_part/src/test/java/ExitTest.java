import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** T9: the exit prompt; no returns to the home screen, yes leaves the program. */
public class ExitTest {
	@Test
	public void noReturnsAndYesLeaves() throws Exception {
		MainScreen home = TvTestKit.start(null);
		DialogController dialog = (DialogController) TvTestKit.get(home, "dialogHandler");
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // Beenden
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(4, TvTestKit.get(dialog, "state")); // JA / NEIN
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // NEIN
		assertEquals(Boolean.FALSE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(home, TvTestKit.current());
		TvTestKit.key(TvTestKit.SOFT_RIGHT);
		TvTestKit.key(TvTestKit.SOFT_LEFT); // JA
		TvTestKit.waitFor("program left", () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
	}
}
