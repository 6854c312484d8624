package QuavoZa;

// One part of the Actor class: hanging and climbing, crawling, hit reactions,
// the per-frame state dispatch and the scripted creature actions.
public final class Actor {

    int type;
    int flags;
    int logId;
    int posX;
    int posY;
    int attackType;
    int state;
    int subState;
    int health;
    int timer;
    int animId;
    int frame;
    int actionStep;
    int[] params;

    Actor target;

    static Actor[] pool;

    static Actor mainActor;
    static Actor player;
    static Actor carried;
    static Actor helper;
    static Actor hintSprite;
    static Actor dinosaur;
    static Actor rival;
    static Actor companion;
    static Actor dinoTwo;

    static int difficulty;

    static int attackCooldown;

    int[] frameTable = {
            9, 36, 13, 32, 18, 23, 19, 16, 18, 10,
            9, 32, 13, 24, 20, 14, 19,  8, 18, 3
    };

    static short[] animData;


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
                    canvas.setShakeTicks(-14);
                } else {
                    timer = 0;
                    canvas.setShakeTicks(-10);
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
        if (isLedgeTile(tileAt(tx, ty + 1))) {
            ox++;
            found = true;
        }
        if (isLedgeTile(tileAt(tx - 1, ty + 1))) {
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
        int cx = (posX + 0x800 >> 12) + ((flags & 1) == 0 ? 0 : -1);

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
                canvas.setShakeTicks(20);
                snapToFloor();
                setAnimation(60, 96, 10);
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
                canvas.setShakeTicks(10);
                if (health > 0) {
                    setNextState(1, 4, 0);
                } else {
                    setAnimation(60, 96, 10);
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
                setAnimation(59, 95, 10);
                break;
            case 6:
            case 9:
                if (!startFalling()) {
                    if (health <= 0) {
                        setAnimation(59, 95, 10);
                    } else {
                        setNextState(25, 4, 0);
                        canvas.playSound(12);
                    }
                }
                break;
            case 7:
                if (!startFalling()) {
                    if (health > 0) {
                        setNextState(26, 4, 0);
                    } else {
                        setAnimation(26, 2, 10);
                    }
                    canvas.playSound(12);
                }
                break;
            case 8:
                if (health > 0) {
                    canvas.playSound(12);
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
                    setAnimation(62, 49, 10);
                }
                break;
            case 10:
                if (health <= 0) {
                    setAnimation(62, 49, 10);
                }
                break;
            case 11:
                if (health > 0) {
                    snapToFloor();
                    state = 4;
                    subState = 16;
                    flags &= ~0x2000000;
                    timer = 39;
                    canvas.playSound(12);
                } else {
                    setAnimation(47, 49, 10);
                }
                break;
            case 12:
                if (health > 0) {
                    setNextState(46, 4, 17);
                    canvas.playSound(12);
                } else {
                    setAnimation(46, 49, 10);
                }
                break;
            case 13:
                if (health <= 0) {
                    if (state == 4 || state == 5 || state == 6) {
                        setAnimation(62, 49, 10);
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
                    canvas.playSound(12);
                    // Resets helper.params[31] and helper.subState; assumes helper is set when
                    // this reaction runs.
                    helper.params[31] = 0;
                    params[23] = 1;
                    helper.subState = 0;
                } else {
                    setAnimation(70, 2, 10);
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
                        canvas.playSound(12);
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
                        canvas.playSound(12);
                        break;
                    }
                    if (state != 0) {
                        // Action 15 sets params[8] to 6 or 7, keeping the low bit; action 16
                        // clears it to 0.
                        params[8] = action == 15 ? 6 + (params[8] & 1) : 0;
                        canvas.playSound(12);
                        break;
                    }
                    break;
                }
                if (!startFalling()) {
                    setAnimation(59, 95, 10);
                }
                break;
            case 19:
                if (health <= 0) {
                    setAnimation(59, 95, 10);
                }
                break;
            case 20:
                if (health <= 0) {
                    setAnimation(59, 95, 10);
                }
                break;
            default:
                break;
        }
        if (health <= 0) {
            canvas.playSound(10);
        }
    }


    private void addMeter(int amount) {
        if (canvas.chapter == 2) {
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
                    canvas.setSpeedFast();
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
                setNextState(97, 15, canvas.chapter == 0 ? 5 : 1);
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
        canvas.setMessageIcon(-1);
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        updateAirborne2();
        companion = findTarget(companion, 0xf);
        dinoTwo = findTarget(dinoTwo, 0x10);
        // Sets flag bits 0x2, 0x4, 0x200000 and 0xC0000000 every frame; the state handlers clear
        // the ones they do not want.
        flags |= 0xc200000c;
        params[18]++;

        // While events are skipped, the living actor is clamped to a box of 1 to 10 tiles offset
        // by the canvas target.
        if (canvas.skipEvents && health > 0) {
            if (posX < 4096 - canvas.targetX) {
                posX = 4096 - canvas.targetX;
            }
            if (posX > 40960 - canvas.targetX) {
                posX = 40960 - canvas.targetX;
            }
            if (posY < 4096 - canvas.targetY) {
                posY = 4096 - canvas.targetY;
            }
            if (posY > 40960 - canvas.targetY) {
                posY = 40960 - canvas.targetY;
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
                    canvas.stopSpeed();
                }
                break;
            case 12:
                updateAiState();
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
            canvas.setInputDelay(2);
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
                if ((canvas.keyPressed & 16416) != 0) {
                    canvas.clearTarget();
                    timer = 18;
                    subState = 1;
                }
                break;
            case 1:
                setAnim(54);
                if (canvas.updateMeter()) {
                    state = 4;
                    subState = 0;
                    target = null;
                    // -8388609 is ~0x800000 and clears that bit on the carried actor.
                    carried.flags &= -8388609;
                } else if (canvas.menuState < 0) {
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
                    canvas.saveState(posX >> 8, posY >> 8, (mainActor.flags & 1) != 0, 0xcd);
                    canvas.setTarget(2, -1);
                    canvas.setMeterMode(1, 6);
                    timer = 20;
                    subState = 4;
                    canvas.skipEvents = true;
                }
                break;
            case 4:
                setAnim(56);
                if ((canvas.keyPressed & 12368) != 0) {
                    if ((canvas.keyPressed & 4112) != 0) {
                        canvas.meterAccel = -256;
                    }
                    canvas.clearTarget();
                    subState = 5;
                }
                break;
            case 5:
                setAnim(56);
                if (canvas.updateMeter() || canvas.menuState < 0) {
                    subState = 6;
                }
                break;
            case 6:
                setAnim(57);
                if (isAtFrameEnd()) {
                    state = 4;
                    subState = 0;
                    target = null;
                    canvas.removeObject(carried);
                    carried = null;
                    canvas.skipEvents = false;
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
        boolean hasCatch = dinoTwo != null
                && dinoTwo.type == 1671173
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
                        if (dinoTwo == null || dinoTwo.type != 1671173) {
                            params[17] = 0x18;
                        }
                    } else {
                        params[17] = 4;
                    }
                }
                if (checkTerrain(false) && isPathClear()) {
                    if (dinoTwo != null && dinoTwo.type != 1671173) {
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
                if (isWallHit() && dinoTwo != null && dinoTwo.type == 1671174
                        && params[16] == 1) {
                    params[17] = 5;
                }
                if (checkTerrain(false)) {
                    if (isPathClear() && dinoTwo != null) {
                        params[17] = 0x18;
                    }

                }
                if (params[17] == 4) {
                    params[17] = 0;
                }
                break;
            case 5:

                difficulty = 0;
                if (dinoTwo != null && dinoTwo.type == 1671174 && params[16] == 1) {
                    Log.logTaggedValue(type, logId, "Catch Raptor  - 3 -(%d)",
                            dinoTwo.logId);
                    target = dinoTwo;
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
                    canvas.playSound(13);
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
                canvas.setMessageIcon(1);
                if (isWallHit()) {
                    canvas.setMessageIcon(14);
                    subState = 12;
                    target.setCommand(1000, 14);
                    target = null;
                    canvas.stopSpeed();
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
                    canvas.stopSpeed();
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
                    canvas.setMeterMode(2, 4);
                }
                return;
            case 20:
                setAnim(44);
                canvas.setMessageIcon(1);
                if (canvas.updateMeter()) {
                    setCommand(15, 12);
                    target.setNextState(26, 6, 0);
                    target.timer = -1;
                    target.params[31] = 0;
                    target = null;
                    params[23] = 0;
                    params[14] = 0;
                } else if (canvas.menuState < 0) {
                    addMeter(50);
                    setNextState(45, 4, 0);
                    target.setCommand(75, 15);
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
                canvas.stopSpeed();
                return;
            case 24:
                moveAndCheck(20);
                if (isWallHit() && !tryClimbUp()) {
                    if (difficulty == 0) {
                        params[17] = 3;
                    } else if (difficulty == 1) {
                        params[17] = 4;
                    } else if ((difficulty == 2) && dinoTwo != null && dinoTwo.type == 1671174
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
                        dinoTwo.logId);
                target = dinoTwo;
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
                applyAttackEffects();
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

}
