/*
 * Drives the home screen's soft-key options menu through choose, which opens it, steps down to an
 * entry and fires it. The test checks that help opens and closes an overlay, that the soft-right
 * key closes the menu, and that the subscriptions entry, the portal entry and the Video category
 * each hand one URL to the device, in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** T8: the home screen's options menu: help, subscriptions and portal links, back; the video portal entry. */
public class OptionsTest {
	/**
	 * Asserts the highlighted index before firing, so a menu that skips or wraps entries fails
	 * here rather than opening the wrong link.
	 */
	private static void choose(MainScreen home, int entry) throws Exception {
		TvTestKit.key(TvTestKit.SOFT_LEFT); // Optionen
		for (int i = 0; i < entry; i++) {
			TvTestKit.key(TvTestKit.DOWN);
		}
		assertEquals(entry, ((SoftMenu) TvTestKit.get(home, "channelMenu")).selectedIndex);
		TvTestKit.key(TvTestKit.FIRE);
	}

	@Test
	public void helpLinksAndBack() throws Exception {
		MainScreen home = TvTestKit.start(null);
		// The listener only sees messages sent after it is added, so it is registered before any
		// link is chosen.
		List<String> urls = TvTestKit.platformRequests();
		SoftMenu menu = (SoftMenu) TvTestKit.get(home, "channelMenu");
		choose(home, 4); // Hilfe
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "overlayOpen"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // OK
		assertEquals(Boolean.FALSE, TvTestKit.get(home, "overlayOpen"));
		choose(home, 3); // Meine Abos
		choose(home, 5); // TV-Welt
		TvTestKit.key(TvTestKit.SOFT_LEFT);
		assertTrue(menu.shown);
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // back
		assertTrue(!menu.shown);
		TvTestKit.key(TvTestKit.UP); // category 7, Video
		TvTestKit.key(TvTestKit.FIRE);
		// Polls up to ten seconds for the third URL instead of checking at once.
		TvTestKit.waitFor("three links", () -> urls.size() == 3);
		assertEquals("[http://portal.example/cae/menu.do?nodeName=abos, http://portal.example, "
				+ "http://portal.example/cae/menu.do?nodeName=video]", urls.toString());
	}
}
