package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: pause and resume, from the host, from the device's hide and from the game's own menu. */
public class PauseTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    @Before
    public void launch() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
    }

    /** The host's pause stops the game in play, and its start lets it go on where it stood. */
    @Test
    public void theHostPausesAndResumesThePlay() throws Exception {
        cMIDlet.instance.pauseApp();
        Thread.sleep(300);
        long time = ByteCodec.clockMillis;
        int frames = ((Integer) LifeSimTest.get("getCount")).intValue();
        Thread.sleep(2000);
        assertEquals(frames, ((Integer) LifeSimTest.get("getCount")).intValue());
        assertEquals(time, ByteCodec.clockMillis);
        cMIDlet.instance.startApp();
        Emulator.waitFor(10000, () -> ByteCodec.clockMillis > time);
        assertTrue(!ByteCodec.paused);
        assertEquals(10, LifeSimTest.top());
    }

    /** The menu key opens the in-game menu (13), which holds the clock; back returns to the room. */
    @Test
    public void theMenuKeyHoldsThePlayUntilBack() throws Exception {
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
        long time = ByteCodec.clockMillis;
        Thread.sleep(2000);
        assertEquals(time, ByteCodec.clockMillis);
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 10 && ByteCodec.clockMillis > time);
    }

    /** A talk or activity that the device hid comes back on the in-game menu, and back returns to it. */
    @Test
    public void aHiddenPlayComesBackOnTheMenu() throws Exception {
        for (int i = 0; i < 6 && LifeSimTest.top() == 10; i++) {
            LifeSimTest.hold(i < 3 ? LifeSimTest.RIGHT : LifeSimTest.UP);
            LifeSimTest.hold(LifeSimTest.FIRE);
        }
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 11 || LifeSimTest.top() == 12);
        int depth = ((Integer) LifeSimTest.get("stackTop")).intValue();
        ByteCodec.instance.hideNotify();
        ByteCodec.instance.showNotify();
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> Integer.valueOf(depth).equals(LifeSimTest.get("stackTop")));
    }
}
