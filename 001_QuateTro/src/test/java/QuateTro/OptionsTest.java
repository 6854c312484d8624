package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** G2 options: the sound toggle is shown and kept in the settings record of "GLPool2DSaveBeta". */
public class OptionsTest {
	@Test
	public void soundToggleIsSaved() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(8);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		boolean sound = Scene.audioEnabled;
		PoolKit.press(PoolKit.FIRE);
		Thread.sleep(300);
		assertEquals(!sound, Scene.audioEnabled);
		// The sound goes off: notifyState(0) leaves backKeyHeld as set just before it.
		assertTrue(sound);
		assertTrue(Scene.backKeyHeld);
		RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
		byte[] settings = store.getRecord(6);
		store.closeRecordStore();
		assertNotNull(settings);
		assertEquals(sound ? 0 : 1, settings[0] & 1);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
	}
}
