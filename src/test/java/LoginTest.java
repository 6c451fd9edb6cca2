import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Log in over the socket; contacts and their presence. */
public class LoginTest {

	@Test
	public void loginFillsTheContactListAndShowsPresenceAsItChanges() throws Exception {
		Phone.start(true);
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		final RosterScreen roster = (RosterScreen) Phone.shows("Contacts | bob");
		assertEquals(1, roster.size());
		assertTrue(ChatService.isOnline("alice"));
		Phone.until("bob's row shows him offline", () -> colour(roster, "bob") == Resources.presence0Read.getColor());

		RawClient bob = new RawClient("bob", "builder");
		Phone.until("bob's row shows him online", () -> colour(roster, "bob") == Resources.presence1Read.getColor());
		bob.close();
		Phone.until("bob's row shows him offline", () -> colour(roster, "bob") == Resources.presence0Read.getColor());

		// Presence from a sender who is not in the roster is handled too: carol gets a row.
		new RawClient("carol", "songbird").send("<presence to='alice@chatservice.example'/>");
		Phone.until("carol's row shows her", () -> colour(roster, "carol") == Resources.presence1Read.getColor());
	}

	/** The text colour of the row's style (the focused variant of a row style keeps its colour). */
	static int colour(ListScreen list, String row) {
		for (int i = 0; i < list.size(); i++)
			if (row.equals(list.getString(i)))
				return list.getItem(i).style.getColor();
		// A row being redrawn is briefly missing: Phone.until tries again.
		throw new IllegalStateException("no row " + row);
	}
}
