/*
 * Moves a set of balls held in 14-bit fixed point through a time step by finding the earliest
 * contact, advancing every ball to that moment, applying the contact response and repeating until
 * the step is used up. The type-taking constructor threads each unit onto a static linked list by
 * its type, and findCollisions sweeps the balls of one list against each other, against units on
 * enemyList, against the 24 blockTiles and against the 12 waypoints. advanceList keeps a sorted
 * queue of up to seven pending contacts in static arrays and rescans only the balls just involved,
 * while advanceAll and findCollision resolve one contact per call. Type-1 units get a probe copy
 * for trial runs, refreshed by commitSnapshots, and update() places each unit's Widget on screen
 * from its fixed-point position.
 */
package QuateTro;

/**
 * One body or fixture. Its type is a single bit value (1, 2, 8, 16, 128, 256, 512) that decides
 * which vectors the constructor allocates, which list it joins and which contact response applies
 * when a ball strikes it.
 */
class Unit {
    /**
     * Copied from the widget's kind. update() branches on it (0, above 8, 66), and findCollisions
     * uses it as the bit index into focusMask and to order focused pairs.
     */
    int slot;
    Unit parent;
    Widget actor;
    /**
     * Reset to 0 when the type-512 fade sequence ends in update().
     */
    static int turnCount;
    /**
     * Set once the sequence-1 animation reaches its last frame. The actor is unregistered at that
     * point, and a finished but not arrived unit still sets its bit in blockedMask.
     */
    boolean arrived;
    /**
     * Defaults to 3 and is carried over by both copy paths; nothing else shown reads it.
     */
    int priority = 3;
    int state;
    int type;
    /**
     * Link to the next unit on whichever static list the constructor pushed this one onto. A
     * probe's link runs through playerCopies instead.
     */
    Unit next;
    /**
     * Trial copy of a type-1 ball, kept on playerCopies and refreshed from this ball by
     * commitSnapshots.
     */
    Unit probe;
    /**
     * Position with 14 fractional bits. World y grows upward, so screen placement negates it: x of
     * 163840 and y of -81920 draw at (originX + 10, originY + 5).
     */
    int x;
    int y;
    /**
     * Direction of travel, kept at unit length apart from speed. exchangeVelocities, deflect,
     * reflect and applyMotion scale it by speed to get a velocity, work on that, then divide by
     * the new length.
     */
    int[] heading;
    int speed;
    /**
     * Set when a ball is steered into a type-2 unit or leaves the play rectangle after its delay.
     * Finished units take no part in the collision sweep, and update() hands them to arrive().
     */
    boolean finished;
    /**
     * Displacement for the time last passed to stepMotion. The sweep tests read it and applyMotion
     * adds it, so both must see the same time value.
     */
    int[] delta;
    /**
     * Extra velocity that applyMotion folds into heading and speed while shrinking it by a fixed
     * amount per time.
     */
    int[] impulse;
    /**
     * Added as a sideways push by deflect and cleared there.
     */
    int spin;
    /**
     * While positive, stepMotion counts it down and the ball moves at a third of its speed.
     * update() shows sequence 4 only while delay lies between delayMax and twice delayMax.
     */
    int delay;
    int delayMax;
    /**
     * Unit that arrive() closes in on; set by steerToward.
     */
    Unit target;
    /**
     * For pads, cornerA and cornerB are the end points and cornerC the normal that timeToRectHit
     * reads. Type-512 units allocate only cornerA and cornerB.
     */
    int[] cornerA;
    int[] cornerB;
    /**
     * Marks that delta is stale. findCollisions recomputes it with the scan time before testing
     * and then clears the flag.
     */
    boolean pendingStep;
    int[] cornerC;
    /**
     * Bits are OR-ed in by findCollisions, one per position in the scanned list, starting at bit 1
     * for the first unit.
     */
    static int blockedMask;
    /**
     * Heads of the linked lists the constructor fills, newest first.
     */
    static Unit playerList;
    static Unit playerCopies;
    static Unit turretList;
    static Unit hazardList;
    static Unit enemyList;
    /**
     * The constructor already pushes a type-128 unit onto pickupList, so this initialiser leaves
     * that one unit at the head.
     */
    static Unit pickupList = new Unit(128, null);
    /**
     * Type 256 falls to the default case, so this unit joins no list. stepMotion passes it to
     * Scene.onContact when a delayed ball is still inside the rectangle.
     */
    static Unit boundary = new Unit(256, null);
    /**
     * The pair for the earliest contact found by the latest findCollisions; advanceList and
     * advanceAll read it right after the scan.
     */
    static Unit bestFrom;
    static Unit bestTo;
    /**
     * findCollisions reads cornerA, cornerB and, through timeToPadHit, cornerC of every slot it
     * selects without a null check, so all 24 must be filled before a moving ball is scanned with
     * checkTable set.
     */
    static Unit[] blockTiles = new Unit[24];
    static Unit[] spareUnits = new Unit[0];
    static Unit[] spareItems = new Unit[0];
    /**
     * Corner points tested in bits 12 to 23 of zoneMask; computeZoneMask also reads the x of
     * entries 0 and 1 and the y of entries 2 to 5 as zone borders.
     */
    static Unit[] waypoints = new Unit[12];
    /**
     * Bits 0 to 5 each enable three blockTiles (tiles 0-2, 3-5 and so on up to 15-17), bits 6 to
     * 11 one tile each (tiles 18 to 23), and bits 12 to 23 one waypoint each.
     */
    static int zoneMask;
    // sorted queue of the earliest pending contacts
    static int[] distances = new int[7];
    /**
     * Pair for each entry of distances: the moving ball first, the thing it hits second.
     */
    static Unit[][] candidates = new Unit[7][2];
    /**
     * -1 means every ball is rescanned. Otherwise only balls whose slot bit is set get their
     * contacts recomputed.
     */
    static int focusMask;
    /**
     * Number of valid entries in distances and candidates, at most 7.
     */
    static int candidateCount;
    /**
     * -1 while the queue has never overflowed. Overflow starts it at 7, and after that many
     * resolved contacts advanceList clears the queue and does a full rescan.
     */
    static int countdown;

    public final void update() {
        // Type-1 balls: choose an animation, then place the actor.
        if (this.type == 1) {
            // During a delay the sequence goes 3, then 4 once delay drops to twice delayMax or
            // below, then 3 again once it drops to delayMax or below.
            if (this.delay > 0) {
                this.actor.relayer(2, -1);
                if (this.delay > this.delayMax << 1) {
                    this.actor.setSequence(3);
                } else if (this.delay > this.delayMax) {
                    this.actor.setSequence(4);
                } else {
                    this.actor.setSequence(3);
                }
            } else if (this.finished) {
                if (!this.arrived) {
                    this.arrive();
                }
            } else if (this.speed == 0 && this.impulse[0] == 0 && this.impulse[1] == 0) {
                if (this.actor.sequence == 0 || this.slot == 0 && this.actor.sequence != 2) {
                    this.actor.setSequence(this.slot > 8 ? (Scene.random.nextInt() & 3) + 2 : 2);
                }
            } else if (this.actor.sequence != 0) {
                this.actor.setSequence(0);
            }
            this.actor.setPosition((this.x >> 14) + Scene.originX, -(this.y >> 14) + Scene.originY);
        } else if (this.slot == 66) {
            switch (this.actor.sequence) {
                case 0: {
                    // Closes a third of the screen gap per call. Integer division truncates, so a
                    // gap of 10 steps 3, 2, 1, 1, 1 and then 0 at a gap of 2, after which the
                    // position snaps exactly.
                    int stepX = ((Scene.placedBall.x >> 14) + Scene.originX - this.actor.posX) / 3;
                    int stepY = (-(Scene.placedBall.y >> 14) - this.actor.posY + Scene.originY) / 3;
                    this.actor.setPosition(this.actor.posX + stepX, this.actor.posY + stepY);
                    if (stepX == 0 && stepY == 0) {
                        Scene.placedBall.actor.pinned = false;
                        this.actor.setPosition((Scene.placedBall.x >> 14) + Scene.originX, -(Scene.placedBall.y >> 14) + Scene.originY);
                        this.actor.setSequence(1);
                    }
                    break;
                }
                case 1:
                    Scene.placedBall.actor.pinned = false;
                    if (!Scene.ballPlaced) {
                        // Step in screen pixels toward cornerA. The world move below negates stepY
                        // because screen y runs opposite to world y.
                        int stepX = ((Scene.placedBall.cornerA[0] >> 14) + Scene.originX - this.actor.posX) / 3;
                        int stepY = (-(Scene.placedBall.cornerA[1] >> 14) - this.actor.posY + Scene.originY) / 3;
                        Scene.placedBall.setPosition(Scene.placedBall.x + (stepX << 14), Scene.placedBall.y + (-stepY << 14));
                        if (Scene.placedBall != null && this.actor != null) {
                            this.actor.setPosition((Scene.placedBall.x >> 14) + Scene.originX, -(Scene.placedBall.y >> 14) + Scene.originY);
                        }
                        // When both steps round to zero, the ball is set exactly on cornerA and
                        // ballPlaced stops further dragging.
                        if (stepX == 0 && stepY == 0) {
                            Scene.placedBall.setPosition(Scene.placedBall.cornerA[0], Scene.placedBall.cornerA[1]);
                            Scene.ballPlaced = true;
                        }
                        break;
                    }
                    // Once placed, the actor simply follows the ball.
                    this.actor.setPosition((Scene.placedBall.x >> 14) + Scene.originX, -(Scene.placedBall.y >> 14) + Scene.originY);
                    break;
                default:
                    break;
            }
        } else if (this.type == 512) {
            switch (this.actor.sequence) {
                case 3:
                    this.actor.pinned = false;
                    Scene.cueDistance += 32768;
                    break;
                case 4:
                    // Pull is faster when fastPull is set. Both pull cases keep cueDistance from
                    // going below 53248.
                    Scene.cueDistance -= Scene.fastPull ? 1638400 : 245760;
                    if (Scene.cueDistance < 53248) {
                        Scene.cueDistance = 53248;
                    }
                    break;
                case 5:
                    this.actor.pinned = false;
                    Scene.cueDistance = 131072;
                    // Only this second assignment takes effect; for pullPower 1000 the distance is
                    // 46000 + 131072 = 177072.
                    Scene.cueDistance = Scene.pullPower * 46 + 131072;
                    break;
                case 8:
                    this.actor.pinned = false;
                    Scene.cueDistance -= 81920;
                    if (Scene.cueDistance < 53248) {
                        Scene.cueDistance = 53248;
                    }
                    break;
                case 9:
                    this.actor.pinned = false;
                    Scene.cueDistance += 81920;
                    break;
                case 10: {
                    this.actor.pinned = false;
                    int fade = Scene.fadeTime;
                    Scene current = GameApp.scene;
                    // Counts fadeTime down by the frame time. The sequence moves on to 11 once it
                    // runs out or the alpha has reached 0.
                    Scene.fadeTime = fade - Scene.frameTime;
                    if (Scene.fadeTime > 0 && Widget.alphaLevel > 0) {
                        break;
                    }
                    Widget.alphaLevel = 0;
                    turnCount = 0;
                    this.actor.sequence = 11;
                    break;
                }
                default:
                    break;
            }
            // Sequences 10 and 11 leave the actor where it is. The others place it cueDistance
            // behind the cue ball along the reverse of aimAngle.
            if (this.actor.sequence != 10 && this.actor.sequence != 11) {
                int[] offset = Scene.directionOf(Scene.aimAngle);
                Scene.normalize(offset);
                Scene.scaleVector(offset, -Scene.cueDistance);
                this.actor.setPosition((Scene.cueBall.x + offset[0] >> 14) + Scene.originX, -(Scene.cueBall.y + offset[1] >> 14) + Scene.originY);
            }
        }
    }

    final void arrive() {
        // Sequence 1 is the arrival animation. On its last frame the unit is marked arrived and
        // unregistered, and the arrived test keeps that from running twice.
        if (this.actor.sequence == 1) {
            if (!this.arrived && this.actor.isLastFrame()) {
                this.arrived = true;
                this.actor.unregister();
            }
        } else if (this.target != null && !this.isNearTarget()) {
            int dx = this.target.x - this.x;
            int dy = this.target.y - this.y;
            this.x += dx >> 1;
            this.y += dy >> 1;
        } else {
            // Close enough or no target: start the arrival animation.
            this.actor.setSequence(1);
        }
    }

    /**
     * Compares the squared gap reported by Scene.vectorLengthSq with a fixed threshold, so its
     * meaning follows that method's scaling.
     */
    private final boolean isNearTarget() {
        int[] offset = new int[2];
        offset[0] = this.target.x - this.x;
        offset[1] = this.target.y - this.y;
        return Scene.vectorLengthSq(offset) < 50176;
    }

    /**
     * Allocates only the vectors the given type uses, so methods that read heading, delta or
     * impulse expect a type-1 unit or a probe copied from one.
     */
    Unit(int type, Widget widget) {
        this.type = type;
        switch (this.type) {
            case 1:
                this.heading = Scene.makeVector(0, 0);
                this.delta = new int[2];
                this.impulse = new int[2];
                this.cornerA = new int[2];
                this.cornerB = new int[2];
                this.next = playerList;
                playerList = this;
                // The probe is built before the widget is assigned below, so it holds no actor and
                // no slot until commitSnapshots runs copyFrom.
                this.probe = new Unit(this);
                this.probe.next = playerCopies;
                playerCopies = this.probe;
                break;
            case 2:
                this.cornerA = new int[2];
                this.next = enemyList;
                enemyList = this;
                break;
            case 8:
                this.cornerA = new int[2];
                this.cornerB = new int[2];
                this.cornerC = new int[2];
                this.heading = Scene.makeVector(0, 0);
                this.next = turretList;
                turretList = this;
                break;
            case 16:
                this.next = hazardList;
                hazardList = this;
                break;
            case 128:
                this.next = pickupList;
                pickupList = this;
                break;
            case 512:
                this.cornerA = new int[2];
                this.cornerB = new int[2];
                break;
            default:
                break;
        }

        // With a null widget the unit keeps slot 0 and no actor.
        if (widget != null) {
            this.actor = widget;
            this.slot = this.actor.kind;
        }
    }

    /**
     * Builds a probe. It joins no list and leaves slot, next and probe unset, while each non-null
     * vector goes through Scene.copyVector.
     */
    Unit(Unit source) {
        this.actor = source.actor;
        this.parent = source.parent;
        this.arrived = source.arrived;
        this.priority = source.priority;
        this.type = source.type;
        this.x = source.x;
        this.y = source.y;
        this.finished = source.finished;
        this.delay = source.delay;
        this.delayMax = source.delayMax;
        this.spin = source.spin;
        this.target = source.target;
        this.speed = source.speed;
        if (source.heading != null) {
            this.heading = Scene.copyVector(source.heading);
        }

        if (source.delta != null) {
            this.delta = Scene.copyVector(source.delta);
        }

        if (source.impulse != null) {
            this.impulse = Scene.copyVector(source.impulse);
        }

        if (source.cornerA != null) {
            this.cornerA = Scene.copyVector(source.cornerA);
        }

        if (source.cornerB != null) {
            this.cornerB = Scene.copyVector(source.cornerB);
        }

        if (source.cornerC != null) {
            this.cornerC = Scene.copyVector(source.cornerC);
        }
    }

    /**
     * Overwrites this unit's existing arrays element by element, so for type 1 both units must
     * already hold heading, delta and impulse. Other types copy only the shared fields.
     */
    final void copyFrom(Unit source) {
        this.slot = source.slot;
        this.actor = source.actor;
        this.parent = source.parent;
        this.arrived = source.arrived;
        this.priority = source.priority;
        this.type = source.type;
        this.x = source.x;
        this.y = source.y;
        switch (this.type) {
            case 1:
                this.speed = source.speed;
                this.heading[0] = source.heading[0];
                this.heading[1] = source.heading[1];
                this.finished = source.finished;
                this.delay = source.delay;
                this.delayMax = source.delayMax;
                this.spin = source.spin;
                this.target = source.target;
                this.delta[0] = source.delta[0];
                this.delta[1] = source.delta[1];
                this.impulse[0] = source.impulse[0];
                this.impulse[1] = source.impulse[1];
                break;
            default:
                break;
        }
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Computes delta for the given time. heading times speed is taken back to 14 fractional bits,
     * then times time and shifted right by 10: a unit heading, speed 163840 and time 1024 give a
     * delta of 163840.
     */
    private final void stepMotion(int time) {
        if (this.delay == 0) {
            this.delta[0] = (int) ((long) this.heading[0] * this.speed >> 14) * time >> 10;
            this.delta[1] = (int) ((long) this.heading[1] * this.speed >> 14) * time >> 10;
        } else {
            // The delay runs out within this step: zero it, then test the cue ball against each
            // enemyList unit for present overlap, since time 0 makes timeToUnitHit an overlap
            // check.
            if (this.delay <= time) {
                this.delay = 0;
                this.delayMax = 0;
                for (Unit other = enemyList; other != null; other = other.next) {
                    if (timeToUnitHit(this.delay, Scene.cueBall, other) == 0) {
                        Scene.onContact(Scene.cueBall, other);
                        steerToward(Scene.cueBall, other);
                        this.finished = true;
                        break;
                    }
                }
                // No overlap: inside the rectangle, with 53248 of clearance from x 245760 to
                // 1654784 and from -y 212992 to 3112960, the ball halves its speed. Outside, it
                // stops and is marked finished.
                if (!this.finished) {
                    if (this.x - 53248 >= 245760 && this.x + 53248 <= 1654784 && -this.y - 53248 >= 212992 && -this.y + 53248 <= 3112960) {
                        Scene.onContact(Scene.cueBall, boundary);
                        this.speed >>= 1;
                    } else {
                        this.speed = 0;
                        Scene.onContact(Scene.cueBall, pickupList);
                        this.finished = true;
                    }
                }
            } else {
                // The delay continues. In either case the delta is a third of the undelayed one.
                this.delay -= time;
            }
            this.delta[0] = (int) ((long) this.heading[0] * this.speed >> 14) / 3 * time >> 10;
            this.delta[1] = (int) ((long) this.heading[1] * this.speed >> 14) / 3 * time >> 10;
        }
    }

    /**
     * Moves by the delta from the last stepMotion, so stepMotion must have run with the same time
     * first.
     */
    private final void applyMotion(int time) {
        this.x += this.delta[0];
        this.y += this.delta[1];
        // Converts time from 10 to 14 fractional bits by multiplying it by 16: a time of 1024
        // gives 16384.
        int scaled = time << 14 >> 10;
        // Friction takes 196608 off speed per 1024 of time. Below 16384 the ball stops and its
        // delta is cleared so a repeat apply does not move it.
        if (this.speed != 0) {
            this.speed -= (int) (196608L * scaled >> 14);
            if (this.speed < 16384) {
                this.speed = 0;
                this.delta[0] = 0;
                this.delta[1] = 0;
            }
        }

        if (this.impulse[0] != 0 || this.impulse[1] != 0) {
            int impulseLength = Scene.vectorLength(this.impulse);
            if (impulseLength != 0) {
                int[] decay = new int[2];
                decay[0] = -this.impulse[0];
                decay[1] = -this.impulse[1];
                Scene.divideVector(decay, impulseLength);
                // The impulse shrinks along its own direction by 2359296 per 1024 of time and is
                // cleared outright once that amount exceeds its length.
                int amount = (int) (2359296L * scaled >> 14);
                Scene.scaleVector(decay, amount);
                if (amount > impulseLength) {
                    this.impulse[0] = 0;
                    this.impulse[1] = 0;
                } else {
                    Scene.addVector(this.impulse, decay);
                }
            } else {
                this.impulse[0] = 0;
                this.impulse[1] = 0;
            }

            // The remaining impulse, times the scaled time, is added to the velocity, and speed
            // and heading are rebuilt from the sum.
            int[] push = new int[2];
            push[0] = this.impulse[0];
            push[1] = this.impulse[1];
            Scene.scaleVector(push, scaled);
            Scene.scaleVector(this.heading, this.speed);
            Scene.addVector(this.heading, push);
            this.speed = Scene.vectorLength(this.heading);
            if (this.speed != 0) {
                Scene.divideVector(this.heading, this.speed);
            }
        }
    }

    final boolean isMoving() {
        return this.speed != 0 || this.impulse[0] != 0 || this.impulse[1] != 0;
    }

    /**
     * Runs the full event loop over the type-1 list.
     */
    static final void advanceFleet(int time) {
        advanceList(playerList, time);
    }

    /**
     * Returns the scan to full mode with an empty queue and no countdown.
     */
    private static final void clearScan() {
        focusMask = -1;
        candidateCount = 0;
        countdown = -1;
    }

    /**
     * Loops through the step one earliest contact at a time until no queued contact falls inside
     * the remaining time.
     */
    private static final void advanceList(Unit first, int time) {
        int remaining = time;
        clearScan();
        while (remaining > 0) {
            // Adds each scanned ball's earliest contact to the queue; slot 0 then holds the
            // overall earliest.
            findCollisions(first, remaining, true, true, true);
            int hitTime = distances[0];
            bestFrom = candidates[0][0];
            bestTo = candidates[0][1];
            boolean hit = candidateCount > 0 && hitTime <= remaining;
            // On a hit every ball is stepped to the contact time. With no hit each ball uses the
            // delta the scan computed for the full remaining time, and update() then refreshes its
            // sprite.
            for (Unit unit = first; unit != null; unit = unit.next) {
                if (hit) {
                    unit.stepMotion(hitTime);
                    unit.applyMotion(hitTime);
                } else {
                    unit.applyMotion(remaining);
                    unit.update();
                }
                // Positions changed, so deltas must be recomputed by the next scan.
                unit.pendingStep = true;
            }

            if (!hit) {
                break;
            }

            Scene.onContact(bestFrom, bestTo);
            // The response is picked by the type of the unit hit; types without a case get only
            // the onContact call.
            switch (bestTo.type) {
                case 1:
                    exchangeVelocities(bestFrom, bestTo);
                    break;
                case 2:
                    steerToward(bestFrom, bestTo);
                    break;
                case 8:
                    deflect(bestFrom, bestTo);
                    break;
                case 16:
                    reflect(bestFrom, bestTo);
                    break;
                case 32:
                    deflect(bestFrom, bestTo);
                    break;
                case 64:
                    deflect(bestFrom, bestTo);
                    break;
                default:
                    break;
            }

            // After an overflow, seven resolved contacts trigger a full rescan instead of the
            // incremental update below.
            if (countdown != -1 && --countdown == 0) {
                clearScan();
                remaining -= hitTime;
                continue;
            }

            // The next scan recomputes only the striking ball and, if it was a ball, the one it
            // struck.
            focusMask = 1 << candidates[0][0].slot;
            if (candidates[0][1].type == 1) {
                focusMask |= 1 << candidates[0][1].slot;
            }

            // drop the queued contacts that involve the units that just collided
            Unit from = candidates[0][0];
            Unit to = candidates[0][1];
            // Compacts the queue, skipping the head and any entry whose second unit is the striker
            // or that involves the struck ball. Survivors are shifted down with hitTime taken off.
            // For example [A-B 5, C-D 8, E-F 9] after the A-B hit becomes [C-D 3, E-F 4].
            int source = 0;
            int count = candidateCount;
            int dest = 0;
            while (dest < count) {
                source++;
                while (source < count && (candidates[source][1] == from || to.type == 1 && (candidates[source][0] == to || candidates[source][1] == to))) {
                    source++;
                    candidateCount--;
                }
                if (source != count) {
                    distances[dest] = distances[source] - hitTime;
                    candidates[dest][0] = candidates[source][0];
                    candidates[dest][1] = candidates[source][1];
                    dest++;
                    continue;
                }
                // Slots freed by the compaction are reset to the largest int so later insertions
                // sort before them.
                for (; dest < count; dest++) {
                    distances[dest] = Integer.MAX_VALUE;
                }
                break;
            }

            // Accounts for the removed head entry.
            candidateCount--;
            remaining -= hitTime;
        }
    }

    // narrows the cushion and corner checks to the zones the unit is heading into
    private static final void computeZoneMask(Unit unit) {
        // Starts with all 24 bits set. Moving left clears zones that the position relative to
        // waypoints[1] rules out, moving right uses waypoints[0].
        zoneMask = 16777215;
        int right = unit.x + 53248;
        int left = unit.x - 53248;
        int top = unit.y + 53248;
        int bottom = unit.y - 53248;
        if (unit.heading[0] < 0) {
            zoneMask &= right < waypoints[1].x ? 16260728 : 16776831;
        } else {
            zoneMask &= left > waypoints[0].x ? 517063 : 16774143;
        }

        // The vertical test uses the y of waypoints 2 to 4 when moving down and 3 to 5 when moving
        // up, comparing the ball's leading edge 53248 away.
        if (unit.heading[1] < 0) {
            if (top < waypoints[4].y) {
                zoneMask &= 0x1e070c;
            } else if (top < waypoints[3].y) {
                zoneMask &= 0x3f071e;
            } else if (top < waypoints[2].y) {
                zoneMask &= 0x7f8f9e;
            } else {
                zoneMask &= 0xffffbf;
            }
        } else if (bottom > waypoints[3].y) {
            zoneMask &= 0x8078e1;
        } else if (bottom > waypoints[4].y) {
            zoneMask &= 0xc0f8f3;
        } else if (bottom > waypoints[5].y) {
            zoneMask &= 0xe1fdf3;
        } else {
            zoneMask &= 0xfffdff;
        }
    }

    /**
     * Insertion sort into the 7-slot queue, ascending by time. An equal time goes after existing
     * entries because the shift needs a strictly smaller time.
     */
    private static final void addCandidate(int time, Unit from, Unit to) {
        int index = candidateCount - 1;
        // Full queue: a time no earlier than the last entry is dropped, otherwise the last entry
        // is overwritten. The first overflow also starts the countdown.
        if (candidateCount == 7) {
            if (countdown == -1) {
                countdown = 7;
            }

            if (time >= distances[index]) {
                return;
            }

            index--;
        }

        // With times [2, 5, 9] and a new 6, the 9 moves up a slot, the shift stops at 5 and the 6
        // lands in slot 2.
        for (; index >= 0 && time < distances[index]; index--) {
            distances[index + 1] = distances[index];
            candidates[index + 1][0] = candidates[index][0];
            candidates[index + 1][1] = candidates[index][1];
        }

        index++;
        distances[index] = time;
        candidates[index][0] = from;
        candidates[index][1] = to;
        if (candidateCount < 7) {
            candidateCount++;
        }
    }

    /**
     * Sweeps each unit of the list against the others and, for moving ones, against enemyList
     * units, tiles and waypoints, recording the earliest contact time and its pair. With collect
     * false it returns the overall earliest and exits at the first contact at time 0. With collect
     * true each unit's earliest is queued through addCandidate and the result is read from the
     * queue instead.
     */
    static final int findCollisions(Unit first, int time, boolean stepPending, boolean checkTable, boolean collect) {
        int best = Integer.MAX_VALUE;
        // The bit shifts before each unit, so the first unit marks bit 1 in blockedMask.
        int bit = 1;
        for (Unit unit = first; unit != null; unit = unit.next) {
            bit <<= 1;
            if (stepPending && unit.pendingStep) {
                unit.stepMotion(time);
                unit.pendingStep = false;
            }

            // Queues the previous unit's best before this one starts, and resets best so each unit
            // contributes only its own earliest.
            if (collect && best != Integer.MAX_VALUE) {
                addCandidate(best, bestFrom, bestTo);
                best = Integer.MAX_VALUE;
            }

            // In focused mode only balls whose slot bit is set are recomputed.
            if (!collect || (focusMask & 1 << unit.slot) != 0) {
                // Finished or delayed balls still set their blockedMask bit but are not swept.
                if (unit.finished) {
                    if (!unit.arrived) {
                        blockedMask |= bit;
                    }
                } else if (unit.delay > 0) {
                    blockedMask |= bit;
                } else {
                    // A probe in collision mode 1 (the AI's path tests) runs its delta as if moving.
                    boolean moving = unit.speed != 0 || unit.impulse[0] != 0 || unit.impulse[1] != 0 || unit.collisionMode == 1;
                    if (moving) {
                        blockedMask |= bit;
                    }

                    // Box swept by this step's delta, widened by 53248 on each side in the tests
                    // below.
                    int maxX = unit.delta[0] > 0 ? unit.x + unit.delta[0] : unit.x;
                    int minX = unit.delta[0] > 0 ? unit.x : unit.x + unit.delta[0];
                    int maxY = unit.delta[1] > 0 ? unit.y + unit.delta[1] : unit.y;
                    int minY = unit.delta[1] > 0 ? unit.y : unit.y + unit.delta[1];
                    Unit other;
                    // A focused ball is paired with every ball from the list head. A full scan
                    // pairs each ball only with those after it, so each pair is tested once.
                    if (collect && focusMask != -1) {
                        other = first;
                    } else {
                        other = unit.next;
                    }

                    for (; other != null; other = other.next) {
                        // When both balls of a pair are focused, only the one with the higher slot
                        // tests it, so the pair is not queued twice.
                        if (!collect || focusMask == -1 || unit.slot > other.slot || (focusMask & 1 << other.slot) == 0) {
                            if (stepPending && other.pendingStep) {
                                other.stepMotion(time);
                                other.pendingStep = false;
                            }

                            // Skips pairs where neither ball moves, and with nearOnly pairs more
                            // than 425984 apart on either axis.
                            if (!other.finished && other != unit && other.delay <= 0
                                    && (other.speed != 0 || other.impulse[0] != 0 || other.impulse[1] != 0 || moving || other.collisionMode == 1)
                                    && (!Scene.nearOnly || Math.abs(unit.y - other.y) <= 425984 && Math.abs(unit.x - other.x) <= 425984)) {
                                int otherMaxX = other.delta[0] > 0 ? other.x + other.delta[0] : other.x;
                                int otherMinX = other.delta[0] > 0 ? other.x : other.x + other.delta[0];
                                int otherMaxY = other.delta[1] > 0 ? other.y + other.delta[1] : other.y;
                                int otherMinY = other.delta[1] > 0 ? other.y : other.y + other.delta[1];
                                // Exact timing runs only when the widened swept boxes overlap.
                                if (maxX + 53248 >= otherMinX - 53248 && otherMaxX + 53248 >= minX - 53248 && maxY + 53248 >= otherMinY - 53248
                                        && otherMaxY + 53248 >= minY - 53248) {
                                    int hit = computeCollisionTime(time, unit, other);
                                    if (hit < Integer.MAX_VALUE) {
                                        if (hit < best) {
                                            best = hit;
                                            bestFrom = unit;
                                            bestTo = other;
                                        }

                                        // Without collect a contact at time 0 cannot be beaten, so
                                        // the scan stops.
                                        if (best == 0 && !collect) {
                                            return best;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No ball contact found so far forces the fixed-obstacle checks even when
                    // checkTable was false.
                    if (best == Integer.MAX_VALUE) {
                        checkTable = true;
                    }

                    // With skipCenter set, a ball inside the central rectangle skips the fixed
                    // checks.
                    if (moving && checkTable
                            && (!Scene.skipCenter || -unit.y <= 638976 || -unit.y >= 2686976 || unit.x <= 671744 || unit.x >= 1228800)) {
                        // enemyList units are tested with 81920 of margin around their centre.
                        for (Unit hole = enemyList; hole != null; hole = hole.next) {
                            if ((!Scene.nearOnly || Math.abs(unit.y - hole.y) <= 425984 && Math.abs(unit.x - hole.x) <= 425984)
                                    && maxX + 53248 >= hole.x - 81920 && hole.x + 81920 >= minX - 53248
                                    && maxY + 53248 >= hole.y - 81920 && hole.y + 81920 >= minY - 53248) {
                                int hit = timeToUnitHit(time, unit, hole);
                                if (hit < Integer.MAX_VALUE) {
                                    if (hit < best) {
                                        best = hit;
                                        bestFrom = unit;
                                        bestTo = hole;
                                    }

                                    if (best == 0 && !collect) {
                                        return best;
                                    }
                                }
                            }
                        }

                        // Zones decide which tiles and waypoints are worth testing.
                        computeZoneMask(unit);
                        // zone advances on every third tile up to 5, then on every tile, matching
                        // the zoneMask bit layout.
                        int zone = -1;
                        for (int tile = 0; tile < 24; tile++) {
                            if (zone >= 6 || tile % 3 == 0) {
                                zone++;
                            }

                            if ((zoneMask & 1 << zone) != 0) {
                                Unit pad = blockTiles[tile];
                                // With nearOnly, a pad is tested only if both its corners are
                                // within 425984 on the y axis, or both on the x axis.
                                if (!Scene.nearOnly || Math.abs(unit.y - pad.cornerA[1]) <= 425984 && Math.abs(unit.y - pad.cornerB[1]) <= 425984
                                        || Math.abs(unit.x - pad.cornerA[0]) <= 425984 && Math.abs(unit.x - pad.cornerB[0]) <= 425984) {
                                    int padMaxX = pad.cornerA[0] > pad.cornerB[0] ? pad.cornerA[0] : pad.cornerB[0];
                                    int padMinX = pad.cornerA[0] > pad.cornerB[0] ? pad.cornerB[0] : pad.cornerA[0];
                                    int padMaxY = pad.cornerA[1] > pad.cornerB[1] ? pad.cornerA[1] : pad.cornerB[1];
                                    int padMinY = pad.cornerA[1] > pad.cornerB[1] ? pad.cornerB[1] : pad.cornerA[1];
                                    // Pad bounding box against the ball's swept box with 53248 of
                                    // margin.
                                    if (maxX + 53248 >= padMinX && padMaxX >= minX - 53248 && maxY + 53248 >= padMinY && padMaxY >= minY - 53248) {
                                        int hit = timeToPadHit(time, unit, pad);
                                        if (hit < Integer.MAX_VALUE) {
                                            if (hit < best) {
                                                best = hit;
                                                bestFrom = unit;
                                                bestTo = pad;
                                            }

                                            if (best == 0 && !collect) {
                                                return best;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Waypoint i is enabled by zoneMask bit 12 + i.
                        for (int point = 0, pointBit = 12; point < 12; point++, pointBit++) {
                            if ((zoneMask & 1 << pointBit) != 0) {
                                Unit corner = waypoints[point];
                                if ((!Scene.nearOnly || Math.abs(unit.y - corner.y) <= 425984 && Math.abs(unit.x - corner.x) <= 425984)
                                        && maxX + 53248 >= corner.x && corner.x >= minX - 53248 && maxY + 53248 >= corner.y
                                        && corner.y >= minY - 53248) {
                                    int hit = timeToPointHit(time, unit, corner);
                                    if (hit < Integer.MAX_VALUE) {
                                        if (hit < best) {
                                            best = hit;
                                            bestFrom = unit;
                                            bestTo = corner;
                                        }

                                        if (best == 0 && !collect) {
                                            return best;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Queues the last unit's best, which the loop would otherwise add only on a further pass.
        if (collect && best != Integer.MAX_VALUE) {
            addCandidate(best, bestFrom, bestTo);
        }

        return best;
    }

    /**
     * With time 0, reports 0 if the balls overlap now. Otherwise returns the fraction of time at
     * which their centres come to the contact distance moving with both deltas, or the largest int
     * if they don't meet in this step.
     */
    static final int computeCollisionTime(int time, Unit first, Unit second) {
        int result = Integer.MAX_VALUE;
        int[] offset = new int[2];
        offset[0] = second.x - first.x;
        offset[1] = second.y - first.y;
        int distanceSquared = Scene.vectorLengthSq(offset);
        if (time == 0) {
            if (distanceSquared < 692224) {
                result = 0;
            }
        } else {
            // Works in the first ball's frame, using the relative displacement.
            int[] relative = new int[2];
            relative[0] = first.delta[0];
            relative[1] = first.delta[1];
            Scene.subtractVector(relative, second.delta);
            int relativeSquared = Scene.vectorLengthSq(relative);
            // A non-positive dot with the centre offset means the balls are not closing, so no
            // contact.
            if (Scene.dotProduct(relative, offset) > 0) {
                int[] direction = new int[2];
                direction[0] = relative[0];
                direction[1] = relative[1];
                int travel = Scene.sqrtFixed(relativeSquared);
                Scene.divideVector(direction, travel);
                int along = Scene.dotProduct(direction, offset);
                if (along > 0) {
                    // Squared distance of closest approach along the relative path, taken back to
                    // 14 fractional bits.
                    int missSquared = distanceSquared - (int) ((long) along * along >> 14);
                    if (missSquared <= 692224) {
                        // Backs off from closest approach to the point where the gap first equals
                        // the contact distance.
                        int contact = along - Scene.sqrtFixed(692224 - missSquared);
                        if (contact <= travel) {
                            // Contact distance over travel as a 14-bit fraction, times time.
                            // Contact at half the travel with time 1024 gives 8192, then 512.
                            result = time * (int) (((long) contact << 28) / travel >> 14) >> 14;
                            // A negative result (already overlapping) becomes 1, so the event
                            // still orders after time 0.
                            if (result < 0) {
                                result = 1;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Equal-mass response: the difference of the two velocities' components along the line of
     * centres is moved from the first ball to the second, leaving the perpendicular parts alone.
     */
    private static final void exchangeVelocities(Unit first, Unit second) {
        int[] push = new int[2];
        int[] normal = new int[2];
        // heading becomes a velocity in place here and is turned back into a unit vector at the
        // end.
        Scene.scaleVector(first.heading, first.speed);
        Scene.scaleVector(second.heading, second.speed);
        int[] firstVelocity = first.heading;
        int[] secondVelocity = second.heading;
        normal[0] = second.x - first.x;
        normal[1] = second.y - first.y;
        Scene.normalize(normal);
        int transfer = Scene.dotProduct(normal, firstVelocity) - Scene.dotProduct(normal, secondVelocity);
        push[0] = normal[0];
        push[1] = normal[1];
        Scene.scaleVector(push, transfer);
        Scene.subtractVector(firstVelocity, push);
        Scene.addVector(secondVelocity, push);
        // softCollisions scales both velocities by 15360/16384 before speeds are rebuilt.
        if (Scene.softCollisions) {
            Scene.scaleVector(firstVelocity, 15360);
            Scene.scaleVector(secondVelocity, 15360);
        }

        first.speed = Scene.vectorLength(firstVelocity);
        if (first.speed != 0) {
            Scene.divideVector(firstVelocity, first.speed);
        }

        second.speed = Scene.vectorLength(secondVelocity);
        if (second.speed != 0) {
            Scene.divideVector(secondVelocity, second.speed);
        }
    }

    /**
     * Aims the ball at the goal with a velocity 5734/16384 of the offset, drops any impulse and
     * marks it finished so arrive() takes over.
     */
    private static final void steerToward(Unit unit, Unit goal) {
        unit.heading[0] = (int) ((goal.x - unit.x) * 5734L >> 14);
        unit.heading[1] = (int) ((goal.y - unit.y) * 5734L >> 14);
        unit.speed = Scene.vectorLength(unit.heading);
        if (unit.speed != 0) {
            Scene.divideVector(unit.heading, unit.speed);
        }

        unit.impulse[0] = 0;
        unit.impulse[1] = 0;
        unit.target = goal;
        unit.finished = true;
    }

    /**
     * cornerA and cornerB are the pad's end points and cornerC its normal.
     */
    private static final int timeToPadHit(int time, Unit unit, Unit pad) {
        return timeToRectHit(time, unit, pad.cornerA, pad.cornerB, pad.cornerC);
    }

    /**
     * Works on copies because timeToSegmentHit overwrites its point argument.
     */
    private static final int timeToPointHit(int time, Unit unit, Unit point) {
        int[] origin = new int[2];
        int[] position = new int[2];
        origin[0] = unit.x;
        origin[1] = unit.y;
        position[0] = point.x;
        position[1] = point.y;
        return timeToSegmentHit(origin, position, unit.delta, time, 53248, 173056);
    }

    /**
     * Reflects the velocity about the cushion normal held in cornerC, adds spin at right angles
     * and then damps by how direct the approach was.
     */
    private static final void deflect(Unit ball, Unit cushion) {
        if (ball.speed == 0) {
            return;
        }

        int[] side = new int[2];
        int[] normal = new int[2];
        Scene.scaleVector(ball.heading, ball.speed);
        int[] velocity = ball.heading;
        side[0] = cushion.heading[0];
        side[1] = cushion.heading[1];
        normal[0] = cushion.cornerC[0];
        normal[1] = cushion.cornerC[1];
        int approach = Scene.dotProduct(velocity, normal);
        // Damping is 16384 minus half of approach over speed: an approach equal to the speed gives
        // 8192 and halves the velocity, while a zero approach leaves it unchanged.
        int damping = 16384 - (int) ((int) (((long) approach << 28) / ball.speed >> 14) * 8192L >> 14);
        // Subtracts twice the normal component, mirroring the velocity about the cushion.
        Scene.scaleVector(normal, -(approach << 1));
        Scene.addVector(velocity, normal);
        side[0] = velocity[0];
        side[1] = velocity[1];
        // The sideways push is perpendicular to the reflected velocity, scaled by spin.
        Scene.perpendicular(side);
        Scene.scaleVector(side, ball.spin);
        Scene.addVector(velocity, side);
        ball.spin = 0;
        Scene.scaleVector(velocity, damping);
        ball.speed = Scene.vectorLength(velocity);
        if (ball.speed != 0) {
            Scene.divideVector(velocity, ball.speed);
        }
    }

    /**
     * Same as deflect, but the normal runs from the ball's centre to the obstacle's and no spin is
     * added.
     */
    private static final void reflect(Unit ball, Unit obstacle) {
        if (ball.speed == 0) {
            return;
        }

        int[] normal = new int[2];
        normal[0] = obstacle.x - ball.x;
        normal[1] = obstacle.y - ball.y;
        Scene.normalize(normal);
        Scene.scaleVector(ball.heading, ball.speed);
        int approach = Scene.dotProduct(normal, ball.heading);
        Scene.scaleVector(normal, -(approach << 1));
        Scene.addVector(ball.heading, normal);
        int damping = 16384 - (int) ((int) (((long) approach << 28) / ball.speed >> 14) * 8192L >> 14);
        Scene.scaleVector(ball.heading, damping);
        ball.speed = Scene.vectorLength(ball.heading);
        if (ball.speed != 0) {
            Scene.divideVector(ball.heading, ball.speed);
        }
    }

    /**
     * Time fraction for the ball's edge, 53248 ahead of its centre along the normal, to reach the
     * line from start to end. The contact point must lie strictly between the end points on x or
     * on y.
     */
    private static final int timeToRectHit(int time, Unit unit, int[] start, int[] end, int[] normal) {
        int result = Integer.MAX_VALUE;
        // A purely vertical or horizontal segment within 2 whole units of the ball's centre
        // reports time 1 at once.
        if (start[0] == end[0] && Math.abs((start[0] >> 14) - (unit.x >> 14)) < 2) {
            return 1;
        }

        if (start[1] == end[1] && Math.abs((start[1] >> 14) - (unit.y >> 14)) < 2) {
            return 1;
        }

        int[] facing = new int[2];
        facing[0] = normal[0];
        facing[1] = normal[1];
        int[] step = new int[2];
        step[0] = unit.delta[0];
        step[1] = unit.delta[1];
        // Only movement toward the segment along the normal is considered.
        int approach = Scene.dotProduct(facing, step);
        if (approach > 0) {
            int[] gap = new int[2];
            gap[0] = start[0] - unit.x;
            gap[1] = start[1] - unit.y;
            int clearance = Scene.dotProduct(facing, gap) - 53248;
            // No contact when this step's approach is less than the remaining clearance.
            if (approach >= clearance) {
                // Clearance over approach as a 14-bit fraction; a negative fraction (already past)
                // is ignored.
                int fraction = (int) (((long) clearance << 28) / approach >> 14);
                if (fraction >= 0) {
                    Scene.scaleVector(step, fraction);
                    int[] contact = new int[2];
                    contact[0] = unit.x + step[0];
                    contact[1] = unit.y + step[1];
                    // Moves the ball's projected centre out by 53248 along the normal to get the
                    // touching point.
                    Scene.scaleVector(facing, 53248);
                    Scene.addVector(contact, facing);
                    if ((start[0] < end[0] ? start[0] < contact[0] && contact[0] < end[0] : end[0] < contact[0] && contact[0] < start[0])
                            || (start[1] < end[1] ? start[1] < contact[1] && contact[1] < end[1] : end[1] < contact[1] && contact[1] < start[1])) {
                        result = time * fraction >> 14;
                        if (result < 0) {
                            result = 1;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Ball against a fixed unit: only the ball's delta counts, and the contact threshold is 409600
     * rather than the ball pair's 692224.
     */
    private static final int timeToUnitHit(int time, Unit unit, Unit other) {
        int result = Integer.MAX_VALUE;
        int[] offset = new int[2];
        offset[0] = other.x - unit.x;
        offset[1] = other.y - unit.y;
        int distanceSquared = Scene.vectorLengthSq(offset);
        if (time == 0) {
            if (distanceSquared < 409600) {
                result = 0;
            }
        } else {
            int[] step = unit.delta;
            int stepSquared = Scene.vectorLengthSq(step);
            // Quick rejection when the squared gap, less the threshold, is larger than the squared
            // step length.
            if (distanceSquared - 409600 <= stepSquared) {
                int[] direction = new int[2];
                direction[0] = step[0];
                direction[1] = step[1];
                int travel = Scene.sqrtFixed(stepSquared);
                Scene.divideVector(direction, travel);
                int along = Scene.dotProduct(direction, offset);
                if (along > 0) {
                    int missSquared = distanceSquared - (int) ((long) along * along >> 14);
                    if (missSquared <= 409600) {
                        int contact = along - Scene.sqrtFixed(409600 - missSquared);
                        if (contact <= travel) {
                            result = time * (int) (((long) contact << 28) / travel >> 14) >> 14;
                            if (result < 0) {
                                result = 1;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Generic sweep of a moving point against a circle of radiusSquared around point. It
     * overwrites point with the offset from origin, so callers pass copies.
     */
    private static final int timeToSegmentHit(int[] origin, int[] point, int[] step, int time, int margin, int radiusSquared) {
        Scene.subtractVector(point, origin);
        int stepSquared = Scene.vectorLengthSq(step);
        int distanceSquared = Scene.vectorLengthSq(point);
        // Out of reach in this step.
        if (distanceSquared - radiusSquared > stepSquared) {
            return Integer.MAX_VALUE;
        }

        int[] direction = new int[2];
        direction[0] = step[0];
        direction[1] = step[1];
        int travel = Scene.sqrtFixed(stepSquared);
        Scene.divideVector(direction, travel);
        int along = Scene.dotProduct(direction, point);
        // The point is behind the direction of motion.
        if (along < 0) {
            return Integer.MAX_VALUE;
        }

        // The path passes farther from the point than the radius.
        int missSquared = distanceSquared - (int) ((long) along * along >> 14);
        if (missSquared > radiusSquared) {
            return Integer.MAX_VALUE;
        }

        // Distance along the path to the first touch; beyond travel means no contact in this step.
        int contact = along - Scene.sqrtFixed(radiusSquared - missSquared);
        if (contact > travel) {
            return Integer.MAX_VALUE;
        }

        int result = time * (int) (((long) contact << 28) / travel >> 14) >> 14;
        if (result < 0) {
            result = 1;
        }

        return result;
    }

    /**
     * True if the ball overlaps an unfinished ball of playerList or any enemyList unit right now,
     * using the time-0 overlap form of both tests.
     */
    static final boolean hasFreeTarget(Unit unit) {
        for (Unit other = playerList; other != null; other = other.next) {
            if (other != unit && !other.finished && computeCollisionTime(0, unit, other) == 0) {
                return true;
            }
        }

        for (Unit other = enemyList; other != null; other = other.next) {
            if (other != unit && timeToUnitHit(0, unit, other) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies each ball's state into its probe, giving the probe its actor and slot as well.
     */
    static final void commitSnapshots() {
        for (Unit unit = playerList; unit != null; unit = unit.next) {
            unit.probe.copyFrom(unit);
        }
    }

    /**
     * Single-contact advance: moves the list to the earliest contact within time and resolves it,
     * or moves it the whole time if there is none. It returns the time left, negative when nothing
     * was hit.
     */
    static final int advanceAll(Unit first, int time, boolean checkTable) {
        // Early exit at a time-0 contact is on, since collect is false.
        int hitTime = findCollisions(first, time, true, checkTable, false);
        int left = time - hitTime;
        // No contact in time. left + hitTime equals time, and the deltas were computed for time by
        // the scan, so the whole step is applied.
        if (left < 0) {
            for (Unit unit = first; unit != null; unit = unit.next) {
                unit.applyMotion(left + hitTime);
                unit.pendingStep = true;
            }
        } else {
            // Contact within time: step to it, then apply the response by the struck unit's type
            // as advanceList does.
            for (Unit unit = first; unit != null; unit = unit.next) {
                unit.stepMotion(hitTime);
                unit.applyMotion(hitTime);
                unit.pendingStep = true;
            }

            Scene.onContact(bestFrom, bestTo);
            switch (bestTo.type) {
                case 1:
                    exchangeVelocities(bestFrom, bestTo);
                    break;
                case 2:
                    steerToward(bestFrom, bestTo);
                    break;
                case 8:
                    deflect(bestFrom, bestTo);
                    break;
                case 16:
                    reflect(bestFrom, bestTo);
                    break;
                case 32:
                    deflect(bestFrom, bestTo);
                    break;
                case 64:
                    deflect(bestFrom, bestTo);
                    break;
                default:
                    break;
            }
        }

        return left;
    }

    /**
     * Solves (a/2)t² + v·t − d = 0 with a fixed a of 196608, returning 0 when both roots are
     * negative. Otherwise it takes the non-negative root when there is one and returns v plus a
     * times that root shifted down.
     */
    static final int slideAlongNormal(int velocity, int distance) {
        int deceleration = 196608;
        // 32768 is 2 in 14-bit fixed point, so the root is sqrt(v² + 2ad).
        int root = Scene.sqrtFixed((int) ((long) velocity * velocity >> 14) + (int) ((int) ((long) deceleration * distance >> 14) * 32768L >> 14));
        int early = (int) (((long) (-velocity + root) << 28) / deceleration >> 14);
        int late = (int) (((long) (-velocity - root) << 28) / deceleration >> 14);
        if (early < 0 && late < 0) {
            return 0;
        }

        if (early < 0) {
            early = late;
        }

        return velocity + (int) ((long) (early >> 8) * deceleration >> 14);
    }

    // Members the rules, the AI and the replay read and that no piece declared.
    Unit pocket;
    Unit owner;
    int score;
    /**
     * A value of 1 makes findCollisions treat the unit as moving even with no speed or impulse.
     */
    int collisionMode;
    /**
     * Set by stop().
     */
    boolean stopped;
    int frame;
    int[] start;
    /**
     * Type 0 falls to the default case, so this unit joins no list and allocates no vectors.
     */
    static Unit cushionMarker = new Unit(0, null);
    /**
     * Unit struck in the last findCollision, or null when nothing was hit.
     */
    static Unit lastHit;
    static Unit targetList;

    /**
     * Halts the ball at once, clearing both speed and impulse.
     */
    final void stop() {
        this.stopped = true;
        this.speed = 0;
        Scene.setVector(this.impulse, 0, 0);
    }

    /**
     * One step of the snapshot balls; true while any of them still moves.
     */
    final boolean step() {
        // Reads only isMoving on each unit of playerCopies and returns at the first one in motion;
        // it moves none of them.
        for (Unit unit = playerCopies; unit != null; unit = unit.next) {
            if (unit.isMoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the snapshot balls by up to time; the unit hit first is left in lastHit. A negative
     * result means nothing was hit in that time.
     */
    static final int findCollision(Unit first, int time, boolean checkTable) {
        bestTo = null;
        // advanceAll has already applied the contact response, so the probes' velocities reflect
        // the hit on return.
        int left = advanceAll(first, time, checkTable);
        lastHit = left < 0 ? null : bestTo;
        return left;
    }
}
