package QuateTro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import testkit.Emulator;

/** G2 sound: with the sound option on, the menu, the contacts and the music ask the player for their tunes; off, nothing is asked. */
public class SoundTest {
	/** Scene's players, one for each track; loading a track closes the others. */
	static Player[] players() throws Exception {
		Field f = Scene.class.getDeclaredField("players");
		f.setAccessible(true);
		return (Player[]) f.get(null);
	}

	/** From the menu's entry 0 into a match, and a first shot that pots the 7 (the pocket plays track 7). */
	static void potShot() throws Exception {
		Thread.sleep(500);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_SETUP, 5000);
		PoolKit.press(PoolKit.FIRE);
		PoolKit.waitState(Scene.STATE_PLAY, 5000);
		Thread.sleep(500);
		Match8BallWinTest.potIntoSidePocket(Scene.balls[7]);
		assertTrue(Scene.balls[7].finished);
	}

	@Test
	public void tunesPlayOnlyWithTheSoundOn() throws Exception {
		PoolKit.start();
		PoolKit.launch(600000);
		// The wheel's slide to the options plays track 5, the menu's tune.
		PoolKit.menuEntry(8);
		Emulator.waitFor(3000, () -> players()[5] != null);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		PoolKit.press(PoolKit.FIRE);
		assertFalse(Scene.audioEnabled);
		Player[] players = players();
		for (int i = 0; i < 16; i++) {
			players[i] = null;
		}
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		potShot();
		for (int i = 0; i < 16; i++) {
			assertNull("track " + i, players[i]);
		}
		PoolKit.leaveMatch();
		// Sound on again: the music (track 0) starts, and the pot plays track 7.
		PoolKit.launch(600000);
		PoolKit.menuEntry(8);
		PoolKit.waitState(Scene.STATE_OPTIONS, 5000);
		PoolKit.press(PoolKit.FIRE);
		Emulator.waitFor(3000, () -> players[0] != null);
		PoolKit.press(PoolKit.RIGHT_SOFT);
		PoolKit.waitState(Scene.STATE_MENU, 5000);
		potShot();
		assertTrue(players[7] != null);
		PoolKit.leaveMatch();
	}
}
