package QuateTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** G5: the day's end, which the bed brings at night, and the score screen (38) it opens. */
public class ScoreTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    /** Puts the player on the centre of a cell of the room, as a walk there would, for a few frames. */
    static void stand(int row, int col) throws Exception {
        Actor player = Actor.actors[Actor.playerIndex];
        player.posX = ByteCodec.originX + 8 * (col - row);
        player.posY = ByteCodec.originY + 4 * (row + col + 1);
        Thread.sleep(300);
    }

    /** Sets the game's clock to a time of the same day. */
    static void setClock(int hour, int minute) throws Exception {
        Method set = ByteCodec.class.getDeclaredMethod("setTimeOfDay", short.class, short.class);
        set.setAccessible(true);
        set.invoke(null, (short) hour, (short) minute);
    }

    /**
     * Fire beside the bed at 3:00 sleeps (scene 2) until noon, which ends the day: the score
     * screen shows the stats as the day left them, and a key goes back to the room.
     */
    @Test
    public void sleepingAtNightEndsTheDayOnTheScoreScreen() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        short[] scores = ((short[]) LifeSimTest.get("scores")).clone();
        setClock(3, 0);
        stand(3, 4);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(20000, () -> LifeSimTest.top() == 38);
        assertEquals(12 * 60, ByteCodec.currentMinutes());
        Thread.sleep(500);
        assertArrayEquals(scores, (short[]) LifeSimTest.get("scores"));
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 10);
    }
}
