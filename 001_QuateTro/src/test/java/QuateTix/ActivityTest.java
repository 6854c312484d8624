package QuateTix;

import static org.junit.Assert.assertEquals;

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
}
