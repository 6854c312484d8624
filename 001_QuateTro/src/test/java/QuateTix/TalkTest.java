package QuateTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** G5: talking to a character. */
public class TalkTest {

    @BeforeClass
    public static void startPack() throws Exception {
        LifeSimTest.startPack();
    }

    /** From the pack's start into the room, then right and fire open a talk: its ring shows. */
    static void openTalk() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        LifeSimTest.hold(LifeSimTest.RIGHT);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 12 && Integer.valueOf(3).equals(LifeSimTest.get("rankA")));
    }

    /** The ring draws the root items the character's levels don't open yet with the locked look. */
    @Test
    public void theRingDrawsTheLockedItems() throws Exception {
        openTalk();
        Emulator.waitFor(10000, () -> LifeSimTest.get("lockedSprite") != null && ((Sprite) LifeSimTest.get("lockedSprite")).posY != 0);
        Sprite button = (Sprite) LifeSimTest.get("buttonFont");
        // The last item, back, is never locked: the ring went all the way round to it, left of the
        // first item at the top (x 88).
        assertTrue(button.posX + "", button.posX < 88);
    }

    /**
     * In the talk's ring, the first root item opens its actions and the first action, once its
     * animation is over, raises the character's health by (3 * 5 - 1), costs 5 and takes 15 minutes.
     */
    @Test
    public void anActionRaisesTheCharactersHealth() throws Exception {
        openTalk();
        int character = ((Integer) LifeSimTest.get("choiceIndex")).intValue();
        int health = ((byte[]) LifeSimTest.get("healths"))[character];
        int money = ((Short) LifeSimTest.get("energy")).intValue();
        int minutes = ByteCodec.currentMinutes();
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> ((Stack) LifeSimTest.get("setStack")).size() == 2);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> ((byte[]) LifeSimTest.get("healths"))[character] != health);
        assertEquals(health + 14, ((byte[]) LifeSimTest.get("healths"))[character]);
        assertEquals(money - 5, ((Short) LifeSimTest.get("energy")).intValue());
        assertEquals(minutes + 15, ByteCodec.currentMinutes());
    }

    /** The back item of a sub-menu steps back to the root ring: the talk is not left and entered again. */
    @Test
    public void theBackItemStepsBackOneMenu() throws Exception {
        openTalk();
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> ((Stack) LifeSimTest.get("setStack")).size() == 2);
        // The talk's page history, made new each time the talk is entered.
        Object history = LifeSimTest.get("history");
        // Up from the first item wraps round to the last, back.
        LifeSimTest.hold(LifeSimTest.UP);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 12 && Integer.valueOf(3).equals(LifeSimTest.get("rankA"))
                && ((Stack) LifeSimTest.get("setStack")).size() == 1);
        assertSame(history, LifeSimTest.get("history"));
    }
}
