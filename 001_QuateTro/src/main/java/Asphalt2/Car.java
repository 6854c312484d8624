/*
 * Simulates and draws every object that moves along the track, one Car per object, with a type
 * code choosing its behaviour: the player's car, rival cars, a pursuing car, a helicopter, forward
 * and oncoming traffic, pickups and a blocker. A position is a segment index, an offset of 0 to
 * 999 inside that segment and a lateral x; advanceTrack wraps both around the lap, and
 * trackDistance and distanceToPlayer measure gaps the short way across that wrap. The movement
 * methods (updatePlayer, resetToTrack, advance, updateChase, updateTraffic) move a car through
 * applyPhysics or placeAt, checkCollision and handleTrack react to contact by starting actions,
 * and updateAction then plays each action out over later frames. draw and drawSprites project the
 * result onto the screen, and the static lane arrays are shared scratch that updateLaneOccupancy
 * must refill before findFreeLane reads them.
 */
package Asphalt2;

import javax.microedition.lcdui.Image;

/**
 * One mutable record per track object; most fields are public to the package and are written by
 * other classes as well as by the methods below, so their meaning depends on type and on which
 * update method drives the car.
 */
final class Car {
    byte type; //kind car
    /**
     * Bit 1 is set by the updatePlayer input that drops targetSpeed to 0, bit 2 while airborne
     * (set and cleared in applyPhysics), bit 4 while off the road (updateAction); a collected
     * pickup instead has the whole value set to 1, which update tests with ==.
     */
    int flags; //set statuses
    boolean active;
    /**
     * AI state read by resetToTrack (0, 1, 3 and 4) and advance (5); spawnAt sets -1, which
     * neither method handles, and checkCollision ignores any car in state 4.
     */
    int aiState;
    /**
     * Row of slotStats holding this car's health, limits and timers; spawnAt sets -1, and with -1
     * getHealth reports 100 and draw skips type 1 cars entirely.
     */
    int slot;
    /**
     * Per-car tuning read by index: 0 and 1 are the steer ramp-up and release times, 2 and 3 the
     * normal and fast lateral rates, 4 a percentage scaling push and damage, 5 the width, 6 the
     * length, 7 and 8 effect offsets in drawSprites.
     */
    short[] stats;
    byte reservedByte;
    /**
     * Acceleration entries: index 0 is used when slowing toward a lower targetSpeed, index
     * boostLevel + 1 when speeding up, so boostLevel -1 reads index 0 as well.
     */
    int[] accelTable;
    /**
     * Target speeds indexed by boostLevel + 1; updatePlayer only reads an entry when that index is
     * inside the array.
     */
    int[] speedTable;
    boolean altModel;
    byte boostLevel;
    /**
     * Forward speed; distanceStep is speed * dt / 2560, so 25600 for 50 ms covers 500 offset
     * units, half a segment. For oncoming cars applyPhysics negates it while it runs and negates
     * it back at the end.
     */
    int speed;
    int speedDelta;
    /**
     * Offset units moved in the last step; placeAt recomputes it as offset - prevOffset, which
     * ignores segment changes.
     */
    int distanceStep;
    int targetSpeed;
    int steerInput;
    int steerLimit;
    /**
     * Lateral motion for this frame in x units; applyPhysics first computes it per second and then
     * scales by dt / 1000.
     */
    int lateralSpeed;
    /**
     * Copy of lateralSpeed taken before curve drift is added; checkCollision uses its sign to
     * decide which car moved into the other.
     */
    int lateralMove;
    /**
     * Steering pose from -2 to 2; drawing uses 2 - lean as a column, so lean 2 gives column 0 and
     * lean -2 gives column 4.
     */
    byte lean;
    byte prevLean;
    /**
     * Segment index, kept in 0 .. segmentCount - 1 by advanceTrack; together with offset (0 to
     * 999) it gives the position along the lap.
     */
    int segment;
    int prevSegment;
    int x;
    int prevX;
    int offset;
    int prevOffset;
    int height;
    /**
     * Height above the ground under the car (height minus ground in applyPhysics); draw raises the
     * sprite by it and updateChase uses it for the helicopter's flying height.
     */
    int altitude;
    /**
     * Nose angle; applyPhysics sets it to segmentSlope * 16 on the ground and lowers it in the
     * air, and pitchFrame collapses pitch / 320 to rows 0, 1 or 2.
     */
    int pitch;
    int slope;
    byte pitchFrame;
    /**
     * Vertical velocity in flight; for a pickup it instead holds the pickup kind, as the notes
     * inside update and checkCollision say.
     */
    int verticalSpeed;
    int yOffset;
    boolean landed;
    int offroadTime;
    int smokeTime;
    /**
     * Current reaction: 1 pushed along the track, 2 shaking after ramming, 3 and 4 side hits, 5
     * and 6 wall hits, 7 and 8 wrecks, 9 a crash; 0 means none. updateAction times each one out.
     */
    byte action;
    /**
     * Milliseconds into the current action; startAction sets -1 so updateAction can run
     * first-frame work such as sounds and vibration exactly once.
     */
    int actionTime;
    /**
     * Strength fed to applyPush; set by the code that starts an action and read by updateAction
     * for the action's whole duration.
     */
    int pushForce;
    /**
     * True for the car that bounced back from a side hit it caused; updateAction then skips
     * setting holdTime, and the draw code keeps its normal pose.
     */
    boolean passiveHit;
    byte hitSide;
    byte shakeX;
    byte shakeY;
    int savedSpeed;
    boolean oncoming;
    /**
     * Milliseconds since startRaceClock; -1 means not started, and clockExpired compares it with
     * slotStats[slot][2].
     */
    int raceClock;
    /**
     * Milliseconds collected toward a ram; canUseBoost needs it to reach slotStats[slot][1], and
     * any side-hit action resets it to 0.
     */
    int boostCharge;
    int laneTimer;
    int holdTime;
    int waitTime;
    AnimationPlayer[] anims;
    Image[][] images;
    int[][] frameData;
    int[] frameWidths;
    int[] frameHeights;
    int[] frameAnchorX;
    int[] frameAnchorY;
    int[] frameExtra;
    /**
     * Per-slot rows: 0 speed factor (out of 256), 1 charge needed for a ram, 2 clock limit in ms,
     * 3 lane-change interval in ms, 4 health, 5 full health, 6 a marker that respawnRival reads
     * (>= 0, -1 or -2) and drawHealthBar uses to pick an icon.
     */
    static int[][] slotStats;
    /**
     * Milliseconds the player has been off the road since bit 4 of flags was last raised;
     * updateAction restarts it at 0 on the first off-road frame.
     */
    static int playerOffroadTime;
    /**
     * Position in the helicopter's 7300 ms attack cycle; shared static because only one helicopter
     * is driven by updateChase.
     */
    static int attackTimer;
    static int[] laneScratch;
    static int[] laneScratch2;
    /**
     * Lane centre x values, filled by updateLaneOccupancy; these arrays are sized for four lanes
     * while laneCount is copied from Game.laneSlots.
     */
    static int[] laneX = new int[4];
    /**
     * Lanes treated as taken by traffic, narrow road or the player; laneFree is its inverse and is
     * what findFreeLane reads.
     */
    static boolean[] laneBlocked = new boolean[4];
    static boolean[] laneFree = new boolean[4];
    /**
     * Lane count, current lane of the car that last ran updateLaneOccupancy, and the player's
     * lane; findLane keeps the old value when no lane contains the car.
     */
    static int laneCount;
    static int currentLane;
    static int playerLane;
    /**
     * Scratch output of collectNearby; 16 entries bound how many traffic cars can be gathered in
     * one pass.
     */
    static Car[] nearbyCars = new Car[16];
    /**
     * Set only by isOffRoad when a car is off the edge: 2 when just past it, 1 when more than half
     * a car width further; it keeps its value after the car returns.
     */
    static byte edgeState;
    /**
     * Running sum of every lateral applyPush step of every car; nothing in this class reads it
     * back.
     */
    static int lateralShiftTotal = 0;

    /**
     * Builds a car of the given type with animCount fresh animation players, or none when
     * animCount is 0 or less; the seven-entry tables must be filled by the caller before
     * applyPhysics runs.
     */
    Car(int kind, int animCount) {
        type = (byte) kind;
        if (animCount > 0) {
            anims = new AnimationPlayer[animCount];
            for (int k = 0; k < animCount; k++) {
                anims[k] = new AnimationPlayer();
            }
        } else {
            anims = null;
        }
        accelTable = new int[7];
        speedTable = new int[7];
        altModel = false;
    }

    /**
     * Per-frame step for pickups and similar passive objects: a collected one (flags == 1) is
     * glued to the player and floats up, any other one drifts forward at half the player's step
     * and is dropped once more than 1000 units behind.
     */
    final void update() {
        if (!active) {
            return;
        }
        if (flags == 1) {
            offset = Game.player.offset;
            x = Game.player.x;
            segment = Game.player.segment;
            // yOffset grows by a constant then by a third: with frameDelta 50 it goes 0, 6, 14, 25
            // and so on, so the float accelerates until it passes 200 and the object is released.
            yOffset += 5 * Game.frameDelta / 50;
            yOffset *= 4;
            yOffset /= 3;
            if (yOffset > 200) {
                active = false;
                flags = 0;
            }
        } else {
            // The object moves by half of the player's step, so the player closes on it at half
            // speed; prev values are saved first so checkCollision's swept tests have the last
            // position.
            if (Game.player.distanceStep * 1 / 2 > 0) {
                prevOffset = offset;
                prevSegment = segment;
                prevX = x;
                offset += Game.player.distanceStep * 1 / 2;
                distanceStep = Game.player.distanceStep * 1 / 2;
                lateralSpeed = 0;
                // Only one segment wrap is handled here because half a step never exceeds a
                // segment when distanceStep is below 2000.
                if (offset >= 1000) {
                    offset -= 1000;
                    segment++;
                    if (segment >= Game.segmentCount) {
                        segment -= Game.segmentCount;
                    }
                }
            }
            // trackDistance(this, player) is this minus the player, so < -1000 means the object
            // has fallen more than one segment behind.
            if (trackDistance(this, Game.player) < -1000) {
                active = false;
                // pickups keep their kind in verticalSpeed and their segment in steerLimit
                if (verticalSpeed == 4 || verticalSpeed == 1) {
                    // -4096 is a code none of handleTrack's tile branches act on, so the collected
                    // or passed pickup leaves no effect on that segment.
                    Game.segmentObjects[steerLimit] = -4096;
                }
            }
        }
    }

    /**
     * Collision test in two stages. Sideways, the cars miss only if their spans are apart now and
     * did not swap sides since the last frame, which catches a car sliding through another in one
     * step. Along the track, a hit needs the gap to be shorter than the relevant length, or the
     * sign of the gap to flip from ahead to behind this frame.
     */
    private final boolean overlaps(int myX, int myWidth, int myPrevX, int otherX, int otherWidth, int otherPrevX,
            int distance, int prevDistance, int myLength, int otherLength) {
        int myHalf = myWidth >> 1;
        int otherHalf = otherWidth >> 1;
        boolean hit = true;
        int sideOverlap = 1;
        // The second and third conditions fail only when the cars crossed, e.g. myPrevX 100 >
        // otherPrevX 50 but myX 40 <= otherX 60; then the pair still counts as overlapping
        // sideways.
        if ((myX + myHalf < otherX - otherHalf || myX - myHalf > otherX + otherHalf)
                && (myPrevX <= otherPrevX || myX > otherX) && (myPrevX >= otherPrevX || myX < otherX)) {
            hit = false;
            sideOverlap = 0;
        }
        // Example with lengths 400: distance 350 against otherLength 400 keeps the hit, distance
        // 450 clears it, and prevDistance 10 with distance -600 restores it because the car passed
        // through.
        if (sideOverlap != 0 && (distance >= 0 && distance >= otherLength || Math.abs(distance) >= myLength)) {
            hit = false;
            if (prevDistance >= 0 && distance < 0) {
                hit = true;
            }
        }
        return hit;
    }

    /**
     * Resolves contact between this car and other and returns true when they touched. Depending on
     * the types and the track gap it collects a pickup, handles a ram from behind, or handles a
     * side swipe when both share the same track position; each path sets actions, push forces,
     * damage and feedback on both cars.
     */
    final boolean checkCollision(Car other, int dt) {
        if (Game.gameTime > Game.gameTimeLimit) {
            return false;
        }
        // Cars two segments or more apart are never tested.
        if (Math.abs(trackDistance(this, other)) >= 2000) {
            return false;
        }
        // Contact needs both cars airborne or both on the ground; a jumping car passes over one on
        // the road.
        int airborne = (flags & 2) != 0 ? 1 : 0;
        int otherAirborne = (other.flags & 2) != 0 ? 1 : 0;
        if (airborne != 0 && otherAirborne == 0 || airborne == 0 && otherAirborne != 0) {
            return false;
        }
        // State 4 is the parked state of resetToTrack, so a parked car neither hits nor is hit.
        if (aiState != 4 && other.aiState != 4) {
            short width;
            short length;
            // Type 4 objects have no stats of their own here and use a fixed 300 by 400 box; the
            // other car's size always comes from its stats.
            if (type == 4) {
                width = 300;
                length = 400;
            } else {
                width = stats[5];
                length = stats[6];
            }
            int myX = x;
            int otherX = other.x;
            int gapX = myX - otherX;
            int distance = trackDistance(this, other);
            int prevDistance = prevTrackDistance(this, other);
            short otherWidth = other.stats[5];
            short otherLength = other.stats[6];
            boolean hit = overlaps(myX, width, prevX, otherX, otherWidth, other.prevX, distance, prevDistance, length,
                    otherLength);
            // Type 6 only reports the overlap; the caller decides what the hit means.
            if (type == 6) {
                return hit;
            }
            if (hit) {
                // Pickup path: flags 1 marks it collected so a second overlap returns false and
                // update starts the float-away, then the kind stored in verticalSpeed picks the
                // reward.
                if (type == 4) {
                    if (flags != 0) {
                        return false;
                    }
                    Game.playSound(8, 1);
                    flags = 1;
                    // pickups keep their kind in verticalSpeed and their segment in steerLimit
                    switch (this.verticalSpeed) {
                        case 0:
                            // Kind 0 adds one nitro up to a cap of 8, kind 1 fills straight to 8;
                            // only kind 1 clears the segment object.
                            if (Game.nitroCount < 8) {
                                Game.nitroCount++;
                                Game.hudDirty = true;
                            }
                            break;
                        case 1:
                            if (Game.nitroCount < 8) {
                                Game.nitroCount = 8;
                                Game.hudDirty = true;
                            }
                            Game.segmentObjects[steerLimit] = -4096;
                            break;
                        case 2:
                            // Kind 2 only clears the segment object when it actually reset a
                            // wanted level above 0.
                            if (Game.wantedLevel > 0) {
                                Game.wantedLevel = 0;
                                Game.hudDirty = true;
                                Game.segmentObjects[steerLimit] = -4096;
                            }
                            break;
                        case 3:
                            Game.bonusTimer = 10000;
                            break;
                        case 4:
                            Game.money += 10000;
                            Game.hudDirty = true;
                            Game.segmentObjects[steerLimit] = -4096;
                            Game.statCounters[18] += 10000;
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                // A nonzero track gap with overlap means one car ran into the other from behind;
                // type 3 cars skip this path.
                if (distance != 0 && type != 3) {
                    // A car already in the pushed action 1 cannot be rammed again until
                    // updateAction ends that push.
                    if (action == 1 || other.action == 1) {
                        return false;
                    }
                    Car rammed;
                    Car rammer;
                    // Traffic (type 2) is always the car that gets pushed; otherwise this car is,
                    // and a rammed car in state 1 takes no effect at all.
                    if (other.type == 2) {
                        rammed = other;
                        rammer = this;
                    } else {
                        rammed = this;
                        rammer = other;
                        if (rammed.aiState == 1) {
                            return true;
                        }
                    }
                    if (rammed.type == 2) {
                        rammed.savedSpeed = rammed.speed;
                    }
                    // An oncoming car cannot be shoved forward: the rammer crashes with action 9,
                    // the oncoming car stops, and its action 1 switches it off after 35 ms in
                    // updateAction.
                    if (rammed.oncoming) {
                        rammer.startAction(9, true);
                        rammed.speed = 0;
                        rammed.startAction(1, true);
                        Game.onCarsCollide(rammer, rammed);
                    } else if (rammed.action != 1) {
                        // The push strength depends on the type of this car, not of the rammer.
                        if (type == 1) {
                            rammed.pushForce = 1500;
                        } else {
                            rammed.pushForce = 3500;
                        }
                        byte playerBoost = Game.player.boostLevel;
                        int damage = 8;
                        // Damage is 8, or with a recent nitro (nitroTime under 800 ms, outside
                        // mode 1) 25, 50 or 100 for boost levels 1, 2 and 3 or more; boost level 2
                        // therefore takes 50 from a 100-health rival.
                        if (Game.raceOptions[2] != 1 && playerBoost >= 1 && Game.nitroTime < 800) {
                            if (playerBoost == 1) {
                                damage = 25;
                            } else if (playerBoost == 2) {
                                damage = 50;
                            } else {
                                damage = 100;
                            }
                        }
                        rammed.HealthCheck(damage);
                        if (rammed.getHealth() <= 0) {
                            // onWreck runs, and wreckedIndex records which of the two rival cars
                            // was destroyed so other code can refer to it.
                            Game.onWreck();
                            for (int k = 0; k < 2; k++) {
                                if (Game.rivals[k] == rammed) {
                                    Game.wreckedIndex = k;
                                }
                            }
                            this.pushForce = 700;
                            // The wreck action is chosen by which side this car is on: action 8
                            // when myX > otherX, else 7.
                            rammed.startAction(myX > otherX ? 8 : 7, true);
                        } else {
                            rammed.startAction(1, true);
                        }
                        // The pushed car takes over the rammer's speed, and the rammer starts the
                        // 560 ms shake of action 2 with hitSide telling drawSprites which side
                        // effect to show.
                        rammed.speed = rammer.speed;
                        rammer.startAction(2, true);
                        rammer.hitSide = myX > otherX ? (byte) 2 : (byte) 1;
                        if (rammed.type != 1) {
                            // The rammer loses 5 percent of speed, e.g. 20000 becomes 19000,
                            // unless the rammed car is type 1.
                            rammer.speed = rammer.speed * 95 / 100;
                        }
                        Game.vibrate(400, 1, 0);
                        Game.onCarsCollide(rammer, rammed);
                    }
                    short rammerLength = rammer.stats[6];
                    // Puts the rammed car exactly the rammer's length ahead of the rammer, so the
                    // two no longer overlap on the next test; this runs on the oncoming path too.
                    rammed.placeAt(rammer.segment, rammer.offset, rammerLength);
                } else if (distance == 0) {
                    // Side swipe at equal track position: each car is marked as moving in when its
                    // last lateral move pointed at the other car, judged from the previous x
                    // order.
                    int myLateral = this.lateralMove;
                    int otherLateral = other.lateralMove;
                    int otherMovingIn;
                    int selfMovingIn;
                    // With equal previous x neither side can be told apart, so both count as
                    // moving in and the steering comparison below decides.
                    if (other.prevX == prevX) {
                        otherMovingIn = 1;
                        selfMovingIn = 1;
                    } else if (other.prevX < prevX) {
                        if (otherLateral > 0) {
                            otherMovingIn = 1;
                        } else {
                            otherMovingIn = 0;
                        }
                        if (myLateral < 0) {
                            selfMovingIn = 1;
                        } else {
                            selfMovingIn = 0;
                        }
                    } else {
                        if (otherLateral < 0) {
                            otherMovingIn = 1;
                        } else {
                            otherMovingIn = 0;
                        }
                        if (myLateral > 0) {
                            selfMovingIn = 1;
                        } else {
                            selfMovingIn = 0;
                        }
                    }
                    Car striker;
                    Car struck;
                    // When neither moved in, this car is the striker only if it moved sideways and
                    // the other did not; every other case makes the other car the striker.
                    if (selfMovingIn == 0 && otherMovingIn == 0) {
                        if (otherLateral == 0 && myLateral == 0) {
                            striker = other;
                            struck = this;
                        } else if (otherLateral == 0) {
                            striker = this;
                            struck = other;
                        } else if (myLateral == 0) {
                            striker = other;
                            struck = this;
                        } else {
                            striker = other;
                            struck = this;
                        }
                    } else if (selfMovingIn == 1 && otherMovingIn == 0) {
                        striker = this;
                        struck = other;
                    } else if (selfMovingIn == 0 && otherMovingIn == 1) {
                        striker = other;
                        struck = this;
                    } else if (other.steerInput == steerInput) {
                        striker = other;
                        struck = this;
                    } else if (Math.abs(other.steerInput) > Math.abs(steerInput)) {
                        striker = other;
                        struck = this;
                    } else {
                        striker = this;
                        struck = other;
                    }
                    // A struck car to the right of the striker gets action 3, which pushes toward
                    // +x in updateAction, and the striker gets 4; the opposite holds on the left
                    // side.
                    int struckAction = struck.prevX > striker.prevX ? 3 : 4;
                    int strikerAction = struck.prevX > striker.prevX ? 4 : 3;
                    // Push force is 700 plus 700 times the striker's steer fraction, scaled by
                    // stats[4] percent: steerInput 16384 with stats[4] 100 gives 700 + 350 = 1050,
                    // full lock gives 1400.
                    struck.pushForce = 700;
                    struck.pushForce *= Math.abs(striker.steerInput);
                    struck.pushForce /= 32768;
                    struck.pushForce += 700;
                    struck.pushForce *= striker.stats[4];
                    struck.pushForce /= 100;
                    // A player striking at full lean (lean ±2) always pushes with 1500.
                    if (striker == Game.player && Math.abs(striker.lean) == 2) {
                        struck.pushForce = 1500;
                    }
                    // Damage grows with steer: |steerInput| 16384 gives 16384 * 15 >> 15 = 7; it
                    // is kept between 1 and 15 and then scaled by the striker's stats[4] percent.
                    int damage = Math.abs(striker.steerInput) * 15 >> 15;
                    if (damage > 15) {
                        damage = 15;
                    }
                    if (damage <= 0) {
                        damage = 1;
                    }
                    struck.HealthCheck(damage * striker.stats[4] / 100);
                    // The striker always pays 3 health for the swipe.
                    striker.HealthCheck(3);
                    if (striker.getHealth() <= 0) {
                        striker.startAction(struckAction == 3 ? 7 : 8, true);
                        striker.pushForce = 1000;
                        striker.x = struck.x;
                    }
                    // Vibration strength follows the push: under 1050 gives the weakest call,
                    // under 1500 the middle one, anything stronger the largest.
                    if (struck.pushForce < 1050) {
                        Game.vibrate(0, 0, 0);
                    } else if (struck.pushForce < 1500) {
                        Game.vibrate(400, 1, 0);
                    } else {
                        Game.vibrate(600, 2, 0);
                    }
                    // separate is always 1 here, so the separation step below always runs.
                    int separate = 1;
                    if (struck.getHealth() <= 0) {
                        Game.onWreck();
                        if (struck.type == 3) {
                            Game.wreckedIndex = 2;
                        } else {
                            for (int k = 0; k < 2; k++) {
                                if (Game.rivals[k] == struck) {
                                    Game.wreckedIndex = k;
                                }
                            }
                        }
                        // A destroyed struck car gets the wreck action opposite to its side hit (3
                        // becomes 8, 4 becomes 7) and a fixed push of 1000.
                        struck.startAction(struckAction == 3 ? 8 : 7, true);
                        struck.pushForce = 1000;
                    } else {
                        struck.startAction(struckAction, true);
                        struck.passiveHit = false;
                        if (striker.getHealth() > 0) {
                            striker.startAction(strikerAction, true);
                            // The striker rebounds with a quarter of the force and passiveHit set,
                            // so updateAction will not give it a holdTime.
                            striker.pushForce = struck.pushForce / 4;
                            striker.passiveHit = true;
                        }
                    }
                    striker.steerInput = 0;
                    Game.onCarsCollide(striker, struck);
                    if (separate != 0) {
                        // rightEdge and leftEdge are computed but the separation below does not
                        // clamp to them.
                        int rightEdge = Game.roadHalfWidth + Game.roadMargin;
                        int leftEdge = -Game.roadHalfWidth - Game.roadMargin;
                        short gapWidth = striker.stats[5];
                        if (striker.stats[5] < struck.stats[5]) {
                            gapWidth = struck.stats[5];
                        }
                        if (striker.prevX > struck.prevX) {
                            // Moves the struck car so the centres sit the larger width plus 10
                            // apart, e.g. striker at 0 with widths 180 and 200 puts it at ±210,
                            // and resets its prevX so the next swept test starts clean.
                            struck.x = striker.x - gapWidth - 10;
                        } else {
                            struck.x = striker.x + gapWidth + 10;
                        }
                        struck.prevX = struck.x;
                        struck.steerInput = 0;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Orders each pair of ends and reports whether the two intervals overlap. The test is uneven
     * at the edges: [0,100] against [100,200] overlaps, but [100,200] against [0,100] does not.
     */
    private static final boolean P_To_Left(int a1, int a2, int b1, int b2) {
        if (a1 > a2) {
            int tmp = a1;
            a1 = a2;
            a2 = tmp;
        }
        if (b1 > b2) {
            int tmp = b1;
            b1 = b2;
            b2 = tmp;
        }
        boolean overlap = true;
        if (a1 >= b2 || a2 < b1) {
            overlap = false;
        }
        return overlap;
    }

    /**
     * Takes the bits above 14 of a signed shape value and maps them to 0, 1000, 2000 or 3000,
     * wrapping negatives by 4: 16384 gives 1000 and -16384 gives 3000.
     */
    private final int angleToSector(int angle) {
        int sector = angle >> 14;
        return 1000 * (sector >= 0 ? sector : 4 + sector);
    }

    /**
     * Turns a track contact into an action, ignoring a repeat of the current one. The player gets
     * the push and a cleared steer; any other car is treated as run off the road and wrecked at
     * the edge.
     */
    private final void setAction(int newAction) {
        if (newAction == action) {
            return;
        }
        if (this == Game.player) {
            if (newAction == 9) {
                // Crash 9 pushes with 1500 and wall hits 5 and 6 with 1000; other actions keep the
                // existing pushForce.
                pushForce = 1500;
            } else if (newAction == 5 || newAction == 6) {
                pushForce = 1000;
            }
            steerInput = 0;
            lateralSpeed = 0;
            steerLimit = 0;
            startAction(newAction, true);
        } else {
            // car got out of the road
            if (type == 3 && Game.player.action == 9) {
                // A type 3 car is spared while the player itself is in crash action 9.
                return;
            }
            int halfWidth = Game.roadHalfWidth;
            if ((Game.segmentFlags[segment] & 0x10) != 0) {
                // Narrow segments (flag 0x10) use half the road width, matching the limits in
                // handleTrack.
                halfWidth >>= 1;
            }
            if (x < 0) {
                // The car is snapped onto the nearer road edge and given the wreck action for that
                // side (8 on the left, 7 on the right).
                x = -halfWidth;
                startAction(8, true);
            } else {
                x = halfWidth;
                startAction(7, true);
            }
            pushForce = 1000;
            // Subtracting the current health brings a type 1 or 3 car's slot health to exactly 0.
            HealthCheck(getHealth());
            // Mode 3 shows a message per slot; other modes report a rival crash in mode 2 and then
            // record which car was wrecked before showing its message.
            if (Game.raceOptions[2] == 3) {
                if (slot == 0) {
                    Game.showMessage(24);
                } else {
                    Game.showMessage(23);
                }
            } else {
                if (Game.raceOptions[2] == 2) {
                    Game.onRivalCrash(this);
                }
                if (type == 3) {
                    Game.wreckedIndex = 2;
                    Game.showMessage(21);
                } else if (type == 1) {
                    for (int k = 0; k < 2; k++) {
                        if (Game.rivals[k] == this) {
                            Game.wreckedIndex = k;
                        }
                    }
                    Game.showMessage(19);
                }
            }
            Game.onWreck();
        }
    }

    /**
     * Applies the track's walls and segment objects to this car. It clamps against side walls,
     * then reads the object code of this segment (or the previous one), and either tests
     * lane-split shapes (player only), a 4096 barrier, a roadside obstacle (type 0 only) or the
     * road edge. Every contact ends in setAction, which for non-player cars wrecks them.
     */
    final void handleTrack(int dt) {
        int player = this == Game.player ? 1 : 0;
        if (Game.gameTime > Game.gameTimeLimit) {
            return;
        }
        // widthJ is half the car's width; the limits keep the whole car inside, e.g. roadHalfWidth
        // 1000 and width 200 give x from -900 to 900, or -400 to 400 on a narrow segment.
        int widthJ = stats[5] / 2;
        // Bits 2-3 of the segment flags pick walls: value 2 or 3 walls the left side, 1 or 3 the
        // right, and a narrow segment walls both.
        int movedir = (Game.segmentFlags[segment] & 0xc) >> 2;
        int narrow = (Game.segmentFlags[segment] & 0x10) != 0 ? 1 : 0;
        int leftWall = narrow == 0 && movedir != 3 && movedir != 2 ? 0 : 1;
        int rightWall = narrow == 0 && movedir != 3 && movedir != 1 ? 0 : 1;
        int minX;
        int maxX;
        if (narrow != 0) {
            minX = -Game.roadHalfWidth / 2 + widthJ;
            maxX = Game.roadHalfWidth / 2 - widthJ;
        } else {
            minX = -Game.roadHalfWidth + widthJ;
            maxX = Game.roadHalfWidth - widthJ;
        }
        if (x < minX && leftWall != 0) {
            x = minX;
            setAction(5);
            return;
        }
        if (x > maxX && rightWall != 0) {
            x = maxX;
            setAction(6);
            return;
        }
        int left;
        int right;
        // left and right span the path from prevX to x, so a car that jumped past a line in one
        // frame still touches it.
        if (x == prevX) {
            left = x - widthJ;
            right = x + widthJ;
        } else if (x > prevX) {
            left = prevX - widthJ;
            right = x + widthJ;
        } else {
            left = x - widthJ;
            right = prevX + widthJ;
        }
        short tileID = Game.segmentObjects[segment];
        int fromPrevious = 0;
        // With no object on this segment, the previous segment's object still counts (fromPrevious
        // 1), which lets long shapes reach across; tests that need the car on the object's own
        // segment then skip it.
        if (tileID == 0 && segment > 0) {
            tileID = Game.segmentObjects[segment - 1];
            if (tileID != 0) {
                fromPrevious = 1;
            }
        }
        if (tileID != 0) {
            short tileCode = tileID;
            // A code packs a kind in the top 4 bits, a mirror bit 0x800 that negates every x, and
            // an 11-bit index into the kind's tables.
            int tileKind = tileCode & 0xf000;
            int offRoad = (flags & 4) != 0 ? 1 : 0;
            int mirrored = tileCode & 0x800;
            int tileIndex = tileCode & 0x7ff;
            // Kind 20480 is a lane split and only matters for the player.
            if (tileKind == 20480 && player != 0) {
                int trackLaneID = Game.laneSplitInfo[tileIndex];
                // laneSplitInfo packs two shape indexes of 7 bits each and a 2-bit mode: modes 1
                // and 3 crash the car, modes 2 and 3 block it; mode 0 does nothing.
                int changeto_i = (trackLaneID & 0x7f) >> 0;
                int changeto_i1 = (trackLaneID & 0x3f80) >> 7;
                int changedir = (trackLaneID & 0xc000) >> 14;
                int blocks = changedir != 2 && changedir != 3 ? 0 : 1;
                int crashes = changedir != 1 && changedir != 3 ? 0 : 1;
                for (int shapeIndex = 0; shapeIndex < Game.laneShapeCount[tileIndex]; shapeIndex++) {
                    if (shapeIndex == changeto_i || shapeIndex == changeto_i1) {
                        short[] curLaneInfo = Game.laneShapes[tileIndex][shapeIndex];
                        // pastStart is 0 only while the car stays on the same segment as last
                        // frame with offset above 500, and a crash needs it to be 1.
                        int pastStart = prevSegment == segment && offset > 500 ? 0 : 1;
                        // Shape 3 is a straight line; only one starting at y 0 and running
                        // straight along the track (same x at both ends) is tested.
                        if (curLaneInfo[0] == 3 && fromPrevious == 0) {
                            short shapeY = curLaneInfo[2];
                            int lineX = curLaneInfo[1];
                            short lineEndX = curLaneInfo[3];
                            if (shapeY == 0 && lineX == lineEndX) {
                                short lineLength = curLaneInfo[4];
                                if (mirrored != 0) {
                                    lineX = -lineX;
                                    int mirroredEnd = -lineEndX;
                                }
                                if (changedir != 0 && left <= lineX && right >= lineX) {
                                    int crashed = 0;
                                    // A crash needs crash mode and either no lean or the car's
                                    // centre within 50 of the line; a leaning car that only grazes
                                    // it is blocked instead when the mode blocks.
                                    if (pastStart != 0 && (lean == 0 || x > lineX - 50 && x < lineX + 50)
                                            && crashes != 0) {
                                        setAction(9);
                                        crashed = 1;
                                    }
                                    if (crashed == 0 && blocks != 0) {
                                        // The car is put on the side given by the sign of x, not
                                        // by which side of the line it came from, and gets the
                                        // matching wall action.
                                        if (x > 0) {
                                            x = lineX - widthJ;
                                            prevX = x;
                                            setAction(6);
                                        } else {
                                            x = lineX + widthJ;
                                            prevX = x;
                                            setAction(5);
                                        }
                                    }
                                }
                            }
                        } else if (curLaneInfo[0] == 1 && fromPrevious == 0) {
                            int startX = curLaneInfo[1];
                            int endX = startX + curLaneInfo[3];
                            short startY = curLaneInfo[2];
                            int endY = startY + curLaneInfo[4];
                            if (mirrored != 0) {
                                startX = -startX;
                                endX = -endX;
                            }
                            if (startY == 0 && changedir != 0 && P_To_Left(left, right, startX, endX)) {
                                int crashed = 0;
                                if (pastStart != 0 && (lean == 0 || P_To_Left(x - 50, x + 50, startX, endX))
                                        && crashes != 0) {
                                    setAction(9);
                                    crashed = 1;
                                }
                                if (crashed == 0 && blocks != 0) {
                                    if (x > 0) {
                                        x = startX - widthJ - curLaneInfo[3] / 2;
                                        prevX = x;
                                        setAction(6);
                                    } else {
                                        x = startX + widthJ + curLaneInfo[3] / 2;
                                        prevX = x;
                                        setAction(5);
                                    }
                                }
                            }
                        } else if (curLaneInfo[0] == 2) {
                            int[] pointX = {curLaneInfo[1], curLaneInfo[3], curLaneInfo[5]};
                            int[] pointY = {curLaneInfo[2] & 0x1fff, curLaneInfo[4] & 0x1fff, curLaneInfo[6] & 0x1fff};
                            int[] pointOffset = {angleToSector(curLaneInfo[2]), angleToSector(curLaneInfo[4]),
                                    angleToSector(curLaneInfo[6])};
                            if (mirrored != 0) {
                                for (int k = 0; k < 3; k++) {
                                    pointX[k] = -pointX[k];
                                }
                            }
                            int first = -1;
                            int second = -1;
                            for (int k = 0; k < 3; k++) {
                                // A third corner at y 0 resets both picks to -1, so such a
                                // triangle is never tested.
                                if (pointY[k] == 0) {
                                    if (first == -1) {
                                        first = k;
                                    } else if (second == -1) {
                                        second = k;
                                    } else {
                                        first = -1;
                                        second = -1;
                                    }
                                }
                            }
                            if (first != -1 && second != -1
                                    && P_To_Left(x - widthJ, x + widthJ, pointX[first], pointX[second])) {
                                int from = pointOffset[first];
                                int to = pointOffset[second];
                                if (to < from) {
                                    from = pointOffset[second];
                                    to = pointOffset[first];
                                }
                                // The car's position is counted from the object's own segment, so
                                // a car one segment past it reads 1000 + offset; a hit needs it
                                // between the two corner positions.
                                int position = fromPrevious * 1000 + offset;
                                if (position >= from && position < to) {
                                    if (x > 0) {
                                        setAction(6);
                                    } else {
                                        setAction(5);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (tileCode == 4096 && offset < 500) {
                if (offRoad != 0) {
                    setAction(9);
                }
            } else if (tileCode != 4097 && (tileCode != 4096 || offset < 500)) {
                // Kind 12288 is a roadside obstacle from the obstacle tables; only type 0 cars
                // test it, and only on the obstacle's own segment.
                if (tileKind == 12288 && fromPrevious == 0 && type == 0) {
                    byte effectAnim = -1;
                    byte effectSequence = -1;
                    byte effectImage = -1;
                    short centerX = Game.obstacleX[tileIndex];
                    int obstacleKind = Game.obstacleType[tileIndex] & 0xff;
                    int obstacleWidth = Game.obstacleWidth[obstacleKind];
                    int lastOffset = prevOffset;
                    // On entering a new segment the previous offset counts as 0.
                    if (prevSegment < segment) {
                        lastOffset = 0;
                    }
                    // When both this and last frame's offsets lie inside the window of combined
                    // half lengths around 500 and the car moved forward, the method returns with
                    // no obstacle test.
                    if (offset < 500 + (obstacleWidth / 2 + stats[6] / 2)
                            && lastOffset > 500 - (obstacleWidth / 2 + stats[6] / 2) && lastOffset < offset) {
                        return;
                    }
                    byte obstacleFlags = Game.obstacleFlags[obstacleKind];
                    if (P_To_Left(x - widthJ, x + widthJ, centerX - (obstacleWidth >> 1),
                            centerX + (obstacleWidth >> 1))) {
                        // Debris flies away from the hit point: centre gap 50 with half widths 100
                        // and 100 gives dx 25 and dy 85, then ×(player speed >> 8) and /(10 ×
                        // 100), so at speed 25600 dx = 2 and dy = 8.
                        Game.debrisDx = (centerX - x) * 100 / (widthJ + (obstacleWidth >> 1));
                        Game.debrisDy = 110 - Math.abs(Game.debrisDx);
                        Game.debrisDx *= Game.player.speed >> 8;
                        Game.debrisDy *= Game.player.speed >> 8;
                        Game.debrisDx /= 10 * (obstacleWidth >> 1);
                        Game.debrisDy /= 10 * (obstacleWidth >> 1);
                        Game.playSound(16, 1);
                        // An obstacle with flag 2 and a registered effect is broken: its segment
                        // object is cleared and debris timing restarts, and such an obstacle never
                        // triggers setAction below.
                        if ((obstacleFlags & 2) != 0 && Game.obstacleEffects[obstacleKind] != null) {
                            effectAnim = Game.obstacleEffects[obstacleKind][0];
                            effectImage = Game.obstacleEffects[obstacleKind][1];
                            effectSequence = Game.obstacleEffects[obstacleKind][2];
                            Game.segmentObjects[segment] = -4096;
                            Game.debrisTime = 0;
                        }
                        // A leaning car whose central 100 units miss the obstacle only bumps off
                        // sideways; a straight or centred hit on a solid obstacle is a crash.
                        if (lean != 0 && !P_To_Left(x - 50, x + 50, centerX - obstacleWidth / 2,
                                centerX + obstacleWidth / 2)) {
                            if (lean > 0) {
                                if ((obstacleFlags & 2) == 0) {
                                    setAction(6);
                                }
                            } else if ((obstacleFlags & 2) == 0) {
                                setAction(5);
                            }
                        } else if ((obstacleFlags & 2) == 0) {
                            setAction(9);
                        }
                        if (effectAnim >= 0) {
                            Game.player.anims[3].data = Game.animData[effectAnim];
                            Game.player.anims[3].image = Game.animImages[effectImage][0];
                            Game.player.anims[3].setSequence(effectSequence);
                            Game.player.anims[3].autoFlip = mirrored == 0;
                            // Flag 1 on a broken obstacle costs a third of the current target
                            // speed, not going below 0.
                            if ((obstacleFlags & 1) != 0) {
                                speed -= speedTable[boostLevel + 1] * 33 / 100;
                                if (speed < 0) {
                                    speed = 0;
                                }
                            }
                            Game.showMessage(9);
                        }
                    }
                }
            } else if (isOffRoad()) {
                // On 4097 or the back half of 4096 an off-road car is put back at the road edge on
                // its own side and bumped with the wall action.
                x = edgeLimit() * (x > 0 ? 1 : -1);
                if (x > 0) {
                    setAction(6);
                } else {
                    setAction(5);
                }
            }
        }
    }

    /**
     * Every action starts at time -1 with no hit side; restart is not read.
     */
    private final void startAction(int newAction, boolean restart) {
        action = (byte) newAction;
        actionTime = -1;
        hitSide = 0;
    }

    /**
     * Brings the pursuer in 250 units behind the player in a free lane and gives it the slot after
     * the rivals' slots with fresh health 100; nothing happens after the race ends, while the
     * player is wrecked or crashing (action 7 or more), or when the pursuer is already active.
     */
    static final void spawnPursuer() {
        if (!Game.raceOver && Game.player.action < 7) {
            Car pursuer = Game.pursuer;
            Car player = Game.player;
            if (!pursuer.active) {
                Game.playSound(9, 1);
                pursuer.spawnAt(player.segment, player.offset);
                pursuer.active = true;
                // placeAt replaces the position spawnAt picked, so only spawnAt's reset of the
                // other fields is kept.
                pursuer.placeAt(player.segment, player.offset, -250);
                // Lane data must be rebuilt from the new position before findFreeLane reads it;
                // with no free lane the x from spawnAt stays.
                pursuer.updateLaneOccupancy(true);
                int lane = pursuer.findFreeLane(0);
                pursuer.x = lane >= 0 ? laneX[lane] : pursuer.x;
                pursuer.slot = Game.rivalSlotCount;
                slotStats[Game.rivalSlotCount][0] = 0;
                slotStats[Game.rivalSlotCount][1] = 0;
                slotStats[Game.rivalSlotCount][2] = 0;
                slotStats[Game.rivalSlotCount][5] = 100;
                slotStats[Game.rivalSlotCount][3] = 0;
                slotStats[Game.rivalSlotCount][4] = slotStats[Game.rivalSlotCount][5];
                slotStats[Game.rivalSlotCount][6] = -1;
                pursuer.aiState = 5;
                Game.pursuerTime = 0;
            }
            return;
        }
    }

    /**
     * Drives the pursuer (state 5): it picks a lateral target beside or behind the player, steers
     * toward it, keeps a track gap to the player that depends on speed and the wanted level, and
     * ends the race with endRace(0) when it catches the player.
     */
    final void advance(int dt) {
        if (!active) {
            return;
        }
        if (Game.raceOver) {
            return;
        }
        Game.pursuerTime += dt;
        if (Game.raceOptions[2] != 1) {
            Game.trafficEnabled = false;
        }
        // A destroyed pursuer just rides along at the player's position and does nothing else.
        if (getHealth() <= 0 && active) {
            placeAt(Game.player.segment, Game.player.offset, 0);
            return;
        }
        int baseSpeed = Game.player.speedTable[1];
        int midSpeed = Game.player.speedTable[2];
        int topSpeed = Game.player.speedTable[3];
        int playerX = Game.player.x;
        int playerSpeed = Game.player.speed;
        updateLaneOccupancy(false);
        // gap is this car's position minus the player's previous one, so positive means ahead of
        // the player.
        int gap = prevDistanceToPlayer();
        int halfWidth = Game.roadHalfWidth;
        if ((Game.segmentFlags[segment] & 0x10) != 0) {
            halfWidth >>= 1;
        }
        // The lateral limit subtracts the full car width, not half, so the pursuer stays a half
        // width further from the edge than other cars.
        int maxX = halfWidth - stats[5];
        int minX = -maxX;
        int rivalChasing = 0;
        // While any rival in state 1 is chasing, the pursuer keeps 350 to the side of the player
        // instead of going for the player's lane.
        for (int k = 0; k < Game.rivals.length; k++) {
            Car rival = Game.rivals[k];
            if (rival.active && rival.getHealth() > 0 && rival.aiState == 1 && rival.slot >= 0) {
                rivalChasing = 1;
                break;
            }
        }
        switch (aiState) {
            case 5:
                {
                    int targetX;
                    if (rivalChasing != 0) {
                        if (x > playerX) {
                            targetX = playerX + 350;
                        } else {
                            targetX = playerX - 350;
                        }
                        // When 350 to one side would leave the road the pursuer takes the other
                        // side.
                        if (targetX <= minX) {
                            targetX = playerX + 350;
                        }
                        if (targetX >= maxX) {
                            targetX = playerX - 350;
                        }
                    } else if (gap != 0) {
                        if (laneBlocked[currentLane]) {
                            int lane = findFreeLane(currentLane);
                            if (lane >= 0) {
                                targetX = laneX[lane];
                            } else {
                                targetX = x;
                            }
                        } else {
                            if (x > playerX) {
                                targetX = playerX + 350;
                            } else {
                                targetX = playerX - 350;
                            }
                            if (targetX <= minX) {
                                targetX = playerX + 350;
                            }
                            if (targetX >= maxX) {
                                targetX = playerX - 350;
                            }
                        }
                    } else {
                        // Level with the player, lanes on the far side of the player are blocked
                        // so the pursuer stays on its own side, and it only moves into the
                        // player's lane when no blocked lane lies between.
                        updateLaneOccupancy(true);
                        if (laneBlocked[currentLane] && currentLane != playerLane) {
                            int lane = findFreeLane(currentLane);
                            if (lane >= 0) {
                                targetX = laneX[lane];
                            } else {
                                targetX = x;
                            }
                        } else if (currentLane != playerLane) {
                            int step = currentLane > playerLane ? -1 : 1;
                            int blockedBetween = 0;
                            for (int lane = currentLane + step; lane != playerLane; lane += step) {
                                if (laneBlocked[lane]) {
                                    blockedBetween = 1;
                                    break;
                                }
                            }
                            if (blockedBetween != 0) {
                                targetX = laneX[currentLane];
                            } else {
                                targetX = playerX;
                            }
                        } else {
                            targetX = playerX;
                        }
                    }
                    // steerToward returns a lateral speed per second, which the non-player branch
                    // of applyPhysics uses as its steer.
                    applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                    // Outside mode 1 a low wanted level (under 190, or under 420 with the
                    // helicopter up) makes the pursuer drop back to 250 behind and then disappear.
                    if (Game.raceOptions[2] != 1
                            && (Game.wantedLevel < 190 || Game.wantedLevel < 420 && Game.helicopter.active)) {
                        gap = steerStep(dt, gap, -250);
                        if (gap <= -250) {
                            active = false;
                        }
                    } else if (rivalChasing != 0) {
                        gap = steerStep(dt, gap, -110);
                    } else if (playerSpeed > baseSpeed) {
                        // The target gap falls from -20 at base speed to -250 at top speed: base
                        // 10000, top 20000 and player 15000 give -20 - 115 = -135.
                        gap = steerStep(dt, gap,
                                -20 + (-230 * ((playerSpeed - baseSpeed << 10) / (topSpeed - baseSpeed)) >> 10));
                        if (gap <= -250 && playerSpeed == topSpeed) {
                            active = false;
                        }
                    } else {
                        // A slow player is approached: a pursuer directly behind is held at least
                        // 100 back, otherwise it closes at 150 units per second up to level.
                        short width = stats[5];
                        short playerWidth = Game.player.stats[5];
                        if (gap < 0 && P_To_Left(x - width / 2, x + width / 2, playerX - playerWidth / 2,
                                playerX + playerWidth / 2)) {
                            if (gap > -100) {
                                gap = -100;
                            }
                        } else if (gap < 0) {
                            gap += 150 * dt / 1000;
                            if (gap > 0) {
                                gap = 0;
                            }
                        }
                    }
                    placeAt(Game.player.segment, Game.player.offset, gap);
                    break;
                }
            default:
                break;
        }
        Car player = Game.player;
        byte playerAction = player.action;
        int crashing = playerAction == 9 ? 1 : 0;
        // crashJustStarted holds for the first two frames of the player's action, since actionTime
        // is compared with 2 * dt.
        int crashJustStarted = player.actionTime <= 2 * dt ? 1 : 0;
        int sideHit = playerAction != 3 && playerAction != 4 ? 0 : 1;
        int farOffRoad;
        if ((Game.player.flags & 4) != 0) {
            if (edgeState == 1) {
                farOffRoad = 1;
            } else {
                farOffRoad = 0;
            }
        } else {
            farOffRoad = 0;
        }
        int offRoadFlag = farOffRoad;
        int slow = Game.player.speed <= 5333 ? 1 : 0;
        int lateralGap = Math.abs(x - Game.player.x);
        int trackGap = Math.abs(trackDistance(Game.player, this));
        if (!Game.raceOver) {
            if (crashing != 0) {
                // If the player crashes while the helicopter is up, the pursuer is far away, or
                // the pursuit is under a second old, the pursuer leaves instead of claiming the
                // arrest.
                if (crashJustStarted != 0
                        && (Game.helicopter.active || trackGap > 500 || lateralGap > 500 || Game.pursuerTime < 1000)) {
                    active = false;
                    return;
                }
                targetSpeed = 0;
                speed = 0;
                // Otherwise the pursuer stops beside the crashed player and ends the race once the
                // crash has lasted 440 ms.
                x = prevX;
                offset = Game.player.offset;
                segment = Game.player.segment;
                if (Game.player.actionTime >= 440) {
                    Game.endRace((byte) 0);
                }
            } else if (lateralGap < 300 && trackGap < 50 && offRoadFlag != 0 && slow != 0 && sideHit != 0
                    && Game.pursuerTime >= 1000) {
                Game.endRace((byte) 0);
            }
            // So does a stopped player with the pursuer within 300 sideways and 50 along the
            // track, as long as time remains.
            if (!Game.raceOver && player.speed == 0 && Game.pursuerTime >= 1000 && lateralGap <= 300 && trackGap < 50
                    && Game.gameTime <= Game.gameTimeLimit) {
                Game.endRace((byte) 0);
            }
        }
    }

    /**
     * Brings the helicopter in above the player at altitude 1000 with its slot after the pursuer's
     * and a 10 second clock (500 seconds in mode 1), and clears the beam animation; it does
     * nothing when already active.
     */
    static final void spawnHelicopter() {
        Car helicopter = Game.helicopter;
        Car player = Game.player;
        if (!helicopter.active) {
            Game.playSound(11, 1);
            helicopter.spawnAt(0, 0);
            helicopter.active = true;
            helicopter.placeAt(player.segment, player.offset, 0);
            helicopter.x = player.x;
            helicopter.altitude = 1000;
            helicopter.slot = Game.rivalSlotCount + 1;
            helicopter.anims[0].setSequence(0);
            helicopter.lateralSpeed = 0;
            slotStats[helicopter.slot][2] = 10000;
            if (Game.raceOptions[2] == 1) {
                slotStats[helicopter.slot][2] = 500000;
            }
            // spawnAt left raceClock at -1, so this starts it at 0.
            helicopter.startRaceClock();
            attackTimer = 0;
            Game.beamAnim.sequenceIndex = -1;
            Game.beamAnim.finished = true;
            Game.beamAnim.frameTimer = 0;
        }
    }

    /**
     * Flies the helicopter: it follows 200 to the right of the player, tilts its sprite with
     * lateral speed, climbs or descends toward a target height, and while low and unobstructed
     * runs the beam attack cycle that can crash the player and end the race with endRace(2).
     */
    final void updateChase(int dt) {
        if (dt == 0) {
            return;
        }
        if (!active) {
            return;
        }
        if (Game.raceOver) {
            return;
        }
        if (Game.gameTime > Game.gameTimeLimit) {
            return;
        }
        Car helicopter = Game.helicopter;
        Car player = Game.player;
        int barrierAhead = 0;
        // Looks at the next seven segments for barrier codes 4096 or 4097 so the helicopter climbs
        // before reaching them.
        for (int ahead = 1; ahead < 8; ahead++) {
            int seg = (segment + ahead) % Game.segmentCount;
            short tile = Game.segmentObjects[seg];
            if (tile == 4096 || tile == 4097) {
                barrierAhead = 1;
                break;
            }
        }
        int underBarrier = Game.segmentObjects[segment] != 4096 && Game.segmentObjects[segment] != 4097 ? 0 : 1;
        int follow = 1;
        // During the 300 ms firing window the helicopter holds its lateral position.
        if (attackTimer >= 5000 && attackTimer <= 5300) {
            follow = 0;
        }
        // Speed limits scale with dt: at 50 ms the top lateral step is 70 and each frame adds 2.
        int maxSpeed = 1400 * dt / 1000;
        if (follow != 0) {
            int side = x > Game.player.x ? 1 : -1;
            int targetX = player.x + 200;
            int direction = x > targetX ? -1 : 1;
            int distance = Math.abs(x - targetX);
            int accel = 50 * dt / 1000;
            // When the remaining distance fits in one step the helicopter snaps onto the target
            // and brakes at twice the acceleration.
            if (distance <= Math.abs(lateralSpeed)) {
                x = targetX;
                if (Math.abs(lateralSpeed) <= Math.abs(accel * 2)) {
                    lateralSpeed = 0;
                } else if (lateralSpeed > 0) {
                    lateralSpeed -= accel * 2;
                } else {
                    lateralSpeed += accel * 2;
                }
            } else {
                // Moving away from the target resets lateral speed to 0 before accelerating the
                // other way.
                if (direction > 0 && lateralSpeed < 0) {
                    lateralSpeed = 0;
                }
                if (direction < 0 && lateralSpeed > 0) {
                    lateralSpeed = 0;
                }
                lateralSpeed += direction * accel;
                if (lateralSpeed > maxSpeed) {
                    lateralSpeed = maxSpeed;
                }
                if (lateralSpeed < -maxSpeed) {
                    lateralSpeed = -maxSpeed;
                }
                x += lateralSpeed;
            }
        }
        // Tilt is the share of top speed in fifths, e.g. 35 of 70 gives 2; sequences 1 to 5 lean
        // one way and 7 to 11 the other, sequence 0 is level.
        int tiltFrame = Math.abs(lateralSpeed) * 4 / maxSpeed;
        if (tiltFrame > 4) {
            tiltFrame = 4;
        }
        if (tiltFrame < 0) {
            tiltFrame = 0;
        }
        if (lateralSpeed == 0) {
            anims[0].setSequence(0);
        } else if (lateralSpeed > 0) {
            anims[0].setSequence(7 + tiltFrame);
        } else if (lateralSpeed < 0) {
            anims[0].setSequence(1 + tiltFrame);
        }
        int leaving = 0;
        // The target is 500 above the player, plus 800 each for a barrier ahead, leaving after an
        // expired clock, and a wanted level under 345 outside mode 1.
        int targetAltitude = Game.player.altitude + 500;
        if (barrierAhead != 0) {
            targetAltitude += 800;
        }
        if (clockExpired() && attackTimer == 0) {
            leaving = 1;
            targetAltitude += 800;
        }
        if (Game.raceOptions[2] != 1 && Game.wantedLevel < 345) {
            targetAltitude += 800;
        }
        int climb = 800 * dt / 1000;
        if (barrierAhead != 0) {
            climb <<= 1;
        }
        // On reaching its target height the helicopter may leave: when its clock ran out, when the
        // wanted level is low, or when under a barrier with less than 4000 ms left.
        if (Math.abs(targetAltitude - helicopter.altitude) < climb) {
            helicopter.altitude = targetAltitude;
            if (leaving != 0) {
                active = false;
            }
            if (Game.raceOptions[2] != 1 && Game.wantedLevel < 345) {
                active = false;
            }
            if (underBarrier != 0 && slotStats[slot][2] - raceClock < 4000) {
                active = false;
            }
        } else if (helicopter.altitude > targetAltitude) {
            helicopter.altitude -= climb;
        } else {
            helicopter.altitude += climb;
        }
        helicopter.placeAt(player.segment, player.offset, 0);
        if (active) {
            addLapTime(dt);
            // The attack needs no barrier here or ahead, the helicopter at 1000 or lower, the
            // player on the ground and no faster than speedTable[2]; otherwise the cycle restarts
            // from 0.
            if (underBarrier == 0 && barrierAhead == 0 && helicopter.altitude <= 1000 && (Game.player.flags & 2) == 0
                    && leaving == 0 && Game.player.speed <= Game.player.speedTable[2]) {
                int spread = 0;
                Game.beamActive = true;
                int ena1 = 1;
                int ena2 = 1;
                attackTimer += dt;
                // Cycle: 0-3000 ms the beam sweeps with spread shrinking from 500 to 0 (250 at
                // 1500 ms), 3000-5000 it stays on the player, 5000-5300 it fires, 5300-7300 it is
                // off, then it restarts.
                if (attackTimer <= 3000) {
                    Game.beamColor = 10027008;
                    spread = 500 + -500 * attackTimer / 3000;
                } else if (attackTimer <= 5000) {
                    int phaseTime = attackTimer - 3000;
                    ena1 = 0;
                    Game.beamColor = 16711680;
                    spread = 0;
                } else if (attackTimer <= 5300) {
                    ena2 = 0;
                    if (Game.currentSound != 18) {
                        Game.vibrate(600, 2, 2);
                    }
                    int phaseTime = attackTimer - 5000;
                    ena1 = 0;
                    Game.beamColor = 16777215;
                    // Firing crashes the player only in the first 150 ms of the window and only
                    // within 110 of the beam's x.
                    if (Math.abs(Game.player.x - Game.beamX) < 110 && Game.player.action != 9 && phaseTime <= 150) {
                        Game.player.startAction(9, true);
                    }
                    if (Game.beamAnim.finished) {
                        Game.beamAnim.setSequence(17);
                        Game.beamAnim.frameTimer = 0;
                    }
                } else if (attackTimer <= 7300) {
                    Game.beamActive = false;
                } else {
                    Game.beamActive = false;
                    attackTimer = 0;
                }
                if (ena1 != 0) {
                    // The beam's offset sweeps with a sine table indexed by the low 8 bits of now
                    // / 4, times the spread and shifted down 12 bits, so it settles on the player
                    // as spread reaches 0.
                    Game.beamOffset = Game.tableSin((int) (Game.now / 4L & 0xffL)) * spread >> 12;
                    Game.beamX = Game.player.x + Game.beamOffset;
                }
                if (ena2 != 0) {
                    // Outside the firing window the beam animation is kept reset, so the firing
                    // sequence starts from its first frame each cycle.
                    Game.beamAnim.sequenceIndex = -1;
                    Game.beamAnim.finished = true;
                    Game.beamAnim.frameTimer = 0;
                }
            } else {
                Game.beamActive = false;
                attackTimer = 0;
                Game.beamAnim.sequenceIndex = -1;
                Game.beamAnim.finished = true;
                Game.beamAnim.frameTimer = 0;
            }
        }
        // A crash lasting 440 ms under a low helicopter, not beneath a barrier, with at least a
        // second of helicopter time, ends the race.
        if (!Game.raceOver && Game.player.action == 9 && Game.player.actionTime >= 440 && helicopter.altitude < 1000
                && underBarrier == 0 && raceClock >= 1000) {
            Game.endRace((byte) 2);
        }
    }

    /**
     * Draws four marker sprites at the given screen point, each pair offset scaled by scale / 512
     * (so at 256 the offsets halve); sequences 21 and 22 alternate and each marker cycles three
     * record offsets with its own phase.
     */
    private static final void drawMarking(int scale, int x, int y, int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4) {
        Game.markerAnim.data = Game.animData[15];
        int x1dis = x1 * scale >> 9;
        int y1dis = y1 * scale >> 9;
        Game.resetClip();
        Game.markerAnim.setSequence(21);
        Game.markerAnim.setRecordOffset(Game.frameCount % 3);
        Game.markerAnim.draw(x - x1dis, y - y1dis);
        int x2dis = x2 * scale >> 9;
        int y2dis = y2 * scale >> 9;
        Game.resetClip();
        Game.markerAnim.setSequence(22);
        Game.markerAnim.setRecordOffset(Game.frameCount % 3);
        Game.markerAnim.draw(x - x2dis, y - y2dis);
        int x3dis = x3 * scale >> 9;
        int y3dis = y3 * scale >> 9;
        Game.resetClip();
        Game.markerAnim.setSequence(22);
        Game.markerAnim.setRecordOffset((Game.frameCount + 2) % 3);
        Game.markerAnim.draw(x - x3dis, y - y3dis);
        int x4dis = x4 * scale >> 9;
        int y4dis = y4 * scale >> 9;
        Game.resetClip();
        Game.markerAnim.setSequence(21);
        Game.markerAnim.setRecordOffset((Game.frameCount + 1) % 3);
        Game.markerAnim.draw(x - x4dis, y - y4dis);
    }

    // shows the frame of a sequence that matches time/duration; true once the last frame is reached
    private final boolean clipToRegion(AnimationPlayer anim, int sequence, int drawX, int drawY, int time, int duration) {
        boolean flag1 = false;
        anim.setSequence(sequence);
        int frames = anim.sequenceEnd - anim.recordIndex;
        // Frame is the elapsed share of duration: with 4 frames and 400 ms, time 250 gives frame
        // 2, and time 400 gives 4, which is clamped to 3 and returns true.
        int frame = time * frames / duration;
        if (frame > frames - 1) {
            frame = frames - 1;
            flag1 = true;
        }
        anim.setRecordOffset(frame);
        anim.draw(drawX, drawY);
        return flag1;
    }

    /**
     * Projects the car at the given road slice and draws it. The slice's deltas are interpolated
     * by offset / 1000, depth divides x and y to reach the screen, and scale is 512 at full size;
     * then type, action, lean and timers choose the sprite frame.
     */
    final void draw(int slice) {
        if (active && (type != 1 || slot >= 0)) {
            int drawn = -1;
            int dx = Game.segmentDx[slice] * offset / 1000;
            int dz = Game.segmentDz[slice] * offset / 1000;
            int dy = Game.segmentDy[slice] * offset / 1000;
            int worldX = dx + x + Game.segmentX[slice];
            int depth = dz + Game.segmentZ[slice];
            int worldY = dy + Game.segmentY[slice];
            if (depth == 0) {
                depth = 1;
            }
            // 88 is the screen centre, half the 176-pixel width used by drawHealthBar's clip;
            // depth 640 gives scale 512, depth 1280 gives 256.
            int screenX = 88 + worldX * Game.focalLength / depth;
            int screenY = Game.horizonY - worldY * Game.focalLength / depth;
            int scale = 327680 / depth;
            // Wrecked means in a wreck action or out of health, for every type except 4 and 5.
            int wrecked = type != 5 && type != 4 && (action == 7 || action == 8 || getHealth() <= 0) ? 1 : 0;
            int frame = 0;
            int shadowFrame = 0;
            int flip = 0;
            if (type == 5) {
                shadowFrame = -1;
            } else if (type != 4 && type != 6) {
                if (type == 2) {
                    if (!oncoming) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }
                    shadowFrame = -1;
                } else if (type == 3) {
                    if (!passiveHit && action != 1 && action != 2 && action != 0) {
                        if (action != 3 && action != 4) {
                            if (action == 7 || action == 8) {
                                if (actionTime < 80) {
                                    if (action == 8) {
                                        frame = 31;
                                    } else {
                                        frame = 30;
                                    }
                                } else if (action == 7) {
                                    frame = 11;
                                } else {
                                    frame = 9;
                                }
                            }
                        } else if (actionTime > 0 && actionTime < 200) {
                            if (action == 3) {
                                frame = 31;
                            } else {
                                frame = 30;
                            }
                        } else {
                            // Body frames come in rows of five per pitch row, column 2 - lean,
                            // plus 15 with flags bit 1: pitchFrame 1, lean -1 and bit 1 give 5 + 3
                            // + 15 = 23.
                            frame = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                        }
                    } else {
                        frame = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                    }
                    shadowFrame = -1;
                } else if (type == 1) { // cop
                    // A type 1 car without an active hit uses frame 0 or 1 by lean, mirrored for
                    // negative lean; lean ±2 keeps frame 0.
                    if (!passiveHit && action != 1 && action != 2 && action != 0) {
                        if (action != 3 && action != 4) {
                            if (action == 7 || action == 8) {
                                if (altModel) {
                                    if (actionTime < 66) {
                                        frame = 8;
                                        if (action == 8) {
                                            frame = 6;
                                        }
                                    } else if (actionTime < 132) {
                                        frame = 9;
                                        if (action == 8) {
                                            frame = 5;
                                        }
                                    } else {
                                        frame = 33;
                                        if (action == 8) {
                                            frame = 32;
                                        }
                                    }
                                } else if (actionTime < 80) {
                                    // Without altModel the first 80 ms of a wreck show frame 2,
                                    // mirrored for action 8, before the burnt frames 9 and 11.
                                    frame = 2;
                                    if (action == 8) {
                                        flip = 1;
                                    }
                                } else {
                                    frame = 9;
                                    if (action == 7) {
                                        frame = 11;
                                    }
                                }
                            }
                        } else {
                            if (altModel) {
                                frame = 1;
                                flip = 1;
                            } else {
                                frame = 1;
                                if (actionTime > 0 && actionTime < 200) {
                                    frame = 2;
                                }
                            }
                            if (action == 3) {
                                flip = flip == 0 ? 1 : 0;
                            }
                        }
                    } else if (lean == 0) {
                        frame = 0;
                    } else if (lean == 1) {
                        frame = 1;
                    } else if (lean == -1) {
                        frame = 1;
                        flip = 1;
                    }
                    shadowFrame = -1;
                }
            } else {
                shadowFrame = -1;
                frame = 0;
            }
            // Only type 0 keeps shadowFrame 0; every other branch sets -1, and the shadow is drawn
            // only on the near slices 0 to 5 while not wrecked.
            if (slice <= 5 && wrecked == 0 && shadowFrame >= 0) {
                if (type == 2) {}
                int shadowW;
                int shadowH;
                int shadowAx;
                int shadowAy;
                // Below full size the shadow is shrunk and kept at least one pixel on each side.
                if (scale < 512) {
                    shadowW = Game.frameWidths[0][shadowFrame] * scale >> 9;
                    shadowH = Game.frameHeights[0][shadowFrame] * scale >> 9;
                    shadowAx = Game.frameAnchorX[0][shadowFrame] * scale >> 9;
                    shadowAy = Game.frameAnchorY[0][shadowFrame] * scale >> 9;
                    if (shadowW < 1) {
                        shadowW = 1;
                    }
                    if (shadowH < 1) {
                        shadowH = 1;
                    }
                } else {
                    shadowW = Game.frameWidths[0][shadowFrame];
                    shadowH = Game.frameHeights[0][shadowFrame];
                    shadowAx = Game.frameAnchorX[0][shadowFrame];
                    shadowAy = Game.frameAnchorY[0][shadowFrame];
                }
                Game.drawScaled(Game.carImages[0][shadowFrame], scale, Game.frameWidths[0][shadowFrame], screenX,
                        screenY - this.yOffset, shadowAx, shadowAy, flip, Game.segmentClip[slice], shadowW, shadowH,
                        Game.frameWidths[0][shadowFrame], Game.frameHeights[0][shadowFrame]);
            }
            int topY = worldY + altitude;
            // The body is raised by altitude, so a jumping car separates from its shadow.
            int bodyY = Game.horizonY - topY * Game.focalLength / depth;
            if (wrecked != 0 && (actionTime >= 80 || altModel)) {
                // Burnt frames: record 0 until 160 ms into the action, then record 1.
                int burnFrame = actionTime - 80 <= 80 ? 0 : 1;
                if (type == 3) {
                    anims[1].data = Game.animData[15];
                    anims[1].setSequence(frame);
                    anims[1].setRecordOffset(burnFrame);
                    anims[1].draw(screenX, bodyY);
                } else if (type == 1) {
                    if (altModel) {
                        Game.player.anims[0].setSequence(frame);
                        Game.player.anims[0].draw(screenX, bodyY);
                    } else {
                        anims[0].data = Game.animData[15];
                        anims[0].setSequence(frame);
                        anims[0].setRecordOffset(burnFrame);
                        anims[0].draw(screenX, bodyY);
                    }
                }
            } else if (type == 3) {
                anims[0].data = Game.animData[27];
                anims[0].setSequence(frame);
                anims[0].draw(screenX, bodyY);
            } else if (type != 4 && type != 2 && type != 1 && type != 6) {
                if (type == 5) {
                    Game.resetClip();
                    AnimationPlayer helicopterAnim = Game.helicopter.anims[0];
                    // The helicopter bobs up and down by the sine of tick / 5, and stops bobbing
                    // once the race is over.
                    int phase = (int) (Math.abs(Game.tick) / 5L % 256L);
                    if (Game.raceOver) {
                        phase = 0;
                    }
                    int hover = Game.tableSin(phase) * 10 >> 12;
                    if (Game.beamActive) {
                        // The beam blinks on alternate frames only while beamColor holds the value
                        // updateChase sets for 3000-5000 ms; it draws as a two-pixel line from the
                        // helicopter to just above the player.
                        int visible = (Game.frameCount & 1) == 0 ? 1 : 0;
                        if (Game.beamColor != 16711680) {
                            visible = 1;
                        }
                        if (Game.raceOver) {
                            visible = 1;
                        }
                        int beamX = Game.beamX;
                        // The beam's end is projected from beamX on this same slice, so it lands
                        // where the player is drawn.
                        int beamScreenX = 88 + (Game.segmentDx[slice] * offset / 1000 + Game.beamX + Game.segmentX[slice])
                                * Game.focalLength / depth;
                        if (visible != 0) {
                            Game.graphics.setColor(Game.beamColor);
                            for (int k = 0; k < 2; k++) {
                                Game.graphics.drawLine(screenX + k, bodyY + hover, beamScreenX + k,
                                        Game.playerScreenY - 8);
                            }
                        }
                        if (Game.beamAnim.sequenceIndex >= 0 && !Game.beamAnim.finished) {
                            Game.beamAnim.draw(beamScreenX, Game.playerScreenY - 8);
                        }
                    }
                    helicopterAnim.finished = false;
                    helicopterAnim.draw(screenX, bodyY + hover);
                }
            } else {
                int scaledWidth;
                int scaledHeight;
                int scaledAnchorX;
                int scaledAnchorY;
                // Below full size the sprite is shrunk with one-pixel minimums; at or above it the
                // scale is pinned to 512 so near cars are never enlarged.
                if (scale < 512) {
                    scaledWidth = frameWidths[frame] * scale >> 9;
                    scaledHeight = frameHeights[frame] * scale >> 9;
                    scaledAnchorX = frameAnchorX[frame] * scale >> 9;
                    scaledAnchorY = frameAnchorY[frame] * scale >> 9;
                    if (scaledWidth < 1) {
                        scaledWidth = 1;
                    }
                    if (scaledHeight < 1) {
                        scaledHeight = 1;
                    }
                } else {
                    scale = 512;
                    scaledWidth = frameWidths[frame];
                    scaledHeight = frameHeights[frame];
                    scaledAnchorX = frameAnchorX[frame];
                    scaledAnchorY = frameAnchorY[frame];
                    if (type == 1 || type == 3) {
                        bodyY -= Game.player.yOffset;
                    }
                }
                // Far oncoming cars in headlight mode are drawn only as two lights, each four
                // times the light sprite and spread a third of the car's width to each side.
                if (Game.showHeadlights && oncoming && scale < 128) {
                    // far oncoming cars are drawn as a pair of headlights
                    int rwC = scaledWidth / 3;
                    // rhC lowers the lights to a quarter of the car's height below the light
                    // sprite's anchor.
                    int rhC = scaledHeight / 4;
                    int lightW = Game.frameWidths[0][1] * scale >> 9;
                    int lightH = Game.frameHeights[0][1] * scale >> 9;
                    int lightAx = Game.frameAnchorX[0][1] * scale >> 9;
                    int lightAy = Game.frameAnchorY[0][1] * scale >> 9;
                    scaledWidth = lightW * 4;
                    scaledHeight = lightH * 4;
                    int bigAx = lightAx * 4;
                    int bigAy = lightAy * 4;
                    int xo = bigAx - rwC;
                    int yo = bigAy + rhC;
                    if (scaledWidth < 1) {
                        scaledWidth = 1;
                    }
                    if (scaledHeight < 1) {
                        scaledHeight = 1;
                    }
                    Game.drawScaled(Game.carImages[0][1], scale, Game.frameWidths[0][1], screenX, bodyY - this.yOffset,
                            xo, yo, flip, Game.segmentClip[slice], scaledWidth, scaledHeight, Game.frameWidths[0][1],
                            Game.frameHeights[0][1]);
                    Game.drawScaled(Game.carImages[0][1], scale, Game.frameWidths[0][1], screenX, bodyY - this.yOffset,
                            xo + 2 * rwC, yo, flip, Game.segmentClip[slice], scaledWidth, scaledHeight, Game.frameWidths[0][1],
                            Game.frameHeights[0][1]);
                } else {
                    drawn = Game.drawScaled(images[frame], scale, frameWidths[frame], screenX, bodyY - this.yOffset,
                            scaledAnchorX, scaledAnchorY, flip, Game.segmentClip[slice], scaledWidth, scaledHeight, frameWidths[frame],
                            frameHeights[frame]);
                }
                // Near oncoming cars get two full-size lights on top of the body at the same side
                // offsets.
                if (Game.showHeadlights && oncoming && scale >= 128) {
                    int rwC = scaledWidth / 3;
                    int rhC = scaledHeight / 4;
                    int wC = Game.frameWidths[0][1];
                    int hC = Game.frameHeights[0][1];
                    int xo = Game.frameAnchorX[0][1] - rwC;
                    int yo = Game.frameAnchorY[0][1] + rhC;
                    Game.drawScaled(Game.carImages[0][1], 512, wC, screenX - xo, bodyY - this.yOffset - yo, 0, 0, flip,
                            Game.segmentClip[slice], wC, hC, wC, hC);
                    Game.drawScaled(Game.carImages[0][1], 512, wC, screenX - (xo + 2 * rwC), bodyY - this.yOffset - yo,
                            0, 0, flip, Game.segmentClip[slice], wC, hC, wC, hC);
                }
            }
            // The marker set is added only when drawScaled's return value lies strictly between 0
            // and 512.
            if (type == 6 && drawn > 0 && drawn < 512) {
                drawMarking(drawn, screenX, bodyY, 29, 66, 31, 66, 36, 65, 40, 64);
            }
            if (type == 3 || type == 2 || type == 1) {
                // Side hits and wrecks play a 400 ms effect over the car, chosen by action.
                if (action == 3 || action == 4 || action == 7 || action == 8) {
                    int effect = 0;
                    if (action == 3) {
                        effect = 13;
                    } else if (action == 4) {
                        effect = 14;
                    } else if (action == 7) {
                        effect = 16;
                    } else if (action == 8) {
                        effect = 15;
                    }
                    if (effect != 0 && actionTime < 400) {
                        clipToRegion(Game.player.anims[1], effect, screenX, bodyY, actionTime, 400);
                    }
                }
                // Health bars are not drawn for traffic, the player type or parked cars (state 4).
                if (type != 2 && type != 0 && aiState != 4) {
                    drawHealthBar(slice);
                }
                // Smoke is added only for cars at full size.
                if (type != 2 && scale == 512) {
                    drawSmoke(screenX, bodyY);
                }
            }
            return;
        }
    }

    /**
     * Draws the health display for rivals and type 3 cars: off-screen cars that are level or
     * behind get a blinking edge arrow, on-screen ones within 1200 ahead get a status icon and a
     * bar clipped in proportion to health.
     */
    private final void drawHealthBar(int slice) {
        if (Game.gameTime <= Game.gameTimeLimit && active && slot >= 0) {
            int dx = Game.segmentDx[slice] * offset / 1000;
            int dz = Game.segmentDz[slice] * offset / 1000;
            int dy = Game.segmentDy[slice] * offset / 1000;
            int worldX = dx + x + Game.segmentX[slice];
            int depth = dz + Game.segmentZ[slice];
            // Unlike draw, the projection here already includes altitude, so the bar follows a
            // jumping car.
            int worldY = dy + Game.segmentY[slice] + altitude;
            if (depth == 0) {
                depth = 1;
            }
            int l1 = 88 + worldX * Game.focalLength / depth;
            int i2 = Game.horizonY - worldY * Game.focalLength / depth;
            int j2 = 327680 / depth;
            if (getHealth() > 0) {
                int onScreen = 1;
                int flag1 = type != 1 && type != 3 ? 0 : 1;
                int k2 = distanceToPlayer();
                int flag2 = k2 >= 0 && k2 <= 1200 ? 1 : 0;
                if (flag1 != 0) {
                    // flag3 is true for the first 50 ms of every 100 ms, which makes the arrows
                    // blink.
                    int flag3 = Game.now % 100L < 50L ? 1 : 0;
                    if (type == 1) {
                        Game.graphics.setColor(16711680);
                    } else {
                        Game.graphics.setColor(255);
                    }
                    if (k2 >= -250) {
                        int originalX = l1;
                        // Cars beyond either side of the 176-pixel screen are replaced by a
                        // triangle near the bottom corner, pointing out of the screen.
                        if (l1 >= 176 && !Game.raceOver) {
                            onScreen = 0;
                            if (flag3 != 0 && k2 <= 0) {
                                l1 = 164;
                                i2 = 158;
                                Game.fillTriangle(l1, i2 + 6, l1, i2 - 6, l1 + 12, i2);
                            }
                        } else if (l1 <= 0 && !Game.raceOver) {
                            onScreen = 0;
                            if (flag3 != 0 && k2 <= 0) {
                                l1 = 12;
                                i2 = 158;
                                Game.fillTriangle(l1, i2 + 6, l1, i2 - 6, l1 - 12, i2);
                            }
                        } else if (type == 1) {
                            // The icon sequence is 3 plus the slot's marker value, and it blinks
                            // on odd frames while that value is 2 or less.
                            int j3 = slotStats[slot][6];
                            int l2 = 3 + j3;
                            int l3 = j3 > 2 ? 0 : Game.frameCount & 1;
                            // In mode 3 the icon is hidden while the bar is shown and a fixed
                            // per-slot icon is used otherwise.
                            if (Game.raceOptions[2] == 3) {
                                if (flag2 != 0) {
                                    l2 = -1;
                                } else {
                                    l2 = slot == 0 ? 17 : 19;
                                    l3 = 0;
                                }
                            }
                            if (l2 != -1) {
                                Game.hudAnim.setSequence(l2);
                                Game.hudAnim.setRecordOffset(l3);
                                Game.hudAnim.draw(l1, i2 + (-32 * j2 >> 9));
                            }
                        }
                    }
                }
                if (!Game.raceOver && flag1 != 0 && onScreen != 0 && flag2 != 0) {
                    int i3 = i2 + (-32 * j2 >> 9);
                    int k3;
                    if (Game.raceOptions[2] == 3) {
                        k3 = slot == 0 ? 18 : 20;
                    } else {
                        k3 = 15;
                    }
                    Game.hudAnim.setSequence(k3);
                    Game.hudAnim.draw(l1, i3);
                    Game.hudAnim.setSequence(16);
                    int barHeight = Game.hudAnim.getFrameHeight();
                    // The bar's visible height is health share times the frame height: 50 of 100
                    // with a 20-pixel frame gives 10 rows, clipped starting 20 rows above the icon
                    // centre.
                    int i4 = getHealth() * barHeight / slotStats[slot][5];
                    Game.resetClip();
                    if (i4 > 0) {
                        Game.setClip(0, i3 - barHeight / 2 - i4, 176, i4);
                        Game.hudAnim.draw(l1, i3);
                    }
                    Game.resetClip();
                }
            }
        }
    }

    /**
     * Draws the player's car at the fixed screen column 88 plus shake, with boost flames, landing
     * dust, debris, crash and hit effects picked from action and timers. It also stores the car's
     * screen point in Game.playerScreenX and Y, which draw uses to aim the helicopter beam.
     */
    final void drawSprites(int slice) {
        int j = Game.segmentDx[slice] * offset / 1000;
        int k = Game.segmentDz[slice] * offset / 1000;
        int l = Game.segmentDy[slice] * offset / 1000;
        int i1 = j + x + Game.segmentX[slice];
        int j1 = k + Game.segmentZ[slice];
        int k1 = l + Game.segmentY[slice];
        int l1 = 88 + shakeX;
        int i2 = Game.horizonY - k1 * Game.focalLength / j1 + shakeY;
        int flag = 0;
        int flame = 0;
        // A landing starts sequence 17 once, and that dust keeps the flame slot until it finishes.
        if (landed) {
            anims[1].setSequence(17);
            landed = false;
            flag = 1;
        } else if (anims[1].sequenceIndex == 17 && !anims[1].finished) {
            flag = 1;
        } else if (Game.nitroTimer > 300 && (flags & 4) == 0) {
            if (boostLevel < 2) {
                if (Game.nitroTimer == 4000 || action == 0 && anims[1].sequenceIndex > 8 && anims[1].finished) {
                    if (!altModel) {
                        anims[1].setSequence(5);
                    } else {
                        anims[1].setSequence(7);
                    }
                    anims[2].setSequence(5);
                }
                flag = 1;
            } else {
                if (Game.nitroTimer == 4000 || action == 0 && anims[1].sequenceIndex > 8 && anims[1].finished) {
                    if (!altModel) {
                        anims[1].setSequence(6);
                    } else {
                        anims[1].setSequence(8);
                    }
                    anims[2].setSequence(5);
                }
                flag = 1;
            }
            if (Game.simpleMode) {
                flag = 0;
            }
        } else if (Game.nitroTimer > 0 && (flags & 4) == 0) {
            if (anims[2].sequenceIndex != 5) {
                anims[2].setSequence(5);
            }
            if (!anims[2].finished) {
                flame = 1;
            }
        }
        // While airborne, anims[1] shows the sequence matching the lean, replacing the flame for
        // this frame.
        if ((flags & 2) != 0) {
            if (altModel) {
                anims[1].setSequence(20);
            } else {
                anims[1].setSequence(2 - lean);
            }
            anims[1].draw(l1, i2);
        }
        if (anims[3].data != null && !anims[3].finished) {
            // Debris moves from the car by debrisDx and debrisDy per 40 ms of debrisTime, upward
            // on screen for positive dy.
            int j2 = l1 + Game.debrisDx * Game.debrisTime / 40;
            int k2 = i2 - Game.debrisDy * Game.debrisTime / 40;
            anims[3].draw(j2, k2);
        }
        int l2 = k1 + altitude;
        int i3 = 88 + shakeX;
        int j3 = Game.horizonY - l2 * Game.focalLength / j1 + shakeY;
        Game.playerScreenX = i3;
        Game.playerScreenY = j3;
        // The normal frame: pitchFrame 2 and lean 2 give 10 + 0 = 10, or 25 with flags bit 1.
        int k3 = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
        // Looking back uses only the first row, one column to the side, clamped to column 0.
        if (Game.lookBack) {
            int l3 = 2 - lean - 1;
            if (l3 < 0) {
                l3 = 0;
            }
            k3 = l3 + ((flags & 1) != 0 ? 15 : 0);
        } else if (altModel && (flags & 2) != 0) {
            k3 = 30;
        } else if (altModel && boostLevel >= 1 && lean == 0) {
            k3 = 30;
        }
        if (action != 0 && !passiveHit) {
            if (action == 1) {
                anims[0].setSequence(k3);
                anims[0].draw(i3, j3 - yOffset);
            } else if (action != 3 && action != 4) {
                if (action != 5 && action != 6) {
                    if (action == 2) {
                        anims[0].setSequence(pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0));
                        anims[0].draw(i3, j3 - yOffset);
                        if (actionTime < 560) {
                            int direction;
                            int effect;
                            if (hitSide == 1) {
                                // The ram effect is placed at stats[7], stats[8] from the car,
                                // mirrored by the side that hitSide recorded, and is hidden while
                                // nitro runs.
                                direction = -1;
                                effect = 13;
                            } else {
                                direction = 1;
                                effect = 14;
                            }
                            if (Game.nitroTimer <= 0) {
                                clipToRegion(Game.player.anims[1], effect, i3 + stats[7] * direction,
                                        j3 + stats[8] * direction, actionTime, 560);
                            }
                        }
                        drawSmoke(i3, j3 - yOffset);
                    } else if (action == 9) {
                        int drawBody = 1;
                        int effect = 15;
                        // The crash effect and frames face the side of the road the car is on.
                        if (x < 0) {
                            effect = 16;
                        }
                        int crashFrame;
                        if (altModel) {
                            if (actionTime < 146) {
                                crashFrame = 8;
                                if (x > 0) {
                                    crashFrame = 6;
                                }
                            } else if (actionTime < 292) {
                                crashFrame = 9;
                                if (x > 0) {
                                    crashFrame = 5;
                                }
                            } else {
                                crashFrame = 33;
                                if (x > 0) {
                                    crashFrame = 32;
                                }
                            }
                        } else if (actionTime < 176) {
                            // Without altModel the car shows a tumbling frame for 176 ms and then
                            // a burnt frame from anims[1] instead of the body.
                            crashFrame = 30;
                            if (x < 0) {
                                crashFrame = 31;
                            }
                        } else {
                            crashFrame = 11;
                            if (x < 0) {
                                crashFrame = 9;
                            }
                            anims[1].setSequence(crashFrame);
                            anims[1].setRecordOffset(1);
                            anims[1].draw(i3, j3);
                            drawBody = 0;
                        }
                        if (drawBody != 0) {
                            anims[0].setSequence(crashFrame);
                            anims[0].draw(i3, j3);
                        }
                        // After 176 ms a 586 ms smoke effect plays over the wreck.
                        if (actionTime >= 176) {
                            int smokeElapsed = actionTime - 176;
                            if (smokeElapsed < 586) {
                                int lift = -40;
                                if (altModel) {
                                    lift = 0;
                                }
                                clipToRegion(Game.player.anims[1], effect, i3, j3 + lift, smokeElapsed, 586);
                            }
                        }
                        drawSmoke(i3, j3 - yOffset);
                    }
                } else {
                    int j4;
                    if (altModel) {
                        j4 = 8;
                        if (action == 5) {
                            j4 = 6;
                        }
                    } else {
                        // baseFrame is computed but the frame used after 175 ms is recomputed
                        // after lean is changed.
                        int baseFrame = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                        if (actionTime < 175) {
                            if (action == 5) {
                                j4 = 31;
                            } else {
                                j4 = 30;
                            }
                        } else {
                            if (action == 5) {
                                // After 175 ms of a wall hit, drawing writes lean itself, tilting
                                // the car away from the wall it struck.
                                lean = -1;
                            } else {
                                lean = 1;
                            }
                            j4 = pitchFrame * 5 + (2 - lean) + ((flags & 1) != 0 ? 15 : 0);
                        }
                    }
                    anims[0].setSequence(j4);
                    anims[0].draw(i3, j3);
                    if (actionTime < 175) {
                        int effect;
                        int direction;
                        if (action == 5) {
                            effect = 13;
                            direction = -1;
                        } else {
                            effect = 14;
                            direction = 1;
                        }
                        if (Game.nitroTimer <= 0) {
                            clipToRegion(Game.player.anims[1], effect, i3 + stats[7] * direction,
                                    j3 + stats[8] * direction, actionTime, 175);
                        }
                    }
                    drawSmoke(i3, j3 - yOffset);
                }
            } else {
                int j4;
                if (altModel) {
                    j4 = 8;
                    if (action == 3) {
                        j4 = 6;
                    }
                } else if (actionTime >= 0 && actionTime < 200) {
                    j4 = 30;
                    if (action == 3) {
                        j4 = 31;
                    }
                } else {
                    j4 = pitchFrame * 5 + 3;
                    if (action == 4) {
                        j4 = pitchFrame * 5 + 1;
                    }
                }
                anims[0].setSequence(j4);
                anims[0].draw(i3, j3 - yOffset);
                if (Game.nitroTimer <= 0) {
                    int k4 = 13;
                    if (action == 4) {
                        k4 = 14;
                    }
                    if (actionTime < 400) {
                        clipToRegion(Game.player.anims[1], k4, i3, j3, actionTime, 400);
                    }
                }
                drawSmoke(i3, j3 - yOffset);
            }
        } else {
            anims[0].setSequence(k3);
            anims[0].draw(i3, j3 - yOffset);
            drawSmoke(i3, j3 - yOffset);
        }
        if (Math.abs(lean) == 2 && !altModel) {
            // The full-lean overlay is restarted only when its sequence differs or the car has
            // just reached full lean.
            if (lean == 2 && (anims[4].sequenceIndex != 1 || Math.abs(prevLean) != 2)) {
                anims[4].setSequence(1);
            } else if (lean == -2 && (anims[4].sequenceIndex != 0 || Math.abs(prevLean) != 2)) {
                anims[4].setSequence(0);
            }
            anims[4].draw(i3, j3);
        }
        // At full lean the nitro flame is hidden.
        if (Math.abs(lean) == 2 && Game.nitroTimer > 300 && !altModel) {
            flag = 0;
        }
        if (flag == 1 && action != 9 && (flags & 2) == 0 || flame == 1) {
            int k5 = 0;
            int i6 = 0;
            // During nitro the flame shifts 14 pixels per lean step sideways, or 3 per step
            // downward with altModel.
            if (Game.nitroTimer > 300) {
                if (!altModel) {
                    k5 = -lean * 14;
                } else {
                    i6 = -Math.abs(lean) * 3;
                }
            }
            if (flame != 0) {
                anims[2].draw(i3, j3);
            }
            if (flag != 0) {
                anims[1].draw(i3 + k5, j3 + i6);
            }
        }
        // In mode 3 a set of markers is drawn under the player, shifted 3 pixels at full lean.
        if (action != 9 && Game.raceOptions[2] == 3) {
            int shift = 0;
            if (lean == 2) {
                shift = 3;
            } else if (lean == -2) {
                shift = -3;
            }
            drawMarking(512, i3, j3, -14 + shift, 42, -5 + shift, 42, 5 + shift, 42, 14 + shift, 42);
        }
    }

    /**
     * Plays the off-road smoke while the car is off the road and moving: sequence 2 or 3 by side
     * just past the edge, sequence 4 further out. smokeTime loops over 320 ms, restarting when
     * clipToRegion reaches the last frame.
     */
    private final void drawSmoke(int smokeX, int smokeY) {
        if ((flags & 4) != 0 && speed > 0) {
            int k;
            if (edgeState == 2) {
                if (x < 0) {
                    k = 2;
                } else {
                    k = 3;
                }
            } else {
                k = 4;
            }
            if (clipToRegion(Game.player.anims[2], k, smokeX, smokeY, smokeTime, 320)) {
                smokeTime = 0;
            } else {
                smokeTime += Game.frameDelta;
            }
        } else {
            smokeTime = 0;
        }
    }

    /**
     * Moves the car to a given point and then distance units along the track, wrapping segments:
     * segment 10 offset 900 with distance 250 ends at segment 11 offset 150.
     */
    final void placeAt(int newSegment, int newOffset, int distance) {
        segment = newSegment;
        offset = newOffset;
        advanceTrack(distance);
        distanceStep = offset - prevOffset;
    }

    /**
     * Overlap of two centred spans; touching at this span's right edge counts, touching at its
     * left edge does not.
     */
    private final boolean spansOverlap(int center, int half, int otherCenter, int otherHalf) {
        boolean overlap = true;
        if (center + half < otherCenter - otherHalf) {
            overlap = false;
        }
        if (center - half >= otherCenter + otherHalf) {
            overlap = false;
        }
        return overlap;
    }

    /**
     * Appends to result every car that is ahead of this one by 0 up to range along the track, and
     * returns the new count; result must have room for all of them.
     */
    private final int collectNearby(Car[] cars, Car[] result, int count, int range) {
        for (int k = 0; k < cars.length; k++) {
            int tDist = trackDistance(cars[k], this);
            if (tDist >= 0 && tDist < range) {
                result[count++] = cars[k];
            }
        }
        return count;
    }

    /**
     * Returns this car's position minus the player's, taking the shorter way round the lap: with
     * 100 segments, player at segment 98 and this at segment 2, the raw -96000... becomes 4000,
     * meaning 4000 ahead.
     */
    final int distanceToPlayer() {
        Car player = Game.player;
        int distance = (player.segment - segment) * 1000;
        if (Math.abs(distance) > Game.segmentCount * 1000 / 2) {
            if (distance > 0) {
                distance -= Game.segmentCount * 1000;
            } else {
                distance += Game.segmentCount * 1000;
            }
        }
        return -(distance + (player.offset - offset));
    }

    /**
     * Same as distanceToPlayer but against the player's previous position, so it matches the
     * player's state before this frame's move.
     */
    private final int prevDistanceToPlayer() {
        Car player = Game.player;
        int distance = (player.prevSegment - segment) * 1000;
        if (Math.abs(distance) > Game.segmentCount * 1000 / 2) {
            if (distance > 0) {
                distance -= Game.segmentCount * 1000;
            } else {
                distance += Game.segmentCount * 1000;
            }
        }
        return -(distance + (player.prevOffset - offset));
    }

    /**
     * Moves from toward to by a share that depends on dt and rate: with rate 2048 and dt 50 the
     * step is (to - from) / 125 × 50, so 0 to -250 steps to -100; a step of 0 or one that would
     * overshoot lands on to.
     */
    private static final int approach(int from, int to, int dt, int rate) {
        int step = (to - from) * dt * rate / 256000;
        if (Math.abs(to - from) >= Math.abs(step) && step != 0) {
            return from + step;
        }
        return to;
    }

    /**
     * Only cars with a slot have real health; the player, traffic and slotless cars always report
     * 100.
     */
    final int getHealth() {
        if (this == Game.player) {
            return 100;
        }
        if (type == 2) {
            return 100;
        }
        if (slot >= 0) {
            return slotStats[slot][4];
        }
        return 100;
    }

    /**
     * Takes damage from the slot's health for type 1 and type 3 cars only, never going below 0;
     * every other type ignores damage.
     */
    private final void HealthCheck(int damage) {
        if (type == 1 || type == 3) {
            slotStats[slot][4] -= damage;
            if (slotStats[slot][4] < 0) {
                slotStats[slot][4] = 0;
            }
        }
    }

    final void resetHealth() {
        slotStats[slot][4] = slotStats[slot][5];
    }

    /**
     * Returns the lateral speed per second that would cover the distance to targetX this frame,
     * capped at rate: rate 800, dt 50 and a gap of 25 return 25 × 1000 / 50 = 500.
     */
    private final int steerToward(int targetX, int rate, int dt) {
        if (dt == 0) {
            return 0;
        }
        int maxStep = rate * dt / 1000;
        Math.abs(x - targetX);
        if (x == targetX) {
            return 0;
        }
        int step;
        if (x < targetX) {
            if (targetX - x > maxStep) {
                step = maxStep;
            } else {
                step = targetX - x;
            }
        } else if (x - targetX > maxStep) {
            step = -maxStep;
        } else {
            step = -(x - targetX);
        }
        return step * 1000 / dt;
    }

    /**
     * Sets up rivals for the race mode in raceOptions[2]. Mode 1 has one slot and no rivals; modes
     * 0, 2 and 3 start rival 0 with the last slot 4000 ahead of the player, and modes 2 and 3 also
     * retune the slot table and double both rivals' stats[4].
     */
    static final void initRivals() {
        int mode = Game.raceOptions[2];
        if (mode != 0 && mode != 2 && mode != 3) {
            if (mode == 1) {
                Game.rivalSlotCount = 1;
                for (int k = 0; k < 2; k++) {
                    Game.rivals[k].active = false;
                }
            }
        } else {
            Game.rivals[1].active = false;
            Car rival = Game.rivals[0];
            rival.slot = Game.rivalSlotCount - 1;
            rival.active = true;
            rival.placeAt(Game.player.segment, Game.player.offset, 4000);
            rival.x = 0;
            rival.setState(0);
            rival.speed = 0;
            rival.resetHealth();
            if (mode == 2) {
                for (int k = 0; k < Game.rivalSlotCount; k++) {
                    // Mode 2 triples every slot's clock limit and halves its ram charge.
                    slotStats[k][2] *= 3; //time
                    slotStats[k][1] *= 50;
                    slotStats[k][1] /= 100;
                }
                for (int k = 0; k < 2; k++) {
                    Game.rivals[k].stats[4] *= 200;
                    Game.rivals[k].stats[4] /= 100;
                }
            } else if (mode == 3) {
                for (int k = 0; k < Game.rivalSlotCount; k++) {
                    if (k != 0) {
                        slotStats[k][2] /= 3;
                    } else {
                        // In mode 3 slot 0 gets ten times the clock, half the charge and 350
                        // health while the other slots get a third of the clock; the
                        // multiplications change slotStats in place each time this runs.
                        slotStats[0][2] *= 10;
                        slotStats[0][1] *= 50;
                        slotStats[0][1] /= 100;
                        slotStats[0][5] = 350;
                        slotStats[0][4] = slotStats[k][5];
                    }
                }
                for (int k = 0; k < 2; k++) {
                    Game.rivals[k].stats[4] *= 200;
                    Game.rivals[k].stats[4] /= 100;
                }
            }
        }
    }

    /**
     * Brings the next rival slot into play in modes 0, 2 and 3. It scans slots while their marker
     * is at least 0, stopping early at one still in play unless ignoreActive, and takes the slot
     * before that point; a free rival car (or, with both busy, the one farther from the player,
     * whose slot gets marker -2) is reset 8000 ahead in a free lane at its slot's speed.
     */
    private final void respawnRival(Car wrecked, boolean ignoreActive) {
        if (Game.raceOptions[2] == 0 || Game.raceOptions[2] == 2 || Game.raceOptions[2] == 3) {
            int next;
            for (next = 0; next < Game.rivalSlotCount && slotStats[next][6] >= 0; next++) {
                if (!ignoreActive) {
                    int inPlay = 0;
                    for (int k = 0; k < 2; k++) {
                        if (Game.rivals[k].slot == next && (Game.rivals[k].active || Game.rivals[k].getHealth() > 0)) {
                            inPlay = 1;
                            break;
                        }
                    }
                    if (inPlay != 0) {
                        break;
                    }
                }
            }
            int nextSlot = next - 1;
            if (nextSlot < 0) {
                return;
            }
            // Nothing happens when a rival car already holds that slot.
            for (int k = 0; k < 2; k++) {
                if (Game.rivals[k].slot == nextSlot) {
                    if (Game.rivals[k].active && Game.rivals[k].getHealth() <= 0) {}
                    return;
                }
            }
            int free;
            for (free = 0; free < 2 && Game.rivals[free].active; free++) {}
            if (free == 2) {
                int firstDistance = Game.rivals[0].distanceToPlayer();
                if (Math.abs(Game.rivals[1].distanceToPlayer()) < Math.abs(firstDistance)) {
                    free = 0;
                } else {
                    free = 1;
                }
                slotStats[Game.rivals[free].slot][6] = -2;
            }
            Car rival = Game.rivals[free];
            rival.spawnAt(0, 0);
            rival.slot = nextSlot;
            rival.placeAt(Game.player.segment, Game.player.offset, 8000);
            rival.setState(0);
            // The lane tables are rebuilt from this car's position, not the respawned rival's.
            updateLaneOccupancy(false);
            int lane = findFreeLane(0);
            rival.x = lane >= 0 ? laneX[lane] : rival.x;
            rival.active = true;
            // Starting speed is the player's speedTable[3] scaled by the slot's factor out of 256:
            // 20000 with factor 200 gives 15625.
            rival.speed = Game.player.speedTable[3] * slotStats[rival.slot][0] >> 8;
            rival.resetHealth();
            return;
        }
        if (Game.raceOptions[2] == 1) {}
    }

    private final void startRaceClock() {
        // Only starts a clock that is stopped at -1, so a running clock is never reset here.
        if (raceClock == -1) {
            raceClock = 0;
        }
    }

    private final void addLapTime(int dt) {
        raceClock += dt;
    }

    private final boolean clockExpired() {
        return raceClock >= slotStats[slot][2];
    }

    private final void checkFinish() {
        // Once the player is level with or ahead of this car it switches to chasing (state 1) with
        // its clock started and ram charge emptied.
        if (distanceToPlayer() <= 0 && aiState != 1) {
            startRaceClock();
            boostCharge = 0;
            setState(1);
        }
    }

    private final void checkWin() {
        // A car 17000 or more ahead of the player parks in state 3 and the player-speed samples
        // restart.
        if (distanceToPlayer() >= 17000) {
            Game.speedSampleTime = 0;
            Game.speedSampleCount = 0;
            Game.speedSampleSum = 0;
            setState(3);
        }
    }

    /**
     * A ram needs at least 5 health and a full charge.
     */
    private final boolean canUseBoost() {
        if (getHealth() < 5) {
            return false;
        }
        if (boostCharge >= slotStats[slot][1]) {
            return true;
        }
        return false;
    }

    private final void addBoost(int dt) {
        boostCharge += dt;
        if (boostCharge >= slotStats[slot][1]) {
            boostCharge = slotStats[slot][1];
        }
    }

    /**
     * Returns the lane whose band contains the whole car, or fallback when the car straddles
     * lanes.
     */
    private final int findLane(int fallback) {
        int left = x - stats[5] / 2;
        int right = x + stats[5] / 2;
        for (int lane = 0; lane < laneCount; lane++) {
            int laneLeft = laneX[lane] - Game.laneWidth / 2;
            int laneRight = laneX[lane] + Game.laneWidth / 2;
            if (left >= laneLeft && right <= laneRight) {
                return lane;
            }
        }
        return fallback;
    }

    /**
     * Rebuilds the shared lane tables around this car: lane centres, the current lanes of this car
     * and the player, and which lanes traffic within 20000 ahead blocks. A narrow segment within
     * the next eight blocks the outer lanes, and with blockAroundPlayer lanes around the player
     * are blocked too.
     */
    private final void updateLaneOccupancy(boolean blockAroundPlayer) {
        byte lanes = Game.laneSlots;
        int laneWidth = Game.laneWidth;
        int halfLane = Game.laneWidth >> 1;
        int halfRoad = Game.roadHalfWidth;
        int firstX = Game.firstLaneX;
        int narrowAhead = 0;
        for (int seg = segment; seg < segment + 8; seg++) {
            int wrapped = seg % Game.segmentCount;
            if ((Game.segmentFlags[wrapped] & 0x10) != 0) {
                narrowAhead = 1;
            }
        }
        int noLane = -1;
        laneCount = lanes;
        // Lanes are evenly spaced from firstLaneX: -750 with width 500 gives -750, -250, 250 and
        // 750.
        laneX[0] = firstX;
        for (int lane = 1; lane < laneCount; lane++) {
            laneX[lane] = laneX[lane - 1] + laneWidth;
        }
        currentLane = findLane(currentLane);
        playerLane = Game.player.findLane(playerLane);
        int nearbyCount = collectNearby(Game.traffic, nearbyCars, 0, 20000);
        for (int lane = 0; lane < laneCount; lane++) {
            laneBlocked[lane] = false;
            for (int k = 0; k < nearbyCount; k++) {
                // A lane is blocked when a nearby car's span touches the central quarter of its
                // width (halfLane / 2 either side).
                if (spansOverlap(laneX[lane], halfLane / 2, nearbyCars[k].x, nearbyCars[k].stats[5] / 2)) {
                    laneBlocked[lane] = true;
                    break;
                }
            }
        }
        if (narrowAhead != 0) {
            laneBlocked[0] = true;
            laneBlocked[3] = true;
        }
        if (blockAroundPlayer) {
            int myX = x;
            int playerX = Game.player.x;
            short playerWidth = Game.player.stats[5];
            // Level with the player, lanes on the player's far side are blocked (except the
            // player's own lane) so this car cannot cross the player; otherwise only the player's
            // lane is blocked.
            if (prevDistanceToPlayer() == 0) {
                if (myX > playerX) {
                    for (int lane = 0; lane < laneCount; lane++) {
                        if (laneX[lane] <= playerX + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                } else {
                    for (int lane = 0; lane < laneCount; lane++) {
                        if (laneX[lane] >= playerX + playerWidth / 2 && lane != playerLane) {
                            laneBlocked[lane] = true;
                        }
                    }
                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }
        for (int lane = 0; lane < laneCount; lane++) {
            laneFree[lane] = !laneBlocked[lane];
        }
    }

    /**
     * Returns the free lane nearest to preferred, with ties going to the higher lane because a
     * later lane replaces an equal one: preferred 1 with lanes 0 and 2 free gives 2. Returns -1
     * when no lane is free.
     */
    private final int findFreeLane(int preferred) {
        int best = -1;
        for (int lane = 0; lane < laneCount; lane++) {
            if (laneFree[lane]) {
                if (best == -1) {
                    best = lane;
                } else {
                    int distance = Math.abs(preferred - lane);
                    int bestDistance = Math.abs(preferred - best);
                    if (distance < bestDistance) {
                        best = lane;
                    } else if (distance == bestDistance) {
                        best = lane;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Moves the track gap toward target at rate 2048, but while the car overlaps the player
     * sideways a gap between -100 and 100 is pushed out to ±100 so the cars never sit inside each
     * other; 40 becomes 100, 0 stays 0.
     */
    private final int steerStep(int dt, int current, int target) {
        int playerX = Game.player.x;
        short width = stats[5];
        short playerWidth = Game.player.stats[5];
        int next = approach(current, target, dt, 2048);
        if (P_To_Left(x - width / 2, x + width / 2, playerX - playerWidth / 2, playerX + playerWidth / 2)) {
            if (next > 0 && next < 100) {
                next = 100;
            } else if (next < 0 && next > -100) {
                next = -100;
            }
        }
        return next;
    }

    /**
     * Drives a rival through its states: 0 cruises ahead and changes lanes, 1 races alongside or
     * behind the player, 3 waits far ahead, 4 waits behind for the player to speed up. Position in
     * states 1 and 4 is set relative to the player with placeAt rather than by its own speed.
     */
    final void resetToTrack(int dt) {
        if (!active) {
            return;
        }
        if (getHealth() <= 0 && active) {
            placeAt(Game.player.segment, Game.player.offset, 0);
            return;
        }
        // After the time limit the rival matches the player's speed and leans one way.
        if (Game.gameTime > Game.gameTimeLimit) {
            speed = targetSpeed = Game.player.speed;
            applyPhysics(dt, 0, false);
            lean = -1;
            return;
        }
        int baseSpeed = Game.player.speedTable[1];
        int midSpeed = Game.player.speedTable[2];
        int topSpeed = Game.player.speedTable[3];
        int playerSpeed = Game.player.speed;
        int playerX = Game.player.x;
        // Cruise speed is the player's base speed scaled by the slot factor out of 256: 10000 with
        // 256 stays 10000.
        int cruiseSpeed = baseSpeed * slotStats[slot][0] >> 8;
        updateLaneOccupancy(aiState == 1 || aiState == 4);
        int distance = distanceToPlayer();
        int targetLane = playerLane;
        byte curve = Game.segmentCurve[segment];
        // Samples of the player's speed are averaged over windows of about three seconds for the
        // state 3 check.
        if (Game.speedSampleTime > 3000) {
            Game.speedSampleTime = 0;
            Game.speedSampleCount = 0;
            Game.speedSampleSum = 0;
        }
        Game.speedSampleTime += dt;
        Game.speedSampleCount++;
        Game.speedSampleSum += Game.player.speed;
        int averageSpeed = -1;
        if (Game.speedSampleCount != 0) {
            averageSpeed = Game.speedSampleSum / Game.speedSampleCount;
        }
        switch (aiState) {
            case 0:
                {
                    if (!Game.pursuer.active) {
                        // Traffic is suppressed while this rival is less than 2000 ahead, unless
                        // the pursuer is active.
                        if (distance < 2000) {
                            Game.trafficEnabled = false;
                        } else {
                            Game.trafficEnabled = true;
                        }
                    }
                    targetSpeed = cruiseSpeed;
                    // A lane change toward the player's lane is allowed once laneTimer reaches the
                    // slot's interval, while the rival is ahead, the player is on the ground and
                    // the rival has no action.
                    int changeLane = laneTimer >= slotStats[slot][3] && prevDistanceToPlayer() > 0
                            && (Game.player.flags & 2) == 0 && action == 0 ? 1 : 0;
                    int lane;
                    if (changeLane != 0) {
                        lane = findFreeLane(targetLane);
                    } else {
                        lane = findFreeLane(currentLane);
                    }
                    int targetX;
                    if (lane == -1) {
                        targetX = x;
                    } else {
                        targetX = laneX[lane];
                    }
                    applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                    // Arriving on the new lane restarts the interval; otherwise the timer keeps
                    // counting.
                    if (x == targetX && changeLane != 0) {
                        laneTimer = 0;
                    } else {
                        laneTimer += dt;
                    }
                    checkFinish();
                    checkWin();
                    break;
                }
            case 1:
                {
                    if (!Game.pursuer.active) {
                        Game.trafficEnabled = false;
                    }
                    int gap = prevDistanceToPlayer();
                    int minGap = -20 + (-230 * ((topSpeed - baseSpeed << 10) / (midSpeed - baseSpeed)) >> 10);
                    short width = stats[5];
                    short playerWidth = Game.player.stats[5];
                    addLapTime(dt);
                    addBoost(dt);
                    // A crashing player sends the rival back to cruising in a free lane.
                    if (Game.player.action == 9) {
                        setState(0);
                        int lane = findFreeLane(currentLane);
                        int targetX;
                        if (lane >= 0) {
                            targetX = laneX[lane];
                        } else {
                            targetX = x;
                        }
                        applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                        break;
                    }
                    // With the player at or below cruise speed, a rival directly in line moves
                    // aside and keeps its gap; otherwise it drops to cruising at base speed.
                    if (playerSpeed <= cruiseSpeed) {
                        if (P_To_Left(x - width / 2, x + width / 2, playerX - playerWidth / 2,
                                playerX + playerWidth / 2)) {
                            int lane = findFreeLane(currentLane);
                            int targetX;
                            if (lane >= 0) {
                                targetX = laneX[lane];
                            } else {
                                targetX = x;
                            }
                            applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                            placeAt(Game.player.segment, Game.player.offset, gap);
                            break;
                        }
                        setState(0);
                        speed = baseSpeed;
                        this.targetSpeed = baseSpeed;
                        applyPhysics(dt, 0, false);
                        break;
                    }
                    // Outside modes 1 and 2 (and outside slot 0 in mode 3), an off-road rival or
                    // one whose clock ran out falls back at 200 per second and, once 250 behind,
                    // hands over to the next slot and parks in state 4.
                    if (Game.raceOptions[2] != 1 && Game.raceOptions[2] != 2 && (Game.raceOptions[2] != 3 || slot != 0)
                            && ((flags & 4) != 0 || clockExpired())) {
                        applyPhysics(dt, 0, false);
                        int fallBack = gap - 200 * dt / 1000;
                        placeAt(Game.player.segment, Game.player.offset, fallBack);
                        if (fallBack <= -250) {
                            respawnRival(this, false);
                            setState(4);
                            waitTime = 0;
                        }
                        break;
                    }
                    if (playerSpeed > baseSpeed) {
                        int lane = findFreeLane(currentLane);
                        int targetX;
                        if (lane >= 0) {
                            targetX = laneX[lane];
                        } else {
                            targetX = x;
                        }
                        applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                        // A fast player leaves the rival behind: the target gap runs from -20 at
                        // base speed to -250 at top speed, as in advance.
                        int nextGap = steerStep(dt, gap,
                                -20 + (-230 * ((playerSpeed - baseSpeed << 10) / (topSpeed - baseSpeed)) >> 10));
                        // In those modes being 250 behind at the player's top speed also hands
                        // over to the next slot; otherwise the gap is held at no less than -250.
                        if (Game.raceOptions[2] != 1 && (slot != 0 || Game.raceOptions[2] != 3)) {
                            placeAt(Game.player.segment, Game.player.offset, nextGap);
                            if (nextGap <= -250 && playerSpeed == topSpeed) {
                                respawnRival(this, false);
                                setState(4);
                                waitTime = 0;
                            }
                            break;
                        }
                        if (nextGap <= -250) {
                            nextGap = -250;
                        }
                        placeAt(Game.player.segment, Game.player.offset, nextGap);
                        break;
                    }
                    int targetX;
                    // After a side hit (holdTime 200 ms) the rival holds its x.
                    if (holdTime > 0) {
                        holdTime -= dt;
                        if (holdTime < 0) {
                            holdTime = 0;
                        }
                        targetX = x;
                    } else if (curve != 0) {
                        int preferredLane;
                        if (x < playerX) {
                            preferredLane = 0;
                        } else {
                            preferredLane = laneCount - 1;
                        }
                        int lane = findFreeLane(preferredLane);
                        if (lane >= 0) {
                            targetX = laneX[lane];
                        } else {
                            targetX = playerX;
                        }
                    } else if (!laneFree[currentLane] && playerLane != currentLane) {
                        int lane = findFreeLane(currentLane);
                        if (lane == -1) {
                            targetX = playerX;
                        } else {
                            targetX = laneX[lane];
                        }
                    } else if (canUseBoost() && gap == 0) {
                        targetX = playerX;
                    } else {
                        int lateral = Math.abs(x - playerX);
                        targetX = x;
                        // Otherwise it keeps 300 to 400 to the side of the player, moving to
                        // exactly 300 when outside that band, within the road limits.
                        if (lateral > 400 || lateral < 300) {
                            if (x > playerX) {
                                targetX = playerX + 300;
                            } else {
                                targetX = playerX - 300;
                            }
                        }
                        int halfWidth = Game.roadHalfWidth;
                        if ((Game.segmentFlags[segment] & 0x10) != 0) {
                            halfWidth >>= 1;
                        }
                        int maxX = halfWidth - stats[5];
                        int minX = -maxX;
                        if (targetX < minX) {
                            targetX = minX;
                        }
                        if (targetX > maxX) {
                            targetX = maxX;
                        }
                    }
                    applyPhysics(dt, steerToward(targetX, stats[2], dt), false);
                    int nextGap = steerStep(dt, gap, 0);
                    placeAt(Game.player.segment, Game.player.offset, nextGap);
                    // Lean follows the curve sign, opposite to it.
                    if (curve > 0) {
                        lean = -1;
                    }
                    if (curve < 0) {
                        lean = 1;
                    }
                    break;
                }
            case 3:
                {
                    if (!Game.pursuer.active) {
                        Game.trafficEnabled = true;
                    }
                    // State 3 parks the rival 17 segments ahead; when the player's average speed
                    // reaches cruise speed and no other rival races, it moves to 8 segments ahead
                    // and cruises.
                    segment = (Game.player.segment + 17) % Game.segmentCount;
                    offset = 0;
                    int othersRacing = 0;
                    for (int k = 0; k < 2; k++) {
                        if (Game.rivals[k].active && Game.rivals[k].aiState != 3 && Game.rivals[k].aiState != 4) {
                            othersRacing = 1;
                        }
                    }
                    if (averageSpeed >= cruiseSpeed && othersRacing == 0) {
                        segment = (Game.player.segment + 8) % Game.segmentCount;
                        offset = 0;
                        setState(0);
                    }
                    break;
                }
            case 4:
                {
                    // State 4 parks the rival 500 behind the player in a free lane with its clock
                    // held at 0.
                    raceClock = 0;
                    placeAt(Game.player.segment, Game.player.offset, -500);
                    int lane = findFreeLane(currentLane);
                    if (lane >= 0) {
                        x = laneX[lane];
                    } else {
                        x = 0;
                    }
                    // waitTime rises with dt while the player is above 10666 and falls three times
                    // as fast otherwise, e.g. 2000 built up drains in about 667 ms; at 0 or less,
                    // with no other racer or pursuer, the rival rejoins 250 behind in state 1.
                    if (Game.player.speed > 10666) {
                        waitTime += dt;
                    } else {
                        waitTime -= dt * 3;
                    }
                    int othersRacing = 0;
                    for (int k = 0; k < 2; k++) {
                        if (Game.rivals[k].active && Game.rivals[k].aiState != 3 && Game.rivals[k].aiState != 4) {
                            othersRacing = 1;
                        }
                    }
                    if (Game.pursuer.active) {
                        othersRacing = 1;
                    }
                    if (othersRacing == 0 && lane >= 0 && waitTime <= 0) {
                        placeAt(Game.player.segment, Game.player.offset, -250);
                        setState(1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Places the blocker 20000 ahead of the player in an open lane, using an oncoming lane when
     * random(0, 3) returns 0 and such lanes exist; nothing happens while it is already active.
     */
    static final void spawnObstacle() {
        if (Game.blockerCar.active) {
            return;
        }
        Game.blockerCar.active = true;
        Game.blockerCar.placeAt(Game.player.segment, Game.player.offset, 20000);
        int laneChoices;
        int mask;
        if (Game.random(0, 3) == 0 && Game.openLaneCount != Game.forwardLaneCount) {
            laneChoices = Game.openLaneCount - Game.forwardLaneCount;
            mask = Game.oncomingLaneMask;
        } else {
            laneChoices = Game.forwardLaneCount;
            mask = ~Game.oncomingLaneMask;
        }
        int pick = Game.random(0, laneChoices);
        pick++;
        for (int lane = 0; lane < Game.laneSlots; lane++) {
            // The pick-th set bit of the open lanes in the chosen direction selects the lane; bit
            // order is reversed against x, so bit 0 of four lanes is the rightmost position.
            if (((Game.openLaneMask & mask) >> lane & 1) != 0) {
                pick--;
            }
            if (pick == 0) {
                Game.blockerCar.x = Game.firstLaneX + Game.laneWidth * (Game.laneSlots - 1 - lane);
                break;
            }
        }
    }

    /**
     * Per-frame check for a car that only exists while the wanted level is 345 or more: touching
     * the player ends the race with endRace(1) and parks this car 80 ahead, and falling behind the
     * player switches it off.
     */
    final void checkPassing(int dt) {
        if (!active) {
            return;
        }
        prevX = x;
        prevOffset = offset;
        prevSegment = segment;
        if (Game.wantedLevel < 345) {
            active = false;
            return;
        }
        if (checkCollision(Game.player, dt)) {
            Game.endRace((byte) 1);
            placeAt(Game.player.segment, Game.player.offset, 80);
        } else if (trackDistance(this, Game.player) < 0) {
            active = false;
        }
    }

    /**
     * Resets the car for a fresh start at a track point: it is put in the first open forward lane
     * (or the first open lane if none), and motion, action, timers, slot and AI state go back to
     * their starting values. With no open lane at all x lands one lane width before firstLaneX.
     */
    final void spawnAt(int newSegment, int newOffset) {
        int lane;
        for (lane = 0; lane < Game.laneSlots
                && (Game.openLaneMask >> lane & ~Game.oncomingLaneMask >> lane & 1) == 0; lane++) {}
        if (lane == Game.laneSlots) {
            for (lane = 0; lane < Game.laneSlots && (Game.openLaneMask >> lane & 1) == 0; lane++) {}
        }
        x = Game.firstLaneX + Game.laneWidth * (Game.laneSlots - 1 - lane);
        prevX = x;
        segment = newSegment;
        prevSegment = segment;
        offset = newOffset;
        prevOffset = offset;
        height = 0;
        altitude = 0;
        landed = false;
        this.verticalSpeed = 0;
        yOffset = 0;
        pitch = 0;
        slope = 0;
        pitchFrame = 0;
        speed = 0;
        savedSpeed = 0;
        speedDelta = 0;
        distanceStep = 0;
        flags = 0;
        boostLevel = 0;
        // The target speed is the table entry for boost level 0.
        targetSpeed = speedTable[boostLevel + 1];
        action = 0;
        actionTime = 0;
        pushForce = 0;
        hitSide = 0;
        passiveHit = false;
        offroadTime = 0;
        steerInput = 0;
        raceClock = -1;
        boostCharge = 0;
        steerLimit = 0;
        lateralSpeed = 0;
        lateralMove = 0;
        lean = 0;
        prevLean = lean;
        shakeX = 0;
        shakeY = 0;
        aiState = -1;
        smokeTime = 0;
        laneTimer = 0;
        holdTime = 0;
        slot = -1;
        waitTime = 0;
    }

    /**
     * Drops this car's references to tables, animations and images, then asks the VM for a
     * collection; the car cannot be updated or drawn afterwards.
     */
    final void releaseResources() {
        accelTable = null;
        speedTable = null;
        if (anims != null) {
            for (int k = 0; k < anims.length; k++) {
                if (anims[k] != null) {
                    anims[k].image = null;
                    anims[k].data = null;
                    anims[k] = null;
                }
            }
            anims = null;
        }
        if (images != null) {
            for (int k = 0; k < images.length; k++) {
                images[k] = null;
            }
            images = null;
        }
        frameData = null;
        frameWidths = null;
        frameHeights = null;
        frameAnchorX = null;
        frameAnchorY = null;
        frameExtra = null;
        stats = null;
        System.gc();
    }

    /**
     * Points the car at one of Game's shared sprite sets; the arrays are shared, not copied.
     */
    final void loadSprites(int set) {
        frameData = Game.frameData[set];
        images = Game.carImages[set];
        frameAnchorX = Game.frameAnchorX[set];
        frameAnchorY = Game.frameAnchorY[set];
        frameWidths = Game.frameWidths[set];
        frameHeights = Game.frameHeights[set];
        frameExtra = Game.frameExtra[set];
    }

    /**
     * Largest |x| at which the car is still fully on the road: roadHalfWidth 1000 and width 200
     * give 900.
     */
    private final int edgeLimit() {
        int halfWidth = stats[5] >> 1;
        return Game.roadHalfWidth - halfWidth;
    }

    /**
     * True when the grounded car sticks out over the edge, also setting edgeState: with limit 900
     * and width 200, x 950 gives 2 and x 1050 gives 1. Airborne cars are never off the road.
     */
    private final boolean isOffRoad() {
        if ((flags & 2) != 0) {
            return false;
        }
        int limit = edgeLimit();
        boolean off = x > limit || x < -limit;
        if (off) {
            edgeState = 2;
            int halfWidth = stats[5] >> 1;
            if (x > limit + halfWidth || x < -limit - halfWidth) {
                edgeState = 1;
            }
        }
        return off;
    }

    /**
     * Handles the player each frame: reads the keys for steering, the speed-dropping input and
     * nitro, sets targetSpeed and runs applyPhysics, then shows speed and lane messages. After the
     * time limit, or when slot 0 has no health in mode 3, the car coasts to a stop instead.
     */
    final void updatePlayer(int dt) {
        active = true;
        prevLean = lean;
        if (Game.raceOver) {
            return;
        }
        if (Game.gameTime <= Game.gameTimeLimit && (Game.raceOptions[2] != 3 || slotStats[0][4] > 0)) {
            // During a crash the car stops, loses nitro and boost, and the camera values are
            // reset.
            if (action == 9) {
                speed = 0;
                boostLevel = 0;
                Game.nitroTimer = 0;
                Game.cameraDistance = 300;
                Game.cameraHeight = 76800;
                Game.focalLength = 128;
                Game.cameraScale = 32768;
                Game.cameraShakeX = 0;
                Game.cameraShakeY = 0;
            } else {
                int steer = 0;
                // Input is read only in game state 47 and not during wall hits or in the air.
                if (Game.gameState == 47 && action != 5 && action != 6 && (flags & 2) == 0) {
                    if (!altModel) {
                        // A release of the key mask stores the time, and a new press within 900 ms
                        // sets the double-tap flag, which gives the fast rate stats[3] instead of
                        // stats[2].
                        if ((~Game.keysDown & Game.prevKeys & 0x804) != 0) {
                            Game.leftTapTime = Game.now;
                            Game.leftDoubleTap = false;
                            Game.rightDoubleTap = false;
                        }
                        if ((Game.keysDown & ~Game.prevKeys & 0x804) != 0
                                && System.currentTimeMillis() - Game.leftTapTime <= 900L) {
                            Game.leftDoubleTap = true;
                        }
                        if ((~Game.keysDown & Game.prevKeys & 0x2008) != 0) {
                            Game.rightTapTime = Game.now;
                            Game.leftDoubleTap = false;
                            Game.rightDoubleTap = false;
                        }
                        if ((Game.keysDown & ~Game.prevKeys & 0x2008) != 0
                                && System.currentTimeMillis() - Game.rightTapTime <= 900L) {
                            Game.rightDoubleTap = true;
                        }
                    }
                    if ((Game.keysDown & 0x804) != 0) {
                        if (Game.leftDoubleTap) {
                            if ((Game.keysDown & ~Game.prevKeys & 0x804) != 0) {
                                Game.playSound(17, 1);
                                Game.showMessage(6);
                            }
                            steer = -stats[3];
                            steerLimit = stats[3];
                        } else {
                            steer = -stats[2];
                            steerLimit = stats[2];
                        }
                    } else if ((Game.keysDown & 0x2008) != 0) {
                        if (Game.rightDoubleTap) {
                            if ((Game.keysDown & ~Game.prevKeys & 0x2008) != 0) {
                                Game.playSound(17, 1);
                                Game.showMessage(6);
                            }
                            steer = stats[3];
                            steerLimit = stats[3];
                        } else {
                            steer = stats[2];
                            steerLimit = stats[2];
                        }
                    }
                    // These masks steer at the fast rate directly (the normal rate with altModel)
                    // and override the tap steering above.
                    if ((Game.keysDown & 0x4100) != 0) {
                        if ((Game.keysDown & ~Game.prevKeys & 0x4100) != 0) {
                            Game.playSound(17, 1);
                            Game.showMessage(6);
                        }
                        if (altModel) {
                            steer = -stats[2];
                            steerLimit = stats[2];
                        } else {
                            steer = -stats[3];
                            steerLimit = stats[3];
                        }
                    } else if ((Game.keysDown & 0x10400) != 0) {
                        if ((Game.keysDown & ~Game.prevKeys & 0x10400) != 0) {
                            Game.playSound(17, 1);
                            Game.showMessage(6);
                        }
                        if (altModel) {
                            steer = stats[2];
                            steerLimit = stats[2];
                        } else {
                            steer = stats[3];
                            steerLimit = stats[3];
                        }
                    }
                    // While the mask is held or just released, targetSpeed goes to 0 and
                    // boostLevel to -1, so applyPhysics slows toward 0 using accelTable[0]; once
                    // it is fully released flags bit 1 clears and boost returns to 0.
                    if ((Game.keysDown & 0x8002) == 0 && (~Game.keysDown & Game.prevKeys & 0x8002) == 0) {
                        if ((flags & 1) != 0) {
                            flags &= ~1;
                            boostLevel = 0;
                        }
                    } else {
                        targetSpeed = 0;
                        boostLevel = -1;
                        if ((flags & 1) == 0) {
                            Game.playSound(14, 1);
                        }
                        flags |= 1;
                        Game.nitroTimer = 0;
                    }
                    // Nitro fires on release of either mask (the second one not in simple mode):
                    // level 0 goes to 1 and 1 goes to 2, each spending one nitro, and nitroTime
                    // restarts.
                    if ((~Game.keysDown & Game.prevKeys & 0x1010) != 0
                            || (~Game.keysDown & Game.prevKeys & 0x201) != 0 && !Game.simpleMode) {
                        if (Game.nitroCount > 0) {
                            if (boostLevel < 1) {
                                Game.playSound(15, 1);
                            }
                            if (boostLevel < 1 || boostLevel == 1) {}
                            if (boostLevel < 1) {
                                boostLevel = 1;
                                Game.useNitro();
                                Game.hudDirty = true;
                            } else if (boostLevel < 2) {
                                boostLevel++;
                                Game.useNitro();
                                Game.hudDirty = true;
                            }
                            Game.nitroTime = 0;
                        }
                        Game.keysDown &= ~0x1010;
                        Game.keysDown &= ~0x201;
                    }
                }
                // A boost ends once nitroTimer falls under 1500.
                if (Game.nitroTimer < 1500 && boostLevel >= 1 && boostLevel <= 3) {
                    boostLevel = 0;
                }
                if (boostLevel >= 1) {
                    Game.nitroTime += dt;
                }
                if (boostLevel + 1 < speedTable.length) {
                    targetSpeed = speedTable[boostLevel + 1];
                }
                // Off the road without bit 1 the target drops to three quarters while boosting,
                // else to 8533 just past the edge or 3556 further out.
                if ((flags & 4) != 0 && (flags & 1) == 0) {
                    if (boostLevel >= 1) {
                        targetSpeed = targetSpeed * 3 / 4;
                    } else if (edgeState == 2) {
                        targetSpeed = 8533;
                    } else {
                        targetSpeed = 3556;
                    }
                }
                applyPhysics(dt, steer, true);
                // speed >> 8 above 84 or above 56 shows one of two speed messages.
                if (speed >> 8 > 84) {
                    Game.showMessage(2);
                } else if (speed >> 8 > 56) {
                    Game.showMessage(1);
                }
                int roadX = x + Game.roadHalfWidth;
                int lane;
                if (roadX < 0) {
                    // The lane under the player counts from the left road edge, so x = -1000 + 750
                    // with width 500 gives lane 1; negative values move one lane further left.
                    lane = roadX / Game.laneWidth - 1;
                } else {
                    lane = roadX / Game.laneWidth;
                }
                if (lane < Game.laneSlots && lane >= 0) {
                    // Lane bits are stored reversed, so lane L reads bit laneSlots - L - 1: a
                    // closed lane shows message 8, an oncoming one message 7.
                    if ((Game.openLaneMask >> Game.laneSlots - lane - 1 & 1) == 0) {
                        Game.showMessage(8);
                    } else if ((Game.oncomingLaneMask >> Game.laneSlots - lane - 1 & 1) != 0) {
                        Game.showMessage(7);
                    }
                }
            }
            return;
        }
        if (Game.wantedLevel > 0) {
            Game.wantedLevel = 0;
        }
        Game.nitroTimer = 0;
        if (speed > 0) {
            // Coasting removes speedTable[1] per 1500 ms, so a car at base speed stops in 1.5 s.
            speed -= speedTable[1] * dt / 1500;
            speedDelta = -(speedTable[1] * dt / 1500);
        }
        if (speed < 0) {
            speed = 0;
        }
        action = 0;
        actionTime = 0;
        flags |= 1;
        applyPhysics(dt, 0, false);
        // The lean drifts one step per frame toward -2.
        if (lean < -2) {
            lean = -2;
        } else if (lean != -2) {
            lean--;
        }
    }

    final void setState(int state) {
        aiState = state;
    }

    /**
     * Moves one traffic car: an inactive one may be respawned ahead of or behind the player, an
     * active one moves along the track at its own speed (backward for oncoming cars) and is
     * switched off once outside the visible window.
     */
    final void updateTraffic(int dt) {
        if (!active && Game.trafficEnabled) {
            if (Game.player.speed <= 6400 && Game.player.speed >= 9216) {
                placeAt(Game.player.segment, 0, Game.viewSegments * 1000);
                spawnTraffic(true, true);
            } else {
                lateralSpeed = 0;
                speedDelta = 0;
                distanceStep = 0;
                segment = 0;
                height = 0;
                altitude = 0;
                prevSegment = 0;
                prevX = 0;
                prevOffset = 0;
                oncoming = false;
                // A player above 6400 gets new cars at the far end of the view, half of them
                // oncoming; otherwise cars appear 5000 behind.
                if (Game.player.speed > 6400) {
                    placeAt(Game.player.segment, 0, Game.viewSegments * 1000);
                    if (Game.random(0, 2) < 1) {
                        spawnTraffic(true, true);
                    } else {
                        spawnTraffic(false, true);
                    }
                } else if (Game.player.speed < 9216) {
                    placeAt(Game.player.segment, 0, -5000);
                    if (Game.random(0, 2) < 1) {
                        spawnTraffic(true, true);
                    } else {
                        spawnTraffic(false, false);
                    }
                }
            }
        } else {
            prevX = x;
            prevSegment = segment;
            prevOffset = offset;
            // speed * dt / 2560 is the same step as in applyPhysics, so 6400 for 50 ms moves 125
            // units.
            int step = speed * dt / 2560;
            if (!oncoming) {
                advanceTrack(step);
            } else {
                advanceTrack(-step);
            }
            cullIfFar();
        }
    }

    /**
     * Activates this car in a random open lane of the wanted direction with a speed tied to the
     * lane pick; if that direction has no lanes the other is used. A lane still in its cooldown
     * cancels the spawn.
     */
    private final void spawnTraffic(boolean oncomingLane, boolean ahead) {
        if (Game.gameTime > Game.gameTimeLimit) {
            return;
        }
        if (oncomingLane && Game.forwardLaneCount == Game.openLaneCount) {
            oncomingLane = false;
        } else if (!oncomingLane && Game.forwardLaneCount == 0) {
            oncomingLane = true;
        }
        int laneChoices;
        int mask;
        if (oncomingLane) {
            oncoming = true;
            laneChoices = Game.openLaneCount - Game.forwardLaneCount;
            mask = Game.oncomingLaneMask;
        } else {
            laneChoices = Game.forwardLaneCount;
            mask = ~Game.oncomingLaneMask;
        }
        int pick = Game.random(0, laneChoices + 1);
        if (!oncomingLane) {
            // Forward speed grows with the pick: two lanes and pick 1 give 6400 + 1408 = 7808.
            speed = 6400 + pick * 2816 / laneChoices;
            targetSpeed = speed;
            if (pick == 0) {
                pick = 1;
            }
            // A car spawned behind the player avoids the first forward lane, and is not spawned
            // when there is only one.
            if (!ahead && pick == 1) {
                if (Game.forwardLaneCount <= 1) {
                    return;
                }
                pick = 2;
            }
        } else {
            // Oncoming speed falls with the pick and is quartered: two lanes and pick 1 give (9216
            // - 1408) >> 2 = 1952.
            speed = 9216 - pick * 2816 / laneChoices;
            speed >>= 2;
            if (pick == 0) {
                pick = laneChoices;
            }
        }
        int lane = 0;
        while (lane < Game.laneSlots) {
            // Counts set bits of the open lanes in the chosen direction until the pick-th one is
            // reached; x uses the reversed index as in spawnAt.
            if (((Game.openLaneMask & mask) >> lane & 1) != 0) {
                pick--;
            }
            if (pick != 0) {
                lane++;
                continue;
            }
            x = Game.firstLaneX + Game.laneWidth * (Game.laneSlots - 1 - lane);
            if (Game.laneCooldown[lane] > 0) {
                return;
            }
            break;
        }
        active = true;
        Game.laneCooldown[lane] = (byte) (1500 * Game.random(10, 11) / 10);
    }

    /**
     * Track gap from to to from, wrapped to the shorter way round the lap; positive means from is
     * ahead.
     */
    final int trackDistance(Car from, Car to) {
        int distance = (from.segment - to.segment) * 1000;
        if (Math.abs(distance) > Game.segmentCount * 1000 / 2) {
            if (distance > 0) {
                distance -= Game.segmentCount * 1000;
            } else {
                distance += Game.segmentCount * 1000;
            }
        }
        return distance + (from.offset - to.offset);
    }

    /**
     * The same gap between the two cars' previous positions; together with trackDistance it lets
     * overlaps see a car that passed through another.
     */
    private final int prevTrackDistance(Car from, Car to) {
        int distance = (from.prevSegment - to.prevSegment) * 1000;
        if (Math.abs(distance) > Game.segmentCount * 1000 / 2) {
            if (distance > 0) {
                distance -= Game.segmentCount * 1000;
            } else {
                distance += Game.segmentCount * 1000;
            }
        }
        return distance + (from.prevOffset - to.prevOffset);
    }

    /**
     * Switches the car off outside the window from seven segments behind the player to
     * viewSegments + 2 ahead. With 100 segments, player at 2 and view 10, ahead is 14 and behind
     * wraps to 95, so cars between 14 and 95 are dropped.
     */
    private final void cullIfFar() {
        int ahead = Game.player.segment + Game.viewSegments + 2;
        if (ahead >= Game.segmentCount) {
            ahead -= Game.segmentCount;
        }
        int behind = Game.player.segment - 5 - 2;
        if (behind < 0) {
            behind += Game.segmentCount;
        }
        if (behind > ahead) {
            if (segment > ahead && segment < behind) {
                active = false;
            }
        } else if (segment > ahead || segment < behind) {
            active = false;
        }
    }

    /**
     * Adds distance to offset and carries whole segments either way, changing height by the rise
     * of the segment the car started on for each segment crossed, then wraps segment into the lap.
     */
    private final void advanceTrack(int distance) {
        // slope is set from the starting segment before moving; applyPhysics compares it with the
        // new segment's slope to detect a drop.
        int slopeIndex = segment % Game.segmentSlope.length;
        slope = Game.segmentSlope[slopeIndex];
        int rise = Game.mulFixed(Game.sinFixed(slope * Game.piFixed / 720), 1000);
        offset += distance;
        while (offset >= 1000) {
            offset -= 1000;
            segment++;
            height -= rise;
        }
        while (offset < 0) {
            offset += 1000;
            segment--;
            height += rise;
        }
        while (segment >= Game.segmentCount) {
            segment -= Game.segmentCount;
        }
        while (segment < 0) {
            segment += Game.segmentCount;
        }
    }

    /**
     * Maps |value| out of 1 << shift through 1 - (1 - v)²: with shift 15, 16384 gives 24576, and
     * full scale stays full.
     */
    private final int easeOut(int value, int shift) {
        int sign = value > 0 ? 1 : -1;
        int magnitude = Math.abs(value);
        int one = 1 << shift;
        int rest = one - magnitude;
        return (one - (rest * rest >> shift)) * sign;
    }

    /**
     * Maps |value| through 1.5v - v²/2, which fixes 0 and full scale and lifts the middle: with
     * shift 15, 16384 gives 20480.
     */
    private final int easeCurve(int value, int shift) {
        int sign = value > 0 ? 1 : -1;
        int magnitude = Math.abs(value);
        return (2 * magnitude - (magnitude + (magnitude * magnitude >> shift)) / 2) * sign;
    }

    /**
     * Runs one physics step: moves speed toward targetSpeed, updates steering and lean, applies
     * curve drift for the player, moves the car along the track and sideways, and handles slopes,
     * jumps and landings. It also saves the previous position that the swept collision tests use.
     */
    private final void applyPhysics(int dt, int steer, boolean playerControl) {
        int scaledDt = dt * 1024 / 1000;
        prevX = x;
        prevOffset = offset;
        prevSegment = segment;
        // After the time limit the player's speed is no longer changed here.
        if (type != 0 || Game.gameTime <= Game.gameTimeLimit) {
            if (this.targetSpeed == speed) {
                speedDelta = 0;
            } else if (this.targetSpeed < speed) {
                int diff = speed - this.targetSpeed;
                if (diff < 0) {
                    diff = 0;
                }
                if (speed == 0) {
                    speed = 1;
                }
                // Slowing uses accelTable[0] scaled by the squared share of speed still to lose,
                // at least 192/256: speed 20000 to 10000 gives share 128 and factor 64, raised to
                // 192. The sign of that table entry decides the direction of the change.
                int ratio = (diff << 8) / speed;
                int factor = ratio * ratio >>> 8;
                if (factor < 192) {
                    factor = 192;
                }
                int accel = accelTable[0];
                // The player slows half as fast off the road when flags bit 1 is clear.
                if (type == 0 && (flags & 1) == 0 && (flags & 4) != 0) {
                    accel >>= 1;
                }
                speedDelta = accel * factor >> 8;
            } else if (this.targetSpeed > speed) {
                int diff = this.targetSpeed - speed;
                if (diff < 0) {
                    diff = 0;
                }
                if (this.targetSpeed == 0) {
                    this.targetSpeed = 1;
                }
                // Speeding up uses the entry for the current boost level, scaled by the squared
                // remaining share of the target, at least 40/256: 19000 toward 20000 gives share
                // 12, factor 0, raised to 40.
                int ratio = (diff << 8) / this.targetSpeed;
                int factor = ratio * ratio >>> 8;
                if (factor < 40) {
                    factor = 40;
                }
                speedDelta = accelTable[boostLevel + 1] * factor >> 8;
            }
            // scaledDt is dt × 1024 / 1000, so a 1000 ms step applies the whole change.
            speedDelta = speedDelta * scaledDt >> 10;
            speed += speedDelta;
            // The result never passes the target in either direction and never goes below 0.
            if (speedDelta > 0 && speed > this.targetSpeed) {
                speed = this.targetSpeed;
            }
            if (speedDelta < 0 && speed < this.targetSpeed) {
                speed = this.targetSpeed;
            }
            if (speed < 0) {
                speed = 0;
            }
            // Oncoming cars run the rest of the step with negative speed so distanceStep moves
            // them backward; the sign is restored at the end.
            if (oncoming) {
                speed *= -1;
            }
        }
        // steerInput reaches full lock ±32768 in stats[0] ms and returns to 0 in stats[1] ms:
        // stats[0] 500 and dt 50 add 3276 a frame, ten frames to full lock.
        int steerRate = 32768 * dt / stats[0];
        int releaseRate = 32768 * dt / stats[1];
        int sideAction = action != 3 && action != 4 && action != 5 && action != 6 ? 0 : 1;
        int wrecking = action != 7 && action != 8 ? 0 : 1;
        if ((flags & 2) == 0 && wrecking == 0) {
            if (type == 0) {
                if (steer > 0) {
                    steerInput += steerRate;
                    if (steerInput > 32768) {
                        steerInput = 32768;
                    }
                } else if (steer < 0) {
                    steerInput -= steerRate;
                    if (steerInput < -32768) {
                        steerInput = -32768;
                    }
                } else {
                    int release = releaseRate * (steerInput > 0 ? -1 : 1);
                    if (Math.abs(steerInput) < Math.abs(release)) {
                        steerInput = 0;
                    } else {
                        steerInput += release;
                    }
                }
                // Player lateral speed is easeCurve of the steer times steerLimit; steerLimit
                // holds stats[2] or stats[3], set by updatePlayer from the keys.
                lateralSpeed = easeCurve(steerInput, 15) * steerLimit >> 15;
                if (Game.gameTime <= Game.gameTimeLimit) {
                    if (altModel) {
                        int sign = lateralSpeed > 0 ? 1 : -1;
                        int magnitude = Math.abs(lateralSpeed);
                        if (magnitude < stats[2] * 25 / 100) {
                            lean = 0;
                        } else if (magnitude < stats[2] * 75 / 100) {
                            lean = 1;
                        } else {
                            lean = 2;
                        }
                        lean *= sign;
                    } else if (lateralSpeed > stats[2]) {
                        lean = 2;
                    } else if (lateralSpeed < -stats[2]) {
                        lean = -2;
                    } else if (lateralSpeed > stats[2] / 8) {
                        lean = 1;
                    } else if (lateralSpeed < -(stats[2] / 8)) {
                        lean = -1;
                    } else {
                        lean = 0;
                    }
                }
                lateralSpeed = lateralSpeed * dt / 1000;
                // During a side or wall hit, steering back toward the hit side is cancelled:
                // actions 3 and 5 block moves to -x, 4 and 6 block moves to +x.
                if (sideAction != 0) {
                    if (lateralSpeed < 0 && (action == 3 || action == 5)) {
                        lateralSpeed = 0;
                    } else if (lateralSpeed > 0 && (action == 4 || action == 6)) {
                        lateralSpeed = 0;
                    }
                }
                lateralMove = lateralSpeed;
                if (playerControl && sideAction == 0) {
                    // curves push the player outwards in proportion to speed
                    int curve = easeOut((Game.segmentCurve[segment] << 10) / 40, 10);
                    // Curve drift: segmentCurve 40 at speed 17777 gives 2200 per second, 110 units
                    // at dt 50; it grows with speed and with the eased curve value and is stored
                    // in Game.curveDrift.
                    Game.curveDrift = dt * ((2200 * ((speed << 10) / 17777) >> 10) * curve >> 10) / 1000;
                    lateralSpeed += Game.curveDrift;
                }
            } else {
                // AI steering restarts from 0 when the direction flips, uses steer's size as the
                // limit, and moves at least one unit in the steer's direction.
                if (steer != 0 && wrecking == 0 && sideAction == 0) {
                    if (steer > 0 && steerInput < 0 || steer < 0 && steerInput > 0) {
                        steerInput = 0;
                    }
                    if (steer > 0) {
                        steerInput += steerRate;
                        if (steerInput > 32768) {
                            steerInput = 32768;
                        }
                    } else if (steer < 0) {
                        steerInput -= steerRate;
                        if (steerInput < -32768) {
                            steerInput = -32768;
                        }
                    } else {
                        steerInput = 0;
                    }
                    int eased = easeOut(steerInput, 15);
                    steerLimit = Math.abs(steer);
                    lateralSpeed = eased * steerLimit >> 15;
                    lateralSpeed = lateralSpeed * dt / 1000;
                    if (lateralSpeed == 0 && steer > 0) {
                        lateralSpeed = 1;
                    }
                    if (lateralSpeed == 0 && steer < 0) {
                        lateralSpeed = -1;
                    }
                    if (lateralSpeed > 0) {
                        lean = 1;
                    } else {
                        lean = -1;
                    }
                } else {
                    lean = 0;
                    lateralSpeed = 0;
                    steerInput = 0;
                }
                lateralMove = lateralSpeed;
            }
        } else {
            lean = 0;
            lateralSpeed = 0;
            steerInput = 0;
        }
        this.yOffset = 0;
        if (x <= Game.roadHalfWidth && x >= Game.roadHalfWidth * -1) {
            this.offroadTime = 0;
            if (boostLevel < 1 && speed > 512 && (flags & 2) == 0) {
                this.yOffset = (int) (Game.tick & 0xffL) >> 7;
            }
        } else {
            // offroadTime counts milliseconds spent beyond roadHalfWidth and is reset the moment
            // the car is back inside.
            this.offroadTime += dt;
            if (speed > 512) {
                this.yOffset = 1 + ((this.offroadTime & 0xff) >> 6);
            }
        }
        // speed 25600 for 50 ms gives distanceStep 500, half a segment.
        distanceStep = speed * dt / 2560;
        int oldX = x;
        x += lateralSpeed;
        // Only the player is clamped, at roadHalfWidth + roadMargin on either side; other cars
        // rely on handleTrack and setAction.
        if (this == Game.player) {
            if (x >= Game.roadHalfWidth + Game.roadMargin) {
                x = Game.roadHalfWidth + Game.roadMargin;
            } else if (x <= (Game.roadHalfWidth + Game.roadMargin) * -1) {
                x = (Game.roadHalfWidth + Game.roadMargin) * -1;
            }
        }
        advanceTrack(distanceStep);
        byte newSlope = Game.segmentSlope[segment];
        // Height changes by the pitch's share of the step plus vertical speed, and gravity removes
        // 3500 per second with the nose up or 4500 otherwise.
        int climb = Game.mulFixed(Game.sinFixed(pitch * Game.piFixed / 11520), distanceStep) / 10
                + (this.verticalSpeed * scaledDt >> 10);
        height += climb;
        if (pitch > 0) {
            this.verticalSpeed -= 3500 * scaledDt >> 10;
        } else {
            this.verticalSpeed -= 4500 * scaledDt >> 10;
        }
        // Ground height under the car is the new segment's rise scaled by offset / 1000.
        int ground = Game.mulFixed(Game.sinFixed(newSlope * Game.piFixed / 720), 1000) * offset / 1000;
        if ((flags & 2) == 0) {
            // A slope drop of 16 or more between the starting and new segment launches the car:
            // flags bit 2 is set and height leaves the road.
            if (newSlope - slope <= -16) {
                // the road drops away: the car takes off
                ground = Game.mulFixed(Game.sinFixed(pitch * Game.piFixed / 11520), distanceStep) / 10;
                height += ground;
                this.verticalSpeed = 0;
                flags |= 2;
                if (type == 0) {
                    Game.showMessage(3);
                }
            } else {
                height = ground;
                pitch = Game.segmentSlope[segment] * 16;
                this.verticalSpeed = 0;
                flags &= ~2;
            }
        } else if (height <= ground && this.verticalSpeed < 0) {
            height = ground;
            pitch = Game.segmentSlope[segment] * 16;
            if (type == 0) {
                Game.playSound(12, 1);
            }
            this.verticalSpeed = 0;
            flags &= ~2;
            landed = true;
        } else if (height <= ground) {
            height = ground;
        } else if (this.verticalSpeed < 0 && pitch > -1360) {
            pitch -= 150 * scaledDt >> 10;
        }
        altitude = height - ground;
        // pitch / 320 collapses to row 0 when negative, 2 when positive and 1 when zero, e.g.
        // pitch 400 gives 2 and -200 gives 1 since the division truncates; during nitro between
        // 500 and 3834 ms the row is forced to 0.
        pitchFrame = (byte) (pitch / 320);
        if (boostLevel >= 1 && Game.nitroTimer <= 3834 && Game.nitroTimer >= 500) {
            pitchFrame = -1;
        }
        if (pitchFrame < 0) {
            pitchFrame = 0;
        } else if (pitchFrame > 0) {
            pitchFrame = 2;
        } else {
            pitchFrame = 1;
        }
        if (oncoming) {
            speed *= -1;
        }
        this.yOffset = 0;
    }

    /**
     * Applies a push that fades over the action: step = force × easeCurve of the remaining time
     * share × dt / 1000, so force 1000 at time 0 and dt 50 gives 50 and the step reaches 0 at
     * duration. Along the track the step is capped at ±1000, sideways it moves x.
     */
    private final void applyPush(boolean alongTrack, int time, int duration, int force, int dt) {
        int step = force * easeCurve(1024 - (time << 10) / duration, 10) * dt / 1000 >> 10;
        if (alongTrack) {
            if (step > 1000) {
                step = 1000;
            }
            if (step < -1000) {
                step = -1000;
            }
            advanceTrack(step);
        } else {
            int oldX = x;
            x += step;
            lateralShiftTotal += step;
        }
    }

    private final void shake(int dt) {
        if (dt == 0) {
            return;
        }
        if (Game.simpleMode) {
            return;
        }
        byte amount;
        // The horizontal shake is a nonzero random amount whose sign flips each frame; the
        // vertical one is random within ±2.
        for (amount = 0; amount == 0; amount = (byte) Game.random(0, 3)) {}
        if (shakeX == 0) {
            shakeX = amount;
        } else if (shakeX > 0) {
            shakeX = (byte) -amount;
        } else {
            shakeX = amount;
        }
        shakeY = (byte) Game.random(-2, 2);
    }

    /**
     * Advances the current action by dt and ends it when its time runs out, applying pushes,
     * shakes, sounds and vibration along the way; then sets or clears the off-road flag. Timings
     * are 560 ms for actions 1 and 2, 880 for 9, 350 for 5 and 6, 400 for 3, 4, 7 and 8.
     */
    final void updateAction(int dt) {
        if (Game.gameTime > Game.gameTimeLimit) {
            return;
        }
        if (action != 0) {
            if (action == 1) {
                if (actionTime > 560) {
                    // Traffic gets back its speed from before the ram when the push ends.
                    if (type == 2) {
                        speed = savedSpeed;
                    }
                    action = 0;
                } else {
                    int force = this.pushForce;
                    applyPush(true, actionTime, 560, this.pushForce, dt);
                    // An oncoming car pushed by a ram is switched off after 35 ms.
                    if (oncoming && actionTime >= 35) {
                        active = false;
                    }
                    actionTime += dt;
                }
            } else if (action == 2) {
                if (type == 0 && actionTime == -1) {
                    Game.playSound(16, 1);
                }
                if (actionTime > 560) {
                    action = 0;
                } else {
                    // The rammer shakes for the first 280 ms only.
                    if (actionTime < 280) {
                        shake(dt);
                    } else {
                        shakeY = 0;
                        shakeX = 0;
                    }
                    actionTime += dt;
                }
            } else if (action != 7 && action != 8) {
                if (action != 4 && action != 3) {
                    if (action != 6 && action != 5) {
                        if (action == 9) {
                            // A crash pushes the car back at force 3000 for 880 ms, then spawnAt
                            // resets it in place with all motion cleared.
                            if (actionTime > 880) {
                                spawnAt(segment, offset);
                            } else {
                                if (actionTime == -1) {
                                    if (type != 0) {
                                        Game.playSound(10, 1);
                                    }
                                    Game.vibrate(700, 3, 3);
                                }
                                applyPush(true, actionTime, 880, -3000, dt);
                                actionTime += dt;
                            }
                        }
                    } else {
                        if (type == 0 && actionTime == -1) {
                            Game.playSound(16, 1);
                        }
                        if (actionTime > 350) {
                            shakeY = 0;
                            shakeX = 0;
                            action = 0;
                        } else {
                            // Wall hits spend their first frame only vibrating and shaking; the
                            // sideways push, away from the wall, starts the next frame.
                            if (actionTime == -1) {
                                Game.vibrate(400, 0, 0);
                            }
                            shake(dt);
                            if (actionTime == -1) {
                                actionTime = 0;
                            } else {
                                if (action == 6) {
                                    applyPush(false, actionTime, 350, -this.pushForce, dt);
                                } else {
                                    applyPush(false, actionTime, 350, this.pushForce, dt);
                                }
                                actionTime += dt;
                            }
                        }
                    }
                } else {
                    if (type == 0 && actionTime == -1) {
                        Game.playSound(16, 1);
                    }
                    // Any side hit empties the ram charge, and a car that did not cause the hit
                    // gets a 200 ms holdTime when it ends.
                    boostCharge = 0;
                    if (actionTime > 400) {
                        if (!passiveHit) {
                            holdTime = 200;
                        }
                        passiveHit = false;
                        action = 0;
                    } else {
                        if (actionTime < 280) {
                            shake(dt);
                        } else {
                            shakeY = 0;
                            shakeX = 0;
                        }
                        if (actionTime == -1) {
                            actionTime = 0;
                        } else {
                            if (action == 4) {
                                applyPush(false, actionTime, 400, -this.pushForce, dt);
                            } else {
                                applyPush(false, actionTime, 400, this.pushForce, dt);
                            }
                            actionTime += dt;
                        }
                    }
                }
            } else if (actionTime > 400) {
                // At the end of a wreck, type 1 cars are switched off and respawnRival runs with
                // ignoreActive; type 3 cars are only switched off.
                action = 0;
                if (type == 1) {
                    active = false;
                    respawnRival(this, true);
                }
                if (type == 3) {
                    active = false;
                }
            } else if (actionTime < 0) {
                if (type != 0) {
                    Game.playSound(10, 1);
                }
                actionTime = 0;
            } else {
                // A wrecked car slides sideways with the push and also moves with the player's
                // lateral speed, staying in place on screen relative to the player.
                if (action == 8) {
                    applyPush(false, actionTime, 400, this.pushForce, dt);
                    x += Game.player.lateralSpeed;
                } else {
                    applyPush(false, actionTime, 400, -this.pushForce, dt);
                    x += Game.player.lateralSpeed;
                }
                actionTime += dt;
            }
        }
        // Bit 4 tracks the off-road state each frame; playerOffroadTime restarts on the first
        // frame it is set for the player and then counts up.
        if (isOffRoad()) {
            if (type == 0) {
                if ((flags & 4) == 0) {
                    playerOffroadTime = 0;
                } else {
                    playerOffroadTime += dt;
                }
            }
            flags |= 4;
        } else {
            flags &= ~4;
        }
    }
}
