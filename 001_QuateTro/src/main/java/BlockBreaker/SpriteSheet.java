/*
 * Loads a packed sprite resource into palettes, per-frame pixel data and animation tables, then
 * draws frames and bitmap-font text onto a shared Graphics. loadSprite reads the whole resource
 * and parseSprite fills the fields. paintFrame expands a frame's packed indices through the
 * current palette into a shared int buffer, wraps the result in an RGB image and draws it with
 * drawRegion. When caching is on, decoded frames are kept in slots of Game's image cache arrays,
 * and clearCache gives those slots back. Drawing state such as the selected frame, animation
 * offset and transform lives in static fields shared by every instance, and canvas must be set
 * before any draw call.
 */
package BlockBreaker;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
    /**
     * Slot index into Game.imageCache for each frame, or -1 while the frame holds no slot;
     * allocated only when parseSprite turns caching on.
     */
    private int[] cacheSlot;
    /**
     * Per-frame flag set once paintFrame has stored the decoded image in a cache slot.
     */
    private boolean[] frameCached;
    /**
     * Set by parseSprite for sheets with fewer than 36 frames, or whenever Game.alwaysCache is on;
     * every per-frame cache lookup and store checks it first.
     */
    public boolean useCache = false;
    /**
     * Copy of Game.alwaysCache taken at parse time; when true, paintFrame also checks the live
     * flag before it reuses a cached image.
     */
    private boolean cacheAlways = false;
    /**
     * Number of frames that may be cached and that clearCache walks; it stays zero when caching
     * was never enabled, so clearCache then does nothing.
     */
    private int cacheableFrames;
    /**
     * Shared decode target for every sheet, holding 9216 ARGB values (for example 96 by 96
     * pixels); a frame's width times height must fit in it.
     */
    static int[] pixelBuffer = new int[9216];
    /**
     * Format code from the first two header bytes; paintFrame compares it with fixed codes to
     * choose the pixel decoder.
     */
    short pixelFormat;
    /**
     * Up to eight ARGB palettes of colorCount entries each; currentPalette picks the one used for
     * decoding and for text colour changes.
     */
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    /**
     * Four bytes per frame: width and height are read unsigned, then the x and y offsets are read
     * signed and subtracted from the draw position. For a font sheet, drawString also reads entry
     * 0 as space width, line height and letter spacing.
     */
    byte[] frameInfo;
    /**
     * Packed pixel bytes for each frame, in the layout selected by pixelFormat.
     */
    byte[][] frameData;
    /**
     * Four bytes per animation step: byte 0 is the frame index and byte 2 holds the flag bits that
     * setTransform maps.
     */
    byte[] animFrames;
    byte[] spriteData;
    /**
     * Two shorts per animation; selectFrame reads the entry at animation + 1 as the first step
     * index into animFrames.
     */
    short[] animations;
    boolean hasAlpha;
    boolean spriteOption;
    boolean loadOption;
    /**
     * Set by loadSingleSprite and the six-argument constructor; drawFrame then treats its argument
     * as a direct frame index, and selectFrame always resets to frame 0.
     */
    boolean isStatic;
    boolean active;
    Image image;
    int cellWidth;
    int cellHeight;
    /**
     * Running sum of the widths of the frames before each one, so widths 10, 12 and 8 give offsets
     * 0, 10 and 22.
     */
    int[] frameOffsets;
    /**
     * Target of every paint call, shared by all sheets; paintFrame calls it before its try block,
     * so it must be set first.
     */
    static Graphics canvas;
    static int animCounter;
    static int animTimer;
    /**
     * Size of the frame that drawFrame last resolved in animated mode.
     */
    static int lastWidth;
    static int lastHeight;
    static int currentAnimation;
    static int currentFrame;
    static int animOffset;
    /**
     * drawRegion transform from the most recent drawFrame or setTransform call.
     */
    static int transform;
    /**
     * Results of measureString: the widest line less one letter spacing, and the total height of
     * all lines.
     */
    static int textWidth;
    static int textHeight;

    /**
     * Draws one frame at (x, y). In static mode, frame is a frame index, and a negative value
     * redraws currentFrame. In animated mode, frame is a step of currentAnimation resolved through
     * selectFrame. A positive flags value is used directly as the drawRegion transform; zero or
     * less takes the transform from byte 2 of the current step through setTransform.
     */
    final void drawFrame(int frame, int x, int y, int flags) {
        if (isStatic) {
            if (frame >= 0) {
                currentFrame = frame;
            }
            transform = flags;
            paintFrame(currentFrame, x, y, flags);
        } else {
            if (frame >= 0) {
                selectFrame(currentAnimation, frame);
            }
            // Records the resolved frame's unsigned size in the shared lastWidth and lastHeight
            // before painting.
            lastWidth = frameInfo[currentFrame * 4] & 0xff;
            lastHeight = frameInfo[currentFrame * 4 + 1] & 0xff;
            if (flags > 0) {
                transform = flags;
            } else {
                setTransform(animFrames[animOffset + 2]);
            }
            paintFrame(currentFrame, x, y, transform);
        }
    }

    /**
     * Draws str with this sheet as a bitmap font, one frame per glyph, starting above y by frame
     * 0's y offset. Glyphs are placed left to right, with frame 0 also giving the space width,
     * line height and spacing.
     */
    final void drawString(Graphics graphics, String str, int x, int y, int anchor) {
        int axisY = y - frameInfo[3];
        // 0x2b combines the Graphics anchor bits HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM
        // (32), and the string is measured only if one is set. With HCENTER and a measured width
        // of 40, x moves left by 20.
        if ((anchor & 0x2b) != 0) {
            measureString(str);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 0x20) != 0) {
                axisY -= textHeight;
            } else if ((anchor & 2) != 0) {
                axisY -= textHeight / 2;
            }
        }
        // With the condensed font, the start moves right one pixel per character, while each glyph
        // advance below shrinks by 3.
        if (Game.condensedFont) {
            x += 1 * str.length();
        }
        int axisX = x;
        int lineY = axisY;
        // Palette entry 1 is saved because colour codes in the string overwrite it; restoring it
        // after the loop keeps the colour from carrying into later draws.
        int oldOffY = palettes[currentPalette][1];
        for (int i = 0; i < str.length(); i++) {
            int charAt = str.charAt(i);
            try {
                // A space advances by frame 0's width plus its x offset, the same amount that
                // measureString counts.
                if (charAt == 32) {
                    axisX += frameInfo[0] + frameInfo[2];
                } else if (charAt == 10) {
                    axisX = x;
                    lineY += frameInfo[1];
                } else if (charAt < 32) {
                    // control characters select the text color
                    switch (charAt) {
                        // Codes 1 to 7 write a fixed ARGB value into entry 1 of the current
                        // palette; any other code below 32 is skipped without moving the cursor.
                        case 1:
                            setPaletteEntry(1, -1);
                            break;
                        case 2:
                            setPaletteEntry(1, -35072);
                            break;
                        case 3:
                            setPaletteEntry(1, -8913152);
                            break;
                        case 4:
                            setPaletteEntry(1, -8925953);
                            break;
                        case 5:
                            setPaletteEntry(1, -16733696);
                            break;
                        case 6:
                            setPaletteEntry(1, -16777216);
                            break;
                        case 7:
                            setPaletteEntry(1, -8947849);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Lower-case ASCII letters fold to upper case, so 'a' draws the same glyph as
                    // 'A'.
                    if (charAt >= 97 && charAt <= 122) {
                        charAt = (charAt - 97) + 65;
                    }
                    // accented and special characters are stored after the ASCII glyphs
                    if (charAt == 193 || charAt == 225) {
                        charAt = 59;
                    } else if (charAt == 211 || charAt == 243) {
                        charAt = 60;
                    } else if (charAt == 205 || charAt == 237) {
                        charAt = 61;
                    } else if (charAt == 201 || charAt == 233) {
                        charAt = 62;
                    } else if (charAt == 218 || charAt == 250) {
                        charAt = 63;
                    } else if (charAt == 209 || charAt == 241) {
                        charAt = 64;
                    } else if (charAt == 161) {
                        charAt = 65;
                    } else if (charAt == 191) {
                        charAt = 66;
                    } else if (charAt == 223) {
                        charAt = 67;
                    } else if (charAt == 196 || charAt == 228) {
                        charAt = 68;
                    } else if (charAt == 214 || charAt == 246) {
                        charAt = 69;
                    } else if (charAt == 220 || charAt == 252) {
                        charAt = 70;
                    } else if (charAt == 231) {
                        charAt = 71;
                    } else if (charAt == 192 || charAt == 224) {
                        charAt = 72;
                    } else if (charAt == 210 || charAt == 242) {
                        charAt = 73;
                    } else if (charAt == 204 || charAt == 236) {
                        charAt = 74;
                    } else if (charAt == 200 || charAt == 232) {
                        charAt = 75;
                    } else if (charAt == 217 || charAt == 249) {
                        charAt = 76;
                    } else if (charAt == 194 || charAt == 226) {
                        charAt = 77;
                    } else if (charAt == 212 || charAt == 244) {
                        charAt = 78;
                    } else if (charAt == 206 || charAt == 238) {
                        charAt = 79;
                    } else if (charAt == 202 || charAt == 234) {
                        charAt = 80;
                    } else if (charAt == 219 || charAt == 251) {
                        charAt = 81;
                    } else {
                        // Any other character maps to frame charAt - 32, so 'A' (65) draws frame
                        // 33 and '0' (48) draws frame 16.
                        charAt -= 32;
                    }
                    // If the index is past the frame table, paintFrame draws nothing and the
                    // advance lookup below throws; the catch then reports that character and moves
                    // on.
                    paintFrame(charAt, axisX, lineY, 0);
                    charAt *= 4;
                    // Advance is the glyph width minus its own x offset plus frame 0's x offset as
                    // spacing; width 7, offset 1 and spacing 1 give an advance of 7.
                    int advance = (frameInfo[charAt] & 0xff) - frameInfo[charAt + 2] + frameInfo[2];
                    if (Game.condensedFont) {
                        advance -= 3;
                    }
                    axisX += advance;
                }
            } catch (Exception e2) {
                // A failure on one character is printed, and the loop continues with the next one.
                System.out.println("Exception drawing char: " + charAt + " Found in string: " + str + " at index: " + i);
            }
        }
        palettes[currentPalette][1] = oldOffY;
    }

    final int getFrameHeight() {
        // Reads frame 0 in static mode and currentFrame otherwise, masked so that sizes up to 255
        // come back positive.
        return (isStatic ? frameInfo[1] : frameInfo[currentFrame * 4 + 1]) & 0xff;
    }

    final int getFrameWidth() {
        return (isStatic ? frameInfo[0] : frameInfo[currentFrame * 4]) & 0xff;
    }

    /**
     * Reads the classpath resource str + ".bsprite" in full and hands it to parseSprite. If the
     * stream is missing or a read fails, the exception is caught and printed and parsing is
     * skipped. A collection is requested afterwards in either case.
     */
    final void loadSprite(String str, boolean loadOption) {
        this.loadOption = loadOption;
        try {
            int packIndex = -1;
            int packSize = 0;
            InputStream inputStream = getClass().getResourceAsStream(str + ".bsprite");
            if (packIndex < 0) {
                int bufferSize = 56000;
                byte[] buffer = new byte[bufferSize];
                // The file is read to its end into a buffer starting at 56000 bytes and grown as
                // needed, and only the bytes read are parsed.
                int read = 0;
                int n;
                while ((n = inputStream.read(buffer, read, bufferSize - read)) > 0) {
                    read += n;
                    // When a read fills the buffer exactly, it is doubled and copied before the
                    // next read so the next read has room; a 60000-byte file grows the buffer to
                    // 112000 after the first 56000 bytes.
                    if (read == bufferSize) {
                        bufferSize *= 2;
                        byte[] grown = new byte[bufferSize];
                        System.arraycopy(buffer, 0, grown, 0, read);
                        buffer = grown;
                    }
                }
                // A copy trimmed to the bytes actually read is handed to parseSprite, so the
                // parser never sees the unused tail of the buffer.
                byte[] data = new byte[read];
                System.arraycopy(buffer, 0, data, 0, read);
                inputStream.close();
                parseSprite(data, 0);
            } else {
                byte[] data = new byte[packSize];
                inputStream.read(data, 0, packSize);
                inputStream.close();
                parseSprite(data, 0);
            }
        } catch (Exception e2) {
            System.out.println(e2 + ": can't load image " + str);
        }
        System.gc();
    }

    /**
     * Loads as loadSprite does, then overwrites hasAlpha with the caller's value, replacing
     * whatever parseSprite derived from the palette alpha.
     */
    final void loadSpriteWithFlags(String str, boolean hasAlpha, boolean loadOption, boolean spriteOption) {
        loadSprite(str, loadOption);
        this.spriteOption = spriteOption;
        this.hasAlpha = hasAlpha;
    }

    /**
     * Loads the sheet, switches it to static mode and records the cell size; from then on
     * drawFrame treats its argument as a direct frame index.
     */
    final void loadSingleSprite(String str, int cellWidth, int cellHeight, boolean hasAlpha, boolean loadOption, boolean spriteOption) {
        loadSprite(str, loadOption);
        isStatic = true;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        System.gc();
    }

    /**
     * Used by the six-argument constructor: loads the sheet, stores both option flags and switches
     * to static mode.
     */
    private final void initSprite(String str, int cellWidth, int cellHeight, boolean hasAlpha, boolean loadOption, boolean spriteOption) {
        loadSprite(str, loadOption);
        this.spriteOption = spriteOption;
        this.hasAlpha = hasAlpha;
        isStatic = true;
        System.gc();
    }

    /**
     * Decodes the sheet starting at pos: a format code, a second short, palette and colour counts,
     * the palettes, the frame table, the frame data, then the animation steps and the animations.
     * All multi-byte values are little-endian shorts. Any exception ends parsing silently, and
     * fields filled up to that point keep their values.
     */
    private final void parseSprite(byte[] bArr, int pos) {
        try {
            System.gc();
            pixelFormat = (short) ((bArr[pos++] & 0xff) + ((bArr[pos++] & 0xff) << 8));
            short header = (short) ((bArr[pos++] & 0xff) + ((bArr[pos++] & 0xff) << 8));
            paletteCount = bArr[pos++] & 0xff;
            int colorCount = bArr[pos++] & 0xff;
            // Room for eight palettes is allocated whatever paletteCount says; only the first
            // paletteCount entries are filled.
            palettes = new int[8][];
            for (int p = 0; p < paletteCount; p++) {
                palettes[p] = new int[colorCount];
                for (int c = 0; c < colorCount; c++) {
                    // ARGB4444 expanded to ARGB8888
                    short color = (short) ((bArr[pos++] & 0xff) + ((bArr[pos++] & 0xff) << 8));
                    // Each 4-bit channel is copied into both nibbles of its byte, so 0xF80C
                    // becomes 0xFF8800CC.
                    int alpha = (color & 0xf000) >> 12;
                    int red = (color & 0xf00) >> 8;
                    int green = (color & 0xf0) >> 4;
                    int blue = color & 0xf;
                    palettes[p][c] = alpha << 28 | alpha << 24 | red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue;
                    // Any colour whose alpha nibble is below 0xF marks the sheet as having alpha.
                    if ((color & 0xf000) != 61440) {
                        hasAlpha = true;
                    }
                }
            }
            short frameCount = (short) ((bArr[pos++] & 0xff) + ((bArr[pos++] & 0xff) << 8));
            frameOffsets = new int[frameCount];
            frameInfo = new byte[frameCount * 4];
            System.arraycopy(bArr, pos, frameInfo, 0, frameInfo.length);
            int offset = pos + frameInfo.length;
            frameData = new byte[frameCount][];
            int totalWidth = 0;
            // Caching is turned on for sheets under 36 frames or while Game.alwaysCache is set;
            // otherwise useCache keeps its earlier value, which is false for a new sheet.
            if (frameCount < 36 || Game.alwaysCache) {
                cacheableFrames = frameCount;
                cacheAlways = false;
                if (Game.alwaysCache) {
                    cacheAlways = true;
                }
                frameCached = new boolean[frameCount];
                cacheSlot = new int[frameCount];
                useCache = true;
            }
            for (int f = 0; f < frameCount; f++) {
                if (useCache) {
                    frameCached[f] = false;
                    cacheSlot[f] = -1;
                }
                // Each frame's data is preceded by its byte length as a little-endian short.
                short size = (short) ((bArr[offset++] & 0xff) + ((bArr[offset++] & 0xff) << 8));
                frameData[f] = new byte[size];
                System.arraycopy(bArr, offset, frameData[f], 0, size);
                offset += size;
                frameOffsets[f] = totalWidth;
                // The width byte is added signed here, unlike the unsigned reads in paintFrame.
                totalWidth += frameInfo[f * 4];
            }
            short animFrameCount = (short) ((bArr[offset++] & 0xff) + ((bArr[offset++] & 0xff) << 8));
            // A count of zero leaves animFrames null; the animations table below is handled the
            // same way.
            if (animFrameCount > 0) {
                animFrames = new byte[animFrameCount * 4];
                System.arraycopy(bArr, offset, animFrames, 0, animFrames.length);
                offset += animFrames.length;
            }
            short animationCount = (short) ((bArr[offset++] & 0xff) + ((bArr[offset++] & 0xff) << 8));
            if (animationCount > 0) {
                animations = new short[animationCount * 2];
                for (int a = 0; a < animationCount; a++) {
                    // Each animation is stored as two consecutive shorts.
                    animations[a * 2 + 0] = (short) ((bArr[offset++] & 0xff) + ((bArr[offset++] & 0xff) << 8));
                    animations[a * 2 + 1] = (short) ((bArr[offset++] & 0xff) + ((bArr[offset++] & 0xff) << 8));
                }
            }
            System.gc();
        } catch (Exception e2) {
        }
    }

    /**
     * Maps the flag byte to a Sprite transform constant: 64 gives TRANS_ROT180 (3), 128 gives
     * TRANS_MIRROR (2), 192 gives TRANS_MIRROR_ROT180 (1), and any other value gives TRANS_NONE
     * (0). The result is also stored in the shared transform field.
     */
    private static final int setTransform(int i2) {
        switch (i2 & 0xff) {
            case 64:
                transform = 3;
                break;
            case 128:
                transform = 2;
                break;
            case 192:
                transform = 1;
                break;
            default:
                transform = 0;
                break;
        }
        return transform;
    }

    /**
     * Draws frame with its offsets applied and flags used as the drawRegion transform. It returns
     * without drawing when there is no frame table, the index is out of range, the frame has no
     * width or height, or it lies wholly outside the clip. Otherwise it reuses a cached image or
     * decodes into pixelBuffer and draws a new RGB image. In some game states it also stores a
     * copy in a free cache slot. Exceptions are swallowed.
     */
    final void paintFrame(int frame, int x, int y, int flags) {
        canvas.translate(0, 0);
        try {
            if (frameInfo == null) {
                return;
            }
            if (frame < 0 || frame >= frameInfo.length / 4) {
                return;
            }
            int info = frame * 4;
            int width = frameInfo[info + 0] & 0xff;
            int height = frameInfo[info + 1] & 0xff;
            if (width <= 0 || height <= 0) {
                return;
            }
            // with flag bit 1 the x offset is measured from the right edge
            int left = x - ((flags & 1) != 0 ? width - frameInfo[info + 2] : (int) frameInfo[info + 2]);
            // Offsets pull the frame up and left: width 16 with x offset 4 drawn at x 100 starts
            // at 96, or at 88 when flag bit 1 is set, and a y offset of 10 at y 50 starts at row
            // 40.
            int top = y - frameInfo[info + 3];
            if (left + width < canvas.getClipX() || top + height < canvas.getClipY()
                    || left >= canvas.getClipX() + canvas.getClipWidth()
                    || top >= canvas.getClipY() + canvas.getClipHeight()) {
                return;
            }
            // A cached image is used only when caching is on, the frame is marked cached, and its
            // slot still holds an image that is not marked free. A sheet parsed with
            // Game.alwaysCache also needs the flag still set and a slot index above zero.
            if ((!cacheAlways || cacheAlways && Game.alwaysCache && cacheSlot[frame] > 0) && useCache && frameCached[frame]
                    && Game.imageCache[cacheSlot[frame]] != null && !Game.cacheSlotFree[cacheSlot[frame]]) {
                canvas.drawRegion(Game.imageCache[cacheSlot[frame]], 0, 0, width, height, flags, left, top, 0);
                return;
            }
            int[] palette = palettes[currentPalette];
            int[] pixels = pixelBuffer;
            if (pixelFormat == 512) {
                // 1 bit per pixel
                byte[] bytes = frameData[frame];
                int src = 0;
                int dst = 0;
                int count = width * height;
                // Pixels come most significant bit first, so bit 7 of each byte is the leftmost of
                // its eight pixels.
                while (dst < count) {
                    pixels[dst++] = palette[bytes[src] >> 7 & 1];
                    pixels[dst++] = palette[bytes[src] >> 6 & 1];
                    pixels[dst++] = palette[bytes[src] >> 5 & 1];
                    pixels[dst++] = palette[bytes[src] >> 4 & 1];
                    pixels[dst++] = palette[bytes[src] >> 3 & 1];
                    pixels[dst++] = palette[bytes[src] >> 2 & 1];
                    pixels[dst++] = palette[bytes[src] >> 1 & 1];
                    pixels[dst++] = palette[bytes[src] & 1];
                    src++;
                }
            } else if (pixelFormat == 1024) {
                // 2 bits per pixel
                byte[] bytes = frameData[frame];
                int src = 0;
                int dst = 0;
                int count = width * height;
                while (dst < count) {
                    pixels[dst++] = palette[bytes[src] >> 6 & 3];
                    pixels[dst++] = palette[bytes[src] >> 4 & 3];
                    pixels[dst++] = palette[bytes[src] >> 2 & 3];
                    pixels[dst++] = palette[bytes[src] & 3];
                    src++;
                }
            } else if (pixelFormat == 5632) {
                // 4 bits per pixel
                byte[] bytes = frameData[frame];
                int src = 0;
                int dst = 0;
                int count = width * height;
                while (dst < count) {
                    pixels[dst++] = palette[bytes[src] >> 4 & 0xf];
                    pixels[dst++] = palette[bytes[src] & 0xf];
                    src++;
                }
            } else if (pixelFormat == 22018) {
                // 8 bits per pixel
                byte[] bytes = frameData[frame];
                int pos = 0;
                int count = width * height;
                while (pos < count) {
                    // The pixels index is evaluated before pos++ runs, so pixel i takes its colour
                    // from byte i.
                    pixels[pos] = palette[bytes[pos++] & 0xff];
                }
            } else if (pixelFormat == 9985) {
                // run-length encoded
                byte[] bytes = frameData[frame];
                int src = 0;
                int dst = 0;
                int count = width * height;
                decode: while (dst < count) {
                    // A code below 128 is a single palette index. 128 and above means a run of
                    // code - 128 pixels in the colour given by the next byte, so 0x83 0x05 writes
                    // three pixels of palette entry 5.
                    int code = bytes[src++] & 0xff;
                    if (code > 127) {
                        int color = palette[bytes[src++] & 0xff];
                        code -= 128;
                        // Counts the run down and resumes the outer loop once it is used up; a run
                        // length of zero writes nothing.
                        while (true) {
                            int remaining = code;
                            code = remaining - 1;
                            if (remaining <= 0) {
                                continue decode;
                            }
                            pixels[dst++] = color;
                        }
                    }
                    pixels[dst++] = palette[code];
                }
            }
            // processAlpha is true so transparent palette entries stay see-through; an anchor of 0
            // is treated as TOP | LEFT, placing the region's corner at (left, top).
            canvas.drawRegion(Image.createRGBImage(pixels, width, height, true), 0, 0, width, height, flags, left, top, 0);
            // Frames are only cached while Game.gameState is 5 or Game.alwaysCache is set.
            if (Game.gameState != 5 && !Game.alwaysCache) {
                return;
            }
            if (useCache && frame < cacheableFrames) {
                try {
                    // The first free slot in 0 to 189 is claimed, or in 190 to 199 when
                    // Game.useUpperCacheSlots is set; if none is free, the frame stays uncached
                    // and is decoded again on its next paint.
                    int firstSlot = 0;
                    int lastSlot = 190;
                    if (Game.useUpperCacheSlots) {
                        firstSlot = 190;
                        lastSlot = 200;
                    }
                    for (int slot = firstSlot; slot < lastSlot; slot++) {
                        if (Game.cacheSlotFree[slot]) {
                            frameCached[frame] = true;
                            cacheSlot[frame] = slot;
                            Game.cacheSlotFree[slot] = false;
                            // A separate image is built from the same pixels because the drawn one
                            // was not kept; pixelBuffer is shared and is overwritten by the next
                            // decode.
                            Game.imageCache[slot] = Image.createRGBImage(pixels, width, height, true);
                            return;
                        }
                    }
                    return;
                } catch (Exception e2) {
                    System.out.println("Error on caching..." + e2);
                }
            }
        } catch (Exception e4) {
        }
    }

    /**
     * Returns every slot this sheet holds to Game's pool and drops the image, so those frames are
     * decoded again on their next paint. Only the first cacheableFrames frames are visited, which
     * is none when caching was never enabled.
     */
    final void clearCache() {
        for (int i2 = 0; i2 < cacheableFrames; i2++) {
            frameCached[i2] = false;
            if (cacheSlot[i2] >= 0) {
                Game.cacheSlotFree[cacheSlot[i2]] = true;
                Game.imageCache[cacheSlot[i2]] = null;
            }
            cacheSlot[i2] = -1;
        }
    }

    /**
     * Besides the instance fields, this resets the static frame, animation and timer fields, which
     * changes them for every sheet.
     */
    private final void resetState() {
        image = null;
        spriteData = null;
        currentFrame = 0;
        currentAnimation = 0;
        animOffset = 0;
        animCounter = 0;
        animTimer = 0;
        active = false;
    }

    /**
     * Changes one entry of the current palette in place; every later decode with that palette uses
     * the new colour.
     */
    private final void setPaletteEntry(int i2, int i3) {
        palettes[currentPalette][i2] = i3;
    }

    /**
     * Creates an empty sheet; one of the load methods must run before any draw call.
     */
    SpriteSheet() {
        resetState();
    }

    /**
     * Creates a sheet, loads it and puts it in static mode through initSprite.
     */
    SpriteSheet(String str, int cellWidth, int cellHeight, boolean hasAlpha, boolean loadOption, boolean spriteOption) {
        resetState();
        initSprite(str, cellWidth, cellHeight, hasAlpha, loadOption, spriteOption);
    }

    /**
     * In animated mode, step is added to the start read from animations[animation + 1], and the
     * result times 4 becomes animOffset. A start of 5 and step 2 give offset 28, and currentFrame
     * becomes the signed byte animFrames[28]. In static mode both are reset to 0.
     */
    final void selectFrame(int animation, int step) {
        if (!isStatic) {
            animOffset = (animations[animation + 1] + step) * 4;
            currentFrame = animFrames[animOffset];
        } else {
            animOffset = 0;
            currentFrame = 0;
        }
    }

    /**
     * Sets textWidth and textHeight for str using the same character mapping and advances as
     * drawString, without drawing. Height starts at one line height and grows by one line per
     * newline; width is the widest line, and control codes add nothing.
     */
    private final void measureString(String str) {
        textWidth = 0;
        textHeight = frameInfo[1];
        int lineW = 0;
        for (int i2 = 0; i2 < str.length(); i2++) {
            int charAt = str.charAt(i2);
            try {
                if (charAt == 32) {
                    lineW += frameInfo[0] + frameInfo[2];
                } else if (charAt == 10) {
                    if (lineW > textWidth) {
                        textWidth = lineW;
                    }
                    lineW = 0;
                    textHeight += frameInfo[1];
                } else if (charAt >= 32) {
                    if (charAt >= 97 && charAt <= 122) {
                        charAt = (charAt - 97) + 65;
                    }
                    if (charAt == 193 || charAt == 225) {
                        charAt = 59;
                    } else if (charAt == 211 || charAt == 243) {
                        charAt = 60;
                    } else if (charAt == 205 || charAt == 237) {
                        charAt = 61;
                    } else if (charAt == 201 || charAt == 233) {
                        charAt = 62;
                    } else if (charAt == 218 || charAt == 250) {
                        charAt = 63;
                    } else if (charAt == 209 || charAt == 241) {
                        charAt = 64;
                    } else if (charAt == 161) {
                        charAt = 65;
                    } else if (charAt == 191) {
                        charAt = 66;
                    } else if (charAt == 223) {
                        charAt = 67;
                    } else if (charAt == 196 || charAt == 228) {
                        charAt = 68;
                    } else if (charAt == 214 || charAt == 246) {
                        charAt = 69;
                    } else if (charAt == 220 || charAt == 252) {
                        charAt = 70;
                    } else if (charAt == 231) {
                        charAt = 71;
                    } else if (charAt == 192 || charAt == 224) {
                        charAt = 72;
                    } else if (charAt == 210 || charAt == 242) {
                        charAt = 73;
                    } else if (charAt == 204 || charAt == 236) {
                        charAt = 74;
                    } else if (charAt == 200 || charAt == 232) {
                        charAt = 75;
                    } else if (charAt == 217 || charAt == 249) {
                        charAt = 76;
                    } else if (charAt == 194 || charAt == 226) {
                        charAt = 77;
                    } else if (charAt == 212 || charAt == 244) {
                        charAt = 78;
                    } else if (charAt == 206 || charAt == 238) {
                        charAt = 79;
                    } else if (charAt == 202 || charAt == 234) {
                        charAt = 80;
                    } else if (charAt == 219 || charAt == 251) {
                        charAt = 81;
                    } else {
                        charAt -= 32;
                    }
                    charAt *= 4;
                    lineW += (frameInfo[charAt] & 0xff) - frameInfo[charAt + 2] + frameInfo[2];
                    if (Game.condensedFont) {
                        lineW -= 3;
                    }
                }
            } catch (Exception e2) {
                System.out.println("Exception updating char size: " + charAt + " Found in string: " + str + " at index: " + i2);
            }
        }
        // The last line has no trailing newline, so it is compared here.
        if (lineW > textWidth) {
            textWidth = lineW;
        }
        // Removes the spacing after the last glyph, so "AB" with two advances of 7 and spacing 1
        // measures 13.
        if (textWidth > 0) {
            textWidth -= frameInfo[2];
        }
    }
}
