/*
 * Runs several game screens for a canvas that keeps a stack of screen ids, with almost all state
 * held in shared static fields. Each run…Step method takes a message id: 0 handles input or
 * advances work, 1 paints, 2 sets the screen up, 3 tears it down and 4 asks for a full repaint. A
 * key counts as newly pressed when it is set in keyState and clear in prevKeys. Loading work, such
 * as the place list, game setup and level data, is split into small steps, one per update, so a
 * progress display can be drawn between them.
 */
package QuateTix;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements Runnable {
    static boolean sharedFlag;
    private static boolean writeGuard;
    byte[][] dataBlocks;
    private int closeIndex = -1;
    static int prevKeys;
    static int keyState;
    static int itemCount;
    static int imageCount;
    static int playerCount;
    /**
     * Sixteen entries, all zero at class load.
     */
    static int[] charSlots = new int[16];
    private static StringBuffer textBuffer;
    private static int textCursor;
    private static int imageSlot;
    private static String[] lineLabels;
    private static boolean upperCase;
    private static long[] timeSlots;
    private volatile boolean paintRequested;
    private volatile boolean updateRequested;
    static long elapsedTime = 0L;
    static int tickCount;
    static boolean settingFlag = false;
    static String statusText = "";
    private Graphics screenGraphics;
    static Random rng = new Random();
    private static int intervalMillis = 2000;
    private static long lastTimestamp = 0L;
    Thread workerThread = null;
    /**
     * Holds up to eight screen ids; stackDepth is the count in use and screenStack[stackDepth - 1]
     * is the entry read as the current screen.
     */
    private static int[] screenStack = new int[8];
    private static int stackDepth = 0;
    private boolean exitRequested = false;
    static byte[] thresholds = {0, 30, 65, 125};
    static short[] levelResources = {60, 61, 62};
    static String[] placeNames;
    static String[] nameTable = new String[9];
    static byte[] actionLengths;
    static int[][][] levelData;
    static byte[][] tileData;
    static String[] nameList;
    static String[] optionNames;
    static byte[][] outBuffers;
    static byte[] platformData;
    static String[] menuLabels;
    private static byte[] messageBytes;
    private static byte[] stateBytes;
    private static String[] statLabels;
    static byte[] readBuffer;
    private static String[] promptLabels;
    static String loadingText;
    private static int selectedIndex;
    private static int clipMode;
    private static Sprite menuPanel;
    private static String fontName;
    private static String[] choiceLabels;
    private static String[] timeLabels;
    private static int languageIndex;
    private static Image logoImage;
    private boolean startPending;
    private long startTime;
    private static int byteIndex;
    private static byte[] textBytes;
    private static String valueLabel;
    private static byte[] outputBytes;
    private static int outputCount;
    private static boolean redrawNeeded;
    private static int pauseTicks;
    private static int activeCount;
    private static Sprite iconSprite;
    private static boolean cursorVisible;
    static short[] durations;
    static byte[] byteTable;
    static short[][] frameTable;
    Image backgroundImage;
    Graphics backGraphics;
    Sprite mainPanel;
    private static boolean mapBusy;
    private static boolean sceneStarted;
    private static boolean hintShown;
    private static boolean gameStarted;
    static boolean forceDefault;
    static boolean hintVisible;
    static boolean freshStart;
    static boolean dayPending;
    static int currentSlot;
    static int altLimit;
    static int extraLevel;
    private static Actor bonusActor;
    private static byte[] saveBytes;
    /**
     * Nine rows of 38 bytes, rebuilt as a new zeroed table whenever game setup restarts.
     */
    private static byte[][] progressTable = new byte[9][38];
    private static int lastSelected;
    static boolean fastMode;
    static boolean leaveRequested;
    private static boolean loadPending = false;
    static boolean autoAdvance;
    static boolean endGame;
    /**
     * cursorX and cursorY hold 16.16 fixed-point values, set from the centre of the start place's
     * rectangle.
     */
    private static int cursorX;
    private static int cursorY;
    private static int cursorDy;
    private static int cursorDx;
    private static int currentItem;
    private static int startItem;
    private static byte[] itemIds;
    private static int[] itemRects;
    private static short[] itemCoords;
    private static String[] itemNames;
    private static int travelMinutes;
    private static String itemInfo;
    private static boolean infoChanged;
    private static boolean menuBusy;
    private static Sprite itemPanel;
    private static boolean itemDirty;
    private static int timeoutLeft;
    private static boolean fadeIn;
    static int stepIndex;
    static byte[] packedData;
    static int dataPos;
    static int dataCount;
    private static int initStep;
    private static boolean webPending;
    private static String editText;
    private static boolean textDirty;
    private static int editIndex;
    private static String editTitle;
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;
    static Actor[] actorSlots;
    static byte[][] cellGrid;
    static byte[][] cellValues;
    static byte[][] cellData;
    static Sprite[] levelSprites;
    static int gridCols;
    static int gridRows;
    static int gridOriginX;
    static int gridOriginY;
    static int currentLocation;
    static byte[] stream;
    static int streamPos;
    static boolean sceneInit;
    static boolean activated;
    static int loadSlot;
    /**
     * One bit per slot; only bits 0 and 1 are used by allocateSlot and freeSlot.
     */
    static int slotMask;
    private static boolean initialized;
    /**
     * Fill colours for the background layers; loadGroup overwrites the first three entries from
     * level data.
     */
    private static int[] layerColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] layerImages = new Image[3];
    private static int actionCount = 0;
    private static Sprite labelFont;
    private static Sprite confirmPanel;
    private static Sprite textPanel;
    private static int eventCount;
    /**
     * Event flags, all 42 cleared when game setup starts.
     */
    private static byte[] flags = new byte[42];
    private static short[] scores = new short[5];
    private static short[] newScores = new short[5];
    static int entryCount = 0;
    static boolean listMode;
    static int recordCount;

    private void runMenuStep(int id, int layer, int[] param) {
        if (id == 0) {
            // Passes the same update to the screen recorded one layer below, so that screen keeps
            // running under this one.
            runScreen(layer - 1, screenStack[layer - 1], 0, param);
            // Only the top layer reacts to keys.
            if (layer == stackDepth) {
                int prev = currentItem;
                // Moves the selection by the id that navigateFrom returns; indexOfItem falls back
                // to index 0 when the id is not in the list.
                currentItem = indexOfItem(navigateFrom(itemIds[currentItem]));
                if (currentItem != prev) {
                    itemDirty = true;
                }
                if (itemDirty && currentItem != -1) {
                    // Each coordinate packs one value in the high byte and one in the low byte.
                    // Travel time is the summed distance divided by 3: a start of (10, 20) and a
                    // target of (40, 50) give (30 + 30) / 3 = 20, shown as "name|20 min".
                    int dr = (itemCoords[currentItem] >> 8 & 0xff) - (itemCoords[startItem] >> 8 & 0xff);
                    int db = (itemCoords[currentItem] & 0xff) - (itemCoords[startItem] & 0xff);
                    travelMinutes = (Math.abs(dr) + Math.abs(db)) / 3;
                    itemInfo = new StringBuffer().append(itemNames[currentItem]).append("|").append(travelMinutes).append(" min").toString();
                    if (itemDirty) {
                        itemPanel.setSequence(itemIds[currentItem]);
                        itemDirty = false;
                        infoChanged = true;
                    }
                }
                // A newly pressed key in mask 0x208020 commits the move: the slot becomes the
                // place's id, the clock advances by the travel minutes and screen 9 takes over.
                if (currentItem != -1 && (keyState & ~prevKeys & 0x208020) != 0) {
                    currentSlot = itemIds[currentItem];
                    advanceClock(0, 0, travelMinutes);
                    setScreen(9, true, param);
                } else if ((keyState & ~prevKeys & 0x4800) != 0) {
                    pushScreen(13, param);
                    infoChanged = true;
                }
            }
        } else if (id == 4) {
            infoChanged = true;
        } else if (id == 1) {
            // When the info band has not changed, the clip starts at y 34, so the top band drawn
            // at rows 0 to 31 stays untouched.
            screenGraphics.setClip(0, infoChanged ? 0 : 34, 176, infoChanged ? 220 : 186);
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            if (!infoChanged) {
                hintVisible = false;
            }
            itemPanel.update();
            itemPanel.paint(screenGraphics);
            Sprite panel = confirmPanel;
            drawBorders(panel, true, true, true, true);
            if (currentItem != -1) {
                if (infoChanged) {
                    if (itemInfo == null) {
                        itemInfo = "";
                    }
                    // The info band is drawn outside the lower clip, so the clip is widened to the
                    // whole screen first.
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawPanel(0, 0, 138, 31, 18568, 6724044);
                    textPanel.drawString(screenGraphics, itemInfo, 71, 14, 12, 1);
                    hintVisible = true;
                }
                drawSoftkeys(panel, -1, 0);
            } else {
                drawBorders(panel, true, true, true, true);
            }
            // Cleared after painting, so later frames repaint only the area below the band until
            // something marks it again.
            infoChanged = false;
        } else if (id == 2) {
            menuBusy = false;
            fadeIn = true;
            // On entry the selection starts at the current location, and itemDirty forces the
            // panel and travel text to be rebuilt on the next update.
            currentItem = indexOfItem(currentLocation);
            itemDirty = true;
        } else if (id == 3) {
            itemRects = null;
            itemInfo = null;
            mapBusy = false;
        }
    }

    /**
     * Linear search over itemIds; returns 0, not -1, when the id is absent, so the result is
     * always a usable index when the list is not empty.
     */
    private int indexOfItem(int id) {
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id) {
                return i;
            }
        }
        return 0;
    }

    private void runLoadStep(int id, int layer, int[] param) {
        if (id == 0) {
            // stepIndex -1 means the screen has just been entered; that first update only
            // increments it, so reading starts on the following update.
            if (stepIndex != -1) {
                if (stepIndex == 0) {
                    mapBusy = true;
                    prepareScreen(0, 0, 0);
                    acquire(57);
                    flushResources();
                    packedData = getBytes(57);
                    dataPos = 0;
                    // The first byte is the place count, read as a signed byte.
                    dataCount = packedData[dataPos++];
                    itemIds = new byte[dataCount];
                    itemRects = new int[dataCount];
                    itemCoords = new short[dataCount];
                    itemNames = new String[dataCount];
                    currentItem = -1;
                    infoChanged = true;
                } else if (stepIndex < 1 || stepIndex > dataCount) {
                    mainPanel.setSequence(0);
                    itemPanel = new Sprite(7359428);
                    itemPanel.setPosition(88, 110);
                    // Rectangles pack four bytes: left, top, width and height, from the high byte
                    // down.
                    int rect = itemRects[startItem];
                    // centre of the start place's rectangle, in 16.16 fixed point
                    cursorX = (rect >> 24 & 0xff) + (rect >> 8 & 0xff) / 2 << 16;
                    cursorY = (rect >> 16 & 0xff) + (rect & 0xff) / 2 << 16;
                    cursorDx = 0;
                    cursorDy = 0;
                    fadeIn = true;
                    timeoutLeft = 5000;
                    clearInput();
                    setScreen(8, true, param);
                } else {
                    // Each record is 11 bytes: an id byte, a 4-byte value whose low 16 bits index
                    // placeNames, a 4-byte rectangle and 2 bytes of coordinates.
                    int idx = stepIndex - 1;
                    itemIds[idx] = packedData[dataPos++];
                    int slot = readBigEndianInt(packedData, dataPos);
                    dataPos += 4;
                    itemNames[idx] = placeNames[slot & 0xffff];
                    itemRects[idx] = readBigEndianInt(packedData, dataPos);
                    dataPos += 4;
                    itemCoords[idx] = (short) readShort(packedData, dataPos);
                    dataPos += 2;
                    // The record matching the current location becomes the start; if none matches,
                    // startItem keeps its earlier value.
                    if (itemIds[idx] == currentLocation) {
                        startItem = idx;
                    }
                }
            }
            stepIndex++;
        } else if (id == 1) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 220);
            screenGraphics.setColor(4812199);
            // Progress is stepIndex + 1 out of dataCount + 2, which counts the header step and the
            // final step. Until the header is read, dataCount is the placeholder 6 set on entry.
            drawProgress(stepIndex + 1, dataCount + 2, getText(2621503), 38, 125);
        } else if (id == 2) {
            freeResources();
            stepIndex = -1;
            dataCount = 6;
            // On entry, location 1 is treated as location 0.
            if (currentLocation == 1) {
                currentLocation = 0;
            }
        } else if (id == 3) {
            finishLoading();
        }
    }

    private void runInitStep(int id, int layer, int[] param) {
        if (id == 0) {
            // One setup phase runs per update; each phase ends by moving initStep to the next
            // phase.
            switch(initStep) {
            case 0:
                recordCount = 0;
                entryCount = 0;
                sceneStarted = false;
                eventCount = 0;
                for (int k = 0; k < 42; k++) {
                    flags[k] = 0;
                }
                progressTable = new byte[9][38];
                initStep++;
                break;
            case 1:
                // loadSlot -1 starts a new game from defaults; any other value loads that saved
                // slot.
                if (loadSlot == -1) {
                    loadLabels();
                    resetProgress();
                    initTables();
                    initPlayer();
                    resetStats();
                    currentSlot = 0;
                    freshStart = true;
                    dayPending = true;
                } else {
                    try {
                        loadGame(loadSlot);
                        initTables();
                    } catch (Exception e) {
                        // A failed load returns without advancing initStep, so the same phase is
                        // tried again on the next update.
                        return;
                    }
                }
                initStep++;
                break;
            case 2:
                gameStarted = true;
                hintShown = false;
                // Actors are created before phase 3, which swaps their tiles and restores saved
                // actor state.
                Actor.initActors(52, 42);
                initStep++;
                break;
            case 3:
                // When skipValue is 1, four actor pairs exchange tiles.
                if (Actor.skipValue == 1) {
                    Actor.actors[1].swapTiles(Actor.actors[6]);
                    Actor.actors[4].swapTiles(Actor.actors[8]);
                    Actor.actors[3].swapTiles(Actor.actors[7]);
                    Actor.actors[2].swapTiles(Actor.actors[5]);
                }
                if (loadSlot != -1) {
                    restoreGame();
                }
                initStep++;
                break;
            case 4:
                // The last phase does not increment initStep; it hands over to screen 6, and
                // initStep goes back to 0 the next time this screen is entered.
                setScreen(6, true, param);
                break;
            default:
                break;
            }
        } else if (id == 1) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            screenGraphics.drawString(loadingText, 88, 110, 0);
        } else if (id == 2) {
            initStep = 0;
        }
    }

    private void runPlatformStep(int id, int layer, int[] param) {
        if (id == 0) {
            // After quitting was chosen from screen 13, the screen waits for one of two keys:
            // 0x8000 opens a web page and 0x4000 quits.
            if (webPending) {
                if ((keyState & ~prevKeys & 0x8000) != 0) {
                    try {
                        String url;
                        // Uses the URL from an application property when it is set, otherwise a
                        // fixed fallback address; any failure is only printed.
                        if (((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url") != null) {
                            url = ((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url");
                        } else {
                            url = "http://live.vodafone.com/games";
                        }
                        ((MIDlet) ScreenManager.midlet).platformRequest(url);
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("").append(e).toString());
                    }
                } else if ((keyState & ~prevKeys & 0x4000) != 0) {
                    exitRequested = true;
                    try {
                        ScreenManager.midlet.quitApp(false);
                    } catch (Exception e) {
                    }
                }
            } else if ((keyState & ~prevKeys) != 0) {
                // writeGuard is cleared only for the duration of pollChoice and then put back to
                // its earlier value.
                boolean savedGuard = writeGuard;
                writeGuard = false;
                int choice = pollChoice(2);
                writeGuard = savedGuard;
                switch(choice) {
                // A choice of -1 or 1 keeps the game going: endGame is set and this screen is
                // popped.
                case -1:
                case 1:
                    endGame = true;
                    popScreen(true);
                    break;
                case 0:
                    // Choice 0 shows the web prompt instead of quitting when the entry at
                    // screenStack[stackDepth - 1] is 13.
                    if (screenStack[stackDepth - 1] == 13) {
                        webPending = true;
                    } else {
                        try {
                            ScreenManager.midlet.quitApp(true);
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } else if (id == 1) {
            if (webPending) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(16711680);
                screenGraphics.fillRect(0, 0, 176, 220);
                screenGraphics.drawImage(logoImage, 88, 5, 17);
                GameScreen.menuSprite.drawText(screenGraphics, getText(2621473), 88, 93, 1);
                GameScreen.menuSprite.drawText(screenGraphics, getText(2621467), 88, 123, 1);
                GameScreen.menuSprite.drawText(screenGraphics, getText(2621468), 88, 138, 1);
                drawSoftkeys(textPanel, 8, 9);
            } else if (redrawNeeded) {
                if (screenStack[stackDepth - 1] == 1) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                } else if (screenStack[stackDepth - 1] == 13) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 176, 220);
                }
                drawMenu(getText(3080206), choiceLabels, selectedIndex, -1, -1, -1, 0, false);
                drawSoftkeys(screenStack[stackDepth - 1] == 13 ? labelFont : textPanel, 1, 0);
                redrawNeeded = false;
            } else if (selectedIndex != lastSelected) {
                drawMenuSelection(choiceLabels, selectedIndex);
                lastSelected = selectedIndex;
            }
        } else if (id == 2) {
            System.out.println("deux");
            // The logo is loaded once and kept; if loading fails it stays null.
            if (logoImage == null) {
                try {
                    logoImage = Image.createImage(cMIDlet.logoImagePath);
                } catch (Exception e) {
                }
            }
            // The menu opens with entry 1 selected, and lastSelected matches it so no separate
            // selection redraw happens before the full redraw.
            selectedIndex = 1;
            lastSelected = 1;
            actionCount = 1;
            redrawNeeded = true;
        }
    }

    private void runScoreStep(int id, int layer, int[] param) {
        if (id == 0) {
            if (layer == stackDepth) {
                // leaveRequested stays set on every update while this screen is on top, and it is
                // cleared when the screen is left.
                leaveRequested = true;
                if ((keyState & ~prevKeys & 0x208020) != 0) {
                    leaveScores();
                    popScreen(true);
                }
            }
        } else if (id == 4) {
            redrawNeeded = true;
        } else if (id == 1) {
            if (layer == stackDepth) {
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.setColor(4812199);
                screenGraphics.fillRect(0, 0, 176, 220);
                Actor.actors[Actor.playerIndex].activeView.update();
                Actor.actors[Actor.playerIndex].activeView.paint(screenGraphics);
                textPanel.drawString(screenGraphics, formatMessage(getText(3080212), 0, null, 0), 88, 40, 12, 1);
                // The line chosen is the text id 3080212 plus scores[4] / 12, so a value of 30
                // selects 3080214.
                textPanel.drawString(screenGraphics, formatMessage(getText(3080212 + scores[4] / 12), 0, null, 0), 88, 65, 0, 1);
                int y = 88;
                for (int i = 0; i < 4; i++) {
                    // Each shown score is first copied from newScores, so the screen always
                    // displays the newest values and keeps them in scores.
                    scores[i] = newScores[i];
                    // language 2 puts a space before the colon
                    if (languageIndex != 2) {
                        textPanel.drawString(screenGraphics,
                                new StringBuffer().append(statLabels[0 + i]).append(":").toString(), 57, y, 0, 4);
                    } else {
                        textPanel.drawString(screenGraphics,
                                new StringBuffer().append(statLabels[0 + i]).append(" :").toString(), 57, y, 0, 4);
                    }
                    iconSprite.paintFrame(screenGraphics, 2 + i, 112, y + 2, 0);
                    textPanel.drawString(screenGraphics,
                            new StringBuffer().append("").append(scores[i]).toString(), 172, y, 0, 8);
                    // Rows are 25 pixels apart, at y 88, 113, 138 and 163.
                    y += 25;
                }
                drawSoftkeys(textPanel, -1, 0);
            }
        } else if (id == 2) {
            // The player is shown with its second view at a fixed spot while this screen is
            // active; leaving switches back to view 0.
            Actor.actors[Actor.playerIndex].switchView(1);
            Actor.actors[Actor.playerIndex].activeView.setPosition(23, 102);
            Actor.actors[Actor.playerIndex].activeView.setSequence(20);
        } else if (id == 3) {
            Actor.actors[Actor.playerIndex].switchView(0);
            listMode = false;
            leaveRequested = false;
        }
    }

    private void runSelectStep(int id, int layer, int[] param) {
        if (id == 0) {
            runScreen(layer - 1, screenStack[layer - 1], 0, param);
            if (layer == stackDepth) {
                // handleTextInput returning true means the text changed, so the field is read back
                // and redrawn.
                if (handleTextInput()) {
                    editText = getInputText();
                    textDirty = true;
                } else if ((keyState & ~prevKeys & 0x208000) != 0) {
                    // Confirming an empty field keeps the old name rather than storing an empty
                    // one.
                    if (textBuffer.length() == 0) {
                        editText = nameTable[editIndex];
                        setInputText(editText);
                    }
                    nameTable[editIndex] = editText;
                    // Menu labels 10, 11, 14 and 15 mirror names 1, 6, 4 and 8, so the menu is
                    // rebuilt and the state saved after every confirmed edit.
                    menuLabels[10] = nameTable[1];
                    menuLabels[11] = nameTable[6];
                    menuLabels[14] = nameTable[4];
                    menuLabels[15] = nameTable[8];
                    setMenu(menuLabels);
                    pushState(saveBytes);
                    redrawNeeded = true;
                    popScreen(true);
                } else if ((keyState & ~prevKeys & 0x4000) != 0) {
                    redrawNeeded = true;
                    popScreen(true);
                }
            }
        } else if (id == 1) {
            if (redrawNeeded) {
                // A full redraw first paints the screen below, then forces the text panel to be
                // drawn over it.
                runScreen(layer - 1, screenStack[layer - 1], 1, param);
                textDirty = true;
                redrawNeeded = false;
            }
            if (textDirty) {
                screenGraphics.setClip(0, 0, 176, 220);
                drawInfoPanel(editTitle, editText, upperCase ? "#(ABC)" : "#(abc)");
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 208, 176, 12);
                drawSoftkeys(labelFont, 1, 6);
                textDirty = false;
            }
        } else if (id == 2) {
            startTextInput();
            // param[0] selects which of the nine nameTable entries is edited.
            editIndex = param[0];
            if (editIndex == 0) {
                // Entry 0 is the player name, so it is seeded from Actor.label and written back to
                // it when the screen closes.
                nameTable[0] = Actor.label;
                editTitle = getText(2621506);
            } else {
                editTitle = promptLabels[5];
            }
            editText = nameTable[editIndex];
            setInputText(editText);
            textDirty = true;
            upperCase = true;
        } else if (id == 3) {
            if (editIndex == 0) {
                Actor.label = nameTable[0];
            }
            stopTextInput();
        }
    }

    /**
     * Passes the text length as the cursor position while cursorVisible is set, and -1 otherwise.
     */
    private final void drawInfoPanel(String title, String value, String footer) {
        drawTitle(title, 20, 80, 141, 50);
        drawInputField(value, cursorVisible ? textBuffer.length() : -1, 25, 105, 96);
        textPanel.drawString(screenGraphics, footer, 156, 113, 0, 8);
    }

    /**
     * Only one clip can be stored; a second save before a restore overwrites the first.
     */
    private static final void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private static final void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Claims the first free one of two slots; -1 if both are taken.
    static final int allocateSlot() {
        // Example: with slotMask 1, slot 0 is taken, so 1 is returned and the mask becomes 3.
        for (int i = 0; i < 2; i++) {
            if ((slotMask & 1 << i) == 0) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Freeing a slot that is already free leaves the mask unchanged.
     */
    static final void freeSlot(int slot) {
        slotMask &= ~(1 << slot);
    }

    /**
     * Copies each entry of resource 42 into nameTable, so the resource may hold at most nine
     * entries. It is released once copied.
     */
    static final void loadLabels() {
        acquire(42);
        flushResources();
        byte[][] data = (byte[][]) getResource(42);
        for (int i = 0; i < data.length; i++) {
            nameTable[i] = new String(data[i]);
        }
        release(42);
        flushResources();
    }

    /**
     * Builds a level in steps called with step 0, 1, 2 and so on; it returns true only from the
     * final step, which runs once step passes the last sprite.
     */
    private boolean loadGroup(int type, int step) {
        if (step == 0) {
            currentLocation = type;
            slotMask = 0;
            acquire(levelResources[type]);
            flushResources();
            stream = (byte[]) getBytes(levelResources[type]);
            release(levelResources[type]);
            streamPos = 0;
            // The header holds four unsigned bytes: grid columns, grid rows and the drawing origin
            // x and y.
            gridCols = stream[streamPos++] & 255;
            gridRows = stream[streamPos++] & 255;
            gridOriginX = stream[streamPos++] & 255;
            gridOriginY = stream[streamPos++] & 255;
            // The next two bytes set extraLevel and altLimit only for a normal load with sceneInit
            // clear. Otherwise they are skipped, and autoAdvance or forceDefault force both values
            // to 5; forceDefault is cleared so the override applies once.
            if (!autoAdvance && !forceDefault) {
                if (!sceneInit) {
                    extraLevel = stream[streamPos++] & 255;
                    altLimit = stream[streamPos++] & 255;
                } else {
                    streamPos += 2;
                }
                sceneInit = false;
            } else {
                extraLevel = 5;
                altLimit = 5;
                streamPos += 2;
                forceDefault = false;
            }
        } else if (step == 1) {
            // Three layers, each one flag byte followed by 4 bytes: a colour when the flag is 0,
            // an image id otherwise.
            for (int n = 0; n < 3; n++) {
                if ((byte) readUByte(stream, streamPos++) == 0) {
                    layerColors[n] = readBigEndianInt(stream, streamPos);
                    layerImages[n] = null;
                } else {
                    layerImages[n] = loadImage(readBigEndianInt(stream, streamPos));
                }
                streamPos += 4;
            }
            cellGrid = new byte[gridRows][gridCols];
            for (int n = 0; n < cellGrid.length; n++) {
                for (int m = 0; m < cellGrid[n].length; m++) {
                    // -1 marks a grid cell that no sprite covers.
                    cellGrid[n][m] = -1;
                }
            }
        } else if (step == 2) {
            // The background is drawn 72 pixels (64 + 2 + 6) above the grid origin.
            drawBackground(backGraphics, gridOriginX, gridOriginY - 64 - 2 - 6, gridRows, gridCols);
            levelSprites = new Sprite[readUByte(stream, streamPos++)];
        } else if (step >= 3 && step < 3 + levelSprites.length) {
            // one sprite per step, each marking the grid cells it covers
            int idx = step - 3;
            levelSprites[idx] = new Sprite();
            Sprite panel = levelSprites[idx];
            streamPos = panel.readFrom(stream, streamPos);
            // Sprites get z-orders 16 apart in load order; sprite 2 gets 48.
            panel.zOrder = (idx << 4) + 16;
            byte flag = stream[streamPos++];
            panel.setFlag(512, flag != 0);
            // A nonzero flag paints a frame straight into the background, with transform bit 1
            // from flag 32 and bit 2 from flag 64. Flag 1 marks the sprite with bit 1 and releases
            // it, so only the painted copy remains.
            if (flag != 0) {
                int frame = stream[streamPos++] & 255;
                panel.paintFrame(backGraphics, frame, panel.posX, panel.posY, (panel.hasFlag(32) ? 1 : 0) + (panel.hasFlag(64) ? 2 : 0));
                if (flag == 1) {
                    panel.setFlag(1, true);
                    panel.release();
                }
            }
            panel.category = stream[streamPos++];
            panel.subtype = stream[streamPos++];
            panel.extraValue = stream[streamPos++];
            // Optional action data: an id byte followed by actionLengths[id] bytes, stored
            // together with the id first.
            if (stream[streamPos++] != 0) {
                byte id = stream[streamPos++];
                byte[] data = new byte[1 + actionLengths[id]];
                data[0] = id;
                for (int m = 1; m < data.length; m++) {
                    data[m] = stream[streamPos++];
                }
                panel.actionData = data;
            }
            panel.setFlag(256, readUByte(stream, streamPos++) != 0);
            panel.gridBounds = new byte[4];
            panel.gridBounds[0] = stream[streamPos++];
            panel.gridBounds[1] = stream[streamPos++];
            panel.gridBounds[2] = stream[streamPos++];
            panel.gridBounds[3] = stream[streamPos++];
            // Bounds are unsigned bytes x, y, width and height; bounds (2, 3, 2, 1) mark cells
            // [3][2] and [3][3] with this sprite's index.
            int x0 = panel.gridBounds[0] & 255;
            int y0 = panel.gridBounds[1] & 255;
            int w = panel.gridBounds[2] & 255;
            int h = panel.gridBounds[3] & 255;
            for (int dy = 0; dy < h; dy++) {
                for (int dx = 0; dx < w; dx++) {
                    cellGrid[y0 + dy][x0 + dx] = (byte) idx;
                }
            }
        } else {
            // Final step: each path entry has a size byte, one value byte and then 3 × size bytes.
            byte count = (byte) readUByte(stream, streamPos++);
            cellData = new byte[count][];
            cellValues = new byte[count][1];
            for (int n = 0; n < count; n++) {
                short size = (short) (byte) readUByte(stream, streamPos++);
                for (int m = 0; m < 1; m++) {
                    cellValues[n][m] = (byte) readUByte(stream, streamPos++);
                }
                cellData[n] = new byte[3 * size];
                for (int m = 0; m < cellData[n].length; m++) {
                    cellData[n][m] = (byte) readUByte(stream, streamPos++);
                }
            }
            release(levelResources[type]);
            flushResources();
            actorSlots = new Actor[Actor.actors.length];
            for (int n = 0; n < Actor.actors.length; n++) {
                Actor actor = Actor.actors[n];
                // Every actor except the player gets path n % count; with two paths, actors 0, 2,
                // 3 and 4 get paths 0, 0, 1 and 0.
                if (count > 0 && Actor.actors[Actor.playerIndex] != actor) {
                    actor.setPath(n % count);
                }
            }
            activated = true;
            initialized = false;
            loadPending = false;
            // All actors restart with an empty stack and in state 2.
            for (int n = 0; n < Actor.actors.length; n++) {
                Actor.actors[n].stackTop = 0;
                Actor.actors[n].setState(2);
            }
            if (fastMode) {
                bonusActor.setFlagBit(256, true);
                bonusActor.updateView();
            }
            // The raw level stream is dropped once parsing is done.
            stream = null;
            return true;
        }
        return false;
    }
}
