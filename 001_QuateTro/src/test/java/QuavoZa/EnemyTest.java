package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 enemies: the raptor of level 0 walks its patrol, notices the kong and runs at him, then bites him; beaten, it falls and leaves the level. */
public class EnemyTest {
	@Test
	public void raptorPatrolsChasesAndAttacks() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		Actor raptor = QuavoZaKit.raptor();
		final Actor r = raptor;
		final Actor kong = GameCanvas.mainActor;
		final int start = r.posX;
		final int health = kong.health;
		assertEquals("patrolling", 4, r.state);
		kong.posX = start - (150 << 8); // in view, beyond the patrol's awareness range
		QuavoZaKit.waitFor(5000, () -> r.state == 4 && r.posX < start);
		QuavoZaKit.waitFor(5000, () -> r.state == 5);
		final int seen = r.posX;
		QuavoZaKit.waitFor(5000, () -> r.state == 6);
		assertTrue("ran at the kong", r.posX < seen && r.posX > kong.posX);
		QuavoZaKit.waitFor(10000, () -> kong.health < health);
		r.health = 1;
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> r.health == 0);
		QuavoZaKit.waitFor(15000, () -> {
			for (int i = 0; i < GameCanvas.objectCount; i++) {
				if (GameCanvas.objects[i] == r) {
					return false;
				}
			}
			return true; // the dead raptor has left the level
		});
	}
}
