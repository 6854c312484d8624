/*
 * Parses sprite frame tables from byte arrays and keeps one instance per id, read from byte 0, in
 * a static array that grows on demand. load parses only the first data seen for an id. draw looks
 * up a frame's source position and size and hands them to drawClipped. drawClipped clips against
 * the left and top edges and the current or Scene clip. It then draws the widget's whole image
 * offset so only that frame shows, optionally flipped or as a black silhouette.
 */
package QuateTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteData {

	static SpriteData[] cache;
	static {
		cache = new SpriteData[95];
	}

	int index;

	short width;

	short cellCount;

	short blobCount;

	/**
	 * Three bytes per frame; draw reads bytes 1 and 2 as the frame's width and height.
	 */
	byte[] entries;

	/**
	 * Four bytes per frame, read by draw as two 16-bit values giving the source x and y.
	 */
	byte[] coords;

	byte[] sizes;

	byte[][] cells;

	byte[][] blobs;

	private SpriteData() {
	}

	static final SpriteData load(byte[] data) {
		int id = data[0] & 0xFF;
		if (id >= cache.length) {
			// Capacity doubles, or grows to hold the id when doubling is too small.
			int newCapacity = cache.length << 1;
			// Example: with 95 slots and id 200, doubling gives 190, so the capacity becomes 201.
			if (id >= newCapacity) newCapacity = id + 1;
			SpriteData[] newCache = new SpriteData[newCapacity];
			System.arraycopy(cache, 0, newCache, 0, cache.length);
			cache = newCache;
		}
		// An id already cached is returned as is, and the new data is not parsed.
		if (cache[id] == null) {
			cache[id] = new SpriteData();
			cache[id].parse(data);
		}
		return cache[id];
	}

	private final void drawClipped(Widget sprite, int destX, int destY, int srcX, int srcY, int width, int height, int flags, Graphics g) {
		if (destX < 0) {
			width += destX;
			if (width <= 0) return;
			if ((flags & 1) == 0) srcX -= destX;
			destX = 0;
		}
		if (destY < 0) {
			height += destY;
			if (height <= 0) return;
			if ((flags & 2) == 0) srcY -= destY;
			destY = 0;
		}
		if (Scene.clipEnabled) {
			Scene.savedClip[0] = g.getClipX();
			Scene.savedClip[1] = g.getClipY();
			Scene.savedClip[2] = g.getClipWidth();
			Scene.savedClip[3] = g.getClipHeight();
			int right = destX + width;
			int bottom = destY + height;
			int clipRight = Scene.savedClip[0] + Scene.savedClip[2];
			int clipBottom = Scene.savedClip[1] + Scene.savedClip[3];
			// Intersects the frame rectangle with the current clip, saved into Scene.savedClip
			// first; an empty overlap draws nothing.
			int cx = destX > Scene.savedClip[0] ? destX : Scene.savedClip[0];
			int cy = destY > Scene.savedClip[1] ? destY : Scene.savedClip[1];
			int cw = (right < clipRight ? right : clipRight) - cx;
			int ch = (bottom < clipBottom ? bottom : clipBottom) - cy;
			if (cw <= 0 || ch <= 0) return;
			g.setClip(cx, cy, cw, ch);
			if (g.getClipWidth() == 0 || g.getClipHeight() == 0) return;
		} else g.setClip(destX, destY, width, height);
		Image src = sprite.getImage();
		int xform = 0;
		if ((flags & 1) != 0) {
			// Flipping mirrors the source rectangle inside the image: image width 64, srcX 8 and
			// width 16 give srcX 40.
			srcX = src.getWidth() - srcX - width;
			xform |= 2;
		}
		if ((flags & 2) != 0) {
			srcY = src.getHeight() - srcY - height;
			xform |= 1;
		}
		if ((flags & 0x20) == 0) {
			// The whole image is placed at dest minus src so the chosen region lands on dest, and
			// the clip set above keeps the rest off screen.
			g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), xform, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			// keep only the alpha channel, drawing the sprite as a black silhouette
			int[] pixels = new int[src.getWidth() * src.getHeight()];
			src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
			for (int i = src.getWidth() * src.getHeight() - 1; i >= 0; i--) pixels[i] &= -16777216;
			Image tinted = Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
			pixels = null;
			g.drawRegion(tinted, 0, 0, src.getWidth(), src.getHeight(), xform, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
			tinted = null;
		}
	}

	final void draw(Widget sprite, int entryIdx, int destX, int destY, int flags, Graphics g) {
		// cache[index] is this object, since load stores it before parsing.
		int frameOff = Scene.readUInt16(cache[index].coords, entryIdx << 2);
		int srcY = Scene.readUInt16(cache[index].coords, (entryIdx << 2) + 2);
		int frameW = cache[index].entries[(entryIdx * 3) + 1] & 0xFF;
		int frameH = cache[index].entries[(entryIdx * 3) + 2] & 0xFF;
		drawClipped(sprite, destX, destY, frameOff, srcY, frameW, frameH, flags, g);
	}

	private void parse(byte[] data) {
		int offset = 0;

		// Header: byte 0 is the id, byte 1 is not read, byte 2 the frame count, byte 3 the cell
		// count, byte 4 the blob count; frames follow from byte 5, seven bytes each.
		index = (short) (data[offset + 0] & 0xFF);

		width = (short) (data[offset + 2] & 0xFF);

		cellCount = (short) (data[offset + 3] & 0xFF);

		blobCount = (short) (data[offset + 4] & 0xFF);
		entries = new byte[width * 3];
		coords = new byte[width << 2];
		int p = offset + 5;
		for (int i = 0; i < width; i++) {

			int base = i * 3;
			entries[base] = data[p++];

			entries[base + 1] = data[p++];

			entries[base + 2] = data[p++];

			System.arraycopy(data, p, coords, i << 2, 4);

			p += 4;
		}
		int cellPtr = p;
		cells = new byte[cellCount][];
		sizes = new byte[cellCount << 1];
		for (int i = 0; i < cellCount; i++) {
			byte flagByte = data[cellPtr];
			int ci = i << 1;
			sizes[ci] = data[cellPtr++];
			sizes[ci + 1] = data[cellPtr++];
			// A set high bit in the first size byte means four extra bytes follow, which are
			// skipped.
			if ((flagByte & 0x80) != 0) {
				cellPtr += 4;
			}
			// Four bytes per unit of the second size byte; cache[index] already refers to this
			// object because load stores it before parse.
			cells[i] = new byte[(cache[index].sizes[(i << 1) + 1] & 0xFF) << 2];
			int sz = sizes[ci + 1] & 0xFF;
			for (int j = 0; j < sz; j++) {
				System.arraycopy(data, cellPtr, cells[i], j << 2, 4);
				cellPtr += 4;
			}
		}

		int blobPtr = cellPtr;
		blobs = new byte[blobCount][];
		for (int i = 0; i < blobCount; i++) {
			// The length byte counts the bytes after it and is copied with them, so a length byte
			// of 3 yields a 4-byte blob.
			int secLen = (data[blobPtr] & 0xFF) + 1;
			blobs[i] = new byte[secLen];
			System.arraycopy(data, blobPtr, blobs[i], 0, secLen);
			blobPtr += secLen;
		}
	}
}
