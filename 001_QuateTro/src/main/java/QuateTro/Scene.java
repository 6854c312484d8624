package QuateTro;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable {

    /**
     * Indexed by score when runPending picks the language-specific resource files.
     */
    public static final String[] languageNames = { "ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH" };

    public static int score = 0;

    public static boolean hasSavedGame = false;

    public static int absValue = 0;

    public static boolean recordAdded = false;

    /**
     * 1 means nothing is pending, 2 means marks are waiting for runPending, 3 means dropping is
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
     * runPending. Under mask 3, a value of 1 is waiting to load and 2 is waiting to be dropped.
     */
    private static byte[] resourceFlags;

    /**
     * Entries 0-9 give how many resources each file holds, in file order. Entries 10-19 count each
     * file's resources waiting to load, and entries 20-29 those waiting to be dropped.
     */
    private static int[] resourceCounts;

    /**
     * Together with loadPos, loadCount and loadStream, this is the file, slot and slots left that
     * runPending saves when its time budget runs out. A resume happens only while loadStream is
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

    static boolean painting;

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

    static int fontIndex;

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

    static boolean firstRun = true;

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

    static Widget[] menuItems;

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

    static int hitBall;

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

    static int[] playerScores = new int[2];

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

    static int[][] rackLayout;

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

    static boolean musicOn;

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

    static int[] highScores;

    static Item[] items;

    static long lastSaveTime;

    int keyCode;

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

    volatile boolean running;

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

    int lastKey;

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
        highScores = new int[4];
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
    public static final byte[] arrayAt(final int i) {
        return ((byte[]) resources[i]);
    }

    public static final Image imageAt(final int i) {
        return ((Image) resources[i]);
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
     * Must run before markUsed, markFree or runPending. Calling it again throws away every loaded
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
            // cancels the drop that markFree queued for it.
            if ((resourceFlags[i] & 2) == 0) {
                ++resourceCounts[index + 10];
            } else {
                --resourceCounts[index + 20];
            }
            // This moves the loader out of idle only. States 3 and 4 are left as they are while
            // runPending is working.
            if (appendState == 1) {
                appendState = 2;
            }
        }
    }

    public static final void markFree(final int i) {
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
    public static final int runPending(final int i) {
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
                                    loadStream = (new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append(languageNames[score]).toString())));
                                } else if (file == 9) {
                                    // == compares references, and it matches here because both
                                    // sides are string literals, which Java interns.
                                    if (languageNames[score] == "ENGLISH") {
                                        loadStream = (new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append(languageNames[score]).toString())));
                                    } else {
                                        loadStream = (new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).append("_").append("FRENCH").toString())));
                                    }
                                } else {
                                    loadStream = (new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(String.valueOf(file)).toString())));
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
                                            loadStream.read(data);
                                            resources[slot] = Image.createImage(data, 0, length);
                                            data = null;
                                            break;
                                        }
                                        case 3: {
                                            final int count = readVarInt(loadStream);
                                            final String[] array = new String[count];
                                            for (int k = 0; k < array.length; ++k) {
                                                final byte[] chars = new byte[readVarInt(loadStream)];
                                                loadStream.read(chars);
                                                // Decoded with the platform default encoding.
                                                array[k] = new String(chars);
                                                final byte[] arr = null;
                                            }
                                            resources[slot] = array;
                                            break;
                                        }
                                        default: {
                                            byte[] data = new byte[length];
                                            loadStream.read(data);
                                            resources[slot] = data;
                                            data = null;
                                            break;
                                        }
                                    }
                                    // Marks the resource loaded (bit 2) and also sets 0x4. From
                                    // here on, markFree queues a drop for it.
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
                                    loadStream.skip(size);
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
        activePlayer = 0;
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
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arrayAt(i));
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
}
