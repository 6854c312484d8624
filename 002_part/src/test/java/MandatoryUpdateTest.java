import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** T1: a mandatory update blocks use: closing its dialog closes the program. */
public class MandatoryUpdateTest {
	@Test
	public void closingTheMandatoryUpdateLeaves() throws Exception {
		MainScreen home = TvTestKit.start(null, "version 1.1.0", "mandatory-version 1.1.0");
		assertEquals(1, TvTestKit.get(TvTestKit.get(home, "dialogHandler"), "state"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // Schliessen
		TvTestKit.waitFor("program left", () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
	}
}
