import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** T4: a channel chosen in the grid plays; channel up/down, info bar, volume and mute. */
public class PlayChannelTest {
	@Test
	public void channelFromTheGridPlaysInTheStandInPlayer() throws Exception {
		TvTestKit.start(null);
		TvTestKit.key(TvTestKit.DOWN); // category 1, Nachrichten: news24, infokanal
		TvTestKit.key(TvTestKit.RIGHT);
		TvTestKit.key(TvTestKit.FIRE);
		TvTestKit.waitForScreen(TvPlayer.PlayerCanvas.class);
		final TvPlayer player = TvTestKit.player();
		TvTestKit.waitFor("stream started", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		VideoPlayerThread poller = (VideoPlayerThread) TvTestKit.get(player, "poller");
		assertEquals("rtsp://stream.tvservice.example/live/news24", poller.url);
		assertEquals(Player.STARTED, ((Player) TvTestKit.get(VideoPlayerThread.class, "player")).getState());
		ChannelController bar = (ChannelController) TvTestKit.get(player, "channelMenu");
		assertEquals("news24", bar.currentChannel);

		TvTestKit.key(TvTestKit.DOWN); // next channel in the bar, started with fire
		assertEquals("infokanal", bar.currentChannel);
		TvTestKit.key(TvTestKit.FIRE);
		TvTestKit.waitFor("next channel plays", () -> ((VideoPlayerThread) TvTestKit.get(player, "poller")).url.endsWith("/infokanal"));

		TvTestKit.key(TvTestKit.LEFT); // volume
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN);
		poller = (VideoPlayerThread) TvTestKit.get(player, "poller");
		int level = poller.getVolume(); // 5 a step from 100, as the stand-in keeps it
		assertTrue(level < 100 && level >= 80 && level % 5 == 0);
		assertEquals(level >= 60, ((boolean[]) TvTestKit.get(player, "signalBars"))[2]);
		TvTestKit.key(TvTestKit.FIRE);
		assertEquals(Boolean.TRUE, TvTestKit.get(player, "playing")); // muted
	}

	@Test
	public void channelsWithoutLogoPlayAndSwitch() throws Exception {
		TvTestKit.start(null, "icon broken XYZ"); // icons.do fails: no channel has a logo
		assertTrue(TvTestKit.client().getIcons().isEmpty());
		TvTestKit.key(TvTestKit.DOWN); // Nachrichten: news24, infokanal
		TvTestKit.key(TvTestKit.RIGHT);
		TvTestKit.key(TvTestKit.FIRE);
		TvTestKit.waitForScreen(TvPlayer.PlayerCanvas.class);
		final TvPlayer player = TvTestKit.player();
		TvTestKit.waitFor("stream started", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		TvTestKit.key(TvTestKit.DOWN); // the logos slide
		TvTestKit.key(TvTestKit.FIRE);
		TvTestKit.waitFor("next channel plays", () -> ((VideoPlayerThread) TvTestKit.get(player, "poller")).url.endsWith("/infokanal"));
		assertEquals("infokanal", ((ChannelController) TvTestKit.get(player, "channelMenu")).currentChannel);
		assertTrue(!player.finished && Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
	}

	@Test
	public void theMenuTakesAResumeThatComesBeforeItsPause() throws Exception {
		MainScreen home = TvTestKit.start(null);
		home.pause(); // as a channel opens, and the menu is back before its loop ends the cycle
		TvTestKit.client().showMenu();
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.waitFor("the menu moves", () -> Integer.valueOf(1).equals(TvTestKit.get(home, "selectedCategory")));
	}
}
