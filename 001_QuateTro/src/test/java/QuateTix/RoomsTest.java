package QuateTix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** G5: moving between rooms. */
public class RoomsTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    /**
     * Fire beside the door (scene 1) builds the room it names (state 9) and walks in it again (10),
     * with its own walls, the player at the door's entry place.
     */
    @Test
    public void theDoorLeadsToTheNextRoom() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        ScoreTest.stand(4, 1);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(20000, () -> LifeSimTest.top() == 10 && ((Integer) LifeSimTest.get("currentLocation")).intValue() == 1);
        Actor player = Actor.actors[Actor.playerIndex];
        assertEquals(88, player.posX);
        assertEquals(116, player.posY);
        int[] pixel = new int[1];
        ByteCodec.instance.backgroundImage.getRGB(pixel, 0, 1, 88, 60, 1, 1);
        assertEquals(0x70A060, pixel[0] & 0xFFFFFF);
    }
}
