package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Scene extends Canvas implements Runnable {

	public static int score = 0;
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
	static int[] slotValues = new int[24];
	static int stateValue;
	static int stateStep;
	static boolean stateFlag;
	static int stateTimer;
	static int tickCount = 0;
	int[] eventBuf = new int[8];
	public static Image backBuffer = null;
	static boolean optionFlag;
	static boolean toggleFlag;
	static byte modeByte;
	static int[] scratchValues = null;
	static boolean drawFlag;
	static boolean soundFlag;
	static boolean ballInHand;
	static byte[] spriteInfo;
	static boolean cueBallPocketed;
	static boolean dirty3;
	static Unit cueBall;
	static Unit eightBall;
	static Unit[] fixedCells = new Unit[6];
	static Unit[] balls = new Unit[16];
	static Unit[] ballShadows = new Unit[16];
	static int gameFrameDelta;

	private static final int BLOCK_SEQ_FIRST = 18;

	// Queues a key event; bit 31 marks a release. A full queue is flushed instead.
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
			int release = keyEventQueue[keyEventReadIndex] >>> 31;
			int mask = keyEventQueue[keyEventReadIndex] & 0x7fffffff;
			// Each key is flipped at most once per call. A later event for a key already flipped
			// this call is handled here, so a press and release arriving in one frame still show
			// as separate states.
			if ((toggled & mask) != 0 && !flush) {
				if (release == 1) {
					if (((keysDown ^ toggled) & mask) == 0) toggled ^= mask;
					keyEventReadIndex = keyEventReadIndex + 1 & 0xF;
				} else {
					int scan;
					for (scan = keyEventReadIndex;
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
				if (((keysDown ^ toggled) & mask) != (release == 1 ? mask : 0)) toggled ^= mask;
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

	private final static void loadTables() {
		if (sinTable == null) {
			openRecord(103);
			openRecord(104);
			setCurrentLevel(-1);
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
			closeRecord(104);
			closeRecord(103);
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

	private final static void copyInto(int a[], int b[]) {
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
				loadedWidget = new Widget(readBigEndianInt(spriteInfo, infoOffset + 0),
						readBigEndianInt(spriteInfo, infoOffset + 4), spritePriority, priority, false,
						spriteInfo[infoOffset + 8]);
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
				ballShadows[slot] = new Unit(balls[slot]);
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
					copyInto(loadedUnit.cornerA, anchorPos);
					setVector(loadedUnit.cornerB, xPos << 14, -yPos << 14);
					// Segments run from the previous anchor to this point. Segments 0, 4, 8 and so
					// on go to the upper list starting at index 18, the rest to the lower list.
					if (blockToggle++ % 4 == 0) {
						Unit.blockTiles[BLOCK_SEQ_FIRST + upperBlockIndex++] = loadedUnit;
					} else {
						Unit.blockTiles[lowerBlockIndex++] = loadedUnit;
					}

					copyInto(loadedUnit.heading, loadedUnit.cornerB);
					subtractVector(loadedUnit.heading, anchorPos);
					normalize(loadedUnit.heading);
					copyInto(loadedUnit.cornerC, loadedUnit.heading);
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
	 * All units are first retired, then each entry revives the first chained unit whose slot
	 * matches its type, so every listed type must already be in the chain. Only balls get their
	 * position back and finished cleared.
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
		openRecord(rs);
		setCurrentLevel(-1);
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

}
