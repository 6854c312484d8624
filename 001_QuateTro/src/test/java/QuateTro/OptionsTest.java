package QuateTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** G2 options: the sound toggle and the table theme are shown and kept in the settings record of "GLPool2DSaveBeta". */
public class OptionsTest {
	@BeforeClass
	public static void startPack() throws Exception {
		PoolKit.start();
	}

	static byte[] settings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta", false);
		byte[] settings = store.getRecord(6);
		store.closeRecordStore();
		assertNotNull(settings);
		return settings;
	}

	/** The settings record's int at a byte offset, low byte first. */
	static int settingsInt(int offset) throws Exception {
		byte[] b = settings();
		return b[offset] & 0xff | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16 | (b[offset + 3] & 0xff) << 24;
	}

	/** Waits until the theme row's focus and the theme chosen are the ones given, the theme kept in the record. */
	static void waitTheme(int focus, int theme) throws Exception {
		Emulator.waitFor(3000, () -> {
			try {
				return Scene.focusIndex == focus && Scene.lastScores[0] == theme && settingsInt(17) == theme;
			} catch (Exception notYetSaved) {
				return false;
			}
		});
	}

	/** From the title to the options' theme row. */
	static void themeRow() throws Exception {
		PoolKit.menuEntry(8);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		PoolKit.press(PoolKit.DOWN);
		PoolKit.press(PoolKit.DOWN);
		Emulator.waitFor(3000, () -> Scene.activeCueIndex == 2);
	}

	/** Back from the options to the menu, and from the menu to the launcher. */
	static void leaveOptions() throws Exception {
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.backInLauncher(10000);
	}

	@Test
	public void soundToggleIsSaved() throws Exception {
		PoolKit.launch(600000);
		PoolKit.menuEntry(8);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		boolean sound = Scene.audioEnabled;
		assertTrue(sound);
		PoolKit.press(PoolKit.FIRE);
		Thread.sleep(300);
		assertEquals(!sound, Scene.audioEnabled);
		assertEquals(sound ? 0 : 1, settings()[0] & 1);
		// The sound goes off: notifyState(0) leaves backKeyHeld as set just before it.
		assertTrue(Scene.backKeyHeld);
		leaveOptions();
	}

	/** Back from the options, the wheel is centred on its cursor's entry (0): up turns both to exit, which fire opens. */
	@Test
	public void wheelCentresTheEntryItOpens() throws Exception {
		PoolKit.launch(600000);
		PoolKit.menuEntry(8);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		Thread.sleep(500);
		PoolKit.press(PoolKit.UP);
		Emulator.waitFor(3000, () -> Scene.menuCursor == 11 && Scene.menuScroll == 0 && Scene.menuPhase == 0);
		assertEquals(Scene.menuCenterY, Scene.menuItems[11].posY);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.backInLauncher(10000);
	}

	/** The theme row before any match (the cue moves behind the cue ball of the table read at loading) and after
	 * one: a theme can be chosen once its bit is set in bestScore2, which the settings record keeps with the
	 * chosen theme. */
	@Test
	public void themeBeforeAndAfterAMatch() throws Exception {
		PoolKit.launch(600000);
		themeRow();
		PoolKit.press(PoolKit.RIGHT);
		// Theme 1 is not open: the focus moves on, the theme stays 0.
		waitTheme(1, 0);
		assertEquals(1, settingsInt(1));
		// Nothing in the demo calls updateSlots (it has no career), so only theme 0 is open; the test opens theme 2 through it.
		Method open = Scene.class.getDeclaredMethod("updateSlots", int.class, boolean.class);
		open.setAccessible(true);
		open.invoke(null, 0, true);
		PoolKit.press(PoolKit.RIGHT);
		waitTheme(2, 2);
		assertEquals(5, settingsInt(1));
		PoolKit.press(PoolKit.LEFT);
		PoolKit.press(PoolKit.LEFT);
		waitTheme(0, 0);
		PoolKit.press(PoolKit.RIGHT);
		PoolKit.press(PoolKit.RIGHT);
		waitTheme(2, 2);
		// A match, left through its pause, then the game again.
		leaveOptions();
		PoolKit.launch(600000);
		PoolKit.toTable(false);
		PoolKit.leaveMatch();
		// The next launch reads both back from the record.
		Scene.lastScores[0] = 0;
		Scene.bestScore2 = 1;
		PoolKit.launch(600000);
		assertEquals(2, Scene.lastScores[0]);
		assertEquals(5, Scene.bestScore2);
		themeRow();
		PoolKit.press(PoolKit.LEFT);
		PoolKit.press(PoolKit.LEFT);
		waitTheme(0, 0);
		leaveOptions();
	}
}
