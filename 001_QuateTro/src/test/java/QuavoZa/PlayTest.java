package QuavoZa;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 level 0: the intro cut-scene, the kong walks, a volume starts a cut-scene once, a checkpoint saves, the HUD shows. */
public class PlayTest {
	@Test
	public void walkThroughCutSceneAndCheckpoint() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		final Actor kong = GameCanvas.mainActor;
		assertTrue(kong == Actor.player && kong == Actor.hero);
		assertTrue("HUD health bar drawn", GameCanvas.hpBarValue >= 0);
		final int start = kong.posX;
		QuavoZaKit.holdUntil(QuavoZaKit.RIGHT, 20000, () -> GameCanvas.inTask);
		assertTrue("walked right", kong.posX > start + (64 << 8));
		QuavoZaKit.waitFor(20000, () -> !GameCanvas.inTask);
		assertTrue("the cut-scene volume removed itself", (GameCanvas.findObjectById(150).flags & 0x1000) != 0);
		QuavoZaKit.holdUntil(QuavoZaKit.RIGHT, 30000, () -> GameCanvas.saveX == 216 << 8);
		assertTrue(GameCanvas.savedCount > 0 || GameCanvas.isSaving);
	}
}
