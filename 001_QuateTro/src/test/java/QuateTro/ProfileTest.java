package QuateTro;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** G2 profiles: '#' in the match setup opens the three slots; the chosen one is kept in "GLPool2DSaveBeta" and read back after a restart. */
public class ProfileTest {
	static final int HASH = 35;

	@Test
	public void chosenProfileIsSavedAndReadBack() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(HASH);
		PoolKit.waitState(10, 5000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
		byte[] slot = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(3, slot[0]);
		// Back to the launcher; the next launch starts with nothing of the slot in memory.
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.backInLauncher(10000);
		Scene.Stats[0][0] = 0;
		PoolKit.launch(600000);
		PoolKit.menuEntry(0);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(HASH);
		PoolKit.waitState(10, 5000);
		Thread.sleep(500);
		assertEquals(3, Scene.Stats[0][0]);
		// The slot is drawn from what was read: the screen goes on running.
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
	}
}
