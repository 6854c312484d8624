/*
 * Plays one sequence of an AnimationData. A sequence is a run of 5-byte records, each naming a
 * sprite (a range of cells) plus a duration and an x/y offset; each cell names a frame rectangle
 * with its own offset. setSequence or the record selectors pick the current record through
 * selectRecord, which caches its cell range and duration. draw renders those cells, advances time
 * and steps to the next record. data must be set before any of these calls.
 */
package Asphalt2;

import javax.microedition.lcdui.Image;

final class AnimationPlayer {
    AnimationData data;
    /**
     * Set once the last record has run out; draw then renders nothing until setSequence starts
     * playback again.
     */
    boolean finished;
    boolean autoFlip;
    byte variant;
    Image image;
    int frameWidth;
    int frameHeight;
    int frameTimer;
    short sequenceIndex;
    short sequenceStep;
    short recordIndex;
    short sequenceEnd;
    short partStart;
    short partEnd;
    short frameId;
    short spriteRef;
    short partCursor;
    short frameCounter;
    short frameLimit;
    short flags;
    short mirrorBits;

    AnimationPlayer() {
        variant = 0;
        data = null;
        finished = false;
        autoFlip = true;
        frameTimer = 0;
    }

    final void draw(int x, int y) {
        if (finished) {
            return;
        }

        partCursor = partStart;

        while (partCursor < partEnd) {
            // Cell bytes 0-1 form a little-endian word whose low 13 bits are the frame index; the
            // top 3 bits of byte 1 become the mirror bits.
            frameId = (short) ((data.cells[partCursor * 4] & 255 | (data.cells[partCursor * 4 + 1] & 255) << 8) & 8191);
            // The top 3 bits of record byte 1 are flags: bit 0 flips horizontally, bit 1
            // vertically.
            flags = (short) ((data.sprites[recordIndex * 5 + 1] & 255) >> 5);
            mirrorBits = (short) (((data.cells[(partCursor * 4 + 1)] & 255) >> 5));

            int px = x + (data.sprites[(recordIndex * 5 + 3)]) + (data.cells[(partCursor * 4 + 2)]);
            int py = y + (data.sprites[(recordIndex * 5 + 4)]) + (data.cells[(partCursor * 4 + 3)]);

            if (!autoFlip) {
                if ((flags & 1) == 0) {
                    flags |= 1;
                } else {
                    flags &= -2;
                }
            }

            if ((flags & 1) != 0) {
                // A horizontal flip mirrors the cell offset and shifts by the frame width: x 100,
                // record 5, cell 10, width 20 gives 75 instead of 115.
                px = (x + (data.sprites[(recordIndex * 5 + 3)]) - (data.cells[(partCursor * 4 + 2)]) - (data.frames[(frameId * 6 + 3)] & 255));
                mirrorBits = (short) (mirrorBits ^ 1);
            }

            if ((flags & 2) != 0) {
                py = (y + (data.sprites[(recordIndex * 5 + 4)]) - (data.cells[(partCursor * 4 + 3)]) - (data.frames[(frameId * 6 + 4)] & 255));
                mirrorBits = (short) (mirrorBits ^ 2);
            }

            // Only frames whose first byte has bit 7 set are drawn; its low 7 bits plus 40 pick
            // the image row, and variant picks the column.
            if ((data.frames[(frameId * 6)] & 255 & 128) != 0) {
                int idx = (data.frames[(frameId * 6)]) & 255 & 127;

                idx += 40;
                image = Game.images[idx][variant];

                Game.drawRegion(image, (data.frames[(frameId * 6 + 1)] & 255), (data.frames[(frameId * 6 + 2)] & 255), (data.frames[(frameId * 6 + 3)] & 255), (data.frames[(frameId * 6 + 4)] & 255), Game.transforms[(mirrorBits)], px, py, 20);
            }

            partCursor = (short) (partCursor + 1);
        }

        frameTimer += Game.frameTime;

        // Whole 40-unit ticks move into frameCounter and the remainder stays: a timer of 85 adds 2
        // ticks and keeps 5; exactly 40 adds none.
        while (frameTimer > 40) {
            frameCounter = (short) (frameCounter + 1);
            frameTimer -= 40;
        }

        // A limit of -1 comes from a zero duration byte and holds the current record indefinitely.
        if (frameLimit == -1) {
            return;
        }

        if (frameCounter > frameLimit) {
            sequenceStep = (short) (sequenceStep + 1);
            recordIndex = (short) (recordIndex + 1);

            // Past the last record, the indices step back so they still point at it, and the
            // sequence ends.
            if (recordIndex < sequenceEnd) {
                selectRecord(true);
            } else {
                sequenceStep = (short) (sequenceStep - 1);
                recordIndex = (short) (recordIndex - 1);
                finished = true;
            }
        }
    }

    final void setSequence(int seq) {
        finished = false;

        sequenceIndex = (short) seq;
        sequenceStep = 0;
        recordIndex = (short) (data.sequenceOffsets[sequenceIndex] & 65535);
        sequenceEnd = (short) (data.sequenceOffsets[sequenceIndex + 1] & 65535);
        selectRecord(true);
    }

    final void selectRecord(boolean incCounter) {
        spriteRef = (short) ((data.sprites[recordIndex * 5] & 255 | (data.sprites[recordIndex * 5 + 1] & 255) << 8) & 8191);

        // 8191 marks a jump back to an earlier record of the sequence
        if (spriteRef == 8191) {
            sequenceStep = (short) (data.sprites[(recordIndex * 5 + 2)] & 255);
            // Byte 2 of the jump record is the target step from the sequence start: a sequence
            // starting at record 10 resumes at record 12 when it holds 2.
            recordIndex = (short) ((data.sequenceOffsets[sequenceIndex] & 65535) + (data.sprites[(recordIndex * 5 + 2)] & 255));
            spriteRef = (short) ((data.sprites[recordIndex * 5] & 255 | (data.sprites[recordIndex * 5 + 1] & 255) << 8) & 8191);
        }

        if (incCounter) {
            frameCounter = 0;
            frameTimer = 0;
        }

        partStart = (short) (data.partOffsets[spriteRef] & 65535);
        partEnd = (short) (data.partOffsets[spriteRef + 1] & 65535);

        // The duration byte is halved by integer division, so 7 gives a limit of 3 and draw
        // advances once the counter reaches 4.
        frameLimit = (short) (data.sprites[(recordIndex * 5 + 2)] & 255);
        if (frameLimit == 0) {
            frameLimit = -1;
        } else {
            frameLimit /= 2;
        }
    }

    final void setRecordOffset(int seqOffset) {
        recordIndex = (short) ((data.sequenceOffsets[sequenceIndex] & 65535) + seqOffset);
        selectRecord(true);
    }

    /**
     * Jumps to a record by its position in the current sequence and stores the size of its first
     * cell's frame in frameWidth and frameHeight.
     */
    final void selectFrame(int seqOffset) {
        recordIndex = (short) ((data.sequenceOffsets[sequenceIndex] & 65535) + seqOffset);
        selectRecord(true);

        partCursor = partStart;
        frameId = (short) ((data.cells[partCursor * 4] & 255 | (data.cells[partCursor * 4 + 1] & 255) << 8) & 8191);

        frameWidth = (short) (data.frames[(frameId * 6 + 3)] & 255);
        frameHeight = (short) (data.frames[(frameId * 6 + 4)] & 255);
    }

    /**
     * Gives x, y, width and height of the first cell of the sequence's first record, relative to
     * the draw origin and flipped as in draw; it also rewinds playback to that record.
     */
    final void getBounds(int[] bounds) {
        recordIndex = (short) (data.sequenceOffsets[sequenceIndex] & 65535);
        selectRecord(true);

        partCursor = partStart;
        frameId = (short) ((data.cells[partCursor * 4] & 255 | (data.cells[partCursor * 4 + 1] & 255) << 8) & 8191);

        flags = (short) ((data.sprites[recordIndex * 5 + 1] & 255) >> 5);

        int x = data.sprites[(recordIndex * 5 + 3)] + (data.cells[(partCursor * 4 + 2)]);
        int y = data.sprites[(recordIndex * 5 + 4)] + (data.cells[(partCursor * 4 + 3)]);

        if ((flags & 1) != 0) {
            x = (data.sprites[(recordIndex * 5 + 3)]) - (data.cells[(partCursor * 4 + 2)]) - (data.frames[(frameId * 6 + 3)] & 255);
        }

        if ((flags & 2) != 0) {
            y = (data.sprites[(recordIndex * 5 + 4)]) - (data.cells[(partCursor * 4 + 3)]) - (data.frames[(frameId * 6 + 4)] & 255);
        }

        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = data.frames[(frameId * 6 + 3)] & 255;
        bounds[3] = data.frames[(frameId * 6 + 4)] & 255;
    }

    final int getFrameHeight() {
        frameId = (short) ((data.cells[partStart * 4] & 255 | (data.cells[partStart * 4 + 1] & 255) << 8) & 8191);

        return data.frames[(frameId * 6 + 4)] & 255;
    }
}
