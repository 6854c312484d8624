/*
 * Runs the game's full-screen canvas and holds most of its shared state in static fields. It also
 * plays music from in-memory records, turns keypad events into bit masks, handles multi-tap text
 * entry and reads big-endian values from packed byte data. Key input takes two steps: keyPressed
 * and keyReleased only add events to a 16-slot ring queue, and updateKeys, run once per frame,
 * applies them to keyState and prevKeys. pendingKey and updateText then read those two fields.
 * Audio goes from requestTrack through startTrack and playTrack to buildPlayer, which needs
 * loadRecords to have filled records first, because track numbers are indexes into that array.
 */
package QuateTix;

import java.io.ByteArrayInputStream;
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

/**
 * The canvas and the game's shared state. The constructor stores the new object in instance so
 * that static code can reach it.
 */
public final class ByteCodec extends Canvas implements Runnable {
    static boolean paused;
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
    static String[] menuItems;
    static String[] menuLabels;
    static String[] slotNames = new String[9];
    static byte[] dataBuf;
    static int[][][] spriteFrames;
    static int[][][] levelData;
    static byte[][] tileData;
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
    static long frameStart;
    private static int setCount;
    static boolean soundEnabled;
    private static int clipMode;
    private static Panel menuPanel;
    private static String fontName;
    private static String[] pageTexts;
    private static String[] shortLabels;
    private static String[] timeLabels;
    private static int sizeCount;
    private static boolean skipIntro = false;
    private static Image sleepImage;
    private boolean started;
    private long startTime;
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
    private static Panel board;
    private static boolean cursorVisible;
    private static int listTop;
    private static boolean errorMode;
    private static boolean errorActive;
    private static boolean paintPending;
    private static String statusMessage;
    private static String inputText;
    private static int[] rowColors;
    private static Panel confirmPanel;
    private static int backTimer;
    private static byte[] iconData;
    private static int[] columnWidths;
    private static int listBottom;
    private static int listWidth;
    private static String lowerCaseLabel = "#(abc)";
    private static String upperCaseLabel = "#(ABC)";
    private static byte[] pendingAction;
    static byte[] fontWidths;
    static short[] offsetsX;
    static short[] offsetsY;
    static byte[] gridSize;
    static byte[] bonusFlags;
    static byte[] healths;
    static byte[] costTable;
    static short[][] pathRows;
    static short[][] pathCols;
    static byte multiplier;
    static byte gameMode;
    static boolean inGame;
    private static int pickIndex;
    private static Panel partnerActor;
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
    private static Panel cueActor;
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
    private static short[] scores;
    private static short energy;
    private static int coins;
    private static int selectedColumn;
    String statusLine;
    String[] lines;
    private static int flashTimer = 0;
    private static boolean inFlash;
    private static boolean waitingForPlayer = false;
    private static boolean busy = false;
    Image offscreen;
    Graphics offscreenGraphics;
    Panel mainPanel;
    private static Panel bottomPanel;
    private static Panel sidePanel;
    private static boolean pendingBar;
    private static boolean pendingTransition;
    private static boolean dataLoaded;
    private static boolean nightMode;
    private static Panel topPanel;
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
    private static byte selectedItem;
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
    private static Panel dialogPanel;
    private static long repeatTimer;
    private static String dialogText;
    private static Panel listPanel;
    private static byte[] recordData;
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
    private static Body playerBody;
    private static boolean stackLocked;
    private static Stack screenStack = new Stack<>();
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
    private static Panel headerPanel;
    private static Panel footerPanel;
    private static Panel popupPanel;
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
    private static byte[][] cellValues = new byte[9][38];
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
    static Panel hudPanel;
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
    private static Panel tickerPanel;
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
    static Font boldFont = Font.getFont(0, 1, 16);
    static Font smallFont = Font.getFont(0, 0, 8);
    static int fontHeight;
    static int smallFontHeight;
    static int lineHeight;
    static int smallLineHeight;
    static Body[] actors;
    static int bodyCount;
    static byte[][] bodyFrames;
    static byte[][] bodyPaths;
    static byte[][] bodyStates;
    static Panel[] panels;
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
    Image barImage = Image.createImage(176, 20);
    Graphics barGraphics = barImage.getGraphics();
    private static Panel leftPanel;
    private static Panel rightPanel;
    private static Panel centerPanel;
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
    private static byte[] slotData;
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
        TileMap.cacheChunk(4);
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
    private void requestTrack(int track, boolean forceOnce) {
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
    private void loadRecords() {
        final int[] file_list = TileMap.getChunk(144).chunkOffsets;
        this.records = new byte[file_list.length][];
        for (int i = 0; i < this.records.length; i++) {
            TileMap tmp = TileMap.create(file_list[i]);
            tmp.loadData();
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


}
