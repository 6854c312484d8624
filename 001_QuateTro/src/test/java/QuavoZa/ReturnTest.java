package QuavoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import SellaNia.GameScreen;
import SellaNia.cMIDlet;
import testkit.Emulator;

/** G1 level end: the exit volume completes level 0, the game saves "KK" and returns to the launcher and ends its thread; a second launch runs one. */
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
	}
}
