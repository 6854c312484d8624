/*
 * Loads tile graphics from SpriteSheet data, shares one decoded entry per key in a static table
 * with a reference count, and draws clipped, optionally flipped regions of them. loadTiles reads
 * the raw format as a small header, per-layer palettes and 4-bit packed pixels (mode 2). It
 * decodes PNG data into an Image (mode 0) after patching its palette and chunk CRC. Each entry
 * handed out by loadTiles holds one reference, and release drops the data and the table mapping
 * when the count reaches zero. draw either calls drawRegion on the Image or expands nibbles
 * through subPalettes[layerIdx] into the shared rowBuffer and calls drawRGB.
 */
package QuateTix;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileCache {

	/**
	 * Maps the boxed makeKey value to its live entry, shared by every load, until release brings
	 * the count to zero.
	 */
	private static Hashtable cache = new Hashtable(20);

	int key;

	private Image image;

	private int refCount;

	/**
	 * 2 means packed 4-bit indices drawn through subPalettes, 0 means a decoded Image; the
	 * constructor starts at 2 and the PNG path switches it.
	 */
	private int mode;

	private int width;

	private int height;

	private int[] palette;

	private int[][] subPalettes;

	private byte[] indices;

	/**
	 * Shared ARGB scratch for mode 2 drawing; it is made with 1024 ints on the first raw load and
	 * grown by draw.
	 */
	private static int[] rowBuffer;

	private TileCache(int key) {
		this.key = key;
		this.mode = 2;
	}

	static final TileCache[] loadTiles(int[] tileKeys, byte[] subMasks,
									   byte[] overlays, int paletteId) {
		// Four slots per tile, one per layer bit; slots whose bit is clear, or whose tile threw
		// while loading, stay null.
		TileCache[] result = new TileCache[tileKeys.length * 4];
		for (int i = 0; i < tileKeys.length; i++) {
			int tileKey = tileKeys[i];
			try {
				// Without a mask entry only layer 0 is requested.
				byte layerMask = (subMasks != null && i < subMasks.length)
						? subMasks[i] : (byte) 1;
				byte designId = (overlays != null && i < overlays.length)
						? overlays[i] : (byte) 0;
				byte[] srcData = null;
				int[] childKeys = null;
				for (int layer = 0; layer < 4; layer++) {
					if ((layerMask & (1 << layer)) == 0) continue;
					// The layer is not part of the key, so all selected layers of one tile resolve
					// to the same entry and each adds one reference.
					int cacheKey = makeKey(tileKey, layer, designId, paletteId);
					Integer boxedKey = new Integer(cacheKey);
					TileCache entry = (TileCache) cache.get(boxedKey);
					if (entry == null) {
						entry = new TileCache(cacheKey);
						// The sheet is read once per tile and reused for its remaining layers.
						if (srcData == null) {
							SpriteSheet tm = SpriteSheet.create(tileKey);
							childKeys = tm.chunkOffsets;
							tm.releaseViews();
							srcData = tm.data;
						}
						// byte 2 is 'N' for data in PNG format
						if (srcData[2] != 'N') {
							int pos = 0;
							// Raw header: width minus one, height minus one, a background index,
							// the color-key index, color count minus one, then RGB triples and
							// pixels.
							int w = 1 + (srcData[pos++] & 0xFF);
							int h = 1 + (srcData[pos++] & 0xFF);
							entry.width = w;
							entry.height = h;
							int backColorIdx = srcData[pos++] & 0xFF;
							switch (entry.mode) {
								case 2:
									// Two pixels per byte: a 16 by 16 tile needs 128 bytes.
									entry.indices = new byte[(w * h) / 2];
									break;
							}
							int colorKey = srcData[pos++] & 0xFF;
							int numColors = (srcData[pos++] & 0xFF) + 1;
							int nLayers = childKeys == null ? 1
									: childKeys.length + 1;
							for (int srcLayer = 0; srcLayer < nLayers; srcLayer++) {
								if (entry.mode != 2 && designId != srcLayer) {
									continue;
								}
								byte[] srcLayerData;
								int palSrcOff;
								if (srcLayer == 0) {
									// Palette 0xF keeps the sheet's own colors; any other id
									// overwrites them in place from the second color on, at pos+3.
									if (paletteId != 0xF) {
										System.arraycopy(ByteCodec.palettes[paletteId],
												0, srcData, pos + 3,
												ByteCodec.palettes[paletteId].length);
									}
									srcLayerData = srcData;
									palSrcOff = pos;
								} else {
									// Sublayer sheets begin directly with their palette, so its
									// colors are read from offset 0.
									SpriteSheet sub = SpriteSheet.create(childKeys[srcLayer - 1]);
									sub.releaseViews();
									if (paletteId != 0xF) {
										System.arraycopy(ByteCodec.palettes[paletteId],
												0, sub.data, 3,
												ByteCodec.palettes[paletteId].length);
									}
									srcLayerData = sub.data;
									palSrcOff = 0;
								}
								switch (entry.mode) {
									case 1:
									case 2:
										if (rowBuffer == null) {
											rowBuffer = new int[1024];
										}
										if (entry.subPalettes == null) {
											entry.subPalettes = new int[9][];
										}
										entry.subPalettes[srcLayer] = new int[numColors];
										int srcPos = palSrcOff;
										for (int c = 0; c < entry.subPalettes[srcLayer].length; c++) {
											// Example: bytes 0x12, 0x34, 0x56 give opaque
											// 0xFF123456.
											entry.subPalettes[srcLayer][c] =
													(0xFF << 24)
															| ((srcLayerData[srcPos + 0] & 0xFF) << 16)
															| ((srcLayerData[srcPos + 1] & 0xFF) << 8)
															| ((srcLayerData[srcPos + 2] & 0xFF) << 0);
											srcPos += 3;
										}
										if (colorKey < entry.subPalettes[srcLayer].length) {
											// Clearing alpha makes the color-key entry transparent
											// when drawRGB processes alpha; a key past the palette
											// leaves every color opaque.
											entry.subPalettes[srcLayer][colorKey] &= 0xFFFFFF;
										}
										break;
								}
							}
							// Pixels follow the base palette: with pos 5 and 16 colors they start
							// at byte 53.
							int dataOff = pos + numColors * 3;
							int dataLen = w * h;
							switch (entry.mode) {
								case 2:
									System.arraycopy(
											srcData, dataOff, entry.indices, 0,
											dataLen / 2);
									break;
							}
						} else {
							entry.mode = 0;
							// A nonzero design merges child sheet designId-1 into the PNG bytes
							// before decoding.
							if (designId != 0) {
								SpriteSheet layerTm = SpriteSheet.create(
										childKeys[designId - 1]);
								layerTm.releaseViews();
								ByteCodec.applyVariant(srcData, layerTm.data);
							}
							if (paletteId != 0xF) {
								System.arraycopy(ByteCodec.palettes[paletteId], 0,
										srcData, 44,
										ByteCodec.palettes[paletteId].length);
							}
							// Offset 33 holds the length of the chunk after the 8-byte signature
							// and 25-byte IHDR, and the palette copy at 44 starts three bytes into
							// its data. The CRC over the chunk's type and data is rewritten so the
							// decoder accepts the patched bytes.
							int imgHeaderLen = ByteCodec.readBigEndianInt(srcData, 33);
							ByteCodec.putInt(srcData, 41 + imgHeaderLen,
									ByteCodec.crc32(srcData, 37,
											imgHeaderLen + 4));
							entry.image = Image.createImage(srcData, 0, srcData.length);
							entry.width = entry.image.getWidth();
							entry.height = entry.image.getHeight();
						}
						cache.put(boxedKey, entry);
					}
					// Counted on cache hits and fresh loads alike, so each slot filled needs one
					// matching release.
					entry.refCount++;
					result[i * 4 + layer] = entry;
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	public final int hashCode() {
		return key;
	}

	final void release() {
		// At zero the buffers and the table mapping go, so the next load of this key builds a new
		// entry; objects still held elsewhere keep null buffers.
		if (--refCount <= 0) {
			image = null;
			indices = null;
			palette = null;
			subPalettes = null;
			cache.remove(new Integer(key));
		}
	}

	private static final int makeKey(int tileNum, int layerIdx, int designId, int paletteId) {
		// Example: tileNum 0x00100008, design 3 and palette 0xF give 0x0002 | 0x10000 | 0x03000000
		// | 0xF0000000 = 0xF3010002.
		return (tileNum >>> 2 & 0xFFFF)
				| ((tileNum >>> 20 & 0x3F) << 16)
				| ((designId & 0xF) << 24)
				| ((paletteId & 0xF) << 28);
	}

	final void draw(Graphics g, int destX, int destY,
	                int w, int h, int srcX, int srcY, int layerIdx, int flags) {
		// Flip bit 0x01 maps to Sprite transform 2 (mirror), 0x02 to 1 (vertical flip), and both
		// to 3.
		int mappedFlags = ((flags & 0x01) != 0 ? 2 : 0)
				+ ((flags & 0x02) != 0 ? 1 : 0);
		if (destX < 0) {
			// Example: destX -3 and w 10 give w 7 and destX 0, with srcX advanced by 3 when
			// unmirrored.
			w += destX;
			if (w <= 0) return;
			// When mirrored, the cut-off columns are the last source columns, so srcX stays and
			// the shorter width drops them.
			if ((flags & 1) == 0) srcX -= destX;
			destX = 0;
		}
		if (destY < 0) {
			h += destY;
			if (h <= 0) return;
			if ((flags & 2) == 0) srcY -= destY;
			destY = 0;
		}
		// Overflow shrinks to width-srcX, the remaining source.
		if (srcX + w > this.width) {
			// Example: width 16, srcX 10 and w 10 give w 6; mirrored, the 4 missing columns would
			// sit at the left of the drawn region, so destX moves right by 4.
			if ((flags & 1) != 0) destX += srcX + w - this.width;
			w = this.width - srcX;
		}
		if (srcY + h > this.height) {
			if ((flags & 2) != 0) destY += srcY + h - this.height;
			h = this.height - srcY;
		}
		// Mode 2 fills rowBuffer, which grows to w*h when needed.
		switch (this.mode) {
			default:
				g.drawRegion(image, srcX, srcY, w, h, mappedFlags, destX,
						destY, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				// Linear pixel index of the region's first source pixel.
				int srcOff = srcX + srcY * this.width;
				int destOff = 0;
				int[] pal = subPalettes[layerIdx];
				if (rowBuffer.length < w * h) {
					rowBuffer = new int[w * h];
				}
				if ((flags & ~0x02) == 0) {
					// Rows are read top down, or bottom up with the vertical flip 0x02 alone.
					int rowStep = this.width;
					if (flags != 0) {
						srcOff += (h - 1) * this.width;
						rowStep = -this.width;
					}
					for (int row = 0; row < h; row++) {
						for (int col = 0; col < w; col++) {
							// Odd pixel indices use the low nibble and even ones the high nibble,
							// so index 5 reads the low half of byte 2.
							if (((srcOff + col) & 1) != 0) {
								rowBuffer[destOff++] =
										pal[(this.indices[(srcOff + col) >> 1] & 0x0F) >> 0];
							} else {
								rowBuffer[destOff++] =
										pal[(this.indices[(srcOff + col) >> 1] & 0xF0) >> 4];
							}
						}
						srcOff += rowStep;
					}
				} else if ((flags & 0x01) != 0) {
					for (int row = 0; row < h; row++) {
						// Horizontal mirror: each row is read right to left, rows top down.
						for (int col = w; --col >= 0; ) {
							if (((srcOff + col) & 1) != 0) {
								rowBuffer[destOff++] =
										pal[(this.indices[(srcOff + col) >> 1] & 0x0F) >> 0];
							} else {
								rowBuffer[destOff++] =
										pal[(this.indices[(srcOff + col) >> 1] & 0xF0) >> 4];
							}
						}
						srcOff += this.width;
					}
				}
				// Scan length w matches the packed rows in rowBuffer, and processAlpha true lets
				// color-key pixels show through.
				g.drawRGB(rowBuffer, 0, w, destX, destY, w, h, true);
				break;
		}
	}
}
