/*
 * Drives the street race through the emulator the way a player would, and checks its state through
 * the game's static fields. Each test starts from a fresh launch made by launch(), which first
 * leaves any race still running, so no test depends on another's leftover state. Key codes come
 * from the game canvas's own mapping, and steering loops release any held key on exit so the next
 * test never starts with a key down. Waits poll conditions with time limits rather than fixed
 * sleeps wherever the game state allows it.
 */
package Asphalt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G3: the street race, started as the launcher starts it and driven with the device's keys. */
public class RaceTest {
    @BeforeClass
    public static void startPack() throws Exception {
        // The whole pack is started once per class, from its JAD.
        Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
        // startApp comes after the first screen; the launcher is past it before a game starts.
        Thread.sleep(2000);
    }

    /** Launches the race as the launcher's entry 2 does, leaving a race still running first. */
    @Before
    public void launch() throws Exception {
        if (cMIDlet.instance.asphalt2Game != null) {
            leave();
        }
        // The old player is captured so the wait below can tell that a new race has actually
        // started.
        final Car previous = Game.player;
        // 60 seconds of demo time; the first test checks that this reaches gameTimeLimit.
        cMIDlet.timer = 60000;
        cMIDlet.instance.loadAsphalt2();
        Emulator.waitFor(5000, () -> Game.player != previous && Game.gameTime > 0 && Emulator.current() == Game.instance);
    }

    /** Soft key: pause, and soft key again: leave; an ended race goes back by itself. */
    static void leave() throws Exception {
        // -6 is the left soft key: the first press pauses the race, and a second press during a
        // running race leaves.
        Emulator.press(-6);
        if (cMIDlet.instance.asphalt2Game != null && !Game.raceOver) {
            Emulator.press(-6);
        }
        backInLauncher();
    }

    /** The launcher shows again; closeGame still finishes its work on it. */
    static void backInLauncher() throws Exception {
        Emulator.waitFor(6000, () -> cMIDlet.instance.asphalt2Game == null && Emulator.current() == cMIDlet.instance.launcher);
        // Gives closeGame time to finish before the next step touches the launcher.
        Thread.sleep(500);
    }

    static int key(int gameAction) {
        // Game actions are mapped to this device's key codes through the race canvas.
        return Game.instance.getKeyCode(gameAction);
    }

    static void hold(int keyCode, int millis) throws Exception {
        Emulator.display().keyPressed(keyCode);
        Thread.sleep(millis);
        Emulator.display().keyReleased(keyCode);
    }

    /** Drives on, steering against the curves to keep the player's lane, until the condition holds. */
    static void drive(long millis, Callable<Boolean> until) throws Exception {
        int lane = Game.player.x;
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        try {
            while (!until.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("not reached in " + millis + " ms");
                }
                int d = Game.player.x - lane;
                // A 50-unit dead band around the start lane avoids switching keys on every small
                // drift.
                int keyCode = d > 50 ? key(Canvas.LEFT) : d < -50 ? key(Canvas.RIGHT) : 0;
                // Key events are sent only when the wanted key changes, so a held key stays held.
                if (keyCode != held) {
                    if (held != 0) {
                        Emulator.display().keyReleased(held);
                    }
                    if (keyCode != 0) {
                        Emulator.display().keyPressed(keyCode);
                    }
                    held = keyCode;
                }
                Thread.sleep(20);
            }
        } finally {
            // The finally block releases the held key even when the time limit throws.
            if (held != 0) {
                Emulator.display().keyReleased(held);
            }
        }
    }

    static void cruise() throws Exception {
        // speed >> 8 is whole units; 50 is taken as cruising.
        Emulator.waitFor(8000, () -> Game.player.speed >> 8 >= 50);
    }

    @Test
    public void raceStartsWithRivalTrafficAndTheDemoTime() throws Exception {
        assertEquals(Game.RACING, Game.gameState);
        assertEquals(60000, Game.gameTimeLimit);
        assertTrue(Game.rivals[0].active && Game.rivals[0].distanceToPlayer() > 0);
        Emulator.waitFor(3000, () -> Game.player.speed > 0 && (Game.traffic[0].active || Game.traffic[1].active));
    }

    @Test
    public void steers() throws Exception {
        int x = Game.player.x;
        hold(key(Canvas.LEFT), 600);
        assertTrue(Game.player.x < x - 100);
    }

    @Test
    public void speedsUpAndBrakes() throws Exception {
        cruise();
        int speed = Game.player.speed;
        Emulator.display().keyPressed(key(Canvas.DOWN));
        Thread.sleep(800);
        // Flags bit 0 stays set while braking, and the speed must drop below half within 800 ms.
        assertTrue((Game.player.flags & 1) != 0 && Game.player.speed < speed / 2);
        Emulator.display().keyReleased(key(Canvas.DOWN));
    }

    @Test
    public void nitroBoostsPastCruiseSpeed() throws Exception {
        cruise();
        Emulator.press(key(Canvas.FIRE));
        // A race starts with 3 nitros, so firing one leaves 2.
        Emulator.waitFor(2000, () -> Game.nitroCount == 2 && Game.player.speed > Game.player.speedTable[1]);
    }

    @Test
    public void rivalRacesBesideThePlayerOnceCaught() throws Exception {
        Car rival = Game.rivals[0];
        // Faster than the rival's cruise, so that it races beside rather than drops back.
        Emulator.waitFor(8000, () -> Game.player.speed > Game.player.speedTable[1] * Car.slotStats[rival.slot][0] >> 8);
        rival.placeAt(Game.player.segment, Game.player.offset, -10);
        Emulator.waitFor(2000, () -> rival.aiState == 1);
    }

    @Test
    public void rammingTrafficRaisesTheWantedLevel() throws Exception {
        cruise();
        Car car = Game.traffic[0];
        // The car is deactivated while it is moved, and only turned back on once it stands
        // directly ahead in the player's lane.
        car.active = false;
        car.oncoming = false;
        car.speed = 0;
        car.placeAt(Game.player.segment, Game.player.offset, 600);
        car.x = Game.player.x;
        int wanted = Game.wantedLevel;
        car.active = true;
        // A ram must raise the wanted level by at least 40 and set the car's action to 1.
        Emulator.waitFor(2000, () -> Game.wantedLevel >= wanted + 40 && car.action == 1);
    }

    /** Speeding calls the pursuer; braking lowers the level again (from 300 it stays above 190, so the pursuer stays and busts). */
    @Test
    public void speedingCallsThePursuerBrakingLowersTheLevelAndThePursuerBusts() throws Exception {
        // The drive may take up to 40 seconds, steering to hold the lane until the pursuer is out
        // and the level reaches 300.
        drive(40000, () -> Game.pursuer.active && Game.wantedLevel >= 300);
        Emulator.display().keyPressed(key(Canvas.DOWN));
        Emulator.waitFor(3000, () -> Game.player.speed >> 8 < 30);
        int wanted = Game.wantedLevel;
        Emulator.waitFor(3000, () -> Game.wantedLevel < wanted);
        Emulator.waitFor(10000, () -> Game.raceOver);
        Emulator.display().keyReleased(key(Canvas.DOWN));
        assertEquals("BUSTED!", Game.results[Game.raceResult]);
    }

    /** Braking asks for sound 14; its tune plays only while the pack's sound is on. */
    @Test
    public void brakeSoundPlaysWhenTheSoundIsOn() throws Exception {
        boolean sound = cMIDlet.hasUpdate;
        // With sound off, the brake still records sound 14 but creates no player.
        cMIDlet.hasUpdate = false;
        Game.soundPlayer = null;
        hold(key(Canvas.DOWN), 300);
        assertTrue(Game.currentSound == 14 && Game.soundPlayer == null);
        // The brake flag must clear first, so that the second brake counts as a new press.
        Emulator.waitFor(1000, () -> (Game.player.flags & 1) == 0);
        cMIDlet.hasUpdate = true;
        Emulator.display().keyPressed(key(Canvas.DOWN));
        Emulator.waitFor(2000, () -> Game.soundPlayer != null);
        Emulator.display().keyReleased(key(Canvas.DOWN));
        // The pack's sound setting is restored so later tests are unaffected.
        cMIDlet.hasUpdate = sound;
    }

    @Test
    public void timeUpEndsTheRaceAndReturnsToTheConfirmScreen() throws Exception {
        // Moving the race clock to its limit ends the race on the next update.
        Game.gameTime = Game.gameTimeLimit;
        Emulator.waitFor(8000, () -> Game.raceOver);
        assertEquals("TIME UP!", Game.results[Game.raceResult]);
        backInLauncher();
        // The launcher's state field is private and is read by reflection; 3 is its confirm
        // screen.
        java.lang.reflect.Field state = cMIDlet.instance.launcher.getClass().getDeclaredField("state");
        state.setAccessible(true);
        assertEquals(3, state.getInt(cMIDlet.instance.launcher));
        assertTrue(!Game.instance.running);
    }

    /** A call hides the result screen and pauses the race there; fire resumes it, and fire again leaves. */
    @Test
    public void resultHiddenByACallResumesAndLeavesWithFire() throws Exception {
        Game.gameTime = Game.gameTimeLimit;
        Emulator.waitFor(8000, () -> Game.raceOver);
        // Simulates an incoming call: the MIDlet is paused and another screen takes the display.
        cMIDlet.instance.pauseApp();
        Display.getDisplay(cMIDlet.instance).setCurrent(new Form("call"));
        Emulator.waitFor(5000, () -> Game.gameState == Game.PAUSED);
        cMIDlet.instance.startApp();
        Emulator.waitFor(5000, () -> Emulator.current() == Game.instance);
        Emulator.press(key(Canvas.FIRE));
        // Once resumed, the result screen keeps running and its raceOverTime passes 1000 ms before
        // fire is pressed again to leave.
        Emulator.waitFor(3000, () -> Game.gameState == Game.RACING && Game.raceOverTime > 1000);
        Emulator.press(key(Canvas.FIRE));
        backInLauncher();
    }

    @Test
    public void pausesAndResumesThroughTheMidlet() throws Exception {
        Emulator.press(-6);
        assertEquals(Game.PAUSED, Game.gameState);
        cMIDlet.instance.pauseApp();
        int time = Game.gameTime;
        Thread.sleep(300);
        // The race clock must not move while the MIDlet is paused.
        assertEquals(time, Game.gameTime);
        cMIDlet.instance.startApp();
        assertTrue(Emulator.current() == Game.instance);
        Emulator.press(key(Canvas.FIRE));
        Emulator.waitFor(1000, () -> Game.gameTime > time);
    }

    @Test
    public void secondLaunchStartsAfresh() throws Exception {
        Game first = Game.instance;
        // Lets the first race's clock pass 1500 ms, so a clock reset on the second launch can be
        // seen.
        Thread.sleep(1500);
        // Nitros are zeroed so the check of 3 proves the second launch sets them again.
        Game.nitroCount = 0;
        launch();
        assertNotSame(first, Game.instance);
        assertTrue(!first.running && Game.gameTime < 1500 && Game.nitroCount == 3);
    }
}
