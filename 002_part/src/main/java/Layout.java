/**
 * Static pixel tables: eight column x positions with matching widths, and six row offsets 19 px
 * apart. altRowOffsets is the same array as rowOffsets.
 */
public final class Layout
{

    public static final int xPositions[] = {
        15, 34, 53, 72, 90, 108, 128, 156
    };
    public static final int widths[] = {
        19, 19, 19, 19, 19, 19, 30, 30
    };
    public static final int rowOffsets[] = {
        0, 19, 38, 57, 76, 95
    };
    public static final int altRowOffsets[];

    static 
    {
        altRowOffsets = rowOffsets;
    }

    public Layout()
    {
    }

}
