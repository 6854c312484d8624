/*
 * Reads packed sprite-sheet data from up to 20 numbered resource channels and draws individual
 * tiles from it. Each channel's stream, byte position, header word and optional in-memory copy are
 * held in static arrays shared by every instance. When a reader finds its channel closed, or needs
 * to move backwards, it reopens the channel. Channel 0 starts with a table of packed references
 * that getChunk passes to create, which seeks to an offset and reads a header. acquire loads each
 * sheet id once into a cache, counts references and builds TileCache arrays, and paint decodes a
 * packed tile word to pick and draw one cached tile variant.
 */
package QuateTix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

final class SpriteSheet {
    private static DataInputStream[] streams = new DataInputStream[20];
    /**
     * Bytes consumed so far on each channel, kept in step by the read helpers so skipTo can work
     * out the forward distance.
     */
    private static int[] positions = new int[20];
    /**
     * First int read from each channel: the high 12 bits give an entry count and the low 20 bits a
     * size.
     */
    private static int[] lengths = new int[20];
    /**
     * Reference table read once from channel 0; each entry packs a channel in its high 12 bits and
     * an offset in its low 20.
     */
    private static int[] chunkRefs;
    /**
     * Whole-channel copies made by cacheChunk; while one is present, open reads that channel from
     * memory instead of the resource.
     */
    private static byte[][] buffers = new byte[20][];
    /**
     * Loaded sheets keyed by Integer sheet id and shared across acquire calls until release drops
     * them.
     */
    private static Hashtable cache = new Hashtable(20);
    int sheetId;
    int refCount;
    int[] offsets;
    byte[] masks;
    byte[] extras;
    int[][] tileIds;
    int[][] tileAttrs;
    byte[][] tileInfo;
    private int streamIndex;
    int dataSize;
    /**
     * Ints read just after the header; their count is the header's high 12 bits, and the array
     * stays null when that count is zero.
     */
    int[] chunkOffsets;
    private int readPos;
    /**
     * Copy of the body made by releaseViews; while it is null, nextInt, nextByte and readBytes
     * read straight from the stream.
     */
    byte[] data;

    private SpriteSheet() {
    }

    /**
     * Any open stream is closed first so the position restarts at zero. After the header is read,
     * channel 0 also reads its reference table on first use only. For example, a header of
     * 0x00300100 yields three reference ints.
     */
    private static final void open(int channel) {
        if (streams[channel] != null) {
            closeStream(channel);
        }
        try {
            if (buffers[channel] == null) {
                if (streams[channel] == null) {
                    // Each channel maps to a one-letter resource: channel 0 reads
                    // "/QuateTix/a", channel 1 reads "b", and so on.
                    String string = new StringBuffer().append("/QuateTix/").append(String.valueOf((char) (97 + channel))).toString();
                    InputStream is = SpriteSheet.class.getResourceAsStream(string);
                    streams[channel] = new DataInputStream(is);
                }
            } else {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffers[channel]);
                streams[channel] = new DataInputStream(byteArrayInputStream);
            }
            positions[channel] = 0;
        } catch (Exception object) {
            /* empty */
        }
        lengths[channel] = readLength(channel);
        if (channel == 0 && chunkRefs == null) {
            chunkRefs = new int[lengths[channel] >> 20 & 0xfff];
            for (int i = 0; i < chunkRefs.length; i++) {
                chunkRefs[i] = readLength(channel);
            }
        }
    }

    static final void releaseAll() {
        for (int i = 0; i < streams.length; i++) {
            closeStream(i);
        }
        System.gc();
    }

    private static final void closeStream(int channel) {
        try {
            if (streams[channel] != null) {
                streams[channel].close();
            }
        } catch (Exception object) {
            /* empty */
        }
        // A reopened stream starts at byte 0, so the stored position must start there too.
        positions[channel] = 0;
        streams[channel] = null;
    }

    /**
     * Keeps the whole channel in memory so that later reopens and backward seeks do not go back to
     * the resource. The buffer size is the header's low 20 bits.
     */
    static final void cacheChunk(int channel) {
        if (buffers[channel] != null) {
            return;
        }
        // After this open the position sits just past the header (and the reference table on
        // channel 0), so readFully fills the rest of the buffer and leaves those leading bytes to
        // be written below.
        if (positions[channel] != 0 || streams[channel] == null) {
            open(channel);
        }
        int i = lengths[channel];
        buffers[channel] = new byte[i & 0xfffff];
        readFully(channel, buffers[channel], positions[channel], buffers[channel].length - positions[channel]);
        // The header word and the channel-0 references are written into the leading bytes so that
        // a later open of the buffer reads them again, just as it would from the resource.
        ByteCodec.putInt(buffers[channel], 0, i);
        if (channel == 0) {
            for (int i_0_ = 0; i_0_ < chunkRefs.length; i_0_++) {
                ByteCodec.putInt(buffers[channel], 4 + (i_0_ << 2), chunkRefs[i_0_]);
            }
        }
        closeStream(channel);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffers[channel]);
        streams[channel] = new DataInputStream(byteArrayInputStream);
    }

    /**
     * With the buffer cleared, the next open of this channel reads the resource again.
     */
    static final void evict(int channel) {
        buffers[channel] = null;
    }

    /**
     * On a read error this returns 0 and leaves the position unchanged, so a failed header read
     * gives a size and count of zero.
     */
    private static int readLength(int channel) {
        if (streams[channel] == null) {
            open(channel);
        }
        int i = 0;
        try {
            i = streams[channel].readInt();
        } catch (Exception exception) {
            return i;
        }
        positions[channel] += 4;
        return i;
    }

    private static byte readStreamByte(int channel) {
        if (streams[channel] == null) {
            open(channel);
        }
        byte i = 0;
        try {
            i = streams[channel].readByte();
        } catch (Exception exception) {
            return i;
        }
        positions[channel]++;
        return i;
    }

    /**
     * Stops early at end of stream, and the position advances only by the bytes actually read.
     */
    private static void readFully(int channel, byte[] buf, int offset, int len) {
        if (streams[channel] == null) {
            open(channel);
        }
        int i = 0;
        try {
            while (i < len) {
                int i_5_ = streams[channel].read(buf, offset + i, len - i);
                if (i_5_ < 0) {
                    break;
                }
                i += i_5_;
            }
        } catch (Exception object) {
            return;
        }
        positions[channel] += i;
    }

    /**
     * Streams only move forward, so a target behind the current position forces a reopen. The
     * difference is then skipped; for example, at position 40 with target 100 it skips 60 bytes.
     */
    private static void skipTo(int channel, int target) {
        if (streams[channel] == null || target < positions[channel]) {
            open(channel);
        }
        int i = target - positions[channel];
        int i_8_ = 0;
        try {
            while (i_8_ < i) {
                int i_9_ = (int) streams[channel].skip(i - i_8_);
                if (i_9_ < 0) {
                    continue;
                }
                i_8_ += i_9_;
            }
        } catch (Exception object) {
            return;
        }
        positions[channel] += i;
    }

    /**
     * The first call opens channel 0, which fills chunkRefs before it is indexed.
     */
    static final SpriteSheet getChunk(int chunkIdx) {
        if (chunkRefs == null) {
            open(0);
        }
        return create(chunkRefs[chunkIdx]);
    }

    // High 12 bits select the stream, low 20 bits give the offset within it.
    static final SpriteSheet create(int offsetAndChunk) {
        SpriteSheet spriteSheet = new SpriteSheet();
        // For example, 0x00200010 reads from channel 2 at offset 16.
        spriteSheet.readHeader(offsetAndChunk >> 20 & 0xfff, offsetAndChunk & 0xfffff);
        return spriteSheet;
    }

    /**
     * Returns the sheet together with its tiles. Each call raises refCount, so each one must be
     * paired with release. When the caller passes null, offsets is copied, but masks and extras
     * are the sheet's own arrays. Masks the caller does supply are ORed in place, up to the
     * shorter of the two lengths.
     */
    static final Object[] acquire(int sheetId, int[] offsets, byte[] masks, byte[] perms, int freq) {
        Integer integer = new Integer(sheetId);
        SpriteSheet spriteSheet = (SpriteSheet) cache.get(integer);
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet();
            spriteSheet.load(sheetId);
            cache.put(integer, spriteSheet);
        }
        spriteSheet.refCount++;
        if (offsets == null) {
            offsets = new int[spriteSheet.tileIds.length];
            System.arraycopy(spriteSheet.offsets, 0, offsets, 0, offsets.length);
        }
        if (masks == null) {
            masks = spriteSheet.masks;
        } else {
            for (int i = 0; i < masks.length && i < spriteSheet.masks.length; i++) {
                masks[i] |= spriteSheet.masks[i];
            }
        }
        if (perms == null) {
            perms = spriteSheet.extras;
        }
        TileCache[] tileCaches = TileCache.loadTiles(offsets, masks, perms, freq);
        Object[] objects = new Object[] { spriteSheet, tileCaches };
        return objects;
    }

    /**
     * Because loader.data is null, every nextByte and nextInt here reads the stream directly,
     * right after the header. The first byte is skipped. Then come the tile groups (each a mask
     * byte, an id count and the ids), the attribute table, and the info table, in which each entry
     * has a length byte, a leading byte and its remaining bytes.
     */
    private void load(int chunkNum) {
        sheetId = chunkNum;
        SpriteSheet loader = create(chunkNum);
        offsets = loader.chunkOffsets;
        loader.nextByte();
        tileIds = new int[loader.nextByte() & 0xff][];
        masks = new byte[tileIds.length];
        extras = new byte[8];
        for (int i = 0; i < tileIds.length; i++) {
            masks[i] = loader.nextByte();
            tileIds[i] = new int[loader.nextByte() & 0xff];
            for (int i_14_ = 0; i_14_ < tileIds[i].length; i_14_++) {
                tileIds[i][i_14_] = loader.nextInt();
            }
        }
        tileAttrs = new int[loader.nextByte() & 0xff][];
        for (int i = 0; i < tileAttrs.length; i++) {
            tileAttrs[i] = new int[loader.nextByte() & 0xff];
            for (int i_15_ = 0; i_15_ < tileAttrs[i].length; i_15_++) {
                tileAttrs[i][i_15_] = loader.nextInt();
            }
        }
        tileInfo = new byte[loader.nextByte() & 0xff][];
        for (int i = 0; i < tileInfo.length; i++) {
            tileInfo[i] = new byte[1 + loader.nextByte() & 0xff];
            tileInfo[i][0] = loader.nextByte();
            loader.readBytes(tileInfo[i], 1, tileInfo[i].length - 1);
        }
        loader = null;
    }

    /**
     * Once the count reaches zero the sheet leaves the cache, and the next acquire for that id
     * loads it again.
     */
    final void release() {
        if (--refCount <= 0) {
            cache.remove(new Integer(sheetId));
        }
    }

    final int getTileType(int index) {
        // The low 5 bits of an entry's first byte give the type.
        return tileInfo[index][0] & 0x1f;
    }

    final boolean isAnimated(int tileIdx) {
        // Bit 6 of the first byte marks animation.
        return (tileInfo[tileIdx][0] & 0x40) >> 6 != 0;
    }

    final int getTileAttr(int attr, int idx) {
        return tileAttrs[attr][idx] & 0x7;
    }

    /**
     * Part 3 uses an unsigned shift, so every result is in 0..255; for example, 0xAABBCCDD with
     * part 1 gives 0xCC.
     */
    static final int extractByte(int word, int part) {
        switch (part) {
        case 0:
            return word & 0xff;
        case 1:
            return word >> 8 & 0xff;
        case 2:
            return word >> 16 & 0xff;
        case 3:
            return word >>> 24;
        default:
            return 0;
        }
    }

    /**
     * Fields 0 and 1 are cast to byte, so those offsets are signed (-128..127); for example,
     * 0x0000FF00 with field 0 gives -1. Fields 3 and 4 are single flip bits, and field 5 is the
     * top byte.
     */
    static final int extractField(int word, int field) {
        switch (field) {
        case 0:
            return (byte) (word >> 8 & 0xff);
        case 1:
            return (byte) (word >> 16 & 0xff);
        case 2:
            return word >> 5 & 0x7;
        case 3:
            return word >> 4 & 0x1;
        case 4:
            return word >> 3 & 0x1;
        case 5:
            return word >> 24 & 0xff;
        default:
            return 0;
        }
    }

    final void paint(TileCache[] tiles, int tilePacked, Graphics g, int x, int y, byte[] perms, int rotateFlags) {

        int dx = extractField(tilePacked, 0);
        int dy = extractField(tilePacked, 1);
        int type = extractField(tilePacked, 2);
        boolean brightFade = false;
        int baseIdx = extractField(tilePacked, 5);
        // Bytes 0 and 1 of this entry give the source x and y passed to draw, and bytes 2 and 3
        // give the width and height.
        int tileInfo = tileIds[type][baseIdx];
        int width = extractByte(tileInfo, 2);
        int height = extractByte(tileInfo, 3);
        boolean hFlip = (rotateFlags & 1) != 0 ? true : false;
        boolean vFlip = (rotateFlags & 2) != 0 ? true : false;
        // A flip mirrors the offset about the anchor; for example, x=50, dx=4, width=10 and a
        // horizontal flip give drawX 36.
        int drawX = hFlip ? x - dx - width : x + dx;
        int drawY = vFlip ? y - dy - height : y + dy;
        // When perms is shorter than the type index, 0 is used.
        byte perm = type < perms.length ? perms[type] : (byte) 0;
        int animFlags = rotateFlags ^ extractField(tilePacked, 3) + (extractField(tilePacked, 4) << 1);
        // Each type has four cached variants: add 1 for a net horizontal flip and 2 for a net
        // vertical flip, after XOR with the tile's own flip bits. For example, type 2 with only a
        // horizontal flip uses index 9.
        TileCache cache = tiles[type * 4 + ((hFlip ^ extractField(tilePacked, 3) != 0 ? true : false) ? 1 : 0) + ((vFlip ^ extractField(tilePacked, 4) != 0 ? true : false) ? 2 : 0)];
        cache.draw(g, drawX, drawY, width, height, extractByte(tileInfo, 0), extractByte(tileInfo, 1), perm, animFlags);
    }

    /**
     * Seeks this instance's channel to the offset, then reads the header and any trailing ints.
     */
    private void readHeader(int stream, int offset) {
        streamIndex = stream;
        skipTo(streamIndex, offset);
        int i = readLength(streamIndex);
        dataSize = i & 0xfffff;
        // Rounds up to a multiple of 4; for example, 13 becomes 16.
        dataSize = dataSize + 3 & ~0x3;
        i = i >> 20 & 0xfff;
        if (i > 0) {
            chunkOffsets = new int[i];
            for (int i_22_ = 0; i_22_ < i; i_22_++) {
                chunkOffsets[i_22_] = readLength(streamIndex);
            }
        }
    }

    /**
     * Reads dataSize bytes from the channel's current position. After this, the next* readers
     * index into data instead of the stream.
     */
    final void releaseViews() {
        data = new byte[dataSize];
        readFully(streamIndex, data, 0, data.length);
        readPos = 0;
    }

    /**
     * Reads from data at readPos and then advances it by 4.
     */
    private final int nextInt() {
        if (data == null) {
            return readLength(streamIndex);
        }
        int i = ByteCodec.readBigEndianInt(data, readPos);
        readPos += 4;
        return i;
    }

    final byte nextByte() {
        if (data == null) {
            return readStreamByte(streamIndex);
        }
        return data[readPos++];
    }

    final void readBytes(byte[] dest, int destOffset, int count) {
        if (data == null) {
            readFully(streamIndex, dest, destOffset, count);
        } else {
            System.arraycopy(data, readPos, dest, destOffset, count);
            readPos += count;
        }
    }

}
