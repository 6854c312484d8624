/*
 * Follows the guide from the home screen: two UP presses reach category 6, the overview, FIRE
 * opens the selected channel's programme and a second FIRE plays that channel. The running title
 * read from the EPG is accepted from five possible titles rather than one, and the programme
 * panel's first row must end with that same title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** T6: the overview of all channels, a channel's programme from the data file, and playing from it. */
public class GuideTest {
	@Test
	public void overviewProgrammeAndPlay() throws Exception {
		MainScreen home = TvTestKit.start(null);
		TvTestKit.key(TvTestKit.UP);
		TvTestKit.key(TvTestKit.UP); // category 6, TV-Übersicht
		TvTestKit.key(TvTestKit.FIRE);
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "inEpg"));
		EpgScreen overview = (EpgScreen) TvTestKit.get(home, "videoListPanel");
		// selectedChannel stays null until the overview has painted, so reading it before this
		// wait could fail.
		TvTestKit.waitFor("overview painted", () -> overview.selectedChannel != null);
		assertEquals("news24", overview.selectedChannel.programId);
		TvTestKit.key(TvTestKit.DOWN);
		assertEquals("infokanal", overview.selectedChannel.programId);
		String now = TvTestKit.client().getEpg().getValue("infokanal");
		assertTrue(now, Arrays.asList("Dokumentation", "Wissen kompakt", "L\u00e4nderreport", "Wetter und Verkehr",
				"Dokumentation am Abend").contains(now));

		TvTestKit.key(TvTestKit.FIRE); // the channel's programme
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "inFavourites"));
		FavoritePanel programme = (FavoritePanel) TvTestKit.get(home, "favoritePanel");
		String[] rows = (String[]) TvTestKit.get(programme, "rowLabels");
		// entryCount is the number of filled rows, so rows[filled - 1] is the last entry, here the
		// 20:15 slot.
		int filled = ((Integer) TvTestKit.get(programme, "entryCount")).intValue();
		assertTrue(rows[0], rows[0].endsWith("  " + now));
		assertEquals("20:15  Dokumentation am Abend", rows[filled - 1]);
		programme.drawEpg(javax.microedition.lcdui.Image.createImage(176, 208).getGraphics()); // draws only filled rows

		TvTestKit.key(TvTestKit.FIRE); // the running programme plays its channel
		TvTestKit.waitForScreen(TvPlayer.PlayerCanvas.class);
		final TvPlayer player = TvTestKit.player();
		TvTestKit.waitFor("channel plays", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		assertTrue(((VideoPlayerThread) TvTestKit.get(player, "poller")).url.endsWith("/infokanal"));
	}
}
