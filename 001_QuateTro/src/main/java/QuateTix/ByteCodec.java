/*
 * Runs the game's full-screen canvas and holds most of its shared state in static fields. It also
 * plays music from in-memory records, turns keypad events into bit masks, handles multi-tap text
 * entry and reads big-endian values from packed byte data. Key input takes two steps: keyPressed
 * and keyReleased only add events to a 16-slot ring queue, and updateKeys, run once per frame,
 * applies them to keyState and prevKeys. pendingKey and updateText then read those two fields.
 * Audio goes from requestTrack through startTrack and playTrack to buildPlayer, which needs
 * prefetchAudio to have filled records first, because track numbers are indexes into that array.
 */
package QuateTix;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and the game's shared state. The constructor stores the new object in instance so
 * that static code can reach it.
 */
public final class ByteCodec extends Canvas implements Runnable {
    static ByteCodec instance;
    private static boolean audioOn;
    private static boolean audioReady;
    /**
     * Raw audio data, one entry per track number; loadRecords fills it in chunk-list order.
     */
    byte[][] records;
    /**
     * The only Player; it is null when no track is built, and stopTrack closes it and sets it back
     * to null.
     */
    private Player player = null;
    private boolean playing = false;
    /**
     * Track number of the built player; -1 until the first track is built.
     */
    private int currentTrack = -1;
    /**
     * The key bit mask as it was before the latest updateKeys call; comparing it with keyState
     * gives the keys that went down this frame.
     */
    static int prevKeys;
    static int keyState;
    /**
     * Ring queue read index (0 to 15). The queue is empty when head equals tail and counts as full
     * when tail + 1 equals head, so it holds at most 15 events.
     */
    static int queueHead;
    static int queueTail;
    /**
     * Set by keyMask to keyCode - 48, which is the digit for number keys. It becomes -1 on any key
     * release.
     */
    static int lastKey;
    /**
     * Countdown in milliseconds until the next auto-repeat. updateKeys lowers it by frameDelta
     * each frame.
     */
    static int holdTimer;
    /**
     * Mask of the most recently pressed key. Any release sets it to 0, and only this key
     * auto-repeats.
     */
    static int lastPressed;
    /**
     * True in a frame where lastPressed newly went down or an auto-repeat came due.
     */
    static boolean changed;
    /**
     * Queued events: bit 31 is 1 for a press and 0 for a release; the lower 24 bits hold the key
     * mask.
     */
    static int[] keyQueue = new int[16];
    private static StringBuffer textBuilder;
    /**
     * Digit group being cycled by multi-tap, or -1 when no character is open for cycling.
     */
    private static int activeGroup;
    private static int charIndex;
    private static String[] keyGroups;
    private static boolean upperCase;
    /**
     * Milliseconds left before an open multi-tap character is committed; updateText counts it
     * down.
     */
    private static long repeatDelay;
    /**
     * Milliseconds until the caret next toggles visibility.
     */
    private static long caretBlink;
    private static long[] keyTimes;
    private static int[] keyBuffer = new int[5];
    public volatile boolean running;
    private volatile boolean ready;
    private volatile boolean repaintRequested;
    static long lastTime = 0L;
    /**
     * Milliseconds since the last frame; every countdown timer here subtracts it.
     */
    static int frameDelta = 0;
    static int keyHeld;
    static boolean redrawPending = false;
    static boolean inputActive = false;
    static String pendingText = "";
    private Graphics graphics;
    static Random rng = new Random();
    private static int repeatLimit = 2000;
    private static long elapsedTime = 0L;
    Thread thread = null;
    private static int[] counters = new int[8];
    private static int actionCount = 0;
    private boolean setupDone = false;
    static byte[] scoreSteps = {0, 30, 65, 125};
    static byte[] rankSteps = {0, 30, 65, 125};
    static byte[] stepLevels = {0, 0, 1, 2};
    static byte[] stepBonuses = {0, 3, 4, 5};
    static byte[] byteRow;
    static short[] specialIds = {60, 61, 62};
    static String[] menuLabels;
    static String[] slotNames = new String[9];
    static byte[] dataBuf;
    static int[][][] spriteFrames;
    static int[][][] levelData;
    static String[] locationNames;
    static String[] characterNames;
    static String[] itemNames;
    static byte[][] frames;
    static byte[] dataBytes;
    static byte[][] layers;
    static byte[] flagBytes;
    static String[] messages;
    private static byte[] cacheData;
    private static byte[] lineData;
    private static byte[] stackData;
    private static String[] dialogLines;
    private static String[] optionLabels;
    static byte[] stats;
    private static byte[] statLimits;
    private static byte[] itemCounts;
    private static String[] hintTexts;
    private static byte[] textData;
    private static String[] titles;
    static byte[] attributes;
    private static byte[] removedIds;
    static String title;
    private static int setCount;
    static boolean soundEnabled;
    private static int clipMode;
    private static String fontName;
    private static String[] pageTexts;
    private static String[] shortLabels;
    private static String[] timeLabels;
    private static int sizeCount;
    private static boolean skipIntro = false;
    private static Image sleepImage;
    private long stopTime;
    private long lastFrameTime;
    static String[] subtitles;
    private static int byteCount;
    private static byte[] stringData;
    private static byte[] keyData;
    private static String valueText;
    private static byte[] writeBuffer;
    private static Image iconBuffer;
    private static int writeOffset;
    private static boolean saveNeeded;
    private static String errorTitle;
    private static String errorMessage;
    private static byte[] saveBytes;
    private static int yieldTime;
    private static int actionStep;
    private static int energyLevel;
    private static Image scrollBuffer;
    private static Sprite board;
    private static boolean cursorVisible;
    private static int listTop;
    private static boolean errorMode;
    private static boolean errorActive;
    private static boolean paintPending;
    private static String statusMessage;
    private static String inputText;
    private static int[] rowColors;
    private static int backTimer;
    private static byte[] iconData;
    private static int[] columnWidths;
    private static int listBottom;
    private static int listWidth;
    private static String lowerCaseLabel = "#(abc)";
    private static String upperCaseLabel = "#(ABC)";
    static byte[] pendingAction;
    static byte[] fontWidths;
    static short[] offsetsX;
    static short[] offsetsY;
    static byte[] costTable;
    static short[][] pathRows;
    static short[][] pathCols;
    static byte gameMode;
    static boolean inGame;
    private static int pickIndex;
    private static int rowOffset;
    private static int colOffset;
    private static boolean scrollDone;
    private static int scrollSteps;
    private static boolean sfxFlag;
    private static String[] choiceNames;
    private static int scrollTimer;
    private static int selectedIndex;
    private static int itemCount;
    private static String nameField;
    private static int editField;
    private static short[] historyBuf;
    private static short historyCount;
    private static int lastPick;
    private static int cursorPos;
    private static byte[] flagged = new byte[8];
    private static int selectedDate;
    private static boolean selectorMode;
    private static int colWidth;
    private static int colGap;
    private static boolean scrollActive;
    private static int rowHeight;
    private static int logoWidth;
    private static int logoHeight;
    private static int headX;
    private static String promptText;
    private static String hintText;
    private static String footerText;
    private static boolean wasNight;
    private static int headY;
    private static int skillPoints;
    private static short energy;
    private static int coins;
    private static int selectedColumn;
    String statusLine;
    private static int flashTimer = 0;
    private static boolean inFlash;
    private static boolean waitingForPlayer = false;
    private static boolean busy = false;
    Image offscreen;
    Graphics offscreenGraphics;
    private static Sprite sidePanel;
    private static boolean pendingBar;
    private static boolean pendingTransition;
    private static boolean dataLoaded;
    private static boolean nightMode;
    private static Sprite topPanel;
    private static int yesColumn;
    private static int cancelColumn;
    static int promptCol;
    private static boolean resetPending;
    private static boolean selectorFlag;
    private static boolean hintPending;
    static boolean hintVisible;
    static boolean eventDone;
    static boolean gameActive;
    static boolean canvasReady;
    static boolean menuOpen;
    static boolean dialogOpen;
    static boolean mapOpen;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    int targetX;
    int targetY;
    static int gridRow;
    static int gridCol;
    static int gridCols;
    static int gridRows;
    static int actorCount;
    private static int speedDivisor = 2;
    private static boolean fingerReleased;
    private static boolean procDone;
    private static boolean errorPending;
    private static boolean redrawRequested;
    private static boolean actionQueued;
    private static boolean initialized;
    private static boolean needsSync;
    private static boolean repeatActive;
    private static boolean menuDirty;
    private static boolean statsDirty;
    private static boolean mapDirty;
    private static boolean textDirty;
    private static boolean soundDirty;
    private static boolean saveDirty;
    private static byte activeIndex;
    private static byte selectedSlot;
    private static short moneyAmount;
    private static short healthAmount;
    private static short respectAmount;
    private static short dayCount;
    private static short hourCount;
    private static short minuteCount;
    private static short[] inventory;
    private static short[] prices;
    private static int priceIndex;
    private static int selectedRecord = -1;
    private static int recordCount;
    private static int recordSize;
    private static Sprite dialogPanel;
    private static long repeatTimer;
    private static String dialogText;
    private static Sprite listPanel;
    static short[][]        recordData  = new short[30][];
    private static boolean recordLoaded;
    static boolean vibraEnabled;
    static boolean musicEnabled;
    static boolean effectsEnabled;
    static boolean tipsEnabled;
    static short volume;
    static byte[] questFlags;
    static byte[] questStates;
    static byte[] areaFlags;
    static byte[] areaStates;
    private static byte cacheMode;
    private static Actor playerBody;
    private static boolean stackLocked;
    private static String[] screenTitles;
    private static int[] softKeys = new int[4];
    private static byte[] mapData;
    private static byte[] roadData;
    private static byte[] buildingData;
    private static byte[] spawnData;
    private static byte[] routeData;
    private static byte[] eventData;
    private static byte[] shopData;
    private static byte[] jobData;
    private static byte[][] pixelBuffers;
    private static Sprite headerPanel;
    private static Sprite footerPanel;
    private static Sprite popupPanel;
    private static int popupTimer;
    private static byte[] popupData;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int layerCount;
    private static boolean clipActive;
    private static boolean layerActive;
    private static short layerIndex;
    private static int streamPos;
    static byte[][] pathLoops = new byte[9][38];
    private static String playerName;
    private static String saveName;
    private static String cityName;
    private static int nameCursor;
    private static int nameLength;
    private static short[] namePicks;
    private static short namePickCount;
    private static boolean nameDone;
    private static int nameTimer;
    private static boolean nameConfirmed;
    private static boolean nameCancelled;
    private static int continueImage = 0;
    static byte[] missionData;
    String[] menuLines;
    private static byte[] stream;
    private static int loadStep = 0;
    private static String[] creditLines;
    private static int creditOffset;
    static Sprite hudPanel;
    static boolean questStarted;
    static boolean questCompleted;
    static boolean tutorialShown;
    static boolean introShown;
    static boolean endingShown;
    static boolean bonusUnlocked;
    static boolean cheatEnabled;
    private static boolean loadFailed = false;
    private static boolean saveFailed = false;
    private static String loadMessage;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean loadDone;
    private static boolean loadStarted;
    private static boolean exitRequested = false;
    static boolean showFps;
    private static boolean firstRun = true;
    private static int idleTimer;
    private static boolean idleMode;
    private static int idleFrame;
    public static long startMillis;
    public static boolean demoMode = false;
    static String leftSoftLabel = " ";
    static String rightSoftLabel = " ";
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    private static boolean tickerActive;
    private static String[] tickerLines;
    static boolean tickerShown;
    private static int tickerX;
    private static int tickerIndex;
    private static int tickerWidth;
    private static int tickerSpeed;
    private static int tickerTimer;
    private static int tickerLine;
    private static byte[] tickerData;
    private static int[] tickerOffsets;
    private static short[] tickerIds;
    private static String[] tickerTexts;
    private static int tickerCount;
    private static String tickerText;
    private static boolean tickerPaused;
    private static boolean tickerLoop;
    private static Sprite tickerPanel;
    private static boolean mapShown;
    private static int mapZoom;
    private static boolean mapScroll;
    static int mapX;
    static byte[] mapCells;
    static int mapY;
    static int mapWidth;
    private static int mapHeight;
    private static boolean mapReady;
    private static String mapLabel;
    private static boolean labelShown;
    private static int labelTimer;
    private static String labelText;
    static String[]         labelTexts    = new String[9];
    static Font boldFont = Font.getFont(0, 1, 16);
    static Font smallFont = Font.getFont(0, 0, 8);
    static int fontHeight;
    static int smallFontHeight;
    static int lineHeight;
    static int smallLineHeight;
    static int bodyCount;
    static byte[][] bodyFrames;
    static byte[][] bodyPaths;
    static byte[][] bodyStates;
    static Sprite[] panels;
    static byte[] panelFlags;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraSpeed;
    static byte[] cellFlags;
    static int cellCount;
    static boolean cellsDirty;
    static boolean cellsReady;
    static int cellX;
    static int cellY;
    private static boolean directionLocked;
    // dx, dy pairs of the eight neighbouring cells
    static byte[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] iconImages = new Image[3];
    static Calendar calendar = Calendar.getInstance();
    static Date gameDate = ByteCodec.calendar.getTime();
    static long gameTime;
    static Calendar realCalendar = Calendar.getInstance();
    static Date realDate = new Date();
    private static StringBuffer timeBuffer = new StringBuffer();
    /**
     * Days per month from January on, with February at 28.
     */
    static int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final short[] EMPTY_SHORTS = new short[0];
    private short[] shortBuffer;
    private static int timeScale = 0;
    private static int dayOfWeek;
    private static int hourOfDay;
    private static int minuteOfHour;
    private static int dayOfMonth;
    /**
     * A 176x20 off-screen image, created with each instance, together with the Graphics used to
     * draw into it.
     */
    static Image barImage = Image.createImage(176, 20);
    Graphics barGraphics = barImage.getGraphics();
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    private static Sprite centerPanel;
    /**
     * Parallel to cacheTimes: slot n of one array matches slot n of the other, up to 80 entries.
     */
    private static short[][] cachedRows = new short[80][];
    private static long[] cacheTimes = new long[80];
    private static int cachedRowCount;
    private static byte[] statusBytes = new byte[42];
    private static short[] barValues = new short[5];
    private static short[] barTargets = new short[5];
    private static short barIndex;
    private static byte minLevel = 1;
    private static byte maxLevel = 2;
    private static byte[] levelFlags = new byte[4];
    private static byte[] slotTypes = new byte[9];
    private static byte[] slotLevels = new byte[9];
    private static byte[] slotStates = new byte[9];
    private static byte slotIndex;
    private static byte slotCursor;
    private static byte slotMode;
    private static byte slotPage;
    private static byte slotTotal;
    private static byte slotFirst;
    private static byte slotLast;
    private static byte slotSelected;
    private static short[][] slotData;
    static short[] objectX = new short[40];
    static short[] objectY = new short[40];
    static short[][] objectData = new short[40][];
    static int objectCount = 0;
    static boolean objectsDirty;
    static byte objectType;
    static byte objectState;
    static byte objectFrame;
    private static boolean objectsVisible;
    private static boolean objectsLocked;
    static short[][] jobTable = {{58, 2, 18, 4, 12, 0}, {65, 3, 19, 6, 16, 0}, {72, 3, 20, 3, 9, 0}, {79, 2, 21, 3, 8, 0},
            {86, 0, 22, 2, 5, 0}, {93, 1, 23, 2, 6, 0}, {100, 0, 24, 2, 4, 0}, {107, 1, 24, 4, 10, 0}};
    static short[][][] jobRoutes = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    static short[][] eventRows = new short[30][];
    static short[][] eventRects = new short[30][4];
    static long[] eventTimes = new long[30];
    static int eventCount;
    public static int eventIndex;
    private static Object[] objectCache;
    private static byte[] cacheFlags;
    private static int[] cacheCounts;

    public ByteCodec() {
        instance = this;
    }

    /**
     * Sets up the game once: switches the canvas to full screen, sets the globals, caches chunk 4,
     * sets up the screen and pushes operation 0, in that order.
     */
    final void initialize() {
        ByteCodec midlet = this;
        midlet.setFullScreenMode(true);
        initGlobals();
        SpriteSheet.cacheChunk(4);
        setupScreen();
        pushOp(0);
    }

    /**
     * Returns the record for the index without copying it; an index outside records throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte[] getResource(int index) {
        return this.records[index];
    }

    private void clearPlaying() {
        this.playing = false;
    }

    /**
     * Builds an unrealized Player from one record and picks its content type by looking at the
     * record's bytes. Any failure, including a record too short to hold bytes 8 to 10, is
     * swallowed and gives null.
     */
    private Player buildPlayer(int track) {
        Player buildPlayer = null;
        ByteArrayInputStream inputstream = new ByteArrayInputStream(this.getResource(track));
        try {
            if (inputstream != null) {
                // WAV data carries "WAV" at offset 8, everything else is played as MIDI
                if (this.records[track][8] == 'W' && this.records[track][9] == 'A' && this.records[track][10] == 'V') {
                    buildPlayer = Manager.createPlayer(inputstream, "audio/x-wav");
                } else {
                    buildPlayer = Manager.createPlayer(inputstream, "audio/midi");
                }
                // Closing a ByteArrayInputStream has no effect, so the player can still read from
                // the wrapped array after this.
                inputstream.close();
                inputstream = null;
            }
        } catch (Exception exception1) {
        }
        return buildPlayer;
    }

    /**
     * Prepares the player for a track. A track of -1 only stops and releases the current player.
     * If the requested track is already built, the player is only stopped, and Player.start
     * resumes it later. Otherwise the old player is closed and a new one is built, realized and
     * prefetched so that start begins with little delay. If buildPlayer returns null, realize
     * throws inside the try, player stays null and currentTrack keeps its old value.
     */
    private void playTrack(int track) {

        int com_code = track;
        if (com_code != -1) {
            if (this.currentTrack == com_code && this.player != null) {
                try {
                    this.player.stop();
                } catch (Exception exception) {
                }
            } else {
                try {
                    stopTrack();
                    if (this.player == null) {
                        this.player = buildPlayer(com_code);
                        this.player.realize();
                        this.player.prefetch();
                        this.currentTrack = com_code;
                    }
                } catch (Exception exception) {
                }
            }
        } else {
            stopTrack();
        }
    }

    /**
     * Asks for a track through startTrack with mode 1.
     */
    private void playSound(int track, boolean forceOnce) {
		this.startTrack(track, forceOnce, 1);

    }

    /**
     * Starts a track unless audio is off or the track is -1. When forceOnce is false and a track
     * is marked playing, a player still in STARTED state is left alone. For example, asking for 5
     * while 3 plays does nothing. If that player has stopped, the playing flag is cleared and the
     * request goes ahead. With forceOnce true, asking for 5 while 3 plays passes the same-track
     * check, so playTrack closes 3 and builds 5. Asking for a track that is already playing always
     * returns early.
     */
    private void startTrack(int track, boolean forceOnce, int mode) {
        if(!ByteCodec.audioOn || track == -1) {
            return;
        }
        if ((this.player != null)) {
            if(!forceOnce && this.playing) {
                if(this.player.getState() == Player.STARTED) {
                    return;
                } else {
                    this.playing = false;
                }
            }
            if(this.player.getState() == Player.STARTED && this.currentTrack == track) {
                return;
            }
        }
        try {
            playTrack(track);
            // playTrack may leave player null after a failure, so start is only called on a built
            // player, and only then is the track marked as playing.
            if(this.player != null) {
                this.playing = true;
                this.player.start();
            }
        } catch(Exception exception1) {

        }

    }

    /**
     * Stops and closes the player and sets it to null, so that the next playTrack call builds a
     * fresh one.
     */
    private void stopTrack() {

        try {
            if(this.player != null){
                this.player.stop();
                this.player.close();
            }
            this.player = null;
        } catch (Exception exception1) {

        }
    }

    /**
     * Chunk 144 lists the chunk offsets of the audio records. Each is loaded in full, and its
     * position in that list becomes its track number.
     */
    private void prefetchAudio() {
        final int[] file_list = SpriteSheet.getChunk(144).chunkOffsets;
        this.records = new byte[file_list.length][];
        for (int i = 0; i < this.records.length; i++) {
            SpriteSheet tmp = SpriteSheet.create(file_list[i]);
            tmp.releaseViews();
            this.records[i] = tmp.data;
        }
    }

    /**
     * Called on the event thread; the event is only queued here and changes keyState in the next
     * updateKeys call.
     */
    protected final void keyPressed(int i) {
        queueKey(keyMask(i), 1);
    }
    
    protected final void keyReleased(int i) {
        queueKey(keyMask(i), 0);
    }

    /**
     * Drops every queued event by moving head to tail and clears all key state, so no key reads as
     * held or newly pressed afterwards.
     */
    private static final void resetQueue() {
        queueHead = queueTail;
        keyState = 0;
        prevKeys = 0;
        lastKey = 0;
        holdTimer = 0;
    }

    /**
     * Adds one key event to the queue and resets the repeat countdown. When the queue is full,
     * everything is flushed through resetQueue and this event is lost too. A mask of 0, which
     * keyMask gives for unmapped keys, is rejected, and so is any mask at or above 1 << 24, so bit
     * 31 stays free for the press flag. For example, pressing the key with mask 4 stores
     * 0x80000004, and releasing it stores 4.
     */
    private static final void queueKey(int key, int keyState) {
        holdTimer = 0;
        if (keyState == 0) {
            lastKey = -1;
        }
        if ((queueTail + 1 & 0xF) == queueHead) {
            resetQueue();
            return;
        }
        if (key <= 0 || key >= 1 << 24) {
            return;
        }
        // bit 31 holds the press flag, the lower bits the key mask
        keyQueue[queueTail] = keyState << 31 | key;
        // The & 0xF wraps the index from 15 back to 0.
        queueTail = queueTail + 1 & 0xF;
        // Any release clears lastPressed, even the release of a different key, which stops
        // auto-repeat.
        lastPressed = keyState == 1 ? key : 0;
    }

    /**
     * Reads queued events into activeKey, a mask of the bits that flip this frame, then applies it
     * to keyState. An event flips its bit only when the key's current state (keyState ^ activeKey)
     * differs from what the event says. This makes a press of a key already down, or a release of
     * a key already up, do nothing. When sync is false, a key that already flipped this frame is
     * handled by the branch below rather than flipping twice.
     */
    private static final void updateKeys(boolean sync) {
        int activeKey = 0;
        boolean flag = false;
        boolean resync = false;
        while ((queueHead != queueTail) && !flag) {
            boolean begin = keyQueue[queueHead] >>> 31 == 1;
            int i = keyQueue[queueHead] & 2147483647;
            boolean repeat = (activeKey & i) != 0;
            if (repeat && !sync) {
                // A new press of a key that flipped this frame: if the key now reads released,
                // flipping its bit back restores the state it had before the frame. The event is
                // then used up.
                if (begin) {
                    if (((ByteCodec.keyState ^ activeKey) & i) == 0) {
                        activeKey ^= i;
                    }
                    queueHead = queueHead + 1 & 0xF;
                    continue;
                }
                int p_index = queueHead;
                while ((p_index != queueTail && keyQueue[p_index] != keyQueue[queueHead])) {
                    p_index = p_index + 1 & 0xF;
                }
                if (p_index != queueTail) {
                    queueHead = queueHead + 1 & 0xF;
                } else {
                    flag = true;
                }
                continue;
            }
            // If the event is a press, the effective bit must become 1, and for a release it must
            // become 0; the bit is flipped only when it doesn't already match.
            if (((ByteCodec.keyState ^ activeKey) & i) != (begin ? i : 0)) {
                activeKey ^= i;
            }
            queueHead = queueHead + 1 & 0xF;
        }
        // prevKeys keeps the state before this frame, so keyState & ~prevKeys gives the keys that
        // went down this frame.
        ByteCodec.prevKeys = ByteCodec.keyState;
        ByteCodec.keyState ^= activeKey;
        if (resync) {
            ByteCodec.prevKeys = ~ByteCodec.keyState;
        }
        // Auto-repeat for lastPressed. The first press reports changed and waits 500 ms, and after
        // that, while the key is held, it reports again every 100 ms. With frameDelta 50, the
        // timer goes to 450 in the press frame and reaches 0 after ten frames. The eleventh frame
        // repeats and sets the timer to 100, which leaves 50 after the subtraction, so the key
        // then repeats every second frame.
        if ((ByteCodec.keyState & ~ByteCodec.prevKeys & ByteCodec.lastPressed) != 0) {
            ByteCodec.holdTimer = 500;
            ByteCodec.changed = true;
        } else if (((ByteCodec.keyState & ByteCodec.lastPressed) != 0 && ByteCodec.holdTimer <= 0)) {
            ByteCodec.holdTimer = 100;
            ByteCodec.changed = true;

        } else {
            ByteCodec.changed = false;
        }
        ByteCodec.holdTimer -= ByteCodec.frameDelta;
    }

    /**
     * Turns a MIDP key code into a one-bit mask. The ASCII digits 48 to 57 ('0' to '9') map to
     * bits 0 to 9, '#' (35) to bit 10 and '*' (42) to bit 11. The other codes map to bits 14 to
     * 23, and codes 8 and -5 share bit 21. Any other code gives 0, which queueKey drops. As a side
     * effect it sets lastKey, so '7' (55) gives lastKey 7.
     */
    private static final int keyMask(int keyCode) {
        ByteCodec.lastKey = keyCode - 48;
        switch (keyCode) {
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 42:
                return 2048;
            case 35:
                return 1024;
            case 8:
            case -5:
                return 2097152;
            case -1:
                return 131072;
            case -2:
                return 1048576;
            case -3:
                return 262144;
            case -4:
                return 524288;
            case -6:
                return 32768;
            case -7:
                return 16384;
            case -8:
                return 4194304;
            case -9:
                return 8388608;
            default:
                return 0;
        }
    }

    /**
     * Returns the lowest bit among the keys that went down this frame, or 0 if none did. If
     * keyState is 0x24 and prevKeys is 0x20, it returns 4. Only one key is reported per frame even
     * if several went down together.
     */
    private static final int pendingKey() {
        int keyCode = 0;
        if ((ByteCodec.keyState & ~ByteCodec.prevKeys) != 0) {
            int i = 1;
            for (int j = 0; j < 25; j++) {
                if ((ByteCodec.keyState & ~ByteCodec.prevKeys & i) != 0) {
                    keyCode = i;
                    break;
                }
                i <<= 1;
            }
        }
        return keyCode;
    }

    /**
     * Builds the multi-tap table indexed by digit and an empty text buffer, and starts in upper
     * case. Slots 10 and 11 stay null, and updateText only ever uses slots 0 to 9.
     */
    private static void initKeyTable() {
        ByteCodec.activeGroup = -1;
        ByteCodec.upperCase = true;
        ByteCodec.keyGroups = new String[12];
        ByteCodec.keyGroups[0] = new String("¯");
        ByteCodec.keyGroups[1] = new String(".,?!1@'-();&/*#+<=>\"");
        ByteCodec.keyGroups[2] = new String("abc2äæåàâç");
        ByteCodec.keyGroups[3] = new String("def");
        ByteCodec.keyGroups[4] = new String("ghi");
        ByteCodec.keyGroups[5] = new String("jkl");
        ByteCodec.keyGroups[6] = new String("mno");
        ByteCodec.keyGroups[7] = new String("pqrs");
        ByteCodec.keyGroups[8] = new String("tuv");
        ByteCodec.keyGroups[9] = new String("wxyz");
        ByteCodec.textBuilder = new StringBuffer();
    }

    /**
     * Frees the table and buffer. updateText, setText and getText throw NullPointerException after
     * this unless initKeyTable runs again.
     */
    private static void clearText() {
        ByteCodec.keyGroups = null;
        ByteCodec.textBuilder = null;
    }

    private static void setText(String string) {
        ByteCodec.textBuilder.setLength(0);
        ByteCodec.textBuilder.append(string);
    }

    private static String getText() {
        return ByteCodec.textBuilder.toString();
    }

    /**
     * Advances multi-tap entry by one frame and returns true when the text or caret changed and
     * the screen needs a redraw. Pressing the same digit again while its character is open cycles
     * that last character through the group. Pressing '2' three times quickly in upper case gives
     * "A", then "B", then "C" in the same position. A different digit appends a new character, but
     * only while the text is shorter than 9. If the text is already 9 long, a new digit adds
     * nothing, yet the queue is still flushed and true is returned.
     */
    private static boolean updateText() {
        int keyCode = pendingKey();
        int i = 0;
        boolean flag = false;
        ByteCodec.repeatDelay -= ByteCodec.frameDelta;
        ByteCodec.caretBlink -= ByteCodec.frameDelta;
        // Finds the digit whose bit equals keyCode; i ends at 10 when keyCode isn't a digit key or
        // is 0.
        for (i = 0; i < 10 && (1 << i) != keyCode; i++) ;
        if (i < 10) {
            char c = 0;
            if (i == ByteCodec.activeGroup) {
                ByteCodec.charIndex++;
                if (ByteCodec.charIndex >= ByteCodec.keyGroups[i].length()) {
                    ByteCodec.charIndex = 0;
                }
                c = ByteCodec.keyGroups[ByteCodec.activeGroup].charAt(ByteCodec.charIndex);
            } else if (ByteCodec.keyGroups[i] != null && ByteCodec.textBuilder.length() < 9) {
                ByteCodec.activeGroup = i;
                ByteCodec.charIndex = 0;
                c = ByteCodec.keyGroups[ByteCodec.activeGroup].charAt(ByteCodec.charIndex);
                ByteCodec.textBuilder.append(c);
            }
            if (c != 0) {
                // '/' is turned into the next code point, '0', before it is stored.
                if (c == '/') {
                    c = (char) (c + '\001');
                }
                // Lower-case ASCII letters are shifted down by 32 to upper case, so 'b' (98)
                // becomes 'B' (66). Accented letters are never shifted.
                if (ByteCodec.upperCase && c >= 'a' && c <= 'z') {
                    c = (char) (c - '\040');
                }
                ByteCodec.textBuilder.setCharAt(ByteCodec.textBuilder.length() - 1, c);
            }
            // Flushing the queue after a tap means events buffered during the same frame can't
            // cycle the character again. The 1.5 s commit timer restarts with each tap.
            resetQueue();
            ByteCodec.repeatDelay = 1500L;
            flag = true;
        } else if ((keyCode == 262144 || keyCode == 4194304 || keyCode == 8388608) && ByteCodec.textBuilder.length() > 0) {
            ByteCodec.textBuilder.deleteCharAt(ByteCodec.textBuilder.length() - 1);
            ByteCodec.activeGroup = -1;
            flag = true;
        } else if (keyCode == 1024) {
            ByteCodec.upperCase = !ByteCodec.upperCase;
        } else {
            // After 1.5 s with no digit pressed, the open character is committed, and the same
            // digit then starts a new character.
            if (ByteCodec.repeatDelay <= 0L) {
                if (ByteCodec.activeGroup != -1) {
                    ByteCodec.activeGroup = -1;
                    flag = true;
                }
            }
        }
        // The caret toggles every 500 ms, and each toggle asks for a redraw.
        if (ByteCodec.caretBlink <= 0L) {
            ByteCodec.cursorVisible = !ByteCodec.cursorVisible;
            ByteCodec.caretBlink = 500L;
            flag = true;
        }
        return flag;
    }

    /**
     * Masks off the sign, so a stored (byte) -1 reads as 255.
     */
    static final int readUByte(byte[] array, int pos) {
        return array[pos] & 255;
    }

    /**
     * Reads two bytes, high byte first: 0x01 then 0x02 gives 258. The result is always between 0
     * and 65535.
     */
    private static final int readUShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * Reads four bytes, high byte first. A first byte of 0x80 or more gives a negative int.
     */
    static final int readBigEndianInt(byte[] array, int offset) {
        return ((array[offset] & 255) << 24) + ((array[offset + 1] & 255) << 16) + ((array[offset + 2] & 255) << 8) + (array[offset + 3] & 255);
    }

    /**
     * Reads a byte array whose length comes from a single unsigned prefix byte, so it holds 0 to
     * 255 entries. offset is a one-element cursor that is moved past the data: a prefix of 3 at
     * offset 10 reads bytes 11 to 13 and leaves the cursor at 14.
     */
    private static final byte[] readByteArray(byte[] array, int[] offset) {
        byte[] arrayOut;
        int len = readUByte(array, offset[0]++);
        arrayOut = new byte[len];
        for (int i = 0; i < arrayOut.length; i++) {
            arrayOut[i] = (byte) ByteCodec.readUByte(array, offset[0]++);
        }
        return arrayOut;
    }

    /**
     * Reads a count byte and then that many big-endian shorts, moving the cursor forward by 1 + 2
     * * count. Values above 32767 become negative when cast to short; 0xFFFF, for example, becomes
     * -1.
     */
    private static final short[] readShortArray(byte[] array, int[] offset) {
        short[] arrayOut;
        int len = readUByte(array, offset[0]++);
        arrayOut = new short[len];
        for (int i = 0; i < arrayOut.length; i++, offset[0] += 2) {
            arrayOut[i] = (short) ByteCodec.readUShort(array, offset[0]);
        }
        return arrayOut;
    }

    // ---- from ByteCodec.2 ----
    /*
     * Runs the game's screen loop and state machine, and supplies byte-level helpers for loading and
     * saving data. A background thread started from showNotify asks for a repaint about every 100 ms
     * and waits for it. Each paint dispatches an update step and then a draw step to the state id on
     * top of a small integer stack. States change through pushState, popOp, replaceTop and resetStack,
     * which run the matching enter, leave or resume steps. State 0 is a staged loader that fills the
     * static tables and string arrays from resources and then replaces itself with state 1.
     */

	private static boolean hasUpdate;
	byte[][] appendTable;
	private int closeIndex = -1;
	static int recordStoreCount;
	static int containsValue;
	static int playerState;
	private static int drawImageValue;
	private static long drawRectValue;
	private static long drawRoundRectValue;
	private static long[] crcTable;
	private static int[] fillArcBuf = new int[5];
	/**
	 * Set while paint runs. paint returns at once if it is already set, and the run loop spins on
	 * it before serviceRepaints so two frames never overlap.
	 */
	private volatile boolean rendering;
	/**
	 * Time of the last frame. frameDelta holds the milliseconds between the last two frames.
	 */

	static int getCount;
	static boolean hasPendingLoad = false;
	static String stateKey = "";
	private Graphics screenGraphics;
	static Random random = new Random();
	/**
	 * Counts down by frameDelta. Each time it reaches zero, the run loop sleeps 45 ms and resets
	 * it to 2000.
	 */
	private static int frameCount = 2000;
	private static long frameStart = 0L;
	Thread loaderThread = null;
	/**
	 * Stack of state ids, with stackTop indexing the active one. Level 0 is the base, so at most
	 * seven states can sit above it.
	 */

	private static int stackTop = 0;
	/**
	 * Set by every state change so that the next draw step is skipped once. This means a state
	 * entered during an update is never drawn before its own update has run.
	 */
	private boolean pendingCall = false;
	static byte[] stepTable = { 0, 30, 65, 125 };
	static byte[] drawState = { 0, 30, 65, 125 };
	static byte[] iconSel = { 0, 0, 1, 2 };
	static byte[] iconMax = { 0, 3, 4, 5 };
	static short[] idTable = { 60, 61, 62 };
	static String[] menuOptions;
	static String[] labelStrings;
	static byte[] dataBlockB;
	static String[] titleStrings;
	static String[] nameStrings;
	static String[] placeStrings;
	static byte[][] rawStrings;
	static byte[] dataBlockC;
	static byte[][] recordD;
	static byte[] dataBlockD;
	static String[] gameTexts;
	private static byte[] dataBlockE;
	private static byte[] dataBlockF;
	private static byte[] dataBlockG;
	private static String[] eraseRMS;
	private static String[] choiceStrings;
	static byte[] dataBlockH;
	private static byte[] dataBlockI;
	private static byte[] dataBlockK;
	private static String[] statusStrings;
	private static byte[] dataBlockJ;
	private static String[] optionStrings;
	static byte[] eraseSaveState;
	private static byte[] dataBlockL;
	static String repaintText;
	static boolean resourcesReady;
	private static int stage;
	private static Sprite sprite;
	private static String[] startLabels;
	private static String[] eraseSaveLabels;
	private static int languageSize;
	static String[] messageStrings;
	private static boolean writeFlag;
	private static int auxCounter;
	private static byte[] dataBlockM;
	static short[] offsetTable;
	Image backgroundImage;
	Graphics backGraphics;
	static byte[] dataBlockO;
	static byte[] dataBlockP;
	static byte[] dataBlockQ;
	static byte[] dataBlockR;
	static byte[] dataBlockS;
	private short[] shortTable;
	private static Sprite loadingSprite;

	// Reads a byte-sized count followed by that many 4-byte ints.
	private static final int[] readIntArray(byte[] bs, int[] ptr) {
		// The count byte is read at ptr[0], which is advanced past it. For example, a count of 2
		// yields two ints and moves ptr forward by 1 + 8 = 9 bytes.
		int[] result = new int[readUByte(bs, ptr[0]++)];
		int i = 0;
		while (i < result.length) {
			result[i] = readBigEndianInt(bs, ptr[0]);
			i++;
			ptr[0] += 4;
		}
		return result;
	}

	/**
	 * Converts count consecutive rows starting at ptr[0], using the platform default charset, and
	 * moves ptr past them. For example, ptr 29 and count 65 read rows 29..93 and leave ptr at 94.
	 */
	private static final String[] readStringArray(byte[][] bs, int[] ptr, int count) {
		String[] ss = new String[count];
		for (int i = 0; i < ss.length; i++) {
			ss[i] = new String(bs[ptr[0] + i]);
		}
		ptr[0] += count;
		return ss;
	}

	// Writes a big-endian int and returns the offset after it.
	static final int putInt(byte[] bs, int offset, int value) {
		// Most significant byte first, so 0x01020304 is stored as 01 02 03 04.
		bs[offset] = (byte) (value >> 24 & 0xff);
		bs[offset + 1] = (byte) (value >> 16 & 0xff);
		bs[offset + 2] = (byte) (value >> 8 & 0xff);
		bs[offset + 3] = (byte) (value & 0xff);
		return offset + 4;
	}

	// Builds the CRC-32 lookup table once.
	private static final void initCrcTable() {
		if (crcTable != null) {
			return;
		}
		crcTable = new long[256];
		for (int i = 0; i < 256; i++) {
			// Masking with ~0 leaves i unchanged, so each entry starts from its own byte value.
			long value = i & ~0;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					// 0xEDB88320 is the bit-reversed CRC-32 polynomial, so the table is built for
					// right-shifting, least-significant-bit-first processing.
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}
			crcTable[i] = value & ~0L;
		}
	}

	/**
	 * Table-driven update: the low byte of crc XOR the data byte selects a table entry, which is
	 * XORed with crc shifted right by 8. Starting from 0xFFFFFFFF with 32-bit table entries keeps
	 * the value within 32 bits.
	 */
	private static long updateCrc(long crc, byte[] bs, int offset, int length) {
		initCrcTable();
		for (int i = offset; i < offset + length; i++) {
			int idx = ((int) crc ^ bs[i]) & 0xff;
			crc = crcTable[idx] ^ crc >> 8;
		}
		return crc;
	}

	static final int crc32(byte[] bs, int offset, int length) {
		// The all-ones start and final inversion give standard CRC-32, so the bytes of "123456789"
		// produce 0xCBF43926.
		return (int) (updateCrc(4294967295L, bs, offset, length) ^ 0xffffffffL);
	}

	// Copies the payload into the record at offset 41 and appends its checksum.
	static final void writeRecordData(byte[] record, byte[] payload) {
		// The copy length is capped both by the int stored at offset 33 of the record and by the
		// payload size.
		int length = Math.min(readBigEndianInt(record, 33), payload.length);
		System.arraycopy(payload, 0, record, 41, length);
		// The checksum covers the 4 bytes at offset 37 plus the payload and is stored directly
		// after the payload. For example, a length of 10 checks bytes 37..50 and writes the CRC to
		// 51..54.
		putInt(record, 41 + length, crc32(record, 37, length + 4));
	}

	private static Image loadImage(int index) {
		// Reads the whole resource into memory and hands it to the platform image decoder.
		SpriteSheet t = SpriteSheet.create(index);
		t.releaseViews();
		byte[] data = t.data;
		return Image.createImage(data, 0, data.length);
	}

	private final void drawBackground(int idx, int op, int mode) {
		// Decodes the fixed tile resource into the back buffer.
		drawTiles(7340036, idx, op, mode);
	}

	// Decodes a paletted image (4 or 8 bits per pixel) into the back buffer.
	private final void drawTiles(int tileIdx, int colcnt, int rowcnt, int startRow) {
		byte[] pal = null;
		int rgblen = 0;
		SpriteSheet t = SpriteSheet.create(tileIdx);

		// Width and height are each stored as value minus one, so each ranges from 1 to 256. The
		// byte after bitsPerPixel is skipped.
		int img_width = (t.nextByte() & 0xff) + 1;
		int img_height = (t.nextByte() & 0xff) + 1;
		final byte bitsPerPixel = t.nextByte();
		t.nextByte();

		if (pal == null) {
			// The palette is a count byte (stored minus one) followed by three bytes of red, green
			// and blue per entry.
			rgblen = (t.nextByte() & 0xff) + 1;
			pal = new byte[rgblen * 3];
			t.readBytes(pal, 0, pal.length);
		} else {
			int len = ((t.nextByte() & 0xff) + 1) * 3;
			while (--len >= 0) {
				t.nextByte();
			}
		}

		int[] rgb = new int[rgblen];
		int p = 0;
		for (int i = 0; i < rgblen; i++) {
			// Packs each palette entry into an opaque ARGB int, so drawRGB never needs alpha
			// blending.
			rgb[i] = (0xff << 24) | ((pal[p++] & 0xff) << 16)
					| ((pal[p++] & 0xff) << 8) | ((pal[p++] & 0xff) << 0);
		}

		final Graphics g = this.backGraphics;

		// Bytes per row. For example, a width of 176 at 4 bits per pixel gives 88 bytes.
		byte[] pix_packed = new byte[img_width * bitsPerPixel / 8];
		int[] pix_unpacked = new int[img_width];

		// Only the rows that fit the 220-pixel screen height are read and drawn.
		final int max = Math.min(220, img_height);
		for (int yo = 0; yo < max; yo++) {
			t.readBytes(pix_packed, 0, pix_packed.length);
			int ix = 0;
			for (int xo = 0; xo < img_width; xo++) {
				if (bitsPerPixel == 8) {
					pix_unpacked[xo] = rgb[pix_packed[ix++] & 0xff];
				} else {
					// At 4 bits per pixel, each byte yields two pixels with the high nibble first,
					// which is why xo advances twice in this branch.
					int b = pix_packed[ix++] & 0xff;
					pix_unpacked[xo++] = rgb[(b >> 4) & 0xf];
					pix_unpacked[xo] = rgb[b & 0xf];
				}
			}
			// Draws one decoded row at y = yo, from x = 0.
			g.drawRGB(pix_unpacked, 0, img_width, 0, yo, img_width, 1, false);
		}
	}

	public final void showNotify() {
		// Starts the frame thread only on the first show. Later shows just clear paused and
		// request a resume step on the next paint.
		if (loaderThread == null) {
			loaderThread = new Thread(this);
			loaderThread.start();
		}
		redrawPending = true;
		paused = false;
	}

	public final void hideNotify() {
		paused = true;
		// A hide while state 9, 11 or 12 is on top is recorded in hasPendingLoad, and in sceneLoaded,
		// on which the clock opens the in-game menu (13) when the game shows again.
		if (stack[stackTop] == 9 || stack[stackTop] == 11 || stack[stackTop] == 12) {
			hasPendingLoad = sceneLoaded = true;
		}
		writeFlag = true;
		suspendGame();
		stopTrack();
		stopTrack();
	}

	public final void paint(Graphics g) {
		if (!rendering && !paused) {
			try {
				rendering = true;
				try {
					// After showNotify, the top state first gets a resume step (mode 4) before its
					// normal update.
					if (redrawPending) {
						runStep(stackTop, stack[stackTop], 4, (int[]) null);
					}
					getCount++;
					updateAudio(true);
					Sprite.updateAll();
					// Update step (mode 0). Any exception is swallowed so that one failing step
					// does not stop the frame loop.
					runStep(stackTop, stack[stackTop], 0, (int[]) null);
					// The demo's time, counted from leaving the start screen: once it is over, the
					// start screen comes back (after this frame's keys), and it returns to the launcher.
					if (started && System.currentTimeMillis() - startTime >= timeoutMs && stack[stackTop] != 4) {
						resetStack(4, false, null);
					}
				} catch (Exception ex) {
				}
				// Kept because the state handlers draw through this field, and the run loop also
				// fills it while paused.
				this.screenGraphics = g;
				// The screens of the other parts draw through their own names for the same target.
				graphics = gfx = this.g = g;
				try {
					// When the update changed state, this frame's draw is skipped and only the
					// flag is cleared.
					if (pendingCall) {
						pendingCall = false;
					} else {
						runStep(stackTop, stack[stackTop], 1, (int[]) null);
					}
				} catch (Exception ex) {
				}
				redrawPending = false;
			} catch (OutOfMemoryError err) {
			}
			// Reached even after an OutOfMemoryError, so rendering never stays stuck at true.
			rendering = false;
		}
	}

	public final void run() {
		running = true;
		elapsedTime = System.currentTimeMillis();
		while (running) {
			if (paused) {
				// While paused, the screen is cleared to white using the last Graphics from paint,
				// and the loop polls every 100 ms; before the first paint there is none yet.
				if (screenGraphics != null) {
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(0, 0, 176, 220);
				}
				try {
					Thread.sleep(100L);
					continue;
				} catch (Exception ex) {
					continue;
				}
			}
			long now = System.currentTimeMillis();
			// Frames are at least 100 ms apart, so at most about ten per second. For example, a
			// gap of 103 ms sets frameDelta to 103.
			if (now - frameStart >= 100L) {
				frameDelta = (int) (now - elapsedTime);
				elapsedTime = now;
				repaint();
				if (isShown()) {
					// Waits for any paint in progress to finish before forcing the pending repaint
					// through.
					while (rendering) {
						try {
							Thread.yield();
						} catch (Exception ex) {
						}
					}
					serviceRepaints();
				}
				frameStart = now;
				frameCount -= frameDelta;
				if (frameCount <= 0) {
					frameCount = 2000;
					try {
						Thread.sleep(45L);
					} catch (Exception ex) {
					}
				}
				continue;
			}
			try {
				// Yields instead of sleeping when it is too early for the next frame.
				Thread.yield();
			} catch (Exception ex) {
			}
		}
	}

	private void initStep() {
		SpriteSheet.releaseAll();
	}

	// Dispatches a step (0 update, 1 paint, 2 enter, 3 leave, 4 resume) to the state at the given stack level.
	private void runStep(int level, int state, int mode, int[] args) {
		// Levels outside 0..stackTop are ignored. The handler is chosen by stack[level], and ids
		// without a case (such as 7 or 18) do nothing.
		if (level >= 0 && level <= stackTop) {
			switch (stack[level]) {
				case 0:
					handleStage(mode, level, args);
					break;
				case 1:
					handleEmptyMenu(mode, level, args);
					break;
				case 2:
					updateState(mode, level, args);
					break;
				case 3:
					handleTimeMenu(mode, level, args);
					break;
				case 4:
					handleIndexMenu(mode, level, args);
					break;
				case 5:
					runSelectState(mode, level, args);
					break;
				case 6:
					runState(mode, level, args);
					break;
				case 8:
					runMenuStep(mode, level, args);
					break;
				case 9:
					paintState(mode, level, args);
					break;
				case 10:
					runRoomState(mode, level, args);
					break;
				case 11:
					stepState(mode, level, args);
					break;
				case 12:
					runDialog(mode, level, args);
					break;
				case 13:
					runGameMenu(mode, level, args);
					break;
				case 14:
					updateCredits(mode, level, args);
					break;
				case 15:
					updateHistory(mode, level, args);
					break;
				case 16:
					runOptionsState(mode, level, args);
					break;
				case 17:
					runLetterState(mode, level, args);
					break;
				case 27:
					runInfoState(mode, level, args);
					break;
				case 28:
					runListState(mode, level, args);
					break;
				case 29:
					runLoadStep(mode, level, args);
					break;
				case 30:
					runInitStep(mode, level, args);
					break;
				case 32:
					runPlatformStep(mode, level, args);
					break;
				case 33:
					handleWidthMenu(mode, level, args);
					break;
				case 37:
					runSelectStep(mode, level, args);
					break;
				case 38:
					runScoreStep(mode, level, args);
					break;
				default:
					break;
			}
		}
	}

	public final void pushOp(int state) {
		pushState(state, (int[]) null);
	}

	private void pushState(int state, int[] args) {
		// Increments first, then sends the new state its enter step (mode 2) with args.
		stack[++stackTop] = state;
		runStep(stackTop, stack[stackTop], 2, args);
		pendingCall = true;
	}

	/**
	 * For example, with stack [0, 1, 5] and top 2, popOp(true) sends leave to 5, lowers top to 1
	 * and sends resume to 1.
	 */
	private void popOp(boolean triggerPop) {
		if (triggerPop) {
			runStep(stackTop, stack[stackTop], 3, (int[]) null);
		}
		stackTop--;
		runStep(stackTop, stack[stackTop], 4, (int[]) null);
		pendingCall = true;
	}

	private void resetStack(int state, boolean resetAll, int[] args) {
		if (resetAll) {
			// Sends leave from the top down to level 1. Level 0 gets no leave step, and the new
			// state is pushed at level 1.
			for (int level = stackTop; level >= 1; level--) {
				runStep(level, stack[level], 3, (int[]) null);
			}
		}
		stackTop = 0;
		pushState(state, args);
	}

	/**
	 * Swaps the top state in place without changing the depth, sending leave only when triggerPop
	 * is true.
	 */
	void replaceTop(int state, boolean triggerPop, int[] args) {
		if (triggerPop) {
			runStep(stackTop, stack[stackTop], 3, (int[]) null);
		}
		stack[stackTop] = state;
		runStep(stackTop, stack[stackTop], 2, args);
		pendingCall = true;
	}

	private void loadTables() {
		// The resource is marked with acquire and then loaded by loadResources before getBytes
		// reads it.
		acquire(53);
		loadResources();

		byte[] data = (byte[]) getBytes(53);
		int[] ptr = new int[1];

		// All reads share ptr, so the order of these loops must match the layout of the resource:
		// six int arrays for partSprites, six for levelData, then eight byte arrays.
		partSprites = new int[2][3][];
		for (int set = 0; set < 2; set++) {
			for (int row = 0; row < 3; row++) {
				partSprites[set][row] = readIntArray(data, ptr);
			}
		}

		levelData = new int[2][3][];
		for (int set = 0; set < 2; set++) {
			for (int row = 0; row < 3; row++) {
				levelData[set][row] = readIntArray(data, ptr);
			}
		}

		palettes = new byte[8][];
		for (int i = 0; i < 8; i++) {
			palettes[i] = readByteArray(data, ptr);
		}

		release(53);
		loadResources();
	}

	private final void loadRecords() {
		try {
			// Drops any earlier copies first. Failures are ignored so the reload below still runs.
			release(55);
			release(49);
			release(46);
			release(40);
			release(47);
			release(50);
			loadResources();
		} catch (Exception ex) {
		}
		acquire(55);
		acquire(49);
		acquire(46);
		acquire(40);
		acquire(47);
		acquire(50);
		acquire(56);
		loadResources();

		byte[] rms = (byte[]) getBytes(55);
		int[] ptr = new int[1];

		// Sequential reads through one pointer. The order must follow the record layout exactly,
		// or every later block shifts.
		platformData = readByteArray(rms, ptr);
		dataBlockB = readByteArray(rms, ptr);
		dataBlockC = readByteArray(rms, ptr);
		recordD = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			recordD[i] = readByteArray(rms, ptr);
		}

		int[] slotValues = new int[7];
		// Scene durations, money offsets and player frames (x << 16 | y), one entry per scene.
		int[][] sceneInts = new int[3][];
		for (byte i = 0; i < 3; i++) {
			sceneInts[i] = readIntArray(rms, ptr);
		}

		byte[][] skippedBlocks = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			skippedBlocks[i] = readByteArray(rms, ptr);
		}
		durations = new short[sceneInts[0].length];
		offsetTable = new short[sceneInts[1].length];
		frameTable = new short[sceneInts[2].length][];
		alternatePositions = new short[durations.length][];
		for (int i = 0; i < durations.length; i++) {
			durations[i] = (short) sceneInts[0][i];
			offsetTable[i] = (short) sceneInts[1][i];
			frameTable[i] = new short[] {(short) (sceneInts[2][i] >> 16), (short) sceneInts[2][i]};
			// The last two per-scene blocks place the partner of a scene played together (x, y).
			alternatePositions[i] = new short[] {(short) (skippedBlocks[5][i] & 255), (short) (skippedBlocks[6][i] & 255)};
		}
		dayProgress = skippedBlocks[0];
		optionBonus1 = skippedBlocks[1];
		optionBonus2 = skippedBlocks[2];
		optionBonus3 = skippedBlocks[3];
		byteTable = skippedBlocks[4];

		dataBlockD = readByteArray(rms, ptr);
		dataBlockE = readByteArray(rms, ptr);
		dataBlockF = readByteArray(rms, ptr);
		dataBlockG = readByteArray(rms, ptr);
		dataBlockH = readByteArray(rms, ptr);
		dataBlockI = readByteArray(rms, ptr);
		dataBlockJ = readByteArray(rms, ptr);
		dataBlockK = readByteArray(rms, ptr);
		eraseSaveState = readByteArray(rms, ptr);
		dataBlockL = readByteArray(rms, ptr);
		dataBlockM = readByteArray(rms, ptr);
		dataBlockS = readByteArray(rms, ptr);
		dataBlockO = readByteArray(rms, ptr);
		dataBlockP = readByteArray(rms, ptr);
		dataBlockQ = readByteArray(rms, ptr);
		dataBlockR = readByteArray(rms, ptr);
		// The readers name these blocks by what they hold: the argument bytes of each action code,
		// the item icons, the cost, value and tier of each of the 38 actions, and each character's
		// partner score, state code and stat.
		actionLengths = listBytes = dataBlockB;
		itemSprites = dataBlockC;
		actionCosts = dataBlockD;
		actionValues = dataBlockE;
		actionTiers = dataBlockF;
		partnerIndex = dataBlockG;
		stateCodes = dataBlockH;
		pushBytes = dataBlockI;
		// Shop item 38 + i is scene eraseSaveState[i], as the priced labels above are built.
		groupIndex = eraseSaveState;
		// The talk's seven levels: what each root item (58 + k) and each action tier needs in
		// health and partner score, and the character's rank (findThreshold).
		thresholds = dataBlockK;
		rawStrings = (byte[][]) getObject(49);
		byte[][] labelBytes = (byte[][]) getObject(46);
		labelStrings = new String[labelBytes.length];
		for (int i = 0; i < labelBytes.length; i++) {
			labelStrings[i] = new String(labelBytes[i]);
		}

		byte[][] curItem = (byte[][]) getObject(50);
		// A new resource is being parsed, so the pointer restarts at 0. The counts below add up to
		// 169 rows.
		ptr[0] = 0;
		menuOptions = readStringArray(curItem, ptr, 29);
		gameTexts = readStringArray(curItem, ptr, 65);
		titleStrings = readStringArray(curItem, ptr, 12);
		nameStrings = readStringArray(curItem, ptr, 7);
		placeStrings = readStringArray(curItem, ptr, 7);
		optionStrings = readStringArray(curItem, ptr, 10);
		messageStrings = readStringArray(curItem, ptr, 18);
		itemNames = readStringArray(curItem, ptr, 7);
		statusStrings = readStringArray(curItem, ptr, 6);
		choiceLabels = readStringArray(curItem, ptr, 4);
		eraseRMS = readStringArray(curItem, ptr, 4);
		// The date line reads the month and weekday names under these names.
		minNames = titleStrings;
		nextNames = nameStrings;
		// The dialog's menus label item n with gameTexts[n], the shop items' labels among them.
		menuLabels = gameTexts;
		// The header of the dialog names the character's rank with a status string.
		rankTitles = statusStrings;
		// The creation, score, message and activity screens name the four stats with the last four
		// strings.
		statLabels = statNames = boolNames = optionLabels = eraseRMS;

		// Item labels with their price, e.g. "name ($price)".
		for (int i = 0; i < eraseSaveState.length; i++) {
			// Entries are written from index 38 onward, and the price is twice the negated
			// offsetTable value. For example, an offset of -25 gives "name ($50)".
			gameTexts[38 + i] = new StringBuffer().append(menuOptions[eraseSaveState[i]]).append(" ($").append(2 * -offsetTable[eraseSaveState[i]]).append(")").toString();
		}

		byte[] score = (byte[]) getBytes(56);
		ptr[0] = 0;
		shortTable = readShortArray(score, ptr);
		release(56);

		// Resources 40, 47 and 50 stay acquired after this method returns.
		release(55);
		release(49);
		release(46);
		loadResources();
	}

	static final String readString(int i) {
		// The index is masked to 16 bits, so a negative short id such as -1 reads row 65535.
		byte[] b1 = rawStrings[i & 0xffff];
		return new String(b1);
	}

	private void handleStage(int mode, int level, int[] args) {
		// Mode 0 advances one stage per update, which spreads the loading over several frames.
		// Stage 8 finishes by replacing this state with the start screen, state 4.
		if (mode == 0) {
			switch (stage) {
				case 0: {
					++stage;
					break;
				}
				case 1: {
					prepareSaveData();
					initStep();
					acquire(40);
					loadResources();
					++stage;
					break;
				}
				case 2: {
					initDirMasks();
					++stage;
					break;
				}
				case 3: {
					clearClip();
					releaseTables();
					++stage;
					break;
				}
				case 4: {
					loadOptions();
					hasUpdate = false;
					++stage;
					break;
				}
				case 5: {
					sprite.release();
					sprite = null;
					prefetchAudio();
					++stage;
					break;
				}
				case 6: {
					++stage;
					break;
				}
				case 7: {
					iconFont = new Sprite(19922948);
					// The credits, help and score screens draw their icons from the same sheet.
					iconSprite = footerGlyphs = iconFont;
					eraseSaveLabels = new String[] {
						getText(2621461),
						getText(2621460),
						getText(2621463),
						getText(2621464),
						getText(2621462)
					};
					// The list screen 33 shows these rows under the name timeLabels.
					timeLabels = eraseSaveLabels;

					++stage;
					break;
				}
				case 8: {
					clearClip();
					releaseTables();
					hasUpdate = cMIDlet.hasUpdate;
					// Maps cMIDlet.currentGame to languageSize: 1 becomes 2, 2 becomes 1, and any
					// other value is used as it is.
					switch (cMIDlet.currentGame) {
						case 1:
							languageSize = 2;
							break;
						case 2:
							languageSize = 1;
							break;
						default:
							languageSize = cMIDlet.currentGame;
							break;
					}
					System.out.println("apres language choice = " + cMIDlet.currentGame);
					optionSize = languageSize;
					resourcesReady = true;

					// resourcesReady is set before loadRecords runs.
					loadResources();
					loadRecords();

					startLabels = new String[] {
						getText(2621440),
						getText(2621441)
					};
					System.out.println(startLabels[0]);
					replaceTop(4, true, args);
					break;
				}
				default:
					break;
			}
		} else {
			if (mode == 1) {
				// Clears the screen to opaque black and, once loadingSprite exists, draws a
				// loading message chosen by cMIDlet.currentGame.
				screenGraphics.setColor(-16777216);
				screenGraphics.fillRect(0, 0, 176, 220);
				switch (stage) {
					default: {
						if (sprite != null) {
							System.out.println("langue = " + cMIDlet.currentGame);
							switch (cMIDlet.currentGame) {
								case 0:
									repaintText = "Loading game...";
									break;
								case 1:
									repaintText = "Chargement...";
									break;
								case 2:
									repaintText = "Spiel laden...";
									break;
								case 3:
									repaintText = "Caricamento partita...";
									break;
								case 4:
									repaintText = "Cargando juego...";
									break;
								case 5:
									repaintText = "0";
									break;
								default: {
									break;
								}
							}
							screenGraphics.setClip(0, 0, 240, 320);
							screenGraphics.setColor(16777215);
							// Anchor 33 is HCENTER | BOTTOM, so the text is centred at x 88 with
							// its baseline area ending at y 210.
							screenGraphics.drawString(repaintText, 88, 210, 33);
						}
						break;
					}
				}
			} else if (mode == 2) {
				// The 176×220 back buffer is created on the first entry and then reused.
				if (backgroundImage == null) {
					backgroundImage = Image.createImage(176, 220);
					backGraphics = backgroundImage.getGraphics();
				}

				// Picks one of eight random model combinations for the intro sprite.
				int nextGameId = (Math.abs(random.nextInt()) % 8);
				int firstHalf = nextGameId < 4 ? 1 : 0;
				int column = nextGameId;
				if (firstHalf == 0) {
					column -= 4;
				}

				int altColumn;
				if (firstHalf == 0) {
					// In the second half, columns 2 and 3 use column 0 for the third model. In the
					// first half they use column - 1.
					altColumn = (column == 2 || column == 3) ? 0 : column;
				} else {
					altColumn = (column == 2 || column == 3) ? column - 1 : column;
				}

				int mdlNdx = (firstHalf != 0 ? 0 : 1);
				int[] truckData = new int[] { partSprites[mdlNdx][0][column], partSprites[mdlNdx][1][column], partSprites[mdlNdx][2][altColumn] };
				int loadStep = (firstHalf != 0 ? (nextGameId + 4) : (nextGameId - 4));
				int factie = loadStep;
				int ally = loadStep;

				int shift = 0;
				switch (nextGameId) {
					case 4: {
						shift = -7;
						break;
					}
					case 7: {
						shift = 1;
					}
				}
				factie -= shift;

				shift = 0;
				switch (nextGameId) {
					case 4: {
						shift = -6;
						break;
					}
					case 5: {
						shift = -5;
						break;
					}
					case 6: {
						shift = 1;
						break;
					}
					case 7: {
						shift = 3;
					}
				}
				ally -= shift;

				shift = 0;
				switch (nextGameId) {
					case 4: {
						shift = -2;
						break;
					}
					case 5: {
						shift = -6;
						break;
					}
					case 7: {
						shift = 1;
					}
				}
				byte[] coords = new byte[] { (byte) factie, (byte) ally, (byte) (loadStep - shift) };

				sprite = new Sprite();

				// setState is 6 for id 0, 7 for id 6, and 0 otherwise.
				int setState = 0;
				switch (nextGameId) {
					case 0: {
						setState = 6;
						break;
					}
					case 6: {
						setState = 7;
					}
				}

				sprite.init(5044, truckData, null, coords, setState);
				sprite.setSequence(4);
				sprite.posX = -15;

				resourcesReady = false;
				sprite.posY = 140;

				initStep();
				// Resetting stage makes the loader restart from stage 0 every time this state is
				// entered.
				stage = 0;

				// A saved game is loaded only when at least one record store exists.
				if (RecordStore.listRecordStores() != null) {
					loadOptions();
				}
			}
		}
	}

	private final void initDirMasks() {
		// Replaces the shared Actor.dirMasks with four fixed mask values.
		Actor.dirMasks = null;
		Actor.dirMasks = new int[4];
		Actor.dirMasks[0] = 524352;
		Actor.dirMasks[1] = 131076;
		Actor.dirMasks[2] = 262160;
		Actor.dirMasks[3] = 1048832;
	}

    // ---- from ByteCodec.3 ----
    /*
     * Menu screens for a 176×220 Canvas, each driven by one handler that switches on an event code.
     * Code 0 handles input only when the caller's stepId equals the current step, code 1 paints, code
     * 2 sets up, and code 3 tears down or reloads; one handler also uses code 4 to restore its
     * selection. The handlers share static state. selection and lastSelected let a paint redraw only
     * the changed row through applyMenu, unless redraw or dirty forces a full repaint. A menu choice
     * moves on through step, phase or calls such as openGraphics, enterState, openScreen and
     * closeGame.
     */
    /**
     * Canvas that also implements Runnable. Nearly all of its state is static, so values such as
     * selection, phase and step persist across instances and are shared by every menu handler.
     */
    /**
     * Previous and current key bitmasks. The expression keyState & (keyState ^ prevKeys) keeps
     * only the bits that are down now but were up last time, which detects a new press rather than
     * a held key.
     */

    static int storeIndex;
    static int imageIndex;
    static int timeStamp;
    private static int drawMode;
    private volatile boolean stopRequested;
    static boolean propertyLoaded = false;
    private static int limit = 2000;
    private static long lastTick = 0;
    Thread worker = null;
    /**
     * Read at index step - 1 by the width menu to choose between opening graphics and stepping
     * back. With 8 entries, step must be between 1 and 8 whenever that menu handles input or
     * paints.
     */
    private static int[] stack = new int[8];
    /**
     * Input is handled only when a handler's stepId equals this value. The width menu decrements
     * it to return to the previous step.
     */
    private boolean exitRequest = false;
    static byte[] timings = new byte[]{0, 3, 4, 5};
    static byte[] widths;
    static short[] codes = new short[]{60, 61, 62};
    static String[] labelNames;
    static String[] shownNames;
    static String[] menuItems = new String[9];
    static short[][]        recordFlags = new short[30][4];
    static byte[][] outData;
    static byte[] platformBytes;
    private static byte[] printBytes;
    private static String[] booleanLabels;
    static long serviceTime;
    /**
     * Highlighted row of the current menu. Several setup paths restore it from itemCount,
     * activeCount or mode so that re-entering a menu keeps the earlier choice.
     */

    /**
     * Set once a choice has been accepted in the time menu. On later input ticks it triggers
     * openGraphics, and on paints it forces a full repaint with a trailing "..." message.
     */
    static boolean dirty;
    private static Sprite panel;
    private static String titleText;
    private static String[] menuTexts;
    private static String[] lengthLabels;
    private static boolean disabled = false;
    private static Image splashImage;
    private long timeoutMs;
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
    private static byte[] buttonCodes;
    private static Image logoImage;
    private static int timer;
    /**
     * Forces the next paint to draw the whole menu instead of only updating the changed row. The
     * paint branch clears it after a full draw.
     */
    private static boolean redraw;
    private static String creditsText;
    private static byte[] creditWidths;
    /**
     * Index of the credit character drawn with labelFont. It starts at the length plus 12, which
     * is past the last index, so at first every character uses textPanel.
     */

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
    String[] infoLines;
    private static Sprite buttonFont;
    private static byte[] itemIndices;
    private static String[] itemLabels;
    /**
     * Row drawn at the last partial update. Setting it to -1 makes the next paint treat any
     * selection as changed.
     */
    private static int lastSelected;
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
                if (stepId == stackTop) {
                    // probe reports the row chosen over menuTexts.length entries; in this handler
                    // only values of 0 or more cause an action.
                    int choice = handleSelection(menuTexts.length);
                    // This only becomes true on a tick after the choice below has been made, so
                    // the screen change happens one input tick after confirmation.
                    if (dirty) {
                        replaceTop(1, true, args);
                    }
                    if (choice >= 0) {
                        saveOptions();
                        clearItemFlags();
                        // Choice 0 gives true, so formatSoundLabel and formatSaveLabel then append
                        // the resource used for menuTexts[0].
                        ByteCodec.optionFlagB = ByteCodec.optionFlagA = choice == 0;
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
                        drawMenuPlain(menuTexts, selection);
                        lastSelected = selection;
                    }
                } else {
                    // Clears the full 176×220 canvas to black before drawing the menu at y 89.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawDialog(titleText, menuTexts, selection, -1, 89, -1, 0, false);
                    if (!dirty) {
                        drawSoftKeys(textPanel, -1, 0);
                    } else {
                        drawSoftKeys(textPanel, -1, -1);
                    }
                    redraw = false;
                }
                // Centred status text near the bottom (x 88, y 210): a resource string followed by
                // "...", shown while the choice is being acted on.
                if (dirty) {
                    textPanel.drawString(graphics, new StringBuffer().append(getText(2621503)).append("...").toString(), 88, 210, 12, 1);
                }
                break;
            }
            case 2: {
                loadRecords();
                // Setup loads the records, builds the two option texts and title, and starts on
                // row 0 with a full redraw pending.
                menuTexts = new String[]{getText(2621440), getText(2621441)};
                titleText = getText(2621485);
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
                if (stepId == stackTop) {
                    int choice = handleSelection(timeLabels.length);
                    // -1 leads back one step unless disabled is set, in which case it is ignored.
                    if (choice == -1 && !disabled) {
                        --stackTop;
                        break;
                    }
                    if (choice >= 0) {
                        itemCount = choice;
                        loadLabels();
                        // A zero entry for the previous step opens graphics screen 31; any other
                        // value returns to that step instead.
                        if (stack[stackTop - 1] == 0) {
                            replaceTop(31, true, args);
                            break;
                        }
                        --stackTop;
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
                    drawDialog(lengthLabels[selection], timeLabels, selection, -1, 60, -1, 0, false);
                    if (!disabled) {
                        if (stack[stackTop - 1] == 0) {
                            drawSoftKeys(textPanel, -1, 0);
                        } else {
                            drawSoftKeys(textPanel, 1, 0);
                        }
                    } else {
                        // In the disabled case a single resource label is drawn near the
                        // bottom-right corner instead of the usual panel.
                        textPanel.drawString(graphics, getText(2621449), 173, 217, 0, 8);
                    }
                } else if (selection != lastSelected) {
                    drawMenuPlain(timeLabels, selection);
                    lastSelected = selection;
                }
                break;
            }
            case 2: {
                lengthLabels = new String[5];
                lengthLabels[0] = getText(2621455);
                lengthLabels[1] = getText(2621456);
                lengthLabels[2] = getText(2621458);
                lengthLabels[3] = getText(2621459);
                lengthLabels[4] = getText(2621457);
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
                    infoLines = new String[]{formatSoundLabel(), formatSaveLabel(), new StringBuffer().append(gameTexts[14]).append(" X ").append(gridSize).toString(), getText(2621454), getText(2621506)};
                    menuTexts[0] = getText(2621440);
                    menuTexts[1] = getText(2621441);
                    labelText = getText(2621450);
                    if (!paused) {
                        try {
                            // The image name is "/1" plus itemCount, for example "/13" for row 3.
                            // Load failures are ignored, and the image is dropped once it has been
                            // drawn into backGraphics at (25, 60).
                            ByteCodec.screenImage = Image.createImage(new StringBuffer().append("/QuateTix/1").append(itemCount).toString());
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
                if (stepId == stackTop) {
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
                    GameScreen.menuSprite.drawText(graphics, getText(2621473), 88, 93, 1);
                    GameScreen.menuSprite.drawText(graphics, getText(2621474), 88, 108, 1);
                    String text = getText(2621466);
                    int separator = text.indexOf('|');
                    if (separator == -1) {
                        GameScreen.menuSprite.drawText(graphics, text, 88, 138, 1);
                    } else {
                        GameScreen.menuSprite.drawText(graphics, text.substring(0, separator), 88, 138, 1);
                        GameScreen.menuSprite.drawText(graphics, text.substring(separator + 1), 88, 153, 1);
                    }
                    GameScreen.menuSprite.drawText(graphics, optionStrings[8], 173, 217, 40);
                    GameScreen.menuSprite.drawText(graphics, optionStrings[7], 3, 217, 36);
                    break;
                }
                // Once started is set, a paint marks cMIDlet.running and closes the game with true
                // instead of drawing.
                cMIDlet.running = true;
                ScreenManager.current.destroy(true);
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
                if (stepId == stackTop) {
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
                            playSound(26, true);
                            break;
                        }
                        case 2: {
                            int choice = handleSelection(opcodes.length);
                            // Cancelling the list rebuilds the button menu when opcodeArgs is set;
                            // otherwise it closes the game.
                            if (choice == -1) {
                                if (opcodeArgs != null) {
                                    startOp(buttonCodes, null, getText(2621450));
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
                            int choice = handleSelection(2);
                            if (choice == -1) {
                                phase = 2;
                                selection = activeCount;
                                redraw = true;
                                break;
                            }
                            if (choice >= 0) {
                                newCharacter = choice == 0;
                                pushState(2, args);
                            }
                            break;
                        }
                        // Row 0 moves on to the phase-3 prompt; row 1 or cancel returns to the
                        // list.
                        case 4: {
                            int choice = handleSelection(2);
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
                            startOp(buttonCodes, null, getText(2621450));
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
                                selection = loadFirstRecord() != null ? 1 : 0;
                                phase = 3;
                                break;
                            }
                            case 5: {
                                pushState(5, args);
                                break;
                            }
                            case 1: {
                                loadSlot = 1;
                                replaceTop(30, true, args);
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
                        String version = new StringBuffer().append(getText(2621452)).append(" ").append(((MIDlet) ScreenManager.midlet).getAppProperty("MIDlet-Version")).toString();
                        textPanel.drawString(graphics, new StringBuffer().append(version).append(" ").append(footerText).toString(), 2, 218, 0, 4);
                        // Centres the credits at 7 pixels per character. For example, 10
                        // characters give x = 88 - 35 + 2 = 55, then each character is drawn 7
                        // pixels further right and raised by its creditWidths entry.
                        int x = 88 - creditsText.length() * 7 / 2 + 2;
                        int i = 0;
                        while (i < creditWidths.length) {
                            Sprite font = i == ByteCodec.creditOffset ? ByteCodec.labelFont : textPanel;
                            font.drawTextSpan(graphics, creditsText, i, 1, x + 1, 160 - creditWidths[i], 0, 16385);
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
                                entries[i] = getText(2621467).toUpperCase();
                                continue;
                            }
                            entries[i] = gameTexts[opcodes[i]];
                        }
                        if (redraw) {
                            int menuHeight = (entries.length - 5) * 2 + entries.length * 6 + 11 + 27;
                            // The menu moves up 8 pixels for each row beyond five: with 4 rows it
                            // starts at y 88, and with 5 rows at y 80.
                            drawDialog(labelText, entries, selection, -1, 80 - (entries.length - 5) * 8, -1, 0, false);
                            redraw = false;
                        } else if (lastSelected != selection) {
                            drawMenuPlain(entries, selection);
                            lastSelected = selection;
                            mode = selection;
                        }
                        drawSoftKeys(textPanel, 8, 0);
                        break;
                    }
                    case 3:
                    case 4: {
                        String title;
                        // Both prompts share this drawing code and differ only in the title
                        // resource.
                        title = phase == 3 ? getText(3080207) : getText(3080208);
                        String[] options = new String[]{getText(3080209), getText(3080210)};
                        if (redraw) {
                            drawDialog(title, options, selection, -1, 80, -1, 0, false);
                            drawSoftKeys(textPanel, 1, 0);
                            redraw = false;
                            break;
                        }
                        if (lastSelected != selection) {
                            drawMenuPlain(options, selection);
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
                    screenImage = Image.createImage(new StringBuffer().append("/QuateTix/1").append(itemCount).toString());
                }
                catch (Exception e) {
                }
                backGraphics.drawImage(screenImage, 25, 60, 0);
                screenImage = null;
                creditsText = getText(2621490);
                // creditWidths has one entry per credits character, matching the loop in the
                // phase-0 paint.
                creditWidths = new byte[ByteCodec.creditsText.length()];
                creditOffset = ByteCodec.creditWidths.length + 12;
                footerText = getText(2621492);
                acquire(47);
                acquire(50);
                loadResources();
                // With no saved data the option codes are 17, 0, 5, 6. With saved data code 1 is
                // inserted and names[1] is relabelled with the formatted value of saved[0].
                long[] saved = loadFirstRecord();
                if (saved == null) {
                    buttonCodes = new byte[]{17, 0, 5, 6};
                } else {
                    if (saved[1] == 0) {
                        buttonCodes = new byte[]{17, 1, 0, 5, 6};
                    } else {
                        buttonCodes = new byte[]{17, 1, 0, 5, 6};
                    }
                    gameTexts[1] = new StringBuffer().append(getText(3276931)).append(" ").append(formatDate(saved[0])).toString();
                }
                finishState();
                initGraphics();
                playSound(20, true);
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
     * Joins a resource label with the resource for menuTexts[0] when optionFlagA is true, or
     * menuTexts[1] when it is false.
     */
    private static String formatSoundLabel() {
        return new StringBuffer().append(getText(3276941)).append(" ").append(getText(optionFlagA ? 2621440 : 2621441)).toString();
    }

    /**
     * Same layout as formatSoundLabel, but uses a different leading resource and optionFlagB.
     */
    private static String formatSaveLabel() {
        return new StringBuffer().append(getText(3276942)).append(" ").append(getText(optionFlagB ? 2621440 : 2621441)).toString();
    }

    // ---- from ByteCodec.4 ----
    /*
     * Runs three screens of the game: character creation, where the player picks sex, name, body
     * parts, colors and stat points and reads a description; a scrolling credits list; and a paged
     * help text. Each screen handler takes a phase code and its depth on the screen stack. It reads
     * input and advances its state in the update phase, then draws in the paint phase, mostly only
     * when a dirty flag is set. Almost all state lives in static fields shared between the handlers
     * and their helpers. The creation screen copies its result into Actor statics before opening
     * screen 30. loadItemTable parses a packed binary table into parallel entry arrays.
     */
    /**
     * The screen handlers react to input only when their depth equals menuIndex. Their load and
     * release phases must come in pairs, because each loads a pack that its release phase unloads.
     */

    byte[][] resourceBlocks;
    /**
     * The handlers test keyState & ~pressedKeys, which keeps only bits set in keyState and clear
     * in pressedKeys, so a held key acts once. The one exception is the repeat logic in
     * adjustStat, which tests keyState alone.
     */
    static int pressedKeys;
    static int gameState;
    static int timerTicks;
    private static int editCursor;
    private static int editMaxLength;
    private static String[] keyLetters;
    private static long[] timeStamps;
    /**
     * Time step subtracted each update from repaintBudget, repeatDelay and scrollTimePart.
     */

    /**
     * Set elsewhere to ask for a full repaint; the creation screen clears it and turns it into
     * dirty.
     */
    static boolean forceRedraw = false;
    private Graphics gfx;
    private static long totalElapsed = 0L;
    /**
     * Screen ids by depth; the credits screen calls dispatchScreen on the entry one level below,
     * so the screen under it keeps updating.
     */
    static String[] labels = new String[9];
    static int[][][] partSprites;
    static byte[][] palettes;
    static String[] recordNames;
    static byte[][] dataTables;
    static byte[] settings;
    static String[] titleTexts;
    private static byte[] tempBytes;
    private static byte[] fontOffsets;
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
    private static String[] softkeyLabels;
    private static long pauseTime;
    private static String versionText;
    private static boolean helpDirty;
    private static int selectedItem;
    private static int creationStep;
    /**
     * The creation paint phase draws only while this is true and clears it when done.
     */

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
    private static byte[] colorLayers = {0, 0, 1, 2};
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
    /**
     * Character offset into helpText where the shown page starts; nextPosition holds the offset
     * drawPage returned for the following page, or -1.
     */
    private static int helpPosition;
    private static int nextPosition;
    private static Sprite arrowSprite;
    static Sprite iconSprite;
    /**
     * Stat values; the creation screen edits slots 0 to 3 and clears all five on setup.
     */
    private static short[] scores = new short[5];

    /**
     * Character creation screen: 0 = update, 1 = paint, 2 = setup, 3 = release, 4 = force repaint.
     */
    private void updateState(int phase, int depth, int[] screenData) {
        if (phase == 0) {
            // Input and animation only run while this screen is the top one.
            if (depth == stackTop) {
                repaintBudget -= (long) frameDelta;
                // Each frame starts with dirty copied from helpDirty, and each step sets it true
                // when it changes what is shown.
                dirty = helpDirty;
                // The preview animates once per 100 units of summed frameDelta; the first frame
                // after setup waits 500.
                if (repaintBudget <= 0L) {
                    preview.update();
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
                        if (updateText()) {
                            if (male) {
                                maleName = getText();
                                dirty = true;
                                break;
                            }
                            femaleName = getText();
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
                            loadSlot = -1;
                            replaceTop(30, true, screenData);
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
                                popOp(true);
                            } else if (creationStep == 3) {
                                // Reentering the name step reloads the edit buffer with the name
                                // for the current sex.
                                setText(male ? maleName : femaleName);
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
                                popOp(true);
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
                    if (creationStep == 3 && textBuilder.length() == 0 || creationStep == 4 && textBuilder.length() == 0) {
                        if (male) {
                            maleName = getText(3145728);
                            setText(maleName);
                        } else {
                            femaleName = getText(3145729);
                            setText(femaleName);
                        }
                    } else if (creationStep == 3) {
                        setText(male ? maleName : femaleName);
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
                        drawButton(getText(3145732), 0, 0, 176, 220);
                        textPanel.drawText(gfx, getText(3080223), 88, 40, 0, 1);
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
                            textPanel.drawText(gfx, statNames[0 + row], 37, 100 + row * 15, 0, 0);
                            statIcons.paintFrame(gfx, 8 + row, 87, 102 + row * 15, 0);
                            drawArrows(statCursor == row, 107, 90 + row * 15, 30);
                            textPanel.drawText(gfx, String.valueOf(scores[row]), 126, 100 + row * 15, 0, 1);
                        }
                        drawLabel(getText(2621449), true, 15, 195, 38);
                        drawSoftKeys(textPanel, 1, -1);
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
                        drawButton(getText(3145736), 0, 0, 176, 220);
                        // Page text comes from consecutive text ids, one per descriptionPage.
                        textPanel.drawWrapped(gfx, getText(3145737 + descriptionPage), 13, 27, 155, 220, 12, 0);
                        drawLabel(getText(2621449), true, 15, 195, 38);
                        drawSoftKeys(textPanel, 1, -1);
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
                drawFrame(gfx, 0, 0, 176, 220);
                drawSoftKeys(textPanel, 1, 0);
                textPanel.drawText(gfx, getText(3145730), 168, 15, 0, 8);
                drawBox(8, 20, 160, 18, creationStep == 2);
                drawCheckbox(getText(3145734), 14, 24, male, creationStep == 2);
                drawCheckbox(getText(3145735), 73, 24, !male, creationStep == 2);
                drawLabel(getText(2621449), creationStep == 2, 128, 26, 38);
                gfx.setColor(18568);
                gfx.fillRect(8, 42, 160, 11);
                textPanel.drawText(gfx, getText(3145733) + (upperCase ? " (#ABC)" : " (#abc)"), 168, 52, 0, 8);
                drawBox(8, 56, 160, 30, creationStep == 3);
                // Passing -1 hides the cursor; otherwise the cursor sits after the last character
                // while the name step is active and cursorVisible is set.
                drawField(male ? maleName : femaleName,
                        creationStep == 3 && cursorVisible ? textBuilder.length() : -1, 12, 60, 152);
                drawLabel(getText(2621449), creationStep == 3, 128, 74, 38);
                textPanel.drawText(gfx, getText(3145731), 168, 100, 0, 8);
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
            acquire(48);
            loadResources();
            previousMale = true;
            male = newCharacter;
            maleName = getText(3145728);
            femaleName = getText(3145729);
            initKeyTable();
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
            clearText();
            statIcons.release();
            statIcons = null;
            release(48);
            loadResources();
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
        drawLabel(getText(2621449), partsFocused, 30, 178, 38);
        drawLabel(getText(2621449), colorsFocused, 107, 178, 38);
        int row = 0;
        int y = 110;
        while (row < 4) {
            gfx.setColor(swatchColors[row]);
            gfx.fillRect(122, y + 2, 9, 9);
            gfx.setColor(10074060);
            gfx.drawRect(120, y, 12, 12);
            gfx.drawLine(112, y + 6, 50, y + 6);
            drawArrows(colorsFocused && row == colorCursor, 112, y, 22);
            row++;
            y += 16;
        }
        int part = 0;
        int partY = 118;
        while (part < 3) {
            drawArrows(partsFocused && part == partCursor, 24, partY, 39);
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
        male = Actor.skipValue == 0;
        femaleName = "";
        maleName = "";
        preview = Actor.actors[Actor.playerIndex].mainView;
        partSelection = new int[3];
        partSelection[0] = Actor.rawData[0];
        partSelection[1] = Actor.rawData[1];
        partSelection[2] = Actor.rawData[2];
        colors = new byte[4];
        colors[0] = Actor.viewData1[0];
        colors[1] = (byte) Actor.screenFlag;
        colors[2] = Actor.viewData1[1];
        colors[3] = Actor.viewData1[2];
        setupPreview();
    }

    /**
     * swatchColors must exist before updatePartSwatch writes into it, which is why it is allocated
     * first.
     */
    private static final void setupPreview() {
        preview.posX = 47;
        preview.posY = 165;
        preview.setSequence(7);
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
            preview.setTile(partCursor, sprites[partSelection[partCursor]], colors[1]);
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
                preview.refreshTiles(colors[1]);
                updatePalette();
            } else {
                preview.updateTile(colorLayers[colorCursor], colors[colorCursor], colors[1]);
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
        Actor.viewTable1 = new int[]{partSprites[male ? 0 : 1][0][partSelection[0]],
                partSprites[male ? 0 : 1][1][partSelection[1]], partSprites[male ? 0 : 1][2][partSelection[2]]};
        Actor.viewTable2 = new int[]{levelData[male ? 0 : 1][0][partSelection[0]],
                levelData[male ? 0 : 1][1][partSelection[1]], levelData[male ? 0 : 1][2][partSelection[2]], 5250396};
        Actor.viewData1 = new byte[]{colors[0], colors[2], colors[3]};
        Actor.screenFlag = colors[1];
        Actor.mapData = palettes[Actor.screenFlag];
        Actor.skipValue = male ? 0 : 1;
        Actor.label = male ? maleName : femaleName;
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
        acquire(51);
        loadResources();
        // The pack is loaded and flushed before loadBytes reads it, and it is unloaded once the
        // loop ends.
        byte[] bs = getBytes(51);
        int pos = 0;
        byte count = (byte) readUByte(bs, pos++);
        entryIds = new short[count];
        entryValues = new short[count];
        entryTypes = new byte[count];
        entryLevels = new byte[count];
        entryGroups = new byte[count];
        entryFlags = new byte[count];
        entryStarts = new short[count][2];
        entryEnds = new short[count][2];
        for (int index = 0; index < count; index++) {
            entryIds[index] = (short) readUShort(bs, pos);
            pos += 2;
            entryValues[index] = (short) readUShort(bs, pos);
            pos += 2;
            entryTypes[index] = (byte) readUByte(bs, pos++);
            entryLevels[index] = (byte) readUByte(bs, pos++);
            entryGroups[index] = (byte) readUByte(bs, pos++);
            entryFlags[index] = (byte) readUByte(bs, pos++);
            entryStarts[index][0] = (short) readUShort(bs, pos);
            pos += 2;
            entryStarts[index][1] = (short) readUShort(bs, pos);
            pos += 2;
            entryEnds[index][0] = (short) readUShort(bs, pos);
            pos += 2;
            entryEnds[index][1] = (short) readUShort(bs, pos);
            pos += 2;
        }
        release(51);
        loadResources();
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
        sheet.releaseViews();
        byte[] data = sheet.data;
        int[] offsets = sheet.chunkOffsets;
        int colorIndex = colors[part < 1 ? part : part + 1] - 1;
        if (colorIndex < 0) {
            colorIndex = 7;
        }
        SpriteSheet paletteSheet = SpriteSheet.create(offsets[colorIndex]);
        paletteSheet.releaseViews();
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
            runStep(depth - 1, stack[depth - 1], 0, screenData);
            if (depth == stackTop) {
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
                    popOp(true);
                }
            }
        } else if (phase == 1) {
            gfx.setClip(0, 0, 176, 220);
            drawTitle(-1, getText(3276935));
            // The clip starts at y 25, so scrolled text stays off the header.
            gfx.setClip(0, 25, 176, 220);
            // Up to 17 lines from scrollIndex, 14 pixels apart, starting at y 70 minus the offset.
            int textY = 70 - scrollOffset;
            int row = 0;
            while (row < 17 && scrollIndex + row < textLines.length) {
                String line = textLines[scrollIndex + row];
                textPanel.drawText(gfx, line, 88, textY, 10, 1);
                row++;
                textY += 14;
            }
            gfx.setColor(18568);
            // The footer bar is drawn after the text, so it covers lines below y 192.
            gfx.fillRect(0, 192, 176, 28);
            drawSoftKeys(textPanel, 1, -1);
            if (iconSprite != null) {
                iconSprite.paintFrame(gfx, 5, 23, 44, 0);
            }
        } else if (phase == 2) {
            acquire(43);
            loadResources();
            // Each table row is a byte array turned into one line with the platform default
            // encoding.
            byte[][] rawLines = (byte[][]) getObject(43);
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
            release(43);
            loadResources();
            textLines = null;
        }
    }

    /**
     * Paged help screen; earlier page positions are kept on a stack for paging back.
     */
    private void updateHistory(int phase, int depth, int[] screenData) {
        if (phase == 0) {
            if (depth == stackTop) {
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
                    popOp(true);
                }
            }
        } else if (phase == 4) {
            helpDirty = true;
        } else if (phase == 1) {
            if (helpDirty || forceRedraw) {
                drawTitle(-1, getText(3276934));
                // drawPage draws from helpPosition and returns where the next page starts, or -1.
                // The down arrow depends on that result, and the up arrow on helpPosition being
                // non-zero.
                nextPosition = textPanel.layoutText(gfx, helpText, helpPosition, helpText.length(), 12, 64, 148, 100, 10, 0);
                if (nextPosition != -1) {
                    arrowSprite.paintFrame(gfx, 58, 88, 188, 0);
                }
                if (helpPosition != 0) {
                    arrowSprite.paintFrame(gfx, 59, 88, 62, 0);
                }
                if (iconSprite != null) {
                    iconSprite.paintFrame(gfx, 4, 23, 44, 0);
                }
                drawSoftKeys(textPanel, 1, -1);
                helpDirty = false;
            }
        } else if (phase == 2) {
            acquire(45);
            loadResources();
            // The help text is three texts joined while pack 45 is loaded, and the pack is
            // unloaded right after because only the string is kept.
            helpText = getText(2949120) + getText(2949121) + getText(2949122);
            release(45);
            loadResources();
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

    // ---- from ByteCodec.5 ----
    /*
     * Runs several stacked screens on one canvas: an eight-slot options grid with scrollable text, a
     * paged record list of seven rows, a filtered list of three entries per page, a record detail view
     * with an optional letter choice, and a settings menu. Each handler is driven with a state code
     * and its 1-based position in stateStack, and reacts to keys only when that position equals
     * stateDepth, the top screen. Keys count only as fresh presses, the bits set in keyState but clear
     * in prevKeys. Painting is lazy: a set dirty flag forces a full redraw, otherwise only the moved
     * cursor rectangle is redrawn. Records live in parallel arrays indexed below recordCount.
     */
    /**
     * Nearly all state is static, so every handler reads and writes the same cursors, flags and record
     * arrays; graphics, infoLines, footerText and backgroundImage are per instance.
     */

    /**
     * Read only when painting the settings menu, where it picks the compact layout together with
     * the screen below not having id 1.
     */
    static boolean          pause;
    byte[][]                tileRows;
    /**
     * Key bits from the previous tick; keyState & ~prevKeys gives the keys pressed since then.
     */

    static int              tickCount;
    static int[]            valueTable   = new int[16];
    private static int      drawCount;
    private static String[] drawLabels;
    private static long     timestamp;
    private static int      interval     = 2000;
    /**
     * Ids of the open screens, at most eight; handlers use stateStack[phase - 1] to reach the
     * screen one level below their own.
     */
    static short[]          frameIds     = new short[]{ 60, 61, 62};
    static byte[]           recordBytes;
    static String[]         texts;
    private static byte[]   longData;
    private static byte[]   utfData;
    private static String[] stringList;
    static byte[]           statBytes;
    private static byte[]   removedBytes;
    static boolean          charFlag;
    private static Sprite   colorPanel;
    private static int      sizeClass;
    private boolean         startFlag;
    private static byte[]   strBytes;
    private static byte[]   upperBytes;
    private static byte[]   writeBuf;
    private static Sprite   iconFont;
    private static int      cursorColumn;
    /**
     * Earlier text offsets for the options screen, used to step back a page; allocated on entering
     * that screen and dropped on leaving it.
     */

    /**
     * Character offset where the options text layout starts; 0 is the top of the text.
     */
    private static int      currentValue;
    /**
     * Offset layoutText returned on the last paint, or -1 when there is no further page to scroll
     * to.
     */

    /**
     * One entry per options column; a nonzero entry shows the slot frame and unlocks its details
     * and the confirm key.
     */

    private static int      cursorRow;
    private static Sprite   listPainter;
    private static boolean  pendingRefresh;
    private static int      lastPageIndex;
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
    private static int      choiceIndex;
    private static int      defaultOption = 0;
    static Sprite           footerGlyphs;
    /**
     * Grid size setting, kept in the range 1 to 6 with wraparound.
     */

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

    static long[]           recordTimes = new long[30];
    
    // Screen handlers: state 0 handles keys, 1 paints, 2 enters the screen, 3 leaves it.
    private void runOptionsState(int state, int phase, int[] freeList) {
        // Options screen: eight columns of 20 px cells, a details panel for the cursor column, and
        // text that pages forward and back through historyBuf.
        if (state == 0) {
            // Passes the key tick to the screen one level below with that screen's own id, before
            // this screen checks whether it is on top.
            runStep(phase - 1, stack[phase - 1], 0, freeList);
            if (phase == stackTop)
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
                            popOp(true);
                        else
                            popOp(true);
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
                    textPanel.drawString(graphics, labelTexts[cursorColumn + 1], 14, 87, 0, 0);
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
            selection = 1;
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
        drawProgress(healths[id], 125, null, x, y);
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
            if (phase == stackTop) {
                // Down and up wrap over itemCount rows; confirm opens screen 17 only when there is
                // at least one row, passing freeList on unchanged.
                if ((keyState & ~prevKeys & (1048576 | 524288 | 256 | 64)) != 0)
                    cursorRow = cursorRow + 1 < itemCount ? cursorRow + 1 : 0;
                else if ((keyState & ~prevKeys & (262144 | 131072 | 16 | 4)) != 0)
                    cursorRow = cursorRow - 1 < 0 ? itemCount - 1 : cursorRow - 1;
                else if ((keyState & ~prevKeys & 16384) != 0)
                    popOp(true);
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
            if (phase == stackTop) {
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
                            updateState(i);
                        // The icon frame is the record's status in recordFlags[i][0].
                        listPainter.paintFrame(graphics, recordFlags[i][0], x - 4, y2 - 2, 0);
                        graphics.setColor(k == cursorRow ? 16359170 : 16777215);
                        graphics.drawRect(33, y2 + 1, 130, 11);
                        labelFont.drawString(graphics, new StringBuffer().append("\u00a4").append(labelTexts[recordData[i][1]]).append("\u00a4").toString(), x + 18, y2 + 10, 0, 0);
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
            itemCount = reversedOrder ? countAssigned() : recordCount;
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
            if (phase == stackTop) {
                // Only the up and down keys move this cursor, wrapping over gridItemCount entries.
                if ((keyState & ~prevKeys & (1048576 | 256)) != 0)
                    gridCursor = gridCursor + 1 < gridItemCount ? gridCursor + 1 : 0;
                else if ((keyState & ~prevKeys & (131072 | 4)) != 0)
                    gridCursor = gridCursor - 1 < 0 ? gridItemCount - 1 : gridCursor - 1;
                else if ((keyState & ~prevKeys & 16384) != 0)
                    popOp(true);
            }
        } else if (state == 1) {
            if (phase == stackTop) {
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
                            updateState(i);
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
            gridItemCount = countAssigned();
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
            selection = defaultOption;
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
            runStep(phase - 1, stack[phase - 1], 0, freeList);
            if (phase == stackTop)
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
                            popOp(true);
                            popOp(true);
                            popOp(true);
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
                    popOp(true);
                    popOp(true);
                    popOp(true);
                } else if ((keyState & ~prevKeys & 16384) != 0)
                    popOp(true);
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
            detailTitle = new StringBuffer().append("\u00a4").append(labelTexts[recordData[selectedItem][1]]).append("\u00a4").toString();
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
            if (phase == stackTop) {
                boolean changed = false;
                // A -1 from navigateMenu calls deleteRecordStore(true); the switch then acts on
                // the row in setMode.
                if (handleSelection(infoLines.length) == -1)
                    popOp(true);
                switch (selection) {
                    case 0:
                        // Several keys toggle the same option; each change relabels its row,
                        // requests a partial repaint and marks the settings for saving.
                        if ((keyState & ~prevKeys & (2097152 | 524288 | 262144 | 32768 | 64 | 32 | 16)) != 0) {
                            optionFlagA = !optionFlagA;
                            infoLines[0] = formatSoundLabel();
                            optionsChanged = true;
                            labelsChanged = true;
                        }
                        break;
                    case 1:
                        if ((keyState & ~prevKeys & (2097152 | 524288 | 262144 | 32768 | 64 | 32 | 16)) != 0) {
                            optionFlagB = !optionFlagB;
                            infoLines[1] = formatSaveLabel();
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
                            infoLines[2] = new StringBuffer().append(gameTexts[14]).append(" X ").append(gridSize).toString();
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
            if (stack[stackTop - 1] != 1 && pause) {
                if (dirty) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 220);
                    drawDialog("", infoLines, selection, 0, 0, 200, 28, true);
                    drawSoftKeys(labelFont, 1, 0);
                    labelFont.drawString(graphics, footerText, 88, 40, 0, 1);
                    graphics.setColor(3368601);
                    graphics.drawLine(10, 40 + 8, 166, 40 + 8);
                    footerGlyphs.paintFrame(graphics, 3, 23, 44, 0);
                    dirty = false;
                    // Leaves the clip on the row area so partial repaints stay inside it.
                    graphics.setClip(10, 50, 158, 91);
                } else if (infoLines != null && (selection != lastSelected || optionsChanged)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(10, 49, 158, 91);
                    drawMenu(infoLines, selection, true, true);
                    labelFont.drawString(graphics, footerText, 88, 40, 0, 1);
                    lastSelected = selection;
                    optionsChanged = false;
                }
            } else if (dirty) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                drawDialog(footerText, infoLines, selection, -1, 80, -1, 0, true);
                drawSoftKeys(textPanel, 1, 0);
                dirty = false;
            } else if (infoLines != null && (selection != lastSelected || optionsChanged)) {
                graphics.setColor(16777215);
                graphics.fillRect(15, 105, 144, 58);
                drawMenu(infoLines, selection, true, true);
                lastSelected = selection;
                optionsChanged = false;
            }
        } else if (state == 2) {
            // Builds the row labels from the current settings and restores the row last used.
            infoLines = new String[]{formatSoundLabel(), formatSaveLabel(),
                    new StringBuffer().append(gameTexts[14]).append(" X ").append(gridSize).toString()};
            selection = savedOption;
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
            savedOption = selection;
        }
    }

    // ---- from ByteCodec.6 ----
    /*
     * Runs one game screen as three state handlers that share a large set of static fields. Each
     * handler dispatches on op: 0 updates one frame, 1 paints, 2 sets the state up, and 3 tears it
     * down. Op 2 must run before ops 0 and 1, because it fills the fields they read, such as
     * savedStats, currentScene, cueActor and the panels. runState drives the in-game clock and its
     * time-of-day rules, paintState steps through a level build and then shows a banner, and stepState
     * runs per-scene activities. The states sit on a stack in stateSlots, indexed by stepIndex. A
     * handler does its control work only when its slot equals stepIndex, and stepState first forwards
     * each update and paint to the state in the slot below it.
     */
    /**
     * Holds the state shared by the handlers below, with most fields static so every handler and every
     * op sees the same values; frameDelta, keyState/prevKeys and gfx are read here but set elsewhere.
     */

    private static boolean absFlag;
    /**
     * prevKeys and keyState are key bitmasks; the expression keyState & ~prevKeys keeps only the
     * bits newly pressed this frame, so holding a key triggers a branch once.
     */

    static int pendingTick;
    /**
     * Elapsed time for the current frame, subtracted from every countdown below (tickCountdown,
     * actionDelay, repaintTimer, barTimer, timerStep), so all of them run on the same clock.
     */

    static boolean sceneLoaded = false;
    private static int timeLimit = 2000;
    /**
     * Stack of state ids indexed by stepIndex; stepState reads stateSlots[slot - 1] to find the
     * state beneath it and forward calls to it.
     */
    /**
     * Indexed by difficulty, so difficulty must stay within 0..3; scene 0 compares a score against
     * deltaA[difficulty] to decide whether an item is still allowed.
     */
    static byte[] deltaA = {0, 30, 65, 125};
    static byte[] deltaB = {0, 30, 65, 125};
    static String[] minNames;
    static String[] nextNames;
    static byte[] parseBytes;
    static byte[][] peekTable;
    static String[] popNames;
    private static byte[] pushBytes;
    private static String[] readNames;
    private static String[] readNames2;
    static long repaintTimer;
    private static Sprite spareSprite;
    private static String[] fullNames;
    private static String[] timeNames;
    private static Image splash;
    private long widthTime;
    static String[] subNames;
    private static int toCounter;
    private static byte[] toBytes;
    private static byte[] writeBytes;
    private static String writeName;
    private static String shortName;
    private static boolean atBoundary;
    private static Sprite blankActor;
    private static int menuCursor;
    private static int cursorIndex;
    /**
     * Per-scene counters indexed by currentScene; scene 8 increments its entry each time the menu
     * opens.
     */
    static byte[] dayProgress;
    /**
     * Per-scene values indexed by currentScene; stepState splits each one with /70 and %70 to size
     * the progress rectangle.
     */
    static short[] durations;
    static byte[] optionBonus1;
    static byte[] optionBonus3;
    static byte[] byteTable;
    static short[][] frameTable;
    static byte lastChoice;
    static byte difficulty;
    Sprite mainPanel2;
    private static Sprite detailPanel;
    private static boolean showInfo;
    private static boolean busy3;
    private static boolean pendingAction2;
    private static Sprite bottomPanel;
    private static int actionDelay;
    private static int actionTimeout;
    static int delayMs;
    private static boolean blinkOn2;
    static boolean forceDefault;
    static boolean dayPending;
    static boolean needsRedraw;
    static boolean tickNeeded;
    /**
     * Minutes since midnight rebuilt from the calendar on each clock tick, e.g. 14:30 gives
     * 14*60+30 = 870; all time windows in runState compare against this value.
     */
    int clockMinutes;
    /**
     * Counts down by frameDelta; when it goes negative, one clock tick happens and it is refilled
     * by 3000 / gridSize.
     */
    int tickCountdown;
    static int currentSlot;
    static int actionPhase;
    static int altLimit;
    static int extraLevel;
    /**
     * Set to 1 or 2 per scene in stepState; it scales the progress rectangle and sets the
     * animation period timerStep = 12000 / (30 * speedDivisor), i.e. 400 for 1 and 200 for 2.
     */

    private static boolean finished;
    private static boolean hasEvent;
    private static boolean failed;
    private static boolean menuMode;
    private static boolean lateNight;
    private static boolean inScene;
    private static boolean hasPending;
    private static boolean sleepChecked;
    private static boolean showBar;
    private static boolean flagZ;
    private static boolean morningFlag;
    private static boolean dayFlag;
    private static boolean dayStarted;
    private static boolean busy2;
    private static byte currentScene;
    /**
     * Fade-bar length, moved in steps of 4 between 0 and 20; drawBar receives 176 - barLevel.
     */
    private static byte barLevel;
    private static byte barSpeed;
    /**
     * Set to 80 on scene entry; scenes compare it with fixed codes (72, 64, 35, 27, 20, 8) to pick
     * animations, and the work scenes count it down to 0 to end.
     */
    private static short eventCode;
    private static short moveTimer;
    private static short barTimer;
    private static short timerStep;
    private static short lastKeyState;
    private static short textY;
    private static short[] savedStats;
    private static short[] slotValues;
    /**
     * Minute count captured on scene entry; on exit it is compared with the current minutes to
     * detect crossing the 360-minute mark during the scene.
     */
    private static int clockMinutes2;
    private static Sprite cueActor;
    /**
     * Compared with clockMillis as the deadline for ending an action; on scene exit it briefly
     * holds the minute count instead.
     */
    private static long nextTime;
    private static Sprite partnerActor;
    private static boolean flagIC;
    static boolean canSpawn;
    static boolean allowSlide;
    static boolean introDone;
    static short bonusTotal;
    private static Actor bonusPanel;
    private static boolean flagKC;
    /**
     * Reallocated to a fresh zeroed 9x38 table when the clock rolls past 720 minutes in scene 2.
     */
    private static byte[][] lcTable = new byte[9][38];
    static boolean isLocked;
    static boolean quitRequested;
    static boolean fastMode;
    static boolean bonusActive;
    static boolean autoAdvance;
    private static int lastScreen;
    static Sprite[] actors2;
    static int originX;
    static int originY;
    static int ending;
    static boolean sceneInit;
    static long clockMillis;
    /**
     * Five score slots; indices 0..3 are snapshotted into savedStats on scene entry, and the clock
     * penalties lower slots 0 and 1.
     */

    /**
     * Divides the 3000 tick interval, so the default value 2 gives one clock tick every 1500 units
     * of frameDelta.
     */

    /**
     * Indexed by activeIndex; scene 0 only queues an item when the entry for the chosen index
     * equals 1.
     */
    private static byte[] lookupC = new byte[9];

    /**
     * Keeps the clock running and applies the time-of-day rules. Op 0 ticks the clock and switches
     * HUD sequences and penalties, op 1 draws the clipped background, and op 2 and op 3 create and
     * release the panels and resource 47 as a mirrored pair.
     */
    private void runState(int op, int slot, int[] args) {
        if (op == 0) {
            // A pending scene load is consumed here: jumpTo(13) runs unless state 13 is already on
            // top, and the early return skips this frame's clock update.
            if (sceneLoaded) {
                if (stack[stackTop] != 13) {
                    pushState(13, args);
                }
                sceneLoaded = false;
                return;
            }
            // busy3 freezes the clock while a stepState activity runs; stepState sets it when the
            // activity starts and clears it on exit.
            if (!busy3) {
                tickCountdown -= frameDelta;
                // While an action is pending, blinkOn2 toggles every 50 units until actionTimeout
                // runs out; it is then left true, so the blinking item ends up visible.
                if (pendingAction2) {
                    if (actionDelay <= 0) {
                        blinkOn2 = !blinkOn2;
                        actionDelay = 50;
                    } else {
                        actionDelay -= frameDelta;
                    }
                    actionTimeout -= frameDelta;
                    if (actionTimeout <= 0) {
                        pendingAction2 = false;
                        blinkOn2 = true;
                    }
                }
                // Adding the interval instead of resetting keeps the overshoot, e.g. a countdown
                // of -20 becomes 1480 with gridSize 2; tickNeeded forces an immediate tick, which
                // stepState requests on exit.
                if (tickCountdown < 0 || tickNeeded) {
                    tickCountdown += 3000 / gridSize;
                    advanceClock(0, 0, 1, 0);
                    clockMinutes = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE);
                    // Between 2:00 and 11:59 the player's HUD shows sequence 0; switchView(4) is
                    // called first when hudView is null, because setSequence is called on hudView
                    // right after.
                    if (clockMinutes >= 120 && clockMinutes < 720) {
                        Actor.isHud = true;
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 0) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(0);
                        }
                    }
                    // After 4:00
                    if (clockMinutes >= 240 && clockMinutes < 720 && cheatEnabled) {
                        // cheatEnabled is one-shot: the penalty lowers scores[0] by one, locks
                        // input, and sets resetPending, which blocks the 6:00 branch and the
                        // overlay clearing until paintState op 2 clears it.
                        setScore(0, scores[0] - 1);
                        cheatEnabled = false;
                        resetPending = true;
                        busy3 = true;
                        setFlagOnAll(true);
                        Actor.suppressed = true;
                        setEvent(5, true);
                        delayMs = 2000;
                    }
                    // After 6:00
                    if (clockMinutes >= 360 && clockMinutes < 720 && waitingForPlayer && !resetPending) {
                        // waitingForPlayer makes this a single event per day; it pops the state
                        // stack, starts scene 9 at slot 0, and sets autoAdvance so paintState
                        // shows its timed message.
                        waitingForPlayer = false;
                        Actor.isHud = false;
                        popOp(true);
                        currentSlot = 0;
                        replaceTop(9, true, args);
                        autoAdvance = true;
                    }
                    // After 20:00
                    if (clockMinutes >= 1200 && clockMinutes < 1380 && dayPending) {
                        // From 20:00 to 22:59 with dayPending, the overlay shows HUD sequence 1.
                        Actor.hasOverlay = true;
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 1) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(1);
                        }
                    } else if (clockMinutes < 1380 && clockMinutes > 120 || !dayPending) {
                        if (!resetPending) {
                            Actor.hasOverlay = false;
                        }
                    } else {
                        setScore(1, scores[1] - 2);
                        dayPending = false;
                        resetPending = true;
                        busy3 = true;
                        setFlagOnAll(true);
                        Actor.suppressed = true;
                        setEvent(5, true);
                        delayMs = 2000;
                    }
                    // This check runs last, so sequence 2 overrides whichever sequence the time
                    // windows set earlier in the same tick.
                    if (Actor.reverse) {
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 2) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(2);
                        }
                    }
                }
                // Cleared even when no tick happened, so a forced tick request lasts at most one
                // update.
                tickNeeded = false;
            }
            // On top of the stack this handler passes control to state 9 on each update; when it
            // sits below another state, it only keeps the clock running.
            if (slot == stackTop) {
                pushState(9, args);
            }
        } else if (op == 1) {
            if (backgroundImage != null) {
                gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner is
                // placed at the origin inside the clip set above.
                gfx.drawImage(backgroundImage, 0, 0, 20);
            }
            return;
        } else if (op == 2) {
            detailPanel = new Sprite(7367972, null, null, new byte[]{1, 0});
            showInfo = true;
            waitingForPlayer = true;
            bottomPanel = new Sprite(4956);
            // Scene 8 places and animates this sprite under the name blankActor.
            mainPanel2 = blankActor = new Sprite(772);
            // Resource 47 is acquired and loadResources runs after the panels are created; op 3
            // releases 47 and calls loadResources again in the same order.
            resetLevel();
            acquire(47);
            loadResources();
            bottomPanel.posX = 143;
            bottomPanel.posY = 220;
            bottomPanel.setSequence(0);
            mainPanel2.setSequence(1);
            // The clip covers the whole 176x220 screen, so op 1 redraws the full background.
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            clipHeight = 220;
            pendingAction2 = false;
            needsRedraw = false;
            return;
        } else if (op == 3) {

            // Teardown: the panels are released and nulled before resource 47 is released,
            // reversing op 2.
            clearActors();
            buttonFont.release();
            buttonFont = null;
            detailPanel.release();
            detailPanel = null;
            release(47);
            loadResources();
            return;
        }
    }

    /**
     * Builds a level in steps and then shows a banner. Op 0 advances actionPhase; op 1 draws
     * either the timed autoAdvance message or the progress banner; op 2 caches map chunks 3, 0 and
     * 5 and resets the counters; op 3 places the player and evicts the same chunks.
     */
    private void paintState(int op, int slot, int[] args) {
        if (op == 0) {
            // Decremented on every update, even when another state is on top, so the 2000-unit
            // message timer keeps running.
            repaintTimer -= frameDelta;
            if (slot == stackTop) {
                // Phases 0 and 1 each use up one frame before the work starts; phase 2 calls
                // stepAction once per frame until it returns true, and phase 3 then calls
                // finishLevel.
                switch (actionPhase) {
                    case 0:
                        actionPhase++;
                        break;
                    case 1:
                        actionPhase++;
                        break;
                    case 2:
                        try {
                            // actionStep is incremented before stepAction returns, so a step that
                            // throws is skipped and the next frame tries the following step while
                            // staying in phase 2.
                            if (loadGroup(currentSlot, actionStep++)) {
                                actionPhase++;
                            }
                            break;
                        } catch (Exception e) {
                            break;
                        }
                }
                if (actionPhase == 3) {
                    finishLevel(true);
                }
            }
            return;
        } else if (op == 1) {
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, 220);

            // For 2000 units after an autoAdvance entry, only the message is drawn; forceDefault
            // picks which of two strings is shown, and the return skips the banner.
            if (autoAdvance && repaintTimer > 0L) {
                if (autoAdvance) {
                    textPanel.drawText(gfx, readString(forceDefault ? 2621500 : 2621502), 88, 110, 0, 1);
                    Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                }
                return;
            }
            gfx.setColor(0x496DA7);
            // The banner total is the actor count plus 3, or 25 when actors2 is null; for example,
            // 10 actors give 13 steps for actionStep to reach.
            int i = (actors2 != null ? actors2.length + 3 : 25);
            drawProgress(actionStep, i, readString(2621503), 38, 125);
        } else if (op == 2) {
            clearActors();
            // Every actor except the player gets flag bit 256 cleared before the level is rebuilt.
            for (int index = 0; index < Actor.actors.length; index++) {
                if (index != Actor.playerIndex) {
                    Actor.actors[index].setFlagBit(256, false);
                }
            }

            // Ending 4 outside slot 4 cancels the reverse HUD mode and sets sequence 3 right away.
            if (ending == 4 && currentSlot != 4) {
                Actor.reverse = false;
                if (Actor.actors[Actor.playerIndex].hudView != null) {
                    Actor.actors[Actor.playerIndex].hudView.setSequence(3);
                }
            }
            resetLevel();
            SpriteSheet.cacheChunk(3);
            SpriteSheet.cacheChunk(0);
            SpriteSheet.cacheChunk(5);
            actionPhase = 0;
            actionStep = 0;
            busy = false;
            // Clearing resetPending here re-enables the 6:00 event and the overlay clearing in
            // runState.
            resetPending = false;
            if (autoAdvance) {
                repaintTimer = 2000L;
            }
        } else if (op == 3) {
            isLocked = true;
            lastScreen = -1;
            // The player is offset from the origin by 8 units per step in x and 4 per step in y,
            // e.g. altLimit 2 and extraLevel 1 give (originX - 8, originY + 12); both values come
            // from scene 1 in stepState.
            Actor.actors[Actor.playerIndex].posX = originX - (altLimit << 3) + (extraLevel << 3);
            Actor.actors[Actor.playerIndex].posY = originY + (altLimit << 2) + (extraLevel << 2);
            SpriteSheet.evict(3);
            SpriteSheet.evict(0);
            SpriteSheet.evict(5);
            resetLevel();
            return;
        }
    }

    /**
     * Runs a scene activity layered over another state. Op 0 forwards the update to the state
     * below, then runs the current scene's rule, which is chosen by currentScene from
     * pendingAction. Op 1 paints the lower state first and then the scene, menu and fade bar. Op 2
     * resets the activity and takes a snapshot of the scores. Op 3 restores the player, the flags
     * and the clock.
     */
    private void stepState(int op, int slot, int[] args) {
        if (op == 0) {
            // The state below updates first, so the scene logic here sees its results from the
            // same frame.
            runStep(slot - 1, stack[slot - 1], 0, args);
            setFlagOnAll(true);
            // The progress rectangle is drawn only while an activity is running with a wake event,
            // has not failed or ended, and its deadline has not passed.
            if (!canSpawn && hasEvent && !failed && !eventDone && !busy2 && clockMillis < nextTime) {
                switch (currentScene) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        speedDivisor = 1;
                        break;
                    default:
                        speedDivisor = 2;
                        break;
                }
                // Width is speedDivisor * (d / 70) and height is speedDivisor * (d % 70 * 60) /
                // 70, evaluated left to right; e.g. d = 150 with divisor 2 gives width 4 and
                // height 1200 / 70 = 17.
                drawRect(0, 0, speedDivisor * (durations[currentScene] / 70), speedDivisor * (durations[currentScene] % 70 * 60) / 70);
            }
            if (slot == stackTop) {
                // Cases that finish their own handling leave the block and skip the shared timeout check
                sceneUpdate: {
                    // canSpawn false means the activity is still running; busy3 freezes runState's
                    // clock until op 3 clears it.
                    if (!canSpawn) {
                        busy3 = true;
                        // checkWake is evaluated once per scene entry; op 2 clears sleepChecked so
                        // the next scene checks again.
                        if (!sleepChecked) {
                            hasEvent = checkEnergy();
                            sleepChecked = true;
                        }
                        if (hasEvent && !failed) {
                            switch (currentScene) {
                                case 0: {
                                    byte delta = deltaA[difficulty];
                                    byte key = pushBytes[activeIndex];
                                    // When the chosen index differs from activeIndex, the score
                                    // already reached the difficulty threshold, or lookupC rules
                                    // it out, control jumps to state 12 with choiceIndex
                                    // remembered; otherwise one item, offset by the score slot, is
                                    // queued and flushed.
                                    if (pendingAction[2] != activeIndex || scores[key] >= delta || lookupC[activeIndex] != 1) {
                                        choiceIndex = pendingAction[2];
                                        pushState(12, args);
                                    } else {
                                        queueItem(3211452 + key, 0);
                                        flushWrites();
                                    }
                                    break sceneUpdate;
                                }
                                case 1:
                                    // The bytes are masked with 0xff so values above 127 stay
                                    // positive; they set the level and offsets that paintState op
                                    // 3 uses to place the player, and canSpawn ends the activity.
                                    currentSlot = pendingAction[3];
                                    altLimit = pendingAction[4] & 0xff;
                                    extraLevel = pendingAction[5] & 0xff;
                                    sceneInit = true;
                                    canSpawn = true;
                                    isLocked = false;
                                    break sceneUpdate;
                                case 2: {
                                    // fastMode changes the input parameters from shift 3 and
                                    // offset 0 to shift 1 and offset 13.
                                    int shift = 3;
                                    int offset = 0;
                                    if (fastMode) {
                                        shift = 1;
                                        offset = 13;
                                    }
                                    if (!attemptAction(-1, shift, offset)) {
                                        if (!lateNight) {
                                            needsRedraw = true;
                                            if (fastMode && eventCode == 72) {
                                                morningFlag = true;
                                            }
                                            // Each frame without input advances the clock by 9 in
                                            // tickClock's third argument; reaching 720 minutes
                                            // (12:00) rolls the day over, which restores the
                                            // one-shot clock events, clears useCounts, lowers
                                            // lastChoice and jumps to state 38.
                                            advanceClock(0, 0, 9, 0);
                                            if (getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE) >= 720) {
                                                setTimeOfDay((short) 12, (short) 0);
                                                finishAction();
                                                statusMessage = "";
                                                waitingForPlayer = true;
                                                morningFlag = false;
                                                Actor.suppressed = false;
                                                cheatEnabled = true;
                                                dayPending = true;
                                                popOp(true);
                                                useCounts = new byte[9][38];
                                                lastChoice--;
                                                Actor.isHud = false;
                                                pushState(38, args);
                                            }
                                        } else {
                                            // When lateNight is set, the clock is left alone and
                                            // the action ends once clockMillis reaches nextTime.
                                            if (fastMode && eventCode == 72) {
                                                morningFlag = true;
                                            }
                                            if (clockMillis >= nextTime) {
                                                finishAction();
                                                morningFlag = false;
                                                statusMessage = "";
                                            }
                                        }
                                    }
                                    break sceneUpdate;
                                }
                                case 3:
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    // These scenes clear dayPending and the overlay, so runState's
                                    // late-night penalty no longer applies to that day; they then
                                    // fall through to the shared timeout check.
                                    dayPending = false;
                                    Actor.hasOverlay = false;
                                    break;
                                case 6:
                                    if (!tryStart()) {
                                        // Until the action can proceed, eventCode picks the cue
                                        // actor's sequence; any other code ends the action once
                                        // its deadline passes.
                                        switch (eventCode) {
                                            case 72:
                                                cueActor.setSequence(1);
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                                break;
                                            case 64:
                                                cueActor.setSequence(2);
                                                break;
                                            case 35:
                                                cueActor.setSequence(3);
                                                break;
                                            case 27: {
                                                cueActor.setSequence(0);
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                                // The player's view sequence is 1 when flag 16 is
                                                // set and 4 when it is not.
                                                int i = 1;
                                                if (!Actor.actors[Actor.playerIndex].hasFlag(16)) {
                                                    i += 3;
                                                }
                                                Actor.actors[Actor.playerIndex].activeView.setSequence(i);
                                                break;
                                            }
                                            default:
                                                if (clockMillis >= nextTime) {
                                                    finishAction();
                                                }
                                                break;
                                        }
                                    }
                                    break sceneUpdate;
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    break;
                                case 8:
                                    // Once the action is allowed, the menu opens: the cursors are
                                    // reset, this scene's dayProgress entry is counted, and
                                    // blankActor is placed at (47, 165) with sequence 7.
                                    if (tryStart()) {
                                        if (currentScene == 8) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                        }
                                        inScene = true;
                                        statusMessage = "";
                                        menuCursor = 0;
                                        cursorIndex = 0;
                                        menuMode = false;
                                        dayProgress[currentScene]++;
                                        blankActor.posX = 47;
                                        blankActor.posY = 165;
                                        blankActor.setSequence(7);
                                    }
                                    break sceneUpdate;
                                case 12:
                                    // Code 72 or 35 chooses the stage value; other codes leave it
                                    // as it is until the deadline ends the action.
                                    if (!tryStart()) {
                                        hasPending = true;
                                        if (eventCode == 72) {
                                            setHighlight(true);
                                        } else if (eventCode == 35) {
                                            setHighlight(false);
                                        }
                                        if (clockMillis >= nextTime) {
                                            finishAction();
                                        }
                                        break sceneUpdate;
                                    }
                                    // When the action is allowed, hasPending is set only outside
                                    // fastMode.
                                    if (!fastMode) {
                                        hasPending = true;
                                    }
                                    break sceneUpdate;
                                case 13:
                                    // Each update where timer 0 has not passed counts eventCode
                                    // down and shows 75 earned; starting from 80, the scene ends
                                    // after 80 such updates.
                                    if (!timerPassed(0)) {
                                        eventCode--;
                                        bonusTotal = 75;
                                        if (eventCode == 0) {
                                            failAction();
                                        }
                                    }
                                    break sceneUpdate;
                                case 17:
                                    if (!timerPassed(1)) {
                                        int found = 0;
                                        // Any of the first four scores below 45 queues one item
                                        // for that slot and flushes, which holds the countdown;
                                        // only when all four are at least 45 does eventCode count
                                        // down, with 175 shown.
                                        for (int slot2 = 0; slot2 < 4; slot2++) {
                                            if (scores[slot2] < 45) {
                                                queueItem(3211456 + slot2, 0);
                                                found = 1;
                                            }
                                        }
                                        if (found != 0) {
                                            flushWrites();
                                        } else {
                                            eventCode--;
                                            bonusTotal = 175;
                                            if (eventCode == 0) {
                                                failAction();
                                            }
                                        }
                                    }
                                    break sceneUpdate;
                                case 22:
                                    if (!tryStart()) {
                                        // Code 72 raises the player's view flag 1 and code 8
                                        // lowers it; any other code ends the action at its
                                        // deadline.
                                        switch (eventCode) {
                                            case 72:
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                                break;
                                            case 8:
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                                break;
                                            default:
                                                if (clockMillis >= nextTime) {
                                                    finishAction();
                                                }
                                                break;
                                        }
                                    }
                                    break sceneUpdate;
                                case 24:
                                    // Same countdown as scene 13, using timer 2 and showing 200
                                    // earned.
                                    if (!timerPassed(2)) {
                                        eventCode--;
                                        bonusTotal = 200;
                                        if (eventCode == 0) {
                                            failAction();
                                        }
                                    }
                                    break sceneUpdate;
                                case 26:
                                case 27:
                                    if (!tryStart()) {
                                        // Code 72 raises the view flags (the partner's too in
                                        // fastMode), code 20 picks the second cue; scene 27 uses
                                        // sequences 2 and 3 in place of 0 and 1.
                                        if (eventCode == 72) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                            if (fastMode) {
                                                partnerActor.setFlag(1, true);
                                            }
                                            cueActor.setSequence(currentScene == 27 ? 2 : 0);
                                            break sceneUpdate;
                                        }
                                        if (eventCode == 20) {
                                            cueActor.setSequence(currentScene == 27 ? 3 : 1);
                                            break sceneUpdate;
                                        }
                                        // The flags are lowered before endAction so the player and
                                        // partner leave the scene in their normal pose.
                                        if (clockMillis >= nextTime) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                            if (fastMode) {
                                                partnerActor.setFlag(1, false);
                                            }
                                            finishAction();
                                        }
                                        break sceneUpdate;
                                    }
                                    hasPending = true;
                                    break sceneUpdate;
                                case 28:
                                    // Sets both flags so the next update takes the branches for a
                                    // finished activity.
                                    quitRequested = true;
                                    canSpawn = true;
                                    break sceneUpdate;
                                default:
                                    break sceneUpdate;
                            }
                            // Shared timeout for the scenes that break out of the switch: the
                            // action ends once it is not allowed and its deadline has passed.
                            if (!tryStart() && clockMillis >= nextTime) {
                                finishAction();
                            }
                        }
                    } else if (busy2) {
                        finishAction();
                        statusMessage = "";
                        busy2 = false;
                    } else if (!finished) {
                        // A queued item at 0 sends control to state 12 with choiceIndex 0, and the
                        // return skips finishFrame for that frame; otherwise the level is
                        // finished.
                        if (findQueued(0) != -1) {
                            choiceIndex = 0;
                            pushState(12, args);
                            return;
                        }
                        finishLevel(true);
                    }
                }
                if (inScene) {
                    refreshCue();
                }
            }

        } else if (op == 1) {

            // The state below paints first, so everything drawn after this call appears on top of
            // it.
            runStep(slot - 1, stack[slot - 1], 1, args);
            if (morningFlag) {
                gfx.setColor(0xFF000000);
                gfx.fillRect(0, 0, 176, 220);
                textPanel.drawText(gfx, ". . .", 80, 110, 0, 20);
            } else if (inScene) {
                // The player's view advances one frame each timerStep period: 200 units with
                // divisor 2, or 400 with divisor 1.
                timerStep -= frameDelta;
                if (timerStep <= 0) {
                    timerStep = (short) (12000 / (30 * speedDivisor));
                    Actor.actors[Actor.playerIndex].activeView.update();
                }
                if (fastMode) {
                    partnerActor.update();
                    partnerActor.paint(gfx);
                    if (currentScene == 11) {
                        // Scene 11 draws every actor tagged 24, while scene 3 below draws only the
                        // first actor tagged 11.
                        for (byte b = 0; b < actors2.length; b++) {
                            if (actors2[b].spareS != 24) {
                                continue;
                            }
                            actors2[b].paint(gfx);
                        }
                    }
                }
                if (currentScene == 3) {
                    for (byte b = 0; b < actors2.length; b++) {
                        if (actors2[b].spareS != 11) {
                            continue;
                        }
                        actors2[b].paint(gfx);
                        break;
                    }
                }
            } else if (currentScene == 13 || currentScene == 17 || currentScene == 24) {
                gfx.setColor(0xFF000000);
                gfx.fillRect(0, 0, 176, 220);
                textPanel.drawText(gfx, "Working . . .", 30, 110, 12, 4);
                textPanel.drawText(gfx, bonusTotal + " $ earned", 30, 130, 12, 4);
            }
            if (slot == stackTop) {
                switch (currentScene) {
                    case 8:
                        paused = true;
                        setMode(menuMode, !menuMode);
                        refreshKeys();
                        if (!menuMode) {
                            readInput();
                            // While browsing, either of two key masks, or a third one when the
                            // cursor is at index 2 at a boundary, opens the menu; the 0x4000 key
                            // applies the result directly.
                            if ((keyState & ~prevKeys & 0x8000) != 0 || (keyState & ~prevKeys & 0x200020) != 0 ||
                                    ((keyState & ~prevKeys & 0x100100) != 0 && menuCursor == 2 && atBoundary)) {
                                menuMode = true;
                            } else if ((keyState & ~prevKeys & 0x4000) != 0) {
                                applyResult();
                            }
                        } else {
                            updateInput();
                            // Inside the menu the first masks apply the result; 0x4000, or 0x20004
                            // at cursor 0 at a boundary, closes the menu.
                            if ((keyState & ~prevKeys & 0x8000) != 0 || (keyState & ~prevKeys & 0x200020) != 0) {
                                applyResult();
                            } else if ((keyState & ~prevKeys & 0x4000) != 0 && menuMode || (keyState & ~prevKeys & 0x20004) != 0
                                    && cursorIndex == 0 && atBoundary) {
                                menuMode = false;
                            }
                        }
                        repaintTimer -= frameDelta;
                        // blankActor animates one frame every 100 units while the menu scene is
                        // active.
                        if (repaintTimer <= 0L) {
                            blankActor.update();
                            repaintTimer = 100L;
                        }
                        drawSoftKeys(textPanel, 1, 0);
                        break;
                }
                if (finished) {
                    // Any new key press, an empty status, or an active bonus stops the bar from
                    // growing, provided the activity ended normally (last key 4, no event, failed,
                    // empty status or bonus).
                    if (((keyState & ~prevKeys) != 0 || statusMessage.length() == 0 || bonusActive) && (lastKeyState == 4 || !hasEvent || failed || statusMessage.length() == 0 || bonusActive)) {
                        showBar = false;
                        barTimer = 100;
                    }
                    if (showBar) {
                        barTimer -= frameDelta;
                        if (barTimer <= 0) {
                            // The bar grows by 4 every 100 units up to 20, so a full fill takes 5
                            // steps (500 units) before the status panel shows the stat changes.
                            barLevel = (byte) Math.min(barLevel + 4, 20);
                            barTimer = 100;
                        }
                        drawColumn(176 - barLevel);
                        if (barLevel >= 20) {
                            showStatus();
                        }
                    } else if (barLevel > 0) {
                        // Once showBar is off, the bar shrinks by 4 per step, and finished is
                        // cleared only after it reaches 0.
                        barTimer -= frameDelta;
                        if (barTimer <= 0) {
                            barLevel -= 4;
                            barTimer = 100;
                        }
                        drawColumn(176 - barLevel);
                    } else {
                        finished = false;
                    }
                }
            }
            return;
        } else if (op == 2) {
            allowSlide = true;
            showBar = true;
            introDone = true;
            canSpawn = false;
            lateNight = false;
            flagZ = false;
            sleepChecked = false;
            failed = false;
            eventDone = false;
            busy2 = false;
            menuCursor = 0;
            cursorIndex = 0;
            textY = 0;
            lastKeyState = 0;
            dayFlag = true;
            dayStarted = true;
            // Entry resets the activity: eventCode restarts at 80, the timers restart at 100 and
            // 300, and the first four scores are copied so they can be compared later.
            eventCode = 80;
            repaintTimer = 100L;
            barTimer = 100;
            moveTimer = 300;
            nextTime = 0L;
            barSpeed = 0;
            bonusTotal = 0;
            statusMessage = "";
            timerStep = (short) (12000 / (30 * speedDivisor));
            savedStats = new short[4];
            slotValues = new short[4];
            for (byte b = 0; b < 4; b++) {
                savedStats[b] = scores[b];
            }
            currentScene = pendingAction[0];
            // pendingAction[0] selects the scene and pendingAction[2] the cue actor when
            // pendingAction[1] is 1; scene 3 then replaces the cue with the first actor tagged 11.
            if (pendingAction[1] == 1) {
                cueActor = actors2[pendingAction[2]];
            }
            if (currentScene == 3) {
                for (byte b = 0; b < actors2.length; b++) {
                    if (actors2[b].spareS == 11) {
                        cueActor = actors2[b];
                        break;
                    }
                }
            }
            if (currentScene == 3 || currentScene == 27) {
                // nextInt() % 2 is -1, 0 or 1, so Math.abs gives 0 or 1; one coin flip sets scenes
                // 3 and 27 together, with the bonus placed in optionBonus3 or in byteTable.
                if ((byte) Math.abs(random.nextInt() % 2) == 0) {
                    optionBonus3[3] = 5;
                    byteTable[3] = 0;
                    optionBonus3[27] = 9;
                    byteTable[27] = 0;
                } else {
                    optionBonus3[3] = 0;
                    byteTable[3] = 6;
                    optionBonus3[27] = 0;
                    byteTable[27] = 8;
                }
            }
            pendingAction2 = false;
            inGame = true;
            blinkOn2 = true;
            flagIC = false;
            clockMinutes2 = currentMinutes();
            flagKC = false;
            return;
        } else if (op == 3) {
            // leaveScene runs only when the activity was left unfinished, i.e. canSpawn is still
            // false.
            if (!canSpawn) {
                leaveScene();
            }
            Actor.actors[Actor.playerIndex].popState(false);
            busy3 = false;
            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);

            setFlagOnAll(false);
            cueActor = null;
            savedStats = null;
            inGame = false;
            needsRedraw = false;
            // In fastMode, bonusPanel gets flag bit 256 set, then cleared again only for scene 2;
            // bonusActive survives only when leaving scene 0.
            if (fastMode) {
                bonusPanel.setFlagBit(256, true);
                fastMode = false;
                if (currentScene != 0) {
                    bonusActive = false;
                }
                if (currentScene == 2) {
                    bonusPanel.setFlagBit(256, false);
                }
                bonusPanel = null;
            }

            nextTime = currentMinutes();

            // Crossing 360 minutes during the scene suppresses actors, e.g. entering at 350 and
            // leaving at 370; an entry time of 0 or scene 2 is excluded.
            if (nextTime >= 360L && clockMinutes2 < 360 && clockMinutes2 != 0 && currentScene != 2) {
                Actor.suppressed = true;
            } else {
                Actor.suppressed = false;
            }
            resetLevel();
            // Forces runState to tick the clock on its next update, so the time rules are applied
            // straight after the scene.
            tickNeeded = true;
            return;
        }
    }

    // ---- from ByteCodec.7 ----
    /*
     * Runs one timed scene at a time, with every per-scene table indexed by currentScene.
     * attemptAction starts a scene: it moves the player into the scene's view and frame, saves the
     * player's tile position, can build a partner sprite and sets the scene's end time. finishAction
     * or failAction then close the scene by updating energy, dayProgress and the flags. While an event
     * is showing, showStatus draws a panel that lists up to four options by value, and tickMove and
     * shiftSlot step each option's score toward its value, one option at a time. A small stack paired
     * with levels saves and restores lastValue for nested menus.
     */

    /**
     * openMenu uses this to switch to state 12.
     */

    /**
     * Its size indexes levels, which has four entries, so pushState works only while fewer than
     * four arrays are stacked.
     */
    private static Stack setStack = new Stack();
    private static int menuDepth;
    private static String[] localLabels;
    /**
     * Holds the lastValue saved at each stack depth by pushState.
     */
    private static int[] levels = new int[4];
    private static byte[] scratchBytes;
    /**
     * Reset to 0 on every push and restored from levels on every pop.
     */
    private static int lastValue;
    /**
     * Subtracted from moveTimer on each tickMove call.
     */
    static int elapsed;
    static byte[] pending;
    private Graphics g;
    /**
     * Filled by computeSlots with the four slot values as bytes, in descending order.
     */
    private static byte[] sortedValues;
    /**
     * Scales every value that computeSlot returns.
     */
    private static byte multiplier = 1;
    /**
     * One value per option index 0 to 3, which tickMove moves the matching score toward.
     */

    /**
     * Holds the raw total from the last computeSlot call, before scaling, and failAction adds it
     * to energy.
     */

    private static boolean skipFlag = false;

    private static byte[] utfBytes;
    /**
     * flagZ and flagKC each let a sound play only once, flagIC lets checkChoices list options
     * after the third run of a scene, dayStarted makes showStatus compute slots once, failed is
     * set by isEmptySlot, and busy2 is set by openMenu and stops finishAction from adding energy.
     */
    private static boolean intFlag;
    /**
     * finishAction sets these to 50 and 2000 when it raises pendingAction2.
     */

    /**
     * Index of the option tickMove is animating; 4 means none are left, and tickMove returns
     * before using it as an index.
     */

    private static int lastAction = -1;
    /**
     * How far the current option's score has moved in this pass; it goes back to 0 when tickMove
     * moves to the next option.
     */

    /**
     * isEmptySlot treats a 0 entry as an empty slot.
     */
    private static byte[] bonusFlags = new byte[4];
    private static boolean flagKeyDown;
    private static Image bannerImage;
    /**
     * Per-option threshold: once score plus running total reaches it, each further step in
     * computeSlot adds 1 instead of 2.
     */
    private static short[] lastKeys = new short[5];
    /**
     * Countdown that tickMove resets to 300 after each step.
     */

    private static byte currentSlot2;
    private static String fontText, longText, shortText;
    private static String[] choices;
    private static int layout;
    /**
     * Counts nonzero slot values; when it is exactly 1, drawChoice uses fixed row positions.
     */
    private static byte positiveCount;
    /**
     * Player position saved by attemptAction and put back by resetActor.
     */
    private static int savedTileX, savedTileY;
    /**
     * attemptAction and failAction act only while this equals 80, and both decrement it.
     */

    /**
     * Raised by finishAction and failAction and capped at 9999.
     */

    static boolean canSpawn2;
    static short[][] alternatePositions;
    /**
     * Energy change for each scene; checkEnergy refuses a scene whose change would take energy
     * below zero.
     */

    /**
     * The four enable tables map to option indices as follows: optionBonus1 to 1, optionBonus2 to
     * 0, optionBonus3 to 3 and byteTable to 2.
     */

    static byte[] optionBonus2;   // frame per scene passed on to the player's active view
   // cue sequence when a scene starts
   // cue sequence when a scene ends
   // player view per scene
    /**
     * Index into every per-scene table, including dayProgress, durations, frameTable and the
     * dataBlock arrays.
     */

    /**
     * When bonusPanel's current tile equals this, flag 1 of its active view is set while the scene
     * runs and cleared when it finishes.
     */

    /**
     * Returns false, which stops the score animation, when the scene has run more than twice
     * without flagIC or while a bonus is active; otherwise it draws the option rows. textY starts
     * at 0 so drawChoice stacks the rows from the top.
     */
    private final boolean checkChoices() {
        Actor current;
        textY = 0;
        // From the point dayProgress for scene 19 reaches 2, Actor.reverse is set.
        if (currentScene == 19 && dayProgress[currentScene] >= 2) {
            current = Actor.actors[Actor.playerIndex];
            Actor.reverse = true;
        }
        if (dayProgress[currentScene] > 2 && !flagIC) {
            statusMessage = getText(3080205);
            // Setting lastKeyState to 4 makes tickMove return at once.
            lastKeyState = 4;
            return false;
        }
        if (bonusActive) {
            return false;
        }
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;
        // list the options in descending order of their slot value
        for (byte b0 = 0; b0 < 4; b0++) {
            for (byte b1 = 0; b1 < 4; b1++)
                if (slotValues[b1] == sortedValues[b0]) {
                    if (optionBonus1[currentScene] != 0 && b1 == 1 && c1 == 0) {
                        drawChoice(optionLabels[1], 1);
                        c1 = 1;
                        break;
                    }
                    if (optionBonus2[currentScene] != 0 && b1 == 0 && c2 == 0) {
                        drawChoice(optionLabels[0], 0);
                        c2 = 1;
                        break;
                    }
                    if (optionBonus3[currentScene] != 0 && b1 == 3 && c3 == 0) {
                        drawChoice(optionLabels[3], 3);
                        c3 = 1;
                        break;
                    }
                    if (byteTable[currentScene] != 0 && b1 == 2 && c4 == 0) {
                        drawChoice(optionLabels[2], 2);
                        c4 = 1;
                        break;
                    }
                }
        }
        return true;
    }

    private final void showStatus() {
        if (statusMessage.length() == 0) {
            return;
        }
        fillPanel(19, 60, 129, 45, 18568, 6724044);
        textPanel.drawWrapped(g, statusMessage, 83, 68 - 4, 125, 50, 12, 1);
        drawSoftKeys(textPanel, -1, 0);
        // With no event, or after a failure, it plays sound 4 once and shows only the message.
        if (!hasEvent || failed) {
            if (!flagKC) {
                playSound(4, true);
                flagKC = true;
            }
            return;
        }
        if (dayStarted) {
            computeSlots();
            dayStarted = false;
        }
        // The scores animate only if checkChoices listed the options.
        if (checkChoices()) {
            tickMove();
        }
    }

    /**
     * Every 300 ms it moves the current option's score one step toward its slot value. When the
     * value is reached, or sliding is off, it moves to the next option. Example: a target of 3
     * takes three steps (barSpeed 1, 2, 3), and on the fourth the option advances and barSpeed
     * returns to 0.
     */
    private final void tickMove() {
        moveTimer -= frameDelta;
        lastAction = -10;
        if (lastKeyState == 4) {
            return;
        }
        short slotTarget = slotValues[lastKeyState];
        if (moveTimer <= 0) {
            if (barSpeed < slotTarget && allowSlide) {
                shiftSlot(1);
            } else if (barSpeed > slotTarget && allowSlide) {
                shiftSlot(-1);
            } else
            if (lastKeyState < 4) {
                lastKeyState++;
                barSpeed = 0;
            }
            moveTimer = 300;
        }
    }

    /**
     * Records the shifted option in lastAction so it can be told apart from the -10 that tickMove
     * writes. Only an upward shift can play the option's sound, and only once while flagZ is
     * clear.
     */
    private final void shiftSlot(int delta) {
        setScore(lastKeyState, scores[lastKeyState] + delta);
        barSpeed += delta;
        lastAction = lastKeyState;
        if (!flagZ && delta > 0) {
            playSound(lastKeyState + 0, true);
            flagZ = true;
        }
    }

    /**
     * Example: energy 5 with an offset of -8 gives -3, so the scene is refused with a message.
     */
    private final boolean checkEnergy() {
        if (bonusActive) {
            return true;
        }
        if (energy + offsetTable[currentScene] < 0) {
            statusMessage = getText(3080203);
            canSpawn = true;
            finished = true;
            return false;
        }
        return true;
    }

    /**
     * Uses the scene's start cue, player view and frame.
     */
    private final boolean tryStart() {
        return attemptAction(dataBlockP[currentScene], dataBlockR[currentScene], dataBlockO[currentScene]);
    }

    /**
     * i1 is a cue sequence (-1 means none), i2 is a view index and i3 is a sequence number. The
     * scene starts only when eventCode is 80; the decrement afterwards means a repeated call does
     * not restart it.
     */
    private final boolean attemptAction(int i1, int i2, int i3) {
        if (eventCode == 80) {
            if (i1 != -1) {
                if (cueActor.tileSet == null) {
                    cueActor.reinit();
                }
                if (currentScene == 27) {
                    cueActor.setFlag(32, true);
                }
                cueActor.setSequence(i1);
            }
            Actor.actors[Actor.playerIndex].switchView(i2);
            Actor.actors[Actor.playerIndex].activeView.posX = frameTable[currentScene][0];
            Actor.actors[Actor.playerIndex].activeView.posY = frameTable[currentScene][1];
            savedTileX = Actor.actors[Actor.playerIndex].posX;
            savedTileY = Actor.actors[Actor.playerIndex].posY;
            Actor.actors[Actor.playerIndex].posY = frameTable[currentScene][0];
            Actor.actors[Actor.playerIndex].posY = frameTable[currentScene][1];
            if (currentScene == 14) {
                setFlagsOn(true);
            }
            // In view 2, a player without flag 16 uses the sequence three higher; alignView
            // follows the same +3 rule.
            if (!Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                i3 += 3;
            }
            Actor.actors[Actor.playerIndex].activeView.setSequence(i3);
            inScene = true;
            // Sets the time at which the scene should end, using the scene's duration.
            nextTime = toMillis(0, 0, durations[currentScene]);
            // Scene 2 begun between minutes 721 and 1438 of the clock sets lateNight.
            if (clockMinutes2 < 1439 && clockMinutes2 > 720 && currentScene == 2) {
                lateNight = true;
            }
            eventCode--;
            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
            // In fast mode a partner sprite is built, and its kind depends on which of the
            // player's views is active.
            if (fastMode) {
              if (Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].menuView) {
                partnerActor = new Sprite();
                partnerActor.init(0x1204, null, null, null, bonusPanel.shade);
              } else
                if (Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].scoreView) {
                  int[] ai = new int[3];
                  ai[0] = bonusPanel.hasFlag(16) ? 0x100458 : 0x1008F0;
                  ai[1] = 0x501D5C;
                  ai[2] = 0x501B40;
                  partnerActor = new Sprite();
                  partnerActor.init(0x100364, ai, null, null, bonusPanel.shade);
              } else {
                partnerActor = bonusPanel.createView();
              }
              partnerActor.setFlag(1, false);
              partnerActor.posX = alternatePositions[currentScene][0];
              partnerActor.posY = alternatePositions[currentScene][1];
              switch (currentScene) {
              case 4:
              case 5:
              case 11:
              case 15:
              case 16:
              case 18:
                partnerActor.setFlag(32, true);
                break;
              }
              if (currentScene == 2) {
                Actor.actors[Actor.playerIndex].activeView.posX += 2;
                Actor.actors[Actor.playerIndex].activeView.posY -= 6;
              }
              // Moves the sequence to match the partner's own flag 16 instead of the player's.
              // Example: the player lacks flag 16, so i3 went from s to s+3; if the partner has
              // flag 16 it goes back to s.
              if (bonusPanel.hasFlag(16) && !Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                    i3 -= 3;
              } else
                if (!bonusPanel.hasFlag(16) && Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                    i3 += 3;
                }
              if (currentScene == 3) {
                partnerActor.setSequence(7);
              } else
                partnerActor.setSequence(i3);
              if (bonusPanel.currentTile() == ending) {
                bonusPanel.activeView.setFlag(1, true);
              }
            }
            switch (currentScene) {
                case 2:
                    playSound(12, true);
                    break;

                case 3:
                    playSound(6, true);
                    break;

                case 18:
                case 20:
                    playSound(7, true);
                    break;

                case 25:
                    playSound(8, true);
                    break;

                default:
                    break;
            }
            return true;
        }
        eventCode--;
        return false;
    }

    /**
     * Returns the player to the saved position, counts the run in dayProgress and adds the scene's
     * offset to energy, doubled in fast mode. Example: an offset of 40 in fast mode adds 80, and
     * the total is capped at 9999. No energy is added during a bonus or while busy2 is set.
     */
    final void finishAction() {
        canSpawn = true;
        resetActor();
        finished = true;
        inScene = false;
        hasPending = false;
        autoAdvance = false;
        statusMessage = " ";
        dayProgress[currentScene]++;
        if (!bonusActive && !busy2) {
            energy += (fastMode ? 2 : 1) * offsetTable[currentScene];
            if (energy > 9999) {
                energy = 9999;
            }
        }
        // These scenes show their amount after the text, and flagIC lets later runs still list
        // options.
        if (currentScene == 13 || currentScene == 17 || currentScene == 24) {
            statusMessage = (new StringBuffer()).append(getText(3080227)).append(" $").append(offsetTable[currentScene]).toString();
            flagIC = true;
        }
        if (currentScene == 14) {
            setFlagsOn(false);
        }
        pendingAction2 = true;
        actionDelay = 50;
        actionTimeout = 2000;
        // The partner sprite exists only in fast mode, so it is released only then.
        if (fastMode) {
            partnerActor.release();
            partnerActor = null;
            if (bonusPanel.currentTile() == ending) {
                bonusPanel.activeView.setFlag(1, false);
            }
        }
    }

    /**
     * An empty slot ends the scene as failed, with a message.
     */
    private final boolean isEmptySlot(int i1) {
        if (bonusFlags[i1] == 0) {
            canSpawn = true;
            finished = true;
            statusMessage = getText(3080204);
            failed = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first call while eventCode is 80 only uses it up and returns true. Later calls end the
     * scene, add bonusTotal to energy and advance the clock by the scene's duration split into
     * hours and minutes; for example, 135 becomes 2 hours and 15 minutes.
     */
    private final boolean failAction()
    {
        if (eventCode == 80) {
            eventCode--;
            return true;
        }
        canSpawn = true;
        finished = true;
        statusMessage = "";
        dayProgress[currentScene]++;
        energy += bonusTotal;
        if (energy > 9999) {
            energy = 9999;
        }
        if (introDone) {
            advanceClock(0, durations[currentScene] / 60, durations[currentScene] % 60, 0);
        }
        finished = false;
        return false;
    }

    /**
     * Turning it on sets flag 1 and cue sequence 2. Turning it off puts the player's sequence, and
     * the partner's in fast mode, back through alignView and sets the cue to 0.
     */
    private final void setHighlight(boolean flag)
    {
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, flag);
        if (fastMode) {
            partnerActor.setFlag(1, flag);
        }
        if (flag) {
            cueActor.setSequence(2);
        } else {
            alignView(Actor.actors[Actor.playerIndex], Actor.actors[Actor.playerIndex].activeView);
            if (fastMode) {
                alignView(bonusPanel, partnerActor);
            }
            cueActor.setSequence(0);
        }
    }

    /**
     * Skips work while the cue has no tile set; while an action is pending it is drawn into layer
     * 0 each call.
     */
    private final void refreshCue()
    {
        if (cueActor == null || cueActor.tileSet == null) {
            return;
        }
        cueActor.update();
        if (hasPending) {
            cueActor.setFlag(1, false);
            cueActor.addToLayer(0);
        }
    }

    /**
     * Uses sequence 1 for an actor with flag 16 and sequence 4 for one without.
     */
    private final void alignView(Actor a0, Sprite s) {
        int offset = 1;
        if (!a0.hasFlag(16)) {
            offset += 3;
        }
        s.setSequence(offset);
    }

    /**
     * Gives the player the blank sprite as main and active view, sets eventCode to 0 and rebuilds
     * the bonus view before the reset.
     */
    private final void beginScene() {
        Actor.actors[Actor.playerIndex].activeView = Actor.actors[Actor.playerIndex].mainView = blankActor;
        eventCode = 0;
        canSpawn = true;
        finished = true;
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
        Actor.actors[Actor.playerIndex].switchView(0);
        prepareView();
        Actor.actors[Actor.playerIndex].bonusView.init(2776, Actor.viewTable2, null, Actor.viewData1, Actor.screenFlag);
        resetActor();
    }

    /**
     * The byte casts mean the sort assumes every value fits in -128 to 127. The nested swap loop
     * sorts in descending order; for example {0,5,-2,3} becomes {5,3,0,-2}, and positiveCount is
     * 3.
     */
    private final void computeSlots() {
        slotValues[1] = computeSlot(optionBonus1[currentScene], 1);
        slotValues[0] = computeSlot(optionBonus2[currentScene], 0);
        slotValues[3] = computeSlot(optionBonus3[currentScene], 3);
        slotValues[2] = computeSlot(byteTable[currentScene], 2);
        sortedValues = new byte[4];
        positiveCount = 0;
        for (byte b0 = 0; b0 < 4; b0++) {
            sortedValues[b0] = (byte) slotValues[b0];
            if (sortedValues[b0] != 0) {
                positiveCount++;
            }
        }
        for (byte b1 = 0; b1 < 3; b1++) {
            for (byte b2 = (byte) (b1 + 1); b2 < 4; b2++) {
                if (sortedValues[b1] < sortedValues[b2]) {
                    byte b3 = sortedValues[b1];
                    sortedValues[b1] = sortedValues[b2];
                    sortedValues[b2] = b3;
                }
            }
        }
    }

    /**
     * A positive b adds 2 per step until scores[i] plus the total reaches lastKeys[i], and 1 per
     * step after that; a negative b is added as it is. Example: score 3, threshold 6 and b 3 give
     * 2, 4, then 5, which becomes 10 in fast mode with multiplier 1. During a bonus it returns 0
     * but bonusTotal keeps the raw total.
     */
    private final short computeSlot(byte b, int i)
    {
        bonusTotal = 0;
        if (b > 0) {
            for (int j = 0; j < b; j++) {
                int k = 2;
                if (scores[i] + bonusTotal >= lastKeys[i]) {
                    k = 1;
                }
                bonusTotal += k;
            }

        } else 
        if (b < 0) {
            bonusTotal += b;
        }
        if (!bonusActive) {
            return (short) (bonusTotal * multiplier * (fastMode ? 2 : 1));
        }
        return (short) 0;
    }

    /**
     * With a single option the icon and label sit on fixed rows; otherwise each call moves down 15
     * through textY. Layout 2 adds a space before the colon, and because the sign test is > 0, a
     * value of 0 shows as "- 0".
     */
    private final void drawChoice(String s, int i1) {
        int i2;
        int i3 = positiveCount == 1 ? 89 : 86 + textY - 4;
        iconFont.paintFrame(g, i1 + 2, 46, i3, 0);
        String s1;
        if (!allowSlide) {
            if (layout != 2) {
                s1 = (new StringBuffer()).append(s).append(": + 0").toString();
            } else {
                s1 = (new StringBuffer()).append(s).append(" : + 0").toString();
            }
        } else
        if (layout != 2) {
            s1 = (new StringBuffer()).append(s).append(slotValues[i1] > 0 ? ": + " : ": - ").append(Math.abs(slotValues[i1])).toString();
        } else {
            s1 = (new StringBuffer()).append(s).append(slotValues[i1] > 0 ? " : + " : " : - ").append(Math.abs(slotValues[i1])).toString();
        }
        i2 = positiveCount == 1 ? 86 : 86 + textY - 7;
        labelFont.drawString(g, s1, 61, i2, 12, 4);
        textY += 15;
    }

    /**
     * Starts view 1 with sequence 22 and no cue, which takes effect only when eventCode is 80,
     * then opens state 12 with the first choice selected.
     */
    private final void openMenu() {
        attemptAction(-1, 1, 22);
        Actor.actors[Actor.playerIndex].activeView.setPosition(Actor.actors[Actor.playerIndex].mainView.posX, Actor.actors[Actor.playerIndex].mainView.posY);
        choiceIndex = 0;
        menuDepth = currentSlot2;
        instance.pushOp(12);
        busy2 = true;
    }

    /**
     * Plays the scene's end cue unless the current code is 13, then puts the player back in view 0
     * at the saved tile.
     */
    private final void resetActor() {
        if (stack[stackTop] != 13) {
            byte code = dataBlockQ[currentScene];
            if (code != -1) {
                cueActor.setSequence(code);
            }
        }
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
        Actor.actors[Actor.playerIndex].activeView.setFlag(32, false);
        Actor.actors[Actor.playerIndex].switchView(0);
        Actor.actors[Actor.playerIndex].posX = savedTileX;
        Actor.actors[Actor.playerIndex].posY = savedTileY;
        Actor.actors[Actor.playerIndex].activeView.setSequence(3);
    }

    /**
     * Sets flag 1 only on actors whose spareS is 52; scene 14 turns it on at start and off at
     * finish.
     */
    private static final void setFlagsOn(boolean flag) {
        for (byte b0 = 0; b0 < actors2.length; b0++) {
            if (actors2[b0].spareS == 52) {
                actors2[b0].setFlag(1, flag);
            }
        }
    }

    /**
     * Clearing the stack here means new labels start with no saved levels.
     */
    private final void setMenu(String as[]) {
        localLabels = as;
        setStack.removeAllElements();
    }

    /**
     * Saves lastValue at the current depth before pushing, so restoreSet can bring it back.
     */
    private final void pushState(byte[] abyte0) {
        levels[setStack.size()] = lastValue;
        lastValue = 0;
        setStack.push(abyte0);
    }

    /**
     * Does nothing on an empty stack; otherwise it restores the value saved for the top entry and
     * then pops it.
     */
    private final void restoreSet() {
        if (setStack.isEmpty()) {
            return;
        } else {
            lastValue = levels[setStack.size() - 1];
            setStack.pop();
            return;
        }
    }

    // ---- from ByteCodec.8 ----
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
    /**
     * Keeps almost all dialog state in static fields shared by every phase of runDialog; the instance
     * fields hold the graphics target and the playback and loop flags.
     */

    private static boolean recordStoreOpen;
    byte[][] blocks;
    /**
     * Keys held on the previous frame; every input test uses keyState & ~prevKeys, so only a key
     * pressed this frame counts and a held key does not repeat the action.
     */

    static int[] values = new int[16];
    private static long startTime;
    private static long pauseStart;
    /**
     * Time since the previous frame; each countdown here (stateTimer, hintTimer, blinkTimer)
     * subtracts it once per update.
     */

    private static int delay = 2000;
    /**
     * Stack of screen modes; runDialog passes modeStack[mode - 1] to dispatchMode to reach the
     * screen beneath it, and it handles input only when mode equals modeDepth.
     */
    private boolean active = false;
    static byte[] healthSteps = {0, 30, 65, 125};
    static int[][][] grid;
    static String[] strings;
    static byte[] data;
    static byte[][] tables;
    private static byte[] actionCosts;
    private static byte[] actionValues;
    private static byte[] partnerIndex;
    static byte[] actionTiers;
    /**
     * Indexed by a tier (actionTiers entries) or by a root menu item minus 58; applyAction scans
     * its first seven entries as the levels that both health and partner score may reach.
     */

    private static String[] rankTitles;
    static byte[] groupIndex;
    private static byte[] itemSprites;
    /**
     * Cursor into the menu array on top of stack; it is used as an index into that array, so it
     * must stay below its length.
     */

    static boolean unlocked;
    private static int offset;
    private static Sprite menuFont;
    private static int count;
    private static boolean skipped = false;
    static String[] lines;
    private static byte[] buffer;
    private static byte[] output;
    private static boolean panelDirty;
    static short[][] shortTables;
    private static Sprite lockedSprite;
    /**
     * Menu stack of byte arrays; the top array is drawn as the ring of items, and stack.size()
     * gives the menu depth used by state 4 and state 6.
     */

    /**
     * Root menu, built once in the enter phase: items 58 to 64 open the submenus mapped in state
     * 3, and 57, which ends every menu array, is the back entry.
     */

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
     * action stop rewarding. A new game and each new day (the day's end in scene 2) start them
     * afresh, under the names lcTable and progressTable there.
     */
    private static byte[][] useCounts = new byte[9][38];
    private static String currentText;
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
    private static boolean pendingRedraw;
    private static boolean needsUpdate;
    /**
     * Menu cursor kept across a full redraw (phase 4) and reset to 0 on entering the dialog.
     */
    private static int savedCursor = 0;
    static boolean paused2;
    /**
     * Partner scores, indexed through partnerIndex[character] rather than by character.
     */

    /**
     * Shared energy; actions subtract their cost from it, and isLocked compares it with the cost
     * to grey out items.
     */

    /**
     * Health per character, shown against a maximum of 125 and compared with thresholds.
     */

    private static byte[] lookupB = new byte[9];
    /**
     * Pairs of requirements per character and action: first the health needed, then the partner
     * score needed, 38 actions per character.
     */

    private static boolean finished3;

    // phase: 0 update, 1 paint, 2 enter, 3 leave, 4 force a full redraw
    private void runDialog(int phase, int mode, int[] context) {
        // Update phase: the mode beneath is updated first, and then input and states are handled
        // only when this dialog is the top mode.
        if (phase == 0) {
            runStep(mode - 1, stack[mode - 1], 0, context);
            if (mode == stackTop) {
                // Leaves for screen 13 on a new press of this key, unless the top mode is 37.
                if ((keyState & ~prevKeys & 0x800) != 0
                        && stack[stackTop] != 37) {
                    needsUpdate = true;
                    pushState(13, context);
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
                        replaceTop(10, true, context);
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
                                    pushState(16, context);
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
                            replaceTop(10, true, context);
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
                        } else if (setStack.size() <= 1) {
                            canSpawn = true;
                            finishDialog(true);
                            active = false;
                        } else {
                            restoreSet();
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
                        int previousItem = selection;
                        int choice = handleSelection(
                                ((byte[]) setStack.peek()).length);
                        savedCursor = selection;
                        if (previousItem != selection)
                            panelDirty = true;
                        if (choice >= 0) {
                            // Choosing a locked item does nothing; the rest of this frame is
                            // skipped.
                            if (!isLocked(
                                    selection)) {
                                actionCount = 0;
                                switch (((byte[]) setStack
                                        .peek())[selection]) {
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                    case 32:
                                    case 33:
                                        // Items 28 to 33 open sequenceGroups[item - 28], e.g. item
                                        // 30 opens the third group.
                                        currentSequence = sequenceGroups[((byte[]) setStack
                                                .peek())[selection]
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
                                        .setSequence(itemSprites[((byte[]) setStack
                                                .peek())[selection]]);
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
                                    choiceIndex, ((byte[]) setStack
                                            .peek())[selection]);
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
                            int oldPlayerScore = findThreshold(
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
                            if (((byte[]) setStack.peek())[selection] < 38
                                    || ((byte[]) setStack
                                            .peek())[selection] >= 57
                                    || boss.sequence != 38) {
                                blinkOn = true;
                                rankA = 0;
                            } else {
                                blinkOn = true;
                                pendingLevel = ((byte[]) setStack
                                        .peek())[selection] - 38;
                                currentSlot = groupValue();
                                rankA = 8;
                            }
                            int newPlayerScore = findThreshold(
                                    choiceIndex);
                            short oldNpcScore = scores[partnerIndex[choiceIndex]];
                            // The threshold comes from the root item found through levels at the
                            // current menu depth minus 58, the same mapping isLocked uses for root
                            // items.
                            byte threshold = thresholds[saveBytes[levels[setStack
                                    .size()
                                    - 1]]
                                    - 58];
                            // If the character fell a level and is now below the threshold, or the
                            // partner score is below it, the menu stack is reset to the root menu.
                            if ((newPlayerScore < oldPlayerScore
                                    && healths[choiceIndex] < threshold)
                                    || scores[partnerIndex[choiceIndex]] < threshold) {
                                setStack.removeAllElements();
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
            selection = savedCursor;
        } else if (phase == 1) {
            // Paint is skipped when nothing changed, except on the board, whose sprites and
            // caption move every frame.
            if (!panelDirty && rankA != 10)
                return;
            runStep(mode - 1, stack[mode - 1],
                    1, context);
            // Header box for a character: name, portrait frame 45 + choiceIndex - 1, and while
            // blinkOn the health bar and "health/125".
            if (choiceIndex != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 139, 23);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 140, 24);
                textPanel.drawString(graphics,
                        nameTable[choiceIndex], 21, 9, 0, 4);
                buttonFont.paintFrame(graphics,
                        45 + choiceIndex - 1, 11, 13, 0);
                if (blinkOn) {
                    graphics.setColor(16777215);
                    drawProgress(healths[choiceIndex], 125, null,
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
                    byte[] items = (byte[]) setStack.peek();
                    // Item i is drawn at angle 90 + (selectedItem - i) * step, so the selected
                    // item is always at the top; e.g. 8 items give step 45, and with selectedItem
                    // 2 item 0 sits at 180 degrees, x 43, y 120.
                    int step = 360 / items.length;
                    int angle = 90 + selection * step;
                    int index = 0;
                    mainPanel.paint(graphics);
                    try {
                        for (int drawn = 0; drawn < items.length; drawn++) {
                            Sprite sprite = buttonFont;
                            if (isLocked(index)) {
                                sprite = lockedSprite;
                                sprite.sequence = buttonFont.sequence;
                            }
                            // The ring has radius 45 around (88, 120); y subtracts because screen
                            // y grows downward.
                            sprite.setPosition(
                                    88 + (45 * cosOf(angle) >> 14),
                                    120 - (45 * sinOf(angle) >> 14));
                            sprite.sequence = itemSprites[items[index]];
                            sprite.frameIndex = 0;
                            sprite.paint(graphics);
                            angle -= step;
                            index++;
                        }
                    } catch (Exception exception) {
                    }
                    drawTitledBar(
                            localLabels[items[selection]], 37,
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
            menuLabels[10] = nameTable[1];
            menuLabels[11] = nameTable[6];
            menuLabels[12] = nameTable[2];
            menuLabels[13] = nameTable[5];
            menuLabels[14] = nameTable[4];
            menuLabels[15] = nameTable[8];
            menuLabels[16] = nameTable[3];
            menuLabels[17] = nameTable[7];
            setMenu(menuLabels);
            pushState(saveBytes);
            selection = 0;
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
                rankTitles[findThreshold(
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
            advanceClock(0, 0, 15, 0);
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
        byte[] sequence = (byte[]) setStack.peek();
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
            if (setStack.contains(sequenceChoice)) {
                return energy < -2 * offsetTable[groupIndex[((byte[]) setStack.peek())[cursor] - 38]];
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
        byte[] current = (byte[]) setStack.peek();
        for (int i = 0; i < sequenceChoice.length; i++) {
            if (sequenceGroups[i] == current)
                return dataBlockS[i];
        }
        // Returned when the top menu is not a group submenu.
        return -1;
    }

    // ---- from ByteCodec.9 ----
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
    // Class ByteCodec
    // Superclass: Canvas
    // Implements: Runnable

    /**
     * The widget painters draw through this field instead of taking a Graphics argument, so it
     * must hold the current Graphics before any of them run.
     */

    private static boolean recordReady;
    /**
     * layoutActors sets this to true while it plays its opening cue and then restores the previous
     * value.
     */
    private static boolean suppress;
    
    static byte[] thresholds = {0, 30, 65, 125};
    static short[] shortCodes = {60, 61, 62};
    
    static String[] emptyNames;
    
    static String[] lengthNames = new String[9];
    
    /**
     * Indexed by an action code; handleTouch reads the entry as the number of bytes it copies
     * after the three-byte header of a pending action.
     */
    static byte[] listBytes;
    
    static int[][][] maxTable;
    
    static byte[][] byteRows;
    static String[] openNames;
    
    static byte[][] outRows;
    private static String[] booleanNames;
    static byte[] readBytes;
    private static byte[] intBytes;
    private static byte[] longBytes;
    private static String[] shortNames;
    private static String[] unsignedNames;
    static byte[] realizeBytes;
    private static byte[] removeBytes;
    static String repaintLabel;
    static long serviceStamp;
    private static int clipCount;
    private static String[] fullScreenNames;
    private static int sizeMode;
    private static Image logo;
    /**
     * Only the first actorCount entries are used; sortActors resets the count to zero, calls
     * updateView on every Actor, then orders those entries.
     */
    static Actor[] actors;
    /**
     * Indexed [row][column]; each entry is an index into actors2, or -1 for a cell with no object.
     */
    static byte[][] cellGrid;
    static byte[][] paths;
    /**
     * A cell counts as empty when its sprite lacks flag bit 256; sprites with bit 512 are skipped
     * both by layering and by cellTopY.
     */

    /**
     * Layout: [0] action code, [1] 0 when the target is an actor and 1 when it is a grid sprite,
     * [2] that target's index, then any argument bytes.
     */

    static boolean activated;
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
        pathLoops = (byte[][])null;
        paths = (byte[][])null;
        // The actor at index Actor.matchingPairs keeps its views, and every other actor releases
        // them.
        for(int k = 0; k < Actor.actors.length; k++)
        {
            Actor a1 = Actor.actors[k];
            if(a1 != Actor.actors[Actor.playerIndex])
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
            if(a == Actor.actors[Actor.playerIndex] && a.isOnAltView())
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
                    playSound(14, true);
                    break;

                case 1: // '\001'
                default:
                    break;

                case 2: // '\002'
                    playSound(15, true);
                    break;

                case 3: // '\003'
                    playSound(16, true);
                    break;

                case 4: // '\004'
                    playSound(18, true);
                    break;

                case 5: // '\005'
                    playSound(17, true);
                    break;

                case 6: // '\006'
                    playSound(19, true);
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
            if(a != Actor.actors[Actor.playerIndex] && a.hasFlag(2))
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
		   saveClip(graphics); 
		   graphics.setClip(start, 0, len, 220); 
		   for (int cx = start; cx < end; cx += width) { 
		   for (int yEnd = y + span, cy = y; cy < yEnd; cy += rowStep)
		   graphics.drawImage(image, cx, cy, 0); 
		   y += drift; 
		  } 
		   restoreClip(graphics); 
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
     * Returns the instant i days ahead at hour j, minute k. For example, from 10:30, stampFor(1, 8,
     * 0) adds one day, -2 hours and -30 minutes.
     */
    private static final long stampFor(int i, int j, int k)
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
        drawBox(i + 7, j + 20, k - 14, l - 33, false);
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
        fillPanel(88 - (j >> 1), i, j, k, 18568, 6724044);
        textPanel.drawString(graphics, s, 88, 13 + i, 12, 1);
    }

    // ---- from ByteCodec.10 ----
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
    /**
     * Game canvas: menus, dialogs, panels, scoring and game state.
     */

    static boolean globalFlag;
    byte[][] byteTables;
    private boolean playerReady = false;
    private int playerTrack = -1;
    /**
     * handleSelection treats keyState & ~prevKeys as the keys newly pressed since the previous
     * frame, so both must be updated once per frame.
     */

    static int inputValue;
    /**
     * handleSelection tests this against its up and down masks, and it only moves the cursor while
     * fireHeld is also set.
     */
    static int[] intBuffer = new int[16];
    private static boolean screenFlag;
    /**
     * A stack of states; every check in this class reads only the entry at GameState[tos].
     */
    static int[][][] intTables;
    static byte[][] resources;
    static String[] choiceLabels;
    static byte[] platformData;
    private static byte[] stateCodes;
    static byte[] byteData;
    private static byte[] extraBytes;
    private static byte[] textBytes;
    static String message;
    /**
     * The menu index moved by handleSelection, which wraps it within 0..maxItems-1 and returns it
     * on confirm.
     */
    /**
     * drawProgress prints " : " instead of ": " when mode is 2, and drawPanel adds the clock icon
     * only in modes 0 and 4.
     */

    private static byte[] optionData;
    private static boolean loaded;
    private static int counter;
    static byte gameCounter;
    static boolean freshGame;
    static boolean frameDirty;
    /**
     * The score-column row drawn with a different icon frame; -1 matches no row of 0..4.
     */

    /**
     * The value of calendar field 12 at the last strip redraw; drawPanel rebuilds the strip only
     * when that value changes or the state isn't 9.
     */
    private static int last_draw_panel_frame;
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
    private static Sprite confirmPanel;
    /**
     * scores are clamped to 0..999; lastKeys holds the running maximum of each entry, and index 4
     * holds the average of healths 1..8.
     */

    /**
     * While entry 2 is 0, setHealth caps a requested health above 94 down to 94.
     */

    /**
     * Only indices 1..8 are used by the loops here; lookupB holds the high-water mark of each
     * health.
     */

    // The characters resetGame marks with 1 are the ones the talk and scene 0 read as lookupC.
    private static byte[] slotFlags = lookupC;
    /**
     * Set by initTables as four pairs whose values swap when Actor.skipValue is nonzero.
     */

    private static byte skillIndexB;
    private static byte skillIndexC;
    private static byte skillIndexD;
    private static byte skillIndexE;
    private static byte skillIndexF;
    private static byte skillIndexG;
    private static byte skillIndexH;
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

    private final void drawSoftKeys(Sprite icon, int left, int right) {
        if (left != -1) {
            // The left label index is drawn near the right edge at x 173 with anchor 8, and the
            // right index near x 3; -1 skips either one.
            icon.drawString(screenGraphics, optionStrings[left], 173, 217, 0, 8);
        }
        if (right != -1) {
            icon.drawString(screenGraphics, optionStrings[right], 3, 217, 0, 0);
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

        // The width 176-2x keeps the dialog centred horizontally. The frame is the plain panel
        // (drawFrame is the room's wall painter, which would blank the screen).
        drawBackdrop(null, x, y, 176 - 2 * x, h);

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
        int upMask = stack[stackTop] == 3 ? 131076 : 393236;
        int downMask = stack[stackTop] == 3 ? 1048832 : 1573184;

        // Up and down move the cursor only while fireHeld is set and wrap around; for example with
        // 4 items, up from 0 gives 3.
        if ((lastPressed & upMask) != 0 && changed) {
            selection--;
            if (selection < 0) selection = maxItems - 1;
        } else if ((lastPressed & downMask) != 0 && changed) {
            selection++;
            if (selection >= maxItems) {
                selection = 0;
            }
        } else if (((keyState & ~prevKeys) & 0x208020) != 0) {
            return selection;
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
                stack[stackTop] != 9) {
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
                    btn.drawText(tg, formatHour(0L),
                            143 + 11, 2 + 5, 6, 24);
                    btn.drawString(tg, ":",
                            143 + 11 + 2, 2 + 5, 6, 24);
                    btn.drawText(tg,
                            padNumber(getCalendarField(0L, 12), 2),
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
                    btn.drawString(tg, nameStrings[getCalendarField(0L, 7) - 1],
                            2, 7 + 0, 0, Graphics.TOP | Graphics.LEFT);
                    btn.drawString(tg, formatShortDate(0L),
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
                    stack[stackTop] != 3) {
                // Sequence 0 is forced in state 8, while the player's active view is its bonus
                // view, or while busy.
                if (stack[stackTop] == 8 || Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].bonusView || busy) {
                    bottomPanel.setSequence(0);
                } else if (countFlagged() != 0 &&
                        bottomPanel.sequence == 0 && !frameDirty) {
                    bottomPanel.setSequence(1);
                    playSound(21, true);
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
                + toMillis(0, 5, 0);
    }

    private static final short computeSlot() {
        return (short) (getCalendarField(
                stampFor(1,
                        18, 0), 7) - 1);
    }

    private static final long computeStamp(int hour, int day) {
        int hourOfDay = getCalendarField(0L, 11);
        long stamp = toMillis(0, hour, day);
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
            scheduleEvent(44, offsetMillis(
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
        return stack[stackTop] == 12 && choiceIndex == index;
    }

    private static boolean isChoiceActive() {
        // True only in state 12 when the chosen index is the active slot.
        return stack[stackTop] == 12 &&
                choiceIndex == activeIndex;
    }

    // ---- from ByteCodec.11 ----
    /*
     * Holds the game's shared static state and works on it in three ways: it expands message templates
     * into display text, saves and restores whole game slots and a small options record in RMS record
     * stores, and loads media entries on demand from packaged resource files. saveSlot and loadSlot
     * write and read one long list of static fields and Actor fields in a single fixed order, so any
     * change to one must be mirrored in the other. acquire and release only mark media entries and
     * adjust per-group counters; loadResources later frees and reads everything in one pass. initCache
     * must run before any of the media methods.
     */

  private static boolean optionFlagA;
  private static boolean optionFlagB;

  private boolean started = false;

  static int stateCode;
  static String[] menuStrings;
  static String[] fixedStrings = new String[9];
  static String[] fieldNames;
  private static String[] boolNames;
  static byte[] byteBytes;
  private static byte[] levelBytes;
  private static byte[] stageBytes;
  private static String[] hintStrings;
  private static String[] promptStrings;
  static byte[] sceneBytes;
  private static byte[] tileBytes;
  private static Sprite gameSprite;
  private static String[] creditStrings;
  private static int optionSize;
  static boolean paused;
  private static Sprite cursorSprite;
  static byte[] recordBuffer;
  static byte version;
  static byte subVersion;
  private static byte[] runFlags = new byte[8];
  static boolean texCheckB;
  static boolean vdaFlag;
  private static byte[][] megaBuffers = new byte[9][38];
  static int currentEnding;
  static Calendar tstamp = Calendar.getInstance();
  static Date today = tstamp.getTime();
  static long lastSec;
  private static short[][] mapMarkers = new short[80][];
  private static long[] mapTimes = new long[80];
  private static int mapPointA;
  private static short[] statCards = new short[5];
  private static short trimValue;
  private static byte[] walkMap = new byte[4];
  private static byte[] walkDelta = new byte[9];
  private static byte[] walkTable = new byte[9];
  private static byte[] runnyFlags = new byte[9];
  static short[] msgStates = new short[40];
  static short[] msgPixels = new short[40];
  static short[][] messageData = new short[40][];
  static int msgCount = 0;
  static byte rushFlags;
  static byte timeCheck;
  static byte cursorD;
  private static boolean autoSave;
  private static boolean debug;
  static short[][] powerPoints = new short[30][];
  /**
   * Each row has four shorts: the counting methods treat column 0 equal to zero as empty, and
   * column 3 equal to -1 as unassigned, otherwise as an index into wipeMap. Only the first
   * charCount rows are counted, but all 30 rows are saved and loaded.
   */
  static long[] lampTable = new long[30];

  public static int loadState;

  /**
   * mediaData holds each of the 65 entries once loaded, as a byte[] or, for type 3 entries, a
   * byte[][]. In mediaFlags, bit 1 marks an entry as wanted and bit 2 as loaded. mediaCounts keeps
   * entries per group at 0..2, pending loads per group at 3..5 and pending frees per group at
   * 6..8.
   */
  private static Object mediaData[];
  private static byte mediaFlags[];
  private static int mediaCounts[];

  private static final int countEmpty()
  {
    int empty = 0;
    for (int i = 0; i < recordCount; i++) {
      if (recordFlags[i][0] == 0) {
        empty++;
      }
    }

    return empty;
  }

  private static final int countAssigned()
  {
    int assigned = 0;
    for (int i = 0; i < recordCount; i++) {
      if (recordFlags[i][3] != -1) {
        assigned++;
      }
    }

    return assigned;
  }

  /**
   * Column 3 of row r indexes wipeMap, so it must be within 0..41 here; a value of -1 would throw.
   * A wipeMap value of 1 or 2 sets the row's state column to 2, and any other value leaves it
   * unchanged.
   */
  private static final void updateState(int r)
  {
    switch (flags[recordFlags[r][3]]) {
    case 1:
      recordFlags[r][0] = 2;
      break;
    case 2:
      recordFlags[r][0] = 2;
      break;
    default:
      // nothing
    }
  }
  
  /**
   * Bracket groups choose between two alternatives: "[A:B]" yields A when the player actor has
   * flag 16 and B otherwise. "<A:B>" needs both the player and actor r to have the flag, and
   * "{A:B}" tests actor r alone. Percent specifiers read values from data, starting at index limit
   * and moving forward one value per use.
   */
  static final String formatMessage(String mesg, int r, short[] data,
      int limit)
  {
    StringBuffer sb = new StringBuffer();
    int x = 0;
    int skip = 0;
    int rsub = 0;
    int di = limit;
    for (int i = 0; i < mesg.length(); i++) {
      char c = mesg.charAt(i);
      // When the flag is set, i stays on the bracket, so A is copied when the colon is reached.
      // When it is clear, i jumps to the colon and A is dropped, and B is copied when the closing
      // character is reached.
      if (c == '[') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        // With no colon the group has a single alternative, and scanning continues after the
        // bracket.
        if (rsub == -1) {
          rsub = i;
        }
        i = Actor.actors[Actor.playerIndex].hasFlag(16) ? i
            : rsub;
        x = i + 1;
        skip = 1;
        // rsub now holds the closing character for this group: 93 is ']', 62 is '>' and 125 is
        // '}'.
        rsub = 93;
      } else if (c == '<') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        i = Actor.actors[Actor.playerIndex].hasFlag(16)
            && Actor.actors[r].hasFlag(16) ? i : rsub;

        x = i + 1;
        skip = 1;
        rsub = 62;
      } else if (c == '{') {
        sb.append(mesg.substring(x, i));
        rsub = mesg.indexOf(':', i);
        i = Actor.actors[r].hasFlag(16) ? i : rsub;
        x = i + 1;
        skip = 1;
        rsub = 125;
      } else if (c == ':' && skip != 0 || c == rsub) {
        sb.append(mesg.substring(x, i));
        i = mesg.indexOf(rsub, i);

        x = i + 1;
        skip = 0;
      } else if (c == '%') {
        sb.append(mesg.substring(x, i));
        c = mesg.charAt(++i);
        switch (c) {
        // The cases use character codes: 100 is 'd', 110 'n', 76 'L', 102..106 'f'..'j', 99 'c',
        // 116 't', 122 'z', 111..114 'o'..'r', 115 's', 98 'b', 109 'm', 68 'D', 108 'l', 49..56
        // '1'..'8' and 45 '-'.
        case 100:
          sb.append(data[di++]);
          break;
        case 110:
          sb.append(fixedStrings[data[di++]]);
          break;
        case 76:
          int o;
          // The data values pair up as 1 and 6, 2 and 5, and 3 and 7, each pair choosing one
          // message; all other values choose a fourth. That message is formatted with no data
          // array, so it must not contain specifiers that read data.
          switch (data[di++]) {
          case 1:
          case 6:
            o = 3211485;
            break;
          case 2:
          case 5:
            o = 3211486;
            break;
          case 3:
          case 7:
            o = 3211487;
            break;
          default:
            o = 3211488;
          }
          sb.append(formatMessage(getText(o), 0, null, 0));
          break;
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
          // 'f'..'j' select recordNames entries 2..6, because 102 - 100 = 2.
          sb.append(recordNames[-100 + c]);
          break;
        case 99:
          sb.append(fixedStrings[r]);
          break;
        case 71:
          sb.append("''");
          break;
        case 116:
          // Four shorts form one long, highest part first. Masking with 0xffff stops sign
          // extension; for example, {0, 0, 1, -1} gives 65536 | 65535 = 131071.
          sb.append(formatDate(((long) data[di++] & 0xffffL) << 48 | ((long) data[di++] & 0xffffL) << 32 | ((long) data[di++] & 0xffffL) << 16 | (long) data[di++] & 0xffffL));
          break;
        case 122:
          sb.append(getText(data[di++] == 1 ? 3211481 : 3211482));
          break;
        case 111:
        case 112:
        case 113:
        case 114:
          // 'o'..'r' select boolNames entries 0..3 directly, with no data consumed.
          sb.append(boolNames[c - 111]);
          break;
        case 115:
          sb.append(boolNames[data[di++]]);
          break;
        case 98:
          sb.append(boolNames[pushBytes[r]]);
          break;
        case 109:
          sb.append(Actor.label);
          break;
        case 81:
          sb.append(getText(2621451));
          break;
        case 68:
          sb.append(fieldNames[data[di++]]);
          break;
        case 108:
          sb.append(recordNames[data[di++]]);
          break;
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
          // '1'..'8' select fixedStrings entries 1..8.
          sb.append(fixedStrings[c - 48]);
          break;
        case 45:
          sb.append("------------");
          break;
        }
        x = i + 1;
      }
    }

    // Copies whatever text remains after the last group or specifier.
    sb.append(mesg.substring(x, mesg.length()));
    return sb.toString();
  }
  
  /**
   * Reads only the first two fields of slot 1, its saved time and boolean, without loading the
   * rest. It returns them as {time, 1 or 0}, or null if the store is missing or unreadable.
   */
  private static final long[] loadFirstRecord()
  {
    long[] tstamp = null;
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNights1",
          false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      tstamp = new long[] { dis.readLong(), dis.readBoolean() ? 1L : 0L };
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }

    return tstamp;
  }

  /**
   * The read order must match saveSlot field for field. palettes, partSprites, levelData and
   * dayProgress must already be set up, since the Actor tables are rebuilt from them and
   * dayProgress's length sets how many bytes are read. Any failure is rethrown unchecked.
   */
  private static final void loadSlot(int i)
  {
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNights" + i, false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data));
      clockMillis = dis.readLong();
      // Moves the shared Calendar and Date to the saved time, so today and tstamp describe the
      // loaded game.
      gameDate.setTime(clockMillis);
      calendar.setTime(gameDate);
      freshStart = dis.readBoolean();
      ending = dis.readInt();
      multiplier = dis.readByte();
      gridSize = dis.readByte();
      difficulty = dis.readByte();
      activeIndex = dis.readByte();
      lastChoice = dis.readByte();
      currentSlot = dis.readByte();
      cursorD = dis.readByte();
      dayPending = dis.readBoolean();
      cheatEnabled = dis.readBoolean();
      waitingForPlayer = dis.readBoolean();
      dis.read(flagged);
      for (int j = 0; j < nameTable.length; j++) {
        nameTable[j] = dis.readUTF();
      }

      Actor.rawData = new byte[3];
      dis.read(Actor.rawData);
      Actor.viewTable1 = new int[3];
      Actor.viewTable2 = new int[4];
      Actor.viewData1 = new byte[3];
      dis.read(Actor.viewData1);
      Actor.screenFlag = dis.readInt();
      Actor.mapData = palettes[Actor.screenFlag];
      Actor.skipValue = dis.readInt();
      Actor.label = dis.readUTF();
      // These are not stored in the slot; they are looked up from maps and mapsB using the saved
      // room and the three tileMap indexes.
      Actor.viewTable1 = new int[] {
        partSprites[Actor.skipValue][0][Actor.rawData[0]],
        partSprites[Actor.skipValue][1][Actor.rawData[1]],
        partSprites[Actor.skipValue][2][Actor.rawData[2]] };

      Actor.viewTable2 = new int[] {
        levelData[Actor.skipValue][0][Actor.rawData[0]],
        levelData[Actor.skipValue][1][Actor.rawData[1]],
        levelData[Actor.skipValue][2][Actor.rawData[2]], 5250396 };

      Actor.windowStart = dis.readLong();
      Actor.windowEnd = dis.readLong();
      readShorts(dis, statCards);
      readShorts(dis, scores);
      energy = dis.readShort();
      dis.read(bonusFlags);
      dis.read(lookupB);
      dis.read(healths);
      dis.read(lookupC);
      dis.read(dayProgress);
      for (int j = 0; j < useCounts.length; j++) {
        dis.read(useCounts[j]);
      }
      eventCount = dis.readInt();
      readLongs(dis, eventTimes);
      for (int j = 0; j < eventRows.length; j++) {
        // Each of these entries has a length prefix, and a stored -1 restores null.
        eventRows[j] = readShortArray(dis);
      }
      dis.read(flags);
      for (int j = 0; j < recordData.length; j++) {
        recordData[j] = readShortArray(dis);
      }
      for (int j = 0; j < recordFlags.length; j++) {
        readShorts(dis, recordFlags[j]);
      }
      readLongs(dis, recordTimes);
      recordCount = dis.readInt();
      readShorts(dis, msgStates);
      readShorts(dis, msgPixels);
      for (int j = 0; j < messageData.length; j++) {
        messageData[j] = readShortArray(dis);
      }
      msgCount = dis.readInt();
      rs.closeRecordStore();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * First deletes the slot's store, repeating until deletion throws, which means it no longer
   * exists. It then creates a new store and adds a single record, which the new store numbers 1,
   * where loadSlot and loadFirstRecord look for it.
   */
  private static final void saveSlot(int i)
  {
    try {
      boolean delOk = false;
      do {
        delOk = false;
        try {
          RecordStore.deleteRecordStore("NYNights" + i);
          delOk = true;
        } catch (Exception e) {
          // nothing
        }
      } while (delOk);

      RecordStore rs = RecordStore.openRecordStore("NYNights" + i, true);
      // 3000 is only the initial capacity; the stream grows as needed.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(3000);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeLong(clockMillis);
      dos.writeBoolean(freshStart);
      dos.writeInt(ending);
      dos.writeByte(multiplier);
      dos.writeByte(gridSize);
      dos.writeByte(difficulty);
      dos.writeByte(activeIndex);
      dos.writeByte(lastChoice);
      dos.writeByte(currentSlot);
      dos.writeByte(cursorD);
      dos.writeBoolean(dayPending);
      dos.writeBoolean(cheatEnabled);
      dos.writeBoolean(waitingForPlayer);
      dos.write(flagged);
      for (int j = 0; j < nameTable.length; j++) {
        dos.writeUTF(nameTable[j]);
      }

      dos.write(Actor.rawData);
      dos.write(Actor.viewData1);
      dos.writeInt(Actor.screenFlag);
      dos.writeInt(Actor.skipValue);
      dos.writeUTF(Actor.label);
      dos.writeLong(Actor.windowStart);
      dos.writeLong(Actor.windowEnd);
      writeShorts(dos, statCards);
      writeShorts(dos, scores);
      dos.writeShort(energy);
      dos.write(bonusFlags);
      dos.write(lookupB);
      dos.write(healths);
      dos.write(lookupC);
      dos.write(dayProgress);
      for (int j = 0; j < useCounts.length; j++) {
        dos.write(useCounts[j]);
      }
      dos.writeInt(eventCount);
      writeLongs(dos, eventTimes);
      for (int j = 0; j < eventRows.length; j++) {
        writeShortArray(dos, eventRows[j]);
      }
      dos.write(flags);
      for (int j = 0; j < recordData.length; j++) {
        writeShortArray(dos, recordData[j]);
      }
      for (int j = 0; j < recordFlags.length; j++) {
        writeShorts(dos, recordFlags[j]);
      }
      writeLongs(dos, recordTimes);
      dos.writeInt(recordCount);
      writeShorts(dos, msgStates);
      writeShorts(dos, msgPixels);
      for (int j = 0; j < messageData.length; j++) {
        writeShortArray(dos, messageData[j]);
      }
      dos.writeInt(msgCount);
      byte[] data = bos.toByteArray();
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }
  
  /**
   * If the options store is missing or unreadable, the current values are kept. Loading a slot
   * later overwrites gridSize with the value stored in that slot.
   */
  private static final void loadOptions()
  {
    try {
      RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", false);
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          data));
      optionFlagA = dis.readBoolean();
      optionFlagB = dis.readBoolean();
      optionSize = dis.readInt();
      gridSize = dis.readByte();
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }
  }
  
  /**
   * Deletion fails harmlessly on first use, when no store exists yet. Any later failure leaves the
   * options unsaved without reporting it.
   */
  private static final void saveOptions()
  {
    try {
      RecordStore.deleteRecordStore("NYNightsOptions");
    } catch (Exception e) {
      // nothing
    }

    try {
      RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeBoolean(optionFlagA);
      dos.writeBoolean(optionFlagB);
      dos.writeInt(optionSize);
      dos.writeByte(gridSize);
      byte[] data = bos.toByteArray();
      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {
      // nothing
    }
  }

  private static final void writeShorts(DataOutputStream dos, short[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      dos.writeShort(data[i]);
    }
  }

  /**
   * Fills the given array completely, so its length alone decides how many shorts are read.
   */
  private static final void readShorts(DataInputStream dis, short[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      data[i] = dis.readShort();
    }

  }

  private static final void writeLongs(DataOutputStream dos, long[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      dos.writeLong(data[i]);
    }
  }

  private static final void readLongs(DataInputStream dis, long[] data)
      throws IOException
  {
    for (int i = 0; i < data.length; i++) {
      data[i] = dis.readLong();
    }
  }

  // A null array is stored as length -1.
  private static final void writeShortArray(DataOutputStream dos, short[] data)
      throws IOException
  {
    if (data == null) {
      dos.writeInt(-1);
    } else {
      dos.writeInt(data.length);
      writeShorts(dos, data);
    }
  }

  /**
   * The length prefix becomes the new array's size, and -1 restores null.
   */
  private static final short[] readShortArray(DataInputStream dis)
      throws IOException
  {
    int len = dis.readInt();
    if (len == -1) {
      return null;
    }
    short[] data = new short[len];
    readShorts(dis, data);
    return data;
  }
  
  private static Object getObject(int i)
  {
    return mediaData[i];
  }
  
  /**
   * Throws ClassCastException if the entry was loaded as a type 3 part array, and returns null if
   * it is not loaded.
   */
  public static final byte[] getBytes(int i)
  {
    return (byte[]) mediaData[i];
  }

  // High 16 bits select the resource, low 16 bits the entry within it.
  public static final String getText(int i)
  {
    return new String(((byte[][]) mediaData[i >>> 16])[i & 0xffff]);
  }
  
  /**
   * Subtracts each group's size until the index goes negative. With sizes 40, 11 and 14, index 45
   * gives 45-40 = 5, then 5-11 = -6, so group 1. Indexes 0..39 are group 0, 40..50 group 1 and
   * 51..64 group 2.
   */
  private static int findGroup(int r)
  {
    int g = -1;
    do {
      g++;
      r -= mediaCounts[g];
    } while (r >= 0);
    return g;
  }
  
  // 7 bits per byte, most significant first; a set high bit means more follow.
  private static int readVarInt(DataInputStream dis)
  {
    int val = 0;
    try {
      int i;
      do {
        i = dis.readByte();
        val = val << 7 | i & 0x7f;
      } while (i < 0);
    } catch (Exception ex) {
      // nothing
    }
    return val;
  }
  
  /**
   * The three group sizes add up to 65, matching the array sizes, and findGroup relies on this.
   * loadState 1 means no changes are pending.
   */
  public static final void initCache()
  {
    loadState = 1;
    mediaData = new Object[65];
    mediaFlags = new byte[65];
    mediaCounts = new int[9];
    mediaCounts[0] = 40;
    mediaCounts[1] = 11;
    mediaCounts[2] = 14;
  }

  /**
   * Asking again for an entry that is already wanted does nothing. If the entry is not loaded, a
   * load is queued. If it is still loaded after an earlier release, the free queued by that
   * release is cancelled instead.
   */
  public static final void acquire(int i)
  {
    if ((mediaFlags[i] & 1) == 0) {
      mediaFlags[i] |= 1;
      int g = findGroup(i);
      if ((mediaFlags[i] & 2) == 0) {
        mediaCounts[g + 3]++;
      } else {
        mediaCounts[g + 6]--;
      }
      if (loadState == 1)
        loadState = 2;
    }
  }
  
  /**
   * The generic cast lets a checked exception be rethrown without declaring it. The return type
   * lets callers write the call as a throw statement.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
    throw (T) throwable;
    }

  /**
   * Only marks the entry: loaded data is dropped later by loadResources, and an entry never loaded
   * just has its queued load cancelled.
   */
  public static final void release(int i)
  {
    if ((mediaFlags[i] & 1) != 0) {
      mediaFlags[i] &= ~1;
      int g = findGroup(i);
      if ((mediaFlags[i] & 2) != 0) {
        mediaCounts[g + 6]++;
      } else {
        mediaCounts[g + 3]--;
      }

      if (loadState == 1) {
        loadState = 2;
      }
    }
  }

  // Frees released entries, then reads requested ones from the group resource files.
  public static final void loadResources()
  {
    loadState = 3;
    int i = 0;
    // i walks the global index while n counts the entries left in the group. Adding n after the
    // loop moves i to the start of the next group once its frees are done.
    for (int g = 0; g < 3; g++) {
      int n = mediaCounts[g];
      while (mediaCounts[g + 6] > 0) {
        // Flag value 2 means loaded but no longer wanted.
        if ((mediaFlags[i] & 3) == 2) {
          mediaData[i] = null;
          mediaFlags[i] &= ~2;
          mediaCounts[g + 6]--;
        }
        i++;
        n--;
      }
      i += n;
    }

    System.gc();
    loadState = 4;
    i = 0;
    for (int g = 0; g < 3; g++) {
      int n = mediaCounts[g];
      if (mediaCounts[g + 3] > 0) {
        try {
          int r = g;
          // Group 1 can come from a different file: optionSize 1 reads file "3" instead of "1".
          if (r == 1 && optionSize != 0) {
            r = 2 + optionSize;
          }

          DataInputStream dis = new DataInputStream(ByteCodec.class
              .getResourceAsStream(
                  "/QuateTix/" + String.valueOf(r)));
          // Entries are stored in index order, each with a varint length first. Reading stops once
          // the group's pending loads reach zero, and the rest of the group is skipped by the i +=
          // n below.
          while (mediaCounts[g + 3] > 0) {
            int ll = readVarInt(dis);
            // Flag value 1 means wanted but not yet loaded.
            if ((mediaFlags[i] & 3) == 1) {
              int len = ll;
              int type = dis.readUnsignedByte();
              len--;
              switch (type) {
              // Type 3 holds a part count and then length-prefixed parts; this is the layout
              // getString reads.
              case 3:
                int n2 = readVarInt(dis);
                byte[][] parts = new byte[n2][];
                for (int j = 0; j < parts.length; j++) {
                  byte[] subo = new byte[readVarInt(dis)];
                  for (int k = 0; k < subo.length;) {
                    int read = dis.read(subo, k, subo.length - k);
                    if (read == -1) {
                      break;
                    }
                    k += read;
                  }

                  parts[j] = subo;
                }

                mediaData[i] = parts;
                break;
              default:
                byte[] bytes = new byte[len];
                for (int j = 0; j < bytes.length;) {
                  int read = dis.read(bytes, j, bytes.length - j);
                  if (read == -1) {
                    break;
                  }
                  j += read;
                }

                mediaData[i] = bytes;
              }

              // Sets the loaded bit (2) and bit 4.
              mediaFlags[i] |= 6;
              mediaCounts[g + 3]--;
              System.gc();
              Thread.yield();
            } else {
              int len = 0;
              // Entries not being loaded are skipped by their full stored length.
              while (len < ll) {
                int skip = (int) dis.skip(ll - len);
                if (skip < 0) {
                  continue;
                }
                len += skip;
              }

            }

            i++;
            n--;
          }

          dis.close();
          dis = null;
          System.gc();
        } catch (Exception e) {
          // nothing
        }
      }

      i += n;
    }

    // Returns to the idle state, so the next acquire or release moves it to 2 again.
    loadState = 1;
  }

    // ---- from MainCanvas ----
    /*
     * Runs several game screens for a canvas that keeps a stack of screen ids, with almost all state
     * held in shared static fields. Each run…Step method takes a message id: 0 handles input or
     * advances work, 1 paints, 2 sets the screen up, 3 tears it down and 4 asks for a full repaint. A
     * key counts as newly pressed when it is set in keyState and clear in prevKeys. Loading work, such
     * as the place list, game setup and level data, is split into small steps, one per update, so a
     * progress display can be drawn between them.
     */

    static boolean sharedFlag;
    private static boolean writeGuard;
    byte[][] dataBlocks;
    static int imageCount;
    static int playerCount;
    /**
     * Sixteen entries, all zero at class load.
     */
    static int[] charSlots = new int[16];
    private static int textCursor;
    private static int imageSlot;
    private static String[] lineLabels;
    private static long[] timeSlots;
    private volatile boolean paintRequested;
    private volatile boolean updateRequested;
    static boolean settingFlag = false;
    static String statusText = "";
    private static int intervalMillis = 2000;
    private static long lastTimestamp = 0L;
    Thread workerThread = null;
    /**
     * Holds up to eight screen ids; stackDepth is the count in use and screenStack[stackDepth - 1]
     * is the entry read as the current screen.
     */

    static int stepIndex;
    static short[] levelResources = {60, 61, 62};
    static String[] placeNames;
    static String[] nameTable = new String[9];
    static byte[] actionLengths;
    static String[] nameList;
    static String[] optionNames;
    static byte[][] outBuffers;
    private static byte[] messageBytes;
    private static byte[] stateBytes;
    private static String[] statLabels;
    static byte[] readBuffer;
    private static String[] promptLabels;
    static String loadingText;
    private static Sprite menuPanel;
    private static int languageIndex;
    private boolean startPending;
    private static int byteIndex;
    private static String valueLabel;
    private static byte[] outputBytes;
    private static int outputCount;
    private static boolean redrawNeeded;
    private static int pauseTicks;
    private static boolean mapBusy;
    private static boolean sceneStarted;
    private static boolean hintShown;
    private static boolean gameStarted;
    static boolean freshStart;
    private static Actor bonusActor;
    /**
     * Nine rows of 38 bytes, rebuilt as a new zeroed table whenever game setup restarts.
     */
    private static byte[][] progressTable = new byte[9][38];
    static boolean leaveRequested;
    private static boolean loadPending = false;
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
    private static int travelMinutes;
    private static String itemInfo;
    private static boolean infoChanged;
    private static boolean menuBusy;
    private static Sprite itemPanel;
    private static boolean itemDirty;
    private static int timeoutLeft;
    private static boolean fadeIn;
    static byte[] packedData;
    static int dataPos;
    static int dataCount;
    private static int initStep;
    private static boolean webPending;
    private static String editText;
    private static int editIndex;
    private static String editTitle;
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;
    static Actor[] actorSlots;
    static int gridOriginX;
    static int gridOriginY;
    static int currentLocation;
    static int loadSlot;
    /**
     * One bit per slot; only bits 0 and 1 are used by allocateSlot and freeSlot.
     */
    static int slotMask;
    /**
     * Fill colours for the background layers; loadGroup overwrites the first three entries from
     * level data.
     */
    private static int[] layerColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] layerImages = new Image[3];
    /**
     * Event flags, all 42 cleared when game setup starts.
     */
    private static byte[] flags = new byte[42];
    // The score screen shows the scores the day has left under this name.
    private static short[] newScores = scores;
    static int entryCount = 0;
    static boolean listMode;

    private void runMenuStep(int id, int layer, int[] param) {
        if (id == 0) {
            // Passes the same update to the screen recorded one layer below, so that screen keeps
            // running under this one.
            runStep(layer - 1, stack[layer - 1], 0, param);
            // Only the top layer reacts to keys.
            if (layer == stackTop) {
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
                    advanceClock(0, 0, travelMinutes, 0);
                    replaceTop(9, true, param);
                } else if ((keyState & ~prevKeys & 0x4800) != 0) {
                    pushState(13, param);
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
            drawPanel(panel, true, true, true, true);
            if (currentItem != -1) {
                if (infoChanged) {
                    if (itemInfo == null) {
                        itemInfo = "";
                    }
                    // The info band is drawn outside the lower clip, so the clip is widened to the
                    // whole screen first.
                    screenGraphics.setClip(0, 0, 176, 220);
                    fillPanel(0, 0, 138, 31, 18568, 6724044);
                    textPanel.drawString(screenGraphics, itemInfo, 71, 14, 12, 1);
                    hintVisible = true;
                }
                drawSoftKeys(panel, -1, 0);
            } else {
                drawPanel(panel, true, true, true, true);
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
                    loadResources();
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
                    replaceTop(8, true, param);
                } else {
                    // Each record is 11 bytes: an id byte, a 4-byte value whose low 16 bits index
                    // placeNames, a 4-byte rectangle and 2 bytes of coordinates.
                    int idx = stepIndex - 1;
                    itemIds[idx] = packedData[dataPos++];
                    int slot = readBigEndianInt(packedData, dataPos);
                    dataPos += 4;
                    itemNames[idx] = placeStrings[slot & 0xffff];
                    itemRects[idx] = readBigEndianInt(packedData, dataPos);
                    dataPos += 4;
                    itemCoords[idx] = (short) readUShort(packedData, dataPos);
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
                useCounts = new byte[9][38];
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
                    resetGame();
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
                replaceTop(6, true, param);
                break;
            default:
                break;
            }
        } else if (id == 1) {
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 220);
            screenGraphics.drawString(repaintText, 88, 110, 0);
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
                        ScreenManager.midlet.closeGame(false);
                    } catch (Exception e) {
                    }
                }
            } else if ((keyState & ~prevKeys) != 0) {
                // writeGuard is cleared only for the duration of pollChoice and then put back to
                // its earlier value.
                boolean savedGuard = writeGuard;
                writeGuard = false;
                int choice = handleSelection(2);
                writeGuard = savedGuard;
                switch(choice) {
                // A choice of -1 or 1 keeps the game going: endGame is set and this screen is
                // popped.
                case -1:
                case 1:
                    endGame = true;
                    popOp(true);
                    break;
                case 0:
                    // Choice 0 shows the web prompt instead of quitting when the entry at
                    // screenStack[stackDepth - 1] is 13.
                    if (stack[stackTop - 1] == 13) {
                        webPending = true;
                    } else {
                        try {
                            ScreenManager.current.destroy(true);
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
                drawSoftKeys(textPanel, 8, 9);
            } else if (redrawNeeded) {
                if (stack[stackTop - 1] == 1) {
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                } else if (stack[stackTop - 1] == 13) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, 176, 220);
                }
                drawDialog(getText(3080206), choiceLabels, selection, -1, -1, -1, 0, false);
                drawSoftKeys(stack[stackTop - 1] == 13 ? labelFont : textPanel, 1, 0);
                redrawNeeded = false;
            } else if (selection != lastSelected) {
                drawMenuPlain(choiceLabels, selection);
                lastSelected = selection;
            }
        } else if (id == 2) {
            System.out.println("deux");
            // The logo is loaded once and kept; if loading fails it stays null.
            if (logoImage == null) {
                try {
                    logoImage = Image.createImage(cMIDlet.splashImagePath);
                } catch (Exception e) {
                }
            }
            // The menu opens with entry 1 selected, and lastSelected matches it so no separate
            // selection redraw happens before the full redraw.
            selection = 1;
            lastSelected = 1;
            actionCount = 1;
            redrawNeeded = true;
        }
    }

    private void runScoreStep(int id, int layer, int[] param) {
        if (id == 0) {
            if (layer == stackTop) {
                // leaveRequested stays set on every update while this screen is on top, and it is
                // cleared when the screen is left.
                leaveRequested = true;
                if ((keyState & ~prevKeys & 0x208020) != 0) {
                    leaveScores();
                    popOp(true);
                }
            }
        } else if (id == 4) {
            redrawNeeded = true;
        } else if (id == 1) {
            if (layer == stackTop) {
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
                drawSoftKeys(textPanel, -1, 0);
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
            runStep(layer - 1, stack[layer - 1], 0, param);
            if (layer == stackTop) {
                // handleTextInput returning true means the text changed, so the field is read back
                // and redrawn.
                if (updateText()) {
                    editText = getText();
                    textDirty = true;
                } else if ((keyState & ~prevKeys & 0x208000) != 0) {
                    // Confirming an empty field keeps the old name rather than storing an empty
                    // one.
                    if (textBuilder.length() == 0) {
                        editText = nameTable[editIndex];
                        setText(editText);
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
                    popOp(true);
                } else if ((keyState & ~prevKeys & 0x4000) != 0) {
                    redrawNeeded = true;
                    popOp(true);
                }
            }
        } else if (id == 1) {
            if (redrawNeeded) {
                // A full redraw first paints the screen below, then forces the text panel to be
                // drawn over it.
                runStep(layer - 1, stack[layer - 1], 1, param);
                textDirty = true;
                redrawNeeded = false;
            }
            if (textDirty) {
                screenGraphics.setClip(0, 0, 176, 220);
                drawInfoPanel(editTitle, editText, upperCase ? "#(ABC)" : "#(abc)");
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 208, 176, 12);
                drawSoftKeys(labelFont, 1, 6);
                textDirty = false;
            }
        } else if (id == 2) {
            initKeyTable();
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
            setText(editText);
            textDirty = true;
            upperCase = true;
        } else if (id == 3) {
            if (editIndex == 0) {
                Actor.label = nameTable[0];
            }
            clearText();
        }
    }

    /**
     * Passes the text length as the cursor position while cursorVisible is set, and -1 otherwise.
     */
    private final void drawInfoPanel(String title, String value, String footer) {
        drawHeaderBox(title, 20, 80, 141, 50);
        drawField(value, cursorVisible ? textBuilder.length() : -1, 25, 105, 96);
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
        loadResources();
        byte[][] data = (byte[][]) getObject(42);
        for (int i = 0; i < data.length; i++) {
            nameTable[i] = new String(data[i]);
        }
        release(42);
        loadResources();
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
            loadResources();
            stream = (byte[]) getBytes(levelResources[type]);
            release(levelResources[type]);
            streamPos = 0;
            // The header holds four unsigned bytes: grid columns, grid rows and the drawing origin
            // x and y.
            gridCols = stream[streamPos++] & 255;
            gridRows = stream[streamPos++] & 255;
            gridOriginX = stream[streamPos++] & 255;
            gridOriginY = stream[streamPos++] & 255;
            // The tile and placement helpers read the origin as originX and originY.
            originX = gridOriginX;
            originY = gridOriginY;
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
            // drawFrame paints the room with these colours and images as bgColors and images.
            bgColors = layerColors;
            images = layerImages;
            cellGrid = new byte[gridRows][gridCols];
            for (int n = 0; n < cellGrid.length; n++) {
                for (int m = 0; m < cellGrid[n].length; m++) {
                    // -1 marks a grid cell that no sprite covers.
                    cellGrid[n][m] = -1;
                }
            }
        } else if (step == 2) {
            // The background is drawn 72 pixels (64 + 2 + 6) above the grid origin.
            drawFrame(backGraphics, gridOriginX, gridOriginY - 64 - 2 - 6, gridRows, gridCols);
            actors2 = new Sprite[readUByte(stream, streamPos++)];
        } else if (step >= 3 && step < 3 + actors2.length) {
            // one sprite per step, each marking the grid cells it covers
            int idx = step - 3;
            actors2[idx] = new Sprite();
            Sprite panel = actors2[idx];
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
            panel.spareS = stream[streamPos++];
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
                panel.spareH = data;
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
            paths = new byte[count][];
            pathLoops = new byte[count][1];
            // A room's paths are all free when it is built (takeFreePath hands them out).
            pathBusy = new boolean[count];
            for (int n = 0; n < count; n++) {
                short size = (short) (byte) readUByte(stream, streamPos++);
                for (int m = 0; m < 1; m++) {
                    pathLoops[n][m] = (byte) readUByte(stream, streamPos++);
                }
                paths[n] = new byte[3 * size];
                for (int m = 0; m < paths[n].length; m++) {
                    paths[n][m] = (byte) readUByte(stream, streamPos++);
                }
            }
            release(levelResources[type]);
            loadResources();
            actors = new Actor[Actor.actors.length];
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

    // ---- members the pieces call but none of them holds, written from their callers ----

    static int lockedActor = -1;
    static short[] textOffsets;
    static short[][] textParams;
    static boolean fastStart;
    private static boolean[] pathBusy = new boolean[8];
    private static long[] timerEnds = new long[3];

    /**
     * Puts the shared state back to what a fresh start needs, so a second launch does not carry
     * over the screen stack or the loader stage of the first one.
     */
    private void initGlobals() {
        stackTop = 0;
        stage = 0;
        pendingCall = false;
        resetQueue();
        keyState = prevKeys = 0;
        // busy3: a talk or activity the last launch left open no longer holds the clock.
        started = sceneLoaded = webPending = busy3 = false;
        activeCount = 0;
        initCache();
    }

    /**
     * The fonts, the key table and the tables the loader's first screen draws from.
     */
    private void setupScreen() {
        initPanels();
        initKeyTable();
        loadTables();
    }

    /**
     * A hide keeps the options on record, and a game in play in the slot that continue reads.
     */
    private void suspendGame() {
        saveOptions();
        if (hasPendingLoad) {
            saveSlot(1);
        }
    }

    /**
     * Runs once per frame: the sound option decides whether tracks may play, and the queued key
     * events are applied (the creation screen reads the earlier keys as pressedKeys).
     */
    private void updateAudio(boolean sync) {
        audioOn = optionFlagA;
        if (!audioOn) {
            stopTrack();
        }
        updateKeys(sync);
        pressedKeys = prevKeys;
    }

    private static void prepareSaveData() {
        initCache();
        initCrcTable();
    }

    private static void clearClip() {
        clipX = clipY = 0;
        clipWidth = 176;
        clipHeight = 220;
    }

    /**
     * Frees the entries released since the last load.
     */
    private void releaseTables() {
        loadResources();
    }

    /**
     * Leaves the start screen for the sound prompt, which goes on to the main menu.
     */
    private void runExit(boolean triggerPop) {
        replaceTop(3, triggerPop, null);
    }

    private void initGraphics() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(176, 220);
            backGraphics = backgroundImage.getGraphics();
        }
    }

    private void setupPanels(int format, int x, int y, int sequence) {
        mainPanel = new Sprite(format);
        mainPanel.setPosition(x, y);
        mainPanel.setSequence(sequence);
    }

    private void finishState() {
        redraw = true;
        lastSelected = -1;
    }

    private static void onKeyRelease() {
        holdTimer = 0;
    }

    /**
     * A title bar across the top of the screen; width -1 fits the bar to the text.
     */
    private void drawTitle(int width, String title) {
        drawTitledBar(title, 2, width, 20);
    }

    private void drawBackdrop(Image image, int x, int y, int w, int h) {
        if (image != null) {
            gfx.drawImage(image, x, y, 20);
        } else {
            fillPanel(x, y, w, h, 18568, 6724044);
        }
    }

    private void drawRect(int x, int y, int w, int h) {
        gfx.setColor(16777215);
        gfx.drawRect(x, y, w, h);
    }

    private static int nameIndex(int id) {
        return id % recordNames.length;
    }

    /**
     * Index of the k-th record that still waits for a choice (column 3 set), or -1.
     */
    private static int filteredIndex(int k) {
        for (int i = 0; i < recordCount; i++) {
            if (recordFlags[i][3] != -1 && k-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private static void setEvent(int index, boolean on) {
        flags[index] = (byte) (on ? 1 : 0);
    }

    private void resetLevel() {
        actorCount = 0;
        Sprite.clearAll();
    }

    private void clearActors() {
        releaseSprites();
        actorCount = 0;
    }

    /**
     * The level is built, or an activity is over: walking in the room takes its place. A door
     * (scene 1) names another room, which is built first.
     */
    private void finishLevel(boolean triggerPop) {
        replaceTop(sceneInit ? 9 : 10, triggerPop, null);
    }

    /**
     * Walking in a room, over the clock state. The actors move and are layered on every update;
     * on top, the cell around the player picks the pending action that the player's fire key
     * starts (Actor state 3 hands over to the activity state 11), and the menu keys open screen
     * 13. Paint: the room's background, the layered sprites and the clock panel.
     */
    private void runRoomState(int op, int slot, int[] args) {
        if (op == 0) {
            runStep(slot - 1, stack[slot - 1], 0, args);
            if (slot == stackTop) {
                handleTouch(Actor.actors[Actor.playerIndex].posX, Actor.actors[Actor.playerIndex].posY);
            }
            layoutActors();
            if (slot == stackTop && (keyState & ~prevKeys & 0x4800) != 0) {
                pushState(13, args);
            }
        } else if (op == 1) {
            runStep(slot - 1, stack[slot - 1], 1, args);
            Sprite.paintAll(gfx, 0);
            drawPanel(textPanel, true, true, true, true);
        }
    }

    /**
     * Screens of the in-game menu, row by row: the message list (full order), the filtered list,
     * the phone book, the settings, help, credits and the quit prompt, the screens that draw their
     * icon at (23, 44) and the one that answers "quit" over screen 13.
     */
    private static final byte[] gameMenuStates = {27, 28, 16, 5, 15, 14, 32};
    private static String[] gameMenuLabels;
    private static int gameMenuRow;

    /**
     * Screen 13, the in-game menu that the menu keys open over play (and the clock after a hide).
     * The play below holds while it is open; back returns to it. White, with the row labels taken
     * from the titles of the screens the rows open.
     */
    private void runGameMenu(int op, int slot, int[] args) {
        if (op == 0) {
            if (slot == stackTop) {
                int choice = handleSelection(gameMenuStates.length);
                if (choice == -1) {
                    popOp(true);
                } else if (choice >= 0) {
                    gameMenuRow = choice;
                    pushState(gameMenuStates[choice], new int[] {0});
                }
            }
        } else if (op == 1) {
            if (redraw) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                drawDialog(null, gameMenuLabels, selection, -1, -1, -1, 0, false);
                drawSoftKeys(labelFont, 1, 0);
                redraw = false;
            } else if (selection != lastSelected) {
                drawMenuPlain(gameMenuLabels, selection);
                lastSelected = selection;
            }
        } else if (op == 2 || op == 4) {
            // The settings draw their in-game layout under the title footerText.
            pause = true;
            footerText = gameTexts[5];
            gameMenuLabels = new String[] {getText(2621443), getText(2621444), getText(3276972), footerText, getText(3276934), getText(3276935), getText(3080206)};
            selection = op == 2 ? 0 : gameMenuRow;
            lastSelected = -1;
            redraw = true;
        }
    }

    private void clearTimers() {
        actorCount = 0;
        Sprite.clearAll();
    }

    /**
     * Queues a message record (text id, sender, title id) for the message list.
     */
    private static void queueItem(int textId, int sender) {
        queueMessage(textId, (byte) sender, textId, -1, null);
    }

    private static void queueMessage(int textId, byte sender, int titleId, int choice, short[] data) {
        if (recordCount >= recordData.length) {
            return;
        }
        recordData[recordCount] = data == null ? new short[] {(short) textId, sender} : concat(new short[] {(short) textId, sender}, data);
        recordFlags[recordCount][0] = 0;
        recordFlags[recordCount][1] = (short) choice;
        recordFlags[recordCount][2] = -1;
        recordFlags[recordCount][3] = (short) (choice == -1 ? -1 : titleId & 0x3f);
        recordTimes[recordCount] = clockMillis;
        recordCount++;
    }

    private static short[] concat(short[] a, short[] b) {
        short[] r = new short[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void flushWrites() {
        redrawPending = true;
    }

    /**
     * Index of the first message record from the given sender that is still unread, or -1.
     */
    private static int findQueued(int sender) {
        for (int i = 0; i < recordCount; i++) {
            if (recordFlags[i][0] == 0 && recordData[i][1] == sender) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps a timed event: id, the game time it falls due and its payload.
     */
    private static void scheduleEvent(int id, long time, short[] data) {
        if (eventCount >= eventTimes.length) {
            return;
        }
        eventRects[eventCount][0] = (short) id;
        eventTimes[eventCount] = time;
        eventRows[eventCount] = data;
        eventCount++;
    }

    private static void showNotice(int textId, int sender) {
        queueItem(textId, sender);
    }

    private static void applyEffect(short type, byte slot, short offset, short[] data) {
        scheduleEvent(type, clockMillis + toMillis(0, 0, offset), data);
    }

    /**
     * Shows a message for a slot: the text id is queued as a record from that slot.
     */
    private static void setStat(int textId, int slot) {
        queueItem(textId, slot);
    }

    private boolean timerPassed(int i) {
        if (timerEnds[i] == 0L) {
            timerEnds[i] = clockMillis + toMillis(0, 0, 1);
        }
        if (clockMillis >= timerEnds[i]) {
            timerEnds[i] = 0L;
            return true;
        }
        return false;
    }

    private static String formatHealth(short value) {
        return "$" + value;
    }

    private static int countFlagged() {
        return countEmpty();
    }

    private void leaveScene() {
        resetActor();
    }

    private void prepareView() {
        Actor.actors[Actor.playerIndex].updateView();
    }

    private void leaveDialog() {
        setFlagOnAll(false);
    }

    private void finishDialog(boolean triggerPop) {
        busy2 = false;
        if (stack[stackTop] == 12) {
            popOp(triggerPop);
        }
    }

    private void setMode(boolean browsing, boolean menu) {
        atBoundary = browsing && menu;
    }

    private void refreshKeys() {
        updateKeys(false);
    }

    /**
     * Moves the board cursor with the direction keys.
     */
    private void readInput() {
        int pressed = keyState & ~prevKeys;
        if ((pressed & 0x20004) != 0) {
            menuCursor = Math.max(menuCursor - 1, 0);
        } else if ((pressed & 0x100100) != 0) {
            menuCursor = Math.min(menuCursor + 1, 2);
        }
        atBoundary = menuCursor == 0 || menuCursor == 2;
    }

    private void updateInput() {
        int pressed = keyState & ~prevKeys;
        if ((pressed & 0x20004) != 0) {
            cursorIndex = Math.max(cursorIndex - 1, 0);
        } else if ((pressed & 0x100100) != 0) {
            cursorIndex++;
        }
        atBoundary = cursorIndex == 0;
    }

    private void applyResult() {
        menuMode = false;
        finished = true;
    }

    /**
     * The talk's ring draws an item the player can't choose yet with lockedSprite: the button
     * sheet in its second colour layer, as the clock state builds its dimmed panel.
     */
    private void loadSprites() {
        boss.setPosition(88, 81);
        lockedSprite = new Sprite(7367972, null, null, new byte[] {1, 0});
    }

    private static byte navigateFrom(byte id) {
        int pressed = keyState & ~prevKeys;
        if ((pressed & 0x20004) != 0 || (pressed & 0x40010) != 0) {
            return (byte) (id - 1);
        }
        if ((pressed & 0x100100) != 0 || (pressed & 0x80040) != 0) {
            return (byte) (id + 1);
        }
        return id;
    }

    private static void prepareScreen(int color, int x, int y) {
        Sprite.clearAll();
    }

    private static void clearInput() {
        resetQueue();
        keyState = prevKeys = 0;
    }

    private static void freeResources() {
        loadResources();
    }

    private static void finishLoading() {
        packedData = null;
        mapBusy = false;
    }

    private static void resetProgress() {
        useCounts = new byte[9][38];
        recordCount = 0;
        eventCount = 0;
    }

    private static void initPlayer() {
        nameTable[0] = Actor.label;
        setDefaultDate();
    }

    private static void loadGame(int slot) {
        loadSlot(slot);
    }

    private static void restoreGame() {
        Actor.actors[Actor.playerIndex].updateView();
    }

    private static void leaveScores() {
        for (int i = 0; i < 4; i++) {
            newScores[i] = scores[i];
        }
    }

    /**
     * Variant designs are palette patches laid over the image's palette data.
     */
    static void applyVariant(byte[] png, byte[] variant) {
        System.arraycopy(variant, 0, png, 44, Math.min(variant.length, png.length - 44));
    }

    /**
     * The first unread line for an actor, or -1.
     */
    static int findText(int actor) {
        if (textOffsets == null) {
            return -1;
        }
        for (int n = 0; n < textOffsets.length; n++) {
            if (textParams[n][0] == actor && textParams[n][1] == 0) {
                return n;
            }
        }
        return -1;
    }

    static void markTextRead(int n) {
        textParams[n][1] = 1;
    }

    static void recordPosition(int x, int y) {
        gameTime = clockMillis;
    }

    static int currentMap() {
        return currentLocation;
    }

    static int takeFreePath() {
        for (int i = 0; i < pathBusy.length && paths != null && i < paths.length; i++) {
            if (!pathBusy[i]) {
                pathBusy[i] = true;
                return i;
            }
        }
        return -1;
    }

    static void releasePath(int path) {
        if (path >= 0 && path < pathBusy.length) {
            pathBusy[path] = false;
        }
    }
}
