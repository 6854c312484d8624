package QuateTro;

import SellaNia.cMIDlet;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable {

    public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};
    public static int score = 0;
    public static boolean hasSavedGame = false;
    private static byte[] dataBuffer;
    private static String languageNamePath = "/QuateTro/";
    private static Player[] players = new Player[16];
    private static int playerIndex;
    private static Image[] images = new Image[]{null, null, null, null, null, null, null};
    static int textOffset;
    static int clipX;
    static int[] recordCounts;
    static Unit selectedUnit;
    /**
     * Four masks per player, read as targetMasks[(currentPlayer << 2) + k]. Bit n set means the
     * unit in slot n counts for that mask.
     */
    static int[] targetMasks = new int[8];
    static int lineCount;
    static int readPos;
    static int matchIndex;
    int[] clipRect = new int[8];
    int colorValue;
    static int searchPhase;
    static int shotStep;
    static int shotSubStep;
    static int[] levelData;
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
    static int activeCount;
    static int aimAngle;
    static byte fontFlag;
    static boolean ballSunk;
    static int frameIndex;
    static int animOffset = 0;
    int[] eventBuf = new int[8];
    int gCount;
    public static Image backBuffer = null;
    static boolean[] toggles = new boolean[2];
    static int cursorX;
    static Unit cursorY;
    static boolean gameOverFlag;
    static byte[] levelBytes;
    static int difficulty2;
    static byte lastTarget;
    static boolean cueBallPocketed;
    static int bestScore;
    static int[] cameraPath = makeVector(0, 0);
    static Unit boardView;
    static Unit cueBall;
    static Widget aimSprite;
    static Widget activeSprite;
    static Widget activeWidget;
    static Widget[] boardViews;
    static Widget[] arrowSprites;
    static Widget[] ballSprites = new Widget[9];
    static Widget pocketSprite;
    static Widget chalkSprite;
    static Widget scoreLabel;
    static Widget hudSprite;
    static Widget backgroundSprite;
    static Widget cueBall2;
    static Widget cueSprite;
    static Widget markerLow;
    static Widget markerMid;
    static int currentPlayer;
    static boolean ballsMoving;
    static boolean autoRepeat;
    static boolean holdEnd;
    static boolean isFoul;
    static int[] levelSelect = new int[2];
    static Unit iconUnit;
    static Widget cursorBody;
    static Widget helpSprite;
    static Widget levelPanel;
    static String[] buttonLabels;
    /**
     * Evaluated once at class load while currentPlayer is still 0, so cameraX starts at 60.
     */
    static int cameraX = 60 - currentPlayer * 60;
    static int cameraY;
    static Widget[] ballSprites2 = new Widget[6];
    static Widget lowerLabel;
    static Widget musicToggleSprite;
    static int[][] levelStats = new int[3][8];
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
                        bestScore = 16384 * (random((levelData[levelSelect[currentPlayer] * 14 + 4] * 100 >> 14)
                                - (levelData[levelSelect[currentPlayer] * 14 + 3] * 100 >> 14))
                                + (levelData[levelSelect[currentPlayer] * 14 + 3] * 100 >> 14)) / 100;
                    } else if (!ballsMoving) {
                        if (difficulty2 == 1) {
                            int[] spot = makeVector(0, 0);
                            layoutPanel(spot);
                            cueBall.setPosition(spot[0], spot[1]);
                        } else {
                            cueBall.x = levelData[levelSelect[currentPlayer] * 14 + 9];
                            cueBall.y = levelData[levelSelect[currentPlayer] * 14 + 10];
                        }

                        int[] direction = makeVector(950272 - cueBall.x, -901120 - cueBall.y);
                        setVector(cameraPath, direction[0], direction[1]);
                        bestScore = convertPower(levelData[levelSelect[currentPlayer] * 14 + 1]);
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
                            if (shotStep < 9 && searchCount < 8192 && shotCount < 60 && activeCount < 8) {
                                break;
                            }

                            frameSkip = false;
                            eventBuf[gCount] = 5;
                            aiState(5, 0, false);
                            break;
                        }

                        // When difficulty2 is not 1 and the cue ball is pocketed, only steps 0 and
                        // 1 run. After that the stored direct shots are traced one per update.
                        if (shotStep < 2 && searchCount < 8192 && shotCount < 60 && activeCount < 8) {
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
                        firstOptionEnabled = levelData[levelSelect[currentPlayer] * 14 + 12] != 0;
                        secondOptionEnabled = true;
                    } else if (fontFlag == 2) {
                        firstOptionEnabled = true;
                        secondOptionEnabled = levelData[levelSelect[currentPlayer] * 14 + 13] != 0;
                    } else {
                        firstOptionEnabled = levelData[levelSelect[currentPlayer] * 14 + 12] != 0;
                        secondOptionEnabled = levelData[levelSelect[currentPlayer] * 14 + 13] != 0;
                    }

                    activeCount = 0;
                    // shotTable rows up to ranges[0][1] are kept across searches. New candidates
                    // start after them, and ranges rows 1-4 are cleared.
                    shotCount = ranges[0][1] + 1;
                    lastShot = shotCount;
                    shotStep = 0;
                    shotSubStep = 0;
                    bestShot = -1;
                    searchCount = 0;

                    for (int row = 1; row < 5; ++row) {
                        ranges[row][0] = 0;
                        ranges[row][1] = 0;
                    }

                    Unit.commitSnapshots();
                    unitCursor = Unit.playerList;
                    searchStart = shotCount;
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
                    activeCount = 0;
                    shotCount = ranges[0][1] + 1;
                    ranges[1][0] = shotCount;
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
                                lastShot = addShot(unitCursor, target, null, weights, null);
                            }
                        }

                        unitCursor = unitCursor.next;
                    }

                    // Records the span of rows this pass added. If shotCount has not moved, the
                    // row is set to 0,0, which traceNextShot reads as empty.
                    if (ranges[1][0] == shotCount) {
                        ranges[1][0] = 0;
                        ranges[1][1] = 0;
                    } else {
                        ranges[1][1] = shotCount - 1;
                    }

                    searchCount = 0;
                }
                break;
            case 5:
                if (phase == 1) {
                    aimAngle = bestShot;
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
                                selectTarget(lastTarget);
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
                cMIDlet midlet = Engine.midlet;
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
                resetLayout();
                layoutSlots(-1, 4, 12, 11);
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

                // The left arrow sits at cameraX - 54, which is 6 while cameraX is at its initial
                // 60.
                arrowSprites[0].setPosition(cameraX - 60 + 6, cameraY + 178);
                arrowSprites[1].setPosition(cameraX + 157, cameraY + 178);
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
                tick(-1);
                renderFrame();
                unloadResource(91);
                tick(-1);
                break;
            case 87:
                loadRecords();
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
            writeInt(stream, levelStats[level][i]);
        }

        for (int i = 0; i < 1; ++i) {
            byte length = (byte) savedNames[level][i].length();
            char[] chars = new char[length];
            savedNames[level][i].getChars(0, length, chars, 0);
            stream.write(length);

            for (int j = 0; j < length; ++j) {
                stream.write(chars[j]);
            }
        }

        byte[] bytes = stream.toByteArray();
        saveRecord(1 + level, bytes, bytes.length);
    }

    /**
     * Record 7 holds the score as 4 little-endian bytes. References are dropped before System.gc
     * so the buffer can be collected.
     */
    private void saveScore() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeInt(stream, score);
        byte[] bytes = stream.toByteArray();
        saveRecord(7, bytes, bytes.length);
        bytes = null;
        stream = null;
        System.gc();
    }
}
