package QuateTix;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: the in-game menu opens the lists, help and credits, and each goes back to it. */
public class CreditsHelpTest {

    @BeforeClass
    public static void launch() throws Exception {
        LifeSimTest.startPack();
        LifeSimTest.backToTheLauncher();
        cMIDlet.instance.loadQuateTix();
        LifeSimTest.toTheMenu(0);
        LifeSimTest.enterTheRoom();
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
    }

    /** Chooses the menu's row and goes back from the screen it opens. */
    static void openAndLeave(int row, int state) throws Exception {
        for (int i = 0; i < 8 && ((Integer) LifeSimTest.get("selection")).intValue() != row; i++) {
            LifeSimTest.hold(LifeSimTest.DOWN);
        }
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == state);
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
        assertEquals(row, ((Integer) LifeSimTest.get("selection")).intValue());
    }

    @Test
    public void helpAndCreditsGoBackToTheMenu() throws Exception {
        openAndLeave(4, 15);
        openAndLeave(5, 14);
    }

    @Test
    public void theListsGoBackToTheMenu() throws Exception {
        openAndLeave(0, 27);
        openAndLeave(1, 28);
    }
}
