package QuateTro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Scene extends Canvas implements Runnable
{

	public static final String languageNames[] = {
	"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"
	}
	;
	public static int score = 0;
	public static int absCount = 0;
	public static boolean recordAdded = false;
	public static int appendCount;
	private static int imageIndex = 0;
	private static int rgbIndex = 0;
	private static int timeStamp = 0;
	private static boolean imageReady = false;
	public static byte rectData[];
	static StringBuffer regionBuffer;
	private static Widget roundRectWidget;
	private static Image imageCache[] = {
	null, null, null, null, null, null, null
	}
	;
	private static int capacityIndex = -1;
	private static byte errorCode;
	private static byte fillCode;
	private static byte fillRoundCode;
	private static int appPropertyIndex = 0;
	private static int byteCount = -1;
	static int charCount;
	static int inputState;
	static int displayIndex = 0;
	static boolean fontDirty;
	static int graphicsBuf[] = new int[16];
	static Unit resourceUnit;
	static int lastIndexBuf[] = null;
	static int lengthValue;
	static int listCount;
	static int nextFlags;
	static int storeIndex;
	static int readIndex;
	static Unit unitList[];
	static int matchCount;
	int clipValues[] = new int[8];
	int colorValue;
	static int currentValue;
	static int recordValues[];
	static Unit substringUnit;
	static int trimValue;
	static int lastIndex;
	static int activeCount;
	int eventBuf[] = new int[8];
	static boolean dirty;
	static boolean backKeyHeld;
	static boolean inMenu;
	static byte phase;
	static int pocketPos[] = null;
	static byte shakeTimer;
	static boolean flagArray[] = new boolean[2];
	static boolean loaded;
	static int currentIndex = -1;
	static int focusIndex;
	static boolean hasFocus;
	static boolean soundEnabled;
	static boolean inGame;
	static boolean isRunning;
	static boolean hintShown;
	static boolean ballsMoving2;
	static boolean busy;
	static boolean ended;
	static boolean boardReady;
	static boolean hidden;
	static boolean canContinue;
	static boolean lockFlag;
	static boolean pendingFlag;
	static int gridValues[][][];
	static boolean recordFlags[];
	static int flagIndex;
	static int totalRecordLength;
	static int stepCounter;
	static int phaseIndex;
	static int pieceCount;
	static int moveIndex;
	static int stateIndex;
	static byte levelData[];
	static byte difficulty;
	static int gameMode;
	static int bonusMode;
	static int difficulty2;
	static int cheatCode;
	static int lives;
	static boolean menuFocused;
	static int activeRow;
	static boolean focusFlag;
	static boolean canPlay;
	static boolean updatePending;
	static boolean cueBallPocketed;
	static boolean hasTarget;
	static int bestScore;
	static Unit boardView;
	static Unit cueBall;
	static Widget arrowSprites[];
	static Widget ballSprites[] = new Widget[9];
	static Widget pocketSprite;
	static Widget chalkSprite;
	static Widget buttonLabels2[];
	static Widget cueBalls[] = new Widget[3];
	static Widget scoreLabel;
	static Widget backgroundSprite;
	static boolean waitingInput;
	static Widget ballList[] = new Widget[12];
	static int cueBallCount;
	static int activeCueIndex;
	static Widget cueBall2;
	static int collisionCount;
	static int roundIndex;
	static int levelRank;
	static boolean isFirstRound;
	static boolean hasSavedGame2;
	static int roundTable[][];
	static int slotMask = 1;
	static int levelId;
	static int pendingCount;
	static boolean needsRefresh;
	static int stageSchedule[];
	static int bonusBase;
	static int continueSlots[] = new int[2];
	static int currentPlayer;
	static int lastSlot;
	static boolean ballsMoving;
	static boolean started;
	static int levelSelect[] = new int[2];
	static int idleTicks;
	static Unit boardDisplay;
	static Unit balls[] = new Unit[16];
	static boolean hasError;
	static int positionY;
	static Widget cursorBody;
	static Widget levelPanel;
	static boolean levelDone;
	static boolean pauseRequested2;
	static boolean pendingRead;
	static int lastScores[] = new int[2];
	/**
	 * currentPlayer is static, so the null cast does not dereference anything. At class setup
	 * currentPlayer is 0, so originX starts at 60.
	 */
	static int originX = 60 - ((Scene) (null)).currentPlayer * 60;
	static Widget ballSprites2[] = new Widget[6];
	static Widget selectedButton;
	static int bonusIndex;
	static int bonusTimer;
	static int delayTicks;
	static boolean bonusShown;
	static String bonusLabels[] = new String[5];
	static Widget lowerLabel;
	static Widget musicToggleSprite;
	static int titleX;
	static int titleY;
	static int countdown;
	static String logLine;
	static String separator;
	static boolean pressedKeys[] = new boolean[2];
	static int sizes[] = new int[8];
	static int levelStats[][] = new int[3][8];
	int stateStack[] = new int[8];
	int stackTop;
	static int cameraX;
	static Graphics screenGraphics;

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
			setWidgetText(cueBalls[2], getLanguageName(4522030));
			// The third button takes the slot 14 pixels above the panel's top plus frame. k = 11
			// then shifts the other two buttons up by one row.
			cueBalls[2].configure(39, 86, levelPanel.top + levelPanel.frame - 11 - 3 + l, -99, -99, 1, 8, 2, true);
			cueBalls[2].register();
			k = 11;
			l = 0;
		}
		setWidgetText(cueBalls[1], getLanguageName(i));
		cueBalls[1].configure(39, 86, levelPanel.top + levelPanel.frame - 11 - 3 - k + l + 0, -99, -99, 1, 8, 2, true);
		cueBalls[1].register();
		setWidgetText(cueBalls[0], getLanguageName(j));
		cueBalls[0].configure(39, 86, levelPanel.top + levelPanel.frame - 22 - 3 - k + l + 0, -99, -99, 1, 8, 2, true);
		cueBalls[0].register();
		// The highlight sits one pixel below the selected button's top.
		cueBall2.top = cueBalls[activeCueIndex].top + 1;
		cueBall2.visible = true;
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
		if((inputState & ~charCount & 0x180140) != 0)
			k = 1;
		else
		if((inputState & ~charCount & 0x60014) != 0)
			k = -1;
		if(k != 0)
		{
			// The highlight band is erased at its old position before it moves, and both buttons
			// are flagged for redraw.
			cueBall2.drawBand(screenGraphics, 0, 0);
			cueBalls[activeCueIndex].needsRedraw = true;
			// Adding cueBallCount before the modulo keeps the index non-negative when k is -1. For
			// example, with index 0, k = -1 and 2 buttons, (0 - 1 + 2) % 2 = 1, so the selection
			// wraps to the last button.
			activeCueIndex = (activeCueIndex + k + cueBallCount) % cueBallCount;
			cueBall2.top = cueBalls[activeCueIndex].top + 1;
			cueBall2.needsRedraw = true;
			cueBalls[activeCueIndex].needsRedraw = true;
		}
	}

	private final void resetGame2()
	{
		boardReady = false;
		boardDisplay.sprite.register();
		boardDisplay.sprite.visible = false;
		setSoftKeys(-1, 4653077);
		boardView.sprite.frame = 0;
		cueBall.pocketed = false;
		cueBall.target = null;
		cueBall.moving = false;
		cueBall.speed = 0;
		cueBall.distance = 0;
		cueBall.sprite.setSequence(2);
		cueBall.sprite.relayer(2, -1);
		cueBall.sprite.register();
		cueBall.status = 3;
		// The board view is hidden and play is enabled only when an update is pending and no balls
		// are moving. Otherwise the cue ball is repositioned only when the game cannot continue.
		if(updatePending && !ballsMoving)
		{
			boardView.sprite.unregister();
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
				setVector(balls[i].velocity, 0, 0);
				setVector(balls[i].force, 0, 0);
				balls[i].spin = 0;
				balls[i].speed = 0;
				balls[i].distance = 0;
			}

		}
	}

	private static final void finishLevel()
	{
		resetCounters(0, 0);
		cursorBody.register();
		boardView.sprite.visible = true;
		levelDone = true;
		pauseRequested2 = true;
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
		boardView.sprite.frame = 9;
		positionY = bestScore * 138 + 49152;
		Unit.commitSnapshots();
		collisionCount = 0;
		layoutSprite(cueBall.shape, false);
		// The shot and idle counter reset only once the balls have stopped.
		if(!ballsMoving)
		{
			resetShot();
			idleTicks = 0;
		}
	}

	private static final void beginWaiting()
	{
		resetBoard();
		clearInput();
		boardView.sprite.unregister();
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
			ballSprites[i].frame = isSlotAvailable(i) ? 0 : 0;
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
		ballList[1].value = 1;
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
		ballList[4].setPosition(152 - textWidth(s2), 120);
		ballList[5] = createLabel(s1);
		// The second line sits fillRoundCode pixels below the first.
		ballList[5].setPosition(152 - textWidth(s1), 120 + fillRoundCode);
		for(int j = 0; j < 6; j++)
		{
			ballList[j].anchor = 39;
			ballList[j].visible = true;
			ballList[j].register();
		}

	}

	private static final void updateLoading()
	{
		switch(stateIndex)
		{
		case 0: // '\0'
			stepCounter += waitTicks(500);
			if(stepCounter == -1)
				stateIndex++;
			break;

		case 1: // '\001'
			beginLoading();
			stateIndex++;
			break;

		case 2: // '\002'
			loadSection(flagIndex);
			stateIndex++;
			break;

		case 3: // '\003'
			// A result of -1 ends the wait and adds nextStep() to the count. Any other result is
			// added as elapsed progress.
			int i = waitTicks(500);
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
			if(!isSectionLoaded(flagIndex))
			{
				switch(phaseIndex)
				{
				default:
					loadItem(phaseIndex, flagIndex, moveIndex);
					break;

				case 3: // '\003'
					loadLayer(phaseIndex, flagIndex, moveIndex);
					break;

				case 4: // '\004'
					if(hasEntry(phaseIndex, flagIndex, moveIndex))
						loadEntry(gridValues[phaseIndex][flagIndex][moveIndex]);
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
				if(!isSectionLoaded(flagIndex))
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
		if((inputState & ~charCount & 0x40010) != 0 && menuFocused)
			menuFocused = false;
		else
		if((inputState & ~charCount & 0x80040) != 0 && !isStateIdle(activeCueIndex) && !menuFocused)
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
		ballList[5].mode = 0;
		ballList[3].marked = false;
		ballList[4].marked = false;
		if(activeCueIndex == 0)
			ballList[3].marked = true;
		else
		if(activeCueIndex == 1)
			ballList[4].marked = true;
		else
		if(activeCueIndex == 2)
			ballList[5].mode = 1;
		ballList[5].needsRedraw = true;
		ballList[4].needsRedraw = true;
		ballList[3].needsRedraw = true;
		ballList[5].value = j;
		// The value is marked when focusIndex's bit is clear in slotMask. slotMask starts at 1, so
		// only slot 0 starts unmarked.
		ballList[5].marked = (1 << focusIndex & slotMask) == 0;
	}

	private static final void reportArrowState()
	{
		if(gameMode == 2 && pressedKeys[currentPlayer] || currentPlayer == 0 && pressedKeys[0])
		{
			// The flag is cleared first, so each key press reports its event once.
			pressedKeys[currentPlayer] = false;
			switch(arrowSprites[currentPlayer].mode)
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
		ballSprites[levelSelect[1]].frame = 0;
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
			levelStats[activeRow][5] = bonusBase;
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
			arrowSprites[0].marked = true;
			arrowSprites[0].mode = (short)pendingCount;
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
			lowerLabel.visible = false;
			break;

		case 7: // '\007'
			scoreLabel.visible = false;
			break;

		case 61: // '='
			scoreLabel.visible = false;
			break;

		case 63: // '?'
			chalkSprite.visible = false;
			break;

		case 60: // '<'
			buttonLabels2[0].visible = false;
			buttonLabels2[1].visible = false;
			pocketSprite.visible = false;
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
			musicToggleSprite.visible = false;
			break;

		case 55: // '7'
			selectedButton.visible = false;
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
			logLine = insertNumber(getLanguageName(4390912), 5000);
			focusFlag = true;
			levelStats[activeRow][7] = 1;
			saveStats(activeRow);
			return;

		case 1: // '\001'
			separator = " ";
			logLine = insertNumber(getLanguageName(4390913), 5000);
			resetProgress();
			logEvent(4, true, 1);
			return;

		case 2: // '\002'
			separator = " ";
			setupState(56);
			waitTicks(-1);
			logLine = replaceToken(getLanguageName(3670016), "%s", getLanguageName(3670017));
			// The version comes from the MIDlet-Version attribute of the running MIDlet.
			logLine = replaceToken(logLine, "%s", ((MIDlet)GameApp.midlet).getAppProperty("MIDlet-Version"));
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
			balls[i].sprite.visible = flag;
			balls[i].sprite.needsRedraw = flag2;
			if(flag3)
				balls[i].sprite.unregister();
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

}
