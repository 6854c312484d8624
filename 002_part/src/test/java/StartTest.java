import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import testkit.Emulator;

/** T1 without a server: the loading screen comes up and then tells of the connection problem. */
public class StartTest {
	@Test
	public void loadingScreenThenConnectionProblem() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		closed.close();
		Emulator.start("MobileTVClient", new File("MobileTVClient.jad").getAbsolutePath());
		assertTrue(Emulator.current() instanceof LoadingScreen);
		final LoadingScreen loading = (LoadingScreen) Emulator.current();
		Emulator.waitFor(15000, () -> "Verbindungsproblem!".equals(loading.status));
	}
}
