package Asphalt2;

import SellaNia.cMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The race: a full-screen canvas whose own thread runs the loop (keys, cars, race rules), projects
 * the road from the segment tables and draws it with the cars and the HUD. The state is static so
 * that Car, AnimationData and AnimationPlayer reach it; a new Game sets all of it afresh.
 */
final class Game extends Canvas implements Runnable {
    static final int RACING = 47;
    static final int PAUSED = 48;
    static final int NEAR = 60;
    static final int CURVE_STEP = 10;

    // Key bits: up, down, left, right and fire, then digit n at 1 << (7 + n).
    static final int KEY_LOOK_BACK = 0x80;
    static final int KEY_FIRE = 0x1010;

    static final String[] messages = {null, "FAST!", "VERY FAST!", "JUMP!", null, null, "HARD TURN!",
            "ONCOMING LANE!", "OFF THE LANES!", "SMASH!", null, null, null, null, null, null, null, null, null,
            "RIVAL WRECKED!", null, "COP WRECKED!", null, "RIVAL OUT!", "TARGET WRECKED!"};
    static final String[] results = {"BUSTED!", "ROADBLOCK! BUSTED!", "HELICOPTER! BUSTED!", "TIME UP!"};

    // Car tuning: steer in ms, release ms, steer speed, hard steer speed, ram percent, width,
    // length, effect x, effect y.
    static final short[] playerStats = {250, 150, 1100, 1700, 100, 200, 400, 12, 4};
    static final short[] carStats = {300, 300, 800, 1100, 100, 200, 400, 12, 4};
    static final short[] blockerStats = {300, 300, 0, 0, 100, 300, 300, 0, 0};
    static final int[] playerAccel = {-16000, 20000, 24000, 28000, 28000, 28000, 28000};
    static final int[] playerSpeeds = {0, 17777, 22500, 27000, 27000, 27000, 27000};
    // Rival slot rows: cruise factor /256, boost charge, clock limit, lane delay, health, max
    // health, state.
    static final int[] rivalRow = {240, 3000, 20000, 2000, 100, 100, 0};

    static Game instance;
    static Random rng = new Random();
    static Graphics graphics;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180};
    static int[] sinTable = new int[256];

    static {
        for (int k = 0; k < 256; k++) {
            sinTable[k] = (int) (Math.sin(k * Math.PI / 128) * 4096);
        }
    }

    // Fixed point: 16 fraction bits.
    static final int piFixed = 205887;

    boolean running;
    boolean ready;
    long lastTime;
    static int gameState;
    static int keysDown;
    static int prevKeys;
    static int releasedKeys;
    static boolean leftDoubleTap;
    static boolean rightDoubleTap;
    static long leftTapTime;
    static long rightTapTime;
    static boolean lookBack;
    static boolean simpleMode = false;
    static boolean showHeadlights = false;
    static boolean hudDirty;

    static long now;
    static long tick;
    static int frameCount;
    static int frameDelta;
    static int frameTime;
    static int gameTime;
    static int gameTimeLimit;
    static boolean raceOver;
    static int raceResult;
    static int raceOverTime;
    static int messageId;
    static int messageTime;
    static long[] messageAt = new long[messages.length];

    // Pak reading: the whole file is held and read from a position.
    static String pakName;
    static byte[] pakData;
    static int[] pakOffsets;
    static int pakPos;

    static AnimationData[] animData;
    static Image[][] images;
    static Image[][] animImages;
    static Image[][][] carImages;
    static int[][] frameWidths;
    static int[][] frameHeights;
    static int[][] frameAnchorX;
    static int[][] frameAnchorY;
    static int[][][] frameData;
    static int[][] frameExtra;
    static AnimationPlayer beamAnim;
    static AnimationPlayer hudAnim;
    static AnimationPlayer markerAnim;

    // The road.
    static int segmentCount;
    static byte[] segmentCurve;
    static byte[] segmentSlope;
    static byte[] segmentFlags;
    static short[] segmentObjects;
    static int viewSegments = 30;
    static int[] segmentX = new int[viewSegments + 1];
    static int[] segmentY = new int[viewSegments + 1];
    static int[] segmentZ = new int[viewSegments + 1];
    static int[] segmentDx = new int[viewSegments + 1];
    static int[] segmentDy = new int[viewSegments + 1];
    static int[] segmentDz = new int[viewSegments + 1];
    static int[] segmentClip = new int[viewSegments + 1];
    static int horizonY = 120;
    static int focalLength;
    static int cameraDistance;
    static int cameraHeight;
    static int cameraScale;
    static int cameraShakeX;
    static int cameraShakeY;
    static int curveDrift;
    static byte laneSlots;
    static int laneWidth = 300;
    static int roadHalfWidth;
    static int roadMargin = 300;
    static int firstLaneX;
    static int openLaneMask;
    static int oncomingLaneMask;
    static int openLaneCount;
    static int forwardLaneCount;
    static byte[] laneCooldown;
    // Lane dividers (0x5000) and obstacles (0x3000) as Car reads them; the track holds none.
    static byte[] laneShapeCount;
    static short[][][] laneShapes;
    static int[] laneSplitInfo;
    static short[] obstacleX;
    static byte[] obstacleType;
    static int[] obstacleWidth;
    static byte[] obstacleFlags;
    static byte[][] obstacleEffects;
    static int debrisDx;
    static int debrisDy;
    static int debrisTime;

    // The cars and the race rules.
    static Car player;
    static Car[] rivals;
    static Car[] traffic;
    static Car pursuer;
    static Car helicopter;
    static Car blockerCar;
    static Car[] pickups;
    static int spawnedSegment;
    static int[] raceOptions;
    static int rivalSlotCount;
    static int wreckedIndex;
    static boolean trafficEnabled;
    static int wantedLevel;
    static int money;
    static int[] statCounters;
    static int nitroCount;
    static int nitroTime;
    static int nitroTimer;
    static int bonusTimer;
    static int pursuerTime;
    static int speedSampleTime;
    static int speedSampleCount;
    static int speedSampleSum;
    static boolean beamActive;
    static int beamColor;
    static int beamOffset;
    static int beamX;
    static int playerScreenX;
    static int playerScreenY;
    static int currentSound;
    static Player soundPlayer;

    Game() {
        instance = this;
        setFullScreenMode(true);
        Display.getDisplay(AppController.midlet).setCurrent(this);
    }

    public final void run() {
        running = true;
        loadData();
        initRace();
        ready = true;
        lastTime = System.currentTimeMillis();
        while (running) {
            now = System.currentTimeMillis();
            int dt = (int) (now - lastTime);
            lastTime = now;
            if (dt > 100) {
                dt = 100;
            }
            if (gameState == RACING) {
                update(dt);
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Called through AppController when the MIDlet starts again: the race comes back to the
     * screen, still paused. Showing it again while it is shown would hide it once more.
     */
    final void resume() {
        Display display = Display.getDisplay(AppController.midlet);
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    final void stop() {
        running = false;
    }

    protected final void hideNotify() {
        if (gameState == RACING) {
            gameState = PAUSED;
        }
    }

    private static final void leave() {
        if (instance.running) {
            AppController.instance.destroy(true);
        }
    }

    // ---------------------------------------------------------------- keys

    private final int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0x20;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x1;
            case DOWN:
                return 0x2;
            case LEFT:
                return 0x4;
            case RIGHT:
                return 0x8;
            case FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    /**
     * A soft key pauses the race, and in the pause leaves it; fire resumes. Keys are released at
     * the end of the frame after they were seen, so a short tap still counts.
     */
    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (raceOver) {
            if ((bit & KEY_FIRE) != 0 && gameState == PAUSED) {
                gameState = RACING;
            } else if ((bit & KEY_FIRE) != 0 && raceOverTime > 1000) {
                raceOverTime = 4000;
            }
        } else if (gameState == PAUSED) {
            if (bit == 0x20) {
                leave();
            } else if ((bit & KEY_FIRE) != 0) {
                gameState = RACING;
            }
        } else if (bit == 0x20) {
            gameState = PAUSED;
        } else {
            synchronized (Game.class) {
                keysDown |= bit;
                releasedKeys &= ~bit;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Game.class) {
            releasedKeys |= bit;
        }
    }

    // ---------------------------------------------------------------- data

    static final void openPak(String name) {
        if (name.equals(pakName)) {
            return;
        }
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            pakData = out.toByteArray();
            pakPos = 0;
            // Header: entry count, then each entry's offset from the file start (u16, u32 LE).
            pakOffsets = new int[readShort()];
            for (int k = 0; k < pakOffsets.length; k++) {
                pakOffsets[k] = readShort() & 0xffff | readShort() << 16;
            }
            pakName = name;
        } catch (Exception e) {
            pakData = null;
            pakName = null;
        }
    }

    static final void openEntry(int index) {
        pakPos = pakOffsets[index];
    }

    static final short readShort() {
        pakPos += 2;
        return (short) (pakData[pakPos - 2] & 255 | pakData[pakPos - 1] << 8);
    }

    static final int readSize() {
        return pakData[pakPos++] & 255;
    }

    static final int readBytes(byte[] buffer, int length) {
        int n = Math.min(length, pakData.length - pakPos);
        System.arraycopy(pakData, pakPos, buffer, 0, n);
        pakPos += n;
        return n;
    }

    private static final Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the animations, their sheets (image slots from 40 on), the car frames of each set and
     * the track.
     */
    private static final void loadData() {
        pakName = null;
        animData = new AnimationData[28];
        for (int k = 0; k < animData.length; k++) {
            animData[k] = new AnimationData(k);
        }
        images = new Image[48][1];
        for (int k = 40; k < images.length; k++) {
            images[k][0] = loadImage("/Asphalt2/anim" + (k - 40) + ".png");
        }
        animImages = images;
        // Sets: 0 shared (shadow, headlight), 1 rivals, 2 traffic, 3 roadblock, 4 pickup.
        int[] setSizes = {2, 3, 2, 1, 1};
        carImages = new Image[setSizes.length][][];
        frameWidths = new int[setSizes.length][];
        frameHeights = new int[setSizes.length][];
        frameAnchorX = new int[setSizes.length][];
        frameAnchorY = new int[setSizes.length][];
        frameData = new int[setSizes.length][][];
        frameExtra = new int[setSizes.length][];
        for (int set = 0; set < setSizes.length; set++) {
            int n = setSizes[set];
            carImages[set] = new Image[n][];
            frameWidths[set] = new int[n];
            frameHeights[set] = new int[n];
            frameAnchorX[set] = new int[n];
            frameAnchorY[set] = new int[n];
            frameData[set] = new int[n][];
            frameExtra[set] = new int[n];
            for (int k = 0; k < n; k++) {
                Image image = loadImage("/Asphalt2/car" + set + "_" + k + ".png");
                carImages[set][k] = new Image[] {image};
                frameWidths[set][k] = image.getWidth();
                frameHeights[set][k] = image.getHeight();
                frameAnchorX[set][k] = image.getWidth() / 2;
                frameAnchorY[set][k] = image.getHeight();
            }
        }
        // Track: segment count, then curve, slope and flag bytes and object words per segment
        // (0x2000 | lane from the left << 8 | kind is a pickup), then the lane count, the open lane mask and the oncoming lane mask.
        openPak("/Asphalt2/TRACK.pak");
        openEntry(0);
        segmentCount = readShort();
        segmentCurve = new byte[segmentCount];
        segmentSlope = new byte[segmentCount];
        segmentFlags = new byte[segmentCount];
        segmentObjects = new short[segmentCount];
        readBytes(segmentCurve, segmentCount);
        readBytes(segmentSlope, segmentCount);
        readBytes(segmentFlags, segmentCount);
        for (int k = 0; k < segmentCount; k++) {
            segmentObjects[k] = readShort();
        }
        laneSlots = (byte) readSize();
        openLaneMask = readSize();
        oncomingLaneMask = readSize();
        openLaneCount = 0;
        forwardLaneCount = 0;
        for (int lane = 0; lane < laneSlots; lane++) {
            openLaneCount += openLaneMask >> lane & 1;
            forwardLaneCount += openLaneMask >> lane & ~oncomingLaneMask >> lane & 1;
        }
        roadHalfWidth = laneSlots * laneWidth / 2;
        firstLaneX = -roadHalfWidth + laneWidth / 2;
        laneCooldown = new byte[laneSlots];
    }

    private static final Car newCar(int type, int anims, int set, short[] stats, int[] accel, int[] speeds) {
        Car car = new Car(type, anims);
        if (set >= 0) {
            car.loadSprites(set);
        }
        car.stats = new short[stats.length];
        System.arraycopy(stats, 0, car.stats, 0, stats.length);
        System.arraycopy(accel, 0, car.accelTable, 0, 7);
        System.arraycopy(speeds, 0, car.speedTable, 0, 7);
        car.spawnAt(0, 0);
        return car;
    }

    /**
     * Sets every part of the race to its start: a second launch begins afresh.
     */
    private static final void initRace() {
        gameState = RACING;
        keysDown = prevKeys = releasedKeys = 0;
        leftDoubleTap = rightDoubleTap = lookBack = false;
        gameTime = 0;
        gameTimeLimit = cMIDlet.timer;
        raceOver = false;
        raceOverTime = 0;
        messageTime = 0;
        messageAt = new long[messages.length];
        focalLength = 128;
        cameraDistance = 300;
        cameraHeight = 76800;
        cameraScale = 32768;
        cameraShakeX = cameraShakeY = 0;
        raceOptions = new int[3];
        rivalSlotCount = 3;
        wantedLevel = 0;
        money = 0;
        statCounters = new int[19];
        nitroCount = 3;
        nitroTimer = nitroTime = 0;
        trafficEnabled = true;
        beamActive = false;
        beamAnim = new AnimationPlayer();
        beamAnim.data = animData[4];
        hudAnim = new AnimationPlayer();
        hudAnim.data = animData[6];
        markerAnim = new AnimationPlayer();

        player = newCar(0, 5, -1, playerStats, playerAccel, playerSpeeds);
        player.anims[0].data = animData[0];
        player.anims[1].data = animData[1];
        player.anims[2].data = animData[2];
        player.anims[4].data = animData[3];
        rivals = new Car[2];
        for (int k = 0; k < rivals.length; k++) {
            rivals[k] = newCar(1, 1, 1, carStats, playerAccel, playerSpeeds);
        }
        traffic = new Car[4];
        for (int k = 0; k < traffic.length; k++) {
            traffic[k] = newCar(2, 0, 2, carStats, playerAccel, playerSpeeds);
        }
        pursuer = newCar(3, 2, -1, carStats, playerAccel, playerSpeeds);
        helicopter = newCar(5, 1, -1, carStats, playerAccel, playerSpeeds);
        helicopter.anims[0].data = animData[5];
        blockerCar = newCar(6, 0, 3, blockerStats, playerAccel, playerSpeeds);
        pickups = new Car[3];
        for (int k = 0; k < pickups.length; k++) {
            pickups[k] = newCar(4, 0, 4, carStats, playerAccel, playerSpeeds);
            pickups[k].active = false;
        }
        spawnedSegment = -1;
        Car.slotStats = new int[rivalSlotCount + 2][];
        for (int k = 0; k < Car.slotStats.length; k++) {
            Car.slotStats[k] = new int[7];
            System.arraycopy(rivalRow, 0, Car.slotStats[k], 0, 7);
        }
        Car.initRivals();
    }

    // ---------------------------------------------------------------- the race

    /**
     * One frame of the race: the player, rivals, pursuer, helicopter, traffic and roadblock move,
     * meet each other, and the wanted level calls up the police.
     */
    private static final void update(int dt) {
        tick += dt;
        frameDelta = dt;
        frameTime = dt;
        frameCount++;
        debrisTime += dt;
        lookBack = (keysDown & KEY_LOOK_BACK) != 0;
        if (raceOver) {
            raceOverTime += dt;
            if (raceOverTime > 4000) {
                leave();
            }
        } else {
            gameTime += dt;
        }
        if (nitroTimer > 0) {
            nitroTimer = Math.max(0, nitroTimer - dt);
        }
        if (messageTime > 0) {
            messageTime -= dt;
        }
        player.updatePlayer(dt);
        player.updateAction(dt);
        player.handleTrack(dt);
        for (int k = 0; k < rivals.length; k++) {
            if (rivals[k].active) {
                rivals[k].resetToTrack(dt);
                rivals[k].updateAction(dt);
                rivals[k].handleTrack(dt);
                meet(rivals[k]);
            }
        }
        if (pursuer.active) {
            pursuer.advance(dt);
            pursuer.updateAction(dt);
            pursuer.handleTrack(dt);
            meet(pursuer);
        }
        helicopter.updateChase(dt);
        for (int k = 0; k < traffic.length; k++) {
            traffic[k].updateTraffic(dt);
            if (traffic[k].active) {
                traffic[k].updateAction(dt);
                player.checkCollision(traffic[k], dt);
            }
        }
        blockerCar.checkPassing(dt);
        spawnPickup();
        for (int k = 0; k < pickups.length; k++) {
            pickups[k].update();
            if (pickups[k].active) {
                pickups[k].checkCollision(player, dt);
            }
        }

        if (!raceOver) {
            // Speeding raises the wanted level by 15 a second, slow driving lowers it by 10, counted
            // on the race clock so that short frames add up; the police follow it.
            if (player.speed >> 8 > 56) {
                wantedLevel = Math.min(500, wantedLevel + (int) (tick * 15 / 1000 - (tick - dt) * 15 / 1000));
            } else if (wantedLevel > 0 && player.speed >> 8 < 30) {
                wantedLevel = Math.max(0, wantedLevel - (int) (tick * 10 / 1000 - (tick - dt) * 10 / 1000));
            }
            if (wantedLevel >= 190) {
                Car.spawnPursuer();
            }
            if (wantedLevel >= 345 && random(0, 200) == 0) {
                Car.spawnObstacle();
            }
            if (wantedLevel >= 420) {
                Car.spawnHelicopter();
            }
            if (gameTime > gameTimeLimit && player.speed == 0) {
                endRace((byte) 3);
            }
        }
        // Nitro pulls the camera back a little; a crash resets it.
        int scale = player.boostLevel >= 1 ? 36000 : 32768;
        cameraScale += (scale - cameraScale) * dt / 500;
        if (cameraShakeX > 0 && frameCount % 4 == 0) {
            cameraShakeX--;
        }
        if (cameraShakeY > 0 && frameCount % 4 == 0) {
            cameraShakeY--;
        }
        synchronized (Game.class) {
            prevKeys = keysDown;
            keysDown &= ~releasedKeys;
            releasedKeys = 0;
        }
    }

    /**
     * Puts the pickup of the segment coming into view on the road. It keeps its kind in
     * verticalSpeed and its segment in steerLimit, as Car reads them.
     */
    private static final void spawnPickup() {
        int ahead = (player.segment + viewSegments - 1) % segmentCount;
        short code = segmentObjects[ahead];
        if (ahead == spawnedSegment || (code & 0xf000) != 0x2000) {
            return;
        }
        spawnedSegment = ahead;
        for (int k = 0; k < pickups.length; k++) {
            Car pickup = pickups[k];
            if (!pickup.active) {
                pickup.spawnAt(ahead, 500);
                pickup.x = firstLaneX + laneWidth * (code >> 8 & 15);
                pickup.verticalSpeed = code & 0xff;
                pickup.steerLimit = ahead;
                pickup.active = true;
                return;
            }
        }
    }

    /**
     * Tests a rival or the pursuer against the player; the car ahead is the one that is hit.
     */
    private static final void meet(Car car) {
        if (car.trackDistance(car, player) >= 0) {
            car.checkCollision(player, frameDelta);
        } else {
            player.checkCollision(car, frameDelta);
        }
    }

    static final void onCarsCollide(Car striker, Car struck) {
        if (striker == player && struck.type == 2 || struck == player && striker.type == 2) {
            wantedLevel = Math.min(500, wantedLevel + 40);
        }
        hudDirty = true;
    }

    static final void onRivalCrash(Car car) {
        money += 2000;
        hudDirty = true;
    }

    static final void onWreck() {
        money += 5000;
        wantedLevel = Math.min(500, wantedLevel + 60);
        hudDirty = true;
    }

    /**
     * Ends the race with a result: 0 caught by the pursuer, 1 by a roadblock, 2 by the
     * helicopter, 3 out of time. The result shows, then the launcher comes back.
     */
    static final void endRace(byte result) {
        if (!raceOver) {
            raceOver = true;
            raceResult = result;
            raceOverTime = 0;
            playSound(18, 1);
        }
    }

    static final void useNitro() {
        nitroCount--;
        nitroTimer = 4000;
    }

    /**
     * A message shows for 1.5 s; one that keeps being asked for shows again only after 5 s
     * without it.
     */
    static final void showMessage(int id) {
        if (now - messageAt[id] > 5000 && (messageTime <= 0 || id > messageId)) {
            messageId = id;
            messageTime = 1500;
        }
        messageAt[id] = now;
    }

    /**
     * Notes the sound asked for and plays its tune when the pack's sound is on.
     */
    static final void playSound(int id, int loops) {
        currentSound = id;
        if (!cMIDlet.hasUpdate) {
            return;
        }
        try {
            if (soundPlayer != null) {
                soundPlayer.close();
            }
            soundPlayer = Manager.createPlayer(Game.class.getResourceAsStream("/Asphalt2/sound" + id + ".mid"), "audio/midi");
            soundPlayer.setLoopCount(loops);
            soundPlayer.start();
        } catch (Exception e) {
        }
    }

    static final void vibrate(int duration, int shakeX, int shakeY) {
        if (duration > 0) {
            Display.getDisplay(AppController.midlet).vibrate(duration);
        }
        cameraShakeX = shakeX;
        cameraShakeY = shakeY;
    }

    // ---------------------------------------------------------------- maths

    /** Random value from low up to, not including, high. */
    static final int random(int low, int high) {
        return low + (rng.nextInt() >>> 1) % (high - low);
    }

    static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    /** Sine of an angle in 16.16 radians, in 16.16. */
    static final int sinFixed(int angle) {
        return tableSin((int) ((long) angle * 128 / piFixed)) << 4;
    }

    /** Sine over a 256-step cycle, scaled by 4096. */
    static final int tableSin(int phase) {
        return sinTable[phase & 255];
    }

    // ---------------------------------------------------------------- drawing

    static final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static final void resetClip() {
        graphics.setClip(0, 0, 176, 220);
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawRegion(Image image, int x, int y, int w, int h, int transform, int px, int py, int anchor) {
        if (image != null && w > 0 && h > 0) {
            graphics.drawRegion(image, x, y, w, h, transform, px, py, anchor);
        }
    }

    /**
     * Draws a frame (its first image) scaled to w by h with its anchor at x, y, mirrored when flip
     * is set, and only above clipY, where nearer road hides it. Returns the scale drawn, or -1
     * when nothing is.
     */
    static final int drawScaled(Image[] frame, int scale, int scanWidth, int x, int y, int anchorX, int anchorY,
            int flip, int clipY, int w, int h, int srcW, int srcH) {
        int left = x - anchorX;
        int top = y - anchorY;
        Image image = frame == null ? null : frame[0];
        if (image == null || scale <= 0 || top >= clipY || left >= 176 || left + w <= 0) {
            return -1;
        }
        graphics.setClip(0, 0, 176, clipY);
        if (w == srcW && h == srcH) {
            graphics.drawRegion(image, 0, 0, srcW, srcH, flip != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                    left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            int[] src = new int[scanWidth * srcH];
            image.getRGB(src, 0, scanWidth, 0, 0, srcW, srcH);
            int[] out = new int[w * h];
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int sx = i * srcW / w;
                    out[j * w + i] = src[j * srcH / h * scanWidth + (flip != 0 ? srcW - 1 - sx : sx)];
                }
            }
            // Only the part on screen and above the clip is handed over.
            int x0 = Math.max(0, -left);
            int y0 = Math.max(0, -top);
            int x1 = Math.min(w, 176 - left);
            int y1 = Math.min(h, clipY - top);
            if (x1 > x0 && y1 > y0) {
                graphics.drawRGB(out, y0 * w + x0, w, left + x0, top + y0, x1 - x0, y1 - y0, true);
            }
        }
        resetClip();
        return scale;
    }

    /**
     * Fills the segment tables for the slices in view, counted from the segment that holds the
     * camera: positions relative to the camera, the change across each slice, and the clip that
     * nearer road puts on each slice's sprites.
     */
    private static final void project() {
        int trackLength = segmentCount * 1000;
        // The camera trails the player by twice cameraDistance, more while cameraScale grows.
        int trail = (cameraDistance << 1) * cameraScale >> 15;
        int cameraPos = ((player.segment * 1000 + player.offset - trail) % trackLength + trackLength) % trackLength;
        int base = cameraPos / 1000;
        int x = 0;
        int y = 0;
        int dx = 0;
        for (int k = 0; k <= viewSegments; k++) {
            int seg = (base + k) % segmentCount;
            segmentX[k] = x;
            segmentY[k] = y;
            segmentZ[k] = k * 1000 - cameraPos % 1000;
            segmentDx[k] = dx;
            segmentDy[k] = mulFixed(sinFixed(segmentSlope[seg] * piFixed / 720), 1000);
            segmentDz[k] = 1000;
            x += dx;
            y += segmentDy[k];
            dx += segmentCurve[seg] * CURVE_STEP;
        }
        int p = (player.segment - base + segmentCount) % segmentCount;
        int cameraX = segmentX[p] + segmentDx[p] * player.offset / 1000 + player.x;
        int cameraY = segmentY[p] + segmentDy[p] * player.offset / 1000 + (cameraHeight >> 8);
        int clip = 220;
        for (int k = 0; k <= viewSegments; k++) {
            segmentX[k] -= cameraX;
            segmentY[k] -= cameraY;
            segmentClip[k] = clip;
            int z = segmentZ[k] + 1000;
            if (z > NEAR) {
                clip = Math.min(clip, horizonY - (segmentY[k] + segmentDy[k]) * focalLength / z);
            }
        }
    }

    private static final void quad(int color, int x1, int y1, int w1, int x2, int y2, int w2) {
        graphics.setColor(color);
        graphics.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
        graphics.fillTriangle(x1 - w1, y1, x2 + w2, y2, x2 - w2, y2);
    }

    /**
     * Draws the road slices from far to near: grass, rumble strips, the road and its lane lines.
     */
    private static final void drawRoad() {
        graphics.setColor(0x5080d0);
        graphics.fillRect(0, 0, 176, 220);
        int base = (player.segment - slice(player) + segmentCount) % segmentCount;
        for (int k = viewSegments - 1; k >= 0; k--) {
            int z1 = segmentZ[k];
            int z2 = z1 + 1000;
            if (z2 <= NEAR) {
                continue;
            }
            int x1 = segmentX[k];
            int y1 = segmentY[k];
            if (z1 < NEAR) {
                x1 += segmentDx[k] * (NEAR - z1) / 1000;
                y1 += segmentDy[k] * (NEAR - z1) / 1000;
                z1 = NEAR;
            }
            int sx1 = 88 + x1 * focalLength / z1;
            int sy1 = horizonY - y1 * focalLength / z1;
            int sx2 = 88 + (segmentX[k] + segmentDx[k]) * focalLength / z2;
            int sy2 = horizonY - (segmentY[k] + segmentDy[k]) * focalLength / z2;
            if (sy2 >= sy1) {
                continue;
            }
            int w1 = roadHalfWidth * focalLength / z1;
            int w2 = roadHalfWidth * focalLength / z2;
            int odd = (base + k) / 2 & 1;
            graphics.setColor(odd != 0 ? 0x2a8a2a : 0x33a033);
            graphics.fillRect(0, sy2, 176, sy1 - sy2 + 1);
            quad(odd != 0 ? 0xe0e0e0 : 0xc02020, sx1, sy1, w1 + w1 / 10, sx2, sy2, w2 + w2 / 10);
            quad(odd != 0 ? 0x606060 : 0x686868, sx1, sy1, w1, sx2, sy2, w2);
            if (odd != 0) {
                for (int lane = 1; lane < laneSlots; lane++) {
                    int lx1 = sx1 - w1 + 2 * w1 * lane / laneSlots;
                    int lx2 = sx2 - w2 + 2 * w2 * lane / laneSlots;
                    quad(0xf0f0f0, lx1, sy1, w1 / 40, lx2, sy2, w2 / 40);
                }
            }
        }
    }

    /** The slice a car stands on, counted from the camera's segment. */
    private static final int slice(Car car) {
        int trail = (cameraDistance << 1) * cameraScale >> 15;
        int fromCamera = car.trackDistance(car, player) + trail;
        int cameraOffset = ((player.offset - trail) % 1000 + 1000) % 1000;
        return fromCamera < 0 ? -1 : (fromCamera + cameraOffset) / 1000;
    }

    /**
     * Draws the cars in view from far to near; the player is drawn by its own sprites and the
     * helicopter over everything.
     */
    private static final void drawCars() {
        Car[] cars = new Car[rivals.length + traffic.length + pickups.length + 3];
        int count = 0;
        cars[count++] = player;
        cars[count++] = pursuer;
        cars[count++] = blockerCar;
        for (int k = 0; k < rivals.length; k++) {
            cars[count++] = rivals[k];
        }
        for (int k = 0; k < traffic.length; k++) {
            cars[count++] = traffic[k];
        }
        for (int k = 0; k < pickups.length; k++) {
            cars[count++] = pickups[k];
        }
        // Far cars first.
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && cars[j].trackDistance(cars[j], cars[j - 1]) > 0; j--) {
                Car swap = cars[j];
                cars[j] = cars[j - 1];
                cars[j - 1] = swap;
            }
        }
        for (int k = 0; k < count; k++) {
            Car car = cars[k];
            int slice = slice(car);
            int depth = car.trackDistance(car, player) + ((cameraDistance << 1) * cameraScale >> 15);
            if (slice < 0 || slice >= viewSegments || depth < NEAR * 3) {
                continue;
            }
            if (car == player) {
                player.drawSprites(slice);
            } else {
                car.draw(slice);
            }
            resetClip();
        }
        if (helicopter.active) {
            helicopter.draw(slice(helicopter));
        }
        resetClip();
    }

    private static final void drawText(String text, int x, int y, int color) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The HUD: time left, speed, nitro charges, money and the wanted level, then the current
     * message, the pause screen or the race result.
     */
    private static final void drawHud() {
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 28);
        int left = Math.max(0, gameTimeLimit - gameTime + 999) / 1000;
        graphics.setColor(0xffffff);
        graphics.drawString("TIME " + left, 2, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((player.speed >> 8) + " KM/H", 174, 1, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString("$" + money, 88, 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x00c0ff);
        for (int k = 0; k < nitroCount; k++) {
            graphics.fillRect(2 + k * 7, 17, 5, 8);
        }
        graphics.setColor(0x404040);
        graphics.fillRect(94, 19, 80, 5);
        graphics.setColor(wantedLevel >= 345 ? 0xff2020 : 0xffc000);
        graphics.fillRect(94, 19, wantedLevel * 80 / 500, 5);
        hudDirty = false;
        if (raceOver) {
            graphics.setColor(0);
            graphics.fillRect(8, 80, 160, 50);
            drawText(results[raceResult], 88, 88, 0xffff00);
            drawText("$" + money, 88, 108, 0xffffff);
        } else if (gameState == PAUSED) {
            graphics.setColor(0);
            graphics.fillRect(8, 70, 160, 70);
            drawText("PAUSED", 88, 76, 0xffff00);
            drawText("5: RESUME", 88, 96, 0xffffff);
            drawText("SOFT KEY: QUIT", 88, 114, 0xffffff);
        } else if (messageTime > 0 && messages[messageId] != null) {
            drawText(messages[messageId], 88, 40, 0xffff00);
        }
    }

    protected final void paint(Graphics g) {
        graphics = g;
        if (!ready) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            return;
        }
        resetClip();
        project();
        drawRoad();
        drawCars();
        drawHud();
    }
}
