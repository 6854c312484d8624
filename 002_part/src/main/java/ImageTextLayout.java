/*
 * Lays out and draws text made of glyphs cut from one strip image. Each item indexes per-glyph
 * offset and width tables: -1 items are skipped and -2 items force a line break. The constructor
 * measures lines without wrapping. layout re-wraps lines longer than the limit at the last item
 * equal to selectedIndex and marks that item -3. draw walks the items and starts a new line at
 * each negative width. Both the constructor and layout refresh totalHeight and maxLineWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextLayout {
    public final int lineHeight;
    /**
     * Per item, the x position of its glyph inside the image. It stays 0 for break items and
     * skipped items.
     */
    private final short[] offsets;
    // per item: glyph width, -2 for a line break, -3 for a break point where the line was wrapped
    private final byte[] widths;
    /**
     * Vertical space between lines. It is used both for stepping y in draw and for computing
     * totalHeight.
     */
    private int gap;
    private final int[] items;
    private final byte[] itemWidths;
    /**
     * Item value at which layout may wrap a line.
     */
    private final int selectedIndex;
    /**
     * Width of each line, indexed by line number. It starts with 20 entries and grows by 10
     * whenever a line index reaches its length.
     */
    private short[] lineWidths;
    /**
     * Set by layout: 8 (Graphics.RIGHT) ends each line at x, 1 (Graphics.HCENTER) centres each
     * line on x, and any other value starts each line at x.
     */
    private int alignment;

    public int totalHeight;
    public int maxLineWidth;
    private final Image image;
    private int lineCount;

    public ImageTextLayout(Image image, int[] items, short[] itemOffsets, byte[] itemWidths, int lineHeight, int selectedIndex, int gap) {
        int i;
        short j = 0;
        int k = 0;
        int m = 0;
        int n = 0;

        this.image = image;
        this.items = items;
        this.itemWidths = itemWidths;
        this.selectedIndex = selectedIndex;
        this.lineWidths = new short[20];
        this.gap = gap;
        this.offsets = new short[items.length];
        this.widths = new byte[items.length];
        for (i = 0; i < items.length; i++) {
            // Items equal to -1 leave width 0, which draw and layout treat as nothing to place.
            if ((m = items[i]) != -1)
                if (m == -2) {
                    if (j > k)
                        k = j;
                    this.lineWidths[n] = (short) j;
                    j = 0;
                    this.widths[i] = -2;
                    if (++n >= this.lineWidths.length)
                        this.lineWidths = grow(this.lineWidths, (byte) 10);
                } else {
                    this.offsets[i] = itemOffsets[m];
                    this.widths[i] = (byte) (m = itemWidths[m]);
                    j += m;
                }
        }
        this.lineWidths[n] = (short) j;
        if (j > k)
            k = j;
        this.lineCount = n + 1;
        // Example: 3 lines with lineHeight 10 and gap 2 give 3*12-2 = 34, so no gap is counted
        // below the last line.
        this.totalHeight = this.lineCount * (lineHeight + gap) - gap;
        this.maxLineWidth = k;
        this.lineHeight = lineHeight;
    }

    public final void draw(int x, int y, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipRight = clipX + clipWidth;
        int currX = x;
        int w;
        boolean isRightAligned = (this.alignment == 8);
        boolean isCentered = (this.alignment == 1);
        if (isCentered) {
            // The first line's start is set here. Every later line's start is set when its break
            // item is reached.
            currX = x - this.lineWidths[0] / 2;
        } else if (isRightAligned) {
            currX = x - this.lineWidths[0];
        }
        w = 0;
        for (int k = 0; k < this.offsets.length; k++) {
            byte itemWidth = this.widths[k];

            if (itemWidth == 0)
                continue;
            // Both -2 and -3 start a new line: w moves to that line's stored width to compute its
            // starting x, and y drops by one line pitch.
            if (itemWidth < 0) {
                w++;
                if (isCentered) {
                    currX = x - this.lineWidths[w] / 2;
                } else if (isRightAligned) {
                    currX = x - this.lineWidths[w];
                } else {
                    currX = x;
                }
                y += this.lineHeight + this.gap;
            } else {
                // Glyphs at or beyond the clip's right edge are skipped, but the loop goes on so
                // that later breaks still reset x and y.
                if (currX >= clipRight)
                    continue;
                // clipRect narrows the current clip to this glyph's cell. Drawing the whole image
                // shifted left by the glyph's offset then paints only that glyph's slice. Anchor
                // 20 is TOP|LEFT, and the original clip is restored afterwards.
                g.clipRect(currX, y, itemWidth, this.lineHeight);
                int v = currX - this.offsets[k];
                g.drawImage(this.image, v, y, 20);
                currX = currX + itemWidth;
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    public final void layout(int maxWidth, int x, int gap, int alignment) {
        this.alignment = alignment;
        this.gap = gap;
        short currentWidth = 0;
        int lastSelectable = -1;
        short lastSelectableWidth = 0;
        int lastBreak = 0;
        int lineCount = 0;
        int totalWidth = 0;

        for (int i = 0; i < this.widths.length; i++) {
            int itemWidth = this.widths[i];

            // A -3 left by an earlier layout call is turned back into the glyph's real width, so
            // wrapping is recomputed from scratch.
            if (itemWidth == -3) {
                itemWidth = this.itemWidths[this.items[i]];
                this.widths[i] = (byte) itemWidth;
            } else if (itemWidth == -2) {
                this.lineWidths[lineCount] = currentWidth;
                if (currentWidth > totalWidth)
                    totalWidth = currentWidth;
                lastBreak = i + 1;
                lineCount++;
                if (lineCount >= this.lineWidths.length)
                    this.lineWidths = grow(this.lineWidths, (byte) 10);
                currentWidth = 0;
                continue;
            }
            // Records the last break-point item together with the width of the line before it.
            if (this.items[i] == this.selectedIndex) {
                lastSelectable = i;
                lastSelectableWidth = currentWidth;
            }
            currentWidth = (short)(currentWidth + itemWidth);
            // A line wraps only when it is over the limit and a break point lies after the
            // previous break, so a single overlong run stays on one line. Example: limit 50, break
            // glyph 4 wide found at width 30, total then reaches 56. The line is stored as 30
            // wide, and 56-(30+4)=22 carries over to the next line. The break glyph counts toward
            // neither line.
            if (currentWidth > maxWidth && lastSelectable > lastBreak) {
                this.widths[lastSelectable] = -3;
                lastBreak = lastSelectable + 1;
                this.lineWidths[lineCount] = lastSelectableWidth;
                if (lastSelectableWidth > totalWidth)
                    totalWidth = lastSelectableWidth;
                currentWidth = (short)(currentWidth - (lastSelectableWidth + this.itemWidths[this.selectedIndex]));
                lineCount++;
                if (lineCount >= this.lineWidths.length)
                    this.lineWidths = grow(this.lineWidths, (byte) 10);
            }
            maxWidth = x;
        }
        this.lineWidths[lineCount] = currentWidth;
        if (currentWidth > totalWidth)
            totalWidth = currentWidth;
        this.lineCount = lineCount + 1;
        this.maxLineWidth = totalWidth;
        this.totalHeight = this.lineCount * (this.lineHeight + gap) - gap;
    }
    /**
     * Returns a copy with amount extra zeroed slots, and callers replace lineWidths with it.
     */
    private static short[] grow(short[] array, byte amount) {
        short[] newArray = new short[array.length + amount];

        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

}
