/*
 * Runs three screens of the game: character creation, where the player picks sex, name, body
 * parts, colors and stat points and reads a description; a scrolling credits list; and a paged
 * help text. Each screen handler takes a phase code and its depth on the screen stack. It reads
 * input and advances its state in the update phase, then draws in the paint phase, mostly only
 * when a dirty flag is set. Almost all state lives in static fields shared between the handlers
 * and their helpers. The creation screen copies its result into Actor statics before opening
 * screen 30. loadItemTable parses a packed binary table into parallel entry arrays.
 */
package QuateTix;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The screen handlers react to input only when their depth equals menuIndex. Their load and
 * release phases must come in pairs, because each loads a pack that its release phase unloads.
 */
public final class ByteCodec extends Canvas implements Runnable {
    byte[][] resourceBlocks;
    /**
     * The handlers test keyState & ~pressedKeys, which keeps only bits set in keyState and clear
     * in pressedKeys, so a held key acts once. The one exception is the repeat logic in
     * adjustStat, which tests keyState alone.
     */
    static int pressedKeys;
    static int keyState;
    static int gameState;
    static int timerTicks;
    static int[] keyBuffer = new int[16];
    private static StringBuffer nameBuffer;
    private static int editCursor;
    private static int editMaxLength;
    private static String[] keyLetters;
    private static boolean upperCase;
    private static long[] timeStamps;
    private volatile boolean running;
    /**
     * Time step subtracted each update from repaintBudget, repeatDelay and scrollTimePart.
     */
    static int frameDelta = 0;
    /**
     * Set elsewhere to ask for a full repaint; the creation screen clears it and turns it into
     * dirty.
     */
    static boolean forceRedraw = false;
    static boolean redrawPending = false;
    private Graphics gfx;
    static Random random = new Random();
    private static long totalElapsed = 0L;
    Thread thread = null;
    /**
     * Screen ids by depth; the credits screen calls dispatchScreen on the entry one level below,
     * so the screen under it keeps updating.
     */
    private static int[] screenStack = new int[8];
    private static int menuIndex = 0;
    static String[] labels = new String[9];
    static int[][][] partSprites;
    static int[][][] partIcons;
    static byte[][] palettes;
    static String[] menuTexts;
    static String[] hintTexts;
    static String[] recordNames;
    static byte[][] dataTables;
    static byte[] settings;
    static byte[][] levelData;
    static byte[] flags;
    static String[] titleTexts;
    private static byte[] tempBytes;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static String[] itemNames;
    private static String[] statNames;
    static byte[] saveData;
    private static byte[] loadBuffer;
    /**
     * Countdown for the creation preview animation; it is set to 500 on setup and to 100 after
     * each animate call.
     */
    static long repaintBudget;
    private static int clipIndex;
    private static Sprite headerSprite;
    private static String pendingText;
    private static String[] softkeyLabels;
    private static String[] menuLabels;
    private static String[] timeLabels;
    private static int itemCount;
    private boolean started;
    private long pauseStart;
    private long pauseTime;
    private static byte[] stringData;
    private static String versionText;
    private static boolean helpDirty;
    private static int selectedItem;
    private static boolean cursorVisible;
    private static int creationStep;
    /**
     * The creation paint phase draws only while this is true and clears it when done.
     */
    private static boolean dirty;
    private static boolean male;
    /**
     * True when the last cursor move in the part or color list started at an end row; the step
     * change test uses it, so one more press past the end leaves the list.
     */
    private static boolean atEdge;
    private static String femaleName;
    private static String maleName;
    /**
     * One index per body part into that part's sprite list in partSprites for the current sex.
     */
    private static int[] partSelection;
    private static Sprite preview;
    private static int partCursor;
    /**
     * Four color indices, each 0 to 7; slot 1 is skin and picks from palettes, while slots 0, 2
     * and 3 color parts 0, 1 and 2.
     */
    private static byte[] colors;
    /**
     * RGB values shown beside the four color rows, in the same slot order as colors.
     */
    private static int[] swatchColors;
    private static int colorCursor;
    private static int selectedSlot;
    private static byte[] colorLayers;
    static byte[] itemFlags;
    /**
     * Parallel arrays filled by loadItemTable, one slot per record.
     */
    static short[] entryIds;
    static short[] entryValues;
    static byte[] entryTypes;
    static byte[] entryLevels;
    static byte[] entryGroups;
    static byte[] entryFlags;
    static short[][] entryStarts;
    static short[][] entryEnds;
    static boolean newCharacter;
    private static int descriptionPage;
    private static Sprite statIcons;
    private static int statCursor;
    /**
     * Unspent stat points; setup sets 20, and the stat step can only be confirmed once this is
     * zero.
     */
    private static int freePoints;
    private static boolean previousMale;
    /**
     * Hold time left before adjustStat starts repeating; each applied change or cursor move resets
     * it to 500.
     */
    private static int repeatDelay;
    private static boolean repeating;
    private static String[] textLines;
    private static int scrollIndex;
    private static int scrollOffset;
    private static int scrollTimePart;
    private static String helpText;
    /**
     * Saved start positions of earlier help pages, at most 20; historyCount is the number in use.
     */
    private static short[] historyStack;
    private static short historyCount;
    /**
     * Character offset into helpText where the shown page starts; nextPosition holds the offset
     * drawPage returned for the following page, or -1.
     */
    private static int helpPosition;
    private static int nextPosition;
    Image backgroundImage;
    private static Sprite arrowSprite;
    static Sprite iconSprite;
    static Font boldFont = Font.getFont(0, 1, 16);
    static Font smallFont = Font.getFont(0, 0, 8);
    static int targetTile;
    private static Sprite textFont;
    private static Sprite titleFont;
    /**
     * Stat values; the creation screen edits slots 0 to 3 and clears all five on setup.
     */
    private static short[] scores = new short[5];
    private static short energy;

    /**
     * Character creation screen: 0 = update, 1 = paint, 2 = setup, 3 = release, 4 = force repaint.
     */
    private void updateState(int phase, int depth, int[] screenData) {
        if (phase == 0) {
            // Input and animation only run while this screen is the top one.
            if (depth == menuIndex) {
                repaintBudget -= (long) frameDelta;
                // Each frame starts with dirty copied from helpDirty, and each step sets it true
                // when it changes what is shown.
                dirty = helpDirty;
                // The preview animates once per 100 units of summed frameDelta; the first frame
                // after setup waits 500.
                if (repaintBudget <= 0L) {
                    preview.animate();
                    repaintBudget = 100L;
                }
                // Steps 0 and 1 advance one per frame to force redraws, 2 picks sex, 3 edits the
                // name, 4 picks parts, 5 picks colors, 6 spends stat points and 7 shows the
                // description pages.
                switch (creationStep) {
                    case 0:
                        creationStep++;
                        dirty = true;
                        // An existing character skips straight to the description pages.
                        if (!newCharacter) {
                            creationStep = 7;
                        }
                        break;
                    case 1:
                        creationStep++;
                        dirty = true;
                        break;
                    case 2:
                        // Mask 0x40010 selects the first option and 0x80040 the second; if both
                        // are fresh, the first check wins.
                        if ((keyState & ~pressedKeys & 0x40010) != 0) {
                            male = true;
                            dirty = true;
                            break;
                        }
                        if ((keyState & ~pressedKeys & 0x80040) != 0) {
                            male = false;
                            dirty = true;
                        }
                        break;
                    case 3:
                        // When handleTextInput reports true, the edit buffer goes into the name
                        // for the current sex, so each sex keeps its own name.
                        if (handleTextInput()) {
                            if (male) {
                                maleName = getEditText();
                                dirty = true;
                                break;
                            }
                            femaleName = getEditText();
                            dirty = true;
                        }
                        break;
                    case 4:
                        dirty = true;
                        updatePartSelection();
                        break;
                    case 5:
                        dirty = true;
                        updateColorSelection();
                        break;
                    case 6:
                        // With no keys held the repeat state resets, so the next press applies
                        // once before repeating again.
                        if (keyState == 0) {
                            repeating = false;
                            repeatDelay = 500;
                            onKeyRelease();
                        } else if ((keyState & ~pressedKeys & 0x20004) != 0) {
                            statCursor = Math.max(statCursor - 1, 0);
                            repeatDelay = 500;
                            dirty = true;
                        } else if ((keyState & ~pressedKeys & 0x100100) != 0) {
                            statCursor = Math.min(statCursor + 1, 3);
                            repeatDelay = 500;
                            dirty = true;
                        }
                        // These are the same masks as the second and first option keys of step 2;
                        // one adds a point to the selected stat and the other takes one back, both
                        // with hold-to-repeat.
                        adjustStat(524352, 1);
                        adjustStat(262160, -1);
                        // Confirming with 0x208020 works only after every point is spent, and it
                        // also sets energy to 150.
                        if (freePoints == 0 && (keyState & ~pressedKeys & 0x208020) != 0) {
                            creationStep = 7;
                            dirty = true;
                            energy = 150;
                        }
                        break;
                    case 7:
                        if ((keyState & ~pressedKeys & 0x208020) != 0) {
                            // Step 7 has two pages, descriptionPage 0 and 1, and confirming on the
                            // last one ends creation.
                            if (descriptionPage < 1) {
                                descriptionPage++;
                                dirty = true;
                                break;
                            }
                            // A character that skipped the stat step gets 5 in each of the four
                            // stats and energy 150 here instead.
                            if (!newCharacter) {
                                scores[0] = 5;
                                scores[1] = 5;
                                scores[2] = 5;
                                scores[3] = 5;
                                energy = 150;
                            }
                            // The look and name are written into Actor, and targetTile is set to
                            // -1, before screen 30 opens.
                            saveCharacter();
                            targetTile = -1;
                            openScreen(30, true, screenData);
                        }
                        break;
                    default:
                        break;
                }
                // The condition is true when no forward move applies, and the else branch takes
                // the forward step. A forward step fires on a fresh 0x8000 or 0x200000, on
                // 0x200020 outside the name step, on 0x100000 during the name step, and on
                // 0x100100 at step 2 or at the last part or color row with atEdge set. Steps below
                // 2 and from 6 up never step forward here. For example, at step 4 with partCursor
                // 2, a fresh 0x100100 sets atEdge in updatePartSelection, and the same frame moves
                // on to step 5.
                if ((keyState & ~pressedKeys & 0x8000) == 0 && (keyState & ~pressedKeys & 0x200000) == 0
                        && ((keyState & ~pressedKeys & 0x200020) == 0 || creationStep == 3)
                        && (creationStep != 3 || (keyState & ~pressedKeys & 0x100000) == 0)
                        && ((keyState & ~pressedKeys & 0x100100) == 0
                        || creationStep != 2 && (creationStep != 4 || partCursor != 2 || !atEdge)
                        && (creationStep != 5 || colorCursor != 3 || !atEdge))
                        || creationStep >= 6 || creationStep <= 1) {
                    // Step back
                    if (((keyState & ~pressedKeys & 0x4000) != 0
                            || creationStep == 3 && (keyState & ~pressedKeys & 0x20000) != 0
                            || (keyState & ~pressedKeys & 0x20004) != 0
                            && (creationStep == 4 && partCursor == 0 && atEdge
                            || creationStep == 5 && colorCursor == 0 && atEdge)) && creationStep >= 2) {
                        // The back keys are 0x4000, 0x20000 during the name step, or 0x20004 at
                        // row 0 of the parts or colors with atEdge, and they apply only from step
                        // 2 up. A new character walks back one step, while an existing one can
                        // only page back through the description or leave.
                        if (newCharacter) {
                            dirty = true;
                            creationStep--;
                            if (creationStep < 2) {
                                // Going back past the sex step closes the screen.
                                closeScreen(true);
                            } else if (creationStep == 3) {
                                // Reentering the name step reloads the edit buffer with the name
                                // for the current sex.
                                setEditText(male ? maleName : femaleName);
                            } else if (creationStep == 5) {
                                // Leaving the stat step backwards, where 6 becomes 5, lands on
                                // step 1 with every cursor at row 0; step 1 then advances to the
                                // sex step on the next frame.
                                partCursor = 0;
                                colorCursor = 0;
                                creationStep = 1;
                                statCursor = 0;
                            } else if (creationStep == 6) {
                                // When coming back from step 7, page 1 only turns back to page 0
                                // and stays at step 7, while page 0 enters the stat step.
                                statCursor = 0;
                                if (descriptionPage > 0) {
                                    descriptionPage--;
                                    creationStep++;
                                }
                            }
                        } else if (creationStep == 7) {
                            if (descriptionPage > 0) {
                                descriptionPage--;
                                dirty = true;
                            } else {
                                closeScreen(true);
                            }
                        }
                    }
                } else {
                    // Step forward
                    dirty = true;
                    // Part indices refer to per-sex lists, so a changed sex resets parts and
                    // colors to that sex's defaults.
                    if (creationStep == 2 && previousMale != male) {
                        initDefaultLook();
                    }
                    previousMale = male;
                    creationStep++;
                    // Entering the name step, or leaving it, with an empty buffer fills both the
                    // stored name and the buffer from getText for the current sex, so a name left
                    // empty is replaced.
                    if (creationStep == 3 && nameBuffer.length() == 0 || creationStep == 4 && nameBuffer.length() == 0) {
                        if (male) {
                            maleName = getText(3145728);
                            setEditText(maleName);
                        } else {
                            femaleName = getText(3145729);
                            setEditText(femaleName);
                        }
                    } else if (creationStep == 3) {
                        setEditText(male ? maleName : femaleName);
                    }
                }
                // The request is consumed here, so one forceRedraw repaints once.
                if (forceRedraw) {
                    forceRedraw = false;
                    dirty = true;
                }
            }
        } else if (phase == 4) {
            dirty = true;
        } else if (phase == 1) {
            // Steps 6 and 7 draw full-screen pages of their own, while steps 0 to 5 share the form
            // drawn below.
            gfx.setClip(0, 0, 176, 220);
            switch (creationStep) {
                case 6:
                    if (dirty) {
                        gfx.setColor(255, 255, 255);
                        gfx.fillRect(0, 0, 176, 220);
                        drawPanel(getText(3145732), 0, 0, 176, 220);
                        textFont.drawText(gfx, getText(3080223), 88, 40, 0, 1);
                        gfx.setColor(16777215);
                        // The points figure is centred on x 88 by subtracting half its width in
                        // boldFont.
                        gfx.fillRect(76, 43, 24, 17);
                        gfx.setFont(boldFont);
                        gfx.setColor(18568);
                        gfx.drawString(String.valueOf(freePoints),
                                88 - boldFont.stringWidth(String.valueOf(freePoints)) / 2, 44, 20);
                        gfx.setFont(smallFont);
                        // One row per stat, 15 pixels apart from y 100, holding the name, icon
                        // frame 8 plus row, the cursor and the value.
                        for (int row = 0; row < 4; row++) {
                            textFont.drawText(gfx, statNames[0 + row], 37, 100 + row * 15, 0, 0);
                            statIcons.drawFrame(gfx, 8 + row, 87, 102 + row * 15, 0);
                            drawCursor(statCursor == row, 107, 90 + row * 15, 30);
                            textFont.drawText(gfx, String.valueOf(scores[row]), 126, 100 + row * 15, 0, 1);
                        }
                        drawButton(getText(2621449), true, 15, 195, 38);
                        drawSoftkeys(titleFont, 1, -1);
                        dirty = false;
                    }
                    break;
                case 7:
                    if (dirty) {
                        if (backgroundImage != null) {
                            gfx.drawImage(backgroundImage, 0, 0, 0);
                        }
                        gfx.setColor(255, 255, 255);
                        gfx.fillRect(0, 0, 176, 220);
                        drawPanel(getText(3145736), 0, 0, 176, 220);
                        // Page text comes from consecutive text ids, one per descriptionPage.
                        textFont.drawTextBox(gfx, getText(3145737 + descriptionPage), 13, 27, 155, 220, 12, 0);
                        drawButton(getText(2621449), true, 15, 195, 38);
                        drawSoftkeys(titleFont, 1, -1);
                        dirty = false;
                    }
                    break;
                default:
                    break;
            }
            // The form shows every section at once, and each section is highlighted only while its
            // step is active.
            if (dirty && creationStep < 6) {
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, 176, 220);
                drawBackdrop(null, 0, 0, 176, 220);
                drawSoftkeys(titleFont, 1, 0);
                titleFont.drawText(gfx, getText(3145730), 168, 15, 0, 8);
                drawBox(8, 20, 160, 18, creationStep == 2);
                drawOption(getText(3145734), 14, 24, male, creationStep == 2);
                drawOption(getText(3145735), 73, 24, !male, creationStep == 2);
                drawButton(getText(2621449), creationStep == 2, 128, 26, 38);
                gfx.setColor(18568);
                gfx.fillRect(8, 42, 160, 11);
                titleFont.drawText(gfx, getText(3145733) + (upperCase ? " (#ABC)" : " (#abc)"), 168, 52, 0, 8);
                drawBox(8, 56, 160, 30, creationStep == 3);
                // Passing -1 hides the cursor; otherwise the cursor sits after the last character
                // while the name step is active and cursorVisible is set.
                drawTextField(male ? maleName : femaleName,
                        creationStep == 3 && cursorVisible ? nameBuffer.length() : -1, 12, 60, 152);
                drawButton(getText(2621449), creationStep == 3, 128, 74, 38);
                titleFont.drawText(gfx, getText(3145731), 168, 100, 0, 8);
                drawOptions(creationStep == 5, creationStep == 4);
            }
            // The preview is painted on every paint call, even when dirty is false, so its
            // animation keeps showing.
            if (creationStep != 7 && creationStep != 6) {
                drawPreview();
            }
        } else if (phase == 2) {
            // Setup loads pack 48, builds the default look and starts at step 0 with 20 free
            // points and all stats zeroed.
            loadPack(48);
            flushPacks();
            previousMale = true;
            male = newCharacter;
            maleName = getText(3145728);
            femaleName = getText(3145729);
            initTextInput();
            initDefaultLook();
            // Created here and released in phase 3.
            statIcons = new Sprite(19922948);
            freePoints = 20;
            selectedSlot = -1;
            creationStep = 0;
            repaintBudget = 500L;
            for (byte b1 = 0; b1 < 5; b1++) {
                scores[b1] = 0;
            }
        } else if (phase == 3) {
            // Release undoes setup in turn: the text input, the stat icons and pack 48.
            closeTextInput();
            statIcons.release();
            statIcons = null;
            unloadPack(48);
            flushPacks();
        }
    }

    /**
     * Draws the color swatches and the body part rows with their cursors.
     */
    private final void drawOptions(boolean colorsFocused, boolean partsFocused) {
        // Four color rows sit 16 pixels apart from y 110, each a 9 by 9 fill inside a 12 by 12
        // frame at x 120 with a line to its left. Three part cursors follow from y 118 with the
        // same spacing.
        drawBox(8, 105, 160, 85, colorsFocused || partsFocused);
        drawButton(getText(2621449), partsFocused, 30, 178, 38);
        drawButton(getText(2621449), colorsFocused, 107, 178, 38);
        int row = 0;
        int y = 110;
        while (row < 4) {
            gfx.setColor(swatchColors[row]);
            gfx.fillRect(122, y + 2, 9, 9);
            gfx.setColor(10074060);
            gfx.drawRect(120, y, 12, 12);
            gfx.drawLine(112, y + 6, 50, y + 6);
            drawCursor(colorsFocused && row == colorCursor, 112, y, 22);
            row++;
            y += 16;
        }
        int part = 0;
        int partY = 118;
        while (part < 3) {
            drawCursor(partsFocused && part == partCursor, 24, partY, 39);
            part++;
            partY += 16;
        }
    }

    /**
     * Resets part indices and colors to fixed values for the current sex and builds a new preview
     * from the chosen part sprites. The preview gets colors 0, 2 and 3 as its part colors, and
     * skin slot 1 is not in that list. setupPreview then places it and fills the swatches.
     */
    private static final void initDefaultLook() {
        partSelection = new int[3];
        partSelection[0] = male ? 4 : 4;
        partSelection[1] = male ? 4 : 4;
        partSelection[2] = male ? 1 : 0;
        int[][] sprites = partSprites[male ? 0 : 1];
        colors = new byte[4];
        colors[0] = 4;
        colors[1] = 1;
        colors[2] = (byte) (male ? 7 : 1);
        colors[3] = (byte) (male ? 4 : 2);
        preview = new Sprite();
        int[] partIds = {sprites[0][partSelection[0]], sprites[1][partSelection[1]], sprites[2][partSelection[2]]};
        byte[] partColors = {colors[0], colors[2], colors[3]};
        preview.init(5044, partIds, null, partColors, 0);
        setupPreview();
    }

    /**
     * Takes the look of the current actor as the starting selection.
     */
    private static final void loadCharacter() {
        // Both names are cleared, and preview becomes the actor's own generator object rather than
        // a new sprite, so setupPreview and later edits act on that object. Actor keeps the part
        // colors and the skin separately, so they are spread into the four-slot layout with skin
        // at slot 1.
        male = Actor.gender == 0;
        femaleName = "";
        maleName = "";
        preview = Actor.actors[Actor.currentActor].generator;
        partSelection = new int[3];
        partSelection[0] = Actor.rawData[0];
        partSelection[1] = Actor.rawData[1];
        partSelection[2] = Actor.rawData[2];
        colors = new byte[4];
        colors[0] = Actor.colors[0];
        colors[1] = (byte) Actor.skinColor;
        colors[2] = Actor.colors[1];
        colors[3] = Actor.colors[2];
        setupPreview();
    }

    /**
     * swatchColors must exist before updatePartSwatch writes into it, which is why it is allocated
     * first.
     */
    private static final void setupPreview() {
        preview.x = 47;
        preview.y = 165;
        preview.setAnimation(7);
        swatchColors = new int[4];
        updatePartSwatch(0);
        updatePartSwatch(1);
        updatePartSwatch(2);
        updatePalette();
    }

    /**
     * Moves partCursor over rows 0 to 2, or cycles the selected part through the distinct sprite
     * ids of its list. A repeated id counts as the end of the list.
     */
    private final void updatePartSelection() {
        int[] sprites = partSprites[male ? 0 : 1][partCursor];
        int changed = 0;
        if ((keyState & ~pressedKeys & 0x20004) != 0) {
            atEdge = false;
            if (partCursor == 0) {
                atEdge = true;
            }
            partCursor = Math.max(partCursor - 1, 0);
        } else if ((keyState & ~pressedKeys & 0x100100) != 0) {
            atEdge = false;
            if (partCursor == 2) {
                atEdge = true;
            }
            partCursor = Math.min(++partCursor, 2);
        } else if ((keyState & ~pressedKeys & 0x40010) != 0) {
            partSelection[partCursor]--;
            if (partSelection[partCursor] < 0) {
                // Wrap to the last distinct entry
                partSelection[partCursor] = sprites.length - 1;
                // For a list a, b, c, c the index wraps to 3, then steps back to 2, because entry
                // 3 equals entry 2.
                while (sprites[partSelection[partCursor]] == sprites[partSelection[partCursor] - 1]) {
                    partSelection[partCursor]--;
                }
            }
            changed = 1;
        } else if ((keyState & ~pressedKeys & 0x80040) != 0) {
            partSelection[partCursor]++;
            if (partSelection[partCursor] < sprites.length) {
                // A repeated entry marks the end of the distinct ones
                for (int index = 0; index < partSelection[partCursor]; index++) {
                    // For a list a, b, c, c, moving from 2 to 3 finds c at index 2 and wraps to 0.
                    if (sprites[partSelection[partCursor]] == sprites[index]) {
                        partSelection[partCursor] = 0;
                        break;
                    }
                }
            } else {
                partSelection[partCursor] = 0;
            }
            changed = 1;
        } else if ((keyState & 0xc000) == 0) {
            dirty = helpDirty;
        }
        if (changed != 0) {
            // The new part sprite takes the skin color colors[1], and only that part's swatch is
            // refreshed.
            preview.setPart(partCursor, sprites[partSelection[partCursor]], colors[1]);
            updatePartSwatch(partCursor);
        }
    }

    /**
     * Moves colorCursor over rows 0 to 3, or cycles the color at the cursor through 0 to 7; row 1
     * is skin.
     */
    private final void updateColorSelection() {
        int changed = 0;
        if ((keyState & ~pressedKeys & 0x20004) != 0) {
            atEdge = false;
            if (colorCursor == 0 || colorCursor == 3) {
                atEdge = true;
            }
            colorCursor = Math.max(colorCursor - 1, 0);
        } else if ((keyState & ~pressedKeys & 0x100100) != 0) {
            atEdge = false;
            if (colorCursor == 0 || colorCursor == 3) {
                atEdge = true;
            }
            colorCursor = Math.min(colorCursor + 1, 3);
        } else if ((keyState & ~pressedKeys & 0x40010) != 0) {
            // Example: color 0 decremented becomes -1 and wraps to 7, and 7 incremented wraps to
            // 0.
            if (--colors[colorCursor] < 0) {
                colors[colorCursor] = 7;
            }
            changed = 1;
        } else if ((keyState & ~pressedKeys & 0x80040) != 0) {
            if (++colors[colorCursor] >= 8) {
                colors[colorCursor] = 0;
            }
            changed = 1;
        } else if ((keyState & 0xc000) == 0) {
            dirty = helpDirty;
        }
        if (changed != 0) {
            // Skin recolors the whole preview and refreshes swatch 1 from palettes. Other rows
            // recolor one layer and refresh the part swatch, with color rows 0, 2 and 3 mapping to
            // parts 0, 1 and 2.
            if (colorCursor == 1) {
                preview.setSkin(colors[1]);
                updatePalette();
            } else {
                preview.setColor(colorLayers[colorCursor], colors[colorCursor], colors[1]);
                updatePartSwatch(colorCursor < 1 ? colorCursor : colorCursor - 1);
            }
        }
    }

    /**
     * Stores the chosen look and name in the current actor.
     */
    private final void saveCharacter() {
        Actor.rawData = new byte[]{(byte) partSelection[0], (byte) partSelection[1], (byte) partSelection[2]};
        // Sprite ids and icon ids come from the per-sex tables at the chosen indices, and the icon
        // list gets a fixed fourth id. The skin color also picks the actor palette.
        Actor.partSprites = new int[]{partSprites[male ? 0 : 1][0][partSelection[0]],
                partSprites[male ? 0 : 1][1][partSelection[1]], partSprites[male ? 0 : 1][2][partSelection[2]]};
        Actor.partIcons = new int[]{partIcons[male ? 0 : 1][0][partSelection[0]],
                partIcons[male ? 0 : 1][1][partSelection[1]], partIcons[male ? 0 : 1][2][partSelection[2]], 5250396};
        Actor.colors = new byte[]{colors[0], colors[2], colors[3]};
        Actor.skinColor = colors[1];
        Actor.palette = palettes[Actor.skinColor];
        Actor.gender = male ? 0 : 1;
        Actor.name = male ? maleName : femaleName;
    }

    /**
     * Replaces the flags with a fresh zeroed table of 29 entries.
     */
    private static final void clearItemFlags() {
        itemFlags = new byte[29];
    }

    /**
     * Parses pack 51: a count byte, then for each record two shorts, four bytes and four shorts,
     * 16 bytes in all. Each value goes into the slot of that record in the entry arrays, and
     * itemFlags is reset as well.
     */
    private static final void loadItemTable() {
        itemFlags = new byte[29];
        loadPack(51);
        flushPacks();
        // The pack is loaded and flushed before loadBytes reads it, and it is unloaded once the
        // loop ends.
        byte[] bs = loadBytes(51);
        int pos = 0;
        byte count = (byte) readByteAt(bs, pos++);
        entryIds = new short[count];
        entryValues = new short[count];
        entryTypes = new byte[count];
        entryLevels = new byte[count];
        entryGroups = new byte[count];
        entryFlags = new byte[count];
        entryStarts = new short[count][2];
        entryEnds = new short[count][2];
        for (int index = 0; index < count; index++) {
            entryIds[index] = (short) readShortAt(bs, pos);
            pos += 2;
            entryValues[index] = (short) readShortAt(bs, pos);
            pos += 2;
            entryTypes[index] = (byte) readByteAt(bs, pos++);
            entryLevels[index] = (byte) readByteAt(bs, pos++);
            entryGroups[index] = (byte) readByteAt(bs, pos++);
            entryFlags[index] = (byte) readByteAt(bs, pos++);
            entryStarts[index][0] = (short) readShortAt(bs, pos);
            pos += 2;
            entryStarts[index][1] = (short) readShortAt(bs, pos);
            pos += 2;
            entryEnds[index][0] = (short) readShortAt(bs, pos);
            pos += 2;
            entryEnds[index][1] = (short) readShortAt(bs, pos);
            pos += 2;
        }
        unloadPack(51);
        flushPacks();
    }

    /**
     * The preview box is filled first because the sprite is repainted even when the form around it
     * is not.
     */
    private final void drawPreview() {
        gfx.setColor(10074060);
        gfx.fillRect(32, 111, 30, 57);
        preview.paint(gfx);
    }

    /**
     * Reads the swatch color of a body part from its palette sheet.
     */
    private static final void updatePartSwatch(int part) {
        // The part sheet's offset table gives, per color, the id of a palette sheet read as RGB
        // triples, and a fixed entry per part (13, 10, 13) becomes the swatch. The color value c
        // selects chunk c minus 1, and 0 selects chunk 7. For example, color 3 reads chunk 2.
        SpriteSheet sheet = SpriteSheet.create(partSprites[male ? 0 : 1][part][partSelection[part]]);
        sheet.loadData();
        byte[] data = sheet.data;
        int[] offsets = sheet.chunkOffsets;
        int colorIndex = colors[part < 1 ? part : part + 1] - 1;
        if (colorIndex < 0) {
            colorIndex = 7;
        }
        SpriteSheet paletteSheet = SpriteSheet.create(offsets[colorIndex]);
        paletteSheet.loadData();
        byte[] palette = paletteSheet.data;
        int entry = 0;
        switch (part) {
            case 0:
                entry = 13;
                break;
            case 1:
                entry = 10;
                break;
            case 2:
                entry = 13;
                break;
            default:
                break;
        }
        int offset = entry * 3;
        int slot = part < 1 ? part : part + 1;
        // Color 0 on part 0 uses a fixed swatch value instead of the palette.
        if (colorIndex == 7 && part == 0) {
            swatchColors[slot] = 12423;
        } else {
            // Example: entry 10 for part 1 reads bytes 30, 31 and 32 as red, green and blue.
            swatchColors[slot] = ((palette[offset] & 0xff) << 16) + ((palette[offset + 1] & 0xff) << 8)
                    + (palette[offset + 2] & 0xff);
        }
    }

    private static final void updatePalette() {
        // The skin swatch is the second RGB triple, bytes 3 to 5, of the palette chosen by
        // colors[1].
        byte[] palette = palettes[colors[1]];
        int offset = 3;
        swatchColors[1] = (palette[offset] & 0xff) << 16 | (palette[offset + 1] & 0xff) << 8 | palette[offset + 2] & 0xff;
    }

    /**
     * Moves points between the free pool and the selected stat, repeating while the key is held.
     */
    private final void adjustStat(int mask, int delta) {
        // While a key in mask is held, repeatDelay counts down by frameDelta, and once it reaches
        // zero every frame applies delta until updateState sees no keys. Example: with 20 free
        // points and a stat at 0, a fresh press with delta 1 makes the stat 1 and leaves 19. Each
        // applied change resets repeatDelay to 500.
        if ((keyState & mask) != 0) {
            repeatDelay -= frameDelta;
            if (repeatDelay <= 0) {
                repeating = true;
            }
            if ((keyState & ~pressedKeys & mask) != 0 || repeating) {
                if (freePoints - delta >= 0) {
                    if (scores[statCursor] + delta >= 0) {
                        scores[statCursor] += delta;
                        freePoints -= delta;
                    } else {
                        scores[statCursor] = (short) freePoints;
                        freePoints = 0;
                    }
                    repeatDelay = 500;
                } else {
                    freePoints = scores[statCursor];
                    scores[statCursor] = 0;
                }
                dirty = true;
            }
        }
    }

    /**
     * Scrolling credits screen.
     */
    private void updateCredits(int phase, int depth, int[] screenData) {
        if (phase == 0) {
            // The screen one level below still gets its update phase each frame, before this one.
            dispatchScreen(depth - 1, screenStack[depth - 1], 0, screenData);
            if (depth == menuIndex) {
                scrollTimePart -= frameDelta;
                // Every 50 units of frameDelta the text moves up 2 pixels. After 14 pixels, the
                // line spacing, scrollIndex advances and the offset resets, and any held key jumps
                // to the next line at the next tick.
                if (scrollTimePart <= 0) {
                    scrollTimePart = 50;
                    scrollOffset += 2;
                    if (scrollOffset >= 14 || keyState != 0) {
                        scrollOffset = 0;
                        scrollIndex++;
                    }
                }
                // Closes on a fresh 0x4000 or once every line has scrolled past the top.
                if ((keyState & ~pressedKeys & 0x4000) != 0 || scrollIndex >= textLines.length) {
                    closeScreen(true);
                }
            }
        } else if (phase == 1) {
            gfx.setClip(0, 0, 176, 220);
            drawHeader(-1, getText(3276935));
            // The clip starts at y 25, so scrolled text stays off the header.
            gfx.setClip(0, 25, 176, 220);
            // Up to 17 lines from scrollIndex, 14 pixels apart, starting at y 70 minus the offset.
            int textY = 70 - scrollOffset;
            int row = 0;
            while (row < 17 && scrollIndex + row < textLines.length) {
                String line = textLines[scrollIndex + row];
                textFont.drawText(gfx, line, 88, textY, 10, 1);
                row++;
                textY += 14;
            }
            gfx.setColor(18568);
            // The footer bar is drawn after the text, so it covers lines below y 192.
            gfx.fillRect(0, 192, 176, 28);
            drawSoftkeys(titleFont, 1, -1);
            if (iconSprite != null) {
                iconSprite.drawFrame(gfx, 5, 23, 44, 0);
            }
        } else if (phase == 2) {
            loadPack(43);
            flushPacks();
            // Each table row is a byte array turned into one line with the platform default
            // encoding.
            byte[][] rawLines = (byte[][]) loadTable(43);
            textLines = new String[rawLines.length];
            for (int index = 0; index < rawLines.length; index++) {
                textLines[index] = new String(rawLines[index]);
            }
            // Entry 7 gets the MIDlet-Version application property appended.
            String line = textLines[7];
            textLines[7] = line + " " + ((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Version");
            scrollIndex = 0;
            scrollOffset = 0;
            // The first scroll tick waits 1500 units.
            scrollTimePart = 1500;
        } else if (phase == 3) {
            unloadPack(43);
            flushPacks();
            textLines = null;
        }
    }

    /**
     * Paged help screen; earlier page positions are kept on a stack for paging back.
     */
    private void updateHistory(int phase, int depth, int[] screenData) {
        if (phase == 0) {
            if (depth == menuIndex) {
                // Paging back pops the last saved position; with an empty stack the page stays but
                // is redrawn.
                if ((keyState & ~pressedKeys & 0x20004) != 0) {
                    if (historyCount - 1 >= 0) {
                        helpPosition = historyStack[--historyCount];
                    }
                    helpDirty = true;
                } else if ((keyState & ~pressedKeys & 0x100100) != 0) {
                    if (nextPosition != -1) {
                        // Paging forward pushes the current position, but only when drawPage
                        // reported a next page. At 20 entries the count is held at 19, so each
                        // newer push overwrites the last slot.
                        historyStack[historyCount++] = (short) helpPosition;
                        if (historyCount == 20) {
                            historyCount--;
                        }
                        helpPosition = nextPosition;
                    }
                    helpDirty = true;
                }
                if ((keyState & ~pressedKeys & 0x4000) != 0) {
                    closeScreen(true);
                }
            }
        } else if (phase == 4) {
            helpDirty = true;
        } else if (phase == 1) {
            if (helpDirty || forceRedraw) {
                drawHeader(-1, getText(3276934));
                // drawPage draws from helpPosition and returns where the next page starts, or -1.
                // The down arrow depends on that result, and the up arrow on helpPosition being
                // non-zero.
                nextPosition = textFont.drawPage(gfx, helpText, helpPosition, helpText.length(), 12, 64, 148, 100, 10, 0);
                if (nextPosition != -1) {
                    arrowSprite.drawFrame(gfx, 58, 88, 188, 0);
                }
                if (helpPosition != 0) {
                    arrowSprite.drawFrame(gfx, 59, 88, 62, 0);
                }
                if (iconSprite != null) {
                    iconSprite.drawFrame(gfx, 4, 23, 44, 0);
                }
                drawSoftkeys(textFont, 1, -1);
                helpDirty = false;
            }
        } else if (phase == 2) {
            loadPack(45);
            flushPacks();
            // The help text is three texts joined while pack 45 is loaded, and the pack is
            // unloaded right after because only the string is kept.
            helpText = getText(2949120) + getText(2949121) + getText(2949122);
            unloadPack(45);
            flushPacks();
            helpPosition = 0;
            historyStack = new short[20];
            historyCount = 0;
            helpDirty = true;
            // The arrow sprite is made once and kept after release.
            if (arrowSprite == null) {
                arrowSprite = new Sprite(7367972);
            }
        } else if (phase == 3) {
            // Release drops the text and the history, and leaves helpDirty set so the next open
            // draws at once.
            helpText = null;
            historyStack = null;
            helpDirty = true;
        }
    }
}
