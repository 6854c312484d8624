package QuavoZa;

import javax.microedition.lcdui.Graphics;

/**
 * Game object: position, animation state and per-type behaviour.
 */
public final class Actor {
    int[] frameTable = {
        9, 36, 13, 32, 18, 23, 19, 16, 18, 10,
        9, 32, 13, 24, 20, 14, 19, 8, 18, 3
    };
	int type;
	int flags;
	int visibility;
	int variant;
	int logId;
	int posX;
	int posY;
    // offset added by the current animation frame, removed again before the next one is applied
	int frameOffsetX;
	int anim;
	int attackType;
	int state;
	int subState;
	int health;
	int timer;
	AnimTable animTable;
	int animId;
	int frame;
	int actionStep;
    int[] box = new int[4];
	int[] params;
	Actor target;
	// palette the sprite is drawn with, and the script's animation override (mode -1: hold, 0: off)
	int palette;
	int moduleMode;
	int moduleParam;
	static boolean autoScroll;
	static Actor[] pool;
	static Actor hero;
	static Actor player;
	static Actor carried;
	static Actor helper;
	static Actor hintSprite;
	static Actor dinosaur;
	static Actor rival;
	static Actor companion;
	static Actor attackTarget;
	static Actor focusActor;
	static Actor lastActor;
	static Actor heldActor;
	static boolean forced;
	static int enemyCount;
	static int difficulty;
	static int attackCooldown;
	static short[] animData;
	static boolean paused;
	static int cycle;

    private static void addDust(int anim, Actor source) {
        Actor dust = acquireFromPool();
        if (dust != null) {
            dust.animTable = getSprite(25);
            dust.state = 0;
            dust.posX = source.posX;
            dust.posY = source.posY;
            if ((source.flags & 1) != 0) {
                dust.flags |= 1;
            } else {
                dust.flags &= ~1;
            }
            dust.setAnim(anim);
            Log.logValue(8, "Add Dust (%d)", anim);
        }
    }

    public static final Actor createAttached(int anim, Actor owner) {
        Actor effect = new Actor(41, 15, 0, 0, null);
        effect.setAnim(anim);
        effect.target = owner;
        effect.initAttached();
        return effect;
    }

    private static void addExplosion(int x, int y, int anim) {
        Actor explosion = acquireFromPool();
        if (explosion != null) {
            explosion.animTable = getSprite(25);
            explosion.state = 0;
            explosion.posX = x;
            explosion.posY = y;
            explosion.flags = 0;
            explosion.setAnim(anim);
            Log.logTaggedValue(-1, -1, "Add Explosion - anim = %d", anim);
        }
    }

    private static Actor createMarker(int x, int y) {
        int[] markerParams = {11, -1, -1, 0, 0, 9};
        return new Actor(8388618, -1, x >> 8, y >> 8, markerParams);
    }

    // appends the actor to the end of this actor's linked chain
    public final void appendActor(Actor actor) {
        Actor last;
        // Walks to the tail of the chain; the appended actor gets id -1.
        for (last = this; last.target != null; last = last.target) {}
        last.target = actor;
        actor.logId = -1;
    }

    // true when a gap with floor beyond lies ahead, or a wall blocks the way
    private boolean updateAI() {
        int reach = params[10] + 1536 + 512;
        // The lookahead is the collision half-width plus 2048 (half a tile). The far probe is at
        // 12800, about three tiles out, and catches gaps that have floor beyond them.
        int frontCol = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int farCol = posX + ((flags & 1) == 0 ? 12800 : -12800) >> 12;
        int row = posY >> 12;
        if (!isFloorTile(tileAt(frontCol, row + 1)) && isFloorTile(tileAt(farCol, row + 1))) {
            return true;
        }
        if (isWallTile(tileAt(frontCol, row))) {
            return true;
        }
        return false;
    }

    // stops at a ledge: when there is no floor ahead, snaps back to the edge and returns true
    private boolean updateWingActor() {
        if ((flags & 0x100000) != 0) {
            return false;
        }
        int reach = params[10] + 1536;
        int frontCol = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        if (!isFloorTile(tileAt(frontCol, (posY >> 12) + 1))) {
            // Places the actor just inside the last tile it can stand on, with a gap of 256 from
            // the edge whichever way it faces.
            posX = (frontCol << 12) + ((flags & 1) == 0 ? -reach - 256 : reach + 4352);
            return true;
        }
        return false;
    }

    private void runStateHandler() {
        // Sets flags 0x80000000, 0x40000000, and 0x2000000 before every update. updateChase clears
        // 0x2000000 again when it stops at a ledge.
        flags |= 0xc2000000;
        if (updateState()) {
            return;
        }
        switch (state) {
            case 4:
                updateIdle();
                break;
            case 5:
                updateChase();
                break;
            case 7:
                updateClimb();
                break;
            case 8:
                updateDrop();
                break;
            case 9:
                updateLedge();
                break;
            case 10:
                setAnim(115);
                break;
            case 11:
                updateScript();
                break;
            case 12:
                if (frame == 0 && actionStep == 0) {
                    // The attached effect is created once, at the start of the animation, and
                    // removed when the animation ends.
                    target = createAttached(132, this);
                }
                setAnim(133);
                if (isAtFrameEnd()) {
                    GameCanvas.removeObject(target);
                    target = null;
                    state = 4;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    private void updateLedge() {
        if (subState == 0) {
            int drop = distanceToGround();
            if (drop < 5) {
                dropFromLedge();
            } else {
                // Hard-coded area of the map in which this actor shows a hint instead of jumping
                // down after jack.
                int inZone = posX >= 202752 && posX <= 206848 && posY >= 58368 && posY <= 74752 ? 1 : 0;
                setAnim(67);
                // A lift is offered only when jack is idle and facing this actor, with his back to
                // jack, within two tiles horizontally, and exactly one drop-height minus half a
                // tile below.
                if (dinosaur.state == 4 && dinosaur.subState == 0 && (dinosaur.flags & 0xe0000) == 0 && dinosaur.isFacing(this) && !isFacing(dinosaur)
                        && Math.abs(dinosaur.posX - posX) < 8192
                        && dinosaur.posY - posY == (drop << 12) - 2048) {
                    subState = 1;
                    // jack.scratch[27] works as a handshake. It is cleared here, and once it
                    // becomes 1, sub-state 1 drops from the ledge.
                    dinosaur.params[27] = 0;
                    dinosaur.posX = posX + 3840 * ((flags & 1) == 0 ? -1 : 1);
                    dinosaur.setNextState(51, 10, 0);
                    GameCanvas.clearTarget();
                    return;
                }
                if (inZone == 0 && dinosaur.posY < posY) {
                    state = 8;
                    subState = 1;
                    posY += 4096;
                    updateDrop();
                }
                if (inZone != 0 && GameCanvas.hintText == -1) {
                    GameCanvas.showHint(2, 1);
                    GameCanvas.playSound(14);
                }
            }
        } else if (subState == 1 && dinosaur.params[27] == 1) {
            dropFromLedge();
        }
    }

    private void updateChase() {
        if (updateWingActor()) {
            flags &= 0xfdffffff;
            state = 4;
            return;
        }
        if (tryAttack()) {
            return;
        }
        // 4608 is a little over one tile; 12800 is about three tiles. These set the near and far
        // zones for chasing.
        int jackLeft = posX - dinosaur.posX > 4608 ? 1 : 0;
        int jackRight = dinosaur.posX - posX > 4608 ? 1 : 0;
        int jackFarLeft = posX - dinosaur.posX > 12800 ? 1 : 0;
        int jackFarRight = dinosaur.posX - posX > 12800 ? 1 : 0;
        if (!isFacing(dinosaur)) {
            flags ^= 1;
            timer = 8;
            setNextState(4, 4, 0);
        } else if (jackFarLeft == 0 && jackFarRight == 0 || isGapAhead(6144)) {
            if (jackLeft == 0 && jackRight == 0) {
                if (isAtFrameEnd()) {
                    state = 4;
                    subState = 0;
                    timer = 8;
                }
            } else if (isAtFrameEnd()) {
                setAnim(19);
            }
        } else {
            setAnim(20);
        }
    }

    private void updateScript() {
        GameCanvas.runScript();
        if (GameCanvas.isTaskDone() && state != 10) {
            state = 4;
            subState = 0;
        }
    }

    private void updateIdle() {
        // Jack counts as below only when he is at least one row lower and not in animations 0, 24,
        // 25, or 27, and this actor is not riding.
        int jackBelow = dinosaur.posY - posY >= 4096 && dinosaur.animId != 27 && dinosaur.animId != 25 && dinosaur.animId != 24 && dinosaur.animId != 0
                && (flags & 0x100000) == 0 ? 1 : 0;
        int jackAway = Math.abs(posX - dinosaur.posX) > 4608 ? 1 : 0;
        if (startFalling()) {
            return;
        }
        if (checkSpecialMove()) {
            return;
        }
        if (tryAttack()) {
            return;
        }
        setAnim(3);
        if (!isFacing(dinosaur)) {
            flags ^= 1;
            setNextState(4, 4, 0);
        } else if (jackBelow != 0 && jackAway == 0 || jackBelow != 0 && jackAway != 0 && isGapAhead(3840)) {
            if (tryLedgeGrab()) {
                setNextState(24, 9, 0);
                timer = 58;
            }
        } else if (jackAway != 0) {
            if (target != null && target.type == 8454176 && (flags & 0x100000) == 0) {
                // step onto the platform this actor is linked to
                if (target.state == 4) {
                    flags |= 0x100000;
                    // Offset of 7424 from the platform's centre, on the side facing the platform.
                    posX = target.posX + ((flags & 1) == 0 ? -7424 : 7424);
                    setNextState(86, 4, 0);
                }
            } else if (updateAI()) {
                startJump();
            } else {
                state = 5;
            }
        }
    }

    final void applyFrameOffset() {
        int oldX = posX;
        int oldY = posY;
        // The previous frame's offset must be removed before the new one is added, or offsets
        // would pile up from frame to frame.
        posX -= frameOffsetX;
        posY -= anim;
        // Each frame record spans five ints; the x and y offsets sit at positions 2 and 3. Both
        // are shifted left by 8 to match the position units.
        int frameIndex = (animTable.animStart[animId] + frame) * 5;
        frameOffsetX = animTable.frameData[frameIndex + 2] << 8;
        if ((flags & 1) != 0) {
            frameOffsetX = -frameOffsetX;
        }
        anim = animTable.frameData[frameIndex + 3] << 8;
        if ((flags & 2) != 0) {
            anim = -anim;
        }
        posX += frameOffsetX;
        posY += anim;
        // When flag 4 or 8 is set and the shifted box hits a blocking tile, that axis is rolled
        // back to its position before this call. frameOffset still holds the new value.
        if ((flags & 0xc) != 0) {
            int row = posY >> 12;
            if ((type & 0x10000) != 0) {
                int leftCol = posX - params[10] >> 12;
                int rightCol = posX + params[10] >> 12;
                for (int col = leftCol; col <= rightCol; col++) {
                    if (isBlockingTile(tileAt(col, row))) {
                        if ((flags & 4) != 0) {
                            posX = oldX;
                        }
                        if ((flags & 8) != 0) {
                            posY = oldY;
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    // picks up kong when he comes close enough during his state 7 sequence
    private void tryCarryKong() {
        if (target == null) {
            if (player.state != 7) {
                return;
            }
            if (player.subState != 1 && player.subState != 2 && player.subState != 3) {
                return;
            }
            // scratch[28] stores the id of the last carrier. This stops the same actor from
            // picking kong up again right after letting go.
            if (player.params[28] == logId) {
                return;
            }
            // Kong must be level with or below this actor, by at most 26624 (6.5 tiles).
            if (player.posY < posY || player.posY - posY > 26624) {
                return;
            }
            if ((player.flags & 1) == 0) {
                if (player.posX - posX < -24576 || player.posX > posX) {
                    return;
                }
                player.posX = posX - 8192;
                attackType = 2;
            } else {
                if (player.posX < posX || player.posX - posX > 24576) {
                    return;
                }
                player.posX = posX + 17920;
                attackType = 2;
            }
            // Kong is linked both ways and put in state 16 with his motion stopped. Other code
            // must break both links when releasing him.
            player.posY = posY + 14848;
            player.target = this;
            target = player;
            player.state = 16;
            player.subState = 0;
            player.stopMoving();
            player.params[28] = logId;
        }
    }

    private boolean isAwayFromHero(int x, int y) {
        if (hero == null) {
            return true;
        }
        if (Math.abs(hero.posX - x) <= 24576 && Math.abs(hero.posY - y) <= 12288) {
            return false;
        }
        return true;
    }

    private void faceHero() {
        int targetX;
        if (hero != null) {
            targetX = hero.posX;
        } else {
            // Without a hero, the target is a point near posX that depends on random(). The facing
            // then depends on that random value.
            targetX = posX + 50 - randomPercent();
        }
        if (posX > targetX) {
            flags &= ~1;
            params[2] = 1;
        } else {
            flags |= 1;
            params[2] = 0;
        }
    }

    private void playThenSwitch(int animId, int nextState) {
        setAnim(animId);
        subState = nextState;
        state = 0;
    }

    private final void updateFlyer() {
        flags |= 0x40000000;
        switch (state) {
            case 0:
                if (isAtFrameEnd()) {
                    state = subState;
                }
                break;
            case 1:
                flags &= 0xbfffffff;
                setAnim(0);
                if (isAwayFromHero(posX, posY) && GameCanvas.alertLevel < 1) {
                    break;
                }
                faceHero();
                playThenSwitch(1, 4);
                break;
            case 4:
                setAnim(3);
                // Climbs with random jitter until 17920 above the home y in scratch[1]. It then
                // hovers for 50 ticks.
                if (params[1] - posY < 17920) {
                    posX += params[2] * 4 - randomPercent() % 4 << 8;
                    posY -= 1 + randomPercent() % 3 << 8;
                    break;
                }
                state = 6;
                timer = 50;
                break;
            case 5:
                setAnim(3);
                if (timer > 0) {
                    // Moves 1/time of the remaining distance to home each tick, so it arrives
                    // exactly when time reaches 1. It requires time > 0, which prevents division
                    // by zero.
                    posX = ((timer - 1) * posX + params[0]) / timer;
                    posY = ((timer - 1) * posY + params[1] - 768) / timer;
                    if (!isAwayFromHero(posX, posY)) {
                        faceHero();
                        state = 4;
                    }
                    break;
                }
                posX = params[0];
                posY = params[1];
                playThenSwitch(2, 1);
                break;
            case 6:
                setAnim(3);
                if (params[2] == 1) {
                    // Patrols within 15360 of the home x, reversing direction at each limit.
                    if (posX - params[0] < 15360) {
                        posX += randomPercent() % 4 << 8;
                    } else {
                        params[2] = 0;
                    }
                } else if (params[0] - posX < 15360) {
                    posX -= randomPercent() % 4 << 8;
                } else {
                    params[2] = 1;
                }
                posY -= -1 + randomPercent() % 3 << 8;
                // Keeps the hover height between 15360 and 20480 above home.
                if (params[1] - posY < 15360) {
                    posY = params[1] - 15360;
                }
                if (params[1] - posY > 20480) {
                    posY = params[1] - 20480;
                }
                if (timer <= 0 && isAwayFromHero(params[0], params[1])) {
                    state = 5;
                    timer = 30;
                }
                break;
            default:
                break;
        }
    }

    private static final boolean isSolidTile(int tile) {
        if (tile == 2) {
            return true;
        }
        if (tile == 3) {
            return true;
        }
        if (tile == 6) {
            return true;
        }
        return false;
    }

    private static final boolean isLadderTile(int tile) {
        return tile == 5;
    }

    private static final boolean isBlockingTile(int tile) {
        if (tile == 2) {
            return true;
        }
        if (tile == 3) {
            return true;
        }
        if (tile == 6) {
            return true;
        }
        if (tile == -1) {
            return true;
        }
        return false;
    }

    private static final boolean isLadderTopTile(int tile) {
        return tile == 4;
    }

    private static final boolean isFloorTile(int tile) {
        if (tile == 2) {
            return true;
        }
        return false;
    }

    private static final boolean isSpikeTile(int tile) {
        return tile == 6;
    }

    private static final boolean isPlatformTile(int tile) {
        return tile == 1;
    }

    private static final boolean isWallTile(int tile) {
        return tile == 3;
    }

    private boolean hitActor(Actor target, int damage, int kind) {
        if (target != null && target.health > 0) {
            int[] shotBox = getHitBox();
            int[] targetBox = target.getHitBox();
            // Kong's box shrinks by half a tile on every side. Other targets get a narrow box of
            // ±2048 around their centre and a trimmed height.
            if (target == player) {
                targetBox[0] += 2048;
                targetBox[1] += 2048;
                targetBox[2] -= 2048;
                targetBox[3] -= 2048;
            } else {
                // Kind 0 shots use a hit box only ±768 wide.
                if (params[6] == 0) {
                    shotBox[0] = posX - 768;
                    shotBox[2] = posX + 768;
                }
                targetBox[0] = target.posX - 2048;
                targetBox[1] += 256;
                targetBox[2] = target.posX + 2048;
                targetBox[3] -= 256;
            }
            if (boxesOverlap(shotBox, targetBox)) {
                if (damage >= 0) {
                    target.takeDamage(damage, kind);
                }
                GameCanvas.removeObject(this);
                // Shots of kind 1 are counted in jack.scratch[26]. The count must go down exactly
                // once per shot, whether the shot hits or is removed.
                if (params[6] == 1) {
                    dinosaur.params[26]--;
                    dinosaur.refreshShots(true);
                }
                return true;
            }
        }
        return false;
    }

    // checks the path from the previous position to the current one against walls and actors
    private void sweepShot(boolean straightShot, int fromX, int fromY) {
        int toX = posX;
        int toY = posY;
        for (int step = 0; step <= 2; step++) {
            // The path is sampled at three points: the start, the midpoint, and the end. With
            // fromX = 0 and toX = 8192, the samples are 0, 4096, and 8192. This catches walls that
            // a fast shot would otherwise step past.
            posX = ((2 - step) * fromX + step * toX) / 2;
            posY = ((2 - step) * fromY + step * toY) / 2;
            if (isBlockingTile(tileAt(posX >> 12, posY >> 12))) {
                removeShot();
                return;
            }
        }
        // Straight shots are tested against the two soldier types at three points. The other shot
        // kind is tested against flyers at five points, giving finer steps. Types 8388637, 37, and
        // 8454176 absorb any shot without taking damage (damage -1).
        for (int n = 0; n < GameCanvas.objectCount; n++) {
            Actor other = GameCanvas.objects[n];
            // Actors with flag 0x800000 are skipped. An actor counts as a target if it has flag
            // 0x40000000 or passes the isInView(1) test.
            if ((other.flags & 0x800000) == 0 && ((other.flags & 0x40000000) != 0 || other.isInView(1))) {
                if (straightShot) {
                    if (other.type == 458754 || other.type == 327683) {
                        for (int step = 0; step <= 2; step++) {
                            posX = ((2 - step) * fromX + step * toX) / 2;
                            posY = ((2 - step) * fromY + step * toY) / 2;
                            if (hitActor(other, 50, 6)) {
                                return;
                            }
                        }
                    }
                } else if (other.type == 851972) {
                    for (int step = 0; step <= 4; step++) {
                        posX = ((4 - step) * fromX + step * toX) / 4;
                        posY = ((4 - step) * fromY + step * toY) / 4;
                        if (hitActor(other, 17, 6)) {
                            return;
                        }
                    }
                }
                if ((other.type == 8388637 || other.type == 37 || other.type == 8454176) && hitActor(other, -1, -1)) {
                    return;
                }
            }
        }
    }

    private void removeShot() {
        GameCanvas.removeObject(this);
        if (params[6] == 1) {
            dinosaur.params[26]--;
            dinosaur.refreshShots(true);
        }
    }

    private void updateShot() {
        // Shots of kind 1 are not removed when they go off-screen; only a wall or a hit ends them.
        if (params[6] != 1 && !isInView(2)) {
            removeShot();
            return;
        }
        switch (params[6]) {
            case 0:
                {
                    int fromX = posX;
                    int fromY = posY;
                    moveArc(8);
                    sweepShot(true, fromX, fromY);
                    break;
                }
            case 1:
                {
                    int fromX = posX;
                    int fromY = posY;
                    moveArc(12);
                    // The sprite frame and the vertical flip follow the direction of travel. A
                    // change of 2 or less counts as level flight.
                    if (Math.abs(fromY - posY) <= 2) {
                        frame = 0;
                        flags &= ~2;
                    } else if (fromY < posY) {
                        frame = 1;
                        flags |= 2;
                    } else {
                        frame = 1;
                        flags &= ~2;
                    }
                    sweepShot(false, fromX, fromY);
                    break;
                }
            case 3:
                {
                    moveStraight(7);
                    hitActor(player, 1, 16);
                    break;
                }
            case 5:
                {
                    moveStraight(6);
                    hitActor(player, 1, 20);
                    break;
                }
            default:
                break;
        }
    }

    private void moveStraight(int step) {
        params[7] += step;
        int dx = params[7];
        if ((flags & 1) == 0) {
            dx = -dx;
        }
        posX = params[0] + dx << 8;
        // The y offset grows by scratch[3]/scratch[2] per unit of x, a fixed slope. scratch[2]
        // must not be zero.
        posY = params[1] + params[7] * params[3] / params[2] << 8;
    }

    private void moveArc(int step) {
        params[7] += step;
        // nextX is computed but never read; posX on the next line repeats the same expression.
        int nextX = params[0] + ((flags & 1) == 0 ? params[7] : -params[7]) << 8;
        posX = params[0] + ((flags & 1) == 0 ? params[7] : -params[7]) << 8;
        posY = params[1] + arcOffset(params[7], 0) << 8;
    }

    private void ensureMarker() {
        if (target == null) {
            int[] markerParams = {11, -1, -1, 0, 0, 9};
            target = new Actor(8388618, -1, posX >> 8, (posY >> 8) - 9, markerParams);
        }
    }

    private void onHitArmored(int kind) {
        // Any hit drops health to 1 unless health is exactly 13.
        if (health != 13) {
            health = 1;
        }
    }

    private void spawnStars() {
        int[] starParams = {11, -1, -1, 0, 0, 1};
        appendActor(new Actor(8388618, -1, (posX >> 8) - 8, (posY >> 8) - 15, starParams));
        starParams[3] = 4;
        appendActor(new Actor(8388618, -1, (posX >> 8) + 8, (posY >> 8) - 15, starParams));
        starParams[3] = 3;
        appendActor(new Actor(8388618, -1, (posX >> 8) + 1, (posY >> 8) - 22, starParams));
    }

    private void onHitBomber(int kind) {
        // Only damage kind 13 destroys it; that kind comes from the kong blow in updateHelper. The
        // linked actor is released as well.
        if (kind == 13) {
            health = 0;
            addExplosion(posX, posY - 4096, 5);
            releaseChain(target);
            target = null;
            state = 1;
        }
    }

    private void updateCrusher() {
        switch (state) {
            case 0:
                setAnim(24);
                avoidTarget(12288);
                break;
            case 1:
                setAnim(25);
                // Explosions fire once, on the first action step of the last frame.
                if (frame == animTable.frameCount(animId) - 1 && actionStep == 0) {
                    addExplosion(posX - 4096, posY - 1536, 8);
                    addExplosion(posX + 4096, posY - 1536, 8);
                }
                if (isAtFrameEnd()) {
                    state = 2;
                }
                break;
            case 2:
                setAnim(32);
                break;
            default:
                break;
        }
    }

    private void updateHelper() {
        if (updateState()) {
            return;
        }
        switch (state) {
            case 4:
                setAnim(2);
                break;
            case 5:
                setAnim(3);
                if (health <= 0) {
                    releaseChain(target);
                    target = null;
                    params[12] = 31;
                    state = 3;
                    timer = -1;
                    break;
                }
                ensureMarker();
                break;
            case 6:
                setAnim(7);
                break;
            case 7:
                setAnim(params[15]);
                // On frame 6, the first bomber in line with kong takes a fatal kind-13 hit. The
                // helper only removes itself if some target was hit; otherwise it goes back to
                // state 5.
                if (params[14] == 0 && frame == 6 && actionStep == 0) {
                    int kongX = player.posX;
                    int kongY = player.posY;
                    for (int n = 0; n < GameCanvas.objectCount; n++) {
                        Actor enemy = GameCanvas.objects[n];
                        if (enemy.type == 524334 && (enemy.flags & 0x800000) == 0 && Math.abs(kongY - enemy.posY) <= 2048
                                && Math.abs(kongX - enemy.posX) <= 32768 && player.isFacing(enemy)) {
                            enemy.takeDamage(1000, 13);
                            params[14] = 1;
                            break;
                        }
                    }
                }
                if (isAtFrameEnd()) {
                    if (params[14] == 0) {
                        state = 5;
                        ensureMarker();
                        break;
                    }
                    GameCanvas.removeObject(this);
                }
                break;
            default:
                break;
        }
    }

    private void snapToFloor() {
        int row;
        // Scans down to the first ground row, then back up past any stacked ground. It rests 3840
        // into the empty row above.
        for (row = posY >> 12; row < GameCanvas.mapHeight && !isGroundAt(posX, row); row++) {}
        for (; row >= 0 && isGroundAt(posX, row); row--) {}
        posY = (row << 12) + 3840;
    }

    private void fixEdges() {
        int leftCol = posX - params[10] >> 12;
        int rightCol = posX + params[10] >> 12;
        int row = posY >> 12;
        boolean leftBlocked = isBlockingTile(tileAt(leftCol, row));
        boolean rightBlocked = isBlockingTile(tileAt(rightCol, row));
        // When both sides are blocked the position is left as it is, because there is no way out.
        if (leftBlocked && rightBlocked) {
            return;
        }
        if (leftBlocked) {
            Log.logTagged(type, logId, "Left edge => One tile to right...");
            // Pushes the actor clear of the blocked tile on that side and zeroes the horizontal
            // speed in scratch[4].
            posX = (leftCol << 12) + params[10] + 4352;
            params[4] = 0;
        }
        if (rightBlocked) {
            Log.logTagged(type, logId, "Right edge => One tile to left...");
            posX = (rightCol << 12) - params[10] - 256;
            params[4] = 0;
        }
    }

    // returns true when the actor loses its footing and starts falling
    private boolean startFalling() {
        int row = posY >> 12;
        // Rows more than three past the map's bottom never count as falling.
        if (row - 3 >= GameCanvas.mapHeight) {
            return false;
        }
        if ((flags & 0x40000) != 0) {
            return false;
        }
        if ((flags & 0x100000) != 0) {
            // While riding, the actor stays put as long as its x lies within the linked actor's
            // bounds. Once it leaves them, the ride ends and the normal ground test applies.
            int[] rideBox = target.getHitBox();
            if (posX >= rideBox[0] && posX <= rideBox[2]) {
                return false;
            }
            flags &= ~0x100000;
            setNextState(131, 4, 0);
        }
        if (isGroundAt(posX, row + 1)) {
            snapToFloor();
            return false;
        }
        Log.logTagged(type, logId, "Start Falling...");
        // The fall start height is kept, not reset, while kong or jack is past sub-state 2 of
        // state 7, or when the actor is already falling. Fall damage is then measured from the
        // earlier height.
        if ((this != player || state != 7 || subState <= 2) && (this != dinosaur || state != 7 || subState <= 2) && state != 1) {
            params[2] = posY;
        }
        params[3] = 0;
        params[4] = 0;
        if (this == player) {
            params[18] = 0;
        }
        state = 1;
        onStartFall();
        return true;
    }

    private boolean hasHeadroom() {
        int leftCol = posX - params[10] >> 12;
        int rightCol = posX + params[10] >> 12;
        int row = posY >> 12;
        // Needs three clear rows above, across the full width.
        for (int up = 0; up < 3; up++) {
            for (int col = leftCol; col <= rightCol; col++) {
                if (isBlockingTile(tileAt(col, row - up))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hitsWallAhead(int height) {
        int reach = params[10] << 1;
        int frontCol = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int row = posY >> 12;
        for (int up = 0; up < height; up++) {
            if (isBlockingTile(tileAt(frontCol, row - up))) {
                // On a hit, the actor is pushed back so that its front stays 256 short of the
                // wall.
                posX = (frontCol << 12) + ((flags & 1) == 0 ? -reach - 256 : reach + 4352);
                return true;
            }
        }
        return false;
    }

    private void startDying(int animId, int deathType, int deathArg) {
        setAnim(animId);
        params[12] = deathType;
        params[13] = deathArg;
        state = 2;
        health = 0;
    }

    // applies fall damage based on the number of rows fallen since scratch[2]
    private void checkLanding() {
        // When jack has set scratch[27], the companion's landing plays the catch animations and
        // deals no fall damage.
        if (this == rival && dinosaur != null && dinosaur.params[27] == 1) {
            setNextState(54, 12, 0);
            dinosaur.setNextState(53, 4, 0);
            dinosaur.params[27] = 0;
            return;
        }
        // Adding 2048 (half a tile) rounds the pixel drop to the nearest row. For example, a drop
        // of 6144 gives (6144 + 2048) >> 12 = 2 rows.
        int fallRows = posY - params[2] + 2048 >> 12;
        params[11] = fallRows;
        int maxRows = 8;
        int damagePerRow = 15;
        if (GameCanvas.easyMode) {
            maxRows = 14;
            damagePerRow = 10;
        }
        // More than maxRows rows is always a fatal crash; easy mode raises the limit from 8 to 14
        // rows.
        if (fallRows > maxRows) {
            Log.logTagged(type, logId, "Crash on landing...");
            takeDamage(1000, 1);
        } else {
            // Falls of up to half of maxRows deal no damage, since the negative amount is clamped
            // to zero in takeDamage. On normal mode a 6-row fall deals (6 - 4) * 15 = 30 damage.
            takeDamage((fallRows - (maxRows >> 1)) * damagePerRow, 2);
        }
    }

    final void takeDamage(int amount, int kind) {
        // Kind 0 removes ordinary actors at once. For the hero or companion it starts the death
        // message (restart or leave), only once, guarded by the script phase.
        if (kind == 0) {
            if (this != hero && this != rival) {
                GameCanvas.removeObject(this);
            } else if (GameCanvas.scriptPhase == 0) {
                GameCanvas.scriptPhase = 2;
                GameCanvas.showMessage(1, this == rival ? 6 : 0);
            }
            return;
        }
        // Hitting an actor that is already dead starts its removal countdown: 100 ticks, or 10
        // when type bit 0x20000 is set. Kinds 1 and 2 (fall damage) skip this.
        if (health <= 0 && kind != 2 && kind != 1) {
            params[12] = 2;
            state = 3;
            if ((type & 0x20000) == 0) {
                timer = 100;
            } else {
                timer = 10;
            }
            return;
        }
        if (amount < 0) {
            amount = 0;
        }
        // Health is clamped so it never goes below zero.
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        switch (type) {
            case 196608:
                performAction(kind);
                break;
            case 327683:
                runAction(kind);
                break;
            case 458754:
                runAction(kind);
                break;
            case 524334:
                onHitBomber(kind);
                return;
            case 557090:
                startStunned(kind);
                return;
            case 622635:
                onHitArmored(kind);
                return;
            case 622639:
                onHitBeast(kind);
                return;
            case 851972:
                onHit2(kind);
                return;
            case 1671173:
                onDamaged(kind);
                break;
            case 1671174:
                onStateChange(kind);
                break;
            case 1671175:
                onHit(kind);
                break;
            case 8454176:
                startAttackRun(kind);
                break;
            default:
                break;
        }
        // Types whose handlers return early skip this countdown.
        if (health <= 0 && state == 0) {
            params[12] = 2;
            params[5] = 3;
            if ((type & 0x20000) == 0) {
                timer = 100;
            } else {
                timer = 10;
            }
        }
    }

    private int distanceToGround() {
        int row = posY >> 12;
        int startRow = row;
        // Counts the empty rows below. The result is 0 when the actor is standing on ground, and
        // stops at the map's bottom.
        for (; row < GameCanvas.mapHeight && !isGroundAt(posX, row); row++) {}
        return row - startRow;
    }

    private boolean isClearRange(int x, int row) {
    	// Scans every tile column covered by the actor's half-width params[10] on each side of x;
    	// x is in the same 12-bit tile fixed point as posX.
    	int lo = x - params[10] >> 12;
    	int hi = x + params[10] >> 12;
    	// For type 1671174 on anim 2 the scan reaches 1536 units (three eighths of a tile) further
    	// on the side it faces, bit 0 of flags choosing the side.
    	if (type == 1671174 && animId == 2) {
    		if ((flags & 1) == 0)
    			hi = x + params[10] + 1536 >> 12;
    		else
    			lo = x - params[10] - 1536 >> 12;
    	}
    	// Returns true only if every column in the span is solid; a single non-solid tile fails
    	// the whole range.
    	for (int col = lo; col <= hi; col++) {
    		int tile = tileAt(col, row);
    		if (!isSolidTile(tile))
    			return false;
    	}
    	return true;
    }

	/**
	 * On failure posX is restored from params[0], so the caller must have saved the old X there
	 * before moving; posY is not restored.
	 */
	private boolean moveAndCheck(int animIndex) {
		setAnim(animIndex);
		if (!canStand()) {
			posX = params[0];
			return false;
		}
		return true;
	}

	/**
	 * State 0 is a wait state: awaitAnim moves to params[5]/params[6] once the current animation
	 * ends, so those two slots must be free for this use.
	 */
	private void setNextState(int animId, int nextState, int nextSubState) {
		setAnim(animId);
		params[5] = nextState;
		params[6] = nextSubState;
		state = 0;
	}

	/**
	 * Returns false only for states it does not own, letting callers such as updateAi3 fall
	 * through to their own switch.
	 */
	private boolean updateState() {
		switch (state) {
		case 0:
			awaitAnim();
			break;
		case 1:
			updateDescent();
			break;
		case 2:
			finishJump();
			break;
		case 3:
			updateRest();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * While resting, health is forced to 0 each tick and the action returns to 0 only when timer
	 * reaches 0; a timer of -1, as set by the 1671174 constructor, never reaches 0 here.
	 */
	private void updateRest() {
		health = 0;
		setAnim(params[12]);
		if ((type & 0x100000) != 0) {
			// For types with bit 0x100000, flag 0x8000 caps the remaining rest at 5 ticks, and at
			// tick 4 params[8] is set to 4.
			if ((flags & 0x8000) != 0
					&& timer > 5)
				timer = 5;
			if (timer == 4)
				params[8] = 4;
		}
		if (timer == 0)
			takeDamage(0, 0);
	}

	private void finishJump() {
		if (isAtFrameEnd()) {
			state = 3;
			// params[13] holds the rest length; a value of 0 skips state 3 entirely.
			timer = params[13];
			if (timer == 0)
				takeDamage(0, 0);
		}
	}

	private void updateDescent() {
		// Bit 0x40000000 is set for the whole fall; updateAi3 clears it only while flag 0x8000 is
		// unset and health is positive.
		flags |= 0x40000000;
		setAnim(0);
		// params[4] is horizontal speed in 1/256 tile units; shifting by 8 brings it to the 12-bit
		// position scale.
		posX += params[4] << 8;
		// Vertical speed in params[3] grows by 512 per tick up to 3072; for example starting from
		// 0 it reaches the cap after six ticks.
		posY += clampParam(3, 3072, 512);
		fixEdges();
		int tileY = posY >> 12;
		// Positions are fixed-point with 12 fractional bits per tile, so posY >> 12 is the tile
		// row; being three rows past the map height means the actor has left the level, and it is
		// sent to action 1000 instead of continuing to fall.
		if (tileY - 3 >= GameCanvas.mapHeight) {
			Log.logTagged(type, logId, "Below Level...");
			flags &= ~0xc00;
			takeDamage(1000, 0);
			return;
		}
		int tileX = posX >> 12;
		if (health > 0) {
			if (type == 196608) {
				// params[27] is a grace countdown before ledge grabbing is allowed; onHit sets it
				// to 17.
				if (params[27] > 0) {
					params[27]--;
				} else {
					flags &= ~0xc00;
					if (params[18] > 5) {
						flags |= 0x800;
						Log.logTagged(type, logId, "Camera down....");
					}
					// 999 marks no grab found. Facing left (flag bit 0 set) three columns are
					// tried from farthest to nearest, facing right only two, and the first match
					// wins.
					int dropOffset = 999;
					if ((flags & 1) != 0) {
						if (isBlockedArea(tileX - 3, tileX - 2, tileY - 3, tileY - 4))
							dropOffset = 0;
						else if (isBlockedArea(tileX - 2, tileX - 1, tileY - 3, tileY - 4))
							dropOffset = 1;
						else if (isBlockedArea(tileX - 1, tileX - 0, tileY - 3, tileY - 4))
							dropOffset = 2;
					} else if (isBlockedArea(tileX + 2, tileX + 1, tileY - 3, tileY - 4)) {
						dropOffset = 0;
					} else if (isBlockedArea(tileX + 1, tileX + 0, tileY - 3, tileY - 4)) {
						dropOffset = -1;
					}
					if (dropOffset != 999) {
						posX = tileX + dropOffset << 12;
						// Places the actor one tile plus 3840 units below the grab row's top, that
						// is just under 2 tiles below it, matching the hanging pose that state 8
						// starts from.
						posY = (tileY << 12) + 4096 + 3840;
						state = 8;
						subState = 1;
						flags &= ~0xc00;
						updateSpinUp();
						return;
					} else if (tryJump(true)) {
						return;
					} else if (isClearBelow(posX, posY)) {
						state = 15;
						subState = 0;
						params[3] = 0;
						return;
					}
				}
			} else if (type == 458754) {
				if (tryClimbWall(false))
					return;
			}
		}
		// The landing check runs after the grab checks, so a grab found on the same tick takes
		// priority over landing.
		if (isClearRange(posX, tileY)) {
			Log.logTagged(type, logId, "Landing...");
			flags &= ~0xc00;
			snapToFloor();
			checkLanding();
			return;
		}
	}

	private void awaitAnim() {
		if (isAtFrameEnd()) {
			state = params[5];
			subState = params[6];
		}
	}

	/**
	 * delta's sign selects the direction: a positive delta caps the value at limit, a zero or
	 * negative one floors it there. The result is stored back as well as returned.
	 */
	private int clampParam(int index, int limit, int delta) {
		int value = params[index] + delta;
		if (delta > 0) {
			if (value > limit)
				value = limit;
		} else if (value < limit) {
			value = limit;
		}
		params[index] = value;
		return value;
	}

	/**
	 * A grab spot needs support at (x1,y1) and no blocking tile at the other three corners of the
	 * 2x2 area.
	 */
	private static boolean isBlockedArea(int x1, int x2, int y1, int y2) {
		return isSolidTile(tileAt(x1, y1))
				&& !isBlockingTile(tileAt(x1, y2))
				&& !isBlockingTile(tileAt(x2, y1))
				&& !isBlockingTile(tileAt(x2, y2));
	}

	private static boolean isBlockedSide(int x1, int x2, int y1, int y2) {
		return isBlockedArea(x1, x2, y1, y2)
				&& !isBlockingTile(tileAt(x2, y1 + 1))
				&& !isBlockingTile(tileAt(x2, y1 + 2));
	}

	/**
	 * Bit 0 of flags picks which key mask counts as forward, so this and checkTerrain read the
	 * same masks with opposite facing.
	 */
	private boolean hasSurfaceFlag(boolean flag) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		if ((flags & 1) == 0)
			return (keys & 0x1010) != 0;
		else
			return (keys & 0x2040) != 0;
	}

	private boolean isHazard() {
		return (GameCanvas.keyPressed & 0x4020) != 0;
	}

	private boolean hasSpecialTerrain() {
		return (GameCanvas.keyPressed & 0x900) != 0;
	}

	private boolean checkTerrain(boolean flag) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		if ((flags & 1) != 0)
			return (keys & 0x1010) != 0;
		else
			return (keys & 0x2040) != 0;
	}

	private static boolean checkSpecialTerrain(boolean flag, int flags) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		return (keys & 0x404) != 0
				|| ((keys & 8) != 0 && (flags & 1) == 0)
				|| ((keys & 2) != 0 && (flags & 1) != 0);
	}

	private boolean isOnLadder() {
		return (GameCanvas.keyPressed & 0x404) != 0;
	}

	private static boolean hasCeilingBlock(int x, int y) {
		// Checks the tile at y and the two rows above it.
		for (int k = 0; k < 3; k++) {
			if (isBlockingTile(tileAt(x, y - k)))
				return true;
		}
		return false;
	}

	Actor(int type, int spriteId, int x, int y, int[] data) {
		// Spawn coordinates come in 1/16 tile units; shifting by 8 gives the 12-bit tile fixed
		// point used by posX and posY.
		posX = x << 8;
		posY = y << 8;
		attackType = 4;
		this.type = type;
		animTable = getSprite(spriteId);
		switch (type) {
		default:
			break;
		case 8: // '\b'
			params = new int[7];
			variant = data[0];
			state = 0;
			subState = data[1];
			health = data[2];
			for (int i = 0; i < 7; i++)
				params[0+i] = data[i+3];
			flags |= 0x40000000;
			break;
		case 9: // '\t'
			attackType = 3;
			flags |= 0x42000000;
			params = new int[2];
			health = 1;
			state = data[0];
			variant = data[1];
			setAnim(state);
			break;
		case 26: // '\032'
			flags = 0x2000000;
			params = new int[3];
			params[0] = posX;
			params[1] = posY;
			state = 1;
			setAnim(0);
			// Only this case tolerates null data, and it returns without being added through
			// GameCanvas.addObject.
			if (data == null)
				return;
			break;

		case 36: // '$'
			params = new int[8];
			flags = 0x40800000;
			variant = data[0];
			animId = -1;
			frame = 0;
			actionStep = -1;
			params[0] = data[2];
			break;

		case 37: // '%'
			variant = data[0];
			state = 0;
			health = 1;
			setAnim(0);
			break;

		case 38: // '&'
			params = new int[2];
			params[0] = data[1];
			params[1] = data[2];
			if (data[0] == 1)
				flags |= 1;
			setAnim(0);
			break;

		case 39: // '\''
			params = new int[2];
			setAnim(data[0]);
			break;

		case 40: // '('
			// This case keeps the caller's array as params, so params[7] -= offset changes the
			// caller's data too.
			params = data;
			flags |= 0x40000000;
			visibility = 2;
			int offset = 0;
			switch (params[6]) {
			case 0: // '\0'
				offset = 8;
				break;
			case 1: // '\001'
				offset = 12;
				break;

			case 3: // '\003'
				offset = 7;
				animId = -1;
				frame = 2;
				actionStep = -1;
				break;

			case 5: // '\005'
				animId = -1;
				frame = 2;
				actionStep = -1;
				offset = 6;
				break;
			}
			params[7] -= offset;
			if (params[6] == 1) {
				animId = -1;
				frame = 0;
				actionStep = -1;
			}
			attackType = 3;
			break;

		case 52: // '4'
            flags |= 0x40000000;
            variant = data[0];
            state = data[1];
			subState = 0x5000;
			break;

		case 65537:
			params = new int[16];
			health = 1;
			params[15] = data[0];
			params[10] = 768;
			flags = 0x42800000;
			state = 4;
			snapToFloor();
			setAnim(9);
			switch (data[0]) {
			case 0: // '\0'
				rival = this;
				variant = 199;
				break;
			case 2: // '\002'
				dinosaur = this;
				break;
			default:
				break;
			}
			break;

		case 196608:
			variant = 197;
			attackType = 3;
			params = new int[29];
			params[10] = 2048;
			params[26] = 0;
			player = this;
			break;

		case 458754:
			variant = 198;
			attackType = 3;
			params = new int[29];
			params[9] = 0;
			params[10] = 768;
			params[14] = -1;
			dinosaur = this;
			break;

		case 327683:
			variant = 199;
			params = new int[20];
			params[10] = 768;
			params[9] = -1;
			params[15] = 144;
			params[16] = 144;
			health = 100;
			state = 4;
			subState = 0;
			timer = 8;
			flags = 0x2000000;
			rival = this;
			if (data[0] == 1)
				flags |= 1;
			setAnim(3);
			snapToFloor();
			break;

		case 524334:
			params = new int[14];
			setAnim(24);
			state = 0;
			health = 45;
			if ((data[0] & 1) == 1)
				flags |= 1;
			attackType = 2;
			// This case adds itself and returns early, skipping the area bounds and the shared
			// addObject at the end.
			GameCanvas.addObject(this);
			spawnStars();
			return;

		case 557090:
			params = new int[6];
			setAnim(0);
			attackType = 4;
			health = 10;
			if (data[0] == 0) {
				flags = 0xC2000000;
				params[0] = data[1];
				params[3] = data[2];
				params[4] = data[3];
				params[5] = data[4];
				break;
			}
			variant = data[1];
			params[1] = 0;
			params[2] = 0;
			state = 4;
			break;

		case 622635:
			params = new int[16];
			flags = 0x2000000;
			if ((data[0] & 1) == 1)
				flags |= 1;
			if (data[1] == 0) {
				health = 2;
				setAnim(2);
				state = 4;
				break;
			}
			health = 1;
			setAnim(3);
			state = 5;
			initAlternateState();
			break;

		case 622639:
			params = new int[18];
			health = 1;
			setAnim(26);
			state = 4;
			flags = 0x2000000;
			if ((data[2] & 1) == 1)
				flags |= 1;
			params[14] = data[0] * 1 / 1 << 8;
			params[15] = data[1] * 1 / 1 << 8;
			params[17] = data[3];
			params[10] = 2560;
			snapToFloor();
			break;

		case 851972:
			params = new int[22];
			params[9] = 1;
			params[10] = 768;
			params[15] = (data[0] << 8) * 1 / 1;
			params[16] = (data[1] << 8) * 1 / 1;
			params[17] = data[2];
			params[18] = data[3];
			params[20] = data[5];
			params[21] = data[6];
			// Swaps the range ends so that params[15] is never greater than params[16].
			if (params[15] > params[16]) {
				int tmp = params[15];
				params[15] = params[16];
				params[16] = tmp;
			}
			flags = 0x2000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			state = 10;
			subState = 4;
			health = 1;
			setAnim(39);
			snapToFloor();
			params[19] = posY;
			break;

		case 1671173:
			variant = 195;
			params = new int[34];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			flags = 0x42000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			params[32] = data[5];
			params[33] = data[6];
			params[21] = 45056;
			params[22] = 16384;
			params[25] = 14336;
			params[26] = 10;
			params[30] = 5;
			params[10] = 4096;
			state = 10;
			if (GameCanvas.levelIndex == 5)
				health = 500;
			else
				health = 700;
			setAnim(10);
			snapToFloor();
			params[18] = posY;
			break;

		case 1671174:
			params = new int[35];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			params[26] = data[5] + 10;
			params[24] = data[8];
			if (params[14] > params[15]) {
				int tmp = params[14];
				params[14] = params[15];
				params[15] = tmp;
			}
			flags = 0x2000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			params[10] = 3072;
			snapToFloor();
			// A direction value above 1 spawns the actor already at rest: state 3 with timer -1
			// keeps it there for good.
			if (data[4] > 1) {
				params[12] = 2;
				state = 3;
				health = 0;
				timer = -1;
				setAnim(2);
				break;
			}
			// data[6] and data[7] each pack two decimal values; for example data[6] = 307 gives
			// params[30] = 7 and params[31] = 3.
			params[30] = data[6] % 100;
			params[31] = data[6] / 100;
			params[32] = data[7] / 100;
			params[33] = data[7] % 100;
			if (params[26] == 10) {
				params[21] = 36864;
			} else {
				params[21] = 16384;
			}
			params[22] = 24576;
			params[25] = 10240;
			if (params[31] == 0) {
				params[34] = 0;
			} else {
				params[34] = 1;
			}
			state = 4;
			subState = 4;
			health = 50;
			setAnim(params[26]);
			params[18] = posY;
			break;

		case 1671175:
			params = new int[32];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			params[30] = data[5];
			params[24] = data[6];
			flags = 0x2000000;
			if (data[4] == 1)
				flags |= 1;
			state = 4;
			subState = 4;
			setAnim(10);
			params[10] = 3072;
			snapToFloor();
			params[21] = 28672;
			params[22] = 14336;
			params[25] = 5120;
			params[26] = 10;
			health = 20;
			params[18] = posY;
			break;

		case 2097175:
			variant = 196;
			params = new int[9];
			params[4] = (data[0] << 8) * 1 / 1;
			params[5] = (data[1] << 8) * 1 / 1;
			params[6] = (data[0] + data[2] << 8) * 1 / 1;
			params[7] = (data[1] + data[3] << 8) * 1 / 1;
			params[8] = data[4];
			setAnim(58);
			break;

		case 4194325:
			attackType = 0;
			// The array length grows with data[1]; params[0] is its width at 16 units per step, so
			// data[1] = 3 gives width 48 and height 16 for the solid area.
			params = new int[5 + data[1]];
			params[2] = data[1];
			params[3] = data[2];
			params[0] = 16 * params[2];
			params[1] = 16;
			setAnim(data[0]);
			GameCanvas.markTilesSolid(posX, posY, params[0], params[1]);
			break;

		case 4194318:
			attackType = 3;
			params = new int[9];
			params[0] = 10;
			params[1] = 10;
			variant = data[0];
			actionStep = -1;
			animId = -1;
			frame = data[1];
			if (data[2] == 0)
				flags = 0x20800000;
			break;

		case 4194354:
			params = new int[10];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			variant = data[2];
			state = (data[3] & 2) == 0 ? 0 : 1;
			params[4] = data[3] & 1;
			params[2] = data[4];
			params[3] = data[5];
			params[5] = data[6] * 1 / 1;
			params[6] = data[7] * 1 / 1;
			params[7] = data[8];
			// data[9] packs two decimal digits; for example 42 gives params[8] = 4 and params[9] =
			// 2.
			params[8] = data[9] / 10;
			params[9] = data[9] % 10;
			health = params[7] + 1;
			break;

		case 4194355:
			params = new int[9];
			state = 1;
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[2] = data[2];
			params[3] = data[3];
			params[4] = (data[4] * 1 / 1 << 8);
			params[5] = (data[5] * 1 / 1 << 8) - params[4];
			params[6] = data[6];
			params[7] = data[7];
			params[8] = data[8];
			health = params[6];
			break;

		case 6291467:
			variant = data[5];
			params = new int[6];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[4] = data[2];
			params[5] = data[3];
			params[2] = data[4] & 1;
			target = GameCanvas.findObjectById(data[6]);
			// params[2] comes from data[4] & 1 and can only be 0 or 1, so this branch never runs.
			if (params[2] == 2)
				params[2] = 1;
			if ((data[4] & 2) != 0)
				health = -1;
			else
				health = data[7];
			break;

		case 6291468:
			params = new int[8];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[4] = data[2] * 1 / 1;
			params[5] = data[3] * 1 / 1;
			params[2] = 1;
			params[6] = data[5];
			params[7] = data[6];
			target = hero;
			break;

		case 6291469:
			params = new int[9];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[2] = data[2];
			params[4] = data[3];
			params[5] = data[4];
			params[6] = (data[5] << 8) * 1 / 1;
			params[7] = (data[6] << 8) * 1 / 1;
			params[8] = data[7];
			target = hero;
			break;

		case 8388618:
			animTable = getSprite(data[0]);
			if (data[1] < 0 && data[2] < 0) {
				setAnim(data[3]);
				frame = data[4];
				if ((data[5] & 1) == 0)
					flags |= 0x20000000;
			} else {
				animId = data[1];
				frame = data[2];
				actionStep = -1;
			}
			if ((data[5] & 2) != 0)
				flags |= 1;
			if ((data[5] & 4) != 0)
				flags |= 2;
			if ((data[5] & 8) != 0) {
				attackType = 4;
			} else {
				attackType = 2;
			}
			break;

		case 8388633:
			params = new int[7];
			params[0] = data[0];
			params[1] = 7;
			params[2] = 0;
			params[3] = data[1] << 8;
			if ((data[2] & 1) != 0)
				flags |= 0x400000;
			params[6] = data[3];
			state = 0;
			attackType = 2;
			subState = 1;
			actionStep = -1;
			break;

		case 8388637:
			attackType = 2;
			flags |= 0x2000000;
			params = new int[1];
			state = data[0];
			variant = data[1];
			health = 1;
			setAnim(data[0]);
			break;

		case 8388639:
			params = new int[3];
			params[0] = data[0];
			params[1] = data[1];
			params[2] = data[2];
			attackType = 2;
			state = 0;
			setAnim((params[2] != -1) ? 0 : 4);
			break;

		case 8454176:
			variant = data[0];
			params = new int[15];
			params[10] = 0;
			// Snaps X to the tile's left edge and then adds half a tile, centring the actor in its
			// column.
			posX = posX & ~0xFFF;
			posX += 0x800;
			snapToFloor();
			if(data[1] == 0) {
				setAnim(0);
				state = 4;
			} else {
				setAnim(2);
				state = 6;
				GameCanvas.markTileUsed(posX >> 12, (posY >> 12)+1, 6);
				params[2] = posY;
			}
			attackType = 2;
			health = 1;
			// Dividing by 16 turns the data values into whole tile units.
			params[5] = data[2] * 1 / 1 / 16;
			params[6] = data[3] * 1 / 1 / 16;
			params[14] = 0;
			break;

		}
		// Area objects keep their rectangle: top-left and bottom-right corners
		if((type & 0x400000) != 0) {
			box[0] = posX;
			box[1] = posY;
			box[2] = posX + (params[0] << 8);
			box[3] = posY + (params[1] << 8);
		}
		GameCanvas.addObject(this);
	}

	Actor(int spriteId, int x, int y, int mode) {
		posX = x << 8;
		posY = y << 8;
		attackType = mode;
		type = 20;
		subState = -1;
		animTable = getSprite(spriteId);
		health = -1;
		flags = 0x20;
	}

	private void onHit(int type) {
		switch (type) {
		case 1:
		case 2:
			startMove(2, 2, 100);
			break;
		case 6:
		case 7:
			setNextState(9, 7, 0);
			timer = 5;
			break;
		case 8:
			setNextState(9, 7, 0);
			timer = 5;
			break;
		case 9:
		case 10:
		case 11:
			GameCanvas.playSound(13);
			state = 8;
			params[27] = 17;
			break;
		case 14:
			state = 10;
			break;
		default:
			break;
		}
		// This runs after the per-type handling, so a fatal hit still applies its reaction first;
		// it only starts the death move if the actor was waiting in state 0.
		if (health <= 0) {
			flags |= 0x40000000;
			if (state == 0)
				startMove(animId, 2, 100);
		}
	}

	private void approachPlayer() {
		flipIfBlocked(player);
		// Only the companion does this, only while the player stands in state 4 substate 0, and
		// only with probability params[30] percent.
		if (randomPercent() < params[30] && player.state == 4
				&& player.subState == 0 && this == companion) {
			int savePosX = posX;
			int savePosY = posY;
			posY = player.posY;
			if (posX < player.posX)
				posX = player.posX - 12288;
			else
				posX = player.posX + 12288;
			if (!canStand()) {
				posX = savePosX;
				posY = savePosY;
			} else {
				if (startFalling())
					return;
				player.state = 4;
				player.subState = 10;
				player.target = this;
				player.params[22] = 31;
				player.setAnim(31);
				subState = 3;
			}
		}
	}

	private void updateAi3() {
		if ((flags & 0x8000) == 0 && health > 0)
			flags &= 0x3fffffff;
		attackType = 4;
		if (updateState())
			return;
		if (updateBehavior())
			return;
		resolveKongOverlap();
		switch (state) {
		case 6:
			updateFollow2();
			break;
		case 9:
			params[31] = 0;
			// 40960 units is ten tiles.
			if (Math.abs(posX - player.posX) <= 40960
					&& checkGroundAhead(3, 1, true))
				setAnim(18);
			else {
				setAnim(params[26]);
				flags ^= 1;
				state = 4;
				subState = 4;
			}
			break;
		case 10:
			flags |= 0x40000004;
			setAnim(14);
			if (isAtFrameEnd())
				if (tryClimbLedge())
					return;
				else if (startFalling())
					return;
				else {
					GameCanvas.playSound(22);
					if (health <= 0) {
						params[12] = 2;
						state = 3;
						timer = 100;
					} else {
						timer = 7;
						state = 7;
					}
				}
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		default:
			break;
		}
	}

	private void updateFollow2() {
		int distX = Math.abs(player.posX - posX) >> 8;
		switch (subState) {
		case 0:
			flipIfBlocked(player);
			if (player.isBehind(this)) {
				setAnim(11);
				if (isAtFrameEnd()
						&& distX < 72) {
					params[31]++;
					// Only the first completed cycle in range, with ground ahead, triggers the
					// swipe; later cycles turn the actor around instead.
					if (params[31] == 1
							&& checkGroundAhead(2, 1, false)) {
						subState = 2;
						GameCanvas.playSound(15);
					} else {
						if (checkGroundAhead(2, 1, false)) {
							flags ^= 1;
							state = 9;
						}
						break;
					}
				}
			} else {
				params[31] = 0;
				if (distX < 56) {
					setAnim(11);
					approachPlayer();
				} else if (checkGroundAhead(2, 1, true)) {
							flags |= 4;
							setAnim(6);
				} else {
					setAnim(11);
					state = 4;
					subState = 4;
				}
			}
			break;
		case 2:
			setAnim(15);
			if (isAtFrameEnd()) {
				if (distX < 112) {
					subState = 0;
				} else {
					params[31] = 0;
					state = 4;
					subState = 4;
				}
			}
			break;
		case 3:
			setAnim(12);
			if (isAtFrameEnd()) {
				player.state = 4;
				player.subState = 11;
				subState = 4;
			}
			break;
		case 4:
			setAnim(16);
			break;
		case 5:
			setAnim(13);
			// Damage lands only on frames 6 and 11 at the start of an action step.
			if(actionStep == 0 && (frame == 6 || frame == 11))
				player.takeDamage(20, 8);
			if (isAtFrameEnd()) {
				player.subState = 11;
				subState = 4;
			}
			break;
		}
	}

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
        // A gap under this column pulls toward it and a gap under the left column pushes away;
        // if both are gaps the two steps cancel and the actor snaps to its own column.
        if (!isSolidTile(tileAt(tx + 0, ty + 1))) {
            steps++;
            dir = 1;
        }
        if (!isSolidTile(tileAt(tx - 1, ty + 1))) {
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
                takeDamage(10, 6);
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
        if (player.target != null || !(this == companion || this == attackTarget || this == focusActor)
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
            if (frame == frameCheck && actionStep == 0 && boxesOverlap(player.getHitBox(), getHitBox())) {
                player.takeDamage(hitA, hitB);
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
                updateChasePlayer();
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

    private void updateChasePlayer() {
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
                        && p.health > 0 && boxesOverlap(hit, p.getHitBox())) {
                    p.takeDamage(5, 6);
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

    public final void initAttached() {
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
            if (!isGroundTile(tileAt(tx, row))) {
                return false;
            }
            // Each tile up to depth rows above the ground row must be free of hazards (spikes).
            for (int j = 1; j <= depth; j++) {
                if (isSpikeTile(tileAt(tx, row - j))) {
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
            if (!isGroundTile(tileAt(x, row))) {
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
        if (type == 40 && animTable == null) {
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
        } else if (animTable != null) {
            // The bounds come from the current frame, the whole animation, or a single frame,
            // chosen by which index is not negative.
            if (actionStep >= 0) {
                animTable.getAnimFrameBounds(box, animId, frame, posX, posY, flags, 0, 0);
            } else if (animId >= 0) {
                animTable.getAnimBounds(box, animId, posX, posY, flags);
            } else if (frame >= 0) {
                animTable.getFrameBounds(box, frame, posX, posY, flags, 0, 0);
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
        if (isSpikeTile(tileAt(tx, ty))) {
            setNextState(3, 6, 0);
            GameCanvas.markTileUsed(tx, ty, 6);
            params[2] = posY;
            Actor rock = acquireFromPool();
            if (rock != null) {
                rock.animTable = getSprite(23);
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
        if (canStepUp(tx, tx - 1, ty + 1, ty) && !isPlatformAt(tx - 1, tx - 2, ty + 3)) {
            posX = (tx << 12) + 3840;
            flags &= ~1;
            return true;
        }
        if (canStepUp(tx, tx + 1, ty + 1, ty) && !isPlatformAt(tx + 1, tx + 2, ty + 3)) {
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
        if (!isGroundTile(tileAt(posX + ((flags & 1) == 0 ? offset : -offset) >> 12, (posY >> 12) + 1))) {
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
            if (isSpikeTile(tileAt(x, ty + 1))) {
                posX = (x << 12) + 2048;
                posY = (ty << 12) + 4608;
                takeDamage(1000, 7);
                return true;
            }
        }
        return false;
    }

    private boolean updateRoam() {
        if (hitsWallAhead(3)) {
            setAnim(3);
            state = 4;
            subState = 0;
            return true;
        }
        // Solid ground in the facing column snaps to the column centre and starts the 137 turn.
        if (isSolidTile(tileAt((posX >> 12) + ((flags & 1) == 0 ? 1 : -1), (posY >> 12) + 1))) {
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
                startMove(113, 2, 10);
                GameCanvas.setShakeTicks(4);
                break;
            case 2:
                if (tryDropOnPlatform()) {
                    startMove(66, 133, 1);
                } else if (health <= 0) {
                    stopMoving();
                    startMove(113, 2, 10);
                } else {
                    int ty = (posY >> 12) + 1;
                    if (state == 7) {
                        int shift = (flags & 1) == 0 ? 2048 : -2048;
                        posX += shift;
                        hitsWallAhead(2);
                        stopMoving();
                        if (isSolidTile(tileAt(posX >> 12, ty))) {
                            posX = (posX & ~0xfff) + 2048;
                        }
                        posX -= shift;
                        posY -= 2048;
                        subState = 4;
                    } else {
                        if (isSolidTile(tileAt(posX >> 12, ty))) {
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
                    startMove(134, 135, 10);
                    break;
                }
                if (health <= 0) {
                    // Flag bit 0x40000 means this actor is carrying its target; dying releases the
                    // target before the descent.
                    int carry = (flags & 0x40000) != 0 ? 1 : 0;
                    if (carry == 0 && state != 7) {
                        if (target != null) {
                            target.state = 4;
                            startMove(113, 2, 10);
                            break;
                        }
                        params[10] = 2048;
                        if (!startFalling()) {
                            startMove(113, 2, 10);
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
                startMove(66, 133, 1);
                break;
            case 8:
                if (health <= 0) {
                    stopMoving();
                    startMove(113, 2, 10);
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

	private void updateStalk()
	{
		int i1;
		attackType = 4;
		switch (subState)
		{
			case 0:
				setAnim(9);
				if (player.state == 13 && player.subState == 5 && Math.abs(posY - player.posY) < 2048)
				{
					i1 = posX - player.posX;
					if ((player.flags & 1) == 0)
					{
						subState = 1;
					}
				}
				break;
			case 1:
				setAnim(10);
				if (isSolidTile(tileAt(posX >> 12, posY >> 12)))
				{
					timer = 20;
					subState = 2;
				}
				break;
			case 2:
				if (timer < 0)
				{
					setAnim(37);
				}
				else
				{
					setAnim(9);
				}
				if (!isSolidTile(tileAt(posX >> 12, posY >> 12)))
				{
					if (isAtFrameEnd())
					{
						subState = 3;
						timer = 10;
					}
					break;
				}
				if (player.subState == 6)
				{
					state = 8;
				}
				break;
			case 3:
				GameCanvas.scriptCue = -1;
				setAnim(10);
				break;
		}
	}

	private void flyAway()
	{
		setAnim(0);
		// Descends 768 units (3/16 tile) per tick until the flag 2 is gone or a wall tile is
		// reached.
		posY += 768;
		if (!hasFlag(2) || isWallTile(tileAt(posX >> 12, posY >> 12)))
		{
			GameCanvas.scriptPhase = 2;
			GameCanvas.showMessage(1, 3);
		}
	}

	private void turnToJack()
	{
		attackType = 2;
		if (player.posX < posX)
		{
			flags &= ~1;
		}
		else
		{
			flags |= 1;
		}
		setAnim(9);
	}

	private void syncWithPlayer()
	{
		flags &= ~0x00800000;
		if ((hero.flags & 1) == 0)
		{
			attackType = 4;
			flags &= ~1;
		}
		else
		{
			attackType = 2;
			flags |= 1;
		}
		posX = hero.posX;
		posY = hero.posY;
		frame = hero.frame;
		actionStep = hero.actionStep;
		params[8] = hero.params[8];
		int i1 = hero.animId;
		if (i1 == 3)
		{
			animId = 21;
		}
		else if (i1 == 4)
		{
			animId = 22;
		}
		else if (i1 == 5)
		{
			animId = 46;
		}
		else if (i1 == 6)
		{
			animId = 45;
		}
		else if (i1 == 13)
		{
			animId = 28;
		}
		else if (i1 == 7)
		{
			animId = 21;
		}
		else if (i1 == 8)
		{
			animId = 23;
		}
		else if (i1 == 9)
		{
			animId = 24;
		}
		else if (i1 == 10)
		{
			animId = 25;
		}
		else if (i1 == 11)
		{
			animId = 26;
		}
		else if (i1 == 12)
		{
			animId = 27;
		}
		else if (i1 == 29)
		{
			animId = 19;
		}
		else if (i1 == 28)
		{
			animId = 17;
		}
		else if (i1 == 27)
		{
			animId = 18;
		}
		else if (i1 == 30)
		{
			animId = 20;
		}
		else if (i1 == 15)
		{
			animId = 21;
		}
		else if (i1 == 16)
		{
			animId = 44;
		}
		else if (i1 == 1)
		{
			animId = 47;
		}
		else if (i1 == 60)
		{
			state = 8;
		}
		else if (i1 == 0)
		{
			// The timer is only reset when entering this branch from another animation, so it
			// counts down across ticks.
			if (animId != 43)
			{
				timer = 20;
			}
			animId = 43;
			if (timer < 0)
			{
				state = 8;
			}
		}
		else
		{
			GameCanvas.scriptPhase = 2;
			GameCanvas.showMessage(1, 3);
		}
	}

	private void faceJackAndWait()
	{
		if (GameCanvas.levelIndex == 10)
		{
			attackType = 2;
		}
		if (player.posX < posX)
		{
			flags &= ~1;
		}
		else
		{
			flags |= 1;
		}
		setAnim(9);
	}

	private void walkForward()
	{
		posY += 0x1600;
		posX += (flags & 1) == 0 ? -0x300 : 0x300;
		if (!startFalling())
		{
			state = 4;
			subState = 0;
			setAnim(3);
			fixEdges();
		}
	}

	private void leapAhead()
	{
		int i1 = params[10] + 2048;
		// Probe one tile plus params[10] ahead; the shift applies to the whole sum, giving a tile
		// column.
		int i2 = posX + ((flags & 1) == 0 ? i1 : -i1) >> 12;
		int i3 = posY >> 12;
		if (!tryClimbWall(true))
		{
			if (hasCeilingBlock(i2, i3))
			{
				state = 4;
				subState = 0;
				setAnim(3);
				return;
			}
			state = 7;
			subState = 0;
			updateJump();
		}
		// Leaping always drops the push flag 0x00100000.
		if ((flags & 0x00100000) != 0)
		{
			flags &= ~0x00100000;
		}
	}

	private void updateIdleAnim()
	{
		switch (subState)
		{
			case 0:
				setAnim(73);
				if (isAtFrameEnd())
				{
					subState = 1;
				}
				break;
			case 1:
				setAnim(25);
				if (isAtFrameEnd())
				{
					state = 4;
					subState = 0;
				}
				break;
		}
	}

	/* Jump: each sub-state plays animation 28 + subState and moves on to the
	 * next one when its clip has ended. */
	private void updateJump()
	{
		setAnim(28 + subState);
		if (subState == 3)
		{
			posX += clampParam(4, 0, (flags & 1) == 0 ? -64 : 64);
			posY += clampParam(3, 2048, 128);
		}
		if (subState != 4 && tryClimbWall(false))
		{
			// Clearing bit 0x02000000 on a successful wall grab; the same bit is cleared when the
			// actor is placed beside a block.
			flags &= 0xFDFFFFFF;
			target = null;
			return;
		}
		if (hitsWallAhead(2))
		{
			target = null;
			// Wall grab is rechecked after contact so a landing next to a wall still catches it.
			if (subState != 4 && tryClimbWall(false))
			{
				flags &= 0xFDFFFFFF;
				return;
			}
			if (!startFalling())
			{
				// Records the landing height before the landing check.
				params[2] = posY;
				checkLanding();
			}
			return;
		}
		if (isAtFrameEnd())
		{
			switch (subState)
			{
				case 0:
				case 1:
					break;
				case 2:
				{
					params[2] = posY;
					// Sets up the fall phase: start height, a small upward vertical speed and a
					// horizontal speed of half a tile per tick against the facing.
					params[3] = -0x80;
					params[4] = (flags & 1) == 0 ? 0x800 : -0x800;
					break;
				}
				case 3:
				{
					int i1 = (flags & 1) == 0 ? 2048 : -2048;
					// Checks the tile row just below the feet, one tile ahead in the facing
					// direction.
					int i2 = (posY + 0x800 >> 12) + 1;
					if (isClearRange(posX + i1, i2))
					{
						checkLanding();
						return;
					}
					// Slow horizontal motion stops the jump and falls straight down.
					if (Math.abs(params[4]) < 1280)
					{
						Log.logTagged(type, logId, "Start Falling After Jump...");
						params[4] = 0;
						state = 1;
						updateDescent();
					}
					return;
				}
				case 4:
				{
					if (tryDropOnPlatform())
					{
						return;
					}
					state = 4;
					subState = 0;
					return;
				}
				default:
					return;
			}
			subState++;
		}
	}

	private boolean hasNearbyTarget()
	{
		if (!hasFlag(1))
		{
			return false;
		}
		if (GameCanvas.tilesetId == 1)
		{
			flipIfBlocked(hero);
		}
		int i1 = hero.posY;
		// The target's vertical position is lowered temporarily while it is in state 9 so the
		// range test uses a different height; it is restored before returning, so callers never
		// see the change.
		if (hero.state == 9)
		{
			hero.posY += 8192;
		}
		// Horizontal reach 28672 is 7 tiles in 12-bit fixed point; vertical reach is fixed at 2
		// tiles inside isInRange.
		boolean z1 = isInRange(dinosaur, 28672) || isInRange(rival, 28672);
		hero.posY = i1;
		return z1;
	}

	private boolean isWithinReach(Actor e)
	{
		if (e != null && (e.flags & 0x00020000) != 0 && Math.abs(posY - e.posY) <= 512)
		{
			return isInRange(dinosaur, 16384);
		}
		return false;
	}

	private void avoidOverlap()
	{
		if (dinosaur.state == 8)
		{
			return;
		}
		if (dinosaur.animId == 24 || dinosaur.animId == 27)
		{
			return;
		}
		if (dinosaur.health <= 0)
		{
			return;
		}
		int i1 = 4096;
		// Overlap box is one tile wide each way and two tiles tall.
		if (Math.abs(dinosaur.posY - posY) < 8192 && Math.abs(posX - dinosaur.posX) < i1)
		{
			// A dinosaur standing or early in a jump is shoved one tile aside; one falling or late
			// in a jump lands on this actor instead.
			if (dinosaur.state != 1 && (dinosaur.state != 7 || dinosaur.subState <= 2))
			{
				Log.logTagged(type, logId, "Overlap Move Jack");
				if (dinosaur.posX < posX)
				{
					i1 = -i1;
				}
				// Pushed to the side it already stands on relative to this actor.
				dinosaur.posX = posX + i1;
				if (!dinosaur.startFalling())
				{
					dinosaur.state = 4;
					dinosaur.subState = 0;
				}
				return;
			}
			Log.logTagged(type, logId, "Jack falls over me");
			GameCanvas.removeObject(target);
			target = null;
			timer = 20;
			takeDamage(40, 15);
		}
	}

	private void onHit2(int i1)
	{
		switch (i1)
		{
			case 1:
			case 2:
				startMove(1, 2, 100);
				break;
			case 6:
			case 14:
			case 15:
				health = 0;
				startMove(113, 2, 100);
				GameCanvas.playSound(23);
				break;
		}
		if (health <= 0)
		{
			if (params[20] > 0)
			{
				GameCanvas.triggerEvent(params[20], params[21]);
				params[20] = -1;
			}
			if (target != null)
			{
				GameCanvas.removeObject(target);
			}
		}
	}

	private void beginHold()
	{
		GameCanvas.removeObject(target);
		target = createAttached(83, this);
		timer = 2;
		state = 11;
		subState = 1;
	}

	private void releaseHold()
	{
		GameCanvas.removeObject(target);
		setAnim(3);
		target = createAttached(82, this);
		timer = 2;
		state = 11;
		subState = 0;
		GameCanvas.playSound(16);
	}

	private void updateByStateJack()
	{
		if (updateState())
		{
			return;
		}
		switch (state)
		{
			case 10:
				updatePatrolHold();
				break;
			case 11:
				updateHang();
				break;
			case 12:
				updateLeap();
				break;
		}
	}

	private void updateLeap()
	{
		boolean z1 = (flags & 0x00020000) == 0;
		switch (subState)
		{
			case 0:
				setAnim(z1 ? 130 : 60);
				if (isWithinReach(dinosaur) || isWithinReach(rival))
				{
					if (z1)
					{
						flags |= 0x00020000;
						setNextState(11, 12, 0);
					}
				}
				else if (hasNearbyTarget())
				{
					if (!z1)
					{
						flags &= ~0x00020000;
						setNextState(12, 12, 0);
					}
				}
				else
				{
					flags &= ~0x00020000;
					state = 10;
					subState = 4;
				}
				if (timer <= 0)
				{
					if (dinosaur.state == 9 && posY - dinosaur.posY > 11008)
					{
						timer = 20;
						break;
					}
					subState = 1;
				}
				break;
			case 1:
			{
				setAnim(z1 ? 40 : 61);
				int i1 = z1 ? 6 : 3;
				if (frame == i1 && actionStep == 0)
				{
					int i2 = (flags & 0x00020000) != 0 ? 14 : 23;
					// Positions here are in pixels (posX >> 8), 26 pixels ahead of the actor.
					int i3 = (posX >> 8) + ((flags & 1) != 0 ? -26 : 26);
					int i4 = (posY >> 8) - i2;
					// Vertical speed is divided by the launch height, so lower launch points throw
					// faster.
					int i5 = ((flags & 0x00020000) != 0 ? 0x90000 : 0x190000) / i2;
					int[] is = new int[]{i3, i4, 256, 0, 112, i5, 0, 0};
					Actor e = new Actor(40, 15, i3, i4, is);
					e.flags |= flags & 1;
					e.setAnim(41);
				}
				if (isAtFrameEnd())
				{
					state = 12;
					subState = 0;
					timer = 20;
				}
				break;
			}
		}
		avoidOverlap();
	}

	private void updateHang()
	{
		setAnim(3);
		if (hasNearbyTarget())
		{
			if (subState == 1)
			{
				releaseHold();
			}
		}
		else if (subState == 0)
		{
			beginHold();
		}
		if (timer < 0)
		{
			if (subState == 0)
			{
				state = 12;
				subState = 0;
				timer = 1;
			}
			else
			{
				state = 10;
				subState = 4;
			}
			GameCanvas.removeObject(target);
			target = null;
		}
		avoidOverlap();
	}

	private void updatePatrolHold()
	{
		if (hasNearbyTarget())
		{
			releaseHold();
			return;
		}
		switch (subState)
		{
			case 0:
			case 1:
				if (subState == 1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				setAnim(39);
				if (timer > 0)
				{
					break;
				}
				if (subState == 1)
				{
					flags &= ~1;
					params[6] = 2;
				}
				else
				{
					flags |= 1;
					params[6] = 3;
				}
				subState = 6;
				setAnim(81);
				break;
			case 2:
				// Patrol walks right to params[16] and left to params[15], pausing for params[18]
				// or params[17] ticks at each end.
				if (posX >= params[16])
				{
					subState = 0;
					timer = params[18];
				}
				else
				{
					flags &= ~1;
					setAnim(119);
				}
				break;
			case 3:
				if (posX <= params[15])
				{
					subState = 1;
					timer = params[17];
				}
				else
				{
					flags |= 1;
					setAnim(119);
				}
				break;
			case 4:
			{
				setAnim(39);
				// If the actor has moved to another height since the patrol was set up, the range
				// collapses to the current spot with no wait.
				if (params[19] != posY)
				{
					params[15] = posX;
					params[16] = posX;
					params[17] = -1;
					params[18] = -1;
				}
				if ((flags & 1) == 0)
				{
					if (posX < params[16])
					{
						subState = 2;
					}
					else
					{
						subState = 0;
						timer = params[18];
					}
				}
				else if (posX > params[15])
				{
					subState = 3;
				}
				else
				{
					subState = 1;
					timer = params[17];
				}
				break;
			}
			case 6:
				setAnim(81);
				if (isAtFrameEnd())
				{
					// After the turn animation, params[6] names the walk sub-state to continue
					// with.
					subState = params[6];
				}
				break;
		}
		avoidOverlap();
	}

	final boolean isAtFrameEnd()
	{
		// Clip ends only on its last frame and, when that frame is timed, on its last tick.
		if (frame != animTable.frameCount(animId) - 1)
		{
			return false;
		}
		int i1 = animTable.frameDuration(animId, frame);
		// A delay of 0 marks a frame with no timing, which counts as ended at once.
		return i1 == 0 || actionStep == i1 - 1;
	}

	private final boolean isBehind(Actor e)
	{
		// Type bit 0x8000 inverts the result, so such actors count opponents in front of them as
		// "behind".
		boolean z1 = (type & 0x8000) == 0;
		if ((flags & 1) != 0)
		{
			if (e.posX <= posX)
			{
				return z1;
			}
		}
		else if (e.posX >= posX)
		{
			return z1;
		}
		return !z1;
	}

	private boolean isInRange(Actor e, int i1)
	{
		if (e == null)
		{
			return false;
		}
		if (Math.abs(posX - e.posX) > i1)
		{
			return false;
		}
		if (Math.abs(posY - e.posY) > 8192)
		{
			return false;
		}
		// The player is in range from either side; other actors must pass the facing test.
		if (e != player && !isBehind(e))
		{
			return false;
		}
		return true;
	}

	final boolean hasFlag(int i1)
	{
		return (visibility & i1) != 0;
	}

	private static final boolean isInsideBox(int i1, int i2, int[] infoTable)
	{
		if (i1 < infoTable[0])
		{
			return false;
		}
		if (i1 > infoTable[2])
		{
			return false;
		}
		if (i2 < infoTable[1])
		{
			return false;
		}
		if (i2 > infoTable[3])
		{
			return false;
		}
		return true;
	}

	private static final boolean boxesOverlap(int[] a, int[] b)
	{
		if (a[0] > b[2])
		{
			return false;
		}
		if (a[2] < b[0])
		{
			return false;
		}
		if (a[1] > b[3])
		{
			return false;
		}
		if (a[3] < b[1])
		{
			return false;
		}
		return true;
	}

	private boolean canHop()
	{
		if (!hasSurfaceFlag(true))
		{
			return false;
		}
		int i1 = (target.posX >> 12) + ((flags & 1) == 0 ? -3 : 3);
		int i2 = (target.posX >> 12) + ((flags & 1) == 0 ? -1 : 1);
		int i3 = target.posY >> 12;
		if (hasCeilingBlock(i1, i3) || tileAt(i2, i3) == 5)
		{
			return false;
		}
		return !isBlockedAhead(~flags);
	}

	private boolean canLeap()
	{
		if (!checkTerrain(true))
		{
			return false;
		}
		int i1 = (target.posX >> 12) + ((flags & 1) == 0 ? 1 : -1);
		int i2 = target.posY >> 12;
		if (isBlockingTile(tileAt(i1, i2)) || tileAt(i1, i2) == 5)
		{
			return false;
		}
		return !isBlockedAhead(flags);
	}

	private boolean isBlockedAhead(int i1)
	{
		if (rival != null)
		{
			if ((rival.flags & 0x00100000) != 0 && Math.abs(rival.posX - target.posX) < 4096)
			{
				return true;
			}
			int i2 = target.posX + ((i1 & 1) == 0 ? 4096 : -4096);
			return Math.abs(rival.posY - posY) < 2048 && Math.abs(rival.posX - i2) <= 6144;
		}
		return false;
	}

	private boolean tryPullUp()
	{
		if (target != null && target.type == 8454176 && (flags & 0x00100000) == 0)
		{
			if (checkTerrain(params[14] == -1))
			{
				target.state = 5;
				target.target = this;
				params[28] = 120;
				params[14] = -1;
				// The grabbing actor is placed two tiles from the block on the side it faces from.
				posX = target.posX + ((flags & 1) == 0 ? -8192 : 8192);
				state = 14;
				subState = 0;
				flags &= 0xFDFFFFFF;
				return true;
			}
			if (params[14] != -1 && checkTerrain(true))
			{
				state = 4;
				subState = 0;
				return true;
			}
		}
		return false;
	}

	private boolean tryInteract()
	{
		if (target != null && target.type == 8454176 && (flags & 0x00100000) == 0 && facesObstacle(true, flags)
				&& !hasCeilingBlock(target.posX >> 12, (target.posY >> 12) - 1))
		{
			// For pushing, the actor stands 29 pixels from the block centre.
			posX = target.posX + ((flags & 1) == 0 ? -7424 : 7424);
			setNextState(86, 4, 0);
			flags |= 0x00100000;
			return true;
		}
		return false;
	}

	private boolean tryRecover(boolean z1)
	{
		boolean z3 = facesObstacle(false, flags) || z1;
		// With the way ahead blocked, the actor turns around and leaps the other way.
		boolean z2 = facesObstacle(false, flags ^ 1);
		if (z3)
		{
			leapAhead();
			return true;
		}
		if (z2)
		{
			flags ^= 1;
			leapAhead();
			Log.logTaggedSextet(type, logId, "JJ state = %d, sub_state = %d, anim=%d, _posX = %d, _posY = %d, _timer = %d", state, subState, animId, posX >> 8, posY >> 8, timer);
			return true;
		}
		return false;
	}

	private void dropCarried()
	{
		target.state = 0;
		target.target = null;
		posY -= 3072;
		state = 7;
		subState = 1;
		flags &= ~0x00040000;
		target = null;
		updateJump();
	}

	/* Draws the aiming arc as a row of dots whose colour cycles along it. */
	private void paintSparks(Graphics graphics)
	{
		// Screen-space start of the arc, from the launch point stored by computeTrajectory plus
		// the camera offset.
		int i1 = 0 + (GameCanvas.cameraX >> 8) * 1 / 1 + params[17] * 1 / 1;
		int i2 = 0 + (GameCanvas.cameraY >> 8) * 1 / 1 + params[18] * 1 / 1;
		if (params[24] > params[21])
		{
			int i3 = params[21];
		}
		if (params[24] - 30 < 3)
		{
			int i3 = 3;
		}
		// Only this assignment is used; dots are drawn from the arc end back to 3 in steps of 6.
		int i3 = params[21];
		int i4 = 3;
		for (int i5 = i3; i5 >= i4; i5 -= 6)
		{
			int i6 = i1;
			int i7;
			if ((flags & 1) != 0)
			{
				i7 = i6 - i5 * 1 / 1;
				int i8 = i7 + 3;
			}
			else
			{
				i7 = i6 + i5 * 1 / 1;
				int i8 = i7 - 3;
			}
			int i8 = i2 + arcHeight(i5, 17) * 1 / 1;
			int i9 = i2 + arcHeight(i5 - 3, 17) * 1 / 1;
			// params[24] advances each frame, so the colour gradient scrolls along the dots; a
			// negative offset wraps by the arc length.
			int i10 = i5 - params[24];
			if (i10 < 0)
			{
				i10 += i3;
			}
			graphics.setColor(AnimTable.blendColor(34816, 65280, i10, i3));
			graphics.fillRect(i7, i8, 2, 2);
		}
		params[24] += 6;
		// Once the sweep runs 30 past the end of the arc it restarts at 3.
		if (params[24] > params[21] + 30)
		{
			params[24] = 3;
		}
	}

	/* Sets up the throw from the aim angle in params[23] and shortens the arc
	 * where it hits a blocking tile, leaves the screen or meets a target. */
	private void computeTrajectory(boolean z1)
	{
		// The visible box extends 256 units (one pixel) past the camera on each side and spans
		// 45568 units, i.e. 178 pixels.
		int i1 = -GameCanvas.cameraX - 256;
		int i2 = -GameCanvas.cameraY - 256;
		int i3 = i1 + 45568;
		int i4 = i2 + 45568;
		Log.logTaggedValue(type, logId, "TRJ Alfa = %d", params[23]);
		// Aim angle is bucketed in steps of 25, two table entries per bucket; e.g. params[23] = 0
		// gives index 4, = 50 gives index 0, = -50 gives index 8. Angles outside -50..50 would
		// index past the first ten entries.
		int i5 = 2 - params[23] / 25 << 1;
		if ((flags & 0x00020000) != 0)
		{
			// The second half of frameTable, ten entries on, holds the offsets used while flag
			// 0x00020000 is set.
			i5 += 10;
		}
		// Entry pair is the launch point offset in pixels: horizontal (mirrored by facing bit 1)
		// and height above the feet.
		int i6 = frameTable[i5 + 0];
		int i7 = frameTable[i5 + 1];
		params[17] = (posX >> 8) + ((flags & 1) != 0 ? -i6 : i6);
		params[18] = (posY >> 8) - i7;
		params[19] = launchSpeedX(params[23]);
		params[20] = launchSpeedY(params[23]);
		params[22] = ((flags & 0x00020000) != 0 ? 0x90000 : 0x190000) / i7;
		if (z1)
		{
			params[24] = -9;
		}
		if (params[23] > 0)
		{
			// Positive angles scale the speed term down; e.g. params[23] = 25 gives 35/50 of the
			// base value.
			params[22] = params[22] * (60 - params[23]) / 50;
		}
		// The preview arc starts at 30 and is cut short at the first sample, taken every 6, that
		// hits a tile, leaves the view box or lands inside a live enemy hit box.
		params[21] = 30;
		for (int i8 = 0; i8 < params[21]; i8 += 6)
		{
			int i9 = params[17] + ((flags & 1) == 0 ? i8 : -i8);
			int i10 = params[18] + arcHeight(i8, 17);
			// Trajectory coordinates are in pixels here, so shifting by 4 gives a 16-pixel tile
			// index.
			if (isBlockingTile(tileAt(i9 >> 4, i10 >> 4)))
			{
				params[21] = i8;
				return;
			}
			// Converted back to the 8-bit fixed-point world units used by the camera bounds and
			// hit boxes.
			int i11 = i9 << 8;
			int i12 = i10 << 8;
			if (i11 < i1 || i12 < i2 || i11 > i3 || i12 > i4)
			{
				params[21] = i8;
				return;
			}
			for (int i13 = 0; i13 < GameCanvas.objectCount; i13++)
			{
				Actor e = GameCanvas.objects[i13];
				if ((e.flags & 0x00800000) == 0 && ((e.flags & 0x40000000) != 0 || e.hasFlag(1)) && e.health > 0
						&& (e.type == 851972 || e.type == 8388637 || e.type == 37) && isInsideBox(i11, i12, e.getHitBox()))
				{
					params[21] = i8;
					return;
				}
			}
		}
	}

	private void updatePlayer()
	{
		GameCanvas.setMessageIcon(-1);
		updateCommon();
		// These high flag bits are set for the player every frame before state handling.
		flags |= 0xC2000000;
		if (updateState())
		{
			return;
		}
		switch (state)
		{
			case 4:
				updateLanding();
				break;
			case 5:
				updateApproach();
				break;
			case 6:
				updateSwing();
				break;
			case 7:
				updateJump();
				break;
			case 8:
				updateIdleAnim();
				break;
			case 9:
				updateChaseClimb();
				break;
			case 10:
				updateStun();
				break;
			case 12:
				updateAttack2();
				break;
			case 13:
				updateAttack();
				break;
			case 14:
				updateHolding();
				break;
			default:
				Log.logTaggedValue(type, logId, "State Unknown  = %d", state);
				break;
		}
	}

	private void updateAttack()
	{
		boolean z1 = (flags & 0x00020000) != 0;
		switch (subState)
		{
			case 1:
			{
				int i2;
				if (params[23] > -25 && params[23] < 25)
				{
					i2 = z1 ? 18 : 17;
				}
				else
				{
					int i3;
					if (z1)
					{
						i3 = 108;
					}
					else
					{
						i3 = 98;
					}
					// Steep angles pick one animation per 25-degree bucket, offset from 98 or 108.
					i2 = i3 - params[23] / 25;
				}
				setAnim(i2);
				// Projectile spawns once, on the first tick of frame 1.
				if (frame == 1 && actionStep == 0)
				{
					int[] is = new int[]{params[17], params[18], params[19], params[20], params[21], params[22], 1, 0};
					new Actor(40, 14, params[17], params[18], is).flags |= flags & 1;
					params[26]++;
					GameCanvas.playSound(18);
				}
				break;
			}
			case 2:
				setAnim(77);
				if (frame == 2 && actionStep == 0 && attackTarget != null && (attackTarget.flags & 0x00020000) == 0 && isBehind(attackTarget)
						&& Math.abs(posX - attackTarget.posX) <= 12288)
				{
					setNextState(78, 4, 0);
					attackTarget.takeDamage(17, 14);
				}
				break;
		}
		if (isAtFrameEnd())
		{
			subState = 0;
		}
	}

	private void updateChaseClimb()
	{
		setAnim(27);
		if ((GameCanvas.keyState & 0x404) != 0)
		{
			posX += (flags & 1) == 0 ? -0x700 : 0x700;
			posY += 4096;
			setNextState(25, 4, 0);
		}
		else if ((GameCanvas.keyState & 0x900) != 0)
		{
			for (int i1 = 0; i1 < GameCanvas.specialCount; i1++)
			{
				Actor e = GameCanvas.specialObjects[i1];
				if (e.state == 0 && isBehind(e) && Math.abs(posX - e.posX) < 8192 && posY - e.posY > 4096 && posY - e.posY < 12288)
				{
					state = 12;
					return;
				}
			}
			walkForward();
		}
	}

	private final void updateAttack2()
	{
		setAnim(35);
		if (isAtFrameEnd())
		{
			state = 4;
			for (int i1 = 0; i1 < GameCanvas.specialCount; i1++)
			{
				Actor e = GameCanvas.specialObjects[i1];
				if (e.state == 0 && Math.abs(posX - e.posX) < 8192 && Math.abs(posY - e.posY) < 16384)
				{
					// Grab height picks the carry mode: up to three tiles above gives mode 0,
					// higher gives mode 2.
					if (posY - e.posY <= 12288)
					{
						e.params[1] = 0;
					}
					else
					{
						e.params[1] = 2;
					}
					e.state = 1;
					e.target = this;
					target = e;
					state = 4;
					setAnim(37);
					target.clearSpeeds();
					// Bit 0x00040000 marks carrying; dropCarried clears it.
					flags |= 0x00040000;
				}
			}
		}
	}

	private void updateStun()
	{
		setAnim(52);
		GameCanvas.setMessageIcon(1);
		if ((GameCanvas.keyState & 0x4020) != 0)
		{
			GameCanvas.setMessageIcon(14);
			params[27] = 1;
		}
	}

    private void updateHolding() {
        // the held actor sits on a tile centre
        boolean centered = (this.target.posX & 0xf00) == 2048;
        if (centered) {
            if (this.target.isDisabled() || this.target.startFalling()) {
                this.target.target = null;
                this.target = null;
                this.state = 4;
                this.subState = 0;
                return;
            }
            if (tryDropOnPlatform() || startFalling()) {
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
                if (isHazard()) {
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
        if (GameCanvas.meterMode != 4 && GameCanvas.meterMode != 6) {
            if ((GameCanvas.keyPressed & 2) != 0) {
                this.flags |= 1;
                refreshSwing();
            } else if ((GameCanvas.keyPressed & 8) != 0) {
                this.flags &= ~1;
                refreshSwing();
            } else if ((GameCanvas.keyHeld & 0x2040) != 0) {
                if (fixedRope) {
                    if ((GameCanvas.keyPressed & 0x2040) != 0) {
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
            } else if ((GameCanvas.keyHeld & 0x1010) != 0) {
                if (fixedRope) {
                    if ((GameCanvas.keyPressed & 0x1010) != 0) {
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
            } else if ((GameCanvas.keyHeld & 0x404) != 0) {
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
            } else if ((GameCanvas.keyHeld & 0x900) != 0) {
                int offset = rope.params[2];
                int velocity = rope.params[3];
                if (offset == 0 && velocity == 0) {
                    // The actor may descend only to four units short of rope.params[0]; beyond
                    // that a fresh press, or any hold on a fixed rope, lets go of the rope and
                    // drops the actor.
                    if (rope.params[1] + 2 <= rope.params[0] - 4) {
                        rope.params[1] += 2;
                        setAnim(35);
                    } else if ((GameCanvas.keyPressed & 0x900) == 0 && !fixedRope) {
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
                        if (!startFalling()) {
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
        if ((GameCanvas.meterMode & 1) == 0) {
            GameCanvas.meterMode = 0;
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
            updateIdleStance();
        }
    }

    private void updateSequence() {
        GameCanvas.runScript();
        if (GameCanvas.isTaskDone()) {
            this.state = 4;
            this.subState = 0;
        }
    }

    private void updateIdleStance() {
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
        if (startFalling()) {
            return;
        }
        if (tryDropOnPlatform()) {
            return;
        }
        // The marker's params[25] is reset each idle tick before any interaction is tried.
        dinosaur.params[25] = -1;
        boolean onLedge = isLadderTopTile(tileAt(this.posX >> 12, (this.posY >> 12) + 1));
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
            if ((GameCanvas.keyHeld & 0x404) != 0) {
                moved = true;
                if (this.params[23] < 50) {
                    this.params[23] += 5;
                }
            }
            if ((GameCanvas.keyHeld & 0x900) != 0) {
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
            if (!forced && this.timer < 0) {
                this.flags &= ~0x80000;
                setNextState(crouching ? 16 : 15, 4, 0);
            }
        }
        if ((GameCanvas.keyHeld & 1) != 0) {
            if (climbing) {
                this.flags &= ~0x80000;
                setNextState(crouching ? 16 : 15, 4, 0);
            } else if (paused) {
                this.flags |= 0x80000;
                setNextState(crouching ? 14 : 13, 4, 0);
                this.params[23] = 10;
                applyClimb(true);
                this.params[26] = 0;
                this.timer = 20;
            }
        } else if (isHazard()) {
            if (climbing) {
                this.subState = 1;
                this.timer = 20;
            } else if (nearFoe) {
                this.subState = 2;
            } else if (paused) {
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
                    if (isLadderTile(tileAt((this.posX >> 12) + ((this.flags & 1) == 0 ? 1 : -1), (this.posY >> 12) + 1))) {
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
        if (helper != null) {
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
                            attackTarget.flipIfBlocked(this);
                        }
                        attackTarget.takeDamage(10, 9);
                        addMeter(10);
                    }
                }
                break;
            case 22:
                if (attackTarget != null && this.params[16] != 3 && attackTarget.type != 622639 && attackTarget.type != 622635
                        && layersMatch(attackTarget.getLayer(), getLayer())) {
                    attackTarget.flipIfBlocked(this);
                    attackTarget.takeDamage(10, 10);
                    addMeter(10);
                }
                break;
            case 23:
                GameCanvas.setShakeTicks(10);
                addMeter(10);
                Log.logFlag(this.target != null, "kk hit3 raptor - not sincronyzed");
                break;
            case 24:
                if (GameCanvas.tilesetId != 2) {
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
                Log.logFlag(this.target != null, "kk rage trex - not sincronyzed");
                this.target.takeDamage(50, 14);
                break;
            case 104:
                Log.logTaggedValue(this.type, this.logId, "Catch CAR (%d)", this.target.logId);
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
        if (GameCanvas.scriptPhase == 3) {
            return false;
        }
        // A living boss takes over all action input; this branch always returns true, so the
        // normal handling below never runs during the fight.
        if (helper != null && helper.health > 0) {
            if (helper.params[31] > 0) {
                this.params[23] = 0;
                this.params[14] = 0;
                GameCanvas.openTopBars();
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
            if (helper.params[31] <= 0) {
                GameCanvas.closeTopBars();
                if (this.params[23] >= 1 && this.params[23] <= 3 && GameCanvas.hintTimer == 0) {
                    GameCanvas.setMessageIcon(1);
                } else if (this.params[23] == 5) {
                    if ((this.flags & 1) == 0) {
                        GameCanvas.setMessageIcon(2);
                    } else {
                        GameCanvas.setMessageIcon(0);
                    }
                }
                if (this.params[16] == 1) {
                    // Action presses step params[23] through 1 to 2 to 3 to 4, each starting the
                    // next combo sub-state.
                    if (isHazard()) {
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
                            GameCanvas.setMessageIcon(-1);
                            return true;
                        }
                    }
                    if (checkTerrain(false) && this.params[23] == 5) {
                        if ((this.flags & 1) == 0) {
                            GameCanvas.setMessageIcon(15);
                        } else {
                            GameCanvas.setMessageIcon(13);
                        }
                        this.target = attackTarget;
                        this.target.flipIfBlocked(this);
                        this.target.posY = this.posY;
                        Log.logTaggedValue(this.type, this.logId, "Rage Attack TRex (%d)", attackTarget.logId);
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
                    GameCanvas.setMessageIcon(-1);
                }
            }
            if (isUpInput()) {
                this.params[17] = 0;
                this.subState = 9;
            }
            if (isHazard()) {
                this.params[17] = 0;
                this.subState = 3;
            }
            return true;
        }
        boolean hasTarget = companion != null || attackTarget != null;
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
        if ((companion == null || this.params[15] == 3) && (attackTarget == null || this.params[16] == 3) && this.health < 100) {
            for (int idx = 0; idx < GameCanvas.projectileCount; idx++) {
                candidate = GameCanvas.projectiles[idx];
                if (isTargetable(candidate)) {
                    if (GameCanvas.hintsOn && (hintSprite == null || hintSprite.animId != 6)) {
                        hintSprite = acquireFromPool();
                        if (hintSprite != null) {
                            hintSprite.animTable = getSprite(29);
                            hintSprite.state = 0;
                            hintSprite.posX = candidate.posX;
                            hintSprite.posY = candidate.posY - 10240;
                            hintSprite.flags = 0;
                            hintSprite.setAnim(6);
                            Log.logTaggedValue(this.type, this.logId, "Show Sprite Hint - anim = %d", 6);
                        }
                    }
                    found = true;
                    break;
                }
            }
        }
        if (isHazard()) {
            if (found) {
                this.target = candidate;
                this.state = 12;
                // Type 1671174 uses a 36-tick grapple, others 18; the target gets the same timer
                // so both stay in step.
                this.timer = candidate.type == 1671174 ? 36 : 18;
                candidate.timer = this.timer;
                return true;
            }
            if (carried != null) {
                // The actor is moved 2.25 tiles (9216) to the left of the pickup and turned to
                // face it.
                this.posX = carried.posX - 9216;
                this.posY = carried.posY;
                flipIfBlocked(carried);
                if (carried.params[8] >= 0) {
                    GameCanvas.markCollected();
                }
                carried.flags |= 0x800000;
                this.target = carried;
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
                    attackTarget.decideAttack(true);
                } else {
                    this.params[17] = 0;
                    this.subState = 3;
                    if ((attackTarget.type & 0x100000) != 0 && this.params[16] == 1) {
                        attackTarget.avoidAttack();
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
            if ((companion == null || this.params[15] != 1) && attackTarget != null && this.params[16] == 1) {
                if (!isSolidTile(tileAt((this.posX + 2048 >> 12) + ((this.flags & 1) == 0 ? -3 : 2), (this.posY >> 12) + 1))) {
                    return false;
                }
                this.subState = 1;
                this.timer = 6;
                return true;
            }
            if (companion != null && this.params[15] == 1) {
                this.flags ^= 1;
                int nextSubState = 3;
                // The second test is always true when the first one holds.
                if (companion.type == 622639 && companion.type != 622635) {
                    nextSubState = 38;
                    companion.decideAttack(false);
                }
                setNextState(13, 4, nextSubState);
                return true;
            }
        }
        boolean raptorCatch = attackTarget != null && this.params[16] == 1 && this.params[14] == 50 && attackTarget.type == 1671174;
        boolean liftCatch = attackTarget != null && this.params[16] == 1 && attackTarget.type == 622635 && attackTarget.state != 5;
        if (raptorCatch || liftCatch) {
            if ((this.flags & 1) == 0) {
                GameCanvas.setMessageIcon(2);
            } else {
                GameCanvas.setMessageIcon(0);
            }
        }
        if (checkTerrain(false)) {
            if (raptorCatch) {
                if ((this.flags & 1) == 0) {
                    GameCanvas.setMessageIcon(15);
                } else {
                    GameCanvas.setMessageIcon(13);
                }
                this.target = attackTarget;
                this.target.flipIfBlocked(this);
                this.target.posY = this.posY;
                if (attackTarget.type == 1671174) {
                    Log.logTaggedValue(this.type, this.logId, "Catch Raptor (%d)", attackTarget.logId);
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
                    GameCanvas.setMessageIcon(15);
                } else {
                    GameCanvas.setMessageIcon(13);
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
        if (GameCanvas.tilesetId != 2 && (GameCanvas.keyHeld & 1) != 0 && this.timer < 0) {
            setNextState(18, 11, 0);
            GameCanvas.playSound(5);
            this.timer = 18;
            return true;
        }
        return false;
    }

// One part of the Actor class: hanging and climbing, crawling, hit reactions,
// the per-frame state dispatch and the scripted creature actions.


    // Looks for a ledge ahead to hang from; shortHop is set when catching it while falling.
    private boolean tryJump(boolean shortHop) {
        int dir = (flags & 1) == 0 ? 1 : -1;
        // Tile column of the body centre; posX is 20.12 fixed point, so adding 0x800 rounds to the
        // nearest tile, and facing left (flag bit 0 set) shifts one tile back so both facings
        // probe from the leading edge.
        int tx = (posX + 0x800 >> 12) + ((flags & 1) == 0 ? 0 : -1);
        int x0 = tx + dir;
        int x1 = x0 + dir;
        int ty = posY >> 12;
        for (int i = 0, n = shortHop ? 3 : 5; i < n; i++) {
            int ex;
            // Prefer the farther column x1 when it blocks and x0 is ground beneath it; otherwise
            // fall back to x0, then to the actor's own column, and skip the row when none of the
            // three blocks.
            if (isBlockingTile(tileAt(x1, ty - i)) && isGroundTile(tileAt(x0, ty - i))) {
                ex = x1;
            } else if (isBlockingTile(tileAt(x0, ty - i))) {
                ex = x0;
            } else if (!isBlockingTile(tileAt(tx, ty - i))) {
                continue;
            } else {
                ex = tx;
            }
            // The tile behind the edge, on the actor's side, must be neither wall nor solid, or
            // there is no room to hang and this row is skipped.
            int t = tileAt(ex - dir, ty - i);
            if (isWallTile(t) || isSolidTile(t)) {
                continue;
            }

            int hy = ty - i;
            int step = 0;

            // Slide the hang point down at most 3 rows while the cell 3 rows above stays open and
            // the cell below still blocks, settling on the lowest usable lip; step counts the
            // slide.
            while (step < 3 && !isBlockingTile(tileAt(ex, hy - 3)) && isBlockingTile(tileAt(ex, hy + 1))) {
                hy++;
                step++;
            }


            // When caught from a fall, a solid tile 4 rows above the hang point rejects the whole
            // search; returns false at once without trying higher rows.
            if (shortHop && isSolidTile(tileAt(ex, hy - 4))) {
                return false;
            }

            // Centre on the hang tile: ex << 12 is its left edge and 2048 is half of a 4096-unit
            // tile.
            posX = (ex << 12) + 2048;
            posY = hy << 12;
            params[3] = 0;
            params[2] = posY;
            state = 10;
            if (shortHop) {
                timer = 6;
                Log.logTagged(type, logId, "FALL -> HANG");
            } else {
                // A jump that needed no slide gets a 12-tick timer and a longer shake; a slid hang
                // starts at timer 0 with params[3] = 0x200 and a shorter shake.
                if (step == 0) {
                    timer = 12;
                    GameCanvas.setShakeTicks(-14);
                } else {
                    timer = 0;
                    GameCanvas.setShakeTicks(-10);
                    params[3] = 0x200;
                }
                Log.logTagged(type, logId, "JUMP -> HANG");
            }
            // Run the hanging state once now so position and animation are already consistent on
            // this frame.
            updateJumping();
            return true;
        }
        return false;
    }


    private boolean tryClimbUp() {
        int ox = 0;
        int tx = (posX + 0x800) >> 12;
        int ty = posY >> 12;
        boolean found = false;
        if (isLadderTopTile(tileAt(tx, ty + 1))) {
            ox++;
            found = true;
        }
        if (isLadderTopTile(tileAt(tx - 1, ty + 1))) {
            ox--;
            found = true;
        }
        if (found) {
            posX = (tx + ox) << 12;
            timer = 15;
            state = 14;
            updateHold();
            return true;
        }
        return false;
    }


    private boolean tryRoll() {
        if (checkSpecialTerrain(false, flags)) {
            startClimb();
            return true;
        }
        if (checkSpecialTerrain(false, flags ^ 1)) {
            flags ^= 1;
            startClimb();
            return true;
        }
        return false;
    }

    private boolean isClearBelow(int px, int py) {
        // Tile scan for a hang point; searches 3 rows upward when shortHop is set and 5 rows
        // otherwise, nearest row first, and the first row that passes wins.
        int cx = px >> 12;
        int cy = py >> 12;

        for (int i = 0; i < 3; i++) {
            if (!isFreeTile(tileAt(cx, cy - i))) {
                return false;
            }
        }
        if (!isFreeTile(tileAt(cx, cy - 3))) {
            return false;
        }
        return true;
    }


    private boolean isPitAhead() {
        int x = posX >> 12;
        int y = (posY >> 12) - 3;

        if (!isWallTile(tileAt(x, --y))) {
            return false;
        }
        return isSolidTile(tileAt(x, --y)) && !isSolidTile(tileAt(x, y - 1));
    }


    private boolean canStep(int dirBit) {
        int x = posX >> 12;
        int fx = x + ((dirBit & 1) == 0 ? 1 : -1);
        int y = posY >> 12;

        if (!isFreeTile(tileAt(x, y))) {
            return false;
        }
        if (isWallTile(tileAt(fx, y))) {
            return false;
        }
        return true;
    }


    private boolean snapToWall() {
        int dir = (flags & 1) == 0 ? 1 : -1;
        // the column ahead, as canStep tests it: a wall there stops the step and takes the hold
        int cx = (posX >> 12) + dir;

        if (isWallTile(tileAt(cx, posY >> 12))) {
            if ((flags & 1) == 0) {
                posX = (cx << 12) - 0xa00;
            } else {
                posX = (cx << 12) + 0xa00 + 4096;
            }
            flags &= ~0x2000000;
            return true;
        }
        return false;
    }


    private boolean handleLanding() {
        int cx = posX >> 12;
        int cy = posY >> 12;

        if (isWallTile(tileAt(cx, cy))) {
            posX = params[0];
            posY = params[1];
            timer = 15;
            setNextState(79, 15, 0);
            return false;
        } else if (!isFreeTile(tileAt(cx, cy))) {
            if (isClearRange(posX, cy + 1)) {
                // -3073 is ~0xC01, which clears bits 0x400 and 0x800 and also bit 0, the facing
                // bit.
                flags &= -3073;
                params[2] = posY;
                snapToFloor();
                checkLanding();
            } else {
                startFalling();
            }
            return false;
        } else {
            return true;
        }
    }


    private boolean updateStandoff() {
        int x0 = (posX + 0x800) >> 12;
        int x1 = x0 + ((flags & 1) == 0 ? 1 : -2);
        int x2 = x0 + ((flags & 1) == 0 ? 2 : -3);
        int y = posY >> 12;

        if (hasCeilingBlock(x1, y) || hasCeilingBlock(x2, y)) {
            // params[2] holds the ground height from the last landing; if posY differs, the actor
            // is off that level and goes back to state 4 instead of queuing state 7.
            if (posY != params[2]) {
                state = 4;
                subState = 0;
            } else {
                setNextState(7, 4, 0);
            }
            params[26] = 0;
            return true;
        } else {
            int floor1 = tileAt(x1, y + 1);
            int floor2 = tileAt(x2, y + 1);
            boolean near1 = isSolidTile(floor1);

            if (!isSolidTile(floor2)) {
                params[26] = 0;
                if (params[20] < 1) {

                    setAnim(7);
                    params[19] = 7;
                    state = 5;
                    params[20]++;
                } else {
                    params[20] = 0;
                    // With no floor in the near column, step back one tile so the pounce starts
                    // from the edge.
                    if (!near1) {
                        if ((flags & 1) == 0) {
                            x0--;
                        } else {
                            x0++;
                        }
                    }
                    posX = x0 << 12;
                    if (!tryPounce()) {
                        setAnim(7);
                        params[19] = 7;
                        state = 5;
                    }
                }
                return true;
            } else {
                params[20] = 0;
                return false;
            }
        }
    }


    private void performAction(int action) {
        params[26] = 0;
        switch (action) {
            case 1:
                GameCanvas.setShakeTicks(20);
                snapToFloor();
                startMove(60, 96, 10);
                addDust(1, this);
                break;
            case 2:

                if (state == 7) {
                    // While airborne (state 7), the floor is probed at an offset in front: +5632
                    // or -9728 units depending on facing. The x shift is undone afterward and only
                    // the snapped y, raised by 5888, is kept.
                    int nudge = (flags & 1) == 0 ? 5632 : -9728;
                    posX += nudge;
                    snapToFloor();
                    posX -= nudge;
                    posY -= 5888;
                    subState = 4;
                    break;
                }
                GameCanvas.setShakeTicks(10);
                if (health > 0) {
                    setNextState(1, 4, 0);
                } else {
                    startMove(60, 96, 10);
                }
                addDust(1, this);
                break;
            case 4:
            case 5:
                if (health > 0) {
                    if (!startFalling()) {
                        setNextState(action == 5 ? 0x19 : 110, 4, 0);
                    }
                    break;
                }
                snapToFloor();
                startMove(59, 95, 10);
                break;
            case 6:
            case 9:
                if (!startFalling()) {
                    if (health <= 0) {
                        startMove(59, 95, 10);
                    } else {
                        setNextState(25, 4, 0);
                        GameCanvas.playSound(12);
                    }
                }
                break;
            case 7:
                if (!startFalling()) {
                    if (health > 0) {
                        setNextState(26, 4, 0);
                    } else {
                        startMove(26, 2, 10);
                    }
                    GameCanvas.playSound(12);
                }
                break;
            case 8:
                if (health > 0) {
                    GameCanvas.playSound(12);
                } else {
                    // A fatal hit of type 8 releases the held target: it is put back to standing
                    // with anim 10, the link is cleared, and this actor turns around. Assumes
                    // target is not null.
                    target.state = 4;
                    target.subState = 4;
                    target.setAnim(10);
                    target.snapToFloor();
                    target = null;
                    flags ^= 1;
                    startMove(62, 49, 10);
                }
                break;
            case 10:
                if (health <= 0) {
                    startMove(62, 49, 10);
                }
                break;
            case 11:
                if (health > 0) {
                    snapToFloor();
                    state = 4;
                    subState = 16;
                    flags &= ~0x2000000;
                    timer = 39;
                    GameCanvas.playSound(12);
                } else {
                    startMove(47, 49, 10);
                }
                break;
            case 12:
                if (health > 0) {
                    setNextState(46, 4, 17);
                    GameCanvas.playSound(12);
                } else {
                    startMove(46, 49, 10);
                }
                break;
            case 13:
                if (health <= 0) {
                    if (state == 4 || state == 5 || state == 6) {
                        startMove(62, 49, 10);
                    } else {
                        Log.logTagged(type, logId, "Start Falling Dead...");
                        params[2] = posY;
                        params[3] = 0;
                        params[4] = 0;
                        params[18] = 0;
                        state = 1;
                        updateDescent();
                    }
                } else {
                    params[8] = 10;
                }
                break;
            case 14:
                if (health > 0) {
                    snapToFloor();
                    setNextState(70, 4, 0);
                    timer = 69;
                    GameCanvas.playSound(12);
                    // Resets helper.params[31] and helper.subState; assumes helper is set when
                    // this reaction runs.
                    helper.params[31] = 0;
                    params[23] = 1;
                    helper.subState = 0;
                } else {
                    startMove(70, 2, 10);
                }
                break;
            case 15:
            case 16:
                if (health > 0) {
                    if (state == 10) {

                        int cmd;
                        // A positive params[27] sends a hanging or grabbing actor into a fall (cmd
                        // 1), resetting the fall counter to 8 and zeroing velocity from the
                        // current height. Otherwise it stays in its current state after the hit
                        // animation.
                        if (params[27] > 0) {
                            cmd = 1;
                            params[27] = 8;
                            params[2] = posY;
                            params[3] = 0;
                            params[4] = 0;
                        } else {
                            cmd = 10;
                        }
                        setNextState(91, cmd, 0);
                        params[3] = 0;
                        GameCanvas.playSound(12);
                        break;
                    }
                    if (state == 15) {
                        int cmd;
                        if (params[27] > 0) {
                            cmd = 1;
                            params[27] = 8;
                            params[2] = posY;
                            params[3] = 0;
                            params[4] = 0;
                        } else {
                            cmd = 15;
                        }
                        setNextState((flags & 1) == 0 ? 89 : 90, cmd, 0);
                        params[3] = 0;
                        GameCanvas.playSound(12);
                        break;
                    }
                    if (state != 0) {
                        // Action 15 sets params[8] to 6 or 7, keeping the low bit; action 16
                        // clears it to 0.
                        params[8] = action == 15 ? 6 + (params[8] & 1) : 0;
                        GameCanvas.playSound(12);
                        break;
                    }
                    break;
                }
                if (!startFalling()) {
                    startMove(59, 95, 10);
                }
                break;
            case 19:
                if (health <= 0) {
                    startMove(59, 95, 10);
                }
                break;
            case 20:
                if (health <= 0) {
                    startMove(59, 95, 10);
                }
                break;
            default:
                break;
        }
        if (health <= 0) {
            GameCanvas.playSound(10);
        }
    }


    private void addMeter(int amount) {
        if (GameCanvas.levelIndex == 2) {
            return;
        }
        int remaining = 50 - params[14];
        int gained = params[14] + amount;
        params[14] = gained;
        if (gained >= 50) {
            params[14] = 50;
            if (remaining != 0) {
                if (state != 11) {
                    params[21] = 1;
                } else {
                    GameCanvas.openSideBars();
                }
            }
        }
    }

    private void startClimb() {

        int px = (posX + 0x800) >> 12;
        int x0 = px + ((flags & 1) == 0 ? 2 : -3);
        int x1 = px + ((flags & 1) == 0 ? 1 : -2);
        int x2 = px + ((flags & 1) == 0 ? 0 : -1);
        int y = posY >> 12;
        int c0 = 0;
        int c1 = 0;
        int c2 = 0;

        for (int i = 0; i < 6; i++) {
            if (isGroundTile(tileAt(x0, y - i))) {
                c0 |= 1 << i;
            }
            if (isGroundTile(tileAt(x1, y - i))) {
                c1 |= 1 << i;
            }
            if (isGroundTile(tileAt(x2, y - i))) {
                c2 |= 1 << i;
            }
        }
        int offset = 0;

        if ((c0 & 0x70) == 16 && (c1 & 0x70) == 0) {
            offset = 5;
        } else if ((c1 & 0x70) == 16 && (c2 & 0x70) == 0) {
            offset = -5;
        } else if ((c0 & 7) == 0 && (c1 & 7) == 0) {
            int checkX = posX + ((flags & 1) == 0 ? 4096 : -4096);
            if (isClearBelow(checkX, posY - 8192)) {
                setNextState(97, 15, GameCanvas.levelIndex == 0 ? 5 : 1);
                params[25] = 1;
            } else {
                state = 7;
                subState = 0;
                updateAirborne();
            }
            return;
        } else if (!tryJump(false)) {
            setNextState(7, 4, 0);
            return;
        } else {
            return;
        }

        // A ledge in the nearer column (negative offset) moves the anchor one tile back toward the
        // actor before climbing.
        if (offset < 0) {
            if ((flags & 1) == 0) {
                px--;
            } else {
                px++;
            }
            offset = -offset;
        }
        posX = px << 12;
        // 3840 is 15/16 of a tile, placing the feet near the bottom of row y.
        posY = (y << 12) + 3840;
        state = 8;
        subState = 0;
        flags &= ~0x2000000;
    }


    private void updateFrame() {
        GameCanvas.setMessageIcon(-1);
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        scanNeighbours();
        companion = measureTarget(companion, 15);
        attackTarget = measureTarget(attackTarget, 16);
        // Sets flag bits 0x2, 0x4, 0x200000 and 0xC0000000 every frame; the state handlers clear
        // the ones they do not want.
        flags |= 0xc200000c;
        params[18]++;

        // While events are skipped, the living actor is clamped to a box of 1 to 10 tiles offset
        // by the canvas target.
        if (GameCanvas.cameraLocked && health > 0) {
            if (posX < 4096 - GameCanvas.targetX) {
                posX = 4096 - GameCanvas.targetX;
            }
            if (posX > 40960 - GameCanvas.targetX) {
                posX = 40960 - GameCanvas.targetX;
            }
            if (posY < 4096 - GameCanvas.targetY) {
                posY = 4096 - GameCanvas.targetY;
            }
            if (posY > 40960 - GameCanvas.targetY) {
                posY = 40960 - GameCanvas.targetY;
            }
        }

        if (updateState()) {
            return;
        }
        // params[26] only survives while in the ground states 4, 5 and 6.
        if (state != 4 && state != 5 && state != 6) {
            params[26] = 0;
        }
        if (state != 7 && state != 0x10) {
            player.params[28] = -1;
        }
        switch (state) {
            case 4:
                chooseNextState();
                break;
            case 5:
                updateFall();
                break;
            case 6:
                updateWalk();
                break;
            case 7:
                updateAirborne();
                break;
            case 8:
                updateSpinUp();
                break;
            case 9:
                updateCrawl();
                break;
            case 10:
                updateJumping();
                break;
            case 11:
                setAnim(19);
                // In state 11 the meter gains 4 every third tick until the timer goes negative.
                if (timer % 3 == 0) {
                    addMeter(4);
                }
                if (timer < 0) {
                    state = 4;
                    subState = 0;
                    timer = 30;
                    GameCanvas.closeBars();
                }
                break;
            case 12:
                updateIdle2();
                break;
            case 13:
                updateCaptured();
                break;
            case 14:
                updateHold();
                break;
            case 15:
                updateGrab();
                break;
            case 16:
                updateCharging();
                break;
            default:
                Log.logTaggedValue(type, logId, "State Unknown  = %d", state);
                break;
        }
    }


    private void updateCharging() {
        setAnim(98 + subState);
        if (checkSpecialTerrain(false, flags)) {
            player.target.target = null;
            player.target = null;
            switch (subState) {
                case 0:
                    state = 7;
                    subState = 3;
                    params[2] = posY;
                    params[3] = -128;
                    // Launch velocity: ±0x900 units horizontally according to facing, with a small
                    // upward -128 vertical.
                    params[4] = (flags & 1) == 0 ? 0x900 : -0x900;
                    params[18] = 0;
                    updateAirborne();
                    break;
                case 1:
                case 2:
                    state = 7;
                    subState = 2;
                    updateAirborne();
                    break;
                case 3:
                    startFalling();
                    break;
            }
            GameCanvas.setInputDelay(2);
            return;
        }
        if (isAtFrameEnd()) {
            subState++;
            if (subState > 3) {
                subState = 0;
            }
            setAnim(98 + subState);
        }
    }


    private void updateCaptured() {
        params[18] = 0;
        switch (subState) {
            case 0:
                setAnim(54);
                // 16416 and 12368 are key bitmasks tested against canvas.keyPressed.
                if ((GameCanvas.keyPressed & 16416) != 0) {
                    GameCanvas.clearTarget();
                    timer = 18;
                    subState = 1;
                }
                break;
            case 1:
                setAnim(54);
                if (GameCanvas.updateMeter()) {
                    state = 4;
                    subState = 0;
                    target = null;
                    // -8388609 is ~0x800000 and clears that bit on the carried actor.
                    carried.flags &= -8388609;
                } else if (GameCanvas.meterCount < 0) {
                    subState = 2;
                    timer = 2;
                }
                break;
            case 2:
                setAnim(54);
                if (timer < 0) {
                    subState = 3;
                }
                break;
            case 3:
                setAnim(55);
                if (isAtFrameEnd()) {
                    GameCanvas.saveCheckpoint(posX >> 8, posY >> 8, (hero.flags & 1) != 0, 0xcd);
                    GameCanvas.setTarget(2, -1);
                    GameCanvas.setMeterMode(1, 6);
                    timer = 20;
                    subState = 4;
                    GameCanvas.cameraLocked = true;
                }
                break;
            case 4:
                setAnim(56);
                if ((GameCanvas.keyPressed & 12368) != 0) {
                    if ((GameCanvas.keyPressed & 4112) != 0) {
                        GameCanvas.meterAccel = -256;
                    }
                    GameCanvas.clearTarget();
                    subState = 5;
                }
                break;
            case 5:
                setAnim(56);
                if (GameCanvas.updateMeter() || GameCanvas.meterCount < 0) {
                    subState = 6;
                }
                break;
            case 6:
                setAnim(57);
                if (isAtFrameEnd()) {
                    state = 4;
                    subState = 0;
                    target = null;
                    GameCanvas.removeObject(carried);
                    carried = null;
                    GameCanvas.cameraLocked = false;
                }
                break;
        }
    }


    private void updateCrawl() {
        flags |= 2048;
        // -1037 is ~0x40C, which clears bits 0x4, 0x8 and 0x400.
        flags &= -1037;
        if (subState == 0) {
            setAnim(50);
            if (isAtFrameEnd()) {
                subState = 1;
            }
            return;
        }
        setAnim(51);
        if (isOnLadder() || hasSurfaceFlag(false)) {
            flags ^= 1;
            flags &= -3073;
            setNextState(52, 4, 0);
            return;
        }
        if (!hasSpecialTerrain() && !checkTerrain(false)) {
            return;
        }
        flags &= -3073;
        flags ^= 1;
        if (tryJump(true)) {
            return;
        }
        flags ^= 1;
        // 0x1400 is 1.25 tiles forward and 6144 is 1.5 tiles down, placing the body past the edge
        // before descent begins.
        posX += (flags & 1) == 0 ? 0x1400 : -0x1400;
        posY += 6144;
        params[2] = posY;
        params[3] = 0;
        params[4] = 0;
        params[18] = 0;
        state = 1;
        updateDescent();
    }


    private void updateSpinUp() {
        flags &= -13;
        setAnim(14 + subState);
        if (isAtFrameEnd()) {
            subState++;
        }
        if (subState == 3) {
            state = 4;
            subState = 0;
        }
    }


    private void updateAi2() {
        int expectedFrame = -1;
        // The value 1671173 is compared as a creature type here. It is checked with params[16] ==
        // 1 to form hasCatch.
        boolean hasCatch = attackTarget != null
                && attackTarget.type == 1671173
                && params[16] == 1;


        switch (subState) {
            case 1:
                flags &= -9;
                if (!moveAndCheck(40)) {
                    timer = -1;
                }
                if (timer < 0) {
                    params[17] = 0;
                }
                break;
            case 3:
            case 0x1d:
                difficulty = 1;
                setAnim(subState == 3 ? 21 : 103);
                expectedFrame = 1;
                if (isWallHit()) {
                    if (isPathClear()) {
                        if (attackTarget == null || attackTarget.type != 1671173) {
                            params[17] = 0x18;
                        }
                    } else {
                        params[17] = 4;
                    }
                }
                if (checkTerrain(false) && isPathClear()) {
                    if (attackTarget != null && attackTarget.type != 1671173) {
                        params[17] = 0x18;
                    }
                }
                if (params[17] == 3 || params[17] == 0x1d) {
                    params[17] = 0;

                }
                break;
            case 4:

                difficulty = 2;
                setAnim(22);
                expectedFrame = 2;
                if (isWallHit() && attackTarget != null && attackTarget.type == 1671174
                        && params[16] == 1) {
                    params[17] = 5;
                }
                if (checkTerrain(false)) {
                    if (isPathClear() && attackTarget != null) {
                        params[17] = 0x18;
                    }

                }
                if (params[17] == 4) {
                    params[17] = 0;
                }
                break;
            case 5:

                difficulty = 0;
                if (attackTarget != null && attackTarget.type == 1671174 && params[16] == 1) {
                    Log.logTaggedValue(type, logId, "Catch Raptor  - 3 -(%d)",
                            attackTarget.logId);
                    target = attackTarget;
                    target.flipIfBlocked(this);
                    target.posY = posY;
                    // Places the caught creature 3 tiles (12288 units) to the side it is already
                    // on, at the same height.
                    if (target.posX < posX) {
                        target.posX = posX - 12288;
                    } else {
                        target.posX = posX + 12288;
                    }
                    setAnim(23);
                    subState = 7;
                    target.state = 11;
                } else {
                    subState = 0;
                    setAnim(31);
                }
                break;
            case 7:
                expectedFrame = 22;
                setAnim(23);
                if (frame == 7 || frame == 14) {
                    GameCanvas.playSound(13);
                }
                params[17] = 0;
                if (isAtFrameEnd()) {
                    target = null;
                }
                break;
            case 9:
                setAnim(24);
                expectedFrame = 4;
                break;
            case 10:
                setAnim(params[22]);
                return;
            case 11:
                setAnim(38);
                if (isAtFrameEnd()) {
                    setAnim(32);
                    subState = 10;
                    // Cases 11, 13, 20 and 23 dereference target without a null check; they must
                    // only be entered while a target is held.
                    target.subState = 5;
                    player.params[22] = 32;
                    return;
                }
                GameCanvas.setMessageIcon(1);
                if (isWallHit()) {
                    GameCanvas.setMessageIcon(14);
                    subState = 12;
                    target.takeDamage(1000, 14);
                    target = null;
                    GameCanvas.closeBars();
                    addMeter(10);
                }
                break;
            case 12:
                setAnim(33);
                params[17] = 0;
                break;
            case 13:
                setAnim(34);
                if (checkTerrain(false) || isWallHit()) {
                    subState = 15;
                    params[17] = 0;
                    target.state = 8;
                    target.params[27] = 26;
                    target.health = 0;
                    target = null;
                    params[14] = 0;
                    GameCanvas.closeBars();
                } else if (hasSurfaceFlag(false)) {
                    flags ^= 1;
                    target.flags ^= 1;
                    setNextState(35, 4, 23);
                    target.setNextState(25, 10, 0);
                }
                return;
            case 14:
                setAnim(36);
                break;
            case 15:
                setAnim(37);
                params[17] = 0;
                break;
            case 16:
                flags &= -9;
                setAnim(47);
                params[17] = 17;
                break;
            case 17:
                setAnim(48);
                params[17] = 0;
                break;
            case 18:
                setAnim(41);
                if (frame <= 6) {
                    expectedFrame = 6;
                } else if (frame <= 12) {
                    if (target != null && target.health > 0) {
                        expectedFrame = 12;
                    }
                } else {
                    target = null;
                    params[14] = 0;
                }
                break;
            case 19:
                setAnim(43);
                if (isAtFrameEnd()) {
                    subState = 20;
                    GameCanvas.setMeterMode(2, 4);
                }
                return;
            case 20:
                setAnim(44);
                GameCanvas.setMessageIcon(1);
                if (GameCanvas.updateMeter()) {
                    takeDamage(15, 12);
                    target.setNextState(26, 6, 0);
                    target.timer = -1;
                    target.params[31] = 0;
                    target = null;
                    params[23] = 0;
                    params[14] = 0;
                } else if (GameCanvas.meterCount < 0) {
                    addMeter(50);
                    setNextState(45, 4, 0);
                    target.takeDamage(75, 15);
                    target = null;
                    params[23] = 5;
                    timer = 20;
                }
                return;
            case 23:
                subState = 15;
                params[17] = 0;
                target.state = 8;
                target.params[27] = 26;
                target.health = 0;
                target = null;
                params[14] = 0;
                GameCanvas.closeBars();
                return;
            case 24:
                moveAndCheck(20);
                if (isWallHit() && !tryClimbUp()) {
                    if (difficulty == 0) {
                        params[17] = 3;
                    } else if (difficulty == 1) {
                        params[17] = 4;
                    } else if ((difficulty == 2) && attackTarget != null && attackTarget.type == 1671174
                            && params[16] == 1) {
                        params[17] = 5;
                    }
                }
                if (params[17] == 24) {
                    params[17] = 0;

                }
                break;
            case 25:
                Log.logTaggedValue(type, logId, "Enter Lock with TRex (%d)",
                        attackTarget.logId);
                target = attackTarget;
                target.flipIfBlocked(this);
                target.posY = posY;
                if (target.posX < posX) {
                    target.posX = posX - 12288;
                } else {
                    target.posX = posX + 12288;
                }
                setNextState(42, 4, 19);
                target.setNextState(20, 6, 6);
                break;
            case 26:
                setAnim(21);
                expectedFrame = 1;
                params[17] = 28;
                break;
            case 27:
                setAnim(22);
                expectedFrame = 2;
                params[17] = 28;
                break;
            case 28:
                moveAndCheck(20);
                params[17] = 0;
                break;
            case 32:
                setAnim(105);
                params[17] = 0;
                break;
            case 33:
                setAnim(104);
                expectedFrame = 2;
                params[17] = 32;
                if (isAtFrameEnd()) {
                    target.state = 7;
                    target.params[14] = 0;
                    target.params[15] = 10;
                    target.health = 0;
                    target = null;
                }
                break;
            case 38:
                setAnim(109);
                expectedFrame = 2;
                break;
            default:
                break;
        }
        if (frame == expectedFrame) {
            if (actionStep == 0) {
                performAction();
            }
        }
        // At the end of the animation, advance to the queued follow-up. A dead actor instead
        // switches to state 3 with params[12] = 2 and a 10-tick timer.
        if (isAtFrameEnd()) {
            subState = params[17];
            if (health <= 0) {
                params[12] = 2;
                state = 3;
                timer = 10;
            }
        }

    }


  private void updateIdle2() {
    setAnim(39);
    // Restores 5 health every third tick, capped at 100.
    if (this.timer % 3 == 0) {
      this.health = (this.health + 5);
      if (this.health > 100) {
        this.health = 100;
      }
    }
    // Hits on frame 9, only at the first action step, so it fires once per cycle.
    if ((this.frame == 9) && (this.actionStep == 0)) {
      if ((this.target.type == 1671173) && (this.target.health > 0)) {
        this.target.takeDamage(20, 16);
      }
      GameCanvas.playSound(11);
    }
    if (this.timer < 0) {
      this.state = 4;
      this.subState = 0;
      this.target = null;
    }
  }

  private void updateJumping() {
    // -13 clears flag bits 2 and 3 each tick.
    this.flags &= -13;
    // Snaps posX to its tile and then adds a quarter (1024) or three quarters (3072) of a 4096
    // tile, depending on facing bit 0.
    this.posX = ((this.posX & 0xFFFFF000) + (((this.flags & 0x1) == 0) ? 1024 : 3072));
    boolean jumpInput = (GameCanvas.keyHeld & 0x404) != 0;
    boolean down = (GameCanvas.keyHeld & 0x900) != 0;
    boolean special = checkSpecialTerrain(false, this.flags ^ 0x1);
    if (jumpInput) {
      this.flags |= 1024;
      this.flags &= -2049;
      if ((this.animId != 27) || (isAtFrameEnd())) {
        setAnim(28);
      }
      this.params[3] = 0;
    } else if (down) {
      this.flags |= 2048;
      this.flags &= -1025;
      setAnim(30);
      this.params[3] = 0;
    } else if (special) {
      this.posY += 5888;
      this.posX = ((this.posX & 0xFFFFF000) + 2048);
      this.flags ^= 1;
      this.flags &= -3073;
      this.state = 7;
      this.subState = 1;
      updateAirborne();
      return;
    } else if (((this.animId != 28) && (this.animId != 30) && (this.animId != 27)) || (isAtFrameEnd())) {
      setAnim(29);
      if (this.timer <= 0) {
        this.flags &= -1025;
        this.flags |= 2048;
        // Falls with speed from params[3], limited to 2048 and growing by 64 per tick, and only
        // once the timer runs out.
        this.posY += clampParam(3, 2048, 64);
        // Dust every sixth tick of the negative timer.
        if (-this.timer % 6 == 0) {
          addDust(4, this);
        }
      }
    }
    int j = this.posX >> 12;
    int i = this.posY >> 12;
    int tXOff = j + ((this.flags & 0x1) == 0 ? -1 : 1);
    int tXFar = j + ((this.flags & 0x1) == 0 ? -2 : 2);
    // A ledge two tiles up while jump is held: the actor moves two tiles forward and one tile plus
    // 3840 below the tile top, then starts the climb.
    if ((isBlockedArea(j, tXOff, i - 3, i - 4)) && (jumpInput)) {
      this.posX = (tXFar << 12);
      this.posY = ((i << 12) + 4096 + 3840);
      this.state = 8;
      this.subState = 1;
      this.flags &= -3073;
      updateSpinUp();
    } else {
      // A solid wall three tiles high with an open tile at the feet makes the actor step down and
      // out; facing left moves it back a full tile, facing right only half a tile.
      if ((isSolidTile(tileAt(j, i - 1))) && (isSolidTile(tileAt(j, i - 2))) && (isSolidTile(tileAt(j, i - 3)))) {
        if (!isSolidTile(tileAt(j, i))) {
          if ((this.flags & 0x1) == 0) {
            this.posX -= 4096;
          } else {
            this.posX += 2048;
          }
          this.posY += 10240;
          if (!startFalling()) {
            this.params[2] = this.posY;
            checkLanding();
          }
          this.flags &= -3073;
        }
      } else {
        this.posY += 2048;
        setAnim(27);
      }
    }
  }

  private void updateHold() {
    if (this.timer > 0) {
      setAnim(66);
      if (tryRoll()) {
        return;
      }
      GameCanvas.setMessageIcon(3);
    } else {
      startMove(61, -1, 0);
    }
  }

  private void updateAirborne() {
    this.flags &= -3073;
    setAnim(8 + this.subState);
    int j = this.posX + 2048 >> 12;
    int i = this.posY >> 12;
    // Frame 2 of the landing (subState 4) is where the actor checks for a ledge to crawl onto; 999
    // marks "none found".
    if ((this.subState == 4) && (this.frame == 2)) {
      int targetTurn = 999;
      if ((this.flags & 0x1) == 0) {
        if (isBlockedArea(j + 0, j + 1, i + 1, i)) {
          targetTurn = 1;
        } else if (isBlockedArea(j - 1, j + 0, i + 1, i)) {
          targetTurn = 2;
        }
      } else if (isBlockedArea(j - 1, j - 2, i + 1, i)) {
        targetTurn = -1;
      } else if (isBlockedArea(j + 0, j - 1, i + 1, i)) {
        targetTurn = -2;
      }
      if (targetTurn != 999) {
        // targetTurn is the offset, ±1 or ±2, that was checked, so the actor is placed on the
        // matching tile column.
        this.posX = (j - targetTurn << 12);
        this.state = 9;
        this.subState = 0;
        updateCrawl();
        advanceFrame();
        advanceFrame();
        return;
      }
      GameCanvas.setShakeTicks(10);
      if (!tryClimbUp()) {
        addDust(1, this);
      }
    }
    int atEnd = isAtFrameEnd() ? 1 : 0;
    int x1 = j + ((this.flags & 0x1) == 0 ? 2 : -3);
    int x2 = j + ((this.flags & 0x1) == 0 ? 1 : -2);
    if ((this.flags & 0x1) != 0) {
      if ((this.subState == 0) && (isBlockedArea(x1 - 1, x1 - 0, i - 4, i - 5))) {
        this.posY = ((i << 12) + 3840);
        this.state = 8;
        this.subState = 1;
        this.flags &= -33554433;
        return;
      }
      if ((this.subState == 1) && (isBlockedArea(x1 - 0, x2, i - 3, i - 4))) {
        this.posY = ((i << 12) + 4096 + 3840);
        this.state = 8;
        this.subState = 1;
        updateSpinUp();
        return;
      }
    } else {
      if ((this.subState == 0) && (isBlockedArea(x1 + 0, x1 - 1, i - 4, i - 5))) {
        this.posY = ((i << 12) + 3840);
        this.state = 8;
        this.subState = 1;
        this.flags &= -33554433;
        return;
      }
      if ((this.subState == 1) && (isBlockedArea(x1 - 0, x1 - 1, i - 3, i - 4))) {
        this.posY = ((i << 12) + 4096 + 3840);
        this.state = 8;
        this.subState = 1;
        updateSpinUp();
        return;
      }
    }
    if ((this.subState != 4) && (tryJump(false))) {
      return;
    }
    if (isClearBelow(this.posX, this.posY)) {
      this.state = 15;
      if (GameCanvas.levelIndex == 0) {
        this.subState = 5;
        this.params[25] = 1;
      } else {
        this.subState = 1;
      }
      updateGrab();
      return;
    }
    boolean bB1 = isOpenTile(tileAt(x1, i));
    boolean bB2 = isOpenTile(tileAt(x1, i - 1));
    if ((bB1) || (bB2)) {
      this.posX = (j << 12);
      if (!startFalling()) {
        Log.logTagged(this.type, this.logId, "JUMP -> WAIT");
        setAnim(3);
        this.state = 4;
        this.subState = 0;
      }
      return;
    }
    if (atEnd != 0) {
      switch (this.subState) {
        case 0:
          this.subState = 1;
          break;
        case 1:
          this.subState = 2;
          break;
        case 2:
          this.subState = 3;
          this.params[2] = this.posY;
          this.params[3] = -128;
          this.params[4] = (((this.flags & 0x1) == 0) ? 2304 : -2304);
          this.params[18] = 0;
          break;
        case 3:
          this.posX += clampParam(4, 0, ((this.flags & 0x1) == 0) ? -128 : 128);
          this.posY += clampParam(3, 2048, 128);
          // 9984 is the offset from posY to the feet used for the landing test; k sits behind or
          // in front of the body depending on facing.
          i = this.posY + 9984 >> 12;
          int k = this.posX + (((this.flags & 0x1) != 0) ? -9728 : 5632);
          if ((isClearRange(k, i)) || (isClearRange(k, (this.posY >> 12) + 1))) {
            checkLanding();
          } else if (Math.abs(this.params[4]) < 1280) {
            Log.logTagged(this.type, this.logId, "Start Falling After Jump...");
            this.params[4] = 0;
            this.state = 1;
            updateDescent();
          } else if (this.params[18] > 3) {
            this.flags |= 2048;
            Log.logTagged(this.type, this.logId, "Camera down....");
          }
          break;
        case 4:
          if (this.health <= 0) {
            startMove(2, 2, 10);
            return;
          }
          if (tryClimbUp()) {
            return;
          }
          j = (this.posX + 2048 >> 12) + ((this.flags & 0x1) == 0 ? 0 : -1);
          int tLeft = j + ((this.flags & 0x1) == 0 ? -1 : 1);
          int tLeftFar = j + ((this.flags & 0x1) == 0 ? -2 : 2);
          i = this.posY >> 12;
          if ((isGroundTile(tileAt(j, i + 1))) && (!isGroundTile(tileAt(tLeft, i + 1)))) {
            setNextState(5, 4, 0);
          } else if ((isGroundTile(tileAt(tLeft, i + 1))) && (!isGroundTile(tileAt(tLeftFar, i + 1)))) {
            setNextState(4, 4, 0);
          } else {
            this.state = 4;
            this.subState = 0;
          }
          this.params[26] = (((this.flags & 0x1) == 0) ? 1536 : -1536);
      }
    }
  }

  private void updateGrab() {
    boolean left = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x1012) != 0);
    boolean right = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x2048) != 0);
    boolean jumpInput = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x404) != 0);
    boolean down = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x900) != 0);
    // Forward means the held direction matches facing bit 0; every input is ignored while
    // params[27] is nonzero.
    boolean forward = (this.params[27] == 0) && ((this.flags & 0x1) != 0) ? left : right;
    this.flags &= -3073;
    switch (this.subState) {
      case 0:
        setAnim(80);
        this.params[25] = 0;
        int j = this.posX >> 12;
        if ((jumpInput) && (isClearBelow(this.posX, this.posY))) {
          this.subState = 1;
        } else if (down) {
          this.subState = 2;
        } else {
          if (left) {
            if (canStep(1)) {
              this.flags |= 1;
              setNextState(77, 15, 5);
              return;
            }
          }
          if (right) {
            if (canStep(0)) {
              this.flags &= -2;
              setNextState(77, 15, 5);
              return;
            }
          }
          if (this.timer < 0) {
            if (this.timer < -5) {
              this.flags &= -1025;
              this.flags |= 2048;
            }
            this.posY += clampParam(3, 2048, 64);
            handleLanding();
          }
        }
        break;
      case 1:
        setAnim(71);
        if (isClearBelow(this.posX, this.posY)) {
          this.flags |= 1024;
          this.flags &= -2049;
          if (isPitAhead()) {
            // Puts the actor 256 units above the top of its tile before it climbs off.
            this.posY = ((this.posY & 0xFFFFF000) - 256);
            setNextState(84, 4, 0);
          } else if (!jumpInput) {
            setNextState(80, 15, 0);
            this.timer = 11;
            this.params[3] = 0;
          }
        } else {
          this.timer = 15;
          this.flags &= -33554433;
          this.params[3] = 0;
          this.posY = this.params[1];
          setNextState(79, 15, 0);
        }
        break;
      case 2:
        setAnim(85);
        if (handleLanding()) {
          this.flags |= 2048;
          this.flags &= -1025;
          if (!down) {
            setNextState(80, 15, 0);
            this.timer = 11;
          }
        }
        break;
      // Case 5 falls through to 3 on purpose, after setting subState to 3 so the next tick runs
      // case 3 directly.
      case 5:
        this.subState = 3;
      case 3:
        if (canStep(this.flags)) {
          if (this.params[25] == 1) {
            forward |= jumpInput;
          }
          setAnim(17);
          if ((snapToWall()) || (!forward)) {
            setNextState(76, 15, 0);
            this.timer = 11;
            this.params[3] = 0;
          }
        } else if (snapToWall()) {
          setNextState(76, 15, 0);
          this.timer = 11;
          this.params[3] = 0;
        } else {
          this.flags &= -3073;
          this.state = 7;
          if ((GameCanvas.keyHeld & 0x404) != 0) {
            this.subState = 1;
          } else {
            this.subState = 3;
            this.params[2] = this.posY;
            this.params[3] = -128;
            this.params[4] = (((this.flags & 0x1) == 0) ? 2304 : -2304);
            this.params[18] = 0;
          }
          updateAirborne();
        }
    }
  }

  private void updateWalk() {
    if (checkTerrain(true)) {
      setAnim(6);
      moveHorizontally(true);
      if (tryClimbUp()) {
        return;
      }
      if (updateStandoff()) {
        return;
      }
      if ((this.frame == 0) || (this.frame == 2)) {
        GameCanvas.setShakeTicks(4);
        addDust(2, this);
      }
    } else {
      this.state = 4;
      this.subState = 0;
      chooseNextState();
    }
  }

  private void moveHorizontally(boolean speedUp) {
    if (GameCanvas.levelIndex != 2) {
      return;
    }
    // params[26] is the horizontal speed and is only used in chapter 2; it is capped at ±3072 and
    // changes by 128 per tick.
    int w = this.params[26];
    if (w != 0) {
      // turning is 1 when the speed sign points against facing bit 0.
      int turning = ((this.flags & 0x1) == 0) ? 1 : 0;
      turning ^= ((w > 0) ? 1 : 0);
      // The facing is flipped only while updateStandoff runs, so the standoff check looks in the
      // direction of motion.
      if (turning != 0) {
        this.flags ^= 1;
        boolean canStep = updateStandoff();
        this.flags ^= 1;
        if (canStep) {
          return;
        }
      } else if (updateStandoff()) {
        return;
      }
      // While turning under speed-up the position is held and only the speed changes.
      if ((turning == 0) || (!speedUp)) {
        this.posX += w;
      }
    }
    if (speedUp) {
      if ((this.flags & 0x1) == 0) {
        w += 128;
        if (w > 3072) {
          w = 3072;
        }
      } else {
        w -= 128;
        if (w < -3072) {
          w = -3072;
        }
      }
    } else if (w > 0) {
      w -= 128;
    } else if (w < 0) {
      w += 128;
    }
    this.params[26] = w;
  }

  private void chooseNextState() {
    if (this.subState != 0) {
      this.params[26] = 0;
      updateAi2();
      return;
    }
    if (this.params[21] > 0) {
      setNextState(18, 11, 0);
      GameCanvas.playSound(5);
      this.timer = 18;
      this.params[21] = 0;
      GameCanvas.openSideBars();
      return;
    }
    // Resets the shared difficulty every time the idle state is chosen.
    difficulty = 0;
    boolean tribe = (companion != null) || (attackTarget != null);
    this.params[18] = 0;
    this.params[27] = 0;
    if (tribe) {
      setAnim(31);
    } else {
      setAnim(3);
    }
    if (this.params[26] != 0) {
      moveHorizontally(false);
    }
    if (startFalling()) {
      return;
    }
    if (tryAction()) {
      return;
    }
    if (tryClimbUp()) {
      return;
    }
    if (tryRoll()) {
      return;
    }
    if (hasSurfaceFlag(true)) {
      this.flags ^= 1;
      setNextState(13, 4, 0);
    } else if (checkTerrain(true)) {
      if (GameCanvas.cameraLocked) {
        this.state = 6;
      } else {
        this.params[19] = 4;
        this.state = 5;
      }
    }
  }

  private void updateFall() {
    setAnim(this.params[19]);
    if (this.animId != 7) {
      moveHorizontally(true);
    }
    if (tryRoll()) {
      return;
    }
    if (tryClimbUp()) {
      return;
    }
    if (this.animId == 4) {
      if (updateStandoff()) {
        return;
      }
      if ((checkTerrain(true)) &&
      (this.frame == 3)) {
        this.state = 6;
        return;
      }
    }
    if (isAtFrameEnd()) {
      this.state = 4;
      this.subState = 0;
    }
  }

  private void updateTargeting() {
    // Flag 0x800000 marks the cooldown after a cycle; while it is set, nothing happens until the
    // timer goes negative.
    if ((this.flags & 0x800000) == 0) {
      int[] hb = getHitBox();
      hb[0] = (this.posX - 512);
      hb[2] = (this.posX + 512);
      int[] hbD = dinosaur.getHitBox();
      if ((boxesOverlap(hb, hbD)) &&
      (dinosaur.health > 0)) {
        dinosaur.posX = this.posX;
        dinosaur.posY = this.posY;
        dinosaur.takeDamage(0, 7);
      }

      if (isAtFrameEnd()) {
        // Switches between subStates 0 and 1, each with its own duration from params[0] or
        // params[1].
        this.subState = (1 - this.subState);
        this.timer = this.params[this.subState];
        this.flags |= 8388608;
      }
    } else if (this.timer < 0) {
      this.flags &= -8388609;
      this.frame = 0;
      this.actionStep = 0;
      if (hasFlag(2)) {
        GameCanvas.playSound(19);
      }
    }
  }

  private void positionPartner() {
    int angle = this.params[3];
    // The partner hangs params[1] segments of 2048 along the current angle, plus a fixed 10240
    // downward offset.
    int dist = this.params[1] * 2048;
    int dx = dist * cos(angle >> 8) >> 8;
    int dy = dist * sin(angle >> 8) >> 8;
    dinosaur.posX = (this.posX + dx);
    dinosaur.posY = (this.posY + dy + 10240);
  }

  // Returns the even segment index touched by the dinosaur, or -1.
  private int findStepIndex() {
    Actor d = dinosaur;
    // Cheap range checks first: the dinosaur must be at least 4096 below this actor and within
    // params[0] * 2048 sideways.
    if (d.posY < this.posY + 4096) {
      return -1;
    }
    int minDist = 2048 * this.params[0];
    if (d.posX > this.posX + minDist) {
      return -1;
    }
    if (d.posX < this.posX - minDist) {
      return -1;
    }
    if (d.posY > this.posY + minDist + 12288) {
      return -1;
    }
    // Fewer than four segments can never give a usable index, because the cap below would go
    // negative.
    if (this.params[0] < 4) {
      return -1;
    }
    int[] dHb = d.getHitBox();
    // With flag 0x400000 set the dinosaur's box is clipped to at most 8192 units above its feet,
    // and narrowed to 1024 each side while it is in state 7.
    if ((this.flags & 0x400000) != 0) {
      if (dHb[1] < d.posY - 8192) {
        dHb[1] = (d.posY - 8192);
      }
      if (d.state == 7) {
        dHb[0] = (d.posX - 1024);
        dHb[2] = (d.posX + 1024);
      }
    }
    int angle = this.params[3];
    int dx = 2048 * cos(angle >> 8) >> 8;
    int dy = 2048 * sin(angle >> 8) >> 8;
    int i = -1;
    // Walks the first params[1] segments along the angle; each test box spans one step of dx,
    // widened by 1024 on both sides.
    for (int j = 0; j < this.params[1]; j++) {
      if (dx > 0) {
        this.box[0] = (this.posX + j * dx - 1024);
        this.box[2] = (this.posX + j * dx + dx + 1024);
      } else {
        this.box[0] = (this.posX + j * dx + dx - 1024);
        this.box[2] = (this.posX + j * dx + 1024);
      }
      this.box[1] = (this.posY + dy * j);
      this.box[3] = (this.posY + dy * j + dy);
      if (boxesOverlap(dHb, this.box)) {
        i = j;
        break;
      }
    }
    // No hit on the angled part, so the rest of the length is tested as a vertical column hanging
    // from the angled part's end, one 2048-unit step per segment.
    if (i == -1) {
      int v = this.params[1] * dx;
      if (dx > 0) {
        this.box[0] = (this.posX + v - 1024);
        this.box[2] = (this.posX + v + dx + 1024);
      } else {
        this.box[0] = (this.posX + v + dx - 1024);
        this.box[2] = (this.posX + v + 1024);
      }
      for (int j = this.params[1]; j < this.params[0]; j++) {
        this.box[1] = (this.posY + j * dy);
        this.box[3] = (this.posY + j * dy + dy);
        if (boxesOverlap(dHb, this.box)) {
          i = j;
          break;
        }
      }
    }
    if (i == -1) {
      return -1;
    }
    // Caps the index to four segments short of params[0], so with params[0] = 10 any hit past 6
    // reports 6.
    if (i > this.params[0] - 4) {
      i = this.params[0] - 4;
    }
    // Clears bit 0 so only even segment indices are returned; e.g. a hit at 7 with params[0] = 12
    // is first capped to 8, then stays 8, and a hit at 5 becomes 4.
    i &= 0xfffe;
    return i;
  }

  private void paint2(Graphics g) {
    int xx = 0;
    int yy = 0;
    // Position and camera are in 1/256 pixel units; shifting by 8 gives screen pixels.
    int x = xx + (this.posX >> 8) * 1 / 1 + (GameCanvas.cameraX >> 8) * 1 / 1;
    int y = yy + (this.posY >> 8) * 1 / 1 + (GameCanvas.cameraY >> 8) * 1 / 1;
    int dx;
    if ((this.flags & 0x400000) != 0) {
      dx = this.params[0];
      for (int i = 1; i <= dx; i++) {
        // Stops once the column passes y = 176, since blocks further down are not drawn.
        if (y > 176) {
          return;
        }
        if (y > -4096) {
          this.animTable.paintFrame(g, 4, x, y, 0, 0, 0);
        }
        y += 8;
      }

      this.animTable.paintFrame(g, 10, x, y, 0, 0, 0);
    } else {
      dx = this.params[3];
      int dvx = 2048 * cos(dx >> 8) >> 8;
      int dvy = 2048 * sin(dx >> 8) >> 8;

      // Picks the drawn frame from the angle; adding 2880, half of 5760, rounds to the nearest
      // step, e.g. dx = 0 gives (0 + 25920) / 5760 = 4.
      int frame = dx + 23040 + 2880;
      frame /= 5760;

      int n1 = this.params[1];
      int n2 = this.params[0];
      // Positions are kept with 8 extra fraction bits so sub-pixel steps of dvx and dvy add up
      // across blocks.
      int xR = x << 8;
      int yR = y << 8;
      // A purely vertical angle draws one angled block only, and the rest are drawn as the
      // straight column below.
      if (dvx == 0) {
        n1 = 1;
      }
      for (int j = 1; j <= n1; j++) {
        this.animTable.paintFrame(g, frame, xR >> 8, yR >> 8, 0, 0, 0);
        xR += dvx;
        yR += dvy;
      }
      x = xR >> 8;
      y = yR >> 8;
      for (int i = n1 + 1; i <= n2; i++) {
        this.animTable.paintFrame(g, 4, x, y, 0, 0, 0);
        y += 8;
      }
    }
  }

  private final void clearSpeeds() {
    this.params[4] = 0;
    this.params[5] = 0;
  }

  private void updatePhysics() {
    int dx = this.params[2];
    int dy = this.params[3];
    if ((dx != 0) || (dy != 0)) {
      // Angular velocity (dx) and angle (dy) are integrated; the restoring term uses cos of the
      // angle, so it swings like a pendulum.
      dy += dx << 1;
      dx -= cos(dy >> 8) << 1;
      // When params[6] is 1, each change of side of the angle's sign costs an eighth of the speed,
      // which damps the swing.
      if (this.params[6] == 1) {
        int d = this.subState;
        this.subState = ((dy > 0) ? 1 : -1);
        if (d != this.subState) {
          dx -= (dx >> 3);
        }
      }

    }

    // While attached, the dinosaur's input may change the speed and angle, so params 2 and 3 are
    // written out before handleInput and read back after it.
    if (this.state == 1) {
      this.params[2] = dx;
      this.params[3] = dy;
      dinosaur.handleInput();
      dx = this.params[2];
      dy = this.params[3];
    }
    switch (this.state) {
      case 0:
        if (((dinosaur.state == 7) || ((dinosaur.state == 1) &&
          (dinosaur.isBehind(this)))) && (dinosaur.params[25] != this.logId) && ((dinosaur.flags & 0x40000) == 0) &&
          (dinosaur.health > 0)) {
          int h = findStepIndex();
          if (h >= 0) {
            this.params[1] = h;
            this.state = 1;
            dinosaur.target = this;
            if ((this.flags & 0x400000) == 0) {
              // An attachment index of 0 is moved to 2 so the partner never hangs at the pivot
              // itself.
              if (this.params[1] == 0) {
                this.params[1] = 2;
              }

              // Attaching gives a push in the dinosaur's facing direction: 512 on the angle and
              // 1280 on the speed.
              if (this.params[6] == 1) {
                if ((dinosaur.flags & 0x1) != 0) {
                  dy -= 512;
                  dx -= 1280;
                } else {
                  dy += 512;
                  dx += 1280;
                }
              }
              this.params[2] = dx;
              this.params[3] = dy;
            }
            positionPartner();
            dinosaur.flags |= 262144;
            dinosaur.state = 4;
            dinosaur.subState = 0;
            // Storing this logId stops the same dinosaur from reattaching at once, since the check
            // above skips a rope whose id matches.
            dinosaur.params[25] = this.logId;
            dinosaur.setAnim(37);
          }
        }
        break;
      case 1:
        positionPartner();
    }

    // The angle is clamped to ±20480, and the speed is dropped to 0 at the limit so it does not
    // keep pushing.
    if (dy < -20480) {
      dy = -20480;
      dx = 0;
    }
    if (dy > 20480) {
      dy = 20480;
      dx = 0;
    }
    // When both values are below 128 in magnitude, the swing is treated as stopped.
    if (((dy & 0xFFFFFF80) == 0) && ((dx & 0xFFFFFF80) == 0)) {
      dx = 0;
      dy = 0;
    }
    this.params[2] = dx;
    this.params[3] = dy;
  }

  private void scanNeighbours() {
    Actor rival = null;
    Actor enemy = null;
    boolean tall = (this == player) && (this.state == 15);
    companion = null;
    attackTarget = null;
    focusActor = null;
    // Player with a target keeps the lists cleared and leaves forced as it was.
    if ((this == player) && (this.target != null)) {
      return;
    }
    forced = false;
    for (int n = 0; n < GameCanvas.projectileCount; n++) {
      Actor t = GameCanvas.projectiles[n];
      // Skips hidden entries, and skips entries that lack both flag 0x40000000 and flag 1.
      if (((t.flags & 0x800000) != 0) || ((t.flags & 0x40000000) == 0) && (!t.hasFlag(1))) {
        continue;
      }

      if (t.health <= 0) {
        continue;
      }
      if (t.hasFlag(2)) {
        forced = true;
      }

      int tempY = Math.abs(this.posY - t.posY);
      // While player is in state 15, only entries 4096 to 16384 vertically away count; otherwise
      // any entry within 8192 counts.
      if (tall) {
        if ((tempY < 4096) ||
        (tempY > 16384)) {
          continue;
        }
      } else if (Math.abs(tempY) > 8192) {
        continue;
      }
      if (this.posX > t.posX) {
        if ((companion == null) ||
        (companion.posX < t.posX)) {
          companion = t;
        }
      } else if ((attackTarget == null) ||
      (attackTarget.posX > t.posX)) {
        attackTarget = t;
      }
      if (t.type == 1671174) {
        if (this.posX > t.posX) {
          if ((rival == null) ||
          (rival.posX < t.posX)) {
            rival = t;
          }
        } else if ((enemy == null) ||
        (enemy.posX > t.posX)) {
          enemy = t;
        }
      }
    }

    if (tall) {
      return;
    }
    // Swaps the nearest left and right so that, with facing bit 0 set, companion is the one ahead.
    if ((this.flags & 0x1) != 0) {
      Actor tempek = companion;
      companion = attackTarget;
      attackTarget = tempek;
      focusActor = rival;
    } else {
      focusActor = enemy;
    }
  }

  final void initAsMain(int px, int py, boolean flipped) {
    Log.logTagged(this.type, this.logId, "Init Main Character...");
    hero = this;

    this.target = null;
    this.health = 100;
    this.params[14] = 0;
    // 33554432 is flag bit 25; every other flag is cleared and only the facing bit 0 may be set
    // again.
    this.flags = 33554432;
    if (flipped) {
      this.flags |= 1;
    }
    this.state = 4;
    this.subState = 0;
    setAnim(3);

    this.posX = px;
    // Starts 256 above the spawn point so snapToFloor can settle the actor onto the ground.
    this.posY = (py - 256);
    snapToFloor();
    // params 0 to 2 record the spawn position after snapping.
    this.params[0] = this.posX;
    this.params[1] = this.posY;
    this.params[2] = this.posY;

    Log.logTagged(this.type, this.logId, "...Init Main Character");
  }

  private static final Actor acquireFromPool() {
    for (int i = 0; i < pool.length; i++) {
      // State 3 marks a free pool slot; it is reset and registered again before being returned.
      // Returns null when every slot is in use.
      if (pool[i].state == 3) {
        pool[i].timer = -1;
        pool[i].health = -1;
        pool[i].flags &= -4097;
        GameCanvas.addObject(pool[i]);
        return pool[i];
      }
    }

    return null;
  }

  static final void initPool(int size) {
    pool = new Actor[size];
    for (int i = 0; i < size; i++) {
      pool[i] = new Actor(-1, 0, 0, 4);
      pool[i].state = 3;
      // Flag 0x40000000 marks pooled actors.
      pool[i].flags |= 1073741824;
    }
  }

  static final void releasePool() {
    if (pool != null) {
      for (int i = 0; i < pool.length; i++) {
        GameCanvas.removeObject(pool[i]);
      }

    }
  }

// This file is one section of the Actor class. It covers per-frame behaviour: overlap
// resolution, drawing, attack selection, state transitions, message handling, and
// save and load of actor state. Members declared in other sections that this code uses:
//   Actor(int, int, int, int, int[])
//   private void updateDone()
//   final void setAction(int, int)
//   final void setAnim(int)
//   final boolean hasFlag(int)
//   final boolean isAtFrameEnd()
//   private boolean tryClimbLedge()
//   private boolean updateBehavior()
//   private boolean updateState()
//   private void resolveKongOverlap()
//   private boolean startFalling()
//   private void checkLanding()
//   private void updateSpecial2()
//   private void drawFrames(Graphics graphics)
//   private void paint2(Graphics graphics)
//   private void paintSparks(Graphics graphics)
//   private void faceTowards(Actor other)
//   private boolean isInRange(Actor other, int range)
//   private boolean canReach(int a, int b, boolean flag)
//   private void spawnObject(int a, int b, int c)
//   private void spawnEffect(int a, int b, int c)
//   private void tryHurtKong(int a, int b, int c, int d)
//   private static final boolean isSolidTile(int tile)
//   private static final int tileAt(int x, int y)
//   static final int sin(int angle)
//   private static final int randomPercent()
//   final int[] getHitBox()
//   private boolean isBehind(Actor other)
//   private void addDust(int kind, Actor other)
//   private static boolean isInsideBox(int x, int y, int[] box)
//   private static boolean boxesOverlap(int[] first, int[] second)

	// Pushes the other actor out to dist from this one when their boxes overlap.
	// For type 8454176 an actor falling onto it is placed on top instead.
	public final boolean resolveOverlap(Actor other, int dist) {
		if (other == null) return false;
		if (other.health <= 0) return false;
		
		int offset = dist;
		
		int[] boxA = getHitBox();
		int[] boxB = other.getHitBox();

		// For this type the falling check runs before the push-back, so an actor landing on it is
		// placed on top and is never pushed sideways.
		if (type == 8454176) {
			// Flag 0x100000 marks an actor already standing on this one, so the landing runs only
			// once per contact.
			if ((other.flags & 0x100000) != 0) return false;
			if ((other.state == 1) || (other.state == 7 && other.subState != 0)) {
				if (isInsideBox(other.posX, other.posY, boxA)) {
					Log.logTaggedPair(type, logId, "Falling on object (type = %d, uid = %d)", other.type, other.logId);
					other.state = 1;
					other.flags |= 0x100000;
					// Positions are 8.8 fixed point, so 0x1000 puts the faller 16 pixels above
					// this actor's origin.
					other.posY = posY - 0x1000;
					other.target = this;
					target = other;
					other.checkLanding();
					return false;
				}
			}
			// The top of the box is lowered to just under 0xf00 above posY, so only side contact
			// below the standing area is pushed back.
			boxA[1] = posY - 0xf00 + 1;
		}
		
		boolean andrBelow = other.posX < posX;
		if (other.state == 7) {
			if (subState == 3 && other.params[4] != 0) {
				andrBelow = other.params[4] > 0;
			}
		}
		
		// The box is rebuilt as dist minus one pixel (256) on each side of posX, and the other box
		// shrinks to a vertical line at its posX. Overlap then means the other origin is closer
		// than dist horizontally.
		boxA[0] = posX - offset + 256;
		boxA[2] = posX + offset - 256;

		boxB[0] = other.posX;
		boxB[2] = other.posX;

		// The push goes to the side the other actor is already on. In state 7 with this actor in
		// subState 3, the sign of params[4] decides the side instead of position.
		offset = andrBelow ? -offset : offset;
		
		if (boxesOverlap(boxA, boxB)) {
			Log.logTaggedPair(type, logId, "Overlap object (type = %d, uid = %d) - Move Back", other.type, other.logId);
			other.posX = posX + offset;
			// Only an actor still on the ground after the push has bit 25 cleared on this actor
			// and a state 7 cut back to state 4.
			if (!other.startFalling()) {
				flags &= ~(1 << 25);
				if (other.state == 7) {
					other.state = 4;
					other.subState = 0;
					other.setAnim(3);
				}
			}
			return true;
		}
		return false;
	}
	
	// Pushes the player out to at least dist horizontally when it is vertically close.
	private void avoidTarget(int dist) {
		// 12288 is 48 pixels in 8.8 fixed point, so a player further away vertically is not
		// pushed.
		if (Math.abs(player.posY - posY) > 12288) return;
		if (Math.abs(player.posX - posX) < dist) {
			if (player.posX < posX) {
				player.posX = posX - dist;
			} else {
				player.posX = posX + dist;
			}
		}
	}

	// Sets visibility to 3 when the hit box is on screen, to 1 when the actor is near
	// the kong (or the rival when levelIndex is 1), otherwise to 0.
	final void updateVisibility() {
		visibility = 0;
		
		int a = GameCanvas.cameraX;
		int b = GameCanvas.cameraY;
		int[] box = getHitBox();
		// 45056 is 176 pixels, the visible width and height. Camera values are offsets added to
		// world positions, so the check is on the box in screen terms.
		if (
				box[0] < 45056 - a &&
				box[2] >= -a && 
				box[1] < 45056 - b &&
				box[3] >= -b
		){
			visibility = 3;
		} else {
			if (GameCanvas.levelIndex == 1 && rival != null) {
				// Near means within 176 pixels horizontally and 88 pixels (22528) vertically; the
				// kong check runs last and can also set 1.
				if (Math.abs(rival.posX - posX) < 45056) {
					if (Math.abs(rival.posY - posY) < 22528) {
						visibility = 1;
					}
				}
			}
			if (hero != null) {
				if (Math.abs(hero.posX - posX) < 45056) {
					if (Math.abs(hero.posY - posY) < 22528) {
						visibility = 1;
					}
				}			
			}
		}
	}

	// Draws the actor; some object types use their own drawing.
	final void paint(Graphics g) {
		if ((flags & (1 << 23)) != 0) return;
		// While params[8] counts down, every odd value skips drawing, which makes the actor blink.
		if ((type & 0x10000) != 0 && params[8] > 0) {
			params[8]--;
			if ((params[8] & 1) == 1) return;
		}
		
		switch (type) {
		case 9:
			{
			if (this.state == 0) {
				AnimTable spr = GameCanvas.sprites[26];
				  int xx;
				  int yy;
				  xx = 0;
				  xx += (this.posX>>8) + (GameCanvas.cameraX >> 8) * 1 / 1;
				  yy = 0;
				  yy += (timer % 6);
				  // timer % 6 gives 0..5 and is folded to 0,1,2,3,2,1, a bobbing offset of up to 3
				  // pixels.
				  if(yy>3) yy = 6 - yy;
				  
				  spr.paintFrame(g, 8 + (timer&1), xx, 3 + yy, 0, 0, 0);
				  return;
				
			}
			} break;
			
		case 20:
			{

				if (subState >= 0) {
					animTable.setPalette(subState);
				}
				if (this == hintSprite && !GameCanvas.soundOn) return;
			} break;
			
			case 40:
			{
			if (animTable == null) {
				int xx, yy;
				xx = 0;
				xx += (posX >> 8) * 1/1;
				xx += (GameCanvas.cameraX >> 8) * 1/1;
				yy = 0;
				yy += (posY >> 8) * 1/1;
				yy += (GameCanvas.cameraY >> 8) * 1/1;
				g.setColor(255 << 16 | 0 << 8 | 0<<0);
				g.fillRect(xx, yy, 2, 2);
			} else {
				drawSprite(g);				
			}
			return;
			
			} 
			
		case 41:
			{
			animTable.setPalette(0);
			} break;

		case 65537:
			{
				animTable.setPalette(params[15]);
			} break;
			
		// The sprite is drawn one pixel lower (256 = 1 pixel), and posY is restored straight after
		// so the offset never reaches logic.
		case 196608:
			{
			posY += 256;
			drawSprite(g);
			posY -= 256;
			return;
			}

		// Cases fall through on purpose: 458754 may add sparks, 851972 sets the frame, and all
		// three draw one pixel lower.
		case 458754:
			if ((flags & (1 << 19)) != 0 && state == 4 && subState == 0 && params[26] == 0) {
				paintSparks(g);
			}
			// falls through
		case 851972:
			animTable.setPalette(params[9]);
			// falls through
		case 327683:
			posY += 256;
			drawSprite(g);
			posY -= 256;
			return;

		case 557090:
			{
			if (this.state == 0) {
				AnimTable spr = GameCanvas.sprites[26];
				int bob = timer % 6;
				if (bob > 3) bob = 6 - bob;
				int xx;
				if (params[0] == 0) {
					xx = 174 + bob;
				} else {
					xx = 2 + bob;
				}
				int yy = 0 + ((GameCanvas.cameraY + params[3]) >> 8) * 1 / 1;
				spr.paintFrame(g, 10 + (timer & 1), xx, yy, params[0], 0, 0);
				return;
			}
			} break;

		case 1671174:
			{
			animTable.setPalette(params[34]);
			} break;

		case 4194318:
			{
			// A negative timer restarts at 30, and drawing happens only while timer is at least
			// 20, giving a blink cycle.
			if (timer < 0) timer = 30;
			if (timer < 20) return;
			} break;
			
			case 4194325:
			{
			drawFrames(g);
			return;
			}
				
			case 6291467:
			case 6291468:
				return;

		case 8388633:
		{
			paint2(g);
			return;
		}
		}

		drawSprite(g);
	}
	
	private void drawSprite(Graphics g) {
		if (animTable == null) return;
		int x =0, y = 0;
		  x += ((posX >> 8) + (GameCanvas.cameraX >> 8)) * 1 / 1;
		  y += ((posY >> 8) + (GameCanvas.cameraY >> 8)) * 1 / 1;
		 // A non-negative actionStep draws one frame of animId; otherwise a negative actionStep
		 // with animId >= 0 plays the whole animation, and with both negative a single frame is
		 // drawn if frame >= 0.
		 if (actionStep >= 0) {
			 animTable.paintAnimFrame(g, animId, frame, x, y, flags, 0, 0);
		  } else if (animId >= 0) {
			animTable.drawAnim(g, animId, x, y, flags);
		  } else if (frame >= 0) {
			  animTable.paintFrame(g, frame, x, y, flags, 0, 0);
		  }
		Log.logLayer(g, this);
	}
	
	// While the player is inside the hit box, spawns a new actor each time the timer
	// runs out, until hp is used up.
	private final void tryFire() {
		if (state == 0) return;

		if (isInsideBox(player.posX, player.posY, getHitBox())) {
			if (timer <= 0) {
				
				int delay = params[4];
				delay += (randomPercent() * params[5]/100);
				int v = randomPercent() & 1;
				int[] args = new int[]{0, v, delay, -1, 0};
				// Only the last shot (hp 1) carries params[7] and params[8] into the spawned
				// actor's args.
				if (health == 1) {args[3] = params[7]; args[4] = params[8];}
				target = new Actor(557090, 9, 0, 0, args);
				target.timer = 15;
				health--;
				// The next delay is params[2] plus a random share of params[3] percent; with 20
				// and 50 it falls between 20 and about 70.
				timer = params[2] + (randomPercent() * params[3]/100);
				if (health <= 0) {
					state = 0;
				}
			}
		}
		
	}

	private void startStunned(int dir) {
		state = 3;
		timer = 10;
		flags |= (1<<23);
		
		addDust(5, this);
	}

	// Movement and behaviour tick for a walking actor that enters from the screen edge.
	private final void updateBehaviour() {
		boolean facing = params[0] == 1;
		
		switch (state) {
		
		case 0:
			// Bit 31 holds the actor inactive while it waits; on timer 0 it appears at the left or
			// right screen edge.
			flags |= (1 << 31);
			if (timer == 0) {
				flags &= ~(1 << 31);
				posX = -GameCanvas.cameraX;
				if (params[0] == 0) {
					posX += 45056;
				}
				// params[0] is ORed into flags, so it must be 0 or 1; bit 0 then sets the facing.
				flags |= params[0];
				posY = params[3];
				state = 1;
				timer = 6;
			}
			break;
			
		case 1:
			// Losing flag 1 sends the actor to hidden state 3 just as startStunned would.
			if (!hasFlag(1)) {
				state = 3;
				timer = 10;
				flags |= (1<<23);
				break;
			}
			setAnim(0);
			if (params[0] == 0) {
				posX -= 0x500;
			} else {
				posX += 0x500;
			}
			if (timer < 0) {
				state = 2;
				timer = 7;
			}
			break;
			
		case 2:
			setAnim(1);
			if (params[0] == 0) {
				posX -= 0x500;
			} else {
				posX += 0x500;
			}
			if (timer < 0) {
				state = 1;
				timer = 6;
			}
			// The projectile spawns only on the first step of frame 1, so once per walk cycle.
			if (frame == 1) {
				if (actionStep == 0) {
					int x = (posX >> 8);
					int y = (posY >> 8);
					x += (flags & 1) == 0 ? -5 : 5;
					int ang = sin(0);
					int[] args = new int[]{x, y, ang, 0, 0, 0, 3, 0};
					Actor obj = new Actor(0x28, 14, x, y, args);
					obj.flags |= (flags & 1);
				}
			}
			break;
			
		case 3:
			if (timer <= 0) {
				if (params[4] > 0) {
					if (hero.health > 0) {
						GameCanvas.triggerEvent(params[4], params[5]);
						GameCanvas.eventDelay = 2;
						params[4] = -1;
					}
				}
			}
			
			// After the event fires, params[4] is -1 and the actor removes itself. When kong hp is
			// 0 and params[4] > 0, it stays.
			if (params[4] == -1) {
				GameCanvas.removeObject(this);
			}
			break;

		case 4:
			setAnim(0);
			posX += params[1];
			posY += params[2];
			return;
			
		}		
	}
	
	private void onStateChange(int event) {
		
		switch (event) {
		case 1:
		case 2: {
			startMove(2, 2, 100);
		} break;
		
		case 6: 
		case 8: 
		
		{
			setNextState(9, 7, 0);
			timer = 5;
		} break;
		
		case 7: {
			setNextState(0x14, 7, 0);
			timer = 5;
		} break;
		
		case 9: {
			GameCanvas.playSound(13);
			state = 12;
			params[28] = 0x1b;
		} break;
		
		case 10: {
			GameCanvas.playSound(13);
			state = 12;
			params[28] = 0x1c;
		} break;
		
		case 11: {
			state = 12;
			params[28] = 0x1e;
		} break;
		}
		// A dead actor gets bit 30, and when still in state 0 it spawns an object keyed by its
		// animId.
		if (health <= 0) {
			flags |= (1 << 30);
			if (state == 0) {
				startMove(animId, 2, 100);
			}
		}
	}
	
	// Picks the next attack from the distance to the player, the cooldown and a random roll.
	private final void chooseAttack() {
		flipIfBlocked(player);
		int v = randomPercent();
		
		int previous = this.subState;
		
		this.subState = 0;
		
		if (isInRange(player, 16384)) {
			if (attackCooldown <= 0) {
				if (v < params[32]) {
					this.subState = 5;
				}  else if (v < (params[32] + params[33])) {
					if (canReach(2 << 12, false)) {
						this.subState = 2;
						GameCanvas.playSound(15);
					}
				}
			}
		} else if (isInRange(player, 24576)) {
			if (v < params[30]) {
				this.subState = 3;
			} else if (v < (params[30] + params[31])) {
				if (attackCooldown <= 0) {
					this.subState = 8;
				}
			}
		} else {
			// params[20] is refreshed every phase as twice params[21]; outside that range the
			// actor gives up and switches to state 4.
			if (isInRange(player, params[20])) {
				if (v < (params[30] + params[31])) {
					this.subState = 3;
				}
			} else {
				state = 4;
				this.subState = 4;
				return;
			}
		}
		// Picking the same sub-state again sets timer to 1, so the idle wait in sub-state 0 is
		// short.
		if (previous == this.subState) this.timer = 1;
		
		Log.logTaggedValue(type, logId, " Choose Attack -> %d", this.subState);
	}
	
	// Per-frame update of the attacking actor: hit, death and recovery states,
	// otherwise the attack phase.
	private void updateAttacker() {
		// Unless bit 15 is set, a living actor has bits 30 and 31 cleared each frame.
		if ((flags & (1 << 15)) == 0) {
			if (health > 0) flags &= ~(3 << 30);
		}

		if (updateState()) return;
		if (updateBehavior()) return;		
		
		switch (state)
		{		
		case 9:
			 {
			setAnim(23);
			return;
			}
		case 10:
		{
			health = 0;
			setAnim(24);
			return;
		}

		case 11:
		{
			health = 0;
			setAnim(0x1e);
			if (frame == 0x16) {
				if (actionStep == 0) {
					GameCanvas.playSound(22);
				}
			}
			if (isAtFrameEnd()) {
				if (!tryClimbLedge()) {
					flags |= (1 << 30);
					flags ^= 1;
					params[12] = 2;
					state = 3;
					timer = 100;
				}
			}
		}
		return;
		
		case 12:
		{
			flags |= 4;
			setAnim(params[28]);
			if (isAtFrameEnd()) {
				if (health <= 0) {
					if (!startFalling() && !tryClimbLedge()) {
						flags |= (1 << 30);
						params[12] = 2;
						timer = 100;
						state = 3;
					}
				} else {
					state = 6;
					subState = 0;
					timer = 2;
				}
			}

		}
		return;
		}
		
		resolveKongOverlap();
		if (tryClimbLedge()) return;
		if (startFalling()) return;
		if (state == 6) {
		updateAttackPhase();
		}
	}
	
	// Runs the current attack sub-state and returns to choosing an attack when it ends.
	private void updateAttackPhase() {
		// params[20] is doubled from params[21] here, before chooseAttack reads it as the far
		// range.
		params[20] = params[21] << 1;
		switch (subState) {
		case 0:
			{
			if (timer > 0) {
				setAnim(0x16);
				
				
				return;
			}
			chooseAttack();
			} break;
		case 1:
			{
			setAnim(0x10);
			if (isAtFrameEnd()) {
				subState = 0;
				timer = 7;
			}
			} break;

		case 2:
			{
				flags |= 4;
				setAnim(0x15);
				if (isAtFrameEnd()) {
					subState = 0;
					timer = 7;
				}
			} break;
			
		case 3: 
			{
				if (canReach(1 << 12, true)) {
					flags |= 4;
					setAnim(6);
					chooseAttack();
				} else {
					subState = 0;
					timer = 7;
					setAnim(0x16);
				}
				} break;
		case 4:
			{
			tryHurtKong(0x11, 6, 20, 7);
			} break;
		
		case 5:
			{
			tryHurtKong(0x12, 4, 15, 6);
			} break;
			
		case 6:
			{
			setAnim(0xb);
			if (frame == 2) {
				player.takeDamage(20, -1);
			}
			if (frame >= 6) {
				subState = 0;
				timer = 7;
			}
			} break;
		case 7:
			{
			setAnim(0x16);
			if (frame >= 3) {
				// The counter in sub-state 6 needs the player in animation 0x1a, behind this
				// actor, within 48 pixels horizontally and 8 pixels vertically.
				if (player.animId == 0x1a) {
					if (isBehind(player)) {
						if (Math.abs(player.posX - posX) < 12288) {
							if (Math.abs(player.posY - posY) < 2048) {
								subState = 6;
								break;
							}
						}
					}
				}
				
			}
			if (isAtFrameEnd()) {
				subState = 0;
				timer = 1;
			}
			} break;
			
		case 8:
			{
				setAnim(0x1f);
				if (frame == 4) {
					if (actionStep == 0) {
						addDust(0, this);
					}
				}
				if (isAtFrameEnd()) {
					subState = 4;
				}
			} break;
		}
		
	}

	// Handles a message sent to this actor; the reaction depends on the object type.
	final void receiveMessage(int param) {
		Log.logTaggedValue(type, logId, "ReceiveMessage(param = %d)", param);
		switch (type) {
		case 8:
			if (state == 0) {
				state = param;
				enemyCount += health;
				Log.logTaggedValue(type, logId, " inc _noDinosaurSpawn = %d", enemyCount);
			}
			break;
			
			case 36:
			if (param == 100) {
				state = 1;
				flags &= ~(1 << 23);
				params[1] = 0;
				params[2] = 0;
				params[7] = 1;
				break;
			}
			if (param > 0) {
				if (state == 0) {
					// When one type-36 actor is activated, every type-36 actor, itself included,
					// is first reset through message 0. It then takes state 1 after the loop.
					for (int i = 0; (i < GameCanvas.objectCount); i++) {
						Actor p = GameCanvas.objects[i];
						if (p.type == 36) {
							p.receiveMessage(0);
						}
					}
					state = 1;
					flags &= ~(1 << 23);
					GameCanvas.prepareTask(param);
					params[1] = 0;
					params[2] = 0;
					params[7] = 0;
				}	
			} else {
				state = 0;
				flags |= (1 << 23);
			}
			break;
		
			case 37:
			if (param == 1) {
				state = 1;
				timer = 78;
			}
			break;
					
		case 52:
			state = param;
			health = 22;
			break;
			
		case 65537:
			switch (param) {
			case 0: {
				state = 4;
			} break;
			
			case 1: {
				state = 5;
			} break;
			
			case 2: {
				state = 6;
				subState = 0;
			} break;
			case 3: {
				state = 7;
			} break;
			}
			break;
			
			case 196608:
			if (param == 1) {
				state = 4;
				subState = 0;
				timer = 50;
				target = null;
				params[23] = 1;
				params[14] = 0;
			}
			break;

	case 327683:
		if (param < 100) {
			state = 11;
			GameCanvas.stopTask();
			GameCanvas.prepareTask(param);
			updateScript();
		} else if (param < 200) {
			// Params 100..199 are object ids. findObjectById must find an object, since p is used
			// without a null check.
			Actor p = GameCanvas.findObjectById(param);
			target = p;
			p.state = 5;
			p.target = this;
		} else if (param == 200) {
			if (target != null) {
				target.state = 4;
				target.target = null;
			}
		} else if (param == 201) {
			state = 10;
		} else if (param == 202) {
			state = 4;
		} else if (param == 203) {
			if (forced || dinosaur.state == 13) {
				state = 10;
			}
		}
		break;
		
	case 1671173:
		if (param == 1) {
			state = 6;
			subState = 0;
			params[31] = 0;
			timer = 40;
			helper = this;
			if (params[30] == 3) {
				GameCanvas.triggerEvent(0x6D, 0);
			} else {
				GameCanvas.triggerEvent(0x6E, 0);
			}
		} else {
			state = 10;
			posX = -1;
			posY = -1;
			if (params[30] == 4) {
				GameCanvas.triggerEvent(0x6D, 1);
			} else {
				GameCanvas.triggerEvent(0x6E, 1);
			}
			
			helper = null;
		}
		// params[30] counts down on every message, so the 3 and 4 checks pick the event by how
		// many messages came before.
		params[30]--;
		break;
			
	case 4194354:
		state = param;
		cycle = 0;
		if (state == 0) {
			target = null;
		} else {
			if (params[4] == 1) {
				health = params[7] + 1;
			}
		}
		break;
		
	case 458754:
		if (param == 1) {
			paused = false;
		} else {
			paused = true;
			state = 13;
			GameCanvas.prepareTask(param);
			updateSequence();
		}
		break;
		
		
	case 6291467:
		health = -param;
		break;
		
	case 8388637:
		if (param > 0) {
			int anim = 0;
			switch (param) {
			case 5: {
				anim = 8;
				subState = 0;
			} break;
			case 4: {
				anim = 7;
				subState = 1;
			} break;
			
			case 3: {
				anim = 6;
				subState = 0;
			} break;
			
			case 2: {
				anim = 5;
				subState = 2;
			} break;
			case 1: {
				anim = 4;
				subState = 2;
			} break;
			case 0: {
				anim = 3;
				subState = 1;
			} break;
			
			}
			flags |= (1<<30);
			state = 3;
			setAnim(anim);
			GameCanvas.playSound(20);
		}
		break;	
		}
	}

	// Removes the actor and every actor chained after it through target.
	public static final void releaseChain(Actor parent) {
		if (parent == null) return;
		// The chain is released from the far end first, then each parent is removed and unlinked.
		// A cycle through target would recurse forever.
		releaseChain(parent.target);
		GameCanvas.removeObject(parent);
		parent.target = null;
	}

	// Loads actor state from a save-state integer array.
	final void loadState(int buffer[]) {
		// Index order must match saveState exactly: posX, posY, slot, anim, flags, state,
		// subState, hp, animId, frame, actionStep.
		posX = buffer[1];
		posY = buffer[2];
		
		frameOffsetX = buffer[3];
	
		anim = buffer[4];
		
		flags = buffer[5];
		state = buffer[6];
		subState = buffer[7];
		health = buffer[8];
		
		animId = buffer[9];
		frame = buffer[10];
		actionStep = buffer[11];
		
		// This copies buffer.length - 12 values into params, so the buffer must come from
		// saveState of an actor whose params array is at least that long. buffer[0] is never read
		// here.
		int offset = 12;
		int size = buffer.length - offset;
		for (int i=0; i < size; i++) {
			params[i] = buffer[offset+i];
		}
	}

	// Spawner actor update. Manages enemy spawn timing.
	private final void updateSpawner() {
		if (state == 2) {
			if (timer < 0) {
				GameCanvas.removeObject(target);
				state = 0;
				target = null;
				if (hero.health > 0) {
					GameCanvas.triggerEvent(params[8], params[9]);
				}
			}
		} else if (state == 1)
		{
			if (isInsideBox(player.posX, player.posY, getHitBox())) {
				if (timer <= 0) {
					int posX = this.posX >> 8;
					if (params[4] == 0) {
						// Over a cycle of six shots, bits 0, 1 and 3 pick params[6] and the others
						// pick params[5]: positions 6,6,5,6,5,5.
						if (cycle >= 6) cycle = 0;
						int flag = (1 << cycle);
						flag &= (1<<3) | (1<<1) | (1<<0);
						if (flag == 0) {
							posX = params[5];
						} else {
							posX = params[6];
						}
						cycle++;
					} else {
						int offset;
						// The shot falls within 16 pixels either side of the kong (8192 = 32
						// pixels of spread in 8.8).
						offset = hero.posX + (randomPercent() * 8192 / 100) - 4096;
						offset >>= 8;
						posX = offset;
					}
					
					int[] args = new int[]{0,3};
					int _subType = GameCanvas.levelIndex == 0 ? 5 : 10;
					target = new Actor(9, _subType, posX, 0, args);
					target.timer = 15;
					if (params[4] == 1) {
						health--;
						// The spawner stops at hp 1 rather than 0, then waits 40 ticks before
						// removing its last shot and firing the event.
						if (health == 1) {
							state = 2;
							timer = 40;
							return;
						}
					}					
					
					timer = params[2] + (randomPercent() * params[3]/100);
				}
			}
		}
	}

	// Falling actor: drops from the top of the screen, lands on solid tiles and can
	// grab the player on the way down.
	private final void updateFlying() {
		boolean facing = params[0] == 1;
		switch (state) {
		case 0:
			flags |= (1 << 31);
			if (timer == 0) {
				flags &= ~(1 << 31);
				posY = -GameCanvas.cameraY;
				params[1] = 0;
				state = 1;
			}
			break;
			
		case 1:
			{
				if (facing) {
					setAnim(7);
				} else {
					setAnim(3);
				}
				
				// Tiles are 16 pixels (>> 12 in 8.8); x is rounded to the nearest tile edge, and
				// both tiles below must be solid to land.
				int x = (posX + 0x800) >> 12;
				int y = posY >> 12;
				
				{ 
					// Fall speed grows by 2 pixels a tick up to 12 pixels a tick.
					int dy = params[1] + 0x200;
					if (dy > 0xc00) dy = 0xc00;
					params[1] = dy;
					posY += dy;
				}

				y = posY >> 12;
				int t1 = tileAt(x-1, y+1);
				int t2 = tileAt(x, y+1);
				
				if (isSolidTile(t1))
				if (isSolidTile(t2))
				{
					Log.logTagged(type, logId, "Landing...");
					posY = (y << 12);
					state = 2;					
				}
				// scratchBox is shrunk by 8 pixels each side; the code assumes it already holds
				// this actor's box from an earlier getHitBox call.
				box[0] += 2048;
				box[1] += 2048;
				box[2] -= 2048;
				box[3] -= 2048;
				
				if (player.state != 1)
				if (boxesOverlap(box, player.getHitBox()))
				if (params[0] == 0) 				
				{
					if (player.health > 0) {
						params[0] = 1;
						player.takeDamage(0xf, 0xd);
						state = 4;
					}
				}
				
			}
			break;
			
		case 2: 
			{
				if (facing) {
					setAnim(8);
				} else {
					setAnim(4);
				}
				if (isAtFrameEnd()) {
					state = 3;
				} 
			}
			break;
			
		case 3:
			{
				setAnim(2);
				if (timer <= 0) {
					GameCanvas.removeObject(this);
				}
				return;
			}
			
		case 4:
			{
				setAnim(6);
				
				if (isAtFrameEnd()) {
					state = 1;
				}
			}
			break;
		}
		// Passing 176 pixels below the top of the screen ends the actor unless flag 2 is set.
		if (posY > -GameCanvas.cameraY + 45056) {
			if (!hasFlag(2)) {
				timer = 1;
				state = 3;
			}
		}
	}
	
	// Serializes actor state to an int array for save-state mechanism.
	// Values: obeyCode, posX, posY, slot, anim, flags, state, subState, hp, animId,
	// frame, actionStep, then params.
	final int[] saveState() {
		int size = 0;
		if (params != null) {
			size += params.length;
		}
		
		// The buffer is 12 header values followed by every entry of params; a null params gives a
		// 12-entry buffer with no params.
		int buffer[] = new int[12 + size];
		
		buffer[0] = logId;
		
		buffer[1] = posX;
		buffer[2] = posY;
		
		buffer[3] = frameOffsetX;
		
		buffer[4] = anim;
		
		buffer[5] = flags;
		buffer[6] = state;
		buffer[7] = subState;
		buffer[8] = health;
		
		buffer[9] = animId;
		buffer[10] = frame;
		buffer[11] = actionStep;
		
		// Type 37 in state 1 is saved as state 2, so a loaded copy resumes in state 2 rather than
		// repeating state 1.
		if (type == 37) {
			if (state == 1) {
				buffer[6] = 2;
			}
		}
		
		int offset = 12;
		for (int i=0; i < size; i++) {
			buffer[offset+i] = params[i];
		}
		
		return buffer;
	}
	
	// Checks whether a small box around this actor overlaps the kong's shrunk hit box.
	private boolean overlapsTarget() {
		box[0] = posX - 16;
		box[1] = posY - 16;
		box[2] = posX + 16;
		box[3] = posY + 16;
		int boxB[] = hero.getHitBox();
		
		// The kong box is shrunk by 4 pixels per side, and this actor's box is 16 units (1/16
		// pixel) around its origin, almost a point.
		boxB[0] += 1024;
		boxB[1] += 1024;
		boxB[2] -= 1024;
		boxB[3] -= 1024;
		
		if (boxesOverlap(box, boxB)) {
			return true;
		}
		return false;
	}
	
	// Moves by its velocity until it touches the kong, then triggers its event and
	// stays on the kong, blinking, for a while.
	private void updateFollow() {
		if (state == 0) {
			return;
		}
		
		// When params[7] is 0, the script runs with task looping on every tick in any active
		// state.
		if (params[7] == 0) {
			GameCanvas.taskLooped = true;
			GameCanvas.runScript();
		}
		
		switch(state) {
		case 1:
			posX += params[1];
			posY += params[2];
			if (overlapsTarget()) {
				state = 2;
				timer = 4;
			}
			
			break;
			
		case 2:
			if (overlapsTarget()) {
				if (timer == 0) {
					state = 3;
					GameCanvas.triggerEvent(params[0], 2);
					player.params[27] = 1;
					timer = 30;
					frame = 0;
					return;
				} else if ((timer & 0x1) == 0) {
					frame = 0;
				} else {
					frame = -1;
				}
				
			} else {
				frame = 0;
				state = 1;
			}
			break;
			
		case 3:
			if (timer > 15) {
				int[] box = hero.getHitBox();
				posX = (box[0] + box[2]) >> 1;
				posY = (box[1] + box[3]) >> 1;
				if ((timer & 0x1) == 0) {
					frame = 0;
				} else {
					frame = -1;					
				}
			} else {
				frame = 0;
			}
			if (timer < 0) {
				flags &= ~(1 << 23);
				state = 1;
			}
			break;
		}
	}


/**
 * Game object: position, animation state and per-type behaviour.
 */

	/** Switches to animation anim, restarting it when it changes. */
	final void setAnim(int anim) {
		if ((anim >= 0) && (animTable != null) && (animTable.animations != null) && (anim < animTable.animations.length)) {
			if (anim != animId) {
				animId = anim;
				frame = 0;
				actionStep = 0;
				frameOffsetX = 0;
				this.anim = 0;
			}

			if ((flags & 0x2000000) != 0) {
				applyFrameOffset();
			}
		} else {
			Log.logTagged(type, logId, "ERROR: Anim out of range !");
		}
	}

	private final void spawnDebris(int chance) {
		int[] box = player.getHitBox();

		// Hit box is shrunk by 1024 (4 pixels) on each side, so debris near the edge does no
		// damage.
		box[0] += 1024;
		box[1] += 1024;
		box[2] -= 1024;
		box[3] -= 1024;

		int damage = 0;
		int cx = (box[0] + box[2]) >> 1;
		int cy = (box[1] + box[3]) >> 1;

		// Gives 2 or 3 debris actors: 2 + (2 * 0..99) / 100, so the extra one needs a roll of 50
		// or more.
		int count = 2 + (2 * randomPercent()) / 100;

		for (int i = 0; i < count; i++) {
			Actor a = acquireFromPool();

			if (a == null)
				break;

			// dx falls in subState - 2560 .. subState, and dy in -subState .. +subState; swapping
			// dx and dy below spreads debris on both axes.
			int dx = subState - ((2560 * randomPercent()) / 100);
			int dy = ((subState << 1) * randomPercent()) / 100 - subState;

			if (randomPercent() < 50) {
				dx = -dx;
			}

			a.animTable = getSprite(25);
			a.state = 0;

			if (randomPercent() < chance) {
				a.setAnim(8);
			} else {
				a.setAnim(7);
			}

			if (randomPercent() < 50) {
				a.flags |= 1;
			} else {
				a.flags &= ~1;
			}

			if (randomPercent() < 50) {
				a.posX = cx + dx;
				a.posY = cy + dy;
			} else {
				a.posX = cx + dy;
				a.posY = cy + dx;
			}

			// Damage adds up only while timer is negative, and timer is reset to 20 after a hit,
			// so the player is hurt at most once every 20 ticks.
			if ((timer < 0) && isInsideBox(a.posX, a.posY, box)) {
				damage += 15;
			}
		}

		if (damage > 0) {
			player.takeDamage(damage, 15);
			timer = 20;
		}
	}

	private final void updateSpecial() {
		if (state == 1) {
			boolean retreat = (player.state == 10) && (player.animId == 29);
			retreat |= (player.state == 15) && (player.subState == 0);

			int chance = 0;

			if (retreat) {
				// While retreating, subState shrinks by 256 per tick down to 2560, and the chance
				// of anim 8 rises, e.g. subState 10240 gives (20480 - 10240) >> 7 = 80.
				if (subState > 2560) {
					subState -= 256;
					chance += (20480 - subState) >> 7;
				}
			} else {
				subState = 20480;
			}
			spawnDebris(chance);
		} else if (state == 2) {

			// At health 22 the burst resets its spread to 11520; each tick after that narrows it
			// by 512 and uses up one health point.
			if (health == 22) {
				subState = 11520;
				timer = 10;
			}

			if ((health > 1) && (player.state != 1)) {
				if (subState > 2560) {
					subState -= 512;
				}
				spawnDebris(50);
				health--;
			} else {
				state = 0;

				if (player.state == 15) {
					player.params[27] = 0;
				}
			}
		}
	}

	private boolean canReach(int maxDx, boolean wantBehind) {
		if (Actor.player.health <= 0) {
			return false;
		}

		// Reach is limited to 8192 vertically (32 pixels at 8.8 fixed point) and maxDx
		// horizontally.
		if (Math.abs(Actor.player.posY - posY) > 8192) {
			return false;
		}

		if (Math.abs(Actor.player.posX - posX) > maxDx) {
			return false;
		}

		// The XOR returns true when the behind test matches wantBehind: wantBehind true needs
		// isBehind true, and wantBehind false needs it false.
		return !wantBehind ^ isBehind(Actor.player);
	}

	/** Moves by params[0]/params[1] and runs the appear/remove state machine. */
	private void updateState2() {
		if (params != null) {
			posX += params[0];
			posY += params[1];
		}

		switch (state) {
			case 0:
				flags &= ~0x00800000;

				if (isAtFrameEnd()) {
					// A negative health removes the actor once its animation ends; otherwise
					// health is how many ticks it stays in state 2 before replaying.
					if (health < 0) {
						state = 1;
						break;
					}

					state = 2;
					timer = health;
				}
				break;

			case 1:

				if (this == hintSprite) {
					hintSprite = null;
				}

				// State 3 is not handled in the switch, so the actor stays idle after removal.
				GameCanvas.removeObject(this);
				state = 3;
				break;

			case 2:
				flags |= 0x00800000;
				if (timer < 0) {
					state = 0;
					frame = 0;
					actionStep = 0;
				}
				break;

		}
	}

	private void updateGrabZone() {
		if ((Actor.hero.posX < params[4])
				|| (Actor.hero.posX > params[6])
				|| (Actor.hero.posY < params[5])
				|| (Actor.hero.posY > params[7])) {

			if (state == 1) {
				Log.logTagged(type, logId, "MC Goes Away");

				// A negative params[8] means no target is set on enter or cleared on exit.
				if (params[8] >= 0) {
					GameCanvas.clearTarget();
				}

				carried = null;
			}

			state = 0;
			return;
		}

		if (state == 0) {
			Log.logTagged(type, logId, "MC Can Grab");

			if (params[8] >= 0) {
				GameCanvas.setTarget(params[8], -1);
			}
		}

		// Hero is carried only while it is behind this zone; carried is not cleared here when the
		// hero turns round inside the zone.
		if (Actor.hero.isBehind(this)) {
			carried = this;
		}

		state = 1;
	}

	private void setAttackHeight() {
		switch (params[31]) {
			case 1:
				subState = 11;
				break;

			case 2:
				subState = 4;
				break;

			case 3:
				subState = 3;
				break;
		}
	}

	private void onDamaged(int dmg) {
		switch (dmg) {
			case 9:
			case 10:
			case 11:
				GameCanvas.playSound(13);
				setNextState(14, 6, 0);
				timer = 8;
				break;

			case 15:
				GameCanvas.playSound(13);
				setNextState(24, 9, 0);
				timer = 16;
				break;
		}

		if (health <= 0) {
			GameCanvas.playSound(-1);

			// A params[32] of 251 keeps the current animation for the death state; any other value
			// plays anim 37.
			if (params[32] == 251) {
				startMove(animId, 2, 15);
			} else {
				startMove(37, 2, 30);
			}
		}
	}

	private void chooseAttack2() {
		flipIfBlocked(Actor.player);

		int r = randomPercent();
		int dist = Math.abs(Actor.player.posX - posX);

		// Player in state 4 with subState 17 makes this actor jump 20480 (80 pixels) to the near
		// side of the player.
		if ((Actor.player.state == 4) && (Actor.player.subState == 17)) {
			subState = 5;

			if (posX < Actor.player.posX) {
				posX = Actor.player.posX - 20480;
			} else {
				posX = Actor.player.posX + 20480;
			}

			if (params[31] != 0) {
				params[31] = 3;
			}
		} else {
			if ((Actor.player.state == 4) && (Actor.player.subState == 16)) {
				subState = 0;
				timer = 2;
			} else {
				// params[31] cycles 0 -> 1 -> 2 -> 3 -> 0; on return to 0 the player gets
				// params[23] = 1, a timer of at least 50, and a rest of 20 ticks.
				if (params[31] == 0) {
					subState = 12;
					params[31] = 1;
				} else if (params[31] == 1) {
					params[31] = 2;
					setAttackHeight();
				} else if (params[31] == 2) {
					params[31] = 3;
					setAttackHeight();
				} else if (params[31] == 3) {
					params[31] = 0;
					Actor.player.params[23] = 1;
					if (Actor.player.timer < 50) {
						Actor.player.timer = 50;
					}
					subState = 0;
					timer = 20;
				}
			}
		}

		Log.logTaggedValue(type, logId, " Choose Attack -> %d", subState);
	}

	/** Shared per-frame update for hostile AI actors. */
	private void updateAi() {
		if (state == 10) {
			setAnim(10);
			return;
		}

		// Below an HP threshold, hand over to scripted task 4.
		if (
				(GameCanvas.gameState == 8)
				&& (this.health > 0)
				&& ((this.health < 466) && (this.params[30] == 4) || (this.health < 233) && (this.params[30] == 2))
				&& (this.params[23] <= 0) && (Actor.player.animId == 31)) {
			GameCanvas.startTask(4, false);
			return;
		}

		if ((state == 3) && (timer <= 4)) {
			GameCanvas.triggerEvent(params[32], params[33]);
			return;
		}

		// Set flag bit 2, then run the state and behaviour updates.
		flags |= 0x00000004;

		if (updateState()) {
			return;
		}

		attackType = 4;

		if (updateBehavior()) {
			return;
		}

		if (state == 9) {
			if (timer > 0) {
				setAnim(2);
			} else {
				setAnim(7);
				state = 7;
				timer = -1;
			}
			return;
		}

		resolveKongOverlap();

		if (state == 6) {
			runAttack();
		}
	}

	private void runAttack() {
		switch (subState) {
			case 0:
				if ((timer > 0) || (Actor.player.params[23] > 0)) {
					setAnim(39);
				} else {
					chooseAttack2();
				}
				break;

			case 1:
				setAnim(11);
				subState = 0;
				timer = 3;
				break;

			case 2:
				setAnim(13);
				if (isAtFrameEnd()) {
					subState = 0;
					timer = 5;
				}
				break;

			case 3:
				tryHurtKong(34, 4, 10, 11);
				break;

			case 4:
				tryHurtKong(32, 2, 10, 9);
				break;

			case 5:
				tryHurtKong(19, 16, 15, 10);
				break;

			case 6:
				attackType = 2;
				setAnim(21);
				if (isAtFrameEnd()) {
					subState = 7;
				}
				// Cases 6 and 7 return early so the combo check below cannot cut short the grab
				// animation.
				return;

			case 7:
				attackType = 2;
				setAnim(23);
				return;

			case 10:
				setAnim(29);
				if (isAtFrameEnd()) {
					subState = 0;
				}
				break;

			case 11:
				tryHurtKong(33, 4, 10, 14);
				break;

			case 12:
				setAnim(38);
				if (isAtFrameEnd()) {
					setAttackHeight();
					return;
				}
				break;
		}

		// While a combo is running (params[31] > 0), each finished attack animation picks the next
		// step straight away.
		if ((params[31] > 0) && isAtFrameEnd()) {
			chooseAttack2();
		}
	}

	/** Trigger volume: on entry pushes the hero out or fires the level event. */
	private void updateHold2() {
		if (health < 0) {
			return;
		}

		updateContact();

		// params[4] of 600 marks a push-out blocker: on entry the hero is set 6400 (25 pixels)
		// outside the nearer edge.
		if (params[4] == 600) {
			if (subState == 1) {
				int[] box = getHitBox();
				int mid = (box[0] + box[2]) >> 1;
				boolean negate = false;

				if (Actor.player.posX < mid) {
					Actor.hero.posX = box[0] - 6400;
					negate = (Actor.hero.flags & 1) != 0;
				} else {
					Actor.hero.posX = box[2] + 6400;
					negate = (Actor.hero.flags & 1) == 0;
				}

				Actor.hero.takeDamage(1, negate ? 5 : 4);
			}
		} else if (subState == 1) {
			// Health counts how many entries are ignored before the event fires; a negative health
			// disables the volume (see the top of this method).
			if (health == 0) {
				if (params[4] != 0) {
					GameCanvas.triggerEvent(params[4], params[5]);
				}
			} else {
				if (health > 0) {
					health--;
				}
				state = 0;
			}
		}
	}

	/**
	 * On entry sets the target named by {@code params[4]} and {@code params[5]},
	 * or shows a hint sprite; on exit or when the timer runs out, clears the
	 * target again.
	 */
	private void updateEnterExit() {
		// Sprite hints (params[4] < 0) only run while musicOn is set.
		if (!GameCanvas.soundOn && (params[4] < 0)) {
			return;
		}

		updateContact();
		Log.logTaggedValue(type, logId, "_timer = %d", timer);

		if (subState == 1) {
			Log.logTagged(type, logId, "Enter");

			if (params[4] >= 0) {
				// Set the target and arm the exit timer.
				GameCanvas.setTarget(params[4], params[5]);
				// Exit timer counts down from params[8]; exit runs at timer 0 even while the hero
				// is still inside.
				timer = params[8];
			} else {
				hintSprite = acquireFromPool();
				if (hintSprite != null) {
					hintSprite.animTable = getSprite(29);
					hintSprite.state = 0;
					hintSprite.posX = params[6];
					hintSprite.posY = params[7];
					hintSprite.flags = params[5];
					hintSprite.health = params[8];
					hintSprite.setAnim(-params[4]);

					Log.logTaggedValue(type, logId, "Show Sprite Hint - anim = %d", -params[4]);
				}
			}
		} else if ((subState == 2) || (timer == 0)) {
			Log.logTagged(type, logId, "Exit");

			if (params[4] >= 0) {
				GameCanvas.clearTarget();
			}

			if (params[2] == 2) {
				GameCanvas.removeObject(this);
			}
		}
	}

	private void updateSavePoint() {
		if (Actor.hero.state == 1) {
			return;
		}

		updateContact();

		if (subState == 1) {
			Log.logTagged(type, logId, "Enter Save Point");

			boolean facingLeft = false;

			if (params[6] == 0) {
				facingLeft = (Actor.hero.flags & 1) != 0;
			} else if (params[6] == 1) {
				facingLeft = true;
			}

			GameCanvas.saveCheckpoint(params[4], params[5], facingLeft, params[7]);
		}
	}

	private void updateContact() {
		Actor t = target;

		// subState is 1 only on the tick of entry and 2 only on the tick of exit; it is 0
		// otherwise.
		subState = 0;

		// target must not be null here; a dead target, or one held by anything other than types
		// 8388633 or 8454176, counts as no contact.
		if ((t.health <= 0) || ((t.target != null)
				&& (t.target.type != 8388633)
				&& (t.target.type != 8454176))) {
			state = 0;
			return;
		}

		int[] box = t.getHitBox();

		if ((type == 6291467) && (params[4] == 600)) {
			box[0] = t.posX - 6144;
			box[2] = t.posX + 6144;
		} else if (state == 0) {
			// Before entry the test box is shrunk by 2048 on each side; once inside, the full box
			// is used, so the actor does not flicker between entered and exited at the edge.
			box[0] += 2048;
			box[1] += 2048;
			box[2] -= 2048;
			box[3] -= 2048;
		}

		boolean intersects = boxesOverlap(box, this.box);

		if (intersects) {
			if (state == 0) {
				// params[2] of 1 makes the volume one-shot: it is removed on first entry; 2
				// removes it on exit instead.
				if (params[2] == 1) {
					GameCanvas.removeObject(this);
				}

				subState = 1;
			}

			state = 1;
		} else {
			if (state == 1) {
				subState = 2;
			}

			state = 0;
		}
	}

	/** Picks the next movement state from the distance to the player. */
	private void updateChase4() {
		boolean behind = Actor.player.isBehind(this);
		int absDx = Math.abs(Actor.player.posX - posX);

		// Stop range is 12288..16383 in front and 18432..24575 from behind, with new random values
		// every tick.
		int range = 12288 + ((4096 * randomPercent()) / 100);

		if (behind) {
			range = 18432 + ((6144 * randomPercent()) / 100);
		}

		if (canReach(49152, true)) {
			// Player is reachable.
			if ((absDx <= 14336) && behind) {
				// params[16] keeps the chosen escape across ticks: 1 moves one way (state 8) and 2
				// the other (state 5); 0 means not chosen yet.
				if (params[16] == 0) {
					params[16] = randomPercent() < 50 ? 1 : 2;
					if ((params[16] == 2) && !hasRoom(12288 + absDx, true)) {
						params[16] = 1;
					}
				}

				if (params[16] == 1) {
					if (hasRoom(4096, false)) {
						state = 8;
					} else {
						params[16] = 0;
					}
				} else {
					if (hasRoom(4096, true)) {
						state = 5;
					} else {
						params[16] = 0;
					}
				}
			} else if (absDx <= range) {
				params[16] = 0;

				if (state == 6) {
					if ((timer < 0) && (Actor.player.target == null)) {
						state = 7;
					}
				} else {
					state = 6;
					timer = 4;
				}
			} else {
				params[16] = 0;

				if (hasRoom(4096, true)) {
					state = 5;
				} else {
					state = 4;
				}
			}
		} else {
			if (params[16] == 2) {
				if (absDx >= 4096) {
					flags ^= 1;
					setNextState(29, 4, 0);
					params[16] = 0;
				}
			} else {
				state = 4;
			}
		}
	}

	/**
	 * Whether there is at least {@code distance} of room within
	 * {@code params[14]}..{@code params[15]}, ahead or behind depending on flag
	 * and the facing bit.
	 */
	private boolean hasRoom(int distance, boolean flag) {
		// Facing bit clear with flag false, or bit set with flag true, measures room up to
		// params[15] on the right; otherwise room down from params[14] on the left.
		if (flag ^ ((flags & 1) == 0)) {
			if ((params[15] - posX) >= distance) {
				return true;
			}
		} else if ((posX - params[14]) >= distance) {
			return true;
		}

		return false;
	}

	/** Reacts when the player lands on this actor. */
	private void checkFallOver() {
		if (health <= 0) {
			return;
		}

		if (Math.abs(posY - Actor.player.posY) >= 8192) {
			return;
		}

		if (Math.abs(posX - Actor.player.posX) >= 5120) {
			return;
		}

		if (Actor.player.animId == 1 || Actor.player.animId == 12) {
			Log.logTagged(type, logId, "KK falls over me");
			takeDamage(10, 14);
		}
	}

	/** Spawns a type-40 child actor in front of this one, facing the same way. */
	private void spawnChild() {
		// Offsets are in whole pixels (posX >> 8): 16 to the side the actor faces and 15 up.
		int px = (posX >> 8) + ((flags & 1) != 0 ? 16 : -16);
		int py = (posY >> 8) - 15;
		int[] info = { px, py, sin(0), 0, 0, 0, 5, 0 };

		Actor child = new Actor(40, 14, px, py, info);
		child.flags |= flags & 1;
	}

	private void handleHit(int r) {
		if (r == 14) {
			addExplosion(posX, posY - 1024, 8);
			startMove(31, 31, -1);
		} else {
			health = 1;
		}
	}

	/** With chance params[17], turns around or sets state 10 when there is room. */
	private void decideAttack(boolean close) {
		int roll = randomPercent();

		if (roll <= params[17]) {
			if (close) {

				if (isBehind(Actor.player)) {
					if (hasRoom(8192, false)) {
						state = 10;
						timer = 4;
					}
				} else {
					if (hasRoom(8192, true)) {
						flags ^= 1;
						setNextState(29, 4, 0);
					}
				}
			} else {
				int distanceToPlayer = Math.abs(Actor.player.posX - posX);

				if ((distanceToPlayer < 13312) && hasRoom(12288 + distanceToPlayer, true)) {
					params[16] = 2;
					updateChase4();
				} else {
					if (hasRoom(16384, false)) {
						state = 10;
						timer = 8;
					} else if (hasRoom(8192, false)) {
						state = 10;
						timer = 4;
					}
				}
			}
		}
	}

	/** Per-frame update for the chasing enemy. */
	private void updateBehaviour2() {
		if (updateState()) {
			return;
		}

		checkFallOver();

		switch (state) {
			case 4:
				if (canReach(49152, false)) {
					flags ^= 1;
					setNextState(29, 4, 0);
				} else {
					setAnim(26);
					updateChase4();
				}
				break;

			case 5:
				setAnim(27);
				updateChase4();
				break;

			case 6:
				setAnim(26);
				updateChase4();
				break;

			case 7:
				setAnim(28);
				if (isAtFrameEnd()) {
					spawnChild();
					updateChase4();
				}
				break;

			case 8:
				setAnim(33);
				updateChase4();
				break;

			case 10:
				setAnim(33);
				if (timer < 0) {
					setAnim(26);
					updateChase4();
				}
				break;
		}
	}

	/** Tick actor: dispatch to per-type behaviour update. */
	final void tick2() {
		Log.logTaggedSextet(type, logId, "state = %d, sub_state = %d, anim=%d, _posX = %d, _posY = %d, _timer = %d", state,
						 subState, animId, posX >> 8, posY >> 8, timer);

		Log.logTaggedTriple(type, logId, "--anim=%d, frame = %d, time = %d", animId,
						 frame, actionStep);

		// Timer drops by one on every tick before dispatch, so a value set to N reaches 0 after N
		// ticks and goes negative after that; many checks test timer < 0.
		--timer;
		// Bits 2 and 3 are per-tick and are cleared before each update; updateAi sets bit 2 again.
		flags &= ~0x0000000C;

		switch (type) {
			case 8454176:
				updateRide();
				break;

			case 8388637:
				updateTarget();
				break;

			case 39:
				checkTargetAhead();
				break;

			case 26:
				updateFlyer();
				break;

			case 622639:
				updateBehaviour2();
				break;

			case 622635:
				updateHelper();
				break;

			case 52:
				updateSpecial();
				break;

			case 37:
				updateGrabbing();
				break;

			case 40:
				updateShot();
				break;

			case 38:
				updateTargeting();
				break;

			case 36:
				updateFollow();
				break;

			case 41:
				initAttached();
				break;

			case 65537:
				updateByState();
				break;

			case 8:
				spawnMinion();
				break;

			case 196608:
				updateFrame();
				break;

			case 20:
				updateState2();
				break;

			case 9:
				updateFlying();
				break;

			case 6291467:
				updateHold2();
				break;

			case 2097175:
				updateGrabZone();
				break;

			case 851972:
				updateByStateJack();
				break;

			case 327683:
				runStateHandler();
				break;

			case 557090:
				updateBehaviour();
				break;

			case 458754:
				updatePlayer();
				break;

			case 1671173:
				updateAi();
				break;

			case 1671175:
				updateAi3();
				break;

			case 1671174:
				updateAttacker();
				break;

			case 6291468:
				updateSavePoint();
				break;

			case 6291469:
				updateEnterExit();
				break;

			case 8388633:
				updatePhysics();
				break;

			case 4194354:
				updateSpawner();
				break;

			case 4194355:
				tryFire();
				break;

			case 524334:
				updateCrusher();
				break;

			case 8388639:
				updateChaseState();
				break;
		}

		// Types with bit 0x10000 mirror their position into params[0] and params[1] after the
		// update, so those slots hold the last position, not a velocity.
		if ((type & 0x00010000) != 0) {
			params[0] = posX;
			params[1] = posY;
		}
	}

	/** Advance animation frame by one tick. */
	final void advanceFrame() {
		if (animTable == null) {
			return;
		}

		if (actionStep < 0) {
			return;
		}

		if ((flags & 0x20000000) != 0) {
			return;
		}

		int frameLen = animTable.frameDuration(animId, frame);

		if (frameLen == 0) {
			return;
		}

		actionStep++;

		if (!(frameLen <= actionStep)) {
			return;
		}

		actionStep = 0;

		frame++;
		if (frame >= animTable.frameCount(animId)) {
			frame = 0;
			frameOffsetX = 0;
			anim = 0;
		} else if ((flags & 0x02000000) != 0) {
			applyFrameOffset();
		}
	}

	/** Draws params[2] tiles 16 pixels apart, each with its own frame counter in params[4 + i]. */
	private void drawFrames(Graphics g) {
		// sy follows posX and sx follows posY; the tiles are laid out 16 pixels apart along sy,
		// and those above -16 are skipped, with drawing stopping past 176.
		int sy = 0 + (((posX >> 8) + (GameCanvas.cameraX >> 8)) * 1) / 1;
		int sx = 0 + (((posY >> 8) + (GameCanvas.cameraY >> 8)) * 1) / 1;
		int i = 0;

		while (i < params[2]) {
			if (sy < -16) {
			} else if (sy > 176) {
				break;
			} else {
				int animToDraw = (i == params[3]) ? 2 : animId;

				int frameToDraw = params[4 + i];

				animTable.paintAnimFrame(g, animToDraw, params[4 + i], sy, sx, flags, 0, 0);

				// Tile frames do not advance while displayMode is 9, so they freeze.
				if (GameCanvas.gameState != 9) {
					frameToDraw++;
					if (frameToDraw >= animTable.frameCount(animToDraw)) {
						frameToDraw = 0;
					}
				}

				params[4 + i] = frameToDraw;
			}

			i++;
			sy += 16;
		}
	}

	/** Finds an actor on the same row that overlaps box horizontally and makes it the target. */
	private boolean findTarget(int[] box) {
		for (int k = 0; k < GameCanvas.objectCount; k++) {
			Actor other = GameCanvas.objects[k];
			boolean special = (other.type & 0x00040000) != 0;

			if ((special || (other.type == 8454176))
					&& ((other.flags & 0x00800000) == 0)
					&& (((other.flags & 0x40000000) != 0) || other.hasFlag(1))
					&& (other.health > 0)
					&& (Math.abs(posY - other.posY) <= 1024)
					&& (!special || (other.state != 7) || (other.subState == 4))) {
				// Type 8454176 gets 2048 extra width on each side; other types must have their
				// centre inside the box.
				int pad = (other.type == 8454176) ? 2048 : 0;
				if ((box[0] < (other.posX + pad)) && ((other.posX - pad) < box[2])) {
					target = other;
					return true;
				}
			}
		}

		return false;
	}

	/** Fires level events when an actor steps onto or off this object. */
	private void updateChaseState() {
		int base = (params[2] == -1) ? 4 : 0;
		int[] box = getHitBox();

		if (target != null) {
			// Target is lost once it moves 2048 or more vertically or its centre leaves the box's
			// x range; a new target is looked for before the release event fires.
			if ((Math.abs(posY - target.posY) >= 2048)
					|| !(box[0] < target.posX)
					|| target.posX >= box[2]) {
				target = null;

				if (!findTarget(box) && (params[1] >= 0)) {
					setAnim(base + 3);
					state = 2;
					subState = 0;

					GameCanvas.triggerEvent(params[0], params[2]);
				}
			}
		} else if (findTarget(box) && (params[1] >= 0)) {
			setAnim(base + 1);
			state = 2;
			subState = 1;

			GameCanvas.triggerEvent(params[0], params[1]);
			// A negative params[2] makes the press fire only once, since params[1] = -1 blocks all
			// later events.
			if (params[2] < 0) {
				params[1] = -1;
			}
		}

		switch (state) {
			case 0:
				setAnim(base + 0);
				break;

			case 1:
				setAnim(base + 2);
				break;

			case 2:
				if (isAtFrameEnd()) {
					state = subState;
				}
				break;
		}
	}

	/** Hurts a when it overlaps this actor's narrowed hit box. */
	private void attackNeighbour(Actor a) {
		if ((a == null) || (a.health <= 0)) {
			return;
		}

		int[] box = getHitBox();
		int[] boxB = a.getHitBox();

		// Box is narrowed by 2304 on each side so only close neighbours take the hit.
		box[0] += 2304;
		box[2] -= 2304;

		if (boxesOverlap(box, boxB)) {
			a.takeDamage(2, 8);
		}
	}

	/** Timed sequence: hits neighbours, releases the chain and spawns actors at set ticks. */
	private void updateGrabbing() {
		switch (state) {
			case 0:
				setAnim(0);
				resolveOverlap(dinosaur, 6144);
				break;

			case 1:
				setAnim(3);

				if (timer > 17) {
					resolveOverlap(dinosaur, 6144);
				} else {
					attackNeighbour(dinosaur);
					attackNeighbour(rival);
				}

				// Side offset of 0x800 points away from the rival; the spawns at ticks 62 and 77
				// are placed one on each side of this actor.
				int side = rival.posX < posX ? -0x800 : 0x800;

				switch (timer) {
					case 17:
						releaseChain(target);
						target = null;
						break;

					case 37:
						// Reaches three links down the target chain; target is cleared at timer
						// 17, which comes after 37 because timer counts down each tick, so it is
						// still set here.
						GameCanvas.removeObject(target.target.target);
						break;

					case 57:
						appendActor(createMarker(posX + 0, posY - 0x1000));
						break;

					case 62:
						appendActor(createMarker(posX - side, posY));
						break;

					case 77:
						appendActor(createMarker(posX + side, posY));
						break;

					case 0:
						state = 2;
						break;
				}

				break;

			case 2:
				setAnim(2);
				break;
		}
	}

	// ---- members the sections call and none of them declared ----

	/** Visibility is set each frame by updateVisibility: 3 on screen, 1 near the kong. */
	final boolean isInView(int level) {
		return visibility >= level;
	}

	private static boolean isGroundTile(int tile) {
		return isSolidTile(tile) || isPlatformTile(tile);
	}

	/** x in position units, row in tiles. */
	private static boolean isGroundAt(int x, int row) {
		return isGroundTile(tileAt(x >> 12, row));
	}

	private static boolean isFreeTile(int tile) {
		return !isBlockingTile(tile);
	}

	private static boolean isOpenTile(int tile) {
		return tile == 0;
	}

	/** A step up: ground at (x1, y1) and room at (x2, y2). */
	private static boolean canStepUp(int x1, int x2, int y1, int y2) {
		return isGroundTile(tileAt(x1, y1)) && !isBlockingTile(tileAt(x2, y2));
	}

	private boolean isPrimaryPressed() {
		return (GameCanvas.keyPressed & 0x4020) != 0;
	}

	private boolean isSecondaryPressed() {
		return (GameCanvas.keyPressed & 0x280) != 0;
	}

	private boolean isUpInput() {
		return (GameCanvas.keyHeld & 0x404) != 0;
	}

	/** The key pointing away from the facing, held or just pressed. */
	private boolean isBackPressed(boolean held) {
		return !hasSurfaceFlag(held) && ((held ? GameCanvas.keyHeld : GameCanvas.keyPressed) & 0x3050) != 0;
	}

	/** A blocking tile beside the actor on the side facing (bit 0 of faceFlags) picks, at body or head height. */
	private boolean isBlocked(boolean head, int faceFlags) {
		int col = posX + ((faceFlags & 1) == 0 ? params[10] + 256 : -params[10] - 256) >> 12;
		return isBlockedAt(col, (posY >> 12) - (head ? 1 : 0));
	}

	private static boolean isBlockedAt(int col, int row) {
		return isBlockingTile(tileAt(col, row));
	}

	/** The held block (target) meets a blocking tile on the given side. */
	private boolean facesObstacle(boolean held, int faceFlags) {
		if (held && !hasSurfaceFlag(true) && !checkTerrain(true))
			return false;
		int col = (target != null ? target : this).posX + ((faceFlags & 1) == 0 ? 6144 : -6144) >> 12;
		return isBlockingTile(tileAt(col, posY >> 12));
	}

	private boolean isWallHit() {
		return isBlocked(false, flags);
	}

	private boolean isPathClear() {
		return !isBlocked(true, flags);
	}

	final boolean isFacing(Actor other) {
		return isBehind(other);
	}

	final boolean isDisabled() {
		return (flags & 0x800000) != 0 || health <= 0;
	}

	/** No blocking tile under the hit box. */
	private boolean canStand() {
		int[] box = getHitBox();
		for (int col = box[0] >> 12; col <= box[2] - 1 >> 12; col++)
			for (int row = box[1] >> 12; row <= box[3] - 1 >> 12; row++)
				if (isBlockingTile(tileAt(col, row)))
					return false;
		return true;
	}

	private boolean reachedTop() {
		return !isLadderTile(tileAt(posX >> 12, (posY >> 12) - 1));
	}

	private static boolean layersMatch(int a, int b) {
		return a == b;
	}

	final int getLayer() {
		return attackType;
	}

	/** Plays anim, then rests in restAnim for restTicks (state 2, then 3) before taking a kind 0 hit. */
	private void startMove(int anim, int restAnim, int restTicks) {
		setAnim(anim);
		params[12] = restAnim;
		params[13] = restTicks;
		state = 2;
	}

	final void stopMoving() {
		clearSpeeds();
		flags &= ~0xC00;
	}

	private void startJump() {
		leapAhead();
	}

	private boolean checkSpecialMove() {
		if (params[27] == 1 && dinosaur.target == this) {
			params[27] = 0;
			setNextState(67, 4, 0);
			return true;
		}
		return false;
	}

	private boolean tryAttack() {
		if (attackCooldown > 0 || !isInRange(dinosaur, 8192))
			return false;
		attackCooldown = 20;
		setNextState(12, 4, 0);
		return true;
	}

	private void onStartFall() {
		setAnim(0);
	}

	private void refreshShots(boolean shotGone) {
		if (shotGone && params[26] < 0)
			params[26] = 0;
	}

	private void refreshSwing() {
		if (target != null)
			target.params[2] += (flags & 1) == 0 ? 256 : -256;
	}

	private void applyClimb(boolean start) {
		if (start)
			flags |= 0x80000;
		setAnim((flags & 0x80000) != 0 ? 17 : 3);
	}

	/** Height of the aiming arc step x, scaled by 1/scale (a parabola through 0 and scale). */
	private static int arcHeight(int x, int scale) {
		return x * (x - scale) / scale;
	}

	private static int arcOffset(int x, int shift) {
		return -(sin(x) >> 5 + shift);
	}

	private static int launchSpeedX(int angle) {
		return cos(angle);
	}

	private static int launchSpeedY(int angle) {
		return -sin(angle);
	}

	private void beginClimb() {
		setAnim(17);
		flags |= 0x80000;
	}

	private void beginHang() {
		setAnim(18);
		flags |= 0x80000;
	}

	private void dropFromLedge() {
		setNextState(24, 8, 1);
		posY += 4096;
	}

	private void updateDrop() {
		setAnim(24);
		if (!startFalling() && isAtFrameEnd())
			setNextState(3, 4, 0);
	}

	private void updateClimb() {
		setAnim(17);
		posY -= 1024;
		if (reachedTop()) {
			posY = (posY & 0xFFFFF000) - 256;
			setNextState(84, 4, 0);
		}
	}

	final void interruptAttack() {
		state = 4;
		subState = 0;
	}

	private void triggerEffect(int kind, Actor source) {
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			Actor other = GameCanvas.objects[i];
			if (other != source && other.health > 0 && other.isInView(2) && Math.abs(other.posY - source.posY) <= 8192)
				other.takeDamage(kind, 14);
		}
	}

	final void handleInput() {
		if ((GameCanvas.keyHeld & 0x1010) != 0)
			params[2] -= 64;
		if ((GameCanvas.keyHeld & 0x2040) != 0)
			params[2] += 64;
	}

	private void initAlternateState() {
		params[0] = posX;
		timer = 8;
	}

	private void checkTargetAhead() {
		if (hero != null && isBehind(hero) && Math.abs(hero.posX - posX) < 8192 && params[1] == 0) {
			params[1] = 1;
			setAnim(animId + 1 < animTable.animations.length ? animId + 1 : animId);
		}
	}

	private boolean tryPounce() {
		if (player == null || !isInRange(player, 16384))
			return false;
		setNextState(8, 7, 0);
		return true;
	}

	private void updateCommon() {
		if (attackCooldown > 0)
			attackCooldown--;
		if ((flags & 0x20000) != 0 && state == 4)
			computeTrajectory(false);
	}

	private void updateSubAction() {
		if (isAtFrameEnd()) {
			subState = 0;
			setAnim(0);
		}
	}

	private void onHitBeast(int kind) {
		GameCanvas.playSound(13);
		if (health <= 0)
			startDying(animId, 2, 100);
		else
			setNextState(animId, 4, 0);
	}
}
