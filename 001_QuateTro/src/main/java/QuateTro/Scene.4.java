package QuateTro;

import javax.microedition.lcdui.Canvas;

public class Scene extends Canvas implements Runnable {
    public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};
    public static int score = 0;
    static StringBuffer textBuffer;
    private static Widget overlay;
    private static int gcState = 0;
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
    static int pocketMask;
    static Unit[] unitArray;
    static int fullScreenCount;
    static int[] recordValues;
    static int activeCount;
    static int lastRow;
    static boolean[] flagArray = new boolean[2];
    static boolean ballInHand;
    static boolean gameOverFlag;
    static byte difficulty;
    static int gameMode;
    static int difficulty2;
    static int activeRow;
    static byte moveCooldown;
    static boolean canPlay;
    static boolean autoMode;
    static boolean updatePending;
    static byte lastTarget;
    static byte direction;
    static boolean cueBallPocketed;
    static Unit cueBall;
    static Widget[] boardViews;
    static Widget[] arrowSprites;
    static int imageIdA;
    static int imageIdB;
    static int maskA;
    static int blockedMask;
    static int levelId;
    static int pendingCount;
    static int[] continueSlots = new int[2];
    static int currentPlayer;
    static int lastSlot;
    static boolean ballsMoving;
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
    static Unit[] fixedCells = new Unit[6];
    static Unit[] balls = new Unit[16];
    static int bonusIndex;
    static int bonusTimer;
    static boolean bonusShown;
    static boolean bonusPending;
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
        if ((eventFlags & 1) == 0 && autoRepeat && isClear()) {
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
            if (gameMode == 1 && levelStats[activeRow][3] < threshold && currentPlayer != 0) {
                canPlay2 = true;
            }
        }
        if ((eventFlags & 0x10) != 0) {
            direction = 2;
            if (gameMode == 1) {
                canPlay2 = false;
            }
            if (gameMode == 1 && levelStats[activeRow][3] < threshold && currentPlayer == 0) {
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

    // Counts pocketed balls, or in mode 1 the balls at or above the reference cell.
    private static final int countActive() {
        int i1 = 0;
        // The loop reads 17 bits of pocketMask. In mode 1 the i2 < 16 check keeps the index inside
        // balls.
        for (int i2 = 0; i2 <= 16; i2++) {
            if ((pocketMask >> i2 & 1) != 0 && difficulty2 != 1) {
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
        setClipValue(-1);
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
}
