package QuateTro;

import SellaNia.cMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Shot-rule state machine over static game state. Each case of handleStateEvent is one state. Most
 * states end a shot with setState(-1) and leave their verdict as bits OR-ed into displayFlags,
 * plus messageId and subMessageId for the text.
 */
/**
 * Main game canvas: table setup, menus, the scrolling text list, the versus screen
 * and the sliding message panel.
 */
/**
 *
 * The Scene runs the main game loop and draws the screen.
 * It keeps a stack of states (an int array of state identifiers); a state is
 * run with mode 0 when entered, 1 on every frame and 2 when left.
 *
 */
public class Scene extends Canvas implements Runnable {


    /**
     * Indexed by score when setBank picks the language-specific resource files.
     */
    public static final String[] languageNames = { "ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH" };

    public static int score = 0;

    public static boolean hasSavedGame = false;

    public static int absValue = 0;

    public static boolean recordAdded = false;

    /**
     * 1 means nothing is pending, 2 means marks are waiting for setBank, 3 means dropping is
     * under way and 4 means loading is under way.
     */
    public static int appendState;

    /**
     * Indexed by resource number across all files in order. A slot holds a byte[], Image or
     * String[] once loaded and null before that or after a drop.
     */
    private static Object[] resources;

    /**
     * One flag byte per resource. Bit 1 means wanted, set by markUsed. Bit 2 means loaded, set by
     * setBank. Under mask 3, a value of 1 is waiting to load and 2 is waiting to be dropped.
     */
    private static byte[] resourceFlags;

    /**
     * Entries 0-9 give how many resources each file holds, in file order. Entries 10-19 count each
     * file's resources waiting to load, and entries 20-29 those waiting to be dropped.
     */
    private static int[] resourceCounts;

    /**
     * Together with loadPos, loadCount and loadStream, this is the file, slot and slots left that
     * setBank saves when its time budget runs out. A resume happens only while loadStream is
     * still open.
     */
    private static int loadIndex = 0;

    private static int loadPos = 0;

    private static int loadCount = 0;

    private static DataInputStream loadStream = null;

    /**
     * Resources marked wanted that have not been loaded yet.
     */
    private static int pendingCount = 0;

    private static int releasedCount = 0;

    private static String resourcePrefix = "/QuateTro/";

    private static Player[] players = new Player[16];

    private static int activePlayer;

    private static boolean playersOpen = false;

    private static int lastPlayer;

    public static byte[] rawData;

    static StringBuffer logBuffer;

    private static Widget rootWidget;

    private static Image[] cardImages = { null, null, null, null, null, null, null };

    private static int cardIndex = -1;

    private static byte cardKind;

    private static byte optionByte;

    private static byte settingByte;

    private static byte modeByte;

    private static int gcState = 0;

    private static int sideFlags = 0;

    private static int lastCard = -1;

    static int charCount;

    static int classIndex;

    static int viewH;

    static int viewW;

    static int viewX;

    static int viewY;

    static int displayIndex = 0;

    static boolean fontReady;

    static int[] slotValues = new int[16];

    static int[] heightTable;

    static int[] recordCounts;

    static Unit selectedUnit = null;

    static Widget recordWidget;

    static Unit sourceUnit;

    static Unit stateUnit = null;

    static int screenWidth = 0;

    static int searchIndex;

    static int insertPos;

    static int[] lastIndices = null;

    static int textLength;

    static int storeCount;

    static int maxValue;

    static int minValue;

    static int randomValue;

    static int storeIndex;

    static int outputValue;

    static int[] requestValues = new int[8];

    static int[] prefetchValues = new int[2];

    static int lineCount;

    static int readCount;

    static boolean byteRead;

    static boolean unsignedRead;

    static Unit[] realizedUnits;

    static int matchIndex;

    static int repaintCount;

    static int serviceCount;

    static int charIndex;

    int[] clipValues = new int[8];

    int colorValue;

    static int currentScreen;

    static int fontIndex = -1;

    static int fullScreenMode;

    static int[] recordValues;

    static int[][] skipTable = new int[5][2];

    static boolean started;

    static boolean stopped;

    static Unit partUnit;

    static int bufferSize;

    static int stringIndex;

    static int trimmedLength;

    static Object[][] valueTable = new Object[60][5];

    static int writeCount;

    static int yieldCount;

    static int[] valueBuffer = new int[24];

    static int currentValue;

    static int baseValue;

    static byte directionByte;

    static boolean frozen;

    static int cursorTick;

    static int bgColor = 0;

    int[] eventBuf = new int[8];

    int groupCount;

    public static Image backBuffer = null;

    static boolean dirty;

    static int lastRow;

    static boolean isSplit;

    static boolean layoutWidth;

    static boolean backKeyHeld;

    static boolean allSlotsFull;

    static boolean inMenu;

    static byte statusByte;

    static int[] pocketPos = null;

    static byte shakeTimer;

    static boolean[] flagArray = new boolean[2];

    static boolean loaded;

    static int currentIndex = -1;

    static int focusIndex;

    static boolean hasFocus;

    static boolean soundEnabled;

    static boolean inGame;

    static boolean isRunning;

    static boolean hintShown;

    static boolean ballsMoving;

    static boolean busy;

    static boolean ended;

    static boolean boardReady;

    static boolean hidden;

    static boolean canContinue;

    static boolean locked;

    static boolean muted;

    static boolean newRecord;

    static boolean overlayShown;

    static boolean quitRequested = false;

    static int rowCount;

    static int turnCount;

    static int updateCount;

    static int visibleCount;

    static int waitCount;

    static int cursorX;

    static Unit cursorUnit;

    static byte phaseByte;

    static int zoomLevel;

    static int[] startPosition = makeVector(0, 0);

    static boolean ballInHand;

    static boolean gameOver;

    static int frameCount;

    static int spinValue;

    static int shotPower;

    static int aimAngle;

    static int[][][] gridValues;

    static boolean[] recordFlags;

    static int flagIndex;

    static int maxRecordCount;

    static int totalRecordLength;

    static int stepCounter;

    static int phaseIndex;

    static int pieceCount;

    static int moveIndex;

    static int currentRecord;

    static int recordStep;

    static int recordStepLimit;

    static int stateIndex;

    static int horizontalGap = 40;

    static int verticalOffset = -68;

    static boolean showGuide;

    static boolean showSpin;

    static byte[] levelData;

    static byte[] saveData;

    static byte cueByte;

    static int ballIndex;

    static int distance;

    static int foulCount;

    static int pottedCount;

    static int lives;

    static boolean menuFocused;

    static int effectTimer;

    static boolean guideVisible;

    static String[] menuLabels;

    static int[][] keyTable;

    /**
     * Entry n is n << 16, for n from 0 to 8.
     */
    static int[] levelOffsets = { 0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288 };

    static byte modeIndex;

    static boolean canPlay;

    static boolean optionsOpen;

    static boolean updatePending;

    static byte queuedKey;

    static byte resultByte;

    static boolean timerActive;

    static boolean hudVisible;

    static boolean vibraEnabled;

    static boolean hasTarget;

    static int[] aimVector = makeVector(0, 0);

    static boolean aimLocked;

    static boolean introDone;

    static boolean zoomed;

    static int bestScore;

    static int bonusScore;

    static boolean drawBackground = true;

    static boolean fastForward;

    static boolean justLoaded;

    static long startTime;

    static int[] cameraPath = makeVector(0, 0);

    static int clipWidth = 131072;

    static Unit tableUnit;

    static Unit cueBall;

    static Unit eightBall;

    static Unit ghostBall;

    static String[] labelTexts = new String[50];

    static Widget[] labelWidgets = new Widget[50];

    static Widget titleWidget;

    static Widget panelWidget;

    static Widget menuWidget;

    static Widget popupWidget;

    static Widget footerWidget;

    static Widget headerWidget;

    static Widget[] iconWidgets;

    static Widget[] hudWidgets = new Widget[9];

    static Widget powerBar;

    static Widget spinWidget;

    static String[] sequenceNames;

    static Widget[] cornerWidgets;

    static Widget[] labelPair = new Widget[2];

    static int selectedLabel = -1;

    static int hoveredLabel = -1;

    static Widget[] arrowWidgets = new Widget[3];

    static Widget scoreWidget;

    static Widget timerWidget;

    static Widget messageWidget;

    static Widget dialogWidget;

    static Widget hintWidget;

    static boolean dialogOpen;

    static boolean messageShown;

    static Widget[] ballList = new Widget[12];

    static int displayWidth;

    static int displayHeight;

    static int tileSize;

    static boolean scrolling;

    static int activeCueIndex;

    static Widget cueWidget;

    static Widget pocketWidget;

    static Widget railWidget;

    static boolean cueVisible;

    static boolean pocketVisible;

    static boolean railVisible;

    static int[] clipRect = new int[4];

    static int[] savedClip = new int[4];

    static int centerX;

    static int halfWidth;

    static int centerY;

    static int halfHeight;

    static int barWidth;

    static Widget cursorSprite;

    static Widget aimSprite;

    static Widget ballSprite;

    static int gaugeValue;

    static int gaugeMax;

    static int gaugeStep;

    static Widget markerLow;

    static Widget markerMid;

    static String[] placeholders = { "%a", "%p" };

    static int startColor;

    static int toColor;

    static int frameColor;

    static int endColor;

    static Unit[][] collisionPairs = new Unit[75][2];

    static int collisionCount;

    static int contactIndex;

    static int contactX;

    static int contactY;

    static int contactTime;

    static boolean contactFound;

    static Unit hitBall;

    static int hitPocket;

    static boolean cueHit;

    static boolean railHit;

    static boolean ballPotted;

    static boolean cuePotted;

    static boolean foulCommitted;

    static int[][] pocketCoords;

    static int stepSize = 1;

    static int colorMask = 7;

    static int fullMask = 63;

    static int maskShift = 0;

    static int cueX;

    static int cueY;

    static int aimX;

    static int aimY;

    static int aimLength;

    static boolean aiming;

    static int powerLimit;

    static int powerRise;

    static int powerFall;

    static int[] shotHistory;

    static byte[] tableData;

    static int tableDataPos;

    static int[][] playerScores = new int[2][4];

    static String[] playerNames = new String[2];

    static int difficulty;

    static int currentPlayer;

    static int rackCount;

    static int breakPlayer;

    static boolean breakShot;

    static boolean openTable;

    static boolean groupsAssigned;

    static boolean extraTurn;

    static boolean ballInPocket;

    static boolean cueFoul;

    static boolean scratchFoul;

    static boolean wrongBallFoul;

    static boolean noRailFoul;

    static boolean pushOut;

    static boolean safetyCalled;

    static boolean rackOver;

    static boolean matchOver;

    static int friction = 4096;

    static int maxSpeed = 16384;

    static int spinX;

    static int spinY;

    static int spinPower;

    static boolean spinApplied;

    static int[][] playerStats = new int[2][4];

    static int rackLayout;

    static int rackSize;

    static boolean demoMode;

    static boolean replayMode;

    static int replayFrame;

    static int replayLength;

    static int demoFrame;

    static int demoLength;

    static int[] groupOwner = new int[2];

    static short[] replayX = new short[32];

    static short[] replayY = new short[32];

    static byte[] replayBuffer = new byte[160];

    static int replayPos;

    static int replayCount;

    static int replayBall;

    static int replayEvent;

    static int replayTime;

    static Unit replayUnit;

    static Unit[] pockets = new Unit[6];

    static Unit[] balls = new Unit[16];

    static int[][] rackPositions = new int[15][2];

    static int ballCount;

    static int activeBalls;

    static boolean simulating;

    static boolean settled;

    static boolean[] pottedFlags = new boolean[16];

    static int[] pottedOrder = new int[16];

    static int[] pottedTimes = new int[16];

    static Unit[] shadowUnits = new Unit[16];

    static int[] rectEnd = new int[2];

    static int[] rectStart = new int[2];

    static int dragDistance;

    static boolean dragging;

    static int dragTime;

    static boolean effectsOn = true;

    static int soundVolume;

    static Widget soundIcon;

    static Widget musicIcon;

    static Widget vibraIcon;

    static String[] optionLabels;

    static boolean optionChanged;

    static boolean confirmShown;

    static long lastKeyTime;

    static boolean keyRepeat;

    static boolean keyLeft;

    static boolean keyRight;

    static int[] touchPoint = new int[2];

    static int touchX;

    static int touchY;

    static int[] pathX;

    static int[] pathY;

    static int pathLength;

    static boolean pathReady;

    static boolean pathShown = false;

    static int messageDelay = 750;

    static boolean messagePending;

    static boolean messageActive;

    static boolean bannerShown;

    static boolean bannerPending;

    static boolean bannerDone;

    static int bannerTimer;

    /**
     * Evaluated once when the class loads, while difficulty is still 0, so this is 60. Later
     * changes to difficulty do not update it.
     */
    static int timeLimit = 60 - difficulty * 60;

    static int timeLeft;

    static Widget[] pocketWidgets = new Widget[6];

    static Widget timeWidget;

    static int delayTicks;

    static int bonusTimer;

    static int bonusValue;

    static boolean bonusShown;

    static boolean bonusPending;

    static String[] awardNames = new String[5];

    static boolean firstShot = true;

    static int awardIndex;

    static Widget awardWidget;

    static boolean showAwards = true;

    static Widget scoreBoard;

    static int boardX;

    static int boardY;

    static int boardWidth;

    static int boardHeight;

    static boolean boardVisible;

    static int boardAlpha;

    static Image boardImage;

    static String[] boardLines;

    static String playerOneName;

    static String playerTwoName;

    static int labelX;

    static int labelY;

    static int labelColor;

    static boolean labelShown;

    static boolean labelBlink;

    static boolean[] playerReady = new boolean[2];

    static boolean versusMode;

    static int[] keyStates = new int[8];

    static int[] pointer = new int[2];

    static int[][] keyHistory = new int[3][8];

    static int keyHistoryPos;

    static StringBuffer[][] inputBuffers = new StringBuffer[3][1];

    static int inputCursor;

    static int inputLength;

    static int inputMode;

    static String[] highScoreNames;

    static int[][] highScores;

    static Item[] items;

    static long lastSaveTime;

    Widget[] softKeys = new Widget[2];

    int[] softKeyRect = new int[8];

    int pressedKey;

    static int fps;

    static int frameTime;

    static boolean showFps;

    boolean firstPaint = true;

    boolean sizeChanged;

    static boolean gameLoaded;

    static boolean menuLoaded;

    static boolean needsRedraw;

    static boolean needsLayout;

    static boolean needsClear;

    static boolean fullRedraw;

    static Image offscreen;

    static Graphics offscreenGraphics;

    static long startMillis;

    long lastFrameTime;

    static int frameDelay;

    static int sleepTime;

    static boolean firstFrame;

    static long pauseTime;

    static boolean canPause;

    /**
     * In MIDP Font constants this is monospace, plain, small.
     */
    Font hintFont = Font.getFont(32, 0, 8);

    boolean pointerDown;

    boolean pointerDragged;

    static Random random;

    boolean shown = true;

    static Graphics bufferGraphics;

    static Image bufferImage;

    long lastTick = 0L;

    boolean tickPending = false;

    int tickCount;

    static {
        // Three rows of one StringBuffer each, each with an initial capacity of 5.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 1; col++) {
                inputBuffers[row][col] = new StringBuffer(5);
            }
        }
        highScoreNames = new String[4];
        items = new Item[16];
        needsRedraw = true;
        needsLayout = true;
        needsClear = true;
        startMillis = System.currentTimeMillis();
        firstFrame = true;
        pauseTime = 0L;
        canPause = true;
        bufferGraphics = null;
        bufferImage = null;
    }

    /**
     * Returns null if the resource is not loaded, and throws ClassCastException if it holds an
     * Image or a String[].
     */
    public static final byte[] getRecordBytes(final int i) {
        return ((byte[]) resources[i]);
    }

    /**
     * Called as a statement, this asks for the resource to be loaded by the next setBank; called
     * for its value it returns the loaded image.
     */
    public static final Image loadImage(final int i) {
        markUsed(i);
        return resources[i] instanceof Image ? (Image) resources[i] : null;
    }

    // The high 16 bits select a string table, the low 16 bits the entry in it.
    public static final String getLanguageName(final int i) {
        // For example, 0x00030002 reads entry 2 of the string table in resource 3, which must be
        // loaded as type 3.
        return (((String[]) resources[i >>> 16])[i & 0xFFFF]);
    }

    /**
     * The number of resources marked wanted that have not been loaded yet.
     */
    private static int loadedCount() {
        return (pendingCount);
    }

    // Finds the resource file that holds the given resource index.
    private static int indexFor(final int i) {
        int index = -1;
        // With the counts from initArrays, i = 13 leaves 1 after file 0 and -1 after file 1, so
        // the result is file 1. i must be below the total of the ten per-file counts.
        for (int rest = i; (rest -= resourceCounts[++index]) >= 0; ) {
        }
        return (index);
    }

    // Reads a variable-length integer stored 7 bits per byte, high bit set on all but the last byte.
    private static int readVarInt(final DataInputStream in) {
        int value = 0;
        try {
            byte part;
            do {
                part = in.readByte();
                // Bytes are big-endian. For example, 0x81 0x05 give (1 << 7) | 5 = 133.
                value = value << 7 | part & 0x7F;
            } while (part < 0);
        } catch (final Exception ignored) {
        }
        // A failed read returns the bits gathered so far, which is 0 at end of stream.
        return (value);
    }

    /**
     * Must run before markUsed, releaseImage or setBank. Calling it again throws away every loaded
     * resource and every mark.
     */
    public static final void initArrays() {
        appendState = 1;
        // The ten per-file counts below add up to 134, the length of resources and resourceFlags.
        resources = (new Object[134]);
        resourceFlags = (new byte[134]);
        resourceCounts = (new int[30]);
        resourceCounts[0] = 12;
        resourceCounts[1] = 2;
        resourceCounts[2] = 22;
        resourceCounts[3] = 7;
        resourceCounts[4] = 13;
        resourceCounts[5] = 34;
        resourceCounts[6] = 21;
        resourceCounts[7] = 4;
        resourceCounts[8] = 16;
        resourceCounts[9] = 3;
    }

    public static final void markUsed(final int i) {
        // Only the first mark has any effect, so marking a resource twice changes nothing.
        if ((resourceFlags[i] & 1) == 0) {
            resourceFlags[i] |= 1;
            ++pendingCount;
            final int index = indexFor(i);
            // A resource that is not loaded yet is queued to load. One that is already loaded only
            // cancels the drop that releaseImage queued for it.
            if ((resourceFlags[i] & 2) == 0) {
                ++resourceCounts[index + 10];
            } else {
                --resourceCounts[index + 20];
            }
            // This moves the loader out of idle only. States 3 and 4 are left as they are while
            // setBank is working.
            if (appendState == 1) {
                appendState = 2;
            }
        }
    }

    public static final void releaseImage(final int i) {
        if ((resourceFlags[i] & 1) != 0) {
            resourceFlags[i] &= ~1;
            ++releasedCount;
            final int index = indexFor(i);
            // A loaded resource is queued to be dropped. One that is not loaded only cancels the
            // load that markUsed queued for it.
            if ((resourceFlags[i] & 2) != 0) {
                ++resourceCounts[index + 20];
            } else {
                --resourceCounts[index + 10];
            }
            if (appendState == 1) {
                appendState = 2;
            }
        }
    }

    // Drops released resources and loads the pending ones; with a budget other than -1 it
    // returns after that many milliseconds and resumes from the saved position on the next call.
    public static final int setBank(final int i) {
        int loadedNow = 0;
        loading: {
            // Returns -1 when nothing has been marked since the last complete pass.
            if (appendState == 1) {
                loadedNow = -1;
            } else {
                appendState = 3;
                int index = 0;
                if (releasedCount > 0) {
                    // Walks the slots file by file. Once a file has no drops left, index jumps
                    // over the rest of that file so it stays on the next file's first slot.
                    for (int group = 0; group < 10; ++group) {
                        int remaining = resourceCounts[group];
                        while (resourceCounts[group + 20] > 0) {
                            if ((resourceFlags[index] & 3) == 2) {
                                --releasedCount;
                                resources[index] = null;
                                resourceFlags[index] &= ~2;
                                --resourceCounts[group + 20];
                            }
                            ++index;
                            --remaining;
                        }
                        index += remaining;
                    }
                    // Reclaims the dropped resources before any new ones are allocated.
                    System.gc();
                }
                appendState = 4;
                int slot = loadPos;
                final long began = System.currentTimeMillis();
                // Starts at the file and slot saved by an earlier call that was cut short, or at 0
                // and 0 otherwise.
                for (int file = loadIndex; file < 10; ++file) {
                    int left;
                    // This resumes inside the file whose stream is still open, which has only
                    // loadCount slots left.
                    if (loadIndex == file && loadStream != null) {
                        left = loadCount;
                    } else {
                        left = resourceCounts[file];
                        loadCount = left;
                    }
                    // A file with nothing to load is never opened, and slot += left below steps
                    // over it.
                    if (resourceCounts[file + 10] > 0) {
                        try {
                            if (loadIndex != file || loadStream == null) {
                                // File 5 exists per language, for example /QuateTro/5_GERMAN.
                                // File 9 exists only for ENGLISH and FRENCH, so every other
                                // language reads the FRENCH one. score must be 0 to 4.
                                if (file == 5) {
                                    loadStream = (new DataInputStream(Scene.class.getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append(languageNames[score]).toString())));
                                } else if (file == 9) {
                                    // == compares references, and it matches here because both
                                    // sides are string literals, which Java interns.
                                    if (languageNames[score] == "ENGLISH") {
                                        loadStream = (new DataInputStream(Scene.class.getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append(languageNames[score]).toString())));
                                    } else {
                                        loadStream = (new DataInputStream(Scene.class.getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append("FRENCH").toString())));
                                    }
                                } else {
                                    loadStream = (new DataInputStream(Scene.class.getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).toString())));
                                }
                                loadIndex = file;
                            }
                            // Reading stops once the file's last wanted record is in, and the rest
                            // of the file is left unread.
                            while (resourceCounts[file + 10] > 0) {
                                // Every record starts with its size, so a record that is not
                                // needed can be passed over without parsing it.
                                final int size = readVarInt(loadStream);
                                if ((resourceFlags[slot] & 3) == 1) {
                                    ++loadedNow;
                                    --pendingCount;
                                    int length = size;
                                    final int type = loadStream.readUnsignedByte();
                                    // size includes the type byte just read.
                                    --length;
                                    // Type 4 is encoded image data and type 3 is a string table: a
                                    // count, then that many length-prefixed strings. Any other
                                    // type is kept as raw bytes.
                                    switch (type) {
                                        case 4: {
                                            byte[] data = new byte[length];
                                            loadStream.readFully(data);
                                            resources[slot] = Image.createImage(data, 0, length);
                                            data = null;
                                            break;
                                        }
                                        case 3: {
                                            final int count = readVarInt(loadStream);
                                            final String[] array = new String[count];
                                            for (int k = 0; k < array.length; ++k) {
                                                final byte[] chars = new byte[readVarInt(loadStream)];
                                                loadStream.readFully(chars);
                                                // Decoded with the platform default encoding.
                                                array[k] = new String(chars);
                                            }
                                            resources[slot] = array;
                                            break;
                                        }
                                        default: {
                                            byte[] data = new byte[length];
                                            loadStream.readFully(data);
                                            resources[slot] = data;
                                            data = null;
                                            break;
                                        }
                                    }
                                    // Marks the resource loaded (bit 2) and also sets 0x4. From
                                    // here on, releaseImage queues a drop for it.
                                    resourceFlags[slot] |= 0x6;
                                    --resourceCounts[file + 10];
                                    // Frees the temporary buffers and lets other threads run
                                    // between records.
                                    System.gc();
                                    Thread.yield();
                                    final long now = System.currentTimeMillis();
                                    // The budget is checked only after a record has loaded, so
                                    // each call loads at least one record when any is pending. A
                                    // budget of -1 means no limit.
                                    if ((i == -1 ? false : now - began >= i)) {
                                        ++slot;
                                        // Saves the next slot and what is left of the file, so the
                                        // next call resumes here on the same open stream.
                                        loadPos = slot;
                                        --left;
                                        loadCount = left;
                                        // When the budget runs out on a file's last slot, the
                                        // stream is closed and the saved position is reset after
                                        // the block. The next call then scans from file 0.
                                        if (loadCount == 0) {
                                            if (pendingCount == 0) {
                                                appendState = 1;
                                                break loading;
                                            }
                                            ++loadIndex;
                                            ++loadPos;
                                            loadCount = 0;
                                            try {
                                                if (loadStream != null) {
                                                    loadStream.close();
                                                    loadStream = null;
                                                    System.gc();
                                                }
                                            } catch (final Exception ignored) {
                                            }
                                            appendState = 2;
                                            break loading;
                                        }
                                        // State 2 makes the next call carry on instead of
                                        // returning -1.
                                        appendState = 2;
                                        return (loadedNow);
                                    }
                                } else {
                                    // size includes the unread type byte, so skipping size bytes
                                    // lands on the next record.
                                    loadStream.skipBytes(size);
                                }
                                ++slot;
                                --left;
                                loadCount = left;
                            }
                            loadStream.close();
                            loadStream = null;
                            System.gc();
                        } catch (final Exception ignored) {
                        }
                    }
                    // Moves slot past whatever this file left unread, whether the loop finished,
                    // stopped early or hit an exception. This keeps slot on the next file's first
                    // resource.
                    slot += left;
                    loadPos = slot;
                    loadCount = left;
                }
                // Every file has been scanned, so the loader is back to idle.
                appendState = 1;
            }
        }
        // Reached after any finished pass, so the next call starts again from file 0.
        loadIndex = 0;
        loadPos = 0;
        loadCount = 0;
        try {
            if (loadStream != null) {
                loadStream.close();
                loadStream = null;
                System.gc();
            }
        } catch (final Exception ignored2) {
        }
        // The number of records loaded by this call.
        return (loadedNow);
    }

    /**
     * Maps 0 to 15 to fixed values. 11 and 12 both give 128, and any other input gives -1.
     */
    private static int codeFor(final int i) {
        switch (i) {
            case 0:
                return (118);
            case 1:
                return (117);
            case 2:
                return (119);
            case 3:
                return (116);
            case 4:
                return (115);
            case 5:
                return (126);
            case 6:
                return (130);
            case 7:
                return (121);
            case 10:
                return (124);
            case 11:
            case 12:
                return (128);
            case 8:
                return (127);
            case 9:
                return (122);
            case 13:
                return (123);
            case 14:
                return (120);
            case 15:
                return (125);
            default:
                return (-1);
        }
    }

    /**
     * Closes all 16 players and clears the tracking state. Empty slots are skipped.
     */
    private static void resetPlayers() {
        playersOpen = false;
        activePlayer = NO_ENTRY;
        lastPlayer = -1;
        for (int n = 0; n < 16; ++n) {
            if (players[n] != null) {
                players[n].close();
                players[n] = null;
            }
        }
        System.gc();
    }

    /**
     * Builds a player for content type s from the bytes of resource i and returns null if creation
     * fails. Resource i must already be loaded as a byte[]. A null array throws from the
     * ByteArrayInputStream constructor, which is outside the try.
     */
    private static Player openPlayer(final int i, final String s) {
        Player player = null;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(getRecordBytes(i));
        try {
            if (byteArrayInputStream != null) {
                player = Manager.createPlayer(byteArrayInputStream, s);
                byteArrayInputStream.close();
                final ByteArrayInputStream byteArrayInputStream2 = null;
            }
        } catch (final Exception ignored) {
        }
        return (player);
    }
  static final short NO_ENTRY = -1;
  static final int MAX_AURAL_PLAYERS = 16;
  static final byte DEFAULT_LETTER_SPACING = -1;
  static final byte DEFAULT_SPACE_WIDTH = 4;
  static final byte DEFAULT_TAB_WIDTH = 12;
  static final byte DEFAULT_LINE_HEIGHT = 11;
  private static Object[] slotBuffer;
  private static byte[] pendingBytes;
  private static int[] loadedIds;
  private static int queued = 0;
  static int frameCounter = 0;
  private static DataInputStream dataStream = null;
  private static int ticks = 0;
  private static int elapsed = 0;
  private static String resourcePath = "/QuateTro/";
  private static int activePlayers;
  private static boolean playing = false;

  public static byte[] charMap;

  static StringBuffer wrapBuffer;

  private static Widget fontWidget;
  /**
   * Slot 0 holds the base font, slot 1 the current color scheme, slot 5 a gray copy.
   */
  private static Image[] fonts = {null, null, null, null, null, null, null};

  private static byte letterGap;
  private static byte spaceWidth;
  private static byte tabWidth;
  private static byte lineHeight;
  private static int textPos = 0;
  private static int styleIndex = -1;
  static int baseX;
  static int baseY;
  static int startX;
  static int startY;
  static int totalLength;

  private static void loadTrack(int index) {
    int assetIndex = codeFor(index);
    if (assetIndex == NO_ENTRY) {
      return;
    }
    // An already loaded player is kept rather than reopened.
    if (players[index] != null) {
      return;
    }
    try {
      // Closes every open player before opening the new one, so at most one player is loaded at a
      // time.
      if (activePlayers >= 1) {
        for (int i = 0; i < MAX_AURAL_PLAYERS; i++) {
          if (players[i] != null) {
            players[i].close();
            players[i] = null;
            activePlayers--;
            if (activePlayers < 1) {
              break;
            }
          }
        }
      }
      System.gc();
      // Slots 5 and above are opened as WAV, lower slots as MIDI.
      players[index] = openPlayer(assetIndex, index >= 5 ? "audio/x-wav" : "audio/midi");
      players[index].realize();
      players[index].prefetch();
      activePlayers++;
    }
    catch (Exception e) {
    }
  }

  /**
   * Start playback of a track.
   */ 
  public static final void playSound(int index, boolean loop, int delay) {
    if (!audioEnabled || index == Scene.NO_ENTRY) {
      return;
    }
    // Stops the current track first so only one plays at a time.
    stopTrack();
    try {
      if (activePlayer != Scene.NO_ENTRY) {
        playing = false;
        activePlayer = Scene.NO_ENTRY;
      }
      if (players[index] == null) {
        loadTrack(index);
      }
      if (players[index] != null) {
        playing = true;
        players[index].start();
        activePlayer = index;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stops the current player.
   */ 
  private static void stopTrack() {
    // NO_ENTRY or any negative value means nothing is playing; the flags are cleared only if
    // stop() succeeds.
    if (activePlayer < 0) {
      return;
    }
    try {
      players[activePlayer].stop();
      playing = false;
      activePlayer = Scene.NO_ENTRY;
    } catch (Exception e) {
    }
  }

  public static final boolean isTrackReady(int index) {
    // True only once the player is prefetched; NO_ENTRY is tested first so -1 is never used as an
    // index.
    return index != Scene.NO_ENTRY && players[index] != null && players[index].getState() == Player.PREFETCHED;
  }

  public static final void resumeTrack(int index, boolean loop, int delay) {
    if (!paused) {
      return;
    }
    if (index != Scene.NO_ENTRY) {
      playSound(index, loop, 1);
    }
  }

  public static final int readyTrack() {
    // Only slots 0 to 4 count; any other slot, or a player not yet prefetched, gives NO_ENTRY.
    if (activePlayer > 4 || activePlayer == Scene.NO_ENTRY || players[activePlayer] == null) {
      return Scene.NO_ENTRY;
    }
    int playerState = players[activePlayer].getState();
    if (playerState != Player.PREFETCHED) {
      return Scene.NO_ENTRY;
    }
    return activePlayer;
  }

  /**
   * The lite set is images 118 and 126; the full set includes 126 too. unloadImageSet must list
   * the same ids.
   */
  private static void loadImageSet(boolean lite) {
    if (lite) {
      loadImage(118);
      loadImage(126);
    }
    else {
      loadImage(117);
      loadImage(119);
      loadImage(116);
      loadImage(115);
      loadImage(130);
      loadImage(120);
      loadImage(121);
      loadImage(126);
      loadImage(128);
      loadImage(123);
      loadImage(127);
      loadImage(122);
      loadImage(124);
      loadImage(125);
      loadImage(129);
    }
    setBank(NO_ENTRY);
  }

  private static void unloadImageSet(boolean lite) {
    if (lite) {
      releaseImage(118);
      releaseImage(126);
    }
    else {
      releaseImage(117);
      releaseImage(119);
      releaseImage(116);
      releaseImage(115);
      releaseImage(130);
      releaseImage(120);
      releaseImage(121);
      releaseImage(126);
      releaseImage(128);
      releaseImage(123);
      releaseImage(127);
      releaseImage(122);
      releaseImage(124);
      releaseImage(125);
      releaseImage(129);
    }
    setBank(NO_ENTRY);
  }

  /**
   * Little-endian: the byte at offset is the low one, so bytes 0x34, 0x12 give 0x1234 = 4660. The
   * range is 0..65535.
   */
  static final int readUInt16(byte[] buffer, int offset) {
    return
      (( ((int)buffer[ offset     ]) & 0xFF ) << 0) +
      (( ((int)buffer[ offset + 1 ]) & 0xFF ) << 8);
  }

  /**
   * Big-endian: a first byte of 0x80 or more gives a negative int.
   */
  static final int readBigEndianInt(byte[] buffer, int offset) {
    return
      (( ((int)buffer[ offset     ]) & 0xFF ) << 24) +
      (( ((int)buffer[ offset + 1 ]) & 0xFF ) << 16) +
      (( ((int)buffer[ offset + 2 ]) & 0xFF ) << 8 ) +
      (( ((int)buffer[ offset + 3 ]) & 0xFF ) << 0 );
  }

  /**
   * For ubound > 0 the result is 0..ubound-1: the remainder lies in -(ubound-1)..ubound-1 and is
   * then made non-negative.
   */
  private static final int randomInt(int ubound) {
    int r = (new Random()).nextInt();
    if (ubound > 0) {
      r = r % ubound;
    }
    r = r < 0 ? -r : r;
    return r;
  }

  /**
   * Scales the color so that its strongest channel becomes max.
   */ 
  static final int scaleColor(int color, int max) {
    // The color must have a nonzero RGB part, or high is 0 and the division fails. Alpha is
    // dropped. Example: 0x804020 with max 255 has high 128 and gives 0xFF7F3F.
    int r = (color & 0x00FF0000) >> 16;
    int g = (color & 0x0000FF00) >> 8;
    int b = (color & 0x000000FF) >> 0;
    int high = r > g ? r : g;
    high = high > b ? high : b;
    return (r * max / high) << 16 | (g * max / high) << 8 | (b * max / high) << 0;
  }

  /**
   * Counts set bits, e.g. 0xB (1011) gives 3.
   */
  private static final int countBits(int bits) {
    int c = 0;
    for (; bits != 0; bits = bits >> 1) {
      if ((bits & 0x00000001) != 0) {
        c++;
      }
    }
    return c;
  }

  /**
   * Returns the index of the highest set bit, e.g. 0x10 gives 4 and 0x80000000 gives 31; 0 gives
   * NO_ENTRY. Each left shift moves the next lower bit into the tested top position.
   */
  private static final int highestBit(int flags) {
    int i = 0x80000000;
    for (int bit = 31; flags != 0; flags = flags << 1, bit--) {
      if ((flags & i) != 0) {
        return bit;
      }
    }
    return NO_ENTRY;
  }

  /**
   * At each position the find strings are tried in array order and the first match wins. Matching
   * is case-sensitive, and inserted text is not scanned again.
   */
  private static String replaceTokens(String string, String find[], String replaceWith[]) {
    int i;
    int iAppend = 0;
    int len = string.length();
    int len2[] = new int[find.length];
    StringBuffer strb = new StringBuffer(len);

    for (i = 0; i < find.length; i++) {
      len2[i] = find[i].length();
    }

    for (i = 0; i < len; i++) {
      for (int t = 0; t < find.length; t++) {
        if (i + len2[t] > len) {
          continue;
        }
        if (string.regionMatches(false, i, find[t], 0, len2[t])) {
          if (iAppend < i) {
            strb.append(string.substring(iAppend, i));
          }
          strb.append(replaceWith[t]);
          // skip over what was replaced:
          iAppend = i + len2[t];
          i = iAppend;
          break;
        }
      }
    }
    if (iAppend < len) {
      strb.append(string.substring(iAppend, len));
    }
    return strb.toString();
  }

  private static String replaceFirst(String subject, String find, String replace) {
    int iFind = subject.indexOf(find);
    String temp;
    if (iFind < 0) {
      return subject;
    }
    StringBuffer replacement = new StringBuffer(subject);
    replacement.delete(iFind, iFind + find.length());
    replacement.insert(iFind, replace);
    temp = replacement.toString();
    replacement = null;
    return temp;
  }

  /**
   * Replaces only the first "%i": ("Score %i", 42) gives "Score 42". Without "%i" the source comes
   * back unchanged.
   */
  private static String formatValue(String source, int value) {
    source = replaceFirst(source, "%i", Integer.toString(value));
    return source;
  }

  static final void drawTextLines(Graphics g, String text, int x, int y, int color, int line, int lineCount) {
    gcState = SCAN_BEGIN;
    for (int i = 0; i < line; i++) {
      // skip lines above the first one to draw:
      if (nextToken(text) == null) {
        return;
      }
    }
    for (int i = 0; i < lineCount; i++) {
      String currentline = nextToken(text);
      if (currentline == null) {
        return;
      }
      drawCentered(g, currentline, x, y, color);
      // Carries the font left by '_' selectors into the next line.
      color = fontIndex;
      // Line pitch is 5/4 of lineHeight: with the default 11, (11 * 5) >> 2 = 13 pixels.
      y += (lineHeight * 5) >> 2;
    }
  }

  /**
   * Marks line breaks with 127 so each line fits width pixels. Break points are spaces not
   * followed by ! ? : ;, plus '|', 127 and '-'. testPage is the current word's width, testLine the
   * line before it, testWord the tab indent.
   */
  private static final String wrapText(String inputStream, int width) {
    int testPage = 0;
    // Starts at -spaceWidth so the space counted before a line's first word cancels out.
    int testLine = -spaceWidth;
    int testWord = 0;
    int testChar = -1;
    byte a = 0, b = 0;
    if (inputStream.length() == 0) {
      return inputStream;
    }
    if (wrapBuffer == null) {
      wrapBuffer = new StringBuffer(inputStream);
    }
    else {
      wrapBuffer.ensureCapacity(inputStream.length());
      wrapBuffer.insert(0, inputStream);
    }
    for (int i = 0; i < wrapBuffer.length(); i++) {
      b = (byte)wrapBuffer.charAt(i);
      byte bNext = ' ';
      if (i + 1 < wrapBuffer.length()) {
        bNext = (byte)wrapBuffer.charAt(i + 1);
      }
      if ((b == ' ' && bNext != '!' && bNext != '?' && bNext != ':' && bNext != ';')
           || b == '|' || b == 127 || b == '-') {
        if (testLine + testPage + testWord + spaceWidth > width) {
          // After a hyphen the break is inserted behind it so the hyphen stays; a space is
          // overwritten instead.
          if ((byte)wrapBuffer.charAt(testChar) == '-') {
            wrapBuffer.insert(testChar + 1, (char)127);
            // entries[136] is the width column of glyph 45 (45 * 3 + 1).
            testPage += SpriteData.cache[35].entries[136] & 0xFF;
          }
          else {
            wrapBuffer.setCharAt(testChar, (char)127);
          }
          testLine = testPage;
        }
        else {
          testLine += testPage + spaceWidth;
        }
        // '|' is a hard break that also drops the tab indent; 127 starts a new line but keeps it.
        if (b == '|') {
          testLine = -spaceWidth;
          testWord = 0;
        }
        else if (b == 127) {
          testLine = -spaceWidth;
        }
        testPage = 0;
        testChar = i;
      }
      else if (b == '%' && i + 1 < wrapBuffer.length() && wrapBuffer.charAt(i + 1) == 't') {
        testWord += tabWidth;
      }
      else if (b != '_') {
        a = charMap[b & 0xFF];
        if (a >= 0) {
          testPage += (SpriteData.cache[35].entries[a * 3 + 1] & 0xFF) + letterGap;
        }
        else {
          testPage += spaceWidth;
        }
      }
    }
    // Repeats the fit test for the last word, which has no break character after it.
    if (testLine + testPage + spaceWidth > width) {
      if ((byte)wrapBuffer.charAt(testChar) == '-') {
        wrapBuffer.insert(testChar + 1, (char)127);
      }
      else {
        wrapBuffer.setCharAt(testChar, (char)127);
      }
    }
    String temp = wrapBuffer.toString();
    wrapBuffer = null;
    return temp;
  }

  private static int maxTokenWidth(String string) {
    int widest = 0;
    // This check is needed because for "" nextToken leaves gcState at 0 (SCAN_BEGIN). Every call
    // would then reset and return "", and the loop would never end.
    if (string.length() == 0) {
      return 0;
    }
    gcState = SCAN_BEGIN;
    for (;;) {
      String currentline = nextToken(string);
      if (currentline == null) {
        break;
      }
      int linewidth = measureWidth(currentline);
      if (linewidth > widest) {
        widest = linewidth;
      }
    }
    return widest;
  }

  private static final byte SCAN_BEGIN = 0;
  private static final byte SCAN_PIPE = '|';
  private static final byte SCAN_BELL = 127;

  /**
   * Returns the text up to the next '|' or 127, "" for an empty segment, and null once the last
   * segment has been returned. The state lives in gcState and textPos, so callers set gcState to
   * SCAN_BEGIN first and must not interleave scans of two strings. Byte positions are used as char
   * indices, which line up only while every char encodes to one byte.
   */
  private static String nextToken(String string) {
    String temp;
    if (gcState == SCAN_BEGIN) {
      textPos = 0;
    }
    if (textPos == NO_ENTRY) {
      return null;
    }
    boolean exit;
    int startPos;
    byte[] bString = null;
    bString = string.getBytes();
    gcState = textPos;
    startPos = gcState;
    exit = false;
    for (; gcState < bString.length; gcState++) {
      if (bString[gcState] == SCAN_PIPE || bString[gcState] == SCAN_BELL) {
        exit = true;
        break;
      }
    }
    if (exit) {
      if (gcState - textPos == 0) {
        temp = "";
        textPos = gcState + 1;
        // Moves gcState past 0 when the separator sits at position 0. Left at 0, it would read as
        // SCAN_BEGIN, and the next call would restart the scan and return "" forever.
        gcState++;
      }
      else {
        temp = string.substring(startPos, gcState);
        textPos = gcState + 1;
      }
    }
    else {
      temp = string.substring(startPos, bString.length);
      textPos = NO_ENTRY;
    }
    return temp;
  }

  private static int countTokens(String string) {
    int tokens = 1;
    byte[] bString = null;
    bString = string.getBytes();
    for (int i = 0; i < bString.length; i++) {
      if (bString[i] == 124 || bString[i] == 127) {
        tokens++;
      }
    }
    return bString.length == 0 ? 0 : tokens;
  }

  /**
   * True when each of R, G and B differs by less than margin; alpha is ignored.
   */
  private static boolean colorsClose(int p_color, int color, int margin) {
    return ((Math.abs(((p_color & 0x00FF0000) >> 16) - ((color & 0x00FF0000) >> 16)) < margin) &&
            (Math.abs(((p_color & 0x0000FF00) >> 8 ) - ((color & 0x0000FF00) >> 8 )) < margin) &&
            (Math.abs(((p_color & 0x000000FF) >> 0 ) - ((color & 0x000000FF) >> 0 )) < margin));
  }

  /**
   * Copies the base font image, replacing its main and shadow colors.
   */ 
  private static Image recolorFont(int fontMain, int fontShadow) {
    int[] rgb = new int[ fonts[0].getWidth() * fonts[0].getHeight() ];
    int i = rgb.length - 1;
    fonts[0].getRGB(rgb, 0, fonts[0].getWidth(), 0, 0, fonts[0].getWidth(), fonts[0].getHeight());
    // Pixels within 10 per channel of the main or shadow reference color are replaced; all others
    // keep their value.
    for (; i >= 0; i--) {
      if (colorsClose(rgb[i], 0xFFF8F8E8, 0xA)) {
        rgb[i] = fontMain;
      }
      else if (colorsClose(rgb[i], 0xFF401098, 0xA)) {
        rgb[i] = fontShadow;
      }
    }
    Image view = Image.createRGBImage(rgb, fonts[0].getWidth(), fonts[0].getHeight(), true);
    rgb = null;
    System.gc();
    return view;
  }

  /**
   * Draws each '|'- or 127-separated line centered on x, lineHeight apart, and returns the number
   * drawn. The text must not be empty, for the reason given in maxTokenWidth.
   */
  public static final int drawLinesCount(Graphics g, String scriptRaw, int x, int y, int color) {
    int texty = 0;
    gcState = SCAN_BEGIN;
    for (;;) {
      String currentline = nextToken(scriptRaw);
      if (currentline == null) {
        break;
      }
      drawCentered(g, currentline, x, y, color);
      // Later lines start in the font the previous line ended in, since a '_' selector inside a
      // line changes fontIndex.
      color = fontIndex;
      // update vertical position:
      y += lineHeight;
      texty++;
    }
    return texty;
  }

  /**
   * x is the center: a width of 40 at x 120 starts drawing at 100.
   */
  public static final int drawCentered(Graphics g, String scriptRaw, int x, int y, int color) {
    int width = measureWidth(scriptRaw);
    drawStyledText(g, scriptRaw, x - (width >> 1), y, color);
    return width;
  }

  /**
   * Swaps the widget image only when the font changes; fontIndex starts at -1, so the first call
   * always sets it.
   */
  private static void setFontIndex(int color) {
    if (fontIndex == color) {
      return;
    }
    fontIndex = color;
    fontWidget.setImage(fonts[fontIndex]);
  }

  public static final void drawStyledText(Graphics g, String text, int x, int y, int color) {
    int testWidth = 0;
    int testHeight = 0;
    int tabOffset = 0;
    setFontIndex(color);
    final byte row = 35;
    byte[] buffer = null;
    byte a = 0;
    buffer = text.getBytes();
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    for (int i = 0; i < buffer.length; i++) {
      // Restores the clip captured on entry before each glyph, so a clip left by one glyph does
      // not carry over.
      g.setClip(cx, cy, cw, ch);

      // '_' plus the next char selects font 1, 2 or 5, and anything else selects font 0. A
      // trailing '_' ends drawing.
      if (buffer[i] == '_') {
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case '1':
          setFontIndex(1);
          break;
        case '2':
          setFontIndex(2);
          break;
        case '5':
          setFontIndex(5);
          break;
        default:
          setFontIndex(0);
        }
      }
      else if (buffer[i] == '%' && i + 1 < buffer.length && buffer[i + 1] == 't') {
        i++;
        tabOffset += tabWidth;
      }
      else if (buffer[i] == '|') {
        // Clears the tab indent; a 127 break below keeps it, so wrapped text stays indented.
        testWidth = 0;
        testHeight += lineHeight;
        tabOffset = 0;
      }
      else if (buffer[i] == SCAN_BELL) {
        testWidth = 0;
        testHeight += lineHeight;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
        // These accented letters reuse substitute glyphs; charAt(i) matches buffer[i] only while
        // each char is one byte.
        if (text.charAt(i) == '\u00ea' || text.charAt(i) == '\u00fb' || text.charAt(i) == '\u00e2') {
          a = 'N';
        }
        if (text.charAt(i) == '\u00f4') {
          a = 'T';
        }
        if (text.charAt(i) == '\u00ee') {
          a = 'U';
        }
        // '^' plus u, d, r or l selects glyph 'I', 'J', 'L' or 'K'. Any other char keeps a, and a
        // trailing '^' ends drawing.
        if (buffer[i] == 0x5E) { // ^
          i++;
          if (i >= buffer.length) {
            return;
          }
          switch (buffer[i]) {
          case 'u':
            a = 'I';
            break;
          case 'd':
            a = 'J';
            break;
          case 'r':
            a = 'L';
            break;
          case 'l':
            a = 'K';
            break;
          default:
          }
        }
        if (a >= 0) {
          // these glyphs are drawn 3 pixels higher
          int raise;
          if (a >= 56 && a != 64 && a != 72) {
            raise = -3;
          }
          else {
            raise = 0;
          }
          fontWidget.data.draw(fontWidget, a, x + testWidth + tabOffset, y + testHeight + raise, 0, g);
          // These two letters get a second glyph drawn over the base one, without the raise.
          if (text.charAt(i) == '\u00fb') {
            fontWidget.data.draw(fontWidget, 20, x + testWidth + tabOffset, y + testHeight, 0, g);
          }
          else if (text.charAt(i) == '\u00e2') {
            fontWidget.data.draw(fontWidget, 0, x + testWidth + tabOffset, y + testHeight, 0, g);
          }
          testWidth += (SpriteData.cache[row].entries[a * 3 + 1] & 0xFF) + letterGap;
        }
        else {
          // Chars with no glyph (charMap below 0) advance by spaceWidth.
          testWidth += spaceWidth;
        }
      }
    }
  }

  /**
   * Draws the text top to bottom, one glyph under the other.
   */
  public static final void drawLabel(Graphics g, String text, int x, int y, int color) {
    // Each glyph advances down by its column a * 3 + 2 plus letterGap. Only selectors '1' and '2'
    // are recognised here.
    int testWidth = 0;
    int testHeight = 0;
    setFontIndex(color);
    final byte row = 35;
    byte[] buffer = null;
    buffer = text.getBytes();
    byte a = 0;
    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] == '_') {
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case '1':
          setFontIndex(1);
          break;
        case '2':
          setFontIndex(2);
          break;
        default:
          setFontIndex(0);
        }
        continue;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
      }
      if (buffer[i] == 0x5E) { // ^
        i++;
        if (i >= buffer.length) {
          return;
        }
        switch (buffer[i]) {
        case 'u':
          a = 'I';
          break;
        case 'd':
          a = 'J';
          break;
        case 'r':
          a = 'L';
          break;
        case 'l':
          a = 'K';
          break;
        }
      }
      if (a < 0) {
        testHeight += spaceWidth;
      }
      else {
        fontWidget.data.draw(fontWidget, a, x + testWidth, y + testHeight, 0, g);
        testHeight += (SpriteData.cache[row].entries[a * 3 + 2] & 0xFF) + letterGap;
      }
    }
  }

  /**
   * Sums glyph widths plus letterGap, with spaceWidth for unmapped chars; '_' and its selector add
   * nothing. Example: two glyphs of width 5 with the default gap -1 give 8.
   */
  public static final int measureWidth(String text) {
    int testWidth = 0;

    final byte row = 35;
    byte[] buffer;
    buffer = null;
    buffer = text.getBytes();
    byte a = 0;

    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] == '_') {
        i++; // skip the font selector after '_'
        continue;
      }
      else {
        a = charMap[buffer[i] & 0xFF];
      }
      if (a < 0) {
        testWidth += spaceWidth;
      }
      else {
        testWidth += (SpriteData.cache[row].entries[a * 3 + 1] & 0xFF) + letterGap;
      }
    }
    return testWidth;
  }

  /**
   * Each value is cast to byte, so it must lie in -128..127.
   */
  private static void setMetrics(int letter, int space, int tab, int line) {
    letterGap = (byte)letter;
    spaceWidth = (byte)space;
    tabWidth = (byte)tab;
    lineHeight = (byte)line;
  }

  private static void useDefaultMetrics() {
    letterGap = Scene.DEFAULT_LETTER_SPACING;
    spaceWidth = Scene.DEFAULT_SPACE_WIDTH;
    tabWidth = Scene.DEFAULT_TAB_WIDTH;
    lineHeight = Scene.DEFAULT_LINE_HEIGHT;
  }

  /**
   * Repeated calls with the same scheme do nothing. Only fonts[1] is rebuilt. Unlisted schemes
   * leave both colors 0, so matching pixels become fully transparent.
   */
  public static final void setColorScheme(int scheme) {
    if (styleIndex == scheme) {
      return;
    }
    styleIndex = scheme;
    int fill = 0;
    int border = 0;
    switch (styleIndex) {
    case 0:
      fill = 0xFF3F00CB;
      border = 0xFFFFFFFF;
      break;
    case 1:
      fill = 0xFFFFFFFF;
      border = 0xFF800505;
      break;
    case 2:
      fill = 0xFF0000FF;
      border = 0xFFFFFFFF;
      break;
    case 3:
      fill = 0xFFFFFFFF;
      border = 0xFF000000;
      break;
    case 5:
      fill = 0xFF808080;
      border = 0xFF4C4C4C;
      break;
    }
    fonts[1] = recolorFont(fill, border);
    System.gc();
  }

  /**
   * The glyph table and charMap are reloaded on every call; fonts[0] is built only once.
   */
  private static void initFonts() {
    SpriteData.cache[35] = null;
    loadImage(97);
    setBank(NO_ENTRY);
    charMap = getRecordBytes(97);
    if (fonts[0] == null) {
      loadImage(7);
      loadImage(38);
      setBank(NO_ENTRY);
      fonts[0] = loadImage(38);
      fontWidget = new Widget(7, NO_ENTRY);
      fontWidget.image = fonts[0];
      releaseImage(38);
      releaseImage(7);
      setBank(NO_ENTRY);
      // fonts[0] must already be set, since both recolors copy it; styleIndex starting at -1 keeps
      // this call from being skipped.
      setColorScheme(0);
      fonts[5] = recolorFont(0xff808080, 0xff4c4c4c);
      useDefaultMetrics();
    }
  }

  static int counter;
  static byte fontFlag;
  static boolean audioEnabled;
  static boolean paused;
	static int keysPressed;
	static int keysDown;
	static int keyEventReadIndex;
	static int keyEventWriteIndex;
	static int keyStatusFlags;
	static int keyEventTimer;
	static int displayState = 0;
	static boolean gameLogicFlag;
	static int[] keyEventQueue = new int[16];
	static int[] sinTable;
	static int[] recipTable;
	static Unit unitHead = null;
	static Widget loadedWidget;
	static Unit loadedUnit;
	static Unit unitTail = null;
	static int levelStart = 0;
	static int levelCount;
	static int levelPieceNums;
	static int[] anchorPos = null;
	static int blockToggle;
	static int upperBlockIndex;
	static int lowerBlockIndex;
	static int waypointCount;
	static int pendingKeys;
	static int outMask;
	static int stateValue;
	static int stateStep;
	static boolean stateFlag;
	static int stateTimer;
	static boolean optionFlag;
	static boolean toggleFlag;
	static int[] scratchValues = null;
	static boolean drawFlag;
	static boolean soundFlag;
	static byte[] spriteInfo;
	static boolean cueBallPocketed;
	static boolean dirty3;
	static Unit[] fixedCells = new Unit[6];
	static Unit[] ballShadows = new Unit[16];
	static int gameFrameDelta;

	private static final int BLOCK_SEQ_FIRST = 18;

	// Queues a key event; bit 31 marks a press (status 1), a clear bit a release (status 0). A full
	// queue is flushed instead.
	private final static void pushEvent(int keyBits, int status) {
		keyEventTimer = 0;
		if (status == 0) keyStatusFlags = -1;
		// The queue is a 16-slot ring that keeps one slot empty, so write + 1 == read means full.
		// On overflow every unread event is dropped and the key state reset, instead of
		// overwriting the oldest event.
		if ((keyEventWriteIndex + 1 & 0xF) == keyEventReadIndex) {
			keyEventReadIndex = keyEventWriteIndex;
			keysPressed = 0;
			keyStatusFlags = 0;
			keyEventTimer = 0;
			return;
		} else if (keyBits <= 0 || keyBits >= 0x800000) {
			return;
		}
		keyEventQueue[keyEventWriteIndex] = (status << 31) | keyBits;
		keyEventWriteIndex = keyEventWriteIndex + 1 & 0xF;
	}

	private final static void updateKeys(boolean flush) {
		int toggled = 0;
		int stalled = 0;
		boolean repeat = false;
		if (keysDown != 0) {
			// The frame delta is capped at 127 so one long stall cannot fire a repeat early. A
			// repeat fires once 400 has built up while a key is held and gameLogicFlag is set.
			keyEventTimer += Math.min(gameFrameDelta, 127);
			if (keyEventTimer >= 400 && gameLogicFlag) {
				keyEventTimer = 0;
				repeat = true;
			}
		}
		while (keyEventReadIndex != keyEventWriteIndex && stalled == 0) {
			int press = keyEventQueue[keyEventReadIndex] >>> 31;
			int mask = keyEventQueue[keyEventReadIndex] & 0x7fffffff;
			// Each key is flipped at most once per call. A later event for a key already flipped
			// this call is handled here, so a press and release arriving in one frame still show
			// as separate states.
			if ((toggled & mask) != 0 && !flush) {
				if (press == 1) {
					if (((keysDown ^ toggled) & mask) == 0) toggled ^= mask;
					keyEventReadIndex = keyEventReadIndex + 1 & 0xF;
				} else {
					int scan;
					// A later copy of this event takes its place; with none, it waits for the next
					// call (the search starts after it, or it would always find itself).
					for (scan = keyEventReadIndex + 1 & 0xF;
							scan != keyEventWriteIndex
									&& keyEventQueue[scan] != keyEventQueue[keyEventReadIndex];
							scan = scan + 1 & 0xF)
						;
					if (scan == keyEventWriteIndex) {
						stalled = 1;
					} else {
						keyEventReadIndex = keyEventReadIndex + 1 & 0xF;
					}
				}
			} else {
				// Flip the key only when the event disagrees with the state it would have now: a
				// press wants the bit set, a release wants it clear.
				if (((keysDown ^ toggled) & mask) != (press == 1 ? mask : 0)) toggled ^= mask;
				keyEventReadIndex = keyEventReadIndex + 1 & 0xF;
			}
		}
		// keysPressed keeps the state from before this update, so keysDown & ~keysPressed gives
		// newly pressed keys.
		keysPressed = keysDown;
		keysDown ^= toggled;
		if (repeat) {
			// On auto-repeat every held key looks newly pressed, because keysDown & ~(~keysDown)
			// == keysDown.
			keysPressed = ~keysDown;
		}
	}

	private final static int keyMask(int cmd) {
		// For digit keys this leaves the digit value 0..9. Other codes give values outside that
		// range.
		keyStatusFlags = cmd - 48;
		// Digits '0'..'9' map to bits 0..9, '#' to 1024 and '*' to 2048. Codes 8 and -5 share
		// 2097152. Unknown codes return 0, which pushEvent drops.
		switch (cmd) {
		case -7:
			return 16384;
		case -6:
			return 32768;
		case -3:
			return 262144;
		case -2:
			return 1048576;
		case -5:
			return 2097152;
		case -4:
			return 524288;
		case -1:
			return 131072;
		case 42:
			return 2048;
		case 35:
			return 1024;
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
		case 8:
			return 2097152;
		}
		return 0;
	}

	/**
	 * Returns isqrt(|value|) << 7, which is the root in the same 14-bit fixed point. For example
	 * 65536 (4.0) gives 256 << 7 = 32768 (2.0). The sign of the input is kept.
	 */
	final static int sqrtFixed(int value) {
		int magnitude = Math.abs(value);
		int root = 0;
		if (magnitude == 0) return 1;
		if (magnitude >= 65536) {
			if (magnitude >= 16777216) {
				if (magnitude >= 268435456) {
					if (magnitude >= 1073741824) {
						if (magnitude < Integer.MAX_VALUE) {
							root = recipTable[magnitude >> 24] << 8;
						} else {
							return 1023;
						}
					} else {
						root = recipTable[magnitude >> 22] << 7;
					}
				} else if (magnitude >= 67108864) {
					root = recipTable[magnitude >> 20] << 6;
				} else {
					root = recipTable[magnitude >> 18] << 5;
				}
			} else if (magnitude >= 1048576) {
				if (magnitude >= 4194304) {
					root = recipTable[magnitude >> 16] << 4;
				} else {
					root = recipTable[magnitude >> 14] << 3;
				}
			} else if (magnitude >= 262144) {
				root = recipTable[magnitude >> 12] << 2;
			} else {
				root = recipTable[magnitude >> 10] << 1;
			}
			// The table entry, scaled by the branch's shift, is a first estimate. One Newton step
			// refines it, and the check below rounds down.
			root = (root + 1 + magnitude / root) / 2;
			if (root * root > magnitude) --root;
			root <<= 7;
		} else if (magnitude >= 256) {
			if (magnitude >= 4096) {
				if (magnitude >= 16384) {
					root = 1 + (recipTable[magnitude >> 8] >> 0);
				} else {
					root = 1 + (recipTable[magnitude >> 6] >> 1);
				}
			} else if (magnitude >= 1024) {
				root = 1 + (recipTable[magnitude >> 4] >> 2);
			} else {
				root = 1 + (recipTable[magnitude >> 2] >> 3);
			}
			if (root * root > magnitude) --root;
			root <<= 7;
		} else {
			root = recipTable[magnitude] >> 4;
			root <<= 7;
		}
		return value > 0 ? root : -root;
	}

	final static int sinLookup(int angle) {
		// A turn is 256 steps. The table holds one quarter wave, and angle 64 reads index 64, so
		// it needs at least 65 entries.
		angle &= 0xff;
		if (angle < 64) return sinTable[angle];
		else if (angle < 128) return sinTable[128 - angle];
		else if (angle < 192) return -sinTable[angle - 128];
		return -sinTable[256 - angle];
	}

	final static int cosLookup(int angle) {
		angle &= 0xff;
		if (angle < 64) return sinTable[64 - angle];
		else if (angle < 128) return -sinTable[angle - 64];
		else if (angle < 192) return -sinTable[192 - angle];
		return sinTable[angle - 192];
	}

	private final static int cosFixed(int angle) {
		// Uses the quarter-turn identity with 1048576 == 64 << 14.
		return sinFixed(1048576 - angle);
	}

	// Interpolated table lookup; the low 14 bits of the angle are the fraction.
	private final static int sinFixed(int angle) {
		int fraction = angle & 0x3fff;
		angle >>= 14;
		int index = angle & 0xff;
		int low = cosLookup(index);
		int high = cosLookup(index + 1);
		angle = low + (int) (((long) fraction * (long) (high - low)) >> 14);
		return angle;
	}

	private final static void loadMathTables() {
		if (sinTable == null) {
			markUsed(103);
			markUsed(104);
			setBank(-1);
			byte data[] = getRecordBytes(103);
			int count = data.length >> 2;
			sinTable = new int[count];
			int offset = 0;
			int i = 0;
			while (i < count) {
				sinTable[i] = readBigEndianInt(data, offset);
				++i;
				offset += 4;
			}
		}

		if (recipTable == null) {
			byte data[] = getRecordBytes(104);
			int count = data.length >> 2;
			recipTable = new int[count];
			int offset = 0;
			int i = 0;
			while (i < count) {
				recipTable[i] = readBigEndianInt(data, offset);
				++i;
				offset += 4;
			}
			releaseImage(104);
			releaseImage(103);
		}
	}

	// Arctangent of a 14-bit fixed-point ratio, in 1/256 of a turn.
	private final static int atanFixed(int ratio) {
		// 16384 is 1.0. Beyond ±1, atan(x) = ±quarter - atan(1/x), and 2^42 / r >> 14 is 1/r in
		// 14-bit fixed point.
		if (ratio > 16384) return 64 - atanFixed((int) (0x40000000000L / (long) ratio >> 14));
		if (ratio < -16384) return 192 - atanFixed((int) (0x40000000000L / (long) ratio >> 14));
		int scaled = ratio << 2;
		long squared = (long) scaled * scaled >> 16;
		long coef = (1365L * squared >> 16) - 5579L;
		coef = (coef * squared >> 16) + 11805L;
		coef = (coef * squared >> 16) - 21646L;
		coef = (coef * squared >> 16) + 65527L;
		coef = (coef * scaled >> 16 << 8) / 411775L;
		// The result is masked to 0..255, so a negative angle wraps; for example -1 becomes 255.
		return (int) (coef & 0xffL);
	}

	/**
	 * dy / dx is formed in 14-bit fixed point. A negative dx mirrors about a half turn (128). When
	 * dx is 0 the result is 64, or 192 for negative dy, so (0,0) gives 64.
	 */
	final static int angleOf(int dy, int dx) {
		if (dx == 0) {
			if (dy < 0) return 192;
			return 64;
		} else if (dx < 0) {
			return (128 - atanFixed((int) (((long) dy << 28) / (long) -dx >> 14))) & 0xff;
		}
		return atanFixed((int) (((long) dy << 28) / (long) dx >> 14)) & 0xff;
	}

	private boolean hasSavedState(int recordId) {
		boolean validState = false;
		try {
			String res[] = RecordStore.listRecordStores();
			if (res != null) {
				for (int i = 0; i < res.length; i++) {
					if (res[i].compareTo("GLPool2DSaveBeta") == 0) {
						byte b[] = loadState(recordId);
						// A record whose first byte is -1 counts as no save. Any exception also
						// gives false.
						if (b == null || b[0] == -1)
							validState = false;
						else
							validState = true;
					}
				}
			}
		} catch (Exception e) {
		}

		return validState;
	}

	private static boolean saveState(int rs, byte[] b, int i) {
		RecordStore guiGamePreferences = null;
		try {
			guiGamePreferences = RecordStore.openRecordStore("GLPool2DSaveBeta", true);
			// Empty records are added until the store holds more than rs records, so setRecord(rs)
			// has a record to replace. Only b[0..i) is stored, and any failure returns false.
			for (; guiGamePreferences.getNumRecords() - 1 < rs;)
				guiGamePreferences.addRecord(null, 0, 0);
			guiGamePreferences.setRecord(rs, b, 0, i);
			guiGamePreferences.closeRecordStore();
			guiGamePreferences = null;
			return true;
		} catch (Throwable localThrowable) {
		}
		return false;
	}

	/**
	 * Returns null when the store is missing or has no record at rs.
	 */
	private static byte[] loadState(int rs) {
		byte noSavedState[] = null;
		try {
			RecordStore GUIGamePreferences = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
			if (rs <= GUIGamePreferences.getNumRecords() - 1)
				noSavedState = GUIGamePreferences.getRecord(rs);
			GUIGamePreferences.closeRecordStore();
			GUIGamePreferences = null;
		}
		catch (Exception localException) {
		}
		return noSavedState;
	}

	final static int[] makeVector(int x, int y) {
		return new int[] { x, y };
	}

	final static int[] copyVector(int v[]) {
		return new int[] { v[0], v[1] };
	}

	private final static void assignVector(int a[], int b[]) {
		a[0] = b[0];
		a[1] = b[1];
	}

	final static void setVector(int v[], int x, int y) {
		v[0] = x;
		v[1] = y;
	}

	final static int vectorLength(int v[]) {
		if (v[0] == 0) return Math.abs(v[1]);
		if (v[1] == 0) return Math.abs(v[0]);
		// Axis-aligned vectors skip the square root.
		return sqrtFixed((int) ((v[0] * (long) v[0]) >> 14) + (int) ((v[1] * (long) v[1]) >> 14));
	}

	final static int vectorLengthSq(int v[]) {
		return (int) ((v[0] * (long) v[0]) >> 14) + (int) ((v[1] * (long) v[1]) >> 14);
	}

	final static void normalize(int v[]) {
		int val = vectorLength(v);
		// A zero-length vector becomes (0, 0) instead of dividing by zero.
		if (val != 0) {
			v[0] = (int) ((((long) v[0] << 28) / val) >> 14);
			v[1] = (int) ((((long) v[1] << 28) / val) >> 14);
		} else {
			v[0] = 0;
			v[1] = 0;
		}
	}

	final static void addVector(int v[], int other[]) {
		v[0] += other[0];
		v[1] += other[1];
	}

	final static void subtractVector(int v[], int other[]) {
		v[0] -= other[0];
		v[1] -= other[1];
	}

	final static void scaleVector(int v[], int factor) {
		v[0] = (int) ((v[0] * (long) factor) >> 14);
		v[1] = (int) ((v[1] * (long) factor) >> 14);
	}

	final static void divideVector(int v[], int divisor) {
		// A divisor of 0 throws ArithmeticException.
		v[0] = (int) ((((long) v[0] << 28) / divisor) >> 14);
		v[1] = (int) ((((long) v[1] << 28) / divisor) >> 14);
	}

	final static int dotProduct(int v[], int other[]) {
		return (int) ((v[0] * (long) other[0]) >> 14) + (int) ((v[1] * (long) other[1]) >> 14);
	}

	final static void perpendicular(int v[]) {
		int temp = v[0];
		// Turns (x, y) into (-y, x), a quarter turn.
		v[0] = -v[1];
		v[1] = temp;
	}

	private final static void rotateVector(int v[], int angle) {
		int s = sinFixed(angle);
		int c = cosFixed(angle);
		int temp = v[0];
		v[0] = (int) ((temp * (long) s) >> 14) - (int) ((v[1] * (long) c) >> 14);
		v[1] = (int) ((temp * (long) c) >> 14) + (int) ((v[1] * (long) s) >> 14);
	}

	private final static int readLevelByte(int rs) {
		int value = 0;
		value = (getRecordBytes(rs)[levelStart++]) & 0xff;
		levelStart = 0;
		return value;
	}

	// Reads one level entry; returns the next slot, or -1 after the last one.
	private final static int parseLevelEntry(int rs, int slot) {
		byte[] data = getRecordBytes(rs);
		byte[] extra = null;
		int spritePriority = -1;
		int priority = 0;
		// A count byte is followed by seven columns of that length, then the extra bytes.
		if (levelStart == 0) {
			levelCount = (data[levelStart++] & 0xff);
			levelPieceNums = levelStart + (levelCount * 7);
		}

		int next = slot;
		if (next < levelCount) {
			int spriteInitFrame = data[levelStart + (levelCount * 1)] & 0xf;
			int spriteAnimInterval = (data[levelStart + (levelCount * 1)] & 0xf0) >> 4;
			byte guiType = data[levelStart + (levelCount * 2)];
			int xPos = data[levelStart + (levelCount * 3)] & 0xff
					| (data[levelStart + (levelCount * 4)] & 0xff) << 8;
			int yPos = data[levelStart + (levelCount * 5)] & 0xff
					| (data[levelStart + (levelCount * 6)] & 0xff) << 8;
			int numPieces = data[levelStart + (levelCount * 0)] & 0xff;
			if (numPieces > 0) {
				int i = 0;
				extra = new byte[numPieces];
				for (i = 0; i < numPieces; i++) {
					extra[i] = data[levelPieceNums++];
				}

			}

			levelStart++;
			loadedWidget = null;
			if (guiType != 25 && guiType != 26) {
				// spriteInfo holds 9 bytes per type: two big-endian ints, then one byte.
				int infoOffset = 9 * guiType;
				loadedWidget = new Widget(readBigEndianInt(levelBytes, infoOffset + 0),
						readBigEndianInt(levelBytes, infoOffset + 4), spritePriority, priority, false,
						levelBytes[infoOffset + 8]);
				loadedWidget.configure(guiType, xPos, yPos, -99, spriteInitFrame, -99, 1, 0,
						true);
			}

			loadedUnit = null;
			boolean isBall = guiType >= 0 && guiType <= 15;
			if (isBall) {
				loadedUnit = new Unit(1, null);
				// y is negated, and positions become 14-bit fixed point.
				loadedUnit.setPosition(xPos << 14, -yPos << 14);
				setVector(loadedUnit.cornerA, xPos << 14, -yPos << 14);
				balls[guiType] = loadedUnit;
				ballShadows[guiType] = new Unit(balls[guiType]);
			} else if (guiType == 25) {
				// Type 25 needs three extra bytes: an x offset, a y offset and a cell index from 0
				// to 5.
				byte offsetX = extra[0];
				byte offsetY = extra[1];
				byte cellIndex = extra[2];
				loadedUnit = new Unit(2, null);
				loadedUnit.setPosition(xPos << 14, -yPos << 14);
				setVector(loadedUnit.cornerA, (xPos + offsetX) << 14, -(yPos + offsetY) << 14);
				fixedCells[cellIndex] = loadedUnit;
				next = slot + 1;
				if (next >= levelCount) {
					next = -1;
					levelStart = 0;
				}
				return next;
			} else if (guiType == 26) {
				if (anchorPos != null) {
					loadedUnit = new Unit(8, null);
					assignVector(loadedUnit.cornerA, anchorPos);
					setVector(loadedUnit.cornerB, xPos << 14, -yPos << 14);
					// Segments run from the previous anchor to this point. Segments 0, 4, 8 and so
					// on go to the upper list starting at index 18, the rest to the lower list.
					if (blockToggle++ % 4 == 0) {
						Unit.blockTiles[BLOCK_SEQ_FIRST + upperBlockIndex++] = loadedUnit;
					} else {
						Unit.blockTiles[lowerBlockIndex++] = loadedUnit;
					}

					assignVector(loadedUnit.heading, loadedUnit.cornerB);
					subtractVector(loadedUnit.heading, anchorPos);
					normalize(loadedUnit.heading);
					assignVector(loadedUnit.cornerC, loadedUnit.heading);
					perpendicular(loadedUnit.cornerC);
				}
				// Extra bit 1 clear makes this point a waypoint. Bit 0 set ends the chain;
				// otherwise this point starts the next segment.
				if ((extra[0] & 2) == 0) {
					loadedUnit = new Unit(16, null);
					loadedUnit.setPosition(xPos << 14, -yPos << 14);
					Unit.waypoints[waypointCount++] = loadedUnit;
				}
				if ((extra[0] & 1) != 0) {
					anchorPos = null;
				} else {
					anchorPos = makeVector(xPos << 14, -yPos << 14);
				}

				loadedUnit.slot = guiType;
				next = slot + 1;
				if (next >= levelCount) {
					next = -1;
					levelStart = 0;
				}
				return next;
			}

			Unit entryUnit = loadedUnit;
			loadedUnit.actor = loadedWidget;
			loadedUnit.slot = guiType;
			// Units that are not types 25 or 26 are chained through parent, in file order from
			// unitHead.
			if (unitTail == null) {
				unitHead = loadedUnit;
				unitTail = unitHead;
				loadedUnit.parent = null;
			} else {
				unitTail.parent = loadedUnit;
				loadedUnit.parent = null;
				unitTail = loadedUnit;
			}

			switch (guiType) {
			case 0:
				cueBall = loadedUnit;
				break;
			case 8:
				eightBall = loadedUnit;
				break;
			}
		}

		extra = null;
		next = slot + 1;
		if (next >= levelCount) {
			next = -1;
			levelStart = 0;
		}
		return next;
	}

	/**
	 * All units are first retired, then each entry but the pockets and cushion points revives the
	 * first chained unit whose slot matches its type, so every such type must already be in the
	 * chain. Only balls get their position back and finished cleared.
	 */
	private final static void reloadLevel(int rs) {
		byte[] data = null;
		Unit unit = unitHead;
		Unit prev = null;
		while (unit != null) {
			unit.finished = true;
			unit.arrived = true;
			unit.actor.unregister();
			prev = unit;
			unit = prev.parent;
		}

		int cursor = 0;
		markUsed(rs);
		setBank(-1);
		data = getRecordBytes(rs);
		int count = data[cursor++] & 0xff;
		int pieceStart = cursor + count * 7;
		for (int i = 0; i < count; i++) {
			byte sequence = data[cursor + count * 1];
			byte entryType = data[cursor + count * 2];
			int xPos = data[cursor + count * 3] & 0xff
					| (data[cursor + count * 4] & 0xff) << 8;
			int yPos = data[cursor + count * 5] & 0xff
					| (data[cursor + count * 6] & 0xff) << 8;
			cursor += 1;
			// parseLevelEntry chains no pocket (25) or cushion point (26).
			if (entryType == 25 || entryType == 26)
				continue;
			for (unit = unitHead; unit.slot != entryType; unit = unit.parent)
				;
			unit.arrived = false;
			unit.target = null;
			unit.priority = 3;
			if (entryType != 25 && entryType != 26) {
				unit.actor.sequence = sequence;
				unit.actor.posX = xPos;
				unit.actor.posY = yPos;
				unit.actor.frameIndex = 0;
				unit.actor.frameCounter = 0;
				unit.actor.pendingSequence = -1;
			}

			if (entryType >= 0 && entryType <= 15) {

				unit.setPosition(xPos << 14, -yPos << 14);
				setVector(unit.cornerA, xPos << 14, -yPos << 14);
				unit.finished = false;
			}

			unit.update();
			prev = unit;
		}

		prev = null;
		data = null;
	}

	private final static boolean isMovableBall(Unit u) {
		return u.type == 1 && !u.finished && u != cueBall;
	}

	// Marks balls that left the table area; the cue ball may be kept back by pending keys.
	private final static boolean flagOutOfPlay() {
		boolean flagged = false;
		for (int index = 15; index >= 0; --index) {
			// Balls already in outMask and balls with a target are skipped.
			if (((outMask >> index) & 1) != 0 || balls[index].target != null)
				continue;
			Unit u = balls[index];
			// Bounds are in 14-bit fixed point with a 3.25 margin: x runs from 15 to 101, and -y
			// from 13 to 190.
			if (u.x + 53248 >= 245760 && u.x - 53248 <= 1654784
					&& -u.y + 53248 >= 212992 && -u.y - 53248 <= 3112960)
				continue;
			if (index == 0) {
				cueBallPocketed = true;
				ballInHand = false;
				// While pendingKeys bit 0x1000 is set, the cue ball is marked pocketed but not
				// added to outMask, so it is checked again on the next call.
				if ((pendingKeys & 0x1000) != 0) {
					flagged = false;
					continue;
				}
			}
			outMask |= 1 << index;
			dirty3 = true;
			flagged = true;
		}

		return flagged;
	}
    static StringBuffer textBuffer;
    private static Widget overlay;
    static int pendingTicks;
    static Unit unitList = null;
    static int queueDepth;
    static int maxSlots;
    static int minSlots;
    static int eventFlags;
    static int recordMode;
    static int outCount;
    static boolean paintReady;
    static int[] pocketState = new int[8];
    static int[] pocketCounter = new int[2];
    static Unit[] unitArray;
    static int fullScreenCount;
    static int activeCount;
    static boolean gameOverFlag;
    static int gameMode;
    static int difficulty2;
    static byte moveCooldown;
    static boolean autoMode;
    static byte lastTarget;
    static byte direction;
    static Widget[] boardViews;
    static Widget[] arrowSprites;
    static int imageIdA;
    static int imageIdB;
    static int maskA;
    static int blockedMask;
    static int levelId;
    static int[] continueSlots = new int[2];
    static int lastSlot;
    static boolean autoRepeat;
    static boolean holdStart;
    static boolean holdEnd;
    static boolean hasSpecial;
    static boolean holdReleased;
    static int threshold;
    static int[][] bonusTable = new int[2][4];
    static boolean hasBonusA;
    static boolean hasBonusB;
    static int comboCount;
    static int pairCount;
    static int bonusIndex;
    static String[] bonusLabels = new String[5];
    static boolean canPlay2 = true;
    static boolean dirty2;
    static int[][] levelStats = new int[3][8];

    // Evaluates the event flags raised by the last shot and advances the turn state.
    private static final void stepGame() {
        // Captured once, so the pocketCounter and continueSlots lookups below use the player who
        // was current on entry, even after the turn block at 208 runs.
        int i1 = currentPlayer;
        moveCooldown--;
        if ((eventFlags & 1) == 0 && autoRepeat && missedEveryBall()) {
            // 0x4202 includes bit 0x4000, so the cue-ball block just below also runs in this same
            // call.
            eventFlags |= 0x4202;
            imageIdA = 4390960;
        }
        if ((eventFlags & 0x4000) != 0 && difficulty2 == 2) {
            cueBallPocketed = true;
            ballInHand = false;
            // Counts consecutive calls with bit 0x4000 in mode 2; any other call resets it at 100.
            // On the third, 0x608 also sets bit 8, which the block at 105 then sees.
            if (++pocketCounter[i1] == 3) {
                imageIdA = 4390961;
                imageIdB = 4390967;
                eventFlags |= 0x608;
                eventFlags |= 0x200;
                eventFlags |= 0x400;
            } else if ((eventFlags & 0x40) == 0) {
                imageIdA = 4390960;
                eventFlags |= 0x200;
            }
        } else {
            pocketCounter[i1] = 0;
        }
        if ((eventFlags & 0x10000) != 0) {
            autoMode = false;
        }
        if ((eventFlags & 8) != 0) {
            direction = 1;
            if (gameMode == 1) {
                canPlay2 = false;
            }
            if (gameMode == 1 && Stats[activeRow][3] < threshold && currentPlayer != 0) {
                canPlay2 = true;
            }
        }
        if ((eventFlags & 0x10) != 0) {
            direction = 2;
            if (gameMode == 1) {
                canPlay2 = false;
            }
            if (gameMode == 1 && Stats[activeRow][3] < threshold && currentPlayer == 0) {
                canPlay2 = true;
            }
        }
        if ((eventFlags & 0x20) != 0) {
            direction = 3;
        }
        if ((eventFlags & 1) != 0 || !ballsMoving && (eventFlags & 0x10000) != 0) {
            ballsMoving = false;
            if (difficulty2 == 1) {
                canPlay = true;
            }
            cueBallPocketed = true;
            ballInHand = false;
            updatePending = true;
            // The cue ball's position is saved before the reset calls and restored at 150, so it
            // ends where it was.
            int[] is = new int[2];
            is[0] = cueBall.x;
            is[1] = cueBall.y;
            if (difficulty2 == 0) {
                resetSlots();
                queueEvent(111);
            } else if (difficulty2 == 1) {
                resetSlots();
                queueEvent(111);
                applyRules();
            } else if (difficulty2 == 2) {
                queueEvent(112);
            }
            clearOverlay();
            updateScores();
            syncBall();
            cueBall.setPosition(is[0], is[1]);
            cueBall.actor.unregister();
        }
        if ((eventFlags & 0x40) != 0 || (eventFlags & 0x4000) != 0) {
            if (difficulty2 == 1) {
                canPlay = true;
            }
            cueBallPocketed = true;
            ballInHand = false;
            if ((eventFlags & 0x1000) != 0) {
                gameOverFlag = true;
            }
            if ((eventFlags & 0x40) != 0 && (eventFlags & 0x10000) == 0) {
                gameOverFlag = true;
                bonusPending = true;
                bonusIndex = 5;
                bonusTimer = 0;
                bonusShown = false;
            }
        }
        if ((eventFlags & 0x80) != 0) {
            int i2;
            int i3;
            if ((eventFlags & 0x100) != 0) {
                // Bit 0x100 swaps which player is passed first to initReels.
                i2 = 1 - currentPlayer;
                i3 = currentPlayer;
            } else {
                i2 = currentPlayer;
                i3 = 1 - currentPlayer;
            }
            initReels(i2, i3);
        }
        if (autoRepeat && ballsMoving && (difficulty2 == 0 || difficulty2 == 1)) {
            int i2 = 1;
            int i3 = 1;
            // Each player's flag stays 1 only if no unfinished type-1 unit has its slot bit in
            // that player's word 0. Each player owns four pocketState ints, starting at player <<
            // 2.
            for (Unit unit = unitList; unit != null; unit = unit.parent) {
                if (unit.type == 1 && !unit.finished) {
                    if ((pocketState[(currentPlayer << 2) + 0] & 1 << unit.slot) != 0) {
                        i2 = 0;
                    }
                    // Additive binds tighter than shift, so this is (1 - currentPlayer) << 2, the
                    // other player's base.
                    if ((pocketState[(1 - currentPlayer << 2) + 0] & 1 << unit.slot) != 0) {
                        i3 = 0;
                    }
                }
            }
            if (i2 != 0 && (eventFlags & 8) == 0 && (eventFlags & 0x10) == 0) {
                flagArray[currentPlayer] = true;
                // 256 is bit 8 alone.
                pocketState[(currentPlayer << 2) + 1] = 256;
                pocketState[(currentPlayer << 2) + 0] = 256;
                arrowSprites[currentPlayer].frameIndex = 8;
            }
            if (i3 != 0 && (eventFlags & 0x10) == 0 && (eventFlags & 8) == 0) {
                flagArray[1 - currentPlayer] = true;
                pocketState[(1 - currentPlayer << 2) + 1] = 256;
                pocketState[(1 - currentPlayer << 2) + 0] = 256;
                arrowSprites[1 - currentPlayer].frameIndex = 8;
            }
        }
        if ((eventFlags & 2) != 0) {
            comboCount = 0;
            // moveCooldown drops by one at each call (81). A value of 2 keeps the turn for one
            // more call: 2 becomes 1 with no change, then 1 becomes 0 and the turn passes.
            if (moveCooldown <= 0) {
                boardViews[currentPlayer].unregister();
                nextLanguage();
                boardViews[currentPlayer].register();
                if (difficulty2 == 1 && autoRepeat && (eventFlags & 0x40000) != 0) {
                    moveCooldown = 2;
                } else {
                    moveCooldown = 1;
                }
            }
        } else {
            // Calls without bit 2 build comboCount, which feeds the combo bonus below.
            comboCount++;
            lastSlot = currentPlayer;
            if (moveCooldown <= 0) {
                moveCooldown = 1;
            }
        }
        if ((eventFlags & 0x800) != 0) {
            autoRepeat = false;
        } else {
            autoRepeat = true;
        }
        if ((eventFlags & 0x20000) != 0 && difficulty2 == 2) {
            dirty2 = true;
            byte previousTarget = lastTarget;
            lastTarget = computeMode();
            arrowSprites[currentPlayer].frameIndex = (short) lastTarget;
            arrowSprites[1 - currentPlayer].frameIndex = (short) lastTarget;
            if (ballsMoving) {
                // Pocket words are rewritten only when the target changed or is 1, as the single
                // bit 1 << lastTarget.
                if (previousTarget != lastTarget || lastTarget == 1) {
                    arrowSprites[0].looping = false;
                    arrowSprites[currentPlayer].register();
                    arrowSprites[1 - currentPlayer].register();
                    arrowSprites[currentPlayer].dirty = true;
                    arrowSprites[1 - currentPlayer].dirty = true;
                    pocketState[(currentPlayer << 2) + 1] = 1 << lastTarget;
                    pocketState[(1 - currentPlayer << 2) + 1] = 1 << lastTarget;
                }
            } else if (previousTarget != lastTarget || lastTarget == 1) {
                pocketState[(currentPlayer << 2) + 1] = 1 << lastTarget;
                pocketState[(1 - currentPlayer << 2) + 1] = 1 << lastTarget;
            }
        }
        // The bonus is scored only while this player's continueSlots entry is -1, balls are moving
        // and the turn did not pass.
        if (continueSlots[i1] == -1 && (difficulty2 == 2 || (eventFlags & 0x2000) != 0) && (eventFlags & 2) == 0 && pairCount > 0 && ballsMoving
                && (eventFlags & 0x10) == 0 && difficulty != 3 && difficulty != 56 && difficulty != 5) {
            int i2 = 0;
            bonusIndex = -1;
            int i3 = 0;
            if (pairCount > 1) {
                // Each pair after the first adds 1 to row 0 and 500 to row 1. For example,
                // pairCount 3 adds 2 and 1000.
                bonusTable[0][3] += pairCount - 1;
                bonusTable[1][3] += (pairCount - 1) * 500;
                i2 += pairCount - 1;
                bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653089)).append(" X").append(pairCount).toString();
                bonusPending = true;
            }
            if (comboCount > 1) {
                // A combo of exactly 2 earns 2 and 200. Longer combos earn 1 and 100 per call, but
                // still add comboCount - 1 to the weight.
                if (comboCount == 2) {
                    bonusTable[0][2] += 2;
                    bonusTable[1][2] += 200;
                } else {
                    bonusTable[0][2]++;
                    bonusTable[1][2] += 100;
                }
                i2 += comboCount - 1;
                bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653088)).append(" x").append(comboCount).toString();
                bonusPending = true;
            }
            if (hasBonusA) {
                bonusTable[0][0]++;
                bonusTable[1][0] += 100;
                i2++;
                if (score == 1) {
                    bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653086)).append(" !").toString();
                } else {
                    bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653086)).append("!").toString();
                }
                bonusPending = true;
            }
            if (hasBonusB) {
                bonusTable[0][1]++;
                bonusTable[1][1] += 200;
                i2 += 2;
                if (score == 1) {
                    bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653087)).append(" !").toString();
                } else {
                    bonusLabels[i3++] = new StringBuffer().append(getLanguageName(4653087)).append("!").toString();
                }
                bonusPending = true;
            }
            // The summed weight picks bonusIndex 0 to 3, with 4 or more capped at 3. A weight of 0
            // leaves -1, so no bonus is shown. For example, pairCount 2 and comboCount 2 give 1 +
            // 1 = 2, so bonusIndex 1.
            switch (i2) {
                case 0:
                    break;
                case 1:
                    bonusIndex = 0;
                    break;
                case 2:
                    bonusIndex = 1;
                    break;
                case 3:
                    bonusIndex = 2;
                    break;
                default:
                    bonusIndex = 3;
                    break;
            }
            if (bonusIndex != -1) {
                bonusPending = true;
                bonusTimer = 0;
                bonusShown = false;
            }
        }
        tickTimers();
        // Bits 0x8000 and 1 end the movement phase. Bit 0x40000 ends it only when balls were not
        // already moving.
        if ((eventFlags & 0x8000) == 0 && (eventFlags & 1) == 0 && (ballsMoving || (eventFlags & 0x40000) == 0)) {
            if (!ballsMoving && autoRepeat && difficulty2 == 2) {
                holdStart = true;
            }
            if (!ballsMoving && autoRepeat && difficulty2 == 1) {
                holdReleased = true;
            }
            ballsMoving = true;
            if (difficulty2 == 0 || difficulty2 == 2) {
                canPlay = false;
            }
            if (hasSpecial && difficulty2 == 2) {
                hasSpecial = false;
                holdStart = false;
                if ((eventFlags & 0x40) != 0) {
                    holdEnd = false;
                } else {
                    holdEnd = true;
                }
            }
        } else {
            // Mode 2 keeps ballsMoving true here, unlike the other modes.
            if (difficulty2 != 2) {
                ballsMoving = false;
            } else {
                ballsMoving = true;
                canPlay = false;
            }
            if (difficulty2 == 1) {
                canPlay = true;
            }
            cueBallPocketed = true;
            ballInHand = false;
        }
        // Queued last, so imageIdA and imageIdB hold the values chosen anywhere above.
        if ((eventFlags & 0x200) != 0) {
            queueAction(imageIdA, 0);
        }
        if ((eventFlags & 0x400) != 0) {
            queueAction(imageIdB, 0);
        }
    }

    private static final boolean levelInRange() {
        // Levels 1 to 5 are exactly those given a pendingCount above 1 in configureLevel.
        return levelId >= 1 && levelId <= 5;
    }

    // Sets the ball masks and target count for the current level.
    private static final void configureLevel() {
        // -1 has every bit set, so levels without a case, such as 12, block no ball.
        maskA = -1;
        blockedMask = -1;
        pendingCount = 1;
        switch (levelId) {
            case 0:
                maskA = 256;
                break;
            case 1:
                pendingCount = 3;
                break;
            case 2:
                pendingCount = 5;
                break;
            case 3:
                pendingCount = 10;
                break;
            case 4:
                pendingCount = 5;
                // 15872 sets bits 9 to 13. 510 below sets bits 1 to 8.
                maskA = 15872;
                break;
            case 5:
                pendingCount = 8;
                maskA = 510;
                break;
            case 6:
            case 7:
            case 9:
                maskA = 12;
                break;
            case 8:
                maskA = 66;
                break;
            case 10:
                maskA = 16;
                // blockedMask is a superset of maskA here. For example, 17 is bits 0 and 4, and
                // maskA 16 is bit 4.
                blockedMask = 17;
                break;
            case 11:
                maskA = 2;
                blockedMask = 7;
                break;
            case 13:
                maskA = 48;
                blockedMask = 49;
                break;
            case 14:
                maskA = 8;
                break;
            default:
                break;
        }
        // Only player 0's word 1 is written. Player 1's word 1 is pocketState[5].
        pocketState[1] = maskA;
    }

    // Counts the balls hitMask marks (those that reached a cushion, all 17 bits once one is
    // pocketed), or in mode 1 the balls at or above the reference cell.
    private static final int countActive() {
        int i1 = 0;
        // The loop reads 17 bits of hitMask. In mode 1 the i2 < 16 check keeps the index inside
        // balls.
        for (int i2 = 0; i2 <= 16; i2++) {
            if ((hitMask >> i2 & 1) != 0 && difficulty2 != 1) {
                i1++;
            } else if (i2 < 16 && difficulty2 == 1 && balls[i2].y <= fixedCells[2].y) {
                i1++;
            }
        }
        return i1;
    }

    private final void resetPhase() {
        // Bit 1 makes stepGame run its end-of-shot reset. Outside mode 1, bit 2 also passes the
        // turn.
        eventFlags |= 1;
        eventFlags |= 0x200;
        imageIdA = 4390959;
        if (difficulty2 != 1) {
            eventFlags |= 0x400;
            imageIdB = 4390966;
            eventFlags |= 2;
        }
        setState(-1);
    }

    private static final void applyAutoMode() {
        if (difficulty2 == 1 && autoMode) {
            // Lowering 2 to 1 lets the decrement at the start of stepGame reach 0, so the turn
            // passes on the next step.
            if (moveCooldown == 2) {
                moveCooldown--;
            }
            // 0x50242 is bits 0x40000, 0x10000, 0x200, 0x40 and 2 together.
            eventFlags |= 0x50242;
            imageIdA = 4390960;
        }
    }
    static Unit firstUnit = null;
    static int displayFlags;
    static int cueCushionHits;
    static int pocketedMask;
    static boolean groupsOpen;
    /**
     * Four ints per player, read at (currentPlayer << 2) + k, so 8 entries cover players 0 and 1.
     * Only offsets 0 and 1 are read here. Bit n of each entry stands for ball number n.
     */
    static int[] playerMasks = new int[8];
    static int[] playerTotals = new int[2];
    static int hitMask;
    static int shotPocketMask;
    static boolean correctPocketHit;
    static boolean wrongPocketHit;
    static Unit[] currentEvents;
    static int eventType;
    static int eventBall;
    static int eventOtherBall;
    static int cycleCount;
    static int loopCount;
    static int challengeType;
    static int ruleSet;
    static byte shotPhase;
    static byte calledBall;
    static boolean nineBallPocketed;
    static Unit opponentUnit;
    static Unit playerUnit;
    static int messageId;
    static int subMessageId;
    static int selectionIndex;
    static int challengeKind;
    static int challengeStep;
    static int targetBallMask;
    static int allowedContactMask;
    static int challengeId;
    static int shotsLeft;
    static boolean retryShot;
    static boolean breakDone;
    static boolean firstHitValid;
    static boolean firstHitRecorded;
    static boolean compareScores;
    static boolean nineBallGame;
    static int firstHitBall;

    /*
     * Runs one step of the shot state machine: phase 0 enters the state,
     * phase 1 processes the current events (none left means the shot ended).
     */
    private final void handleStateEvent(int state, int phase, boolean flag) {
        // Every case returns on its own. A transition is always setState followed by return, so no
        // later check in the same case sees the event that caused it.
        switch (state) {
            case 0:
                if (phase == 1) {
                    // Phase 1 of state 0 only routes to the first rule state for the mode.
                    // gameMode 5 and any ruleSet outside 0..2 under mode 4 fall through to the
                    // challenge states below. Other modes stay in state 0.
                    switch (gameMode) {
                        case 3:
                            setState(22);
                            return;
                        case 4:
                            // ruleSet 0 and 1 route the same way: to the break state until
                            // breakDone, then to the open-table state while groupsOpen, then to
                            // the group state 11.
                            switch (ruleSet) {
                                case 0:
                                    if (!breakDone) {
                                        setState(1);
                                        return;
                                    }
                                    if (groupsOpen) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 1:
                                    if (!breakDone) {
                                        setState(1);
                                        return;
                                    }
                                    if (groupsOpen) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 2:
                                    setState(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            setState(21);
                            return;
                        default:
                            return;
                    }
                    if (challengeId == 12) {
                        setState(19);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (phase == 0) {
                    // On entry selectionIndex and displayFlags start from zero, so flags from an
                    // earlier shot cannot leak into this one.
                    selectionIndex = 0;
                    displayFlags = 0;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    // Under ruleSet 1 with ball in hand, the break state flags its result at once
                    // and still goes on reading events, so later checks can add to these flags.
                    if (ruleSet == 1 && ballInHand) {
                        // This step appears throughout: a shotPhase of 2 drops to 1, and any other
                        // value is left alone.
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        displayFlags |= 0x50602;
                        messageId = 4390960;
                        subMessageId = 4390964;
                    }
                    if (currentEvents == null) {
                        // The break result depends on how many balls reached a cushion (countActive
                        // of hitMask). Fewer than 2 under ruleSet 1, or fewer than 4 otherwise,
                        // sets the extra flags below.
                        int remaining = countActive();
                        if (ruleSet == 1) {
                            if (remaining < 2) {
                                // Bit 0x1 is set if a first contact was seen during the break, and
                                // bit 0x8000 if not. Exactly one of the two is added.
                                if (firstHitRecorded) {
                                    displayFlags |= 1;
                                } else {
                                    displayFlags |= 0x8000;
                                }
                                displayFlags |= 0x40600;
                                messageId = 4390958;
                                subMessageId = 4390964;
                                if (shotPhase == 2) {
                                    shotPhase--;
                                }
                            }
                        } else if (remaining < 4) {
                            if (firstHitRecorded) {
                                displayFlags |= 1;
                            } else {
                                displayFlags |= 0x8000;
                            }
                            displayFlags |= 0x600;
                            messageId = 4390958;
                            subMessageId = 4390964;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    // eventType is tested as a bit set. Any of 0x08, 0x10, 0x20 or 0x40 counts as
                    // a hit for hitMask.
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            // ruleSet 1 keeps hitMask as a run of ones, one per hit. Three hits
                            // give 0b111 = 7. Past 32 hits it stays at -1.
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            // The other rule sets set one bit per ball number. Hits by balls 2 and
                            // 5 give 0b100100 = 36.
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        // A pocket event for ball 0 moves the break into state 3. This is checked
                        // before the 8-ball so that the cue-ball case wins.
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(3);
                            return;
                        }
                        // The 8-ball is handed off at once, except under ruleSet 2, where it
                        // counts like any other pocketed ball.
                        if (ruleSet != 2 && eventBall == 8) {
                            resetPhase();
                            return;
                        }
                        // Setting the low 20 bits makes hitMask non-zero and covers every ball bit
                        // 0..15. Any test on hitMask after a pocketed ball then passes.
                        hitMask |= 0xfffff;
                        setState(2);
                        return;
                    }
                    if (eventType == 128) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(4);
                        return;
                    }
                    if (eventType == 1) {
                        // Under ruleSet 2 only the first contact is kept. Its non-cue ball is
                        // compared with calledBall, so a contact reported as (0, n) or (n, 0)
                        // gives the same result.
                        if (ruleSet == 2) {
                            if (!firstHitRecorded) {
                                firstHitRecorded = true;
                                firstHitBall = eventBall;
                                if (firstHitBall == 0) {
                                    firstHitBall = eventOtherBall;
                                }
                                firstHitValid = firstHitBall == calledBall;
                            }
                        } else {
                            firstHitRecorded = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry clears the per-shot hit record. Bit 0x2000 is OR-ed in, so flags set
                    // in state 0 survive.
                    displayFlags |= 0x2000;
                    firstHitRecorded = false;
                    hitMask = 0;
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // State 2 is reached after a ball other than the cue or the 8 was pocketed
                        // on the break. The active-ball threshold of 4 does not apply under
                        // ruleSet 1.
                        if (countActive() < 4 && ruleSet != 1) {
                            displayFlags |= 0x603;
                            messageId = 4390958;
                            subMessageId = 4390964;
                        } else if (ruleSet == 2) {
                            displayFlags |= 0x20000;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(3);
                            return;
                        }
                        if (ruleSet != 2 && eventBall == 8) {
                            resetPhase();
                            return;
                        }
                        hitMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    // State 3 follows a pocketed cue ball on the break. It uses the same
                    // thresholds as state 1 (2 for ruleSet 1, 4 otherwise) but sets a different
                    // group of bits.
                    if (currentEvents == null) {
                        int remaining = countActive();
                        if (ruleSet == 1) {
                            if (remaining < 2) {
                                displayFlags |= 0x40643;
                                messageId = 4390958;
                                subMessageId = 4390964;
                            } else {
                                displayFlags |= 0x42;
                            }
                        } else if (remaining < 4) {
                            messageId = 4390958;
                            subMessageId = 4390964;
                            displayFlags |= 0x643;
                        } else {
                            displayFlags |= 0x42;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        // The 8-ball is handed off even under ruleSet 2 here, unlike in states 1
                        // and 2.
                        if (eventBall == 8) {
                            resetPhase();
                            return;
                        }
                        if (eventBall != 0) {
                            hitMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // State 4 is entered on a type-128 event during the break. It always ends
                        // the shot with the same flags and messages.
                        displayFlags |= 0x9642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        resetPhase();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    // refreshTargets runs on every phase-1 pass of the group states, before the
                    // end-of-shot test. Targets are therefore current when the verdict is set.
                    refreshTargets();
                    if (currentEvents == null) {
                        if (ruleSet == 1 && (displayFlags & 0x40000) != 0) {
                            displayFlags |= 0x44000;
                        }
                        // An open-table shot with no hit recorded while shotPhase is 1 adds the
                        // 0x44200 flags.
                        if (hitMask == 0 && shotPhase == 1) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(8);
                            return;
                        }
                        // Pocketing the 8-ball on an open table ends the shot at once with bit
                        // 0x10.
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                        if (ruleSet == 0) {
                            // 0xfe00 covers balls 9..15. Both rule-set branches apply the same
                            // test, so any of those balls adds bit 0x100.
                            if ((1 << eventBall & 0xfe00) != 0) {
                                displayFlags |= 0x100;
                            }
                        } else if ((1 << eventBall & 0xfe00) != 0) {
                            displayFlags |= 0x100;
                        }
                        displayFlags |= 0x80;
                        setState(7);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(9);
                        return;
                    }
                    if (eventType == 1) {
                        // A first contact between the cue and the 8-ball, in either order, is
                        // taken as valid under ruleSet 0 or 1 and moves to state 7. A later
                        // contact with the 8-ball is ignored.
                        if (eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0) {
                            if (!firstHitRecorded) {
                                firstHitRecorded = true;
                                if (ruleSet == 0 || ruleSet == 1) {
                                    firstHitValid = true;
                                    displayFlags |= 0x4000;
                                    setState(7);
                                    return;
                                }
                            }
                        } else if (!firstHitRecorded) {
                            // The first contact with any other ball clears hitMask. Only hits
                            // after the first contact are counted.
                            hitMask = 0;
                            firstHitRecorded = true;
                            firstHitBall = eventBall;
                            if (firstHitBall == 0) {
                                firstHitBall = eventOtherBall;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    displayFlags |= 0x2000;
                    firstHitRecorded = false;
                    // 65278 = 0xFEFE sets bits 1..7 and 9..15 and leaves out 0 and 8. On an open
                    // table the current player's offset-0 mask therefore holds every ball except
                    // the cue and the 8.
                    playerMasks[(currentPlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        // If the first hit was valid and no ball was pocketed in state 7, the 0x80
                        // bit is replaced by the 0x44202 group.
                        if (firstHitValid && shotPhase == 1) {
                            displayFlags &= ~0x80;
                            displayFlags |= 0x44202;
                            messageId = 4390960;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            displayFlags &= ~0x80;
                            displayFlags |= 2;
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(8);
                            return;
                        }
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x40042;
                        if (ruleSet == 1) {
                            displayFlags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        // Plain assignment, not OR: every flag set so far this shot is dropped,
                        // and only bit 0x10 remains.
                        displayFlags = 16;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x41642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        if (ruleSet == 1 && (displayFlags & 0x40000) != 0) {
                            displayFlags |= 0x44000;
                        }
                        // With shotPhase at 1, the flags are added when there was no first
                        // contact, or when there were no hits after it and nothing was pocketed.
                        if (shotPhase == 1 && (!firstHitRecorded || hitMask == 0 && shotPocketMask == 0)) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        // shotPocketMask records every ball pocketed in this shot, cue ball
                        // included. It is cleared only when state 11 is entered.
                        shotPocketMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            setState(13);
                            return;
                        }
                        // A pocketed ball from the player's own offset-0 mask goes to state 12.
                        // Any other non-cue, non-8 ball goes to state 17.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            displayFlags |= 0x2000;
                            setState(12);
                            return;
                        }
                        setState(17);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(15);
                        return;
                    }
                    if (eventType == 1 && !firstHitRecorded) {
                        hitMask = 0;
                        firstHitRecorded = true;
                        firstHitBall = eventBall;
                        if (firstHitBall == 0) {
                            firstHitBall = eventOtherBall;
                        }
                        // The first contact is valid unless its ball is in the player's offset-1
                        // mask.
                        firstHitValid = (playerMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
                        // A valid first contact flags the shot early when shotPhase is 1 or under
                        // ruleSet 0. Without that, the early flags are not set here.
                        if (firstHitValid && (shotPhase == 1 || ruleSet == 0)) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                            displayFlags |= 2;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    shotPocketMask = 0;
                    firstHitRecorded = false;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        if (firstHitValid) {
                            if (shotPhase == 1) {
                                displayFlags |= 0x44200;
                                messageId = 4390960;
                            }
                            displayFlags |= 2;
                        } else if (ballInHand && ruleSet == 1) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        shotPocketMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    refreshTargets();
                    // Once the 8-ball is down after a valid first hit, the result is settled at
                    // once, before the remaining events are read.
                    if (firstHitValid) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (currentEvents == null) {
                        // The shot is judged only after it settles. If any unit other than
                        // playerUnit is still on the table and belongs to the player's offset-0
                        // mask, the result is bit 0x10.
                        for (Unit unit = unitHead; unit != null; unit = unit.next) {
                            if (isMovableBall(unit) && unit != playerUnit
                                    && (playerMasks[(currentPlayer << 2) + 0] & 1 << unit.slot) != 0) {
                                displayFlags |= 0x10;
                                setState(-1);
                                return;
                            }
                        }
                        // Under ruleSet 1 with bit 0x10000 already set, the end bits 0x200 and 0x2
                        // and the message are cleared in favour of bit 0x10. Otherwise bit 0x8 is
                        // added.
                        if ((displayFlags & 0x10000) != 0 && ruleSet == 1) {
                            messageId = 0;
                            displayFlags &= ~0x200;
                            displayFlags &= ~2;
                            displayFlags |= 0x10;
                        } else {
                            displayFlags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry to state 13 resets displayFlags to exactly 0x2000, dropping flags from
                    // the earlier states of this shot.
                    displayFlags = 8192;
                    return;
                }
                return;
            case 14:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        displayFlags |= 0x40042;
                        if (ruleSet == 1) {
                            displayFlags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        // The 8-ball going down after the cue ball clears the end bits 0x200,
                        // 0x400 and 0x2 and keeps only the added 0x10.
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            displayFlags &= ~0x200;
                            displayFlags &= ~0x400;
                            displayFlags &= ~2;
                            setState(-1);
                            return;
                        }
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            displayFlags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x41642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    // The own-ball check comes first. When the 8-ball is in the player's offset-0
                    // mask, it takes this branch and does not end the shot.
                    if (eventType == 2 && (playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                        displayFlags |= 0x2000;
                    } else if (eventType == 2 && eventBall == 8) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            // The 8-ball ends the shot with bit 0x8 if it belongs to the current
                            // player, or bit 0x10 if not.
                            if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                                displayFlags |= 8;
                            } else {
                                displayFlags |= 0x10;
                            }
                            setState(-1);
                            return;
                        }
                        displayFlags |= 0x2000;
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            setState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // A shot is used up whenever a challenge shot settles, before the result
                        // is judged.
                        shotsLeft--;
                        int ballIndex;
                        // find a target ball that is still on the table
                        for (ballIndex = 1; ballIndex < 16
                                && ((targetBallMask & 1 << ballIndex) == 0 || balls[ballIndex].finished); ballIndex++) {}
                        if (ballIndex == 16) {
                            // With all targets down, challenges 2 and 14 also need at least one
                            // pocketing in the required pocket and none elsewhere. Other
                            // challenges pass outright.
                            if (challengeId != 14 && challengeId != 2 || correctPocketHit && !wrongPocketHit) {
                                displayFlags |= 8;
                            } else {
                                displayFlags |= 0x200;
                                messageId = 4390953;
                                displayFlags |= 0x10;
                            }
                        } else if (shotsLeft == 0) {
                            displayFlags |= 0x200;
                            switch (challengeId) {
                                case 0:
                                    messageId = 4390948;
                                    break;
                                case 10:
                                    messageId = 4390949;
                                    break;
                                case 11:
                                    messageId = 4390950;
                                    break;
                                case 13:
                                    messageId = 4390951;
                                    break;
                                case 14:
                                    messageId = 4390952;
                                    break;
                                default:
                                    messageId = 4390945;
                                    break;
                            }
                            displayFlags |= 0x10;
                        } else {
                            if (challengeId == 2 && (!correctPocketHit || wrongPocketHit)) {
                                displayFlags |= 0x200;
                                if (wrongPocketHit) {
                                    messageId = 4390953;
                                } else {
                                    messageId = 4390947;
                                }
                                displayFlags |= 0x10;
                            }
                            // The challenge still has shots left. retryShot is set even when
                            // challenge 2 has just failed.
                            retryShot = true;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && (targetBallMask & 1 << eventBall) != 0) {
                        // Only the pocket of the first event in currentEvents is checked.
                        // Challenge 14 requires pocket slot 2, and challenge 2 accepts any slot
                        // except 0 and 1.
                        if (challengeId == 14 && currentEvents[0].pocket == pockets[2]
                                || challengeId == 2 && currentEvents[0].pocket != pockets[0]
                                        && currentEvents[0].pocket != pockets[1]) {
                            correctPocketHit = true;
                        } else {
                            wrongPocketHit = true;
                        }
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x200;
                        if (challengeType != 1) {
                            messageId = 4390943;
                        } else {
                            messageId = 4390956;
                        }
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x1200;
                        messageId = 4390944;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // An allowedContactMask of exactly 15 skips the check. Otherwise both balls in
                    // a contact must be in the mask.
                    if (eventType == 1 && allowedContactMask != 15
                            && ((allowedContactMask & 1 << eventBall) == 0
                                    || (allowedContactMask & 1 << eventOtherBall) == 0)) {
                        displayFlags |= 0x200;
                        messageId = 4390955;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    correctPocketHit = false;
                    wrongPocketHit = false;
                    displayFlags = 0;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x210;
                        messageId = 4390947;
                        setState(-1);
                        return;
                    }
                    // Challenge 12 fails on any hit of type 0x78 before a ball is pocketed.
                    if ((eventType & 0x78) != 0) {
                        displayFlags |= 0x200;
                        messageId = 4390954;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                        // After any non-cue ball is pocketed, scoring moves to state 20. Further
                        // pocket events are not checked there.
                        setState(20);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x1210;
                        messageId = 4390944;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    displayFlags = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Success requires all seven of balls 2, 3, 4, 6, 9, 10 and 11 to be
                        // pocketed when the shot settles. Anything less ends without bit 0x8 or
                        // 0x10.
                        if (balls[2].finished && balls[3].finished && balls[4].finished && balls[6].finished
                                && balls[9].finished && balls[10].finished && balls[11].finished) {
                            displayFlags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        displayFlags |= 0x210;
                        messageId = 4390954;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Ball 3 must be down. Kind 1 also needs ball 1, and kind 4 needs
                        // challengeStep to have reached 4.
                        if (balls[3].finished && (challengeKind != 1 || balls[1].finished)
                                && (challengeKind != 4 || challengeStep == 4)) {
                            displayFlags |= 8;
                        } else {
                            displayFlags |= 0x10;
                        }
                        setState(-1);
                        return;
                    }
                    if (challengeKind != 2 && eventType == 256) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // This applies only to the first contact, and a first contact that includes
                    // ball 3 as eventBall always passes. Kind 1 also passes when eventBall is 1.
                    // Kind 2 is never checked here.
                    if ((challengeKind == 1 && eventBall != 1 || challengeKind != 2 && challengeKind != 1)
                            && eventType == 1 && eventBall != 3 && !firstHitRecorded) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (challengeKind == 2 && !ballInHand) {
                        ballInHand = false;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 1) {
                        firstHitRecorded = true;
                    }
                    return;
                }
                if (phase == 0) {
                    firstHitValid = false;
                    firstHitRecorded = false;
                    displayFlags = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Scores are compared only when the cue ball made 1 to 3 hits of type
                        // 0x78. Zero hits, or 4 or more, always take the fixed result below.
                        if (cueCushionHits >= 1 && cueCushionHits < 4) {
                            if (compareScores) {
                                displayFlags &= ~0x800;
                                // Equal scores take the third branch, which sets its own message
                                // pair and bit 0x800.
                                if (playerUnit.owner.score > opponentUnit.owner.score) {
                                    displayFlags |= 0x60a;
                                    messageId = 4390969;
                                    subMessageId = 4390974;
                                } else if (playerUnit.owner.score < opponentUnit.owner.score) {
                                    displayFlags |= 0x608;
                                    messageId = 4390969;
                                    subMessageId = 4390974;
                                } else {
                                    displayFlags |= 0xe22;
                                    messageId = 4390971;
                                    subMessageId = 4390976;
                                }
                            } else {
                                displayFlags |= 0x802;
                            }
                            setState(-1);
                            return;
                        }
                        displayFlags |= 0x60a;
                        messageId = 4390972;
                        subMessageId = 4390977;
                        displayFlags &= ~0x800;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0 && eventBall == 0) {
                        // Only hits with the cue ball as eventBall are counted.
                        cueCushionHits++;
                    }
                    return;
                }
                if (phase == 0) {
                    cueCushionHits = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (phase == 1) {
                    // After the break, ball-0 pocket and type-128 events move to state 25. Before
                    // the break they end the shot directly.
                    if (breakDone) {
                        if (currentEvents == null) {
                            if (!nineBallGame) {
                                displayFlags |= 0x4200;
                                messageId = 4390960;
                            }
                            displayFlags |= 2;
                            setState(-1);
                            return;
                        }
                        if (eventType == 2 && eventBall == 0) {
                            displayFlags |= 0x40;
                            setState(25);
                            return;
                        }
                        if (eventType == 128 && eventBall == 0) {
                            messageId = 4390957;
                            displayFlags |= 0x1200;
                            setState(25);
                            return;
                        }
                    } else {
                        if (currentEvents == null) {
                            displayFlags |= 0xc202;
                            messageId = 4390960;
                            setState(-1);
                            return;
                        }
                        if (eventBall == 0 && (eventType == 2 || eventType == 128)) {
                            messageId = 4390958;
                            displayFlags |= 0x8242;
                            setState(-1);
                            return;
                        }
                    }
                    if (eventType == 1) {
                        // Whichever ball in the first contact is not the cue ball is compared with
                        // calledBall. Outside nineBallGame, a mismatch goes to state 25.
                        firstHitBall = eventBall == 0 ? eventOtherBall : eventBall;
                        if (!nineBallGame && firstHitBall != calledBall) {
                            setState(25);
                            return;
                        }
                        setState(24);
                        return;
                    }
                    // In nineBallGame, ball 9 going down before any contact still marks
                    // nineBallPocketed.
                    if (eventType == 2 && eventBall == 9 && nineBallGame) {
                        pocketedMask |= 1 << eventBall;
                        nineBallPocketed = true;
                    }
                    return;
                }
                if (phase == 0) {
                    pocketedMask = 0;
                    return;
                }
                return;
            case 24:
                if (phase == 1) {
                    if (currentEvents == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int hitCount = 0;
                                // Counts the set bits 0..16 of hitMask, that is, how many distinct
                                // balls were hit. A hitMask of 0b10110 gives 3.
                                for (int bit = 0; bit <= 16; bit++) {
                                    hitCount += hitMask >> bit & 1;
                                }
                                // A break with fewer than 4 distinct balls hit and nothing
                                // pocketed gets the 0xc202 flags.
                                if (hitCount < 4) {
                                    displayFlags |= 0xc202;
                                    messageId = 4390960;
                                    setState(-1);
                                    return;
                                }
                                displayFlags &= ~0x4600;
                                displayFlags |= 2;
                                setState(-1);
                                return;
                            }
                            if (hitMask == 0 && !nineBallGame) {
                                displayFlags |= 0x4200;
                                messageId = 4390960;
                            } else {
                                displayFlags &= ~0x4600;
                            }
                            displayFlags |= 2;
                            setState(-1);
                            return;
                        }
                        // Bit 9 of pocketedMask is ball 9. Outside nineBallGame it counts as a
                        // win, and in nineBallGame it only marks nineBallPocketed.
                        if ((pocketedMask >> 9 & 1) != 0) {
                            if (!nineBallGame) {
                                displayFlags |= 8;
                                displayFlags &= ~2;
                            } else {
                                nineBallPocketed = true;
                            }
                        } else {
                            // The 0x20000 bit is set only if calledBall was among the balls
                            // pocketed. pocketedMask is then cleared for the next shot.
                            if ((pocketedMask >> calledBall & 1) != 0) {
                                displayFlags |= 0x20000;
                            }
                            pocketedMask = 0;
                            if (!nineBallGame) {
                                displayFlags &= ~2;
                            }
                        }
                        displayFlags &= ~0x4600;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x40;
                        setState(25);
                        return;
                    }
                    // Pocket events for non-cue balls feed pocketedMask. Other events of type 0x78
                    // feed hitMask and clear the 0x4600 bits set on entry.
                    if (eventType == 2 && eventBall != 0) {
                        pocketedMask |= 1 << eventBall;
                    } else if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                        displayFlags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    // Entry assumes the shot failed. The 0x4200 bits and the message stay unless a
                    // later hit or pocket clears bits 0x4600.
                    messageId = 4390960;
                    displayFlags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    if (currentEvents == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int hitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    hitCount += hitMask >> bit & 1;
                                }
                                displayFlags |= 0x8000;
                            }
                            displayFlags |= 2;
                        } else if ((pocketedMask >> 9 & 1) != 0) {
                            nineBallPocketed = true;
                            displayFlags |= 2;
                            displayFlags &= ~0x400;
                        } else {
                            // Before the break, any pocketed ball other than 9 sets 0x20000. After
                            // it, only calledBall does.
                            if ((pocketedMask >> calledBall & 1) != 0 || !breakDone) {
                                displayFlags |= 0x20000;
                            }
                            pocketedMask = 0;
                            displayFlags |= 2;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall != 0) {
                        pocketedMask |= 1 << eventBall;
                    }
                    return;
                }
                if (phase == 0) {
                    displayFlags |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }
    private static int serial = -1;
    static int tickCounter = 0;
    // Bit flags describing the shot currently being rated
    static int shotFlags;
    // Four ints per player; +0 and +1 hold ball number masks used to filter targets
    static int[] playerBallMasks = new int[8];
    static int loadStep;
    static boolean pauseFlag;
    static int cursorIndex;
    static int redrawCount;
    static int animationStep;
    static int messageIndex;
    int slotCount;
    static int screenIndex;
    static int searchStage;
    static int searchStep;
    // Shot parameters: 9 levels of 14 values each
    static int[] levelXP;
    // First and last entry index produced by each search stage
    static int[][] stageRanges = new int[5][2];
    static Unit scanUnit;
    static int bestShotScore;
    static int bestShotIndex;
    // Entry pool: [0] unit, [1] position, [2] direction, [3] parent entry, [4] cached evaluation
    static Object[][] anchors = new Object[60][5];
    static int currentCount;
    static int turnCounter;
    // Three ints per candidate shot: entry index, evaluated value, weight
    static int[] arrayUtil1 = new int[24];
    static int numTargets;
    static boolean ignoreFilters;
    static int phaseValue;
    static int skipMask = 0;
    public static Image offscreenImage = null;
    static boolean redrawNeeded;
    static int[] playerFlags = new int[8];
    static int x;
    static Unit trackedUnit;
    static byte targetBallNumber;
    static boolean aimAtContact;
    static int[] aimOffset = makeVector(0, 0);
    static int[] aimDirection = makeVector(0, 0);
    static int contactCount;
    static int[] playerLevels = new int[2];

    private static final void loadAiTables() {
        int index = 0;
        byte[] data = loadResource(91);
        levelXP = new int[126];
        int level = 0;
        while (level < 9) {
            int param = 0;
            while (param < 14) {
                if (param <= 6) {
                    // Percentages become Q14 fractions: 50 gives (50 << 14) / 100 = 8192.
                    levelXP[level * 14 + param] = (readBigEndianInt(data, index) << 14) / 100;
                    index += 4;
                } else if (param == 11) {
                    levelXP[level * 14 + param] = (readBigEndianInt(data, index) << 14) / 100;
                    index += 4;
                } else if (param <= 10) {
                    // Params 7 to 10 are whole numbers scaled to Q14; 12 and 13 are single
                    // unsigned bytes. Each level reads 12 ints and 2 bytes, 50 bytes, so 450 in
                    // all.
                    levelXP[level * 14 + param] = readBigEndianInt(data, index) << 14;
                    index += 4;
                } else {
                    levelXP[level * 14 + param] = data[index++] & 0xff;
                }
                ++param;
            }
            ++level;
        }
        data = null;
        buildEntries();
    }

    private static final int addEntry(Unit unit, int[] position, int[] direction, int[] evaluation, Object[] parent) {
        Object[] entry = anchors[currentCount];
        entry[0] = unit;
        if (entry[1] == null) {
            entry[1] = new int[2];
        }
        if (position != null) {
            assignVector((int[]) entry[1], position);
        } else {
            setVector((int[]) entry[1], 0, 0);
        }
        if (entry[2] == null) {
            entry[2] = new int[2];
        }
        if (direction != null) {
            assignVector((int[]) entry[2], direction);
        } else {
            setVector((int[]) entry[2], 0, 0);
        }
        entry[4] = evaluation;
        entry[3] = parent;
        return currentCount++;
    }

    private static final int pushIndex(int entryIndex) {
        arrayUtil1[numTargets * 3 + 0] = entryIndex;
        return numTargets++;
    }

    /**
     * Rates an entry in Q14 fixed point (16384 = 1.0) by walking its parent chain. Result slots:
     * [0] quality, [1] accumulated length, [2] required power.
     */
    private static final int evaluateEntry(Object[] entry) {
        if (entry[4] != null) {
            return ((int[]) entry[4])[0];
        }
        // The result is cached before recursing, so a chain rated 0 keeps returning 0. Root
        // entries must already hold an evaluation, since their parent is null.
        int[] result = new int[4];
        entry[4] = result;
        Object[] parent = (Object[]) entry[3];
        result[0] = evaluateEntry(parent);
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int[] parentResult = (int[]) parent[4];
        int[] direction = copyVector((int[]) entry[2]);
        Unit parentUnit = (Unit) parent[0];
        int[] parentDirection = copyVector((int[]) parent[2]);
        result[1] = vectorLength(direction);
        result[2] = parentResult[2];
        normalize(direction);
        normalize(parentDirection);
        int cosine = 16384;
        if (parentUnit.type == 8) {
            // A type 8 parent doubles the required power: (p << 28) / 8192 >> 14 equals p * 2, so
            // 1638 becomes 3276.
            result[2] = (int) (((long) parentResult[2] << 28) / 8192L >> 14);
        } else if (parentUnit.type == 1) {
            if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                cosine = dotProduct(direction, parentDirection);
            }
            // A cosine of 0 or less means a cut of 90 degrees or more, which cannot send the
            // parent ball along its path, so the chain is rated 0.
            if (cosine <= 0) {
                result[0] = 0;
                return 0;
            }
            // Power is divided by the Q14 cosine and quality multiplied by it: at cosine 8192 (60
            // degrees) power 1638 becomes 3276 and quality 16384 becomes 8192.
            result[2] = (int) (((long) result[2] << 28) / cosine >> 14);
            result[0] = (int) ((long) parentResult[0] * cosine >> 14);
        }
        result[2] = Unit.slideAlongNormal(result[2], result[1]);
        result[1] += parentResult[1];
        // Required power above 32768, 2.0 in Q14, rejects the chain.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        entry[4] = result;
        return result[0];
    }

    /**
     * Fills the quality and weight slots of candidate targetIndex and returns their product; 0
     * means rejected, and callers then drop the candidate and its entries.
     */
    private final int scoreEntry(int targetIndex) {
        int base = targetIndex * 3;
        Object[] entry = anchors[arrayUtil1[base + 0]];
        Unit previous = (Unit) ((Object[]) entry[3])[0];
        arrayUtil1[base + 1] = evaluateEntry(entry);
        if (arrayUtil1[base + 1] == 0) {
            arrayUtil1[base + 2] = 0;
            return 0;
        }
        // Param 6 of the player's level is the minimum quality a shot must reach.
        if (arrayUtil1[base + 1] < levelXP[playerLevels[currentPlayer] * 14 + 6]) {
            arrayUtil1[base + 2] = 0;
            return 0;
        }
        int viaCushion = 0;
        int bounces = -1;
        int totalLength = 0;
        Object[] link = anchors[arrayUtil1[base + 0]];
        // Reset so updateShotFlags sees only the contacts recorded for this chain.
        contactCount = 0;
        for (; link != null; link = (Object[]) link[3]) {
            Unit linkUnit = (Unit) link[0];
            totalLength += vectorLength((int[]) link[2]);
            bounces++;
            if (linkUnit.type == 8) {
                viaCushion = 1;
            }
            if (previous != null && linkUnit != null) {
                if (linkUnit.type != 1) {
                    addCollision(previous, linkUnit);
                    linkUnit = previous;
                } else {
                    addCollision(linkUnit, previous);
                }
            }
            previous = linkUnit;
        }
        updateShotFlags();
        // Weight starts at 1.0; flag 8 quadruples it, the other flags halve or quarter it, and
        // flag 0x10 without 0x20 rejects the shot.
        arrayUtil1[base + 2] = 16384;
        if ((shotFlags & 8) != 0) {
            arrayUtil1[base + 2] <<= 2;
        } else {
            if ((shotFlags & 0x40) != 0) {
                arrayUtil1[base + 2] >>= 1;
            }
            if ((shotFlags & 0x2000) == 0 && gameMode != 2) {
                arrayUtil1[base + 2] >>= 1;
            } else if ((shotFlags & 0x2000) == 0 && (shotFlags & 0x20000) == 0 && gameMode == 2) {
                arrayUtil1[base + 2] >>= 1;
            }
            if ((shotFlags & 0x40000) != 0 || (shotFlags & 0x4000) != 0) {
                arrayUtil1[base + 2] >>= 1;
            }
            if ((shotFlags & 2) != 0) {
                arrayUtil1[base + 2] >>= 1;
            }
            if ((shotFlags & 0x20) != 0) {
                arrayUtil1[base + 2] >>= 2;
            } else if ((shotFlags & 0x10) != 0) {
                arrayUtil1[base + 2] = 0;
                return 0;
            }
        }
        if (viaCushion != 0) {
            // Any type 8 link in the chain halves quality (8192 = 0.5).
            arrayUtil1[base + 1] = (int) (arrayUtil1[base + 1] * 8192L >> 14);
        }
        if (totalLength > 0) {
            // Quality scales by 1 - totalLength / 28835840; a total length of 14417920 gives
            // factor 8192 and halves it.
            arrayUtil1[base + 1] = (int) ((long) arrayUtil1[base + 1] * (16384 - (int) (((long) totalLength << 28) / 28835840L >> 14)) >> 14);
        }
        if (bounces > 1) {
            // 4398046511104 is 2^42, so the factor is 16384 / (bounces - 1): two bounces leave
            // quality unchanged, three halve it.
            arrayUtil1[base + 1] = (int) ((long) arrayUtil1[base + 1] * (int) (4398046511104L / (bounces - 1 << 14) >> 14) >> 14);
        }
        int rating = arrayUtil1[base + 1];
        // Runs once, multiplying quality by the weight in slot base + 2.
        for (int factor = 2; factor < 3; factor++) {
            rating = (int) ((long) rating * arrayUtil1[base + factor] >> 14);
        }
        return rating;
    }

    private static final void prepareTarget(int targetIndex) {
        Object[] entry = anchors[arrayUtil1[targetIndex * 3 + 0]];
        int[] evaluation = (int[]) entry[4];
        // With aimAtContact the aim points from the cue ball at the parent entry's unit; otherwise
        // it follows the stored shot direction.
        if (aimAtContact) {
            Object[] parent = (Object[]) entry[3];
            if (parent != null) {
                Unit contact = (Unit) parent[0];
                setVector(aimDirection, contact.x - cueBall.x, contact.y - cueBall.y);
            } else {
                assignVector(aimDirection, (int[]) entry[2]);
            }
        } else {
            assignVector(aimDirection, (int[]) entry[2]);
        }
        int level = playerLevels[currentPlayer];
        int spread = levelXP[level * 14 + 11];
        if (spread != 0) {
            // The random part is 0 to 2^24 - 1, so the remainder runs 0 to 2 * spread - 2 and the
            // angle from 2 - spread to spread; spread 3 gives -1 to 3.
            int angle = spread - (random.nextInt() & 0xffffff) % ((spread << 1) - 1);
            rotateVector(aimDirection, angle);
        }
        shotPower = jitter(evaluation[2]);
        setVector(aimOffset, 0, 0);
        aimLocked = false;
    }

    private static final boolean isPathClear(Unit unit) {
        // Mode 1 holds only for these probe tests and is reset to 0 before returning.
        unit.probe.collisionMode = 1;
        int result;
        // Long moves are tested in two halves
        if (Math.abs(unit.probe.delta[1]) > 1769472) {
            setVector(unit.probe.delta, unit.probe.delta[0] >> 1, unit.probe.delta[1] >> 1);
            result = Unit.findCollisions(Unit.playerCopies, 1024, false, true, false);
            // The second half, from the midpoint, is tested only when the first half is clear;
            // position and full delta are restored afterwards.
            if (result >= 1016) {
                unit.probe.setPosition(unit.probe.x + unit.probe.delta[0], unit.probe.y + unit.probe.delta[1]);
                result = Unit.findCollisions(Unit.playerCopies, 1024, false, true, false);
                unit.probe.setPosition(unit.x, unit.y);
            }
            setVector(unit.probe.delta, unit.probe.delta[0] << 1, unit.probe.delta[1] << 1);
        } else {
            result = Unit.findCollisions(Unit.playerCopies, 1024, false, true, false);
        }
        unit.probe.collisionMode = 0;
        // A result of 1016 or more counts as no blocking collision.
        if (result >= 1016) {
            return true;
        }
        return false;
    }

    // Tries to reach the target entry by bouncing off each of the four cushions
    private final void resolveSegment(Unit unit, Object[] target) {
        unit.probe.x = unit.x;
        unit.probe.y = unit.y;
        unit.probe.delta[0] = 0;
        unit.probe.delta[1] = 0;
        int[] targetPos = (int[]) target[1];
        // Only targets inside the table bounds, x 299008 to 1601536 and y -3059712 to -266240, are
        // tried.
        if (targetPos[0] >= 299008 && targetPos[0] <= 1601536 && targetPos[1] >= -3059712 && targetPos[1] <= -266240) {
            int[] bounce = new int[2];
            for (int side = 0; side < 4; side++) {
                // Each success adds two entries, so stopping at 58 keeps the pool within its 60
                // slots.
                if (currentCount >= 58) {
                    unit.probe.delta[0] = 0;
                    unit.probe.delta[1] = 0;
                    return;
                }
                unit.probe.setPosition(unit.x, unit.y);
                switch (side) {
                    case 0:
                        {
                            int along = targetPos[1] - unit.probe.y;
                            int toCushion = 299008 - unit.probe.x;
                            int total = toCushion + 299008 - targetPos[0];
                            bounce[0] = 299008;
                            // The cushion point follows from similar triangles: toCushion and
                            // total share a sign, so the unit travels the fraction toCushion /
                            // total of the way along.
                            bounce[1] = unit.probe.y + (int) ((long) along * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 1:
                        {
                            int along = targetPos[0] - unit.probe.x;
                            int toCushion = -266240 - unit.probe.y;
                            int total = toCushion - 266240 - targetPos[1];
                            bounce[0] = unit.probe.x + (int) ((long) along * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            bounce[1] = -266240;
                            break;
                        }
                    case 2:
                        {
                            int along = targetPos[1] - unit.probe.y;
                            int toCushion = 1601536 - unit.probe.x;
                            int total = toCushion + 1601536 - targetPos[0];
                            bounce[0] = 1601536;
                            bounce[1] = unit.probe.y + (int) ((long) along * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            break;
                        }
                    case 3:
                        {
                            int along = targetPos[0] - unit.probe.x;
                            int toCushion = -3059712 - unit.probe.y;
                            int total = toCushion + (-3059712 - targetPos[1]);
                            bounce[0] = unit.probe.x + (int) ((long) along * (int) (((long) toCushion << 28) / total >> 14) >> 14);
                            bounce[1] = -3059712;
                            break;
                        }
                    default:
                        break;
                }
                // Side cushions 0 and 2 accept y only from -2998272 to -393216 and outside the
                // band between -1835008 and -1556480; end cushions 1 and 3 accept x only from
                // 393216 to 1523712.
                if (side != 0 && side != 2
                        || bounce[1] <= -393216 && (bounce[1] >= -1556480 || bounce[1] <= -1835008) && bounce[1] >= -2998272) {
                    if (side != 1 && side != 3 || bounce[0] >= 393216 && bounce[0] <= 1523712) {
                        if (bounce[0] >= 299008 && bounce[0] <= 1601536 && bounce[1] >= -3059712 && bounce[1] <= -266240) {
                            setVector(unit.probe.delta, bounce[0] - unit.probe.x, bounce[1] - unit.probe.y);
                            if (bounce[0] > 245760 && bounce[0] < 1654784 && bounce[1] > -3112960 && bounce[1] < -212992
                                    && isPathClear(unit)) {
                                unit.probe.setPosition(bounce[0], bounce[1]);
                                setVector(unit.probe.delta, targetPos[0] - bounce[0], targetPos[1] - bounce[1]);
                                if (isPathClear(unit)) {
                                    unit.probe.setPosition(bounce[0], bounce[1]);
                                    setVector(unit.probe.delta, targetPos[0] - bounce[0], targetPos[1] - bounce[1]);
                                    // The chain becomes shot entry, then the type 8 marker entry,
                                    // then the target.
                                    int bounceEntry = addEntry(Unit.cushionMarker, bounce, unit.probe.delta, null, target);
                                    unit.probe.setPosition(unit.x, unit.y);
                                    setVector(unit.probe.delta, bounce[0] - unit.probe.x, bounce[1] - unit.probe.y);
                                    int shotEntry = addEntry(unit, null, unit.probe.delta, null, anchors[bounceEntry]);
                                    if (unit == cueBall && numTargets < 8) {
                                        int targetIndex = pushIndex(shotEntry);
                                        int rating = scoreEntry(targetIndex);
                                        if (rating == 0) {
                                            numTargets--;
                                            // The two entries just added are the last in the pool,
                                            // so lowering currentCount removes them.
                                            currentCount -= 2;
                                        } else if (bestShotScore < rating) {
                                            bestShotScore = rating;
                                            bestShotIndex = targetIndex;
                                        }
                                    } else {
                                        // Position the cue ball must reach to send this ball along the path
                                        int[] ghost = (int[]) anchors[shotEntry][1];
                                        setVector(unit.probe.delta, bounce[0] - unit.probe.x, bounce[1] - unit.probe.y);
                                        unit.probe.x = unit.x;
                                        unit.probe.y = unit.y;
                                        assignVector(ghost, unit.probe.delta);
                                        normalize(ghost);
                                        scaleVector(ghost, -106496);
                                        setVector(ghost, unit.probe.x + ghost[0], unit.probe.y + ghost[1]);
                                        // A ghost point off the table cannot be reached, so both
                                        // new entries are dropped.
                                        if (ghost[0] < 299008 || ghost[0] > 1601536 || ghost[1] < -3059712 || ghost[1] > -266240) {
                                            currentCount -= 2;
                                        }
                                    }
                                }
                            }
                        } else {
                            setVector(unit.probe.delta, 0, 0);
                        }
                    } else {
                        setVector(unit.probe.delta, 0, 0);
                    }
                } else {
                    setVector(unit.probe.delta, 0, 0);
                }
            }
            unit.probe.x = unit.x;
            unit.probe.y = unit.y;
            setVector(unit.probe.delta, 0, 0);
            return;
        }
    }

    private final void resolveDirect(Unit unit, Object[] target) {
        unit.probe.x = unit.x;
        unit.probe.y = unit.y;
        unit.probe.delta[0] = 0;
        unit.probe.delta[1] = 0;
        int[] targetPos = (int[]) target[1];
        setVector(unit.probe.delta, targetPos[0] - unit.probe.x, targetPos[1] - unit.probe.y);
        if (isPathClear(unit)) {
            int shotEntry = addEntry(unit, null, unit.probe.delta, null, target);
            if (unit == cueBall) {
                int targetIndex = pushIndex(shotEntry);
                int rating = scoreEntry(targetIndex);
                if (rating == 0) {
                    numTargets--;
                    // Only the one entry was added, so it is removed along with the candidate.
                    currentCount--;
                } else if (bestShotScore < rating) {
                    bestShotScore = rating;
                    bestShotIndex = targetIndex;
                }
            } else {
                // Position the cue ball must reach to send this ball toward the target
                int[] ghost = (int[]) anchors[shotEntry][1];
                ghost[0] = unit.probe.delta[0];
                ghost[1] = unit.probe.delta[1];
                normalize(ghost);
                scaleVector(ghost, -106496);
                ghost[0] = unit.probe.x + ghost[0];
                ghost[1] = unit.probe.y + ghost[1];
                if (ghost[0] < 299008 || ghost[0] > 1601536 || ghost[1] < -3059712 || ghost[1] > -266240) {
                    // A ghost point off the table cannot be reached, so the entry is dropped.
                    currentCount--;
                }
            }
        }
        unit.probe.delta[0] = 0;
        unit.probe.delta[1] = 0;
    }

    private static final int jitter(int power) {
        int value = (int) ((long) power * levelXP[playerLevels[currentPlayer] * 14 + 2] >> 14)
                + (int) ((long) levelXP[playerLevels[currentPlayer] * 14 + 5] * ((random.nextInt() & 0x3ff) << 14 >> 10) >> 14);
        // A negative result becomes 819, about 0.05, while exactly 0 stays 0; results above 1.0
        // are capped at 16384.
        if (value < 0) {
            value = 819;
        } else if (value > 16384) {
            value = 16384;
        }
        return value;
    }

    private static final void buildEntries() {
        int last = 0;
        // Starting evaluation for roots: quality 1.0, length 0, power 1638 (about 0.1). The same
        // array is shared by every root.
        int[] weights = {16384, 0, 1638, 16384};
        currentCount = 0;
        for (Unit target = Unit.targetList; target != null; target = target.next) {
            last = addEntry(target, target.start, null, weights, null);
        }
        stageRanges[0][0] = 0;
        stageRanges[0][1] = last;
    }

    private static final void buildNeighbors(int number) {
        int last = 0;
        int[] weights = {16384, 0, 1638, 16384};
        currentCount = 0;
        scanUnit = Unit.playerList;
        while (scanUnit != null) {
            if (scanUnit.slot != number) {
                scanUnit = scanUnit.next;
                continue;
            }
            // The unit itself and four points around it
            int[] position = makeVector(scanUnit.x, scanUnit.y);
            addEntry(scanUnit, position, null, weights, null);
            // Offsets are 53248, 3.25 in Q14. Only the first unit with this number is used, since
            // the loop breaks after it.
            position[0] = scanUnit.x + 53248;
            position[1] = scanUnit.y;
            addEntry(scanUnit, position, null, weights, null);
            position[0] = scanUnit.x - 53248;
            position[1] = scanUnit.y;
            addEntry(scanUnit, position, null, weights, null);
            position[0] = scanUnit.x;
            position[1] = scanUnit.y + 53248;
            addEntry(scanUnit, position, null, weights, null);
            position[0] = scanUnit.x;
            position[1] = scanUnit.y - 53248;
            last = addEntry(scanUnit, position, null, weights, null);
            break;
        }
        stageRanges[0][0] = 0;
        stageRanges[0][1] = last;
    }

    private final void processRange(int stage, boolean viaCushions) {
        // A start index of 0 marks an empty stage; this works because index 0 always belongs to
        // stage 0, so stage 0 itself is never scanned here.
        if (stageRanges[stage][0] != 0) {
            for (int index = stageRanges[stage][0]; index <= stageRanges[stage][1] && currentCount < 60 && numTargets < 8; index++) {
                Object[] entry = anchors[index];
                Unit unit = (Unit) entry[0];
                if (unit.type == 1) {
                    int number = unit.slot;
                    // Balls whose number is missing from the player's second mask are not aimed
                    // at.
                    if ((playerBallMasks[(currentPlayer << 2) + 1] & 1 << number) == 0) {
                        continue;
                    }
                }
                if (unit != Unit.cushionMarker) {
                    if (viaCushions) {
                        resolveSegment(cueBall, entry);
                    } else {
                        resolveDirect(cueBall, entry);
                    }
                }
            }
        }
        // The whole range is handled in one call, then the search moves to the next stage.
        shotStep++;
        searchStep = 0;
    }

    /**
     * Handles one source entry per call, indexed by searchStep, so a stage spreads over several
     * calls. Stage ranges end inclusively.
     */
    private final void processPair(int stage, int sourceStage, boolean viaCushions) {
        if (searchStep == 0) {
            stageRanges[stage][0] = currentCount;
        }
        int index = searchStep + stageRanges[sourceStage][0];
        // Stage 0 starts at index 0, so there a zero start does not mean empty.
        if (stageRanges[sourceStage][0] != 0 || sourceStage == 0) {
            Object[] entry = anchors[index];
            int bit = 1;
            scanUnit = Unit.playerList;
            while (scanUnit != null) {
                // bit is shifted before use, so the first unit in playerList gets bit 2.
                bit <<= 1;
                int number = scanUnit.slot;
                consider: {
                    // ignoreFilters overrides every check before it, including removed units and
                    // the entry's own unit.
                    if (!scanUnit.finished && (bit & skipMask) == 0 && scanUnit != entry[0] && (sourceStage != 0 || number != 0) || ignoreFilters) {
                        switch (difficulty2) {
                            case 0:
                            case 1:
                                {
                                    Unit entryUnit = (Unit) entry[0];
                                    if (entryUnit.type == 1) {
                                        int entryNumber = entryUnit.slot;
                                        if (number == 0 && (playerBallMasks[(currentPlayer << 2) + 1] & 1 << entryNumber) != 0) {
                                            // A unit that fails a filter is marked in skipMask and
                                            // skipped for the rest of this stage.
                                            skipMask |= bit;
                                            break consider;
                                        }
                                    }
                                    if (sourceStage == 0 && (playerBallMasks[(currentPlayer << 2) + 0] & 1 << number) == 0) {
                                        skipMask |= bit;
                                        break consider;
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    Unit entryUnit = (Unit) entry[0];
                                    if (entryUnit.type == 1) {
                                        int entryNumber = entryUnit.slot;
                                        // In mode 2 ball 0 may only be played onto entries of ball
                                        // targetBallNumber; this is not stored in skipMask.
                                        if (number == 0 && entryNumber != targetBallNumber) {
                                            break consider;
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        if (currentCount >= 60 || numTargets >= 8) {
                            // This break leaves the while loop, since the switch has already
                            // closed.
                            break;
                        }
                        if (viaCushions) {
                            resolveSegment(scanUnit, entry);
                        } else {
                            resolveDirect(scanUnit, entry);
                        }
                    }
                }
                scanUnit = scanUnit.next;
            }
        }
        if (index >= stageRanges[sourceStage][1]) {
            // A stage that added nothing gets range 0, 0, the empty marker.
            if (stageRanges[stage][0] == currentCount) {
                stageRanges[stage][0] = 0;
                stageRanges[stage][1] = 0;
            } else {
                stageRanges[stage][1] = currentCount - 1;
            }
            shotStep++;
            searchStep = 0;
            skipMask = 0;
        } else {
            searchStep++;
        }
    }
    private static byte[] dataBuffer;
    private static String languageNamePath = "/QuateTro/";
    private static int playerIndex;
    private static Image[] images = new Image[]{null, null, null, null, null, null, null};
    static int textOffset;
    static int clipX;
    /**
     * Four masks per player, read as targetMasks[(currentPlayer << 2) + k]. Bit n set means the
     * unit in slot n counts for that mask.
     */
    static int[] targetMasks = new int[8];
    static int readPos;
    static int searchPhase;
    static int shotStep;
    static int shotSubStep;
    static int[][] ranges = new int[5][2];
    static boolean firstOptionEnabled;
    static boolean secondOptionEnabled;
    static Unit unitCursor;
    static int searchStart;
    static int searchCount;
    static int bestShot;
    /**
     * Candidate shots, 60 rows at most. Column 0 holds the Unit and column 2 its direction vector.
     * ranges[row] holds a first and last row index into this table; 0,0 means that row is empty.
     */
    static Object[][] shotTable = new Object[60][5];
    static int shotCount;
    static int lastShot;
    static int[] ballScores = new int[24];
    static boolean ballSunk;
    static int frameIndex;
    static int animOffset = 0;
    int gCount;
    static boolean[] toggles = new boolean[2];
    static Unit cursorY;
    static byte[] levelBytes;
    static Unit boardView;
    static Widget activeSprite;
    static Widget activeWidget;
    static Widget[] ballSprites = new Widget[9];
    static Widget pocketSprite;
    static Widget chalkSprite;
    static Widget scoreLabel;
    static Widget hudSprite;
    static Widget backgroundSprite;
    static Widget cueBall2;
    static Widget cueSprite;
    static boolean isFoul;
    static int[] levelSelect = new int[2];
    static Unit iconUnit;
    static Widget cursorBody;
    static Widget helpSprite;
    static Widget levelPanel;
    static String[] buttonLabels;
    static Widget[] ballSprites2 = new Widget[6];
    static Widget lowerLabel;
    static Widget musicToggleSprite;
    static StringBuffer[][] savedNames = new StringBuffer[3][1];
    static boolean frameSkip;
    static Graphics screenGraphics;

    // Runs up to the given number of shot-search steps, moving on to the next step kind when one is skipped.
    private final void runSearch(int steps) {
        int done = 0;

        while (done < steps) {
            int tried = 0;

            // Steps 2-4 need firstOptionEnabled, steps 5-6 need secondOptionEnabled, and steps 7-9
            // need both.
            switch (shotStep) {

                case 0:
                    evaluateCushionShots(1, 0, false);
                    tried++;
                    break;

                case 1:
                    evaluateShots(1, false);
                    tried++;
                    break;

                case 2:
                    if (firstOptionEnabled) {
                        evaluateShots(1, true);
                        tried++;
                    }
                    break;

                case 3:
                    if (firstOptionEnabled) {
                        evaluateCushionShots(2, 0, true);
                        tried++;
                    }
                    break;

                case 4:
                    if (firstOptionEnabled) {
                        evaluateShots(2, false);
                        tried++;
                    }
                    break;

                case 5:
                    if (secondOptionEnabled) {
                        evaluateCushionShots(3, 1, false);
                        tried++;
                    }
                    break;

                case 6:
                    if (secondOptionEnabled) {
                        evaluateShots(3, false);
                        tried++;
                    }
                    break;

                case 7:
                    if (secondOptionEnabled && firstOptionEnabled) {
                        evaluateShots(3, true);
                        tried++;
                    }
                    break;

                case 8:
                    if (secondOptionEnabled && firstOptionEnabled) {
                        evaluateCushionShots(4, 1, true);
                        tried++;
                    }
                    break;

                case 9:
                    if (secondOptionEnabled && firstOptionEnabled) {
                        evaluateShots(4, false);
                        tried++;
                    }
                    break;

                default:
                    break;
            }

            done += tried;
            // Once shotStep is 9 or more, this pass ends the call whatever budget is left.
            // shotStep then moves past 9, so later calls run no case.
            if (shotStep >= 9) {
                done = steps;
                shotStep++;
            }

            // A step whose option flag is off does no work and uses none of the budget, so the
            // next pass goes straight to the following step.
            if (tried == 0) {
                ++shotStep;
            }
        }
    }

    // Moves the cue ball along the next stored shot direction until it leaves the table area
    // or Unit.hasFreeTarget reports a stop.
    private static final void traceNextShot() {
        int first = ranges[1][0];
        // A zero start means the direct-shot pass stored nothing, so the trace is marked finished
        // at once.
        if (first == 0) {
            frameIndex = -1;
        } else {
            Object[] record;
            Unit unit;
            // frameIndex counts rows from ranges[1][0], and -1 marks the trace as done. With
            // difficulty2 at 2, only a row whose unit is in slot lastTarget is traced. Any other
            // row ends this call without moving frameIndex on.
            if (difficulty2 == 2) {
                int index = first + frameIndex;
                record = shotTable[index];
                unit = (Unit) record[0];
                if (index > ranges[1][1]) {
                    frameIndex = -1;
                }

                if (unit == null || unit.slot != lastTarget || frameIndex == -1) {
                    return;
                }
            } else {
                int index = first + frameIndex;
                if (index > ranges[1][1]) {
                    frameIndex = -1;
                    return;
                }

                record = shotTable[index];
                unit = (Unit) record[0];
            }

            // The unit vector is scaled by -212992 and added on each pass, so the cue ball walks
            // away from the unit, against the stored direction.
            int[] step = copyVector((int[]) record[2]);
            normalize(step);
            scaleVector(step, -212992);
            cueBall.setPosition(unit.x, unit.y);

            while (step != null && frameIndex != -1) {
                cueBall.x += step[0];
                cueBall.y += step[1];
                // This is the table box, with y stored negative. Leaving it drops this row and
                // recurses to trace the next one. step becomes null, so this loop ends after the
                // recursive call returns.
                if (-cueBall.y <= 266240 || -cueBall.y >= 3059712 || cueBall.x <= 299008 || cueBall.x >= 1601536) {
                    ++frameIndex;
                    step = null;
                    traceNextShot();
                }

                if (!Unit.hasFreeTarget(cueBall)) {
                    break;
                }
            }
        }
    }

    /**
     * AI turn state machine. eventBuf[gCount] holds the current state. A change calls the old
     * state with phase 2, stores the new state, then calls it with phase 0. Phase 1 is the
     * per-update step and acts on its results only when finished is true. No case here acts on
     * phase 2. State -1 ends the turn.
     */
    private final void aiState(int state, int phase, boolean finished) {
        switch (state) {
            case 0:
                if (phase == 1) {
                    if (finished) {
                        if (autoRepeat && ballsMoving) {
                            aiState(eventBuf[gCount], 2, false);
                            eventBuf[gCount] = 1;
                            aiState(1, 0, false);
                        } else {
                            aiState(eventBuf[gCount], 2, false);
                            eventBuf[gCount] = -1;
                            aiState(-1, 0, false);
                        }
                    }
                } else if (phase == 0) {
                    if (!autoRepeat) {
                        setVector(cameraPath, 0, 16384);
                        // levelData holds 14 ints per level. Entries 3 and 4 are scaled so 16384
                        // is one whole, and *100>>14 turns them into whole percents (8192 gives
                        // 50). Entry 3 is the floor and random is given the gap up to entry 4.
                        // 16384*p/100 turns the percent back (50 gives 8192).
                        bestScore = 16384 * (randomInt((levelXP[levelSelect[currentPlayer] * 14 + 4] * 100 >> 14)
                                - (levelXP[levelSelect[currentPlayer] * 14 + 3] * 100 >> 14))
                                + (levelXP[levelSelect[currentPlayer] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!ballsMoving) {
                        if (difficulty2 == 1) {
                            int[] spot = makeVector(0, 0);
                            layoutPanel(spot);
                            cueBall.setPosition(spot[0], spot[1]);
                        } else {
                            cueBall.x = levelXP[levelSelect[currentPlayer] * 14 + 9];
                            cueBall.y = levelXP[levelSelect[currentPlayer] * 14 + 10];
                        }

                        int[] direction = makeVector(950272 - cueBall.x, -901120 - cueBall.y);
                        setVector(cameraPath, direction[0], direction[1]);
                        bestScore = convertPower(levelXP[levelSelect[currentPlayer] * 14 + 1]);
                    } else if (ballsMoving && cueBallPocketed && difficulty2 == 1 && gameOverFlag) {
                        int[] spot = makeVector(0, 0);
                        layoutPanel(spot);
                        cueBall.setPosition(spot[0], spot[1]);
                    }

                    // Resets the per-turn flags so the search and retry count in states 1, 3 and 5
                    // start fresh.
                    prepareShot();
                    fontFlag = 0;
                    ballSunk = false;
                    frameIndex = 0;
                    isFoul = false;
                }
                break;
            case 1:
                if (phase == 1) {
                    // Two search steps per update keep each frame short. The search ends when step
                    // 9 is passed or a cap is hit: searchCount 8192, shotCount 60 (the table
                    // size), or activeCount 8.
                    runSearch(2);
                    if (finished) {
                        if (difficulty2 == 1 || !cueBallPocketed) {
                            if (shotStep < 9 && searchCount < 8192 && currentCount < 60 && numTargets < 8) {
                                break;
                            }

                            frameSkip = false;
                            eventBuf[gCount] = 5;
                            aiState(5, 0, false);
                            break;
                        }

                        // When difficulty2 is not 1 and the cue ball is pocketed, only steps 0 and
                        // 1 run. After that the stored direct shots are traced one per update.
                        if (shotStep < 2 && searchCount < 8192 && currentCount < 60 && numTargets < 8) {
                            break;
                        }

                        // Leaves once tracing is done or the cap is hit. frameIndex 0 holds it
                        // here, so the first trace still runs even when searchCount is already at
                        // the cap.
                        if ((frameIndex == -1 || searchCount >= 8192) && frameIndex != 0) {
                            frameSkip = false;
                            eventBuf[gCount] = 5;
                            aiState(5, 0, false);
                            break;
                        }

                        traceNextShot();
                        if (frameIndex != -1) {
                            ++frameIndex;
                            evaluateShots(1, false);
                        }
                    }
                } else if (phase == 0) {
                    frameSkip = true;
                    searchPhase = 0;
                    // fontFlag counts retries made from state 5. Retry 1 forces the second option
                    // on and retry 2 forces the first. Otherwise both options follow level entries
                    // 12 and 13.
                    if (fontFlag == 1) {
                        firstOptionEnabled = levelXP[levelSelect[currentPlayer] * 14 + 12] != 0;
                        secondOptionEnabled = true;
                    } else if (fontFlag == 2) {
                        firstOptionEnabled = true;
                        secondOptionEnabled = levelXP[levelSelect[currentPlayer] * 14 + 13] != 0;
                    } else {
                        firstOptionEnabled = levelXP[levelSelect[currentPlayer] * 14 + 12] != 0;
                        secondOptionEnabled = levelXP[levelSelect[currentPlayer] * 14 + 13] != 0;
                    }

                    numTargets = 0;
                    // shotTable rows up to ranges[0][1] are kept across searches. New candidates
                    // start after them, and ranges rows 1-4 are cleared.
                    currentCount = ranges[0][1] + 1;
                    lastShot = currentCount;
                    shotStep = 0;
                    searchStep = 0;
                    bestShotIndex = bestShotScore = -1;
                    searchCount = 0;

                    for (int row = 1; row < 5; ++row) {
                        ranges[row][0] = 0;
                        ranges[row][1] = 0;
                    }

                    Unit.commitSnapshots();
                    unitCursor = Unit.playerList;
                    searchStart = currentCount;
                }
                break;
            case 3:
                if (phase == 1) {
                    evaluateShots(1, false);
                    if (finished) {
                        eventBuf[gCount] = 5;
                        aiState(5, 0, false);
                    }
                } else if (phase == 0) {
                    searchPhase = 1;
                    numTargets = 0;
                    currentCount = ranges[0][1] + 1;
                    ranges[1][0] = currentCount;
                    Unit.commitSnapshots();
                    unitCursor = Unit.playerList;
                    if (cueBallPocketed) {
                        cueBall.x = 950272;
                        cueBall.y = -2408448;
                    }

                    while (unitCursor != null) {
                        if (!unitCursor.finished) {
                            int slot = unitCursor.slot;
                            // Only units whose slot bit is set in the current player's first mask
                            // get a candidate.
                            if ((targetMasks[(currentPlayer << 2) + 0] & 1 << slot) != 0) {
                                int[] target = makeVector(unitCursor.x - cueBall.x, unitCursor.y - cueBall.y);
                                normalize(target);
                                // The aim point sits 106496 units from the unit on the cue ball's
                                // side, along the line joining the two.
                                scaleVector(target, -106496);
                                target[0] = unitCursor.x + target[0];
                                target[1] = unitCursor.y + target[1];
                                int[] weights = new int[]{16384, 0, 3276, 16384};
                                lastShot = addEntry(unitCursor, target, null, weights, null);
                            }
                        }

                        unitCursor = unitCursor.next;
                    }

                    // Records the span of rows this pass added. If shotCount has not moved, the
                    // row is set to 0,0, which traceNextShot reads as empty.
                    if (ranges[1][0] == currentCount) {
                        ranges[1][0] = 0;
                        ranges[1][1] = 0;
                    } else {
                        ranges[1][1] = currentCount - 1;
                    }

                    searchCount = 0;
                }
                break;
            case 5:
                if (phase == 1) {
                    aimAngle = bestShotIndex;
                    if (finished) {
                        // The else branch runs only when no shot was found, fewer than 3 retries
                        // were made, and the direct-shot pass (searchPhase 1) has already run. It
                        // bumps fontFlag and searches again with more options on. State 1 resets
                        // searchPhase to 0, so the cycle 1, 5, 3, 5 can repeat up to three times.
                        if (aimAngle >= 0 || fontFlag >= 3 || searchPhase != 1) {
                            if (aimAngle >= 0 || searchPhase == 1) {
                                // With holdEnd set, finding nothing is a foul. The turn ends
                                // instead of using the fallback aim in state 6.
                                if (holdEnd && aimAngle < 0) {
                                    isFoul = true;
                                    aiState(eventBuf[gCount], 2, false);
                                    eventBuf[gCount] = -1;
                                    aiState(-1, 0, false);
                                } else {
                                    eventBuf[gCount] = 6;
                                    aiState(6, 0, false);
                                }
                            } else if (difficulty2 == 1 && !gameOverFlag && ballsMoving && cueBallPocketed && difficulty2 == 1) {
                                gameOverFlag = true;
                                int[] spot = makeVector(0, 0);
                                layoutPanel(spot);
                                cueBall.setPosition(spot[0], spot[1]);
                                prepareShot();
                                aiState(eventBuf[gCount], 2, false);
                                eventBuf[gCount] = 1;
                                aiState(1, 0, false);
                            } else {
                                ballSunk = false;
                                eventBuf[gCount] = 3;
                                aiState(3, 0, false);
                            }
                        } else {
                            if (difficulty2 == 2) {
                                buildNeighbors(lastTarget);
                                ballSunk = lastTarget != 9;
                            }

                            ++fontFlag;
                            aiState(eventBuf[gCount], 2, false);
                            eventBuf[gCount] = 1;
                            aiState(1, 0, false);
                        }
                    }
                }
                break;
            case 6:
                if (phase == 1) {
                    if (finished) {
                        aiState(eventBuf[gCount], 2, false);
                        eventBuf[gCount] = -1;
                        aiState(-1, 0, false);
                    }
                } else if (phase == 0) {
                    // Fallback when nothing was found: aim straight at the first listed unfinished
                    // unit that is a target. Mask 1 is used when difficulty2 is 2, mask 0
                    // otherwise. bestScore is fixed at 12288.
                    if (aimAngle < 0) {
                        unitCursor = Unit.playerList;

                        while (unitCursor != null) {
                            if (!unitCursor.finished) {
                                int slot = unitCursor.slot;
                                if (difficulty2 == 2 ? (targetMasks[(currentPlayer << 2) + 1] & 1 << slot) != 0
                                        : (targetMasks[(currentPlayer << 2) + 0] & 1 << slot) != 0) {
                                    int[] direction = makeVector(unitCursor.x - cueBall.x, unitCursor.y - cueBall.y);
                                    setVector(cameraPath, direction[0], direction[1]);
                                    break;
                                }
                            }

                            unitCursor = unitCursor.next;
                        }

                        bestScore = 12288;
                    } else {
                        applyShot(aimAngle);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The splash image is loaded on the first call. A failed load is swallowed and leaves
     * backBuffer null, so the next call tries again.
     */
    public static final void drawSplash(Graphics graphics) {
        if (backBuffer == null) {
            try {
                cMIDlet midlet = GameApp.midlet;
                backBuffer = Image.createImage(cMIDlet.splashImagePath);
            } catch (Exception e) {
            }
        }

        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(16711680);
        screenGraphics.fillRect(0, 0, 176, 220);
        screenGraphics.setColor(102);
        screenGraphics.fillRect(0, 220, 176, 0);
        // Anchor 17 is HCENTER|TOP, so x 88, half of the 176-wide screen, centres the image.
        screenGraphics.drawImage(backBuffer, 88, 5, 17);
    }

    /**
     * Builds or reconfigures the sprite for a resource id. Most cases reuse an existing Widget and
     * only reset it, so repeated calls do not allocate. Cases 16, 17, 27, 61, 77, 83 and 92 make
     * new ones on every call.
     */
    private static final void createSprite(int id) {
        int offset;
        int frameCount;
        int imageId;
        byte palette;
        switch (id) {
            case 16:
                backgroundSprite = new Widget();
                backgroundSprite.kind = 16;
                backgroundSprite.relayer(-1, 1);
                backgroundSprite.pinned = true;
                break;
            case 17:
                aimSprite = new Widget(131, 133);
                if (score == 0) {
                    aimSprite.setPosition(88, 42);
                } else {
                    aimSprite.setPosition(88, 42);
                }
                break;
            case 24:
                if (boardView == null) {
                    boardView = new Unit(512, new Widget());
                }
                boardView.slot = 24;
                boardView.actor.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
                break;
            case 27:
                boardViews = new Widget[2];

                for (int i = 0; i < 2; ++i) {
                    boardViews[i] = new Widget();
                    boardViews[i].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
                }
                break;
            case 35:
                initFonts();
                setMetrics(-1, 4, 12, 11);
                break;
            case 41:
                if (cueBall2 == null) {
                    cueBall2 = new Widget();
                }
                cueBall2.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
                break;
            case 43:
                if (cursorBody == null) {
                    cursorBody = new Widget();
                }
                cursorBody.configure(43, 6, 74, 0, -99, -99, -99, 2, true);
                buttonLabels = new String[4];
                buttonLabels[0] = fitText(getLanguageName(4653096), 53);
                buttonLabels[1] = fitText(getLanguageName(4653097), 54);
                buttonLabels[2] = fitText(getLanguageName(4653098), 54);
                buttonLabels[3] = getLanguageName(4653099);
                break;
            case 46:
            case 47:
                createBallSprite(id - 46);
                break;
            case 55:
                if (helpSprite == null) {
                    helpSprite = new Widget();
                }

                helpSprite.looping = false;
                helpSprite.configure(55, 10, 110, 0, -99, -99, 6, 2, false);
                break;
            case 58:
                // levelBytes holds a 9-byte record per id at 9*id: image id int at +0, frame count
                // int at +4, palette byte at +8. Here 522 is 9*58; the cases below use 531, 567,
                // 576 and 594 for ids 59, 63, 64 and 66.
                offset = 522;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                if (markerMid == null) {
                    markerMid = new Widget(imageId, frameCount, -1, 0, false, palette);
                }
                markerMid.setSequence(0);
                markerMid.relayer(6, 2);
                if (markerLow == null) {
                    markerLow = new Widget(imageId, frameCount, -1, 0, false, palette);
                }
                markerLow.setSequence(1);
                markerLow.relayer(6, 2);
                break;
            case 59:
                offset = 531;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                if (activeSprite == null) {
                    activeSprite = new Widget(imageId, frameCount, -1, 0, false, palette);
                }

                activeSprite.configure(59, 81, 51, 0, -99, -99, -99, 2, activeSprite.pinned);
                break;
            case 60:
                if (levelPanel == null) {
                    levelPanel = new Widget();
                }
                levelPanel.configure(60, 0, 0, 0, 0, 0, 4, 2, true);
                break;
            case 61:
                arrowSprites = new Widget[2];

                for (int i = 0; i < 2; ++i) {
                    arrowSprites[i] = new Widget();
                    arrowSprites[i].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
                }

                // The left arrow sits at originX - 54, which is 6 while originX is at its initial
                // 60.
                arrowSprites[0].setPosition(originX - 60 + 6, originY + 178);
                arrowSprites[1].setPosition(originX + 157, originY + 178);
                break;
            case 63:
                offset = 567;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                if (lowerLabel == null) {
                    lowerLabel = new Widget(imageId, frameCount, -1, 0, false, palette);
                }
                lowerLabel.frameIndex = 0;
                lowerLabel.setSequence(0);
                lowerLabel.setPosition(73, 135);
                lowerLabel.relayer(-1, 2);
                lowerLabel.looping = false;
                break;
            case 64:
                offset = 576;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                if (musicToggleSprite == null) {
                    musicToggleSprite = new Widget(imageId, frameCount, -1, 0, false, palette);
                }
                musicToggleSprite.frameIndex = 0;
                musicToggleSprite.setSequence(0);
                musicToggleSprite.setPosition(88, 85);
                musicToggleSprite.relayer(-1, 2);
                musicToggleSprite.looping = false;
                break;
            case 66:
                offset = 594;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                if (iconUnit == null) {
                    iconUnit = new Unit(512, new Widget(imageId, frameCount, -1, 0, false, palette));
                }
                iconUnit.slot = 66;
                iconUnit.actor.relayer(-1, 1);
                iconUnit.actor.kind = 66;
                iconUnit.actor.setPosition(58, 147);
                break;
            case 67:
            case 68:
            case 69:
            case 70:
            case 72:
                // Same 9-byte layout. Ids 67-70 fill ballSprites2[0..3] and id 72 fills [5]; [4]
                // is not set here.
                offset = 9 * id;
                frameCount = readBigEndianInt(levelBytes, offset + 4);
                imageId = readBigEndianInt(levelBytes, offset + 0);
                palette = levelBytes[offset + 8];
                int index = id - 67;
                if (ballSprites2[index] == null) {
                    ballSprites2[index] = new Widget(imageId, frameCount, -1, 0, false, palette);
                }
                ballSprites2[index].configure(id, 88, 110, 0, 0, -99, -99, 2, false);
                break;
            case 73:
                if (pocketSprite == null) {
                    pocketSprite = new Widget(79, 88);
                }
                pocketSprite.setPosition(88, 140);
                pocketSprite.relayer(-1, 1);
                pocketSprite.looping = false;
                break;
            case 76:
                if (chalkSprite == null) {
                    chalkSprite = new Widget(74, 83);
                }
                chalkSprite.setPosition(88, 110);
                chalkSprite.relayer(-1, 1);
                chalkSprite.looping = false;
                break;
            case 77:
                hudSprite = new Widget();
                hudSprite.kind = 77;
                hudSprite.relayer(2, 1);
                hudSprite.pinned = false;
                break;
            case 83:
                activeWidget = new Widget();
                activeWidget.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
                activeWidget.setLooping(true);
                break;
            case 85:
                prepareScene();
                resetScene(true);
                break;
            case 86:
                loadResource(91);
                setBank(-1);
                loadAiTables();
                releaseImage(91);
                setBank(-1);
                break;
            case 87:
                GameApp.scene.loadRecords();
                break;
            case 88:
                prepareView();
                break;
            case 91:
                if (scoreLabel == null) {
                    scoreLabel = new Widget(75, 84);
                }
                scoreLabel.setPosition(88, 110);
                scoreLabel.relayer(-1, 1);
                scoreLabel.looping = false;
                break;
            case 92:
                cueSprite = new Widget();
                cueSprite.configure(92, 0, 0, -99, -99, -99, 7, 2, false);
                break;
            default:
                break;
        }
    }

    /**
     * index is 0 or 1, from ids 46 and 47. The record sits at 9*(46+index), so 414 or 423. Both
     * sprites are configured with kind 46.
     */
    private static final void createBallSprite(int index) {
        int offset = 9 * (46 + index);
        int frameCount = readBigEndianInt(levelBytes, offset + 4);
        int imageId = readBigEndianInt(levelBytes, offset + 0);
        byte palette = levelBytes[offset + 8];
        if (ballSprites[index] == null) {
            ballSprites[index] = new Widget(imageId, frameCount, -1, 0, false, palette);
        }
        ballSprites[index].configure(46, 0, 0, -99, -99, -99, 1, 1, true);
        attachBallSprite(index);
    }

    // Writes a 32-bit value, least significant byte first.
    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xff);
        stream.write(value >> 8 & 0xff);
        stream.write(value >> 16 & 0xff);
        stream.write(value >> 24 & 0xff);
    }

    /**
     * Written to record 1+level, so levels 0-2 use records 1-3. The layout is eight little-endian
     * ints (32 bytes), then for each name a length byte and the low byte of each char. A name
     * longer than 127 chars makes the byte length negative, and the char array allocation throws.
     */
    private void saveLevelStats(int level) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        for (int i = 0; i < 8; ++i) {
            writeInt(stream, Stats[level][i]);
        }

        for (int i = 0; i < 1; ++i) {
            byte length = (byte) Names[level][i].length();
            char[] chars = new char[length];
            Names[level][i].getChars(0, length, chars, 0);
            stream.write(length);

            for (int j = 0; j < length; ++j) {
                stream.write(chars[j]);
            }
        }

        byte[] bytes = stream.toByteArray();
        saveState(1 + level, bytes, bytes.length);
    }

    /**
     * Record 7 holds the score as 4 little-endian bytes. References are dropped before System.gc
     * so the buffer can be collected.
     */
    private void saveScore() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeInt(stream, score);
        byte[] bytes = stream.toByteArray();
        saveState(7, bytes, bytes.length);
        bytes = null;
        stream = null;
        System.gc();
    }
    public static int               currentGame       = 0;
    public static int               sharedValue;
    private static byte[]           byteTable;
    private static int[]            intTable;
    private static int              compareValue      = 0;
    private static int              imageCount        = 0;
    private static DataInputStream  dataInput         = null;
    private static int              rgbCount          = 0;
    private static int              arcValue;
    private static boolean          imagesReady       = false;
    private static int              lineValue;
    public static byte[]            resourceData;
    private static int              pendingIndex      = -1;
    private static byte             errorState;
    private static byte             stepByte;
    private static int              propertyValue     = 0;
    private static int              lastIndex         = -1;
    static int                      timeCount;
    static int                      timeMode;
    static int                      clipY;
    static int                      displayMode       = 0;
    static int[]                    timeBuffer        = new int[16];
    static Widget                   currentSprite;
    static Unit                     lastUnit          = null;
    static int                      widthValue        = 0;
    static int                      indexValue;
    static int                      stringValue;
    static int                      waitValue;
    static int                      classTypeIndex;
    int[]                           writeBuffer       = new int[8];
    int                             intValue;
    static int                      gameVolume;
    static boolean                  gamePaused;
    static boolean                  keysDisabled;
    static boolean                  controlsInverted;
    static int                      lastSlotValue;
    static int                      bonusState;
    static int                      activeValue;
    static boolean                  focusFlag;
    static String[]                 labels;
    static int[]                    cameraOffset      = makeVector(0, 0);
    static int                      cameraTilt;
    static boolean                  cameraReset       = true;
    static int                      powerLevel        = 131072;
    static Widget buttonLabels2[];
    static int                      prevLabelA        = -1;
    static int                      prevLabelB        = -1;
    static int                      roundIndex;
    static int                      targetCount;
    static boolean                  targetVisible;
    static boolean                  music;
    static int                      bonusBase;
    static int                      baseBonus;
    static int[][]                  bonusRows;
    static int[]                    ratings           = new int[2];
    static int[][]                  targetOrder       = new int[15][2];
    static int                      targetTotal;
    static int                      targetIndex;
    static boolean                  Zen               = true;
    static int[]                    labelValues       = new int[2];
    static int[][]                  Stats             = new int[3][8];
    static StringBuffer[][]         Names             = new StringBuffer[3][1];
    static long                     frameNow;
    
    
    private static final void clearName(int slot, int row) { Names[slot][row].delete(0, Names[slot][row].length()); }
    private static final boolean isStateIdle(int slot)     { return Stats[slot][0] == 0; }
    private static final boolean isStateRecorded(int index)        { return Stats[index][0] == 3; }
    private static final boolean isStateDone(int index)         { return Stats[index][0] == 4; }
    
    private final boolean loadSlot(int slot)    {
        // Slot n is kept in record n + 1. Its layout is eight little-endian ints (32 bytes), then
        // a length byte and that many name bytes.
        if(!hasSavedState(slot + 1))   return(false);
        int i, j, bufferIndex = 0;
        int k = 0;
        byte data[] = loadState(slot + 1);
        for(i = 0; i < 8; i++)   {
            Stats[slot][i] = ((data[bufferIndex] & 0xff) + ((data[bufferIndex + 1] & 0xff) << 8) + ((data[bufferIndex + 2] & 0xff) << 16) + ((data[bufferIndex + 3] & 0xff) << 24));
            bufferIndex += 4;
        }
        for(i = 0; i < 1; i++)    {
            // The length byte is signed, so a value above 127 reads as negative and appends no
            // characters.
            k = (int)data[bufferIndex++];
            clearName(slot, i);
            for(j = 0; j < k; j++)  Names[slot][i].append((char)data[bufferIndex++]);
        }
        return(true);
    }
    
    private final boolean syncCurrentGame()  { cMIDlet midlet = GameApp.midlet; currentGame = midlet.currentGame; return(true); }
    
    private static final void selectSlot(int slot)    {
        activeValue = slot;
        setSlotValue(Stats[activeValue][1]);
        difficulty2 = Stats[activeValue][2];
        lastSlotValue = Stats[activeValue][2];
        focusFlag = (Stats[activeValue][7] != 0);
        assignLabel(nameLabels[currentPlayer], Names[activeValue][0].toString());
    }
    
    private final void resetSlot(int slot)    {
        Stats[slot][0] = 0;
        // A fresh slot starts with 0x96 (150) in field 3 and 3 in field 5. State 0 is what
        // isStateIdle checks.
        Stats[slot][3] = 0x00000096;
        Stats[slot][4] = 0x00000000;
        Stats[slot][5] = 3;
        Stats[slot][6] = 0x00000000;
        Stats[slot][7] = 0;
        for(int i = 0; i < 1; i++)   clearName(slot, i);
    }
    
    private static final void applyBonus(int index, int bonusMode)   {
        int half;
        switch(bonusMode)
        {
            case 1:
                // Half of field 4 is both the bonusRows row and the bit set in field 6, which
                // insertScore later counts.
                half = Stats[index][4] >> 1;
                Stats[index][3] += baseBonus;
                Stats[index][3] += bonusRows[half][2];
                for(int i = 0; i < 4; i++)  Stats[index][3] += bonusTable[1][i];
                break;
            case 4:
                if(bonusState == 1)    {
                    half = Stats[index][4] >> 1;
                    Stats[index][3] += bonusFor(index, bonusBase);
                    Stats[index][6] |= 1 << half;
                }
                break;
            default:
                break;
        }
    }
    
    private static final int bonusFor(int index, int bonusType)  {
        int bonusIndex = Stats[index][4] >> 1;
        int bonus = bonusRows[bonusIndex][3];
        // Type 2 gives the full row value, type 1 half and any other type a fifth; with 100 that
        // is 100, 50 and 20, by integer division.
        if(bonusType == 2) return bonus;
        else if(bonusType == 1) return (bonus / 2);
        else    return (bonus / 5);
    }
    
    private void saveRecords(){
        ByteArrayOutputStream br = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++){
            // score
            writeInt(br, highScores[i][1]);
            writeInt(br, highScores[i][2]);
            br.write(highScores[i][0]);
            // name
            byte name[] = labels[i].getBytes();
            // The length is stored in one byte and read back signed, so only names of up to 127
            // bytes round-trip. Each byte is read back as one char.
            br.write((byte)name.length);
            for(int j = 0; j < name.length; j++)    br.write(name[j]);
        }
        byte[] dt = br.toByteArray();
        
        saveState(4, dt, dt.length);
    }
    
    private void loadRecords(){
        int offset = 0;
        // Loads at most once per run; later calls keep the table in memory.
        if(highScores != null) return;
        labels = new String[5];
        highScores = new int[5][3];
        // With no saved table the defaults come from resource 96.
        if(!hasSavedState(4)){
            loadHighScores();
            return;
        }
        byte br[] = loadState(4);
        for(int i = 0; i < 5; i++){
            // score -> 4 bytes
            highScores[i][1] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
            offset += 4;
            highScores[i][2] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
            offset += 4;
            highScores[i][0] = (int)br[offset++];
            // name -> n bytes
            byte len = br[offset++];
            labels[i] = "";
            for (int j = 0; j < len; j++){
                labels[i] = new StringBuffer().append(labels[i]).append((char)br[offset++]).toString();
            }
        }
    }
    /**
     * The default table is big-endian, 10 bytes per entry: a name index, a score, then two single
     * bytes in a different order from the saved layout.
     */
    private final void loadHighScores()   {
        int byte1, i;
        markUsed(96);
        setBank(-1);
        byte data[] = getRecordBytes(96);
        int bufferIndex = 0;
        for(i = 0; i < 5; i++)   {
            byte1 = readBigEndianInt(data, bufferIndex);
            bufferIndex += 4;
            labels[i] = getLanguageName(byte1);
            highScores[i][1] = readBigEndianInt(data, bufferIndex); bufferIndex += 4;
            highScores[i][0] = (int)data[bufferIndex++];
            highScores[i][2] = (int)data[bufferIndex++];
        }
    }
    
    private final boolean insertScore()   {
        byte j;
        int score, i;
        loadRecords();
        // Stops at the first entry the score is not below, so a tie ranks above the older equal
        // score.
        for(i = 0; i < 5 && Stats[activeValue][3] < highScores[i][1]; i++);
        // currentIndex is -1 whenever the score does not make the table.
        if(i >= 5)  { currentIndex = -1; return(false); }
        // Shifts lower entries down one place and drops the fifth.
        for(j = 4; j > i; j--)   {
            labels[j] = labels[j - 1];
            highScores[j][1] = highScores[j - 1][1];
            highScores[j][0] = highScores[j - 1][0];
            highScores[j][2] = highScores[j - 1][2];
        }
        // A percentage out of 15: (Stats[4] >> 1) plus the set bits of Stats[6]. For example, 6 +
        // 3 gives 900 / 15 = 60.
        score = ((Stats[activeValue][4] >> 1) + countBits(Stats[activeValue][6])) * 100 / 15;
        labels[i] = Names[activeValue][0].toString();
        highScores[i][1] = Stats[activeValue][3];
        highScores[i][0] = ratings[0];
        highScores[i][2] = score;
        saveRecords();
        currentIndex = i;
        return(true);
    }
    
    private final void saveSettings()  {
        ByteArrayOutputStream br = new ByteArrayOutputStream();
        int settings = 0;
        if(Zen)
            settings |= 0x01;
        if(music)
            settings |= 0x02;
        br.write((byte)settings);
        // Six ints follow the flag byte. The second and sixth are always written as 0 and are
        // skipped on load. The others are the masks that updateSlots widens (the table themes that
        // can be chosen, colorMask, gameTime) and the chosen theme.
        writeInt(br, bestScore2); writeInt(br, 0); writeInt(br, colorMask); writeInt(br, gameTime); writeInt(br, lastScores[0]); writeInt(br, 0);
        byte dt[] = br.toByteArray();
        saveState(6, dt, dt.length);
    }
    
    
    private void loadSettings(){
        int offset = 0;
        // A missing record sets Zen and music to true and leaves settingsFound unchanged.
        if(!hasSavedState(6)){
            Zen = true;
            music = true;
            return;
        }
        settingsFound = true;
        byte br[] = loadState(0x6);
        int settings = (int)br[offset++];
        Zen = ((settings & 0x01) != 0);
        music = ((settings & 0x02) != 0);
        
        bestScore2 = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        // The zero placeholders are read into i and discarded so the offsets of later fields stay
        // aligned.
        int i = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        colorMask = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        gameTime = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        lastScores[0] = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
        i = 0;
        i = (br[offset] & 0xff) + ((br[offset + 1] & 0xff) << 8) + ((br[offset + 2] & 0xff) << 16) + ((br[offset + 3] & 0xff) << 24);
        offset += 4;
    }
    
    private static final void jitterBalls()    {
        int[] rnd = new int[2];
        Unit r = cueBall;
        // Walks the ball list from the cue ball and stops at the first unit whose type is above
        // 15.
        while(r != null && r.type <= 15)   {
            // Masking with 40 leaves only 0, 8, 32 or 40, and the shift pair amounts to a multiply
            // by 163, so each step is 0, 1304, 5216 or 6520 and never negative.
            rnd[0] = (((random.nextInt() & 40) << 14) * 163) >> 14;
            r.move(0, rnd[0]);
            rnd[1] = (((random.nextInt() & 40) << 14) * 163) >> 14;
            r.move(rnd[1], 0);
            r = r.next;
        }
    }
    
    private static final void randomizeBalls() {
        Unit r = cueBall;
        while(r != null && r.type <= 15)   {
            // Types up to 8 always get sequence 2, and the others get a random sequence from 2 to
            // 5.
            r.actor.setSequence(r.type <= 8 ? 2 : (random.nextInt() & 3) + 2);
            r = r.next;
        }
    }
    
    static final void layoutSprite(Unit ball, boolean v)    {
        // 16384 is 1.0 in the 14-bit fixed point used here, so a preview always lays out a
        // full-strength shot.
        int force = v ? 16384 : bestScore;
        int[] dir = cameraOffset;
        normalize(cameraPath);
        assignVector(ball.heading, cameraPath);
        // Equals force * 275; at full force (16384) speed is 4505600.
        ball.speed = (int)(force * 4505600L >> 14);
        if(hasTarget && vectorLengthSq(dir) <= 0x40000 && force >= 12288)   {
            // Fixed point with 14 fraction bits: (force - 12288) * 4 runs from 0 to 16384 as force
            // goes from 0.75 to 1.0, so ms runs from 200 to 500 and delayMax from 66 to 166.
            int ms = 200 + (300 * (int)(((long)(force - 12288) << 28) / 4096L >> 14) >> 14);
            ball.delay = ms;
            ball.delayMax = ms / 3;
            autoMode = true;
        }
        else    {
            // Dividing by 147456 (0x24000, the cap nudgeCamera applies) turns the offset into a
            // 14-bit fraction between -1.0 and 1.0, so 0x24000 maps to 16384.
            int sina = (int)(((long)-dir[1] << 28) / 147456L >> 14);
            int cosa = (int)(((long)dir[0] << 28) / 147456L >> 14);
            assignVector(ball.impulse, cameraPath);
            // 3276800 >> 14 is 200, so the impulse is the sine times 200.
            scaleVector(ball.impulse, (int)(sina * 3276800L >> 14));
            if(hasTarget)  {
                int[] perp = new int[2];
                assignVector(perp, cameraPath);
                perpendicular(perp);
                scaleVector(perp, (int)(cosa * 3276800L >> 14));
                subtractVector(ball.impulse, perp);
            }
            else    {
                scaleVector(ball.impulse, force);
                ball.spin = (int)((long)force * cosa >> 14);
            }
        }
    }
    
    
    private static final void setAim(int angle)   {
        setAimVector(cameraPath, angle);
        targetIndex = -1;
        updateSelection();
    }
    
    private static final void updateSelection()  {
        if(targetCount <= 0)   return;
        Unit dst = balls[targetCount];
        layoutSprite(cueBall.probe, true);
        // A finite collision time from the full-force preview means the aimed shot reaches the
        // target ball.
        targetVisible = (Unit.computeCollisionTime(Integer.MAX_VALUE, balls[0].probe, dst) < Integer.MAX_VALUE);
        if(targetVisible) {
            // In round 2 the aim follows balls[3] instead of the counted target.
            Unit trg = (roundIndex == 2 ? balls[3] : dst);
            setVector(cameraPath, trg.x - cueBall.x, trg.y - cueBall.y);
        }
    }
    
    private static final void moveTarget(int modifier)
    {
        if(targetTotal <= 0)   return;
        if(targetIndex < 0) {
            int angle = angleOf(cameraPath[1], cameraPath[0]);
            int index;
            index = -1;
            while(angle > targetOrder[++index][0] && index < targetTotal);
            targetIndex = index + modifier;
            // The search already lands on the next target, so a forward step must not move one
            // further.
            if(modifier > 0) targetIndex--;
        }
        else    targetIndex += modifier;
        // Wraps in both directions; with 5 targets an index of -1 becomes 4. This holds only while
        // the modifier is no larger than targetTotal.
        targetIndex = (targetIndex + targetTotal) % targetTotal;
        Unit trg = balls[targetOrder[targetIndex][1]];
        setVector(cameraPath, trg.x - cueBall.x, trg.y - cueBall.y);
        if(targetCount > 0)   targetVisible = (balls[roundIndex == 2 ? 3 : targetCount].type == targetOrder[targetIndex][1]);
    }
    
    private static final void sortTargets()   {
        int minI, i;
        int[] tmp;
        targetTotal = 0;
        targetIndex = -1;
        for(i = 0; i < 16; i++)    {
            Unit ball = balls[i];
            if(ball.finished || ball == cueBall)   continue;
            // A ball is a target only if its type bit is set in word 1 of the current player's
            // four-word block.
            int pocketFlags = requestValues[(currentPlayer << 2) + 1];
            if((pocketFlags & (1 << ball.type)) == 0)    continue;
            int angle = angleOf(ball.y - cueBall.y, ball.x - cueBall.x);
            targetOrder[targetTotal][1] = i;
            targetOrder[targetTotal][0] = angle;
            
            targetTotal++;
        }
        // Selection sort by angle; rows are swapped as references, so each angle stays with its
        // ball index.
        for(i = 0; i < targetTotal; i++)   {
            minI = i;
            for(int j = i + 1; j < targetTotal; j++)
                if(targetOrder[j][0] < targetOrder[minI][0])    minI = j;
            tmp = targetOrder[i]; targetOrder[i] = targetOrder[minI]; targetOrder[minI] = tmp;
        }
    }
    
    private static final void nudgeCamera(int dxa, int dya)    {
        cameraOffset[0] += dxa; cameraOffset[1] += dya;
        int m = vectorLength(cameraOffset);
        // The offset length is held at 0x24000 because layoutSprite divides by that figure, and a
        // longer offset would push its sine and cosine past 1.0.
        if(m > 0x24000)  {
            scaleVector(cameraOffset, 0x24000);
            divideVector(cameraOffset, m);
        }
        cursorBody.dirty = true;
    }
    
    private static final void resetCamera()    {
        collisionCount = 0;
        powerLevel = 131072;
        if(!ballsMoving)   setVector(cameraPath, 0, 0x4000);
        setAim(0);
        setVector(cameraOffset, 0, 0);
        hasTarget = false;
        bestScore = 0;
        cameraTilt = 0;
        cameraReset = true;
        int len = 0;
        byte sum = 0;
        if(autoRepeat && (difficulty2 == 0 || difficulty2 == 1))   {
            // Stops once two candidates are seen, so lastTarget is set only when exactly one
            // eligible ball is left, and is 0 otherwise.
            for(int i = 1; i < 16 && len <= 1; i++)
                if(!balls[i].finished && (requestValues[(currentPlayer << 2) + 0] & (1 << balls[i].type)) != 0)   {
                    len++;
                    sum = (byte)i;
                }
            if(len == 1) lastTarget = sum;
            else lastTarget = 0;
        }
    }
    
    /**
     * True when the flag is set in keysDown but not in keysPressed, or when it is set in keysDown
     * and keyPressTime is more than 300 behind frameNow.
     */
    private static final boolean hasFlag(int flag)    { return ((keysDown & ~keysPressed & flag) != 0) || (((keysDown & flag) != 0) && (keyPressTime + 300L < frameNow)); }
    
    private static final boolean isLabelSet(int index)     {
        if(labelValues[index] == -1)    return(false);
        else    return(true);
    }
    
    private final void updateLabels(int a, int b) {
        int right = a;
        if(b != -1)  {
            labelValues[0] = b;
            assignLabel(labelPair[0], getLanguageName(b));
            labelPair[0].posX = 2;
            labelPair[0].posY = 210;
            labelPair[0].pendingSequence = 0;
            labelPair[0].register();
        }
        else    clearLabel(0);
        if(right != -1)    {
            labelValues[1] = right;
            String text = getLanguageName(right);
            assignLabel(labelPair[1], text);
            // Right-aligned to x 174 with a 2-pixel margin, so the width is measured from the
            // final text.
            labelPair[1].posX = 174 - measureWidth(text) - 2;
            labelPair[1].posY = 210;
            labelPair[1].pendingSequence = 0;
            labelPair[1].register();
        }
        else    clearLabel(1);
    }
    
    private final void clearLabel(int index)  {
        if(isLabelSet(index))   {
            labelPair[index].unregister();
            labelValues[index] = -1;
        }
    }
    
    private static final void saveLabelIndex()    {
        // The right label is stored in prevLabelA and the left in prevLabelB, matching the
        // argument order of updateLabels.
        prevLabelA = labelValues[1];
        prevLabelB = labelValues[0];
    }
    
    private final void restoreLabels(){ updateLabels(prevLabelA, prevLabelB); }
    
    private static final void updateFullness(Graphics g)     {
        int count = 0;
        for(int i = 0; i < 3; i++)    {
            // allSlotsFull is true only when all three slots are in state 0 or 1; when it is set,
            // the frames are shifted right by 6.
            if(Stats[i][0] ==0 || Stats[i][0] == 1) count++;
        }
        allSlotsFull = (count == 3);
        for(int i = 0; i < 3; i++)    drawSlot(g, i);
    }
    
    
    private static final void drawSlotFrame(Graphics g, int slot, boolean side, boolean outline)   {
        int color = 0;
        g.setColor(color);
        if(outline)  {
            // Brightness falls from 255 to 15 in steps of 16 and repeats every 16 frames.
            color = scaleColor(0x00FF0000, 0xFF - ((frameCounter & 0x0F) * 16));
            g.setColor(color);
        }
        int sel = 3 + (allSlotsFull ? 6 : 0);
        // Resets the clip to the full 176x220 area so earlier clipping cannot cut the frame.
        g.setClip(0, 0, 176, 220);
        if(!side)  {
            g.drawRoundRect(sel, 15 + slot * 59, 154, 57, 16, 16);
            g.drawRoundRect(sel + 1, 15 + slot * 59 + 1, 152, 55, 13, 13);
        }
        else    {
            g.drawRoundRect(sel + 156, 15 + slot * 59, 13, 57, 16, 16);
            g.drawRoundRect(sel + 156 + 1, 15 + slot * 59 + 1, 11, 55, 13, 13);
        }
    }
    public static int appendCount;
    private static Object[] scratchObjects;
    private static int[] closeSlots;
    private static int recordStoreIndex = 0;
    private static int compareCount = 0;
    private static String resourceRoot = "/QuateTro/";
    public static byte[] rawBytes;
    private static Widget focusWidget;
    private static int hoverIndex = -1;
    private static byte errorCode;
    private static byte arcFlag;
    private static byte rectFlag;
    private static int propertyIndex = 0;
    private static int byteIndex = -1;
    static int widthCache = 0;
    static Unit[] undoStack;
    static int selectedFrom;
    static int repaintFlag;
    static int serviceFrom;
    static int serviceTo;
    int colorIndex;
    static int fontStyle;
    static int fullScreenFlag;
    static int[] recordIds;
    static int byteCount;
    static int stringCount;
    static int trimCount;
    static boolean resultDone;
    static boolean musicPending;
    static int bonusMode;
    static int cheatCode;
    static Widget[] widgetPool = new Widget[50];
    static int sceneState;
    static int cueBallCount;
    static boolean cursorVisible;
    static int slideDir;
    static int stepCount;
    static int phaseTimer;
    static String[] fallbackLabels = new String[2];
    static boolean dirtyCache;
    static boolean[] savedFlags = new boolean[16];
    static int[] savedY = new int[16];
    static int[] savedFrames = new int[16];
    static int[] snapshotA = new int[2];
    static int[] snapshotB = new int[2];
    static int savedCount;
    static boolean savedHasTarget;
    static boolean musicFlag = true;
    static int queueHead;
    static int queueTail;
    static int queueSelected;
    static String[] queueLabels;
    static int[] queueValues;
    int stackTop;

    // Takes the first free widget from the pool and gives it the label.
    private static final Widget createLabel(String label) {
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
        String paddedLabel = wrapText(replaceTokens(label, placeholders, names), 112);
        cursorSprite = createLabel(paddedLabel);
        cursorSprite.kind = 79;
        cursorSprite.pendingSequence = 0;
        cursorSprite.relayer(6, 2);
        cursorSprite.pinned = true;
        stepCount = countTokens(paddedLabel);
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
            height += (countTokens(wrapText(getLanguageName(labelStart + count - 1), 150)) + 1) * 6;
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
            int labelW = measureWidth(label);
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
                String label = prefix + wrapText(getLanguageName(rawIdx), 150);
                ballList[i] = createLabel(label);
            } else {
                ballList[i] = createLabel((String) null);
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
                ballList[i] = createLabel(label);
            } else {
                ballList[i] = createLabel((String) null);
            }
            ballList[i].configure(39, 88, bottomY, -99, -99, 1, 6, 2, false);
        }
        ballList[0].register();
        visibleCount = slotCount;
        cursorVisible = false;
    }

    static final void drawPair(int imgIdxA, int imgIdxB, int topX, int topY) {
        // Anchor 20 is Graphics.TOP | LEFT. The second image is drawn directly under the first.
        screenGraphics.drawImage(loadImage(imgIdxA), topX, topY, 20);
        screenGraphics.drawImage(loadImage(imgIdxB), topX, topY + loadImage(imgIdxA).getHeight(), 20);
    }

    /**
     * activeCueIndex is reset to 0 before each layout, so the cursor always starts on the first
     * entry.
     */
    private final void openDialog(int newState) {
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
                                String text = formatValue(getLanguageName(4522008), findIndex(bonusBase));
                                drawMenuBox(screenGraphics, 1, 4522008, true, false, true);
                                layoutOptions(1, 4522008, false, false, -1);
                                cueBallCount = 0;
                                assignLabel(ballList[0], wrapText(text, 150));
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
                                assignLabel(ballList[0], wrapText(getLanguageName(4522010), 150));
                                assignLabel(ballList[2], formatValue(getLanguageName(4522011), Stats[activeRow][5]));
                            } else {
                                drawMenuBox(screenGraphics, 1, 4522010, true, false, true);
                                layoutOptions(1, 4522010, false, false, -1);
                                cueBallCount = 0;
                                if (gameMode == 4 && bonusMode == 1) {
                                    String text = wrapText(formatValue(getLanguageName(4522009), findIndex(bonusBase - 1)), 150);
                                    int lineCount = countTokens(text);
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
                                    assignLabel(ballList[0], wrapText(getLanguageName(4522010), 150));
                                    levelPanel.sequence -= 15;
                                }
                            }
                            levelPanel.sequence += 15;
                            break;
                        default:
                            drawMenuBox(screenGraphics, 1, cheatCode, true, false, true);
                            layoutOptions(1, cheatCode, false, false, -1);
                            cueBallCount = 0;
                            assignLabel(ballList[0], wrapText(getLanguageName(cheatCode), 150));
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
                            int right = ballList[i].posX + measureWidth(getLanguageName(4521984 + i)) + 15;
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
        if (isKeyPressed(negKey)) {
            return -1;
        } else {
            return isKeyPressed(posKey) ? 1 : 0;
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
        assignVector(snapshotA, cameraOffset);
        savedHasTarget = hasTarget;
        assignVector(snapshotB, cameraPath);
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
        assignVector(cameraOffset, snapshotA);
        bestScore = savedCount;
        hasTarget = savedHasTarget;
        assignVector(cameraPath, snapshotB);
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
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static boolean saveRequested = false;
    private static Object[] cachedObjects;
    private static int currentSound = 0;
    private static Player[] soundPlayers = new Player[16];
    private static boolean soundLoaded = false;
    private static Widget backgroundWidget;
    private static Image[] cachedImages = {null, null, null, null, null, null, null};
    private static int lastSound = -1;
    static boolean fontsLoaded;
    static int[] soundVolumes = new int[16];
    static Widget pointerWidget;
    static Unit focusedUnit = null;
    static int[] tableCache = null;
    static int recordCount;
    static int randomSeed;
    static boolean ballImagesSet;
    static int[] shotCounters = new int[2];
    static int readPosition;
    static boolean readFailed;
    static Unit[] units;
    static int matchResult;
    int stateDepth;
    static int screenMode;
    static int idleTicks;
    static int[] scoreTable = new int[24];
    static int scrollOffset;
    static int animationFrame = 0;
    static int aiState;
    static byte gameType;
    static int matchType;
    static int ruleMode;
    static int challengeIndex;
    static byte exitReason;
    static boolean shotInProgress;
    static byte foulCode;
    static boolean gameRunning;
    static boolean guideEnabled;
    static boolean aimHelpEnabled;
    static boolean spinEnabled;
    static int[] cueDirection = makeVector(0, 0);
    static int cuePower = 131072;
    static Unit cue;
    static Unit table;
    static Widget aimMarker;
    static Widget[] turnMarkers;
    static Widget[] powerMeters;
    static Widget[] portraits = new Widget[9];
    static String[] characterTitles;
    static Widget[] nameLabels;
    static Widget messageText;
    static int messageLineCount;
    static Widget scrollDownArrow;
    static Widget scrollUpArrow;
    static Unit[][] collisions = new Unit[75][2];
    static int rackIndex;
    static int aiSkill;
    // bit mask of unlocked characters
    static int unlockedCharacters = 7;
    static int nextDialog;
    static boolean shotReady;
    static int[] playerControls = new int[2];
    static int opponent;
    static boolean practiceMode;
    static boolean keepTablePosition;
    static boolean turnEnded;
    static boolean challengeIntro;
    static int shotScore;
    static boolean touchedBallPotted;
    static boolean kissedBallPotted;
    static int kissedBalls;
    static int touchedBalls;
    static int breakCount;
    static int[] selectedCharacters = new int[2];
    static short[] replayStart = new short[32];
    static short[] replayPositions = new short[32];
    static byte[] replayDeltas = new byte[160];
    static int stepsToHit;
    static int recordedFrames;
    static int playedFrames;
    static int hitIndex;
    static boolean tableReset;
    static Widget pauseOverlay;
    static Widget messagePanel;
    static int[] playerSkins = new int[2];
    static int layoutMode;
    /**
     * currentPlayer is still 0 here, so this starts at 60.
     */
    static int offsetX = 60 - currentPlayer * 60;
    static int offsetY;
    static int nextMenu;
    static boolean metersFrozen;
    static int[][] challengeData = new int[3][8];
    static StringBuffer[][] challengeTexts = new StringBuffer[3][1];
    static int[] messageLayouts;
    static long timeoutAt;
    static long currentTime;

    static final void onContact(Unit first, Unit second) {
        // The pair is logged before the body check, so units without a body still appear in the
        // collision list.
        addCollision(first, second);
        if (first.probe == null) {
            return;
        }
        switch (second.type) {
            case 1:
                {
                    // a ball hit by a touched ball counts as touched too
                    int firstNumber = first.slot;
                    int secondNumber = second.slot;
                    // Touch spreads one way per call. A touched first ball marks the second, and
                    // only if it is not touched does a touched second ball mark the first.
                    int firstTouched = touchedBalls >> firstNumber & 1;
                    if (firstTouched != 0) {
                        touchedBalls |= firstTouched << secondNumber;
                    } else {
                        int secondTouched = touchedBalls >> secondNumber & 1;
                        if (secondTouched != 0) {
                            touchedBalls |= secondTouched << firstNumber;
                        }
                    }
                    // A kiss needs two balls with non-zero numbers, so contact with ball 0 never
                    // sets a kissed bit.
                    if (firstNumber != 0 && secondNumber != 0) {
                        kissedBalls |= 1 << secondNumber;
                        kissedBalls |= 1 << firstNumber;
                    }
                    break;
                }
            case 2:
                {
                    int number = first.slot;
                    // Outside ruleMode 2, a kind 2 contact counts only if the ball's bit is set in
                    // the current player's first flag word. For player 1 that word is
                    // playerFlags[4].
                    if (ruleMode != 2 && (playerFlags[(currentPlayer << 2) + 0] & 1 << number) == 0) {
                        break;
                    }
                    pottedCount++;
                    if (number != 0 && (touchedBalls & 1 << number) != 0) {
                        touchedBallPotted = true;
                    }
                    if (number != 0 && (kissedBalls & 1 << number) != 0) {
                        kissedBallPotted = true;
                    }
                    break;
                }
            case 8:
            case 16:
            case 32:
            case 64:
                {
                    int number = first.slot;
                    touchedBalls |= 1 << number;
                    break;
                }
            default:
                break;
        }
        if (!soundEnabled) {
            return;
        }
        switch (second.type) {
            case 2:
                {
                    Scene canvas = GameApp.scene;
                    playSound(7, true, 1);
                    break;
                }
            case 128:
                {
                    Scene canvas = GameApp.scene;
                    playSound(6, true, 1);
                    break;
                }
            case 256:
                {
                    Scene canvas = GameApp.scene;
                    playSound(6, true, 1);
                    break;
                }
            default:
                break;
        }
    }

    private static final void addCollision(Unit first, Unit second) {
        // Once 75 pairs are stored, further collisions are dropped with only a warning.
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        // Only an immediate repeat of the same ordered pair is collapsed. The reversed pair, or a
        // repeat after another entry, is stored again.
        if (collisionCount > 0 && first == collisions[collisionCount - 1][0] && second == collisions[collisionCount - 1][1]) {
            return;
        }
        collisions[collisionCount][0] = first;
        collisions[collisionCount][1] = second;
        collisionCount++;
    }

    private static final void resetShotFlags() {
        shotScore = 0;
        touchedBallPotted = false;
        kissedBallPotted = false;
        kissedBalls = 0;
        touchedBalls = 0;
        pottedCount = 0;
    }

    private static final void resetFrame() {
        // keepTablePosition lasts one reset. It is consumed here, and the next reset returns to
        // layout 1 at offset 0.
        if (!keepTablePosition) {
            layoutMode = 1;
            currentPlayer = 0;
            offsetX = 0;
            offsetY = 0;
            applyOffsets();
        } else {
            keepTablePosition = false;
        }
        resetRound();
        playerReady[0] = false;
        playerReady[1] = false;
        metersFrozen = false;
        shotCounters[0] = 0;
        shotCounters[1] = 0;
        turnEnded = false;
        foulCommitted = false;
        ballPotted = false;
        if (gameType != 56) {
            guideEnabled = false;
            spinEnabled = false;
            aimHelpEnabled = false;
            hintShown = false;
            aiSkill = 0;
            breakCount = 0;
        }
        for (int i = 0; i < 4; i++) {
            playerScores[0][i] = 0;
            playerScores[1][i] = 0;
        }
        // The table is reset before the balls are placed.
        resetTable();
        cuePower = 131072;
        setVector(cueDirection, 0, 16384);
        setAimMode(0);
        placeBalls();
        foulCode = 0;
        resetShotFlags();
        tableReset = true;
        // The meters are positioned after applyOffsets because they follow offsetX and offsetY.
        powerMeters[0].setPosition(offsetX - 60 + 6, offsetY + 178);
        powerMeters[1].setPosition(offsetX + 157, offsetY + 178);
        turnMarkers[0].setPosition(50, 32);
        turnMarkers[1].setPosition(120, 32);
        powerMeters[0].frameIndex = 0;
        powerMeters[1].frameIndex = 0;
        shotInProgress = false;
        shotReady = false;
        spinX = 0;
        spinY = 0;
        invalidate(true, true, true, false);
    }

    private static final void initDifficultyMatch() {
        resetRound();
        guideEnabled = difficulty < 1;
        aimHelpEnabled = difficulty < 2;
        playerFlags[1] = 8;
        // Difficulty 1 falls through into case 0, so it gets flag word 10 and aiSkill 3. Values
        // above 4 leave aiSkill unchanged.
        switch (difficulty) {
            case 1:
                playerFlags[1] = 10;
            case 0:
                aiSkill = 3;
                break;
            case 2:
            case 3:
                aiSkill = 9;
                break;
            case 4:
                rackLayout = 49162;
                aiSkill = 2;
                // -1 sets every bit of player 0's second flag word.
                playerFlags[1] = -1;
                break;
            default:
                break;
        }
        rackIndex = 0;
        rackCount = 0;
        practiceMode = true;
        ruleMode = 21;
        shotPhase = 5;
        // resetFrame keeps the guide, aim help, spin, hint, aiSkill and breakCount settings only
        // while gameType is 56.
        gameType = 56;
        playerControls[0] = -1;
        playerControls[1] = 0;
        currentPlayer = 0;
        opponent = 1;
        breakDone = false;
        ballInHand = false;
        shotInProgress = false;
        spinX = 0;
        spinY = 0;
    }

    private static final void initVersusMatch(boolean resetFirstPlayer) {
        resetRound();
        shotPhase = 0;
        ruleMode = 0;
        aiState = 0;
        versusMode = true;
        // selectCharacter writes to the current player's slot, so player 1 is set up first and
        // player 0 after it.
        currentPlayer = 1;
        countBits(unlockedCharacters);
        int character = 1;
        playerControls[1] = 0;
        selectCharacter(character);
        countBits(unlockedCharacters);
        if (resetFirstPlayer) {
            currentPlayer = 0;
            int firstCharacter = 0;
            playerControls[0] = -1;
            selectCharacter(firstCharacter);
        } else {
            int firstCharacter = selectedCharacters[0];
        }
        currentPlayer = 0;
        opponent = 1;
        nextMenu = 4;
        shotInProgress = false;
        spinX = 0;
        spinY = 0;
    }

    private static final void prepareRematch() {
        matchOver = false;
        // When player 1's control is not -1, player 1 takes the first turn. Otherwise player 0
        // does, with layout 0 at offsetX 60.
        if (playerControls[1] != -1) {
            currentPlayer = 1;
            opponent = 0;
        } else {
            layoutMode = 0;
            currentPlayer = 0;
            offsetX = 60;
            offsetY = 0;
            applyOffsets();
        }
        // This makes the next resetFrame or initChallenge keep the layout chosen above.
        keepTablePosition = true;
    }

    private static final void initChallenge() {
        if (!keepTablePosition) {
            layoutMode = 1;
            currentPlayer = 0;
            offsetX = 0;
            offsetY = 0;
            applyOffsets();
        } else {
            keepTablePosition = false;
        }
        resetRound();
        // lowest bit: open with a dialog, remaining bits: opponent index
        int opensWithDialog = (challengeData[challengeIndex][4] & 1) != 0 ? 1 : 0;
        int opponentIndex = challengeData[challengeIndex][4] >> 1;
        // The previous opponent's portrait is hidden before the index is replaced, otherwise it
        // would stay on screen.
        if (portraits[selectedCharacters[1]] != null) {
            portraits[selectedCharacters[1]].unregister();
        }
        selectedCharacters[1] = opponentIndex;
        if (opponentIndex >= selectedCharacters[0]) {
            selectedCharacters[1]++;
        }
        // selectCharacter acts on currentPlayer, so the opponent slot must be current while it
        // runs.
        currentPlayer = 1;
        opponent = 0;
        selectCharacter(selectedCharacters[1]);
        if (opensWithDialog != 0) {
            currentPlayer = 0;
            opponent = 1;
            nextDialog = 6 + selectedCharacters[1];
            ruleMode = 3;
            challengeIntro = true;
            nextMenu = 63;
        } else {
            shotPhase = 1;
            ruleMode = challengeData[challengeIndex][2];
            shotCounters[0] = 0;
            shotCounters[1] = 0;
            nextMenu = 60;
        }
        shotInProgress = false;
        spinX = 0;
        spinY = 0;
    }

    private static final void leaveGame() {
        exitReason = 1;
        // Playback stops first. Every widget is null-checked so that a partly built scene can
        // still be torn down.
        GameApp.scene.stopPlayback();
        if (powerMeters != null) {
            if (powerMeters[0] != null) {
                powerMeters[0].unregister();
            }
            if (powerMeters[1] != null) {
                powerMeters[1].unregister();
            }
        }
        if (cue != null && cue.actor != null) {
            cue.actor.unregister();
            // The cue and aim marker are deactivated as well as hidden only while the pause
            // overlay is up.
            if (overlayShown) {
                cue.actor.unregister();
            }
        }
        if (aimMarker != null) {
            aimMarker.unregister();
            if (overlayShown) {
                aimMarker.unregister();
            }
        }
        freeExtras();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].unregister();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].unregister();
            }
        }
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                if (portraits[i] != null) {
                    portraits[i].unregister();
                }
            }
        }
        if (overlayShown) {
            if (pauseOverlay != null) {
                pauseOverlay.unregister();
            }
            overlayShown = false;
        }
        freeResources();
        cuePower = 131072;
        gameRunning = false;
        spinX = 0;
        spinY = 0;
    }

    private static final void predictFirstHit() {
        stepsToHit = 0;
        // The value 50 means "no collision found". It is passed back to findCollision and also
        // tested after the loop.
        hitIndex = 50;
        do {
            hitIndex = Unit.findCollision(Unit.playerCopies, hitIndex, false);
            if (hitIndex >= 0) {
                if (Unit.lastHit != null && Unit.lastHit.type == 1) {
                    break;
                }
            } else {
                hitIndex = 50;
                stepsToHit++;
            }
        } while (table.probe.step());
        // -1 results only when the last search found nothing before the body stopped stepping.
        if (hitIndex == 50) {
            stepsToHit = -1;
        }
    }

    private static final void drawBallNumbers(Graphics graphics) {
        for (Unit ball = table.next; ball != null && ball.slot <= 15; ball = ball.next) {
            if (!ball.finished) {
                Scene canvas = GameApp.scene;
                drawLabel(graphics, Integer.toString(ball.slot), ball.actor.posX, ball.actor.posY - 3, 0);
            }
        }
    }

    private static final void drawSwatch(Graphics graphics, int x, int y, int color) {
        // drawRect outlines a box one pixel wider and taller than its size, so the clip is 15 by
        // 11 for a 14 by 10 swatch.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    // stores one frame as 16 balls times two byte deltas (32 bytes)
    private static final void recordReplayFrame() {
        // Frame n starts at byte n*32, so frame 2 fills bytes 64..95. The 160-byte buffer holds
        // five frames. Each value is the change since the previous recorded frame and must fit in
        // a signed byte (-128..127).
        int offset = recordedFrames++ << 5;
        int index = 0;
        for (int i = 0; i < 16; i++) {
            Unit ball = balls[i];
            // Positions are body coordinates shifted right by 14 bits. The y axis is negated so
            // that it matches screen direction.
            short x = (short) (ball.probe.x >> 14);
            short y = (short) -(ball.probe.y >> 14);
            replayDeltas[offset++] = (byte) (x - replayPositions[index]);
            replayDeltas[offset++] = (byte) (y - replayPositions[index + 1]);
            replayPositions[index++] = x;
            replayPositions[index++] = y;
        }
    }

    private static final void playReplayFrame() {
        // The deltas are added onto replayPositions. The replay follows the recorded path only if
        // replayPositions starts from the same values that recording started from.
        int offset = playedFrames++ << 5;
        int index = 0;
        for (int i = 0; i < 16; i++) {
            Unit ball = balls[i];
            byte dx = replayDeltas[offset++];
            byte dy = replayDeltas[offset++];
            short x = replayPositions[index++] += dx;
            short y = replayPositions[index++] += dy;
            ball.actor.setPosition(x + offsetX, y + offsetY);
            // A ball that did not move this frame, or whose sprite has zero height, is synced to
            // its body only once the replayed position equals the body's real position.
            if (dx == 0 && dy == 0 || ball.actor.sequence == 0) {
                if (x == ball.probe.x >> 14 && y == -(ball.probe.y >> 14)) {
                    if (ball.probe.stopped && !ball.probe.finished) {
                        if (!ball.stopped) {
                            ball.copyFrom(ball.probe);
                        }
                        ball.stop();
                    } else if (ball.actor.sequence == 0) {
                        // Balls numbered above 8 get a random frame from 2 to 5 ((nextInt & 3) +
                        // 2). All other balls get frame 2.
                        ball.actor.setSequence(ball.slot > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                // Frame 0 is shown while the ball is still moving in the replay.
                ball.actor.setSequence(0);
            }
        }
    }

    private static final void storeReplayStart() {
        int index = 0;
        for (int i = 0; i < 16; i++) {
            Unit body = balls[i].probe;
            short x = (short) (body.x >> 14);
            short y = (short) -(body.y >> 14);
            replayStart[index] = x;
            // The start position is written to both arrays, so recording and playback share one
            // origin.
            replayPositions[index++] = x;
            replayStart[index] = y;
            replayPositions[index++] = y;
        }
    }

    private static final void hideBalls(Unit first) {
        for (Unit ball = first; ball != null && ball.slot <= 15; ball = ball.next) {
            if (!ball.finished) {
                ball.actor.unregister();
            }
        }
    }

    private static final void showBalls(Unit first) {
        for (Unit ball = first; ball != null && ball.slot <= 15; ball = ball.next) {
            if (!ball.finished) {
                ball.actor.register();
            }
        }
    }

    private static final void useGenericBallImages() {
        for (Unit ball = table.next; ball != null && ball.slot <= 15; ball = ball.next) {
            // Ball 8 keeps its image, balls 1 to 7 use image 18, and every other number, including
            // 0, uses image 20.
            if (ball.slot != 8) {
                if (ball.slot >= 1 && ball.slot < 8) {
                    ball.actor.image = loadImage(18);
                } else {
                    ball.actor.image = loadImage(20);
                }
            }
        }
        // 65278 is 0xFEFE: every bit from 1 to 15 except bit 8. Both flag words of both players
        // are set.
        playerFlags[1] = 65278;
        playerFlags[5] = 65278;
        playerFlags[0] = 65278;
        playerFlags[4] = 65278;
        ballImagesSet = true;
    }

    private static final void useLevelBallImages() {
        int index = 1;
        for (Unit ball = table.next; ball != null && ball.slot <= 15; ball = ball.next) {
            // Level records are 9 bytes apart, and the image field sits at offset 4. The first
            // ball reads byte 13 and the second byte 22.
            ball.actor.image = loadImage(readBigEndianInt(levelData, 9 * (0 + index) + 4));
            index++;
        }
        playerFlags[1] = 65278;
        playerFlags[5] = 65278;
        playerFlags[0] = 65278;
        playerFlags[4] = 65278;
        ballImagesSet = true;
    }

    private final void unwindStates() {
        stackTop = 0;
        stateStack[0] = 0;
        runState(0, 0, false);
        // Ends only when the top of the stack holds -1. enterState and popState must move the
        // stack towards it.
        while (stateStack[stackTop] != -1) {
            runState(stateStack[stackTop], 1, true);
            popState();
        }
    }

    private static final byte lowestBallOnTable() {
        // Returns 15 when nothing below 15 remains. This is the same result as when ball 15 is the
        // lowest left.
        byte lowest = 15;
        for (Unit ball = table.next; ball != null && ball.slot <= 15; ball = ball.next) {
            if (ball.slot <= lowest && !ball.finished) {
                lowest = (byte) ball.slot;
            }
        }
        return lowest;
    }

    /**
     * Draws a 3-pixel red cross at the centre, plus four 2-pixel ticks 6 pixels out on each axis.
     */
    private static final void drawCrosshair(Graphics graphics, int x, int y) {
        graphics.setColor(16711680);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
        graphics.drawLine(x, y - 6, x, y - 6 + 1);
        graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
        graphics.drawLine(x, y + 6, x, y + 6 - 1);
        graphics.drawLine(x - 6, y, x - 6 + 1, y);
        graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
        graphics.drawLine(x + 6, y, x + 6 - 1, y);
        graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
    }

    private static final void layoutHud() {
        // Left-side widgets sit 60 pixels left of offsetX. At offsetX 60, portrait 0 lands at x 4.
        portraits[selectedCharacters[0]].setPosition(offsetX + 4 - 60, offsetY + 175 - 11);
        portraits[selectedCharacters[1]].setPosition(offsetX + 172, offsetY + 175 - 11);
        boolean mirrored = true;
        portraits[selectedCharacters[0]].setFlag(false, (byte) 1);
        portraits[selectedCharacters[1]].setFlag(mirrored, (byte) 1);
        turnMarkers[0].setPosition(50, 32);
        turnMarkers[1].setPosition(120, 32);
        powerMeters[0].setPosition(offsetX - 60 + 6, offsetY + 178);
        powerMeters[1].setPosition(offsetX + 157, offsetY + 178);
        nameLabels[0].setPosition(offsetX + 5 - 60, offsetY + 177 - 11);
        nameLabels[1].setPosition(offsetX + 131, offsetY + 177 - 11);
        cue.update();
    }

    private static final void showHud() {
        portraits[selectedCharacters[0]].register();
        portraits[selectedCharacters[1]].register();
        turnMarkers[currentPlayer].register();
        // Both meters are shown only while they are frozen and the level ball images are not in
        // use.
        if (!ballImagesSet && metersFrozen) {
            powerMeters[0].looping = false;
            powerMeters[1].looping = false;
            powerMeters[0].register();
            powerMeters[1].register();
        } else {
            if (shotPhase != 4) {
                powerMeters[0].unregister();
            }
            powerMeters[1].unregister();
        }
        nameLabels[0].register();
        nameLabels[1].register();
        layoutHud();
    }

    private static final void hideHud() {
        portraits[selectedCharacters[0]].unregister();
        portraits[selectedCharacters[1]].unregister();
        if (turnMarkers != null) {
            turnMarkers[0].unregister();
            turnMarkers[1].unregister();
        }
        if (powerMeters != null) {
            // Meter 0 stays visible in shot phase 4 or while the meter is locked.
            if (shotPhase != 4 && !isMeterLocked()) {
                powerMeters[0].unregister();
            }
            powerMeters[1].unregister();
        }
        if (nameLabels != null) {
            nameLabels[0].unregister();
            nameLabels[1].unregister();
        }
    }

    private static final void layoutMessageBox() {
        if (messageIndex >= 0) {
            // at most four lines are visible at once
            int lines = messageText.frameIndex <= messageLineCount - 4 ? 4 : messageLineCount - messageText.frameIndex;
            int textHeight = lines * (SpriteData.cache[35].entries[2] & 0xff);
            int gaps = (lines - 1) * 4;
            switch (messageLayouts[messageIndex]) {
                case 0:
                    // Layout 0 is fixed on screen. Layouts 1 and 2 move with the table offsets.
                    messagePanel.setPosition(27, 80);
                    // Subtraction binds tighter than the shift, so the text block, including
                    // 4-pixel gaps between lines, is centred in the panel height.
                    messageText.setPosition(88, messagePanel.posY + (messagePanel.sequence - (textHeight + gaps) >> 1));
                    scrollUpArrow.setPosition(88, messagePanel.posY + 1);
                    scrollDownArrow.setPosition(88, messagePanel.posY + messagePanel.sequence - 1);
                    break;
                case 1:
                    messagePanel.setPosition(10 + offsetX, 110 + offsetY);
                    messageText.setPosition(71 + offsetX, messagePanel.posY + (messagePanel.sequence - (textHeight + gaps) >> 1) + 0);
                    scrollUpArrow.setPosition(71 + offsetX, messagePanel.posY + 1);
                    scrollDownArrow.setPosition(71 + offsetX, messagePanel.posY + 60 - 1);
                    break;
                case 2:
                    messagePanel.setPosition(-12 + offsetX, 110 + offsetY);
                    messageText.setPosition(49 + offsetX, messagePanel.posY + (messagePanel.sequence - (textHeight + gaps) >> 1) + 0);
                    scrollUpArrow.setPosition(49 + offsetX, messagePanel.posY + 1);
                    scrollDownArrow.setPosition(49 + offsetX, messagePanel.posY + 60 - 1);
                    break;
                default:
                    break;
            }
        }
    }

    private static final void loadCharacterTitle(int index) {
        if (characterTitles == null) {
            characterTitles = new String[9];
        }
        characterTitles[index] = getLanguageName(4325376 + index);
    }

    private static final void selectCharacter(int character) {
        selectedCharacters[currentPlayer] = character;
        // Player 0 keeps its current skin. Player 1 uses skin character + 1.
        playerSkins[currentPlayer] = currentPlayer == 0 ? playerSkins[0] : character + 1;
        Widget.initTables(playerSkins[currentPlayer]);
        playerNames[currentPlayer] = getLanguageName(4653109 + character);
        // In a challenge (matchType 1), player 0 is labelled with the challenge text instead of a
        // character name.
        if (matchType == 1 && currentPlayer == 0) {
            assignLabel(nameLabels[currentPlayer], Names[challengeIndex][0].toString());
        } else {
            assignLabel(nameLabels[currentPlayer], playerNames[currentPlayer]);
        }
    }

    private static final boolean isSelectable(int character) {
        if (currentPlayer == 0) {
            return isUnlocked(character);
        }
        // Player 1 may not take the character already chosen by player 0.
        return isUnlocked(character) && character != selectedCharacters[0];
    }

    private static final boolean isUnlocked(int character) {
        return (unlockedCharacters & 1 << character) != 0;
    }

    private static final void setTimeout(long delay) {
        // The deadline is absolute, so currentTime must be up to date before this is called.
        timeoutAt = currentTime + delay;
    }

	private static final int SCREEN_CENTER_X = 88;

	private static final int SCREEN_CENTER_Y = 88;

	public static boolean recordOpen = false;

	static int textCount;

	private static int capacityIndex = -1;

	private static byte fillValue;

	private static int bytesIndex = -1;

	private static int sequenceIndex = 0;

	private static DataInputStream playerStream = null;

	private static int rgbImageCount = 0;

	private static int lineWidth;

	private static Widget pendingWidget;

	static int frameColorA;

	static int frameColorB;

	static int bestScore2 = 1;

	static int gameTime = 63;

	static int lineIndex = 0;

	static int dirtyFlags;

	static int[] lastIndexTable = null;

	static int moveStep = 16384;

	static Unit boardDisplay;

	static boolean musicOn = true;

	int[] extraValues = new int[8];

	private static byte[] charBuffer;

	static int[] lastScores = new int[2];

	static int baseColor;

	static int colorOffset;

	static Image backgroundImage;

	static int keyState;

	static int[] graphicsState = new int[16];

	static int[] heights;

	static Unit resourceUnit;

	static int insertIndex;

	static int dataLength;

	static int nextValue;

	static int regionIndex;

	private static final boolean isFrameDue() {
		return elapsedTime < frameNow;
	}

	private static final void resetElapsed() {
		elapsedTime = 0L;
	}

	// Rows are separated by a -1 entry; the data is a list of 4-byte ints
	private static final int countRows(byte[] data) {
		int count_rows = 0;
		int count_len = 0;
		for (int pos = 0; pos < data.length - 1; pos += 4) {
			if (readBigEndianInt(data, pos) == -1)
				count_rows++;
			count_len++;
		}
		return count_rows;
	}

	/**
	 * Counts the non-delimiter entries of the given row. The loop stops once the delimiter closing
	 * that row is passed, and the count restarts at each earlier delimiter.
	 */
	private static final int rowLength(byte[] data, int row) {
		int row_len = 0, count_rows = 0, count_len = 0;
		for (int pos = 0; pos < data.length - 1
			&& count_rows <= row; pos += 4) {
			if (readBigEndianInt(data, pos) == -1) {
				count_rows++;
				if (count_rows <= row)
					row_len = 0;
			} else {
				row_len++;
			}
			count_len++;
		}
		return row_len;
	}

	// Byte offset of the first entry of the given row, delimiters included
	private static final int rowOffset(byte[] data, int row) {
		int count_rows = 0, count_len = 0, pos0 = 0, skip = 0, entries = 0;
		for (int pos = 0; pos < data.length - 1
			&& count_rows <= row; pos += 4) {
			if (readBigEndianInt(data, pos) == -1) {
				count_rows++;
				if (count_rows <= row) {
					pos0 = 0;
				} else {
					skip = 1;
				}
			} else if (skip == 0) {
				pos0++;
				count_len++;
			}
			entries++;
		}
		// count_len is the number of entries up to the end of the row and pos0 the number in the
		// row itself; adding row puts back the skipped delimiters. For [a, b, -1, c, -1] and row 1
		// this gives (3 - 1 + 1) * 4 = 12, the offset of c.
		return (count_len - pos0 + row) * 4;
	}

	/**
	 * Each int in rows is a record index. Records lie 9 bytes apart in data, and each record gives
	 * two values, at +4 and +0, that are kept unless they are -1.
	 */
	private static final byte[] buildGrid(int index, int dataId, int rowsId,
		boolean release) {
		byte[] data = null, rows = null;
		markUsed(dataId);
		markUsed(rowsId);
		setBank(-1);
		data = getRecordBytes(dataId);
		rows = getRecordBytes(rowsId);
		if (gridValues[index] == null)
			if (gridValues[index] == null) {
				// The first pass only counts kept values to size each row; the second pass fills
				// them in the same order. A row with no kept values stays null.
				gridValues[index] = new int[countRows(rows)][];
				int len = 0;
				for (int row = 0; row < gridValues[index].length; row++) {
					len = 0;
					int rowLen = rowLength(rows, row), rowOffset = rowOffset(rows,
						row), value1 = 0, value2 = 0;
					for (int i = rowOffset; i < rowLen * 4 + rowOffset; i += 4) {
						int offset = 9 * readBigEndianInt(rows, i);
						value1 = readBigEndianInt(data, offset + 4);
						value2 = readBigEndianInt(data, offset + 0);
						if (value1 != -1)
							len++;
						if (value2 != -1)
							len++;
					}
					if (gridValues[index][row] == null)
						if (len > 0)
							gridValues[index][row] = new int[len];
				}

				for (int row = 0; row < gridValues[index].length; row++) {
					len = 0;
					int rowLen = rowLength(rows, row), rowOffset = rowOffset(rows,
						row), value1 = 0, value2 = 0;
					for (int i = rowOffset; i < rowLen * 4 + rowOffset; i += 4) {
						int offset = 9 * readBigEndianInt(rows, i);
						value1 = readBigEndianInt(data, offset + 4);
						value2 = readBigEndianInt(data, offset + 0);
						if (value1 != -1)
							gridValues[index][row][len++] = value1;
						if (value2 != -1)
							gridValues[index][row][len++] = value2;
					}
				}
			}
		// recordFlags is sized from maxRecordCount, so every grid load must update it before
		// initGrid allocates the flags.
		if (maxRecordCount < gridValues[index].length) {
			maxRecordCount = gridValues[index].length;
		}
		// With release false the data array is returned still loaded, which is how levelBytes
		// stays available.
		if (release) {
			releaseImage(dataId);
			setBank(-1);
			data = null;
		}
		rows = null;
		return data;
	}

	private static final byte[] loadGrid(int index, int dataId, boolean release) {
		byte[] data = null;
		markUsed(dataId);
		setBank(-1);
		data = getRecordBytes(dataId);
		if (gridValues[index] == null) {
			if (gridValues[index] == null) {
				gridValues[index] = new int[countRows(data)][];
				for (int row = 0; row < gridValues[index].length; row++) {
					if (rowLength(data, row) != 0) {
						gridValues[index][row] = new int[rowLength(data, row)];
					}
				}
			}
			// This fill depends on the sizes from the loop above. A row not closed by -1 was never
			// allocated, and writing to it would index past the array.
			for (int row = 0, col = 0, count_rows = 0, pos = 0; pos < data.length
				- 1; pos += 4) {
				if (readBigEndianInt(data, pos) == -1) {
					row++;
					col = 0;
				} else {
					gridValues[index][row][col] = readBigEndianInt(data, pos);
					col++;
				}
				count_rows++;
			}
			if (maxRecordCount < gridValues[index].length) {
				maxRecordCount = gridValues[index].length;
			}
		}
		if (release) {
			releaseImage(dataId);
			setBank(-1);
			data = null;
		}
		return data;
	}

	private static final int countEntries(int row) {
		if (gridValues == null)
			return 0;
		int entries = 0;
		// Only tables 3 and up are counted, each row adding its length minus one. Table 3 also
		// adds the size of every record it names, and each record is queued and setBank(-1) run
		// before recordSize is asked.
		for (int i = 3; i < gridValues.length; i++) {
			if (gridValues[i] != null) {
				if (row < gridValues[i].length) {
					if (gridValues[i][row] != null) {
						entries += gridValues[i][row].length - 1;
						if (i == 3) {
							for (int pos = 0; pos <
								gridValues[i][row].length; pos++) {
								markUsed(gridValues[i][row][pos]);
								setBank(-1);
								entries += (int) recordSize(gridValues[i][row][pos]);
							}
						}
					}
				}
			}
		}
		return entries;
	}

	private static final void beginStep(int row) {
		phaseIndex = 0;
		pieceCount = 0;
		totalRecordLength = 0;
		stepCounter = 0;
		recordStep = 0;
		recordStepLimit = 0;
		// The length total is only gathered while the current record flag is unset. An index
		// outside recordFlags counts as done.
		if (!isRecordDone(flagIndex)) {
			totalRecordLength = countEntries(row);
		}
		for (int i = 0; i < 3; i++) {
			if (hasEntry(i, row, 0)) {
				for (int j = 0; j < gridValues[i][row].length; j++) {
					markUsed(gridValues[i][row][j]);
				}
			}
		}
		if (!isRecordDone(flagIndex)) {
			totalRecordLength += loadedCount();
		}
	}

	/**
	 * Plays one step of a record per call. While the record is unfinished, moveIndex is stepped
	 * back so the caller comes back to the same column. pieceCount only grows once the whole
	 * record has run.
	 */
	private static final void advanceEntry(int table, int row, int col) {
		if (!hasEntry(table, row, col)) {
			return;
		}
		if (recordStep == 0) {
			currentRecord = gridValues[table][row][col];
			recordStepLimit = recordSize(currentRecord);
		}
		playRecordStep(currentRecord, recordStep);
		recordStep++;
		if (recordStep >= recordStepLimit) {
			pieceCount += recordStep;
			recordStep = 0;
		} else {
			moveIndex--;
		}
	}

	private static final void processEntry(int table, int row, int col) {
		if (!hasEntry(table, row, col)) {
			return;
		}
		markUsed(gridValues[table][row][col]);
		if (col != 0) {
			// totalRecordLength must be at least 4 whenever col is nonzero, or this divides by
			// zero.
			if (col % (totalRecordLength / 4) == 0) {
				setBank(-1);
			}
		}
	}

	private static final void initGrid() {
		if (gridValues == null) {
			byte[] data = null;
			gridValues = new int[5][][];
			levelBytes = buildGrid(1, 11, 99, false);
			loadGrid(0, 100, true);
			loadGrid(2, 102, true);
			loadGrid(3, 101, true);
			loadGrid(4, 99, true);
			recordFlags = new boolean[maxRecordCount];
			data = null;
		}
	}

	private static final void clearStep() {
	}

	/**
	 * Negative indices are not checked and will throw; every other out-of-range index answers
	 * false.
	 */
	private static final boolean hasEntry(int table, int row, int col) {
		if (gridValues != null) {
			if (table < gridValues.length) {
				if (gridValues[table] != null) {
					if (row < gridValues[table].length) {
						if (gridValues[table][row] != null) {
							if (col < gridValues[table][row].length) {
								return true;
							}
							else {
								return false;
							}
						}
						else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * A missing flag array or an index past its end counts as done, which keeps beginStep from
	 * counting entries.
	 */
	private static final boolean isRecordDone(int index) {
		if (recordFlags != null) {
			if (index < recordFlags.length) {
				if (recordFlags[index] == false) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	private static final void setupColors(int value) {
		backgroundImage = loadImage(43);
		colorOffset = scaleColor(value, 128);
		frameColorB = baseColor;
		// 16777215 is 0xFFFFFF, white.
		endColor = 16777215;
		frameColorA = frameColorB;
	}

	/**
	 * Measures the same strings drawSummary draws, so the value column lines up past the widest
	 * label.
	 */
	private static final int maxLabelWidth() {
		int width = 0;
		for (int i = 0; i < 4; i++) {
			int p = measureWidth(new StringBuffer().append(
				getLanguageName(4653086 + i)).append(" x").append(
				bonusTable[0][i]).toString());
			if (p > width) {
				width = p;
			}
		}
		return width;
	}

	private static final int maxTextWidth() {
		int width = measureWidth(getLanguageName(4653090));
		int p = measureWidth(getLanguageName(4653068));
		if (p > width) {
			width = p;
		}
		for (int i = 0; i < 4; i++) {
			p = measureWidth(getLanguageName(4653091 + i));
			if (p > width) {
				width = p;
			}
		}
		return width;
	}

	private static final void drawSummary(Graphics g, int region, int level) {
		int rowHeight = 10;
		int bonusLabelWidth = maxLabelWidth();
		// Shift binds looser than +, so this centres label plus a 4-pixel gap plus 26 for the
		// value. A 60-pixel label gives 88 - 45 = 43.
		int bonusIndentX = SCREEN_CENTER_X - (bonusLabelWidth + 4 + 26 >> 1);
		int bonusValuesX = bonusIndentX + bonusLabelWidth + 4;
		int y = SCREEN_CENTER_X - 52;
		int bonusContrib = 0;

		drawCentered(g, getLanguageName(4522033), SCREEN_CENTER_X,
			y - 20, 0);
		for (int i = 0; i < 4; i++) {
			drawStyledText(g, new StringBuffer().append(getLanguageName(
				4653086 + i)).append(" x").append(
				bonusTable[0][i]).toString(), bonusIndentX, y, 0);
			drawStyledText(g, new StringBuffer().append(": ").append(
				formatValue(getLanguageName(4653119), bonusTable[1][i])).toString(),
				bonusValuesX, y, 0);
			bonusContrib += bonusTable[1][i];
			y += rowHeight;
		}

		int totalValueWidth = measureWidth(formatValue(new StringBuffer().append(
			": ").append(getLanguageName(4653119)).toString(),
			Stats[region][3]));
		int totalListWidth = maxTextWidth() + 4 + totalValueWidth;
		int totalIndentX = SCREEN_CENTER_X - (totalListWidth >> 1);
		int totalValuesX = totalIndentX + totalListWidth - totalValueWidth;
		y += 20;
		drawCentered(g, getLanguageName(4653091), SCREEN_CENTER_X, y,
			0);
		y += rowHeight;
		// The y += inside the call, on top of the one above, leaves a blank row under the heading.
		drawStyledText(g, getLanguageName(4653092), totalIndentX,
			y += rowHeight, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), bonusScore)).toString(), totalValuesX, y, 0);
		drawStyledText(g, getLanguageName(4653093), totalIndentX,
			y += rowHeight, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), baseBonus)).toString(), totalValuesX, y, 0);
		drawStyledText(g, getLanguageName(4653090), totalIndentX,
			y += rowHeight, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), bonusContrib)).toString(), totalValuesX, y, 0);
		// Level 4 takes its multiplier from bonusBase; other levels index bonusRows by half of
		// Stats[region][4].
		int multiplier = level == 4 ? multiplierFor(bonusBase) : bonusRows[Stats[region][4] >> 1][2];
		drawStyledText(g, getLanguageName(4653094), totalIndentX,
			y += rowHeight, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), multiplier)).toString(), totalValuesX, y, 0);
		y += 20;
		drawStyledText(g, getLanguageName(4653068), totalIndentX, y, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), Stats[region][3])).toString(), totalValuesX, y, 0);
	}

	private static final void drawBonusLine(Graphics g) {
		int y = SCREEN_CENTER_Y, x = SCREEN_CENTER_X;
		if (Stats[activeRow][4] == 15)
			drawLinesCount(g, wrapText(formatValue(getLanguageName(4653095),
				5000), 140), x, y, 0);
	}

	private static final boolean updateSlots(int index, boolean enable) {
		dirtyFlags = 0;
		int t = index;
		// When enabling, index levelSelect[0] and above shift up by one, so that slot is skipped.
		if (index >= levelSelect[0]) {
			t++;
		}
		if (!enable) {
			t = index;
		}
		index = t;
		if (index == levelSelect[0] - 1) {
			index++;
		}
		int p = bestScore2;
		// Shift binds looser than +, so this sets bit t + 1. Each mask records only a bit that was
		// newly set, in dirtyFlags (1, 8, 4), which drawStatus reads. For example, levelSelect[0]
		// = 2 and index 2 give t = 3, so bits 4, 9 and 4 are set.
		bestScore2 |= 1 << t + 1;
		if (bestScore2 != p) {
			Widget.initTables(t + 1);
			dirtyFlags |= 1;
		}
		p = gameTime;
		gameTime |= 1 << 6 + t;
		if (gameTime != p) {
			lineIndex = 6 + t;
			dirtyFlags |= 8;
		}
		p = colorMask;
		// colorMask only tracks index 0 to 7; a higher index sets nothing and leaves bit 4 clear.
		if (index < 8) {
			colorMask |= 1 << index + 1;
		}
		if (colorMask != p) {
			dirtyFlags |= 4;
		}
		if (dirtyFlags != 0)
			return true;
		return false;
	}

	private static final void drawStatus(Graphics g) {
		int x = 11;
		int alignment = 0;
		int y = SCREEN_CENTER_X - 52;
		prepareStatus(dirtyFlags);
		y += 4;
		drawCentered(g, getLanguageName(4653103), x + 77, y, 0);
		y += 20;
		// Each section is drawn only for its dirtyFlags bit, and y advances only for the sections
		// drawn.
		if ((dirtyFlags & 8) != 0) {
			int index = lineIndex;
			String s1 = getLanguageName(4653104);
			measureWidth(s1);
			drawStyledText(g, s1, x, y, 0);
			y += 11;
			drawStyledText(g, getLanguageName(4522057 + index), x + 12,
				y, 0);
			y += 16;
		}
		if ((dirtyFlags & 1) != 0) {
			int i2 = levelSelect[1] + 1;
			String s2 = getLanguageName(4653105);
			int w = measureWidth(s2);
			drawStyledText(g, s2, x, y, alignment);
			drawSwatch(g, x + w + 4, y - 1 - 1, Widget.table[i2][3]);
			if (bonusMode == 0)
				lastScores[0] = lastScores[1];
			y += 16;
		}
		if ((dirtyFlags & 4) != 0) {
			int stringHeader = highestSlot(colorMask);
			String muteStr = getLanguageName(4653107);
			int colorCountWidth = measureWidth(muteStr);
			drawStyledText(g, muteStr, x, y, alignment);
			drawStyledText(g, getLanguageName(4653109 + stringHeader), x +
				colorCountWidth + 4, y, 0);
			y += 16;
		}
		y += 16;
		drawStyledText(g, wrapText(getLanguageName(4653108), 77 * 2), x, y, alignment);
	}

	private static final void layoutWidgets() {
		// Only the low byte of the sprite entry is used as the vertical spacing unit.
		int padY = SpriteData.cache[35].entries[2] & 255;
		int colorSlotIdx = 0;
		int timerSlotIdx = 1;
		int levelSlotIdx = 2;
		ballList[colorSlotIdx] = createLabel(getLanguageName(4653060));
		ballList[colorSlotIdx].posX = SCREEN_CENTER_X;
		ballList[colorSlotIdx].posY = SCREEN_CENTER_Y + 22 - (padY >> 1);
		ballList[timerSlotIdx] = createLabel(getLanguageName(4653074));
		ballList[timerSlotIdx].posX = SCREEN_CENTER_X - 2;
		ballList[timerSlotIdx].posY = SCREEN_CENTER_Y + 22 + (padY << 1);
		ballList[levelSlotIdx] = createLabel(getLanguageName(4653075));
		ballList[levelSlotIdx].posX = SCREEN_CENTER_X - 2;
		ballList[levelSlotIdx].posY = SCREEN_CENTER_Y + 22 + (padY << 2);
		Widget w = null;
		for (int i = 0; i < 3; i++) {
			w = ballList[i];
			w.kind = 39;
			w.pendingSequence = 1;
			w.relayer(6, 2);
			w.pinned = true;
			w.register();
		}
		int textW = measureWidth(labelTexts[ballList[timerSlotIdx].sequence]);
		w = cueBall2;
		// cueBall2 sits half the label text width plus 8 pixels left of the timer widget's centre.
		w.posX = ballList[timerSlotIdx].posX - (textW >> 1) - 6 - 2;
		w.posY = ballList[timerSlotIdx].posY + 1;
		w.register();
		w.pinned = true;
	}

	private static final void tick() {
		checkRegions();
		commitState();
		if (boardDisplay != null) {
			if (boardDisplay.actor.isListed()) {
				boardDisplay.actor.unregister();
			} else {
				activeWidget.unregister();
				boardView.actor.unregister();
			}
		}
	}

	private static final void refreshView() {
		prepareView();
		syncState();
		if (boardReady) {
			boardDisplay.actor.register();
			activeWidget.unregister();
			boardView.actor.unregister();
		} else {
			// The active widget is reset and shown only when the current player's continue slot is
			// -1.
			if (continueSlots[currentPlayer] == -1) {
				activeWidget.sequence = 0;
				activeWidget.register();
			}
			cueBall.actor.pinned = activeWidget.pinned;
			boardView.actor.register();
		}
	}

	// Positions are fixed-point; in the round-table mode the cue ball is kept inside a circle
	private static final boolean handleKeys() {
		boolean hasKey = false;
		// Only one direction is handled per call because the branches are else-if.
		if (isKeyDown(524352)) {
			hasKey = true;
			cueBall.move(moveStep, 0);
			if (canPlay && difficulty2 == 1) {
				int[] v = new int[] {
					cueBall.x - 966656,
					cueBall.y + 2408448
				};
				int len = vectorLength(v);
				// In round mode the ball is kept within 245760 of the centre (966656, -2408448).
				// 65970697666560 is 245760 * 2^28, so t is radius / len with 14 fractional bits;
				// len 491520 gives 8192.
				if (len > 245760) {
					int t = (int) (65970697666560L / len >> 14);
					scaleVector(v, t);
					cueBall.x = v[0] + 966656;
					cueBall.y = v[1] - 2408448;
				}
			} else if (cueBall.x > 1601536) {
				cueBall.x = 1601536;
			}
		} else if (isKeyDown(262160)) {
			hasKey = true;
			cueBall.move(-moveStep, 0);
			if (canPlay && difficulty2 == 1) {
				int[] v = new int[] {
					cueBall.x - 966656,
					cueBall.y + 2408448
				};
				int len = vectorLength(v);
				if (len > 245760) {
					int t = (int) (65970697666560L / len >> 14);
					scaleVector(v, t);
					cueBall.x = v[0] + 966656;
					cueBall.y = v[1] - 2408448;
				}
			} else if (cueBall.x < 299008) {
				cueBall.x = 299008;
			}
		} else if (isKeyDown(131076)) {
			hasKey = true;
			cueBall.move(0, moveStep);
			// Whenever canPlay is set, even outside round mode, this direction uses the -2424832
			// limit instead of -266240.
			if (canPlay) {
				if (cueBall.y > -2424832) {
					cueBall.y = -2424832;
				}
			} else if (cueBall.y > -266240) {
				cueBall.y = -266240;
			}
		} else if (isKeyDown(1048832)) {
			hasKey = true;
			cueBall.move(0, -moveStep);
			if (canPlay && difficulty2 == 1) {
				if (difficulty2 == 1) {
					int[] v = new int[] {
						cueBall.x - 966656,
						cueBall.y + 2408448
					};
					int len = vectorLength(v);
					if (len > 245760) {
						int t = (int) (65970697666560L / len >> 14);
						scaleVector(v, t);
						cueBall.x = v[0] + 966656;
						cueBall.y = v[1] - 2408448;
					}
				}
			} else if (cueBall.y < -3059712) {
				cueBall.y = -3059712;
			}
		}
		return hasKey;
	}

	private static final void onAction(int player) {
		Widget w = null;
		switch (activeCueIndex) {
			case 0:
				// Sound and pause are toggled together, and the label shows the sound state.
				audioEnabled = !audioEnabled;
				paused = !paused;
				if (!paused) {
					resumePlay();
				} else {
					suspendPlay();
					backKeyHeld = true;
					notifyState(0);
				}
				w = ballList[3];
				assignLabel(w, getLanguageName(audioEnabled ? 4653058 : 4653059));
				break;
			case 1:
				musicOn = !musicOn;
				if (activeWidget != null) {
					activeWidget.setLooping(musicOn);
				}
				w = ballList[4];
				assignLabel(w, getLanguageName(musicOn ? 4653058 : 4653059));
				break;
			case 2:
				if ((keysDown & ~keysPressed & 0x288060) != 0) {
					// focusIndex wraps within 0 to 9. lastScores only takes indexes whose bit is
					// set in bestScore2, but focus still moves past cleared ones.
					if (++focusIndex >= 10) {
						focusIndex = 0;
					}
					if (((1 << focusIndex) & bestScore2) != 0) {
						lastScores[player] = focusIndex;
					}
				} else if ((keysDown & ~keysPressed & 0x40010) != 0) {
					if (--focusIndex < 0) {
						focusIndex = 9;
					}
					if (((1 << focusIndex) & bestScore2) != 0) {
						lastScores[player] = focusIndex;
					}
				}
				// The tables are rebuilt even when no key changed the selection.
				Widget.initTables(lastScores[player]);
				boardView.update();
				break;
			default:
				break;
		}
	}
  private static int[] layoutData;
  private static int timeStamp = 0;
  static StringBuffer regionBuffer;
  private static Image[] imageSlots = new Image[7];
  private static int currentResourceId = -1;
  private static int lastKeyCode = -1;
  static int previousKeys;
  static int currentKeys;
  static int[] ballFlags = new int[16];
  static int lengthValue;
  static int outValue;
  static int[] playerData = new int[8];
  static int[] recordData;
  static int timer;
  static int selection = 0;
  int[] scratch = new int[8];
  int state;
  /** Extra frames for which the menu wheel keeps moving. */
  static int scrollFrames;
  static boolean musicEnabled;
  static boolean vibrationEnabled;
  static boolean hintsEnabled;
  static int selectedMode;
  static boolean menuRebuild;
  static byte gamePhase;
  static int menuChoice;
  static int profileIndex;
  /**
   * Entry i is i << 16; adding it to a text id steps the id by one per character.
   */
  static int[] indexKeys = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
  static boolean gameStarted;
  static boolean foul;
  static int pulse;
  static boolean pulseRising = true;
  static Widget[] labelPool = new Widget[50];
  static Widget backButton;
  static Widget[] playerSprites;
  static Widget versusSprite;
  static Widget[] softKeyLabels = new Widget[2];
  static Widget[] footerLabels = new Widget[3];
  static Widget[] menuItems = new Widget[12];
  static int menuItemCount;
  static int wheelSize;
  static int menuCursor;
  static Widget pointerSprite;
  static Widget menuBackground;
  static boolean menuInit;
  static boolean menuReady;
  static int[] menuArea = new int[4];
  static int menuPhase;
  static int pointerAngle;
  static int menuCenterY;
  static int menuScroll;
  static int pointerBaseX;
  static Widget downArrow;
  static Widget upArrow;
  static int targetColor;
  static int currentColor;
  static int pulseColorA;
  static int pulseColorB;
  static int[][] ballTables;
  static int currentRow;
  static int previousRow;
  static int[] rowData;
  static byte[] rowTextOffsets;
  static int[] playerIds = new int[2];
  static int[][] pocketData;
  static int[] characterIds = new int[2];
  static Widget fadePanel;
  static int tableColor;
  static boolean listChanged;
  static int opponentType;
  static int timeElapsed;
  static String[] creditLines;
  static String creditsText;
  static int creditLineCount;
  static int nextCreditLine;
  static int visibleCreditLines;
  static boolean rackReady;
  static int[][] profileStats = new int[3][8];
  /** 0 = hidden, 1 = sliding in, 2 = shown, 3 = sliding out. */
  int fadeState;
  /** Text lines shown on the fade panel. */
  Widget[] fadeSprites = new Widget[2];
  static boolean fadeEnabled;
  static int scrollSpeed;
  boolean showBack;

  private static final void initPlayers(int first, int second) {
    painting = false;
    rackReady = true;
    playerReady[0] = true;
    playerReady[1] = true;
    // Each player owns four ints in playerData starting at player << 2. The second player's value
    // is the first's shifted up one byte (254 << 8 = 65024).
    playerData[(first << 2) + 0] = 254;
    playerData[(second << 2) + 0] = 65024;
    playerData[(first << 2) + 1] = 254;
    playerData[(second << 2) + 1] = 65024;
    playerSprites[first].frameIndex = 3;
    playerSprites[second].frameIndex = 11;
    if (gameMode == 1) {
      playerSprites[first].frameIndex = 1;
      playerSprites[second].frameIndex = 3;
    }
    playerSprites[0].setFlag(false, (byte) 1);
    playerSprites[1].setFlag(false, (byte) 1);
    playerSprites[0].register();
    playerSprites[1].register();
  }

  private final void createLabels() {
    for (int i = 0; i < 50; i++) {
      widgetPool[i] = new Widget();
      widgetPool[i].kind = -1;
    }
    if (nameLabels == null) {
      nameLabels = new Widget[2];
    }
    if (nameLabels == null) {
      nameLabels = new Widget[2];
    }
    for (int i = 0; i < 2; i++) {
      nameLabels[i] = createLabel("");
      nameLabels[i].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
    }
    for (int i = 0; i < 2; i++) {
      softKeyLabels[i] = createLabel("");
      softKeyLabels[i].configure(39, 0, 209, -99, -99, 0, 8, 2, false);
      footerLabels[i] = createLabel("");
      footerLabels[i].configure(39, footerLabels[i].posX, 209, -99, -99, 0, 8, 2, footerLabels[i].pinned);
      footerLabels[i] = createLabel("");
    }
    footerLabels[2] = createLabel("");
    footerLabels[2].configure(39, 86, 209, -99, -99, 0, 8, 2, footerLabels[0].pinned);
  }

  /** Puts the position at a random spot near the head of the table (16.14 fixed point). */
  private static final void placeRandomly(int[] position) {
    int dx = randomInt(15);
    int dy = -randomInt(15 - dx);
    // Shift binds looser than addition, so the whole sum is shifted. For dx = 4 the x is (63 <<
    // 14) or (55 << 14), and y is (dy - 147) << 14. dy is drawn from what dx leaves of 15, so both
    // offsets share one range.
    setVector(position, (randomInt(2) < 1 ? -dx : dx) + 58 + 1 << 14, dy - 147 << 14);
  }

  /** Loads a resource as an array of 4-byte integers unless it is already loaded. */
  private static final int[] loadIntTable(int[] table, int resourceId) {
    if (table == null) {
      markUsed(resourceId);
      setBank(-1);
      byte[] data = loadResource(resourceId);
      // Trailing bytes beyond a multiple of four are ignored.
      table = new int[data.length >> 2];
      int offset = 0;
      for (int i = 0; i < table.length; i++) {
        table[i] = readBigEndianInt(data, offset);
        offset += 4;
      }
      releaseImage(resourceId);
      setBank(-1);
    }
    return table;
  }

  private static final void loadBallTables() {
    // A fresh array makes every entry null, so all five tables are reloaded on each call.
    ballTables = new int[5][];
    ballTables[0] = loadIntTable(ballTables[0], 106);
    ballTables[1] = loadIntTable(ballTables[1], 107);
    ballTables[2] = loadIntTable(ballTables[2], 108);
    ballTables[3] = loadIntTable(ballTables[3], 109);
    ballTables[4] = loadIntTable(ballTables[4], 110);
    tableColor = 49216;
    rowData = loadIntTable(rowData, 93);
    if (rowTextOffsets == null) {
      // One offset byte per row, added to a base text id when the row is loaded.
      rowTextOffsets = new byte[rowData.length];
    }
    if (pocketData == null) {
      markUsed(92);
      setBank(-1);
      byte[] data = loadResource(92);
      // Reads exactly 8 x 4 ints, i.e. the first 128 bytes of the resource.
      pocketData = new int[8][4];
      int offset = 0;
      for (int row = 0; row < 8; row++) {
        for (int col = 0; col < 4; col++) {
          pocketData[row][col] = readBigEndianInt(data, offset);
          offset += 4;
        }
      }
      releaseImage(92);
      setBank(-1);
    }
  }

  private final void showFadePanel() {
    // Only opens from the hidden state, so an active panel is never restarted.
    if (fadeEnabled && fadeState == 0 && timeSinceStart() != 0) {
      // Starts at y 220, the bottom screen edge, so it begins fully hidden.
      fadePanel.configure(-99, 0, 220, 119, 26, -99, -99, -99, false);
      fadePanel.register();
      fadeSprites[0] = createLabel(getLanguageName(4653061));
      fadeSprites[0].configure(39, fadePanel.posX + 3, fadePanel.posY + 3, 0, -99, 0, 8, 2, false);
      fadeSprites[0].register();
      fadeSprites[1] = createLabel(getLanguageName(4653062));
      fadeSprites[1].configure(39, fadePanel.posX + 3, fadePanel.posY + 14, 0, -99, 0, 8, 2, false);
      fadeSprites[1].register();
      fadeState = 1;
      return;
    }
  }

  private final void updateFadePanel() {
    if (!fadeEnabled) {
      return;
    }
    switch (fadeState) {
      case 1:
        fadeSprites[0].posY -= 2;
        fadeSprites[1].posY -= 2;
        fadePanel.posY -= 2;
        // 220 - 194 = 26, the panel height, so sliding 2 px per frame stops after 13 frames with
        // the panel just fully visible.
        if (fadePanel.posY <= 194) {
          setTimeout(4000L);
          fadeState = 2;
        }
        return;
      case 2:
        if (isTimerDone()) {
          fadeState = 3;
        }
        return;
      case 3:
        fadeSprites[0].posY += 2;
        fadeSprites[1].posY += 2;
        fadePanel.posY += 2;
        // Closes only once the panel is completely below the screen.
        if (fadePanel.posY > 220) {
          closeFadePanel();
        }
        break;
      default:
        break;
    }
  }

  private final void closeFadePanel() {
    // Guard so the labels are hidden and released only once.
    if (fadeState == 0) {
      return;
    }
    fadeState = 0;
    fadeSprites[0].unregister();
    fadeSprites[1].unregister();
    fadePanel.unregister();
    resetWidget(fadeSprites[0]);
    resetWidget(fadeSprites[1]);
    refreshScreen();
  }

  /** Moves the cursor through the text list, loading rows as it scrolls past the six visible ones. */
  private final void scrollList() {
    previousRow = currentRow;
    // The cursor stays within the six visible slots (0..5) while currentRow runs over
    // 0..rowCount-1. A new row is loaded before the clamps below, and only when the cursor has
    // pushed past the window.
    if (isKeyPressed(1573184)) {
      menuCursor++;
      currentRow++;
      if (currentRow != previousRow && menuCursor > 5 && currentRow >= 6 && currentRow < rowCount) {
        loadRowBelow(4522057 + rowTextOffsets[currentRow]);
        invalidate(true);
      }
      if (menuCursor >= 6) {
        menuCursor--;
      }
      if (currentRow >= rowCount) {
        currentRow--;
      }
      if (currentRow >= 6 && !upArrow.isListed()) {
        upArrow.register();
      }
      if (currentRow >= rowCount - 1 && downArrow.isListed()) {
        downArrow.unregister();
      }
      cursorSprite.posX = menuItems[menuCursor].posX - 6 - 2;
      cursorSprite.posY = menuItems[menuCursor].posY + 1;
      listChanged = true;
    } else if (isKeyPressed(393236)) {
      menuCursor--;
      currentRow--;
      // A row is loaded above only when the cursor moved above slot 0 and a row still exists
      // there.
      if (currentRow != previousRow && menuCursor < 0 && currentRow >= 0) {
        loadRowAbove(4522057 + rowTextOffsets[currentRow]);
        invalidate(true);
      }
      if (menuCursor < 0) {
        menuCursor++;
      }
      if (currentRow < 0) {
        currentRow++;
      }
      if (currentRow <= 0 && upArrow.isListed()) {
        upArrow.unregister();
      }
      if (currentRow < rowCount - 6 && !downArrow.isListed()) {
        downArrow.register();
      }
      cursorSprite.posX = menuItems[menuCursor].posX - 6 - 2;
      cursorSprite.posY = menuItems[menuCursor].posY + 1;
      listChanged = true;
    }
  }

  private final void updateWheelMenu() {
    if (menuInit || menuRebuild) {
      if (menuInit) {
        resetInput(0);
      }
      if (showBack && !backButton.isListed()) {
        backButton.register();
      }
      openDialog(6);
      menuCursor = menuChoice;
      menuItems[0].unregister();
      // Centres the frame vertically in the 45 px band that starts at 127. For a frame 15 px high
      // this gives 127 + 15 = 142.
      menuCenterY = 127 + (45 - (SpriteData.cache[35].entries[2] & 0xff) >> 1);
      int y = menuCenterY;
      int widest = 0;
      int i = 0;
      int item = menuCursor;
      // Lay the items out around the centre, starting with the selected one and wrapping
      while (i < menuItemCount) {
        if (item >= menuItemCount) {
          item = 0;
        }
        menuItems[item].posY = y;
        menuItems[item].pinned = true;
        // After the item just before the halfway point, y jumps above the centre so the remaining
        // items wrap in above. With 4 items they land at centre, +15, -30 and -15.
        if (i == (menuItemCount >> 1) - 1) {
          y = menuCenterY - (menuItemCount >> 1) * 15;
          if ((menuItemCount & 1) != 0) {
            y -= 15;
          }
        } else {
          y += 15;
        }
        int width = measureWidth(labelTexts[menuItems[i].sequence]);
        if (width > widest) {
          widest = width;
        }
        i++;
        item++;
      }
      pointerSprite.posX = 88 - (widest >> 1) - 15;
      pointerSprite.posY = 149;
      pointerBaseX = pointerSprite.posX;
    }
    // Adding wheelSize keeps the modulo non-negative when the cursor is 0. Only the selected item
    // and its two neighbours are shown.
    menuItems[(menuCursor + 1 + wheelSize) % wheelSize].register();
    menuItems[menuCursor].register();
    menuItems[(menuCursor - 1 + wheelSize) % wheelSize].register();
    if (menuInit) {
      menuPhase = 0;
      Widget.setLayer(0);
      menuArea[0] = 0;
      menuArea[1] = 127;
      menuArea[2] = 176;
      menuArea[3] = 45;
      menuInit = false;
      pointerAngle = 0;
      pointerSprite.register();
      upArrow.setPosition(88, menuArea[1] - 2);
      upArrow.register();
      downArrow.setPosition(88, menuArea[1] + menuArea[3] + 0);
      downArrow.register();
      setSoftKeys(-1, 4653073);
    } else {
      menuReady = true;
    }
    int step = 0;
    int pressed = 0;
    // Counts only keys newly down this frame, not held ones.
    if ((keysDown & ~keysPressed & 0x208020) != 0) {
      pressed = 1;
    }
    // Steps of 5 move menuScroll towards zero. It reaches zero only if it started at a multiple of
    // 5.
    if (menuScroll == 0 && menuPhase < 2 && pressed == 0) {
      menuBackground.dirty = true;
      // When the wheel is at rest, items two away from the cursor are hidden again.
      menuItems[(menuCursor + 2 + wheelSize) % wheelSize].unregister();
      menuItems[(menuCursor - 2 + wheelSize) % wheelSize].unregister();
      moveCursor(true, false);
    } else if (menuScroll < 0 && menuPhase < 2) {
      step = 5;
    } else if (menuScroll > 0 && menuPhase < 2) {
      step = -5;
    }
    menuScroll += step;
    if (step != 0 || scrollFrames > 0) {
      if (scrollFrames > 0) {
        scrollFrames--;
      }
      menuPhase = 1;
      menuBackground.dirty = true;
      int top = menuCenterY - (menuItemCount >> 1) * 15;
      int bottom = menuCenterY + (menuItemCount >> 1) * 15;
      if ((menuItemCount & 1) != 0) {
        top -= 7;
        bottom += 7;
      }
      for (int j = 0; j < menuItemCount; j++) {
        menuItems[j].posY += step;
        // Items leaving the band re-enter at the other end, moved by its full span.
        if (menuItems[j].posY >= bottom) {
          menuItems[j].posY -= bottom - top;
        } else if (menuItems[j].posY < top) {
          menuItems[j].posY += bottom - top;
        }
        menuItems[j].dirty = true;
      }
      invalidate(true);
    }
    if (menuScroll == 0 && menuPhase == 1) {
      menuPhase = 0;
    }
    if (menuPhase == 0) {
      if ((keysDown & ~keysPressed & 0x208020) != 0) {
        // These entries skip straight to the pointer slide on selection.
        if (menuCursor == 0 || menuCursor == 8 || menuCursor == 11 || menuCursor == 10) {
          menuPhase = 3;
        }
      } else if (menuItems[menuCursor].posX > 88) {
        menuPhase = 4;
      }
    }
    if (menuPhase != 0 && menuPhase != 1) {
      if (menuPhase == 2) {
        pointerAngle += 12;
        if (pointerAngle >= 184 && pointerAngle <= 200) {
          menuPhase = 3;
          pointerAngle = pointerSprite.posX;
        }
        pointerSprite.dirty = true;
      } else if (menuPhase == 3) {
        pointerSprite.posX += 12;
        if (pointerSprite.posX >= menuItems[menuCursor].posX - (measureWidth(labelTexts[menuItems[menuCursor].sequence]) >> 1)) {
          pointerSprite.posX = menuItems[menuCursor].posX - (measureWidth(labelTexts[menuItems[menuCursor].sequence]) >> 1);
          menuPhase = 4;
          playSound(5, false, 1);
        }
        menuItems[(menuCursor + 1 + wheelSize) % wheelSize].dirty = true;
        menuItems[menuCursor].dirty = true;
        menuItems[(menuCursor - 1 + wheelSize) % wheelSize].dirty = true;
        invalidate(true);
      } else if (menuPhase == 4) {
        menuItems[menuCursor].posX += 16;
        // The item slides right 16 px per frame until it is more than 176 px past the centre line,
        // i.e. off screen.
        if (menuItems[menuCursor].posX - 88 > 176) {
          menuPhase = 5;
        }
        menuItems[(menuCursor + 1 + wheelSize) % wheelSize].dirty = true;
        menuItems[menuCursor].dirty = true;
        menuItems[(menuCursor - 1 + wheelSize) % wheelSize].dirty = true;
        cursorSprite.posX += 16;
        invalidate(true);
      }
    } else {
      pointerAngle += 6;
    }
    if (menuPhase <= 2) {
      // The angle wraps at 256, so 256 units make one full swing.
      if (pointerAngle > 256) {
        pointerAngle -= 256;
      }
      // Swing the pointer sideways along a sine curve
      int swing = sinLookup(pointerAngle) * 10 >> 14;
      pointerSprite.posX = pointerBaseX + swing;
    }
  }

  private final void startGame() {
    outValue = 0;
    gameMode = selectedMode;
    gamePhase = 4;
    if (gameMode == 0) {
      clearGame();
      loadLayout(111);
    } else if (gameMode == 1) {
      clearGame();
      loadLayout(111);
      initModeExtras();
    } else if (gameMode == 2) {
      clearGame();
      loadLayout(112);
    }
    initPlayers(0, 1);
    shotInProgress = false;
    foul = false;
    resetTurn();
    if (menuChoice == 1) {
      // Counts down but never below zero.
      if (Stats[profileIndex][5] > 0) {
        Stats[profileIndex][5]--;
      } else {
        Stats[profileIndex][5] = 0;
      }
    }
    if (gameMode == 2) {
      rackReady = true;
      painting = false;
      powerLevel = 1;
      // With powerLevel 1 both players get 1 << 1 = 2 in their second slot.
      playerData[(currentPlayer << 2) + 1] = 1 << powerLevel;
      playerData[(1 - currentPlayer << 2) + 1] = 1 << powerLevel;
      playerSprites[0].frameIndex = (short) powerLevel;
      playerSprites[1].frameIndex = (short) powerLevel;
      showMessage(4390942, 0);
    } else {
      powerLevel = 0;
    }
    resetCamera();
    gameStarted = true;
    invalidate(true);
    beginTurn();
    if (menuChoice == 0) {
      showMessage(3735552 + indexKeys[characterIds[1]], 1);
    }
  }

  /** Splits the text into lines at '|' and 0x7F and shows the first six of them. */
  private final void initCredits() {
    if (creditLines == null) {
      String text = wrapText(creditsText, 132);
      creditLineCount = countTokens(text);
      creditLines = new String[creditLineCount];
      int start = 0;
      for (int i = 0; i < creditLineCount; i++) {
        // A line ends at the earlier of '|' (124) or 0x7F (127). When only one is found, max picks
        // it. When neither is found, the line runs to the end.
        int pipe = text.indexOf(124, start);
        int breakMark = text.indexOf(127, start);
        int end;
        if (pipe != -1 && breakMark != -1) {
          end = Math.min(pipe, breakMark);
        } else {
          end = Math.max(pipe, breakMark);
        }
        if (end == -1) {
          end = text.length();
        }
        creditLines[i] = text.substring(start, end);
        start = end + 1;
      }
    }
    // At most six lines are placed, 20 px apart from y 159.
    visibleCreditLines = Math.min(creditLineCount, 6);
    nextCreditLine = 0;
    int y = 159;
    for (int i = 0; i < visibleCreditLines; i++) {
      menuItems[i] = createLabel(creditLines[nextCreditLine]);
      menuItems[i].configure(39, 88, y, -99, -99, 1, 8, 1, false);
      menuItems[i].register();
      y += 20;
      nextCreditLine++;
    }
  }

  /** Scrolls the text lines up, reusing lines that leave the top; returns how many are still shown. */
  private final int scrollCredits() {
    // The shifts cancel, leaving scrollSpeed * 341 >> 14, about scrollSpeed / 48; 96 gives 1. At
    // least 1 px per frame is always moved.
    int step = (int) ((scrollSpeed << 14) * 341L >> 14) >> 14;
    if (step <= 0) {
      step = 1;
    }
    int remaining = visibleCreditLines;
    for (int i = 0; i < visibleCreditLines; i++) {
      menuItems[i].posY -= step;
      if (menuItems[i].posY < 40) {
        if (nextCreditLine < creditLineCount) {
          assignLabel(menuItems[i], creditLines[nextCreditLine++]);
          // 120 = six lines x 20 px, so the slot reappears just below the last line with the next
          // text.
          menuItems[i].posY += 120;
        } else {
          // Once no text is left, slots leaving the top are released. A return of 0 means
          // everything has scrolled off.
          resetWidget(menuItems[i]);
          remaining--;
        }
      }
    }
    return remaining;
  }

  /** Moves the pulse value back and forth between 0 and 16384. */
  private final void updatePulse() {
    // The step grows with the value: 491 at 0, 491 + 1474 = 1965 near 16384. So it moves faster
    // near the top.
    int step = (int) (pulse * 1474L >> 14) + 491;
    if (pulseRising) {
      pulse += step;
      if (pulse > 16384) {
        pulse = 16384;
        pulseRising = false;
      }
    } else {
      pulse -= step;
      if (pulse < 0) {
        pulse = 0;
        pulseRising = true;
      }
    }
  }

  /** Draws a ring around the ball, fading its colour towards the target colour. */
  static final void drawBallMarker(Graphics graphics, int ballIndex) {
    if (targetColor == currentColor) {
      // Once the colour is reached, the target flips between the two pulse colours, giving a
      // continuous pulse.
      targetColor = targetColor == pulseColorA ? pulseColorB : pulseColorA;
    } else {
      int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
      int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
      for (int i = 0; i < 3; i++) {
        if (current[i] < target[i]) {
          // Moving half the gap plus one never overshoots. A channel going 0 to 200 passes 101,
          // 151, 176, 189, 195, 198, 200.
          current[i] += (target[i] - current[i] >> 1) + 1;
        } else if (current[i] > target[i]) {
          current[i] -= (current[i] - target[i] >> 1) + 1;
        }
      }
      currentColor = current[0] << 16 | current[1] << 8 | current[2];
    }
    graphics.setColor(currentColor);
    // Resets the clip to the whole 176 x 220 screen, whatever clip the caller left.
    graphics.setClip(0, 0, 176, 220);
    int size = 6;
    graphics.drawArc(balls[ballIndex].actor.posX - 3, balls[ballIndex].actor.posY - 3 - 0, size, size, 0, 360);
  }

  private final void initVersusScreen() {
    // A second player id of -1 selects the opponent with a 60 time limit. Otherwise there is no
    // limit.
    if (playerIds[1] != -1) {
      opponentType = 1;
      currentPlayer = 0;
      timeLimit = 0;
      timeElapsed = 0;
    } else {
      opponentType = 0;
      currentPlayer = 0;
      timeLimit = 60;
      timeElapsed = 0;
    }
    nameLabels[0].configure(39, 45, 144, -99, -99, -99, -99, 2, false);
    nameLabels[0].register();
    // Right-aligned against a 5 px margin plus a 40 px portrait area on the 176 px screen.
    nameLabels[1].configure(39, 176 - measureWidth(playerNames[1]) - 5 - 40, 144, -99, -99, -99, -99, 2, false);
    nameLabels[1].register();
    String title = getLanguageName(4653100);
    menuItems[0] = createLabel(title);
    menuItems[0].configure(39, 45, 68, -99, -99, -99, -99, 2, false);
    menuItems[0].register();
    String opponent = getLanguageName(playerIds[1] == -1 ? 4653101 : 4653102);
    menuItems[1] = createLabel(opponent);
    menuItems[1].configure(39, 176 - measureWidth(opponent) - 5 - 40, 68, -99, -99, -99, -99, 2, false);
    menuItems[1].register();
    versusSprite.setSequence(0);
    versusSprite.register();
    int left = characterIds[0];
    // The portraits start off screen on both sides: -40 on the left and 176 + 40 on the right.
    portraits[left].configure(-99, -40, 140, -99, 0, -99, -99, 2, false);
    portraits[left].setFlag(false, (byte) 1);
    portraits[left].register();
    int right = characterIds[1];
    portraits[right].configure(-99, 216, 140, -99, 0, -99, -99, 2, false);
    portraits[right].setFlag(true, (byte) 1);
    portraits[right].register();
  }

  private static final void createMenuBackground() {
    menuBackground = new Widget();
    menuBackground.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
    // Same band as set by the wheel menu (top 127, height 45). The two must match for the wrap and
    // centring maths.
    menuArea[0] = 0;
    menuArea[1] = 127;
    menuArea[2] = 176;
    menuArea[3] = 45;
    menuBackground.register();
  }

  private static final void createPointer() {
    pointerSprite = new Widget();
    pointerSprite.configure(24, 40, 149, -99, -99, 0, 6, 2, false);
  }
	public static int absCount = 0;
	private static int imageIndex = 0;
	private static int rgbIndex = 0;
	private static boolean imageReady = false;
	public static byte rectData[];
	private static Widget roundRectWidget;
	private static Image imageCache[] = {
	null, null, null, null, null, null, null
	}
	;
	private static byte fillCode;
	private static byte fillRoundCode;
	private static int appPropertyIndex = 0;
	static int inputState;
	static boolean fontDirty;
	static int graphicsBuf[] = new int[16];
	static int lastIndexBuf[] = null;
	static int listCount;
	static int nextFlags;
	static int readIndex;
	static int matchCount;
	static Unit substringUnit;
	static int trimValue;
	static byte phase;
	static boolean ballsMoving2;
	static boolean lockFlag;
	static boolean pendingFlag;
	static Widget cueBalls[] = new Widget[3];
	static boolean waitingInput;
	static int levelRank;
	static boolean isFirstRound;
	static boolean hasSavedGame2;
	static int roundTable[][];
	static boolean needsRefresh;
	static int stageSchedule[];
	static boolean hasError;
	static int positionY;
	static boolean levelDone;
	static boolean pauseRequested2;
	static boolean pendingRead;
	static Widget selectedButton;
	static int titleX;
	static int titleY;
	static int countdown;
	static String logLine;
	static String separator;
	static boolean pressedKeys[] = new boolean[2];
	static int sizes[] = new int[8];

	private final void layoutMenuButtons()
	{
		cueBallCount = 2;
		activeCueIndex = 1;
		if(cheatCode == 4522010 || cheatCode == 4522014)
		{
			if(bonusMode == 0 || bonusMode == 9 || bonusMode == 3 || bonusMode == 1 || gameMode == 4 || gameMode == 5 || difficulty == 3)
				activeCueIndex = 0;
		} else
		if(cheatCode == 4522008)
			activeCueIndex = 0;
		int i = 4653075;
		int j = 4653074;
		if(cheatCode == 4522027)
		{
			i = 4653082;
			j = 4653083;
		} else
		if(cheatCode == 4522029)
		{
			i = 4653084;
			j = 4653085;
		}
		int k = 0;
		int l = 0;
		// Some screens get a third button above the other two
		if(cheatCode == 4522016 || cheatCode == 4522017 || cheatCode == 4522027 || cheatCode == 4522028)
		{
			cueBallCount = 3;
			assignLabel(cueBalls[2], getLanguageName(4522030));
			// The third button takes the slot 14 pixels above the panel's top plus frame. k = 11
			// then shifts the other two buttons up by one row.
			cueBalls[2].configure(39, 86, levelPanel.posY + levelPanel.frameIndex - 11 - 3 + l, -99, -99, 1, 8, 2, true);
			cueBalls[2].register();
			k = 11;
			l = 0;
		}
		assignLabel(cueBalls[1], getLanguageName(i));
		cueBalls[1].configure(39, 86, levelPanel.posY + levelPanel.frameIndex - 11 - 3 - k + l + 0, -99, -99, 1, 8, 2, true);
		cueBalls[1].register();
		assignLabel(cueBalls[0], getLanguageName(j));
		cueBalls[0].configure(39, 86, levelPanel.posY + levelPanel.frameIndex - 22 - 3 - k + l + 0, -99, -99, 1, 8, 2, true);
		cueBalls[0].register();
		// The highlight sits one pixel below the selected button's top.
		cueBall2.posY = cueBalls[activeCueIndex].posY + 1;
		cueBall2.register();
		cueBall2.register();
	}

	private final void moveFocus()
	{
		int i = 4653075;
		int j = 4653074;
		if(cheatCode == 4522027)
		{
			i = 4653082;
			j = 4653083;
		} else
		if(cheatCode == 4522029)
		{
			i = 4653084;
			j = 4653085;
		}
		int k = 0;
		// Only bits set in inputState and clear in charCount count here, so a key held across
		// ticks moves the focus once.
		if((keysDown & ~keysPressed & 0x180140) != 0)
			k = 1;
		else
		if((keysDown & ~keysPressed & 0x60014) != 0)
			k = -1;
		if(k != 0)
		{
			// The highlight band is erased at its old position before it moves, and both buttons
			// are flagged for redraw.
			cueBall2.drawBand(screenGraphics, 0, 0);
			cueBalls[activeCueIndex].dirty = true;
			// Adding cueBallCount before the modulo keeps the index non-negative when k is -1. For
			// example, with index 0, k = -1 and 2 buttons, (0 - 1 + 2) % 2 = 1, so the selection
			// wraps to the last button.
			activeCueIndex = (activeCueIndex + k + cueBallCount) % cueBallCount;
			cueBall2.posY = cueBalls[activeCueIndex].posY + 1;
			cueBall2.dirty = true;
			cueBalls[activeCueIndex].dirty = true;
		}
	}

	private final void resetGame2()
	{
		boardReady = false;
		boardDisplay.actor.register();
		boardDisplay.actor.unregister();
		setSoftKeys(-1, 4653077);
		boardView.actor.frameIndex = 0;
		cueBall.finished = false;
		cueBall.target = null;
		cueBall.pendingStep = false;
		cueBall.speed = 0;
		cueBall.delay = 0;
		cueBall.actor.setSequence(2);
		cueBall.actor.relayer(2, -1);
		cueBall.actor.register();
		cueBall.state = 3;
		// The board view is hidden and play is enabled only when an update is pending and no balls
		// are moving. Otherwise the cue ball is repositioned only when the game cannot continue.
		if(updatePending && !ballsMoving)
		{
			boardView.actor.unregister();
			canPlay = true;
			requestRepaint(true);
		} else
		if(!canContinue)
		{
			cueBall.x = 950272;
			cueBall.y = -2408448;
		}
	}

	private static final void showMenuTitles()
	{
		for(int i = 0; i < bonusLabels.length; i++)
			if(bonusLabels[i] != null)
			{
				ballList[i] = createLabel(bonusLabels[i]);
				ballList[i].configure(39, 88, 137 + i * 20, -99, -99, 1, -99, -99, true);
				ballList[i].register();
			}

	}

	private final void refreshButtons()
	{
		if(bonusIndex != -1)
		{
			selectedButton = ballSprites2[bonusIndex];
			selectedButton.setSequence(bonusTimer);
			selectedButton.setLooping(bonusShown);
			selectedButton.register();
		}
		delayTicks = 1500;
		showMenuTitles();
	}

	private static final void resetSlots()
	{
		if(balls != null)
		{
			// All 16 entries must be non-null, because the loop indexes the full array.
			for(int i = 0; i < 16; i++)
			{
				balls[i].state = 0;
				setVector(balls[i].heading, 0, 0);
				setVector(balls[i].impulse, 0, 0);
				balls[i].spin = 0;
				balls[i].speed = 0;
				balls[i].delay = 0;
			}

		}
	}

	private static final void finishLevel()
	{
		resetCounters(0, 0);
		cursorBody.register();
		boardView.actor.register();
		levelDone = true;
		pauseRequested = true;
		// These events are recorded only when difficulty is 56 and there is no target. The value
		// is 2 if cursorBody is listed and 1 otherwise.
		if(difficulty == 56 && !hasTarget)
			if(roundIndex == 1)
			{
				if(levelRank == 1)
					recordEvent(4390923, cursorBody.isListed() ? 2 : 1);
			} else
			if(roundIndex == 2 && levelRank == 1)
				recordEvent(4390928, cursorBody.isListed() ? 2 : 1);
	}

	private final void startNewGame()
	{
		setSoftKeys(-1, 4653077);
		ballsMoving2 = false;
		if(hasError)
			beginAlternateRound();
		else
			beginRound();
		pendingRead = true;
		boardView.actor.frameIndex = 9;
		positionY = bestScore * 138 + 49152;
		Unit.commitSnapshots();
		collisionCount = 0;
		layoutSprite(cueBall.probe, false);
		// The shot and idle counter reset only once the balls have stopped.
		if(!ballsMoving)
		{
			Widget.resetShot();
			idleTicks = 0;
		}
	}

	private static final void beginWaiting()
	{
		resetBoard();
		clearInput();
		boardView.actor.unregister();
		waitingInput = false;
		setTimeout(10000L);
		scoreLabel.register();
		scoreLabel.setSequence(2);
	}

	private static final void layoutMainMenu()
	{
		cueBallCount = 9;
		activeCueIndex = 0;
		// Selection starts at the first slot for which isSlotAvailable is true.
		for(; !isSlotAvailable(activeCueIndex) && activeCueIndex < 9; activeCueIndex++);
		backgroundSprite.setPosition(12, 64);
		backgroundSprite.register();
		for(int i = 8; i >= 0; i--)
		{
			ballSprites[i].setPosition(108, 118);
			ballSprites[i].frameIndex = (short) (isSlotAvailable(i) ? 0 : 0);
			ballSprites[i].setFlag(!isSlotAvailable(i), (byte)32);
			ballSprites[i].setFlag(false, (byte)1);
		}

		ballSprites[activeCueIndex].register();
		if(continueSlots[currentPlayer] == -1)
		{
			if(gameMode == 2)
			{
				ballList[1] = createLabel(new StringBuffer().append(getLanguageName(currentPlayer == 0 ? 4653100 : 4653101)).append("|").append(getLanguageName(4522036)).toString());
				ballList[1].setPosition(88, 5);
			} else
			{
				ballList[1] = createLabel(getLanguageName(4522036));
				ballList[1].setPosition(88, 15);
			}
		} else
		{
			ballList[1] = createLabel(getLanguageName(4522037));
			ballList[1].setPosition(88, 15);
		}
		ballList[1].frameIndex = 1;
		ballList[0] = createLabel(getLanguageName(4325376 + activeCueIndex));
		ballList[0].setPosition(23, 109);
		ballList[2] = createLabel(getLanguageName(4522038));
		ballList[2].setPosition(15, 50);
		ballList[3] = createLabel(getLanguageName(4522039));
		ballList[3].setPosition(15, 158);
		String s2 = getLanguageName(4325386);
		String s1 = getLanguageName(4325387 + activeCueIndex);
		// Both lines are right-aligned at x = 152
		ballList[4] = createLabel(s2);
		ballList[4].setPosition(152 - measureWidth(s2), 120);
		ballList[5] = createLabel(s1);
		// The second line sits fillRoundCode pixels below the first.
		ballList[5].setPosition(152 - measureWidth(s1), 120 + fillRoundCode);
		for(int j = 0; j < 6; j++)
		{
			ballList[j].kind = 39;
			ballList[j].register();
			ballList[j].register();
		}

	}

	private static final void updateLoading()
	{
		switch(stateIndex)
		{
		case 0: // '\0'
			stepCounter += setBank(500);
			if(stepCounter == -1)
				stateIndex++;
			break;

		case 1: // '\001'
			initGrid();
			stateIndex++;
			break;

		case 2: // '\002'
			beginStep(flagIndex);
			stateIndex++;
			break;

		case 3: // '\003'
			// A result of -1 ends the wait and adds nextStep() to the count. Any other result is
			// added as elapsed progress.
			int i = setBank(500);
			if(i == -1)
			{
				stepCounter += nextStep();
				phaseIndex = 3;
				moveIndex = 0;
				stateIndex++;
			} else
			{
				stepCounter += i;
			}
			break;

		case 4: // '\004'
			if(!isRecordDone(flagIndex))
			{
				switch(phaseIndex)
				{
				default:
					advanceEntry(phaseIndex, flagIndex, moveIndex);
					break;

				case 3: // '\003'
					processEntry(phaseIndex, flagIndex, moveIndex);
					break;

				case 4: // '\004'
					if(hasEntry(phaseIndex, flagIndex, moveIndex))
						createSprite(gridValues[phaseIndex][flagIndex][moveIndex]);
					break;
				}
				moveIndex++;
				stepCounter++;
				// When moveIndex has no entry, loading moves to the next phase and moveIndex
				// restarts at 0.
				if(!hasEntry(phaseIndex, flagIndex, moveIndex))
				{
					phaseIndex++;
					pieceCount += moveIndex - 1;
					moveIndex = 0;
				}
				if(!isRecordDone(flagIndex))
				{
					// Phase 5 means every phase has run, so the section is marked in recordFlags.
					if(phaseIndex == 5)
					{
						stateIndex++;
						recordFlags[flagIndex] = true;
					}
					break;
				}
				stateIndex++;
			}
			break;

		default:
			break;
		}
		// Progress bar
		if(stateIndex >= 3)
		{
			// Multiplying before dividing keeps integer precision. At most 68 pixels fill the
			// 70-wide frame, starting one pixel inside its border. For example, stepCounter 50 of
			// 100 gives 34 pixels. totalRecordLength must not be zero.
			int k = 68 * stepCounter / totalRecordLength;
			screenGraphics.setClip(0, 0, 176, 220);
			screenGraphics.setColor(16724787);
			screenGraphics.drawRect(53, 156, 70, 10);
			screenGraphics.setColor(0xffffff);
			screenGraphics.fillRect(54, 157, k, 9);
		}
	}

	private static final void handleMenuInput()
	{
		int i = activeCueIndex;
		boolean flag = menuFocused;
		if(isKeyPressed(131076))
		{
			activeCueIndex--;
			// Up and down wrap among the three options 0 to 2.
			if(activeCueIndex < 0)
				activeCueIndex = 2;
			menuFocused = false;
		} else
		if(isKeyPressed(1048832))
		{
			activeCueIndex++;
			if(activeCueIndex > 2)
				activeCueIndex = 0;
			menuFocused = false;
		} else
		if((keysDown & ~keysPressed & 0x40010) != 0 && menuFocused)
			menuFocused = false;
		else
		if((keysDown & ~keysPressed & 0x80040) != 0 && !isStateIdle(activeCueIndex) && !menuFocused)
			menuFocused = true;
		if(isOptionForced(activeCueIndex) || isOptionActive(activeCueIndex))
		{
			if(!menuFocused)
				menuFocused = true;
		}
		// An idle option cannot stay focused, even after being forced above.
		if(menuFocused && isStateIdle(activeCueIndex))
			menuFocused = false;
		// The old option is cleared only when the selection or focus changed, but the current
		// option is redrawn every tick.
		if(activeCueIndex != i || menuFocused != flag)
			clearOption(screenGraphics, i);
		drawOption(screenGraphics, activeCueIndex, menuFocused, true);
	}

	private static final void updateOptions()
	{
		// Each levelData record is 24 bytes, and its first four bytes are read as a big-endian
		// int. For example, focusIndex 2 reads from offset 48.
		int i = focusIndex * 24;
		int j = readBigEndianInt(levelData, i);
		ballList[5].sequence = 0;
		ballList[3].looping = false;
		ballList[4].looping = false;
		if(activeCueIndex == 0)
			ballList[3].looping = true;
		else
		if(activeCueIndex == 1)
			ballList[4].looping = true;
		else
		if(activeCueIndex == 2)
			ballList[5].sequence = 1;
		ballList[5].dirty = true;
		ballList[4].dirty = true;
		ballList[3].dirty = true;
		ballList[5].frameIndex = (short) j;
		// The value is marked when focusIndex's bit is clear in bestScore2, the themes that can be
		// chosen. bestScore2 starts at 1, so only slot 0 starts unmarked.
		ballList[5].looping = (1 << focusIndex & bestScore2) == 0;
	}

	private static final void reportArrowState()
	{
		if(gameMode == 2 && pressedKeys[currentPlayer] || currentPlayer == 0 && pressedKeys[0])
		{
			// The flag is cleared first, so each key press reports its event once.
			pressedKeys[currentPlayer] = false;
			switch(arrowSprites[currentPlayer].sequence)
			{
			case 1: // '\001'
				recordEvent(4390979, 0);
				break;

			case 3: // '\003'
				recordEvent(difficulty2 == 1 ? 4390978 : 4390981, 0);
				break;

			case 11: // '\013'
				recordEvent(4390980, 0);
				break;
			}
		}
	}

	private final void setupRound()
	{
		currentPlayer = 0;
		// Player 0 uses set 0 when bonusMode is 9 or selection 4 is chosen. Player 1 always uses
		// set 4.
		if(bonusMode == 9 || levelSelect[0] == 4)
			loadPlayerSet(0);
		else
			loadPlayerSet(levelSelect[0]);
		currentPlayer = 1;
		loadPlayerSet(4);
		ballSprites[levelSelect[1]].frameIndex = 0;
		resetRoundState();
		loadLayout(roundTable[roundIndex][0]);
		resetCamera();
		placeBalls();
		resetBoard();
		requestRepaint(true);
		recordEvent(4522051 + roundIndex, 0);
		if(!isFirstRound)
		{
			setSoftKeys(4653072, 4653077);
		} else
		{
			setSoftKeys(-1, 4653077);
			if(roundIndex == 0)
				recordEvent(4390915, 1);
		}
		recordEvent(roundTable[roundIndex][1], 1);
	}

	private final void advanceStage()
	{
		difficulty2 = 3;
		gameMode = 4;
		difficulty = 5;
		currentPlayer = 0;
		lastSlot = 1;
		resetRoundState();
		loadLayout(stageSchedule[levelId]);
		placeBalls();
		// bonusBase is decremented before it is stored in the level stats, so the stored value is
		// the reduced one.
		bonusBase--;
		if(bonusMode == 1)
			Stats[activeRow][5] = bonusBase;
		updateState();
		resetBoard();
		ballsMoving = true;
		if(levelId == 9)
		{
			cueBallPocketed = true;
			pendingFlag = false;
			canPlay = false;
		} else
		{
			cueBallPocketed = false;
			pendingFlag = true;
			if(levelId == 14 && gameMode == 4 && levelId == 14)
			{
				// Spread balls 3 and 0 symmetrically to a fixed vertical gap
				int i = 0x1a000 - (balls[3].y - balls[0].y);
				balls[3].y += i >> 1;
				balls[0].y -= i >> 1;
			}
		}
		Widget.initTables(lastScores[0]);
		requestRepaint(true);
		if(!needsRefresh)
		{
			resetInput();
			// nextFlags is cleared, so only 0x2000 remains set.
			nextFlags = 0;
			nextFlags |= 0x2000;
		}
		needsRefresh = false;
		if(hasBonus() && !arrowSprites[0].isListed())
		{
			arrowSprites[0].looping = true;
			arrowSprites[0].sequence = (short)pendingCount;
			arrowSprites[0].register();
		}
		if(hasSavedGame2 && lives != 3)
		{
			hasSavedGame2 = false;
			recordEvent(4522103, 0);
		}
		if(bonusBase == 2)
		{
			if(levelId <= 14)
			{
				if(bonusMode == 3)
					recordEvent(4522057 + levelId, 0);
				recordEvent(4522073 + levelId, 1);
			}
		} else
		if(bonusBase % 3 == 0)
			recordEvent(4522088 + levelId, 1);
	}

	private final void refreshLabelsByState()
	{
		// The top of stateStack is read, so stackTop must be at least 1.
		switch(stateStack[stackTop - 1])
		{
		case 72: // 'H'
			lowerLabel.unregister();
			break;

		case 7: // '\007'
			scoreLabel.unregister();
			break;

		case 61: // '='
			scoreLabel.unregister();
			break;

		case 63: // '?'
			chalkSprite.unregister();
			break;

		case 60: // '<'
			nameLabels[0].unregister();
			nameLabels[1].unregister();
			pocketSprite.unregister();
			String s1 = getLanguageName(4653100);
			ballList[0] = createLabel(s1);
			ballList[0].configure(39, titleX, 68, -99, -99, -99, -99, 2, false);
			ballList[0].register();
			String s2 = getLanguageName(continueSlots[1] != -1 ? 4653102 : 4653101);
			ballList[1] = createLabel(s2);
			ballList[1].configure(39, titleY, 68, -99, -99, -99, -99, 2, false);
			ballList[1].register();
			break;

		case 57: // '9'
			musicToggleSprite.unregister();
			break;

		case 55: // '7'
			selectedButton.unregister();
			showMenuTitles();
			break;
		}
	}

	private static final void initSizes()
	{
		sizes[0] = 2;
		sizes[1] = 512;
		sizes[2] = 128;
		sizes[3] = 8;
		sizes[4] = 2;
		sizes[5] = 512;
		sizes[6] = 128;
		sizes[7] = 8;
	}

	private void stepIntro()
	{
		switch(phase)
		{
		case 0: // '\0'
			hasSavedGame2 = true;
			started = true;
			loadPlayerSet(levelSelect[0]);
			loadLevel();
			countdown = 60;
			flagIndex = 1;
			replaceState(2);
			return;

		case 1: // '\001'
			if(hasSaveData())
			{
				recordEvent(4390985, 0);
				replaceState(68);
			} else
			{
				replaceState(52);
			}
			return;
		}
		popState();
	}

	private void stepAbout()
	{
		switch(phase)
		{
		case 0: // '\0'
			separator = " ";
			logLine = formatValue(getLanguageName(4390912), 5000);
			focusFlag = true;
			Stats[activeRow][7] = 1;
			saveStats(activeRow);
			return;

		case 1: // '\001'
			separator = " ";
			logLine = formatValue(getLanguageName(4390913), 5000);
			resetProgress();
			logEvent(4, true, 1);
			return;

		case 2: // '\002'
			separator = " ";
			setupState(56);
			setBank(-1);
			logLine = replaceFirst(getLanguageName(3670016), "%s", getLanguageName(3670017));
			// The version comes from the MIDlet-Version attribute of the running MIDlet.
			logLine = replaceFirst(logLine, "%s", ((MIDlet)GameApp.midlet).getAppProperty("MIDlet-Version"));
			break;
		}
	}

	// Returns one "%t" for each "%t" found after the last '|' in the text
	private static final String collectTokens(String s)
	{
		// A null text yields an empty string rather than an exception.
		if(s == null)
			return "";
		String s1 = (new StringBuffer()).append('%').append('t').toString();
		String s2 = "";
		int i = s.length();
		// With no '|' in the text, lastIndexOf returns -1, and indexOf then searches from the
		// start of the string.
		for(int j = s.indexOf(s1, s.lastIndexOf('|', i)); j != -1 && j <= i; j = s.indexOf(s1, j + 1))
			s2 = (new StringBuffer()).append(s2).append(s1).toString();

		return s2;
	}

	private static final void setSlotFlags(boolean flag, boolean flag1, boolean flag2, boolean flag3)
	{
		// When flag1 is false, index 0 is skipped and only entries 1 to 15 change.
		for(int i = !flag1 ? 1 : 0; i < 16; i++)
		{
			if (flag) balls[i].actor.register(); else balls[i].actor.unregister();
			balls[i].actor.dirty = flag2;
			if(flag3)
				balls[i].actor.unregister();
		}

	}

	private static final void maybeLog(int i)
	{
		if(backKeyHeld && sessionTime() != 0)
			logEvent(i, true, 1);
	}

	private static final void updateOffsets()
	{
		int i = originX;
		int j = cameraX;
		int k = 60;
		int l = 0;
		if(shakeTimer > 0)
		{
			if(currentPlayer == 0)
			{
				// While shaking, each tick steps 3 pixels away from rest and back. For player 0,
				// originX alternates 60, 57, 60 and cameraX alternates 0, -3, 0.
				i += i >= k ? -3 : 3;
				j += j >= 0 ? -3 : 3;
			} else
			{
				i += i <= l ? 3 : -3;
				j += j <= 0 ? 3 : -3;
			}
			shakeTimer--;
		} else
		if(shakeTimer == 0)
		{
			// This runs once when the shake ends. It drops the timer to -1 and snaps back to rest:
			// originX 60 for player 0 or 0 for player 1, and cameraX 0.
			shakeTimer--;
			j = 0;
			i = currentPlayer != 0 ? l : k;
		}
		originX = i;
		cameraX = j;
	}
    private static int createCounter = 0;
    static int pendingKey;
    static int keyMask;
    static int lastKey = 0;
    static int heldKey = 0;
    static int keyDownCount = 0;
    static int keyDownState = 0;
    static int keyCode = 0;
    static boolean paintLocked = false;
    static int[] prefetchBuf=new int[2];
    int[] clipBuf = new int[8];
    static int fullScreenState = 0;
    static boolean startPending = false;
    static int stateCount = 0;
    int gIndex;
    static int lCount = 0;
    static boolean wasHidden = false;
    static boolean mFlag = false;
    static boolean nFlag = false;
    static boolean oFlag = false;
    static int playMode;
    static long keyPressTime = 0;
    static boolean showScore=false;
    static boolean consumed = false;
    static int savedLevel = 0;
    /**
     * This is set once when the class loads, with currentPlayer at 0, so it is 60.
     */
    static int originX = 60 - currentPlayer * 60;
    static int originY;
    static boolean clipEnabled;
    static long elapsedTime;
    int[] stateStack = new int[8];
    static int cameraX;
    static int drawY;
    boolean running = true;
    boolean surfaceReady;
    static boolean clearPending;
    static boolean clearClip;
    static Image backBuffer2;
    static boolean painting;
    long framePrev;
    static int frameDelta;
    static long animTicks;
    boolean showCheatHelp;
    boolean firstRun = true;



    /**
     * Needs a state above the base, or stackTop would become -1.
     */
    private void popState() {
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop--] = -1;
    }
    /**
     * States are left from the top down before the base state is swapped.
     */
    private void  resetStack(int gIndex) {
        while (stackTop > 0) {
            runState(stateStack[stackTop], 2, false);
            stateStack[stackTop--] = -1;
        }
        runState(stateStack[0], 2, false);
        stateStack[0] = gIndex;
        runState(gIndex, 0, false);
    }
    /**
     * The stack holds 8 entries, so at most 7 states fit above the base.
     */
    private void pushState(int gIndex) {
        stackTop++;
        stateStack[stackTop] = gIndex;
        runState(gIndex, 0, false);
    }
    private void replaceState(int gIndex) {
        runState(stateStack[stackTop], 2, false);
        stateStack[stackTop] = gIndex;
        runState(stateStack[stackTop], 0, false);
    }

    // Enters a rule state of the shot state machine (kept in clipBuf[colorIndex]); -1 ends the shot.
    private void setState(int val){

        clipBuf[colorIndex]=val;
        handleStateEvent(val,0,false);
    }

    private void enterMenu(){
        savedLevel = currentPlayer;
        direction=1;
        pushState(6);
    }

    public Scene() {
        random=new Random();
    this.setFullScreenMode(true);
    new Thread(this).start();
    }
      static Graphics dummyGraphics;
      static Image dummyImage;

    /**
     * The 176x220 back buffer and state 0 are set up only on the first call.
     */
    public final void resume() {
        if (GameApp.ready==true && firstRun==false) {
            Display.getDisplay(GameApp.midlet).setCurrent(this);
        }
        if(backBuffer2==null){
            backBuffer2=Image.createImage(176, 220);
            screenGraphics=backBuffer2.getGraphics();
            initGame();
            stackTop=0;
            stateStack[0]=0;
            runState(0, 0, false);
        }
        GameApp.ready=false;
        surfaceReady=true;
        this.repaint();
    }

    long pausedMillis=0;
    static boolean pauseRequested=false;
    int maxPauseMillis;

    /**
     * Before the canvas is first shown, frames are painted into a 10x10 off-screen image so the
     * states keep running. The time of each frame that asks for it (pauseRequested, set by
     * updateScene) adds up in pausedMillis, so the demo time (cMIDlet.lives) counts the frames
     * played and not the time hidden; once it passes maxPauseMillis the app is destroyed.
     */
    public final void run() {
        maxPauseMillis=cMIDlet.lives;
        while (running && GameApp.midlet != null) {
            long l = System.currentTimeMillis();

            if (!painting) {
                if(GameApp.ready==false){
                    if(firstRun){
                        if(dummyGraphics==null){
                            dummyImage=Image.createImage(10,10);
                            dummyGraphics=dummyImage.getGraphics();
                        }
                        paint(dummyGraphics);
                    } else {
                        repaint();
                        serviceRepaints();
                    }
                }
                Thread.yield();
                if(pauseRequested){
                    pauseRequested= false;
                    pausedMillis+=(System.currentTimeMillis()-l);
                    if(pausedMillis>maxPauseMillis){
                        running=false;
                        cMIDlet.running=true;
                        GameApp.midlet.destroyApp(true);
                        return;
                    }
                }
            }
        }

        if (GameApp.midlet != null) {
            cMIDlet.running=false;
            GameApp.midlet.destroyApp(false);
        }
    }

     /**
      * Paint does nothing while another paint is running or while hidden (GameApp.ready). The
      * first call after showNotify only marks widgets for redraw and draws nothing.
      */
     public final void paint(Graphics g) {
      if (painting || GameApp.ready == true) {
        return;
      }
      animTicks++;
      // After resuming, mark the widgets for redraw
      if(GameApp.paused){
          // A match that the host hid (suspendGame) comes back on its pause menu.
          if(stateStack[stackTop]==STATE_PLAY) pushState(STATE_PAUSE);
          if(stateStack[stackTop]==26||stateStack[stackTop]==28||lives==5){
              levelPanel.dirty=true;
              for(int i2=0;i2<8;i2++){
                  ballList[i2].dirty=true;
              }
              cueBall2.dirty=true;
              if(stateStack[stackTop]==28){
                  for(int i2=0;i2<cueBallCount;i2++){
                      cueBalls[i2].dirty=true;
                  }
                  if(cheatCode==4522015){
                      activeCueIndex=1;
                      cueBall2.posY=cueBalls[activeCueIndex].posY+1;
                  }
              }
          }
          if(stateStack[stackTop]==1){
              cueBall2.dirty=true;
              replaceState(1);
          }
          GameApp.paused=false;
          Thread.yield();
          return;
      }

      painting = true;
      throttleFrame();
          updateScene(true);
          runState(stateStack[stackTop], 1, true);
          // Any exception from widget drawing is caught so that painting is set back to false
          // below. If it stayed true, every later paint would return at once.
          try {Widget.drawAll(null, true);Widget.drawAll(screenGraphics,true);}catch(Exception e){}
          if(clipEnabled) g.setClip(originX+10,originY+8,96,212);
          // A full clip lasts one frame from clearClip, or every frame while clearPending is set.
          if(clearPending || clearClip) g.setClip(0,0,176,220);
          if(!clearPending)clearClip=false;
          g.drawImage(backBuffer2,cameraX, drawY, 20);
          try {Widget.drawAll(null, false);Widget.drawAll(g,false);}catch(Exception e){}
          consumed=false;

      if(stateStack[stackTop]==2){
       g.setClip(0,0,176,220);
       g.setColor(0xffffff);
       g.setFont(Font.getFont(0,0,8));
       g.drawString(getLanguageName(0x440000),88,176,17);
      }

          // The text is drawn on 5 of every 10 frames, which makes it blink.
          if(stateStack[stackTop]==37 && animTicks%10 < 5){
              drawCentered(g, getLanguageName(0x480001), 88, 100, 0);
          }

          if(showScore){
              drawScore(g);
              showScore=false;
          }

          if(showCheatHelp){
              g.setColor(0x000000);
              g.setClip(30,30,116,110);
              g.fillRect(30,30,116,110);
              g.setColor(0x00FFFF);
              g.setFont(hintFont);
              g.drawString("Key 1: Move cue ball", 40,40,20);
              g.drawString("Key 2: Replay shot", 40,53,20);
              g.drawString("Key 3: Win", 40,66,20);
              g.drawString("Key 4: Lose", 40,79,20);
              g.drawString("Key 5: Unlock all", 40,92,20);
              g.drawString("Key *: Exit cheat", 40,118,20);
          }

      painting = false;
      // Only a deferred release lands here. The key state is cleared after the frame has used the
      // press: the release is queued, and keyMask^=keyMask sets the mask to zero.
      if(keyCode!=0){
          pushEvent(keyMask(keyCode), 0);
          lastKey=heldKey;
          pendingKey=0;
          keyDownCount=0;
          keyDownState=0;
          keyMask^=keyMask;
          keyCode=0;
      }

      // The canvas is made current only once state 37 is reached on the first run.
      if(firstRun && stateStack[stackTop]==37){
          Display.getDisplay(GameApp.midlet).setCurrent(this);
          firstRun=false;
      }
    }

    /**
     * Holds each frame until at least 50 ms have passed since the previous one, unless frameSkip
     * is set, so the game runs at about 20 frames a second at most. For example, if the last frame
     * was at 1000 and now is 1030, it waits until 1050 and frameDelta ends as 50 or more.
     */
    private final void throttleFrame() {
      frameCounter++;
      framePrev = frameNow;
      frameNow = System.currentTimeMillis();
      frameDelta = (int)(frameNow-framePrev);
      while(frameDelta<50 && !frameSkip) {
          Thread.yield();
        frameNow = System.currentTimeMillis();
        frameDelta = (int)(frameNow-framePrev);
      }
    }

    /**
     * Any held key is cleared so that it does not stay down after the canvas is hidden.
     */
    public final void hideNotify(){
        GameApp.paused = false;
        GameApp.ready = true;
        if(isSplit || playMode == 4 || playMode == 3){
         clearPending=true;
         clearClip = true;
        }
        wasHidden=true;
        suspendGame();
        suspendGame();
        lastKey=heldKey;
        pendingKey=0;
        keyDownCount=0;
        keyDownState=0;
        keyMask^=keyMask;
        surfaceReady=true;
    }

    public final void showNotify() {
       if (surfaceReady){
        if(wasHidden) {
            consumed = true;
            wasHidden = false;
        }
        GameApp.paused=true;
        GameApp.ready=false;
        lCount=2;
         lastKey=heldKey;
         pendingKey=0;
         keyDownCount=0;
         keyDownState=0;
         keyMask^=keyMask;
         // Zero means no timer is running. Otherwise the value moves later by the time since the
         // last frame, so the hidden span is not counted. For example, 5000 with a last frame at
         // 8000, shown again at 12000, becomes 9000.
         if(elapsedTime!=0) elapsedTime=elapsedTime-frameNow+System.currentTimeMillis();
        }
    }

    protected final void keyPressed(int i) {
        pushEvent(keyMask(i), 1);
      keyPressTime=frameNow;  // a release in the same frame is only recorded, not handled
    }
    /**
     * A release that arrives in the same frame as its press is only stored in keyCode. The end of
     * paint then clears the key state, so the press is still seen for one whole frame.
     */
    protected final void keyReleased(int i) {
      if(keyPressTime!=frameNow){
          keyCode=0;
          pushEvent(keyMask(i), 0);
      } else {
          keyCode=i;
      }
    }
	public static int pendingAction;
	private static Widget cachedSprite;
	private static byte modeFlags;
	private static byte stateFlags;
	static int[] stateValues = new int[16];
	static int[] rowValues;
	static int[] recordSizes;
	static Unit activeUnit;
	static int menuCount;
	static int[] pathPoints = null;
	static int unitCount;
	static int pocketedCount = 0;
	static boolean shiftedLayout;	//Shifts the game slots 6 pixels to the right
	static int activeRow = -1;
	static int aimType;
	static int shotMode;
	static int selectedSlot;
	static String[] rowNames;
	static int[][] rowParams;
	static boolean canFire;
	static int[] previewOffset = makeVector(0, 0);
	static Widget previewSprite;
	static boolean drawingSprite;
	static boolean clipActive;
	static int shownColor;
	static int firstColor;
	static int secondColor;
	static int counterValue;
	static int scoreThreshold;
	static int[][] levelScores;
	static String[] previewLabels;
	static boolean redrawPending;
	static int[] previewImages;
	static int rowPage;
	static boolean redrawn;
	/**
	 * A tableFlip of 1 puts the table at x 0, and 0 puts it at x 60.
	 */
	static int tableX = 60 - currentPlayer * 60;
	static int tableY;
	static Image tableImage;
	/**
	 * One row per slot: 0 is the slot state, 1 the ball sprite, 2 a text offset, 3 the score, 4
	 * the packed level and flag, and 6 the progress input.
	 */
	static int[][] challengeStats = new int[3][8];
	static StringBuffer[][] challengeText = new StringBuffer[3][1];
	int level;
	static int currentFrame;

	private static final void drawSlot(Graphics g, int i){
		int x, y;
		x=3+(allSlotsFull?6:0); y=15+(59*i);
		boolean ongoingLevel;
		int currentLevel;
		int challengeLevel;
		int progress;

		// Field 4 packs two values: bit 0 marks a level in progress, and the upper bits hold the
		// level number.
		ongoingLevel=(Stats[i][4] & 1) != 0;
		currentLevel=Stats[i][4]>>1;
		progress = currentLevel + challengeProgress( Stats[i][6] );
		// Scales to a percentage of 15 steps, so level 6 plus 3 from challengeProgress gives 9 *
		// 100 / 15 = 60%.
		progress = 100*progress / 15;
		challengeLevel=currentLevel;
		if(currentLevel >= Stats[i][1])
			challengeLevel++;
		// Cases 0 and 1 return after the box. Every other state, default included, goes on to draw
		// the preview, name, score and progress.
		switch(Stats[i][0]){
			case 0:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			drawCentered(g,formatValue(getLanguageName(4522045), i+1),x+78, y+24, 0);
			return;

			case 1:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			g.setColor(0x333399);
			g.setClip(x+3,y+3,44,52);
			g.drawRect(x+3,y+3, 43, 51);
			return;

			case 2:
			drawRoundedBox(g,x,y,156,59,0,0xFFFFFF);
			if(ongoingLevel) drawStyledText(g,replaceFirst(getLanguageName(4522043), "%s", getLanguageName(4653109+challengeLevel)), x+49, y+31, 0);
			else drawStyledText(g,formatValue(getLanguageName(4522042), currentLevel+1)+getLanguageName(4653121)+" "+getLanguageName(4653109+challengeLevel), x+49, y+31, 0);
			break;

			case 3:
			drawRoundedBox(g,x,y,156,59,0,0x7F7F7F);
			drawStyledText(g,getLanguageName(4522046), x+49, y+31, 0);
			break;

			case 4:
			drawRoundedBox(g,x,y,156,59,0,0x7F7F7F);
			drawStyledText(g,getLanguageName(4522047), x+49, y+31, 0);
			break;

			default:
			break;
		}
		ballSprites[Stats[i][1]].setFlag(false,(byte)1);
		drawingSprite=true;
		g.setClip(x+3,y+3,44,52);
		ballSprites[Stats[i][1]].drawParts(0, x+3, y+3+52, g);
		drawingSprite=false;

		//Frame for the preview box
		g.setColor(0x333399);
		g.setClip(x+3,y+3,44,52);
		g.drawRect(x+3,y+3, 43, 51);

		drawStyledText(g,Names[i][0].toString(), x+49, y+5, 0);
		drawStyledText(g,getLanguageName(4522001+Stats[i][2]), x+49, y+18, 0);
		drawStyledText(g,formatValue(getLanguageName(4653119),Stats[i][3]), x+49, y+44, 0);
		drawStyledText(g,progress+"%",x+123,y+44,0);
		drawRoundedBox(g,x+156,y+0,15,59,0,0xFFFFFF);
		drawLabel(g,getLanguageName(4522044),x+159,y+5,0);
	}

	private static final void drawSlotName(Graphics g, int i){

		int x, y;
		x=3+(allSlotsFull?6:0); y=15+(59*i);
		g.setColor(0x333399);

		x+=49;
		// Five name cells, each 10 pixels apart with a 9-pixel underline.
		for(int j=0; j<5;j++){
			g.setClip(x,y+15,9,1);
			g.drawLine(x,y+15,x+9-1,y+15);
			//The letter under the cursor blinks
			if(j<Names[i][0].length() && (j!=cursorIndex || (currentFrame & 7)!=0))
				drawCentered(g,""+Names[i][0].charAt(j), x+4, y+5, 0);

			x+=10;
		}
	}

	private static final void drawSlotCursor(Graphics g,int slot, int column) {
		// Column centres match drawSlotName: slot x 3 + 49 plus 4 is 56, and cells are 10 pixels
		// apart.
		int x = 56 + 10 * column;
		int y = 15 + slot * 59 + 15 + 2;

		x += (allSlotsFull) ? 6 : 0;

		g.setClip(0, 0, 176, 220);
		// The colour alternates every frame.
		g.setColor(((currentFrame & 1) != 0)? 0x333399 : 0xFF0000);
		g.drawLine(x - 1, y, x + 1, y);
		g.drawLine(x, y, x, y + 1);
		g.drawLine(x - 1, y - 14, x + 1, y - 14);
		g.drawLine(x, y - 14, x, y - 15);
	}

	private final void drawRows() {
		setPending(true);
		int offset = 10;
		int j = rowPage * 2;
		// Slots are filled bottom first, so the top slot shows the row just before the bottom one.
		// If j is past the last row (5), it is lowered and the same slot is retried, because
		// continue undoes i++. For rowPage 3, j starts at 6 and rows 5 and 4 are drawn.
		for (int i = 1; i >= 0; i--) {
			if(j <= 0 && i != 0)
				j++;

			if (j > 5) {
				j--;
				i++;
				continue;
			}
			screenGraphics.setClip(0, offset + i * 80 + i * 10, 176, 81);
			drawInfoRow(screenGraphics, 0, offset + i * 80 + i * 10, 176, 80, j--);

			// j was already decremented after drawing, so j + 1 is the row just drawn.
			if(activeRow == j + 1) { //Current game selected
				screenGraphics.setColor(0xFF0000);
				screenGraphics.setClip(0, offset + i * 80 + i * 10, 176, 81);
				screenGraphics.drawRect(0, offset + i * 80 + i * 10, 175, 79);
			}
		}
	}

	private static final void drawInfoRow(Graphics g, int xVal, int yVal, int width, int height, int i) {
		int j;
		// Line spacing for the four text lines, drawn from the bottom up: a height of 80 gives 19
		// pixels.
		j=(height - 4)/4;

		// Only the low 16 bits of field 0 select the ball sprite.
		ballSprites[rowParams[i][0] & 0xffff].setFlag(false,(byte)1);
		Widget ball = ballSprites[rowParams[i][0] & 0xffff];
		xVal+=10;
		yVal+=(height - 4);
		ball.drawParts(0, xVal, yVal, g);
		Scene canvasRef = GameApp.scene;
		String label = formatValue(getLanguageName(4522108).trim() + " ", rowParams[i][2]);
		xVal+=50;
		yVal-=(SpriteData.cache[35].entries[2] & 0xff);
		drawStyledText(g,label, xVal, yVal, 0);
		canvasRef = GameApp.scene;
		yVal-=j;
		drawStyledText(g,getLanguageName(4522106).trim() + " " + formatValue(getLanguageName(4653119), rowParams[i][1]), xVal, yVal, 0);
		canvasRef = GameApp.scene;
		yVal-=j;
		drawStyledText(g,getLanguageName(4522041).trim() + " " + rowNames[i], xVal, yVal, 0);
		canvasRef = GameApp.scene;
		yVal-=j;
		drawStyledText(g,getLanguageName(4522107).trim() + " " + getLanguageName(4522109 + i), xVal, yVal, 0);
	}

	static final void drawFramedRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setClip(x, y, w, h);
		// A white outline with the colour filled inside it, one pixel in from top and bottom.
		g.setColor(0xFFFFFF); g.drawRect(x, y, w, h-1);
		g.setColor(color); g.fillRect(x, y+1, w, h-2);
	}
	
	static final void drawRoundedBox(Graphics g, int x, int y, int w, int h, int bgColor,int borderColor) {
		g.setClip(x, y, w, h);
		g.setColor(bgColor); g.fillRoundRect(x+1, y+1, w-2, h-2,13,13);
		g.setColor(borderColor); g.drawRoundRect(x, y, w-2, h-2,16,16);

	}	

	private static final void drawInfoPanel(Graphics g) {
		int top=65, height=90;
		// When the slot score is below scoreThreshold, the panel is 12 pixels lower and 20
		// shorter.
		if(Stats[selectedSlot][3]< scoreThreshold) {top+=12; height-=20;}
		drawFramedRect(g, 0, top, 176, height, 0);
		drawLinesCount(g, getLanguageName(4653063), 88, top+5, 0);

		int k=Stats[selectedSlot][4]>>1;
		// k uses the same level packing as drawSlot. The score lines appear only once the slot
		// reaches that level's first score.
		if(Stats[selectedSlot][3]>= levelScores[k][0]) {
			drawLinesCount(g,getLanguageName(4653064)+formatValue(getLanguageName(4653119), levelScores[k][0]), 88, top+38, 0);
			drawLinesCount(g,getLanguageName(4653065)+formatValue(getLanguageName(4653119), levelScores[k][1]), 88, top+50, 0);
			drawLinesCount(g,getLanguageName(4653066)+formatValue(getLanguageName(4653119), Stats[selectedSlot][3]), 88, top+74, 0);
		}

	}

	//Larger values make the counter advance in larger steps
	private static final void advanceCounter(int steps) {
		// The step grows with the value: 480 plus one step gives 505, and from there each step
		// adds 50.
		if (counterValue < 100) counterValue += steps * 10;
		else if (counterValue < 500) counterValue += steps * 25;
		else if (counterValue < 1000) counterValue += steps * 50;
		else counterValue += steps * 100;
	}

	private final void drawAim() {
        // aimType 1 with canFire draws only the line and semicircle near the bottom. All other
        // cases outline a rectangle ending at y 190 or 191.
        if(aimType == 1) {
            if (canFire) {
                int top = 147;
                screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 1);
                screenGraphics.drawLine(43 + tableX, top, 73 + tableX, top);
                screenGraphics.drawArc(43 + tableX, top - 13, 30, 30, 180, 360);
            } else {
                int top = 13;
                screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 1);
                screenGraphics.drawRect(15 + tableX, top, 85, 190 - top);
            }
        } else {
            int top = (canFire ? 147 : 14);
            screenGraphics.setClip(15 + tableX, top, 86, 190 - top + 2);
            screenGraphics.drawRect(15 + tableX, top, 85, 190 - top + 1);
        }
	  }
		
	//Moves the shown color halfway toward the target; once reached, the target swaps between the two colors
	private final void fadeColor() {
			if (targetColor == shownColor) targetColor = (targetColor == firstColor ? secondColor : firstColor);
			else {
			  int []colors =new int[3];
			  int [] newColor2 =new int[3];
			  colors[0] = (targetColor & 0x00FF0000) >> 16;
			  colors[1] = (targetColor & 0x0000FF00) >>8;
			  colors[2] = targetColor & 0x000000FF;
			  newColor2[0] = (shownColor & 0x00FF0000) >> 16;
			  newColor2[1] = (shownColor & 0x0000FF00) >>8;
			  newColor2[2] = shownColor & 0x000000FF;
			  for(int i=0;i<3;i++){
				   // Stepping by half the gap plus one never overshoots and always lands exactly:
				   // a channel going from 0 to 255 takes 128, 192, 224, 240, 248, 252, 254, 255.
				   if(newColor2[i]<colors[i] ) newColor2[i]+=((colors[i]-newColor2[i]) >>1)+1;
				   else if(newColor2[i]>colors[i] ) newColor2[i]-=((newColor2[i]-colors[i]) >>1)+1;
			  }
			  shownColor = (newColor2[0]<<16 | newColor2[1]<<8 | newColor2[2]);
			}
			  screenGraphics.setColor(shownColor);
			  drawAim();
	  }

	private static final void drawArrowHeads(Graphics g, int x, int y) {
		g.drawLine(x, y, x,   y+8); //axe
		g.drawLine(x-1, y+2, x-1, y+2+4);
		g.drawLine(x-2, y+4, x-2, y+4);
		g.drawLine(x+1, y+2, x+1, y+2+4);
		g.drawLine(x+2, y+4, x+2, y+4);
	}

	private static final void drawAimGuide(Graphics g,int x1, int y1, int x2, int y2, int arcX, int arcY, int guideColor) {
		g.setColor(guideColor);
		g.drawLine(x1, y1, x2, y2);
		g.drawArc(arcX, arcY, 30, 30, 180, 360);
	}

	private static final void drawBackground(Graphics g,Image img) {
		g.setClip(tableX, tableY, 101 + tableX + 15, 220 + tableY);

		// Corner squares
		g.setColor(0x701500); g.fillRect(tableX,             tableY,             4,4);
		g.setColor(0x884B96); g.fillRect(tableX + 116 - 4,   tableY,             4,4);
		g.setColor(0x9B2100); g.fillRect(tableX,             tableY + 204 - 4,   4,4);
		g.setColor(0x360380); g.fillRect(tableX + 116 - 4,   tableY + 204 - 4,   4,4);

		// Top left / top half (mirrored) / bottom left / bottom half (mirrored)
		g.drawImage(img,      tableX,                                                              tableY,        Graphics.TOP|Graphics.LEFT);
		// The quarter image is mirrored at x 57, overlapping the left copy by one column. The
		// bottom halves sit at a fixed y of 103, not offset by tableY.
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR,         tableX + 58 - 1, tableY,        Graphics.TOP|Graphics.LEFT);
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180,   tableX,          103,           Graphics.TOP|Graphics.LEFT);
		g.drawRegion(img, 0,0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180,          tableX + 58 - 1, 103,           Graphics.TOP|Graphics.LEFT);

		g.drawImage((loadImage(44)), tableX + 25, 110 + tableY - 8, Graphics.TOP|Graphics.LEFT);

		int top = 147;
		g.setClip(15 + tableX, top, 86, 190 - top + 1);
		drawAimGuide(g,15 + tableX, top, 101 + tableX, top, 43 + tableX, top - 13, 0xBCEECC);

		g.setClip(tableX, tableY, 101 + tableX + 15, 220 + tableY);
		drawArrowHeads(g,58 + tableX, 82);
		drawArrowHeads(g,58 + tableX, 115);
	}

	private final void redrawBoard() {
		Widget.resetBuffers();
		drawBackground(screenGraphics,tableImage);
	}

	//Tiles the screen with a recolored part of image 15
	private final void drawFrame(Graphics g) {
		drawPair(132,14,0,0);
		Image squareImage = loadImage(15);
		// Drops the two right columns and the top 16 rows of image 15, then recolours the
		// 0xFF404040 pixels. A fresh image is built on every call.
		int tileWidth = squareImage.getWidth()-2;
		int tileHeight = squareImage.getHeight() - 16;
		int[] newPixels = new int[tileWidth * tileHeight];
		squareImage.getRGB(newPixels,0,tileWidth,0,16,tileWidth,tileHeight);
		for (int temp = newPixels.length-1; temp >= 0 ; temp--)
			if( ( (newPixels[temp])) == 0xFF404040)
				newPixels[temp]=0xFF8A9DDD;

		squareImage = Image.createRGBImage(newPixels, tileWidth, tileHeight, true);

		newPixels=null;  
		g.setClip(0,0 , 176, 220);
		drawPair(132,14,0,0);
		// Tiles cover the full 176x220 screen, and the last row and column are cut by the clip.
		for (int i = 0; i <  220 ; i += tileHeight)
			for (int j = 0; j < 176; j += tileWidth ) {
				g.setClip(j, i, tileWidth,tileHeight);
				g.drawImage(squareImage, j,i, Graphics.TOP|Graphics.LEFT);
			}
		squareImage=null;
	}

	private final void setPending(boolean flag) {
		// Processing runs at once, so passing true redraws during this call rather than on a later
		// frame.
		redrawPending = flag;
		processState();
	}

	private final void processState() {

		redrawn = false;

		// The first group redraws whether or not a redraw was pending. The second redraws only
		// when pending and keeps clipRect while clipActive. States 37 and 74 clear the pending
		// flag without setting redrawn.
		switch (stateStack[stackTop]) {
		case 28:
		case 29:
		case 36:
		case 38:
		case 70:
			// State 38 shows the tiled frame unless bonusMode or shotMode is 5.
			if (bonusMode != 5 && stateStack[stackTop] == 38 && shotMode != 5) {
				redrawn = true;
				redrawPending = false;
				screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
				break;
			}
			// The board is redrawn only when the overlay is hidden and the state below is not 53.
			// Level 0, a 53 parent, or a shown overlay all get the tiled frame.
			if (stackTop != 0 && (stateStack[stackTop - 1] != 53 || bonusMode != 1 && bonusMode != 2)) {
				if (stackTop != 0 && !overlayShown && stateStack[stackTop - 1] != 53) {
					if (!overlayShown && stateStack[stackTop - 1] != 53) {
						redrawn = true;
						redrawPending = false;
						redrawBoard();
						break;
					}
					redrawn = true;
					redrawPending = false;
					screenGraphics.setClip(0, 0, 176, 220);
					drawFrame(screenGraphics);
					break;
				}
				redrawn = true;
				redrawPending = false;
				screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
				break;
			}
			redrawn = true;
			redrawPending = false;
			screenGraphics.setClip(0, 0, 176, 220);
			drawFrame(screenGraphics);
			break;
		case 32:
		case 33:
		case 34:
		case 52:
		case 53:
		case 64:
		case 66:
		case 67:
		case 68:
		case 69:
		case 73:
			if (redrawPending) {
				redrawn = true;
				redrawPending = false;
				if (clipActive) screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else screenGraphics.setClip(0, 0, 176, 220);
				drawFrame(screenGraphics);
			}
			break;
		case 37:
		case 74:
			redrawPending = false;
			if (clipActive) screenGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			else screenGraphics.setClip(0, 0, 176, 220);
			drawPair(132, 14, 0, 0);
			break;
		default:
			if (redrawPending) {
				redrawn = true;
				redrawPending = false;
				redrawBoard();
			}
			break;
		}
	}

	private static final void drawTable(Graphics g) {
		Image tile = loadImage(15);
		for (int j = 0; j < 176; j += 10) {
			// A 10x46 strip is drawn across the screen, with a 180-degree copy below it, giving a
			// 92-pixel band from y 56.
			g.setClip(j, 56, 10, 46);
			g.drawImage(tile, j, 56, Graphics.TOP|Graphics.LEFT);
			g.setClip(j, 102, 10, 46);
			g.drawRegion(tile,0,0,10,46,Sprite.TRANS_ROT180,j,102,Graphics.TOP|Graphics.LEFT);
		}
	}


	static final void drawPreviewBox(Graphics g,int xVal,int yVal) {
		g.setClip(xVal,yVal,163,72);
		g.setColor(0x7893F3); g.drawRect(xVal+1,yVal+1,160,69);
		g.setColor(0xFFF9FF); g.drawRect(xVal,yVal,162,71);
		// The fill is larger than the box, but the clip keeps it inside the frame.
		g.setColor(0); g.setClip(xVal+2,yVal+2,159,68);
		g.fillRect(xVal+2,yVal+2,162,71);
		g.drawImage( (loadImage(previewImages[0])),81+xVal,36+yVal, Graphics.VCENTER|Graphics.HCENTER);
		drawCrosshair(g,81+xVal, 36+yVal);

		// The offsets are fixed point with 14 fraction bits, so 16384 moves the marker by one
		// pixel.
		int offx = previewOffset[0] >>14;
		int offy = previewOffset[1] >>14;
		g.setColor(0x7C8E);
		g.fillArc(81+xVal-2+offx,36+yVal-2+offy, 5, 5, 0, 360);
		previewSprite.setSequence(( hasTarget?1:0 ));
		drawingSprite=true;
		// The blob entry is a byte, so it is masked to read frames above 127 as unsigned.
		int finalFrame = SpriteData.cache[previewSprite.kind].blobs[previewSprite.sequence][1+previewSprite.frameIndex]&0xff;
		previewSprite.drawParts(finalFrame, 81+xVal+offx, 36+yVal+offy, g);drawingSprite=false;

		drawStyledText(g,previewLabels[0], xVal + 8, yVal + 10, 0);
		drawStyledText(g,(hasTarget?previewLabels[2]:previewLabels[1]), xVal + 101, yVal + 10, 0);
		drawCentered(g,previewLabels[3], xVal + 81, yVal + 56, 0);
	}

	private static final void stepUnits() {
		// Units form a list linked through parent, starting at firstUnit. Units that have arrived
		// are skipped.
		Unit unit = unitHead;
		while (unit != null) {
			if (!unit.arrived) {
				// Actors of kind 0 are relayered before registering.
				if (unit.actor.kind == 0)
					unit.actor.relayer(1, -1);
				unit.actor.register();
			}
			unit = unit.parent;
		}
	}

	private static final void updateUnits() {

		// Unregisters every unit, including those that have arrived.
		Unit unit = unitHead;
		while (unit != null) {
			unit.actor.unregister();
			unit = unit.parent;
		}
	}

	private static final void renderUnits() {
		Unit unit = unitHead;
		while (unit != null) {
			if (!unit.arrived) unit.update();
			unit = unit.parent;
		}
	}

    // Shared state that Widget and Unit read and that no piece declared.
    static int[] panelRect = new int[4];
    static Unit placedBall;
    static boolean ballPlaced;
    static int cueDistance = 131072;
    static boolean fastPull;
    static int pullPower;
    static int fadeTime;
    static boolean nearOnly;
    static boolean skipCenter;
    static boolean softCollisions;
    static boolean aimActive;
    static boolean trajectoryDirty = true;
    static boolean trajectoryHit;
    static int stopX;
    static int stopY;
    static int headingX;
    static int headingY;
    static int hitLineX;
    static int hitLineY;
    static boolean markerDrawn;
    static int markerColor = 0xFFFFFF;
    static int ghostColor = 0xFFFFFF;
    static int ghostSize = 6;
    static int colorMode;
    static int[] ballColors = { 0xFFFFFF, 0xFFFF00, 0x0000FF, 0xFF0000, 0x800080, 0xFF8000, 0x008000, 0x800000, 0x000000 };
    static int shotTimer;
    static int animPhase;
    static int[] badgeImageIds = { 12, 13 };
    static int barcodeSeed = 1;
    static int[] tableThemes = { 1, 2, 3 };
    static int tableIndex;

    // The unit vector (14-bit fixed point) of an angle given in 14-bit fixed-point steps of a 256-step turn.
    static final int[] directionOf(int angle) {
        return makeVector(cosFixed(angle), sinFixed(angle));
    }

    static final void setAimVector(int[] v, int angle) {
        setVector(v, cosFixed(angle), sinFixed(angle));
    }

    // ---- Members the pieces call and that no piece declared. Each does what its
    // callers and the state around it ask for.

    // Keys: keysDown holds the keys down after updateKeys, keysPressed the keys down before it.
    static final boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    static final boolean isKeyPressed(int mask) {
        return (keysDown & ~keysPressed & mask) != 0;
    }

    static final void clearInput() {
        keyEventReadIndex = keyEventWriteIndex;
        keysDown = 0;
        keysPressed = 0;
    }

    static final void resetInput() {
        clearInput();
    }

    static final void resetInput(int keys) {
        clearInput();
        keysDown = keys;
        keysPressed = keys;
    }

    // Resources: marks, loads and returns the bytes of a raw record.
    static final byte[] loadResource(int id) {
        markUsed(id);
        setBank(-1);
        return getRecordBytes(id);
    }

    // A loading record is one sprite built by createSprite.
    static final int recordSize(int id) {
        return 1;
    }

    static final void playRecordStep(int id, int step) {
        createSprite(id);
    }

    static final int nextStep() {
        return loadedCount();
    }

    // Text.
    static final String fitText(String text, int width) {
        while (text.length() > 1 && measureWidth(text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    static final int findIndex(int value) {
        return value + 1;
    }

    static final void setSoftKeys(int left, int right) {
        softKeyLeft = left;
        softKeyRight = right;
        if (footerLabels[0] != null) {
            assignLabel(footerLabels[0], left == -1 ? "" : getLanguageName(left));
            assignLabel(footerLabels[1], right == -1 ? "" : getLanguageName(right));
        }
    }

    static int softKeyLeft = -1;
    static int softKeyRight = -1;

    // Messages: the text id goes to the message box; style 0 is the centred box.
    static final void recordEvent(int textId, int style) {
        messageId = textId;
        messageIndex = 0;
        if (messageText != null) {
            assignLabel(messageText, wrapText(getLanguageName(textId), 120));
            messageLineCount = countTokens(labelTexts[messageText.sequence]);
            messageText.frameIndex = 0;
            layoutMessageBox();
            messagePanel.register();
            messageText.register();
        }
    }

    static final void showMessage(int textId, int style) {
        recordEvent(textId, style);
    }

    static final void logEvent(int track, boolean loop, int delay) {
        if (soundEnabled) {
            playSound(track, loop, delay);
        }
    }

    static final void queueAction(int textId, int style) {
        recordEvent(textId, style);
    }

    // Timers.
    static final boolean isTimerDone() {
        return currentTime >= timeoutAt;
    }

    static final long timeSinceStart() {
        return System.currentTimeMillis() - startMillis;
    }

    static final long sessionTime() {
        return timeSinceStart();
    }

    static final void tickTimers() {
        currentTime = System.currentTimeMillis();
    }

    static final void resetCounters(int shots, int idle) {
        shotCounters[0] = shots;
        shotCounters[1] = shots;
        idleTicks = idle;
    }

    // Repaint requests.
    static final void invalidate(boolean all) {
        redrawPending = all;
        fullRedraw = all;
    }

    static final void invalidate(boolean all, boolean layout, boolean clear, boolean hud) {
        invalidate(all);
        needsLayout = layout;
        needsClear = clear;
        if (hud) {
            showHud();
        }
    }

    static final void requestRepaint(boolean all) {
        invalidate(all);
    }

    static final void refreshScreen() {
        invalidate(true);
    }

    static final void flushPending() {
        invalidate(true);
    }

    static final void clearOverlay() {
        if (messagePanel != null) {
            messagePanel.unregister();
            messageText.unregister();
        }
        messageIndex = -1;
    }

    // Audio pause with the sound option.
    static final void suspendPlay() {
        stopTrack();
    }

    static final void resumePlay() {
        if (musicOn) {
            playSound(0, true, 0);
        }
    }

    // The sound option tells its state (0 off) to the sound effects, which logEvent and the
    // contacts play only while soundEnabled.
    static final void notifyState(int state) {
        soundEnabled = state != 0;
    }

    static final void suspendGame() {
        stopTrack();
        if (GameApp.scene != null && GameApp.scene.stateStack[GameApp.scene.stackTop] == STATE_PLAY) {
            paused = true;
        }
    }

    final void stopPlayback() {
        stopTrack();
    }

    // Table and balls.
    static int currentLayout = 111;

    // Reads a table layout record (the level format parseLevelEntry reads) into units.
    static final void loadLayout(int id) {
        markUsed(id);
        setBank(-1);
        unitHead = null;
        unitTail = null;
        // A table read again starts its cushion and waypoint lists afresh.
        blockToggle = 0;
        lowerBlockIndex = 0;
        upperBlockIndex = 0;
        waypointCount = 0;
        anchorPos = null;
        levelStart = 0;
        for (int slot = 0; slot != -1; ) {
            slot = parseLevelEntry(id, slot);
        }
        for (int i = 0; i < 6; i++) {
            pockets[i] = fixedCells[i];
        }
        // The cue ball, read last, heads the balls' list: the scans from table.next walk balls 1-15.
        table = cueBall;
        currentLayout = id;
    }

    static final void resetTable() {
        if (unitHead == null) {
            loadLayout(currentLayout);
        } else {
            reloadLevel(currentLayout);
        }
    }

    static final void clearGame() {
        unitHead = null;
        unitTail = null;
        Unit.playerList = null;
        Unit.playerCopies = null;
        Unit.enemyList = null;
        Unit.turretList = null;
        Unit.hazardList = null;
    }

    static final void placeBalls() {
        for (int i = 0; i < 16; i++) {
            Unit ball = balls[i];
            if (ball != null) {
                ball.setPosition(ball.cornerA[0], ball.cornerA[1]);
                ball.finished = false;
                ball.arrived = false;
                ball.target = null;
                ball.speed = 0;
                setVector(ball.impulse, 0, 0);
                if (ball.actor != null) {
                    ball.actor.register();
                }
            }
        }
        randomizeBalls();
        Unit.commitSnapshots();
    }

    static final void resetBoard() {
        ballsMoving = false;
        Unit.commitSnapshots();
    }

    static final void resetRound() {
        resetShotFlags();
        displayFlags = 0;
        messageIndex = -1;
        turnEnded = false;
    }

    static final void resetRoundState() {
        resetRound();
        levelDone = false;
    }

    static final void resetTurn() {
        foul = false;
        isFoul = false;
        ballSunk = false;
        resetShotFlags();
    }

    static final void beginTurn() {
        resetTurn();
        canPlay = true;
        ballsMoving = false;
    }

    static final void beginRound() {
        resetRoundState();
        beginTurn();
    }

    static final void beginAlternateRound() {
        currentPlayer = 1 - currentPlayer;
        beginRound();
    }

    static final void updateState() {
        Unit.commitSnapshots();
    }

    static final void applyOffsets() {
        originX = offsetX;
        originY = offsetY;
        tableX = offsetX;
        tableY = offsetY;
    }

    static final void setAimMode(int mode) {
        aimActive = mode != 0;
        trajectoryDirty = true;
    }

    static final boolean isClear() {
        for (int i = 0; i < 16; i++) {
            if (balls[i] != null && !balls[i].finished && balls[i].isMoving()) {
                return false;
            }
        }
        return true;
    }

    // True when the shot touched no ball at all (stepGame's foul).
    static final boolean missedEveryBall() {
        for (int i = 0; i < collisionCount; i++) {
            if (collisions[i][0].type == 1 && collisions[i][1].type == 1) {
                return false;
            }
        }
        return true;
    }

    // The snapshot copies of the balls are taken where the balls rest now.
    static final void refreshTargets() {
        Unit.commitSnapshots();
    }

    static final void applyRules() {
        refreshTargets();
    }

    // The shot that racks the table again was counted as it started (shoot): the rack adds none.
    static final void updateScores() {
    }

    static final void syncBall() {
        cueBall.finished = false;
        cueBall.arrived = false;
        if (cueBall.actor != null) {
            cueBall.actor.register();
        }
    }

    // The table racked again: reloadLevel retires every ball's widget, stepUnits shows the revived.
    static final void queueEvent(int layoutId) {
        reloadLevel(layoutId);
        stepUnits();
    }

    // The groups are decided: the first player named takes the solids (1-7), the other the
    // stripes (9-15): their own balls and the balls their shots may hit first.
    static final void initReels(int solids, int stripes) {
        groupsOpen = false;
        pocketState[solids << 2] = pocketState[(solids << 2) + 1] = 0xFE;
        pocketState[stripes << 2] = pocketState[(stripes << 2) + 1] = 0xFE00;
    }

    static final byte computeMode() {
        return lowestBallOnTable();
    }

    static final void layoutPanel(int[] spot) {
        placeRandomly(spot);
    }

    // The AI's level table (levelXP) already holds its powers as 14-bit fractions.
    static final int convertPower(int power) {
        return power;
    }

    static final void prepareShot() {
        Unit.commitSnapshots();
        resetShotFlags();
    }

    // The AI's chosen shot (a candidate of its search) is laid out as the aim, cameraPath, and the
    // power, bestScore, that layoutSprite gives the cue ball.
    static final void applyShot(int shot) {
        if (cueBallPocketed) {
            // Ball in hand: the search moved the cue ball from spot to spot; the chosen shot starts
            // where it was found, its target less its path.
            Object[] entry = anchors[arrayUtil1[shot * 3 + 0]];
            int[] target = (int[]) ((Object[]) entry[3])[1];
            cueBall.setPosition(target[0] - ((int[]) entry[2])[0], target[1] - ((int[]) entry[2])[1]);
        }
        prepareTarget(shot);
        assignVector(cameraPath, aimDirection);
        bestScore = shotPower;
    }

    static final void updateShotFlags() {
        shotFlags = 0;
    }

    static final void evaluateShots(int stage, boolean viaCushions) {
        GameApp.scene.processRange(stage, viaCushions);
    }

    static final void evaluateCushionShots(int stage, int sourceStage, boolean viaCushions) {
        GameApp.scene.processPair(stage, sourceStage, viaCushions);
    }

    static final boolean isMeterLocked() {
        return metersFrozen;
    }

    // Loading steps for the table: maths and ball tables, the sprite for a ball, the HUD.
    static final void prepareScene() {
        loadMathTables();
        loadBallTables();
    }

    static final void resetScene(boolean full) {
        initSizes();
        if (full) {
            Widget.initTables(0);
        }
    }

    static final void attachBallSprite(int index) {
        if (balls[index] != null) {
            balls[index].actor = ballSprites[index];
        }
    }

    static final void prepareView() {
        layoutHud();
    }

    static final void syncState() {
        Unit.commitSnapshots();
    }

    static final void checkRegions() {
        updateKeys(false);
    }

    static final void commitState() {
        Unit.commitSnapshots();
    }

    static final void freeExtras() {
        hideHud();
    }

    static final void freeResources() {
        unloadImageSet(false);
        setBank(-1);
    }

    static final void initModeExtras() {
        loadAiTables();
    }

    // Profiles, slots and options.
    static final void setSlotValue(int value) {
        focusIndex = value;
    }

    static final boolean isSlotAvailable(int slot) {
        return (unlockedCharacters & 1 << slot) != 0 || slot == 0;
    }

    static final boolean isOptionForced(int slot) {
        return isStateDone(slot);
    }

    static final boolean isOptionActive(int slot) {
        return isStateRecorded(slot);
    }

    static final void clearOption(Graphics g, int slot) {
        drawSlotFrame(g, slot, false, false);
    }

    static final void drawOption(Graphics g, int slot, boolean focused, boolean outline) {
        drawSlotFrame(g, slot, focused, outline);
    }

    static final void loadPlayerSet(int set) {
        levelSelect[currentPlayer] = set;
    }

    static final void loadLevel() {
        loadLayout(currentLayout);
        placeBalls();
    }

    final boolean hasSaveData() {
        return hasSavedState(activeRow + 1);
    }

    final void saveStats(int slot) {
        saveLevelStats(slot);
    }

    final void resetProgress() {
        resetSlot(activeRow);
    }

    final void setupState(int state) {
        pushState(state);
    }

    static final int multiplierFor(int bonus) {
        return bonusFor(activeValue, bonus);
    }

    static final void prepareStatus(int flags) {
        dirtyFlags = flags;
    }

    static final int highestSlot(int mask) {
        return highestBit(mask);
    }

    static final int challengeProgress(int bits) {
        return countBits(bits);
    }

    static final boolean hasBonus() {
        return pendingCount > 0;
    }

    static final void loadRowBelow(int textId) {
        loadRowAbove(textId);
    }

    static final void loadRowAbove(int textId) {
        assignLabel(menuItems[menuCursor < 0 ? 0 : menuCursor > 5 ? 5 : menuCursor], getLanguageName(textId));
    }

    // Screens drawn by widgets of kinds 43 and 89.
    static final void drawHud(Graphics g, int x, int y) {
        drawPreviewBox(g, x, y);
    }

    static final void drawPage(Graphics g, short page) {
        drawSlot(g, page);
    }

    static final void drawScore(Graphics g) {
        drawInfoPanel(g);
    }

    // ---- The screen states. runState(state, mode, frame) runs a state with mode 0 when it is
    // entered, 1 on every frame and 2 when it is left (pushState, replaceState, popState).
    // 0 splash, 1 loading, 37 title, 26 main menu, 3 options, 4 high scores, 5 credits, 8 about
    // (56 its page),
    // 9 match setup, 10 profiles, 2 play, 28 pause, 7 match over (paint treats 2, 26, 28 and 37
    // as these screens).
    static final int STATE_SPLASH = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_MENU = 26;
    static final int STATE_OPTIONS = 3;
    static final int STATE_SCORES = 4;
    static final int STATE_CREDITS = 5;
    static final int STATE_PAUSE = 28;
    static final int STATE_OVER = 7;
    static final int STATE_ABOUT = 8;
    static final int STATE_SETUP = 9;
    static final int STATE_PLAY = 2;
    static final int STATE_TITLE = 37;
    // Fire, the 5 key and the left soft key choose (the wheel reads the same keys); the right
    // soft key goes back.
    static final int KEYS_FIRE = 0x208020;
    static final int KEYS_BACK = 0x4000;
    int stateTicks;
    // The wheel's twelve entries; the demo leaves 0 (play), 8 (options), 10 (about) and 11 (exit)
    // open, the others are drawn locked and cannot be chosen.
    static final int[] menuTargets = { 9, -2, -2, -2, -2, -2, -2, -2, 3, -2, 8, -1 };
    static boolean versusCpu;
    static int pendingWinner = -1;

    final void runState(int state, int mode, boolean frame) {
        if (mode == 0) {
            stateTicks = 0;
            clearInput();
        } else if (mode == 1) {
            stateTicks++;
            updateKeys(false);
        }
        switch (state) {
            case STATE_SPLASH:
                if (mode == 0) {
                    drawSplash(screenGraphics);
                } else if (mode == 1 && stateTicks > 20) {
                    replaceState(STATE_LOADING);
                }
                break;
            case STATE_LOADING:
                if (mode == 0) {
                    stateIndex = 0;
                    flagIndex = 0;
                    stepCounter = 0;
                    totalRecordLength = 1;
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                } else if (mode == 1) {
                    updateLoading();
                    if (stateIndex > 4) {
                        tableImage = loadImage(17);
                        // The tunes that codeFor maps the tracks to: the lite set (music 118, the
                        // menu's 126) and the full set of effects, which freeResources drops.
                        loadImageSet(true);
                        loadImageSet(false);
                        // The table is read once loading is done: the options' theme row moves the
                        // cue (boardView) behind its cue ball before any match.
                        loadLayout(currentLayout);
                        replaceState(STATE_TITLE);
                    }
                }
                break;
            case STATE_TITLE:
                if (mode == 0) {
                    drawFrame(screenGraphics);
                } else if (mode == 1 && stateTicks > 1 && keysDown != 0) {
                    replaceState(STATE_MENU);
                }
                break;
            case STATE_MENU:
                runMenu(mode);
                break;
            case STATE_OPTIONS:
                if (mode == 0) {
                    drawFrame(screenGraphics);
                    openDialog(3);
                } else if (mode == 1) {
                    int move = checkDirection(131076, 1048832);
                    activeCueIndex = (activeCueIndex + move + 3) % 3;
                    if (isKeyPressed(KEYS_FIRE | 0x80040 | 0x40010)) {
                        onAction(0);
                        // The options are kept in the settings record: sound, music, table theme.
                        Zen = audioEnabled;
                        soundEnabled = audioEnabled;
                        music = musicOn;
                        saveSettings();
                    }
                    updateOptions();
                    if (isKeyPressed(KEYS_BACK)) {
                        replaceState(STATE_MENU);
                    }
                } else {
                    applyFlags();
                }
                break;
            case STATE_SCORES:
                if (mode == 0) {
                    loadRecords();
                    drawFrame(screenGraphics);
                    drawScores(screenGraphics);
                } else if (mode == 1 && isKeyPressed(KEYS_FIRE | KEYS_BACK)) {
                    replaceState(STATE_MENU);
                }
                break;
            case 10:
                // Profiles: the three saved slots, read back from the store.
                if (mode == 0) {
                    drawFrame(screenGraphics);
                    for (int i = 0; i < 3; i++) {
                        if (!loadSlot(i)) {
                            resetSlot(i);
                        }
                    }
                    activeCueIndex = 0;
                } else if (mode == 1) {
                    // The slots, then the frame of the chosen one over them.
                    updateFullness(screenGraphics);
                    handleMenuInput();
                    if (isKeyPressed(KEYS_FIRE)) {
                        selectSlot(activeCueIndex);
                        Stats[activeCueIndex][0] = 3;
                        saveStats(activeCueIndex);
                        replaceState(STATE_SETUP);
                    } else if (isKeyPressed(KEYS_BACK)) {
                        replaceState(STATE_SETUP);
                    }
                }
                break;
            case STATE_CREDITS:
                if (mode == 0) {
                    drawFrame(screenGraphics);
                    creditsText = getLanguageName(4653120);
                    initCredits();
                } else if (mode == 1) {
                    if (scrollCredits() == 0 || isKeyPressed(KEYS_FIRE | KEYS_BACK)) {
                        replaceState(STATE_SCORES);
                    }
                } else {
                    for (int i = 0; i < visibleCreditLines; i++) {
                        resetWidget(menuItems[i]);
                    }
                    creditLines = null;
                }
                break;
            case STATE_ABOUT:
                if (mode == 0) {
                    drawFrame(screenGraphics);
                    // stepAbout's page 2 opens state 56 over this one, then sets its text.
                    phase = 2;
                    stepAbout();
                }
                break;
            case 56:
                if (mode == 1 && stateTicks == 1) {
                    screenGraphics.setColor(0xFFFFFF);
                    drawTextLines(screenGraphics, wrapText(logLine, 150), 88, 60, 0, 0, 8);
                } else if (mode == 1 && isKeyPressed(KEYS_FIRE | KEYS_BACK)) {
                    popState();
                    replaceState(isKeyPressed(KEYS_FIRE) ? STATE_CREDITS : STATE_MENU);
                }
                break;
            case STATE_SETUP:
                // Match setup: up and down choose 8-ball or 9-ball, left and right the CPU or a
                // second player, # the profile, fire starts the match.
                if (mode == 0) {
                    ruleSet = 0;
                    versusCpu = true;
                } else if (mode == 1) {
                    if (checkDirection(131076, 1048832) != 0) {
                        ruleSet = 2 - ruleSet;
                    }
                    if (checkDirection(262160, 524352) != 0) {
                        versusCpu = !versusCpu;
                    }
                    drawFrame(screenGraphics);
                    drawCentered(screenGraphics, getLanguageName(ruleSet == 2 ? 4522114 : 4522113), 88, 90, 0);
                    drawCentered(screenGraphics, getLanguageName(versusCpu ? 4521989 : 4521990), 88, 110, 0);
                    if (isKeyPressed(1024)) {
                        replaceState(10);
                    } else if (isKeyPressed(KEYS_FIRE)) {
                        replaceState(STATE_PLAY);
                    } else if (isKeyPressed(KEYS_BACK)) {
                        replaceState(STATE_MENU);
                    }
                }
                break;
            case STATE_PLAY:
                runPlay(mode);
                break;
            case STATE_PAUSE:
                if (mode == 0) {
                    openDialog(4);
                } else if (mode == 1) {
                    // Up and down move the dialog's pointer over its rows (cueBallCount).
                    moveCursor(false, true);
                    if (isKeyPressed(KEYS_FIRE)) {
                        if (activeCueIndex == 0) {
                            popState();
                        } else {
                            leaveToLauncher();
                        }
                    } else if (isKeyPressed(KEYS_BACK)) {
                        popState();
                    }
                } else {
                    applyFlags();
                    drawFrame(screenGraphics);
                }
                break;
            case STATE_OVER:
                if (mode == 0) {
                    drawFrame(screenGraphics);
                    // The result page's text (logLine, as page 56 shows it); a match of two players
                    // names its winner over the text, "Player 1|..." as the character screen writes it.
                    logLine = getLanguageName(pendingWinner == 0 || !versusCpu && pendingWinner == 1 ? 4390969 : 4390974);
                    if (!versusCpu && pendingWinner >= 0) {
                        logLine = getLanguageName(4653100 + pendingWinner) + "|" + logLine;
                    }
                    drawTextLines(screenGraphics, wrapText(logLine, 150), 88, 80, 0, 0, 8);
                    if (pendingWinner == 0 && !versusCpu || versusCpu && pendingWinner == 0) {
                        Stats[activeValue][3] = 1000 - shotCounters[0] * 10;
                        if (insertScore()) {
                            saveRecords();
                        }
                    }
                } else if (mode == 1 && isKeyPressed(KEYS_FIRE | KEYS_BACK)) {
                    replaceState(STATE_MENU);
                }
                break;
            default:
                break;
        }
    }

    private final void runMenu(int mode) {
        if (mode == 0) {
            drawFrame(screenGraphics);
            menuItemCount = 12;
            wheelSize = 12;
            // The wheel shows the rows that openDialog(6) lays out; it starts the cursor
            // (activeCueIndex) on entry 0, so the wheel is centred there too.
            menuItems = ballList;
            menuChoice = 0;
            menuInit = true;
            menuPhase = 0;
            menuScroll = 0;
        } else if (mode == 1) {
            updateWheelMenu();
            // moveCursor steps activeCueIndex and slideDir; the wheel turns by menuCursor and
            // menuScroll.
            if (slideDir != 0) {
                menuCursor = activeCueIndex;
                menuScroll = slideDir;
                slideDir = 0;
            }
            if (menuPhase == 5) {
                int target = menuTargets[menuCursor];
                if (target == -1) {
                    leaveToLauncher();
                } else {
                    replaceState(target);
                }
            } else if (isKeyPressed(KEYS_BACK)) {
                leaveToLauncher();
            }
        } else {
            applyFlags();
            pointerSprite.unregister();
            upArrow.unregister();
            downArrow.unregister();
            drawFrame(screenGraphics);
        }
    }

    // High score table: names and scores read back from the store (or resource 96).
    private static final void drawScores(Graphics g) {
        for (int i = 0; i < 5; i++) {
            String name = labels != null && labels[i] != null ? labels[i] : "";
            // drawLabel runs down the screen; the rows are drawn across.
            drawStyledText(g, name, 20, 50 + i * 20, 0);
            drawStyledText(g, Integer.toString(highScores[i][1]), 130, 50 + i * 20, 0);
        }
    }

    // Back to the launcher's confirm screen. The loop stops after the launcher is back: a loop
    // that ended first, with GameApp.midlet still set, would close the whole pack. A match left
    // here is over: the next launch's setup starts a new one.
    final void leaveToLauncher() {
        matchRunning = false;
        stopTrack();
        GameApp.instance.destroy(true);
        running = false;
    }

    // ---- Play: aim and power from the keys (or the AI on the CPU's turn), the balls run on the
    // physics of Unit, then the shot's contacts go through the rule states of handleStateEvent
    // and their verdict through stepGame.
    static boolean matchRunning;
    // True from the shot until every ball rests (stepGame keeps its own ballsMoving).
    static boolean shotRunning;
    static boolean settingsFound;

    private final void runPlay(int mode) {
        if (mode == 0) {
            if (!matchRunning) {
                startMatch();
            }
            return;
        }
        if (mode != 1) {
            return;
        }
        currentTime = System.currentTimeMillis();
        if (isKeyPressed(KEYS_BACK)) {
            pushState(STATE_PAUSE);
            return;
        }
        if (!shotRunning) {
            if (cueBall.finished) {
                // Ball in hand: the cue ball comes back to its spot.
                cueBall.setPosition(cueBall.cornerA[0], cueBall.cornerA[1]);
                setVector(cueBall.impulse, 0, 0);
                cueBall.speed = 0;
                cueBall.target = null;
                syncBall();
            }
            if (ballInHand) {
                // A rack again (stepGame) took the cue ball off the board: in hand it shows again.
                cueBall.actor.register();
            }
            if (versusCpu && currentPlayer == 1) {
                aiShot();
            } else if (ballInHand) {
                // Ball in hand after a foul: the arrows move the cue ball, fire puts it down where
                // it touches no other ball.
                handleKeys();
                if (isKeyPressed(KEYS_FIRE) && !Unit.hasFreeTarget(cueBall)) {
                    ballInHand = false;
                }
            } else {
                aimAngle += (hasFlag(262160) ? -1 : hasFlag(524352) ? 1 : 0) * (1 << 13);
                shotPower += (hasFlag(1048832) ? -1 : hasFlag(131076) ? 1 : 0) * 1638;
                if (shotPower < 1638) {
                    shotPower = 1638;
                } else if (shotPower > 16384) {
                    shotPower = 16384;
                }
                trajectoryDirty = true;
                if (isKeyPressed(KEYS_FIRE)) {
                    setAimVector(cameraPath, aimAngle);
                    shoot(shotPower);
                }
            }
            redrawBoard();
            drawAimLine(screenGraphics);
        } else {
            Unit.advanceFleet(frameDelta < 100 ? frameDelta : 100);
            if (isClear()) {
                shotRunning = false;
                int shooter = currentPlayer;
                // The CPU's own ball in hand (aiShot) is spent with its shot.
                cueBallPocketed = false;
                judgeShot();
                stepGame();
                eventFlags = 0;
                redrawBoard();
                // stepGame leaves the result in direction: 1 the shooter won, 2 the shooter lost,
                // 3 neither; cueBallPocketed (a foul or a scratch) gives the player now on turn the
                // ball in hand.
                ballInHand = cueBallPocketed;
                gameOverFlag = false;
                if (direction != 0) {
                    pendingWinner = direction == 1 ? shooter : direction == 2 ? 1 - shooter : -1;
                    direction = 0;
                    matchRunning = false;
                    replaceState(STATE_OVER);
                }
            }
        }
    }

    private final void startMatch() {
        matchRunning = true;
        clearGame();
        // stepGame reads the rule set as difficulty2 (0 8-ball, 2 9-ball), the ball list as unitList.
        difficulty2 = ruleSet;
        gameMode = 4;
        loadLayout(ruleSet == 2 ? 112 : 111);
        unitList = unitHead;
        // The pieces keep the players' ball masks (word 0 the own balls, word 1 the balls a shot
        // may hit first) under several names: they are one table.
        playerFlags = playerMasks = playerData = requestValues = targetMasks = playerBallMasks = pocketState;
        // The AI's states name its stage ranges and shot pool ranges and shotTable; its search
        // sends balls to the pockets, the roots that loadAiTables lays out once a table is read.
        ranges = stageRanges;
        shotTable = anchors;
        Unit.targetList = Unit.enemyList;
        for (Unit pocket = Unit.enemyList; pocket != null; pocket = pocket.next) {
            // A pocket takes a ball within 81920 of it: the AI sends balls to that rim, on the
            // side of the cloth's centre (58, 102).
            int[] rim = makeVector(950272 - pocket.x, -1671168 - pocket.y);
            normalize(rim);
            scaleVector(rim, 81920);
            pocket.start = makeVector(pocket.x + rim[0], pocket.y + rim[1]);
        }
        initModeExtras();
        aiTurn = false;
        placeBalls();
        for (int i = 0; i < 16; i++) {
            if (balls[i] != null && balls[i].actor != null) {
                // Balls are drawn over the back buffer every frame, so they leave no trail.
                balls[i].actor.pinned = false;
                balls[i].actor.relayer(1, 1);
                balls[i].update();
            }
        }
        currentPlayer = 0;
        breakDone = false;
        groupsOpen = true;
        gameOverFlag = false;
        ballInHand = false;
        autoRepeat = false;
        ballsMoving = false;
        moveCooldown = 0;
        direction = 0;
        // 8-ball: every ball but the 8 until the groups are decided; 9-ball: balls 1-9, the 1 first.
        lastTarget = 1;
        pocketState[0] = pocketState[1] = pocketState[4] = pocketState[5] = ruleSet == 2 ? 0x3FE : 0xFEFE;
        if (ruleSet == 2) {
            pocketState[1] = pocketState[5] = 1 << lastTarget;
        }
        shotCounters[0] = 0;
        shotCounters[1] = 0;
        shotPower = 8192;
        aimAngle = 0;
        shotRunning = false;
        drawTableScreen();
    }

    private final void drawTableScreen() {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0x006000);
        screenGraphics.fillRect(0, 0, 176, 220);
        Widget.resetBuffers();
    }

    // The cue ball takes the shot aimed along cameraPath with the given power.
    private final void shoot(int power) {
        clearOverlay();
        redrawBoard();
        collisionCount = 0;
        bestScore = power;
        shotCounters[currentPlayer]++;
        ballInHand = false;
        prepareShot();
        layoutSprite(cueBall, false);
        shotRunning = true;
    }

    static boolean aiTurn;

    // The CPU's turn runs the AI's states (aiState) from 0, a frame at a time, until they end
    // (-1); the cue ball then takes the shot they laid out.
    private final void aiShot() {
        if (!aiTurn) {
            aiTurn = true;
            // The AI's search aims at the ball on in 9-ball; with the ball in hand it places the
            // cue ball itself (cueBallPocketed: the traced spots of its state 1, the spot of state 3).
            targetBallNumber = lastTarget;
            cueBallPocketed = ballInHand;
            eventBuf[gCount] = 0;
            aiState(0, 0, false);
        }
        aiState(eventBuf[gCount], 1, true);
        if (eventBuf[gCount] == -1) {
            aiTurn = false;
            shoot(bestScore);
        }
    }

    private final void drawAimLine(Graphics g) {
        if (cueBall == null) {
            return;
        }
        int[] dir = directionOf(aimAngle);
        int x = (cueBall.x >> 14) + originX;
        int y = -(cueBall.y >> 14) + originY;
        g.setClip(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x + (dir[0] * 30 >> 14), y - (dir[1] * 30 >> 14));
        g.setColor(0xFF0000);
        g.fillRect(4, 210, shotPower * 60 >> 14, 6);
    }

    private final void judgeShot() {
        // The 9-ball states name the ball to hit first calledBall; stepGame keeps it in lastTarget.
        calledBall = lastTarget;
        displayFlags = 0;
        messageId = 0;
        subMessageId = 0;
        setState(0);
        for (int i = 0; i < collisionCount && clipBuf[colorIndex] >= 0; i++) {
            currentEvents = collisions[i];
            eventType = currentEvents[1].type;
            eventBall = currentEvents[0].slot;
            eventOtherBall = currentEvents[1].slot;
            int state = clipBuf[colorIndex];
            handleStateEvent(state, 1, false);
            if (state == 0 && clipBuf[colorIndex] > 0) {
                handleStateEvent(clipBuf[colorIndex], 1, false);
            }
        }
        currentEvents = null;
        for (int guard = 0; guard < 8 && clipBuf[colorIndex] >= 0; guard++) {
            int state = clipBuf[colorIndex];
            handleStateEvent(state, 1, true);
            if (clipBuf[colorIndex] == state) {
                break;
            }
        }
        breakDone = true;
        // An 8 on the break ends the states in resetPhase, which sets stepGame's flags and texts
        // itself; the states' own verdict adds to them.
        eventFlags |= displayFlags;
        if (messageId != 0) {
            imageIdA = messageId;
            imageIdB = subMessageId;
        }
    }

    // ---- Start and frame.
    final void initGame() {
        // What a previous launch left in the statics is dropped: loading reads its grids and
        // builds the font sheet anew, and no board redraw is pending before the table is loaded.
        gridValues = null;
        fonts[0] = null;
        redrawPending = false;
        initArrays();
        random = new Random();
        for (int i = 0; i < 3; i++) {
            Names[i][0] = new StringBuffer();
            savedNames[i][0] = new StringBuffer();
        }
        createLabels();
        loadMathTables();
        loadSettings();
        audioEnabled = Zen;
        soundEnabled = Zen;
        musicOn = music;
        Widget.initTables(lastScores[0]);
        createPointer();
        createMenuBackground();
        upArrow = new Widget();
        upArrow.configure(90, 88, 0, -99, -99, 0, 8, 1, true);
        downArrow = new Widget();
        downArrow.configure(90, 88, 0, -99, -99, 0, 8, 1, true);
        backButton = new Widget();
        messagePanel = new Widget();
        messagePanel.configure(60, 27, 80, 122, 60, -99, 7, 2, true);
        messageText = createLabel("");
        messageText.configure(39, 88, 90, -99, -99, 1, 8, 2, true);
        scrollUpArrow = new Widget();
        scrollDownArrow = new Widget();
        messageLayouts = new int[] { 0 };
        messageIndex = -1;
        for (int i = 0; i < 3; i++) {
            footerLabels[i] = createLabel("");
            footerLabels[i].configure(39, 30 + i * 58, 209, -99, -99, 0, 8, 2, true);
        }
        cueBalls[0] = createLabel("");
        cueBalls[1] = createLabel("");
        cueBalls[2] = createLabel("");
        cueBall2 = new Widget();
        cursorSprite = createLabel("");
        fadePanel = new Widget();
        versusSprite = new Widget();
        aimMarker = new Widget();
        pauseOverlay = new Widget();
        playerSprites = new Widget[] { new Widget(), new Widget() };
        levelPanel = new Widget();
        levelPanel.configure(60, 0, 0, 176, 100, -99, 6, 1, true);
        powerMeters = new Widget[] { new Widget(), new Widget() };
        turnMarkers = new Widget[] { new Widget(), new Widget() };
        startMillis = System.currentTimeMillis();
        // The first frame's delta is taken from here; from 0 it would overflow the int.
        frameNow = startMillis;
    }

    // One frame of the shared parts: keys, timers, widget animation.
    final void updateScene(boolean frame) {
        // Every frame counts towards the demo time that run() checks.
        pauseRequested = true;
        currentTime = System.currentTimeMillis();
        frameTime = frameDelta;
        gameFrameDelta = frameDelta;
        if (processPending()) {
            processState();
        }
    }

    private final boolean processPending() {
        return redrawPending;
    }
}
