package QuateTro;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import testkit.Emulator;

/**
 * G2 8-ball, two players, verdicts of the break: the table is racked again, the second player has
 * the ball in hand, drawn on the table, and the verdict's two texts are shown (messageId the last).
 */
public class BreakTest {
	static void breakShot(int firstText, int secondText) throws Exception {
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotCounters[0] > 0);
		Emulator.waitFor(60000, () -> !Scene.shotRunning);
		Emulator.waitFor(3000, () -> Scene.ballInHand);
		assertEquals(1, Scene.currentPlayer);
		assertEquals(firstText, Scene.imageIdA);
		assertEquals(secondText, Scene.messageId);
		// The cue ball in hand is drawn again: its widget is listed for drawing.
		Emulator.waitFor(3000, () -> listed(Scene.cueBall.actor));
	}

	static boolean listed(Widget widget) throws Exception {
		Field next = Widget.class.getDeclaredField("next");
		next.setAccessible(true);
		for (Widget bucket : Widget.buckets) {
			for (Widget w = bucket; w != null; w = (Widget) next.get(w)) {
				if (w == widget) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The 1, laid just below the cue ball, takes a soft shot down to the near cushion: under four
	 * balls there, none down.
	 */
	@Test
	public void breakWithFewBallsAtACushionIsIllegal() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.toTable(true);
		Thread.sleep(500);
		Match8BallWinTest.place(Scene.balls[1], 58, 172);
		Scene.aimAngle = 128 << 14;
		Scene.shotPower = 1638;
		breakShot(4390958, 4390964);
		// The 1 is back on its spot.
		assertEquals(-60 << 14, Scene.balls[1].y);
		PoolKit.leaveMatch();
	}

	/** The 8, laid in front of the right side pocket, is potted on the break: resetPhase ends it. */
	@Test
	public void eightOnTheBreakRacksAgain() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.toTable(true);
		Thread.sleep(500);
		Match8BallWinTest.place(Scene.cueBall, 60, 102);
		Match8BallWinTest.place(Scene.eightBall, 88, 102);
		Scene.aimAngle = 64 << 14;
		Scene.shotPower = 8192;
		breakShot(4390959, 4390966);
		assertEquals(-46 << 14, Scene.eightBall.y);
		PoolKit.leaveMatch();
	}
}
