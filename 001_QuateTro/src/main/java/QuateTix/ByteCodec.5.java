/*
 * Runs several stacked screens on one canvas: an eight-slot options grid with scrollable text, a
 * paged record list of seven rows, a filtered list of three entries per page, a record detail view
 * with an optional letter choice, and a settings menu. Each handler is driven with a state code
 * and its 1-based position in stateStack, and reacts to keys only when that position equals
 * stateDepth, the top screen. Keys count only as fresh presses, the bits set in keyState but clear
 * in prevKeys. Painting is lazy: a set dirty flag forces a full redraw, otherwise only the moved
 * cursor rectangle is redrawn. Records live in parallel arrays indexed below recordCount.
 */
package QuateTix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so every handler reads and writes the same cursors, flags and record
 * arrays; graphics, infoLines, footerText and backgroundImage are per instance.
 */
public final class ByteCodec extends Canvas implements Runnable {
    /**
     * Read only when painting the settings menu, where it picks the compact layout together with
     * the screen below not having id 1.
     */
    static boolean          pause;
    private static boolean  optionOne;
    private static boolean  optionTwo;
    byte[][]                tileRows;
    private Player          player       = null;
    /**
     * Key bits from the previous tick; keyState & ~prevKeys gives the keys pressed since then.
     */
    static int              prevKeys;
    static int              keyState;
    static int              tickCount;
    static int[]            valueTable   = new int[16];
    private static int      drawCount;
    private static String[] drawLabels;
    private static long     timestamp;
    private volatile boolean running;
    private Graphics        graphics;
    static Random           random       = new Random();
    private static int      interval     = 2000;
    private static long     lastTick     = 0L;
    /**
     * Ids of the open screens, at most eight; handlers use stateStack[phase - 1] to reach the
     * screen one level below their own.
     */
    private static int[]    stateStack   = new int[8];
    private static int      stateDepth   = 0;
    static short[]          frameIds     = new short[]{ 60, 61, 62};
    static String[]         labelText    = new String[9];
    static byte[]           recordBytes;
    static int[][][]        layers;
    static byte[][]         tileData;
    static String[]         texts;
    private static byte[]   longData;
    private static String[] recordNames;
    private static byte[]   utfData;
    private static String[] stringList;
    static byte[]           statBytes;
    private static byte[]   removedBytes;
    private static int      setMode;
    static boolean          charFlag;
    private static int      clipMode;
    private static Sprite   colorPanel;
    private static String   fontName;
    private static int      sizeClass;
    private static Image    sleepImage;
    private boolean         startFlag;
    static String[]         uiTexts;
    private static byte[]   strBytes;
    private static byte[]   upperBytes;
    private static String   valueText;
    private static byte[]   writeBuf;
    private static boolean  dirty;
    private static int      activeCount;
    private static Sprite   iconFont;
    private static int      cursorColumn;
    /**
     * Earlier text offsets for the options screen, used to step back a page; allocated on entering
     * that screen and dropped on leaving it.
     */
    private static short[]  historyBuf;
    private static short    historyCount;
    /**
     * Character offset where the options text layout starts; 0 is the top of the text.
     */
    private static int      currentValue;
    /**
     * Offset layoutText returned on the last paint, or -1 when there is no further page to scroll
     * to.
     */
    private static int      lastPick;
    /**
     * One entry per options column; a nonzero entry shows the slot frame and unlocks its details
     * and the confirm key.
     */
    private static byte[]   flagged = new byte[8];
    private static int      cursorRow;
    private static Sprite   listPainter;
    private static boolean  pendingRefresh;
    private static int      lastPageIndex;
    private static int      itemCount;
    /**
     * When true the record list shows only entries from filteredIndex and filteredCount; when
     * false it shows every record with the highest index first.
     */
    private static boolean  reversedOrder;
    private static int      gridCursor;
    private static int      lastGridPage;
    private static int      gridItemCount;
    /**
     * Index into the record arrays for the detail screen; the list screens only seed it with a row
     * number.
     */
    private static int      selectedItem;
    private static String   detailText;
    private static String   detailTitle;
    private static String   detailSubtitle;
    private static boolean  letterMode;
    private static int      letterCursor;
    private static int      letterCount;
    /**
     * Offset history for the detail text, handled the same way as historyBuf.
     */
    private static short[]  letterStack;
    private static short    letterTop;
    private static int      letterValue;
    /**
     * Offset returned by the last detail text layout, or -1 when the text is fully shown; the
     * letter choice answers keys only at -1.
     */
    private static int      letterPick;
    String                  footerText;
    String[]                infoLines;
    private static int      savedOption = 0;
    /**
     * Requests a partial repaint of the settings rows after a toggle.
     */
    private static boolean  optionsChanged;
    /**
     * Set by any settings change and checked on leaving the settings screen, which then calls
     * saveOptions once.
     */
    private static boolean  labelsChanged = false;
    Image                   backgroundImage;
    private static Sprite   buttonFont;
    private static int      choiceIndex;
    private static int      defaultOption = 0;
    private static int      lastSelected;
    static Sprite           footerGlyphs;
    private static Sprite   labelFont;
    private static Sprite   textPanel;
    /**
     * Grid size setting, kept in the range 1 to 6 with wraparound.
     */
    private static byte     gridSize = 2;
    /**
     * Values drawn against a maximum of 125; indexed by column plus one and by recordData[i][1].
     */
    private static byte[]   healths  = new byte[9];
    /**
     * Thirty record slots: recordData[i][0] is passed to readString and [1] indexes labelText;
     * recordFlags[i][0] picks the list icon, with 0 changed to 1 once opened; [2] holds the stored
     * letter choice and -1 means none yet; [3] other than -1 makes list painting call
     * refreshRecord first.
     */
    static short[][]        recordData  = new short[30][];
    static short[][]        recordFlags = new short[30][4];
    static long[]           recordTimes = new long[30];
    static int              recordCount;
    
    // Screen handlers: state 0 handles keys, 1 paints, 2 enters the screen, 3 leaves it.
    private void runOptionsState(int state, int phase, int[] freeList) {
        // Options screen: eight columns of 20 px cells, a details panel for the cursor column, and
        // text that pages forward and back through historyBuf.
        if (state == 0) {
            // Passes the key tick to the screen one level below with that screen's own id, before
            // this screen checks whether it is on top.
            dispatchState(phase - 1, stateStack[phase - 1], 0, freeList);
            if (phase == stateDepth)
                if ((keyState & ~prevKeys) != 0) {
                    if ((keyState & ~prevKeys & (262144 | 16)) != 0) {
                        // Columns wrap over 0 to 7; moving the column clears the text history and
                        // restarts its text at offset 0.
                        if (--cursorColumn < 0)
                            cursorColumn = 7;
                        historyCount = 0;
                        currentValue = 0;
                    } else if ((keyState & ~prevKeys & (524288 | 64)) != 0) {
                        if (++cursorColumn >= 8)
                            cursorColumn = 0;
                        historyCount = 0;
                        currentValue = 0;
                    } else if ((keyState & ~prevKeys & (131072 | 4)) != 0) {
                        // Paging back pops the last saved offset and does nothing when the history
                        // is empty.
                        if (historyCount - 1 >= 0)
                            currentValue = historyBuf[--historyCount];
                    } else if ((keyState & ~prevKeys & (1048576 | 256)) != 0) {
                        // Paging forward saves the current offset and jumps to lastPick from the
                        // last paint. With ten slots, the count is pulled back from 10 to 9, so
                        // after nine entries each new push overwrites slot 9 and the first nine
                        // stay.
                        if (lastPick != -1) {
                            historyBuf[historyCount++] = (short) currentValue;
                            if (historyCount == 10)
                                historyCount--;
                            currentValue = lastPick;
                        }
                    } else if (((keyState & ~prevKeys & (2097152 | 32768)) != 0)
                            && flagged[cursorColumn] != 0) {
                        pushState(37, new int[]{cursorColumn + 1});
                        playSound(26, true);
                    } else if ((keyState & ~prevKeys & 16384) != 0)
                        if (choiceIndex != 0)
                            deleteRecordStore(true);
                        else
                            deleteRecordStore(true);
                    dirty = true;
                }
        } else if (state == 1) {
            // Paints only when dirty, redrawing the title, all cells and the panel in one pass.
            if (dirty) {
                graphics.setClip(0, 0, 176, 220);
                drawTitle(-1, getText(3276972));
                // i is the column and j its left edge, 8 + 20 * i: column 3 starts at x 68 and its
                // frame or "?" is centred at 78.
                for (int i = 0, j = 8; i < 8; i++, j += 20) {
                    if (flagged[i] != 0)
                        buttonFont.paintFrame(graphics, 45 + i, j + 10, 66, 0);
                    else {
                        graphics.setColor(3381708);
                        graphics.fillRect(j, 56, 20, 20);
                        labelFont.drawString(graphics, "?", j + 10, 69, 0,
                                1);
                    }
                    graphics.setColor(18568);
                    graphics.drawRect(j, 56, 19, 19);
                }
                graphics.setColor(16359170);
                // The cursor is two nested outlines, the second one pixel larger on each side: for
                // column 0, 19 by 19 at (8, 56) and 21 by 21 at (7, 55).
                graphics.drawRect(cursorColumn * 20 + 8, 56, 19, 19);
                graphics.drawRect(cursorColumn * 20 + 8 - 1, 55, (20+2)-1, (20+2)-1);
                if (flagged[cursorColumn] != 0) {
                    graphics.setColor(4877733);
                    graphics.fillRect(12, 79, 150, 25);
                    textPanel.drawString(graphics, labelText[cursorColumn + 1], 14, 87, 0, 0);
                    drawRecord(13, 90, cursorColumn + 1);
                    // Each column has its own text id, 2686976 plus the column index.
                    String s = formatMessage(
                            getText(2686976 + cursorColumn), 0, null, 0);
                    // lastPick feeds the next forward page key; the arrow frames mark more text
                    // below (lastPick not -1) and text above (currentValue not 0).
                    lastPick = labelFont.layoutText(graphics, s,
                            currentValue, s.length(), 14, 116, 148, 60, 10, 0);
                    if (lastPick != -1)
                        buttonFont.paintFrame(graphics, 58, 88,
                                180, 0);
                    if (currentValue != 0)
                        buttonFont.paintFrame(graphics, 59, 88, 110, 0);
                }
                // The right soft key label 5 appears only for a flagged column.
                drawSoftKeys(labelFont, 1,
                        flagged[cursorColumn] != 0 ? 5 : -1);
                if (footerGlyphs != null)
                    footerGlyphs.paintFrame(graphics, 2, 23, 44, 0);
                dirty = false;
            }
        } else if (state == 2) {
            // Entering resets the text scroll and sets setMode to 1, then calls acquire(41) before
            // loadResources; leaving calls release(41) so the two stay paired.
            dirty = true;
            currentValue = 0;
            historyBuf = new short[10];
            historyCount = 0;
            setMode = 1;
            acquire(41);
            loadResources();
        } else if (state == 3) {
            historyBuf = null;
            release(41);
            loadResources();
        }
    }
    
    /**
     * Draws a gauge of healths[id] out of 125 with a "value/125" caption, followed by a name
     * chosen with nameIndex(id) and formatted by formatMessage.
     */
    private final void drawRecord(int x, int y, int id) {
        graphics.setColor(16777215);
        drawGauge(healths[id], 125, null, x, y);
        textPanel.drawString(graphics, new StringBuffer().append(String.valueOf(healths[id])).append("/").append(125).toString(), x, y + 12, 0, 4);
        String s = formatMessage(recordNames[nameIndex(id)], id, null, 0);
        // A three-digit value makes the caption one character longer, so the name moves from x +
        // 38 to x + 41; 100 gives "100/125".
        textPanel.drawString(graphics, s, healths[id] > 99 ? x + 41 : x + 38, y + 12, 0, 4);
    }
    
    /**
     * Paged record list, seven rows per page with 17 px spacing, opened with freeList[0] choosing
     * filtered or full order.
     */
    private void runInfoState(int state, int phase, int[] freeList) {
        if (state == 0) {
            if (phase == stateDepth) {
                // Down and up wrap over itemCount rows; confirm opens screen 17 only when there is
                // at least one row, passing freeList on unchanged.
                if ((keyState & ~prevKeys & (1048576 | 524288 | 256 | 64)) != 0)
                    cursorRow = cursorRow + 1 < itemCount ? cursorRow + 1 : 0;
                else if ((keyState & ~prevKeys & (262144 | 131072 | 16 | 4)) != 0)
                    cursorRow = cursorRow - 1 < 0 ? itemCount - 1 : cursorRow - 1;
                else if ((keyState & ~prevKeys & 16384) != 0)
                    deleteRecordStore(true);
                else if ((keyState & ~prevKeys & (2097152 | 32768 | 32)) != 0 && itemCount > 0) {
                    dirty = true;
                    playSound(26, true);
                    pushState(17, freeList);
                }
            }
        } else if (state == 4) {
            // Forces a header redraw and a full repaint on the next paint.
            pendingRefresh = true;
            dirty = true;
            lastSelected = cursorRow - 7 * (itemCount / 7);
        } else if (state == 1) {
            // The header is redrawn once after entering or state 4, even when this screen is not
            // on top.
            if (pendingRefresh) {
                resetHeader();
                pendingRefresh = false;
            }
            if (phase == stateDepth) {
                // The page comes from the cursor row: row 8 lies on page 1, so a page change
                // triggers a full redraw of the new seven rows.
                int page = cursorRow / 7;
                if (page != lastPageIndex || dirty) {
                    resetHeader();
                    lastPageIndex = page;
                    dirty = true;
                }
                // Cheap path: redraws the old row outline in the plain colour and the new one in
                // the cursor colour instead of repainting the list.
                if (!dirty && lastSelected >= 0 && lastSelected <= itemCount) {
                    if (cursorRow != lastSelected && recordCount > 0) {
                        graphics.setColor(16777215);
                        graphics.drawRect(33, 53 + lastSelected * 17, 130, 11);
                        graphics.setColor(16359170);
                        graphics.drawRect(33, 53 + cursorRow % 7 * 17, 130, 11);
                        lastSelected = cursorRow % 7;
                    }
                } else {
                    int x = 17, y = 52;
                    // Page count is itemCount divided by 7, rounded up: 15 rows give 2 plus 1, so
                    // 3 pages.
                    int pages = itemCount / 7 + (itemCount / 7 * 7 < itemCount ? 1 : 0);
                    int start = page * 7;
                    for (int k = start, me = Math.min(start + 7, itemCount), y2 = y; k < me; k++, y2 += 17) {
                        // In full order, row k shows record recordCount - 1 - k, so with ten
                        // records row 0 is record 9, the newest slot.
                        int i = reversedOrder ? filteredIndex(k) : recordCount - 1 - k;
                        if (recordFlags[i][3] != -1)
                            refreshRecord(i);
                        // The icon frame is the record's status in recordFlags[i][0].
                        listPainter.paintFrame(graphics, recordFlags[i][0], x - 4, y2 - 2, 0);
                        graphics.setColor(k == cursorRow ? 16359170 : 16777215);
                        graphics.drawRect(33, y2 + 1, 130, 11);
                        labelFont.drawString(graphics, new StringBuffer().append("\u00a4").append(labelText[recordData[i][1]]).append("\u00a4").toString(), x + 18, y2 + 10, 0, 0);
                        labelFont.drawString(graphics, formatDate(recordTimes[i]), 130, y2 + 10, 0, 0);
                        // The page arrows only appear when there is more than one page.
                        if (pages > 1) {
                            buttonFont.paintFrame(graphics, 58, 124, 190, 0);
                            buttonFont.paintFrame(graphics, 59, 142, 190, 0);
                        }
                    }
                    // pages is positive exactly when itemCount is, so the empty text only shows
                    // for an empty list.
                    if (pages > 0)
                        labelFont.drawString(graphics, new StringBuffer().append(getText(2621442)).append(" ").append(page + 1).append("/").append(pages).toString(), 88, 191, 0, 1);
                    else if (itemCount == 0)
                        labelFont.drawString(graphics, getText(2621446), 88, 110, 0, 1);
                    footerGlyphs.paintFrame(graphics, 0, 23, 44, 0);
                    drawSoftKeys(labelFont, 1, 0);
                    dirty = false;
                }
            }
        } else if (state == 2) {
            // freeList must hold at least one element; its first value picks filtered mode.
            reversedOrder = freeList[0] != 0;
            itemCount = reversedOrder ? filteredCount() : recordCount;
            cursorRow = 0;
            lastSelected = 0;
            pendingRefresh = true;
            // Starts the cursor on the lowest-indexed record with status 0, using the full-order
            // row mapping even in filtered mode: with ten records and record 6 first, the cursor
            // lands on row 3.
            for (int i = 0; i < recordCount; i++)
                if (recordFlags[i][0] == 0) {
                    cursorRow = recordCount - 1 - i;
                    break;
                }
            selectedItem = cursorRow;
            // The list sprite is built on entry and released on leaving, so each entry needs a
            // matching leave.
            listPainter = new Sprite(1052172);
            dirty = true;
        } else if (state == 3) {
            listPainter.release();
            listPainter = null;
        }
    }
    
    /**
     * Redraws the title for text 2621443 and then the status line shared with the three-entry
     * list.
     */
    private void resetHeader() {
        drawTitle(-1, getText(2621443));
        drawStats();
    }
    
    private void drawStats() {
        textPanel.drawString(graphics, formatDate(0L), 88, 16, 0, 1);
        textPanel.drawString(graphics, formatTime(0L), 167, 16, 0, 8);
        // The extra icon shows only for sizeClass 0 or 4, frame 17 when calendar field 9 of 0L is
        // zero and 18 otherwise.
        if (sizeClass == 0 || sizeClass == 4)
            iconFont.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 17 : 18, 168, 16, 0);
    }
    
    /**
     * Three-entry list of filtered records, 40 px per entry, showing each record's text from after
     * a marker string.
     */
    private void runListState(int state, int phase, int[] freeList) {
        if (state == 0) {
            if (phase == stateDepth) {
                // Only the up and down keys move this cursor, wrapping over gridItemCount entries.
                if ((keyState & ~prevKeys & (1048576 | 256)) != 0)
                    gridCursor = gridCursor + 1 < gridItemCount ? gridCursor + 1 : 0;
                else if ((keyState & ~prevKeys & (131072 | 4)) != 0)
                    gridCursor = gridCursor - 1 < 0 ? gridItemCount - 1 : gridCursor - 1;
                else if ((keyState & ~prevKeys & 16384) != 0)
                    deleteRecordStore(true);
            }
        } else if (state == 1) {
            if (phase == stateDepth) {
                int page = gridCursor / 3;
                if (page != lastGridPage) {
                    resetScreen();
                    lastGridPage = page;
                    dirty = true;
                }
                if (dirty) {
                    resetScreen();
                    int x = 17, y = 50;
                    // Page count rounds up: 7 entries give 2 plus 1, so 3 pages.
                    int pages = gridItemCount / 3 + (gridItemCount / 3 * 3 < gridItemCount ? 1 : 0);
                    int start = page * 3;
                    for (int k = start, me = Math.min(start + 3, gridItemCount), y2 = y; k < me; k++, y2 += 40) {
                        int i = filteredIndex(k);
                        if (recordFlags[i][3] != -1)
                            refreshRecord(i);
                        graphics.setColor(3368601);
                        graphics.drawRect(x - 1, y2 + 4, 15, 14);
                        // Records with status 2 get frame 3 drawn in the small box beside them.
                        if (recordFlags[i][0] == 2)
                            listPainter.paintFrame(graphics, 3, 12, y2 + 4 - 1, 0);
                        graphics.setColor(k == gridCursor ? 16359170 : 16777215);
                        graphics.drawRect(x + 16, y2, 130, 39);
                        String s = getText(2621451);
                        String s2 = formatMessage(readString(recordData[i][0]), recordData[i][1], recordData[i], 2);
                        // The body starts one character past the end of marker text 2621451: a
                        // four-character marker at index 10 starts the layout at 15, and without
                        // the marker nothing is drawn.
                        int idx = s2.indexOf(s);
                        if (idx != -1) {
                            int start2 = idx + (s.length() + 1);
                            labelFont.layoutText(graphics, s2, start2, s2.length(), x + 18, y2, 124, 40, 9, 0);
                        }
                        if (pages > 1) {
                            buttonFont.paintFrame(graphics, 58, 124, 195, 0);
                            buttonFont.paintFrame(graphics, 59, 142, 195, 0);
                        }
                    }
                    if (pages > 0)
                        labelFont.drawString(graphics, new StringBuffer().append(getText(2621442)).append(" ").append(page + 1).append("/").append(pages).toString(), 88, 193, 0, 1);
                    else if (gridItemCount == 0)
                        labelFont.drawString(graphics, getText(2621447), 88, 110, 0, 1);
                    footerGlyphs.paintFrame(graphics, 1, 23, 44, 0);
                    drawSoftKeys(labelFont, 1, -1);
                    dirty = false;
                } else if (gridCursor != lastSelected && gridItemCount > 0) {
                    graphics.setColor(16777215);
                    graphics.drawRect(33, 50 + lastSelected * 40, 130, 39);
                    graphics.setColor(16359170);
                    graphics.drawRect(33, 50 + gridCursor % 3 * 40, 130, 39);
                    lastSelected = gridCursor % 3;
                }
            }
        } else if (state == 2) {
            gridItemCount = filteredCount();
            gridCursor = 0;
            lastSelected = 0;
            for (int i = 0; i < recordCount; i++)
                if (recordFlags[i][0] == 0) {
                    gridCursor = recordCount - 1 - i;
                    break;
                }
            listPainter = new Sprite(1052172);
            dirty = true;
        } else if (state == 3) {
            listPainter.release();
            listPainter = null;
            // Leaving sets setMode back to defaultOption and marks the screen below for a full
            // repaint.
            setMode = defaultOption;
            dirty = true;
        }
    }
    
    private void resetScreen() {
        drawTitle(-1, getText(2621444));
        drawStats();
    }
    
    /**
     * Detail view of selectedItem: scrollable text, title and date, plus a row of letter choices
     * when the record still awaits one.
     */
    private void runLetterState(int state, int phase, int[] freeList) {
        if (state == 0) {
            dispatchState(phase - 1, stateStack[phase - 1], 0, freeList);
            if (phase == stateDepth)
                if ((keyState & ~prevKeys & (131072 | 4)) != 0) {
                    if (letterTop - 1 >= 0)
                        letterValue = letterStack[--letterTop];
                    dirty = true;
                } else if ((keyState & ~prevKeys & (1048576 | 256)) != 0) {
                    if (letterPick != -1) {
                        letterStack[letterTop++] = (short) letterValue;
                        if (letterTop == 10)
                            letterTop--;
                        letterValue = letterPick;
                    }
                    dirty = true;
                } else if (letterMode)
                    if (letterPick == -1) {
                        if ((keyState & ~prevKeys & (2097152 | 32768 | 32)) != 0) {
                            recordFlags[selectedItem][2] = (short) (letterCursor + 0);
                            letterMode = false;
                            deleteRecordStore(true);
                            deleteRecordStore(true);
                            deleteRecordStore(true);
                        } else if ((keyState & ~prevKeys & (262144 | 16)) != 0) {
                            // The letter cursor wraps over letterCount choices.
                            if (--letterCursor < 0)
                                letterCursor = letterCount - 1;
                            dirty = true;
                        } else if ((keyState & ~prevKeys & (524288 | 64)) != 0) {
                            if (++letterCursor >= letterCount)
                                letterCursor = 0;
                            dirty = true;
                        }
                    } else
                        ;
                else if ((keyState & ~prevKeys & (2097152 | 32768 | 32)) != 0) {
                    deleteRecordStore(true);
                    deleteRecordStore(true);
                    deleteRecordStore(true);
                } else if ((keyState & ~prevKeys & 16384) != 0)
                    deleteRecordStore(true);
        } else if (state == 1) {
            if (dirty) {
                resetHeader();
                graphics.setClip(0, 0, 176, 220);
                // The icon frame is 45 plus the record's label index minus one.
                buttonFont.paintFrame(graphics, 45 + recordData[selectedItem][1] - 1, 20, 36, 0);
                labelFont.drawString(graphics, detailTitle, 14, 59, 12, 0);
                labelFont.drawString(graphics, detailSubtitle, 163, 59, 0, 8);
                graphics.setColor(16777215);
                graphics.drawLine(14, 63, 162, 63);
                letterPick = labelFont.layoutText(graphics, detailText, letterValue, detailText.length(), 14, 65, 148, 80, 10, 0);
                if (letterPick != -1)
                    buttonFont.paintFrame(graphics, 58, 88, 188, 0);
                if (letterValue != 0)
                    buttonFont.paintFrame(graphics, 59, 88, 63, 0);
                // The choice row is letterCount * 16 px wide and centred on x 88; with three
                // letters it spans 64 to 112 and draws A, B, C at 73, 89 and 105.
                if (letterMode && letterPick == -1) {
                    int w = letterCount * 16;
                    graphics.setColor(3368601);
                    graphics.drawRect(88 - w / 2, 170, w, 16);
                    graphics.setColor(16359170);
                    int cx = 88 - w / 2 + 9;
                    for (int k = 0; k < letterCount; cx += 16) {
                        labelFont.drawString(graphics, new StringBuffer().append("").append((char) (65 + k)).toString(), cx, 182, 0, 1);
                        if (k == letterCursor)
                            graphics.drawRect(cx - 6, 172, 10, 12);
                        k++;
                    }
                    buttonFont.paintFrame(graphics, 60, 88 - w / 2 - 11, 185, 0);
                    buttonFont.paintFrame(graphics, 61, 88 + w / 2 + 2, 185, 0);
                }
                if (letterMode)
                    drawSoftKeys(labelFont, -1, 3);
                else
                    drawSoftKeys(labelFont, 1, 2);
                dirty = false;
            }
        } else if (state == 2) {
            // Maps the list row back to a record index with the same rule the list used for the
            // current order.
            if (reversedOrder)
                selectedItem = filteredIndex(cursorRow);
            else
                selectedItem = recordCount - 1 - cursorRow;
            detailText = formatMessage(readString(recordData[selectedItem][0]), recordData[selectedItem][1], recordData[selectedItem], 2);
            detailTitle = new StringBuffer().append("\u00a4").append(labelText[recordData[selectedItem][1]]).append("\u00a4").toString();
            detailSubtitle = formatDate(recordTimes[selectedItem]);
            // Opening an unread record (status 0) marks it 1, which changes its list icon.
            if (recordFlags[selectedItem][0] == 0)
                recordFlags[selectedItem][0] = 1;
            dirty = true;
            letterValue = 0;
            letterStack = new short[10];
            letterTop = 0;
            // Letter mode starts only when recordFlags[1] is set and no choice is stored; the
            // number of choices is how often character code 92 appears in the text.
            if (recordFlags[selectedItem][1] != -1 && recordFlags[selectedItem][2] == -1) {
                letterMode = true;
                letterCursor = 0;
                letterCount = countChar(detailText, 92);
            }
        } else if (state == 3) {
            // Drops the per-record strings and the history so nothing outlives the screen.
            detailSubtitle = null;
            detailTitle = null;
            detailText = null;
            letterStack = null;
        }
    }
    
    /**
     * Settings menu with two on/off rows and a grid size row, keeping the last row across visits
     * in savedOption.
     */
    private void runSelectState(int state, int phase, int[] freeList) {
        if (state == 0) {
            if (phase == stateDepth) {
                boolean changed = false;
                // A -1 from navigateMenu calls deleteRecordStore(true); the switch then acts on
                // the row in setMode.
                if (navigateMenu(infoLines.length) == -1)
                    deleteRecordStore(true);
                switch (setMode) {
                    case 0:
                        // Several keys toggle the same option; each change relabels its row,
                        // requests a partial repaint and marks the settings for saving.
                        if ((keyState & ~prevKeys & (2097152 | 524288 | 262144 | 32768 | 64 | 32 | 16)) != 0) {
                            optionOne = !optionOne;
                            infoLines[0] = optionOneLabel();
                            optionsChanged = true;
                            labelsChanged = true;
                        }
                        break;
                    case 1:
                        if ((keyState & ~prevKeys & (2097152 | 524288 | 262144 | 32768 | 64 | 32 | 16)) != 0) {
                            optionTwo = !optionTwo;
                            infoLines[1] = optionTwoLabel();
                            optionsChanged = true;
                            labelsChanged = true;
                        }
                        break;
                    case 2:
                        // One key raises and the others lower the grid size with wraparound: 6
                        // goes to 1 and 1 goes to 6.
                        if ((keyState & ~prevKeys & (524288 | 64)) != 0) {
                            if (++gridSize >= 7)
                                gridSize = 1;
                            changed = true;
                        } else if ((keyState & ~prevKeys & (2097152 | 262144 | 32768 | 32 | 16)) != 0) {
                            if (--gridSize < 1)
                                gridSize = 6;
                            changed = true;
                        }
                        if (changed) {
                            infoLines[2] = new StringBuffer().append(uiTexts[14]).append(" X ").append(gridSize).toString();
                            optionsChanged = true;
                            labelsChanged = true;
                        }
                        break;
                    // Row 4 opens screen 37 with argument 0.
                    case 4:
                        if ((keyState & ~prevKeys & (2097152 | 32768 | 32)) != 0)
                            pushState(37, new int[]{0});
                        break;
                    default:
                        break;
                }
            }
        } else if (state == 4) {
            // Forces a full repaint and invalidates lastSelected so the rows redraw too.
            dirty = true;
            lastSelected = -1;
        } else if (state == 1) {
            // Two layouts: a full-screen menu when pause is set and the screen below is not id 1,
            // else the menu over backgroundImage.
            if (stateStack[stateDepth - 1] != 1 && pause) {
                if (dirty) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 220);
                    drawMenu("", infoLines, setMode, 0, 0, 200, 28, true);
                    drawSoftKeys(labelFont, 1, 0);
                    labelFont.drawString(graphics, footerText, 88, 40, 0, 1);
                    graphics.setColor(3368601);
                    graphics.drawLine(10, 40 + 8, 166, 40 + 8);
                    footerGlyphs.paintFrame(graphics, 3, 23, 44, 0);
                    dirty = false;
                    // Leaves the clip on the row area so partial repaints stay inside it.
                    graphics.setClip(10, 50, 158, 91);
                } else if (infoLines != null && (setMode != lastSelected || optionsChanged)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(10, 49, 158, 91);
                    drawMenuItems(infoLines, setMode, true, true);
                    labelFont.drawString(graphics, footerText, 88, 40, 0, 1);
                    lastSelected = setMode;
                    optionsChanged = false;
                }
            } else if (dirty) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawMenu(footerText, infoLines, setMode, -1, 80, -1, 0, true);
                drawSoftKeys(textPanel, 1, 0);
                dirty = false;
            } else if (infoLines != null && (setMode != lastSelected || optionsChanged)) {
                graphics.setColor(16777215);
                graphics.fillRect(15, 105, 144, 58);
                drawMenuItems(infoLines, setMode, true, true);
                lastSelected = setMode;
                optionsChanged = false;
            }
        } else if (state == 2) {
            // Builds the row labels from the current settings and restores the row last used.
            infoLines = new String[]{optionOneLabel(), optionTwoLabel(),
                    new StringBuffer().append(uiTexts[14]).append(" X ").append(gridSize).toString()};
            setMode = savedOption;
            lastSelected = -1;
            optionsChanged = false;
            dirty = true;
        } else if (state == 3) {
            // Saves only when something changed during this visit, then remembers the row for next
            // time.
            if (labelsChanged) {
                saveOptions();
                labelsChanged = false;
            }
            savedOption = setMode;
        }
    }
    
}
