/*
 * Runs one breakout game on a canvas. update() starts a display thread that calls tick and
 * repaints about every 50 ms, and a WorkQueue thread that calls back into processWorkItem. The
 * board, the racket, the ball array and the game state are static and shared with BlockBoard,
 * Racket and Ball, so the constructor resets them before a new game starts. Input reaches the loop
 * only through the key flags set by keyPressed and keyReleased. Leaving, by soft key, demo time,
 * last level or lost ball, goes through end(), which hands control back to the launcher.
 */
package BlockBreaker;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import SellaNia.cMIDlet;

/**
 * The game's canvas and loop. Loading runs as WorkQueue items 0 to 10; then each tick moves the
 * racket, the balls, the falling capsules and the board. Positions are 8.8 fixed point, as in the
 * classes it drives. gameState: 0 loading, 5 playing, 50 level cleared, 51 last ball lost.
 */
class Game extends Canvas implements Runnable {
    static boolean condensedFont;
    static boolean alwaysCache;
    static boolean useUpperCacheSlots;
    /**
     * Two hundred slots, all freed and emptied by the constructor at the start of each game.
     */
    static Image[] imageCache = new Image[200];
    static boolean[] cacheSlotFree = new boolean[200];
    static int scale = 1;
    static long score;
    /**
     * Score multiplier for caught capsules: 1 at each level start, doubled by capsule 10 up to 8
     * (1, 2, 4, 8).
     */
    static int multiplier;
    static int hitFlag;
    static int levelNumber;
    static BlockBoard level;
    /**
     * A percentage applied by ballSpeed(); 100 keeps the base speed.
     */
    static int levelFactor;
    static int gameState;
    static SpriteSheet ballSheet;
    static SpriteSheet breakSheet;
    // frame (walls and top bar), capsules, font, level-cleared banner, game-over banner, explosion
    static SpriteSheet[] spriteSheets = new SpriteSheet[6];
    static final String[] sheetNames = { "frame", "items", "font", "cleared", "gameover", "explosion" };
    // sound played when a ball hits a wall
    static int[] wallEffects = { 7 };
    /**
     * A sound id set by other classes on a wall hit; tick plays it at most once per tick and then
     * clears it.
     */
    static int wallEffect;
    static int effectIndex;
    static Random random = new Random();
    /**
     * 170 pixels in 8.8 fixed point.
     */
    static int racketBaseY = 170 << 8;
    /**
     * Five widths, matching the 0 to 4 range that applyBonus keeps session.sizeIndex in.
     */
    static int[] racketWidths = { 28, 34, 40, 50, 60 };
    static Racket session;
    /**
     * At most 12 balls; a split stops adding balls once fewer than two slots remain.
     */
    static Ball[] balls = new Ball[12];
    /**
     * Only balls[0] to balls[ballCount - 1] are live; a lost ball is replaced by the last live
     * one.
     */
    static int ballCount;
    static boolean resetSpeed;
    static boolean demoMode;
    static boolean repaintAll;
    static boolean drawingRacket;
    static boolean hardBricksProtected;
    // bit 1 left, bit 2 right
    static int moveKeyState;
    static int levelCount;
    static int[] levelOffsets;
    // the next loading item; 11 when all are done
    static int workId;
    /**
     * Falling capsules, added by spawnItem and removed when caught or when they pass the racket
     * line.
     */
    static Vector items = new Vector();
    static Vector effects = new Vector();
    static Player player;

    WorkQueue workQueue;
    Thread thread;
    boolean running;
    boolean paused;
    /**
     * Set by a key press and consumed by the next tick, so one press fires or releases once.
     */
    boolean fireKey;
    boolean leaveKey;
    // play time used, against the demo time the launcher hands over in cMIDlet.counter
    long playMillis;

    Game() {
        // Statics outlive a game: a new one starts with a free image cache and sheets loaded anew.
        for (int i = 0; i < 200; i++) {
            cacheSlotFree[i] = true;
            imageCache[i] = null;
        }
        Racket.racketSprite = Racket.magnetSprite = Racket.turretSprite = Racket.reactorSprite = null;
        BlockBoard.spriteSheet = null;
        // Equal head and tail mean an empty brick queue; tick only calls processQueue when they
        // differ.
        BlockBoard.queueHead = BlockBoard.queueTail = 0;
        score = 0;
        levelNumber = 0;
        gameState = 0;
        // Workid 0 makes the first tick enqueue loading item 0.
        workId = 0;
        moveKeyState = 0;
        setFullScreenMode(true);
    }

    /** Start and resume: the first call shows the canvas and starts the loop and the loading. */
    final void update() {
        paused = false;
        // The thread is null only on the first call; later calls just clear paused.
        if (thread == null) {
            Display.getDisplay(BlockBreakerApp.midlet).setCurrent(this);
            workQueue = new WorkQueue(this);
            workQueue.start3();
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Pause: the loop stops ticking until update() is called again. */
    final void paint() {
        paused = true;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        // The loop also exits once the app holds a different Game, so a replaced game stops its
        // own thread.
        while (running && BlockBreakerApp.instance != null && BlockBreakerApp.instance.game == this) {
            long now = System.currentTimeMillis();
            if (!paused) {
                tick((int) (now - last));
                repaint();
                serviceRepaints();
            }
            // Last advances even on paused passes, so time spent paused is never added to
            // playMillis.
            last = now;
            try {
                // Aims at 50 ms per pass: a tick that took 12 ms sleeps 38; one that took 45 ms or
                // more still sleeps 5.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
            } catch (Exception e) {
            }
        }
        // The work queue is stopped only after the loop has ended, so no loading item runs for a
        // finished game.
        workQueue.stop();
    }

    /** Leaves the game back to the launcher's confirm screen. */
    private final void end() {
        // Cleared before destroy so the run loop ends on its next check.
        running = false;
        BlockBreakerApp.instance.destroy(true);
    }

    private final void tick(int elapsed) {
        // While loading, the current item is enqueued again on each tick; processWorkItem advances
        // workId only on success, so a failed item is retried on the next tick.
        if (gameState == 0) {
            if (workId == 11) {
                gameState = 5;
            } else {
                workQueue.enqueue(workId);
            }
            return;
        }
        // Loading ticks return above, so only ticks after loading count against the demo time.
        playMillis += elapsed;
        if (leaveKey || playMillis > cMIDlet.counter) {
            end();
            return;
        }
        if (gameState == 50) {
            // the racket flies off the top, then the next level loads
            session.posY -= 1024;
            if (session.posY < 0) {
                // After the last level the game ends; otherwise only item 10 (the level) reloads,
                // and the sheets and racket are kept.
                if (++levelNumber >= levelCount) {
                    end();
                } else {
                    workId = 10;
                    gameState = 0;
                }
            }
            return;
        }
        if (gameState == 51) {
            // One pixel per tick; the game ends once the racket is 230 pixels down, below the
            // 220-pixel screen.
            session.posY += 256;
            if (session.posY > 230 << 8) {
                end();
            }
            return;
        }
        // Both bits can be set at once; left then right acceleration are then both applied.
        if ((moveKeyState & 1) != 0) {
            session.accelerate(false);
        }
        if ((moveKeyState & 2) != 0) {
            session.accelerate(true);
        }
        if (fireKey) {
            fireKey = false;
            if (session.caughtBall != null) {
                session.releaseBall();
            } else {
                session.updateShooting();
            }
        }
        session.update();
        // The ball held on the racket is skipped here.
        for (int i = 0; i < ballCount; i++) {
            Ball ball = balls[i];
            if (ball == session.caughtBall) {
                continue;
            }
            ball.update();
            level.moveBall(ball);
            // Only a ball moving down can hit the racket, so a ball already bouncing up is not
            // deflected again.
            if (ball.velY > 0 && ball.collidesWith(session)) {
                if ((session.powerFlags & 2) != 0 && session.caughtBall == null) {
                    // the catch power holds the ball at its offset from the racket centre
                    session.caughtBall = ball;
                    // Velx holds the ball's offset from the racket centre while it is caught.
                    ball.velX = ball.posX - session.posX;
                } else {
                    // The sideways value grows with the distance from the racket centre: 0 at the
                    // centre and speed at half a racket width. The racket's own velX / 4 is added
                    // to it.
                    ball.deflectFromPaddle((ball.posX - session.posX) * 2 * ball.speed / session.width, session.velX >> 2, true);
                }
            }
            // The loss line depends on the ball type: type 2304 gives 178 + 9 = 187 pixels.
            if ((ball.posY >> 8) >= 178 + (ball.type >> 8)) {
                // The last live ball moves into this slot and i is decremented, so that ball is
                // still updated this tick.
                balls[i--] = balls[--ballCount];
            }
        }
        // Walks backwards so that removeElementAt does not skip the next capsule.
        for (int i = items.size() - 1; i >= 0; i--) {
            Block item = (Block) items.elementAt(i);
            if (item.intersects(session)) {
                items.removeElementAt(i);
                // The capsule kind comes from its animation index: index 0 or 1 gives kind 1, and
                // index 4 or 5 gives kind 3.
                applyBonus(item.sprite.animIndex / 2 + 1, false);
            } else if ((item.posY >> 8) >= 178) {
                items.removeElementAt(i);
            }
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((Sprite) effects.elementAt(i)).finished) {
                effects.removeElementAt(i);
            }
        }
        if (BlockBoard.queueHead != BlockBoard.queueTail) {
            level.processQueue();
        }
        level.updateTimers();
        level.applyEffect();
        if (BlockBoard.levelWon) {
            level.updateAnimation();
        }
        if (wallEffect != 0) {
            playSound(wallEffect, 1);
            wallEffect = 0;
        }
        // Fire balls last 250 ticks, about 12.5 seconds at 50 ms per tick; the ball type then goes
        // back to 2304.
        if (Racket.fireTimer > 0 && --Racket.fireTimer == 0) {
            setBallType(2304);
        }
        // A lost last ball is checked first, so it counts as a loss even if the last brick fell in
        // the same tick.
        if (ballCount == 0) {
            gameState = 51;
        } else if (BlockBoard.activeCount == 0) {
            gameState = 50;
        }
    }

    /** Runs loading item 0 to 10 for the WorkQueue; false asks it to retry the item later. */
    final boolean processWorkItem(int item) {
        // Items other than workId are leftovers of the per-tick enqueueing; true lets the queue
        // drop them.
        if (item != workId) {
            return true;
        }
        try {
            if (item == 0) {
                ballSheet = loadSheet("ball");
            } else if (item == 1) {
                breakSheet = loadSheet("break");
            } else if (item < 8) {
                spriteSheets[item - 2] = loadSheet(sheetNames[item - 2]);
            } else if (item == 8) {
                session = new Racket();
            } else if (item == 9) {
                level = new BlockBoard();
                // levels.dat starts with the level count and each level's data offset
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/BlockBreaker/levels.dat"));
                levelCount = in.readShort();
                levelOffsets = new int[levelCount];
                for (int i = 0; i < levelCount; i++) {
                    levelOffsets[i] = in.readInt();
                }
                in.close();
            } else {
                level.loadLevel(levelNumber);
                // Null cells mean the level is not ready yet; false keeps workId so it is tried
                // again.
                if (level.cells == null) {
                    return false;
                }
                startLevel();
            }
        } catch (Exception e) {
            return false;
        }
        workId = item + 1;
        return true;
    }

    /** Called when the WorkQueue stops: a queued item is dropped instead of run. */
    static final void stopWork(int item) {
        if (item == workId) {
            // -1 matches no item, so processWorkItem ignores whatever is still queued.
            workId = -1;
        }
    }

    private static final SpriteSheet loadSheet(String name) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadSprite("/BlockBreaker/" + name, true);
        return sheet;
    }

    /** A new board image, the racket back on its base line and one ball held on it. */
    private static final void startLevel() {
        // The board background is screen-sized (176 x 220) and drawn once per level, not once per
        // frame.
        level.background = Image.createImage(176, 220);
        Graphics g = level.background.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        // Sheets paint through the static canvas; paint(Graphics) points it back at the screen
        // each frame.
        SpriteSheet.canvas = g;
        spriteSheets[0].paintFrame(0, 0, 0, 0);
        spriteSheets[0].paintFrame(1, 0, 22, 0);
        spriteSheets[0].paintFrame(1, 165, 22, 2);
        items.removeAllElements();
        effects.removeAllElements();
        // 22528 is 88 pixels in 8.8, the middle of the 176-pixel-wide screen.
        session.posX = 22528;
        session.posY = racketBaseY;
        session.velX = 0;
        session.powerFlags = session.pendingFlags = session.state = 0;
        Racket.fireTimer = Racket.magnetTimer = 0;
        multiplier = 1;
        resetSpeed = true;
        // The new ball starts at the racket with zero velocity and is caught, so fire releases it.
        balls[0] = new Ball(session.posX, racketBaseY, 0, 0);
        ballCount = 1;
        session.caughtBall = balls[0];
    }

    protected final void paint(Graphics g) {
        SpriteSheet.canvas = g;
        g.setClip(0, 0, 176, 220);
        if (gameState == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.setColor(0xffffff);
            g.drawRect(37, 104, 101, 8);
            // The bar fills 98 pixels over 11 items; workId 5 gives 5 * 98 / 11 = 44.
            g.fillRect(39, 106, workId * 98 / 11, 5);
            return;
        }
        level.paint(g, true);
        // The clip is set again after level.paint, so the sprites below draw over the whole
        // screen.
        g.setClip(0, 0, 176, 220);
        for (int i = 0; i < items.size(); i++) {
            ((Block) items.elementAt(i)).updateAndDraw(gameState == 5);
        }
        session.paint(g, false);
        for (int i = 0; i < ballCount; i++) {
            balls[i].draw(g);
        }
        for (int i = 0; i < effects.size(); i++) {
            ((Sprite) effects.elementAt(i)).draw(0, 0, 0, true, false);
        }
        if (gameState == 50 || gameState == 51) {
            // State 50 selects sheet 3 ("cleared") and state 51 selects sheet 4 ("gameover").
            spriteSheets[gameState - 47].paintFrame(0, 88, 100, 0);
        }
        spriteSheets[2].drawString(g, "SCORE " + score, 4, 5, 0);
        // Anchor 8 is Graphics.RIGHT, so the level text ends at x 172.
        spriteSheets[2].drawString(g, "LEVEL " + (levelNumber + 1), 172, 5, 8);
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Both game actions and number keys 4, 6 and 5 work, so devices without a joystick can
        // still play.
        if (action == LEFT || keyCode == KEY_NUM4) {
            moveKeyState |= 1;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            moveKeyState |= 2;
        } else if (action == FIRE || keyCode == KEY_NUM5) {
            fireKey = true;
        }
    }

    protected final void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT || keyCode == KEY_NUM4) {
            moveKeyState &= ~1;
        } else if (action == RIGHT || keyCode == KEY_NUM6) {
            moveKeyState &= ~2;
        } else if (keyCode == -7) {
            // the right soft key leaves the game once released, so the launcher gets no half press
            leaveKey = true;
        }
    }

    /**
     * Integer square root computed digit by digit in base 4, for n >= 0. For sqrt(10), bit drops
     * to 4; then n = 6, root = 4; then 6 >= 5 gives n = 1, root = 3; the result is 3.
     */
    static final int sqrt(int n) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    static final int sign(int n) {
        return n > 0 ? 1 : n < 0 ? -1 : 0;
    }

    /** The level's base speed, lowered by the level factor. */
    static final int ballSpeed() {
        // With levelFactor 100, level 0 gives 1024 (4 pixels per tick); level 10 with factor 80
        // gives 1074 * 80 / 100 = 859.
        return (1024 + 5 * levelNumber) * levelFactor / 100;
    }

    static final void playSound(int id, int loops) {
        // No sound plays unless the launcher's hasUpdate flag is set.
        if (!cMIDlet.hasUpdate) {
            return;
        }
        try {
            if (player != null) {
                // The previous player is closed first, so only one tune plays at a time.
                player.close();
            }
            player = Manager.createPlayer(Game.class.getResourceAsStream("/BlockBreaker/sound" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    static final void addSprite(Sprite sprite) {
        effects.addElement(sprite);
    }

    /** Drops the capsule of a broken brick's overlay code: 1 to 21 are capsules, 0 none, 30 and up board effects. */
    static final void spawnItem(int kind, int x, int y) {
        if (kind <= 0 || kind > 21) {
            return;
        }
        Block item = new Block(spriteSheets[1]);
        item.sprite.setAnimation(kind - 1);
        item.startX = item.posX = x;
        item.posY = y;
        items.addElement(item);
    }

    /** Applies capsule kind; direct bonuses come from a brick, not from a caught capsule. */
    static final void applyBonus(int kind, boolean direct) {
        if (!direct) {
            // The 100-point reward and the pickup sound are given only for caught capsules, not
            // for direct bonuses.
            score += 100 * multiplier;
            playSound(9, 1);
        }
        switch (kind) {
            case 1:
                session.sizeIndex = Math.min(4, session.sizeIndex + 1);
                break;
            case 2:
                session.sizeIndex = Math.max(0, session.sizeIndex - 1);
                break;
            case 3:
                // every free ball splits in three
                for (int i = ballCount - 1; i >= 0 && ballCount + 2 <= balls.length; i--) {
                    if (balls[i] != session.caughtBall) {
                        for (int side = -1; side <= 1; side += 2) {
                            Ball ball = new Ball(balls[i], ballCount);
                            ball.velX += side * 512;
                            ball.normalizeSpeed();
                            balls[ballCount++] = ball;
                        }
                    }
                }
                break;
            case 4:
                setPower(2);
                break;
            case 5:
                setPower(8);
                break;
            case 6:
            case 7:
                Racket.fireDisabled = false;
                Racket.fireTimer = 250;
                setBallType(kind == 6 ? 3072 : 3073);
                break;
            case 8:
            case 9:
                for (int i = 0; i < ballCount; i++) {
                    // Kind 8 resets every ball to the level speed; kind 9 adds 256, one pixel per
                    // tick.
                    balls[i].speed = kind == 8 ? ballSpeed() : balls[i].speed + 256;
                    balls[i].normalizeSpeed();
                }
                break;
            case 10:
                multiplier = Math.min(8, multiplier * 2);
                break;
            case 11:
                setPower(16);
                break;
            case 12:
                setPower(16384);
                break;
            case 13:
                score += 1000 * multiplier;
                break;
            case 14:
                Racket.fireDisabled = true;
                break;
            // Kinds 15 to 20 change nothing here.
            case 21:
                triggerSpecial();
                break;
        }
    }

    /** A special brick gives one of the capsule bonuses at random. */
    static final void triggerSpecial() {
        // nextInt() % 14 lies in -13 to 13, so the kind is 1 to 14; it never yields 21 and cannot
        // recurse.
        applyBonus(1 + Math.abs(random.nextInt() % 14), true);
    }

    /** A new racket power replaces the others once the racket's blink ends. */
    private static final void setPower(int flag) {
        session.pendingFlags = 0;
        session.addPowerFlag(flag);
    }

    private static final void setBallType(int type) {
        for (int i = 0; i < ballCount; i++) {
            balls[i].type = type;
            // Halfsize follows the type: 2304 gives 1152, which is 4.5 pixels in 8.8.
            balls[i].halfSize = type / 2;
        }
    }
}
