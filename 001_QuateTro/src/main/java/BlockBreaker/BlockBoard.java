/*
 * Keeps the brick grid of one level and everything that changes it: loading or generating the
 * level, resolving a ball's movement against the grid, applying each brick kind's reaction to a
 * hit, and redrawing changed cells. World positions use 3584 by 1792 units per cell with the grid
 * starting 2816 and 5632 units in, which is 14 by 7 pixels per cell offset by 11 and 22 pixels at
 * 256 units per pixel. moveBall samples the ball's box with computeQuadrants and calls hitCell for
 * each touched brick. hitCell either changes a cell at once or hands work on to the chain queue
 * (processQueue), the flicker slots (updateTimers) or the spreading effect (applyEffect). Each of
 * these sets the static dirty flag so the next paint redraws only cells that differ from
 * drawnCells. loadLevel must run before paint, because it nulls boardImage and paint then rebuilds
 * the board image from the new cells.
 */
package BlockBreaker;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BlockBoard {

    /**
     * Indexed [x][y] relative to the board origin, with 0 meaning empty; paint masks values with
     * 0xff, while the game logic compares them as signed bytes.
     */
    byte[][] cells;
    /**
     * background is drawn to the screen on each paint, and SpriteSheet.canvas points at its
     * graphics while bricks are drawn; boardImage keeps the board area of background as it was
     * before any brick was drawn.
     */
    Image background, boardImage;
    static boolean dirty;
    /**
     * Value last recorded for each cell by paint, compared with cells to find the cells that need
     * redrawing.
     */
    byte[][] drawnCells;
    /**
     * Ring of (x, y, countdown) byte triples in absolute cell coordinates; head and tail wrap at
     * 256, and the three extra bytes let an entry starting at 255 stay unwrapped; an x of -1
     * closes a batch.
     */
    byte[] queue;
    /**
     * Up to 20 flickering cells in local coordinates; a timer of -1 marks a free slot, and any
     * other value counts ticks since the hit.
     */
    int[][] flickerCells;
    int[] flickerTimers;
    static boolean hasSpecial;
    static boolean levelWon;
    /**
     * Remaining hits for cells of value 4, set to 25 by loadLevel and 0 for every other cell.
     */
    static byte[][] durability;
    static int animationTicks;
    /**
     * Per-cell byte passed to Game.spawnItem when the cell is destroyed; applyEffect also reads
     * values in the 30 to 89 bands as hidden bricks.
     */
    byte[][] overlay;

    /**
     * Board position in cells (originX, originY) and board size in cells (width, height).
     */
    static int originX, originY, width, height;

    static int levelParam;
    /**
     * Counted by loadLevel as non-empty cells plus non-empty overlay entries, then recounted by
     * the first paint after a load as active bricks.
     */
    static int brickCount = 0;
    /**
     * activeCount counts non-empty cells other than 4, 16 and 17; totalCount counts every
     * non-empty cell on dirty passes, and the same set as activeCount on the first build.
     */
    static int activeCount, totalCount;
    /**
     * cooldown counts paint calls left before a value-28 brick can apply its bonus again.
     */
    static int queueHead, queueTail, cooldown;

    // Queue entries are triples (x, y, countdown); returns false if the cell is already queued
    private final boolean enqueue(int x, int y) {
        // A -1 sentinel skips the duplicate check so batches can be closed again and again, and an
        // empty ring (head equals tail) has nothing to compare against.
        if (x != -1 && queueHead != queueTail) {
            if (queueHead < queueTail) {
                for (int k = queueHead; k < queueTail; k += 3)
                    if (queue[k] == x && queue[k + 1] == y)
                        return false;
            } else {
                // Wrapped ring: k runs from head to tail plus 255 and is masked, so head 250 and
                // tail 6 check 250, 253, 0 and 3.
                for (int k = queueHead; k <= 0xff + queueTail; k += 3) {
                    // The y byte sits right after the masked x index, since an entry at 255 keeps
                    // its y at 256 without wrapping.
                    if (queue[k & 0xff] == x && queue[(k & 0xff) + 1] == y) {
                        return false;
                    }
                }

            }
        }
        // Every entry starts with countdown 2, which processQueue treats as ready to destroy.
        queue[queueTail] = (byte) x;
        queue[queueTail + 1] = (byte) y;
        queue[queueTail + 2] = 2;
        queueTail = queueTail + 3 & 0xff;
        return true;
    }

    /**
     * Puts a brick of the given type into the empty cell nearest to a random point. The square
     * radius grows from 0, and at each radius the whole grid is scanned row by row, so the first
     * empty cell found wins. If no cell within radius min(width, height) - 1 is empty, nothing is
     * placed; for an 11 by 13 board the radii run from 0 to 10.
     */
    final void placeCell(int type) {
        // The remainder takes the sign of nextInt, so Math.abs keeps the index in 0 to width - 1.
        int x = Math.abs(Game.random.nextInt() % width);
        int y = Math.abs(Game.random.nextInt() % height);
        for (int radius = 0; radius < Math.min(height, width); radius++) {
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    if (Math.abs(x - col) > radius || Math.abs(y - row) > radius || cells[col][row] != 0) {
                        continue;
                    }
                    cells[col][row] = (byte) type;
                    dirty = true;
                    return;
                }
            }
        }
    }

    /**
     * On ticks where the slot's timer is a multiple of period, replaces the cell with a value from
     * 25 to 27 that differs from the current one.
     */
    private final void flickerCell(int index, int period) {
        if (flickerTimers[index] % period == 0) {
            byte old = cells[flickerCells[index][0]][flickerCells[index][1]];
            int next = 25 + Math.abs(Game.random.nextInt() % 3);
            // Picks the next value in the cycle instead; for example, old 27 and a draw of 27 give
            // 25 + (2 + 1) % 3 = 25.
            if (next == old)
                next = 25 + Math.abs((next - 25 + 1) % 3);
            cells[flickerCells[index][0]][flickerCells[index][1]] = (byte) next;
            dirty = true;
        }
    }

    /**
     * Resolves one ball step against the grid. It returns false when the ball's box is outside the
     * board or touches no brick, and true after hitting the touched bricks and possibly bouncing.
     * hits collects, per quadrant, which side of its cell that quadrant's sample point came from.
     */
    final boolean moveBall(Ball ball) {
        int[] hits = new int[4];
        // Board-relative world coordinates of the ball box's top-left corner, with the grid's 2816
        // and 5632 offsets removed.
        int ballX = ball.posX - ball.halfSize - 2816;
        int ballY = ball.posY - ball.halfSize - 5632;
        // Actual movement since the last call, used below to back the ball out of the bricks.
        int dx = ball.posX - ball.prevX;
        int dy = ball.posY - ball.prevY;
        ball.prevX = ball.posX;
        ball.prevY = ball.posY;
        // Quick reject when the box's sample extents lie wholly left of, right of, above or below
        // the board's cell range.
        if ((ballX + ball.type) / 3584 < originX || (ballX + 256) / 3584 >= originX + width || (ballY + 256 + ball.type) / 1792 < originY || ballY / 1792 >= originY + height) {
            return false;
        }
        computeQuadrants(ball, ballX, ballY);
        // Where the same sample point was one velocity step earlier relative to the hit cell's
        // centre (cell origin plus 1792 and 896), turned into 0 to 3 by quadrantOf; hitCell uses
        // it for one-sided bricks.
        if (quadHit[0] != 0) {
            hits[0] = quadrantOf(ballX - ball.velX + 256, ballY - ball.velY + 256, quadX[0] * 3584 + 1792, quadY[0] * 1792 + 896);
        }
        if (quadHit[1] != 0) {
            hits[1] = quadrantOf(ballX - ball.velX + ball.type, ballY - ball.velY + 256, quadX[1] * 3584 + 1792, quadY[1] * 1792 + 896);
        }
        if (quadHit[2] != 0) {
            hits[2] = quadrantOf(ballX - ball.velX + 256, ballY - ball.velY + ball.type, quadX[2] * 3584 + 1792, quadY[2] * 1792 + 896);
        }
        if (quadHit[3] != 0) {
            hits[3] = quadrantOf(ballX - ball.velX + ball.type, ballY - ball.velY + ball.type, quadX[3] * 3584 + 1792, quadY[3] * 1792 + 896);
        }
        if (quadMask == 0) {
            return false;
        }
        byte savedMask = quadMask;
        int stepCount = 0;
        int lastCell = -1;
        // Binary search back to the contact point: each pass halves dx and dy, then moves back
        // while overlapping or forward when clear. For example, dx 1000 takes steps 500, 250, 125,
        // 62, 31, 15, 7, 3, 1 and 0, ten passes in all; type 3073 skips this and stays where it
        // is.
        if (ball.type != 3073 && quadMask != 0) {
            // Step the ball back by halving the movement until it no longer overlaps
            while (dx != 0 || dy != 0) {
                byte dir = (byte) (quadMask != 0 ? -1 : 1);
                dx /= 2;
                dy /= 2;
                ball.posX += dx * dir;
                ball.posY += dy * dir;
                ballX += dx * dir;
                ballY += dy * dir;
                // The prev arrays keep the last overlapping state, so the bounce uses the cells
                // actually touched even if the search ends on a clear position.
                if (quadMask != 0) {
                    savedMask = quadMask;
                    for (int k = 0; k < 4; k++) {
                        prevX[k] = quadX[k];
                        prevY[k] = quadY[k];
                        prevHit[k] = quadHit[k];
                    }

                }
                computeQuadrants(ball, ballX, ballY);
            }
        }
        // If the final position still overlaps, as it always does when the search was skipped,
        // that state is the one used.
        if (quadMask != 0) {
            savedMask = quadMask;
            for (int k = 0; k < 4; k++) {
                prevX[k] = quadX[k];
                prevY[k] = quadY[k];
                prevHit[k] = quadHit[k];
            }

        }
        // Resets the previous position so the next call's dx and dy measure only new movement.
        ball.prevX = ball.posX;
        ball.prevY = ball.posY;
        // Hits each touched brick once: quadrants 1 and 2 are skipped when they share quadrant 0's
        // cell, and 3 is skipped when it shares the cell of 1 or 2; hitCooldown sums the results,
        // where 4 marks a brick that held.
        if (prevHit[0] != 0 && prevHit[0] > 0) {
            ball.hitCooldown += hitCell(prevX[0], prevY[0], false, hits[0], ball.held, true);
        }
        if (prevHit[1] != 0 && prevHit[1] > 0 && (prevX[0] != prevX[1] || prevY[0] != prevY[1])) {
            ball.hitCooldown += hitCell(prevX[1], prevY[1], false, hits[1], ball.held, true);
        }
        if (prevHit[2] != 0 && prevHit[2] > 0 && (prevX[0] != prevX[2] || prevY[0] != prevY[2])) {
            ball.hitCooldown += hitCell(prevX[2], prevY[2], false, hits[2], ball.held, true);
        }
        if (prevHit[3] != 0 && prevHit[3] > 0 && (prevX[1] != prevX[3] || prevY[1] != prevY[3]) && (prevX[2] != prevX[3] || prevY[2] != prevY[3])) {
            ball.hitCooldown += hitCell(prevX[3], prevY[3], false, hits[3], ball.held, true);
        }
        // Power balls (3072, 3073) bounce only off bricks that held (cooldown 4 or more).
        if (ball.type != 3072 && ball.type != 3073 || ball.hitCooldown >= 4) {
            ball.bounceOff(savedMask, 3584, 1792);
        }
        return true;
    }

    static Sprite sprites;
    static byte effectType;
    static byte effectRadius;
    static byte effectY;
    static byte effectX;

    /**
     * Draws the board for one frame. The first call after loadLevel (boardImage null) saves the
     * bare board area of background into boardImage, then draws every brick with
     * SpriteSheet.canvas on background's graphics and counts the bricks. Later calls redraw only
     * when dirty, and only cells whose value differs from drawnCells. SpriteSheet.canvas is
     * pointed back at the screen graphics before returning.
     */
    final void paint(Graphics graphics, boolean full) {
        int unused = 0;
        int count19 = 0;
        int count18 = 0;
        SpriteSheet.canvas = graphics;
        if (cooldown > 0) {
            cooldown--;
        }
        // A full repaint clips to the whole 176 by 220 screen; otherwise the top 17 rows are left
        // untouched.
        if (full || Game.repaintAll) {
            SpriteSheet.canvas.setClip(0, 0, 176, 220);
            Game.repaintAll = false;
            SpriteSheet.canvas.drawImage(background, 0, 0, 0);
        } else {
            SpriteSheet.canvas.setClip(0, 17, 176, 203);
            SpriteSheet.canvas.drawImage(background, 0, 0, 0);
        }
        // Board pixel offset: 14 by 7 pixels per cell plus margins of 11 and 22, which match 2816
        // / 256 and 5632 / 256.
        int offX = originX * 14 + 11;
        int offY = originY * 7 + 22;
        if (boardImage == null) {
            boardImage = Image.createImage(width * 14, height * 7);
            drawnCells = new byte[width][height];
            activeCount = 0;
            totalCount = 0;
            brickCount = 0;
            SpriteSheet.canvas = background.getGraphics();
            Graphics boardGraphics = boardImage.getGraphics();
            boardGraphics.setClip(0, 0, width * 14, height * 7);
            // Drawing background at the negative board offset fills boardImage with exactly the
            // board area before any brick is drawn.
            boardGraphics.drawImage(background, -offX, -offY, 0);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int v = cells[x][y] & 0xff;
                    if (v > 0 && v != 4 && v != 17 && v != 16) {
                        activeCount++;
                        totalCount++;
                        brickCount++;
                    }
                    // Kinds that share artwork are remapped: 20, 21, 22 and 24 use 10; 23 uses 2;
                    // 25 to 27 use 20 to 22; 28 and 29 use 9. setAnimation then takes the value
                    // minus 1.
                    if (v == 20 || v == 21 || v == 22 || v == 24) {
                        v = 10;
                    } else if (v == 23) {
                        v = 2;
                    } else if (v == 25 || v == 26 || v == 27) {
                        v -= 5;
                    } else if (v == 28 || v == 29) {
                    	v = 9;
                    }
                    if (v > 0) {
                        SpriteSheet.canvas.setClip(0, 0, 176, 220);
                        sprites.setAnimation(v - 1);
                        sprites.draw(-x * 14 - offX, -y * 7 - offY, 0, false, false);
                    }
                    drawnCells[x][y] = (byte) v;
                }
            }
            dirty = false;
        } else if (dirty) {
            // Counts are rebuilt on each dirty pass; brickCount is left as it was.
            activeCount = 0;
            totalCount = 0;
            SpriteSheet.canvas = background.getGraphics();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int v = cells[x][y] & 0xff;
                    int old = drawnCells[x][y] & 0xff;
                    if (v > 0) {
                        totalCount++;
                        if (v != 4 && v != 17 && v != 16) {
                            activeCount++;
                        }
                    }
                    if (v == 19) {
                        count19++;
                    } else if (v == 18) {
                        count18++;
                    }
                    if (v != old) {
                        drawnCells[x][y] = (byte) v;
                        if (v == 0) {
                            // An emptied cell is restored by clipping to its 14 by 7 rectangle and
                            // drawing boardImage at the board offset, which puts the bare
                            // background back under it.
                            SpriteSheet.canvas.setClip(offX + x * 14, offY + y * 7, 14, 7);
                            SpriteSheet.canvas.drawImage(boardImage, offX, offY, 0);
                        } else {
                            SpriteSheet.canvas.setClip(0, 0, 176, 220);
                            if (v == 20 || v == 21 || v == 22 || v == 24) {
                                v = 10;
                            } else if (v == 23) {
                                v = 2;
                            } else if (v == 25 || v == 26 || v == 27) {
                                v -= 5;
                            } else if (v == 28 || v == 29) {
                            	v = 9;
                            }
                            sprites.setAnimation(v - 1);
                            sprites.draw(-x * 14 - offX, -y * 7 - offY, 0, true, false);
                        }
                    }
                }
            }
            dirty = false;
        }
        SpriteSheet.canvas = graphics;
        // levelWon is set once no 18 remains while at least one 19 exists; the counts are only
        // gathered on dirty passes.
        if (count19 > 0 && count18 == 0) {
            levelWon = true;
        }
    }

    /**
     * Queues every non-empty cell other than 4 in the square of the given radius around absolute
     * cell (x, y), clipped to the board, and returns true if any entry was newly added, since
     * enqueue rejects duplicates.
     */
    private final boolean enqueueArea(int x, int y, int radius) {
        boolean added = false;
        int lx = x - originX;
        int ly = y - originY;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (lx + dx >= 0 && lx + dx < width && ly + dy >= 0 && ly + dy < height && cells[lx + dx][ly + dy] != 0 && cells[lx + dx][ly + dy] != 4) {
                    added |= enqueue(lx + dx + originX, ly + dy + originY);
                }
            }
        }
        return added;
    }

    static SpriteSheet spriteSheet;

    /**
     * Counts calls. On the first call it adds an animation-22 sprite at each cell holding 19. From
     * the 18th call on, it destroys every 19 cell, which spawns its overlay item, adds a sprite
     * and scores 300 points; it then clears levelWon and restarts the count.
     */
    final void updateAnimation() {
        animationTicks++;
        if (animationTicks == 1) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (cells[x][y] == 19) {
                        Sprite sprite = new Sprite(spriteSheet);
                        sprite.setAnimation(22);
                        sprite.setPosition((x + originX) * 3584 + 2816, (y + originY) * 1792 + 5632);
                        Game.addSprite(sprite);
                    }
                }
            }
        } else if (animationTicks >= 18) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (cells[x][y] == 19) {
                        Game.spawnItem(overlay[x][y], (x + originX) * 3584 + 2816 + 1280, (y + originY + 1) * 1792 + 5632);
                        overlay[x][y] = 0;
                        cells[x][y] = 0;
                        dirty = true;
                        Sprite sprite = new Sprite(Game.spriteSheets[5]);
                        sprite.setPosition((x + originX) * 3584 + 2816, (y + originY) * 1792 + 5632);
                        Game.addSprite(sprite);
                        Game.score += 300L;
                    }
                }
            }
            levelWon = false;
            animationTicks = 0;
        }
    }

    /**
     * Takes absolute cell coordinates; anything off the board reads as 0, so samples outside the
     * grid count as empty.
     */
    final byte cellAt(int x, int y) {
        int lx = x - originX;
        int ly = y - originY;
        if (lx >= 0 && lx < width && ly >= 0 && ly < height) {
            return cells[lx][ly];
        }
        return 0;
    }

    // Handles a hit on the brick at board cell (x, y); returns the cooldown added to the ball
    final int hitCell(int x, int y, boolean force, int quadrant, boolean held, boolean checkPower) {
        // Forced hits destroy 2, 11, 23, 4 and 12 to 15 outright; force comes from the caller, or,
        // when checkPower is set, from ball 0 having type 3072 or above or Racket.fireTimer being
        // positive, either way only while Racket.fireDisabled is false.
        if (checkPower) {
            force = force || (Game.balls[0].type >= 3072 || Racket.fireTimer > 0) && !Racket.fireDisabled;
        }
        int hits = 0;
        // x and y are absolute, so the cell must lie on the board or the array access throws.
        switch (cells[x - originX][y - originY]) {
            // A 6 scores 600 and then falls into the plain-brick case for another 300, making 900
            // times the multiplier in all.
            case 6:
                Game.score += (long) (600 * Game.multiplier);
                // falls through: scored again as a plain brick
            case 1:
            case 9:
            case 16:
            case 17:
                {
                    // The replacement 16 is placed before this cell is cleared, so placeCell
                    // cannot choose this same cell.
                    if (cells[x - originX][y - originY] == 16) {
                        placeCell(16);
                        Game.score += 15L;
                    } else if (cells[x - originX][y - originY] == 17) {
                        Game.score += 15L;
                    } else {
                        Game.score += (long) (300 * Game.multiplier);
                    }
                    // The item appears 1280 units (5 pixels) right of the cell's left edge, at the
                    // top of the next row.
                    Game.spawnItem(overlay[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    cells[x - originX][y - originY] = 0;
                    overlay[x - originX][y - originY] = 0;
                    dirty = true;
                    Sprite sprite = new Sprite(Game.breakSheet);
                    sprite.setAnimation(0);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                    hits++;
                    Game.playSound(4, 1);
                    break;
                }
            // Two-stage bricks: unforced hits turn 23 into 11 and turn 2 or 11 into 6, and a 6
            // breaks on the next hit through the case above.
            case 2:
            case 11:
            case 23:
                if (force) {
                    if (cells[x - originX][y - originY] == 2) {
                        Game.score += (long) (600 * Game.multiplier);
                    } else {
                        Game.score += (long) (900 * Game.multiplier);
                    }
                    Game.spawnItem(overlay[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    overlay[x - originX][y - originY] = 0;
                    cells[x - originX][y - originY] = 0;
                    dirty = true;
                    Sprite sprite = new Sprite(Game.breakSheet);
                    sprite.setAnimation(0);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                    hits++;
                    Game.playSound(4, 1);
                    break;
                }
                // A non-forced hit only cracks the brick
                if (cells[x - originX][y - originY] == 23) {
                    cells[x - originX][y - originY] = 11;
                } else {
                    cells[x - originX][y - originY] = 6;
                }
                dirty = true;
                hits++;
                Game.playSound(6, 1);
                break;
            // The cell is not cleared here; it is queued with a closing sentinel, and processQueue
            // destroys it and spreads the chain.
            case 3:
                {
                    enqueue(x, y);
                    enqueue(-1, -1);
                    hits++;
                    return hits;
                }
            // Each hit lowers durability and returns 4. An unforced hit leaves the brick standing
            // while durability stays above 0 or Game.hardBricksProtected is set, so from 25 it
            // breaks on the 25th unforced hit.
            case 4:
                hits += 4;
                durability[x - originX][y - originY]--;
                if (!force && (durability[x - originX][y - originY] > 0 || Game.hardBricksProtected)) {
                    Sprite sprite = new Sprite(spriteSheet);
                    sprite.setAnimation(6);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                } else {
                    Game.spawnItem(overlay[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    Sprite sprite = new Sprite(Game.breakSheet);
                    sprite.setAnimation(0);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                    cells[x - originX][y - originY] = 0;
                    overlay[x - originX][y - originY] = 0;
                    dirty = true;
                    Game.score += (long) (900 * Game.multiplier);
                }
                Game.playSound(5, 1);
                return hits;
            case 12:
            case 13:
            case 14:
            case 15:
                // These bricks break only when hit from their open side
                if (!force && (cells[x - originX][y - originY] != 12 || (quadrant & 1) != 0) && (cells[x - originX][y - originY] != 13 || (quadrant & 1) == 0)
                        && (cells[x - originX][y - originY] != 14 || quadrant >= 2) && (cells[x - originX][y - originY] != 15 || quadrant <= 1)) {
                    // Holds and returns 4 unless forced or hit from its open side: 12 from the
                    // left (even quadrant), 13 from the right (odd), 14 from above (0 or 1), 15
                    // from below (2 or 3). A point exactly on the centre counts as left or above.
                    hits += 4;
                } else {
                    Game.spawnItem(overlay[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    Sprite sprite = new Sprite(Game.breakSheet);
                    sprite.setAnimation(0);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                    cells[x - originX][y - originY] = 0;
                    overlay[x - originX][y - originY] = 0;
                    dirty = true;
                    Game.score += (long) (750 * Game.multiplier);
                }
                Game.playSound(6, 1);
                break;
            // An 18 turns into 19; paint sets levelWon once no 18 remains.
            case 18:
                cells[x - originX][y - originY] = 19;
                dirty = true;
                Game.playSound(4, 1);
                break;
            case 20:
            case 21:
            case 22:
            case 24:
                {
                    // effectType becomes 0, 1, 2 or 4 for bricks 20, 21, 22 and 24, centred on the
                    // local cell; applyEffect then spreads it outward from radius 1.
                    effectType = (byte) (cells[x - originX][y - originY] - 20);
                    effectX = (byte) (x - originX);
                    effectY = (byte) (y - originY);
                    effectRadius = 1;
                    Game.spawnItem(overlay[x - originX][y - originY], x * 3584 + 2816 + 1280, (y + 1) * 1792 + 5632);
                    cells[x - originX][y - originY] = 0;
                    dirty = true;
                    Sprite sprite = new Sprite(Game.breakSheet);
                    sprite.setAnimation(0);
                    sprite.setPosition(x * 3584 + 2816, y * 1792 + 5632);
                    Game.addSprite(sprite);
                    cells[x - originX][y - originY] = 0;
                    overlay[x - originX][y - originY] = 0;
                    dirty = true;
                    Game.playSound(10, 1);
                    Game.score += (long) (300 * Game.multiplier);
                    break;
                }
            case 25:
            case 26:
            case 27:
                // A hit joins a free flicker slot unless the cell is already flickering; if all 20
                // slots are busy nothing happens, and hits stays 0 either way.
                for (int k = 0; k < 20; k++) {
                    if (flickerTimers[k] >= 0 && flickerCells[k][0] == x - originX && flickerCells[k][1] == y - originY) {
                        return hits;
                    }
                }
                for (int k = 0; k < 20; k++) {
                    if (flickerTimers[k] < 0) {
                        flickerTimers[k] = 0;
                        flickerCells[k][0] = x - originX;
                        flickerCells[k][1] = y - originY;
                        return hits;
                    }
                }
                break;
            case 28:
                // Held balls do not trigger this brick, and the bonus is applied again only after
                // cooldown has counted down 10 paint calls.
                if (cooldown == 0 && !held) {
                    Game.applyBonus(3, true);
                    cooldown = 10;
                }
                break;
            case 29:
                if (!held) {
                    Game.triggerSpecial();
                }
                break;
            default:
                break;
        }
        // Kinds without a case, such as 0 or 19, add nothing to the ball's hitCooldown.
        return hits;
    }

    /**
     * The brick sprite sheet and its drawing sprite are static, so only the first instance loads
     * them and later boards share them.
     */
    BlockBoard() {
        if (spriteSheet == null) {
            spriteSheet = new SpriteSheet();
            spriteSheet.loadSpriteWithFlags("/BlockBreaker/sprite_bricks", true, true, true);
            sprites = new Sprite(spriteSheet);
        }
        queue = new byte[259];
    }

    final void loadLevel(int levelIndex) {
        for (int k = 0; k < 4; k++) {
            // Four bullet slots per side are reset to -1.
            int[] shots = Racket.bulletLeftY;
            shots[k] = Racket.bulletRightY[k] = -1;
        }

        activeCount = 1;
        effectType = -1;
        hasSpecial = false;
        levelWon = false;
        animationTicks = 0;
        // A null boardImage makes the next paint rebuild the board image and counts from the new
        // cells.
        boardImage = null;
        System.gc();
        flickerCells = new int[20][2];
        flickerTimers = new int[20];
        Game.levelFactor = 100;
        for (int k = 0; k < 20; k++) {
            flickerTimers[k] = -1;
        }
        if (!Level.generated) {
            try {
                DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/BlockBreaker/levels.dat"));
                // levels.dat holds a 2-byte prefix and 4 bytes per level, followed by the level
                // records; levelOffsets gives each record's position after that table.
                inputStream.skipBytes(2 + Game.levelCount * 4 + Game.levelOffsets[levelIndex]);
                byte[] header = new byte[5];
                inputStream.readFully(header);
                // Five unsigned header bytes: origin, size and levelParam.
                originX = header[0] & 0xff;
                originY = header[1] & 0xff;
                width = header[2] & 0xff;
                height = header[3] & 0xff;
                levelParam = header[4] & 0xff;
                byte[] cellBytes = new byte[width * height];
                inputStream.readFully(cellBytes);
                cells = new byte[width][height];
                durability = new byte[width][height];
                brickCount = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // The file stores cells row by row (index x + y * width); they are copied
                        // into [x][y] order.
                        cells[x][y] = cellBytes[x + (y * width)];
                        if (cells[x][y] != 0) {
                            brickCount++;
                        }
                        if (cells[x][y] == 4) {
                            durability[x][y] = 25;
                        } else {
                            durability[x][y] = 0;
                        }
                    }
                }
                // A second grid of the same size follows and fills overlay, reusing the same
                // buffer.
                inputStream.readFully(cellBytes);
                overlay = new byte[width][height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        overlay[x][y] = cellBytes[x + (y * width)];
                        if (overlay[x][y] != 0) {
                            brickCount++;
                        }
                        // Each overlay value of 21 lowers levelFactor by 10, stopping at 20; for
                        // example, three of them give 70.
                        if (overlay[x][y] == 21) {
                            hasSpecial = true;
                            if (Game.levelFactor > 20) {
                                Game.levelFactor -= 10;
                            }
                        }
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                cells = (byte[][]) null;
            }
        } else {
            Level level = new Level();
            // Generated levels are 11 wide and 13 tall in 13x13 arrays. Here the arrays are
            // indexed [x][y], as elsewhere, and originX/originY keep
            // their previous values.
            width = 11;
            height = 13;
            cells = new byte[13][13];
            overlay = new byte[13][13];
            short filled = 0;
            // Regenerate until the level has at least 30 bricks
            while (filled < 30) {
                filled = 0;
                hasSpecial = false;
                Game.levelFactor = 100;
                level.generate();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // hitPoints and cells from Level are row-major arrays 11 entries wide.
                        overlay[x][y] = (byte) level.hitPoints[y * 11 + x];
                        if (overlay[x][y] == 21) {
                            hasSpecial = true;
                            if (Game.levelFactor > 20) {
                                Game.levelFactor -= 10;
                            }
                        }
                    }
                }
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        cells[x][y] = (byte) level.cells[y * 11 + x];
                        filled += cells[x][y] > 0 ? 1 : 0;
                    }
                }
            }
            Object unused = null;
        }
        System.gc();
    }

    /**
     * quad arrays describe the current position, the prev arrays the last overlapping position
     * found by moveBall, and quadMask holds bit 8, 4, 2 or 1 for the top-left, top-right,
     * bottom-left and bottom-right quadrant touching a brick.
     */
    int[] quadX = { 0, 0, 0, 0 };
    int[] quadY = { 0, 0, 0, 0 };
    byte[] quadHit = { 0, 0, 0, 0 };
    int[] prevX = { 0, 0, 0, 0 };
    int[] prevY = { 0, 0, 0, 0 };
    byte[] prevHit = { 0, 0, 0, 0 };
    static byte quadMask;

    /**
     * Samples a 3 by 3 set of points in the ball's box at offsets 256, halfSize and type on each
     * axis, with k = r * 3 + c and 4 the centre. Each corner is then replaced by the cell halfway,
     * rounded down, between its two neighbouring edge samples; edge columns 3 and 4 give column 3.
     * Each quadrant scans its corner, two edges and the centre, and the first non-empty cell
     * becomes its hit. If none is found, the quadrant keeps the centre cell with a hit of 0.
     */
    private final void computeQuadrants(Ball ball, int ballX, int ballY) {
        offsets[1] = ball.halfSize;
        offsets[2] = ball.type;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                int k = r * 3 + c;
                cellX[k] = (ballX + offsets[c]) / 3584;
                cellY[k] = (ballY + offsets[r]) / 1792;
                cellValues[k] = cellAt(cellX[k], cellY[k]);
            }
        }
        cellX[0] = cellX[1] + cellX[3] >> 1;
        cellY[0] = cellY[1] + cellY[3] >> 1;
        cellValues[0] = cellAt(cellX[0], cellY[0]);
        cellX[2] = cellX[1] + cellX[5] >> 1;
        cellY[2] = cellY[1] + cellY[5] >> 1;
        cellValues[2] = cellAt(cellX[2], cellY[2]);
        cellX[6] = cellX[3] + cellX[7] >> 1;
        cellY[6] = cellY[3] + cellY[7] >> 1;
        cellValues[6] = cellAt(cellX[6], cellY[6]);
        cellX[8] = cellX[5] + cellX[7] >> 1;
        cellY[8] = cellY[5] + cellY[7] >> 1;
        cellValues[8] = cellAt(cellX[8], cellY[8]);
        quadMask = 0;
        for (int r = 0; r < 4; r++) {
            byte pick = order0[r];
            quadX[0] = cellX[pick];
            quadY[0] = cellY[pick];
            if ((quadHit[0] = cellValues[pick]) != 0) {
                quadMask = 8;
                break;
            }
        }
        for (int r = 0; r < 4; r++) {
            byte pick = order1[r];
            quadX[1] = cellX[pick];
            quadY[1] = cellY[pick];
            if ((quadHit[1] = cellValues[pick]) != 0) {
                quadMask |= 4;
                break;
            }
        }
        for (int r = 0; r < 4; r++) {
            byte pick = order2[r];
            quadX[2] = cellX[pick];
            quadY[2] = cellY[pick];
            if ((quadHit[2] = cellValues[pick]) != 0) {
                quadMask |= 2;
                break;
            }
        }
        for (int r = 0; r < 4; r++) {
            byte pick = order3[r];
            quadX[3] = cellX[pick];
            quadY[3] = cellY[pick];
            if ((quadHit[3] = cellValues[pick]) != 0) {
                quadMask |= 1;
                break;
            }
        }
    }

    byte[] cellValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] cellX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[] cellY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Scan orders per quadrant: corner first, then the two adjacent edge samples, then the centre.
     */
    byte[] order0 = { 0, 1, 3, 4 };
    byte[] order1 = { 2, 1, 5, 4 };
    byte[] order2 = { 6, 7, 3, 4 };
    byte[] order3 = { 8, 5, 7, 4 };
    /**
     * offsets[0] stays 256, one pixel in from the box edge; the other two entries are set from
     * each ball.
     */
    int[] offsets = { 256, 0, 0 };

    /**
     * Returns 0 for above-left, 1 above-right, 2 below-left and 3 below-right of (cx, cy); being
     * below adds 2 and being right adds 1, and ties count as above or left.
     */
    private static final int quadrantOf(int x, int y, int cx, int cy) {
        int quad = 0;
        if (y > cy) {
            quad += 2;
        }
        if (x > cx) {
            quad++;
        }
        return quad;
    }

    /**
     * Advances each active flicker slot. The period is 2 for ticks 1 to 19, 4 for 20 to 39, 6 for
     * 40 to 59 and 10 for 60 to 79, so the flicker slows down. At tick 80 the slot is freed; if
     * the cell then shows 27 it is destroyed for 1500 points, and otherwise it keeps its last
     * value.
     */
    final void updateTimers() {
        for (int idx = 0; idx < 20; idx++) {
            if (flickerTimers[idx] >= 0) {
                flickerTimers[idx]++;
                if (flickerTimers[idx] < 20) {
                    flickerCell(idx, 2);
                } else if (flickerTimers[idx] >= 20 && flickerTimers[idx] < 40) {
                    flickerCell(idx, 4);
                } else if (flickerTimers[idx] >= 40 && flickerTimers[idx] < 60) {
                    flickerCell(idx, 6);
                } else if (flickerTimers[idx] >= 60 && flickerTimers[idx] < 80) {
                    flickerCell(idx, 10);
                } else {
                    flickerTimers[idx] = -1;
                    if (cells[flickerCells[idx][0]][flickerCells[idx][1]] == 27) {
                        Game.spawnItem(overlay[flickerCells[idx][0]][flickerCells[idx][1]], (flickerCells[idx][0] + originX) * 3584 + 2816 + 1280, (flickerCells[idx][1] + originY + 1) * 1792 + 5632);
                        cells[flickerCells[idx][0]][flickerCells[idx][1]] = 0;
                        overlay[flickerCells[idx][0]][flickerCells[idx][1]] = 0;
                        dirty = true;
                        Sprite sprite = new Sprite(Game.spriteSheets[5]);
                        sprite.setPosition((flickerCells[idx][0] + originX) * 3584 + 2816, (flickerCells[idx][1] + originY) * 1792 + 5632);
                        Game.addSprite(sprite);
                        Game.score += 1500L;
                    }
                }
            }
        }
    }

    /**
     * Handles one batch: the entries from head up to the next -1 sentinel. Each entry with
     * countdown 2 is destroyed whatever its kind, spawning its item and a sprite and scoring 150
     * times the multiplier. A 3 first queues its 3 by 3 neighbourhood; those entries land after
     * the sentinel and form the next batch, closed by a new sentinel. The chain therefore spreads
     * one ring per call.
     */
    final void processQueue() {
        int idx = queueHead;
        int anyDone = 0;
        boolean enqueued = false;
        for (; queue[idx] != -1; idx = idx + 3 & 0xff) {
            if (queue[idx + 2] == 2) {
                byte bx = queue[idx];
                byte by = queue[idx + 1];
                // The neighbour loop includes the cell itself, so a 3 always reaches enqueueArea;
                // head has not advanced yet, so entries of the current batch count as duplicates
                // and are not added again.
                if (cells[bx - originX][by - originY] == 3) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (bx + dx - originX >= 0 && bx + dx - originX < width && by + dy - originY >= 0 && by + dy - originY < height && cells[bx + dx - originX][by + dy - originY] == 3) {
                                enqueued |= enqueueArea(bx, by, 1);
                            }
                        }
                    }
                }
                // Bricks 20 to 22 start an effect here just as they do in hitCell.
                if (cells[bx - originX][by - originY] == 20 || cells[bx - originX][by - originY] == 21 || cells[bx - originX][by - originY] == 22) {
                    effectType = (byte) (cells[bx - originX][by - originY] - 20);
                    effectX = (byte) (bx - originX);
                    effectY = (byte) (by - originY);
                    effectRadius = (byte) 1;
                }
                cells[bx - originX][by - originY] = 0;
                dirty = true;
                Game.spawnItem(overlay[bx - originX][by - originY], bx * 3584 + 2816 + 1280, (by + 1) * 1792 + 5632);
                Sprite sprite = new Sprite(Game.spriteSheets[5]);
                sprite.setPosition(bx * 3584 + 2816, by * 1792 + 5632);
                Game.addSprite(sprite);
                Game.score += (150 * Game.multiplier);
                overlay[bx - originX][by - originY] = 0;
            }
            queue[idx + 2]--;
            anyDone |= queue[idx + 2] == 0 ? 1 : 0;
        }
        // head moves past the sentinel that ended the loop.
        queueHead = idx + 3 & 0xff;
        if (enqueued) {
            enqueue(-1, -1);
        }
    }

    /**
     * Advances the active effect by one step per call and plays its sound each time.
     */
    final void applyEffect() {
        if (effectType < 0) {
            return;
        }
        Game.playSound(10, 1);
        // Type 4 clears cells in the effect's row, two columns on each side per call: radius 1
        // clears x ± 1 and x ± 2, then radius 3 clears x ± 3 and x ± 4; overlay is left untouched.
        if (effectType == 4) {
            if (effectX - effectRadius >= 0) {
                cells[effectX - effectRadius][effectY] = 0;
            }
            if (effectX - effectRadius - 1 >= 0) {
                cells[effectX - effectRadius - 1][effectY] = 0;
            }
            if (effectX + effectRadius < width) {
                cells[effectX + effectRadius][effectY] = 0;
            }
            if (effectX + effectRadius + 1 < width) {
                cells[effectX + effectRadius + 1][effectY] = 0;
            }
            dirty = true;
            effectRadius += 2;
        } else {
            // Other types reveal hidden bricks inside the square radius. Overlay values from 30 +
            // 10t to 39 + 10t set the cell by offset (0 gives 1, 1 gives 2, 2 gives 23, 3 gives 3,
            // 4 to 7 give 12 to 15, 8 gives empty) and clear the overlay. Values from 60 + 10t to
            // 69 + 10t turn into cell 9 with a new overlay of 14, 13, 8 or 6. For t = 1 the bands
            // are 40 to 49 and 70 to 79.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (Math.abs(effectX - x) <= effectRadius && Math.abs(effectY - y) <= effectRadius) {
                        if (overlay[x][y] >= 30 + 10 * effectType && overlay[x][y] < 30 + 10 * (effectType + 1)) {
                            switch (overlay[x][y] - (30 + 10 * effectType)) {
                                case 0:
                                    cells[x][y] = 1;
                                    break;
                                case 1:
                                    cells[x][y] = 2;
                                    break;
                                case 2:
                                    cells[x][y] = 23;
                                    break;
                                case 3:
                                    cells[x][y] = 3;
                                    break;
                                case 4:
                                    cells[x][y] = 12;
                                    break;
                                case 5:
                                    cells[x][y] = 13;
                                    break;
                                case 6:
                                    cells[x][y] = 14;
                                    break;
                                case 7:
                                    cells[x][y] = 15;
                                    break;
                                case 8:
                                    cells[x][y] = 0;
                                    break;
                            }
                            overlay[x][y] = 0;
                            dirty = true;
                        } else if (overlay[x][y] >= 60 + 10 * effectType && overlay[x][y] < 60 + 10 * (effectType + 1)) {
                            switch (overlay[x][y] - (60 + 10 * effectType)) {
                                case 0:
                                    cells[x][y] = 9;
                                    overlay[x][y] = 14;
                                    break;
                                case 1:
                                    cells[x][y] = 9;
                                    overlay[x][y] = 13;
                                    break;
                                case 2:
                                    cells[x][y] = 9;
                                    overlay[x][y] = 8;
                                    break;
                                case 3:
                                    cells[x][y] = 9;
                                    overlay[x][y] = 6;
                                    break;
                            }
                            dirty = true;
                        }
                    }
                }
            }
            // The reveal square grows by one cell per call.
            effectRadius++;
        }
        // The effect ends once the radius exceeds both dimensions; on an 11 by 13 board a type-4
        // sweep ends when its radius reaches 15, and the others end when it reaches 14.
        if (effectRadius > width && effectRadius > height) {
            effectType = -1;
        }
    }
}
