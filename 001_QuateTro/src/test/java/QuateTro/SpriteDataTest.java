package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Faults mended in the sprite loader: the cache grows to hold any id; cell counts are unsigned. */
public class SpriteDataTest {
	static byte[] sprite(int id, int parts) {
		byte[] d = new byte[5 + 7 + 2 + parts * 4 + 2];
		d[0] = (byte) id;
		d[2] = 1;
		d[3] = 1;
		d[4] = 1;
		d[13] = (byte) parts;
		for (int p = 0; p < parts; p++) {
			d[14 + p * 4] = (byte) p;
		}
		d[d.length - 2] = 1;
		return d;
	}

	@Test
	public void idsBeyondTheCacheAreKept() {
		SpriteData s = SpriteData.load(sprite(200, 1));
		assertSame(s, SpriteData.cache[200]);
	}

	@Test
	public void cellsOfMoreThan127PartsAreReadWhole() {
		SpriteData s = SpriteData.load(sprite(90, 130));
		assertEquals(130 * 4, s.cells[0].length);
		assertEquals(129, s.cells[0][129 * 4] & 0xFF);
	}
}
