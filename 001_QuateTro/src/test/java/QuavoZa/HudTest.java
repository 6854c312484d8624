package QuavoZa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G1 HUD: the health bar is drawn from the start, and with his rage meter full beside the raptor the kong's
 * HUD shows the catch arrow towards it (a message icon, set again each frame, as the other pieces set them). */
public class HudTest {
	@Test
	public void catchPromptIsAnArrowIcon() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		assertEquals(31, GameCanvas.hpBarValue);
		Actor raptor = QuavoZaKit.raptor();
		final Actor kong = GameCanvas.mainActor;
		kong.posX = raptor.posX - (32 << 8);
		kong.params[14] = 50;
		QuavoZaKit.waitFor(10000, () -> GameCanvas.messageIcon == 2);
	}
}
