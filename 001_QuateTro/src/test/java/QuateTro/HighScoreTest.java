package QuateTro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testkit.Emulator;

/** G2 high scores: a won match's score enters the table kept in "GLPool2DSaveBeta", which the high-score page reads back after a restart. */
public class HighScoreTest {
	@Test
	public void wonMatchScoreIsSavedAndReadBack() throws Exception {
		// A won match, as Match8BallWinTest plays it (a break's own verdict is chance): the solids
		// 1-6 down, the first player pots the 7, then the 8.
		PoolKit.openTable(true);
		Scene.initReels(0, 1);
		for (int i = 1; i <= 6; i++) {
			Scene.balls[i].finished = true;
		}
		Match8BallWinTest.potIntoSidePocket(Scene.balls[7]);
		Match8BallWinTest.potIntoSidePocket(Scene.eightBall);
		PoolKit.waitState(Scene.STATE_OVER, 5000);
		// Two shots: 1000 - 2 * 10.
		assertEquals(980, Scene.highScores[0][1]);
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
		assertEquals(980, Scene.highScores[0][1]);
		assertEquals(500, Scene.highScores[1][1]);
		assertEquals("Name 1", Scene.labels[1]);
	}
}
