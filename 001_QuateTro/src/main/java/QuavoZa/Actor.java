package QuavoZa;

public final class Actor {
    int[] frameTable = {
        9, 36, 13, 32, 18, 23, 19, 16, 18, 10,
        9, 32, 13, 24, 20, 14, 19, 8, 18, 3
    };
    static Actor[] animSet;
    int type;
    int flags;
    int spawnX;
    int spawnY;
    int id;
    int posX;
    int posY;
    // offset added by the current animation frame, removed again before the next one is applied
    int frameOffsetX;
    int frameOffsetY;
    int carryState;
    int state;
    int subState;
    int health;
    int time;
    AnimTable animTable;
    int anim;
    int frame;
    int actionStep;
    int[] boundsBuffer = new int[4];
    int[] scratch;
    Actor linked;
    static Actor hero;
    static Actor kong;
    static Actor boss;
    static Actor rider;
    static Actor mount;
    static Actor jack;
    static Actor companion;
    static Actor focusActor;
    static Actor lastActor;
    static Actor heldActor;
    static boolean frozen;
    static int counter;
    static int spawnCount;
    static int nextId;
    static short[] tileData;
    static boolean paused;
    static int activeCount;

    private static void addDust(int anim, Actor source) {
        Actor dust = allocate();
        if (dust != null) {
            dust.animTable = getAnimTable(25);
            dust.state = 0;
            dust.posX = source.posX;
            dust.posY = source.posY;
            if ((source.flags & 1) != 0) {
                dust.flags |= 1;
            } else {
                dust.flags &= ~1;
            }
            dust.playAnim(anim);
            Log.debug(8, "Add Dust (%d)", anim);
        }
    }

    public static final Actor createAttached(int anim, Actor owner) {
        Actor effect = new Actor(41, 15, 0, 0, null);
        effect.playAnim(anim);
        effect.linked = owner;
        effect.initAttached();
        return effect;
    }

    private static void addExplosion(int x, int y, int anim) {
        Actor explosion = allocate();
        if (explosion != null) {
            explosion.animTable = getAnimTable(25);
            explosion.state = 0;
            explosion.posX = x;
            explosion.posY = y;
            explosion.flags = 0;
            explosion.playAnim(anim);
            Log.trace(-1, -1, "Add Explosion - anim = %d", anim);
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
        for (last = this; last.linked != null; last = last.linked) {}
        last.linked = actor;
        actor.id = -1;
    }

    // true when a gap with floor beyond lies ahead, or a wall blocks the way
    private boolean updateAI() {
        int reach = scratch[10] + 1536 + 512;
        // The lookahead is the collision half-width plus 2048 (half a tile). The far probe is at
        // 12800, about three tiles out, and catches gaps that have floor beyond them.
        int frontCol = posX + ((flags & 1) == 0 ? reach : -reach) >> 12;
        int farCol = posX + ((flags & 1) == 0 ? 12800 : -12800) >> 12;
        int row = posY >> 12;
        if (!isFloorTile(tileAt(frontCol, row + 1)) && isFloorTile(tileAt(farCol, row + 1))) {
            return true;
        }
        if (isWallAt(frontCol, row)) {
            return true;
        }
        return false;
    }

    // stops at a ledge: when there is no floor ahead, snaps back to the edge and returns true
    private boolean updateWingActor() {
        if ((flags & 0x100000) != 0) {
            return false;
        }
        int reach = scratch[10] + 1536;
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
        if (handleCommonStates()) {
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
                playAnim(115);
                break;
            case 11:
                updateScript();
                break;
            case 12:
                if (frame == 0 && actionStep == 0) {
                    // The attached effect is created once, at the start of the animation, and
                    // removed when the animation ends.
                    linked = createAttached(132, this);
                }
                playAnim(133);
                if (isAnimDone()) {
                    Game.remove(linked);
                    linked = null;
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
                playAnim(67);
                // A lift is offered only when jack is idle and facing this actor, with his back to
                // jack, within two tiles horizontally, and exactly one drop-height minus half a
                // tile below.
                if (jack.state == 4 && jack.subState == 0 && (jack.flags & 0xe0000) == 0 && jack.isFacing(this) && !isFacing(jack)
                        && Math.abs(jack.posX - posX) < 8192
                        && jack.posY - posY == (drop << 12) - 2048) {
                    subState = 1;
                    // jack.scratch[27] works as a handshake. It is cleared here, and once it
                    // becomes 1, sub-state 1 drops from the ledge.
                    jack.scratch[27] = 0;
                    jack.posX = posX + 3840 * ((flags & 1) == 0 ? -1 : 1);
                    jack.setAnimState(51, 10, 0);
                    Game.clearTarget();
                    return;
                }
                if (inZone == 0 && jack.posY < posY) {
                    state = 8;
                    subState = 1;
                    posY += 4096;
                    updateDrop();
                }
                if (inZone != 0 && Game.hintId == -1) {
                    Game.showHint(2, 1);
                    Game.playSound(14);
                }
            }
        } else if (subState == 1 && jack.scratch[27] == 1) {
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
        int jackLeft = posX - jack.posX > 4608 ? 1 : 0;
        int jackRight = jack.posX - posX > 4608 ? 1 : 0;
        int jackFarLeft = posX - jack.posX > 12800 ? 1 : 0;
        int jackFarRight = jack.posX - posX > 12800 ? 1 : 0;
        if (!isFacing(jack)) {
            flags ^= 1;
            time = 8;
            setAnimState(4, 4, 0);
        } else if (jackFarLeft == 0 && jackFarRight == 0 || isNear(6144)) {
            if (jackLeft == 0 && jackRight == 0) {
                if (isAnimDone()) {
                    state = 4;
                    subState = 0;
                    time = 8;
                }
            } else if (isAnimDone()) {
                playAnim(19);
            }
        } else {
            playAnim(20);
        }
    }

    private void updateScript() {
        Game.runScript();
        if (Game.scriptDone() && state != 10) {
            state = 4;
            subState = 0;
        }
    }

    private void updateIdle() {
        // Jack counts as below only when he is at least one row lower and not in animations 0, 24,
        // 25, or 27, and this actor is not riding.
        int jackBelow = jack.posY - posY >= 4096 && jack.anim != 27 && jack.anim != 25 && jack.anim != 24 && jack.anim != 0
                && (flags & 0x100000) == 0 ? 1 : 0;
        int jackAway = Math.abs(posX - jack.posX) > 4608 ? 1 : 0;
        if (checkFalling()) {
            return;
        }
        if (checkSpecialMove()) {
            return;
        }
        tryAttack();
        playAnim(3);
        if (!isFacing(jack)) {
            flags ^= 1;
            setAnimState(4, 4, 0);
        } else if (jackBelow != 0 && jackAway == 0 || jackBelow != 0 && jackAway != 0 && isNear(3840)) {
            if (canDropDown()) {
                setAnimState(24, 9, 0);
                time = 58;
            }
        } else if (jackAway != 0) {
            if (linked != null && linked.type == 8454176 && (flags & 0x100000) == 0) {
                // step onto the platform this actor is linked to
                if (linked.state == 4) {
                    flags |= 0x100000;
                    // Offset of 7424 from the platform's centre, on the side facing the platform.
                    posX = linked.posX + ((flags & 1) == 0 ? -7424 : 7424);
                    setAnimState(86, 4, 0);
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
        posY -= frameOffsetY;
        // Each frame record spans five ints; the x and y offsets sit at positions 2 and 3. Both
        // are shifted left by 8 to match the position units.
        int frameIndex = (animTable.animStart[anim] + frame) * 5;
        frameOffsetX = animTable.frameData[frameIndex + 2] << 8;
        if ((flags & 1) != 0) {
            frameOffsetX = -frameOffsetX;
        }
        frameOffsetY = animTable.frameData[frameIndex + 3] << 8;
        if ((flags & 2) != 0) {
            frameOffsetY = -frameOffsetY;
        }
        posX += frameOffsetX;
        posY += frameOffsetY;
        // When flag 4 or 8 is set and the shifted box hits a blocking tile, that axis is rolled
        // back to its position before this call. frameOffset still holds the new value.
        if ((flags & 0xc) != 0) {
            int row = posY >> 12;
            if ((type & 0x10000) != 0) {
                int leftCol = posX - scratch[10] >> 12;
                int rightCol = posX + scratch[10] >> 12;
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
        if (linked == null) {
            if (kong.state != 7) {
                return;
            }
            if (kong.subState != 1 && kong.subState != 2 && kong.subState != 3) {
                return;
            }
            // scratch[28] stores the id of the last carrier. This stops the same actor from
            // picking kong up again right after letting go.
            if (kong.scratch[28] == id) {
                return;
            }
            // Kong must be level with or below this actor, by at most 26624 (6.5 tiles).
            if (kong.posY < posY || kong.posY - posY > 26624) {
                return;
            }
            if ((kong.flags & 1) == 0) {
                if (kong.posX - posX < -24576 || kong.posX > posX) {
                    return;
                }
                kong.posX = posX - 8192;
                carryState = 2;
            } else {
                if (kong.posX < posX || kong.posX - posX > 24576) {
                    return;
                }
                kong.posX = posX + 17920;
                carryState = 2;
            }
            // Kong is linked both ways and put in state 16 with his motion stopped. Other code
            // must break both links when releasing him.
            kong.posY = posY + 14848;
            kong.linked = this;
            linked = kong;
            kong.state = 16;
            kong.subState = 0;
            kong.stopMotion();
            kong.scratch[28] = id;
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
            targetX = posX + 50 - random();
        }
        if (posX > targetX) {
            flags &= ~1;
            scratch[2] = 1;
        } else {
            flags |= 1;
            scratch[2] = 0;
        }
    }

    private void playThenSwitch(int animId, int nextState) {
        playAnim(animId);
        subState = nextState;
        state = 0;
    }

    private final void updateFlyer() {
        flags |= 0x40000000;
        switch (state) {
            case 0:
                if (isAnimDone()) {
                    state = subState;
                }
                break;
            case 1:
                flags &= 0xbfffffff;
                playAnim(0);
                if (isAwayFromHero(posX, posY) && Game.alertLevel < 1) {
                    break;
                }
                faceHero();
                playThenSwitch(1, 4);
                break;
            case 4:
                playAnim(3);
                // Climbs with random jitter until 17920 above the home y in scratch[1]. It then
                // hovers for 50 ticks.
                if (scratch[1] - posY < 17920) {
                    posX += scratch[2] * 4 - random() % 4 << 8;
                    posY -= 1 + random() % 3 << 8;
                    break;
                }
                state = 6;
                time = 50;
                break;
            case 5:
                playAnim(3);
                if (time > 0) {
                    // Moves 1/time of the remaining distance to home each tick, so it arrives
                    // exactly when time reaches 1. It requires time > 0, which prevents division
                    // by zero.
                    posX = ((time - 1) * posX + scratch[0]) / time;
                    posY = ((time - 1) * posY + scratch[1] - 768) / time;
                    if (!isAwayFromHero(posX, posY)) {
                        faceHero();
                        state = 4;
                    }
                    break;
                }
                posX = scratch[0];
                posY = scratch[1];
                playThenSwitch(2, 1);
                break;
            case 6:
                playAnim(3);
                if (scratch[2] == 1) {
                    // Patrols within 15360 of the home x, reversing direction at each limit.
                    if (posX - scratch[0] < 15360) {
                        posX += random() % 4 << 8;
                    } else {
                        scratch[2] = 0;
                    }
                } else if (scratch[0] - posX < 15360) {
                    posX -= random() % 4 << 8;
                } else {
                    scratch[2] = 1;
                }
                posY -= -1 + random() % 3 << 8;
                // Keeps the hover height between 15360 and 20480 above home.
                if (scratch[1] - posY < 15360) {
                    posY = scratch[1] - 15360;
                }
                if (scratch[1] - posY > 20480) {
                    posY = scratch[1] - 20480;
                }
                if (time <= 0 && isAwayFromHero(scratch[0], scratch[1])) {
                    state = 5;
                    time = 30;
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
            int[] shotBox = getBounds();
            int[] targetBox = target.getBounds();
            // Kong's box shrinks by half a tile on every side. Other targets get a narrow box of
            // ±2048 around their centre and a trimmed height.
            if (target == kong) {
                targetBox[0] += 2048;
                targetBox[1] += 2048;
                targetBox[2] -= 2048;
                targetBox[3] -= 2048;
            } else {
                // Kind 0 shots use a hit box only ±768 wide.
                if (scratch[6] == 0) {
                    shotBox[0] = posX - 768;
                    shotBox[2] = posX + 768;
                }
                targetBox[0] = target.posX - 2048;
                targetBox[1] += 256;
                targetBox[2] = target.posX + 2048;
                targetBox[3] -= 256;
            }
            if (overlaps(shotBox, targetBox)) {
                if (damage >= 0) {
                    target.takeDamage(damage, kind);
                }
                Game.remove(this);
                // Shots of kind 1 are counted in jack.scratch[26]. The count must go down exactly
                // once per shot, whether the shot hits or is removed.
                if (scratch[6] == 1) {
                    jack.scratch[26]--;
                    jack.refreshShots(true);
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
        for (int n = 0; n < Game.actorCount; n++) {
            Actor other = Game.actors[n];
            // Actors with flag 0x800000 are skipped. An actor counts as a target if it has flag
            // 0x40000000 or passes the isVisible(1) test.
            if ((other.flags & 0x800000) == 0 && ((other.flags & 0x40000000) != 0 || other.isVisible(1))) {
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
        Game.remove(this);
        if (scratch[6] == 1) {
            jack.scratch[26]--;
            jack.refreshShots(true);
        }
    }

    private void updateShot() {
        // Shots of kind 1 are not removed when they go off-screen; only a wall or a hit ends them.
        if (scratch[6] != 1 && !isVisible(2)) {
            removeShot();
            return;
        }
        switch (scratch[6]) {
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
                    hitActor(kong, 1, 16);
                    break;
                }
            case 5:
                {
                    moveStraight(6);
                    hitActor(kong, 1, 20);
                    break;
                }
            default:
                break;
        }
    }

    private void moveStraight(int step) {
        scratch[7] += step;
        int dx = scratch[7];
        if ((flags & 1) == 0) {
            dx = -dx;
        }
        posX = scratch[0] + dx << 8;
        // The y offset grows by scratch[3]/scratch[2] per unit of x, a fixed slope. scratch[2]
        // must not be zero.
        posY = scratch[1] + scratch[7] * scratch[3] / scratch[2] << 8;
    }

    private void moveArc(int step) {
        scratch[7] += step;
        // nextX is computed but never read; posX on the next line repeats the same expression.
        int nextX = scratch[0] + ((flags & 1) == 0 ? scratch[7] : -scratch[7]) << 8;
        posX = scratch[0] + ((flags & 1) == 0 ? scratch[7] : -scratch[7]) << 8;
        posY = scratch[1] + arcOffset(scratch[7], 0) << 8;
    }

    private void ensureMarker() {
        if (linked == null) {
            int[] markerParams = {11, -1, -1, 0, 0, 9};
            linked = new Actor(8388618, -1, posX >> 8, (posY >> 8) - 9, markerParams);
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
            release(linked);
            linked = null;
            state = 1;
        }
    }

    private void updateCrusher() {
        switch (state) {
            case 0:
                playAnim(24);
                waitForHero(12288);
                break;
            case 1:
                playAnim(25);
                // Explosions fire once, on the first action step of the last frame.
                if (frame == animTable.frameCount(anim) - 1 && actionStep == 0) {
                    addExplosion(posX - 4096, posY - 1536, 8);
                    addExplosion(posX + 4096, posY - 1536, 8);
                }
                if (isAnimDone()) {
                    state = 2;
                }
                break;
            case 2:
                playAnim(32);
                break;
            default:
                break;
        }
    }

    private void updateHelper() {
        if (handleCommonStates()) {
            return;
        }
        switch (state) {
            case 4:
                playAnim(2);
                break;
            case 5:
                playAnim(3);
                if (health <= 0) {
                    release(linked);
                    linked = null;
                    scratch[12] = 31;
                    state = 3;
                    time = -1;
                    break;
                }
                ensureMarker();
                break;
            case 6:
                playAnim(7);
                break;
            case 7:
                playAnim(scratch[15]);
                // On frame 6, the first bomber in line with kong takes a fatal kind-13 hit. The
                // helper only removes itself if some target was hit; otherwise it goes back to
                // state 5.
                if (scratch[14] == 0 && frame == 6 && actionStep == 0) {
                    int kongX = kong.posX;
                    int kongY = kong.posY;
                    for (int n = 0; n < Game.enemyCount; n++) {
                        Actor enemy = Game.enemies[n];
                        if (enemy.type == 524334 && (enemy.flags & 0x800000) == 0 && Math.abs(kongY - enemy.posY) <= 2048
                                && Math.abs(kongX - enemy.posX) <= 32768 && kong.isFacing(enemy)) {
                            enemy.takeDamage(1000, 13);
                            scratch[14] = 1;
                            break;
                        }
                    }
                }
                if (isAnimDone()) {
                    if (scratch[14] == 0) {
                        state = 5;
                        ensureMarker();
                        break;
                    }
                    Game.remove(this);
                }
                break;
            default:
                break;
        }
    }

    private void snapToGround() {
        int row;
        // Scans down to the first ground row, then back up past any stacked ground. It rests 3840
        // into the empty row above.
        for (row = posY >> 12; row < Game.mapRows && !isGroundAt(posX, row); row++) {}
        for (; row >= 0 && isGroundAt(posX, row); row--) {}
        posY = (row << 12) + 3840;
    }

    private void pushOutOfWalls() {
        int leftCol = posX - scratch[10] >> 12;
        int rightCol = posX + scratch[10] >> 12;
        int row = posY >> 12;
        boolean leftBlocked = isBlockingTile(tileAt(leftCol, row));
        boolean rightBlocked = isBlockingTile(tileAt(rightCol, row));
        // When both sides are blocked the position is left as it is, because there is no way out.
        if (leftBlocked && rightBlocked) {
            return;
        }
        if (leftBlocked) {
            Log.trace(type, id, "Left edge => One tile to right...");
            // Pushes the actor clear of the blocked tile on that side and zeroes the horizontal
            // speed in scratch[4].
            posX = (leftCol << 12) + scratch[10] + 4352;
            scratch[4] = 0;
        }
        if (rightBlocked) {
            Log.trace(type, id, "Right edge => One tile to left...");
            posX = (rightCol << 12) - scratch[10] - 256;
            scratch[4] = 0;
        }
    }

    // returns true when the actor loses its footing and starts falling
    private boolean checkFalling() {
        int row = posY >> 12;
        // Rows more than three past the map's bottom never count as falling.
        if (row - 3 >= Game.mapRows) {
            return false;
        }
        if ((flags & 0x40000) != 0) {
            return false;
        }
        if ((flags & 0x100000) != 0) {
            // While riding, the actor stays put as long as its x lies within the linked actor's
            // bounds. Once it leaves them, the ride ends and the normal ground test applies.
            int[] rideBox = linked.getBounds();
            if (posX >= rideBox[0] && posX <= rideBox[2]) {
                return false;
            }
            flags &= ~0x100000;
            setAnimState(131, 4, 0);
        }
        if (isGroundAt(posX, row + 1)) {
            snapToGround();
            return false;
        }
        Log.trace(type, id, "Start Falling...");
        // The fall start height is kept, not reset, while kong or jack is past sub-state 2 of
        // state 7, or when the actor is already falling. Fall damage is then measured from the
        // earlier height.
        if ((this != kong || state != 7 || subState <= 2) && (this != jack || state != 7 || subState <= 2) && state != 1) {
            scratch[2] = posY;
        }
        scratch[3] = 0;
        scratch[4] = 0;
        if (this == kong) {
            scratch[18] = 0;
        }
        state = 1;
        onStartFall();
        return true;
    }

    private boolean hasHeadroom() {
        int leftCol = posX - scratch[10] >> 12;
        int rightCol = posX + scratch[10] >> 12;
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
        int reach = scratch[10] << 1;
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
        playAnim(animId);
        scratch[12] = deathType;
        scratch[13] = deathArg;
        state = 2;
        health = 0;
    }

    // applies fall damage based on the number of rows fallen since scratch[2]
    private void land() {
        // When jack has set scratch[27], the companion's landing plays the catch animations and
        // deals no fall damage.
        if (this == companion && jack != null && jack.scratch[27] == 1) {
            setAnimState(54, 12, 0);
            jack.setAnimState(53, 4, 0);
            jack.scratch[27] = 0;
            return;
        }
        // Adding 2048 (half a tile) rounds the pixel drop to the nearest row. For example, a drop
        // of 6144 gives (6144 + 2048) >> 12 = 2 rows.
        int fallRows = posY - scratch[2] + 2048 >> 12;
        scratch[11] = fallRows;
        int maxRows = 8;
        int damagePerRow = 15;
        if (Game.easyMode) {
            maxRows = 14;
            damagePerRow = 10;
        }
        // More than maxRows rows is always a fatal crash; easy mode raises the limit from 8 to 14
        // rows.
        if (fallRows > maxRows) {
            Log.trace(type, id, "Crash on landing...");
            takeDamage(1000, 1);
        } else {
            // Falls of up to half of maxRows deal no damage, since the negative amount is clamped
            // to zero in takeDamage. On normal mode a 6-row fall deals (6 - 4) * 15 = 30 damage.
            takeDamage((fallRows - (maxRows >> 1)) * damagePerRow, 2);
        }
    }

    final void takeDamage(int amount, int kind) {
        // Kind 0 removes ordinary actors at once. For the hero or companion it starts the death
        // event, only once, guarded by deathState.
        if (kind == 0) {
            if (this != hero && this != companion) {
                Game.remove(this);
            } else if (Game.deathState == 0) {
                Game.deathState = 2;
                Game.startEvent(1, this == companion ? 6 : 0);
            }
            return;
        }
        // Hitting an actor that is already dead starts its removal countdown: 100 ticks, or 10
        // when type bit 0x20000 is set. Kinds 1 and 2 (fall damage) skip this.
        if (health <= 0 && kind != 2 && kind != 1) {
            scratch[12] = 2;
            state = 3;
            if ((type & 0x20000) == 0) {
                time = 100;
            } else {
                time = 10;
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
                onHitPlayer(kind);
                break;
            case 327683:
                onHitSoldier(kind);
                break;
            case 458754:
                onHitSoldier(kind);
                break;
            case 524334:
                onHitBomber(kind);
                return;
            case 557090:
                onHitCreature(kind);
                return;
            case 622635:
                onHitArmored(kind);
                return;
            case 622639:
                onHitBeast(kind);
                return;
            case 851972:
                onHitFlyer(kind);
                return;
            case 1671173:
                onHitBossHead(kind);
                break;
            case 1671174:
                onHitBossArm(kind);
                break;
            case 1671175:
                onHitBossBody(kind);
                break;
            case 8454176:
                onHitPlatform(kind);
                break;
            default:
                break;
        }
        // Types whose handlers return early skip this countdown.
        if (health <= 0 && state == 0) {
            scratch[12] = 2;
            scratch[5] = 3;
            if ((type & 0x20000) == 0) {
                time = 100;
            } else {
                time = 10;
            }
        }
    }

    private int distanceToGround() {
        int row = posY >> 12;
        int startRow = row;
        // Counts the empty rows below. The result is 0 when the actor is standing on ground, and
        // stops at the map's bottom.
        for (; row < Game.mapRows && !isGroundAt(posX, row); row++) {}
        return row - startRow;
    }
}
