package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** G2 keys in play: a tap turns the aim one step; a held arrow keeps turning it after 300 ms, until it is let go; up held raises the power. */
public class HeldKeyTest {
	@Test
	public void heldArrowKeepsTurningTheAim() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.toTable(true);
		Thread.sleep(500);
		final int start = Scene.aimAngle;
		Emulator.display().keyPressed(PoolKit.RIGHT);
		Emulator.display().keyReleased(PoolKit.RIGHT);
		Emulator.waitFor(3000, () -> Scene.aimAngle != start);
		Thread.sleep(500);
		final int tapped = start + (1 << 13);
		assertEquals(tapped, Scene.aimAngle);
		// Held, the arrow turns the aim once, then again in each frame once the key has been down 300 ms.
		Emulator.display().keyPressed(PoolKit.RIGHT);
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			boolean repeated = Scene.aimAngle - tapped > 1 << 13;
			assertTrue(!repeated || Scene.frameNow > Scene.keyPressTime + 300);
		}
		Emulator.display().keyReleased(PoolKit.RIGHT);
		Thread.sleep(300);
		final int held = Scene.aimAngle;
		assertTrue(held - tapped > 5 << 13);
		Thread.sleep(500);
		assertEquals(held, Scene.aimAngle);
		final int power = Scene.shotPower;
		Emulator.display().keyPressed(PoolKit.UP);
		Thread.sleep(1000);
		Emulator.display().keyReleased(PoolKit.UP);
		assertTrue(Scene.shotPower > power + 1638);
	}
}
