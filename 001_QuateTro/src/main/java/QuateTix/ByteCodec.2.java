/*
 * Runs the game's screen loop and state machine, and supplies byte-level helpers for loading and
 * saving data. A background thread started from showNotify asks for a repaint about every 100 ms
 * and waits for it. Each paint dispatches an update step and then a draw step to the state id on
 * top of a small integer stack. States change through pushState, popOp, replaceTop and resetStack,
 * which run the matching enter, leave or resume steps. State 0 is a staged loader that fills the
 * static tables and string arrays from resources and then replaces itself with state 1.
 */
package QuateTix;

import SellaNia.cMIDlet;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ByteCodec extends Canvas implements Runnable {
	private static boolean hasUpdate;
	byte[][] appendTable;
	private int closeIndex = -1;
	static int keyState;
	static int recordStoreCount;
	static int containsValue;
	static int playerState;
	private static int drawImageValue;
	private static long drawRectValue;
	private static long drawRoundRectValue;
	private static long[] crcTable;
	private static int[] fillArcBuf = new int[5];
	public volatile boolean running;
	/**
	 * Set while paint runs. paint returns at once if it is already set, and the run loop spins on
	 * it before serviceRepaints so two frames never overlap.
	 */
	private volatile boolean rendering;
	private volatile boolean paused;
	/**
	 * Time of the last frame. frameDelta holds the milliseconds between the last two frames.
	 */
	static long elapsedTime = 0L;
	static int frameDelta = 0;
	static int getCount;
	static boolean redrawPending = false;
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
	private static int[] stack = new int[8];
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
	static byte[] dataBlockA;
	static short[] idTable = { 60, 61, 62 };
	static String[] menuOptions;
	static String[] labelStrings;
	static byte[] dataBlockB;
	static int[][][] modelIds;
	static int[][][] levelData;
	static byte[][] tileData;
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
	private static String fontName;
	private static String[] startLabels;
	private static String[] eraseSaveLabels;
	private static int languageSize;
	static String[] messageStrings;
	private static boolean writeFlag;
	private static byte[] writeBuffer;
	private static int auxCounter;
	private static Sprite fontSprite;
	private static byte[] dataBlockM;
	static short[] offsetTable;
	Image backgroundImage;
	Graphics backGraphics;
	static byte[] dataBlockO;
	static byte[] dataBlockP;
	static byte[] dataBlockQ;
	static byte[] dataBlockR;
	static byte[] dataBlockS;
	String[] itemNames;
	private short[] shortTable;
	private static Sprite loadingSprite;

	// Reads a byte-sized count followed by that many 4-byte ints.
	private static final int[] readIntArray(byte[] bs, int[] ptr) {
		// The count byte is read at ptr[0], which is advanced past it. For example, a count of 2
		// yields two ints and moves ptr forward by 1 + 8 = 9 bytes.
		int[] result = new int[readByteValue(bs, ptr[0]++)];
		int i = 0;
		while (i < result.length) {
			result[i] = readIntAt(bs, ptr[0]);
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
		int length = Math.min(readIntAt(record, 33), payload.length);
		System.arraycopy(payload, 0, record, 41, length);
		// The checksum covers the 4 bytes at offset 37 plus the payload and is stored directly
		// after the payload. For example, a length of 10 checks bytes 37..50 and writes the CRC to
		// 51..54.
		putInt(record, 41 + length, crc32(record, 37, length + 4));
	}

	private static Image loadImage(int index) {
		// Reads the whole resource into memory and hands it to the platform image decoder.
		ResourceReader t = ResourceReader.create(index);
		t.loadData();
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
		ResourceReader t = ResourceReader.create(tileIdx);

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
		// A hide while state 9, 11 or 12 is on top is recorded in hasPendingLoad.
		if (stack[stackTop] == 9 || stack[stackTop] == 11 || stack[stackTop] == 12) {
			hasPendingLoad = true;
		}
		writeFlag = true;
		suspendGame();
		closePlayer();
		closePlayer();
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
					Sprite.tickAll();
					// Update step (mode 0). Any exception is swallowed so that one failing step
					// does not stop the frame loop.
					runStep(stackTop, stack[stackTop], 0, (int[]) null);
				} catch (Exception ex) {
				}
				// Kept because the state handlers draw through this field, and the run loop also
				// fills it while paused.
				this.screenGraphics = g;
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
				// and the loop polls every 100 ms.
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(0, 0, 176, 220);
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
		ResourceReader.closeAll();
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
					handleState1(mode, level, args);
					break;
				case 2:
					handleState2(mode, level, args);
					break;
				case 3:
					handleState3(mode, level, args);
					break;
				case 4:
					handleState4(mode, level, args);
					break;
				case 5:
					handleState5(mode, level, args);
					break;
				case 6:
					handleState6(mode, level, args);
					break;
				case 8:
					handleState8(mode, level, args);
					break;
				case 9:
					handleState9(mode, level, args);
					break;
				case 10:
					handleState10(mode, level, args);
					break;
				case 11:
					handleState11(mode, level, args);
					break;
				case 12:
					handleState12(mode, level, args);
					break;
				case 13:
					handleState13(mode, level, args);
					break;
				case 14:
					handleState14(mode, level, args);
					break;
				case 15:
					handleState15(mode, level, args);
					break;
				case 16:
					handleState16(mode, level, args);
					break;
				case 17:
					handleState17(mode, level, args);
					break;
				case 27:
					handleState27(mode, level, args);
					break;
				case 28:
					handleState28(mode, level, args);
					break;
				case 29:
					handleState29(mode, level, args);
					break;
				case 30:
					handleState30(mode, level, args);
					break;
				case 31:
					handleState31(mode, level, args);
					break;
				case 32:
					handleState32(mode, level, args);
					break;
				case 33:
					handleState33(mode, level, args);
					break;
				case 37:
					handleState37(mode, level, args);
					break;
				case 38:
					handleState38(mode, level, args);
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
	private void replaceTop(int state, boolean triggerPop, int[] args) {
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
		// six int arrays for modelIds, six for levelData, then eight byte arrays.
		modelIds = new int[2][3][];
		for (int set = 0; set < 2; set++) {
			for (int row = 0; row < 3; row++) {
				modelIds[set][row] = readIntArray(data, ptr);
			}
		}

		levelData = new int[2][3][];
		for (int set = 0; set < 2; set++) {
			for (int row = 0; row < 3; row++) {
				levelData[set][row] = readIntArray(data, ptr);
			}
		}

		tileData = new byte[8][];
		for (int i = 0; i < 8; i++) {
			tileData[i] = readByteArray(data, ptr);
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
		dataBlockA = readByteArray(rms, ptr);
		dataBlockB = readByteArray(rms, ptr);
		dataBlockC = readByteArray(rms, ptr);
		recordD = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			recordD[i] = readByteArray(rms, ptr);
		}

		int[] slotValues = new int[7];
		// These arrays are read only to move ptr past them.
		for (byte i = 0; i < 3; i++) {
			readIntArray(rms, ptr);
		}

		byte[][] skippedBlocks = new byte[7][];
		for (byte i = 0; i < 7; i++) {
			skippedBlocks[i] = readByteArray(rms, ptr);
		}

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
		rawStrings = (byte[][]) getResourceObject(49);
		byte[][] labelBytes = (byte[][]) getResourceObject(46);
		labelStrings = new String[labelBytes.length];
		for (int i = 0; i < labelBytes.length; i++) {
			labelStrings[i] = new String(labelBytes[i]);
		}

		byte[][] curItem = (byte[][]) getResourceObject(50);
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
		choiceStrings = readStringArray(curItem, ptr, 4);
		eraseRMS = readStringArray(curItem, ptr, 4);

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
		// Stage 8 finishes by replacing this state with state 1.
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
					loadSavedGame();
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
					fontSprite = new Sprite(19922948);
					eraseSaveLabels = new String[] {
						getText(2621461),
						getText(2621460),
						getText(2621463),
						getText(2621464),
						getText(2621462)
					};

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
					resourcesReady = true;

					// resourcesReady is set before loadRecords runs.
					loadResources();
					loadRecords();

					startLabels = new String[] {
						getText(2621440),
						getText(2621441)
					};
					System.out.println(startLabels[0]);
					replaceTop(1, true, args);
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
						if (loadingSprite != null) {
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
				int[] truckData = new int[] { modelIds[mdlNdx][0][column], modelIds[mdlNdx][1][column], modelIds[mdlNdx][2][altColumn] };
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
					loadSavedGame();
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
}
