package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable
{
    // ══════════════════════════════════════════════════════════════
    //  Fields
    // ══════════════════════════════════════════════════════════════

    /** Game title table */
    static final String[] gameTitles = { "KING KONG", "MIDNIGHT POOL", "ASPHALT 2", "BLOCK BREAKER DELUXE", "NEW YORK NIGHTS", "MIDNIGHT BILLARD" };

    /** "Select your language" prompt per locale */
    static final String[] languagePrompts = {
        "SELECT YOUR LANGUAGE",
        "SÉLECTIONNEZ VOTRE LANGUE",
        "WÄHLE DEINE SPRACHE",
        "SELEZIONA LA LINGUA",
        "SELECCIONA TU IDIOMA"
    };

    /** Language display names */
    static final String[] languageNames = {
        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"
    };

    /** "SELECT" soft-key label per locale */
    static final String[] selectLabels = {
        "SELECT", "CHOISIR", "WÄHLEN", "SELEZIONA", "SELECCIONAR"
    };

    /** "BACK" soft-key label per locale */
    static final String[] backLabels = {
        "BACK", "RETOUR", "ZURÜCK", "INDIETRO", "VOLVER"
    };

    boolean newStore = false;
    boolean needsLoad = true;
    boolean firstFrame = true;

    /** True when the player opened language select from the options menu */
    boolean languageMode = false;
    /** Saved language index while browsing in languageMode (restored on exit) */
    int savedLanguage = 0;

    /** True when the options menu labels need to be rebuilt */
    boolean rebuildLabels = true;

    /** Labels of the options menu */
    String[] menuLabels;

    /** True while a popup menu is shown over the game menu */
    boolean inSubMenu = false;

    /** Value handed to the MIDlet before launching a game */
    int pendingValue = 60000;

    /** Set when the options menu is opened */
    boolean optionsOpen;

    /** Menu image, loaded lazily */
    Image menuImage     = null;
    /** Unused image slot */
    Image backImage     = null;

    /** Current top-level screen */
    int state   = 1;
    long requestTime = 0;

    boolean confirmFocus = false;

    /** Selected row in the popup menus */
    int cursor  = 0;

    /** True once the static part of the current screen has been drawn */
    boolean screenReady = false;
    boolean loadComplete = false;
    boolean loadPending = true;
    /** Reference to this canvas */
    GameScreen self;

    /** True while the game is hidden (backgrounded) */
    boolean hidden;
    /** Set true to end the game loop */
    boolean quit = false;
    /** Graphics context of the off-screen buffer */
    Graphics screen;
    /** Off-screen back-buffer */
    javax.microedition.lcdui.Image screenImage;
    /** Timestamp of the last frame tick (wall-clock ms) */
    long lastFrameTime = System.currentTimeMillis();
    /** Owning MIDlet */
    cMIDlet midlet;
    /** Step / frame counter of the current screen */
    int counter   = 0;
    /** Random source for the stripe transition */
    Random random = new Random();
    SpriteSheet titleSprite     = null;
    /** Font sprite sheet */
    public static SpriteSheet menuSprite = null;

    /** Loading-screen sprite sheet */
    SpriteSheet loadingSprite;

    /** Game icon and arrow sprite sheet */
    SpriteSheet iconSprite;

    /** Header sprite sheet */
    SpriteSheet headerSprite;

    SpriteSheet spareSprite;

    /** Animator for the left menu arrow */
    SpriteAnimator leftArrow;

    /** Animator for the right menu arrow */
    SpriteAnimator rightArrow;

    /** Audio players (one slot per sound) */
    Player[] players = new Player[1];

    /** Raw MIDI byte streams */
    ByteArrayInputStream[] soundData = new ByteArrayInputStream[1];

    /** Deferred key release from Canvas key callbacks; 7 means none */
    int   pendingKey      = 7;

    /** Transition animation frame counter (0–32) */
    int transitionStep = -1;

    /**
     * 8 colour bands used by the stripe transition.
     */
    int[] stripeColors = {
        0x333300, 0x663300, 0xCC6600, 0xFF6633,
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
    };

    /**
     * Pre-computed random X-offsets for the stripe effect:
     * 8 bands x 20 rows x 2 sides = 320 entries
     */
    int[] randomOffsets = new int[8 * 20 * 2];

    /** Path of the currently open JAR resource */
    String resourcePath;
    /** Number of entries in the resource header */
    int blockCount;

    /** Index of the next block to read (sequential mode) */
    int nextBlock;

    /** Byte-offset table parsed from the resource header */
    int[] offsets;
    /** Pre-loaded resource data (used in random-access mode) */
    byte[][] entries;

    /** Sequential input stream */
    InputStream resourceStream;

    /** Raw text byte array */
    private byte[] data;

    /** End offsets (one past the 0x00 terminator) of each string in data */
    private short[] stringIndex;

    /** Input bitfield from the previous frame */
    int prevKeys;
    /** Newly-pressed bitfield this frame */
    int pressedKeys;

    /** Newly-released bitfield this frame */
    int releasedKeys;

    /** Raw current key bitfield */
    int heldKeys;

    /** Keys released before a frame saw them pressed */
    int tapKeys;

    /** Input lockout counter; while > 0 input is ignored */
    int inputLock;

    /** Currently highlighted menu item (0–4 = games, 5 = more games) */
    int screenIndex        = 5;
    /** True when the menu needs a full redraw */
    boolean dirty   = true;

    int  tickCount;
    /** Accumulated elapsed ms */
    int  elapsedMs;

    /** Frame countdowns for left / right arrow slide animations */
    int  slideLeft, slideRight;
    /** Pixel widths of each menu icon graphic */
    int[] itemWidths = { 310, 310, 320, 320, 300 };

    /** Which sound is currently playing; -1 = none */
    int playingIndex   = -1;

    /** Attach the canvas to its MIDlet and make it current; start() runs the animation thread. */
    GameScreen(cMIDlet midlet)
    {
        // Full-screen mode is requested before the canvas becomes current, so the first paint
        // already uses the 176x220 area.
        setFullScreenMode(true);

        this.midlet = midlet;
        self = this;

        screen = midlet.getScreenGraphics();

        Display.getDisplay(midlet).setCurrent(this);
    }

    /** Start the frame thread; the caller sets the launcher's state and entry first. */
    final void start()
    {
        // The frame thread is started only after the canvas is current. Its first act is
        // loadMenuData, and paint returns early until screenImage is set.
        Thread thread = new Thread(this);
        thread.start();
    }

    // ── MIDlet lifecycle ──────────────────────────────────────────────────────
    /** Restore the canvas after the MIDlet returns from background */
    public final void resume()
    {
        if (hidden)
        {
            hidden = false;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /** Called by the MIDP runtime when the canvas is backgrounded / foregrounded. */
    protected final void hideNotify()
    {
        hidden = true;
        screenReady = false;
    }

    protected final void showNotify()
    {
        hidden = false;
    }

    /** Release the canvas from the display so another Displayable can be shown */
    public final void pause()
    {
        hidden = true;
        Display.getDisplay(midlet).setCurrent(null);
    }

    // ── Exit helpers ───────────────────────────────────────────────

    /** Stop all audio and break out of the game loop */
    public final void exitGame()
    {
        stopSound(playingIndex);
        quit = true;
    }

    /** Load the /d1 resource file and the title sprite sheet. */
    private void loadMenuData()
    {
        screen = midlet.getScreenGraphics();

        loadResource("/d1",true);
        titleSprite = new SpriteSheet();
        // Block 0 of /d1 is the title; blocks 1–3 and the language blocks are read later by
        // loadSpriteSheets, before loadTextData releases the resource.
        titleSprite.load(readBlock(0,false),0);
        // Set last, so no paint runs a screen (which may reload /d1 itself) while this loads.
        screenImage = midlet.getScreenImage();
    }

    /** Load global sprite sheets (font + header) and the text data. */
    private void loadSpriteSheets()
    {
        // Global font sprite sheet
        menuSprite = new SpriteSheet();
        // The character map has to be set before load() is called.
        menuSprite.charMap=readBlock(1,false);
        menuSprite.load(readBlock(2,false),0);
        menuSprite.computeLineGap();

        headerSprite = new SpriteSheet();
        headerSprite.load(readBlock(3,false),0);

        // Load string table for the current language
        loadTextData();
    }

    /** Load the string table of the current language; blocks are indexed as 4/5 + 2 * language. */
    private void loadTextData()
    {
        // The language selects a pair of blocks: text 4 + 2n and index 5 + 2n. An empty index
        // block comes back as null and triggers the 0x00 scan in setupStrings.
        setupStrings(readBlock(4 + 2 * midlet.currentGame,false),readBlock(5 + 2 * midlet.currentGame,false)) ;
        releaseBlock(4 + 2 * midlet.currentGame) ;
        releaseBlock(5 + 2 * midlet.currentGame) ;
        // The text is copied out as arrays first, so releasing the resource afterwards keeps the
        // strings usable.
        releaseResource() ;
    }

    /** Drop all sprite sheets and animators and collect garbage. */
    final void releaseSprites()
    {
        titleSprite       = null;
        spareSprite      = null;
        loadingSprite    = null;
        leftArrow        = null;
        rightArrow       = null;
        iconSprite       = null;
        headerSprite = null;
        System.gc();
    }

    /** Main animation thread.
     * Runs a fixed-rate frame loop of about 66 ms per frame. Each iteration:
     * <ol>
     *   <li>Re-notifies visibility if the platform has hidden the canvas.</li>
     *   <li>Calls repaint() to trigger paint() on the UI thread.</li>
     *   <li>Busy-waits until the frame budget has elapsed.</li>
     * </ol>
     */
    public final void run()
    {
        try
        {
            loadMenuData();

            while (!quit)
            {
                // When the platform reports the canvas as not shown, this pair clears screenReady
                // without leaving it hidden. Screens then redraw their static parts and frames
                // keep running.
                if (!isShown())
                {
                    hideNotify();
                    showNotify();
                }
                if (!hidden)
                {
                    repaint();
                    serviceRepaints();
                }

                try
                {
                    // This busy-waits until 66 ms have passed since the last frame, giving about
                    // 15 frames per second. Slow frames are not made up.
                    for (; System.currentTimeMillis() - lastFrameTime < (long) 66; Thread.yield()) ;
                } catch (Exception _ex)
                {
                }
                // lastFrameTime is taken after the wait, so time spent in repaint counts toward
                // the next frame's budget.
                elapsedMs += System.currentTimeMillis() - lastFrameTime;
                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception e)
        {
            System.out.println("Exception in JGame.run " + e);
        }
    }

    // ── Canvas drawing hook ───────────────────────────────────────────────

    /**
     * Canvas.paint() — tick logic and blit the off-screen buffer to the LCD.
     */
    protected final void paint(Graphics graphics)
    {
        // Input lock is counted in paint calls, not in wall-clock time.
        if (inputLock > 0) inputLock--;
        if (screenImage == null) return;
        try
        {
            update();
        } catch (Exception _ex)
        {
            System.out.println("Exception " + _ex + " in paint");
        }
        // The anchor 0x10 | 0x4 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(screenImage, 0, 0, 0x10 | 0x4);

        // A deferred key release is handled after this frame's update, so a key pressed and
        // released between frames is still seen as pressed for one frame.
        if (pendingKey != 7)
        {
            keyReleased(pendingKey);
            pendingKey = 7;
        }
        System.gc();
    }

    // ── Main update – dispatch by state ──────────────────────────────────

    /** Main update method.
     * <p>Polls input, then runs the screen of the current state.
     * Also handles the one-time RecordStore check at state 1.
     */
    public final void update()
    {
        // Edge detection against the previous frame. For example, prevKeys 0x0020 and heldKeys
        // 0x4020 give pressedKeys 0x4000. A key held across frames counts as pressed only on its
        // first frame.
        pressedKeys = ~prevKeys & heldKeys;
        releasedKeys  = prevKeys & ~heldKeys;
        // This must run after both masks are computed. Otherwise the next frame would compare
        // against a stale state and report the same press twice.
        prevKeys      = heldKeys;
        switch (state)
        {
            case 0:
                drawSplash();
                break;
            case 1:
                // This buffer is recreated with a zero byte on every frame in state 1. After the
                // first frame, the check below therefore sees 0 and keeps running the intro
                // transition until it finishes.
                byte[] byteArray = new byte[1];
                // The RecordStore is read only once per canvas, even though state 1 is updated
                // every frame.
                if (needsLoad)
                {
                    needsLoad = false;

                    try
                    {
                        RecordStore aRecordStore = RecordStore.openRecordStore("DemoPack", true);
                         // An existing store holds two one-byte records: record 1 is the language
                         // index and record 2 is the sound setting.
                         if (aRecordStore.getNumRecords() > 0)
                         {
                             newStore = false;

                            // Record 1: saved language
                            byteArray = aRecordStore.getRecord(1);
                            // This value indexes the five-entry language tables and the text
                            // blocks 4 + 2 * n and 5 + 2 * n. It must stay in 0–4.
                            midlet.currentGame = byteArray[0];

                            // Record 2: saved sound setting
                            byteArray = aRecordStore.getRecord(2);

                             // A non-zero sound byte skips both the intro and the splash and goes
                             // straight to loading. A value of 2 means sound on and any other
                             // non-zero value means off. Because byteArray[0] is non-zero on this
                             // frame, the transition check below is skipped.
                             if (byteArray[0] > 0)
                             {
                                 state = 5;
                                 loadSpriteSheets();
                                 if (byteArray[0] == 2)
                                 {
                                     midlet.hasUpdate = true;
                                 }
                                 else
                                 {
                                     midlet.hasUpdate = false;
                                 }
                             }
                         }
                         else
                         {
                             // This is the first run. The two records are created with value 0, so
                             // record 1 = language 0 and record 2 = no saved sound choice, and the
                             // language screen is shown after the intro.
                             newStore = true;

                            byteArray[0] = 0;

                            // The records are added in this order so that they receive ids 1 and
                            // 2, which getRecord and setRecord later rely on.
                            aRecordStore.addRecord(byteArray, 0, 1);
                            aRecordStore.addRecord(byteArray, 0, 1);

                        }

                        aRecordStore.closeRecordStore();
                    } catch (Exception ex)
                     {
                         System.out.println("Exception with recordstore: " + ex);
                     }
                }
                // runTransition is only reached while the byte is 0, so it advances one step per
                // frame. It returns true on its 32nd call, after loading the sprite sheets.
                if (byteArray[0] == 0 && runTransition())
                {
                    if (newStore)
                    {
                        state = -2;   // language select
                    }
                    else
                    {
                        state = 0;
                    }

                    // Every screen that follows starts its own step or blink counter from 0.
                    counter = 0;
                }
                byteArray = null;
                break;
            case 2:
                updateMenu();
                break;
            case 3:
                drawConfirmScreen();
                break;
            case 4:
                startTransition();
                break;
            case 5:
                loadStep();
                break;
            case 7:
                screenReady = false;
                state=8;
                break;
            case 8:
                handleMenuSelect();
                break;
            case 9:
                drawWait();
                break;
            case 10:
                drawOptionsMenu();
                break;
            case 11:
                drawSoundMenu();
                break;
            case 12:
                drawMainMenu();
                break;
            case -2:
                drawLanguageSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the 320 random offsets in the same band/row/side order that drawStripes consumes them.
     * Each value is band * 20 + (row - 10)^2 + 0..49, so rows far from the centre are pushed
     * further in. For example, band 2, row 0 gives 40 + 100 + r.
     */
    private void fillRandomOffsets()
    {
        int i = 0;
        for (int iBand = 0; iBand < 8; iBand++)
        {
            for (int iRow = 0; iRow < 20; iRow++)
            {
                int iDist = iRow - 10;
                if (iDist < 0) iDist = -iDist;
                int iSq = iDist * iDist;
                // Math.abs is applied to the remainder, which keeps the random part in 0–49 even
                // though nextInt() can be negative.
                randomOffsets[i++] = iBand * 20 + iSq + Math.abs(random.nextInt() % 50);
                randomOffsets[i++] = iBand * 20 + iSq + Math.abs(random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws one horizontal line per row for each of the first bands bands, spanning from the left
     * offset to 176 minus the right offset. The index i walks randomOffsets in two entries per
     * row, so band b always uses entries 40 * b onward.
     */
    private void drawStripes(int bands, int xShift)
    {
        int i = 0;
        for (int iBand = 0; iBand < bands; iBand++)
        {
            screen.setColor(stripeColors[iBand]);
            for (int iRow = 0; iRow < 20; iRow++)
            {
                int iX0 = randomOffsets[i++] - xShift * 10;
                int iX1 = 176 - randomOffsets[i++] + xShift * 10;
                // When the two ends cross, the row stays empty instead of drawing a reversed line.
                if (iX0 < iX1)
                    screen.drawLine(iX0, 100 + iRow, iX1, 100 + iRow);
            }
        }
    }

    /** Advance the intro transition by one frame; returns true when it has finished. */
    private boolean runTransition()
    {
        // transitionStep starts at -1, so the first call is step 0. Steps 0–9 only show black,
        // step 10 prepares the stripes, 11–18 animate them, 19 shows the title and 32 ends the
        // intro.
        transitionStep++;

        // counter is 0 on the first call, so the screen is cleared once at the start. counter then
        // becomes non-zero, and only step 10 clears again.
        if (transitionStep == 10 || counter == 0)
        {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 176, 220);
            counter++;
        }
        // The offsets must be filled before drawStripes runs at step 11. They are also refilled if
        // the transition is run again.
        if (transitionStep == 10) fillRandomOffsets();

        // This wipes only the 40-pixel band around rows 100–119 each frame, so the stripes animate
        // without redrawing the rest of the screen.
        if (transitionStep >= 11 && transitionStep <= 19)
        {
            screen.setColor(0x000000);
            screen.fillRect(0, 90, 176, 40);
        }

        if (transitionStep >= 11 && transitionStep <= 14)
        {
            // Steps 11–14 draw 2, 4, 6 and 8 bands with xShift 14, 10, 6 and 2. Each line end is
            // therefore pulled in by 140, 100, 60 and 20 pixels as the bands slide outward.
            int bands = (transitionStep - 10) * 2;
            drawStripes(bands, 2 * (9 - bands));
        }

        if (transitionStep >= 15 && transitionStep <= 18)
        {
            // Steps 15–18 draw 2, 4, 6 and 8 bands again with xShift equal to the band count, so
            // the lines shrink by 20 to 80 pixels. The four white bands come last.
            int bands = (transitionStep - 14) * 2;
            drawStripes(bands, bands);
        }

        if (transitionStep == 19 && titleSprite != null)
            titleSprite.drawSprite(screen, 0, 88, 110, 0, 0, 0);

        // The return is tied to step 32. With about 66 ms per frame, the intro lasts roughly 2
        // seconds.
        if (transitionStep == 32)
        {
            loadSpriteSheets();
            return true;
        }
        return false;
    }

    /** Open a JAR resource by path.
     * Reads the header table of the archive and either reads all blocks into
     * memory ({@code fillBytes == true}) or keeps the stream open for
     * sequential reading. Errors are ignored.
     */
    private final void loadResource(String path, boolean fillBytes)
    {
        // Any previously open resource is closed first. This class keeps only one resource and one
        // offset table at a time.
        releaseResource();
        resourcePath = path;
        try
        {
            resourceStream = getClass().getResourceAsStream(path);
            // Header layout: a two-byte little-endian block count, followed by that many four-byte
            // little-endian offsets. Block s spans offsets[s] to offsets[s + 1], so the last
            // offset only marks the end and only count - 1 blocks are readable. For example,
            // offsets {0, 100, 250} give two blocks of 100 and 150 bytes.
            blockCount = resourceStream.read() & 0xFF;
            blockCount += (resourceStream.read() & 0xFF) << 8;

            offsets = new int[blockCount];
            for (int s = 0; s < blockCount; s++)
            {
                offsets[s] = resourceStream.read() & 0xFF;
                offsets[s] += (resourceStream.read() & 0xFF) << 8;
                offsets[s] += (resourceStream.read() & 0xFF) << 16;
                offsets[s] += (resourceStream.read() & 0xFF) << 24;
            }
            
            if (fillBytes)
            {
                entries = new byte[blockCount][];
                // This stops at blockCount - 1 because the final offset has no following entry to
                // bound its size. Zero-sized blocks stay null.
                for (int s = 0; s < blockCount - 1; s++)
                {
                    int entrySize = offsets[s + 1] - offsets[s];
                    if (entrySize>0)
                    {
                        entries[s] = new byte[entrySize] ;   
                        for(int i = 0; i<entrySize; i++)
                        {
                            entries[s][i] = (byte)resourceStream.read();
                        }
                    }
                }
                // In preload mode the stream is closed here. From then on, readBlock serves only
                // from entries.
                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            else
            {
                // In sequential mode the stream now sits at the start of block 0's data, just
                // after the header.
                nextBlock = 0;
            }
        } catch (Exception _ex)
        {
        }
        System.gc();
    }

    /** Close the current resource file and free all memory associated with it */
    private final void releaseResource()
    {
        if (resourceStream != null)
        {
            try
            {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception _ex)
            {
            }
        }
        resourcePath = null;
        offsets = null;
        entries = (byte[][]) null;
        blockCount = 0;
        System.gc();
    }

    /** Discard the cached data for entry {@code fileEntry}, freeing its memory */
    private final void releaseBlock(int fileEntry)
    {
        // This uses the same bounds as readBlock, so the end-marker slot and out-of-range indices
        // are ignored.
        if (fileEntry >= 0 && fileEntry < blockCount - 1)
            if (entries != null) entries[fileEntry] = null;
    }

    /** Return the contents of block {@code fileEntry}, or null if it is empty or out of range.
     * In sequential mode blocks can only be read in increasing order. */
    private final byte[] readBlock(int fileEntry, boolean copy)
    {
        byte[] fileData = null;
        // Indices at or past blockCount - 1 return null. This includes every call made after
        // releaseResource, because blockCount is 0 then.
        if (fileEntry < 0 || fileEntry >= blockCount - 1) return null;
        int entrySize = offsets[fileEntry + 1] - offsets[fileEntry];
        if (entrySize == 0) return null;
        
        // Preloaded entries in memory
        if(entries!=null)
        {
            if(copy)
            {
                fileData = new byte[entrySize];
                System.arraycopy(entries[fileEntry], 0, fileData, 0, entrySize);
                return fileData;
            }
            else return entries[fileEntry];
        }
        // Read-once 
        try
        {
            // In sequential mode the stream cannot rewind, so a block before nextBlock returns
            // null. Blocks must be requested in increasing order.
            if (fileEntry < nextBlock) return null;
            // The skip is measured from the start of nextBlock, which is where the stream
            // currently sits. Reading block 3 right after block 0 skips blocks 1 and 2.
            int skipBytes = offsets[fileEntry] - offsets[nextBlock];
            if (skipBytes > 0) resourceStream.skip(skipBytes);
            fileData = new byte[entrySize];
            int s = 0;
            while (s < entrySize)
            {
                fileData[s] = (byte) resourceStream.read();
                s++;
            }
            // Afterwards the stream is positioned at the start of the following block.
            nextBlock = fileEntry + 1;
        } catch (Exception _ex)
        {
        }
        System.gc();
        return fileData;
    }

    /** Parse the raw text byte array into a string-index array.
     * <p>If {@code index} is non-null, it holds a count followed by a
     * little-endian short array of end offsets.
     * <br>If it is null, the method scans the data for
     * {@code 0x00} bytes to locate string boundaries.
    */
    private final void setupStrings(byte[] data, byte[] index)
    {
        this.data = data;
        if (index != null)
        {
            // The index block holds a two-byte little-endian count followed by count two-byte
            // little-endian end offsets. Each offset points one past that string's 0x00
            // terminator.
            int iCount = (index[0] & 0xFF) | (index[1] & 0xFF) << 8;
            stringIndex = new short[iCount];
            int iPos = 2;
            for (int iIdx = 0; iIdx < iCount; iIdx++)
            {
                stringIndex[iIdx] = (short) (
                    (index[iPos++] & 0xFF) +
                    ((index[iPos++] & 0xFF) << 8)
                );
            }
        }
        else
        {
            // Scan for 0x00 terminators to build the index
            int iCount = 0;
            // Without an index block, the end offsets are rebuilt by counting 0x00 bytes. For
            // example, "AB\0C\0" yields {3, 5}.
            for (int iIdx = 0; iIdx < data.length; iIdx++)
                if (data[iIdx] == 0) iCount++;

            stringIndex = new short[iCount];
            int iPos = 0;
            for (int iIdx = 0; iIdx < data.length; iIdx++)
                if (data[iIdx] == 0)
                    stringIndex[iPos++] = (short) (iIdx + 1);
        }
    }

    /** Return string number {@code stringId} as a Java {@link String}.
     * <p>Each string in the text data is null-terminated (0x00).
     * The index table stores the byte offset of the byte
     * <em>after</em> each null, so string {@code n} spans
     * {@code [index[n-1], index[n]-1)}.
    */
    private final String getString(int stringId)
    {
        // An id outside the table yields an empty string rather than an exception. Every caller
        // therefore gets a String.
        if (stringId < 0 || stringId >= stringIndex.length) return "";
        // The & 0xFFFF mask reads the stored shorts as unsigned, so text up to 65535 bytes long
        // can be indexed.
        int iStart = (stringId == 0) ? 0 : stringIndex[stringId - 1] & 0xFFFF;
        // The - 1 drops the terminator. With index {3, 5}, string 1 starts at 3 and has length 5 -
        // 3 - 1 = 1.
        int iLen   = (stringIndex[stringId] & 0xFFFF) - iStart - 1;
        if (iLen == 0) return "";
        try
        {
            return new String(data, iStart, iLen, "ISO8859_1");
        } 
        catch (Exception ex)
        {
            System.out.println("err in GetString: " + ex);
            return "";
        }
    }

    //   Input handling ~~~~~~~~~~~~~~~~~~~~~~~~~~
    /** Clear key state and lock input for {@code lockFrames} frames. */
    final void resetInput(int lockFrames)
    {
        // inputLock is decremented once per paint. While it is above zero, keyPressed and
        // keyRepeated drop input, so resetInput(3) ignores keys for about three frames.
        inputLock   = lockFrames;
        prevKeys    = 0;
        pressedKeys = 0;
        // tapKeys is left untouched here.
        heldKeys      = 0;
    }

    /** Canvas.keyPressed() – record the new pressed-key bitmask. */
    protected final void keyPressed(int canvasKey)
    {
        if (inputLock > 0) return;
        // The mask is replaced, not ORed in, so only the most recent key counts as held.
        heldKeys = keyToMask(canvasKey);
    }

    /** Canvas.keyRepeated() – same as a press */
    protected final void keyRepeated(int canvasKey)
    {
        if (inputLock > 0) return;
        heldKeys = keyToMask(canvasKey);
    }

    /** Canvas.keyReleased() – the first release is deferred to the next paint() call,
     * which calls this method again to process it. */
    protected final void keyReleased(int canvasKey)
    {
        int iReleased = keyToMask(canvasKey);
        // 7 means no release is pending. The first release of a key is stored and returns. paint()
        // calls this method again with pendingKey still set, which then takes the branch below and
        // resets pendingKey to 7 afterwards.
        if (pendingKey == 7)
        {
            pendingKey = canvasKey;
            return;
        }
        // If the previous frame had seen the key, it is released normally. If the key was pressed
        // and released before a frame polled it, heldKeys stays set so update() still sees one
        // press, and the key is also recorded in tapKeys.
        if ((prevKeys & iReleased) != 0) heldKeys &= ~iReleased;
        else tapKeys |= iReleased;
    }

    /** Map a key code to the game's input bitmask. */
    private int keyToMask(int keyCode)
    {
        // Math.abs maps negative key codes onto the same bits as positive ones. The digit codes
        // 48–57 map to bits 0–9, and unknown codes give 0.
        switch (Math.abs(keyCode))
        {
            case 48:
                return 1;       // '0'
            case 49:
                return 2;       // '1'
            case 50:
                return 4;       // '2'
            case 51:
                return 8;       // '3'
            case 52:
                return 16;      // '4'
            case 53:
                return 32;      // '5'
            case 54:
                return 64;      // '6'
            case 55:
                return 128;     // '7'
            case 56:
                return 256;     // '8'
            case 57:
                return 512;     // '9'
            case 1:
                return 1024;
            case 6:
                return 65536;
            case 2:
                return 2048;
            case 5:
                return 16384;
            case 7:
                return 32768;
            case 35:
                return 524288;   // '#'
            case 42:
                return 262144;   // '*'
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 23:
                return 131072;
            default:
                return 0;
        }
    }

    // ── Menu Selector ─────────────────────────────────────────────────────
    
    /** Draw the main game-selection menu (arrows, icon, label).
     * @param countForward  true = advance the arrow animations this frame
     */
    private void drawMenu(boolean countForward)
    {
        if (countForward)
        {
            if (slideLeft > 0)
            {
                leftArrow.setSequence(2);
                rightArrow.setSequence(3);
                rightArrow.setSequence(1);
                // The item switches when the countdown reaches zero. It wraps over 0–5, where 5 is
                // the more-games entry.
                if (--slideLeft == 0)
                {
                    leftArrow.setSequence(0);
                    rightArrow.setSequence(3);
                    rightArrow.setSequence(1);
                    screenIndex--;
                    if (screenIndex < 0) screenIndex = 5;
                    dirty = true;
                }
            }
            if (slideRight > 0)
            {
                leftArrow.setSequence(2);
                leftArrow.setSequence(0);
                rightArrow.setSequence(3);
                if (--slideRight == 0)
                {
                    leftArrow.setSequence(2);
                    leftArrow.setSequence(0);
                    rightArrow.setSequence(1);
                    screenIndex++;
                    if (screenIndex > 5) screenIndex = 0;
                    dirty = true;
                }
            }
        }

        // Position both arrows
        leftArrow.setPosition(1, 110);
        rightArrow.setPosition(159, 110);
        // When the icon and text are unchanged, only a 39-pixel band around the arrows is redrawn.
        // posY is shifted right by 8 to get the pixel row.
        if (!dirty)
        {
            // Only the arrow band needs redrawing
            screen.setClip(0, (leftArrow.posY >> 8) - 13 - 6, 176, 39);
            screen.clipRect(0, (leftArrow.posY >> 8) - 13 - 6, 176, 39);
        }

        if (screenIndex >= 5)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(0, 0, 176, 220);
            headerSprite.drawSprite(screen, 5, 88, 10, 0, 0, 0);
            menuSprite.setPalette(0);
        }
        else clearScreen();

        // The clip is reset before drawing the icon, so a dirty redraw covers the whole screen.
        screen.setClip(0, 0, 176, 220);

        // Draw game icon behind the arrows
        if (screenIndex < 5)
        {
            // A dirty redraw draws the even frame of the icon, then the odd frame on later frames.
            // Entry 1 gets the overlay sprite 14 when the language is not 0.
            if (dirty)
            {
                iconSprite.drawSprite(screen, screenIndex << 1, 88, 100, 0, 0, 0);
                if (screenIndex == 1 && midlet.currentGame != 0)
                    iconSprite.drawSprite(screen, 14, 88, 100, 0, 0, 0);
            }
            else
                iconSprite.drawSprite(screen, (screenIndex << 1) + 1, 88, 100, 0, 0, 0);
        }    

        // Draw arrows
        leftArrow.draw(screen);
        rightArrow.draw(screen);

        // Menu text
        if (screenIndex >= 5) menuSprite.setPalette(0);
        else menuSprite.setPalette(0);

        switch (screenIndex)
        {
            case 0:
                menuSprite.drawTextMultiline(screen, getString(11), 88, 190, 3);
                break;
            case 1:
                menuSprite.drawTextMultiline(screen, getString(12), 88, 190, 3);
                break;
            case 2:
                menuSprite.drawTextMultiline(screen, getString(13), 88, 190, 3);
                break;
            case 3:
                menuSprite.drawTextMultiline(screen, getString(14), 88, 190, 3);
                break;
            case 4:
                menuSprite.drawTextMultiline(screen, getString(15), 88, 190, 3);
                break;
            case 5:
                menuSprite.drawTextMultiline(screen, getString(16), 88, 110, 3);
                break;
            default:
                break;
        }
        // Later frames take the clipped path until something sets dirty again.
        dirty = false;
        if (countForward)
        {
            leftArrow.advance();
            rightArrow.advance();
        }
    }

    /** Per-frame menu update (state 2).
     * Handles arrow slide initiation, select / options key presses,
     * the frame counter, and the soft-key label row.
     */
    private void updateMenu()
    {
        // 0x1414 is '2', '4' and codes 1 and 3. 0x2940 is '6', '8' and codes 2 and 4. A left press
        // wins if both appear in the same frame.
        if ((pressedKeys & 0x1414) != 0)
        {
            // The slide lasts 4 frames. screenIndex only changes when the countdown in drawMenu
            // reaches 0.
            slideLeft  = 4;
            slideRight = 0;
        }

        else if ((pressedKeys & 0x2940) != 0)
        {
            slideLeft = 0;
            slideRight = 4;
        }

        // 0x4020 is '5' or code 5.
        if ((pressedKeys & 0x4020) != 0)
        {   
            playSound(0);
            resetInput(0);
            switch (screenIndex)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // go to the loading screen
                    loadPending = true;
                    state = 4;
                    counter = -1;
                    break;
                case 5:
                    quit = false;
                    openUrl(screenIndex);
                    return;
            }
        }
        // 0x8000 is code 7, which opens the options menu. 0x10000 is code 6, which launches the
        // highlighted game or opens the link.
        if ((pressedKeys & 0x8000) != 0)
        {
            // Options
            inSubMenu = true;
            rebuildLabels = true;
            cursor = 0;
            state = 10;
            optionsOpen = true;
        }
        if ((pressedKeys & 0x10000) != 0 && screenIndex < 5)
        {
            // go to the loading screen
            loadPending = true;
            state = 4;
            counter = -1;

        }

        if ((pressedKeys & 0x10000) != 0 && screenIndex == 5)
        {
            quit = false;
            openUrl(screenIndex);

        }

        // While a popup is open, every frame redraws the full menu underneath so the popup can be
        // drawn over it again.
        if(inSubMenu){
            dirty = true;
        }
        drawMenu(true);
        counter++;
        // counter cycles from -1 to 9, an 11-frame loop.
        if (counter >= 10) counter = -1;

        if (menuImage == null)
        {
            try
            {
                menuImage = Image.createImage("/menu.png");
            } catch (Exception exc) {}
        }

        // The soft-key labels are drawn only when no popup is covering the bottom row.
        if (!inSubMenu)
        {
            menuSprite.setPalette(0);
            if (screenIndex < 5) 
                menuSprite.drawText(screen, getString(35), 2, 214, 36);
            else
                menuSprite.drawText(screen, getString(38), 2, 214, 36);
            menuSprite.drawText(screen, getString(37), 174, 214, 40);
        }
    }

    /** Fill the game canvas with solid red (background colour). */
    private final void clearScreen()
    {
        screen.setColor((int) 0xFF0000);
        screen.fillRect(0, 0, 176, 220);
    }

    // ── Confirmation Screen ───────────────────────────────────────────

    /** Draw the game confirmation screen (state 3). */
    private void drawConfirmScreen()
    {
        // The static part is drawn once. hideNotify clears screenReady, so returning from the
        // background redraws it.
        if (!screenReady)
        {
            screen.setClip(0, 0, 176, 220);
            screenReady = true;
            // reload everything if it was released
            if (headerSprite == null)
            {
                loadMenuData();
                loadSpriteSheets();
            }
            screen.setColor((int) 0xFF0000);
            screen.fillRect(0, 0, 176, 220);

            headerSprite.drawSprite(screen, 5, 88, 10, 0, 0, 0);
            menuSprite.setPalette(0);
            String stage;
            // Entry 1 shows title 5 instead of title 1 when the language is not 0, matching the
            // icon overlay in drawMenu.
            if (screenIndex == 1 && midlet.currentGame != 0)
            {
                if (midlet.running)
                {
                    stage = gameTitles[5] + "\n" + "\n" + getString(8) + "\n" + "\n" + getString(7);
                }
                else
                {
                    stage = gameTitles[5] + "\n" + "\n" + "\n" + "\n" + "\n" + getString(7);
                }
            }
            else if (midlet.running)
            {
                stage = gameTitles[screenIndex] + "\n" + "\n" + getString(8) + "\n" + "\n" + getString(7);
            }
            else
            {
                stage = gameTitles[screenIndex] + "\n" + "\n" + "\n" + "\n" + "\n" + getString(7);
            }

            menuSprite.drawTextMultiline(screen, stage, 88, 130, 3);
        }
        menuSprite.setPalette(0);
        menuSprite.drawText(screen, getString(36), 2, 214, 36);

        menuSprite.drawText(screen, getString(29), 174, 214, 40);

        // Code 7 exits. Any of codes 6, 5 or '5' opens the entry's link instead.
        if ((pressedKeys & 0x8000) != 0)
        {
            exitGame();
            midlet.exitRequested = true;
            midlet.exitApp();
        }
        else
        {
            if ((pressedKeys & 0x10000) != 0 || (pressedKeys & 0x8000) != 0 || (pressedKeys & 0x4020) != 0)
            {
                quit = false;
                openUrl(screenIndex);
            }
        }
    }

    /** Splash screen (state 0): the chosen key decides whether sound is on. */
    private final void drawSplash()
    {
        screen.setColor(0);
        screen.fillRect(0, 0, 176, 220);
        menuSprite.setPalette(0);
        menuSprite.drawText(screen, getString(0), 88, 95, 17);

        menuSprite.setPalette(0);
        menuSprite.drawText(screen, getString(30), 2, 215, 36);
        menuSprite.drawText(screen, getString(31), 174, 215, 40);
        // Code 7 or '0' chooses sound off, while code 6 or '5' chooses sound on. Both paths lead
        // to the loading screen.
        if ((pressedKeys & 0x8000) != 0 || (pressedKeys & (0x0001)) != 0)
        {
            midlet.hasUpdate = false;
            tickCount = 0;
            elapsedMs = 0;
            state = 5;
            counter = 0;
        }
        
        if ((pressedKeys & 0x10000) != 0 || (pressedKeys & (0x0020)) != 0)
        {
            midlet.hasUpdate = true;
            tickCount = 0;
            elapsedMs = 0;
            state = 5;
            counter = 0;
        }
        System.gc();
    }

    /** Draw the loading-progress screen.
     * The bar fill width is proportional to {@code loadStep}
     * (0–10 tenths mapped onto 82 pixels of bar width).
     */
    private final void drawProgress(int loadStep)
    {
        screen.setColor((int) 0xFF000000);
        screen.fillRect(0, 0, 176, 220);
        menuSprite.setPalette(0);
        menuSprite.drawTextMultiline(screen, getString(28), 88, 110, 3);
        screen.setColor(0xFF0052DE);
        screen.drawRect(45, 131, 85, 3);
        screen.setColor((int) 0x00FFFFFF);
        // The fill is 82 * loadStep / 10 pixels wide, so step 5 gives 41 and step 10 fills the
        // whole 82-pixel interior.
        screen.fillRect(46, 132, 82 * loadStep / 10, 2);
    }

    // ── Loading Screen – one loading step per frame
    /** Performs one loading step per call (state 5), indexed by {@code counter}:
     * <ol start="0">
     *   <li>Open the /d2 resource file</li>
     *   <li>Load the sound block</li>
     *   <li>Load the loading-screen sprite sheet</li>
     *   <li>Load the icon sprite sheet</li>
     *   <li>Cache the font images and free the raw sprite data</li>
     *   <li>Create the left arrow animator</li>
     *   <li>Create the right arrow animator</li>
     *   <li>Release the resource file</li>
     *   <li>Hint the GC</li>
     * </ol>
     * At step 10 it switches to the menu. Each step sleeps 200 ms.
     */
    private final void loadStep()
    {
        // The loading art appears only from the frame after step 2 has created loadingSprite.
        if (loadingSprite != null)
        {
            loadingSprite.drawSprite(screen, 0, 0, 0, 0, 0, 0);
            loadingSprite.drawSprite(screen, 1, 0, 102, 0, 0, 0);
            if (menuSprite != null)
            {
                menuSprite.setPalette(0);
                menuSprite.drawText(screen, getString(6), 88, 180, 17);
                screen.setColor(0xFF005CFE);
                screen.drawRect(62, 192, 51, 6);
                screen.setColor((int) 0x00FFFFFF);
                // The bar is 50 * counter / 10 pixels wide, for example 25 at step 5.
                screen.fillRect(63, 193, 50 * counter / 10, 5);
            }
        }
        // counter is post-incremented, so each frame runs exactly one step. Steps that have no
        // case, such as 9, only wait.
        switch (counter++)
        {
            case 0:
                // This must come first, because steps 1–3 read blocks 0–2 from this preloaded
                // resource.
                loadResource("/d2",true);
                break;
            case 1:  // Load sounds
                for (int i = 0; i < 1; i++)
                {
                    soundData[i] = new ByteArrayInputStream(readBlock(2 + i,false));
                }
                break;
            case 2:
                loadingSprite = new SpriteSheet();
                loadingSprite.load(readBlock(0,false),0);
                break;
            case 3:
                iconSprite = new SpriteSheet();
                iconSprite.load(readBlock(1,false),0);
                break;
            case 4:  // Cache font images and free the raw data
                for (int j = 0; j < 1; j++)
                {
                    // After the font images are cached, the raw pixel data and palettes are
                    // dropped. Later text drawing relies on these cached images.
                    menuSprite.cacheImages(j, 0, -1, -1);
                }
                menuSprite.pixelData = null;
                menuSprite.offsetToPixelData = null;
                menuSprite.rgbPatch = (int[][]) null;
                System.gc();
                break;
            case 5:
                leftArrow = new SpriteAnimator(iconSprite, null);
                leftArrow.setSequence(0);
                break;
            case 6:
                    // Both animators share iconSprite, so step 3 must have run first.
                    rightArrow = new SpriteAnimator(iconSprite, null);
                    rightArrow.setSequence(1);
                break;
            case 7:  // Release the jar resource
                // The sound streams wrap byte arrays that were read out earlier, so they outlive
                // this release.
                releaseResource();
                break;
            case 8:
                System.gc();
                break;
            case 10:  // switch to the menu
                dirty = true;
                screenReady = false;
                // Only the final state of 2 takes effect.
                state = 9;
                state = 2;
                counter = 0;
                slideLeft = 0;
                slideRight = 0;
                break;
            
        }
        try
        {
            // Each step adds 200 ms on top of the frame wait, making the whole load take roughly
            // 2–3 seconds.
            Thread.sleep(200) ;
        } catch (Exception _ex)
        {
        }
    }

    //   Audio functions ─────────────────────────────────────────────────────

    /** Stop and close the player in slot {@code slot}; does nothing if no sound is playing. */
    public final void stopSound(int slot)
    {
        // This checks playingIndex rather than slot. Calling it with -1 while nothing plays does
        // nothing.
        if (playingIndex < 0) return;
        try
        {
            players[slot].stop();
            players[slot].deallocate();
            // playingIndex is cleared before close(), so a failure in close() still leaves no
            // sound marked as playing.
            playingIndex = -1;
            players[slot].close();
            players[slot] = null;
        } 
        catch (Exception _ex)
        {
            System.out.println("Stop Sound Exception" + _ex);
        }
    }

    /** Start sound {@code index} if sound is enabled, stopping the playing one first. */
    private final void playSound(int index)
    {
        // hasUpdate acts as the sound switch: the splash sets it, record 2 holds it, and the
        // options menu toggles it.
        if (!midlet.hasUpdate) return;
        try
        {
            stopSound(playingIndex);
            // The shared byte stream is rewound so the same data can start a new player from the
            // beginning.
            soundData[index].reset();
            players[index] = Manager.createPlayer(soundData[index], "audio/midi");
            players[index].realize();
            playingIndex = index;
            players[index].prefetch();
            players[index].start();
        } catch (Exception _ex)
        {
            System.out.println("NR=" + index + "EXCEPTION " + _ex);
        }
    } 

    /** Go to the game-launch progress screen. */
    private final void startTransition()
    {
        // State 4 leads to state 7, which forces a redraw and moves to state 8, the launch
        // progress screen.
        state        = 7;
    }

    /** Draw the language-selection screen (state -2).
     * UP / DOWN cycle through languages; select confirms and saves the choice.
     */
    private final void drawLanguageSelect()
    {
        if (!screenReady)
        {
            screenReady = true;
            // The text and font may be missing when this screen is reached from the options menu
            // after sprites were released.
            if (menuSprite == null)
            {
                loadMenuData();
                loadSpriteSheets();
            }
            // The font images are cached only once. On the first run this screen comes before
            // loadStep step 4, which would otherwise do it.
            if (firstFrame)
            {
                // Cache font images and free the raw data
                for (int j = 0; j < 1; j++)
                {
                    menuSprite.cacheImages(j, 0, -1, -1);
                }
                menuSprite.pixelData = null;
                menuSprite.offsetToPixelData = null;
                menuSprite.rgbPatch = (int[][]) null;
                System.gc();
                firstFrame = false;
            }
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 176, 220);
        }

        menuSprite.setPalette(0);
        menuSprite.drawText(screen, languagePrompts[midlet.currentGame], 88, 30, 17);
        for (int iLang = 0; iLang < 5; iLang++)
        {
            if (iLang == midlet.currentGame)
            {
                screen.setColor(0xFFFFFF);
                screen.drawRect(10, 65 + 25 * iLang, 156, 18);
                screen.setColor(0xFF0000);
                screen.fillRect(11, 65 + 25 * iLang + 1, 155, 17);
                menuSprite.drawText(screen, languageNames[iLang], 88, 70 + 25 * iLang, 17);
            } else menuSprite.drawText(screen, languageNames[iLang], 88, 70 + 25 * iLang, 17);
        }

        menuSprite.setPalette(0);
        menuSprite.drawText(screen, selectLabels[midlet.currentGame], 2, 214, 36);

        if (languageMode)
            menuSprite.drawText(screen, backLabels[midlet.currentGame], 174, 214, 40);

        // 0x404 is '2' or code 1, and 0x900 is '8' or code 2. The index wraps over 0–4 and is
        // clamped before the arrays are indexed again on the next frame.
        if ((pressedKeys & 0x404) != 0)
        {
            midlet.currentGame--;
            screenReady = false;
        }

        if ((pressedKeys & 0x900) != 0)
        {
            midlet.currentGame++;
            screenReady = false;
        }   
        if (midlet.currentGame >= 5) midlet.currentGame = 0;

        if (midlet.currentGame < 0) midlet.currentGame = 4;

        // 0x14020 is '5', code 5 or code 6. The text for the new language is reloaded from /d1
        // before any screen shows it.
        if ((pressedKeys & 0x14020) != 0)
        {
            resetInput(3);

            // Reload the text only
            loadResource("/d1",true);
            loadTextData();
            if (languageMode)
            {
                dirty = true;            
                updateMenu();
                state = 2;
            }
            else
            {
                state = 0;
            }
            
            try
            {
                RecordStore rs = RecordStore.openRecordStore("DemoPack",true) ;
                // The language is saved only when the store already exists. Record 1 is
                // overwritten in place.
                if (rs.getNumRecords() > 0)
                {
                    byte[] baBuf = new byte[1];
                    baBuf[0] = (byte) (midlet.currentGame & 0xFF);
                    rs.setRecord(1, baBuf, 0, 1);

                }
                rs.closeRecordStore() ;
            }
            catch (Exception e)
            {
                System.out.println("Exception with recordstore: " + e);
            }
        }
        // Back exists only when this screen is opened from the options menu. It restores the
        // language saved on entry, but the text loaded at that point stays in use.
        if (languageMode && (pressedKeys & 0x8000) != 0)
        {
            // Back: leave without changes
            resetInput(3);

            // Restore the original language
            midlet.currentGame = savedLanguage;
            dirty = true;
            updateMenu();
            state = 2;
        }
    }

    // ── Wait screen ───────────────────────────────────────────────────
    
    /** Wait screen (state 9) with a blinking label; select returns to the menu. */
    private final void drawWait()
    {
        // loadComplete sends this screen straight back to the menu.
        if (loadComplete)
        {
            state = 2;
            return;
        }        
        if (!screenReady)
        {
            screenReady = true;
            // reload everything if it was released
            if (menuSprite == null)
            {
                loadMenuData();
                loadSpriteSheets();
            }
            screen.setColor((int) 0xFF0000);
            screen.fillRect(0, 0, 176, 220);

            headerSprite.drawSprite(screen, 5, 88, 0, 0, 0, 0);
            titleSprite.drawSprite(screen, 0, 88, 80, 0, 0, 0);

            menuSprite.setPalette(0);
            menuSprite.drawTextMultiline(screen, getString(27), 88, 140, 3);
        }
        // The label box is shown while counter is -1 to 5 and cleared for 6 to 9, which makes it
        // blink within the 11-frame cycle.
        if (counter <= 5)
        {
            menuSprite.setPalette(0);
            screen.setColor(0xFFFFFF);
            screen.drawRect(((176 - (5 + menuSprite.getTextWidth(getString(1)))) >> 1) - 1, 175, 5 + menuSprite.getTextWidth(getString(1)) + 1, 18);
            screen.setColor(0xFF0000);
            screen.fillRect((176 - (5 + menuSprite.getTextWidth(getString(1)))) >> 1, 176, 5 + menuSprite.getTextWidth(getString(1)), 17);
            menuSprite.drawText(screen, getString(1), 88, 180, 17);

        }
        else
        {
            screen.setColor(0xFF0000);
            screen.fillRect(0, 174, 176, 21);
            System.gc();
        }

        counter++;
        if (counter >= 10) counter = -1;
        if ((pressedKeys & 0x4020) != 0) state = 2;
    }


    /** Options menu (state 10): 6 items for a game, 5 for the "more games" entry.
     * UP / DOWN scroll the cursor; select runs the chosen item.
     */
    private final void drawOptionsMenu()
    {
        int itemCount = 6;
        if (screenIndex == 5) itemCount = 5;
        int itemHeight = 15;
        // The list is centred on row 110. With 6 items, totalHeight is 5 * 15 + 9 = 84, so the
        // first row sits at y 68.
        int totalHeight = (itemCount - 1) * itemHeight + 9;

        // Build labels when needed
        if (rebuildLabels)
        {
            rebuildLabels = false;
            menuLabels = new String[itemCount];
            if (screenIndex == 5)
            {
                menuLabels[0] = getString(38);
                menuLabels[1] = getString(39) + " " + (midlet.hasUpdate ? getString(40) : getString(41));
                menuLabels[2] = getString(42);
                menuLabels[3] = getString(33);
                menuLabels[4] = getString(29);
            }
            else
            {
                menuLabels[0] = getString(10);
                menuLabels[1] = getString(9);
                menuLabels[2] = getString(39) + " " + (midlet.hasUpdate ? getString(40) : getString(41));
                menuLabels[3] = getString(42);
                menuLabels[4] = getString(33);
                menuLabels[5] = getString(29);
            }
        }
        inSubMenu = true;
        
        screen.setColor(0, 0, 0);
        screen.fillRect(0, 60, 176, 100);
        screen.setColor(255, 255, 255);
        screen.drawLine(0, 60, 176, 60);
        screen.drawLine(0, 160, 176, 160);
        menuSprite.setPalette(0);

        for (int iRow = 0; iRow < itemCount; iRow++)
        {
            if (iRow == cursor)
            {
                // Red highlight for selected row
                screen.setColor(0xFF0000);
                screen.fillRect(13, 110 - (totalHeight >> 1) + iRow * itemHeight - 2, 150, 13);
            }
            menuSprite.drawText(screen, menuLabels[iRow], 88, 110 - (totalHeight >> 1) + iRow * itemHeight, 17);
        }
        if (screenIndex == 5)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(0, 175, 176, 19);
        }

        menuSprite.drawText(screen, selectLabels[midlet.currentGame], 2, 214, 36);

        if ((pressedKeys & 0x900) != 0)
        {
            // The cursor wraps in both directions over itemCount rows.
            if (cursor == itemCount - 1)cursor = 0;
            else cursor++;

        }

        if ((pressedKeys & 0x404) != 0)
        {
            if (cursor == 0) cursor = itemCount - 1;
            else cursor--;
        }

        if ((pressedKeys & 0x14020) != 0)
        {
            inSubMenu = false;
            // Entry 5 has no launch item, so its actions sit one row higher than the game entries.
            if (screenIndex == 5)
            {
                switch (cursor)
                {
                    case 0: // open the link
                        quit = false;
                        openUrl(screenIndex);
                        break;
                    case 1: // toggle sound
                        rebuildLabels = true;
                        midlet.hasUpdate = !midlet.hasUpdate;
                        break;
                    case 2: // language
                        screenReady = false;
                        languageMode = true;
                        savedLanguage = midlet.currentGame;
                        state = -2;
                        break;
                    case 3: // back to main menu
                        dirty = true;
                        languageMode = false;
                        state = 2;
                        break;
                    case 4: // exit
                        exitGame();
                        midlet.exitApp();
                        break;
                }
            }
            else
            {
                switch (cursor)
                {
                    case 0:  // open the link
                        quit = false;
                        openUrl(screenIndex);
                        break;
                    case 1: // launch
                        loadPending = true;
                        state = 4;
                        counter = -1;
                        break;
                    case 2: // toggle sound
                        rebuildLabels = true;
                        midlet.hasUpdate = !midlet.hasUpdate;
                        break;
                    case 3: // language
                        screenReady = false;
                        languageMode = true;
                        savedLanguage = midlet.currentGame;
                        state = -2;
                        break;
                    case 4: // back to main menu
                        dirty = true;
                        languageMode = false;
                        state = 2;
                        break;
                    case 5: // exit
                        exitGame();
                        midlet.exitApp();
                        break;
                }
            }
        }
    }    

    /** Exit / back confirmation (state 11). */
    private final void drawSoundMenu()
    {
        inSubMenu = true;
        // Dark background
        screen.setColor(0, 0, 0);
        screen.fillRect(0, 60, 176, 100);
        // Top and bottom divider lines
        screen.setColor(255, 255, 255);
        screen.drawLine(0, 60, 176, 60);
        screen.drawLine(0, 160, 176, 160);
        // Highlight the focused item
        if (confirmFocus)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(13, 75, 150, 13);
        }
        else
        {
            screen.setColor(0xFF0000);
            screen.fillRect(13, 89, 150, 13);
        }
        menuSprite.setPalette(0);
        menuSprite.drawText(screen, getString(29), 88, 77, 17);
        menuSprite.drawText(screen, getString(33), 88, 91, 17);
        screen.setColor(0xFF0000);
        screen.fillRect(0, 175, 176, 19);


        // 0xd04 is '2', '8', code 1 or code 2, so either direction flips between the two items.
        if ((pressedKeys & 0xd04) != 0)
            confirmFocus = !confirmFocus;

        // Execute the highlighted option
        if ((pressedKeys & 0x4020) != 0)
        {
            inSubMenu = false;
            // A focused first item exits. The second item returns to the confirmation screen with
            // a full redraw.
            if (confirmFocus)
            {
                exitGame();
                midlet.exitApp();
            }
            else
            {
                dirty = true;
                state = 3;
            }
        }
    }

    /** Three-item popup (state 12).
     * UP / DOWN cycle the items; red highlight on the focused item.
     * Select runs: item 2 exits, item 1 returns to the menu, item 0 goes to state 7.
     */
    private final void drawMainMenu()
    {
        inSubMenu = true;
        // Dark background
        screen.setColor(0, 0, 0);
        screen.fillRect(0, 60, 176, 100);

        // Top and bottom divider lines
        screen.setColor(255, 255, 255);
        screen.drawLine(0, 60, 176, 60);
        screen.drawLine(0, 160, 176, 160);

        // Cursor

        if (cursor == 0)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(13, 66, 150, 13);
        }
        else if (cursor == 1)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(13, 80, 150, 13);
        }
        else if (cursor == 2)
        {
            screen.setColor(0xFF0000);
            screen.fillRect(13, 94, 150, 13);
        }
        menuSprite.setPalette(0);
        screen.setColor(0xFF0000);
        screen.fillRect(0, 175, 176, 19);

        menuSprite.drawText(screen, getString(33), 88, 68, 17);
        menuSprite.drawText(screen, getString(4), 88, 82, 17);
        menuSprite.drawText(screen, getString(29), 88, 96, 17);

        if ((pressedKeys & 0x900) != 0)
        {
            if (cursor == 2) cursor = 0;
            else cursor++;

        }

        if ((pressedKeys & 0x404) != 0)
        {
            if (cursor == 0) cursor = 2;
            else cursor--;

        }

        if ((pressedKeys & 0x4020) != 0)
        {
            inSubMenu = false;
            if (cursor == 2)
            {
                exitGame();
                midlet.exitApp();
            }
            else if (cursor == 1)
            {
                dirty = true;
                state = 2;
            }
            else state = 7;
        }
    }

    /** Launch progress screen (state 8): fills the progress bar, then hands the
     * selected game over to the MIDlet.
     */
    private final void handleMenuSelect()
    {
        // counter is incremented after drawing. Once it passes 5, the bar is shown full and the
        // chosen entry is handed to the MIDlet.
        drawProgress(counter++);
        // This runs on every frame after the threshold, so the hand-off repeats until the state
        // changes.
        if (counter > 5)
        {
            drawProgress(10);

            switch (screenIndex)
            {
                case 0:
                    midlet.score = pendingValue; 
                    midlet.loadQuavoZa();
                    break;
                case 1:
                    midlet.lives = pendingValue;
                    midlet.loadQuateTro();
                    break;
                case 2:
                    midlet.timer = pendingValue; 
                    midlet.loadAsphalt2();
                    break;
                case 3:
                    midlet.counter = pendingValue; 
                    midlet.loadBlockBreaker();
                    break;
                case 4:
                    midlet.phase = pendingValue; 
                    midlet.loadQuateTix();
                    break;
                case 5:
                    quit = false;
                    openUrl(screenIndex);
                    break;
            }
        }
    }

    // ── Utility methods
    /** Open the shop URL for menu item {@code screenIndex} via the platform browser.
     * The URL is taken from the JAD property, with a built-in fallback.
     */
    private final void openUrl(int screenIndex)
    {
        // The link comes from an application property for each entry, with a fixed fallback when
        // the property is absent.
        String url = "";
        switch (screenIndex)
        {
            
            case 0:
                try
                {
                     url = ((MIDlet) midlet.instance).getAppProperty("URL-KIKO");
                    if (url == null)
                        url = "http://shop.example/egames/app=APP_ID_5";
                } 
                catch (Exception ex)
                {}
                break;
            case 1:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-MDPL");
                    if (url == null)
                        url = "http://shop.example/egames/app=APP_ID_4";
                } 
                catch (Exception ex)
                {}
                break;
            case 2:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-ASP2");
                    if (url == null)
                        url = "http://shop.example/egames/app=APP_ID_1";
                } catch (Exception ex)
                {}
                break;
            case 3:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-BBRK");
                    if (url == null)
                        url = "http://shop.example/egames/app=APP_ID_3";
                } 
                catch (Exception ex)
                {}
                break;
            case 4:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-NYN");
                    if (url == null)
                        url = "http://shop.example/egames/app=APP_ID_2";
                } 
                catch (Exception ex)
                {}
                break;
            case 5:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-OPERATOR");
                    if (url == null)
                        url = "http://shop.example/games";
                } 
                catch (Exception ex)
                {}
                break;
            default:
                try
                {
                    url = ((MIDlet) midlet.instance).getAppProperty("URL-OPERATOR");
                    if (url == null)
                        url = "http://shop.example/games";
                } 
                catch (Exception ex)
                {}
                break;
        }

        try
        {
            // The held key is cleared before handing over to the platform, so the key does not
            // still read as held when the canvas resumes.
            heldKeys = 0;
            Thread.sleep(10);
            ((MIDlet) midlet.instance).platformRequest(url);
        }
        catch (Exception exception)
        {
            System.out.println("Exception " + exception + " in cGame.Shop_Update");
        }
    }
}
