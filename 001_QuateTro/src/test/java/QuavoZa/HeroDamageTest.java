package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 damage: the raptor's hits take the kong's last health, he dies (death animation, then the message
 * that offers the restart), and confirming it starts level 0 again through the trial screen with full health. */
public class HeroDamageTest {
	@Test
	public void killedKongRestartsLevel() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		Actor raptor = QuavoZaKit.raptor();
		final Actor kong = GameCanvas.mainActor;
		kong.posX = raptor.posX - (32 << 8);
		kong.health = 15;
		QuavoZaKit.waitFor(20000, () -> kong.health == 0 && GameCanvas.hpBarValue == 0);
		assertTrue("death animation", kong.state == 2 || kong.state == 3);
		QuavoZaKit.waitFor(10000, () -> GameCanvas.messageId == 0);
		assertEquals(1, GameCanvas.messageType);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> GameCanvas.gameState == 14);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> GameCanvas.gameState == 7);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> GameCanvas.gameState == 8);
		assertTrue(GameCanvas.mainActor != kong);
		assertEquals(100, GameCanvas.mainActor.health);
	}
}
