package QuateTro;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene extends Canvas implements Runnable {

	private static final int SCREEN_CENTER_X = 88;

	private static final int SCREEN_CENTER_Y = 88;

	public static final String[] languageNames = {
		"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"
	};

	public static int score = 0;

	public static int absValue = 0;

	public static boolean recordOpen = false;

	public static int appendCount;

	int colorValue;

	static int currentValue;

	static int textCount;

	static int activeCount;

	static int animOffset = 0;

	static boolean dirty;

	static boolean backKeyHeld;

	static int focusIndex;

	static boolean boardReady;

	static int cursorX;

	static Unit cursorY;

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

	static byte[] levelBytes;

	static int bonusMode;

	static int difficulty2;

	static int activeRow;

	static boolean canPlay;

	private static int compareCount = 0;

	private static int capacityIndex = -1;

	private static byte fillValue;

	private static int bytesIndex = -1;

	static Unit boardView;

	static Unit cueBall;

	static String[] labelTexts = new String[50];

	private static int sequenceIndex = 0;

	static long frameNow = 0L;

	private static Image[] images = {
		null, null, null, null, null, null, null
	};

	private static int imageCount = 0;

	private static DataInputStream playerStream = null;

	private static int rgbImageCount = 0;

	static Widget activeWidget;

	static Widget[] ballList = new Widget[12];

	private static boolean drawFlag = false;

	private static int lineWidth;

	private static Widget pendingWidget;

	static int activeCueIndex;

	static Widget cueBall2;

	static int frameColorA;

	static int frameColorB;

	static int endColor;

	static int bestScore2 = 1;

	static int colorMask = 7;

	static int gameTime = 63;

	static int lineIndex = 0;

	static int dirtyFlags;

	static int bonusBase;

	static int[] continueSlots = new int[2];

	static int currentPlayer;

	static int[] lastIndexTable = null;

	static int moveStep = 16384;

	static int baseBonus;

	static int[][] bonusTable = new int[2][4];

	static int[][] bonusRows;

	static int[] levelSelect = new int[2];

	static Unit boardDisplay;

	static boolean musicOn = true;

	int[] clipValues = new int[8];

	int[] extraValues = new int[8];

	private static byte[] charBuffer;

	static int[] lastScores = new int[2];

	static int baseColor;

	static int colorOffset;

	static Image backgroundImage;

	static int[][] levelStats = new int[3][8];

	static int bonusScore;

	static long elapsedTime;

	static boolean audioEnabled;

	static boolean paused;

	static int keyState;

	static int[] graphicsState = new int[16];

	static int[] heights;

	static int[] recordCounts;

	static Unit selectedUnit = null;

	static Widget recordWidget;

	static Unit resourceUnit;

	static int searchIndex;

	static int insertIndex;

	static int dataLength;

	static int storeCount;

	static int maxValue;

	static int minValue;

	static int nextValue;

	static int storeIndex;

	static Unit[] units;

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
		enqueue(dataId);
		enqueue(rowsId);
		setBank(-1);
		data = loadData(dataId);
		rows = loadData(rowsId);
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
			release(dataId);
			setBank(-1);
			data = null;
		}
		rows = null;
		return data;
	}

	private static final byte[] loadGrid(int index, int dataId, boolean release) {
		byte[] data = null;
		enqueue(dataId);
		setBank(-1);
		data = loadData(dataId);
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
			release(dataId);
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
								enqueue(gridValues[i][row][pos]);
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
					enqueue(gridValues[i][row][j]);
				}
			}
		}
		if (!isRecordDone(flagIndex)) {
			totalRecordLength += queuedCount();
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
		enqueue(gridValues[table][row][col]);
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
			levelStats[region][3]));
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
		// levelStats[region][4].
		int multiplier = level == 4 ? multiplierFor(bonusBase) : bonusRows[levelStats[region][4] >> 1][2];
		drawStyledText(g, getLanguageName(4653094), totalIndentX,
			y += rowHeight, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), multiplier)).toString(), totalValuesX, y, 0);
		y += 20;
		drawStyledText(g, getLanguageName(4653068), totalIndentX, y, 0);
		drawStyledText(g, new StringBuffer().append(": ").append(formatValue(
			getLanguageName(4653119), levelStats[region][3])).toString(), totalValuesX, y, 0);
	}

	private static final void drawBonusLine(Graphics g) {
		int y = SCREEN_CENTER_Y, x = SCREEN_CENTER_X;
		if (levelStats[activeRow][4] == 15)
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
			drawSwatch(g, x + w + 4, y - 1 - 1, Widget.levelInfo[i2][3]);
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
		ballList[colorSlotIdx] = loadWidget(getLanguageName(4653060));
		ballList[colorSlotIdx].posX = SCREEN_CENTER_X;
		ballList[colorSlotIdx].posY = SCREEN_CENTER_Y + 22 - (padY >> 1);
		ballList[timerSlotIdx] = loadWidget(getLanguageName(4653074));
		ballList[timerSlotIdx].posX = SCREEN_CENTER_X - 2;
		ballList[timerSlotIdx].posY = SCREEN_CENTER_Y + 22 + (padY << 1);
		ballList[levelSlotIdx] = loadWidget(getLanguageName(4653075));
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
				setLabel(w, getLanguageName(audioEnabled ? 4653058 : 4653059));
				break;
			case 1:
				musicOn = !musicOn;
				if (activeWidget != null) {
					activeWidget.setLooping(musicOn);
				}
				w = ballList[4];
				setLabel(w, getLanguageName(musicOn ? 4653058 : 4653059));
				break;
			case 2:
				if ((keyState & 0x288060) != 0) {
					// focusIndex wraps within 0 to 9. lastScores only takes indexes whose bit is
					// set in bestScore2, but focus still moves past cleared ones.
					if (++focusIndex >= 10) {
						focusIndex = 0;
					}
					if (((1 << focusIndex) & bestScore2) != 0) {
						lastScores[player] = focusIndex;
					}
				} else if ((keyState & 0x40010) != 0) {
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

}
