package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G5: the quit prompt in play, and the return to the launcher when the demo's time is over. */
public class QuitTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    @Before
    public void launch() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
    }

    /** From the room through the in-game menu to the quit prompt; yes shows the buy prompt. */
    static void quitToTheBuyPrompt() throws Exception {
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
        for (int i = 0; i < 8 && ((Integer) LifeSimTest.get("selection")).intValue() != 6; i++) {
            LifeSimTest.hold(LifeSimTest.DOWN);
        }
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 32);
        LifeSimTest.answer(0);
        Emulator.waitFor(10000, () -> Boolean.TRUE.equals(LifeSimTest.get("webPending")));
    }

    /** Quit asks first: no goes back to the in-game menu, yes shows the buy prompt. */
    @Test
    public void theQuitPromptAsksFirst() throws Exception {
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 13);
        CreditsHelpTest.openAndLeave(6, 32);
        LifeSimTest.hold(LifeSimTest.BACK);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 10);
        quitToTheBuyPrompt();
        assertEquals(32, LifeSimTest.top());
    }

    /**
     * Once the demo's 90 seconds are over, even on the buy prompt, the game ends at the launcher's
     * confirm screen; the next launch asks before quitting again.
     */
    @Test
    public void theDemoTimeEndsAtTheLaunchersConfirmScreen() throws Exception {
        quitToTheBuyPrompt();
        Field start = ByteCodec.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setLong(null, System.currentTimeMillis() - 90000);
        LifeSimTest.backToTheLauncher();
        Field state = cMIDlet.instance.launcher.getClass().getDeclaredField("state");
        state.setAccessible(true);
        assertEquals(3, state.getInt(cMIDlet.instance.launcher));
        assertTrue(ByteCodec.instance == null);
        cMIDlet.instance.loadQuateTix();
        LifeSimTest.toTheMenu(0);
        assertEquals(Boolean.FALSE, LifeSimTest.get("webPending"));
    }
}
