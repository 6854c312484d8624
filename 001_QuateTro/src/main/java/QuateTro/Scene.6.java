package QuateTro;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Scene extends Canvas implements Runnable {
    public static int score = 0;
    private static int serial = -1;
    static int tickCounter = 0;
    static int selectionIndex;
    // Bit flags describing the shot currently being rated
    static int shotFlags;
    // Four ints per player; +0 and +1 hold ball number masks used to filter targets
    static int[] playerBallMasks = new int[8];
    static int stateValue;
    static int loadStep;
    static boolean optionFlag;
    static boolean pauseFlag;
    static Unit[] unitList;
    static int cursorIndex;
    static int redrawCount;
    static int animationStep;
    static int messageIndex;
    int[] slotValues = new int[8];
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
    static boolean[] playerFlags = new boolean[2];
    static int x;
    static Unit trackedUnit;
    static int gameMode;
    static byte targetBallNumber;
    static boolean aimAtContact;
    static boolean aimLocked;
    static int[] aimOffset = createMotion(0, 0);
    static int shotPower;
    static int[] aimDirection = createMotion(0, 0);
    static Unit cueBall;
    static int contactCount;
    static int currentPlayer;
    static int[] playerLevels = new int[2];
    static Random random;

    private static final void loadTables() {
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
                    recordContact(previous, linkUnit);
                    linkUnit = previous;
                } else {
                    recordContact(linkUnit, previous);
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
            if (scanUnit.playerNumber != number) {
                scanUnit = scanUnit.next;
                continue;
            }
            // The unit itself and four points around it
            int[] position = createMotion(scanUnit.x, scanUnit.y);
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
                    int number = unit.playerNumber;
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
        searchStage++;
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
                int number = scanUnit.playerNumber;
                consider: {
                    // ignoreFilters overrides every check before it, including removed units and
                    // the entry's own unit.
                    if (!scanUnit.removed && (bit & skipMask) == 0 && scanUnit != entry[0] && (sourceStage != 0 || number != 0) || ignoreFilters) {
                        switch (gameMode) {
                            case 0:
                            case 1:
                                {
                                    Unit entryUnit = (Unit) entry[0];
                                    if (entryUnit.type == 1) {
                                        int entryNumber = entryUnit.playerNumber;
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
                                        int entryNumber = entryUnit.playerNumber;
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
            searchStage++;
            searchStep = 0;
            skipMask = 0;
        } else {
            searchStep++;
        }
    }
}
