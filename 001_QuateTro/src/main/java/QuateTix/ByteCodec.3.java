/*
 * Menu screens for a 176×220 Canvas, each driven by one handler that switches on an event code.
 * Code 0 handles input only when the caller's stepId equals the current step, code 1 paints, code
 * 2 sets up, and code 3 tears down or reloads; one handler also uses code 4 to restore its
 * selection. The handlers share static state. selection and lastSelected let a paint redraw only
 * the changed row through applyMenu, unless redraw or dirty forces a full repaint. A menu choice
 * moves on through step, phase or calls such as openGraphics, enterState, openScreen and
 * closeGame.
 */
package QuateTix;

import SellaNia.cMIDlet;
import SellaNia.text.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also implements Runnable. Nearly all of its state is static, so values such as
 * selection, phase and step persist across instances and are shared by every menu handler.
 */
public final class ByteCodec extends Canvas implements Runnable {

    static boolean paused;
    private static boolean firstSelected;
    private static boolean secondSelected;
    private Player player = null;
    /**
     * Previous and current key bitmasks. The expression keyState & (keyState ^ prevKeys) keeps
     * only the bits that are down now but were up last time, which detects a new press rather than
     * a held key.
     */
    static int prevKeys;
    static int keyState;
    static int storeIndex;
    static int menuIndex;
    static int imageIndex;
    static int timeStamp;
    private static int drawMode;
    private volatile boolean stopRequested;
    static int frameDelta = 0;
    static boolean propertyLoaded = false;
    private Graphics graphics;
    private static int limit = 2000;
    private static long lastTick = 0;
    Thread worker = null;
    /**
     * Read at index step - 1 by the width menu to choose between opening graphics and stepping
     * back. With 8 entries, step must be between 1 and 8 whenever that menu handles input or
     * paints.
     */
    private static int[] stateArray = new int[8];
    /**
     * Input is handled only when a handler's stepId equals this value. The width menu decrements
     * it to return to the previous step.
     */
    private static int step = 0;
    private boolean exitRequest = false;
    static byte[] levels = new byte[]{0, 30, 65, (byte) 125};
    static byte[] timings = new byte[]{0, 3, 4, 5};
    static byte[] widths;
    static short[] codes = new short[]{60, 61, 62};
    static String[] labelNames;
    static String[] shownNames;
    static String[] menuItems = new String[9];
    static byte[] recordFlags;
    static byte[][] tileData;
    static byte[][] outData;
    static byte[] platformBytes;
    private static byte[] printBytes;
    private static String[] booleanLabels;
    private static String[] shortLabels;
    private static String[] byteLabels;
    static long serviceTime;
    /**
     * Highlighted row of the current menu. Several setup paths restore it from itemCount,
     * activeCount or mode so that re-entering a menu keeps the earlier choice.
     */
    private static int selection;
    /**
     * Set once a choice has been accepted in the time menu. On later input ticks it triggers
     * openGraphics, and on paints it forces a full repaint with a trailing "..." message.
     */
    static boolean dirty;
    private static int clipMode;
    private static Sprite panel;
    private static String titleText;
    private static String[] menuTexts;
    private static String[] lengthLabels;
    private static String[] timeLabels;
    private static int itemCount;
    private static boolean disabled = false;
    private static Image splashImage;
    private boolean started;
    private long timeoutMs;
    private long startTime;
    private long lastTime;
    static String[] names;
    /**
     * Sub-state of the empty-menu handler. 0 arms a timer, 1 builds the main option list, 2 is the
     * option list, and 3 and 4 are two-option confirmation prompts.
     */
    private static int phase;
    /**
     * Codes of the rows in the phase-2 menu. Each code picks its label (names[code], or a resource
     * string for 17) and the action taken when the row is confirmed.
     */
    private static byte[] opcodes;
    private static byte[] opcodeArgs;
    private static String labelText;
    private static byte[] buttonCodes;
    private static Image logoImage;
    private static int timer;
    /**
     * Forces the next paint to draw the whole menu instead of only updating the changed row. The
     * paint branch clears it after a full draw.
     */
    private static boolean redraw;
    private static String creditsText;
    private static String footerText;
    private static byte[] creditWidths;
    /**
     * Index of the credit character drawn with labelFont. It starts at the length plus 12, which
     * is past the last index, so at first every character uses textPanel.
     */
    private static int creditOffset;
    /**
     * Row of the phase-2 menu that was last confirmed, so that returning from a prompt puts the
     * highlight back on it.
     */
    private static int activeCount;
    /**
     * Copy of the phase-2 selection, updated whenever the highlight moves. Event 4 restores
     * selection from it.
     */
    private static int mode;
    private static Image screenImage;
    static boolean hasPrev;
    String[] infoLines;
    Image backgroundImage;
    Graphics backGraphics;
    private static Sprite buttonFont;
    String[] itemNames;
    private static byte[] itemIndices;
    private static String[] itemLabels;
    /**
     * Row drawn at the last partial update. Setting it to -1 makes the next paint treat any
     * selection as changed.
     */
    private static int lastSelected;
    static int pendingChoice;
    private static Sprite labelFont;
    private static Sprite textPanel;
    /**
     * Shown in the info lines as the multiplier after " X ".
     */
    private static byte gridSize = 2;

    /**
     * Two-option menu. Confirming either option resets the store and flags and sets both flags to
     * whether option 0 was chosen. Moving on is left to a later input tick, after a paint can show
     * the wait message.
     */
    private void handleTimeMenu(int event, int stepId, int[] args) {
        switch (event) {
            case 0: {
                if (stepId == step) {
                    // probe reports the row chosen over menuTexts.length entries; in this handler
                    // only values of 0 or more cause an action.
                    int choice = probe(menuTexts.length);
                    // This only becomes true on a tick after the choice below has been made, so
                    // the screen change happens one input tick after confirmation.
                    if (dirty) {
                        openGraphics(1, true, args);
                    }
                    if (choice >= 0) {
                        resetStore();
                        resetFlags();
                        // Choice 0 gives true, so formatSoundLabel and formatSaveLabel then append
                        // the resource used for menuTexts[0].
                        ByteCodec.secondSelected = ByteCodec.firstSelected = choice == 0;
                        dirty = true;
                    }
                }
                break;
            }
            case 1: {
                // A partial update only redraws the row that changed. Once dirty is set the whole
                // screen is repainted on every paint so that the status line stays visible.
                if (!redraw && !dirty) {
                    if (selection != lastSelected) {
                        applyMenu(menuTexts, selection);
                        lastSelected = selection;
                    }
                } else {
                    // Clears the full 176×220 canvas to black before drawing the menu at y 89.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawMenu(titleText, menuTexts, selection, -1, 89, -1, 0, false);
                    if (!dirty) {
                        drawPanel(textPanel, -1, 0);
                    } else {
                        drawPanel(textPanel, -1, -1);
                    }
                    redraw = false;
                }
                // Centred status text near the bottom (x 88, y 210): a resource string followed by
                // "...", shown while the choice is being acted on.
                if (dirty) {
                    textPanel.drawString(graphics, new StringBuffer().append(getResource(2621503)).append("...").toString(), 88, 210, 12, 1);
                }
                break;
            }
            case 2: {
                loadRecords();
                // Setup loads the records, builds the two option texts and title, and starts on
                // row 0 with a full redraw pending.
                menuTexts = new String[]{getResource(2621440), getResource(2621441)};
                titleText = getResource(2621485);
                selection = 0;
                lastSelected = -1;
                dirty = false;
                redraw = true;
                break;
            }
            case 3: {
                loadLabels();
            }
        }
    }

    /**
     * Menu listing timeLabels, titled with the lengthLabels entry for the highlighted row. It
     * stores the chosen row in itemCount and then opens graphics or steps back, depending on
     * stateArray[step - 1].
     */
    private void handleWidthMenu(int event, int stepId, int[] args) {
        switch (event) {
            case 0: {
                if (stepId == step) {
                    int choice = probe(timeLabels.length);
                    // -1 leads back one step unless disabled is set, in which case it is ignored.
                    if (choice == -1 && !disabled) {
                        --step;
                        break;
                    }
                    if (choice >= 0) {
                        itemCount = choice;
                        loadLabels();
                        // A zero entry for the previous step opens graphics screen 31; any other
                        // value returns to that step instead.
                        if (stateArray[step - 1] == 0) {
                            openGraphics(31, true, args);
                            break;
                        }
                        --step;
                    }
                }
                break;
            }
            case 1: {
                if (redraw) {
                    graphics.setClip(0, 0, 176, 220);
                    // When paused or disabled, the prebuilt background image is replaced by plain
                    // black.
                    if (!paused && !disabled) {
                        graphics.drawImage(backgroundImage, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }
                    // The title is taken from lengthLabels by selection, so selection has to stay
                    // below 5, the size of that array built at setup.
                    drawMenu(lengthLabels[selection], timeLabels, selection, -1, 60, -1, 0, false);
                    if (!disabled) {
                        if (stateArray[step - 1] == 0) {
                            drawPanel(textPanel, -1, 0);
                        } else {
                            drawPanel(textPanel, 1, 0);
                        }
                    } else {
                        // In the disabled case a single resource label is drawn near the
                        // bottom-right corner instead of the usual panel.
                        textPanel.drawString(graphics, getResource(2621449), 173, 217, 0, 8);
                    }
                } else if (selection != lastSelected) {
                    applyMenu(timeLabels, selection);
                    lastSelected = selection;
                }
                break;
            }
            case 2: {
                lengthLabels = new String[5];
                lengthLabels[0] = getResource(2621455);
                lengthLabels[1] = getResource(2621456);
                lengthLabels[2] = getResource(2621458);
                lengthLabels[3] = getResource(2621459);
                lengthLabels[4] = getResource(2621457);
                // Starts on the previously chosen row. lastSelected = -1 guarantees that the first
                // partial update is not skipped.
                selection = itemCount;
                lastSelected = -1;
                redraw = true;
                break;
            }
            case 3: {
                selection = 0;
                loadResources();
                loadRecords();
                if (!disabled) {
                    // Rebuilds the info lines. The third is names[14] followed by " X " and
                    // gridSize, for example " X 2" with the default gridSize.
                    infoLines = new String[]{formatSoundLabel(), formatSaveLabel(), new StringBuffer().append(names[14]).append(" X ").append(gridSize).toString(), getResource(2621454), getResource(2621506)};
                    menuTexts[0] = getResource(2621440);
                    menuTexts[1] = getResource(2621441);
                    labelText = getResource(2621450);
                    if (!paused) {
                        try {
                            // The image name is "/1" plus itemCount, for example "/13" for row 3.
                            // Load failures are ignored, and the image is dropped once it has been
                            // drawn into backGraphics at (25, 60).
                            ByteCodec.screenImage = Image.createImage(new StringBuffer().append("/1").append(itemCount).toString());
                        } catch (Exception e) {
                        }
                        backGraphics.drawImage(screenImage, 25, 60, 0);
                        screenImage = null;
                    }
                }
                // When paused, itemLabels maps each entry of itemIndices to its name in itemNames,
                // one label per index.
                if (paused) {
                    itemLabels = new String[itemIndices.length];
                    for (int i = 0; i < itemIndices.length; ++i) {
                        itemLabels[i] = itemNames[ByteCodec.itemIndices[i]];
                    }
                }
            }
        }
    }

    /**
     * Screen with two soft keys, shown before the game and again after it. Key bit 0x4000 always
     * closes the game. Key bit 0x8000 runs runExit the first time and opens a web page once
     * started is set.
     */
    private void handleIndexMenu(int event, int stepId, int[] args) {
        switch (event) {
            case 0: {
                if (stepId == step) {
                    // Reacts only on the tick the key goes down. Any exception from closeGame is
                    // swallowed.
                    if ((keyState & (keyState ^ prevKeys) & 0x4000) != 0) {
                        exitRequest = true;
                        try {
                            ScreenManager.midlet.closeGame(false);
                            break;
                        }
                        catch (Exception e) {
                            break;
                        }
                    }
                    if ((keyState & (keyState ^ prevKeys) & 0x8000) != 0) {
                        // Before started is set, this key runs runExit. Afterwards it opens the
                        // URL from the app property, falling back to a fixed address when the
                        // property is missing.
                        if (!started) {
                            runExit(true);
                            break;
                        }
                        try {
                            String url;
                            if (((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url") != null) {
                                url = ((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url");
                            } else {
                                url = "http://live.vodafone.com/games";
                            }
                            ((MIDlet) ScreenManager.midlet).platformRequest(url);
                            break;
                        }
                        catch (Exception e) {
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                if (!started) {
                    graphics.setClip(0, 0, 176, 220);
                    // Solid red background (0xFF0000) with the splash image centred at the top;
                    // anchor 17 is HCENTER | TOP.
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(splashImage, 88, 5, 17);
                    TextRenderer.drawText(graphics, getResource(2621473), 88, 93, 1);
                    TextRenderer.drawText(graphics, getResource(2621474), 88, 108, 1);
                    String text = getResource(2621466);
                    int separator = text.indexOf('|');
                    if (separator == -1) {
                        TextRenderer.drawText(graphics, text, 88, 138, 1);
                    } else {
                        TextRenderer.drawText(graphics, text.substring(0, separator), 88, 138, 1);
                        TextRenderer.drawText(graphics, text.substring(separator + 1), 88, 153, 1);
                    }
                    TextRenderer.drawText(graphics, byteLabels[8], 173, 217, 40);
                    TextRenderer.drawText(graphics, byteLabels[7], 3, 217, 36);
                    break;
                }
                // Once started is set, a paint marks cMIDlet.running and closes the game with true
                // instead of drawing.
                cMIDlet.running = true;
                ScreenManager.midlet.closeGame(true);
                break;
            }
            case 2: {
                // Loads the splash only if it is not already held. On failure it prints a message
                // and leaves splashImage null.
                if (splashImage == null) {
                    try {
                        splashImage = Image.createImage(cMIDlet.splashImagePath);
                    }
                    catch (Exception e) {
                        System.out.println("erreur");
                    }
                }
                break;
            }
            case 3: {
                if (!started) {
                    started = true;
                }
                // Marks the screen as started and records a 90,000 ms (90 s) timeout with both
                // timestamps set to now, then drops the splash image.
                timeoutMs = 90000;
                startTime = System.currentTimeMillis();
                lastTime = startTime;
                splashImage = null;
            }
        }
    }

    /**
     * Main menu flow. It starts a timer, builds the option list from buttonCodes, and maps each
     * confirmed option code to an action. Two confirmation prompts (phases 3 and 4) return to the
     * list on cancel.
     */
    private void handleEmptyMenu(int event, int stepId, int[] args) {
        switch (event) {
            case 0: {
                if (stepId == step) {
                    int confirmed = 0;
                    // serviceTime counts down by the frame time on every input tick and is reset
                    // to 50 whenever a phase is (re)armed.
                    serviceTime -= (long) frameDelta;
                    switch (phase) {
                        // Phase 0 lasts a single tick: it arms the timer and moves to phase 1. On
                        // the next tick phase 1 calls startOp, which moves to phase 2.
                        case 0: {
                            serviceTime = 50;
                            ++phase;
                            startTimer(26, true);
                            break;
                        }
                        case 2: {
                            int choice = probe(opcodes.length);
                            // Cancelling the list rebuilds the button menu when opcodeArgs is set;
                            // otherwise it closes the game.
                            if (choice == -1) {
                                if (opcodeArgs != null) {
                                    startOp(buttonCodes, null, getResource(2621450));
                                    break;
                                }
                                ScreenManager.midlet.closeGame(false);
                                break;
                            }
                            if (choice >= 0) {
                                confirmed = 1;
                                redraw = true;
                            }
                            break;
                        }
                        // Cancelling here returns to the list with the previously confirmed row
                        // highlighted. Choosing sets hasPrev to whether row 0 was picked, then
                        // enters state 2.
                        case 3: {
                            int choice = probe(2);
                            if (choice == -1) {
                                phase = 2;
                                selection = activeCount;
                                redraw = true;
                                break;
                            }
                            if (choice >= 0) {
                                hasPrev = choice == 0;
                                enterState(2, args);
                            }
                            break;
                        }
                        // Row 0 moves on to the phase-3 prompt; row 1 or cancel returns to the
                        // list.
                        case 4: {
                            int choice = probe(2);
                            if (choice == -1 || choice == 1) {
                                phase = 2;
                                selection = activeCount;
                                redraw = true;
                                break;
                            }
                            if (choice == 0) {
                                redraw = true;
                                phase = 3;
                            }
                            break;
                        }
                        case 1: {
                            startOp(buttonCodes, null, getResource(2621450));
                            break;
                        }
                    }
                    // Confirmed rows act by code: 0 opens the phase-3 prompt, 5 enters state 5, 1
                    // opens screen 30 with pendingChoice 1, 6 closes the game, 17 opens the web
                    // page, and any other code does nothing.
                    if (confirmed != 0) {
                        activeCount = selection;
                        switch (opcodes[selection]) {
                            case 0: {
                                // Pre-highlights row 1 of the prompt when saved data exists and
                                // row 0 when it does not.
                                selection = readLongs() != null ? 1 : 0;
                                phase = 3;
                                break;
                            }
                            case 5: {
                                enterState(5, args);
                                break;
                            }
                            case 1: {
                                pendingChoice = 1;
                                openScreen(30, true, args);
                                break;
                            }
                            default: {
                                break;
                            }
                            case 6: {
                                ScreenManager.midlet.closeGame(false);
                                break;
                            }
                            case 17: {
                                try {
                                    String url;
                                    if (((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url") != null) {
                                        url = ((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Vodafone-Url");
                                    } else {
                                        url = "http://live.vodafone.com/games";
                                    }
                                    ((MIDlet) ScreenManager.midlet).platformRequest(url);
                                    break;
                                }
                                catch (Exception e) {
                                    System.out.println(new StringBuffer().append("").append(e).toString());
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // Restores the highlight from mode and forces a full repaint.
                selection = mode;
                redraw = true;
                lastSelected = -1;
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 176, 220);
                // The background is redrawn only on a full repaint; partial updates draw over the
                // existing frame.
                if (redraw) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                }
                switch (phase) {
                    case 0: {
                        String version = new StringBuffer().append(getResource(2621452)).append(" ").append(((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Version")).toString();
                        textPanel.drawString(graphics, new StringBuffer().append(version).append(" ").append(footerText).toString(), 2, 218, 0, 4);
                        // Centres the credits at 7 pixels per character. For example, 10
                        // characters give x = 88 - 35 + 2 = 55, then each character is drawn 7
                        // pixels further right and raised by its creditWidths entry.
                        int x = 88 - creditsText.length() * 7 / 2 + 2;
                        int i = 0;
                        while (i < creditWidths.length) {
                            Sprite font = i == ByteCodec.creditOffset ? ByteCodec.labelFont : textPanel;
                            font.drawSubstring(graphics, creditsText, i, 1, x + 1, 160 - creditWidths[i], 0, 16385);
                            ++i;
                            x += 7;
                        }
                        break;
                    }
                    case 2: {
                        // Labels each row from names by its code; code 17 uses an upper-cased
                        // resource string instead.
                        String[] entries = new String[opcodes.length];
                        for (int i = 0; i < opcodes.length; ++i) {
                            if (opcodes[i] == 17) {
                                entries[i] = getResource(2621467).toUpperCase();
                                continue;
                            }
                            entries[i] = names[opcodes[i]];
                        }
                        if (redraw) {
                            int menuHeight = (entries.length - 5) * 2 + entries.length * 6 + 11 + 27;
                            // The menu moves up 8 pixels for each row beyond five: with 4 rows it
                            // starts at y 88, and with 5 rows at y 80.
                            drawMenu(labelText, entries, selection, -1, 80 - (entries.length - 5) * 8, -1, 0, false);
                            redraw = false;
                        } else if (lastSelected != selection) {
                            applyMenu(entries, selection);
                            lastSelected = selection;
                            mode = selection;
                        }
                        drawPanel(textPanel, 8, 0);
                        break;
                    }
                    case 3:
                    case 4: {
                        String title;
                        // Both prompts share this drawing code and differ only in the title
                        // resource.
                        title = phase == 3 ? getResource(3080207) : getResource(3080208);
                        String[] options = new String[]{getResource(3080209), getResource(3080210)};
                        if (redraw) {
                            drawMenu(title, options, selection, -1, 80, -1, 0, false);
                            drawPanel(textPanel, 1, 0);
                            redraw = false;
                            break;
                        }
                        if (lastSelected != selection) {
                            applyMenu(options, selection);
                            lastSelected = selection;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                initGraphics();
                // The button font is created once and kept across visits.
                if (buttonFont == null) {
                    buttonFont = new Sprite(7367972);
                }
                phase = 0;
                serviceTime = 50;
                timer = 60;
                redraw = true;
                lastSelected = -1;
                setupPanels(2097156, 0, 0, 0);
                try {
                    // Loads "/QuateTix/1" plus itemCount into the back buffer at (25, 60) and
                    // then drops the image reference.
                    screenImage = Image.createImage(new StringBuffer().append("/NewYorkNights/1").append(itemCount).toString());
                }
                catch (Exception e) {
                }
                backGraphics.drawImage(screenImage, 25, 60, 0);
                screenImage = null;
                creditsText = getResource(2621490);
                // creditWidths has one entry per credits character, matching the loop in the
                // phase-0 paint.
                creditWidths = new byte[ByteCodec.creditsText.length()];
                creditOffset = ByteCodec.creditWidths.length + 12;
                footerText = getResource(2621492);
                acquire(47);
                acquire(50);
                loadResources();
                // With no saved data the option codes are 17, 0, 5, 6. With saved data code 1 is
                // inserted and names[1] is relabelled with the formatted value of saved[0].
                long[] saved = readLongs();
                if (saved == null) {
                    buttonCodes = new byte[]{17, 0, 5, 6};
                } else {
                    if (saved[1] == 0) {
                        buttonCodes = new byte[]{17, 1, 0, 5, 6};
                    } else {
                        buttonCodes = new byte[]{17, 1, 0, 5, 6};
                    }
                    names[1] = new StringBuffer().append(getResource(3276931)).append(" ").append(formatLong(saved[0])).toString();
                }
                finishState();
                initGraphics();
                startTimer(20, true);
                break;
            }
            case 3: {
                // Drops the screen's images, texts and option arrays and releases resource 47
                // before reloading the shared resources.
                ByteCodec.logoImage = null;
                ByteCodec.footerText = null;
                ByteCodec.creditsText = null;
                ByteCodec.creditWidths = null;
                ByteCodec.buttonCodes = null;
                ByteCodec.opcodes = null;
                release(47);
                loadResources();
                finishState();
            }
        }
    }

    /**
     * Shows items as the phase-2 option list under title, with the row last confirmed highlighted.
     * It resets serviceTime to 50 and the timer to 0 and requests a full redraw.
     */
    private static void startOp(byte[] items, byte[] args, String title) {
        selection = activeCount;
        labelText = title;
        opcodeArgs = args;
        opcodes = items;
        serviceTime = 50;
        timer = 0;
        phase = 2;
        redraw = true;
    }

    /**
     * Joins a resource label with the resource for menuTexts[0] when firstSelected is true, or
     * menuTexts[1] when it is false.
     */
    private static String formatSoundLabel() {
        return new StringBuffer().append(getResource(3276941)).append(" ").append(getResource(firstSelected ? 2621440 : 2621441)).toString();
    }

    /**
     * Same layout as formatSoundLabel, but uses a different leading resource and secondSelected.
     */
    private static String formatSaveLabel() {
        return new StringBuffer().append(getResource(3276942)).append(" ").append(getResource(secondSelected ? 2621440 : 2621441)).toString();
    }
}
