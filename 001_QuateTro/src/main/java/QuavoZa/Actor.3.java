package QuavoZa;

public final class Actor {
    static Actor[] pool;
    int type;
    int flags;
    int auxValue;
    int logId;
    int posX;
    int posY;
    int anim;
    int attackType;
    int state;
    int subState;
    int health;
    int timer;
    AnimTable sprite;
    int animId;
    int frame;
    int actionStep;
    int[] box = new int[4];
    int[] params;
    Actor target;
    static Actor lead;
    static Actor player;
    static Actor carried;
    static Actor dinosaur;
    static Actor rival;
    static Actor companion;
    static Actor dinoTwo;
    static Actor partner;
    static int spawnBlock;
    static int difficulty;
    static int attackCooldown;
    static short[] animData;
    static boolean paused;
    static int cycle;

    /**
     * Returns 0 when no overlap push should happen, 1 to try moving the player first, and 2 to
     * move only this actor.
     */
    private int attackStyle() {
        int playerAnim = player.animId;
        // A player that is holding something or has no health is never pushed.
        if (player.target != null || player.health <= 0) {
            return 0;
        }
        if (player.state == 4 && player.subState == 10) {
            return 0;
        }
        if (type == 1671173 && (animId == 29 || animId == 19)) {
            return 0;
        }
        // Any of these player animations blocks pushing; 43 appears twice, which changes nothing.
        if (playerAnim == 42 || playerAnim == 43 || playerAnim == 44 || playerAnim == 45 || playerAnim == 46
                || playerAnim == 43 || playerAnim == 21 || playerAnim == 22 || playerAnim == 23 || playerAnim == 40
                || playerAnim == 33 || playerAnim == 38 || playerAnim == 41 || playerAnim == 47) {
            return 0;
        }
        // While this actor plays animation 6 or 4 it is the one that gets moved.
        if (animId == 6 || animId == 4) {
            return 2;
        }
        // Outside the listed player animations the player is the one moved; inside them this actor
        // moves instead.
        if (!(playerAnim == 14 || playerAnim == 15 || playerAnim == 16 || playerAnim == 50 || playerAnim == 51
                || playerAnim == 52 || playerAnim == 9 || playerAnim == 10 || playerAnim == 11 || playerAnim == 97
                || playerAnim == 80 || playerAnim == 77 || playerAnim == 76 || playerAnim == 17 || playerAnim == 71
                || playerAnim == 79 || playerAnim == 85)) {
            return 1;
        }
        return 2;
    }

    private boolean tryAggro() {
        if (isInRange(player, params[20])) {
            if (type == 1671175) {
                state = 6;
                subState = 0;
            } else {
                state = 5;
                subState = 0;
                timer = 1;
            }
            return true;
        }
        return false;
    }

    private boolean tryClimbLedge() {
        int steps = 0;
        // Positions are fixed point with 12 fractional bits (4096 per tile); adding 2048 rounds to
        // the nearest tile column instead of truncating.
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        int dir = 0;
        // Solid ground under this column pulls toward it and solid ground under the left column
        // pushes away; if both are solid the two steps cancel and the actor snaps to its own
        // column.
        if (isSolid(tileAt(tx + 0, ty + 1))) {
            steps++;
            dir = 1;
        }
        if (isSolid(tileAt(tx - 1, ty + 1))) {
            steps--;
            dir = 1;
        }
        if (dir != 0) {
            // The shift binds looser than the add, so this is (tx + steps) << 12, the left edge of
            // the chosen tile.
            posX = tx + steps << 12;
            state = 8;
            // Climb animation chosen by type; it is read back by updateDiveSlam through
            // setAnim(params[27]).
            params[27] = type == 1671174 ? 33 : 20;
            return true;
        }
        return false;
    }

    private void updateThrowState() {
        if (type == 1671173 || health <= 0) {
            return;
        }
        if (player.animId == 19) {
            if (params[29] == 0 && checkGroundAhead(2, 1, false)) {
                flipIfBlocked(player);
                state = 6;
                subState = 2;
                params[29] = 1;
            } else {
                timer = 7;
            }
        } else {
            params[29] = 0;
        }
    }

    /**
     * Separates this actor from the player when they stand within params[25] horizontally and
     * 10752 (2.625 tiles) vertically.
     */
    private void resolveKongOverlap() {
        int reach = attackStyle();
        if (reach == 0) {
            return;
        }
        int gap = params[25];
        player.getHitBox();
        getHitBox();
        if (Math.abs(player.posY - posY) <= 10752 && Math.abs(posX - player.posX) <= gap) {
            // The player is in state 1 and at least one tile above, so this actor is knocked down
            // instead of pushed.
            if (player.state == 1 && posY - player.posY >= 4096) {
                Log.logTagged(type, logId, "KK falls over me");
                timer = 7;
                state = 7;
                startAttack(10, 6);
                return;
            }
            if (type == 1671175) {
                return;
            }
            // gap is made signed so that posX + gap puts the player on the side it already
            // occupies.
            if (player.posX < posX) {
                gap = -gap;
            }
            // If the player cannot stand at the pushed spot its position is restored and the push
            // falls through to moving this actor.
            if (reach == 1) {
                int savedX = player.posX;
                player.posX = posX + gap;
                if (!player.canStand()) {
                    player.posX = savedX;
                    reach = 2;
                } else {
                    Log.logTagged(type, logId, "Overlap Move KK");
                    player.startFalling();
                }
            }
            if (reach == 2) {
                // A failed move restores posX, so a blocked actor is left overlapping rather than
                // placed inside a wall.
                int savedX = posX;
                posX = player.posX - gap;
                if (!canStand()) {
                    posX = savedX;
                } else {
                    Log.logTagged(type, logId, "Overlap Move Dino");
                    startFalling();
                }
            }
        }
    }

    /**
     * Runs one attack swing toward the player, which is only allowed for the companion, dinoTwo or
     * partner actors; any other caller stops the attack.
     */
    private void tryHurtKong(int animCode, int frameCheck, int hitA, int hitB) {
        int playerAnim = player.animId;
        if (player.target != null || !(this == companion || this == dinoTwo || this == partner)
                || playerAnim == 36 || playerAnim == 37 || playerAnim == 33 || playerAnim == 47
                || playerAnim == 0 || (playerAnim == 48 && hitB != 10) || playerAnim == 41 || player.state == 14) {
            if (type != 1671173) {
                Log.logTagged(type, logId, "TryHurtQuavoZa <1> - stop attack - kong does a special attack");
                subState = 1;
            }
        } else if (playerAnim == 18 || playerAnim == 19) {
            if (type != 1671173) {
                Log.logTagged(type, logId, "TryHurtQuavoZa <2> - rage -> step back");
                subState = 2;
                GameCanvas.playSound(15);
            }
        } else if (player.health <= 0) {
            Log.logTagged(type, logId, "TryHurtQuavoZa <3> - stop attack - kong is dead");
            subState = 1;
        } else if (attackCooldown > 0) {
            Log.logTagged(type, logId, "TryHurtQuavoZa <4> - stop attack - early");
            subState = 1;
        } else {
            setAnim(animCode);
            // Damage is applied once, on frame frameCheck while actionStep is 0, and only if the
            // hit boxes overlap.
            if (frame == frameCheck && actionStep == 0 && checkBoxesOverlap(player.getHitBox(), getHitBox())) {
                player.startAttack(hitA, hitB);
            }
            if (isAtFrameEnd()) {
                subState = 0;
                timer = 7;
                // Sets a shared cooldown that blocks every attacker's next swing; type 1671173
                // clears it again and never sets it.
                attackCooldown = 6;
                // Type 1671174 ending animation 17 goes to subState 7 instead of 0.
                if (type == 1671174 && animCode == 17) {
                    subState = 7;
                } else if (type == 1671173) {
                    attackCooldown = 0;
                }
            }
        }
    }

    private void avoidAttack() {
        if (type == 1671173) {
            return;
        }
        // Dodges only when the roll is below the percentage in params[24] and the player is
        // behind.
        int roll = randomPercent();
        int savedFlags = flags;
        if (roll < params[24] && isBehind(player)) {
            if (checkGroundAhead(2, 1, false)) {
                state = 6;
                subState = 2;
                GameCanvas.playSound(15);
                Log.logTagged(type, logId, "Avoid Attack");
            } else if (type == 1671173) {
                state = 6;
                subState = 9;
            } else {
                // Restores flags in case the ground check had changed facing.
                flags = savedFlags;
            }
        }
    }

    /**
     * Returns false for states it does not handle so the caller can process them; tryClimbLedge
     * runs only after a handled state.
     */
    private boolean updateBehavior() {
        updateThrowState();
        switch (state) {
            case 4:
                updatePatrol();
                break;
            case 5:
                updateChase();
                break;
            case 7:
                updateRecover();
                break;
            case 8:
                updateDiveSlam();
                break;
            default:
                return false;
        }
        tryClimbLedge();
        return true;
    }

    private void updateChase() {
        // Awareness range while chasing is double the base range in params[21].
        params[20] = params[21] << 1;
        switch (subState) {
            case 0:
                setAnim(5);
                flipIfBlocked(player);
                // Waits for the timer before deciding whether to keep chasing or return to patrol.
                if (timer <= 0) {
                    if (isInRange(player, params[20])) {
                        subState = 1;
                    } else {
                        state = 4;
                        subState = 4;
                    }
                }
                break;
            case 1:
                // params[22] is the attack range, checked before the wider awareness range.
                if (isInRange(player, params[22])) {
                    state = 6;
                    subState = 0;
                    timer = 1;
                    GameCanvas.playSound(9);
                    break;
                }
                if (!isInRange(player, params[20])) {
                    state = 4;
                    subState = 4;
                    break;
                }
                // The check is reversed because flipIfBlocked leaves the actor facing away from
                // the direction of travel.
                if (checkGroundAhead(3, 2, true)) {
                    flags |= 4;
                    setAnim(6);
                } else {
                    state = 4;
                    subState = 4;
                }
                break;
            default:
                break;
        }
    }

    private void updatePatrol() {
        // Patrol awareness equals the base range; a chase doubles it.
        params[20] = params[21];
        Log.logTaggedValue(type, logId, "aware = %d", params[20]);
        if (tryAggro()) {
            return;
        }
        switch (subState) {
            case 0:
                setAnim(params[26]);
                flags |= 1;
                // For matching types using idle animation 11 the awareness shrinks to 16384 (4
                // tiles).
                if ((type & 0x198006) != 0 && params[26] == 11) {
                    params[21] = 16384;
                }
                // Once the wait at the right end ends, the actor turns (animation 3) and then
                // walks left via subState 3, saved in params[6].
                if (timer == 0) {
                    params[21] = 36864;
                    flags &= ~1;
                    flags |= 4;
                    setAnim(3);
                    subState = 6;
                    params[6] = 3;
                }
                break;
            case 1:
                setAnim(params[26]);
                flags &= ~1;
                if ((type & 0x198006) != 0 && params[26] == 11) {
                    params[21] = 16384;
                }
                if (timer == 0) {
                    params[21] = 36864;
                    // Value 5 sets bits 1 and 4, so the actor faces the other way and walks right
                    // next.
                    flags |= 5;
                    setAnim(3);
                    subState = 6;
                    params[6] = 2;
                }
                break;
            case 2:
                // params[14] and params[15] are the left and right patrol bounds, and params[16]
                // and params[17] the waits at each end.
                if (posX >= params[15]) {
                    subState = 0;
                    timer = params[17];
                } else {
                    flags |= 5;
                    setAnim(4);
                }
                break;
            case 3:
                if (posX <= params[14]) {
                    subState = 1;
                    timer = params[16];
                } else {
                    flags &= ~1;
                    flags |= 4;
                    setAnim(4);
                }
                break;
            case 4:
                setAnim(params[26]);
                // When the actor is not on its home row (params[18]) the patrol collapses to its
                // current spot with a wait of -1.
                if (params[18] != posY) {
                    params[14] = posX;
                    params[15] = posX;
                    params[16] = -1;
                    params[17] = -1;
                }
                if ((flags & 1) != 0) {
                    if (posX < params[15]) {
                        subState = 2;
                    } else {
                        subState = 0;
                        timer = params[17];
                    }
                } else if (posX > params[14]) {
                    subState = 3;
                } else {
                    subState = 1;
                    timer = params[16];
                }
                break;
            case 6:
                flags |= 4;
                setAnim(3);
                if (isAtFrameEnd()) {
                    // Resumes the direction queued by the idle case, 2 or 3.
                    subState = params[6];
                }
                break;
            default:
                break;
        }
        resolveKongOverlap();
    }

    private void updateDiveSlam() {
        flags |= 4;
        setAnim(params[27]);
        // Bit 0x40000000 is set on every tick of this state; updateTarget clears the same bit when
        // its turn finishes.
        flags |= 0x40000000;
        if (frame > 0) {
            int[] hit = getHitBox();
            for (int i = 0; i < GameCanvas.projectileCount; i++) {
                Actor p = GameCanvas.projectiles[i];
                // Hits every live projectile other than the one the player holds, skipping those
                // with flag 0x800000 and those in state 8 or 1.
                if (p != player.target && (p.flags & 0x800000) == 0 && p.state != 8 && p.state != 1
                        && p.health > 0 && checkBoxesOverlap(hit, p.getHitBox())) {
                    p.startAttack(5, 6);
                }
            }
        }
        // The landing outcome waits until the animation ends.
        if (!isAtFrameEnd()) {
            return;
        }
        // If there is no ground below, falling takes over and death or recovery is left for later.
        if (startFalling()) {
            return;
        }
        if (health <= 0) {
            params[12] = 2;
            state = 3;
            timer = 100;
            if (type == 1671174 && animId == 26) {
                GameCanvas.playSound(22);
                GameCanvas.setShakeTicks(10);
            }
        } else {
            timer = 7;
            state = 7;
        }
    }

    private void updateRecover() {
        setAnim(7);
        if (timer > 0) {
            return;
        }
        if (health <= 0) {
            params[12] = 2;
            state = 3;
            timer = 100;
        } else if (type == 1671173) {
            setNextState(8, 6, 0);
        } else {
            params[21] = 36864;
            setNextState(8, 4, 4);
        }
    }

    private void spawnMinion() {
        // Spawns only in state 1 and only when there is no live child, meaning none or one in
        // state 3.
        if (state != 1 || target != null && target.state != 3) {
            return;
        }
        target = null;
        int[] minionParams = new int[14];
        int minionType = 1671175;
        int minionSub = 3;
        // The child takes coordinates with 8 fractional bits, unlike the 12 bits used for tile
        // math here.
        int tx = posX >> 8;
        int ty = posY >> 8;
        minionParams[0] = params[0];
        minionParams[1] = params[1];
        minionParams[2] = 1;
        minionParams[3] = 1;
        // Copies params[2..6] into minionParams[4..8].
        for (int i = 2; i < 7; i++) {
            minionParams[2 + i] = params[0 + i];
        }
        if (subState == 1) {
            minionType = 1671174;
            minionSub = 2;
        }
        target = new Actor(minionType, minionSub, tx, ty, minionParams);
        target.flags |= 0x40008000;
        // Health counts the remaining spawns; the spawner removes itself after the last one.
        health--;
        if (health == 0) {
            GameCanvas.removeObject(this);
        }
    }

    public final void attachToParent() {
        posX = target.posX;
        // Rides 10240 units, 2.5 tiles, above the parent.
        posY = target.posY - 10240;
    }

    private boolean checkGroundAhead(int steps, int depth, boolean reverse) {
        int tx = posX >> 12;
        int dir = -1;
        // Flag bit 1 means the actor faces left; the scan runs the way it faces unless reverse is
        // set.
        if ((flags & 1) == 0) {
            dir = 1;
        }
        int row = (posY >> 12) + 1;
        if (reverse) {
            dir = -dir;
        }
        for (int i = 0; i < steps; i++) {
            tx += dir;
            if (!isGround(tileAt(tx, row))) {
                return false;
            }
            // Each tile up to depth rows above the ground row must be free of hazards.
            for (int j = 1; j <= depth; j++) {
                if (isHazard(tileAt(tx, row - j))) {
                    return false;
                }
            }
        }
        int span = steps << 12;
        int endX = posX + (dir == 1 ? span : -span);
        // Also requires ground across the footprint of half-width params[10] centred at the
        // landing point.
        int fromX = endX - params[10] >> 12;
        int toX = endX + params[10] >> 12;
        for (int x = fromX; x <= toX; x++) {
            if (!isGround(tileAt(x, row))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns the actor so that e ends up behind it as reported by isBehind.
     */
    private void flipIfBlocked(Actor e) {
        if (!isBehind(e)) {
            flags ^= 1;
        }
    }

    public final void updateTarget() {
        if (dinosaur.posX < posX) {
            attackType = 2;
        } else {
            attackType = 4;
        }
        if (state != 2) {
            // Pushes the dinosaur and the rival at least 5120 units away except in state 2.
            resolveOverlap(dinosaur, 5120);
            resolveOverlap(rival, 5120);
        }
        switch (state) {
            case 0:
                setAnim(0);
                break;
            case 1:
                setAnim(1);
                break;
            case 2:
                setAnim(2);
                break;
            case 3:
                if (isAtFrameEnd()) {
                    // After the transition animation the state stored in subState is applied.
                    state = subState;
                    flags &= 0xbfffffff;
                }
                break;
            default:
                break;
        }
    }

    private static final int tileAt(int tx, int ty) {
        return GameCanvas.getTileType(tx, ty);
    }

    /**
     * Lookup sine in whole degrees; animData holds samples for 0 to 180 and the rest mirrors them,
     * so animData needs at least 181 entries.
     */
    static final int sin(int angle) {
        // Java % keeps the sign, so a negative remainder is moved into 0..359.
        int a = angle % 360;
        if (a < 0) {
            a += 360;
        }
        if (a <= 180) {
            return animData[a];
        }
        return animData[360 - a];
    }

    /**
     * Works in 8 fractional bits, with params[index+2], params[index+3] and params[index+5] as
     * coefficients; params[index+2] and params[index+5] must be nonzero.
     */
    private int computeJump(int dist, int index) {
        int scaled = dist << 8;
        int term = scaled * params[index + 2] >> 8;
        return term * term / params[index + 5] - scaled * params[index + 3] / params[index + 2] >> 8;
    }

    private static final int randomPercent() {
        // For Integer.MIN_VALUE, Math.abs stays negative, so the result can be negative at that
        // single value.
        return Math.abs(GameCanvas.random.nextInt()) % 100;
    }

    final int[] getHitBox() {
        if ((type & 0x400000) != 0) {
            return box;
        }
        if (type == 40 && sprite == null) {
            box[0] = posX;
            box[1] = posY;
            box[2] = posX + 256;
            box[3] = posY + 256;
        } else if (type == 8388633) {
            // The box is params[0] half-tiles wide, centred on posX and one unit wider on each
            // side.
            int span = params[0] * 2048;
            box[1] = posY;
            box[3] = posY + span;
            if ((flags & 0x400000) == 0) {
                box[0] = posX - span / 2 - 1;
                box[2] = posX + span / 2 + 1;
            } else {
                box[0] = posX - 2048;
                box[2] = posX + 2048;
                box[3] += 2048;
            }
        } else if (sprite != null) {
            // The bounds come from the current frame, the whole animation, or a single frame,
            // chosen by which index is not negative.
            if (actionStep >= 0) {
                sprite.getAnimFrameBounds(box, animId, frame, posX, posY, flags, 0, 0);
            } else if (animId >= 0) {
                sprite.getAnimBounds(box, animId, posX, posY, flags);
            } else if (frame >= 0) {
                sprite.getFrameBounds(box, frame, posX, posY, flags, 0, 0);
            }
            if ((type & 0x10000) != 0) {
                box[1] += 256;
                box[3] += 256;
            }
        } else {
            // -1 in all four slots marks an actor that has no box.
            box[0] = -1;
            box[1] = -1;
            box[2] = -1;
            box[3] = -1;
        }
        return box;
    }

    static final int cos(int angle) {
        return sin(90 - angle);
    }

    private static final AnimTable getSprite(int index) {
        if (index < 0) {
            return null;
        }
        return GameCanvas.sprites[index];
    }

    private final boolean tryThrowRock() {
        int tx = posX >> 12;
        // Looks at the tile just under the actor's feet.
        int ty = (posY >> 12) + 1;
        if (isTrapTile(tileAt(tx, ty))) {
            setNextState(3, 6, 0);
            GameCanvas.markTileUsed(tx, ty, 6);
            params[2] = posY;
            Actor rock = acquireFromPool();
            if (rock != null) {
                rock.sprite = getSprite(23);
                rock.state = 0;
                rock.posX = posX;
                // The rock starts 1536 units into the trap tile's row.
                rock.posY = (ty << 12) + 1536;
                rock.setAnim(1);
            }
            return true;
        }
        return false;
    }

    private void tryGrabOn(Actor other) {
        if (other == null) {
            return;
        }
        if ((other.flags & 0x40000) != 0) {
            return;
        }
        int abs = Math.abs(posX - other.posX);
        // Grabs only a partner 1 to 2 tiles away horizontally and within half a tile vertically.
        if (other.isBehind(this) && Math.abs(posY - other.posY) < 2048 && abs <= 8192 && abs >= 4096) {
            other.target = this;
        } else if (other.target == this && (other.flags & 0x100000) == 0) {
            other.target = null;
        }
    }

    private void startAttackRun(int attackCode) {
        state = 4;
        health = 1;
        tryThrowRock();
    }

    private void updateRide() {
        if (state == 5) {
            setAnim(0);
            // Rides two tiles on the far side of the target depending on its facing.
            posX = target.posX + ((target.flags & 1) != 0 ? -8192 : 8192);
            tryGrabOn(rival);
        } else {
            // Snaps to the centre of the current tile column.
            posX = (posX & ~0xfff) + 2048;
            if (updateState()) {
                resolveOverlap(dinosaur, 8192);
                return;
            }
            if (state == 4) {
                setAnim(0);
                if (dinosaur.animId != 25 && dinosaur.animId != 24 && dinosaur.animId != 27
                        && dinosaur.animId != 131) {
                    resolveOverlap(dinosaur, 8192);
                }
                tryGrabOn(dinosaur);
                if (rival != null && rival.state != 11) {
                    resolveOverlap(rival, 6144);
                    tryGrabOn(rival);
                }
            } else {
                int[] hit = getHitBox();
                // Raises the top of the box by 256 so a dinosaur just above still counts as inside
                // it.
                hit[1] = hit[1] - 256;
                if (isInsideBox(dinosaur.posX, dinosaur.posY, hit)) {
                    posY = params[2] + 256;
                } else {
                    posY = params[2];
                }
                setAnim(2);
            }
        }
    }

    private boolean tryLedgeGrab() {
        if ((flags & 0x100000) != 0) {
            return false;
        }
        int tx = posX >> 12;
        int ty = posY >> 12;
        // Ledge on the left: the actor hangs at 3840 within its tile facing right, but not over a
        // platform object three rows down.
        if (checkTerrain(tx, tx - 1, ty + 1, ty) && !isPlatformAt(tx - 1, tx - 2, ty + 3)) {
            posX = (tx << 12) + 3840;
            flags &= ~1;
            return true;
        }
        if (checkTerrain(tx, tx + 1, ty + 1, ty) && !isPlatformAt(tx + 1, tx + 2, ty + 3)) {
            posX = (tx << 12) + 256;
            flags |= 1;
            return true;
        }
        return false;
    }

    private boolean isPlatformAt(int x1, int x2, int row) {
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            Actor o = GameCanvas.objects[i];
            if (o.type == 8454176) {
                int ox = o.posX >> 12;
                int oy = o.posY >> 12;
                if (x1 == ox || x2 == ox) {
                    if (row == oy) {
                        return true;
                    }
                    if (this == rival && row == oy - 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks a step-up one row or two rows ahead; the two-row climb needs mayDrop.
     */
    private boolean tryClimbWall(boolean mayDrop) {
        int reach = params[10];
        int tx = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int tx2 = tx + ((flags & 1) == 0 ? 1 : -1);
        int ty = posY - 7680 >> 12;
        int drop = -1;
        if (canStepUp(tx2, tx, ty - 0, ty - 1)) {
            drop = 0;
        } else if (canStepUp(tx2, tx, ty - 1, ty - 2)) {
            drop = 1;
        }
        if (drop >= 0) {
            int row = ty - drop;
            int found = 0;
            int edge = (tx << 12) + ((flags & 1) == 0 ? 7680 : -3584);
            // look for a blocking object on top of the ledge
            for (int i = 0; i < GameCanvas.objectCount; i++) {
                Actor o = GameCanvas.objects[i];
                if ((o.flags & 0x800000) == 0 && o.health > 0) {
                    int range;
                    if (o.type == 851972) {
                        range = 4096;
                    } else if (o.type == 8454176) {
                        range = 8192;
                    } else {
                        continue;
                    }
                    int oy = o.posY >> 12;
                    // A crate (851972) blocks within one tile and a platform (8454176) within two,
                    // on the row above the ledge.
                    if (Math.abs(edge - o.posX) < range && row - 1 == oy) {
                        found = 1;
                        if (o.type == 8454176 && Math.abs(edge - o.posX) < 4096) {
                            found = 2;
                        }
                        break;
                    }
                }
            }
            if (found == 0) {
                if (drop == 0) {
                    posY = (row << 12) + 9984;
                    subState = 1;
                } else {
                    if (!mayDrop) {
                        return false;
                    }
                    posY = (row << 12) + 12032;
                    subState = 0;
                }
                state = 8;
                posX = (tx << 12) + 2048;
                beginClimb();
            } else if (!mayDrop && found == 1) {
                posX = tx + ((flags & 1) == 0 ? 1 : 0) << 12;
                posY = (row << 12) + 5888;
                state = 9;
                beginHang();
            }
            return true;
        }
        return false;
    }

    private boolean isGapAhead(int offset) {
        if (!isGround(tileAt(posX + ((flags & 1) == 0 ? offset : -offset) >> 12, (posY >> 12) + 1))) {
            return true;
        }
        return false;
    }

    private boolean tryDropOnPlatform() {
        // Proceeds only when the fractional Y bits 0xf00 equal 3840, that is 0xf00 itself, the
        // lowest sub-row of the tile.
        if ((posY & 0xf00) != 3840) {
            return false;
        }
        int fromX = posX - params[10] >> 12;
        int toX = posX + params[10] >> 12;
        int ty = posY >> 12;
        for (int x = fromX; x <= toX; x++) {
            if (isTrapTile(tileAt(x, ty + 1))) {
                posX = (x << 12) + 2048;
                posY = (ty << 12) + 4608;
                startAttack(1000, 7);
                return true;
            }
        }
        return false;
    }

    private boolean updateRoam() {
        if (tryStep(3)) {
            setAnim(3);
            state = 4;
            subState = 0;
            return true;
        }
        // Solid ground in the facing column snaps to the column centre and starts the 137 turn.
        if (isSolid(tileAt((posX >> 12) + ((flags & 1) == 0 ? 1 : -1), (posY >> 12) + 1))) {
            posX = (posX & ~0xfff) + 2048;
            setNextState(137, 4, 0);
            return true;
        }
        if ((flags & 0x100000) == 0 && target != null && target.type == 8454176) {
            state = 4;
            subState = 0;
            return true;
        }
        return startFalling();
    }

    private void runAction(int action) {
        switch (action) {
            case 1:
                stopMoving();
                playAction(113, 2, 10);
                GameCanvas.setShakeTicks(4);
                break;
            case 2:
                if (tryDropOnPlatform()) {
                    playAction(66, 133, 1);
                } else if (health <= 0) {
                    stopMoving();
                    playAction(113, 2, 10);
                } else {
                    int ty = (posY >> 12) + 1;
                    if (state == 7) {
                        int shift = (flags & 1) == 0 ? 2048 : -2048;
                        posX += shift;
                        tryStep(2);
                        stopMoving();
                        if (isSolid(tileAt(posX >> 12, ty))) {
                            posX = (posX & ~0xfff) + 2048;
                        }
                        posX -= shift;
                        posY -= 2048;
                        subState = 4;
                    } else {
                        if (isSolid(tileAt(posX >> 12, ty))) {
                            posX = (posX & ~0xfff) + 2048;
                        }
                        setNextState(1, 4, 0);
                    }
                }
                // Landings shake the screen only for the dinosaur with params[11] of 3 or more.
                if (this == dinosaur && params[11] >= 3) {
                    GameCanvas.setShakeTicks(4);
                }
                break;
            case 6:
                if (this == rival) {
                    playAction(134, 135, 10);
                    break;
                }
                if (health <= 0) {
                    // Flag bit 0x40000 means this actor is carrying its target; dying releases the
                    // target before the descent.
                    int carry = (flags & 0x40000) != 0 ? 1 : 0;
                    if (carry == 0 && state != 7) {
                        if (target != null) {
                            target.state = 4;
                            playAction(113, 2, 10);
                            break;
                        }
                        params[10] = 2048;
                        if (!startFalling()) {
                            playAction(113, 2, 10);
                        }
                        break;
                    }
                    if (carry != 0) {
                        flags &= ~0x40000;
                        target.state = 0;
                        target.target = null;
                        target = null;
                    }
                    params[3] = 0;
                    params[4] = 0;
                    state = 1;
                    updateDescent();
                    break;
                }
                if (target != null) {
                    params[8] = 4;
                } else {
                    setNextState((flags & 0x20000) != 0 ? 136 : 42, 4, 0);
                }
                GameCanvas.playSound(8);
                break;
            case 7:
                playAction(66, 133, 1);
                break;
            case 8:
                if (health <= 0) {
                    stopMoving();
                    playAction(113, 2, 10);
                }
                break;
            default:
                break;
        }
        if (health <= 0 && this == dinosaur) {
            GameCanvas.playSound(7);
        }
    }

    private void updateByState() {
        // Sets bits 0x40000000 and 0x2000000 on every tick before the state update.
        flags |= 0x42000000;
        if (updateState()) {
            return;
        }
        switch (state) {
            case 4:
                faceJackAndWait();
                break;
            case 5:
                turnToJack();
                break;
            case 6:
                updateStalk();
                break;
            case 7:
                syncWithPlayer();
                break;
            case 8:
                flyAway();
                break;
            default:
                break;
        }
    }
}
