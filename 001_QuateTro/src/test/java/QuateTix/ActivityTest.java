package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** G5: a scene activity changes money and stats as the scene tables say. */
public class ActivityTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    /**
     * A rest on the sofa (scene 7) pays the scene's 10, and its status panel raises stat 1 by the
     * scene's three steps; a key then leaves it for the room.
     */
    @Test
    public void aRestPaysAndRaisesAStat() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        int money = ((Short) LifeSimTest.get("energy")).intValue();
        int stat = ((short[]) LifeSimTest.get("scores"))[1];
        ScoreTest.stand(0, 4);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 11);
        Emulator.waitFor(20000, () -> ((Short) LifeSimTest.get("lastKeyState")).intValue() == 4);
        assertEquals(stat + 3, ((short[]) LifeSimTest.get("scores"))[1]);
        assertEquals(money + 10, ((Short) LifeSimTest.get("energy")).intValue());
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 10);
    }

    /**
     * After an action the status strip shows the clock, the hour in two cells of 6 right of 154
     * (from 140 on; "12:01" there started at 123), ":" and the minutes, and under the weekday the
     * short date ("MM/DD", five glyphs), not the long date that starts with the weekday again.
     */
    @Test
    public void theStripDrawsTheClockOnceAndTheShortDate() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        ScoreTest.stand(0, 4);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(20000, () -> ((Short) LifeSimTest.get("lastKeyState")).intValue() == 4);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 10 && !((Boolean) LifeSimTest.get("pendingAction2")).booleanValue());
        Thread.sleep(300);
        ByteCodec.instance.hideNotify();
        int[] strip = new int[176 * 20];
        ByteCodec.instance.textImage.getRGB(strip, 0, 176, 0, 0, 176, 20);
        ByteCodec.instance.showNotify();
        int clockStart = 100;
        while (strip[3 * 176 + clockStart] == strip[0]) {
            clockStart++;
        }
        assertTrue("clock from " + clockStart, clockStart >= 140);
        int glyphs = 0;
        for (int x = 1; x < 100; x++) {
            if (strip[15 * 176 + x] != strip[0] && strip[15 * 176 + x - 1] == strip[0]) {
                glyphs++;
            }
        }
        assertEquals(5, glyphs + (strip[15 * 176] != strip[0] ? 1 : 0));
    }
}
