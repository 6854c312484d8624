package QuateTro;

import java.io.File;
import java.util.Arrays;

import SellaNia.cMIDlet;
import testkit.Emulator;

/** Starts the pack and launches the pool game as the launcher's menu entry 1 does; plays it by keys. */
final class PoolKit {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() throws Exception {
		Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
		// startApp comes after the first screen; the launcher is past it before a game starts.
		Thread.sleep(2000);
	}

	/** The launcher hands over its demo time, then loads the game; the canvas shows on the title. */
	static void launch(int demoMillis) throws Exception {
		cMIDlet.lives = demoMillis;
		cMIDlet.instance.loadQuateTro();
		waitState(Scene.STATE_TITLE, 20000);
		Emulator.waitFor(5000, () -> Emulator.current() == GameApp.scene);
	}

	static int state() {
		Scene s = GameApp.scene;
		return s == null ? -1 : s.stateStack[s.stackTop];
	}

	static void waitState(final int state, long millis) throws Exception {
		Emulator.waitFor(millis, () -> state() == state);
	}

	/** A key held over a few frames, as a player presses it. */
	static void press(int key) throws Exception {
		Emulator.display().keyPressed(key);
		Thread.sleep(150);
		Emulator.display().keyReleased(key);
		Thread.sleep(150);
	}

	/** Title, then the main menu, turned to the given wheel entry (0 play, 8 options, 11 exit). */
	static void menuEntry(int entry) throws Exception {
		press(FIRE);
		waitState(Scene.STATE_MENU, 5000);
		Thread.sleep(500);
		for (int i = 0; i < (12 - entry) % 12; i++) {
			press(UP);
			Thread.sleep(200);
		}
		Emulator.waitFor(3000, () -> Scene.menuCursor == entry);
		press(FIRE);
	}

	/** From the title into an 8-ball match, against the CPU or a second player. */
	static void toTable(boolean twoPlayers) throws Exception {
		toTable(twoPlayers, false);
	}

	/** From the title into a match of 8-ball or 9-ball, against the CPU or a second player. */
	static void toTable(boolean twoPlayers, boolean nineBall) throws Exception {
		menuEntry(0);
		waitState(Scene.STATE_SETUP, 5000);
		if (nineBall) {
			press(DOWN);
		}
		if (twoPlayers) {
			press(LEFT);
		}
		press(FIRE);
		waitState(Scene.STATE_PLAY, 5000);
	}

	/** Out of the match through its pause, back to the launcher. */
	static void leaveMatch() throws Exception {
		press(RIGHT_SOFT);
		waitState(Scene.STATE_PAUSE, 5000);
		press(DOWN);
		press(FIRE);
		backInLauncher(10000);
	}

	/** An 8-ball match from the menu, as below. */
	static void openTable(boolean twoPlayers) throws Exception {
		openTable(twoPlayers, false);
	}

	/** A match of 8-ball or 9-ball from the menu (against the CPU, or a second player), past its break, with the
	 * balls at rest to be laid out by the test: the turn's verdict comes once they stop. */
	static void openTable(boolean twoPlayers, boolean nineBall) throws Exception {
		start();
		launch(600000);
		toTable(twoPlayers, nineBall);
		Thread.sleep(500);
		Scene.breakDone = true;
		Scene.autoRepeat = true;
		Scene.ballsMoving = true;
	}

	/** Back in the launcher, and the game's frame loop has ended: a launch while its last frame still ran would
	 * share the scene's statics with it (a user is never that quick). */
	static void backInLauncher(long millis) throws Exception {
		Emulator.waitFor(millis, () -> cMIDlet.instance.quateTroGame == null && Emulator.current() == cMIDlet.instance.launcher
				&& Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
						.anyMatch(e -> e.getClassName().equals("QuateTro.Scene") && e.getMethodName().equals("run"))));
	}
}
