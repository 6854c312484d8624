package QuavoZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 enemies: beside the raptor the kong marks it as a target, and his punches take its health. */
public class FightTest {
	@Test
	public void punchesHurtTheRaptor() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		Actor raptor = null;
		for (int i = 0; i < GameCanvas.objectCount; i++) {
			if (GameCanvas.objects[i].type == 1671174) {
				raptor = GameCanvas.objects[i];
			}
		}
		final Actor r = raptor;
		final int health = r.health;
		GameCanvas.mainActor.posX = r.posX - (32 << 8);
		QuavoZaKit.waitFor(5000, () -> Actor.attackTarget == r);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> r.health < health);
		assertTrue(GameCanvas.mainActor.health > 0);
	}
}
