package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** G2 start: splash, loading, the title, then a key opens the main menu's wheel. */
public class StartTest {
	@Test
	public void splashLoadingTitleMenu() throws Exception {
		PoolKit.start();
		PoolKit.launch(60000);
		// Loading built the font sheet and read the texts the title shows.
		assertNotNull(SpriteData.cache[35]);
		assertEquals("Press a key", Scene.getLanguageName(0x480001));
		// The left arrow of the 9-ball's ball on sits at originX - 54, originX 60 as the class loads.
		assertEquals(6, Scene.arrowSprites[0].posX);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		assertEquals(Scene.ballList, Scene.menuItems);
		assertEquals("_0Match vs CPU", Scene.labelTexts[Scene.ballList[0].sequence]);
	}
}
