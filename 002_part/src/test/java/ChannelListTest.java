import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** T3: categories and the channel grid with icons from version.do and icons.do, kept in "chlist" and "icons". */
public class ChannelListTest {
	@Test
	public void categoriesGridIconsAndStoredList() throws Exception {
		MainScreen home = TvTestKit.start(null);
		MobileTVClient client = TvTestKit.client();
		assertEquals("[Favoriten, Nachrichten, Sport, Unterhaltung, Kinder, Musik]", Arrays.toString(client.getCategoryNames()));
		assertEquals("[infokanal, showtime, spaet, kino]", Arrays.toString(MobileTVClient.getChannelsInCategory(3)));
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN); // Unterhaltung
		ChannelGrid grid = (ChannelGrid) TvTestKit.get(home, "channelList");
		assertEquals(4, grid.getItemCount());
		TvTestKit.key(TvTestKit.RIGHT);
		TvTestKit.key(TvTestKit.RIGHT);
		assertEquals("showtime", grid.getSelectedProgramId());
		PackedMessage icon = (PackedMessage) client.getIcons().get("show");
		assertEquals(34, icon.thumbnail.getWidth());
		assertEquals(18, icon.preview.getHeight());

		assertTrue(Arrays.asList(RecordStore.listRecordStores()).containsAll(Arrays.asList("chlist", "icons")));
		ChannelService stored = new ChannelService(); // what the next start reads when the list version is unchanged
		assertEquals(1, stored.getSavedVersion());
		assertEquals(9, stored.load().size());
		assertEquals("Infokanal", ((Program) stored.load().get("infokanal")).channelName);
		assertEquals(7, IconStore.loadIcons().size());
		assertNotNull(IconStore.loadIcons().get("show"));
	}

	@Test
	public void aChannelWithoutLogoKeepsItsSlot() throws Exception {
		MainScreen home = TvTestKit.start(null);
		// as after a start whose stored icons lack a new channel's icon and icons.do failed
		TvTestKit.client().getIcons().remove("news");
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN); // Unterhaltung: infokanal (icon news), showtime, spaet, kino
		TvTestKit.key(TvTestKit.RIGHT);
		TvTestKit.key(TvTestKit.RIGHT);
		ChannelGrid grid = (ChannelGrid) TvTestKit.get(home, "channelList");
		ImageList items = (ImageList) TvTestKit.get(grid, "items");
		assertEquals(null, items.get(0));
		assertEquals(((PackedMessage) TvTestKit.client().getIcons().get("show")).thumbnail, items.get(1)); // the logo under the cursor
		assertEquals("showtime", grid.getSelectedProgramId());
	}
}
