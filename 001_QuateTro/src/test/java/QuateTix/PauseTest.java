package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: pause and resume, from the host and from the game's own menu. */
public class PauseTest {

    @BeforeClass
    public static void launch() throws Exception {
        LifeSimTest.startPack();
        LifeSimTest.backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        LifeSimTest.toTheMenu(0);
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
}
