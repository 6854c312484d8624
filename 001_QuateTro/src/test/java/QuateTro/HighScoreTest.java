package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 high scores: a won match's score enters the table kept in "GLPool2DSaveBeta", which the high-score page reads back after a restart. */
public class HighScoreTest {
	@Test
	public void wonMatchScoreIsSavedAndReadBack() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
		// The rules' verdict for the first player (stepGame's direction 1), as a legal last ball gives it.
		Scene.direction = 1;
		PoolKit.waitState(Scene.STATE_OVER, 60000);
		// One shot: 1000 - 10.
		assertEquals(990, Scene.highScores[0][1]);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.backInLauncher(10000);
		// The next launch has no table in memory: about, credits, then the high scores read it.
		Scene.highScores = null;
		PoolKit.launch(600000);
		PoolKit.menuEntry(10);
		Emulator.waitFor(5000, () -> PoolKit.state() == 56);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_CREDITS, 5000);
		Thread.sleep(300);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_SCORES, 5000);
		assertEquals(990, Scene.highScores[0][1]);
		assertEquals(500, Scene.highScores[1][1]);
		assertEquals("Name 1", Scene.labels[1]);
	}
}
