/*
 * Keeps actors and grid objects of a diamond-tile room in paint order, maps screen pixels to
 * tiles, turns a touch into a pending action, paints the room and menu widgets, and runs a game
 * clock. cellGrid holds indices into actors2 (or -1), and cellTopY, isCellEmpty and handleTouch
 * all read sprites through it. sortActors must run before layoutActors assigns z values, because
 * those values count down along the sorted order. handleTouch writes pendingAction, which
 * layoutActors later reads to lift the actor at Actor.matchingPairs. The clock helpers always
 * update calendar, gameDate and clockMillis together, and the format helpers read them back in the
 * layout chosen by sizeMode.
 */
package QuateTix;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Class ByteCodec
// Superclass: Canvas
// Implements: Runnable
public final class ByteCodec extends Canvas implements Runnable
{
    /**
     * The widget painters draw through this field instead of taking a Graphics argument, so it
     * must hold the current Graphics before any of them run.
     */
    private Graphics graphics;
    static int keyState;
    static Random random = new Random();
    private static long[] timeStamps;
    private static int limit = 2000;
    private static long lastTime = 0L;
    private static boolean recordReady;
    /**
     * layoutActors sets this to true while it plays its opening cue and then restores the previous
     * value.
     */
    private static boolean suppress;
    
    static byte[] thresholds = {0, 30, 65, 125};
    static byte[] codes = {0, 3, 4, 5};
    static short[] shortCodes = {60, 61, 62};
    
    static String[] emptyNames;
    static String[] shownNames;
    
    static String[] lengthNames = new String[9];
    
    /**
     * Indexed by an action code; handleTouch reads the entry as the number of bytes it copies
     * after the three-byte header of a pending action.
     */
    static byte[] listBytes;
    
    static int[][][] maxTable;
    
    static byte[][] byteRows;
    
    static String[] minNames;
    static String[] nextNames;
    static String[] openNames;
    
    static byte[][] outRows;
    private static byte[] pushBytes;
    private static String[] readNames;
    private static String[] booleanNames;
    static byte[] readBytes;
    private static byte[] intBytes;
    private static byte[] longBytes;
    private static String[] shortNames;
    private static byte[] utfBytes;
    private static String[] unsignedNames;
    static byte[] realizeBytes;
    private static byte[] removeBytes;
    static String repaintLabel;
    static long serviceStamp;
    private Player player;
    private static int setCount;
    static boolean charFlag;
    private static int clipCount;
    private static Sprite panel;
    private static String fontName;
    private static String[] fullScreenNames;
    private static String[] lengthLabels;
    private static String[] timeNames;
    private static int sizeMode;
    private static boolean skipFlag;
    private long startTime;
    private long stopTime;
    private static int mode;
    private static Image logo;
    private static Sprite iconFont;
    private static boolean atBoundary;
    static byte[] byteTable;
    static short[][] frameTable;
    private static boolean busy2;
    static boolean fastMode;
    /**
     * Only the first actorCount entries are used; sortActors resets the count to zero, calls
     * updateView on every Actor, then orders those entries.
     */
    static Actor[] actors;
    static int actorCount;
    /**
     * Indexed [row][column]; each entry is an index into actors2, or -1 for a cell with no object.
     */
    static byte[][] cellGrid;
    static byte[][] cellValues;
    static byte[][] cellData;
    /**
     * A cell counts as empty when its sprite lacks flag bit 256; sprites with bit 512 are skipped
     * both by layering and by cellTopY.
     */
    static Sprite[] actors2;
    /**
     * Layout: [0] action code, [1] 0 when the target is an actor and 1 when it is a grid sprite,
     * [2] that target's index, then any argument bytes.
     */
    static byte[] pendingAction;
    static int gridCols;
    static int gridRows;
    static int originX;
    static int originY;
    static int ending;
    static boolean activated;
    private static boolean initialized;
    /**
     * Eight (column, row) steps around a cell; handleTouch tries them in this order, and the
     * touched cell itself is not in the list.
     */
    static byte[] neighborOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    /**
     * Colours drawFrame falls back to when an image is missing: entry 0 for the base area, 1 and 2
     * for the two panels, and 4 for the edge runs.
     */
    private static int[] bgColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    /**
     * Entry 0 is tiled over the base area; entries 1 and 2 fill the two slanted panels.
     */
    private static Image[] images = new Image[3];
    /**
     * calendar, gameDate and clockMillis must always describe the same instant, so every clock
     * setter updates all three.
     */
    static Calendar calendar = Calendar.getInstance();
    static Date gameDate = calendar.getTime();
    static long clockMillis;
    /**
     * Scratch pair for reading fields of an arbitrary timestamp without disturbing the game
     * calendar.
     */
    static Calendar tempCalendar = Calendar.getInstance();
    static Date tempDate = new Date();
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * lookupSin reads entries 0 through 90 directly, so this needs at least 91 values.
     */
    private short[] shortTable;
    private static Sprite labelFont;
    private static Sprite textPanel;
    
    /**
     * Drops every per-room sprite and grid table; after this call, layoutActors, isCellEmpty and
     * cellTopY cannot run until actors2 and cellGrid are rebuilt.
     */
    private void releaseSprites()
    {
        if(actors2 != null)
        {
            for(int j = 0; j < actors2.length; j++)
            {
                if(actors2[j] != null)
                    actors2[j].release();
                actors2[j] = null;
            }

        }
        actors2 = null;
        cellValues = (byte[][])null;
        cellData = (byte[][])null;
        // The actor at index Actor.matchingPairs keeps its views, and every other actor releases
        // them.
        for(int k = 0; k < Actor.actors.length; k++)
        {
            Actor a1 = Actor.actors[k];
            if(a1 != Actor.actors[Actor.matchingPairs])
                a1.releaseViews();
        }

        pendingAction = null;
    }
    
    /**
     * Adds visible grid sprites to layer 0, then gives each sorted actor a zOrder that never rises
     * above the previous actor's value. On its first call only, it also plays the cue chosen by
     * ending.
     */
    private void layoutActors()
    {
        clearTimers();
        sortActors();
        for(int i = 0; i < actors2.length; i++)
        {
            Sprite s = actors2[i];
            if(s == null || s.hasFlag(512))
                continue;
            s.addToLayer(0);
        }

        // The + binds before <<, so with 5 sprites k starts at (6 << 4) + 16 + 1 = 113, one above
        // the 112 that cellTopY returns when no object is found.
        int k = (actors2.length + 1 << 4) + 16 + 1;
        for(int z = 0; z < actorCount; z++)
        {
            Actor a = actors[z];
            // Looks for the nearest blocking object two pixels below the actor and places the
            // actor under that object's 16-value band, less z so that ties still descend. An
            // object at index 3 gives 64 - 1 - 0 = 63 for the first actor.
            int l = cellTopY(a.posX, 2 + a.posY) - 1 - z;
            // Takes l when the running value k allows it, and otherwise k - 1. For example, after
            // k = 63, a second actor with l = 110 gets 62.
            a.activeView.zOrder = k >= l ? l : k - 1;
            k = a.activeView.zOrder;
            // Raises the matching actor by an amount set by the pending action code, and raises k
            // by the same amount so that the actors after it keep their relative order.
            if(a == Actor.actors[Actor.matchingPairs] && a.isOnAltView())
                switch(pendingAction[0])
                {
                default:
                    break;

                case 3: // '\003'
                    a.activeView.zOrder += fastMode ? 5 : 1;
                    k += fastMode ? 5 : 1;
                    break;

                case 0: // '\0'
                    if(busy2)
                    {
                        a.activeView.zOrder++;
                        k++;
                    }
                    break;

                // Code 11 drops this actor to zero without changing k, so the actors after it
                // still count down from its computed value.
                case 11: // '\013'
                    a.activeView.zOrder = 0;
                    break;

                case 5: // '\005'
                case 14: // '\016'
                case 15: // '\017'
                case 19: // '\023'
                    a.activeView.zOrder += 25;
                    k += 25;
                    break;

                case 20: // '\024'
                case 24: // '\030'
                case 25: // '\031'
                    a.activeView.zOrder += 20;
                    k += 20;
                    break;
                }
            a.activeView.addToLayer(0);
        }
        activated = false;
        // The initialized flag lets the cue below play only once; ending 1 and any unlisted value
        // play nothing.
        if(!initialized)
        {
            initialized = true;
            if(!fastMode && recordReady)
            {
                boolean savedSuppress = suppress;
                suppress = true;
                switch(ending)
                {
                case 0: // '\0'
                    playCue(14, true);
                    break;

                case 1: // '\001'
                default:
                    break;

                case 2: // '\002'
                    playCue(15, true);
                    break;

                case 3: // '\003'
                    playCue(16, true);
                    break;

                case 4: // '\004'
                    playCue(18, true);
                    break;

                case 5: // '\005'
                    playCue(17, true);
                    break;

                case 6: // '\006'
                    playCue(19, true);
                    break;
                }
                suppress = savedSuppress;
            }
        }
    }
    
    public static final void sortActors()
    {
            actorCount = 0;
            for(int i = 0; i < Actor.actors.length; i++)
                Actor.actors[i].updateView();

            // order the collected actors by y, largest first
            for(int i = 0; i < actorCount; i++)
            {
                // Selection sort on posY; the strict > keeps the earliest of equal values as the
                // pick, so the order of equal values is not preserved.
                int k = i;
                for(int z = i + 1; z < actorCount; z++)
                    if(actors[z].posY > actors[k].posY)
                        k = z;

                Actor a = actors[i];
                actors[i] = actors[k];
                actors[k] = a;
            }
    }
    
    // screen position to tile: row in the high byte, column in the low byte
    static final int pixelToTile(int i, int j)
    {
        // Each offset from the origin becomes an 8.8 fixed-point value, then x is divided by 8 and
        // y by 4.
        i = i - originX << 8;
        j = j - originY << 8;
        i >>= 3;
        j >>= 2;
        // row = floor(dy/8 - dx/16) and column = floor(dx/16 + dy/8). With the origin at 0,0, the
        // point 32,16 gives row 0, column 4. Rows keep their sign through the caller's >> 8, but
        // the column is only exact for values 0 to 255.
        return j - i >> 1 >> 8 << 8 | i + j >> 1 >> 8;
    }
    
    /**
     * Cells outside the grid report false, so the grid edge acts as occupied.
     */
    public static final boolean isCellEmpty(int row, int col)
    {
            if(row < 0 || row >= gridRows || col < 0 || col >= gridCols)
                return false;
            if(cellGrid[row][col] == -1)
                return true;
           return !actors2[cellGrid[row][col]].hasFlag(256);
    }
    
    /**
     * The bounds test uses the raw 176 by 220 screen position, before originX and originY are
     * subtracted.
     */
    public static final boolean isPixelEmpty(int x, int y)
    {
            if(x >= 176 || y >= 220 || x < 0 || y < 0)
                return false;
            int z = pixelToTile(x, y);
            return isCellEmpty(z >> 8, z & 0xff);
    }
    
    /**
     * Walks diagonally from the tile at x, y for up to four steps. At each step it keeps the
     * largest sprite index among cells (s,t), (s-1,t) and (s,t-1), then discards that index if its
     * sprite has bit 512 or lacks bit 256. A discarded maximum discards the whole group, even when
     * a smaller index in it would pass.
     */
    public static final int cellTopY(int x, int y)
    {
        int z = pixelToTile(x, y);
        int s = z >> 8;
        int t = z & 0xff;
        byte b0 = -1;
        for(int n = 0; n < 4 && b0 == -1; n++)
        {
            s++;
            t++;
            byte b1 = -1 ;
            if(s >= 0 && s < gridRows && t >=0 && t < gridCols)
            	   b1 = cellGrid[s][t];
            if(b1 != -1 && (actors2[b1].hasFlag(512) || !actors2[b1].hasFlag(256)))
                b1 = -1;
            byte b2 = -1;
            if(s - 1 >= 0 && s - 1 < gridRows && t >=0 && t < gridCols)
            	   b2 = cellGrid[s - 1][t];
            if(b1 >= b2)
                b2 = b1;
            if(b2 != -1 && (actors2[b2].hasFlag(512) || !actors2[b2].hasFlag(256)))
                b2 = -1;
            b1 = -1;
            if(s >= 0 && s < gridRows && t - 1 >=0 && t - 1 < gridCols)
            	   b1 = cellGrid[s][t - 1];
            if(b2 >= b1)
                b1 = b2;
            b0 = b1;
            if(b0 != -1 && (actors2[b0].hasFlag(512) || !actors2[b0].hasFlag(256)))
                b0 = -1;
        }
        // Each sprite index owns a band of 16 values: index 3 gives 64, and "none" with 5 sprites
        // gives 112.
        if(b0 == -1)
            return (actors2.length + 1 << 4) + 16;
        else
            return (b0 << 4) + 16;
    }
    
    static final void handleTouch(int x, int y)
    {
        int z = pixelToTile(x, y);
        int s = z >> 8;
        int t = z & 0xff;
        // From here on, s1 is the touched column and t1 the touched row.
        int s1 = t;
        int t1 = s;
        pendingAction = null;
        boolean flag = false;
        // The first flagged actor within two tiles in both directions becomes the target. Actors
        // checked before it lose bit 4, and actors after it are left unchanged.
        for(z = 0; z < Actor.actors.length; z++)
        {
            Actor a = Actor.actors[z];
            if(a != Actor.actors[Actor.matchingPairs] && a.hasFlag(2))
            {
                int k = pixelToTile(a.posX, a.posY);
                int l = k & 0xff;
                int s2 = k >> 8;
                if(Math.abs(s1 - l) <= 2 && Math.abs(t1 - s2) <= 2)
                {
                    pendingAction = (new byte[] {
                        0, 0, (byte)a.index
                    });
                    a.setFlagBit(4, true);
                    a.setFlagBit(128, false);
                    flag = true;
                    break;
                }
                a.setFlagBit(4, false);
            }
        }
        // The first neighbouring sprite that carries an action replaces any actor target. When an
        // actor was found, only a sprite whose spareS is 4 can override it.
        for(z = 0; z < neighborOffsets.length; z += 2)
        {
            int i1 = s1 + neighborOffsets[z];
            t = t1 + neighborOffsets[z + 1];
            if(t < 0 || t >= gridRows || i1 < 0 || i1 >= gridCols)
                continue;
            byte b0 = cellGrid[t][i1];
            if(b0 == -1)
                continue;
            Sprite s3 = actors2[b0];
            if(s3.spareH != null && (flag && s3.spareS == 4 || !flag))
            {
                byte[] b1 = s3.spareH;
                // If spareH is {7, a, b} and listBytes[7] is 2, the action becomes {7, 1, index,
                // a, b}.
                byte[] action = new byte[listBytes[b1[0]] + 3];
                action[0] = b1[0];
                action[1] = 1;
                action[2] = b0;
                System.arraycopy(b1, 1, action, 3, action.length - 3);
                pendingAction = action;
                return;
            }
        }
    }
    
    /**
     * Covers every actor with flag 2, including the one at Actor.matchingPairs.
     */
    private static final void setFlagOnAll(boolean flag)
    {
        for(int i = 0; i < Actor.actors.length; i++)
        	           if(Actor.actors[i].hasFlag(2))
        	            Actor.actors[i].setFlagBit(32, flag);
    }

	/**
	 * Draws a slope of 2-pixel-wide blocks, each thick pixels tall, moving pos by one pixel for
	 * every two pixels across. With across set, x runs from base to base + len.
	 */
	private static void drawStripes(Graphics graphics, int color, int thick, int base, int pos, int len, boolean across, boolean reverse) {
		int step = reverse ? -1 : 1; 
		int from = across ? base : base - len + 2; 
		int to = across ? base + len : base + 2; 
		// A backward run ends at base. With len 6, base 10 and pos 0, the blocks sit at x 6, 8, 10
		// and y 2, 1, 0.
		if (!across) {
			pos += (len >> 1) - 1; 
			step = -step; 
		}
		graphics.setColor(color); 
		for (int p = from; p < to; p += 2) {
			graphics.fillRect(p, pos, 2, thick); 
			pos += step; 
		}
	} 
	/**
	 * Stacks copies of the image down each column, one column per image width. Each column shifts
	 * vertically by half the width, so the copies follow the same slope as drawStripes.
	 */
	private static void drawImageStripes(Graphics graphics, Image image, int span, int x, int y, int len, boolean across, boolean reverse) {
			int start = across ? x : x - len + 2; 
		   int end = across ? x + len : x + 2; 
		   int width = image.getWidth(); 
		   // Successive copies down a column overlap by half the width minus one pixel.
		   int rowStep = image.getHeight() - width / 2 + 1; 
		   int drift = (reverse ? -width : width) / 2; 
		   if (!across) {
		   y += (len >> 1) - (width >> 1); 
		   drift = -drift; 
		 } 
		   // The clip is narrowed to the run's columns, so any column overhanging start + len is
		   // cut off there.
		   pushClip(graphics); 
		   graphics.setClip(start, 0, len, 220); 
		   for (int cx = start; cx < end; cx += width) { 
		   for (int yEnd = y + span, cy = y; cy < yEnd; cy += rowStep)
		   graphics.drawImage(image, cx, cy, 0); 
		   y += drift; 
		  } 
		   popClip(graphics); 
		 } 
	/**
	 * Starts at the top-left and repeats whole images without clipping, so the last row and column
	 * can extend past x + w and y + h.
	 */
	public static final void tileImage(Graphics graphics, Image image, int x, int y, int w, int h) {
		int width = image.getWidth(); 
		 int height = image.getHeight(); 
		 for (int yy = y; yy < y + h; yy += height)
		 for (int xx = x; xx < x + w; xx += width)
		  graphics.drawImage(image, xx, yy, 0); 
		}
	/**
	 * Clears the 176 by 220 screen, then paints the base area, the dark edge runs, the two
	 * 64-pixel panels meeting at x, y, and the trim lines. Later strokes cover earlier ones, so
	 * the order of the calls must be kept.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
				// Each grid unit becomes 8 pixels; for example, w = 10 gives w8 = 80.
				int w8 = w * 16 / 2; 
				   int h8 = h * 16 / 2; 
				   graphics.setColor(0); 
				   graphics.fillRect(0, 0, 176, 220); 
				   if (images[0] != null) tileImage(graphics, images[0], x - w8, y 
								    + 6 + 64 + 2, w8 + h8, (w8 + h8) / 2); 
				   else
				    fillBlock(graphics, bgColors[0], x, y, w8, h8); 
				   drawStripes(graphics, 0, h8, x - w8 - 6, (y + 6 + 64) 
						   + (w8 / 2), 6 + h8, true, false); 
				   drawStripes(graphics, 0, w8, (x + h8 + 6) - 2, (y + 6 + 64 + (h8 / 2)), 
						    6 + w8, false, false); 
				   drawStripes(graphics, bgColors[4], 6, x, y, h8 + 6, true, false); 
				   drawStripes(graphics, bgColors[4], 6, x - 2, y, w8 + 6, false, 
						    false); 
				   if (images[2] != null) drawImageStripes(graphics, images[2], 64, x, y 
								    + 6, h8, true, false); 
				   else drawStripe(graphics, bgColors[2], x, y, h8, true); 
				   if (images[1] != null) drawImageStripes(graphics, images[1], 64, x 
								    - 2, y + 6, w8, false, false); 
				   else drawStripe(graphics, bgColors[1], x, y, w8, false); 
				   drawStripes(graphics, 8421504, 2, x, y + 6 + 64, h8, true, false); 
				   drawStripes(graphics, 4210752, 2, x - 2, y + 6 + 64, w8, false, 
						    false); 
				   drawStripes(graphics, 8421504, 6, x - w8 - 6, y + 6 + 64 + w8 / 2, 
						    6 + h8, true, false); 
				   drawStripes(graphics, 4210752, 6, (x + h8 + 6) - 2, y + 6 + 64 + (h8 / 2), 
								    6 + w8, false, false); 
				   drawStripes(graphics, bgColors[4], 66, x - w8 - 6, (y + 4) 
						    + (w8 / 2), 6, true, false); 
				   drawStripes(graphics, bgColors[4], 66, x + h8, y + 6 + (h8 / 2), 6, true, 
								    true); 
				}
	/**
	 * Fills the same rectangle that drawFrame tiles with images[0]: the area starts at y + 72, is
	 * w + h wide and half that tall.
	 */
	private static void fillBlock(Graphics graphics, int color, int x, int y, int w, int h) {
			graphics.setColor(color); 
			   graphics.fillRect(x - w, 72 + y, w + h, (w + h) / 2); 
			 }
	/**
	 * Fallback for a missing panel image: a 64-pixel-tall slope starting at x - 2, y + 6.
	 */
	private static void drawStripe(Graphics graphics, int color, int x, int y, int len, boolean across) {
						drawStripes(graphics, color, 64, x - 2, y + 6, len, across, false);
	} 
    /**
     * Uses the java.util.Calendar fields YEAR, MONTH (counted from zero) and DAY_OF_MONTH. The
     * setTimeOfDay call is what carries these fields into gameDate and clockMillis.
     */
    private static final void setDefaultDate()
    {
        calendar.set(1, 2004);
        calendar.set(2, 6);
        calendar.set(5, 1);
        setTimeOfDay((short)11, (short)59);
    }
    /**
     * Moves the clock to i days, j hours and k minutes past its current value.
     */
    private static final void setGameDate(int i, int j, int k)
    {
        gameDate.setTime(offsetMillis(i, j, k));
        calendar.setTime(gameDate);
        clockMillis = gameDate.getTime();
    }
    private static final void advanceClock(int i, int j, int k, int l)
    {
        // The offset is built in int arithmetic, so it must stay below 2^31 milliseconds, a little
        // under 25 days.
        gameDate.setTime(clockMillis + (((i * 24 + j) * 60 + k) * 60 + l) * 1000);
        calendar.setTime(gameDate);
        clockMillis = gameDate.getTime();
    }
    /**
     * Works in long; for example, toMillis(1, 2, 3) = 1563 minutes = 93,780,000 ms.
     */
    private static final long toMillis(int i, int j, int k)
    {
        return ((i * 24L + j) * 60L + k) * 60L * 1000L;
    }
    private static final long offsetMillis(int i, int j, int k)
    {
        return clockMillis + toMillis(i, j, k);
    }
    
    // a zero time reads the game clock, any other time is read on its own
    static final int getCalendarField(long l, int i)
    {
    	if(l != 0L)
        {
            tempDate.setTime(l);
            tempCalendar.setTime(tempDate);
            return tempCalendar.get(i);
        } else
        {
            int j = calendar.get(i);
            // Calendar.HOUR reads 0 at twelve o'clock, so the game clock reports 12 there. A
            // timestamp passed in is not adjusted this way.
            if(i == 10 && j == 0)
                j = 12;
            return j;
        }
       
    }
    
    private static final String formatDate(long l)
    {	
        // DAY_OF_WEEK starts at 1, hence the - 1 on nextNames below, while MONTH starts at 0 and
        // indexes minNames directly.
        int i = getCalendarField(l, 5);
        String line = minNames[getCalendarField(l, 2)];
      if(sizeMode == 0)
        return (new StringBuffer()).append(nextNames[
            getCalendarField(l, 7) - 1]).append(" ").append(line).append(" ").append(i).toString();
      if(sizeMode == 1)
        return (new StringBuffer()).append
            (nextNames[getCalendarField(l, 7) - 1
            ]).append(", ").append(i).append(". ").append(line).toString();
      if(sizeMode == 4)
        return (new StringBuffer()).append
            (nextNames[getCalendarField(l, 7) - 1
            ]).append(", ").append(i).append(" de ").append(line).toString();
      else
    	return (new StringBuffer()).append(nextNames[getCalendarField(l, 7) - 1]).append(" ").append(i).append(" ").append
          (line).toString();
    }
    /**
     * Modes 0 and 4 show the 12-hour HOUR field with no suffix, and other modes show HOUR_OF_DAY.
     * For example, 14:05 prints as 02:05 in modes 0 and 4, and as 14:05 otherwise.
     */
    private static final String formatTime(long l)
    {	
        if(sizeMode == 0)
            return (new StringBuffer()).append(padNumber(getCalendarField
            		(l, 10), 2)).append(":").append
       (padNumber(getCalendarField(l,
       12), 2)).toString();
        if(sizeMode == 4)
        	return (new StringBuffer()).append(padNumber
            (getCalendarField(l, 10), 2)).append(":").append
       (padNumber(getCalendarField(l,
       12), 2)).toString();
        else
        	return (new StringBuffer()).append(padNumber
              (getCalendarField(l, 11), 2)).append(":").append
         (padNumber(getCalendarField(l,
         12), 2)).toString();
    }
    /**
     * Uses the same hour field choice as formatTime.
     */
    private static final String formatHour(long l)
    {
      if(sizeMode == 0)
          return padNumber(getCalendarField(l, 10), 2);
      if(sizeMode == 4)
    	  return padNumber(getCalendarField(l, 10), 2);
      else
        return padNumber(getCalendarField(l, 11), 2);
    }
    /**
     * For MONTH 2 and DAY_OF_MONTH 9, this prints 03/09 in mode 0, 09.03. in mode 1 and 09/03
     * otherwise.
     */
    private static final String formatShortDate(long l)
    {
      if(sizeMode == 0)
          return (new StringBuffer()).append(padNumber
              (getCalendarField(l, 2) + 1, 2)).append("/")
              .append(padNumber(getCalendarField(l, 5), 2)).toString();
      if(sizeMode == 1)
          return (new StringBuffer()).append(padNumber(
              getCalendarField(l, 5), 2)).append(".").append(padNumber(
                  getCalendarField(l, 2) + 1, 2)).append(".").toString();
      else
    	return (new StringBuffer()).append(padNumber(
            getCalendarField(l, 5), 2)).append("/").append(padNumber(
                getCalendarField(l, 2) + 1, 2)).toString();
    }
    /**
     * Returns the instant i days ahead at hour j, minute k. For example, from 10:30, timeAt(1, 8,
     * 0) adds one day, -2 hours and -30 minutes.
     */
    private static final long timeAt(int i, int j, int k)
    {
        return offsetMillis(i, 0, 0) + toMillis(0, j - getCalendarField(0L, 11), k - getCalendarField
            (0L, 12));
    }
    /**
     * Minutes since midnight on the game clock; 14:05 gives 845.
     */
    static final int currentMinutes()
    {
        return getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
    }
    // left-pads the number with zeros to the given width
    private static String padNumber(int i, int width)
    {
        textBuffer.setLength(0);
        textBuffer.append("000000000000");
        textBuffer.append(i);
        // Keeps only the last width characters, so padNumber(7, 2) gives "07" and padNumber(123,
        // 2) gives "23".
        textBuffer.delete(0, textBuffer.length() - width);
        return textBuffer.toString();
    }
    /**
     * The result runs from 1 to i inclusive, and i must not be zero.
     */
    private static final int randomBelow(int i)
    {
        return Math.abs(random.nextInt() % i) + 1;
    }
    /**
     * Also zeroes seconds and milliseconds, then refreshes gameDate and clockMillis.
     */
    private static final void setTimeOfDay(short word0, short word1)
    {
        calendar.set(11, word0);
        calendar.set(12, word1);
        calendar.set(13, 0);
        calendar.set(14, 0);
        gameDate = calendar.getTime();
        clockMillis = gameDate.getTime();
    }
    private final int sinOf(int i)
    {
        return lookupSin(i);
    }
    /**
     * Cosine is read as the sine shifted by 90 degrees.
     */
    private final int cosOf(int i)
    {
        return lookupSin(i + 90);
    }
    // folds the angle into 0..90 degrees and reads the quarter-wave table
    private int lookupSin(int i)
    {
        // Each call removes one full turn, so far-out angles recurse once per 360 degrees. For
        // example, 210 becomes -sin 30 and -30 becomes -sin 30.
        if(i >= 360)
            return lookupSin(i - 360);
        if(i < 0)
            return lookupSin(i + 360);
        if(i > 180)
            return -lookupSin(i - 180);
        if(i > 90)
            return lookupSin(180 - i);
        else
            return shortTable[i];
    }
    
    /**
     * Draws a filled rounded box with an outline inset by one pixel, icon frame 16 at the left,
     * and the title 30 pixels in.
     */
    private void drawHeaderBox(String s, int i, int j, int k, int l) {
        graphics.setColor(18568);
        graphics.fillRoundRect(i, j, k, l, 19, 19);
        graphics.setColor(4812199);
        graphics.drawRoundRect(i + 1, j + 1, (k - 3) - 1, (l - 3) - 1, 17, 17);
        iconFont.paintFrame(graphics, 16, i + 8, j + 15, 0);
        if(s != null)
            textPanel.drawString(graphics, s, i + 30, j + 15, 0, 0);
    }
    
    /**
     * The inner area starts 7 pixels in and 20 pixels down and leaves 13 pixels below it.
     */
    private void drawButton(String s, int i, int j, int k, int l) {
        drawHeaderBox(s, i, j, k, l);
        drawInnerArea(i + 7, j + 20, k - 14, l - 33, false);
    }
    
    /**
     * A width of 0 means the text width plus 9, and an x of -1 centres the label on the 176-pixel
     * screen.
     */
    private void drawLabel(String s, boolean flag, int i, int j, int k)
    {
        if(k == 0)
            k = labelFont.textWidth(s) + 9;
        if(i == -1)
            i = (176 - k) / 2;
        if(flag)
            graphics.setColor(16359170);
        else
            graphics.setColor(10074060);
        graphics.fillRect(i, j, k, 11);
        textPanel.drawString(graphics, s, i + (k >> 1), j + 9, 0, 1);
    }
    
    /**
     * A set box shows a filled dot inside a square, and flag1 changes only the square's colour. An
     * unset box shows just a small ring.
     */
    private void drawCheckbox(String s, int i, int j, boolean flag, boolean flag1) {
        graphics.setColor(18568);
        if(flag) {
            graphics.fillArc(i + 2, j + 2, 5, 5, 0, 360);
            if(flag1)
                graphics.setColor(16359170);
            graphics.drawRect(i, j, 8, 8);
        } else {
            graphics.drawArc(i + 2, j + 2, 3, 3, 0, 360);
        }
        labelFont.drawString(graphics, s, i + 13, j + 8, 0, 0);
    }
    
    private void drawField(String s, int i, int j, int k, int l) {
        graphics.setColor(10074060);
        graphics.fillRect(j, k, l, 11);
        labelFont.drawString(graphics, s, j + 5, k + 9, 0, 0);
        if(i >= 0) {
            i = j + (labelFont.measureText(s, 0, i) + 4);
            graphics.setColor(16359170);
            graphics.drawLine(i, k + 11 - 2, i, k + 1);
        }
    }
    
    /**
     * Draws two solid triangles, each made of seven vertical lines around y j + 6. The first
     * points left, and the second points right starting at x + k; with x 10 and k 50 they cover x
     * 10 to 16 and 60 to 66.
     */
    private void drawArrows(boolean flag, int i, int j, int k){
        j += 6;
        if(flag)
            graphics.setColor(16359170);
        else
            graphics.setColor(10074060);
        int j1 = i;
        for(i = 0; i < 7; i++) {
            graphics.drawLine(j1, j - i, j1, j + i);
            j1++;
        }
        j1 = j1 + (k - 7);
        for(i = 7; --i >= 0;) {
            graphics.drawLine(j1, j - i, j1, j + i);
            j1++;
        }
    }
    
    /**
     * A width of -1 means the text width plus 30, and the bar is centred on x 88, half the screen
     * width.
     */
    private void drawTitledBar(String s, int i, int j ,int k) {
        if(j == -1)
            j = labelFont.textWidth(s) + 30;
        drawFramedBox(88 - (j >> 1), i, j, k, 18568, 6724044);
        textPanel.drawString(graphics, s, 88, 13 + i, 12, 1);
    }
    
}
