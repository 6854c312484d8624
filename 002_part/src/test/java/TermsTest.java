import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** T2: the terms of use come from terms.do and are shown from the options menu, and closed with OK. */
public class TermsTest {
	@Test
	public void termsFromTheServerAreShownAndAccepted() throws Exception {
		MainScreen home = TvTestKit.start(null);
		TvTestKit.waitFor("terms loaded", () -> MobileTVClient.termsBody.startsWith("Nutzungsbedingungen f\u00fcr MobileTV\n\n1. Der Dienst"));
		assertEquals("Nutzungsbedingungen", MobileTVClient.termsTitle);
		TvTestKit.key(TvTestKit.SOFT_LEFT);
		TvTestKit.key(TvTestKit.DOWN);
		TvTestKit.key(TvTestKit.DOWN); // Nutzungsbedingungen
		TvTestKit.key(TvTestKit.FIRE);
		DialogController dialog = (DialogController) TvTestKit.get(home, "dialogHandler");
		assertEquals(Boolean.TRUE, TvTestKit.get(home, "overlayOpen"));
		assertEquals(3, TvTestKit.get(dialog, "state"));
		TvTestKit.key(TvTestKit.SOFT_RIGHT); // OK
		assertEquals(Boolean.FALSE, TvTestKit.get(home, "overlayOpen"));
	}
}
