package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable {

    public static final String[] languageNames = {"ENGLISH",
        "FRENCH", "GERMAN", "ITALIAN", "SPANISH"
    };
    public static int score = 0;
    public static int appendCount;
    private static Object[] scratchObjects;
    private static int[] closeSlots;
    private static int recordStoreIndex = 0;
    private static int compareCount = 0;
    private static int rgbCount = 0;
    private static int lastTick = 0;
    private static String resourceRoot = "/QuateTro/";
    private static Player[] players = new Player[16];
    public static byte[] rawBytes;
    private static Widget focusWidget;
    private static Image[] images = {null, null, null, null, null, null, null};
    private static int hoverIndex = -1;
    private static byte errorCode;
    private static byte arcFlag;
    private static byte rectFlag;
    private static int gcState = 0;
    private static int propertyIndex = 0;
    private static int byteIndex = -1;
    static int widthCache = 0;
    static Unit[] undoStack;
    static int selectedFrom;
    static int repaintFlag;
    static int serviceFrom;
    static int serviceTo;
    int[] clipRect = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    int colorIndex;
    static int currentIndex;
    static int fontStyle;
    static int fullScreenFlag;
    static int[] recordIds;
    static int[][] skipTable = new int[5][2];
    static boolean stopped;
    static Unit selectedUnit;
    static int byteCount;
    static int stringCount;
    static int trimCount;
    static int writeCount;
    static int lastIndex;
    static int activeCount;
    static int aimAngle;
    int gCount;
    static int lastRow;
    static boolean resultDone;
    static boolean musicPending;
    static byte difficulty;
    static int gameMode;
    static int bonusMode;
    static int difficulty2;
    static int cheatCode;
    static int activeRow;
    static boolean hasTarget;
    static int[] cameraOffset = makeVector(0, 0);
    static int bestScore;
    static int[] cameraPath = makeVector(0, 0);
    static Unit boardView;
    static String[] labelTexts = new String[50];
    static Widget[] widgetPool = new Widget[50];
    static Widget activeWidget;
    static Widget[] ballList = new Widget[12];
    static int sceneState;
    static int visibleCount;
    static int cueBallCount;
    static boolean cursorVisible;
    static int activeCueIndex;
    static Widget cueBall2;
    static int slideDir;
    static Widget cursorSprite;
    static int stepCount;
    static Widget markerLow;
    static Widget markerMid;
    static String[] placeholders = {"%a", "%p"};
    static Unit[][] collisionPairs = new Unit[75][2];
    static int collisionCount;
    static int phaseTimer;
    static int bonusBase;
    static String[] fallbackLabels = new String[2];
    static int currentPlayer;
    static int lastSlot;
    static Unit[] balls = new Unit[16];
    static boolean dirtyCache;
    static boolean[] savedFlags = new boolean[16];
    static int[] savedY = new int[16];
    static int[] savedFrames = new int[16];
    static Unit[] ballShadows = new Unit[16];
    static int[] snapshotA = new int[2];
    static int[] snapshotB = new int[2];
    static int savedCount;
    static boolean savedHasTarget;
    static boolean musicFlag = true;
    static Widget helpSprite;
    static Widget levelPanel;
    static int[][] levelStats = new int[3][8];
    static StringBuffer[][] savedNames = new StringBuffer[3][1];
    static int queueHead;
    static int queueTail;
    static int queueSelected;
    static String[] queueLabels;
    static int[] queueValues;
    int[] stateStack = new int[8];
    int stackTop;
    static boolean audioEnabled;
    static Graphics screenGraphics;

    // Takes the first free widget from the pool and gives it the label.
    private static final Widget allocWidget(String label) {
        // A slot is free while its kind is -1; -2 marks it taken until the caller sets a real
        // kind. The sequence field stores the pool index, which is how labelTexts is later reached
        // from a widget.
        for (int i = 0; i < 50; i++) {
            if (widgetPool[i].kind == -1) {
                labelTexts[i] = label;
                widgetPool[i].kind = -2;
                widgetPool[i].sequence = i;
                widgetPool[i].pendingSequence = 0;
                return widgetPool[i];
            }
        }
        return widgetPool[50];
    }

    /**
     * Writes through the pool index kept in sequence. A null widget is ignored, so callers may
     * pass ballList entries that were never allocated.
     */
    private static final void assignLabel(Widget w, String label) {
        if (w != null) {
            labelTexts[w.sequence] = label;
        }
    }

    /**
     * Unregisters the widget, drops its label and sets kind back to -1, so allocWidget can hand
     * this slot out again.
     */
    private static final void resetWidget(Widget w) {
        w.unregister();
        labelTexts[w.sequence] = null;
        w.kind = -1;
        w.pendingSequence = 0;
        w.frameIndex = 0;
    }

    private static final void resetWidgets() {
        markerMid.unregister();
        markerLow.unregister();
        resetWidget(cursorSprite);
        helpSprite.unregister();
    }

    private final void buildOption(String label, int sequence) {
        String[] names = new String[2];
        // For this label, currentPlayer is flipped before the names are chosen and flipped back
        // afterwards. Its value is unchanged on return, but the two names swap order.
        if (difficulty2 == 0 && label == getLanguageName(4390959)) {
            currentPlayer = 1 - currentPlayer;
        }
        if (currentPlayer == 0) {
            // names[0] and names[1] are passed in the same order as placeholders, so their order
            // matters. With bonusMode 1, the active row's saved name replaces the current player's
            // fallback label.
            names[0] = bonusMode == 1 ? savedNames[activeRow][0].toString() : fallbackLabels[currentPlayer];
            names[1] = fallbackLabels[1 - currentPlayer];
        } else {
            names[0] = fallbackLabels[currentPlayer];
            names[1] = bonusMode == 1 ? savedNames[activeRow][0].toString() : fallbackLabels[1 - currentPlayer];
        }
        if (difficulty2 == 0 && label == getLanguageName(4390959)) {
            currentPlayer = 1 - currentPlayer;
        }
        // The label is wrapped at width 112 before its lines are counted. stepCount is therefore
        // the wrapped line count.
        String paddedLabel = formatLabel(buildLabel(label, placeholders, names), 112);
        cursorSprite = allocWidget(paddedLabel);
        cursorSprite.kind = 79;
        cursorSprite.pendingSequence = 0;
        cursorSprite.relayer(6, 2);
        cursorSprite.pinned = true;
        stepCount = countLines(paddedLabel);
        cursorSprite.register();
        helpSprite.frameIndex = 122;
        helpSprite.sequence = 60;
        helpSprite.looping = false;
        helpSprite.pinned = true;
        helpSprite.register();
        // The lower marker shows only when the text is longer than one page of four lines.
        if (stepCount > 4) {
            markerLow.register();
        }
        if (queueSelected >= 0) {
            switch (queueValues[queueSelected]) {
                case 0:
                    cursorSprite.frameIndex = 0;
                    helpSprite.looping = true;
                    // Height is at most four lines of (font entry + 8) pixels, plus 6. For
                    // example, 6 lines with an entry of 10 give 4 * 18 + 6 = 78.
                    helpSprite.sequence = (stepCount < 4 ? stepCount : 4) * ((SpriteData.cache[35].entries[2] & 255) + 8) + 6;
                    break;
                default:
                    cursorSprite.frameIndex = 1;
                    break;
            }
        }
    }

    private static final void queueOption(int optionIndex, int handle) {
        enqueue(getLanguageName(optionIndex), handle);
    }

    // Pending options are kept in a circular queue of four slots.
    private static final void enqueue(String label, int handle) {
        queueLabels[queueHead] = label;
        queueValues[queueHead] = handle;
        if (++queueHead >= 4) {
            queueHead = 0;
        }
    }

    /**
     * Returns the slot index, not the stored value, or -1 when empty. Callers read queueLabels and
     * queueValues at that index.
     */
    private static final int dequeue() {
        if (queueEmpty()) {
            return -1;
        } else {
            int slot = queueTail;
            if (++queueTail >= 4) {
                queueTail = 0;
            }
            return slot;
        }
    }

    private static final boolean queueEmpty() {
        return queueHead == queueTail;
    }

    private static final void clearQueue() {
        // Drops every pending entry by moving the head onto the tail. The arrays keep their old
        // contents.
        queueHead = queueTail;
    }

    /**
     * Pages forward four lines at a time. The middle marker appears on leaving the first page, and
     * the lower marker goes once the last page is in view.
     */
    private static final void stepForward() {
        if (cursorSprite.pendingSequence < stepCount - 1) {
            cursorSprite.pendingSequence += 4;
            if (cursorSprite.pendingSequence == 4) {
                markerMid.register();
            }
            if (cursorSprite.pendingSequence >= stepCount - 4) {
                markerLow.unregister();
            }
        }
        // Called even when already on the last page.
        flushPending();
    }

    /**
     * Mirrors stepForward. The middle marker goes on returning to the first page, and the lower
     * marker returns when more text lies below.
     */
    private static final void stepBackward() {
        if (cursorSprite.pendingSequence > 0) {
            cursorSprite.pendingSequence -= 4;
            if (cursorSprite.pendingSequence == 0) {
                markerMid.unregister();
            }
            if (cursorSprite.pendingSequence <= stepCount - 4) {
                markerLow.register();
            }
        }
        flushPending();
    }

    private static final void drawMenuBox(Graphics g, int count, int labelStart, boolean leftAlign, boolean soundUp, boolean narrow) {
        int spare = 0;
        // Height is 8 of padding above, 14 per row and 8 below. For example, count 4 gives 72.
        int height = 8 + count * 14 + 8;
        if (leftAlign) {
            // The last label of the range is the wrapped title. It adds (lines + 1) * 6, so a
            // two-line title adds 18.
            height += (countLines(formatLabel(getLanguageName(labelStart + count - 1), 150)) + 1) * 6;
        }
        levelPanel.posX = 0;
        if (sceneState == 3) {
            levelPanel.posX = 25;
        } else if (sceneState == 0) {
            height += 14;
            if (cheatCode == 4522016 || cheatCode == 4522017 || cheatCode == 4522027 || cheatCode == 4522028) {
                height += 14;
            }
        }
        if (!narrow) {
            levelPanel.posY = 50;
        } else {
            // Centers the box on y = 105. For a height of 72 this gives posY 69.
            levelPanel.posY = 105 - (height >> 1);
        }
        levelPanel.frameIndex = 176;
        levelPanel.sequence = height;
        levelPanel.looping = false;
        levelPanel.relayer(-1, 2);
        levelPanel.register();
    }

    private static final void layoutOptions(int count, int labelStart, boolean leftAlign, boolean soundUp, int anchorY) {
        int maxLabelW = 0;
        // The last entry is left out of the width. With leftAlign it becomes the centered title
        // rather than a row.
        for (int i = 0; i < count - 1; i++) {
            String label = getLanguageName(labelStart + i);
            int labelW = measureText(label);
            if (labelW > maxLabelW) {
                maxLabelW = labelW;
            }
        }
        // Centers the widest row on x = 88, half of the 176-pixel screen width, relative to the
        // panel's own offset.
        int panelX = 88 - levelPanel.posX - (maxLabelW >> 1);
        int startY;
        if (anchorY == -1) {
            if (leftAlign) {
                // With leftAlign, 20 extra pixels leave room for the title row above the options.
                startY = levelPanel.posY + 8 + 20;
            } else {
                startY = levelPanel.posY + 8;
            }
        } else if (leftAlign) {
            startY = anchorY + 8 + 20;
        } else {
            startY = anchorY + 8;
        }
        for (int i = 0; i < count; i++) {
            if (soundUp) {
                int rawIdx = labelStart + i;
                String prefix;
                if (sceneState != 1 || rawIdx == 4522019 || rawIdx == 4522024) {
                    prefix = "_" + 0;
                } else {
                    prefix = "_" + 5;
                }
                String label = prefix + formatLabel(getLanguageName(rawIdx), 150);
                ballList[i] = allocWidget(label);
            } else {
                ballList[i] = allocWidget((String) null);
            }
            // Rows are 14 pixels apart, matching the per-row height in drawMenuBox.
            ballList[i].configure(39, panelX, startY + i * 14, -99, -99, 0, 6, 2, true);
            ballList[i].register();
        }
        // The last widget is moved to the top center as the title. pendingSequence bit 0 is set on
        // it.
        if (leftAlign) {
            ballList[count - 1].posX = 88;
            ballList[count - 1].posY = levelPanel.posY + 8;
            ballList[count - 1].pendingSequence |= 1;
        }
        visibleCount = count;
        if (labelStart != 4522010) {
            // The pointer sits 8 pixels left of the first row and 1 pixel lower. moveCursor keeps
            // the same offset when it moves the pointer.
            cueBall2.posX = ballList[0].posX - 6 - 2;
            cueBall2.posY = ballList[0].posY + 1;
            cueBall2.register();
        }
        cueBall2.pinned = true;
        cursorVisible = true;
    }

    /**
     * All slots share one position and only the first is registered. moveCursor swaps which one is
     * visible, so cursorVisible is false here.
     */
    private static final void layoutSlots(int slotCount, int labelBase, boolean soundUp) {
        int centerX = 39;
        int bottomY = 165;
        for (int i = 0; i < slotCount; i++) {
            if (soundUp) {
                int rawIdx = labelBase + i;
                String prefix;
                if (rawIdx != 4521989 && rawIdx != 4521997 && rawIdx != 4522000 && rawIdx != 4521999) {
                    prefix = "_" + 5;
                } else {
                    prefix = "_" + 0;
                }
                String label = prefix + getLanguageName(rawIdx);
                ballList[i] = allocWidget(label);
            } else {
                ballList[i] = allocWidget((String) null);
            }
            ballList[i].configure(39, 88, bottomY, -99, -99, 1, 6, 2, false);
        }
        ballList[0].register();
        visibleCount = slotCount;
        cursorVisible = false;
    }

    static final void drawPair(int imgIdxA, int imgIdxB, int topX, int topY) {
        // Anchor 20 is Graphics.TOP | LEFT. The second image is drawn directly under the first.
        screenGraphics.drawImage(imageAt(imgIdxA), topX, topY, 20);
        screenGraphics.drawImage(imageAt(imgIdxB), topX, topY + imageAt(imgIdxA).getHeight(), 20);
    }

    /**
     * activeCueIndex is reset to 0 before each layout, so the cursor always starts on the first
     * entry.
     */
    private final void setState(int newState) {
        activeCueIndex = 0;
        sceneState = newState;
        levelPanel.pinned = true;
        switch (newState) {
            case 0:
                {
                    int slotCount = 1;
                    switch (cheatCode) {
                        case 4522008:
                            {
                                String text = joinLabel(getLanguageName(4522008), findIndex(bonusBase));
                                drawMenuBox(screenGraphics, 1, 4522008, true, false, true);
                                layoutOptions(1, 4522008, false, false, -1);
                                cueBallCount = 0;
                                assignLabel(ballList[0], formatLabel(text, 150));
                                Object released = null;
                                // Adds 15 to the box height set by drawMenuBox. The 4522010 path
                                // adjusts it in the same way.
                                levelPanel.sequence += 15;
                                break;
                            }
                        case 4522010:
                            if (bonusMode == 1 && difficulty != 3 && gameMode != 4 && gameMode != 5) {
                                slotCount = 3;
                                drawMenuBox(screenGraphics, slotCount, 4522010, false, false, true);
                                layoutOptions(slotCount, 4522010, false, false, -1);
                                assignLabel(ballList[0], formatLabel(getLanguageName(4522010), 150));
                                assignLabel(ballList[2], joinLabel(getLanguageName(4522011), levelStats[activeRow][5]));
                            } else {
                                drawMenuBox(screenGraphics, 1, 4522010, true, false, true);
                                layoutOptions(1, 4522010, false, false, -1);
                                cueBallCount = 0;
                                if (gameMode == 4 && bonusMode == 1) {
                                    String text = formatLabel(joinLabel(getLanguageName(4522009), findIndex(bonusBase - 1)), 150);
                                    int lineCount = countLines(text);
                                    if (lineCount > 3) {
                                        applyFlags();
                                        // Each wrapped line beyond three takes one more row, so
                                        // the box and rows are rebuilt after applyFlags clears the
                                        // first layout.
                                        slotCount = 1 + (lineCount - 3);
                                        drawMenuBox(screenGraphics, slotCount, 4522010, true, false, true);
                                        layoutOptions(slotCount, 4522010, false, false, -1);
                                        cueBallCount = 0;
                                    }
                                    assignLabel(ballList[0], text);
                                    Object released = null;
                                    Object releasedCount = null;
                                    levelPanel.sequence += 0;
                                } else {
                                    assignLabel(ballList[0], formatLabel(getLanguageName(4522010), 150));
                                    levelPanel.sequence -= 15;
                                }
                            }
                            levelPanel.sequence += 15;
                            break;
                        default:
                            drawMenuBox(screenGraphics, 1, cheatCode, true, false, true);
                            layoutOptions(1, cheatCode, false, false, -1);
                            cueBallCount = 0;
                            assignLabel(ballList[0], formatLabel(getLanguageName(cheatCode), 150));
                            break;
                    }
                    // Every used row is centered at x = 88 and has bit 0 set in pendingSequence.
                    for (int i = 0; i < slotCount; i++) {
                        ballList[i].pendingSequence = 1;
                        ballList[i].posX = 88;
                        ballList[i].pinned = true;
                    }
                    levelPanel.looping = true;
                    break;
                }
            case 1:
                drawMenuBox(screenGraphics, 7, 4522019, true, true, true);
                layoutOptions(7, 4522019, true, true, -1);
                cueBallCount = 6;
                musicPending = false;
                for (int i = 0; i < 7; i++) {
                    ballList[i].pinned = true;
                }
                break;
            case 3:
                {
                    // The box is sized for 4 rows while 8 widgets are laid out. Widgets 3 to 5 are
                    // then moved into a second column.
                    drawMenuBox(screenGraphics, 4, 4521984, true, false, true);
                    layoutOptions(8, 4521984, true, false, -1);
                    cueBallCount = 3;
                    int maxRight = 0;
                    for (int i = 0; i < 8; i++) {
                        if (i < 3) {
                            assignLabel(ballList[i], getLanguageName(4521984 + i));
                            int right = ballList[i].posX + textWidth(getLanguageName(4521984 + i)) + 15;
                            if (right > maxRight) {
                                maxRight = right;
                            }
                        }
                        ballList[i].pinned = true;
                    }
                    if (activeWidget != null && !activeWidget.looping) {
                        musicFlag = false;
                    }
                    int column = 156;
                    assignLabel(ballList[3], getLanguageName(audioEnabled ? 4653058 : 4653059));
                    assignLabel(ballList[4], getLanguageName(musicFlag ? 4653058 : 4653059));
                    // Widgets 3 to 5 line up with rows 0 to 2 at x = 156. Widgets 3 and 4 then
                    // move a further 7 pixels right.
                    for (int i = 0; i < 3; i++) {
                        ballList[3 + i].posX = column;
                        ballList[3 + i].posY = ballList[i].posY;
                    }
                    ballList[3].kind = 90;
                    ballList[4].kind = 90;
                    ballList[3].posX = column + 7;
                    ballList[4].posX = column + 7;
                    ballList[3].pendingSequence |= 1;
                    ballList[4].pendingSequence |= 1;
                    ballList[5].kind = 81;
                    assignLabel(ballList[7], getLanguageName(4521988));
                    levelPanel.posX = 0;
                    levelPanel.dirty = true;
                    ballList[4].looping = false;
                    break;
                }
            case 4:
                drawMenuBox(screenGraphics, 4, 4522031, true, true, true);
                layoutOptions(4, 4522031, true, true, -1);
                cueBallCount = 3;
                levelPanel.dirty = true;
                break;
            case 6:
                layoutSlots(12, 4521989, true);
                cueBallCount = 12;
                // Resets the clip to the full 176 x 220 screen before the background pair is
                // drawn.
                screenGraphics.setClip(0, 0, 176, 220);
                drawPair(132, 14, 0, 0);
                resultDone = false;
                if (audioEnabled) {
                    levelPanel.pinned = false;
                }
                break;
            case 7:
                drawMenuBox(screenGraphics, 4, 4522001, true, true, true);
                layoutOptions(4, 4522001, true, true, -1);
                cueBallCount = 3;
                break;
            case 8:
                drawMenuBox(screenGraphics, 6, 4522051, true, true, true);
                layoutOptions(6, 4522051, true, true, -1);
                for (int i = 0; i < 7; i++) {
                    ballList[i].pinned = true;
                }
                cueBallCount = 5;
                break;
            case 9:
                drawMenuBox(screenGraphics, 3, 4522005, true, true, true);
                layoutOptions(3, 4522005, true, true, -1);
                cueBallCount = 2;
                break;
            case 10:
                drawMenuBox(screenGraphics, 7, 4522057, true, true, true);
                layoutOptions(7, 4522057, true, false, -1);
                levelPanel.posX -= 6;
                levelPanel.frameIndex += 12;
                for (int i = 0; i < 7; i++) {
                    ballList[i].pinned = true;
                    if (i < 6) {
                        assignLabel(ballList[i], getLanguageName(4522057 + i));
                    }
                }
                cueBall2.posX = ballList[0].posX - 6 - 2;
                assignLabel(ballList[6], getLanguageName(4522072));
                cueBallCount = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Releases every visible row back to the pool. The panel is unregistered only for layouts that
     * showed the pointer.
     */
    private static final void applyFlags() {
        if (sceneState == 1) {
            musicPending = true;
        } else if (sceneState == 6) {
            resultDone = true;
        }
        for (int i = 0; i < visibleCount; i++) {
            ballList[i].pinned = false;
            resetWidget(ballList[i]);
        }
        if (cursorVisible) {
            levelPanel.unregister();
        }
        // In state 0 the pointer is not unregistered here.
        if (sceneState != 0) {
            cueBall2.unregister();
        }
    }

    private final int moveCursor(boolean rmap, boolean notag) {
        int heading = 1;
        if (stateStack[this.stackTop] == 37) {
            int unc = 0;
        }
        // heading1 can range from -2 to 2 when keys from both pairs are held.
        int heading1 = this.checkDirection(131076, 1048832);
        if (!notag) {
            heading1 += this.checkDirection(262160, 524352);
        }
        if (heading1 != 0 || lastRow > 0) {
            if (!cursorVisible && lastRow <= 0) {
                if (heading1 != 0) {
                    if (!rmap) {
                        ballList[activeCueIndex].unregister();
                        // Adding cueBallCount keeps the index non-negative before the modulo. For
                        // example, index 0 with heading -1 and 12 slots gives 11.
                        activeCueIndex = (activeCueIndex + heading1 + cueBallCount) % cueBallCount;
                        ballList[activeCueIndex].register();
                    } else if (heading1 < 0) {
                        slideDir = -15;
                        ballList[(activeCueIndex - 2 + cueBallCount) % cueBallCount].register();
                        activeCueIndex = (activeCueIndex - 1 + cueBallCount) % cueBallCount;
                    } else if (heading1 > 0) {
                        slideDir = 15;
                        ballList[(activeCueIndex + 2 + cueBallCount) % cueBallCount].register();
                        activeCueIndex = (activeCueIndex + 1 + cueBallCount) % cueBallCount;
                    }
                }
            } else {
                if (stateStack[this.stackTop] != 37) {
                    cueBall2.drawBand(screenGraphics, 0, 0);
                }
                ballList[activeCueIndex].dirty = true;
                activeCueIndex = (activeCueIndex + heading1 + cueBallCount) % cueBallCount;
                cueBall2.posX = ballList[activeCueIndex].posX - 6 - 2;
                cueBall2.posY = ballList[activeCueIndex].posY + 1;
                cueBall2.dirty = true;
                // While lastRow counts down, every row is marked dirty, not just the two that
                // changed.
                if (lastRow > 0) {
                    lastRow--;
                    for (int i = 0; i < cueBallCount; i++) {
                        ballList[i].dirty = true;
                    }
                } else {
                    ballList[activeCueIndex].dirty = true;
                }
            }
        }
        return heading1;
    }

    /**
     * Shifts each label to the previous widget and puts the new text in the last one. cueBallCount
     * must be at least 1.
     */
    private static final void shiftLabelsUp(int rawIdx) {
        for (int i = 0; i < cueBallCount - 1; i++) {
            assignLabel(ballList[i], labelTexts[ballList[i + 1].sequence]);
        }
        assignLabel(ballList[cueBallCount - 1], getLanguageName(rawIdx));
    }

    /**
     * Shifts labels toward the end and puts the new text in the first widget.
     */
    private static final void shiftLabelsDown(int rawIdx) {
        for (int i = cueBallCount - 1; i > 0; i--) {
            assignLabel(ballList[i], labelTexts[ballList[i - 1].sequence]);
        }
        assignLabel(ballList[0], getLanguageName(rawIdx));
    }

    private final int checkDirection(int negKey, int posKey) {
        // If both keys are held, the negative direction wins.
        if (this.keyPressed(negKey)) {
            return -1;
        } else {
            return this.keyPressed(posKey) ? 1 : 0;
        }
    }

    // Snapshot of the balls and camera, brought back by restoreState.
    private final void saveState() {
        for (int i = 0; i < 16; i++) {
            ballShadows[i].copyFrom(balls[i]);
            savedFlags[i] = balls[i].arrived;
            savedY[i] = balls[i].priority;
            savedFrames[i] = balls[i].frame;
        }
        savedCount = bestScore;
        copyVectors(snapshotA, cameraOffset);
        savedHasTarget = hasTarget;
        copyVectors(snapshotB, cameraPath);
        if (dirtyCache) {
            dirtyCache = false;
        }
    }

    private static final void restoreState() {
        for (int i = 0; i < 16; i++) {
            // A ball that finished after the snapshot gets its actor re-registered at sequence 2.
            // Copying the state back alone would not make it visible again.
            if (balls[i].finished && !ballShadows[i].finished) {
                balls[i].actor.sequence = 2;
                balls[i].actor.register();
            }
            balls[i].copyFrom(ballShadows[i]);
            balls[i].arrived = savedFlags[i];
            balls[i].priority = savedY[i];
            balls[i].frame = savedFrames[i];
            // Each ball is updated after all its fields are restored, so the update sees the
            // restored values.
            balls[i].update();
        }
        copyVectors(cameraOffset, snapshotA);
        bestScore = savedCount;
        hasTarget = savedHasTarget;
        copyVectors(cameraPath, snapshotB);
        boardView.update();
    }

    private static final void nextPhase() {
        // Pairs are consumed in order. phaseTimer advances only when a pair is taken, and once it
        // is used up the service fields are reset to -1 and undoStack to null.
        if (phaseTimer >= collisionCount) {
            serviceFrom = -1;
            serviceTo = -1;
            selectedFrom = 0;
            repaintFlag = 0;
            undoStack = null;
        } else {
            selectedFrom = collisionPairs[phaseTimer][1].type;
            repaintFlag = collisionPairs[phaseTimer][0].type;
            serviceFrom = collisionPairs[phaseTimer][0].slot;
            serviceTo = collisionPairs[phaseTimer][1].slot;
            undoStack = collisionPairs[phaseTimer++];
        }
    }

    /**
     * Toggles currentPlayer between 0 and 1 and keeps the previous value in lastSlot.
     */
    private static final void nextLanguage() {
        lastSlot = currentPlayer;
        if (++currentPlayer > 1) {
            currentPlayer = 0;
        }
    }

    private static final void previousLanguage() {
        lastSlot = currentPlayer;
        if (--currentPlayer < 0) {
            currentPlayer = 1;
        }
    }
}
