package SellaNia;

import org.junit.Test;

/** L7: the more-games entry and a game's buy link open the descriptor's URLs through platformRequest. */
public class LinksTest {
	@Test
	public void moreGamesAndBuyOpenTheDescriptorsUrls() throws Exception {
		final GameScreen screen = Launch.toMenu();
		Launch.pressUntil(Launch.FIRE, () -> !Launch.messages.isEmpty());
		Launch.waitMessage("http://shop.example/games");
		Launch.toEntry(2);
		Launch.pressUntil(Launch.SOFT_RIGHT, () -> screen.state == 10);
		Launch.pressUntil(Launch.FIRE, () -> Launch.messages.size() > 1);
		Launch.waitMessage("http://shop.example/egames/app=APP_ID_1");
	}
}
