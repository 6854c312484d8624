package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * G1 enemies: a punch started beside the raptor runs its dodge (avoidAttack), taken by the chance
 * in params[24]: at 0 the raptor takes the punch as before, at 100 it hops away first (state 6,
 * sub-state 2, kept while it falls).
 */
public class DodgeTest {
	@Test
	public void punchedRaptorDodgesByItsChance() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		final Actor r = QuavoZaKit.raptor();
		final Actor kong = GameCanvas.mainActor;
		r.params[33] = 0; // the raptor never picks that hop as an attack of its own
		r.params[24] = 0;
		kong.posX = r.posX - (32 << 8);
		QuavoZaKit.waitFor(5000, () -> Actor.attackTarget == r);
		final int health = r.health;
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> r.health < health);
		assertNotEquals(2, r.subState);
		r.params[24] = 100;
		r.health = 1;
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> r.health == 0);
		assertEquals(2, r.subState);
	}
}
