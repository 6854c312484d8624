package QuavoZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 enemies: beside the raptor the kong marks it as a target, its attacks take his health (the HUD bar follows), and his punches take its health. */
public class FightTest {
	@Test
	public void raptorAndKongHurtEachOther() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		Actor raptor = QuavoZaKit.raptor();
		final Actor r = raptor;
		final Actor kong = GameCanvas.mainActor;
		final int kongHealth = kong.health;
		final int bar = GameCanvas.hpBarValue;
		kong.posX = r.posX - (32 << 8);
		QuavoZaKit.waitFor(5000, () -> Actor.attackTarget == r);
		QuavoZaKit.waitFor(20000, () -> kong.health < kongHealth);
		QuavoZaKit.waitFor(5000, () -> GameCanvas.hpBarValue < bar);
		final int health = r.health;
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> r.health < health);
		assertTrue(kong.health > 0);
	}
}
