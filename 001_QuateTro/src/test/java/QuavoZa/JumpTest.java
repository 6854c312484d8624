package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** G1 jump: 3 (up and forward) by a ledge 4 rows up makes the kong jump and climb onto it (startClimb, state 8);
 * with open space ahead level 0's jump takes him onto the wall, and holding the key carries him to the wall he holds.
 * Dropped two rows onto the ledge he slides onto its edge, falls (startFalling) and lands (checkLanding) unhurt.
 * The cases share one emulator, the level started once, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JumpTest {
	@Test
	public void jumpOntoWallAndLedge() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		final Actor kong = GameCanvas.mainActor;
		final int y = kong.posY;
		kong.posX = 72 << 8;
		QuavoZaKit.holdUntil(49, 10000, () -> kong.state == 15 && kong.subState == 0);
		assertTrue("holds beside the left wall", kong.posX == 4096 + 0xa00);
		QuavoZaKit.waitFor(5000, () -> kong.state == 4);
		kong.posX = 40 << 8;
		QuavoZaKit.pressUntil(51, () -> kong.state == 8);
		QuavoZaKit.waitFor(5000, () -> kong.state == 4 && kong.posY < y - (64 << 8));
		QuavoZaKit.waitFor(2000, () -> kong.animId == 3);
		assertTrue("stands on the ledge", kong.state == 4 && kong.posY >> 12 == 6);
	}

	@Test
	public void landOnLedgeUnhurt() throws Exception {
		if (MIDletBridge.getMIDletAccess() == null) { // run alone: start level 0 here
			QuavoZaKit.launch();
			QuavoZaKit.playLevel();
		}
		final Actor kong = GameCanvas.mainActor;
		final int health = kong.health;
		kong.posX = 7 << 12; // the ledge's middle (columns 5 to 8 of row 7)
		kong.posY = (4 << 12) + 3840; // two rows above standing on it
		QuavoZaKit.waitFor(10000, () -> kong.state == 4 && kong.animId == 3 && kong.posY >> 12 == 6);
		assertEquals("rows the landing counted", 0, kong.params[11]);
		assertEquals("health after the landing", health, kong.health);
	}
}
