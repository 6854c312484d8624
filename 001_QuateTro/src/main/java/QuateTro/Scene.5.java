package QuateTro;

import javax.microedition.lcdui.Canvas;

/**
 * Shot-rule state machine over static game state. Each case of handleStateEvent is one state. Most
 * states end a shot with setState(-1) and leave their verdict as bits OR-ed into displayFlags,
 * plus messageId and subMessageId for the text.
 */
public class Scene extends Canvas implements Runnable {
    static Unit firstUnit = null;
    static int stateTimer;
    static int displayFlags;
    static int cueCushionHits;
    static int pocketedMask;
    static boolean groupsOpen;
    /**
     * Four ints per player, read at (currentPlayer << 2) + k, so 8 entries cover players 0 and 1.
     * Only offsets 0 and 1 are read here. Bit n of each entry stands for ball number n.
     */
    static int[] playerMasks = new int[8];
    static int[] playerTotals = new int[2];
    static int hitMask;
    static int shotPocketMask;
    static boolean correctPocketHit;
    static boolean wrongPocketHit;
    static Unit[] currentEvents;
    static int eventType;
    static int eventBall;
    static int eventOtherBall;
    static int cycleCount;
    static int loopCount;
    static byte gameMode;
    static int challengeType;
    static int ruleSet;
    static byte shotPhase;
    static boolean ballInHand;
    static byte calledBall;
    static boolean nineBallPocketed;
    static Unit opponentUnit;
    static Unit playerUnit;
    static int messageId;
    static int subMessageId;
    static int selectionIndex;
    static int challengeKind;
    static int challengeStep;
    static int targetBallMask;
    static int allowedContactMask;
    static int challengeId;
    static int shotsLeft;
    static boolean retryShot;
    static int currentPlayer;
    static boolean breakDone;
    static boolean firstHitValid;
    static boolean firstHitRecorded;
    static boolean compareScores;
    static boolean nineBallGame;
    static int firstHitBall;
    /**
     * Indexed by pocket slot. The challenge rules in state 18 compare against slots 0, 1 and 2 by
     * identity.
     */
    static Unit[] pockets = new Unit[6];
    /**
     * Indexed by ball number, with 0 as the cue ball. State 18 scans 1..15, so every slot from 1
     * to 15 must hold a ball.
     */
    static Unit[] balls = new Unit[16];

    /*
     * Runs one step of the shot state machine: phase 0 enters the state,
     * phase 1 processes the current events (none left means the shot ended).
     */
    private final void handleStateEvent(int state, int phase, boolean flag) {
        // Every case returns on its own. A transition is always setState followed by return, so no
        // later check in the same case sees the event that caused it.
        switch (state) {
            case 0:
                if (phase == 1) {
                    // Phase 1 of state 0 only routes to the first rule state for the mode.
                    // gameMode 5 and any ruleSet outside 0..2 under mode 4 fall through to the
                    // challenge states below. Other modes stay in state 0.
                    switch (gameMode) {
                        case 3:
                            setState(22);
                            return;
                        case 4:
                            // ruleSet 0 and 1 route the same way: to the break state until
                            // breakDone, then to the open-table state while groupsOpen, then to
                            // the group state 11.
                            switch (ruleSet) {
                                case 0:
                                    if (!breakDone) {
                                        setState(1);
                                        return;
                                    }
                                    if (groupsOpen) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 1:
                                    if (!breakDone) {
                                        setState(1);
                                        return;
                                    }
                                    if (groupsOpen) {
                                        setState(6);
                                        return;
                                    }
                                    setState(11);
                                    return;
                                case 2:
                                    setState(23);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            break;
                        case 56:
                            setState(21);
                            return;
                        default:
                            return;
                    }
                    if (challengeId == 12) {
                        setState(19);
                        return;
                    }
                    setState(18);
                    return;
                }
                if (phase == 0) {
                    // On entry selectionIndex and displayFlags start from zero, so flags from an
                    // earlier shot cannot leak into this one.
                    selectionIndex = 0;
                    displayFlags = 0;
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    // Under ruleSet 1 with ball in hand, the break state flags its result at once
                    // and still goes on reading events, so later checks can add to these flags.
                    if (ruleSet == 1 && ballInHand) {
                        // This step appears throughout: a shotPhase of 2 drops to 1, and any other
                        // value is left alone.
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        displayFlags |= 0x50602;
                        messageId = 4390960;
                        subMessageId = 4390964;
                    }
                    if (currentEvents == null) {
                        // The break result depends on how many balls are still active once the
                        // shot settles. Fewer than 2 under ruleSet 1, or fewer than 4 otherwise,
                        // sets the extra flags below.
                        int remaining = countActiveBalls();
                        if (ruleSet == 1) {
                            if (remaining < 2) {
                                // Bit 0x1 is set if a first contact was seen during the break, and
                                // bit 0x8000 if not. Exactly one of the two is added.
                                if (firstHitRecorded) {
                                    displayFlags |= 1;
                                } else {
                                    displayFlags |= 0x8000;
                                }
                                displayFlags |= 0x40600;
                                messageId = 4390958;
                                subMessageId = 4390964;
                                if (shotPhase == 2) {
                                    shotPhase--;
                                }
                            }
                        } else if (remaining < 4) {
                            if (firstHitRecorded) {
                                displayFlags |= 1;
                            } else {
                                displayFlags |= 0x8000;
                            }
                            displayFlags |= 0x600;
                            messageId = 4390958;
                            subMessageId = 4390964;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    // eventType is tested as a bit set. Any of 0x08, 0x10, 0x20 or 0x40 counts as
                    // a hit for hitMask.
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            // ruleSet 1 keeps hitMask as a run of ones, one per hit. Three hits
                            // give 0b111 = 7. Past 32 hits it stays at -1.
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            // The other rule sets set one bit per ball number. Hits by balls 2 and
                            // 5 give 0b100100 = 36.
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        // A pocket event for ball 0 moves the break into state 3. This is checked
                        // before the 8-ball so that the cue-ball case wins.
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(3);
                            return;
                        }
                        // The 8-ball is handed off at once, except under ruleSet 2, where it
                        // counts like any other pocketed ball.
                        if (ruleSet != 2 && eventBall == 8) {
                            handleEightBallPocketed();
                            return;
                        }
                        // Setting the low 20 bits makes hitMask non-zero and covers every ball bit
                        // 0..15. Any test on hitMask after a pocketed ball then passes.
                        hitMask |= 0xfffff;
                        setState(2);
                        return;
                    }
                    if (eventType == 128) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(4);
                        return;
                    }
                    if (eventType == 1) {
                        // Under ruleSet 2 only the first contact is kept. Its non-cue ball is
                        // compared with calledBall, so a contact reported as (0, n) or (n, 0)
                        // gives the same result.
                        if (ruleSet == 2) {
                            if (!firstHitRecorded) {
                                firstHitRecorded = true;
                                firstHitBall = eventBall;
                                if (firstHitBall == 0) {
                                    firstHitBall = eventOtherBall;
                                }
                                firstHitValid = firstHitBall == calledBall;
                            }
                        } else {
                            firstHitRecorded = true;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry clears the per-shot hit record. Bit 0x2000 is OR-ed in, so flags set
                    // in state 0 survive.
                    displayFlags |= 0x2000;
                    firstHitRecorded = false;
                    hitMask = 0;
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // State 2 is reached after a ball other than the cue or the 8 was pocketed
                        // on the break. The active-ball threshold of 4 does not apply under
                        // ruleSet 1.
                        if (countActiveBalls() < 4 && ruleSet != 1) {
                            displayFlags |= 0x603;
                            messageId = 4390958;
                            subMessageId = 4390964;
                        } else if (ruleSet == 2) {
                            displayFlags |= 0x20000;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(3);
                            return;
                        }
                        if (ruleSet != 2 && eventBall == 8) {
                            handleEightBallPocketed();
                            return;
                        }
                        hitMask |= 0xfffff;
                    }
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    // State 3 follows a pocketed cue ball on the break. It uses the same
                    // thresholds as state 1 (2 for ruleSet 1, 4 otherwise) but sets a different
                    // group of bits.
                    if (currentEvents == null) {
                        int remaining = countActiveBalls();
                        if (ruleSet == 1) {
                            if (remaining < 2) {
                                displayFlags |= 0x40643;
                                messageId = 4390958;
                                subMessageId = 4390964;
                            } else {
                                displayFlags |= 0x42;
                            }
                        } else if (remaining < 4) {
                            messageId = 4390958;
                            subMessageId = 4390964;
                            displayFlags |= 0x643;
                        } else {
                            displayFlags |= 0x42;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        if (ruleSet == 1) {
                            hitMask <<= 1;
                            hitMask |= 1;
                        } else {
                            hitMask |= 1 << eventBall;
                        }
                    }
                    if (eventType == 2) {
                        // The 8-ball is handed off even under ruleSet 2 here, unlike in states 1
                        // and 2.
                        if (eventBall == 8) {
                            handleEightBallPocketed();
                            return;
                        }
                        if (eventBall != 0) {
                            hitMask |= 0xfffff;
                        }
                    }
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // State 4 is entered on a type-128 event during the break. It always ends
                        // the shot with the same flags and messages.
                        displayFlags |= 0x9642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        handleEightBallPocketed();
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    // refreshTargets runs on every phase-1 pass of the group states, before the
                    // end-of-shot test. Targets are therefore current when the verdict is set.
                    refreshTargets();
                    if (currentEvents == null) {
                        if (ruleSet == 1 && (displayFlags & 0x40000) != 0) {
                            displayFlags |= 0x44000;
                        }
                        // An open-table shot with no hit recorded while shotPhase is 1 adds the
                        // 0x44200 flags.
                        if (hitMask == 0 && shotPhase == 1) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(8);
                            return;
                        }
                        // Pocketing the 8-ball on an open table ends the shot at once with bit
                        // 0x10.
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                        if (ruleSet == 0) {
                            // 0xfe00 covers balls 9..15. Both rule-set branches apply the same
                            // test, so any of those balls adds bit 0x100.
                            if ((1 << eventBall & 0xfe00) != 0) {
                                displayFlags |= 0x100;
                            }
                        } else if ((1 << eventBall & 0xfe00) != 0) {
                            displayFlags |= 0x100;
                        }
                        displayFlags |= 0x80;
                        setState(7);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(9);
                        return;
                    }
                    if (eventType == 1) {
                        // A first contact between the cue and the 8-ball, in either order, is
                        // taken as valid under ruleSet 0 or 1 and moves to state 7. A later
                        // contact with the 8-ball is ignored.
                        if (eventBall == 0 && eventOtherBall == 8 || eventBall == 8 && eventOtherBall == 0) {
                            if (!firstHitRecorded) {
                                firstHitRecorded = true;
                                if (ruleSet == 0 || ruleSet == 1) {
                                    firstHitValid = true;
                                    displayFlags |= 0x4000;
                                    setState(7);
                                    return;
                                }
                            }
                        } else if (!firstHitRecorded) {
                            // The first contact with any other ball clears hitMask. Only hits
                            // after the first contact are counted.
                            hitMask = 0;
                            firstHitRecorded = true;
                            firstHitBall = eventBall;
                            if (firstHitBall == 0) {
                                firstHitBall = eventOtherBall;
                            }
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    displayFlags |= 0x2000;
                    firstHitRecorded = false;
                    // 65278 = 0xFEFE sets bits 1..7 and 9..15 and leaves out 0 and 8. On an open
                    // table the current player's offset-0 mask therefore holds every ball except
                    // the cue and the 8.
                    playerMasks[(currentPlayer << 2) + 0] = 65278;
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        // If the first hit was valid and no ball was pocketed in state 7, the 0x80
                        // bit is replaced by the 0x44202 group.
                        if (firstHitValid && shotPhase == 1) {
                            displayFlags &= ~0x80;
                            displayFlags |= 0x44202;
                            messageId = 4390960;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            displayFlags &= ~0x80;
                            displayFlags |= 2;
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(8);
                            return;
                        }
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x40042;
                        if (ruleSet == 1) {
                            displayFlags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        // Plain assignment, not OR: every flag set so far this shot is dropped,
                        // and only bit 0x10 remains.
                        displayFlags = 16;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x41642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 8) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        if (ruleSet == 1 && (displayFlags & 0x40000) != 0) {
                            displayFlags |= 0x44000;
                        }
                        // With shotPhase at 1, the flags are added when there was no first
                        // contact, or when there were no hits after it and nothing was pocketed.
                        if (shotPhase == 1 && (!firstHitRecorded || hitMask == 0 && shotPocketMask == 0)) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        // shotPocketMask records every ball pocketed in this shot, cue ball
                        // included. It is cleared only when state 11 is entered.
                        shotPocketMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            setState(13);
                            return;
                        }
                        // A pocketed ball from the player's own offset-0 mask goes to state 12.
                        // Any other non-cue, non-8 ball goes to state 17.
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            displayFlags |= 0x2000;
                            setState(12);
                            return;
                        }
                        setState(17);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        if (shotPhase == 2) {
                            shotPhase--;
                        }
                        setState(15);
                        return;
                    }
                    if (eventType == 1 && !firstHitRecorded) {
                        hitMask = 0;
                        firstHitRecorded = true;
                        firstHitBall = eventBall;
                        if (firstHitBall == 0) {
                            firstHitBall = eventOtherBall;
                        }
                        // The first contact is valid unless its ball is in the player's offset-1
                        // mask.
                        firstHitValid = (playerMasks[(currentPlayer << 2) + 1] & 1 << firstHitBall) == 0;
                        // A valid first contact flags the shot early when shotPhase is 1 or under
                        // ruleSet 0. Without that, the early flags are not set here.
                        if (firstHitValid && (shotPhase == 1 || ruleSet == 0)) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                            displayFlags |= 2;
                        }
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    shotPocketMask = 0;
                    firstHitRecorded = false;
                    return;
                }
                return;
            case 12:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        if (firstHitValid) {
                            if (shotPhase == 1) {
                                displayFlags |= 0x44200;
                                messageId = 4390960;
                            }
                            displayFlags |= 2;
                        } else if (ballInHand && ruleSet == 1) {
                            displayFlags |= 0x44200;
                            messageId = 4390960;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        shotPocketMask |= 1 << eventBall;
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 13:
                if (phase == 1) {
                    refreshTargets();
                    // Once the 8-ball is down after a valid first hit, the result is settled at
                    // once, before the remaining events are read.
                    if (firstHitValid) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (currentEvents == null) {
                        // The shot is judged only after it settles. If any unit other than
                        // playerUnit is still on the table and belongs to the player's offset-0
                        // mask, the result is bit 0x10.
                        for (Unit unit = firstUnit; unit != null; unit = unit.next) {
                            if (isOnTable(unit) && unit != playerUnit
                                    && (playerMasks[(currentPlayer << 2) + 0] & 1 << unit.number) != 0) {
                                displayFlags |= 0x10;
                                setState(-1);
                                return;
                            }
                        }
                        // Under ruleSet 1 with bit 0x10000 already set, the end bits 0x200 and 0x2
                        // and the message are cleared in favour of bit 0x10. Otherwise bit 0x8 is
                        // added.
                        if ((displayFlags & 0x10000) != 0 && ruleSet == 1) {
                            messageId = 0;
                            displayFlags &= ~0x200;
                            displayFlags &= ~2;
                            displayFlags |= 0x10;
                        } else {
                            displayFlags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    // Entry to state 13 resets displayFlags to exactly 0x2000, dropping flags from
                    // the earlier states of this shot.
                    displayFlags = 8192;
                    return;
                }
                return;
            case 14:
                if (phase == 1) {
                    refreshTargets();
                    if (currentEvents == null) {
                        displayFlags |= 0x40042;
                        if (ruleSet == 1) {
                            displayFlags &= ~0x10000;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        // The 8-ball going down after the cue ball clears the end bits 0x200,
                        // 0x400 and 0x2 and keeps only the added 0x10.
                        if (eventBall == 8) {
                            displayFlags |= 0x10;
                            displayFlags &= ~0x200;
                            displayFlags &= ~0x400;
                            displayFlags &= ~2;
                            setState(-1);
                            return;
                        }
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            displayFlags |= 0x2000;
                        }
                    }
                    return;
                }
                return;
            case 15:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x41642;
                        messageId = 4390957;
                        subMessageId = 4390963;
                        setState(-1);
                        return;
                    }
                    // The own-ball check comes first. When the 8-ball is in the player's offset-0
                    // mask, it takes this branch and does not end the shot.
                    if (eventType == 2 && (playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                        displayFlags |= 0x2000;
                    } else if (eventType == 2 && eventBall == 8) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 2;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            if (shotPhase == 2) {
                                shotPhase--;
                            }
                            setState(14);
                            return;
                        }
                        if (eventBall == 8) {
                            // The 8-ball ends the shot with bit 0x8 if it belongs to the current
                            // player, or bit 0x10 if not.
                            if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                                displayFlags |= 8;
                            } else {
                                displayFlags |= 0x10;
                            }
                            setState(-1);
                            return;
                        }
                        displayFlags |= 0x2000;
                        if ((playerMasks[(currentPlayer << 2) + 0] & 1 << eventBall) != 0) {
                            setState(12);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // A shot is used up whenever a challenge shot settles, before the result
                        // is judged.
                        shotsLeft--;
                        int ballIndex;
                        // find a target ball that is still on the table
                        for (ballIndex = 1; ballIndex < 16
                                && ((targetBallMask & 1 << ballIndex) == 0 || balls[ballIndex].pocketed); ballIndex++) {}
                        if (ballIndex == 16) {
                            // With all targets down, challenges 2 and 14 also need at least one
                            // pocketing in the required pocket and none elsewhere. Other
                            // challenges pass outright.
                            if (challengeId != 14 && challengeId != 2 || correctPocketHit && !wrongPocketHit) {
                                displayFlags |= 8;
                            } else {
                                displayFlags |= 0x200;
                                messageId = 4390953;
                                displayFlags |= 0x10;
                            }
                        } else if (shotsLeft == 0) {
                            displayFlags |= 0x200;
                            switch (challengeId) {
                                case 0:
                                    messageId = 4390948;
                                    break;
                                case 10:
                                    messageId = 4390949;
                                    break;
                                case 11:
                                    messageId = 4390950;
                                    break;
                                case 13:
                                    messageId = 4390951;
                                    break;
                                case 14:
                                    messageId = 4390952;
                                    break;
                                default:
                                    messageId = 4390945;
                                    break;
                            }
                            displayFlags |= 0x10;
                        } else {
                            if (challengeId == 2 && (!correctPocketHit || wrongPocketHit)) {
                                displayFlags |= 0x200;
                                if (wrongPocketHit) {
                                    messageId = 4390953;
                                } else {
                                    messageId = 4390947;
                                }
                                displayFlags |= 0x10;
                            }
                            // The challenge still has shots left. retryShot is set even when
                            // challenge 2 has just failed.
                            retryShot = true;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && (targetBallMask & 1 << eventBall) != 0) {
                        // Only the pocket of the first event in currentEvents is checked.
                        // Challenge 14 requires pocket slot 2, and challenge 2 accepts any slot
                        // except 0 and 1.
                        if (challengeId == 14 && currentEvents[0].pocket == pockets[2]
                                || challengeId == 2 && currentEvents[0].pocket != pockets[0]
                                        && currentEvents[0].pocket != pockets[1]) {
                            correctPocketHit = true;
                        } else {
                            wrongPocketHit = true;
                        }
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x200;
                        if (challengeType != 1) {
                            messageId = 4390943;
                        } else {
                            messageId = 4390956;
                        }
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x1200;
                        messageId = 4390944;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // An allowedContactMask of exactly 15 skips the check. Otherwise both balls in
                    // a contact must be in the mask.
                    if (eventType == 1 && allowedContactMask != 15
                            && ((allowedContactMask & 1 << eventBall) == 0
                                    || (allowedContactMask & 1 << eventOtherBall) == 0)) {
                        displayFlags |= 0x200;
                        messageId = 4390955;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    correctPocketHit = false;
                    wrongPocketHit = false;
                    displayFlags = 0;
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    if (currentEvents == null) {
                        displayFlags |= 0x210;
                        messageId = 4390947;
                        setState(-1);
                        return;
                    }
                    // Challenge 12 fails on any hit of type 0x78 before a ball is pocketed.
                    if ((eventType & 0x78) != 0) {
                        displayFlags |= 0x200;
                        messageId = 4390954;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2) {
                        if (eventBall == 0) {
                            displayFlags |= 0x10;
                            setState(-1);
                            return;
                        }
                        // After any non-cue ball is pocketed, scoring moves to state 20. Further
                        // pocket events are not checked there.
                        setState(20);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x1210;
                        messageId = 4390944;
                        setState(-1);
                        return;
                    }
                    return;
                }
                if (phase == 0) {
                    displayFlags = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Success requires all seven of balls 2, 3, 4, 6, 9, 10 and 11 to be
                        // pocketed when the shot settles. Anything less ends without bit 0x8 or
                        // 0x10.
                        if (balls[2].pocketed && balls[3].pocketed && balls[4].pocketed && balls[6].pocketed
                                && balls[9].pocketed && balls[10].pocketed && balls[11].pocketed) {
                            displayFlags |= 8;
                        }
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0) {
                        displayFlags |= 0x210;
                        messageId = 4390954;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Ball 3 must be down. Kind 1 also needs ball 1, and kind 4 needs
                        // challengeStep to have reached 4.
                        if (balls[3].pocketed && (challengeKind != 1 || balls[1].pocketed)
                                && (challengeKind != 4 || challengeStep == 4)) {
                            displayFlags |= 8;
                        } else {
                            displayFlags |= 0x10;
                        }
                        setState(-1);
                        return;
                    }
                    if (challengeKind != 2 && eventType == 256) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    // This applies only to the first contact, and a first contact that includes
                    // ball 3 as eventBall always passes. Kind 1 also passes when eventBall is 1.
                    // Kind 2 is never checked here.
                    if ((challengeKind == 1 && eventBall != 1 || challengeKind != 2 && challengeKind != 1)
                            && eventType == 1 && eventBall != 3 && !firstHitRecorded) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (challengeKind == 2 && !ballInHand) {
                        ballInHand = false;
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 128 && eventBall == 0) {
                        displayFlags |= 0x10;
                        setState(-1);
                        return;
                    }
                    if (eventType == 1) {
                        firstHitRecorded = true;
                    }
                    return;
                }
                if (phase == 0) {
                    firstHitValid = false;
                    firstHitRecorded = false;
                    displayFlags = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    if (currentEvents == null) {
                        // Scores are compared only when the cue ball made 1 to 3 hits of type
                        // 0x78. Zero hits, or 4 or more, always take the fixed result below.
                        if (cueCushionHits >= 1 && cueCushionHits < 4) {
                            if (compareScores) {
                                displayFlags &= ~0x800;
                                // Equal scores take the third branch, which sets its own message
                                // pair and bit 0x800.
                                if (playerUnit.owner.score > opponentUnit.owner.score) {
                                    displayFlags |= 0x60a;
                                    messageId = 4390969;
                                    subMessageId = 4390974;
                                } else if (playerUnit.owner.score < opponentUnit.owner.score) {
                                    displayFlags |= 0x608;
                                    messageId = 4390969;
                                    subMessageId = 4390974;
                                } else {
                                    displayFlags |= 0xe22;
                                    messageId = 4390971;
                                    subMessageId = 4390976;
                                }
                            } else {
                                displayFlags |= 0x802;
                            }
                            setState(-1);
                            return;
                        }
                        displayFlags |= 0x60a;
                        messageId = 4390972;
                        subMessageId = 4390977;
                        displayFlags &= ~0x800;
                        setState(-1);
                        return;
                    }
                    if ((eventType & 0x78) != 0 && eventBall == 0) {
                        // Only hits with the cue ball as eventBall are counted.
                        cueCushionHits++;
                    }
                    return;
                }
                if (phase == 0) {
                    cueCushionHits = 0;
                    displayFlags |= 0x2000;
                    return;
                }
                return;
            case 23:
                if (phase == 1) {
                    // After the break, ball-0 pocket and type-128 events move to state 25. Before
                    // the break they end the shot directly.
                    if (breakDone) {
                        if (currentEvents == null) {
                            if (!nineBallGame) {
                                displayFlags |= 0x4200;
                                messageId = 4390960;
                            }
                            displayFlags |= 2;
                            setState(-1);
                            return;
                        }
                        if (eventType == 2 && eventBall == 0) {
                            displayFlags |= 0x40;
                            setState(25);
                            return;
                        }
                        if (eventType == 128 && eventBall == 0) {
                            messageId = 4390957;
                            displayFlags |= 0x1200;
                            setState(25);
                            return;
                        }
                    } else {
                        if (currentEvents == null) {
                            displayFlags |= 0xc202;
                            messageId = 4390960;
                            setState(-1);
                            return;
                        }
                        if (eventBall == 0 && (eventType == 2 || eventType == 128)) {
                            messageId = 4390958;
                            displayFlags |= 0x8242;
                            setState(-1);
                            return;
                        }
                    }
                    if (eventType == 1) {
                        // Whichever ball in the first contact is not the cue ball is compared with
                        // calledBall. Outside nineBallGame, a mismatch goes to state 25.
                        firstHitBall = eventBall == 0 ? eventOtherBall : eventBall;
                        if (!nineBallGame && firstHitBall != calledBall) {
                            setState(25);
                            return;
                        }
                        setState(24);
                        return;
                    }
                    // In nineBallGame, ball 9 going down before any contact still marks
                    // nineBallPocketed.
                    if (eventType == 2 && eventBall == 9 && nineBallGame) {
                        pocketedMask |= 1 << eventBall;
                        nineBallPocketed = true;
                    }
                    return;
                }
                if (phase == 0) {
                    pocketedMask = 0;
                    return;
                }
                return;
            case 24:
                if (phase == 1) {
                    if (currentEvents == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int hitCount = 0;
                                // Counts the set bits 0..16 of hitMask, that is, how many distinct
                                // balls were hit. A hitMask of 0b10110 gives 3.
                                for (int bit = 0; bit <= 16; bit++) {
                                    hitCount += hitMask >> bit & 1;
                                }
                                // A break with fewer than 4 distinct balls hit and nothing
                                // pocketed gets the 0xc202 flags.
                                if (hitCount < 4) {
                                    displayFlags |= 0xc202;
                                    messageId = 4390960;
                                    setState(-1);
                                    return;
                                }
                                displayFlags &= ~0x4600;
                                displayFlags |= 2;
                                setState(-1);
                                return;
                            }
                            if (hitMask == 0 && !nineBallGame) {
                                displayFlags |= 0x4200;
                                messageId = 4390960;
                            } else {
                                displayFlags &= ~0x4600;
                            }
                            displayFlags |= 2;
                            setState(-1);
                            return;
                        }
                        // Bit 9 of pocketedMask is ball 9. Outside nineBallGame it counts as a
                        // win, and in nineBallGame it only marks nineBallPocketed.
                        if ((pocketedMask >> 9 & 1) != 0) {
                            if (!nineBallGame) {
                                displayFlags |= 8;
                                displayFlags &= ~2;
                            } else {
                                nineBallPocketed = true;
                            }
                        } else {
                            // The 0x20000 bit is set only if calledBall was among the balls
                            // pocketed. pocketedMask is then cleared for the next shot.
                            if ((pocketedMask >> calledBall & 1) != 0) {
                                displayFlags |= 0x20000;
                            }
                            pocketedMask = 0;
                            if (!nineBallGame) {
                                displayFlags &= ~2;
                            }
                        }
                        displayFlags &= ~0x4600;
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall == 0) {
                        displayFlags |= 0x40;
                        setState(25);
                        return;
                    }
                    // Pocket events for non-cue balls feed pocketedMask. Other events of type 0x78
                    // feed hitMask and clear the 0x4600 bits set on entry.
                    if (eventType == 2 && eventBall != 0) {
                        pocketedMask |= 1 << eventBall;
                    } else if ((eventType & 0x78) != 0) {
                        hitMask |= 1 << eventBall;
                        displayFlags &= ~0x4600;
                    }
                    return;
                }
                if (phase == 0) {
                    hitMask = 0;
                    // Entry assumes the shot failed. The 0x4200 bits and the message stay unless a
                    // later hit or pocket clears bits 0x4600.
                    messageId = 4390960;
                    displayFlags |= 0x4202;
                    return;
                }
                return;
            case 25:
                if (phase == 1) {
                    if (currentEvents == null) {
                        if (pocketedMask == 0) {
                            if (!breakDone) {
                                int hitCount = 0;
                                for (int bit = 0; bit <= 16; bit++) {
                                    hitCount += hitMask >> bit & 1;
                                }
                                displayFlags |= 0x8000;
                            }
                            displayFlags |= 2;
                        } else if ((pocketedMask >> 9 & 1) != 0) {
                            nineBallPocketed = true;
                            displayFlags |= 2;
                            displayFlags &= ~0x400;
                        } else {
                            // Before the break, any pocketed ball other than 9 sets 0x20000. After
                            // it, only calledBall does.
                            if ((pocketedMask >> calledBall & 1) != 0 || !breakDone) {
                                displayFlags |= 0x20000;
                            }
                            pocketedMask = 0;
                            displayFlags |= 2;
                        }
                        setState(-1);
                        return;
                    }
                    if (eventType == 2 && eventBall != 0) {
                        pocketedMask |= 1 << eventBall;
                    }
                    return;
                }
                if (phase == 0) {
                    displayFlags |= 0x4000;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
