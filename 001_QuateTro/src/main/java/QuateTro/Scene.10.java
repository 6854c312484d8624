package QuateTro;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class Scene extends Canvas implements Runnable {
    public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static boolean saveRequested = false;
    private static Object[] cachedObjects;
    private static int currentSound = 0;
    private static Player[] soundPlayers = new Player[16];
    private static boolean soundLoaded = false;
    public static byte[] saveData;
    static StringBuffer textBuffer;
    private static Widget backgroundWidget;
    private static Image[] cachedImages = {null, null, null, null, null, null, null};
    private static byte loadStep;
    private static int lastSound = -1;
    static int frameCount;
    static int tickCount = 0;
    static boolean fontsLoaded;
    static int[] soundVolumes = new int[16];
    static Widget pointerWidget;
    static Unit selectedUnit;
    static Unit focusedUnit = null;
    static int[] tableCache = null;
    static int textLength;
    static int recordCount;
    static int randomSeed;
    static boolean ballImagesSet;
    // four flag words per player
    static int[] playerFlags = new int[8];
    static int[] shotCounters = new int[2];
    static int readPosition;
    static boolean readFailed;
    static Unit[] units;
    static int matchResult;
    static int cursorIndex;
    int[] stateStack = new int[8];
    int stateDepth;
    static int displayMode;
    static int screenMode;
    static int[] recordIds;
    static int byteCount;
    static int stringIndex;
    static int idleTicks;
    static int[] scoreTable = new int[24];
    static int cursorX;
    static int cursorY;
    static int scrollOffset;
    static int animationFrame = 0;
    static int[] highScores = null;
    static int aiState;
    static byte[] levelData;
    static byte gameType;
    static int shotPhase;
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
    static int spinX;
    static int spinY;
    static boolean soundEnabled;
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
    static int collisionCount;
    static int difficulty;
    static int rackIndex;
    static int rackLayout;
    static int rackCount;
    static int aiSkill;
    static boolean hintShown;
    static boolean breakDone;
    static boolean ballInHand;
    // bit mask of unlocked characters
    static int unlockedCharacters = 7;
    static int nextDialog;
    static boolean shotReady;
    static int[] playerControls = new int[2];
    static String[] playerNames = new String[2];
    static int currentPlayer;
    static int opponent;
    static boolean practiceMode;
    static boolean versusMode;
    static boolean keepTablePosition;
    static boolean matchOver;
    static boolean foulCommitted;
    static boolean ballPotted;
    static boolean turnEnded;
    static boolean challengeIntro;
    static int[][] playerScores = new int[2][4];
    static int shotScore;
    static boolean touchedBallPotted;
    static boolean kissedBallPotted;
    static int kissedBalls;
    static int touchedBalls;
    static int breakCount;
    static int pottedCount;
    static int[] selectedCharacters = new int[2];
    static short[] replayStart = new short[32];
    static short[] replayPositions = new short[32];
    static byte[] replayDeltas = new byte[160];
    static int stepsToHit;
    static int recordedFrames;
    static int playedFrames;
    static int hitIndex;
    static Unit[] balls = new Unit[16];
    static boolean tableReset;
    static Widget pauseOverlay;
    static Widget messagePanel;
    static boolean overlayShown;
    static int[] playerSkins = new int[2];
    static int layoutMode;
    /**
     * currentPlayer is still 0 here, so this starts at 60.
     */
    static int offsetX = 60 - currentPlayer * 60;
    static int offsetY;
    static int nextMenu;
    static boolean metersFrozen;
    static boolean[] playerReady = new boolean[2];
    static int[][] challengeData = new int[3][8];
    static StringBuffer[][] challengeTexts = new StringBuffer[3][1];
    static int messageIndex;
    static int[] messageLayouts;
    static long timeoutAt;
    static long currentTime;
    static Random random;

    static final void onCollision(Unit first, Unit second) {
        // The pair is logged before the body check, so units without a body still appear in the
        // collision list.
        addCollision(first, second);
        if (first.body == null) {
            return;
        }
        switch (second.kind) {
            case 1:
                {
                    // a ball hit by a touched ball counts as touched too
                    int firstNumber = first.number;
                    int secondNumber = second.number;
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
                    int number = first.number;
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
                    int number = first.number;
                    touchedBalls |= 1 << number;
                    break;
                }
            default:
                break;
        }
        if (!soundEnabled) {
            return;
        }
        switch (second.kind) {
            case 2:
                {
                    Scene canvas = GameApp.canvas;
                    playSound(7, true, 1);
                    break;
                }
            case 128:
                {
                    Scene canvas = GameApp.canvas;
                    playSound(6, true, 1);
                    break;
                }
            case 256:
                {
                    Scene canvas = GameApp.canvas;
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
        powerMeters[0].value = 0;
        powerMeters[1].value = 0;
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
            portraits[selectedCharacters[1]].hide();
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
        GameApp.canvas.stopPlayback();
        if (powerMeters != null) {
            if (powerMeters[0] != null) {
                powerMeters[0].hide();
            }
            if (powerMeters[1] != null) {
                powerMeters[1].hide();
            }
        }
        if (cue != null && cue.sprite != null) {
            cue.sprite.hide();
            // The cue and aim marker are deactivated as well as hidden only while the pause
            // overlay is up.
            if (overlayShown) {
                cue.sprite.active = false;
            }
        }
        if (aimMarker != null) {
            aimMarker.hide();
            if (overlayShown) {
                aimMarker.active = false;
            }
        }
        freeExtras();
        if (nameLabels != null) {
            if (nameLabels[0] != null) {
                nameLabels[0].hide();
            }
            if (nameLabels[1] != null) {
                nameLabels[1].hide();
            }
        }
        if (portraits != null) {
            for (int i = 0; i < portraits.length; i++) {
                if (portraits[i] != null) {
                    portraits[i].hide();
                }
            }
        }
        if (overlayShown) {
            if (pauseOverlay != null) {
                pauseOverlay.hide();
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
            hitIndex = Unit.findCollision(Unit.world, hitIndex, false);
            if (hitIndex >= 0) {
                if (Unit.lastHit != null && Unit.lastHit.kind == 1) {
                    break;
                }
            } else {
                hitIndex = 50;
                stepsToHit++;
            }
        } while (table.body.step());
        // -1 results only when the last search found nothing before the body stopped stepping.
        if (hitIndex == 50) {
            stepsToHit = -1;
        }
    }

    private static final void drawBallNumbers(Graphics graphics) {
        for (Unit ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                Scene canvas = GameApp.canvas;
                drawLabel(graphics, Integer.toString(ball.number), ball.sprite.x, ball.sprite.y - 3, 0);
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
            short x = (short) (ball.body.x >> 14);
            short y = (short) -(ball.body.y >> 14);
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
            ball.sprite.setPosition(x + offsetX, y + offsetY);
            // A ball that did not move this frame, or whose sprite has zero height, is synced to
            // its body only once the replayed position equals the body's real position.
            if (dx == 0 && dy == 0 || ball.sprite.height == 0) {
                if (x == ball.body.x >> 14 && y == -(ball.body.y >> 14)) {
                    if (ball.body.stopped && !ball.body.removed) {
                        if (!ball.stopped) {
                            ball.copyFrom(ball.body);
                        }
                        ball.stop();
                    } else if (ball.sprite.height == 0) {
                        // Balls numbered above 8 get a random frame from 2 to 5 ((nextInt & 3) +
                        // 2). All other balls get frame 2.
                        ball.sprite.setFrame(ball.number > 8 ? (random.nextInt() & 3) + 2 : 2);
                    }
                }
            } else {
                // Frame 0 is shown while the ball is still moving in the replay.
                ball.sprite.setFrame(0);
            }
        }
    }

    private static final void storeReplayStart() {
        int index = 0;
        for (int i = 0; i < 16; i++) {
            Unit body = balls[i].body;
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
        for (Unit ball = first; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                ball.sprite.hide();
            }
        }
    }

    private static final void showBalls(Unit first) {
        for (Unit ball = first; ball != null && ball.number <= 15; ball = ball.next) {
            if (!ball.removed) {
                ball.sprite.show();
            }
        }
    }

    private static final void useGenericBallImages() {
        for (Unit ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Ball 8 keeps its image, balls 1 to 7 use image 18, and every other number, including
            // 0, uses image 20.
            if (ball.number != 8) {
                if (ball.number >= 1 && ball.number < 8) {
                    ball.sprite.image = getImage(18);
                } else {
                    ball.sprite.image = getImage(20);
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
        for (Unit ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            // Level records are 9 bytes apart, and the image field sits at offset 4. The first
            // ball reads byte 13 and the second byte 22.
            ball.sprite.image = getImage(readField(levelData, 9 * (0 + index) + 4));
            index++;
        }
        playerFlags[1] = 65278;
        playerFlags[5] = 65278;
        playerFlags[0] = 65278;
        playerFlags[4] = 65278;
        ballImagesSet = true;
    }

    private final void unwindStates() {
        stateDepth = 0;
        stateStack[0] = 0;
        enterState(0, 0, false);
        // Ends only when the top of the stack holds -1. enterState and popState must move the
        // stack towards it.
        while (stateStack[stateDepth] != -1) {
            enterState(stateStack[stateDepth], 1, true);
            popState();
        }
    }

    private static final byte lowestBallOnTable() {
        // Returns 15 when nothing below 15 remains. This is the same result as when ball 15 is the
        // lowest left.
        byte lowest = 15;
        for (Unit ball = table.next; ball != null && ball.number <= 15; ball = ball.next) {
            if (ball.number <= lowest && !ball.removed) {
                lowest = (byte) ball.number;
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
        portraits[selectedCharacters[0]].setMirrored(false, (byte) 1);
        portraits[selectedCharacters[1]].setMirrored(mirrored, (byte) 1);
        turnMarkers[0].setPosition(50, 32);
        turnMarkers[1].setPosition(120, 32);
        powerMeters[0].setPosition(offsetX - 60 + 6, offsetY + 178);
        powerMeters[1].setPosition(offsetX + 157, offsetY + 178);
        nameLabels[0].setPosition(offsetX + 5 - 60, offsetY + 177 - 11);
        nameLabels[1].setPosition(offsetX + 131, offsetY + 177 - 11);
        cue.update();
    }

    private static final void showHud() {
        portraits[selectedCharacters[0]].show();
        portraits[selectedCharacters[1]].show();
        turnMarkers[currentPlayer].show();
        // Both meters are shown only while they are frozen and the level ball images are not in
        // use.
        if (!ballImagesSet && metersFrozen) {
            powerMeters[0].flashing = false;
            powerMeters[1].flashing = false;
            powerMeters[0].show();
            powerMeters[1].show();
        } else {
            if (shotPhase != 4) {
                powerMeters[0].hide();
            }
            powerMeters[1].hide();
        }
        nameLabels[0].show();
        nameLabels[1].show();
        layoutHud();
    }

    private static final void hideHud() {
        portraits[selectedCharacters[0]].hide();
        portraits[selectedCharacters[1]].hide();
        if (turnMarkers != null) {
            turnMarkers[0].hide();
            turnMarkers[1].hide();
        }
        if (powerMeters != null) {
            // Meter 0 stays visible in shot phase 4 or while the meter is locked.
            if (shotPhase != 4 && !isMeterLocked()) {
                powerMeters[0].hide();
            }
            powerMeters[1].hide();
        }
        if (nameLabels != null) {
            nameLabels[0].hide();
            nameLabels[1].hide();
        }
    }

    private static final void layoutMessageBox() {
        if (messageIndex >= 0) {
            // at most four lines are visible at once
            int lines = messageText.scroll <= messageLineCount - 4 ? 4 : messageLineCount - messageText.scroll;
            int textHeight = lines * (FontBank.fonts[35].metrics[2] & 0xff);
            int gaps = (lines - 1) * 4;
            switch (messageLayouts[messageIndex]) {
                case 0:
                    // Layout 0 is fixed on screen. Layouts 1 and 2 move with the table offsets.
                    messagePanel.setPosition(27, 80);
                    // Subtraction binds tighter than the shift, so the text block, including
                    // 4-pixel gaps between lines, is centred in the panel height.
                    messageText.setPosition(88, messagePanel.y + (messagePanel.height - (textHeight + gaps) >> 1));
                    scrollUpArrow.setPosition(88, messagePanel.y + 1);
                    scrollDownArrow.setPosition(88, messagePanel.y + messagePanel.height - 1);
                    break;
                case 1:
                    messagePanel.setPosition(10 + offsetX, 110 + offsetY);
                    messageText.setPosition(71 + offsetX, messagePanel.y + (messagePanel.height - (textHeight + gaps) >> 1) + 0);
                    scrollUpArrow.setPosition(71 + offsetX, messagePanel.y + 1);
                    scrollDownArrow.setPosition(71 + offsetX, messagePanel.y + 60 - 1);
                    break;
                case 2:
                    messagePanel.setPosition(-12 + offsetX, 110 + offsetY);
                    messageText.setPosition(49 + offsetX, messagePanel.y + (messagePanel.height - (textHeight + gaps) >> 1) + 0);
                    scrollUpArrow.setPosition(49 + offsetX, messagePanel.y + 1);
                    scrollDownArrow.setPosition(49 + offsetX, messagePanel.y + 60 - 1);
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
        characterTitles[index] = getText(4325376 + index);
    }

    private static final void selectCharacter(int character) {
        selectedCharacters[currentPlayer] = character;
        // Player 0 keeps its current skin. Player 1 uses skin character + 1.
        playerSkins[currentPlayer] = currentPlayer == 0 ? playerSkins[0] : character + 1;
        Widget.setSkin(playerSkins[currentPlayer]);
        playerNames[currentPlayer] = getText(4653109 + character);
        // In a challenge (matchType 1), player 0 is labelled with the challenge text instead of a
        // character name.
        if (matchType == 1 && currentPlayer == 0) {
            setLabel(nameLabels[currentPlayer], challengeTexts[challengeIndex][0].toString());
        } else {
            setLabel(nameLabels[currentPlayer], playerNames[currentPlayer]);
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
}
