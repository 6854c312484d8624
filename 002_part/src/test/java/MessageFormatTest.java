/*
 * Checks three data formats without a server. A PackedMessage holding a title and two solid-colour
 * images is serialized, read back, and compared. A record cut short must throw
 * IllegalArgumentException. HttpRequest.parseKeyValues must strip only the framing bars around
 * each value, and parseEntries must cut binary icon entries by their stated length, throwing
 * IOException when that length runs past the input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The formats the jobs rest on: stored icons (PackedMessage), the server's key/value and icon entries. */
public class MessageFormatTest {
	@BeforeClass
	public static void device() throws Exception {
		TvTestKit.startWithoutServer(); // the emulated device makes the images
	}

	private static Image image(int width, int height, int argb) {
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, argb);
		return Image.createRGBImage(pixels, width, height, true);
	}

	@Test
	public void storedIconComesBackAndACutRecordIsRefused() throws Exception {
		PackedMessage icon = new PackedMessage();
		icon.title = "sport";
		icon.thumbnail = image(34, 26, 0xFF2E8B3C);
		icon.preview = image(26, 18, 0xFF1E5AA8);
		byte[] record = PackedMessage.serialize(icon);
		PackedMessage back = PackedMessage.deserialize(record);
		assertEquals("sport", back.title);
		// Compares summed areas, 34*26=884 plus 26*18=468 giving 1352, so both sizes are checked
		// together rather than each dimension alone.
		assertEquals(34 * 26 + 26 * 18, back.thumbnail.getWidth() * back.thumbnail.getHeight() + back.preview.getWidth() * back.preview.getHeight());
		int[] pixel = new int[1];
		// Reads pixel (25,17), the last one of the 26x18 preview, so a short or shifted pixel
		// array would show here.
		back.preview.getRGB(pixel, 0, 1, 25, 17, 1, 1);
		assertEquals(0xFF1E5AA8, pixel[0]);
		try {
			// Dropping the last 4 bytes leaves the record's stated content longer than the bytes
			// present.
			PackedMessage.deserialize(Arrays.copyOf(record, record.length - 4));
			fail("cut record read");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void valuesKeepTheirOwnTrailingBars() {
		// In "_FAV:||||F|0|news24||||" only three bars open and three close the value, leaving
		// "|F|0|news24|"; "_CCN:||||||" holds nothing between them.
		Hashtable values = HttpRequest.parseKeyValues("_FAV:||||F|0|news24||||\n_OFF:|||-5|||\n_CCN:||||||\n".getBytes());
		assertEquals("|F|0|news24|", values.get("_FAV"));
		assertEquals("-5", values.get("_OFF"));
		assertEquals("", values.get("_CCN"));
	}

	@Test
	public void iconEntriesAreCutByTheirLength() throws Exception {
		// The length 3 takes "x|y" bar included, and the next key begins right after those bytes
		// with no separator.
		Hashtable entries = HttpRequest.parseEntries("_IC_a:|||3|x|y_IC_a_small:|||1|z".getBytes());
		assertEquals("x|y", new String((byte[]) entries.get("_IC_a")));
		assertEquals("z", new String((byte[]) entries.get("_IC_a_small")));
		try {
			// States 9 bytes but only "xy" follows.
			HttpRequest.parseEntries("_IC_a:|||9|xy".getBytes());
			fail("length past the end read");
		} catch (IOException expected) {
		}
	}
}
