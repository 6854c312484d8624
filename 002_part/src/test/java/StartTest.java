import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** T1 without a server: the loading screen comes up and then tells of the connection problem. */
public class StartTest {
	@Test
	public void loadingScreenThenConnectionProblem() throws Exception {
		TvTestKit.startWithoutServer();
		assertTrue(Emulator.current() instanceof LoadingScreen);
		final LoadingScreen loading = (LoadingScreen) Emulator.current();
		Emulator.waitFor(15000, () -> "Verbindungsproblem!".equals(loading.status));
	}
}
