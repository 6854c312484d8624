/*
 * Runs the screen for talking to one character, as a dialog state machine kept in rankA. The
 * states move between showing the character's text, a circular action menu, action animations and
 * a full-screen board view. runDialog is called once per phase (update, paint, enter, leave,
 * redraw) and first forwards the same phase to the mode beneath it on modeStack, so the underlying
 * screen keeps updating and drawing. Menus are byte arrays of item ids kept on a Stack, and the
 * top array is the visible menu. Choosing an item either pushes a submenu or runs applyAction,
 * which changes the character's health and the shared energy. isLocked and groupValue read the
 * same stack top, so they only give meaningful answers after the enter phase has pushed the root
 * menu.
 */
package QuateTix;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Keeps almost all dialog state in static fields shared by every phase of runDialog; the instance
 * fields hold the graphics target and the playback and loop flags.
 */
public final class ByteCodec extends Canvas implements Runnable {
    static boolean initialized;
    private static boolean recordStoreOpen;
    byte[][] blocks;
    private Player player = null;
    private boolean playing = false;
    private int currentTrack = -1;
    /**
     * Keys held on the previous frame; every input test uses keyState & ~prevKeys, so only a key
     * pressed this frame counts and a held key does not repeat the action.
     */
    static int prevKeys;
    static int keyState;
    static int tickCount;
    static boolean resetPending;
    static int[] values = new int[16];
    private static long startTime;
    private static long pauseStart;
    private static int[] counters = new int[5];
    private volatile boolean running;
    private volatile boolean paintPending;
    static long elapsed = 0L;
    /**
     * Time since the previous frame; each countdown here (stateTimer, hintTimer, blinkTimer)
     * subtracts it once per update.
     */
    static int frameDelta = 0;
    private Graphics graphics;
    static Random random = new Random();
    private static int delay = 2000;
    private static long lastTick = 0L;
    /**
     * Stack of screen modes; runDialog passes modeStack[mode - 1] to dispatchMode to reach the
     * screen beneath it, and it handles input only when mode equals modeDepth.
     */
    private static int[] modeStack = new int[8];
    private static int modeDepth = 0;
    private boolean active = false;
    static byte[] healthSteps = {0, 30, 65, 125};
    static String[] names = new String[9];
    static int[][][] grid;
    static String[] strings;
    static byte[] data;
    static byte[][] tables;
    static String[] menuLabels;
    private static byte[] actionCosts;
    private static byte[] actionValues;
    private static byte[] partnerIndex;
    private static String[] texts;
    static byte[] actionTiers;
    /**
     * Indexed by a tier (actionTiers entries) or by a root menu item minus 58; applyAction scans
     * its first seven entries as the levels that both health and partner score may reach.
     */
    private static byte[] thresholds;
    private static String[] rankTitles;
    static byte[] groupIndex;
    private static byte[] itemSprites;
    /**
     * Cursor into the menu array on top of stack; it is used as an index into that array, so it
     * must stay below its length.
     */
    private static int selectedItem;
    static boolean unlocked;
    private static int offset;
    private static Sprite menuFont;
    private static int count;
    private static boolean skipped = false;
    private static Image barImage;
    private boolean started;
    private long startMillis;
    static String[] lines;
    private static byte[] buffer;
    private static String title;
    private static byte[] output;
    private static boolean panelDirty;
    private static int pauseTime;
    static short[] offsetTable;
    static byte[] flags;
    static short[][] shortTables;
    static byte lastChoice;
    private static int cursorColumn;
    private static byte[] flagged = new byte[8];
    private static Sprite buttonFont;
    private static Sprite lockedSprite;
    private static boolean busy3;
    private static boolean dataLoaded;
    static boolean inGame;
    static int currentSlot;
    static boolean canSpawn;
    private static Actor bonusPanel;
    /**
     * Menu stack of byte arrays; the top array is drawn as the ring of items, and stack.size()
     * gives the menu depth used by state 4 and state 6.
     */
    private static Stack stack = new Stack();
    private static String[] localLabels;
    private static int[] levels = new int[4];
    /**
     * Root menu, built once in the enter phase: items 58 to 64 open the submenus mapped in state
     * 3, and 57, which ends every menu array, is the back entry.
     */
    private static byte[] saveBytes;
    private static byte[] sequenceLow;
    private static byte[] sequenceMid;
    private static byte[] sequenceHigh;
    private static byte[] sequenceSmall;
    private static byte[] sequenceWide;
    private static byte[] sequenceChoice;
    private static byte[] sequenceExtra;
    /**
     * Submenus reached from items 28 to 33 of sequenceChoice, in that order; groupValue finds
     * which one is on top by reference comparison.
     */
    private static byte[][] sequenceGroups;
    private static Sprite mainPanel;
    private static Sprite boss;
    private static Sprite boardPanel;
    /**
     * Dialog state: 0 loads text, 1 pages text, 3 runs the menu, 4 pushes or pops a submenu, 5 and
     * 6 play action animations, 9 and 10 show the board, and 8 and 11 leave to mode 10.
     */
    private static int rankA;
    /**
     * Submenu chosen in state 3 for state 4 to push; null tells state 4 to pop one level or close.
     */
    private static byte[] currentSequence;
    /**
     * Index of the character being talked to in Actor.actors and in the per-character arrays; 0
     * means no character, which hides the header and closes the dialog when no text loads.
     */
    private static int choiceIndex;
    /**
     * Countdown shared by the states: a short wait before text paging accepts keys, the length of
     * each action animation, and the board delay.
     */
    private static int stateTimer;
    /**
     * Together with hintY, scrolls the board caption upward by 2 pixels every 300 time units.
     */
    private static int hintTimer;
    private static int hintY;
    /**
     * Flashes the health bar every 250 time units while lastScore differs from the stored health.
     */
    private static int blinkTimer;
    private static boolean blinkOn;
    private static boolean boardReady;
    /**
     * Health computed by applyAction; it is stored with setHealth only when the reaction animation
     * ends, so until then the bar blinks between old and new.
     */
    private static short lastScore;
    private static int pendingLevel;
    /**
     * Use counts per character and action, 9 by 38, which make a third or later use of the same
     * action stop rewarding.
     */
    private static byte[][] useCounts = new byte[9][38];
    private static String currentText;
    private static String labelText;
    private static String overlayText;
    /**
     * Text offset where the current page starts; layoutText draws from here.
     */
    private static int cursorIndex2;
    /**
     * Set by layoutText in the paint phase and read in the next update: the offset where the
     * following page starts, or -1 when the text has no further page.
     */
    private static int choiceResult;
    /**
     * Start offsets of earlier pages, at most 10, so a back key can return to the previous page.
     */
    private static short[] history;
    private static short historySize;
    private static boolean autoAdvance2;
    private static int menuDepth;
    private static boolean pendingRedraw;
    private static boolean needsUpdate;
    /**
     * Menu cursor kept across a full redraw (phase 4) and reset to 0 on entering the dialog.
     */
    private static int savedCursor = 0;
    static byte[] dataBlockS;
    static boolean fastMode;
    static boolean paused2;
    private static boolean busy = false;
    static int ending;
    static long clockMillis;
    private static int actionCount = 0;
    private static Sprite detailPanel;
    private static Sprite textPanel;
    /**
     * Partner scores, indexed through partnerIndex[character] rather than by character.
     */
    private static short[] scores = new short[5];
    /**
     * Shared energy; actions subtract their cost from it, and isLocked compares it with the cost
     * to grey out items.
     */
    private static short energy;
    private static byte multiplier = 1;
    private static byte[] bonusFlags = new byte[4];
    /**
     * Health per character, shown against a maximum of 125 and compared with thresholds.
     */
    private static byte[] healths = new byte[9];
    private static byte[] lookupB = new byte[9];
    private static byte[] lookupC = new byte[9];
    private static byte currentSlot2;
    /**
     * Pairs of requirements per character and action: first the health needed, then the partner
     * score needed, 38 actions per character.
     */
    private static byte[] costTable;
    static byte activeIndex;
    private static boolean finished3;
    static int recordCount;

    // phase: 0 update, 1 paint, 2 enter, 3 leave, 4 force a full redraw
    private void runDialog(int phase, int mode, int[] context) {
        // Update phase: the mode beneath is updated first, and then input and states are handled
        // only when this dialog is the top mode.
        if (phase == 0) {
            dispatchMode(mode - 1, modeStack[mode - 1], 0, context);
            if (mode == modeDepth) {
                // Leaves for screen 13 on a new press of this key, unless the top mode is 37.
                if ((keyState & ~prevKeys & 0x800) != 0
                        && modeStack[modeDepth] != 37) {
                    needsUpdate = true;
                    switchScreen(13, context);
                }
                stateTimer -= frameDelta;
                // States 1, 3 and 10 mark the panel dirty themselves; every other state repaints
                // every frame so its animations keep moving.
                if (rankA != 3 && rankA != 1 && rankA != 10)
                    panelDirty = true;
                dialog: switch (rankA) {
                    // Both leave states close the dialog and enter mode 10, keeping the chosen
                    // character in bonusPanel.
                    case 8:
                    case 11:
                        leaveDialog();
                        canSpawn = true;
                        finishDialog(true);
                        setMode(10, true, context);
                        fastMode = true;
                        bonusPanel = Actor.actors[choiceIndex];
                        break;
                    case 0: {
                        // Loads the next text for the character; a null text moves to the menu, or
                        // closes the dialog when there is no character.
                        if (choiceIndex != 0 && lookupC[choiceIndex] != 1)
                            showNotice(
                                    3211443 + choiceIndex - 1,
                                    choiceIndex);
                        currentText = Actor.actors[choiceIndex].loadText();
                        if (currentText != null) {
                            // A text of the form ">>>N" carries no dialog: N becomes pendingLevel
                            // and state 11 leaves to mode 10, e.g. ">>>4" gives 4.
                            if (currentText.startsWith(">>>")) {
                                pendingLevel = Integer
                                        .parseInt(currentText.substring(3));
                                currentSlot = ending;
                                rankA = 11;
                            } else {
                                // A leading "@" is removed and marks the text as the last one, so
                                // paging past its end closes the dialog instead of returning to
                                // state 0.
                                if (currentText.startsWith("@")) {
                                    currentText = currentText.substring(1,
                                            currentText.length());
                                    autoAdvance2 = true;
                                } else if (currentText.startsWith("#")) {
                                    cursorColumn = choiceIndex - 1;
                                    flagged[cursorColumn] = 1;
                                    panelDirty = true;
                                    switchScreen(16, context);
                                    return;
                                }
                                // Starts paging at offset 0 with an empty history; the 50 wait
                                // keeps the key that opened the dialog from also turning the page.
                                historySize = 0;
                                cursorIndex2 = 0;
                                stateTimer = 50;
                                rankA = 1;
                            }
                        } else if (choiceIndex == 0) {
                            canSpawn = true;
                            finishDialog(true);
                        } else {
                            rankA = 3;
                            needsUpdate = true;
                        }
                        break;
                    }
                    // Sets up the board view: the player's bonus view and the character's newly
                    // created view at fixed positions, then moves on to state 10.
                    case 9:
                        Actor.actors[Actor.playerIndex].bonusView
                                .setPosition(87, 170);
                        Actor.actors[Actor.playerIndex].bonusView
                                .setSequence(19);
                        boardPanel = Actor.actors[choiceIndex]
                                .createView();
                        boardPanel.setPosition(78, 168);
                        boardPanel.setSequence(18);
                        // When the board was already finished or paused2 is set, the timer is 0,
                        // so the next paint makes the board ready at once and shows no caption.
                        stateTimer = !finished3 && !paused2 ? 25000 : 0;
                        dataLoaded = true;
                        overlayText = formatMessage(
                                readString(
                                        3211473 + choiceIndex - 1), 0,
                                null, 0);
                        hintTimer = 300;
                        hintY = 210;
                        playSound(20, true);
                        rankA++;
                        break;
                    // The board accepts its close keys only after the paint phase sets boardReady,
                    // which needs stateTimer to run out first.
                    case 10:
                        hintTimer -= frameDelta;
                        if (hintTimer <= 0) {
                            hintY -= 2;
                            hintTimer = 300;
                        }
                        if (boardReady
                                && (keyState & ~prevKeys & 0x208020) != 0) {
                            // Only the first close queues the result message, with 1 when this
                            // character is activeIndex, and schedules event 48; finished3 stops it
                            // from happening again.
                            if (!finished3 && !paused2) {
                                finished3 = true;
                                lastChoice = 0;
                                queueMessage(3211483, currentSlot2, 3211483, -1,
                                        new short[] { choiceIndex == activeIndex ? (short) 1
                                                : (short) 0 });
                                scheduleEvent(48, clockMillis,
                                        new short[] { -2, -1, (short) (recordCount - 1) });
                            }
                            // Releases the board sprite and leaves through the same path as states
                            // 8 and 11; the case then falls through to the shared break.
                            boardPanel.release();
                            boardPanel = null;
                            dataLoaded = false;
                            leaveDialog();
                            canSpawn = true;
                            finishDialog(true);
                            setMode(10, true, context);
                        }
                    case 2:
                    case 7:
                    default:
                        break;
                    case 1:
                        // Input waits until the 50 delay has passed after each page turn.
                        if (stateTimer <= 0) {
                            if ((keyState & ~prevKeys & 0x308120) != 0) {
                                pendingRedraw = true;
                                // When the whole text fit, confirm returns to state 0 to load the
                                // next text, or closes the dialog if the text was marked with "@".
                                if (choiceResult == -1) {
                                    if (autoAdvance2) {
                                        autoAdvance2 = false;
                                        canSpawn = true;
                                        finishDialog(true);
                                        active = false;
                                        return;
                                    }
                                    rankA--;
                                } else {
                                    // Saves the current page start before moving on; at 10 entries
                                    // the count drops back to 9, so later pushes overwrite the
                                    // last slot and never pass the array end.
                                    history[historySize++] = (short) cursorIndex2;
                                    if (historySize == 10)
                                        historySize--;
                                    cursorIndex2 = choiceResult;
                                    stateTimer = 50;
                                }
                                panelDirty = true;
                            } else if ((keyState & ~prevKeys & 0x24004) != 0) {
                                pendingRedraw = true;
                                if (historySize - 1 >= 0) {
                                    cursorIndex2 = history[--historySize];
                                    stateTimer = 50;
                                }
                                panelDirty = true;
                            }
                        }
                        break;
                    // Applies the submenu choice from state 3: push it, or with null pop one
                    // level, and close the dialog instead when only the root menu is left.
                    case 4:
                        if (currentSequence != null) {
                            pushState(currentSequence);
                            rankA = 3;
                        } else if (stack.size() <= 1) {
                            canSpawn = true;
                            finishDialog(true);
                            active = false;
                        } else {
                            popState();
                            rankA = 3;
                        }
                        panelDirty = true;
                        needsUpdate = true;
                        break;
                    case 3: {
                        // Minutes since midnight from the two calendar fields, e.g. 07:30 gives
                        // 450, which lies in the closed range; finishDialog does not return, so
                        // the menu is still processed this frame.
                        int minutes = getCalendarField(0L,
                                11) * 60 + getCalendarField(
                                        0L, 12);
                        // from 06:00 to 12:00 the dialog is closed
                        if (minutes >= 360 && minutes < 720) {
                            canSpawn = true;
                            finishDialog(true);
                        }
                        // navigateMenu moves selectedItem within the top menu's length and returns
                        // a non-negative value only when an item is chosen.
                        int previousItem = selectedItem;
                        int selection = navigateMenu(
                                ((byte[]) stack.peek()).length);
                        savedCursor = selectedItem;
                        if (previousItem != selectedItem)
                            panelDirty = true;
                        if (selection >= 0) {
                            // Choosing a locked item does nothing; the rest of this frame is
                            // skipped.
                            if (!isLocked(
                                    selectedItem)) {
                                actionCount = 0;
                                switch (((byte[]) stack
                                        .peek())[selectedItem]) {
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                        // Items 28 to 33 open sequenceGroups[item - 28], e.g. item
                                        // 30 opens the third group.
                                        currentSequence = sequenceGroups[((byte[]) stack
                                                .peek())[selectedItem]
                                                - 28];
                                        rankA++;
                                        break dialog;
                                    // Item 37 opens the board only when both the character's
                                    // health and the partner score are at least 125; otherwise it
                                    // falls below and plays as a normal action.
                                    case 37:
                                        if (healths[choiceIndex] >= 125 && scores[partnerIndex[choiceIndex]] >= 125) {
                                            rankA = 9;
                                            break dialog;
                                        }
                                        break;
                                    // The back item: state 4 pops the menu, or closes the dialog
                                    // at the root.
                                    case 57:
                                        currentSequence = null;
                                        rankA++;
                                        break dialog;
                                    // Items 58 to 64 of the root menu open their fixed submenus.
                                    case 58:
                                        currentSequence = sequenceLow;
                                        rankA++;
                                        break dialog;
                                    case 59:
                                        currentSequence = sequenceHigh;
                                        rankA++;
                                        break dialog;
                                    case 60:
                                        currentSequence = sequenceMid;
                                        rankA++;
                                        break dialog;
                                    case 61:
                                        currentSequence = sequenceSmall;
                                        rankA++;
                                        break dialog;
                                    case 62:
                                        currentSequence = sequenceWide;
                                        rankA++;
                                        break dialog;
                                    case 63:
                                        currentSequence = sequenceChoice;
                                        rankA++;
                                        break dialog;
                                    case 64:
                                        currentSequence = sequenceExtra;
                                        rankA++;
                                        break dialog;
                                    default:
                                        break;
                                }
                                // Every other item is an action: its icon animates for 2000 in
                                // state 5 before applyAction runs.
                                stateTimer = 2000;
                                buttonFont
                                        .setSequence(itemSprites[((byte[]) stack
                                                .peek())[selectedItem]]);
                                rankA = 5;
                                playSound(22, true);
                            }
                            break;
                        }
                        // A new press of this key backs out one menu level like item 57.
                        if ((keyState & ~prevKeys & 0x4000) != 0) {
                            currentSequence = null;
                            needsUpdate = true;
                            rankA++;
                        }
                        break;
                    }
                    // When the icon animation ends, the action is applied and the character's
                    // reaction sprite and sound are chosen from the result's sign, with -100 for a
                    // repeated action.
                    case 5:
                        buttonFont.update();
                        if (stateTimer <= 0) {
                            int result = applyAction(
                                    choiceIndex, ((byte[]) stack
                                            .peek())[selectedItem]);
                            if (result == -100) {
                                boss.setSequence(41);
                                playSound(25, true);
                            } else if (result > 0) {
                                boss.setSequence(38);
                                playSound(23, true);
                            } else if (result < 0) {
                                boss.setSequence(39);
                                playSound(24, true);
                            } else {
                                boss.setSequence(40);
                                playSound(25, true);
                            }
                            stateTimer = 2000;
                            rankA++;
                        }
                        break;
                    // Shows the reaction for 2000, then stores lastScore as the new health, capped
                    // at 94 while bonusFlags[2] is 0.
                    case 6:
                        boss.update();
                        blinkTimer -= frameDelta;
                        if (blinkTimer <= 0) {
                            if (lastScore != healths[choiceIndex]) {
                                blinkOn = !blinkOn;
                                blinkTimer = 250;
                            }
                        }
                        if (stateTimer <= 0) {
                            int oldPlayerScore = levelOf(
                                    choiceIndex);
                            if (lastScore > 94
                                    && bonusFlags[2] == 0) {
                                lastScore = 94;
                                showNotice(3211472,
                                        choiceIndex);
                            }
                            setHealth(choiceIndex, lastScore);
                            updateLabel();
                            // Only a group item (38 to 56) with a positive reaction (sequence 38)
                            // leaves through state 8, with pendingLevel = item - 38, e.g. item 40
                            // gives 2; all others reload text in state 0.
                            if (((byte[]) stack.peek())[selectedItem] < 38
                                    || ((byte[]) stack
                                            .peek())[selectedItem] >= 57
                                    || boss.sequenceId != 38) {
                                blinkOn = true;
                                rankA = 0;
                            } else {
                                blinkOn = true;
                                pendingLevel = ((byte[]) stack
                                        .peek())[selectedItem] - 38;
                                currentSlot = groupValue();
                                rankA = 8;
                            }
                            int newPlayerScore = levelOf(
                                    choiceIndex);
                            short oldNpcScore = scores[partnerIndex[choiceIndex]];
                            // The threshold comes from the root item found through levels at the
                            // current menu depth minus 58, the same mapping isLocked uses for root
                            // items.
                            byte threshold = thresholds[saveBytes[levels[stack
                                    .size()
                                    - 1]]
                                    - 58];
                            // If the character fell a level and is now below the threshold, or the
                            // partner score is below it, the menu stack is reset to the root menu.
                            if ((newPlayerScore < oldPlayerScore
                                    && healths[choiceIndex] < threshold)
                                    || scores[partnerIndex[choiceIndex]] < threshold) {
                                stack.removeAllElements();
                                pushState(saveBytes);
                            }
                        }
                        break;
                    }
            }
        } else if (phase == 4) {
            panelDirty = true;
            needsUpdate = true;
            pendingRedraw = true;
            selectedItem = savedCursor;
        } else if (phase == 1) {
            // Paint is skipped when nothing changed, except on the board, whose sprites and
            // caption move every frame.
            if (!panelDirty && rankA != 10)
                return;
            dispatchMode(mode - 1, modeStack[mode - 1],
                    1, context);
            // Header box for a character: name, portrait frame 45 + choiceIndex - 1, and while
            // blinkOn the health bar and "health/125".
            if (choiceIndex != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 139, 23);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 140, 24);
                textPanel.drawString(graphics,
                        names[choiceIndex], 21, 9, 0, 4);
                buttonFont.paintFrame(graphics,
                        45 + choiceIndex - 1, 11, 13, 0);
                if (blinkOn) {
                    graphics.setColor(16777215);
                    drawBar(healths[choiceIndex], 125, null,
                            22, 11);
                    textPanel.drawString(graphics,
                            new StringBuffer().append(
                                    healths[choiceIndex])
                                    .append("/").append(125)
                                    .toString(),
                            22, 23, 0, 4);
                    // The rank title is drawn 3 pixels further right once health has three digits.
                    textPanel.drawString(graphics, labelText,
                            healths[choiceIndex] > 99 ? 63 : 60,
                            23, 0, 4);
                }
            }
            switch (rankA) {
                // Speech bubble; with a menuDepth above 0 an icon is drawn in it and the text area
                // shrinks by 22 pixels.
                case 1: {
                    pendingRedraw = false;
                    int width = 170;
                    int x = 0;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(x + 1, 162,
                            width + 3, 45, 12,
                            12);
                    graphics.setColor(0);
                    graphics.drawRoundRect(x, 162,
                            width + 5 - 1, 44, 12,
                            12);
                    if (menuDepth > 0) {
                        buttonFont.paintFrame(graphics,
                                45 + menuDepth - 1,
                                x + 14, 176, 0);
                        x += 22;
                        width -= 22;
                    }
                    // layoutText draws the page from cursorIndex2 and returns where the next page
                    // starts, which the update phase uses for paging.
                    choiceResult = detailPanel
                            .layoutText(graphics, currentText,
                                    cursorIndex2, currentText.length(),
                                    x + 4, 164,
                                    width - 2,
                                    41, 10, 0);
                    // The marker frame 58 is drawn only when more text follows.
                    if (choiceResult != -1) {
                        buttonFont.paintFrame(graphics,
                                58, 88, 220, 0);
                    }
                    drawSoftKeys(textPanel, -1,
                            0);
                    break;
                }
                case 0:
                case 8:
                case 11:
                    break;
                case 5:
                // State 5 draws the action icon over the player and state 6 the reaction over the
                // character, each above a bubble frame.
                case 6: {
                    Actor npc = rankA == 5
                            ? Actor.actors[Actor.playerIndex]
                            : Actor.actors[choiceIndex];
                    Sprite sprite = rankA == 5 ? buttonFont
                            : boss;
                    // Clamps the actor's x to 20..156 and writes it back, so the bubble stays on
                    // screen.
                    int x = Math.max(20, Math.min(npc.activeView.posX,
                            156));
                    npc.activeView.posX = Math
                            .max(
                                    20,
                                    Math.min(
                                            npc.activeView.posX,
                                            156));
                    int y = npc.activeView.posY
                            - 55;
                    if (currentSequence == sequenceMid && rankA == 5)
                        y -= 2;
                    buttonFont.paintFrame(graphics, 37,
                            x, y, 0);
                    sprite.posX = x;
                    sprite.posY = npc.activeView.posY
                            - 70;
                    sprite.paint(graphics);
                    break;
                }
                // The board covers the whole 176 by 220 screen; the caption is clipped to a 36
                // pixel band so it scrolls out of view as hintY falls.
                case 10:
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(3158064);
                    graphics.fillRect(0, 0, 176, 220);
                    if (!finished3 && !paused2) {
                        graphics.setClip(0, 172, 176,
                                36);
                        textPanel.drawWrapped(graphics,
                                overlayText, 5, hintY,
                                171, 200, 12, 4);
                        graphics.setClip(0, 0, 176, 220);
                    }
                    boardPanel.update();
                    boardPanel.paint(graphics);
                    Actor.actors[Actor.playerIndex].bonusView
                            .update();
                    Actor.actors[Actor.playerIndex].bonusView
                            .paint(graphics);
                    // The board becomes ready here, in paint, once the timer ends; the caption
                    // scroll restarts and the timer is set to 25000 again.
                    if (stateTimer <= 0) {
                        boardReady = true;
                        hintTimer = 300;
                        hintY = 210;
                        stateTimer = 25000;
                    }
                    if (boardReady)
                        drawSoftKeys(textPanel,
                                -1, 0);
                    break;
                default: {
                    // menu items are laid out on a circle, angles in degrees, 14-bit fixed point trig
                    byte[] items = (byte[]) stack.peek();
                    // Item i is drawn at angle 90 + (selectedItem - i) * step, so the selected
                    // item is always at the top; e.g. 8 items give step 45, and with selectedItem
                    // 2 item 0 sits at 180 degrees, x 43, y 120.
                    int step = 360 / items.length;
                    int angle = 90 + selectedItem * step;
                    int index = 0;
                    mainPanel.paint(graphics);
                    try {
                        for (int drawn = 0; drawn < items.length; drawn++) {
                            Sprite sprite = buttonFont;
                            if (isLocked(index)) {
                                sprite = lockedSprite;
                                sprite.sequenceId = buttonFont.sequenceId;
                            }
                            // The ring has radius 45 around (88, 120); y subtracts because screen
                            // y grows downward.
                            sprite.setPosition(
                                    88 + (45 * cosine(angle) >> 14),
                                    120 - (45 * sine(angle) >> 14));
                            sprite.sequenceId = itemSprites[items[index]];
                            sprite.frame = 0;
                            sprite.paint(graphics);
                            angle -= step;
                            index++;
                        }
                    } catch (Exception exception) {
                    }
                    drawCaption(
                            localLabels[items[selectedItem]], 37,
                            -1, 20);
                    drawSoftKeys(textPanel, 1, 0);
                    break;
                }
            }
            panelDirty = false;
        } else if (phase == 2) {
            rankA = 0;
            savedCursor = 0;
            if (saveBytes == null) {
                saveBytes = (new byte[] { 58, 59, 60, 61, 62, 63, 64, 57 });
                sequenceLow = (new byte[] { 0, 1, 2, 3, 4, 5, 6, 57 });
                sequenceHigh = (new byte[] { 7, 8, 9, 57 });
                sequenceMid = (new byte[] {
                        10, 12, 16, 14, 13, 11, 17, 15, 57 });
                sequenceSmall = (new byte[] { 18, 19, 20, 57 });
                sequenceWide = (new byte[] {
                        21, 22, 23, 24, 25, 26, 27,
                        57 });
                sequenceChoice = (new byte[] { 28, 29, 30, 31, 33, 57 });
                sequenceExtra = (new byte[] { 34, 35, 36, 37, 57 });
                // A group's index here must match its item 28 + index in sequenceChoice and its
                // entry in dataBlockS for groupValue.
                sequenceGroups = (new byte[][] {
                        { 38, 39, 40, 41, 57 },
                        { 42, 43, 44, 57 }, { 45, 46, 47, 57 }, { 48, 49, 50, 57 },
                        { 57 }, { 54, 55, 56, 57 } });
            }
            // Sprites are created once and reused by later dialogs.
            if (boss == null) {
                mainPanel = new Sprite(
                        7367972);
                mainPanel.setSequence(52);
                mainPanel.setPosition(88, 81);
                boss = new Sprite(7367972);
                loadSprites();
            }
            // Slots 10 to 17 of menuLabels take the character names in this order before the
            // labels are set.
            menuLabels[10] = names[1];
            menuLabels[11] = names[6];
            menuLabels[12] = names[2];
            menuLabels[13] = names[5];
            menuLabels[14] = names[4];
            menuLabels[15] = names[8];
            menuLabels[16] = names[3];
            menuLabels[17] = names[7];
            setMenu(menuLabels);
            pushState(saveBytes);
            selectedItem = 0;
            blinkOn = true;
            blinkOn = true;
            updateLabel();
            // Places the player relative to the chosen character; there is none to align with when
            // choiceIndex is 0.
            if (choiceIndex != 0)
                Actor.actors[Actor.playerIndex]
                        .alignWith(Actor.actors[choiceIndex]);
            busy3 = true;
            busy = false;
            inGame = true;
            boardReady = false;
            history = (new short[10]);
            pendingRedraw = needsUpdate = panelDirty = true;
            actionCount = 0;
        } else if (phase == 3) {
            labelText = null;
            Actor.actors[Actor.playerIndex].setFlagBit(128,
                    false);
            busy3 = false;
            inGame = false;
            history = null;
            menuDepth = 0;
        }
    }

    /**
     * Formats the rank title for the character's current level into the header label.
     */
    private static void updateLabel() {
        labelText = formatMessage(
                rankTitles[levelOf(
                        choiceIndex)],
                choiceIndex, null, 0);
    }

    // Applies an action of the current menu to a character and returns the health change,
    // or -100 when the action was repeated too often to count.
    private static int applyAction(int character, int action) {
        // Group actions 38 to 56 share one entry per group: 28 + group, minus 1 for any group but
        // 0, so groups 0 and 1 both give 28 and group 3 gives 30.
        if (action >= 38 && action <= 56) {
            byte group = groupValue();
            action = 28 + group + (group == 0 ? 0 : -1);
        } else
            advanceClock(0, 0, 15);
        energy -= actionCosts[action];
        // The use count rises before it is tested below, so the first use sees 1.
        useCounts[character][action]++;
        byte health = healths[character];
        // Entry pair for character c and action a starts at (c - 1) * 76 + a * 2, e.g. character
        // 2, action 5 gives 86 and 87.
        int healthNeeded = (costTable[(character - 1) * 38 * 2 + action * 2 + 0]);
        int scoreNeeded = (costTable[(character - 1) * 38 * 2 + action * 2 + 1]);
        // 127 marks a requirement that can never be met, since 999 is above any byte value.
        if (healthNeeded == 127)
            healthNeeded = 999;
        if (scoreNeeded == 127)
            scoreNeeded = 999;
        byte partner = partnerIndex[character];
        short partnerScore = scores[partner];
        int change = 0;
        // Action 20 always costs its value and clears lookupB for the character.
        if (action == 20) {
            change = -actionValues[action];
            lookupB[choiceIndex] = 0;
        } else if (health >= healthNeeded && partnerScore >= scoreNeeded) {
            // Full reward: (3 * value - 1) * multiplier, e.g. value 3 and multiplier 2 give 16.
            change = ((3 * actionValues[action]
                    - 1) * multiplier);
            byte tier = thresholds[actionTiers[action]];
            byte reached = 0;
            // reached ends as the last of the first seven thresholds that both health and partner
            // score meet; an action whose tier is below it gives only 2 * multiplier.
            for (int i = 0; i < 7; i++) {
                if (healths[choiceIndex] >= (thresholds[i]))
                    if (partnerScore >= (thresholds[i]))
                        reached = (thresholds[i]);
            }
            if (tier < reached)
                change = 2 * multiplier;
        } else if (health < healthNeeded || partnerScore < scoreNeeded) {
            // A penalty applies only when both requirements fail; failing just one gives 0.
            if (health < healthNeeded && partnerScore < scoreNeeded) {
                byte tierIndex = actionTiers[action];
                switch (tierIndex) {
                    case 0:
                        change = -1;
                        break;
                    case 1:
                        change = -2;
                        break;
                    case 2:
                        change = -3;
                        break;
                    case 4:
                        change = -4;
                        break;
                    case 5:
                        change = -5;
                        break;
                    case 6:
                        change = -5;
                        break;
                    default:
                        break;
                }
                change *= multiplier;
                // Tier 3 uses the action's own value as the penalty instead of a fixed step; tiers
                // outside the listed ones give 0.
                if (tierIndex == 3)
                    change = -actionValues[action];
            }
        } else
            change = 0;
        int repeated = 0;
        // From the fourth use on the result is -1; on the third use a reward becomes 0 and the
        // method returns -100 so the caller can show the repeat reaction.
        if (useCounts[character][action] >= 4)
            change = -1;
        else if (useCounts[character][action] >= 3
                && change > 0) {
            change = 0;
            repeated = 1;
        }
        // The new health never drops below 0, but it has no upper cap here; state 6 caps it.
        lastScore = ((short) Math.max(health + change, 0));
        return repeated != 0 ? -100 : change;
    }

    /**
     * Decides whether the item at cursor in the top menu is greyed out, from thresholds for root
     * items and from energy for actions.
     */
    private static boolean isLocked(int cursor) {
        byte[] sequence = (byte[]) stack.peek();
        // The back item is never locked, so a menu can always be left.
        if (sequence[cursor] == 57)
            return false;
        if (sequence == saveBytes) {
            // Root item 58 + k needs thresholds[k] in both health and partner score, e.g. item 60
            // needs thresholds[2].
            byte threshold = thresholds[sequence[cursor] - 58];
            if (healths[choiceIndex] < threshold || scores[partnerIndex[choiceIndex]] < threshold)
                return true;
        } else {
            if (sequence == sequenceChoice)
                return false;
            // Inside a group submenu, an item locks when energy is below -2 times its group's
            // offsetTable entry.
            if (stack.contains(sequenceChoice)) {
                return energy < -2 * offsetTable[groupIndex[((byte[]) stack.peek())[cursor] - 38]];
            }
            if (sequence == sequenceWide)
                return (energy < actionCosts[sequenceWide[cursor]]);
            if (energy < actionCosts[sequence[cursor]])
                return true;
        }
        return false;
    }

    /**
     * Maps the group submenu on top of the stack to its dataBlockS value by comparing references;
     * the loop bound, the length of sequenceChoice, equals the six entries of sequenceGroups.
     */
    private static byte groupValue() {
        byte[] current = (byte[]) stack.peek();
        for (int i = 0; i < sequenceChoice.length; i++) {
            if (sequenceGroups[i] == current)
                return dataBlockS[i];
        }
        // Returned when the top menu is not a group submenu.
        return -1;
    }
}
