package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** L5: a game ends through closeGame(true); the launcher comes back on its confirm screen with the buy link. */
public class BackTest {
	@Test
	public void gameEndReturnsToTheConfirmScreen() throws Exception {
		Launch.toMenu();
		Launch.launch(3, () -> cMIDlet.instance.blockBreakerGame);
		assertEquals(60000, cMIDlet.counter);
		cMIDlet.instance.closeGame(true);
		final GameScreen back = cMIDlet.instance.launcher;
		assertNull(cMIDlet.instance.blockBreakerGame);
		Launch.waitFor(() -> back.screenReady);
		assertEquals(3, back.state);
		assertEquals(3, back.screenIndex);
		// its frame thread found state 3 set: the start state 1 never ran
		assertTrue(back.needsLoad);
		Launch.pressUntil(Launch.SOFT_LEFT, () -> !Launch.messages.isEmpty());
		Launch.waitMessage("http://shop.example/egames/app=APP_ID_3");
	}
}
