/*
 * Runs one game screen as three state handlers that share a large set of static fields. Each
 * handler dispatches on op: 0 updates one frame, 1 paints, 2 sets the state up, and 3 tears it
 * down. Op 2 must run before ops 0 and 1, because it fills the fields they read, such as
 * savedStats, currentScene, cueActor and the panels. runState drives the in-game clock and its
 * time-of-day rules, paintState steps through a level build and then shows a banner, and stepState
 * runs per-scene activities. The states sit on a stack in stateSlots, indexed by stepIndex. A
 * handler does its control work only when its slot equals stepIndex, and stepState first forwards
 * each update and paint to the state in the slot below it.
 */
package QuateTix;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Holds the state shared by the handlers below, with most fields static so every handler and every
 * op sees the same values; frameDelta, keyState/prevKeys and gfx are read here but set elsewhere.
 */
public final class ByteCodec extends Canvas implements Runnable {

    static boolean paused;
    private static boolean absFlag;
    byte[][] appendTable;
    private Player player = null;
    /**
     * prevKeys and keyState are key bitmasks; the expression keyState & ~prevKeys keeps only the
     * bits newly pressed this frame, so holding a key triggers a branch once.
     */
    static int prevKeys;
    static int keyState;
    static int pendingTick;
    private static int[] counters = new int[5];
    private volatile boolean running;
    /**
     * Elapsed time for the current frame, subtracted from every countdown below (tickCountdown,
     * actionDelay, repaintTimer, barTimer, timerStep), so all of them run on the same clock.
     */
    static int frameDelta = 0;
    static boolean sceneLoaded = false;
    private Graphics gfx;
    static Random random = new Random();
    private static int timeLimit = 2000;
    private static long lastTime = 0L;
    /**
     * Stack of state ids indexed by stepIndex; stepState reads stateSlots[slot - 1] to find the
     * state beneath it and forward calls to it.
     */
    private static int[] stateSlots = new int[8];
    private static int stepIndex = 0;
    /**
     * Indexed by difficulty, so difficulty must stay within 0..3; scene 0 compares a score against
     * deltaA[difficulty] to decide whether an item is still allowed.
     */
    static byte[] deltaA = {0, 30, 65, 125};
    static byte[] deltaB = {0, 30, 65, 125};
    static String[] labels = new String[9];
    static byte[][] tileData;
    static String[] minNames;
    static String[] nextNames;
    static byte[] parseBytes;
    static byte[][] peekTable;
    static String[] popNames;
    private static byte[] printBytes;
    private static byte[] pushBytes;
    private static String[] readNames;
    private static String[] readNames2;
    static long repaintTimer;
    private static Sprite spareSprite;
    private static String fontName;
    private static String[] fullNames;
    private static String[] timeNames;
    private static Image splash;
    private boolean started;
    private long startTime;
    private long stopTime;
    private long widthTime;
    static String[] subNames;
    private static int toCounter;
    private static byte[] toBytes;
    private static byte[] upperBytes;
    private static byte[] writeBytes;
    private static boolean writeFlag;
    private static String writeName;
    private static String shortName;
    private static int activeCount;
    private static boolean atBoundary;
    private static Sprite blankActor;
    private static int menuCursor;
    private static int cursorIndex;
    /**
     * Per-scene counters indexed by currentScene; scene 8 increments its entry each time the menu
     * opens.
     */
    static byte[] dayProgress;
    /**
     * Per-scene values indexed by currentScene; stepState splits each one with /70 and %70 to size
     * the progress rectangle.
     */
    static short[] durations;
    static short[] offsetTable;
    static byte[] optionBonus1;
    static byte[] optionBonus3;
    static byte[] byteTable;
    static short[][] frameTable;
    static byte lastChoice;
    static byte difficulty;
    Image backgroundImage;
    Sprite mainPanel2;
    private static Sprite buttonFont;
    private static Sprite detailPanel;
    private static boolean showInfo;
    private static boolean busy3;
    private static boolean waitingForPlayer;
    private static boolean pendingAction2;
    private static Sprite bottomPanel;
    private static int actionDelay;
    private static int actionTimeout;
    static int delayMs;
    private static boolean resetPending;
    private static boolean blinkOn2;
    static boolean forceDefault;
    static boolean inGame;
    static boolean cheatEnabled;
    static boolean dayPending;
    static boolean needsRedraw;
    static boolean tickNeeded;
    /**
     * Minutes since midnight rebuilt from the calendar on each clock tick, e.g. 14:30 gives
     * 14*60+30 = 870; all time windows in runState compare against this value.
     */
    int clockMinutes;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    /**
     * Counts down by frameDelta; when it goes negative, one clock tick happens and it is refilled
     * by 3000 / gridSize.
     */
    int tickCountdown;
    static int currentSlot;
    static int actionStep;
    static int actionPhase;
    static int altLimit;
    static int extraLevel;
    /**
     * Set to 1 or 2 per scene in stepState; it scales the progress rectangle and sets the
     * animation period timerStep = 12000 / (30 * speedDivisor), i.e. 400 for 1 and 200 for 2.
     */
    private static int speedDivisor = 2;
    private static boolean finished;
    private static boolean hasEvent;
    private static boolean failed;
    private static boolean menuMode;
    private static boolean lateNight;
    private static boolean inScene;
    private static boolean hasPending;
    private static boolean sleepChecked;
    private static boolean showBar;
    private static boolean flagZ;
    private static boolean morningFlag;
    private static boolean dayFlag;
    private static boolean dayStarted;
    private static boolean busy2;
    private static byte currentScene;
    /**
     * Fade-bar length, moved in steps of 4 between 0 and 20; drawBar receives 176 - barLevel.
     */
    private static byte barLevel;
    private static byte barSpeed;
    /**
     * Set to 80 on scene entry; scenes compare it with fixed codes (72, 64, 35, 27, 20, 8) to pick
     * animations, and the work scenes count it down to 0 to end.
     */
    private static short eventCode;
    private static short moveTimer;
    private static short barTimer;
    private static short timerStep;
    private static short lastKeyState;
    private static short textY;
    private static short[] savedStats;
    private static short[] slotValues;
    /**
     * Minute count captured on scene entry; on exit it is compared with the current minutes to
     * detect crossing the 360-minute mark during the scene.
     */
    private static int clockMinutes2;
    private static Sprite cueActor;
    /**
     * Compared with clockMillis as the deadline for ending an action; on scene exit it briefly
     * holds the minute count instead.
     */
    private static long nextTime;
    private static String statusMessage;
    private static Sprite partnerActor;
    private static boolean flagIC;
    static boolean eventDone;
    static boolean canSpawn;
    static boolean allowSlide;
    static boolean introDone;
    static short bonusTotal;
    private static Actor bonusPanel;
    private static boolean flagKC;
    private static int choiceIndex;
    /**
     * Reallocated to a fresh zeroed 9x38 table when the clock rolls past 720 minutes in scene 2.
     */
    private static byte[][] lcTable = new byte[9][38];
    static boolean isLocked;
    static boolean quitRequested;
    static boolean fastMode;
    static boolean bonusActive;
    private static boolean busy = false;
    static boolean autoAdvance;
    private static int lastScreen;
    static Sprite[] actors2;
    static byte[] pendingAction;
    static int originX;
    static int originY;
    static int ending;
    static boolean sceneInit;
    static long clockMillis;
    private static Sprite textPanel;
    /**
     * Five score slots; indices 0..3 are snapshotted into savedStats on scene entry, and the clock
     * penalties lower slots 0 and 1.
     */
    private static short[] scores = new short[5];
    /**
     * Divides the 3000 tick interval, so the default value 2 gives one clock tick every 1500 units
     * of frameDelta.
     */
    private static byte gridSize = 2;
    /**
     * Indexed by activeIndex; scene 0 only queues an item when the entry for the chosen index
     * equals 1.
     */
    private static byte[] lookupC = new byte[9];
    static byte activeIndex;

    /**
     * Keeps the clock running and applies the time-of-day rules. Op 0 ticks the clock and switches
     * HUD sequences and penalties, op 1 draws the clipped background, and op 2 and op 3 create and
     * release the panels and resource 47 as a mirrored pair.
     */
    private void runState(int op, int slot, int[] args) {
        if (op == 0) {
            // A pending scene load is consumed here: jumpTo(13) runs unless state 13 is already on
            // top, and the early return skips this frame's clock update.
            if (sceneLoaded) {
                if (stateSlots[stepIndex] != 13) {
                    jumpTo(13, args);
                }
                sceneLoaded = false;
                return;
            }
            // busy3 freezes the clock while a stepState activity runs; stepState sets it when the
            // activity starts and clears it on exit.
            if (!busy3) {
                tickCountdown -= frameDelta;
                // While an action is pending, blinkOn2 toggles every 50 units until actionTimeout
                // runs out; it is then left true, so the blinking item ends up visible.
                if (pendingAction2) {
                    if (actionDelay <= 0) {
                        blinkOn2 = !blinkOn2;
                        actionDelay = 50;
                    } else {
                        actionDelay -= frameDelta;
                    }
                    actionTimeout -= frameDelta;
                    if (actionTimeout <= 0) {
                        pendingAction2 = false;
                        blinkOn2 = true;
                    }
                }
                // Adding the interval instead of resetting keeps the overshoot, e.g. a countdown
                // of -20 becomes 1480 with gridSize 2; tickNeeded forces an immediate tick, which
                // stepState requests on exit.
                if (tickCountdown < 0 || tickNeeded) {
                    tickCountdown += 3000 / gridSize;
                    tickClock(0, 0, 1);
                    clockMinutes = getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE);
                    // Between 2:00 and 11:59 the player's HUD shows sequence 0; switchView(4) is
                    // called first when hudView is null, because setSequence is called on hudView
                    // right after.
                    if (clockMinutes >= 120 && clockMinutes < 720) {
                        Actor.isHud = true;
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 0) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(0);
                        }
                    }
                    // After 4:00
                    if (clockMinutes >= 240 && clockMinutes < 720 && cheatEnabled) {
                        // cheatEnabled is one-shot: the penalty lowers scores[0] by one, locks
                        // input, and sets resetPending, which blocks the 6:00 branch and the
                        // overlay clearing until paintState op 2 clears it.
                        setSlot(0, scores[0] - 1);
                        cheatEnabled = false;
                        resetPending = true;
                        busy3 = true;
                        setLocked(true);
                        Actor.suppressed = true;
                        setEvent(5, true);
                        delayMs = 2000;
                    }
                    // After 6:00
                    if (clockMinutes >= 360 && clockMinutes < 720 && waitingForPlayer && !resetPending) {
                        // waitingForPlayer makes this a single event per day; it pops the state
                        // stack, starts scene 9 at slot 0, and sets autoAdvance so paintState
                        // shows its timed message.
                        waitingForPlayer = false;
                        Actor.isHud = false;
                        popStack();
                        currentSlot = 0;
                        startScene(9, true, args);
                        autoAdvance = true;
                    }
                    // After 20:00
                    if (clockMinutes >= 1200 && clockMinutes < 1380 && dayPending) {
                        // From 20:00 to 22:59 with dayPending, the overlay shows HUD sequence 1.
                        Actor.hasOverlay = true;
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 1) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(1);
                        }
                    } else if (clockMinutes < 1380 && clockMinutes > 120 || !dayPending) {
                        if (!resetPending) {
                            Actor.hasOverlay = false;
                        }
                    } else {
                        setSlot(1, scores[1] - 2);
                        dayPending = false;
                        resetPending = true;
                        busy3 = true;
                        setLocked(true);
                        Actor.suppressed = true;
                        setEvent(5, true);
                        delayMs = 2000;
                    }
                    // This check runs last, so sequence 2 overrides whichever sequence the time
                    // windows set earlier in the same tick.
                    if (Actor.reverse) {
                        if (Actor.actors[Actor.playerIndex].hudView == null) {
                            Actor.actors[Actor.playerIndex].switchView(4);
                        }
                        if (Actor.actors[Actor.playerIndex].hudView.sequence != 2) {
                            Actor.actors[Actor.playerIndex].hudView.setSequence(2);
                        }
                    }
                }
                // Cleared even when no tick happened, so a forced tick request lasts at most one
                // update.
                tickNeeded = false;
            }
            // On top of the stack this handler passes control to state 9 on each update; when it
            // sits below another state, it only keeps the clock running.
            if (slot == stepIndex) {
                jumpTo(9, args);
            }
        } else if (op == 1) {
            if (backgroundImage != null) {
                gfx.setClip(clipX, clipY, clipWidth, clipHeight);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner is
                // placed at the origin inside the clip set above.
                gfx.drawImage(backgroundImage, 0, 0, 20);
            }
            return;
        } else if (op == 2) {
            detailPanel = new Sprite(7367972, null, null, new byte[]{1, 0});
            showInfo = true;
            waitingForPlayer = true;
            bottomPanel = new Sprite(4956);
            mainPanel2 = new Sprite(772);
            // Resource 47 is acquired and loadResources runs after the panels are created; op 3
            // releases 47 and calls loadResources again in the same order.
            resetLevel();
            acquire(47);
            loadResources();
            bottomPanel.posX = 143;
            bottomPanel.posY = 220;
            bottomPanel.setSequence(0);
            mainPanel2.setSequence(1);
            // The clip covers the whole 176x220 screen, so op 1 redraws the full background.
            clipX = 0;
            clipY = 0;
            clipWidth = 176;
            clipHeight = 220;
            pendingAction2 = false;
            needsRedraw = false;
            return;
        } else if (op == 3) {

            // Teardown: the panels are released and nulled before resource 47 is released,
            // reversing op 2.
            clearActors();
            buttonFont.release();
            buttonFont = null;
            detailPanel.release();
            detailPanel = null;
            release(47);
            loadResources();
            return;
        }
    }

    /**
     * Builds a level in steps and then shows a banner. Op 0 advances actionPhase; op 1 draws
     * either the timed autoAdvance message or the progress banner; op 2 caches map chunks 3, 0 and
     * 5 and resets the counters; op 3 places the player and evicts the same chunks.
     */
    private void paintState(int op, int slot, int[] args) {
        if (op == 0) {
            // Decremented on every update, even when another state is on top, so the 2000-unit
            // message timer keeps running.
            repaintTimer -= frameDelta;
            if (slot == stepIndex) {
                // Phases 0 and 1 each use up one frame before the work starts; phase 2 calls
                // stepAction once per frame until it returns true, and phase 3 then calls
                // finishLevel.
                switch (actionPhase) {
                    case 0:
                        actionPhase++;
                        break;
                    case 1:
                        actionPhase++;
                        break;
                    case 2:
                        try {
                            // actionStep is incremented before stepAction returns, so a step that
                            // throws is skipped and the next frame tries the following step while
                            // staying in phase 2.
                            if (stepAction(currentSlot, actionStep++)) {
                                actionPhase++;
                            }
                            break;
                        } catch (Exception e) {
                            break;
                        }
                }
                if (actionPhase == 3) {
                    finishLevel(true);
                }
            }
            return;
        } else if (op == 1) {
            gfx.setColor(0xFF000000);
            gfx.fillRect(0, 0, 176, 220);

            // For 2000 units after an autoAdvance entry, only the message is drawn; forceDefault
            // picks which of two strings is shown, and the return skips the banner.
            if (autoAdvance && repaintTimer > 0L) {
                if (autoAdvance) {
                    textPanel.drawText(gfx, readString(forceDefault ? 2621500 : 2621502), 88, 110, 0, 1);
                    Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                }
                return;
            }
            gfx.setColor(0x496DA7);
            // The banner total is the actor count plus 3, or 25 when actors2 is null; for example,
            // 10 actors give 13 steps for actionStep to reach.
            int i = (actors2 != null ? actors2.length + 3 : 25);
            drawBanner(actionStep, i, readString(2621503), 38, 125);
        } else if (op == 2) {
            clearActors();
            // Every actor except the player gets flag bit 256 cleared before the level is rebuilt.
            for (int index = 0; index < Actor.actors.length; index++) {
                if (index != Actor.playerIndex) {
                    Actor.actors[index].setFlagBit(256, false);
                }
            }

            // Ending 4 outside slot 4 cancels the reverse HUD mode and sets sequence 3 right away.
            if (ending == 4 && currentSlot != 4) {
                Actor.reverse = false;
                if (Actor.actors[Actor.playerIndex].hudView != null) {
                    Actor.actors[Actor.playerIndex].hudView.setSequence(3);
                }
            }
            resetLevel();
            TileMap.cacheChunk(3);
            TileMap.cacheChunk(0);
            TileMap.cacheChunk(5);
            actionPhase = 0;
            actionStep = 0;
            busy = false;
            // Clearing resetPending here re-enables the 6:00 event and the overlay clearing in
            // runState.
            resetPending = false;
            if (autoAdvance) {
                repaintTimer = 2000L;
            }
        } else if (op == 3) {
            isLocked = true;
            lastScreen = -1;
            // The player is offset from the origin by 8 units per step in x and 4 per step in y,
            // e.g. altLimit 2 and extraLevel 1 give (originX - 8, originY + 12); both values come
            // from scene 1 in stepState.
            Actor.actors[Actor.playerIndex].posX = originX - (altLimit << 3) + (extraLevel << 3);
            Actor.actors[Actor.playerIndex].posY = originY + (altLimit << 2) + (extraLevel << 2);
            TileMap.evict(3);
            TileMap.evict(0);
            TileMap.evict(5);
            resetLevel();
            return;
        }
    }

    /**
     * Runs a scene activity layered over another state. Op 0 forwards the update to the state
     * below, then runs the current scene's rule, which is chosen by currentScene from
     * pendingAction. Op 1 paints the lower state first and then the scene, menu and fade bar. Op 2
     * resets the activity and takes a snapshot of the scores. Op 3 restores the player, the flags
     * and the clock.
     */
    private void stepState(int op, int slot, int[] args) {
        if (op == 0) {
            // The state below updates first, so the scene logic here sees its results from the
            // same frame.
            runAction(slot - 1, stateSlots[slot - 1], 0, args);
            setLocked(true);
            // The progress rectangle is drawn only while an activity is running with a wake event,
            // has not failed or ended, and its deadline has not passed.
            if (!canSpawn && hasEvent && !failed && !eventDone && !busy2 && clockMillis < nextTime) {
                switch (currentScene) {
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        speedDivisor = 1;
                        break;
                    default:
                        speedDivisor = 2;
                        break;
                }
                // Width is speedDivisor * (d / 70) and height is speedDivisor * (d % 70 * 60) /
                // 70, evaluated left to right; e.g. d = 150 with divisor 2 gives width 4 and
                // height 1200 / 70 = 17.
                drawRect(0, 0, speedDivisor * (durations[currentScene] / 70), speedDivisor * (durations[currentScene] % 70 * 60) / 70);
            }
            if (slot == stepIndex) {
                // Cases that finish their own handling leave the block and skip the shared timeout check
                sceneUpdate: {
                    // canSpawn false means the activity is still running; busy3 freezes runState's
                    // clock until op 3 clears it.
                    if (!canSpawn) {
                        busy3 = true;
                        // checkWake is evaluated once per scene entry; op 2 clears sleepChecked so
                        // the next scene checks again.
                        if (!sleepChecked) {
                            hasEvent = checkWake();
                            sleepChecked = true;
                        }
                        if (hasEvent && !failed) {
                            switch (currentScene) {
                                case 0: {
                                    byte delta = deltaA[difficulty];
                                    byte key = pushBytes[activeIndex];
                                    // When the chosen index differs from activeIndex, the score
                                    // already reached the difficulty threshold, or lookupC rules
                                    // it out, control jumps to state 12 with choiceIndex
                                    // remembered; otherwise one item, offset by the score slot, is
                                    // queued and flushed.
                                    if (pendingAction[2] != activeIndex || scores[key] >= delta || lookupC[activeIndex] != 1) {
                                        choiceIndex = pendingAction[2];
                                        jumpTo(12, args);
                                    } else {
                                        queueItem(3211452 + key, 0);
                                        flushWrites();
                                    }
                                    break sceneUpdate;
                                }
                                case 1:
                                    // The bytes are masked with 0xff so values above 127 stay
                                    // positive; they set the level and offsets that paintState op
                                    // 3 uses to place the player, and canSpawn ends the activity.
                                    currentSlot = pendingAction[3];
                                    altLimit = pendingAction[4] & 0xff;
                                    extraLevel = pendingAction[5] & 0xff;
                                    sceneInit = true;
                                    canSpawn = true;
                                    isLocked = false;
                                    break sceneUpdate;
                                case 2: {
                                    // fastMode changes the input parameters from shift 3 and
                                    // offset 0 to shift 1 and offset 13.
                                    int shift = 3;
                                    int offset = 0;
                                    if (fastMode) {
                                        shift = 1;
                                        offset = 13;
                                    }
                                    if (!checkInput(-1, shift, offset)) {
                                        if (!lateNight) {
                                            needsRedraw = true;
                                            if (fastMode && eventCode == 72) {
                                                morningFlag = true;
                                            }
                                            // Each frame without input advances the clock by 9 in
                                            // tickClock's third argument; reaching 720 minutes
                                            // (12:00) rolls the day over, which restores the
                                            // one-shot clock events, clears lcTable, lowers
                                            // lastChoice and jumps to state 38.
                                            tickClock(0, 0, 9);
                                            if (getCalendarField(0L, Calendar.HOUR_OF_DAY) * 60 + getCalendarField(0L, Calendar.MINUTE) >= 720) {
                                                spawnAt((short) 12, (short) 0);
                                                endAction();
                                                statusMessage = "";
                                                waitingForPlayer = true;
                                                morningFlag = false;
                                                Actor.suppressed = false;
                                                cheatEnabled = true;
                                                dayPending = true;
                                                popStack();
                                                lcTable = new byte[9][38];
                                                lastChoice--;
                                                Actor.isHud = false;
                                                jumpTo(38, args);
                                            }
                                        } else {
                                            // When lateNight is set, the clock is left alone and
                                            // the action ends once clockMillis reaches nextTime.
                                            if (fastMode && eventCode == 72) {
                                                morningFlag = true;
                                            }
                                            if (clockMillis >= nextTime) {
                                                endAction();
                                                morningFlag = false;
                                                statusMessage = "";
                                            }
                                        }
                                    }
                                    break sceneUpdate;
                                }
                                case 3:
                                    break;
                                case 4:
                                case 5:
                                case 15:
                                case 19:
                                    // These scenes clear dayPending and the overlay, so runState's
                                    // late-night penalty no longer applies to that day; they then
                                    // fall through to the shared timeout check.
                                    dayPending = false;
                                    Actor.hasOverlay = false;
                                    break;
                                case 6:
                                    if (!canAct()) {
                                        // Until the action can proceed, eventCode picks the cue
                                        // actor's sequence; any other code ends the action once
                                        // its deadline passes.
                                        switch (eventCode) {
                                            case 72:
                                                cueActor.setSequence(1);
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                                break;
                                            case 64:
                                                cueActor.setSequence(2);
                                                break;
                                            case 35:
                                                cueActor.setSequence(3);
                                                break;
                                            case 27: {
                                                cueActor.setSequence(0);
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                                // The player's view sequence is 1 when flag 16 is
                                                // set and 4 when it is not.
                                                int i = 1;
                                                if (!Actor.actors[Actor.playerIndex].hasFlag(16)) {
                                                    i += 3;
                                                }
                                                Actor.actors[Actor.playerIndex].activeView.setSequence(i);
                                                break;
                                            }
                                            default:
                                                if (clockMillis >= nextTime) {
                                                    endAction();
                                                }
                                                break;
                                        }
                                    }
                                    break sceneUpdate;
                                case 7:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    break;
                                case 8:
                                    // Once the action is allowed, the menu opens: the cursors are
                                    // reset, this scene's dayProgress entry is counted, and
                                    // blankActor is placed at (47, 165) with sequence 7.
                                    if (canAct()) {
                                        if (currentScene == 8) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                        }
                                        inScene = true;
                                        statusMessage = "";
                                        menuCursor = 0;
                                        cursorIndex = 0;
                                        menuMode = false;
                                        dayProgress[currentScene]++;
                                        blankActor.posX = 47;
                                        blankActor.posY = 165;
                                        blankActor.setSequence(7);
                                    }
                                    break sceneUpdate;
                                case 12:
                                    // Code 72 or 35 chooses the stage value; other codes leave it
                                    // as it is until the deadline ends the action.
                                    if (!canAct()) {
                                        hasPending = true;
                                        if (eventCode == 72) {
                                            setStage(true);
                                        } else if (eventCode == 35) {
                                            setStage(false);
                                        }
                                        if (clockMillis >= nextTime) {
                                            endAction();
                                        }
                                        break sceneUpdate;
                                    }
                                    // When the action is allowed, hasPending is set only outside
                                    // fastMode.
                                    if (!fastMode) {
                                        hasPending = true;
                                    }
                                    break sceneUpdate;
                                case 13:
                                    // Each update where timer 0 has not passed counts eventCode
                                    // down and shows 75 earned; starting from 80, the scene ends
                                    // after 80 such updates.
                                    if (!timerPassed(0)) {
                                        eventCode--;
                                        bonusTotal = 75;
                                        if (eventCode == 0) {
                                            endScene();
                                        }
                                    }
                                    break sceneUpdate;
                                case 17:
                                    if (!timerPassed(1)) {
                                        int found = 0;
                                        // Any of the first four scores below 45 queues one item
                                        // for that slot and flushes, which holds the countdown;
                                        // only when all four are at least 45 does eventCode count
                                        // down, with 175 shown.
                                        for (int slot2 = 0; slot2 < 4; slot2++) {
                                            if (scores[slot2] < 45) {
                                                queueItem(3211456 + slot2, 0);
                                                found = 1;
                                            }
                                        }
                                        if (found != 0) {
                                            flushWrites();
                                        } else {
                                            eventCode--;
                                            bonusTotal = 175;
                                            if (eventCode == 0) {
                                                endScene();
                                            }
                                        }
                                    }
                                    break sceneUpdate;
                                case 22:
                                    if (!canAct()) {
                                        // Code 72 raises the player's view flag 1 and code 8
                                        // lowers it; any other code ends the action at its
                                        // deadline.
                                        switch (eventCode) {
                                            case 72:
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                                break;
                                            case 8:
                                                Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                                break;
                                            default:
                                                if (clockMillis >= nextTime) {
                                                    endAction();
                                                }
                                                break;
                                        }
                                    }
                                    break sceneUpdate;
                                case 24:
                                    // Same countdown as scene 13, using timer 2 and showing 200
                                    // earned.
                                    if (!timerPassed(2)) {
                                        eventCode--;
                                        bonusTotal = 200;
                                        if (eventCode == 0) {
                                            endScene();
                                        }
                                    }
                                    break sceneUpdate;
                                case 26:
                                case 27:
                                    if (!canAct()) {
                                        // Code 72 raises the view flags (the partner's too in
                                        // fastMode), code 20 picks the second cue; scene 27 uses
                                        // sequences 2 and 3 in place of 0 and 1.
                                        if (eventCode == 72) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, true);
                                            if (fastMode) {
                                                partnerActor.setFlag(1, true);
                                            }
                                            cueActor.setSequence(currentScene == 27 ? 2 : 0);
                                            break sceneUpdate;
                                        }
                                        if (eventCode == 20) {
                                            cueActor.setSequence(currentScene == 27 ? 3 : 1);
                                            break sceneUpdate;
                                        }
                                        // The flags are lowered before endAction so the player and
                                        // partner leave the scene in their normal pose.
                                        if (clockMillis >= nextTime) {
                                            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
                                            if (fastMode) {
                                                partnerActor.setFlag(1, false);
                                            }
                                            endAction();
                                        }
                                        break sceneUpdate;
                                    }
                                    hasPending = true;
                                    break sceneUpdate;
                                case 28:
                                    // Sets both flags so the next update takes the branches for a
                                    // finished activity.
                                    quitRequested = true;
                                    canSpawn = true;
                                    break sceneUpdate;
                                default:
                                    break sceneUpdate;
                            }
                            // Shared timeout for the scenes that break out of the switch: the
                            // action ends once it is not allowed and its deadline has passed.
                            if (!canAct() && clockMillis >= nextTime) {
                                endAction();
                            }
                        }
                    } else if (busy2) {
                        endAction();
                        statusMessage = "";
                        busy2 = false;
                    } else if (!finished) {
                        // A queued item at 0 sends control to state 12 with choiceIndex 0, and the
                        // return skips finishFrame for that frame; otherwise the level is
                        // finished.
                        if (findQueued(0) != -1) {
                            choiceIndex = 0;
                            jumpTo(12, args);
                            return;
                        }
                        finishLevel(true);
                    }
                }
                if (inScene) {
                    finishFrame();
                }
            }

        } else if (op == 1) {

            // The state below paints first, so everything drawn after this call appears on top of
            // it.
            runAction(slot - 1, stateSlots[slot - 1], 1, args);
            if (morningFlag) {
                gfx.setColor(0xFF000000);
                gfx.fillRect(0, 0, 176, 220);
                textPanel.drawText(gfx, ". . .", 80, 110, 0, 20);
            } else if (inScene) {
                // The player's view advances one frame each timerStep period: 200 units with
                // divisor 2, or 400 with divisor 1.
                timerStep -= frameDelta;
                if (timerStep <= 0) {
                    timerStep = (short) (12000 / (30 * speedDivisor));
                    Actor.actors[Actor.playerIndex].activeView.update();
                }
                if (fastMode) {
                    partnerActor.update();
                    partnerActor.paint(gfx);
                    if (currentScene == 11) {
                        // Scene 11 draws every actor tagged 24, while scene 3 below draws only the
                        // first actor tagged 11.
                        for (byte b = 0; b < actors2.length; b++) {
                            if (actors2[b].spareS != 24) {
                                continue;
                            }
                            actors2[b].paint(gfx);
                        }
                    }
                }
                if (currentScene == 3) {
                    for (byte b = 0; b < actors2.length; b++) {
                        if (actors2[b].spareS != 11) {
                            continue;
                        }
                        actors2[b].paint(gfx);
                        break;
                    }
                }
            } else if (currentScene == 13 || currentScene == 17 || currentScene == 24) {
                gfx.setColor(0xFF000000);
                gfx.fillRect(0, 0, 176, 220);
                textPanel.drawText(gfx, "Working . . .", 30, 110, 12, 4);
                textPanel.drawText(gfx, bonusTotal + " $ earned", 30, 130, 12, 4);
            }
            if (slot == stepIndex) {
                switch (currentScene) {
                    case 8:
                        paused = true;
                        setMode(menuMode, !menuMode);
                        refreshKeys();
                        if (!menuMode) {
                            readInput();
                            // While browsing, either of two key masks, or a third one when the
                            // cursor is at index 2 at a boundary, opens the menu; the 0x4000 key
                            // applies the result directly.
                            if ((keyState & ~prevKeys & 0x8000) != 0 || (keyState & ~prevKeys & 0x200020) != 0 ||
                                    ((keyState & ~prevKeys & 0x100100) != 0 && menuCursor == 2 && atBoundary)) {
                                menuMode = true;
                            } else if ((keyState & ~prevKeys & 0x4000) != 0) {
                                applyResult();
                            }
                        } else {
                            updateInput();
                            // Inside the menu the first masks apply the result; 0x4000, or 0x20004
                            // at cursor 0 at a boundary, closes the menu.
                            if ((keyState & ~prevKeys & 0x8000) != 0 || (keyState & ~prevKeys & 0x200020) != 0) {
                                applyResult();
                            } else if ((keyState & ~prevKeys & 0x4000) != 0 && menuMode || (keyState & ~prevKeys & 0x20004) != 0
                                    && cursorIndex == 0 && atBoundary) {
                                menuMode = false;
                            }
                        }
                        repaintTimer -= frameDelta;
                        // blankActor animates one frame every 100 units while the menu scene is
                        // active.
                        if (repaintTimer <= 0L) {
                            blankActor.update();
                            repaintTimer = 100L;
                        }
                        beginPlay(textPanel, 1, 0);
                        break;
                }
                if (finished) {
                    // Any new key press, an empty status, or an active bonus stops the bar from
                    // growing, provided the activity ended normally (last key 4, no event, failed,
                    // empty status or bonus).
                    if (((keyState & ~prevKeys) != 0 || statusMessage == "" || bonusActive) && (lastKeyState == 4 || !hasEvent || failed || statusMessage == "" || bonusActive)) {
                        showBar = false;
                        barTimer = 100;
                    }
                    if (showBar) {
                        barTimer -= frameDelta;
                        if (barTimer <= 0) {
                            // The bar grows by 4 every 100 units up to 20, so a full fill takes 5
                            // steps (500 units) before advanceDay runs.
                            barLevel = (byte) Math.min(barLevel + 4, 20);
                            barTimer = 100;
                        }
                        drawBar(176 - barLevel);
                        if (barLevel >= 20) {
                            advanceDay();
                        }
                    } else if (barLevel > 0) {
                        // Once showBar is off, the bar shrinks by 4 per step, and finished is
                        // cleared only after it reaches 0.
                        barTimer -= frameDelta;
                        if (barTimer <= 0) {
                            barLevel -= 4;
                            barTimer = 100;
                        }
                        drawBar(176 - barLevel);
                    } else {
                        finished = false;
                    }
                }
            }
            return;
        } else if (op == 2) {
            allowSlide = true;
            showBar = true;
            introDone = true;
            canSpawn = false;
            lateNight = false;
            flagZ = false;
            sleepChecked = false;
            failed = false;
            eventDone = false;
            busy2 = false;
            menuCursor = 0;
            cursorIndex = 0;
            textY = 0;
            lastKeyState = 0;
            dayFlag = true;
            dayStarted = true;
            // Entry resets the activity: eventCode restarts at 80, the timers restart at 100 and
            // 300, and the first four scores are copied so they can be compared later.
            eventCode = 80;
            repaintTimer = 100L;
            barTimer = 100;
            moveTimer = 300;
            nextTime = 0L;
            barSpeed = 0;
            bonusTotal = 0;
            statusMessage = "";
            timerStep = (short) (12000 / (30 * speedDivisor));
            savedStats = new short[4];
            slotValues = new short[4];
            for (byte b = 0; b < 4; b++) {
                savedStats[b] = scores[b];
            }
            currentScene = pendingAction[0];
            // pendingAction[0] selects the scene and pendingAction[2] the cue actor when
            // pendingAction[1] is 1; scene 3 then replaces the cue with the first actor tagged 11.
            if (pendingAction[1] == 1) {
                cueActor = actors2[pendingAction[2]];
            }
            if (currentScene == 3) {
                for (byte b = 0; b < actors2.length; b++) {
                    if (actors2[b].spareS == 11) {
                        cueActor = actors2[b];
                        break;
                    }
                }
            }
            if (currentScene == 3 || currentScene == 27) {
                // nextInt() % 2 is -1, 0 or 1, so Math.abs gives 0 or 1; one coin flip sets scenes
                // 3 and 27 together, with the bonus placed in optionBonus3 or in byteTable.
                if ((byte) Math.abs(random.nextInt() % 2) == 0) {
                    optionBonus3[3] = 5;
                    byteTable[3] = 0;
                    optionBonus3[27] = 9;
                    byteTable[27] = 0;
                } else {
                    optionBonus3[3] = 0;
                    byteTable[3] = 6;
                    optionBonus3[27] = 0;
                    byteTable[27] = 8;
                }
            }
            pendingAction2 = false;
            inGame = true;
            blinkOn2 = true;
            flagIC = false;
            clockMinutes2 = currentMinutes();
            flagKC = false;
            return;
        } else if (op == 3) {
            // leaveScene runs only when the activity was left unfinished, i.e. canSpawn is still
            // false.
            if (!canSpawn) {
                leaveScene();
            }
            Actor.actors[Actor.playerIndex].popState(false);
            busy3 = false;
            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);

            setLocked(false);
            cueActor = null;
            savedStats = null;
            inGame = false;
            needsRedraw = false;
            // In fastMode, bonusPanel gets flag bit 256 set, then cleared again only for scene 2;
            // bonusActive survives only when leaving scene 0.
            if (fastMode) {
                bonusPanel.setFlagBit(256, true);
                fastMode = false;
                if (currentScene != 0) {
                    bonusActive = false;
                }
                if (currentScene == 2) {
                    bonusPanel.setFlagBit(256, false);
                }
                bonusPanel = null;
            }


            nextTime = currentMinutes();

            // Crossing 360 minutes during the scene suppresses actors, e.g. entering at 350 and
            // leaving at 370; an entry time of 0 or scene 2 is excluded.
            if (nextTime >= 360L && clockMinutes2 < 360 && clockMinutes2 != 0 && currentScene != 2) {
                Actor.suppressed = true;
            } else {
                Actor.suppressed = false;
            }
            resetLevel();
            // Forces runState to tick the clock on its next update, so the time rules are applied
            // straight after the scene.
            tickNeeded = true;
            return;
        }
    }
}
