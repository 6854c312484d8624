package QuavoZa;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: modules (rectangles of one PNG sheet), frames (lists of placed modules) and
 * animations (lists of frames with a duration and an offset), plus palettes, a per-palette module
 * image cache and text drawn through a char map (fontTable). All numbers little endian:
 * u16 modules, each u8 w, u8 h (laid left to right on the sheet);
 * u16 frames, each u8 parts, each u8 module, s8 x, s8 y, u8 flags (bit 0 mirrors);
 * u16 animations, each u8 frames, each u8 frame, u8 duration, s8 dx, s8 dy, u8 flags;
 * u16 colours of palette 0, each u32 ARGB; u32 PNG length, the PNG sheet.
 * A palette resource (setPaletteData) is u16 count then u32 ARGB colours replacing palette 0's.
 */
public class AnimTable {
	static int[] cacheState = new int[1];
	static byte[] fontTable;
	static byte[] decodeBuffer;
	static int[] decodeTable;
	static int unpackedLength;

	byte[] moduleData;
	byte[] frameData;
	int[][] animData;
	short[] animations;
	short[] animStart;
	int paletteIndex;
	Image[][] imageCache = new Image[8][];
	// kept when moduleData, frameData and animData are dropped after buildCache
	private byte[] modules;
	private byte[] aframes;
	private int[][] durations;
	private byte[][] frameParts;
	private int[][] palettes = new int[8][];
	private int[] moduleX;
	private Image sheet;
	private int lineHeight;

	final void load(byte[] data, int offset) {
		int pos = offset;
		int n = read(data, pos, 2);
		pos += 2;
		moduleData = new byte[n * 2];
		moduleX = new int[n + 1];
		System.arraycopy(data, pos, moduleData, 0, n * 2);
		for (int i = 0; i < n; i++)
			moduleX[i + 1] = moduleX[i] + (moduleData[i * 2] & 0xFF);
		pos += n * 2;
		n = read(data, pos, 2);
		pos += 2;
		frameParts = new byte[n][];
		for (int i = 0; i < n; i++) {
			frameParts[i] = new byte[(data[pos] & 0xFF) * 4];
			System.arraycopy(data, pos + 1, frameParts[i], 0, frameParts[i].length);
			pos += 1 + frameParts[i].length;
		}
		n = read(data, pos, 2);
		pos += 2;
		animations = new short[n];
		animStart = new short[n];
		animData = new int[n][];
		int start = pos, total = 0;
		for (int i = 0; i < n; i++) {
			animations[i] = (short) (data[pos] & 0xFF);
			animStart[i] = (short) total;
			animData[i] = new int[animations[i]];
			for (int f = 0; f < animations[i]; f++)
				animData[i][f] = data[pos + 2 + f * 5] & 0xFF;
			total += animations[i];
			pos += 1 + animations[i] * 5;
		}
		frameData = new byte[total * 5];
		for (int i = 0; i < n; i++, start += 1 + animations[i - 1] * 5)
			System.arraycopy(data, start + 1, frameData, animStart[i] * 5, animations[i] * 5);
		modules = moduleData;
		aframes = frameData;
		durations = animData;
		n = read(data, pos, 2);
		pos += 2;
		palettes[0] = new int[n];
		for (int i = 0; i < n; i++, pos += 4)
			palettes[0][i] = read(data, pos, 4);
		int length = read(data, pos, 4);
		sheet = Image.createImage(data, pos + 4, length);
	}

	private static int read(byte[] data, int pos, int bytes) {
		int value = 0;
		for (int i = bytes - 1; i >= 0; i--)
			value = value << 8 | data[pos + i] & 0xFF;
		return value;
	}

	final void setPaletteData(int palette, byte[] data) {
		if (data == null)
			return;
		palettes[palette] = new int[read(data, 0, 2)];
		for (int i = 0; i < palettes[palette].length; i++)
			palettes[palette][i] = read(data, 2 + i * 4, 4);
	}

	final void setPalette(int palette) {
		paletteIndex = palettes[palette] != null ? palette : 0;
	}

	// the font's char widths are measured once its frames are known
	final void prepare() {
		lineHeight = 0;
		for (int f = 0; f < frameParts.length; f++)
			lineHeight = Math.max(lineHeight, frameSize(f, 1));
	}

	/** Builds the module images of frames first..last (-1: the last frame) in the given palette. */
	final void buildCache(int palette, int first, int last, int unused) {
		if (last < 0)
			last = frameParts.length - 1;
		for (int f = first; f <= last; f++)
			for (int p = 0; p < frameParts[f].length; p += 4)
				moduleImage(palette, frameParts[f][p] & 0xFF);
	}

	final Image buildModuleImage(int module) {
		return moduleImage(paletteIndex, module);
	}

	private Image moduleImage(int palette, int module) {
		if (imageCache == null)
			imageCache = new Image[8][];
		if (imageCache[palette] == null)
			imageCache[palette] = new Image[moduleX.length - 1];
		Image image = imageCache[palette][module];
		if (image == null) {
			int w = modules[module * 2] & 0xFF, h = modules[module * 2 + 1] & 0xFF;
			int[] rgb = new int[w * h];
			sheet.getRGB(rgb, 0, w, moduleX[module], 0, w, h);
			for (int i = 0; palette > 0 && i < rgb.length; i++)
				for (int c = 0; c < palettes[0].length && c < palettes[palette].length; c++)
					if (rgb[i] == palettes[0][c]) {
						rgb[i] = palettes[palette][c];
						break;
					}
			image = imageCache[palette][module] = Image.createRGBImage(rgb, w, h, true);
		}
		return image;
	}

	final void paintModule(Graphics g, int module, int x, int y, int flags) {
		Image image = moduleImage(paletteIndex, module);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), (flags & 1) != 0 ? 2 : 0, x, y, 0);
	}

	final void paintFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		byte[] parts = frameParts[frame];
		for (int p = 0; p < parts.length; p += 4) {
			Image image = moduleImage(paletteIndex, parts[p] & 0xFF);
			int px = parts[p + 1] + offsetX;
			if ((flags & 1) != 0)
				px = -px - image.getWidth();
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), ((flags ^ parts[p + 3]) & 1) != 0 ? 2 : 0,
					x + px, y + parts[p + 2] + offsetY, 0);
		}
	}

	final void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int i = (animStart[anim] + frame) * 5;
		paintFrame(g, aframes[i] & 0xFF, x, y, flags ^ aframes[i + 4], offsetX + aframes[i + 2], offsetY + aframes[i + 3]);
	}

	final void drawAnim(Graphics g, int anim, int x, int y, int flags) {
		paintAnimFrame(g, anim, 0, x, y, flags, 0, 0);
	}

	final int frameCount(int anim) {
		return animations[anim];
	}

	final int frameDuration(int anim, int frame) {
		return durations[anim][frame];
	}

	// width (side 0) or height (side 1) of a frame, or its left (2) or top (3) edge
	private int frameSize(int frame, int side) {
		int lo = 0, hi = 0;
		byte[] parts = frameParts[frame];
		for (int p = 0; p < parts.length; p += 4) {
			int at = parts[p + 1 + (side & 1)];
			int size = modules[(parts[p] & 0xFF) * 2 + (side & 1)] & 0xFF;
			lo = p == 0 ? at : Math.min(lo, at);
			hi = p == 0 ? at + size : Math.max(hi, at + size);
		}
		return side < 2 ? hi - lo : lo;
	}

	/** Fills box with the frame's rectangle around (x, y), both in 1/256 pixel. */
	final void getFrameBounds(int[] box, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int left = frameSize(frame, 2) + offsetX, w = frameSize(frame, 0);
		if ((flags & 1) != 0)
			left = -left - w;
		box[0] = x + (left << 8);
		box[1] = y + (frameSize(frame, 3) + offsetY << 8);
		box[2] = box[0] + (w << 8);
		box[3] = box[1] + (frameSize(frame, 1) << 8);
	}

	final void getAnimFrameBounds(int[] box, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
		int i = (animStart[anim] + frame) * 5;
		getFrameBounds(box, aframes[i] & 0xFF, x, y, flags ^ aframes[i + 4], offsetX + aframes[i + 2], offsetY + aframes[i + 3]);
	}

	final void getAnimBounds(int[] box, int anim, int x, int y, int flags) {
		getAnimFrameBounds(box, anim, 0, x, y, flags, 0, 0);
	}

	final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	/** Draws text through fontTable (char -> frame, 255 for none) at a Graphics anchor; '\n' breaks lines. */
	final void drawText(Graphics g, String text, int x, int y, int anchor) {
		int lines = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '\n')
				lines++;
		y -= (anchor & Graphics.VCENTER) != 0 ? lines * lineHeight / 2 : (anchor & Graphics.BOTTOM) != 0 ? lines * lineHeight : 0;
		for (int start = 0, end; start <= text.length(); start = end + 1, y += lineHeight) {
			end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			int lx = x - ((anchor & Graphics.HCENTER) != 0 ? textWidth(line) / 2 : (anchor & Graphics.RIGHT) != 0 ? textWidth(line) : 0);
			for (int i = 0; i < line.length(); i++) {
				int frame = fontTable[line.charAt(i) & 0xFF] & 0xFF;
				if (frame != 255) {
					paintFrame(g, frame, lx - frameSize(frame, 2), y - frameSize(frame, 3), 0, 0, 0);
					lx += frameSize(frame, 0) + 1;
				}
			}
		}
	}

	final int textWidth(String text) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			int frame = fontTable[text.charAt(i) & 0xFF] & 0xFF;
			w += frame == 255 ? 0 : frameSize(frame, 0) + 1;
		}
		return w;
	}

	/** Wraps text at spaces to the width, centred in lines of lineHeight + gap around y. */
	final void drawTextBox(Graphics g, String text, int x, int y, int width, int gap) {
		StringBuffer out = new StringBuffer();
		int lineStart = 0;
		for (int i = 0, space = -1; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == ' ') {
				if (textWidth(text.substring(lineStart, i)) > width && space > lineStart) {
					out.append(text.substring(lineStart, space)).append('\n');
					lineStart = space + 1;
				}
				space = i;
			}
		}
		out.append(text.substring(lineStart));
		lineHeight += gap;
		drawText(g, out.toString(), x + width / 2, y, Graphics.HCENTER | Graphics.VCENTER);
		lineHeight -= gap;
	}

	/** The colour step of max steps from one RGB colour to another. */
	static final int blendColor(int from, int to, int step, int max) {
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = from >> shift & 0xFF, b = to >> shift & 0xFF;
			color |= a + (b - a) * step / max << shift;
		}
		return color;
	}

	/** Packed entries start with 'P', 'K' and a u32 length, then (count, byte) runs. */
	static final boolean isPacked(byte[] data) {
		return data != null && data.length > 6 && data[0] == 'P' && data[1] == 'K';
	}

	static final byte[] unpack(byte[] data) {
		unpackedLength = read(data, 2, 4);
		decodeBuffer = new byte[unpackedLength];
		for (int pos = 6, out = 0; pos + 1 < data.length; pos += 2)
			for (int k = data[pos] & 0xFF; k > 0; k--)
				decodeBuffer[out++] = data[pos + 1];
		return decodeBuffer;
	}
}
