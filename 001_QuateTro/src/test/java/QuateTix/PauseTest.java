package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: the host's pause stops the game in play, and its start lets it go on where it stood. */
public class PauseTest {

    @BeforeClass
    public static void launch() throws Exception {
        LifeSimTest.startPack();
        LifeSimTest.backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        LifeSimTest.toTheMenu(0);
    }

    @Test
    public void theHostPausesAndResumesThePlay() throws Exception {
        LifeSimTest.enterTheRoom();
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
}
