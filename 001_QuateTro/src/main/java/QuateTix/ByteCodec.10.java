/*
 * A game canvas that keeps nearly all of its state in static fields. It draws progress bars,
 * dialogs, menus, a cached top status strip, a bottom panel and a score column onto
 * screenGraphics. It reads edge-detected key state to move a wrapping menu cursor. It clamps and
 * tracks scores and healths, and seeds a new game by resetting that state and scheduling timed
 * events. The topmost entry of GameState, GameState[tos], gates much of the drawing and input.
 * drawDialog records the menu geometry that the shorter drawMenu overloads reuse. The slot indices
 * that initTables derives from Actor.skipValue are read by resetGame, so initTables has to run
 * first.
 */
package QuateTix;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas: menus, dialogs, panels, scoring and game state.
 */
public final class ByteCodec extends Canvas implements Runnable {
    static boolean globalFlag;
    byte[][] byteTables;
    private Player player = null;
    private boolean playerReady = false;
    private int playerTrack = -1;
    /**
     * handleSelection treats keyState & ~prevKeys as the keys newly pressed since the previous
     * frame, so both must be updated once per frame.
     */
    static int prevKeys;
    static int keyState;
    static int inputValue;
    /**
     * handleSelection tests this against its up and down masks, and it only moves the cursor while
     * fireHeld is also set.
     */
    static int frameTick;
    static boolean fireHeld;
    static int[] intBuffer = new int[16];
    private static StringBuffer textBuffer;
    private static boolean screenFlag;
    private static int[] counters = new int[5];
    static long lastTime = 0L;
    private Graphics screenGraphics;
    static Random random = new Random();
    /**
     * A stack of states; every check in this class reads only the entry at GameState[tos].
     */
    private static int[] GameState = new int[8];
    private static int tos = 0;
    static String[] strings;
    static int[][][] intTables;
    static byte[][] resources;
    static String[] choiceLabels;
    static byte[] platformData;
    private static byte[] stateCodes;
    static byte[] byteData;
    private static byte[] extraBytes;
    private static byte[] thresholds;
    private static byte[] textBytes;
    private static String[] textLabels;
    static byte[] levelData;
    private static byte[] mapData;
    static String message;
    /**
     * The menu index moved by handleSelection, which wraps it within 0..maxItems-1 and returns it
     * on confirm.
     */
    private static int cursor;
    private static Sprite titleFont;
    /**
     * drawProgress prints " : " instead of ": " when mode is 2, and drawPanel adds the clock icon
     * only in modes 0 and 4.
     */
    private static int mode;
    private static Image splashImage;
    private boolean running;
    private long startTime;
    private long stopTime;
    private long elapsedTime;
    static String[] menuItems;
    private static int itemCount;
    private static byte[] saveData;
    private static byte[] optionData;
    private static String title;
    private static byte[] writeBuffer;
    private static Image logoImage;
    private static int loadStep;
    private static boolean loaded;
    private static byte[] settings;
    private static int delay;
    private static int counter;
    private static Sprite iconFont;
    static byte gameCounter;
    static byte difficulty;
    private static byte[] flagged = new byte[8];
    Image backgroundImage;
    private static Sprite buttonFont;
    private static Sprite bottomPanel;
    private static boolean blinkOn2;
    static boolean freshGame;
    static boolean hintVisible;
    static boolean inGame;
    static boolean frameDirty;
    /**
     * The score-column row drawn with a different icon frame; -1 matches no row of 0..4.
     */
    private static int lastAction = -1;
    private static int choiceIndex;
    private static boolean busy = false;
    /**
     * The value of calendar field 12 at the last strip redraw; drawPanel rebuilds the strip only
     * when that value changes or the state isn't 9.
     */
    private static int last_draw_panel_frame;
    static long clockMillis;
    /**
     * The index highlighted by the last drawMenu call, which the partial redraw erases before it
     * highlights the new one.
     */
    private static int selection = 0;
    /**
     * selection_x through selection_hgap are set by drawDialog and reused by drawMenuPlain and the
     * four-argument drawMenu.
     */
    private static int selection_x;
    private static int selection_y;
    private static int selection_width;
    private static int selection_hgap;
    /**
     * An off-screen strip, 176 by 20, that drawPanel composes and then copies to the screen at y 5
     * on every call.
     */
    Image textImage = Image.createImage(176, 20);
    Graphics textGraphics = textImage.getGraphics();
    private static Sprite labelFont;
    private static Sprite confirmPanel;
    private static Sprite textPanel;
    /**
     * scores are clamped to 0..999; lastKeys holds the running maximum of each entry, and index 4
     * holds the average of healths 1..8.
     */
    private static short[] scores = new short[5];
    private static short[] lastKeys = new short[5];
    private static short energy;
    /**
     * While entry 2 is 0, setHealth caps a requested health above 94 down to 94.
     */
    private static byte[] bonusFlags = new byte[4];
    /**
     * Only indices 1..8 are used by the loops here; lookupB holds the high-water mark of each
     * health.
     */
    private static byte[] healths = new byte[9];
    private static byte[] lookupB = new byte[9];
    private static byte[] slotFlags = new byte[9];
    /**
     * Set by initTables as four pairs whose values swap when Actor.skipValue is nonzero.
     */
    private static byte currentSlot2;
    private static byte skillIndexB;
    private static byte skillIndexC;
    private static byte skillIndexD;
    private static byte skillIndexE;
    private static byte skillIndexF;
    private static byte skillIndexG;
    private static byte skillIndexH;
    private static byte[] costTable;
    static byte activeIndex;
    static byte currentSide;
    private static boolean endFlag;
    /**
     * Indexed [difficulty-1][stateCode][currentSide], so difficulty runs 1..3, code 0..3 and side
     * 0..2; the value is a row index into slotData.
     */
    static short[][][] slotTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};

    private final void drawProgress(int done, int total, String label, int x, int y) {
        // If total is 0 this integer division throws ArithmeticException, so callers pass a
        // positive total.
        int percent = done * 100 / total;
        // One filled cell per 5 percent plus one; for example done 7 of 20 gives 35 percent and 8
        // filled cells, then 12 outlined ones, and 100 percent gives 21, which fills all 20.
        int barWidth = 1 + percent / 5;
        // With nothing done the extra cell is dropped, so 0 percent shows no filled cells.
        if (barWidth == 1 && done == 0) barWidth = 0;

        // Twenty cells at a 5-pixel pitch: 4-pixel filled squares, or outlines covering the same 4
        // pixels, since drawRect adds one pixel.
        for (int i = 0; i < 20; i++) {
            if (barWidth != 0) {
                screenGraphics.fillRect(x + 5 * i, y, 4, 4);
                barWidth--;
            } else
                screenGraphics.drawRect(x + 5 * i, y, 3, 3);
        }

        // The caption goes 12 pixels below the bar.
        if (label != null)
            if (mode != 2)
                textPanel.drawString(screenGraphics,
                        label + ": " + percent + "%",
                        x, y + 12, 12, 4);
            else textPanel.drawString(screenGraphics,
                    label + " : " + percent + "%",
                    x, y + 12, 12, 4);
    }

    private final void drawIcons(Sprite icon, int left, int right) {
        if (left != -1) {
            // The left label index is drawn near the right edge at x 173 with anchor 8, and the
            // right index near x 3; -1 skips either one.
            icon.drawString(screenGraphics, textLabels[left], 173, 217, 0, 8);
        }
        if (right != -1) {
            icon.drawString(screenGraphics, textLabels[right], 3, 217, 0, 0);
        }
    }

    private final void fillPanel(int x, int y, int w, int h, int outer, int inner) {
        screenGraphics.setColor(outer);
        // The inner rounded rectangle is inset by 3 on every side, leaving a 3-pixel ring in the
        // outer colour.
        screenGraphics.fillRoundRect(x, y, w, h, 19, 19);
        screenGraphics.setColor(inner);
        screenGraphics.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 16, 16);
    }

    private final void drawBox(int x, int y, int w, int h, boolean selected) {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(selected ? 16359170 : 4812199);
        // The outline uses w-1 and h-1 because drawRect covers one extra pixel, so the border
        // stays inside the filled area.
        screenGraphics.drawRect(x, y, w - 1, h - 1);
    }

    private final void drawMenu(String[] items, int selected, int x, int y, int w, boolean showIndicator, boolean drawFullMenu) {
        // Uses the line gap stored by drawDialog and always enables the small arrow on
        // non-indicated rows.
        drawMenu(items, selected, x, y, w, selection_hgap, true, showIndicator, drawFullMenu);
    }

    private final void drawMenu(String[] items, int selected, int x, int y, int w, int lineHeight, boolean haveDrawn, boolean showIndicator, boolean drawFullMenu) {
        // The full path draws every row; the partial path only moves the highlight and assumes the
        // same items and geometry as the last full draw.
        if (drawFullMenu) {
            screenGraphics.setColor(16359170);

            for (int i = 0; i < items.length; ++i) {
                // The selected row gets the two button frames at both ends when showIndicator is
                // set; other rows get a two-line arrow when haveDrawn is set.
                if (showIndicator && i == selected) {
                    buttonFont.paintFrame(screenGraphics, 60, x - 1, y + 13, 0);
                    buttonFont.paintFrame(screenGraphics, 61, x + w - 11, y + 13, 0);
                } else if (haveDrawn) {
                    screenGraphics.drawLine(x + 3, y + 2, x + 6, y + 5);
                    screenGraphics.drawLine(x + 6, y + 5, x + 3, y + 8);
                }
                if (i == selected)
                    screenGraphics.drawRect(x + 9, y, w - 21, 10);
                labelFont.drawString(screenGraphics, items[i], x + 11, y + 9, 0, 0);
                y += lineHeight;
            }

            // Recorded so the next partial redraw knows which box to erase.
            selection = selected;
        } else {
            // Erases the old highlight by redrawing its box in the background colour, then redraws
            // its label in case the box overlapped it.
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(x + 9, y + (selection * lineHeight), w - 21, 10);
            labelFont.drawString(screenGraphics, items[selection], x + 11, y + 9 + (selection * lineHeight), 0, 0);
            screenGraphics.setColor(16359170);
            screenGraphics.drawRect(x + 9, y + (selected * lineHeight), w - 21, 10);
            selection = selected;
        }
    }

    private final void drawMenuPlain(String[] items, int selected) {
        drawMenu(items, selected, selection_x, selection_y, selection_width, false, false);
    }

    private final void drawMenu(String[] items, int selected, boolean showIndicator, boolean drawFullMenu) {
        drawMenu(items, selected, selection_x, selection_y, selection_width, showIndicator, drawFullMenu);
    }

    /**
     * Counts the number of occurrences of a given char in a String
     */
    private final int countChar(String str, int ch) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch)
                count++;
        }
        return count;
    }

    private final void drawDialog(String msg, String[] items, int selected, int x, int y, int h, int padding, boolean showIndicator) {
        int lines = 0, lineHeight = 12;
        int msgY;

        // Each '|' in msg starts a new line, so "A|B" counts 2 lines; a null msg counts none.
        if (msg != null) lines = countChar(msg, '|') + 1;
        else lines = 0;

        int boxPadding = 5;
        // The offset from the dialog top to the inner box, 12 pixels per message line plus 10.
        msgY = lines * lineHeight + 10;

        // When h is negative it is computed from the items, so items must then be non-null; for
        // example 2 message lines and 3 items give 34 + 36 + 25 = 95, centred at y (220-95)>>1 =
        // 62.
        if (h < 0) h = msgY + items.length * lineHeight + 25;
        if (x < 0) x = boxPadding;
        if (y < 0) y = (220 - h) >> 1;

        // The width 176-2x keeps the dialog centred horizontally.
        drawFrame(null, x, y, 176 - 2 * x, h);

        // Background
        byte padding2 = 7;
        // The inner box is inset 7 more pixels and ends 8 pixels above the frame bottom.
        drawBox(x + padding2, y + msgY, 176 - 2 * (x + padding2), h - msgY - 8, false);

        y += 17;

        if (msg != null) {
            // Message lines are centred on x 88 and stepped 13 pixels apart.
            textPanel.drawString(screenGraphics, msg, 88, y, 12, 1);
            y += 13 * lines;
        }

        y += padding;
        // The stored geometry lets later calls redraw this menu without passing positions again.
        selection_x = x + 10;
        selection_y = y;
        selection_width = 176 - 2 * (x + 10);
        selection_hgap = 13;

        // With null items only the frame and message are drawn.
        if (items != null)
            drawMenu(items, selected, selection_x, selection_y, selection_width, showIndicator, true);
    }

    private final int handleSelection(int maxItems) {
        // State 3 uses a different pair of direction masks from every other state.
        int upMask = GameState[tos] == 3 ? 131076 : 393236;
        int downMask = GameState[tos] == 3 ? 1048832 : 1573184;

        // Up and down move the cursor only while fireHeld is set and wrap around; for example with
        // 4 items, up from 0 gives 3.
        if ((frameTick & upMask) != 0 && fireHeld) {
            cursor--;
            if (cursor < 0) cursor = maxItems - 1;
        } else if ((frameTick & downMask) != 0 && fireHeld) {
            cursor++;
            if (cursor >= maxItems) {
                cursor = 0;
            }
        } else if (((keyState & ~prevKeys) & 0x208020) != 0) {
            return cursor;
        } else if (((keyState & ~prevKeys) & 16384) != 0) return -1;

        // -2 means no choice this frame and -1 means cancel; any other value is the confirmed
        // index.
        return -2;
    }

    private void drawPanelSet(Sprite btn) {
        drawPanel(btn, true, true, true, true);
    }

    private void drawPanel(Sprite btn, boolean time, boolean text, boolean icons, boolean fullPanel) {
        boolean frameChanged = false;

        Graphics tg = textGraphics;

        // Outside state 9 the strip is rebuilt on every call; in state 9 it is rebuilt only when
        // calendar field 12 changes, and all drawing below is skipped otherwise.
        if (last_draw_panel_frame != getCalendarField(0L, 12) ||
                GameState[tos] != 9) {
            last_draw_panel_frame = getCalendarField(0L, 12);

            // The background drawn at -5 into a strip that is copied to y 5 lands at the same
            // position as on the screen.
            tg.drawImage(backgroundImage, 0, -5, 0);
            frameChanged = true;
        }
        // Draw the clock
        if (time) {
            if (blinkOn2) {
                if (frameChanged) {
                    // The clock appears only while blinkOn2 is set, as two labels around ":" at x
                    // 154, 156 and 168.
                    btn.drawText(tg, getLabel(0L),
                            143 + 11, 2 + 5, 6, 24);
                    btn.drawString(tg, ":",
                            143 + 11 + 2, 2 + 5, 6, 24);
                    btn.drawText(tg,
                            formatValue(getCalendarField(0L, 12), 2),
                            143 + 11 + 14, 2 + 5, 6, 24);

                    if (mode == 0) {
                        int f = 0;

                        // The icon frame depends on the sprite passed and on whether field 9 is 0;
                        // any other sprite leaves frame 0.
                        if (btn == confirmPanel)
                            f = getCalendarField(0L, 9) == 0
                                    ? 19 : 20;
                        else if (btn == textPanel)
                            f = getCalendarField(0L, 9) == 0
                                    ? 17 : 18;
                        iconFont.paintFrame(tg, f, 168, 7, 0);
                    } else if (mode == 4) {
                        int f = 0;

                        if (btn == confirmPanel)
                            f = getCalendarField(0L, 9) == 0
                                    ? 19 : 20;
                        else if (btn == textPanel)
                            f = getCalendarField(0L, 9) == 0
                                    ? 17 : 18;

                        iconFont.paintFrame(tg, f, 168, 7, 0);
                    }
                }
            }
        }
        if (text) {
            if (frameChanged) {
                if (!hintVisible) {
                    // Field 7 minus 1 indexes choiceLabels, so it must be at least 1 and within
                    // the array.
                    btn.drawString(tg, choiceLabels[getCalendarField(0L, 7) - 1],
                            2, 7 + 0, 0, Graphics.TOP | Graphics.LEFT);
                    btn.drawString(tg, getTextLabel(0L),
                            2, 7 + 13, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (icons) {
            if (frameChanged) {
                if (blinkOn2) {
                    iconFont.paintFrame(tg, 13, 143, 20 - 0, 0);
                    btn.drawString(tg,
                            formatHealth(energy),
                            143 + 11 + 22, 20 - 1, 0, 24);
                }
            }
        }

        // Copied every call, so a frame without a rebuild still shows the cached strip.
        screenGraphics.drawImage(textImage, 0, 5, 0);

        // The bottom panel is shown only when fullPanel is set, the game is not in play and the
        // state isn't 3.
        if (fullPanel)
            if (!inGame &&
                    GameState[tos] != 3) {
                // Sequence 0 is forced in state 8, while the player's active view is its bonus
                // view, or while busy.
                if (GameState[tos] == 8 || Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].bonusView || busy) {
                    bottomPanel.setSequence(0);
                } else if (countFlagged() != 0 &&
                        bottomPanel.sequence == 0 && !frameDirty) {
                    bottomPanel.setSequence(1);
                    startSound(21, true);
                } else if (countFlagged() == 0 &&
                        bottomPanel.sequence == 1) {
                    bottomPanel.setSequence(0);
                }

                // Paint comes before update, so the frame just selected is shown before the sprite
                // advances.
                bottomPanel.paint(screenGraphics);
                bottomPanel.update();
            }
    }

    private void drawColumn(int x) {
        screenGraphics.setColor(18568);

        screenGraphics.fillArc(x, 26, 20, 20, 0, 360);
        screenGraphics.fillArc(x, 156, 20, 20, 0, 360);

        screenGraphics.drawRect(x, 36, 19, 130);

        screenGraphics.setColor(6724044);
        screenGraphics.fillRect(x + 1, 37, 19 - 1, 130 - 1);

        screenGraphics.setColor(4812199);
        screenGraphics.drawLine(x + 2, 33, x + 20 - 3, 33);
        screenGraphics.drawLine(x + 1, 35, x + 20 - 2, 35);

        screenGraphics.drawLine(x + 1, 167, x + 20 - 2, 167);
        screenGraphics.drawLine(x + 2, 169, x + 20 - 3, 169);

        // Five rows at y 54, 78, 102, 126 and 150.
        int y = 54;

        for (int i = 0; i < 5; i++, y += 24) {
            // This holds exactly when lastAction equals i; that row uses frame lastAction+2 at x+3
            // instead of frame i+8 at x+5.
            if (lastAction + 8 == i + 8)
                iconFont.paintFrame(screenGraphics, lastAction + 2, x + 3, y, 0);
            else
                iconFont.paintFrame(screenGraphics, i + 8, x + 5, y, 0);

            if (scores[i] == 999 && lastKeys[i] == 999)
                textPanel.drawString(screenGraphics,
                        "999", x + 10, y + 8, 0, 1);
            else
                textPanel.drawString(screenGraphics,
                        "" + scores[i], x + 10, y + 8, 0, 1);

        }
    }

    /**
     * Must run before any drawing that uses textPanel, labelFont or confirmPanel; the three
     * sprites differ only in the second setAttr argument and the value assigned to sequence.
     */
    private static void initPanels() {
        textPanel = new Sprite();
        textPanel.setAttr(19924952, 2);
        textPanel.sequence = 16777215;

        labelFont = new Sprite();
        labelFont.setAttr(19924952, 1);
        labelFont.sequence = 3229035;

        confirmPanel = new Sprite();
        confirmPanel.setAttr(19924952, 0);
        confirmPanel.sequence = 0;
    }

    private static final void initTables() {
        // Each pair swaps its two values when Actor.skipValue is nonzero; with 0, currentSlot2, F,
        // H and C are 1, 2, 3 and 4, and B, G, D and E are 6, 5, 7 and 8.
        currentSlot2 = (byte) (Actor.skipValue == 0 ? 1 : 6);
        skillIndexB = (byte) (Actor.skipValue == 0 ? 6 : 1);

        skillIndexC = (byte) (Actor.skipValue == 0 ? 4 : 8);
        skillIndexE = (byte) (Actor.skipValue == 0 ? 8 : 4);

        skillIndexD = (byte) (Actor.skipValue == 0 ? 7 : 3);
        skillIndexH = (byte) (Actor.skipValue == 0 ? 3 : 7);

        skillIndexF = (byte) (Actor.skipValue == 0 ? 2 : 5);
        skillIndexG = (byte) (Actor.skipValue == 0 ? 5 : 2);

        // costTable is read between acquire and release of resource 54, and each step is followed
        // by loadResources.
        acquire(54);
        loadResources();

        costTable = (byte[]) getBytes(54);

        release(54);
        loadResources();
    }

    /**
     * Applies the table entry of the active slot and schedules its events.
     */
    private static final void updateCombat() {

        byte code = stateCodes[activeIndex];
        // The active slot's code and the current side pick one slotData row through slotTable for
        // the current difficulty.
        short[] entry = slotData[slotTable[difficulty - 1][code][currentSide]];

        short effectType = entry[0];
        short scoreIndex = entry[1];
        // Each difficulty step adds 8; for example entry[2] = 3 at difficulty 2 gives 11.
        short effectOffset = (short) (entry[2] + (difficulty - 1) * 8);
        short paramA = entry[3];
        short paramB = entry[4];

        // scores itself is not changed here; the raised value only travels in the payloads below.
        short newScore = (short) (scores[scoreIndex] + 10);

        // The 64-bit stamp is split into four 16-bit shorts, high half first; for example
        // 0x0001000200030004 becomes 1, 2, 3, 4.
        applyEffect(entry[0], activeIndex, effectOffset, new short[]{(short) ((stampFor(1, 18, 0) >>> 48) & 0xFFFF),
                (short) ((stampFor(1, 18, 0) >>> 32) & 0xFFFF),
                (short) ((stampFor(1, 18, 0) >>> 16) & 0xFFFF),
                (short) ((stampFor(1, 18, 0) >>> 0) & 0xFFFF),
                newScore,
                computeSlot()});

        // Events 24 and 23 get the same payload after two -1 leading entries.
        scheduleEvent(24, stampFor(1, 18, 0),
                new short[]{-1, -1,
                        effectType, scoreIndex, effectOffset, paramA, paramB, newScore});
        scheduleEvent(23, stampFor(1, 14, 0),
                new short[]{-1, -1,
                        effectType, scoreIndex, effectOffset, paramA, paramB, newScore});

        setTimes();
    }

    private static final void setTimes() {
        // The window spans from stampFor(1, 18, 0) to that value plus readOffset(0, 5, 0).
        Actor.windowStart = stampFor(1, 18, 0);
        Actor.windowEnd = stampFor(1, 18, 0)
                + readOffset(0, 5, 0);
    }

    private static final short computeSlot() {
        return (short) (getCalendarField(
                stampFor(1,
                        18, 0), 7) - 1);
    }

    private static final long computeStamp(int hour, int day) {
        int hourOfDay = getCalendarField(0L, 11);
        long stamp = readOffset(0, hour, day);
        long stamp1;
        // For field-11 values 0..11 the base is stampFor(0, 12, 0), otherwise stampFor(1, 12, 0),
        // and the readOffset value is added to it.
        if (hourOfDay >= 0 && hourOfDay < 12) {
            stamp1 = stampFor(0, 12, 0)
                    + stamp;
        } else {
            stamp1 = stampFor(1, 12, 0)
                    + stamp;
        }
        return stamp1;
    }

    private static final void resetGame() {
        gameCounter = 40;
        freshGame = true;
        difficulty = 1;
        activeIndex = 0;
        endFlag = false;

        Actor.windowEnd = 0L;
        Actor.windowStart = 0L;

        // lookupB is zeroed before setHealth so the high-water mark restarts at 0; setHealth also
        // recomputes scores[4].
        for (byte i = 1; i < 9; i++) {
            lookupB[i] = 0;
            setHealth(i, 0);
        }

        for (byte i = 0; i < 8; i++)
            flagged[i] = 0;

        // Right after zeroing, this leaves that slot at 10 and scores[4] at 10/8 = 1.
        setHealth(currentSlot2, healths[currentSlot2] + 10);

        energy = 150;

        // lastKeys restarts from the current scores, so the maxima begin fresh.
        System.arraycopy(scores, 0, lastKeys, 0, scores.length);

        // Schedule events
        for (short i = 1; i < 9; i++) {
            scheduleEvent(0, clockMillis, new short[]{-2, i, 0});

        }
        scheduleEvent(8, clockMillis, new short[]{-2, -1, 12});
        scheduleEvent(7,
                stampFor(0, 12, 1),
                new short[]{12, 0});


        scheduleEvent(32, stampFor(0, 12, 1), new short[]{-1, -1});

        scheduleEvent(39, clockMillis, new short[]{-1, -1});
        scheduleEvent(40, clockMillis, new short[]{-1, -1});
        scheduleEvent(41, clockMillis, new short[]{-1, -1});
        scheduleEvent(42, clockMillis, new short[]{-1, -1});
        scheduleEvent(43, clockMillis, new short[]{-1, -1});

        // The first four bytes of platformData seed bonusFlags, with entry 0 then cleared.
        System.arraycopy(platformData, 0, bonusFlags, 0, bonusFlags.length);
        bonusFlags[0] = 0;
        // Because of the pairs set in initTables, currentSlot2, C, H and F get flag 1; with
        // skipValue 0 that is slots 1, 4, 3 and 2.
        slotFlags[skillIndexB] = 0;
        slotFlags[skillIndexE] = 0;
        slotFlags[skillIndexD] = 0;
        slotFlags[skillIndexG] = 0;
        slotFlags[currentSlot2] = 1;
        slotFlags[skillIndexC] = 1;
        slotFlags[skillIndexH] = 1;
        slotFlags[skillIndexF] = 1;

        if (Actor.skipValue == 0) {
            setStat(3211429, 4);
            setStat(3211428, 3);
            setStat(3211427, 2);
        } else {
            setStat(3211433, 8);
            setStat(3211432, 7);
            setStat(3211430, 5);
        }

        setStat(3211451, skillIndexC);
        setStat(3211451, skillIndexH);
        setStat(3211451, skillIndexF);

        short[] delays = new short[]{
                100, 50, 100, 100, 20,
                500, 200, 75, 50, 25, 15, 30
        };

        short[] usedPoints = new short[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0
        };

        // Twelve events go to distinct indices; usedPoints marks each index taken, and the loop
        // draws again on a repeat.
        for (int i = 0; i < 12; i++) {
            int index = randomBelow(39);

            while (usedPoints[index] != 0) {
                index = randomBelow(39);
            }
            usedPoints[index] = 1;

            // Operator precedence makes the first payload entry (3211460 + i) & 0xffff; delays[i]
            // gives event i its own value.
            scheduleEvent(44, readIndex(
                    index,
                    randomBelow(23),
                    randomBelow(59)), new short[]{(short) (3211460 + i & 0xffff), -1, delays[i]});

        }

        for (short i = 1; i < 9; i++) {
            scheduleEvent(45, clockMillis, new short[]{-1, i});
        }
    }

    private static final void setScore(int index, int value) {
        // Clamped to 0..999; for example 1200 stores 999 and -5 stores 0, and lastKeys keeps the
        // larger of old and new.
        scores[index] = (short) Math.min(Math.max(value, 0), 999);
        lastKeys[index] = (short) Math.max(scores[index], lastKeys[index]);
    }

    private static final void setHealth(int index, int valueK) {
        healths[index] = (byte) Math.min(Math.max(valueK, 0), 125);
        lookupB[index] = (byte) Math.max(healths[index], lookupB[index]);
        // This tests the requested value, not the clamped one, so a request of 200 first becomes
        // 125 and then 94; the high-water mark is forced down to 94 as well.
        if (valueK > 94 && bonusFlags[2] == 0) {
            lookupB[index] = healths[index] = 94;
        }

        int health = 0;

        // Update global health.
        for (int i = 1; i < 9; i++)
            health += healths[i];

        // Integer average over slots 1..8; for example seven at 50 and one at 10 give 360/8 = 45.
        health /= 8;

        scores[4] = (short) health;
        // Written directly rather than through setScore; the average can't exceed 125.
        lastKeys[4] = (short) Math.max(scores[4], lastKeys[4]);
    }

    /**
     * Finds the highest threshold index.
     */
    private static int findThreshold(int health) {
        // Counts the thresholds at or below healths[health], minus one, so it returns -1 when
        // below all of them; with ascending thresholds {0, 30, 60} and health 45 it returns 1.
        int index = -1;

        for (int i = 0; i < thresholds.length; i++) {
            if (healths[health] >= thresholds[i])
                index++;
        }

        return index;
    }

    private static short findSlot(int stampC) {
        short count = 0;
        // The scan covers indices 5..8 when the player has flag 0x10 and 1..4 otherwise, returning
        // the first stateCodes match or 0 if none matches.
        short index = (short) (Actor.actors[Actor.playerIndex].
                hasFlag(0x10) ? 5 : 1);
        while (count < 4) {
            if (stateCodes[index] == stampC)
                return index;
            count++;
            index++;
        }
        return 0;
    }

    static final boolean isSelected(int index) {
        // True only in state 12 with the given index chosen.
        return GameState[tos] == 12 && choiceIndex == index;
    }

    private static boolean isChoiceActive() {
        // True only in state 12 when the chosen index is the active slot.
        return GameState[tos] == 12 &&
                choiceIndex == activeIndex;
    }
}
