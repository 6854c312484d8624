package QuavoZa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G1 cut-scenes: the volume's cut-scene (task 2) is skipped with select once its script has started;
 * control comes back to the kong, who walks on, and the volume has removed itself. */
public class CutSceneTest {
	@Test
	public void skippedCutSceneGivesControlBack() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		final Actor kong = GameCanvas.mainActor;
		QuavoZaKit.holdUntil(QuavoZaKit.RIGHT, 20000, () -> GameCanvas.inTask);
		QuavoZaKit.waitFor(5000, () -> GameCanvas.taskPc > GameCanvas.taskStart);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> !GameCanvas.inTask);
		assertTrue("skipped before the script's wait ran out", GameCanvas.waitFrames > 0);
		Actor volume = GameCanvas.findObjectById(150);
		assertTrue("the volume removed itself", volume == null || (volume.flags & 0x1000) != 0);
		final int x = kong.posX;
		QuavoZaKit.holdUntil(QuavoZaKit.RIGHT, 10000, () -> kong.posX > x + (16 << 8));
	}
}
