/*
 * Runs one timed scene at a time, with every per-scene table indexed by currentScene.
 * attemptAction starts a scene: it moves the player into the scene's view and frame, saves the
 * player's tile position, can build a partner sprite and sets the scene's end time. finishAction
 * or failAction then close the scene by updating energy, dayProgress and the flags. While an event
 * is showing, showStatus draws a panel that lists up to four options by value, and tickMove and
 * shiftSlot step each option's score toward its value, one option at a time. A small stack paired
 * with levels saves and restores lastValue for nested menus.
 */
package QuateTix;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class ByteCodec extends Canvas implements Runnable {

    /**
     * openMenu uses this to switch to state 12.
     */
    static ByteCodec instance;

    /**
     * Its size indexes levels, which has four entries, so pushState works only while fewer than
     * four arrays are stacked.
     */
    private static Stack stack = new Stack();
    private static int menuDepth;
    private static String[] localLabels;
    /**
     * Holds the lastValue saved at each stack depth by pushState.
     */
    private static int[] levels = new int[4];
    private static byte[] scratchBytes;
    private static byte[] writeBuf;
    /**
     * Reset to 0 on every push and restored from levels on every pop.
     */
    private static int lastValue;

    static int keyState;
    /**
     * Subtracted from moveTimer on each tickMove call.
     */
    static int elapsed, frameDelta = 0;
    static byte[] pending;
    private Player player = null;
    private Graphics g;
    private static Image sleepImage;
    private static byte[] upperBytes;
    /**
     * Filled by computeSlots with the four slot values as bytes, in descending order.
     */
    private static byte[] sortedValues;
    /**
     * Scales every value that computeSlot returns.
     */
    private static byte multiplier = 1;
    /**
     * One value per option index 0 to 3, which tickMove moves the matching score toward.
     */
    private static short[] slotValues;
    /**
     * Holds the raw total from the last computeSlot call, before scaling, and failAction adds it
     * to energy.
     */
    static short bonusTotal;
    private static boolean skipFlag = false;
    static boolean canSpawn;
    private static int[] codes = new int[8];
    private static int codeIndex = 0;
    private static byte[] utfBytes;
    private static int clockMinutes2;
    static boolean allowSlide;
    /**
     * flagZ and flagKC each let a sound play only once, flagIC lets checkChoices list options
     * after the third run of a scene, dayStarted makes showStatus compute slots once, failed is
     * set by isEmptySlot, and busy2 is set by openMenu and stops finishAction from adding energy.
     */
    private static boolean flagZ, intFlag, flagKC, flagIC, dayStarted, failed, busy2;
    private static boolean pendingAction2;
    /**
     * finishAction sets these to 50 and 2000 when it raises pendingAction2.
     */
    private static int actionTimeout, actionDelay;
    /**
     * Index of the option tickMove is animating; 4 means none are left, and tickMove returns
     * before using it as an index.
     */
    private static short lastKeyState;
    private static int lastAction = -1;
    private static int byteCount, byteIndex;
    /**
     * How far the current option's score has moved in this pass; it goes back to 0 when tickMove
     * moves to the next option.
     */
    private static byte barSpeed;
    /**
     * isEmptySlot treats a 0 entry as an empty slot.
     */
    private static byte[] bonusFlags = new byte[4];
    private static boolean flagKeyDown;
    private static Image bannerImage;
    /**
     * Per-option threshold: once score plus running total reaches it, each further step in
     * computeSlot adds 1 instead of 2.
     */
    private static short[] lastKeys = new short[5];
    private static Sprite textPanel;
    private static boolean hasEvent, hasPending, finished;
    private static boolean inScene;
    private static short[] scores = new short[5];
    private static int creditOffset;
    /**
     * Countdown that tickMove resets to 300 after each step.
     */
    private static short moveTimer;
    private static byte currentSlot2;
    private static String statusMessage, valueText, fontText, longText, shortText;
    private static String[] timeLabels, choices, menuLabels, optionLabels;
    static String[] texts;
    private static int layout;
    /**
     * Counts nonzero slot values; when it is exactly 1, drawChoice uses fixed row positions.
     */
    private static byte positiveCount;
    private static Sprite partnerActor, iconFont, labelFont, blankActor, cueActor;
    private static Actor bonusPanel;
    /**
     * Player position saved by attemptAction and put back by resetActor.
     */
    private static int savedTileX, savedTileY;
    /**
     * attemptAction and failAction act only while this equals 80, and both decrement it.
     */
    private static short eventCode, textY;
    /**
     * Raised by finishAction and failAction and capped at 9999.
     */
    private static short energy;
    static boolean fastMode, canSpawn2, introDone, bonusActive, autoAdvance;
    private boolean startFlag;
    private long startTime;
    private long stopTime;
    private long widthTime;
    static byte[] dayProgress;
    static short[] durations;
    static short[][] frameTable;
    static short[][] alternatePositions;
    private static long nextTime;
    /**
     * Energy change for each scene; checkEnergy refuses a scene whose change would take energy
     * below zero.
     */
    static short[] offsetTable;
    /**
     * The four enable tables map to option indices as follows: optionBonus1 to 1, optionBonus2 to
     * 0, optionBonus3 to 3 and byteTable to 2.
     */
    static byte[] optionBonus1;
    static byte[] optionBonus2;
    static byte[] optionBonus3;
    static byte[] byteTable;
    private static boolean lateNight;
    static byte[] dataBlockO;   // frame per scene passed on to the player's active view
    static byte[] dataBlockP;   // cue sequence when a scene starts
    static byte[] dataBlockQ;   // cue sequence when a scene ends
    static byte[] dataBlockR;   // player view per scene
    /**
     * Index into every per-scene table, including dayProgress, durations, frameTable and the
     * dataBlock arrays.
     */
    private static byte currentScene;
    static Sprite actors2[];
    /**
     * When bonusPanel's current tile equals this, flag 1 of its active view is set while the scene
     * runs and cleared when it finishes.
     */
    static int ending;
    private static int choiceIndex;

    /**
     * Returns false, which stops the score animation, when the scene has run more than twice
     * without flagIC or while a bonus is active; otherwise it draws the option rows. textY starts
     * at 0 so drawChoice stacks the rows from the top.
     */
    private final boolean checkChoices() {
        Actor current;
        textY = 0;
        // From the point dayProgress for scene 19 reaches 2, Actor.reverse is set.
        if (currentScene == 19 && dayProgress[currentScene] >= 2) {
            current = Actor.actors[Actor.playerIndex];
            Actor.reverse = true;
        }
        if (dayProgress[currentScene] > 2 && !flagIC) {
            statusMessage = getText(3080205);
            // Setting lastKeyState to 4 makes tickMove return at once.
            lastKeyState = 4;
            return false;
        }
        if (bonusActive) {
            return false;
        }
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;
        // list the options in descending order of their slot value
        for (byte b0 = 0; b0 < 4; b0++) {
            for (byte b1 = 0; b1 < 4; b1++)
                if (slotValues[b1] == sortedValues[b0]) {
                    if (optionBonus1[currentScene] != 0 && b1 == 1 && c1 == 0) {
                        drawChoice(optionLabels[1], 1);
                        c1 = 1;
                        break;
                    }
                    if (optionBonus2[currentScene] != 0 && b1 == 0 && c2 == 0) {
                        drawChoice(optionLabels[0], 0);
                        c2 = 1;
                        break;
                    }
                    if (optionBonus3[currentScene] != 0 && b1 == 3 && c3 == 0) {
                        drawChoice(optionLabels[3], 3);
                        c3 = 1;
                        break;
                    }
                    if (byteTable[currentScene] != 0 && b1 == 2 && c4 == 0) {
                        drawChoice(optionLabels[2], 2);
                        c4 = 1;
                        break;
                    }
                }
        }
        return true;
    }

    private final void showStatus() {
        if (statusMessage == "") {
            return;
        }
        drawPanel(19, 60, 129, 45, 18568, 6724044);
        textPanel.drawWrapped(g, statusMessage, 83, 68 - 4, 125, 50, 12, 1);
        presentPanel(textPanel, -1, 0);
        // With no event, or after a failure, it plays sound 4 once and shows only the message.
        if (!hasEvent || failed) {
            if (!flagKC) {
                playSound(4, true);
                flagKC = true;
            }
            return;
        }
        if (dayStarted) {
            computeSlots();
            dayStarted = false;
        }
        // The scores animate only if checkChoices listed the options.
        if (checkChoices()) {
            tickMove();
        }
    }

    /**
     * Every 300 ms it moves the current option's score one step toward its slot value. When the
     * value is reached, or sliding is off, it moves to the next option. Example: a target of 3
     * takes three steps (barSpeed 1, 2, 3), and on the fourth the option advances and barSpeed
     * returns to 0.
     */
    private final void tickMove() {
        moveTimer -= frameDelta;
        lastAction = -10;
        if (lastKeyState == 4) {
            return;
        }
        short slotTarget = slotValues[lastKeyState];
        if (moveTimer <= 0) {
            if (barSpeed < slotTarget && allowSlide) {
                shiftSlot(1);
            } else if (barSpeed > slotTarget && allowSlide) {
                shiftSlot(-1);
            } else
            if (lastKeyState < 4) {
                lastKeyState++;
                barSpeed = 0;
            }
            moveTimer = 300;
        }
    }

    /**
     * Records the shifted option in lastAction so it can be told apart from the -10 that tickMove
     * writes. Only an upward shift can play the option's sound, and only once while flagZ is
     * clear.
     */
    private final void shiftSlot(int delta) {
        setScore(lastKeyState, scores[lastKeyState] + delta);
        barSpeed += delta;
        lastAction = lastKeyState;
        if (!flagZ && delta > 0) {
            playSound(lastKeyState + 0, true);
            flagZ = true;
        }
    }

    /**
     * Example: energy 5 with an offset of -8 gives -3, so the scene is refused with a message.
     */
    private final boolean checkEnergy() {
        if (bonusActive) {
            return true;
        }
        if (energy + offsetTable[currentScene] < 0) {
            statusMessage = getText(3080203);
            canSpawn = true;
            finished = true;
            return false;
        }
        return true;
    }

    /**
     * Uses the scene's start cue, player view and frame.
     */
    private final boolean tryStart() {
        return attemptAction(dataBlockP[currentScene], dataBlockR[currentScene], dataBlockO[currentScene]);
    }

    /**
     * i1 is a cue sequence (-1 means none), i2 is a view index and i3 is a sequence number. The
     * scene starts only when eventCode is 80; the decrement afterwards means a repeated call does
     * not restart it.
     */
    private final boolean attemptAction(int i1, int i2, int i3) {
        if (eventCode == 80) {
            if (i1 != -1) {
                if (cueActor.tileSet == null) {
                    cueActor.reinit();
                }
                if (currentScene == 27) {
                    cueActor.setFlag(32, true);
                }
                cueActor.setSequence(i1);
            }
            Actor.actors[Actor.playerIndex].switchView(i2);
            Actor.actors[Actor.playerIndex].activeView.posX = frameTable[currentScene][0];
            Actor.actors[Actor.playerIndex].activeView.posY = frameTable[currentScene][1];
            savedTileX = Actor.actors[Actor.playerIndex].posX;
            savedTileY = Actor.actors[Actor.playerIndex].posY;
            Actor.actors[Actor.playerIndex].posY = frameTable[currentScene][0];
            Actor.actors[Actor.playerIndex].posY = frameTable[currentScene][1];
            if (currentScene == 14) {
                setFlagsOn(true);
            }
            // In view 2, a player without flag 16 uses the sequence three higher; alignView
            // follows the same +3 rule.
            if (!Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                i3 += 3;
            }
            Actor.actors[Actor.playerIndex].activeView.setSequence(i3);
            inScene = true;
            // Sets the time at which the scene should end, using the scene's duration.
            nextTime = computeTime(0, 0, durations[currentScene]);
            // Scene 2 begun between minutes 721 and 1438 of the clock sets lateNight.
            if (clockMinutes2 < 1439 && clockMinutes2 > 720 && currentScene == 2) {
                lateNight = true;
            }
            eventCode--;
            Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
            // In fast mode a partner sprite is built, and its kind depends on which of the
            // player's views is active.
            if (fastMode) {
              if (Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].menuView) {
                partnerActor = new Sprite();
                partnerActor.init(0x1204, null, null, null, bonusPanel.shade);
              } else
                if (Actor.actors[Actor.playerIndex].activeView == Actor.actors[Actor.playerIndex].scoreView) {
                  int[] ai = new int[3];
                  ai[0] = bonusPanel.hasFlag(16) ? 0x100458 : 0x1008F0;
                  ai[1] = 0x501D5C;
                  ai[2] = 0x501B40;
                  partnerActor = new Sprite();
                  partnerActor.init(0x100364, ai, null, null, bonusPanel.shade);
              } else {
                partnerActor = bonusPanel.createView();
              }
              partnerActor.setFlag(1, false);
              partnerActor.posX = alternatePositions[currentScene][0];
              partnerActor.posY = alternatePositions[currentScene][1];
              switch (currentScene) {
              case 4:
              case 5:
              case 11:
              case 15:
              case 16:
              case 18:
                partnerActor.setFlag(32, true);
                break;
              }
              if (currentScene == 2) {
                Actor.actors[Actor.playerIndex].activeView.posX += 2;
                Actor.actors[Actor.playerIndex].activeView.posY -= 6;
              }
              // Moves the sequence to match the partner's own flag 16 instead of the player's.
              // Example: the player lacks flag 16, so i3 went from s to s+3; if the partner has
              // flag 16 it goes back to s.
              if (bonusPanel.hasFlag(16) && !Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                    i3 -= 3;
              } else
                if (!bonusPanel.hasFlag(16) && Actor.actors[Actor.playerIndex].hasFlag(16) && i2 == 2) {
                    i3 += 3;
                }
              if (currentScene == 3) {
                partnerActor.setSequence(7);
              } else
                partnerActor.setSequence(i3);
              if (bonusPanel.currentTile() == ending) {
                bonusPanel.activeView.setFlag(1, true);
              }
            }
            switch (currentScene) {
                case 2:
                    playSound(12, true);
                    break;

                case 3:
                    playSound(6, true);
                    break;

                case 18:
                case 20:
                    playSound(7, true);
                    break;

                case 25:
                    playSound(8, true);
                    break;

                default:
                    break;
            }
            return true;
        }
        eventCode--;
        return false;
    }

    /**
     * Returns the player to the saved position, counts the run in dayProgress and adds the scene's
     * offset to energy, doubled in fast mode. Example: an offset of 40 in fast mode adds 80, and
     * the total is capped at 9999. No energy is added during a bonus or while busy2 is set.
     */
    final void finishAction() {
        canSpawn = true;
        resetActor();
        finished = true;
        inScene = false;
        hasPending = false;
        autoAdvance = false;
        statusMessage = " ";
        dayProgress[currentScene]++;
        if (!bonusActive && !busy2) {
            energy += (fastMode ? 2 : 1) * offsetTable[currentScene];
            if (energy > 9999) {
                energy = 9999;
            }
        }
        // These scenes show their amount after the text, and flagIC lets later runs still list
        // options.
        if (currentScene == 13 || currentScene == 17 || currentScene == 24) {
            statusMessage = (new StringBuffer()).append(getText(3080227)).append(" $").append(offsetTable[currentScene]).toString();
            flagIC = true;
        }
        if (currentScene == 14) {
            setFlagsOn(false);
        }
        pendingAction2 = true;
        actionDelay = 50;
        actionTimeout = 2000;
        // The partner sprite exists only in fast mode, so it is released only then.
        if (fastMode) {
            partnerActor.release();
            partnerActor = null;
            if (bonusPanel.currentTile() == ending) {
                bonusPanel.activeView.setFlag(1, false);
            }
        }
    }

    /**
     * An empty slot ends the scene as failed, with a message.
     */
    private final boolean isEmptySlot(int i1) {
        if (bonusFlags[i1] == 0) {
            canSpawn = true;
            finished = true;
            statusMessage = getText(3080204);
            failed = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first call while eventCode is 80 only uses it up and returns true. Later calls end the
     * scene, add bonusTotal to energy and advance the clock by the scene's duration split into
     * hours and minutes; for example, 135 becomes 2 hours and 15 minutes.
     */
    private final boolean failAction()
    {
        if (eventCode == 80) {
            eventCode--;
            return true;
        }
        canSpawn = true;
        finished = true;
        statusMessage = "";
        dayProgress[currentScene]++;
        energy += bonusTotal;
        if (energy > 9999) {
            energy = 9999;
        }
        if (introDone) {
            advanceClock(0, durations[currentScene] / 60, durations[currentScene] % 60);
        }
        finished = false;
        return false;
    }

    /**
     * Turning it on sets flag 1 and cue sequence 2. Turning it off puts the player's sequence, and
     * the partner's in fast mode, back through alignView and sets the cue to 0.
     */
    private final void setHighlight(boolean flag)
    {
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, flag);
        if (fastMode) {
            partnerActor.setFlag(1, flag);
        }
        if (flag) {
            cueActor.setSequence(2);
        } else {
            alignView(Actor.actors[Actor.playerIndex], Actor.actors[Actor.playerIndex].activeView);
            if (fastMode) {
                alignView(bonusPanel, partnerActor);
            }
            cueActor.setSequence(0);
        }
    }

    /**
     * Skips work while the cue has no tile set; while an action is pending it is drawn into layer
     * 0 each call.
     */
    private final void refreshCue()
    {
        if (cueActor == null || cueActor.tileSet == null) {
            return;
        }
        cueActor.update();
        if (hasPending) {
            cueActor.setFlag(1, false);
            cueActor.addToLayer(0);
        }
    }

    /**
     * Uses sequence 1 for an actor with flag 16 and sequence 4 for one without.
     */
    private final void alignView(Actor a0, Sprite s) {
        int offset = 1;
        if (!a0.hasFlag(16)) {
            offset += 3;
        }
        s.setSequence(offset);
    }

    /**
     * Gives the player the blank sprite as main and active view, sets eventCode to 0 and rebuilds
     * the bonus view before the reset.
     */
    private final void beginScene() {
        Actor.actors[Actor.playerIndex].activeView = Actor.actors[Actor.playerIndex].mainView = blankActor;
        eventCode = 0;
        canSpawn = true;
        finished = true;
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
        Actor.actors[Actor.playerIndex].switchView(0);
        prepareView();
        Actor.actors[Actor.playerIndex].bonusView.init(2776, Actor.viewTable2, null, Actor.viewData1, Actor.screenFlag);
        resetActor();
    }

    /**
     * The byte casts mean the sort assumes every value fits in -128 to 127. The nested swap loop
     * sorts in descending order; for example {0,5,-2,3} becomes {5,3,0,-2}, and positiveCount is
     * 3.
     */
    private final void computeSlots() {
        slotValues[1] = computeSlot(optionBonus1[currentScene], 1);
        slotValues[0] = computeSlot(optionBonus2[currentScene], 0);
        slotValues[3] = computeSlot(optionBonus3[currentScene], 3);
        slotValues[2] = computeSlot(byteTable[currentScene], 2);
        sortedValues = new byte[4];
        positiveCount = 0;
        for (byte b0 = 0; b0 < 4; b0++) {
            sortedValues[b0] = (byte) slotValues[b0];
            if (sortedValues[b0] != 0) {
                positiveCount++;
            }
        }
        for (byte b1 = 0; b1 < 3; b1++) {
            for (byte b2 = (byte) (b1 + 1); b2 < 4; b2++) {
                if (sortedValues[b1] < sortedValues[b2]) {
                    byte b3 = sortedValues[b1];
                    sortedValues[b1] = sortedValues[b2];
                    sortedValues[b2] = b3;
                }
            }
        }
    }

    /**
     * A positive b adds 2 per step until scores[i] plus the total reaches lastKeys[i], and 1 per
     * step after that; a negative b is added as it is. Example: score 3, threshold 6 and b 3 give
     * 2, 4, then 5, which becomes 10 in fast mode with multiplier 1. During a bonus it returns 0
     * but bonusTotal keeps the raw total.
     */
    private final short computeSlot(byte b, int i)
    {
        bonusTotal = 0;
        if (b > 0) {
            for (int j = 0; j < b; j++) {
                int k = 2;
                if (scores[i] + bonusTotal >= lastKeys[i]) {
                    k = 1;
                }
                bonusTotal += k;
            }

        } else 
        if (b < 0) {
            bonusTotal += b;
        }
        if (!bonusActive) {
            return (short) (bonusTotal * multiplier * (fastMode ? 2 : 1));
        }
        return (short) 0;
    }

    /**
     * With a single option the icon and label sit on fixed rows; otherwise each call moves down 15
     * through textY. Layout 2 adds a space before the colon, and because the sign test is > 0, a
     * value of 0 shows as "- 0".
     */
    private final void drawChoice(String s, int i1) {
        int i2;
        int i3 = positiveCount == 1 ? 89 : 86 + textY - 4;
        iconFont.paintFrame(g, i1 + 2, 46, i3, 0);
        String s1;
        if (!allowSlide) {
            if (layout != 2) {
                s1 = (new StringBuffer()).append(s).append(": + 0").toString();
            } else {
                s1 = (new StringBuffer()).append(s).append(" : + 0").toString();
            }
        } else
        if (layout != 2) {
            s1 = (new StringBuffer()).append(s).append(slotValues[i1] > 0 ? ": + " : ": - ").append(Math.abs(slotValues[i1])).toString();
        } else {
            s1 = (new StringBuffer()).append(s).append(slotValues[i1] > 0 ? " : + " : " : - ").append(Math.abs(slotValues[i1])).toString();
        }
        i2 = positiveCount == 1 ? 86 : 86 + textY - 7;
        labelFont.drawString(g, s1, 61, i2, 12, 4);
        textY += 15;
    }

    /**
     * Starts view 1 with sequence 22 and no cue, which takes effect only when eventCode is 80,
     * then opens state 12 with the first choice selected.
     */
    private final void openMenu() {
        attemptAction(-1, 1, 22);
        Actor.actors[Actor.playerIndex].activeView.setPosition(Actor.actors[Actor.playerIndex].mainView.posX, Actor.actors[Actor.playerIndex].mainView.posY);
        choiceIndex = 0;
        menuDepth = currentSlot2;
        instance.enterState(12);
        busy2 = true;
    }

    /**
     * Plays the scene's end cue unless the current code is 13, then puts the player back in view 0
     * at the saved tile.
     */
    private final void resetActor() {
        if (codes[codeIndex] != 13) {
            byte code = dataBlockQ[currentScene];
            if (code != -1) {
                cueActor.setSequence(code);
            }
        }
        Actor.actors[Actor.playerIndex].activeView.setFlag(1, false);
        Actor.actors[Actor.playerIndex].activeView.setFlag(32, false);
        Actor.actors[Actor.playerIndex].switchView(0);
        Actor.actors[Actor.playerIndex].posX = savedTileX;
        Actor.actors[Actor.playerIndex].posY = savedTileY;
        Actor.actors[Actor.playerIndex].activeView.setSequence(3);
    }

    /**
     * Sets flag 1 only on actors whose spareS is 52; scene 14 turns it on at start and off at
     * finish.
     */
    private static final void setFlagsOn(boolean flag) {
        for (byte b0 = 0; b0 < actors2.length; b0++) {
            if (actors2[b0].spareS == 52) {
                actors2[b0].setFlag(1, flag);
            }
        }
    }

    /**
     * Clearing the stack here means new labels start with no saved levels.
     */
    private final void setMenu(String as[]) {
        localLabels = as;
        stack.removeAllElements();
    }

    /**
     * Saves lastValue at the current depth before pushing, so restoreSet can bring it back.
     */
    private final void pushState(byte[] abyte0) {
        levels[stack.size()] = lastValue;
        lastValue = 0;
        stack.push(abyte0);
    }

    /**
     * Does nothing on an empty stack; otherwise it restores the value saved for the top entry and
     * then pops it.
     */
    private final void restoreSet() {
        if (stack.isEmpty()) {
            return;
        } else {
            lastValue = levels[stack.size() - 1];
            stack.pop();
            return;
        }
    }
}
