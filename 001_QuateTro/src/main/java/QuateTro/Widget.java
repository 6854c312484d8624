/*
 * Holds drawable elements in three singly linked lists, one per entry of the static buckets array,
 * each kept in ascending depth order, and either animates or paints them by walking those lists. A
 * widget is built from a sprite-data record and an optional image through Scene, positioned with
 * configure or relayer, and linked in with register. relayer unlinks a listed widget before
 * changing its depth or bucket and then relinks it, so list order and membership stay consistent.
 * drawAll is called with a null Graphics to advance animation and with a real Graphics to paint,
 * in separate pinned and unpinned passes. A fixed set of kind codes have their own drawing
 * routines, and any other kind draws sprite parts from SpriteData.cache.
 */
package QuateTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawable element kept in depth-sorted layer lists and rendered according to its kind.
 */
class Widget {
    /**
     * Link to the following widget in the same bucket list; it is null at the tail and is cleared
     * by removeFromBucket when the widget is unlinked.
     */
    private Widget next = null;
    /**
     * Sort key inside a bucket list, where lower values come first; relayer keeps the current
     * value when passed a negative one.
     */
    private int depth;
    /**
     * Index into buckets, from 0 to 2; removeFromBucket finds the list through this field, so it
     * has to name the list the widget is actually in.
     */
    private int bucket;
    /**
     * Parsed sprite record whose index selects the SpriteData.cache entry used by animation and
     * drawParts; widgets made with the no-argument constructor leave it null.
     */
    SpriteData data = null;
    /**
     * Selects the renderer in drawKind and the update rule in drawAll; load sets it from the
     * sprite data index, and configure keeps it when given -99.
     */
    int kind = 0;
    int posX;
    int posY;
    Image image = null;
    /**
     * Ticks since the last frame change, compared against frameDelay in advanceFrame.
     */
    byte frameCounter = 0;
    /**
     * Row of the animation blobs; several kinds reuse it, as the label index for text kinds and as
     * the height for region and tint kinds.
     */
    int sequence = 0;
    /**
     * A sequence waiting to start on the next tick, or -1 for none; the toggle kind uses it as a
     * fill color and the text kind treats the value 1 as a request for styled text.
     */
    int pendingSequence = -1;
    /**
     * Frame position within the sequence; the handle kind stores its visible height here and the
     * region and tint kinds use it as a width.
     */
    short frameIndex = 0;
    /**
     * Bit 1 mirrors horizontally, bit 2 mirrors vertically, and bit 32 is passed on to every part
     * drawn by drawParts.
     */
    byte flags = 0;
    /**
     * Number of ticks each frame stays on screen, taken from the low 7 bits of the frame's sizes
     * entry.
     */
    byte frameDelay = 1;
    /**
     * When true the animation wraps at the end of its sequence, and when false it holds the last
     * frame; badge, tint, toggle, selected and prompt kinds also use this flag to choose their
     * alternate look or guides.
     */
    boolean looping = true;
    /**
     * Pinned widgets are drawn only in the pinned pass of drawAll, and addToBucket marks them
     * dirty so they get painted at least once after being linked.
     */
    boolean pinned = false;
    /**
     * Asks for a repaint of a pinned widget in the next pinned pass; drawAll clears it once the
     * widget has been drawn.
     */
    boolean dirty = false;
    /**
     * Per-seed colour tables of ten entries, both filled together by initTables; drawHand reads
     * entry 3 of table for the current theme.
     */
    static int[][] altTable = new int[10][];
    static int[][] table = new int[10][];
    static int alphaLevel = 0xFF;
    // Heads of the per-layer linked lists, each sorted by ascending depth
    static Widget[] buckets = new Widget[3];

    /**
     * Leaves data null, so this widget must not be animated or drawn through sprite parts until
     * data is set; resetFrame copes with the null.
     */
    Widget() {}

    /**
     * Loads the sprite data and image records and releases both once they are read.
     */
    Widget(int dataId, int imageId) {
        this.load(dataId, imageId, -1, 0, true, 0);
    }

    /**
     * Like the shorter constructor, but also marks an extra record as used and releases it along
     * with the others when release is true.
     */
    Widget(int dataId, int imageId, int extraId, int sequence, boolean release, int frameIndex) {
        this.load(dataId, imageId, extraId, sequence, release, frameIndex);
    }

    /**
     * The value -99 leaves kind, frame, sequence and pending sequence unchanged, while position
     * and pinned are always written; depth and bucket go through relayer, where negative values
     * keep the current ones. For example, configure(-99, 10, 20, -99, 3, -99, 5, -1, false) moves
     * the widget, sets sequence 3 and depth 5, and keeps its bucket.
     */
    final void configure(int kind, int posX, int posY, int frame, int seq, int pendingSeq, int depth, int bucket, boolean pinned) {
        if (kind != -99) {
            this.kind = (short) kind;
        }
        this.posX = posX;
        this.posY = posY;
        if (frame != -99) {
            this.frameIndex = (short) frame;
        }
        if (seq != -99) {
            this.sequence = seq;
        }
        if (pendingSeq != -99) {
            this.pendingSequence = pendingSeq;
        }
        this.pinned = pinned;
        this.relayer(depth, bucket);
    }

    /**
     * Marks every id other than -1 as used before reading, parses the data record into a
     * SpriteData and takes kind from its index. When release is true the records are released in
     * the order extra, image, data, and the bank is reset again afterwards.
     */
    private final void load(int dataId, int imageId, int extraId, int sequence, boolean release, int frameIndex) {
        if (dataId != -1) {
            Scene.markUsed(dataId);
        }
        if (imageId != -1) {
            Scene.markUsed(imageId);
        }
        if (extraId != -1) {
            Scene.markUsed(extraId);
        }
        Scene.setBank(-1);
        this.data = SpriteData.load(Scene.getRecordBytes(dataId));
        this.kind = this.data.index;
        if (imageId != -1) {
            this.image = Scene.loadImage(imageId);
        }
        if (release) {
            if (extraId != -1) {
                Scene.releaseImage(extraId);
            }
            if (imageId != -1) {
                Scene.releaseImage(imageId);
            }
            if (dataId != -1) {
                Scene.releaseImage(dataId);
            }
            Scene.setBank(-1);
        }
    }

    /**
     * Advances the animation by one tick. A pending sequence always wins: it starts at frame 0
     * with the counter cleared. Otherwise, once the counter reaches frameDelay, the frame steps
     * forward, and blobs[sequence][0] gives the frame count. With 4 frames and frameIndex at 3, a
     * looping widget goes back to 0 while a non-looping one stays on 3.
     */
    private void advanceFrame() {
        this.frameCounter++;
        if (this.pendingSequence != -1) {
            this.sequence = this.pendingSequence;
            this.frameIndex = 0;
            this.frameCounter = 0;
            this.pendingSequence = -1;
        } else if (this.frameCounter >= this.frameDelay) {
            this.frameCounter = 0;
            this.frameIndex++;
            if (this.frameIndex >= (SpriteData.cache[this.data.index].blobs[this.sequence][0] & 0xff)) {
                if (this.looping) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex--;
                }
            }
        }
        // The delay is reloaded on every tick from the sizes table, which holds two bytes per
        // frame cell: the even byte carries the delay in its low 7 bits and the odd byte the part
        // count that drawParts reads. The cell id comes from blobs[sequence][1 + frameIndex], so
        // it is doubled to reach the even byte.
        this.frameDelay = (byte)(
            SpriteData.cache[this.data.index].sizes
                [(SpriteData.cache[this.data.index].blobs[this.sequence][1 + this.frameIndex] & 0xff) << 1]
            & 0x7F
        );
    }

    /**
     * Switches sequence at once, drops any pending sequence and turns looping back on; resetFrame
     * runs after the assignment because it reads the delay of frame 0 of the new sequence.
     */
    final void setSequence(int seq) {
        this.sequence = (short) seq;
        this.pendingSequence = -1;
        this.resetFrame();
        this.looping = true;
    }

    final void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Both coordinates are narrowed to 16 bits, so values outside the short range wrap around.
     */
    final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    final Image getImage() {
        return this.image;
    }

    final void setImage(Image image) {
        this.image = image;
    }

    /**
     * Searches only the list named by the current bucket field, walking it linearly.
     */
    final boolean isListed() {
        return isInBucket(this, this.bucket);
    }

    /**
     * Has no effect when the widget is already linked; otherwise it inserts the widget into its
     * bucket list by depth.
     */
    final void register() {
        addToBucket(this, this.bucket);
    }

    /**
     * Unlinks the widget from the list named by its bucket field and leaves the lists unchanged if
     * it is not there.
     */
    final void unregister() {
        removeFromBucket(this);
    }

    /**
     * flagBit may hold several bits; all of them are set together or cleared together.
     */
    final void setFlag(boolean on, byte flagBit) {
        if (on) {
            this.flags |= flagBit;
        } else {
            this.flags &= ~flagBit;
        }
    }

    /**
     * A listed widget is unlinked before its keys change, because removeFromBucket looks up the
     * list through bucket and the list order depends on depth, and it is then reinserted under the
     * new values. A widget that was not listed only gets the new values and stays unlisted.
     */
    final void relayer(int depth, int bucket) {
        boolean listed = this.isListed();
        if (listed) {
            this.unregister();
        }
        if (depth >= 0) {
            this.depth = depth;
        }
        if (bucket >= 0) {
            this.bucket = bucket;
        }
        if (listed) {
            this.register();
        }
    }

    /**
     * Compares frameIndex with the frame count minus one, so a 4-frame sequence reports its last
     * frame at index 3.
     */
    final boolean isLastFrame() {
        return this.frameIndex == (SpriteData.cache[this.data.index].blobs[this.sequence][0] & 0xFF) - 1;
    }

    /**
     * Goes back to frame 0 and loads its delay. Setting the counter equal to the delay makes the
     * next advanceFrame step straight on to frame 1 when no sequence is pending and the delay is
     * under 127. With no data, both the delay and the counter become 0.
     */
    private final void resetFrame() {
        this.frameIndex = 0;
        if (this.data != null) {
            this.frameDelay = (byte)(
                SpriteData.cache[this.data.index].sizes
                    [(SpriteData.cache[this.data.index].blobs[this.sequence][1 + this.frameIndex] & 0xFF) << 1]
                & 0x7F
            );
        } else {
            this.frameDelay = 0;
        }
        this.frameCounter = this.frameDelay;
    }

    /**
     * In looping mode this draws a pulsing red ring with the frame number inside it and marks the
     * widget dirty, so a pinned badge keeps repainting. The brightness comes from the low 4 bits
     * of Scene.frameCounter: a count of 15 gives a scale of 255 - 240 = 15. Otherwise it draws the
     * badge image chosen by frameIndex, clipped to 13x13 pixels.
     */
    private final void drawBadge(int a, int x, int y, Graphics g) {
        g.setClip(x, y, 13, 13);
        if (this.looping) {
            this.dirty = true;
            int color = Scene.scaleColor(0xFF0000, 0xFF - (Scene.frameCounter & 0xF) * 16);
            g.setClip(0, 0, 176, 220);
            g.setColor(color);
            g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
            Scene.drawLabel(g, Integer.toString(this.frameIndex), x + 6, y + 2, 0);
        } else {
            g.drawImage(Scene.loadImage(Scene.badgeImageIds[this.frameIndex]), x, y, 20);
        }
    }

    /**
     * Paints black bands over the top 60 rows and the bottom 61 rows of the 176x220 screen (159 +
     * 61 = 220).
     */
    private final void drawBars(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 60);
        g.fillRect(0, 159, 176, 61);
    }

    /**
     * Draws white shapes offset to the left of and above (x, y). For sequence 0, phase 0 draws
     * only the smallest shape, phase 1 adds the middle one, phases 2 and 3 add the large one, and
     * any other phase draws nothing. Sequences 1 and 2 draw all three shapes, plus dots or image
     * 16, and any other sequence draws nothing.
     */
    private final void drawIcon(int phase, int x, int y, Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, 176, 220);
        if (this.sequence == 0) {
            switch (phase) {
                case 0:
                    break;
                case 1:
                    g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
                    break;
                case 2:
                case 3:
                    g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
                    g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
                    break;
                default:
                    return;
            }
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
        } else if (this.sequence == 1) {
            g.setColor(0xFFFFFF);
            g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
            g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
            g.setColor(0);
            // phase % 3 + 1 black dots are drawn 8 pixels apart, so phase 4 gives two dots.
            for (int i = 0; i <= phase % 3; i++) {
                g.fillArc(x - 71 + i * 8, y - 10, 4, 4, 0, 360);
            }
        } else if (this.sequence == 2) {
            g.setColor(0xFFFFFF);
            g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
            g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
            g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawImage(Scene.loadImage(16), x - 70, y - 20, 20);
        }
    }

    /**
     * Draws a 151x91 panel and stores its inner window, 36x45 pixels at (x + 96, y + 8), in
     * Scene.panelRect. Kind 82 clips to strips just above and just below that window, so it uses
     * the values left by the last panel drawn.
     */
    private static final void drawPanel(int a, int x, int y, Graphics g) {
        g.setClip(x, y, 151, 91);
        g.setColor(0x23006C);
        g.fillRoundRect(x, y, 151, 91, 12, 12);
        g.drawImage(Scene.loadImage(81), x, y, 20);
        g.setClip(x, y, 151, 91);
        Scene.panelRect[0] = x + 96;
        Scene.panelRect[1] = y + 8;
        Scene.panelRect[2] = 36;
        Scene.panelRect[3] = 45;
        g.setColor(0);
        g.fillRect(Scene.panelRect[0] - 2, Scene.panelRect[1] - 2, Scene.panelRect[2] + 4, Scene.panelRect[3] + 4);
        g.setColor(0xFFFFFF);
        g.fillRect(Scene.panelRect[0], Scene.panelRect[1], Scene.panelRect[2], Scene.panelRect[3]);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 95, y + 77, 40, 10);
        g.setColor(0);
        // Stripes are placed every 3 pixels from offset 2 to 35. Those at 2 and 5 are always 2
        // pixels wide; later ones are 1 pixel wide when the low bit of the quotient is set and 2
        // pixels otherwise, so barcodeSeed changes the pattern.
        for (int i = 2; i < 38; i += 3) {
            if (i > 7 && (1 & (16744447 / (i + Scene.barcodeSeed))) != 0) {
                g.fillRect(x + 95 + i, y + 77 + 1, 1, 8);
            } else {
                g.fillRect(x + 95 + i, y + 77 + 1, 2, 8);
            }
        }
    }

    /**
     * Shows only the bottom height rows of the 138-pixel image 42 by clipping. drawAll passes
     * shotPower * 138 >> 14, so shotPower 8192 gives height 69, and the clip then starts at y + 69
     * and is 69 rows tall.
     */
    private final void drawHandle(int height, int x, int y, Graphics g) {
        int remaining = 138 - height;
        g.setClip(x, y + remaining, 6, 138 - remaining);
        g.drawImage(Scene.loadImage(42), x, y, 20);
    }

    /**
     * Draws a 108-pixel line from the centre together with one or two copies shifted by one pixel,
     * which thickens it. The angle band picks the shift directions: angle 60 adds one copy shifted
     * right, and angle 30 adds copies at (+1, +1) and (+1, 0), making three lines in all.
     */
    private final void drawHand(int angle, int centerX, int centerY, Graphics g) {
        int lineOffsetX = 0;
        int lineOffsetY = 0;
        int lineOffsetX2 = 0;
        int lineOffsetY2 = 0;
        int dualMask = 0;
        int quadrant = 0;
        int angleAdjust = 0;
        int edgeAdjust = 0;

        // Angles below 10 or above 245 fall into band 1, which gets a single copy one pixel lower.
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                quadrant = 2;
                dualMask = 1;
                lineOffsetX = 1;
                lineOffsetY = 1;
                lineOffsetX2 = 1;
            } else if (angle < 74) {
                quadrant = 3;
                lineOffsetX = 1;
            } else if (angle < 117) {
                quadrant = 4;
                dualMask = 1;
                lineOffsetX = 1;
                lineOffsetY = -1;
                lineOffsetY2 = -1;
            } else if (angle < 138) {
                quadrant = 5;
                lineOffsetY = -1;
            } else if (angle < 181) {
                quadrant = 6;
                dualMask = 1;
                lineOffsetX = -1;
                lineOffsetY = -1;
                lineOffsetX2 = -1;
            } else if (angle < 202) {
                quadrant = 7;
                lineOffsetX = -1;
            } else {
                quadrant = 8;
                dualMask = 1;
                lineOffsetX = -1;
                lineOffsetY = 1;
                lineOffsetY2 = 1;
            }
        } else {
            quadrant = 1;
            lineOffsetY = 1;
        }

        if (0 < 0) {
            angleAdjust = 0 * -1;
            edgeAdjust = -1;
        }

        int hitAngle = 0;
        int adjusted = hitAngle + 128;
        int hit = 0;
        if (angle > angleAdjust && angle < adjusted) {
            hit = 1;
        } else if (adjusted == 256) {
            if (angle == angleAdjust || angle == 0) {
                hit = 2;
            }
        } else if (angle == angleAdjust || angle == adjusted) {
            hit = 2;
        }

        int index = angle + 128;
        // The lookup values are scaled so that a value of 16384 gives the full 108 pixels after
        // the shift. Y is subtracted because screen rows grow downwards.
        int endX = centerX + (Scene.cosLookup(index) * 108 >> 14);
        int endY = centerY - (Scene.sinLookup(index) * 108 >> 14);

        g.setClip(0, 0, 176, 220);
        // The line colour is entry 3 of the colour table for the current theme, which initTables
        // fills with that seed's first colour.
        g.setColor(table[Scene.tableThemes[Scene.tableIndex]][3]);
        g.drawLine(centerX + lineOffsetX, centerY + lineOffsetY, endX + lineOffsetX, endY + lineOffsetY);
        if (dualMask != 0) {
            g.drawLine(centerX + lineOffsetX2, centerY + lineOffsetY2, endX + lineOffsetX2, endY + lineOffsetY2);
        }
        g.drawLine(centerX, centerY, endX, endY);
    }

    /**
     * Draws the label chosen by sequence, skipping it when it is null or empty. A pendingSequence
     * of 1 selects the styled renderer, and frameIndex is passed on as the last argument.
     */
    private final void drawText(int a, int x, int y, Graphics g) {
        String prefix = "";
        if (Scene.labelTexts[this.sequence] != null && Scene.labelTexts[this.sequence].length() > 0) {
            String text = prefix + Scene.labelTexts[this.sequence];
            if (this.pendingSequence == 1) {
                Scene.drawStyledText(g, text, x, y, this.frameIndex);
            } else {
                Scene.drawLabel(g, text, x, y, this.frameIndex);
            }
        }
    }

    /**
     * Multi-line form of the label, passing frameIndex and pendingSequence on to drawTextLines.
     */
    private final void drawLabel(int a, int x, int y, Graphics g) {
        if (Scene.labelTexts[this.sequence] != null && Scene.labelTexts[this.sequence].length() > 0) {
            Scene.drawTextLines(g, Scene.labelTexts[this.sequence], x, y, this.frameIndex, this.pendingSequence, 4);
        }
    }

    private static final void drawOverlay(int a, int x, int y, Graphics g) {
        g.setClip(0, 0, 176, 220);
        Scene.drawHud(g, x, y);
    }

    /**
     * frameIndex serves as the width and sequence as the height, both for the clip and for the
     * framed rectangle.
     */
    private final void drawRegion(int a, int x, int y, Graphics g) {
        g.setClip(x, y, this.frameIndex, this.sequence);
        Scene.drawFramedRect(g, x, y, this.frameIndex, this.sequence, 0);
    }

    /**
     * The clip is the widget's own rectangle, so in looping mode the 176-wide strip shows only
     * inside that rectangle; otherwise a white rounded box fills it.
     */
    private final void drawTint(int a, int x, int y, Graphics g) {
        g.setClip(x, y, this.frameIndex, this.sequence);
        if (this.looping) {
            Scene.drawFramedRect(g, 0, y, 176, this.sequence, 0);
        } else {
            Scene.drawRoundedBox(g, x, y, this.frameIndex, this.sequence, 0xFFFFFF, 0);
        }
    }

    /**
     * Draws a 15x11 box one pixel above posY, filled with pendingSequence used as an RGB colour
     * and outlined in 0x333399. The arrows keep the outline colour unless frameIndex is 1, in
     * which case they alternate with red on each frame tick. Looping adds a small white mark
     * inside the box.
     */
    private final void drawToggle(Graphics g) {
        int y = this.posY - 1 + 0;
        int w = 15;
        int h = 11;

        g.setClip(this.posX, y, w, h);
        g.setColor(this.pendingSequence);
        g.fillRect(this.posX, y, w - 1, h - 1);

        int border = 0x333399;
        int arrowColor = border;
        g.setColor(border);
        g.drawRect(this.posX, y, w - 1, h - 1);

        if (this.frameIndex == 1) {
            if ((Scene.frameCounter & 1) != 0) {
                arrowColor = border;
            } else {
                arrowColor = 0xFF0000;
            }
            g.setColor(arrowColor);
        }

        this.drawArrows(g, this.posX, y);

        if (this.looping) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0xFFFFFF);
            g.fillRect(this.posX + 4, this.posY + 4, 7, 4);
            g.drawArc(this.posX + 5, this.posY + 1, 4, 3, 0, 360);
        }
    }

    /**
     * Draws a left-pointing and a right-pointing triangle, made of 5-, 3- and 1-pixel vertical
     * lines centred 5 rows below y. They sit just outside a 14-pixel-wide box that starts at x.
     */
    private final void drawArrows(Graphics g, int x, int y) {
        int center = y + 5;
        int left = x - 5;
        int top = center - 2;
        int bottom = center + 2;

        g.setClip(left - 2, top, left - 2, center);
        g.drawLine(left, top, left, bottom);
        g.drawLine(left - 1, top + 1, left - 1, bottom - 1);
        g.drawLine(left - 2, center, left - 2, center);

        int right = x + 14 + 5;
        top = center - 2;
        bottom = center + 2;

        g.setClip(right, top, x + 14 + 7, center);
        g.drawLine(right, top, right, bottom);
        g.drawLine(right + 1, top + 1, right + 1, bottom - 1);
        g.drawLine(right + 2, center, right + 2, center);
    }

    /**
     * Acts only while aiming: it commits the unit snapshots and lays out the cue ball before the
     * trajectory is drawn. Guides are shown only when looping is true.
     */
    private final void drawPrompt(Graphics g) {
        if (Scene.aimActive) {
            Unit.commitSnapshots();
            Scene.layoutSprite(Scene.cueBall, true);
            this.sequence = 1;
            drawTrajectory(g, this.looping);
        }
    }

    /**
     * Fills a 13-row, full-width band starting 3 rows above posY and draws border lines at its top
     * and bottom edges (posY - 3 and posY + 9).
     */
    final void drawBand(Graphics g, int bgColor, int borderColor) {
        g.setClip(0, this.posY - 4, 176, 14);
        g.setColor(bgColor);
        g.fillRect(0, this.posY - 3, 176, 13);
        g.setColor(borderColor);
        g.drawLine(0, this.posY - 3, 176, this.posY - 3);
        g.drawLine(0, this.posY + 9, 176, this.posY + 9);
    }

    /**
     * Hatches the screen with diagonal lines every 2 pixels across a 220-pixel square: the first
     * loop covers the upper-left triangle and the second the lower-right one. The clip trims the
     * square to the screen.
     */
    private static final void drawGrid(Graphics g, int color) {
        int size = Math.max(176, 220);
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        for (int i = 0; i <= size; i += 2) {
            g.drawLine(0, i, i, 0);
        }
        for (int i = size; i >= 0; i -= 2) {
            g.drawLine(size, i, i, size);
        }
    }

    /**
     * Draws the label and then arrows around a box placed 7 pixels left of posX. The arrows blink
     * between blue and red only in looping mode.
     */
    private final void drawSelected(Graphics g, int phase) {
        this.drawText(phase, this.posX, this.posY, g);
        if (this.looping) {
            if ((Scene.frameCounter & 1) != 0) {
                g.setColor(0x333399);
            } else {
                g.setColor(0xFF0000);
            }
        } else {
            g.setColor(0x333399);
        }
        this.drawArrows(g, this.posX - 7, this.posY - 1 + 0);
    }

    /**
     * phase is a frame cell id: sizes[phase * 2 + 1] gives its part count, and cells[phase] holds
     * four bytes per part, namely signed dx, signed dy, sprite id and part flags. Mirroring
     * reflects a part about the anchor and inverts its own flip bit. For example, with x = 50, dx
     * = 3 and a sprite width byte of 10, a mirrored part is drawn at 37 instead of 53.
     */
    final void drawParts(int phase, int x, int y, Graphics g) {
        int partCount = SpriteData.cache[this.data.index].sizes[(phase << 1) + 1] & 0xFF;
        int spriteBase = this.kind;

        for (int p = 0; p < partCount; p++) {
            byte px = SpriteData.cache[this.data.index].cells[phase][(p << 2) + 0];
            byte py = SpriteData.cache[this.data.index].cells[phase][(p << 2) + 1];
            int spriteId = SpriteData.cache[this.data.index].cells[phase][(p << 2) + 2] & 0xFF;
            byte partFlags = SpriteData.cache[this.data.index].cells[phase][(p << 2) + 3];

            int drawX;
            int drawFlags = 0;
            // Bit 1 mirrors horizontally, bit 2 vertically
            if ((this.flags & 1) != 0) {
                // entries stores three bytes per sprite; the second byte is the horizontal extent
                // subtracted when mirroring, and the third is the vertical one used just below.
                drawX = x - px - (SpriteData.cache[this.data.index].entries[spriteId * 3 + 1] & 0xFF);
                if ((partFlags & 1) == 0) {
                    drawFlags |= 1;
                }
            } else {
                drawX = x + px;
                if ((partFlags & 1) != 0) {
                    drawFlags |= 1;
                }
            }

            int drawY;
            if ((this.flags & 2) != 0) {
                drawY = y - py - (SpriteData.cache[this.data.index].entries[spriteId * 3 + 2] & 0xFF);
                if ((partFlags & 2) == 0) {
                    drawFlags |= 2;
                }
            } else {
                drawY = y + py;
                if ((partFlags & 2) != 0) {
                    drawFlags |= 2;
                }
            }

            if ((this.flags & 32) != 0) {
                drawFlags |= 32;
            }

            this.data.draw(this, spriteId, drawX, drawY, drawFlags, g);
        }
    }

    /**
     * Each listed kind code runs its own routine, and -1 draws nothing. Any other kind draws
     * sprite parts for the cell id that drawAll passes as phase. For kind 24 phase is an aim
     * angle, and for kind 27 it is a height in pixels.
     */
    private final void drawKind(int phase, Graphics g) {
        switch (this.kind) {
            case -1:
                break;
            case 16:
                drawPanel(phase, this.posX, this.posY, g);
                break;
            case 24:
                drawHand(phase, this.posX, this.posY, g);
                break;
            case 27:
                drawHandle(phase, this.posX, this.posY, g);
                break;
            case 39:
                drawText(phase, this.posX, this.posY, g);
                break;
            case 41:
                drawBand(g, 0x444466, 0x9999CC);
                break;
            case 43:
                drawOverlay(phase, this.posX, this.posY, g);
                break;
            case 55:
                drawTint(phase, this.posX, this.posY, g);
                break;
            case 60:
                drawRegion(phase, this.posX, this.posY, g);
                break;
            case 61:
                drawBadge(phase, this.posX, this.posY, g);
                break;
            case 77:
                drawIcon(phase, this.posX, this.posY, g);
                break;
            case 78:
                drawBars(g);
                break;
            case 79:
                drawLabel(phase, this.posX, this.posY, g);
                break;
            case 81:
                drawToggle(g);
                break;
            case 82: {
                // Both calls are clipped to 15-row strips placed directly above and directly below
                // the window that drawPanel stored.
                g.setClip(Scene.panelRect[0], Scene.panelRect[1] - 15, Scene.panelRect[2], 15);
                Scene.drawPair(132, 14, 0, 0);
                g.setClip(Scene.panelRect[0], Scene.panelRect[1] + Scene.panelRect[3], Scene.panelRect[2], 15);
                Scene.drawPair(132, 14, 0, 0);
                break;
            }
            case 83:
                drawPrompt(g);
                break;
            case 89:
                Scene.drawPage(g, this.frameIndex);
                break;
            case 90:
                drawSelected(g, phase);
                break;
            case 92:
                drawGrid(g, 0x404040);
                break;
            default:
                drawParts(phase, this.posX, this.posY, g);
                break;
        }
    }

    /**
     * Compares by identity only; a null widget is never listed.
     */
    private static final boolean isInBucket(Widget c, int depth) {
        if (c == null) {
            return false;
        }
        Widget current = buckets[depth];
        while (current != null) {
            if (c == current) {
                return true;
            }
            current = current.next;
        }
        return false;
    }

    /**
     * Ignores null and widgets already in the list, and marks pinned widgets dirty. The widget is
     * inserted before the first node whose depth is greater than or equal to its own, so among
     * equal depths the newest comes first: adding depth 3 to the list 1, 3, 5 gives 1, 3 (new), 3,
     * 5.
     */
    private static final void addToBucket(Widget c, int depth) {
        if (c == null) {
            return;
        }
        Widget current = buckets[depth];
        while (current != null) {
            if (c == current) {
                return;
            }
            current = current.next;
        }
        if (c.pinned) {
            c.dirty = true;
        }
        if (buckets[depth] == null) {
            c.next = null;
            buckets[depth] = c;
        } else if (buckets[depth].next == null) {
            if (c.depth <= buckets[depth].depth) {
                c.next = buckets[depth];
                buckets[depth] = c;
            } else {
                buckets[depth].next = c;
                c.next = null;
            }
        } else if (c.depth <= buckets[depth].depth) {
            c.next = buckets[depth];
            buckets[depth] = c;
        } else {
            Widget d = buckets[depth];
            Widget e = buckets[depth].next;
            while (e != null) {
                if (c.depth <= e.depth) {
                    d.next = c;
                    c.next = e;
                    return;
                }
                d = e;
                e = e.next;
            }
            // No node had a depth at least as large, so the widget is appended at the tail.
            d.next = c;
            c.next = e;
        }
    }

    /**
     * The list is chosen through c.bucket, which is why relayer unlinks a widget before it changes
     * that field. A widget that is not found leaves the lists unchanged.
     */
    private static final void removeFromBucket(Widget c) {
        Widget current = buckets[c.bucket];
        if (current == c) {
            buckets[c.bucket] = c.next;
            c.next = null;
            return;
        }
        while (current != null) {
            if (current.next != c) {
                current = current.next;
                continue;
            }
            current.next = c.next;
            c.next = null;
            return;
        }
    }

    // With a null Graphics only animation state is advanced; otherwise widgets are painted
    static final void drawAll(Graphics g, boolean pinned) {
        // Markers go first, so in a painting pass they sit beneath every widget walked below.
        drawMarkers(g, pinned);

        for (int i = 0; i < 3; i++) {
            Widget current = buckets[i];
            while (current != null) {
                boolean shouldDraw = true;
                // The pinned pass handles only pinned widgets. When painting, they are drawn only
                // on a full redraw or when dirty, and drawing them clears dirty; with a null
                // Graphics they animate whether dirty or not. The unpinned pass skips every pinned
                // widget.
                if (pinned) {
                    if (current.pinned) {
                        if (g != null) {
                            if (!Scene.fullRedraw && !current.dirty) {
                                shouldDraw = false;
                            } else {
                                current.dirty = false;
                            }
                        }
                    } else {
                        shouldDraw = false;
                    }
                } else if (current.pinned) {
                    shouldDraw = false;
                }

                if (shouldDraw) {
                    // In the update pass the listed kinds are static. Kind 27 copies shotPower
                    // scaled into the range 0 to 138, so 16384 gives 138. Every other kind
                    // advances its animation unless the scene is paused.
                    if (g == null) {
                        switch (current.kind) {
                            case -1:
                            case 16:
                            case 24:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 77:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90:
                            case 92:
                                break;
                            case 27: {
                                int v = Scene.shotPower * 138 >> 14;
                                current.frameIndex = (short) v;
                                break;
                            }
                            default:
                                if (!Scene.paused) {
                                    current.advanceFrame();
                                }
                                break;
                        }
                    } else {
                        // Each widget is painted with a phase that depends on its kind: the aim
                        // angle for kind 24, the power height for kind 27, the scene animation
                        // phase for kind 77, and the current frame's cell id for sprite-part
                        // kinds.
                        int phase = 0;
                        switch (current.kind) {
                            case -1:
                            case 16:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90:
                            case 92:
                                break;
                            case 24:
                                phase = Scene.angleOf(Scene.aimVector[1], Scene.aimVector[0]);
                                break;
                            case 27:
                                phase = Scene.shotPower * 138 >> 14;
                                break;
                            case 77:
                                phase = Scene.animPhase;
                                break;
                            default:
                                phase = SpriteData.cache[current.data.index].blobs[current.sequence][1 + current.frameIndex] & 0xFF;
                                break;
                        }

                        current.drawKind(phase, g);
                    }
                }

                current = current.next;
            }
        }
    }

    /**
     * Runs only when painting and when bucket 1 is non-empty, and then scans bucket 0 for widgets
     * at depth 1 or 2. It applies the pinned rules of drawAll but leaves dirty set.
     */
    private static final void drawMarkers(Graphics g, boolean pinned) {
        if (g == null || buckets == null || buckets[1] == null) {
            return;
        }

        Widget current = buckets[0];
        while (current != null) {
            if (current.depth == 1 || current.depth == 2) {
                boolean shouldDraw = true;
                if (pinned) {
                    if (current.pinned) {
                        if (!Scene.fullRedraw && !current.dirty) {
                            shouldDraw = false;
                        }
                    } else {
                        shouldDraw = false;
                    }
                } else if (current.pinned) {
                    shouldDraw = false;
                }

                // Kind-0 markers are hidden on off-screen graphics unless the state on top of the
                // stack is 20 or 21. On the screen graphics in state 9, the first one is forced
                // visible once, and markerDrawn records that this has happened.
                if (current.kind == 0) {
                    if (g != Scene.screenGraphics && GameApp.scene.stateStack[GameApp.scene.stackTop] != 21 && GameApp.scene.stateStack[GameApp.scene.stackTop] != 20) {
                        shouldDraw = false;
                    } else if (g == Scene.screenGraphics && !Scene.markerDrawn && GameApp.scene.stateStack[GameApp.scene.stackTop] == 9) {
                        Scene.markerDrawn = true;
                        shouldDraw = true;
                    }
                }

                if (shouldDraw) {
                    g.setClip(Scene.tableX + 15, Scene.tableY + 13, 86, 178);
                    g.setColor(Scene.markerColor);
                    // The marker is a 6x6 disc clipped to the table's play area. Each of the six
                    // pockets lying within 10 pixels on both axes is then painted black, clipped
                    // to the marker, so the part of the marker over a pocket is covered.
                    g.fillArc(current.posX - 1, current.posY - 1, 6, 6, 0, 360);

                    for (int p = 0; p < 6; p++) {
                        if (Math.abs(current.posX - (Scene.tableX + (Scene.pockets[p].x >> 14))) < 11
                            && Math.abs(current.posY - (Scene.tableY + (-Scene.pockets[p].y >> 14))) < 11) {
                            g.setClip(current.posX - 1, current.posY - 1, 6, 6);
                            g.setColor(0);
                            g.fillArc(Scene.tableX + (Scene.pockets[p].x >> 14) - 5 + 1, Scene.tableY + (-Scene.pockets[p].y >> 14) - 5 + 1, 10, 10, 0, 360);
                        }
                    }
                }
            }
            current = current.next;
        }
    }

    /**
     * Fills a black 20-row strip at the bottom of the screen and places icons 12 and 13 relative
     * to the table origin, 60 pixels to its left and 112 pixels to its right.
     */
    static final void drawFooter() {
        Scene.screenGraphics.setClip(0, 0, 176, 220);
        Scene.screenGraphics.setColor(0, 0, 0);
        Scene.screenGraphics.setClip(0, 0, 176, 220);
        Scene.screenGraphics.fillRect(0, 200, 176, 20);
        Image icon1 = Scene.loadImage(12);
        Image icon2 = Scene.loadImage(13);
        Scene.screenGraphics.drawImage(icon1, Scene.tableX - 60, Scene.tableY, 20);
        Scene.screenGraphics.drawImage(icon2, Scene.tableX + 116 - 4, Scene.tableY, 20);
    }

    /**
     * Clears the shot timer and the cue ball's delay, impulse and spin. A non-zero speed is
     * replaced by the fixed value, while a zero speed stays zero.
     */
    static final void resetShot() {
        Scene.shotTimer = 0;
        Scene.cueBall.delay = 0;
        Scene.cueBall.delayMax = 0;
        Scene.setVector(Scene.cueBall.impulse, 0, 0);
        Scene.cueBall.spin = 0;
        if (Scene.cueBall.speed != 0) {
            Scene.cueBall.speed = 1228800;
        }
    }

    /**
     * The simulation runs only when trajectoryDirty is set. It stops once one step has returned a
     * non-negative time or once blockedMask is zero; a negative time retries with the time reset
     * to 1000. Afterwards the cue ball's resting point is stored, and a point 14 units along its
     * heading when its speed is above 16384, for use by later calls. The cue ball's speed is set
     * to 0 on every call.
     */
    private static final void drawTrajectory(Graphics g, boolean drawGuides) {
        if (Scene.trajectoryDirty) {
            int totalTime = 0;
            int time = 1000;
            Scene.trajectoryHit = false;
            resetShot();
            g.setClip(0, 0, 176, 220);

            for (Unit.blockedMask = 1; Unit.blockedMask != 0 && totalTime < 1; ) {
                Unit.blockedMask = 0;
                time = Unit.advanceAll(Unit.playerCopies, time, true);
                if (time >= 0) {
                    // A target of type 1 records the struck ball and a point 14 units along its
                    // heading. Types 1, 8 and 16 count as a hit, which enables the second guide
                    // and the ghost ball.
                    if (Unit.bestTo.type == 1) {
                        Scene.hitBall = Unit.bestFrom;
                        Scene.hitLineX = Scene.hitBall.x + Scene.hitBall.heading[0] * 14 >> 14;
                        Scene.hitLineY = -(Scene.hitBall.y + Scene.hitBall.heading[1] * 14) >> 14;
                    } else {
                        Scene.hitBall = null;
                    }

                    if (Unit.bestTo.type == 1 || Unit.bestTo.type == 8 || Unit.bestTo.type == 16) {
                        Scene.trajectoryHit = true;
                    }

                    totalTime++;
                } else {
                    time = 1000;
                }
            }

            Scene.trajectoryDirty = false;
            // Positions are fixed point with 14 fractional bits; y is negated to turn table
            // coordinates into screen rows, and one row is added.
            Scene.stopX = Scene.cueBall.x >> 14;
            Scene.stopY = (-Scene.cueBall.y >> 14) + 1;
            Unit hit = Scene.cueBall;
            if (hit.speed > 16384) {
                Scene.headingX = hit.x + hit.heading[0] * 14 >> 14;
                Scene.headingY = (-(hit.y + hit.heading[1] * 14) >> 14) + 1;
            } else {
                Scene.headingX = Scene.stopX;
                Scene.headingY = Scene.stopY;
            }
        }

        if (drawGuides) {
            g.setClip(0, 0, 176, 220);
            int endX = Scene.stopX - 3 + Scene.tableX;
            int endY = Scene.stopY - 3 + Scene.tableY - 1;
            g.setColor(Scene.ballColors[0]);
            g.drawLine(Scene.cue.actor.posX, Scene.cue.actor.posY, Scene.stopX + Scene.tableX, Scene.stopY + Scene.tableY);

            if (Scene.trajectoryHit) {
                g.setColor(Scene.ballColors[0]);
                g.drawLine(Scene.headingX + Scene.tableX, Scene.headingY + Scene.tableY, Scene.stopX + Scene.tableX, Scene.stopY + Scene.tableY);

                if (Scene.hitBall != null) {
                    int c = Scene.hitBall.slot;
                    // In colour mode 1, slot 8 keeps its own colour, lower slots use colour 1 and
                    // higher slots use colour 3; slots above 15 get no line.
                    if (Scene.colorMode == 1 && c != 8) {
                        if (c < 8) {
                            c = 1;
                        } else {
                            c = 3;
                        }
                    }
                    if (c <= 15 && drawGuides) {
                        g.setColor(Scene.ballColors[c]);
                        g.drawLine(Scene.hitLineX + Scene.tableX, Scene.hitLineY + Scene.tableY, Scene.hitBall.actor.posX, Scene.hitBall.actor.posY);
                    }
                }

                g.setClip(0, 0, 176, 220);
                g.setColor(Scene.ghostColor);
                // The ghost ball is drawn 3 pixels up and left of the stop point, so a ghostSize
                // of about 6 centres it there.
                g.fillArc(endX + 1, endY + 2, Scene.ghostSize - 1, Scene.ghostSize - 1, 0, 360);
                g.setColor(0xFFFFFF);
                g.drawArc(endX, endY + 1, Scene.ghostSize, Scene.ghostSize, 0, 360);
            }
        }

        Scene.cueBall.speed = 0;
    }

    /**
     * Builds each seed's pair of tables only once, loading record 95 into levelData on first use.
     * The seed must lie between 0 and 9, the length of both arrays. Six big-endian ints are read
     * from offset seed * 24, so seed 2 reads bytes 48 to 71.
     */
    static final void initTables(int seed) {
        if (table[seed] != null && altTable[seed] != null) {
            return;
        }
        if (Scene.levelData == null) {
            Scene.markUsed(95);
            Scene.setBank(-1);
            Scene.levelData = Scene.getRecordBytes(95);
        }

        int[] colors = new int[6];
        int base = seed * 24;
        for (int i = 0; i < 6; i++) {
            colors[i] = Scene.readBigEndianInt(Scene.levelData, base);
            base += 4;
        }

        table[seed] = new int[10];
        altTable[seed] = new int[10];

        // Both tables share the same ten-entry layout, with constant entries 1, 71, 1, 34 and 1 at
        // the even positions. table takes colours 4, 0, 4, 2 and 4 at the odd positions, while
        // altTable takes colours 5, 1, 5, 3 and 5 there.
        int idx = 0;
        table[seed][idx] = 1;
        altTable[seed][idx++] = 1;
        table[seed][idx] = colors[4];
        altTable[seed][idx++] = colors[5];
        table[seed][idx] = 71;
        altTable[seed][idx++] = 71;
        table[seed][idx] = colors[0];
        altTable[seed][idx++] = colors[1];
        table[seed][idx] = 1;
        altTable[seed][idx++] = 1;
        table[seed][idx] = colors[4];
        altTable[seed][idx++] = colors[5];
        table[seed][idx] = 34;
        altTable[seed][idx++] = 34;
        table[seed][idx] = colors[2];
        altTable[seed][idx++] = colors[3];
        table[seed][idx] = 1;
        altTable[seed][idx++] = 1;
        table[seed][idx] = colors[4];
        altTable[seed][idx++] = colors[5];
        colors = null;
    }

    /**
     * Marks every listed widget dirty, so the next paint draws them again over a repainted back
     * buffer.
     */
    static final void resetBuffers() {
        for (int i = 0; i < 3; i++) {
            // Covers all three bucket lists, so every linked widget is marked.
            setLayer(i);
        }
    }

    // Marks the widgets of one layer dirty.
    static final void setLayer(int bucket) {
        for (Widget current = buckets[bucket]; current != null; current = current.next) {
            current.dirty = true;
        }
    }
}
