/*
 * Loads one animation entry from the ANIM pak into flat arrays that AnimationPlayer indexes
 * directly: frame rectangles (6 bytes each), cells (4 bytes each), per-sprite cell ranges, sprite
 * records (5 bytes each) and per-sequence record ranges. load reads the five blocks in that fixed
 * order, so the entry layout must match it exactly.
 */
package Asphalt2;

final class AnimationData {
    /**
     * -1 means nothing is loaded; load sets it only after every block has been read.
     */
    int animIndex = -1;
    short frameCount;
    byte[] frames = null;
    short cellCount;
    byte[] cells = null;
    short partOffsetCount;
    short[] partOffsets = null;
    short spriteCount;
    byte[] sprites = null;
    short sequenceCount;
    short[] sequenceOffsets = null;

    /**
     * Passing -1 builds an empty holder for a later load call to fill.
     */
    AnimationData(int animIndex) {
        if (animIndex != -1) {
            load(animIndex);
        }
    }

    final void clear() {
        animIndex = -1;
        frames = null;
        cells = null;
        partOffsets = null;
        sprites = null;
        sequenceOffsets = null;
        frameCount = -1;
        cellCount = -1;
        partOffsetCount = -1;
        spriteCount = -1;
        sequenceCount = -1;
    }

    final boolean load(int animIndex) {
        Game.openPak("/ANIM.pak");
        Game.openEntry(animIndex);

        // Frames
        try {
            frameCount = Game.readShort();
            // Counts are read as unsigned 16-bit values, so a stored 0xFFFF gives 65535 entries,
            // not -1.
            frames = new byte[(frameCount & 0xffff) * 6];

            if (Game.readBytes(frames, (frameCount & 0xffff) * 6) != (frameCount & 0xffff) * 6) {
                return false;
            }

            // Cells
            cellCount = Game.readShort();
            cells = new byte[(cellCount & 0xffff) * 4];

            if (Game.readBytes(cells, (cellCount & 0xffff) * 4) != (cellCount & 0xffff) * 4) {
                return false;
            }

            // Sprites
            partOffsetCount = Game.readShort();
            // Running sums of readSize values with a leading 0, so part k spans cells
            // partOffsets[k] up to partOffsets[k+1]; sizes 3 and 2 give {0, 3, 5}.
            partOffsets = new short[(partOffsetCount & 0xffff) + 1];

            partOffsets[0] = 0;

            for (int k = 1; k < (partOffsetCount & 0xffff) + 1; k++) {
                partOffsets[k] = (short) ((partOffsets[k - 1] & 0xffff) + Game.readSize());
            }

            // Sprite Cells
            spriteCount = Game.readShort();
            sprites = new byte[(spriteCount & 0xffff) * 5];

            if (Game.readBytes(sprites, (spriteCount & 0xffff) * 5) != (spriteCount & 0xffff) * 5) {
                return false;
            }

            // Sequences
            sequenceCount = Game.readShort();
            sequenceOffsets = new short[(sequenceCount & 0xffff) + 1];

            sequenceOffsets[0] = 0;

            for (int k = 1; k < (sequenceCount & 0xffff) + 1; k++) {
                sequenceOffsets[k] = (short) ((sequenceOffsets[k - 1] & 0xffff) + Game.readSize());
            }

            this.animIndex = animIndex;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
