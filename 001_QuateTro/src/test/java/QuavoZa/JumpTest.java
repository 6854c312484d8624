package QuavoZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 jump: 3 (up and forward) by a ledge 4 rows up makes the kong jump and climb onto it (startClimb, state 8). */
public class JumpTest {
	@Test
	public void jumpOntoLedge() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		final Actor kong = GameCanvas.mainActor;
		final int y = kong.posY;
		QuavoZaKit.pressUntil(51, () -> kong.state == 8);
		QuavoZaKit.waitFor(5000, () -> kong.state == 4 && kong.posY < y - (64 << 8));
		QuavoZaKit.waitFor(2000, () -> kong.animId == 3);
		assertTrue("stands on the ledge", kong.state == 4 && kong.posY >> 12 == 6);
	}
}
