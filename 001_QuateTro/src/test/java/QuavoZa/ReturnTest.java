package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import testkit.Emulator;

/**
 * G1 level end: the exit volume completes level 0, the game saves "KK" and returns to the launcher
 * and ends its thread; a second launch runs one. Its demo time (cMIDlet.score) spent while paused
 * runs out only once play resumes, back at the launcher's confirm screen.
 */
public class ReturnTest {
	@Test
	public void levelCompleteSavesAndRelaunches() throws Exception {
		QuavoZaKit.launch();
		QuavoZaKit.playLevel();
		Actor kong = GameCanvas.mainActor;
		kong.posX = 520 << 8; // before the exit volume at x 568
		QuavoZaKit.holdUntil(QuavoZaKit.RIGHT, 20000, () -> Emulator.current() instanceof GameScreen);
		QuavoZaKit.waitFor(5000, () -> QuavoZaKit.gameThreads() == 0);
		RecordStore kk = RecordStore.openRecordStore("KK", false);
		byte[] saved = kk.getRecord(kk.enumerateRecords(null, null, false).nextRecordId());
		kk.closeRecordStore();
		assertEquals("level 1 unlocked", 1, saved[0]);

		GameCanvas.unlockedLevel = 0;
		cMIDlet.instance.loadQuavoZa();
		QuavoZaKit.waitFor(30000, () -> GameCanvas.gameState == 5 && GameCanvas.inTask);
		assertEquals("read back from KK", 1, GameCanvas.unlockedLevel);
		assertEquals("one game loop", 1, QuavoZaKit.gameThreads());
		assertTrue(Emulator.current() instanceof GameCanvas);

		QuavoZaKit.playLevel();
		PauseTest.pause();
		cMIDlet.score = 1; // the demo time is spent: paused frames must not count it
		QuavoZaKit.waitFor(20000, () -> GameCanvas.stateTick > 24);
		assertEquals("still paused in the game", 9, GameCanvas.gameState);
		QuavoZaKit.pressUntil(QuavoZaKit.FIRE, () -> Emulator.current() instanceof GameScreen);
		Field state = GameScreen.class.getDeclaredField("state");
		state.setAccessible(true);
		assertEquals("the launcher's confirm screen", 3, state.getInt(cMIDlet.instance.launcher));
		assertNull(cMIDlet.instance.quavoZaGame);
	}
}
