package QuateTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: the life sim, started as the launcher's entry 4 starts it and driven with the device's keys. */
public class LifeSimTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, BACK = -7;

    @BeforeClass
    public static void startPack() throws Exception {
        Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
    }

    /** Launches the game as the launcher does, leaving a running one first, and waits for its menu. */
    @Before
    public void launch() throws Exception {
        if (cMIDlet.instance.screenManager != null) {
            ScreenManager.current.destroy(true);
        }
        backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        toTheMenu(0);
    }

    /** Waits until the launcher's confirm screen is shown and its frame thread has taken the display. */
    static void backToTheLauncher() throws Exception {
        Emulator.waitFor(10000, () -> cMIDlet.instance.screenManager == null && Emulator.current() == cMIDlet.instance.launcher);
        Thread.sleep(500);
    }

    /** From the start screen (left soft key) through the sound prompt (the row given) to the main menu. */
    static void toTheMenu(int sound) throws Exception {
        Emulator.waitFor(30000, () -> top() == 4);
        // A press is held again when a slow frame missed it.
        for (int i = 0; i < 5 && top() == 4; i++) {
            hold(LEFT_SOFT);
        }
        Emulator.waitFor(10000, () -> top() == 3);
        for (int i = 0; i < 5 && ((Integer) get("selection")).intValue() != sound; i++) {
            hold(DOWN);
        }
        for (int i = 0; i < 5 && top() == 3 && !((Boolean) get("dirty")).booleanValue(); i++) {
            hold(FIRE);
        }
        Emulator.waitFor(30000, () -> top() == 1 && Integer.valueOf(2).equals(get("phase")));
    }

    static Object get(String name) throws Exception {
        Field f = ByteCodec.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(ByteCodec.instance);
    }

    static int top() throws Exception {
        return ((int[]) get("stack"))[((Integer) get("stackTop")).intValue()];
    }

    /** Holds a key over a few frames, as a player's press lasts. */
    static void hold(int keyCode) throws Exception {
        Emulator.display().keyPressed(keyCode);
        Thread.sleep(250);
        Emulator.display().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Moves the main menu's highlight to the row of the code (0 new, 1 continue, 5 settings) and confirms it. */
    static void choose(int code) throws Exception {
        for (int i = 0; i < 8 && ((byte[]) get("opcodes"))[((Integer) get("selection")).intValue()] != code; i++) {
            hold(DOWN);
        }
        hold(FIRE);
    }

    /** Answers the new-game prompt: row 0 makes a new character, row 1 takes the ready-made one. */
    static void answer(int row) throws Exception {
        for (int i = 0; i < 3 && ((Integer) get("selection")).intValue() != row; i++) {
            hold(DOWN);
        }
        hold(FIRE);
    }

    @Test
    public void loadsIntoTheMainMenu() throws Exception {
        assertEquals(ByteCodec.instance, Emulator.current());
        byte[] entries = (byte[]) get("opcodes");
        // more games, new game, settings and exit, with continue only once a game is saved
        assertTrue(entries.length == 4 ? entries[1] == 0 : entries[1] == 1);
        assertEquals(6, entries[entries.length - 1]);
    }

    @Test
    public void settingsAreSavedInTheirStore() throws Exception {
        choose(5);
        Emulator.waitFor(10000, () -> top() == 5);
        boolean sound = ((Boolean) get("optionFlagA")).booleanValue();
        hold(FIRE);
        assertEquals(!sound, ((Boolean) get("optionFlagA")).booleanValue());
        hold(BACK);
        Emulator.waitFor(10000, () -> top() == 1);
        RecordStore rs = RecordStore.openRecordStore("NYNightsOptions", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(!sound, in.readBoolean());
    }

    /**
     * The name typed in creation is the character's name in play, with every stat point spent, and
     * it is saved with a hide during an activity and comes back on continue after a restart.
     */
    @Test
    public void newGameCreatesACharacterWithATypedName() throws Exception {
        choose(0);
        answer(0);
        Emulator.waitFor(10000, () -> top() == 2 && Integer.valueOf(2).equals(get("creationStep")));
        hold(FIRE);
        assertEquals(Integer.valueOf(3), get("creationStep"));
        hold('4');
        hold('5');
        Thread.sleep(1600);
        String name = (String) get(Boolean.TRUE.equals(get("male")) ? "maleName" : "femaleName");
        assertTrue(name, name.endsWith("GJ"));
        hold(DOWN);
        hold(FIRE);
        hold(FIRE);
        Emulator.waitFor(10000, () -> Integer.valueOf(6).equals(get("creationStep")));
        for (int i = 0; i < 60 && ((Integer) get("freePoints")).intValue() != 0; i++) {
            hold(RIGHT);
        }
        for (int i = 0; i < 5 && top() == 2; i++) {
            hold(FIRE);
        }
        Emulator.waitFor(30000, () -> top() == 10);
        assertEquals(name, Actor.label);
        assertEquals(name, ((String[]) get("nameTable"))[0]);
        hold(UP);
        hold(UP);
        hold(FIRE);
        Emulator.waitFor(10000, () -> top() == 11);
        ByteCodec.instance.hideNotify();
        ByteCodec.instance.showNotify();
        launch();
        choose(1);
        Emulator.waitFor(30000, () -> top() == 10);
        assertEquals(name, Actor.label);
    }

    /** The start screen's left soft key leads to the sound prompt, whose "no" turns the sound off. */
    @Test
    public void theStartScreenLeadsThroughTheSoundPrompt() throws Exception {
        ScreenManager.current.destroy(true);
        backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        toTheMenu(1);
        assertTrue(!((Boolean) get("optionFlagA")).booleanValue());
    }

    @Test
    public void aSecondLaunchStartsAfresh() throws Exception {
        ByteCodec first = ByteCodec.instance;
        hold(DOWN);
        ScreenManager.current.destroy(true);
        backToTheLauncher();
        assertTrue(!first.running);
        cMIDlet.instance.loadQuateTix();
        toTheMenu(0);
        assertNotSame(first, ByteCodec.instance);
        assertEquals(Integer.valueOf(1), get("stackTop"));
    }

    /** Starts a game with the ready-made character and waits until its first room is walked in. */
    static Actor enterTheRoom() throws Exception {
        choose(0);
        answer(1);
        Emulator.waitFor(10000, () -> top() == 2 && Integer.valueOf(7).equals(get("creationStep")));
        hold(FIRE);
        hold(FIRE);
        Emulator.waitFor(30000, () -> top() == 10);
        return Actor.actors[Actor.playerIndex];
    }

    /** The clock runs in the room, the player walks with the arrows, and fire beside a character starts a talk. */
    @Test
    public void thePlayerWalksInTheRoomAndTalks() throws Exception {
        Actor player = enterTheRoom();
        long time = ByteCodec.clockMillis;
        int x = player.posX;
        hold(RIGHT);
        assertTrue(player.posX + " from " + x, player.posX > x);
        Emulator.waitFor(10000, () -> ByteCodec.clockMillis > time);
        hold(FIRE);
        Emulator.waitFor(10000, () -> top() == 12);
        assertEquals(11, ((int[]) get("stack"))[((Integer) get("stackTop")).intValue() - 1]);
    }

    /**
     * Fire at the work place runs scene 13 over the room: the earnings are paid and the room comes
     * back. A hide during the next activity saves the game in "NYNights1", which the main menu then
     * offers to continue after a restart, with the money earned.
     */
    @Test
    public void anActivityPaysAndTheGameIsContinuedAfterARestart() throws Exception {
        enterTheRoom();
        int money = ((Short) get("energy")).intValue();
        hold(UP);
        hold(UP);
        hold(FIRE);
        Emulator.waitFor(10000, () -> top() == 11 && ((Byte) get("currentScene")).intValue() == 13);
        Emulator.waitFor(20000, () -> top() == 10);
        assertEquals(money + 75, ((Short) get("energy")).intValue());
        hold(FIRE);
        Emulator.waitFor(10000, () -> top() == 11);
        ByteCodec.instance.hideNotify();
        ByteCodec.instance.showNotify();
        RecordStore.openRecordStore("NYNights1", false).closeRecordStore();
        launch();
        choose(1);
        Emulator.waitFor(30000, () -> top() == 10);
        assertEquals(money + 75, ((Short) get("energy")).intValue());
    }

    /** The device hides the canvas while the MIDlet is paused and shows it again on resume. */
    @Test
    public void pausesAndResumes() throws Exception {
        ByteCodec.instance.hideNotify();
        assertTrue(ByteCodec.paused);
        int frames = ((Integer) get("getCount")).intValue();
        Thread.sleep(500);
        assertEquals(frames, ((Integer) get("getCount")).intValue());
        ByteCodec.instance.showNotify();
        Emulator.waitFor(10000, () -> !ByteCodec.paused && ((Integer) get("getCount")).intValue() > frames);
        assertEquals(1, top());
    }

    /** The numbered picture of the chosen row is found where both screens look for it. */
    @Test
    public void theMenuDrawsTheNumberedPicture() throws Exception {
        int[] pixel = new int[1];
        ByteCodec.instance.backgroundImage.getRGB(pixel, 0, 1, 30, 65, 1, 1);
        assertEquals("row " + get("itemCount"), 0x8090A0, pixel[0] & 0xFFFFFF);
    }

    /** A pause that comes before the first frame is drawn leaves the frame thread running. */
    @Test
    public void aPauseBeforeTheFirstFrameKeepsTheThread() throws Exception {
        ByteCodec game = ByteCodec.instance;
        ByteCodec canvas = new ByteCodec();
        boolean before = ByteCodec.paused;
        ByteCodec.paused = true;
        Thread thread = new Thread(canvas);
        thread.start();
        Thread.sleep(400);
        try {
            assertTrue(thread.isAlive());
        } finally {
            canvas.running = false;
            ByteCodec.paused = before;
            ByteCodec.instance = game;
            thread.join(1000);
        }
    }
}
