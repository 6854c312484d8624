package QuateTro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** G2 pause/resume: the back key pauses a match (state 28), the pointer moves over its rows, and resume goes on; when the host pauses the MIDlet and hides the canvas, the game stops and comes back on its pause menu. */
public class PauseResumeTest {
	@Test
	public void matchPausesAndResumes() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.toTable(false);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_PAUSE, 5000);
		// The pointer walks the dialog's three rows: up from the first is the last.
		PoolKit.press(PoolKit.UP);
		assertEquals(2, Scene.activeCueIndex);
		assertEquals(Scene.ballList[2].posY + 1, Scene.cueBall2.posY);
		PoolKit.press(PoolKit.DOWN);
		assertEquals(Scene.ballList[0].posY + 1, Scene.cueBall2.posY);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		// The host pauses the MIDlet and shows something else: no frame runs meanwhile.
		cMIDlet.instance.pauseApp();
		Display.getDisplay(cMIDlet.instance).setCurrent(new Form("call"));
		Emulator.waitFor(5000, () -> Emulator.current() != GameApp.scene);
		Thread.sleep(300);
		int frames = Scene.frameCounter;
		Thread.sleep(1000);
		assertEquals(frames, Scene.frameCounter);
		// Resumed, the match waits on its pause menu; resume goes back to the table.
		cMIDlet.instance.startApp();
		Emulator.waitFor(5000, () -> Emulator.current() == GameApp.scene);
		PoolKit.waitState(Scene.STATE_PAUSE, 5000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> Scene.shotRunning);
	}
}
