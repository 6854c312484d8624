import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** T1: a server notice after which the client closes (status digit 2, _BS). */
public class NoticeTest {
	@Test
	public void closingNoticeLeaves() throws Exception {
		MainScreen home = TvTestKit.start(null, "closing-notice Der Dienst ist zur Zeit nicht erreichbar.");
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(6, TvTestKit.get(TvTestKit.get(home, "dialogHandler"), "state"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // Schliessen
		TvTestKit.waitFor("program left", () -> org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher);
	}
}
