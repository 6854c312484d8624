/*
 * Drives the game from its launcher into the room, then swaps the top screen for the map loader
 * (29) and checks it ends on the map (8) with three places, and that fire returns to the running
 * room (10).
 */
package QuateTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: screen 29 reads the places of the city map and hands over to the map (8). */
public class MapTest {

    @BeforeClass
    public static void launch() throws Exception {
        LifeSimTest.startPack();
        LifeSimTest.backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        LifeSimTest.toTheMenu(0);
        LifeSimTest.enterTheRoom();
    }

    @Test
    public void theMapLoaderEndsOnTheMap() throws Exception {
        // The swap runs through callSerially, on the display's event thread.
        Display.getDisplay(cMIDlet.instance).callSerially(() -> ByteCodec.instance.replaceTop(29, true, null));
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 8);
        assertEquals(3, ((String[]) LifeSimTest.get("itemNames")).length);
        // With this reading, the wait below needs the clock to move on, so state 10 alone doesn't
        // pass.
        long time = ByteCodec.clockMillis;
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(20000, () -> LifeSimTest.top() == 10 && ByteCodec.clockMillis > time);
    }
}
