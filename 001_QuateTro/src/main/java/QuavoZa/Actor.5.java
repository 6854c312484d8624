package QuavoZa;

public final class Actor {
    int[] frameTable = {9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};
    static Actor[] pool;
    int type;
    int flags;
    int abs;
    int logId;
    int posX;
    int posY;
    int extra;
    int attackType;
    int state;
    int subState;
    int health;
    int timer;
    AnimTable sprite;
    int animId;
    int frame;
    int[] params;
    Actor target;
    static Actor reserve;
    static Actor player;
    static Actor pickup;
    static Actor boss;
    static Actor hintSprite;
    static Actor marker;
    static Actor standby;
    static Actor grabTarget;
    static Actor attackTarget;
    static boolean inputHeld;
    static short[] shortData;
    static boolean canClimb;
    static int sharedValue;

    private void updateHolding() {
        // the held actor sits on a tile centre
        boolean centered = (this.target.posX & 0xf00) == 2048;
        if (centered) {
            if (this.target.isDisabled() || this.target.tryFall()) {
                this.target.target = null;
                this.target = null;
                this.state = 4;
                this.subState = 0;
                return;
            }
            if (tryDropOnPlatform() || tryFall()) {
                this.target.state = 4;
                this.target.target = null;
                this.target = null;
                // The (posX & 0xf00) == 2048 test takes the sub-tile bits of a 12-bit fixed-point
                // coordinate, so 2048 is half a tile (0x800); a held actor at 5.5 tiles (posX
                // 22528) counts as centred.
                return;
            }
        }
        switch (this.subState) {
            case 0:
                setAnim(this.params[28]);
                // When the way ahead is blocked but the tile above the held actor is free, the
                // hold is released: params[14] = -1 stops the release countdown and state 86
                // follows.
                if (isBlocked(true, this.flags) && !isBlockedAt(this.target.posX >> 12, (this.target.posY >> 12) - 1)) {
                    this.params[14] = -1;
                    this.target.state = 4;
                    this.target.target = null;
                    this.flags |= 0x100000;
                    setNextState(86, 4, 0);
                    break;
                }
                if (isPrimaryPressed()) {
                    this.subState = 1;
                    this.params[28] = 120;
                    GameCanvas.playSound(21);
                    break;
                }
                if (isSecondaryPressed()) {
                    // A second hit straight after a primary hit (params[28] already 120) turns
                    // into a combo state instead of a plain secondary hit.
                    if (this.params[28] == 120) {
                        setNextState(122, 14, 2);
                    } else {
                        this.subState = 2;
                    }
                    this.params[28] = 123;
                    GameCanvas.playSound(21);
                    break;
                }
                if (isActionPressed()) {
                    this.state = 4;
                    this.subState = 0;
                    this.params[14] = -1;
                    if (this.target != null) {
                        this.target.state = 4;
                        this.target.target = null;
                    }
                    break;
                }
                // params[14] counts ticks after an attack, set to 5 in cases 1 and 2; once it
                // reaches 0, the hold ends when the held actor is back on its home tile in
                // params[5] and params[6].
                if (centered) {
                    if (this.params[14] > 0) {
                        this.params[14]--;
                        break;
                    }
                    if (this.params[14] == 0 && this.target != null && this.target.posX >> 12 == this.target.params[5]
                            && this.target.posY >> 12 == this.target.params[6]) {
                        this.state = 4;
                        this.subState = 0;
                        this.target.state = 4;
                        this.target.target = null;
                    }
                }
                break;
            case 1:
                setAnim(121);
                if (isAtFrameEnd() && !isPrimaryPressed()) {
                    this.params[14] = 5;
                    this.subState = 0;
                }
                break;
            case 2:
                setAnim(124);
                if (isAtFrameEnd() && !isSecondaryPressed()) {
                    this.params[14] = 5;
                    this.subState = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateSwing() {
        Actor rope = this.target;
        boolean fixedRope = (rope.flags & 0x400000) != 0;
        boolean hanging = rope.params[6] == 1;
        // Input states 4 and 6 skip all rope steering and only flip facing each tick; the reset
        // below clears the input state only when its low bit is clear, so odd states persist.
        if (GameCanvas.inputState != 4 && GameCanvas.inputState != 6) {
            if ((GameCanvas.keysPressed & 2) != 0) {
                this.flags |= 1;
                refreshSwing();
            } else if ((GameCanvas.keysPressed & 8) != 0) {
                this.flags &= ~1;
                refreshSwing();
            } else if ((GameCanvas.keysHeld & 0x2040) != 0) {
                if (fixedRope) {
                    if ((GameCanvas.keysPressed & 0x2040) != 0) {
                        this.flags ^= 1;
                    }
                    setAnim(37);
                } else if (hanging) {
                    int offset = rope.params[2];
                    int velocity = rope.params[3];
                    if (velocity <= 0) {
                        // Pushing while the swing is still on the near side sets velocity to at
                        // least 1280 in magnitude and then slows it by 256 per tick; offset moves
                        // by (20480 + velocity) / 80, so velocity -1280 gives a step of 240.
                        if (offset >= 0) {
                            if (velocity > -1280) {
                                velocity = -1280;
                            } else {
                                velocity += 256;
                            }
                            offset += (20480 + velocity) / 80;
                        } else if (velocity < -1280) {
                            velocity -= velocity >> 3;
                        }
                        rope.params[2] = offset;
                        rope.params[3] = velocity;
                    }
                    setAnim((this.flags & 1) == 0 ? 134 : 135);
                }
            } else if ((GameCanvas.keysHeld & 0x1010) != 0) {
                if (fixedRope) {
                    if ((GameCanvas.keysPressed & 0x1010) != 0) {
                        this.flags ^= 1;
                    }
                    setAnim(37);
                } else if (hanging) {
                    int offset = rope.params[2];
                    int velocity = rope.params[3];
                    // This branch mirrors the one above with signs swapped, so the two directions
                    // stay symmetric; changing one without the other makes the swing drift.
                    if (velocity >= 0) {
                        if (offset <= 0) {
                            if (velocity < 1280) {
                                velocity = 1280;
                            } else {
                                velocity -= 256;
                            }
                            offset -= (20480 - velocity) / 80;
                        } else if (velocity > 1280) {
                            velocity -= velocity >> 3;
                        }
                        rope.params[2] = offset;
                        rope.params[3] = velocity;
                    }
                    setAnim((this.flags & 1) != 0 ? 134 : 135);
                }
            } else if ((GameCanvas.keysHeld & 0x404) != 0) {
                int offset = rope.params[2];
                int velocity = rope.params[3];
                // Length on the rope can change only while it is at rest; the length moves in
                // steps of 2 and may not drop below 0.
                if (offset == 0 && velocity == 0) {
                    if (this.animId != 37 && (this.animId != 34 || this.frame != 0)) {
                        if (this.animId != 34 && isAtFrameEnd()) {
                            setAnim(37);
                        }
                    } else if (rope.params[1] - 2 >= 0) {
                        rope.params[1] -= 2;
                        setAnim(34);
                    } else {
                        setAnim(37);
                    }
                } else if (hanging) {
                    int length = rope.params[1];
                    // While swinging, climbing up or down scales velocity and offset by length /
                    // (length + 2); with length 10 an offset of 1200 becomes 1000, so the swing
                    // shrinks as the actor climbs.
                    rope.params[3] = length * velocity / (length + 2);
                    rope.params[2] = length * offset / (length + 2);
                }
            } else if ((GameCanvas.keysHeld & 0x900) != 0) {
                int offset = rope.params[2];
                int velocity = rope.params[3];
                if (offset == 0 && velocity == 0) {
                    // The actor may descend only to four units short of rope.params[0]; beyond
                    // that a fresh press, or any hold on a fixed rope, lets go of the rope and
                    // drops the actor.
                    if (rope.params[1] + 2 <= rope.params[0] - 4) {
                        rope.params[1] += 2;
                        setAnim(35);
                    } else if ((GameCanvas.keysPressed & 0x900) == 0 && !fixedRope) {
                        setAnim(37);
                    } else {
                        // Releasing clears both ends of the link and the 0x40000 hanging flag so
                        // neither actor keeps a stale reference.
                        rope.state = 0;
                        rope.target = null;
                        this.state = 4;
                        this.subState = 0;
                        this.flags &= ~0x40000;
                        this.target = null;
                        if (!tryFall()) {
                            setAnim(3);
                        }
                    }
                } else if (hanging) {
                    int length = rope.params[1];
                    rope.params[3] = length * velocity / (length + 2);
                    rope.params[2] = length * offset / (length + 2);
                }
            } else if (this.animId != 37 && (isAtFrameEnd() || this.frame == 0)) {
                setAnim(37);
            }
        } else {
            this.flags ^= 1;
        }
        if ((GameCanvas.inputState & 1) == 0) {
            GameCanvas.inputState = 0;
        }
    }

    private void updateLanding() {
        if (checkTerrain(true)) {
            if (hasFlag(6144)) {
                this.state = 5;
                updateApproach();
            } else {
                setAnim(125);
                if (updateRoam()) {
                    return;
                }
                if (tryDropOnPlatform()) {
                    return;
                }
                tryPullUp();
            }
        } else if (!updateRoam()) {
            this.state = 4;
            this.subState = 0;
            updateIdle();
        }
    }

    private void updateSequence() {
        GameCanvas.runSequence();
        if (GameCanvas.isSequenceDone()) {
            this.state = 4;
            this.subState = 0;
        }
    }

    private void updateIdle() {
        boolean crouching = (this.flags & 0x20000) != 0;
        boolean climbing = (this.flags & 0x80000) != 0;
        // The foe-facing pose is used only when standing upright, not crouching or climbing, and
        // only with an attack target within two tiles (8192).
        boolean nearFoe = !crouching && !climbing;
        if (attackTarget == null || Math.abs(attackTarget.posX - this.posX) > 8192) {
            nearFoe = false;
        }
        if (this.subState != 0) {
            updateSubAction();
            return;
        }
        if ((this.flags & 0x40000) != 0) {
            return;
        }
        boolean blockedAhead = isBlocked(false, this.flags);
        // Bitwise & keeps both calls evaluated; blockedBehind is true only when the back is
        // blocked and the front is not.
        boolean blockedBehind = isBlocked(false, this.flags ^ 1) & !blockedAhead;
        int pose = 0;
        int climbAnim = 0;
        if (crouching) {
            pose++;
        }
        if (climbing) {
            pose += 2;
            // climb speed in params[23] picks a tilted animation
            if (this.params[23] <= -25 || this.params[23] >= 25) {
                int base;
                if (crouching) {
                    base = 103;
                } else {
                    base = 93;
                }
                climbAnim = base - this.params[23] / 25;
            }
        }
        // Poses 0 to 3 (upright, crouched, climbing, both) map to animation 3, 5, 7 or 9 through
        // this doubling.
        int poseOffset = pose << 1;
        if (nearFoe) {
            setAnim(76);
        } else if (climbAnim != 0) {
            setAnim(climbAnim);
        } else {
            setAnim(3 + poseOffset);
        }
        if (tryFall()) {
            return;
        }
        if (tryDropOnPlatform()) {
            return;
        }
        // The marker's params[25] is reset each idle tick before any interaction is tried.
        marker.params[25] = -1;
        boolean onLedge = isLedgeTile(tileAt(this.posX >> 12, (this.posY >> 12) + 1));
        if (!climbing && !crouching) {
            if (tryPullUp()) {
                return;
            }
            if (tryInteract()) {
                return;
            }
        }
        if (climbing) {
            boolean moved = false;
            if ((GameCanvas.keysHeld & 0x404) != 0) {
                moved = true;
                if (this.params[23] < 50) {
                    this.params[23] += 5;
                }
            }
            if ((GameCanvas.keysHeld & 0x900) != 0) {
                moved = true;
                if (this.params[23] > -50) {
                    this.params[23] -= 5;
                }
            }
            if (moved) {
                applyClimb(false);
                this.timer = 20;
                return;
            }
            // A climb ends on its own only when no input is held and the timer set to 20 after
            // each move has run out.
            if (!inputHeld && this.timer < 0) {
                this.flags &= ~0x80000;
                setNextState(crouching ? 16 : 15, 4, 0);
            }
        }
        if ((GameCanvas.keysHeld & 1) != 0) {
            if (climbing) {
                this.flags &= ~0x80000;
                setNextState(crouching ? 16 : 15, 4, 0);
            } else if (canClimb) {
                this.flags |= 0x80000;
                setNextState(crouching ? 14 : 13, 4, 0);
                this.params[23] = 10;
                applyClimb(true);
                this.params[26] = 0;
                this.timer = 20;
            }
        } else if (isActionPressed()) {
            if (climbing) {
                this.subState = 1;
                this.timer = 20;
            } else if (nearFoe) {
                this.subState = 2;
            } else if (canClimb) {
                this.flags |= 0x80000;
                setNextState(crouching ? 14 : 13, 4, 1);
                this.params[23] = 10;
                applyClimb(true);
                this.params[26] = 0;
                this.timer = 30;
            }
        } else if (!blockedAhead && !blockedBehind) {
            if (isUpInput()) {
                if (!crouching) {
                    this.flags |= 0x20000;
                    // Both branches of the ternary pass 11, so the transition is the same whether
                    // or not climbing.
                    setNextState(climbing ? 11 : 11, 4, 0);
                    if (climbing) {
                        applyClimb(true);
                    }
                } else if (canLeap()) {
                    // A leap clears both the crouch (0x20000) and climb (0x80000) flags at once.
                    this.flags &= ~0xa0000;
                    setNextState(24, 9, 0);
                }
            } else if (isBackPressed(true)) {
                this.flags ^= 1;
                setNextState(4 + poseOffset, 4, 0);
                if (climbing) {
                    applyClimb(true);
                }
            } else if (checkTerrain(true)) {
                if (climbing) {
                    this.flags &= ~0x80000;
                    setNextState(crouching ? 16 : 15, 4, 0);
                } else if (crouching) {
                    this.flags &= ~0x20000;
                    setNextState(12, 4, 0);
                } else if (onLedge) {
                    // A ledge leads to recovery only when the tile diagonally ahead and below can
                    // be climbed; otherwise state 137 plays.
                    if (isClimbableTile(tileAt((this.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1), (this.posY >> 12) + 1))) {
                        tryRecover(true);
                    } else {
                        setNextState(137, 4, 0);
                    }
                } else {
                    this.state = 5;
                    this.subState = 0;
                }
            }
        } else {
            this.flags &= ~0x20000;
            if (crouching && hasHeadroom()) {
                setNextState(12, 4, 0);
                if (climbing) {
                    applyClimb(true);
                }
            } else {
                this.flags &= ~0x80000;
                tryRecover(false);
            }
        }
    }

    private void updateApproach() {
        setAnim(19);

        if (updateRoam()) {
            return;
        }

        if (tryDropOnPlatform()) {
            return;
        }

        if (tryPullUp()) {
            return;
        }

        if (tryRecover(false)) {
            return;
        }

        if (checkTerrain(true)) {
            // Entering state 6 is allowed only on frames 2 and 3 of animation 19, so the
            // transition lines up with the stride.
            if (!hasFlag(6144) && this.frame >= 2 && this.frame <= 3) {
                this.state = 6;
            }
        } else if (isAtFrameEnd()) {
            this.state = 4;
            this.subState = 0;
        }
    }

    private boolean hasClearRunway() {
        int row = this.posY >> 12;
        int col = this.posX >> 12;
        boolean facingLeft = (this.flags & 1) != 0;
        // The runway needs four tiles, the current one and three ahead, each free of walls and
        // with ground underneath.
        for (int step = 0; step <= 3; step++) {
            int offset = facingLeft ? -step : step;
            if (isWallTile(tileAt(col + offset, row)) || !isGroundTile(tileAt(col + offset, row + 1))) {
                return false;
            }
        }
        return true;
    }

    private boolean isTargetable(Actor p) {
        // Only actors with type bit 0x100000, without flag 0x8000, and not of type 1671173 can be
        // targeted; among them only those in state 3, within one tile vertically and three tiles
        // horizontally, that pass isBehind.
        if (p == null || (p.type & 0x100000) == 0 || (p.flags & 0x8000) != 0 || p.type == 1671173) {
            return false;
        }
        if (isBehind(p)
                && Math.abs(this.posY - p.posY) <= 4096) {
            if (p.state == 3 && Math.abs(this.posX - p.posX) <= 12288) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean tryGrabLedge() {
        // Adding 2048 rounds the column to the nearest tile, and a successful grab snaps posX to
        // that column.
        int col = this.posX + 2048 >> 12;
        int row = this.posY >> 12;
        if ((this.flags & 1) != 0) {
            if (isBlockedSide(col - 2, col - 3, row + 1, row)) {
                this.posX = col << 12;
                this.state = 9;
                this.subState = 0;
                return true;
            }
        } else if (isBlockedSide(col + 1, col + 2, row + 1, row)) {
            this.posX = col << 12;
            this.state = 9;
            this.subState = 0;
            return true;
        }
        return false;
    }

    private void performAction() {
        if (boss != null) {
            if (this.animId == 24) {
                GameCanvas.setShakeTicks(15);
                triggerEffect(1, this);
                return;
            }
            // While a boss exists, hits on a 1671173 target that is already busy do nothing apart
            // from interrupting its state 6 / subState 12 attack.
            if (attackTarget != null && attackTarget.type == 1671173
                    && (attackTarget.params[31] > 0 || attackTarget.animId == 8 || attackTarget.animId == 2 || this.subState == 3)) {
                if (attackTarget.state == 6 && attackTarget.subState == 12) {
                    attackTarget.interruptAttack();
                }
                return;
            }
        }
        switch (this.animId) {
            case 21:
                if (attackTarget != null && this.params[16] == 1) {
                    if (attackTarget.type == 524334) {
                        takeDamage(5, 19);
                        break;
                    }
                    if (attackTarget.type != 622639 && attackTarget.type != 622635) {
                        if ((attackTarget.type & 0x10000) != 0) {
                            attackTarget.faceToward(this);
                        }
                        attackTarget.takeDamage(10, 9);
                        addMeter(10);
                    }
                }
                break;
            case 22:
                if (attackTarget != null && this.params[16] != 3 && attackTarget.type != 622639 && attackTarget.type != 622635
                        && layersMatch(attackTarget.getLayer(), getLayer())) {
                    attackTarget.faceToward(this);
                    attackTarget.takeDamage(10, 10);
                    addMeter(10);
                }
                break;
            case 23:
                GameCanvas.setShakeTicks(10);
                addMeter(10);
                Log.check(this.target != null, "kk hit3 raptor - not sincronyzed");
                break;
            case 24:
                if (GameCanvas.gameMode != 2) {
                    for (int idx = 0; idx < GameCanvas.projectileCount; idx++) {
                        Actor other = GameCanvas.projectiles[idx];
                        // The area slam skips disabled (0x800000) actors, dead ones, excluded
                        // types and anything more than 512 (one eighth of a tile) off the player's
                        // row; within 5.5 tiles it deals 15, out to 7.5 tiles it deals 5.
                        if ((other.flags & 0x800000) == 0 && ((other.flags & 0x40000000) != 0 || other.isInView(1)) && other.health > 0
                                && other.type != 1671173 && other.type != 557090 && other.type != 622639 && other.type != 524334
                                && Math.abs(player.posY - other.posY) <= 512) {
                            if (Math.abs(player.posX - other.posX) <= 22528) {
                                other.takeDamage(15, 7);
                                addMeter(10);
                            } else if (other.type != 524334 && Math.abs(player.posX - other.posX) <= 30720) {
                                other.takeDamage(5, 8);
                                addMeter(5);
                            }
                        }
                    }
                }
                GameCanvas.setShakeTicks(15);
                triggerEffect(1, this);
                break;
            case 41:
                GameCanvas.setShakeTicks(10);
                Log.check(this.target != null, "kk rage trex - not sincronyzed");
                this.target.takeDamage(50, 14);
                break;
            case 104:
                Log.log(this.type, this.logId, "Catch CAR (%d)", this.target.logId);
                this.target.posX = this.posX;
                this.target.posY = this.posY;
                if ((this.flags & 1) == 0) {
                    this.target.flags &= ~1;
                } else {
                    this.target.flags |= 1;
                }
                this.target.setNextState(6, 6, 0);
                break;
            case 109:
                {
                    Actor best = null;
                    // The candidate nearest to 2.5 tiles (10240) away, within 1 to 4 tiles, wins;
                    // on a tie the <= makes the later candidate win.
                    int bestGap = 20480;
                    for (int idx = 0; idx < GameCanvas.projectileCount; idx++) {
                        Actor candidate = GameCanvas.projectiles[idx];
                        if (((candidate.flags & 0x40000000) != 0 || candidate.isInView(1)) && candidate.health > 0
                                && candidate.type == 622639 && isBehind(candidate)) {
                            int distance = Math.abs(this.posX - candidate.posX);
                            if (distance <= 16384 && distance >= 4096) {
                                int gap = Math.abs(distance - 10240);
                                if (gap <= bestGap) {
                                    bestGap = gap;
                                    best = candidate;
                                }
                            }
                        }
                    }
                    if (best != null) {
                        best.takeDamage(1, 14);
                        addMeter(10);
                    }
                    GameCanvas.setShakeTicks(10);
                    break;
                }
            default:
                break;
        }
    }

    private Actor measureTarget(Actor other, int slot) {
        // The slot defaults to 3 (out of range); a target counts as 1 within 80/256 px units (5
        // tiles) of the player and as 2 within 7 tiles.
        this.params[slot] = 3;
        if (other != null) {
            int fromCol = other.posX >> 12;
            int toCol = this.posX >> 12;
            int row = this.posY >> 12;
            if (fromCol > toCol) {
                int swap = fromCol;
                fromCol = toCol;
                toCol = swap;
            }
            // For targetable types every column in between must be open with solid ground under
            // it, otherwise null is returned and the slot stays 3.
            if ((other.type & 0x100000) != 0) {
                for (int col = fromCol; col < toCol; col++) {
                    if (isSolidTile(tileAt(col, row)) || !isSolidTile(tileAt(col, row + 1))) {
                        return null;
                    }
                }
            }
            int distance = Math.abs(other.posX - player.posX) >> 8;
            if (distance < 80) {
                this.params[slot] = 1;
            } else if (distance < 112) {
                this.params[slot] = 2;
            }
            return other;
        }
        return null;
    }

    private boolean tryAction() {
        if (GameCanvas.sceneState == 3) {
            return false;
        }
        // A living boss takes over all action input; this branch always returns true, so the
        // normal handling below never runs during the fight.
        if (boss != null && boss.health > 0) {
            if (boss.params[31] > 0) {
                this.params[23] = 0;
                this.params[14] = 0;
                GameCanvas.clearHud();
            }
            if (isBackPressed(false)) {
                // A back dodge is allowed only if there is solid ground to land on, three tiles
                // behind when facing right or two when facing left.
                if (isSolidTile(tileAt((this.posX + 2048 >> 12) + ((this.flags & 1) == 0 ? -3 : 2), (this.posY >> 12) + 1))) {
                    this.subState = 1;
                    this.timer = 6;
                    if (this.params[23] == 5) {
                        this.params[23] = 0;
                        this.params[14] = 0;
                    }
                    return true;
                }
            } else if (checkTerrain(false) && hasClearRunway() && this.params[16] != 1) {
                this.subState = 24;
                return true;
            }
            if (boss.params[31] <= 0) {
                GameCanvas.refreshHud();
                if (this.params[23] >= 1 && this.params[23] <= 3 && GameCanvas.hintState == 0) {
                    GameCanvas.showHint(1);
                } else if (this.params[23] == 5) {
                    if ((this.flags & 1) == 0) {
                        GameCanvas.showHint(2);
                    } else {
                        GameCanvas.showHint(0);
                    }
                }
                if (this.params[16] == 1) {
                    // Action presses step params[23] through 1 to 2 to 3 to 4, each starting the
                    // next combo sub-state.
                    if (isActionPressed()) {
                        if (this.params[23] == 1) {
                            this.subState = 26;
                            this.params[23] = 2;
                            this.timer = 20;
                            return true;
                        }
                        if (this.params[23] == 2) {
                            this.subState = 27;
                            this.params[23] = 3;
                            this.timer = 20;
                            return true;
                        }
                        if (this.params[23] == 3) {
                            this.subState = 25;
                            this.params[23] = 4;
                            GameCanvas.showHint(-1);
                            return true;
                        }
                    }
                    if (checkTerrain(false) && this.params[23] == 5) {
                        if ((this.flags & 1) == 0) {
                            GameCanvas.showHint(15);
                        } else {
                            GameCanvas.showHint(13);
                        }
                        this.target = attackTarget;
                        this.target.faceToward(this);
                        this.target.posY = this.posY;
                        Log.log(this.type, this.logId, "Rage Attack TRex (%d)", attackTarget.logId);
                        setAnim(41);
                        this.params[17] = 1;
                        this.subState = 18;
                        this.timer = 21;
                        this.params[23] = 0;
                        this.params[14] = 0;
                        // The grabbed target is placed exactly four tiles (16384) away on its own
                        // side before its state 17 starts.
                        if (this.target.posX < this.posX) {
                            this.target.posX = this.posX - 16384;
                        } else {
                            this.target.posX = this.posX + 16384;
                        }
                        this.target.attackType = 2;
                        this.target.setNextState(17, 9, 0);
                        this.target.timer = 12;
                        return true;
                    }
                }
                if (this.timer < 0) {
                    this.params[23] = 0;
                    this.params[14] = 0;
                    GameCanvas.showHint(-1);
                }
            }
            if (isUpInput()) {
                this.params[17] = 0;
                this.subState = 9;
            }
            if (isActionPressed()) {
                this.params[17] = 0;
                this.subState = 3;
            }
            return true;
        }
        boolean hasTarget = grabTarget != null || attackTarget != null;
        if (isUpInput()) {
            if (tryGrabLedge()) {
                return true;
            }
            this.params[17] = 0;
            this.subState = 9;
            return true;
        }
        boolean found = false;
        Actor candidate = null;
        // Targets are scanned only when no grab or attack target is in range (slot value 3) and
        // health is below 100.
        if ((grabTarget == null || this.params[15] == 3) && (attackTarget == null || this.params[16] == 3) && this.health < 100) {
            for (int idx = 0; idx < GameCanvas.projectileCount; idx++) {
                candidate = GameCanvas.projectiles[idx];
                if (isTargetable(candidate)) {
                    if (GameCanvas.hintsEnabled && (hintSprite == null || hintSprite.animId != 6)) {
                        hintSprite = spawnActor();
                        if (hintSprite != null) {
                            hintSprite.sprite = getSprite(29);
                            hintSprite.state = 0;
                            hintSprite.posX = candidate.posX;
                            hintSprite.posY = candidate.posY - 10240;
                            hintSprite.flags = 0;
                            hintSprite.setAnim(6);
                            Log.log(this.type, this.logId, "Show Sprite Hint - anim = %d", 6);
                        }
                    }
                    found = true;
                    break;
                }
            }
        }
        if (isActionPressed()) {
            if (found) {
                this.target = candidate;
                this.state = 12;
                // Type 1671174 uses a 36-tick grapple, others 18; the target gets the same timer
                // so both stay in step.
                this.timer = candidate.type == 1671174 ? 36 : 18;
                candidate.timer = this.timer;
                return true;
            }
            if (pickup != null) {
                // The actor is moved 2.25 tiles (9216) to the left of the pickup and turned to
                // face it.
                this.posX = pickup.posX - 9216;
                this.posY = pickup.posY;
                faceToward(pickup);
                if (pickup.params[8] >= 0) {
                    GameCanvas.markCollected();
                }
                pickup.flags |= 0x800000;
                this.target = pickup;
                setNextState(53, 13, 0);
                GameCanvas.setCameraShift(1, -1);
                GameCanvas.setTransition(2, 4);
                this.timer = 20;
                return true;
            }
            if (attackTarget != null) {
                if (attackTarget.type == 622639) {
                    this.params[17] = 0;
                    this.subState = 38;
                    attackTarget.setGrabbed(true);
                } else {
                    this.params[17] = 0;
                    this.subState = 3;
                    if ((attackTarget.type & 0x100000) != 0 && this.params[16] == 1) {
                        attackTarget.alert();
                    }
                }
            } else {
                this.params[17] = 0;
                this.subState = 3;
            }
            return true;
        }
        if (!hasTarget) {
            return false;
        }
        if (isBackPressed(false)) {
            if ((grabTarget == null || this.params[15] != 1) && attackTarget != null && this.params[16] == 1) {
                if (!isSolidTile(tileAt((this.posX + 2048 >> 12) + ((this.flags & 1) == 0 ? -3 : 2), (this.posY >> 12) + 1))) {
                    return false;
                }
                this.subState = 1;
                this.timer = 6;
                return true;
            }
            if (grabTarget != null && this.params[15] == 1) {
                this.flags ^= 1;
                int nextSubState = 3;
                // The second test is always true when the first one holds.
                if (grabTarget.type == 622639 && grabTarget.type != 622635) {
                    nextSubState = 38;
                    grabTarget.setGrabbed(false);
                }
                setNextState(13, 4, nextSubState);
                return true;
            }
        }
        boolean raptorCatch = attackTarget != null && this.params[16] == 1 && this.params[14] == 50 && attackTarget.type == 1671174;
        boolean liftCatch = attackTarget != null && this.params[16] == 1 && attackTarget.type == 622635 && attackTarget.state != 5;
        if (raptorCatch || liftCatch) {
            if ((this.flags & 1) == 0) {
                GameCanvas.showHint(2);
            } else {
                GameCanvas.showHint(0);
            }
        }
        if (checkTerrain(false)) {
            if (raptorCatch) {
                if ((this.flags & 1) == 0) {
                    GameCanvas.showHint(15);
                } else {
                    GameCanvas.showHint(13);
                }
                this.target = attackTarget;
                this.target.faceToward(this);
                this.target.posY = this.posY;
                if (attackTarget.type == 1671174) {
                    Log.log(this.type, this.logId, "Catch Raptor (%d)", attackTarget.logId);
                    setAnim(36);
                    this.params[17] = 13;
                    this.subState = 14;
                    if (this.target.posX < this.posX) {
                        // A caught raptor is placed exactly three tiles (12288) away on its own
                        // side.
                        this.target.posX = this.posX - 12288;
                    } else {
                        this.target.posX = this.posX + 12288;
                    }
                    this.target.setNextState(23, 10, 0);
                }
                return true;
            }
            if (liftCatch) {
                if ((this.flags & 1) == 0) {
                    GameCanvas.showHint(15);
                } else {
                    GameCanvas.showHint(13);
                }
                this.subState = 33;
                this.target = attackTarget;
                return true;
            }
            if (attackTarget != null && hasClearRunway()) {
                this.subState = 24;
                return true;
            }
        }
        // The roar needs the timer to have run out and sets it to 18, so it cannot be repeated
        // every tick.
        if (GameCanvas.gameMode != 2 && (GameCanvas.keysHeld & 1) != 0 && this.timer < 0) {
            setNextState(18, 11, 0);
            GameCanvas.playSound(5);
            this.timer = 18;
            return true;
        }
        return false;
    }
}
