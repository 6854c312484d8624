package SellaNia;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import testkit.Emulator;

/** Test helper: starts the game pack from its descriptor and drives the launcher with keys. */
final class Launch {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Messages MicroEmulator shows, among them the URLs handed to platformRequest. */
	static final Vector<String> messages = new Vector<String>();

	private Launch() {
	}

	static GameScreen start() throws Exception {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
		Emulator.start("SellaNia.cMIDlet", new File("GamePack.jad").getAbsolutePath());
		return launcher();
	}

	static GameScreen launcher() {
		return cMIDlet.instance.launcher;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		Emulator.waitFor(10000, condition);
	}

	static void waitState(final int state) throws Exception {
		waitFor(() -> launcher() != null && launcher().state == state);
	}

	/** Presses the key until the condition holds (a press can fall in the launcher's input lock). */
	static void pressUntil(int key, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 10; i++) {
			Emulator.press(key);
			long end = System.currentTimeMillis() + 600;
			while (System.currentTimeMillis() < end) {
				if (condition.call()) {
					return;
				}
				Thread.sleep(30);
			}
		}
		throw new AssertionError("no effect of key " + key);
	}

	/** First start: intro, English, sound off, loading, main menu (on the more-games entry). */
	static GameScreen toMenu() throws Exception {
		start();
		waitState(-2);
		pressUntil(FIRE, () -> launcher().state == 0);
		pressUntil(SOFT_RIGHT, () -> launcher().state == 5);
		waitState(2);
		return launcher();
	}

	/** Moves the main menu to the entry with the right arrow. */
	static void toEntry(final int entry) throws Exception {
		while (launcher().screenIndex != entry) {
			final int from = launcher().screenIndex;
			pressUntil(RIGHT, () -> launcher().screenIndex != from);
		}
	}

	/** Chooses the menu entry with the select key and waits for its game. */
	static void launch(int entry, Callable<?> game) throws Exception {
		toEntry(entry);
		final GameScreen menu = launcher();
		pressUntil(FIRE, () -> menu.state != 2);
		playing(game);
	}

	/** Waits until the game is built and its own screen has replaced the launcher (after its splash). */
	static void playing(final Callable<?> game) throws Exception {
		Emulator.waitFor(20000, () -> game.call() != null && !(Emulator.current() instanceof GameScreen));
	}

	static byte record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("DemoPack", false);
		try {
			return rs.getRecord(id)[0];
		} finally {
			rs.closeRecordStore();
		}
	}

	static void waitMessage(final String text) throws Exception {
		waitFor(() -> {
			for (String m : messages.toArray(new String[0])) {
				if (m.endsWith(text)) {
					return true;
				}
			}
			return false;
		});
	}
}
