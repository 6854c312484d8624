/*
 * Starts the client with the data line "version 1.1.0", so version.do reports an optional update.
 * The test checks that the update dialog (state 2) is open, that Update hands the download link to
 * the device, and that Abbrechen on a dialog reopened by showInfo leaves the home screen current
 * with nine channels loaded.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** T1 with the server: version.do offers an optional update; Update opens its link, Abbrechen goes on. */
public class UpdateTest {
	@Test
	public void optionalUpdateCanBeSkipped() throws Exception {
		MainScreen home = TvTestKit.start(null, "version 1.1.0");
		// Registered after start returns, so it collects only links handed over from here on,
		// while the update dialog is already showing.
		List<String> urls = TvTestKit.platformRequests();
		DialogController dialog = (DialogController) TvTestKit.get(home, "dialogHandler");
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(2, TvTestKit.get(dialog, "state"));
		TvTestKit.key(TvTestKit.SOFT_LEFT); // Update
		TvTestKit.waitFor("update link", () -> urls.size() == 1);
		assertEquals("http://mobiletv.example/download/MobileTVClient.jad", urls.get(0));
		home.showInfo("again", "http://mobiletv.example/download/MobileTVClient.jad");
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // Abbrechen
		assertEquals(Boolean.FALSE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(home, TvTestKit.current());
		assertEquals(9, TvTestKit.client().getChannels().size());
	}
}
