/*
 * Drives the TV client through TvTestKit, opening channels the way the grid does and checking how
 * the player handles token.do's answers. open waits for the player to be idle, starts the channel
 * and returns once the answer shows as a PIN form, a dialog, a visible programme or the end of the
 * wait. enterPin fills the form's field by reflection and fires its OK command.
 * assertRefusedAndClose compares the request's status digits, checks that no data arrived and
 * closes to MainScreen. One emulator is started for the whole class, and each test ends back on
 * MainScreen, where the next open begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** T5: token.do's access checks stay in force (0010 PIN, 0001 offers, 0020 age check). */
public class AccessTest {
	@BeforeClass
	public static void start() throws Exception {
		TvTestKit.start(null);
	}

	/** Opens the channel as the grid does and waits for token.do's answer to be handled. */
	private static TvPlayer open(String channel) throws Exception {
		final TvPlayer player = TvTestKit.player();
		// The previous session must be finished first, or the wait for !finished below could pass
		// on the old one.
		TvTestKit.waitFor("player idle", () -> player.finished);
		TvTestKit.client().openChannel(channel);
		TvTestKit.waitFor("player started", () -> !player.finished);
		// Any of these signs ends the wait: a PIN channel stops at the form, a refusal shows a
		// dialog and the offers channel shows its programme view instead of playing.
		TvTestKit.waitFor("token answered", () -> !player.awaitingResponse || TvTestKit.current() instanceof PinForm
				|| Boolean.TRUE.equals(TvTestKit.get(player, "dialogShown")) || Boolean.TRUE.equals(TvTestKit.get(player, "programVisible")));
		return player;
	}

	private static void enterPin(String pin) throws Exception {
		TvTestKit.waitForScreen(PinForm.class);
		PinForm form = (PinForm) TvTestKit.current();
		((TextField) TvTestKit.get(form, "pinField")).setString(pin);
		form.commandAction((Command) TvTestKit.get(form, "okCommand"), form);
	}

	private static void assertRefusedAndClose(final TvPlayer player, int[] status) throws Exception {
		TvTestKit.waitFor("refusal shown", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dialogShown")));
		// Digits are compared as strings: wrong PIN, empty PIN and a refused order all give {0, 1,
		// 0, 0}, the age check {0, 0, 2, 0}.
		assertEquals(java.util.Arrays.toString(status), java.util.Arrays.toString(((HttpRequest) TvTestKit.get(TvPlayer.class, "tokenRequest")).statusDigits));
		assertFalse(Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		TvTestKit.key(TvTestKit.SOFT_RIGHT);
		TvTestKit.waitForScreen(MainScreen.class);
	}

	@Test
	public void pinChannelRefusesWrongAndEmptyPinAndOpensWithTheRightOne() throws Exception {
		TvPlayer player = open("spaet");
		enterPin("4321");
		assertRefusedAndClose(player, new int[] {0, 1, 0, 0});
		open("spaet");
		enterPin("");
		assertRefusedAndClose(player, new int[] {0, 1, 0, 0});
		open("spaet");
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream(); // the stand-in prints each request
		// System.out is swapped so the printed request line can be checked; the finally restores
		// it even when the wait fails.
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			enterPin("1234");
			TvTestKit.waitFor("PIN channel plays", () -> Boolean.TRUE.equals(TvTestKit.get(player, "dataReady")));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("POST https://ptv.tvservice.example/mtv//token.do?ch=spaet -> 200 0000"));
		assertTrue(((VideoPlayerThread) TvTestKit.get(player, "poller")).url.endsWith("/spaet"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // TV Home
		TvTestKit.waitForScreen(MainScreen.class);
	}

	@Test
	public void offersAreListedAndAnOrderIsNotGranted() throws Exception {
		TvPlayer player = open("arena");
		assertEquals(Boolean.TRUE, TvTestKit.get(player, "programVisible"));
		MenuScreen offers = (MenuScreen) TvTestKit.get(player, "programView");
		assertEquals("Sport-Abo", offers.getSelectedItem().label);
		TvTestKit.key(TvTestKit.SOFT_LEFT); // OK orders the offer
		assertRefusedAndClose(player, new int[] {0, 1, 0, 0});
	}

	@Test
	public void ageCheckChannelStaysClosed() throws Exception {
		assertRefusedAndClose(open("kino"), new int[] {0, 0, 2, 0});
	}
}
