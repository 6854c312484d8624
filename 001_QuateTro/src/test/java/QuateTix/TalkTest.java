package QuateTix;

import static org.junit.Assert.assertEquals;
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

    /** The ring draws the root items the character's levels don't open yet with the locked look. */
    @Test
    public void theRingDrawsTheLockedItems() throws Exception {
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        LifeSimTest.hold(LifeSimTest.RIGHT);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 12 && Integer.valueOf(3).equals(LifeSimTest.get("rankA")));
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
        new LifeSimTest().launch();
        LifeSimTest.enterTheRoom();
        LifeSimTest.hold(LifeSimTest.RIGHT);
        LifeSimTest.hold(LifeSimTest.FIRE);
        Emulator.waitFor(10000, () -> LifeSimTest.top() == 12 && Integer.valueOf(3).equals(LifeSimTest.get("rankA")));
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
}
