/*
 * Models the player's racket in fixed-point field coordinates with 256 units per pixel. update
 * moves and clamps it, carries a caught ball, steps the power-up state and then moves bullets
 * through updateBullets. paint draws the bullets, the racket body and its attachments each frame.
 * updateShooting fires turret bullets into shared static slots, starts the recoil that paint plays
 * back, and arms magnetTimer, which updateBullets uses to steer every ball for one tick. The power
 * bits in powerFlags choose what is drawn and done (8 the turret and shooting, 2 the magnet, 16
 * ball steering, 16384 flicker), and update recopies them from pendingFlags at each blink step.
 */
package BlockBreaker;

import javax.microedition.lcdui.Graphics;

class Racket {

    /**
     * Returns posY plus 2048, which is 8 pixels lower in these fixed-point coordinates.
     */
    public final int getTop() {
        return posY + 2048;
    }

    /**
     * posY is rewritten by paint every frame from Game.racketBaseY or 6144, except in game states
     * 50 and 51, so writes to it from elsewhere last only until the next paint.
     */
    public int posX;
    public int posY;
    /**
     * Horizontal speed in fixed-point units per update; its sign chooses which reactor flame paint
     * draws.
     */
    int velX;
    /**
     * Fixed-point width, recomputed from Game.racketWidths[sizeIndex] (pixels) on every update.
     */
    int width;
    public int powerFlags;
    /**
     * powerFlags is overwritten with these bits when a blink step ends, so a bit cleared here
     * takes effect only then.
     */
    public int pendingFlags;
    /**
     * Counts updates within one blink step; state is 0 when idle, set to 1 or 2 by addPowerFlag
     * and stepped down by update.
     */
    int blinkTimer;
    int flickerTick;
    int state;
    static SpriteSheet racketSprite;
    static SpriteSheet magnetSprite;
    static SpriteSheet turretSprite;
    static SpriteSheet reactorSprite;
    /**
     * Animation players per racket, built on the static sheets shared by all rackets.
     */
    Sprite reactorAnim;
    Sprite magnetAnim;
    /**
     * When true, paint shows magnet animation 1 for one frame and then clears it; otherwise the
     * magnet sprite is hidden on animation 0, and turretToggle works the same way.
     */
    boolean magnetToggle;
    boolean turretToggle;
    Sprite turretAnim;
    /**
     * Ball held on the racket: update places it using its velX as an offset from posX, and
     * releaseBall launches and clears it.
     */
    Ball caughtBall;
    static boolean stickyMode = false;
    // Set by Game: a fire power's time left in ticks, and a malus that cancels forced hits.
    static int fireTimer;
    static boolean fireDisabled;
    static boolean unusedFlag = false;
    boolean bounceStart = false;
    /**
     * Recoil offset in pixels and the amount added to it on each paint.
     */
    int bounceOffset = 0;
    int bounceStep = 0;
    /**
     * Index into Game.racketWidths; outside 0..4 paint draws only the bullets.
     */
    int sizeIndex;
    public final int getLeft() {
        return posX - width / 2;
    }

    public final int getRight() {
        return posX + width / 2;
    }

    public final int getY() {
        return posY;
    }

    /**
     * Draws the racket at its current position and applies the recoil to posY. With
     * useInvertedBounce the racket is pinned at y 6144 (24 px), the sprite transform flag is set
     * and every piece is shifted by offsets based on scale; otherwise it follows Game.racketBaseY.
     */
    final void paint(Graphics g, boolean useInvertedBounce) 
  {
        // With bit 16384 set the racket flickers on a 104-tick cycle that advances only in game
        // state 5: ticks 0-11 blink (hidden while tick % 6 < 3), 12-51 hidden, 52-63 blink, 64-103
        // shown. For example tick 110 is 6 in the cycle and 110 % 6 = 2, so the racket is hidden.
        if ((powerFlags & 16384) != 0) {
            if (Game.gameState == 5) {
                flickerTick++;
            }
            if (flickerTick % 104 < 12) {
                
                if (flickerTick % 6 < 3) {
                    return;
                }
                
            }
            if (flickerTick % 104 >= 12) {
                if (flickerTick % 104 < 52) {
                    return;
                }
                if (flickerTick % 104 < 52 + 12 && flickerTick % 6 < 3) {
                    return;
                }
            }
        }
        g.setColor(16777215);
        
        // updateShooting sets offset -3 and step 1, so successive paints give -2, -1 and then 0.
        // Since posY = base - (offset << 8), the racket sits 2 px below base, then 1 px, then
        // back; the else branch stops once the offset reaches 0.
        int bounceY = 0;
        if (bounceStart) {
            bounceStart = false;
            bounceOffset += bounceStep;
            bounceY = bounceOffset << 8;
        } else if (bounceOffset != 0) {
            bounceOffset += bounceStep;
            bounceY = bounceOffset << 8;
        }
        boolean verticalFlag;
        if (useInvertedBounce) {
            verticalFlag = true;
            posY = 6144 - bounceY;
        } else {
            verticalFlag = false;
            // In game states 50 and 51 posY is left as it is, so no recoil shows there.
            if (Game.gameState != 50 && Game.gameState != 51) {
                posY = Game.racketBaseY - bounceY;
            }
        }
        // Drawn before the size check below, so bullets still show when sizeIndex is out of range.
        drawBulletMarkers(g);

        int traceColor0;
        int traceColor1;
        int traceColor2;
        // The three trace lines reverse their colour order whenever the racket is away from its
        // resting height, for example during recoil.
        if (posY == Game.racketBaseY
                || (posY == 6144 && useInvertedBounce)) {
            traceColor0 = 279807;
            traceColor1 = 1245183;
            traceColor2 = 279807;
        } else {
            traceColor0 = 1245183;
            traceColor1 = 279807;
            traceColor2 = 1245183;
        }
        // Point the shared SpriteSheet canvas at g before the paintFrame calls below.
        SpriteSheet.canvas = g;

    
        if (sizeIndex < 0 || sizeIndex >= 5) {
            return;
        }

        SpriteSheet.currentFrame = 0;

        // Pixel edges of the racket: for example posX 22528 (88 px) with a width of 60 px gives 58
        // and 118.
        int sprLeftEdge = (posX >> 8) - Game.racketWidths[sizeIndex] / 2;
        int sprRightEdge = (posX >> 8) + Game.racketWidths[sizeIndex] / 2;
        int screenTopY = posY >> 8;
        // At y 6144 the trace lines sit 2 px lower than at other heights; in both cases they are
        // inset 6 px from each edge.
        if (posY == 6144) {
            int extraEdgeShiftTop = 0;
            if (useInvertedBounce) {
                extraEdgeShiftTop = 6 * Game.scale;
            }

            g.setColor(traceColor0);
            g.drawLine(sprLeftEdge + 6,
                    screenTopY + extraEdgeShiftTop + 2,
                    sprRightEdge - 6, screenTopY + extraEdgeShiftTop + 2);
            g.setColor(traceColor1);
            g.drawLine(sprLeftEdge + 6,
                    screenTopY + 1 + extraEdgeShiftTop + 2,
                    sprRightEdge - 6,
                    screenTopY + 1 + extraEdgeShiftTop + 2);
            g.setColor(traceColor2);
            g.drawLine(sprLeftEdge + 6,
                    screenTopY + 2 + extraEdgeShiftTop + 2,
                    sprRightEdge - 6,
                    screenTopY + 2 + extraEdgeShiftTop + 2);
        } else {
            int extraEdgeShiftBottom = 0;
            if (useInvertedBounce) {
                extraEdgeShiftBottom = 6 * Game.scale;
            }

            g.setColor(traceColor0);
            g.drawLine(sprLeftEdge + 6, screenTopY + extraEdgeShiftBottom,
                    sprRightEdge - 6, screenTopY + extraEdgeShiftBottom);
            g.setColor(traceColor1);
            g.drawLine(sprLeftEdge + 6,
                    screenTopY + 1 + extraEdgeShiftBottom,
                    sprRightEdge - 6,
                    screenTopY + 1 + extraEdgeShiftBottom);
            g.setColor(traceColor2);
            g.drawLine(sprLeftEdge + 6,
                    screenTopY + 2 + extraEdgeShiftBottom,
                    sprRightEdge - 6,
                    screenTopY + 2 + extraEdgeShiftBottom);
        }
        // The flag is raised only around the sprite calls; the sizeIndex return above comes before
        // it, so the flag is never left set by an early exit.
        Game.drawingRacket = true;
        int widthExtraOffset = 0;
        if (useInvertedBounce) {
            widthExtraOffset = 3 * Game.scale;
        }
        // the smallest racket has no middle segments and no inner caps
        if (sizeIndex != 0) {
            // Middle fill is the width minus 30*scale of caps, one segment per 3 px plus one more.
            // For example width 60 at scale 1 gives 30 / 3 = 10, so 11 segments from left+15 to
            // left+45.
            int totalDynamicWidth = Game.racketWidths[sizeIndex] - 30 * Game.scale;
            int dynamicSegmentCount = totalDynamicWidth / 3;
            int segmentSpacing = 3;
            for (int segIndex = 0; segIndex < dynamicSegmentCount + 1; segIndex++) {
                if (useInvertedBounce) {
                    racketSprite.paintFrame(2, sprLeftEdge + (15 * Game.scale)
                            + segIndex * segmentSpacing + widthExtraOffset,
                            screenTopY + (2 * Game.scale), verticalFlag ? 1 : 0);
                } else {
                    racketSprite.paintFrame(2, sprLeftEdge + (15 * Game.scale)
                            + segIndex * segmentSpacing + widthExtraOffset,
                            screenTopY + (2 * Game.scale), verticalFlag ? 1 : 0);
                }
            }
            // Inner caps sit 13*scale in from the left and 15*scale in from the right; the right
            // copy passes the transform code plus 2.
            if (useInvertedBounce) {
                racketSprite.paintFrame(1, sprLeftEdge + (13 * Game.scale)
                        + widthExtraOffset, screenTopY + (2 * Game.scale),
                        verticalFlag ? 1 : 0);
                racketSprite.paintFrame(1, sprRightEdge - (15 * Game.scale)
                        + widthExtraOffset, screenTopY + (2 * Game.scale),
                        (verticalFlag ? 1 : 0) + 2);
            } else {
                racketSprite.paintFrame(1, sprLeftEdge + (13 * Game.scale)
                        + widthExtraOffset, screenTopY + (2 * Game.scale),
                        verticalFlag ? 1 : 0);
                racketSprite.paintFrame(1, sprRightEdge - (15 * Game.scale)
                        + widthExtraOffset, screenTopY + (2 * Game.scale),
                        (verticalFlag ? 1 : 0) + 2);
            }
        }
        int capExtraOffsetX = 0;
        int capExtraOffsetY = 0;
        if (useInvertedBounce) {
            capExtraOffsetX = 14 * Game.scale;
            capExtraOffsetY = 1 * Game.scale;
        }
        // Outer caps use frame 0 at the left edge and 13*scale in from the right, with the right
        // copy again at transform plus 2.
        if (useInvertedBounce) {
            racketSprite.paintFrame(0, sprLeftEdge + capExtraOffsetX,
                    screenTopY + capExtraOffsetY, verticalFlag ? 1 : 0);
            racketSprite.paintFrame(0,
                    sprRightEdge - (13 * Game.scale) + capExtraOffsetX,
                    screenTopY + capExtraOffsetY,
                    (verticalFlag ? 1 : 0) + 2);
        } else {
            racketSprite.paintFrame(0, sprLeftEdge + capExtraOffsetX,
                    screenTopY + capExtraOffsetY, verticalFlag ? 1 : 0);
            racketSprite.paintFrame(0,
                    sprRightEdge - (13 * Game.scale) + capExtraOffsetX,
                    screenTopY + capExtraOffsetY,
                    (verticalFlag ? 1 : 0) + 2);
        }
        int baseAttachY = 0;
        if (useInvertedBounce) {
            baseAttachY = -3 * Game.scale;
        }
        // The flame goes on the trailing side: moving right draws animation 1 at the left end,
        // moving left draws animation 0 at the right end, and a still racket draws none. The shift
        // binds looser than +, so each whole sum is converted to fixed point.
        if (velX > 0) {
            reactorAnim.setAnimation(1);
            reactorAnim.setPosition(
                    sprLeftEdge + 3 * Game.scale << 8, screenTopY + 5 * Game.scale + baseAttachY << 8);
            reactorAnim.draw(0, 0, 0, true, false);
        }
        if (velX < 0) {
            reactorAnim.setAnimation(0);
            reactorAnim.setPosition(
                    sprRightEdge - 4 * Game.scale << 8, screenTopY + 5 * Game.scale + baseAttachY << 8);
            reactorAnim.draw(0, 0, 0, true, false);
        }
        // Magnet: the same sprite is drawn at both ends, the right one with draw flag 2.
        if ((powerFlags & 2) != 0) {
            if (magnetToggle) {
                magnetAnim.visible = true;
                magnetAnim.setAnimation(1);
                magnetToggle = false;
            } else {
                magnetAnim.visible = false;
                magnetAnim.setAnimation(0);
            }
            magnetAnim.setPosition(
                    sprLeftEdge << 8, screenTopY - 1 * Game.scale + baseAttachY << 8);
            magnetAnim.draw(0, 0, 0, true, false);
            magnetAnim.setPosition(
                    sprRightEdge - 12 * Game.scale << 8, screenTopY - 1 * Game.scale
                    + baseAttachY << 8);
            magnetAnim.draw(0, 0, 2, true, false);
            // Beams of (width - 30*scale) / 3 * scale px reach inward from each end only once
            // animation 2 reaches frame 3; on any other animation four lines span the whole
            // racket. For example width 60 at scale 1 gives 10 px beams.
            if (magnetAnim.animIndex == 2) {
                if (magnetAnim.frameIndex >= 3) {
                    int beamLength =
                            (Game.racketWidths[sizeIndex] - 30 * Game.scale) / 3 * Game.scale;
                    if (beamLength > 0) {
                        g.setColor(-384457);
                        g.drawLine(
                                sprLeftEdge + 12, screenTopY - 1,
                                sprLeftEdge + 12 + beamLength,
                                screenTopY - 1 + baseAttachY);
                        g.setColor(-384457);
                        g.drawLine(
                                sprRightEdge - 12 - beamLength,
                                screenTopY - 1,
                                sprRightEdge - 12,
                                screenTopY - 1 + baseAttachY);
                        g.setColor(-27036);
                        g.drawLine(
                                sprLeftEdge + 12, screenTopY, sprLeftEdge
                                + 12 + beamLength, screenTopY + baseAttachY);
                        g.setColor(-27036);
                        g.drawLine(
                                sprRightEdge - 12 - beamLength, screenTopY,
                                sprRightEdge - 12, screenTopY + baseAttachY);
                        g.setColor(-206081);
                        g.drawLine(
                                sprLeftEdge + 12,
                                screenTopY + 1,
                                sprLeftEdge + 12 + beamLength,
                                screenTopY + 1 + baseAttachY);
                        g.setColor(-206081);
                        g.drawLine(
                                sprRightEdge - 12 - beamLength,
                                screenTopY + 1,
                                sprRightEdge - 12,
                                screenTopY + 1 + baseAttachY);
                        g.setColor(-4115911);
                        g.drawLine(
                                sprLeftEdge + 12,
                                screenTopY + 2,
                                sprLeftEdge + 12 + beamLength,
                                screenTopY + 2 + baseAttachY);
                        g.setColor(-4115911);
                        g.drawLine(
                                sprRightEdge - 12 - beamLength,
                                screenTopY + 2,
                                sprRightEdge - 12,
                                screenTopY + 2 + baseAttachY);
                    }
                }
            } else {
                g.setColor(-384457);
                g.drawLine(sprLeftEdge + 12, screenTopY - 1,
                        sprRightEdge - 13 + 1, (screenTopY - 1) + baseAttachY);
                g.setColor(-27036);
                g.drawLine(sprLeftEdge + 12, screenTopY,
                        sprRightEdge - 13 + 1, screenTopY + baseAttachY);
                g.setColor(-206081);
                g.drawLine(sprLeftEdge + 12, screenTopY + 1,
                        sprRightEdge - 13 + 1, (screenTopY + 1) + baseAttachY);
                g.setColor(-4115911);
                g.drawLine(sprLeftEdge + 12, screenTopY + 2,
                        sprRightEdge - 13 + 1, (screenTopY + 2) + baseAttachY);
            }
        }
        // Turret pieces sit 4*scale above the top, at 3*scale in from the left and 12*scale in
        // from the right.
        if ((powerFlags & 8) != 0) {
            if (turretToggle) {
                turretAnim.visible = true;
                turretAnim.setAnimation(1);
                turretToggle = false;
            } else {
                turretAnim.visible = false;
                turretAnim.setAnimation(0);
            }
            turretAnim.setPosition(sprLeftEdge + 3 * Game.scale << 8,
                    screenTopY - 4 * Game.scale + baseAttachY << 8);
            turretAnim.draw(0, 0, 0, true, false);
            turretAnim.setPosition(sprRightEdge - 12 * Game.scale << 8,
                    screenTopY - 4 * Game.scale + baseAttachY << 8);
            turretAnim.draw(0, 0, 2, true, false);
        }
        Game.drawingRacket = false;
    }

    /**
     * Only with turret bit 8 set: each live bullet (Y > 0) whose pixel row is above 22 is drawn as
     * a 6 px yellow line flanked by two red ones.
     */
    private final void drawBulletMarkers(Graphics g) {
        if ((powerFlags & 8) == 0) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (bulletLeftY[i] > 0) {
                if ((bulletLeftY[i] >> 8) > 22) {
                    g.setColor(255, 255, 0);
                    g.drawLine(bulletLeftX[i] >> 8, bulletLeftY[i] >> 8,
                            bulletLeftX[i] >> 8, (bulletLeftY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (bulletLeftX[i] >> 8),
                            bulletLeftY[i] >> 8,
                            1 + (bulletLeftX[i] >> 8),
                            (bulletLeftY[i] >> 8) + 5);
                    g.drawLine(-1 + (bulletLeftX[i] >> 8),
                            bulletLeftY[i] >> 8,
                            -1 + (bulletLeftX[i] >> 8),
                            (bulletLeftY[i] >> 8) + 5);
                }
            }
            if (bulletRightY[i] > 0) {
                if ((bulletRightY[i] >> 8) > 22) {
                    g.setColor(255, 255, 0);
                    g.drawLine(bulletRightX[i] >> 8, bulletRightY[i] >> 8,
                            bulletRightX[i] >> 8,
                            (bulletRightY[i] >> 8) + 5);
                    g.setColor(255, 0, 0);
                    g.drawLine(1 + (bulletRightX[i] >> 8),
                            bulletRightY[i] >> 8,
                            1 + (bulletRightX[i] >> 8),
                            (bulletRightY[i] >> 8) + 5);
                    g.drawLine(-1 + (bulletRightX[i] >> 8),
                            bulletRightY[i] >> 8,
                            -1 + (bulletRightX[i] >> 8),
                            (bulletRightY[i] >> 8) + 5);
                }
            }
        }
    }
    static int tickCounter = 0;
    static int currentLevel = -1;
    /**
     * Set to 10 by updateShooting and counted down once per updateBullets. Balls are steered only
     * on the tick it equals 10, and update keeps a caught ball in its lower position while it is
     * above 0.
     */
    static int magnetTimer = 0;
    /**
     * True only while updateBullets looks up and hits a cell for a bullet.
     */
    static boolean hitInProgress = false;

    /**
     * A slot fires only when both its sides are free (-1) and 200 ms have passed since the last
     * shot. lastShotTime is refreshed on firing, so at most one bullet leaves per call even though
     * all four slots are visited.
     */
    final void updateShooting() {
        int i = 0;
        if ((powerFlags & 8) != 0) {
            for (i = 0; i < 4; i++) {
                if (bulletLeftY[i] == -1 && bulletRightY[i] == -1
                        && System.currentTimeMillis() - lastShotTime > 200) {
                    Game.playSound(8, 1);
                    lastShotTime = System.currentTimeMillis();
                    int racketLeft = (posX >> 8) - Game.racketWidths[sizeIndex] / 2;

                    int racketRight = (posX >> 8) + Game.racketWidths[sizeIndex] / 2;
                    // Spawn x is 5 px in from the left edge or 8 px in from the right edge; sides
                    // alternate through shootLeft, and only the chosen side's Y is set, with the
                    // right side 10 px lower.
                    bulletLeftX[i] = racketLeft + 5 << 8;
                    bulletRightX[i] = racketRight - 8 << 8;
                    shootLeft = !shootLeft;
                    bulletLeftY[i] = -1;
                    bulletRightY[i] = -1;
                  
                    if (shootLeft)
                        bulletLeftY[i] = posY - 6;
                    else
                        bulletRightY[i] = posY - 6 + (10<<8);

                    bounceStart = true;
                    bounceOffset = -3;
                    bounceStep = 1;
                }
            }
        }
        // Bit 16 arms ball steering when the timer is idle, unless the magnet bit 2 is set and
        // Game.session holds a caught ball.
        if ((this.powerFlags & 16) != 0) {
            if (magnetTimer == 0) {
                if ((powerFlags & 2) == 0 || Game.session.caughtBall == null) {
                    magnetTimer = 10;  
                }
            }
        }
    }

    /**
     * Four bullet slots per side, shared by all rackets and recreated by each constructor. A Y of
     * -1 marks a free slot; a fresh 0 counts as free only after the next updateBullets turns it
     * into -1.
     */
    static int bulletLeftX[];
    static int bulletLeftY[];
    static int bulletRightX[];
    static int bulletRightY[];
    static long lastShotTime = 0, elapsed;
    static boolean shootLeft = false;

    /**
     * Steers balls when steering is armed, counts magnetTimer down, then moves each live bullet
     * and checks it against the level grid.
     */
    private final void updateBullets() {


        if (magnetTimer == 10) {
            // steer every ball towards the racket, keeping its speed
            for (int i = 0; i < Game.ballCount; i++) {

                int dx = Game.session.posX - Game.balls[i].posX;
                int dy = Game.session.posY - Game.balls[i].posY;

                // Components are shifted down 4 bits before squaring to keep the sum within int
                // range, and the root is shifted back, so the length loses up to 4 bits of
                // precision.
                int vecLength = Game.sqrt((dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4)) << 4;

                int speed = Game.sqrt(Game.balls[i].velX * Game.balls[i].velX + Game.balls[i].velY * Game.balls[i].velY);

                // A ball exactly on the target returns from the whole method, so that tick skips
                // the timer countdown and all bullet movement.
                if (vecLength == 0) {
                    return;
                }

                // Scales the direction to the ball's old speed: for example dx 0, dy 16000 and
                // speed 1000 give length 16000 and a velocity of (0, 1000).
                int _velX = (dx * speed) / vecLength;
                int _velY = (dy * speed) / vecLength;

                Game.balls[i].velX = _velX;
                Game.balls[i].velY = _velY;
            }
        }
        if (magnetTimer > 0) {
            magnetTimer--;
        }

        // Bullets rise 1792 (7 px) per tick. Grid cells start at 2816, 5632 (11, 22 px) and
        // measure 3584 by 1792 (14 by 7 px); for example x 10000, y 20000 maps to column 2, row 8.
        for (int i = 0; i < 4; i++) {
            if (bulletLeftY[i] > 0)
            {
                bulletLeftY[i] -= 1792;

                int X = (bulletLeftX[i] - (8 * 352)) / 3584;
                int Y = (bulletLeftY[i] - (32 * 176)) / 1792;

                byte cell = Game.level.cellAt(X, Y);
                hitInProgress = true;
                // Any cell above 0 stops the bullet and frees its slot; cell 4 is hit with the
                // second argument false, every other one with true, and empty cells let the bullet
                // fly on.
                if (cell > 0 && cell != 4) {
                    Game.level.hitCell(X, Y, true, 0, false, false);
                    bulletLeftY[i] = -1; //reuse bullet position
                } else if (cell > 0 && cell == 4) {
                    Game.level.hitCell(X, Y, false, 0, false, false);
                    bulletLeftY[i] = -1; //reuse bullet position
                }
                hitInProgress = false;
            } else {
                bulletLeftY[i] = -1;
            }

            if (bulletRightY[i] > 0)
            {
                bulletRightY[i] -= 1792;

                int X = (bulletRightX[i] - (8 * 352)) / 3584;
                int Y = (bulletRightY[i] - (32 * 176)) / 1792;

                byte cell = Game.level.cellAt(X, Y);
                hitInProgress = true;
                if (cell > 0 && cell != 4) {
                    Game.level.hitCell(X, Y, true, 0, false, false);
                    bulletRightY[i] = -1; //reuse bullet position
                } else if (cell > 0 && cell == 4) {
                    Game.level.hitCell(X, Y, false, 0, false, false);
                    bulletRightY[i] = -1; //reuse bullet position
                }
                hitInProgress = false;
            } else {
                bulletRightY[i] = -1;
            }
        }
    }

    /**
     * Ignores a flag when any of its bits is already active. Otherwise it sets the flag in both
     * masks and starts the blink steps at state 1 for flags of 32 or more, or at state 2 for
     * smaller ones.
     */
    final void addPowerFlag(int flag) {
        if ((flag & powerFlags) != 0) {
            return;
        }
        pendingFlags |= flag;
        powerFlags |= flag;
        if (flag >= 32) {
            state = 1;
        } else {
            state = 2;
        }
        blinkTimer = 0;
    }

    /**
     * Speed cap shrinks with width: for 60 px it is 2560 - 360 = 2200. From rest a press gives
     * 512, later presses add 1024, so pressing right gives 512, 1536, then 2200 (capped). Pressing
     * against the motion only subtracts 1024; it does not reverse at once.
     */
    final void accelerate(boolean isRightDirection) {
        int maxSpeed = 2560 - Game.racketWidths[sizeIndex] * 6;
        if (isRightDirection) {
            if (velX == 0) {
                velX = 512;
            } else {
                velX += 1024;
            }
            if (velX > maxSpeed) {
                velX = maxSpeed;
            }
        } else {
            if (velX == 0) {
                velX = -512;
            } else {
                velX -= 1024;
            }
            if (velX < -maxSpeed) {
                velX = -maxSpeed;
            }
        }
    }

    /**
     * The argument is ignored; only velX is zeroed.
     */
    private final void stopMovement(boolean _cond) {
        velX = 0;
    }

    Racket() {
        bulletLeftX = new int[4];
        bulletLeftY = new int[4];
        bulletRightX = new int[4];
        bulletRightY = new int[4];
        // 22528 is the midpoint of the 2816..42240 field bounds that update uses.
        posX = 22528;
        posY = Game.racketBaseY;
        sizeIndex = 2;
        width = Game.racketWidths[sizeIndex] << 8;
        // Sheets are static and loaded only while still null, so all rackets share them.
        if (reactorSprite == null) {
            reactorSprite = new SpriteSheet();
            reactorSprite.loadSpriteWithFlags("/BlockBreaker/reactor", true, true, false);
        }
        if (racketSprite == null) {
            racketSprite = new SpriteSheet();
            racketSprite.loadSprite("/BlockBreaker/racket_new", true);
        }
        if (magnetSprite == null) {
            magnetSprite = new SpriteSheet();
            magnetSprite.loadSprite("/BlockBreaker/magnet", true);
        }
        if (turretSprite == null) {
            turretSprite = new SpriteSheet();
            turretSprite.loadSprite("/BlockBreaker/turret", true);
        }
        reactorAnim = new Sprite(reactorSprite);
        magnetAnim = new Sprite(magnetSprite);
        turretAnim = new Sprite(turretSprite);
        magnetToggle = false;
        turretToggle = false;
        flickerTick = 0;
    }

    /**
     * Updates the caught ball first, then the blink step, then movement and clamping, and finally
     * bullets.
     */
    final void update() 
    {
        if (caughtBall != null) {
            // Keeps the caught ball inside 2816..42240 by shrinking its offset, leaving it 1 px
            // inside on the right.
            if (posX + caughtBall.velX + caughtBall.halfSize >= 42240) {
                caughtBall.velX = 42240 - posX - caughtBall.halfSize - 256;
            }
            if (posX + caughtBall.velX - caughtBall.halfSize < 2816) {
                caughtBall.velX = 2816 - posX + caughtBall.halfSize;
            }
            caughtBall.posX = posX + caughtBall.velX;
            // Types 3072 and 3073 sit 4 px higher with their own animation unless steering is
            // active or stickyMode is on; every other type rests at posY - halfSize + 512.
            if (((caughtBall.type != 3072) && (caughtBall.type != 3073)) || (magnetTimer > 0) || stickyMode) {
                caughtBall.posY = posY - caughtBall.halfSize + 512;
            } else {
                if (caughtBall.type == 3072) {
                    caughtBall.sprite.setAnimation(2);
                } else {
                    caughtBall.sprite.setAnimation(6);
                }
                caughtBall.posY = posY - caughtBall.halfSize - 512;
            }
        }
        // The width is refreshed before the move, so a size change is clamped to the field in this
        // same tick.
        width = Game.racketWidths[sizeIndex] << 8;
        // Every 11 updates the state steps down: 2 goes to 1 when pending lacks bit 1, anything
        // else goes to 0, and powerFlags is recopied from pendingFlags each time.
        if (state != 0) {
            if (++blinkTimer > 10) {
                blinkTimer = 0;
                if (state == 2 && (pendingFlags & 1) == 0) {
                    state = 1;
                } else {
                    state = 0;
                }
                powerFlags = pendingFlags;
            }
        }
        posX += velX;
        if (posX - width / 2 < 2816) {
            posX = (width / 2) + 2816;
            stopMovement(false);
        }
        if (posX + width / 2 > 42240) {
            posX = 42240 - width / 2;
            stopMovement(true);
        }
        // With no movement key held, speed is dropped after this move, so movement lasts only
        // while a key is down.
        if (Game.moveKeyState == 0 && velX != 0) {
            velX = 0;
        }
        updateBullets();
    }

    /**
     * Needs a caught ball. The horizontal push is proportional to the ball's offset from the
     * centre, reaching speed at the very edge (offset width/2), plus a quarter of the racket's
     * velocity.
     */
    final void releaseBall() {
        caughtBall.velY = caughtBall.speed;
        caughtBall.deflectFromPaddle((caughtBall.posX - posX) * 2
                * caughtBall.speed / width, velX >> 2, true);
        caughtBall = null;
    }
}
