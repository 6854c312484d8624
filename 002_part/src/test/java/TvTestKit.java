import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

import testkit.Emulator;
import tvserver.TvServer;

/**
 * Starts the TV service stand-in on a free port of this machine, points the client's HTTP at it
 * through http.proxyHost/http.proxyPort (and its https through https.proxyHost/https.proxyPort,
 * trusting the stand-in's keystore), starts the client from its descriptor and drives it.
 */
final class TvTestKit {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static File favourites;
	/** The stand-in's keystore, made at its first start, which the client takes as its trust store. */
	private static final String KEYSTORE = new File("target/tv-keystore.p12").getAbsolutePath();

	/**
	 * Data lines are added to the stand-in's data file (a repeated key's last line counts). A
	 * client that a test of the same class started before is replaced by a new one.
	 */
	static MainScreen start(String savedFavourites, String... dataLines) throws Exception {
		final Object before = MIDletBridge.getCurrentMIDlet();
		Path data = Files.createTempFile("tvdata", ".txt");
		try (InputStream in = TvServer.class.getResourceAsStream("tvdata.txt")) {
			Files.copy(in, data, StandardCopyOption.REPLACE_EXISTING);
		}
		Files.write(data, Arrays.asList(dataLines), StandardOpenOption.APPEND);
		favourites = File.createTempFile("favourites", ".txt");
		Files.write(favourites.toPath(), (savedFavourites == null ? "" : savedFavourites).getBytes());
		System.setProperty("tvserver.keystore", KEYSTORE);
		proxy(new TvServer(data.toString(), favourites.getPath()).start(0));
		Emulator.start("MobileTVClient", new File("MobileTVClient.jad").getAbsolutePath());
		Emulator.waitFor(20000, () -> client() != before && Emulator.current() instanceof MainScreen && client().termsThread == null);
		return (MainScreen) Emulator.current();
	}

	/** Starts the client with its HTTP pointed at a closed port of this machine: no server answers. */
	static void startWithoutServer() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		proxy(closed.getLocalPort());
		closed.close();
		Emulator.start("MobileTVClient", new File("MobileTVClient.jad").getAbsolutePath());
	}

	/** Points the client's http and https (a CONNECT tunnel) at port of this machine, trusting the stand-in's keystore. */
	private static void proxy(int port) {
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", Integer.toString(port));
		}
		System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "tvserver");
	}

	/** Collects the URLs that the client hands to the device (MIDlet.platformRequest). */
	static java.util.List<String> platformRequests() {
		final java.util.List<String> urls = new java.util.Vector<String>();
		org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
			if (text != null && text.indexOf("URL: ") > 0) {
				urls.add(text.substring(text.indexOf("URL: ") + 5));
			}
		});
		return urls;
	}

	static MobileTVClient client() {
		return (MobileTVClient) MIDletBridge.getCurrentMIDlet();
	}

	static TvPlayer player() throws Exception {
		return (TvPlayer) get(client(), "tvPlayer");
	}

	/**
	 * Presses and releases a key at once (a canvas loop sees it latched, once, however slow it
	 * runs) and waits past the screens' key repeat guards.
	 */
	static void key(int code) throws Exception {
		org.microemu.DisplayAccess display = Emulator.display();
		display.keyPressed(code);
		display.keyReleased(code);
		Thread.sleep(code == FIRE ? 1100 : 650);
	}

	static void waitForScreen(final Class type) throws Exception {
		Emulator.waitFor(10000, () -> type.isInstance(Emulator.current()));
	}

	static void waitFor(final String description, final java.util.concurrent.Callable<Boolean> condition) throws Exception {
		try {
			Emulator.waitFor(10000, condition);
		} catch (AssertionError e) {
			throw new AssertionError(description + " (screen " + Emulator.current() + ")");
		}
	}

	/** The value of a field of the object (or of the class, for a static field). */
	static Object get(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static Displayable current() {
		return Emulator.current();
	}
}
