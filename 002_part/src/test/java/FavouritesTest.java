import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import testkit.Emulator;

/** T7: kept favourites come back at the start; save a channel on 3, delete one, start one with its digit,
 * after which the home screen's arrows all count. */
public class FavouritesTest {
	private static String saved() throws Exception {
		return new String(Files.readAllBytes(TvTestKit.favourites.toPath()));
	}

	@Test
	public void saveDeleteAndStartWithDigit() throws Exception {
		MainScreen home = TvTestKit.start("|F|0|musikbox|");
		assertEquals("musikbox", MobileTVClient.getChannelsInCategory(0)[0]);

		TvTestKit.key(TvTestKit.DOWN); // Nachrichten
		TvTestKit.key(TvTestKit.RIGHT); // news24
		TvTestKit.key(TvTestKit.SOFT_LEFT);
		TvTestKit.key(TvTestKit.DOWN); // Als Favorit ablegen
		TvTestKit.key(TvTestKit.FIRE);
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "saveFavoriteMode"));
		TvTestKit.key(Canvas.KEY_NUM3);
		TvTestKit.waitFor("favourite saved", () -> saved().equals("|F|0|musikbox|#|F|2|news24|"));
		assertEquals("news24", MobileTVClient.getChannelsInCategory(0)[2]);
		Thread.sleep(900); // a digit blocks the arrows for 850 ms

		TvTestKit.key(TvTestKit.RIGHT); // into the favourites: musikbox on 1
		TvTestKit.key(TvTestKit.SOFT_LEFT);
		TvTestKit.key(TvTestKit.DOWN); // Aus Favoriten löschen
		TvTestKit.key(TvTestKit.FIRE);
		TvTestKit.waitFor("favourite deleted", () -> saved().equals("|F|2|news24|"));
		assertEquals("", MobileTVClient.getChannelsInCategory(0)[0]);

		Emulator.display().keyPressed(Canvas.KEY_NUM3); // held a while: the channel starts when it comes up
		Thread.sleep(400);
		Emulator.display().keyReleased(Canvas.KEY_NUM3);
		TvTestKit.waitForScreen(TvPlayer.PlayerCanvas.class);
		final TvPlayer player = TvTestKit.player();
		TvTestKit.waitFor("favourite plays", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		assertTrue(((VideoPlayerThread) TvTestKit.get(player, "poller")).url.endsWith("/news24"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // stop
		TvTestKit.waitForScreen(MainScreen.class);
		TvTestKit.key(TvTestKit.LEFT); // home again, no key looks held: each arrow counts
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN);
		assertEquals(2, TvTestKit.get(home, "selectedCategory"));
	}

	@Test
	public void fireOnTheFavouritesCategoryOffersRemove() throws Exception {
		MainScreen home = TvTestKit.start("|F|0|musikbox|");
		assertEquals(0, TvTestKit.get(home, "selectedCategory"));
		TvTestKit.key(TvTestKit.FIRE); // into the favourites with fire: musikbox on 1
		assertFalse(home.isLeftColumn);
		TvTestKit.key(TvTestKit.SOFT_LEFT);
		TvTestKit.key(TvTestKit.DOWN); // Aus Favoriten löschen
		TvTestKit.key(TvTestKit.FIRE);
		assertFalse("save offered, not remove", (Boolean) TvTestKit.get(home, "saveFavoriteMode"));
		TvTestKit.waitFor("favourite deleted", () -> saved().isEmpty());
		assertEquals("", MobileTVClient.getChannelsInCategory(0)[0]);
	}
}
