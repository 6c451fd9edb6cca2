/*
 * Runs its steps in method-name order, so step0 runs first although it is written last, and every
 * step builds on the roster left by the one before. One login in the @BeforeClass method and one
 * static RawClient for carol serve all the steps. Each step drives the screens through Phone and
 * checks both what the app shows and the subscription state that the service records, read through
 * ChatService.roster. The helpers add, focus, icon and request wrap the key presses and row
 * lookups that the steps repeat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Add a contact, delete one, answer a subscription request. In order, one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
	/**
	 * Opened once in login and kept for every step; her stanzas reach alice's account through it.
	 */
	static RawClient carol;

	@BeforeClass
	public static void login() throws Exception {
		Phone.start(true);
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Contacts | bob");
		carol = new RawClient("carol", "songbird");
	}

	@Test
	public void step1AddContactSendsTheRequestAndRefusesEmptyOwnAndDuplicateNames() throws Exception {
		// An empty name skips typing, so Ok submits the field untouched and the app asks for
		// input.
		add("");
		Phone.shows("Please enter something");
		Phone.press("Close");
		Phone.shows("FormScreen: Add Contact");
		Phone.press("Back");
		Phone.shows("Options");
		Phone.press("Back");
		Phone.shows("Contacts");
		add("alice");
		Phone.shows("You can't add yourself");
		Phone.press("Close");
		Phone.shows("Options");
		Phone.press("Back");
		Phone.shows("Contacts");
		// After the own-name alert, Close leads to Options; after this one it leads straight to
		// Contacts.
		add("bob");
		Phone.shows("bob is already in your friends list");
		Phone.press("Close");
		Phone.shows("Contacts");
		add("carol");
		Phone.shows("carol@chat.example has been added to your friends list. Awaiting authorisation.");
		Phone.press("Close");
		Phone.shows("Contacts | bob | carol");
		// Before carol answers, alice's entry for her reads "none/subscribe" and carol's entry for
		// alice reads "none"; after her subscribed reply, alice's entry reads "to".
		assertEquals("none/subscribe", ChatService.roster("alice").get("carol@chatservice.example"));
		assertEquals("none", ChatService.roster("carol").get("alice@chatservice.example"));

		assertNotNull(carol.waitFor("type='subscribe'"));
		carol.send("<presence to='alice@chatservice.example' type='subscribed'/>");
		// icon reads key 6 of the row's style, and the path changes as carol's presence arrives.
		Phone.until("carol's row shows her online", () -> "/online.png".equals(icon("carol")));
		assertEquals("to", ChatService.roster("alice").get("carol@chatservice.example"));
		carol.send("<presence><show>away</show></presence>");
		Phone.until("carol's row shows her away", () -> "/away.png".equals(icon("carol")));
	}

	@Test
	public void step2DeleteContactRemovesTheRow() throws Exception {
		// Delete Contact acts on the focused row, so carol must hold focus first.
		focus("carol");
		Phone.press("Actions");
		Phone.shows("Options");
		Phone.choose("Delete Contact");
		Phone.shows("Delete carol");
		Phone.press("Yes");
		Phone.shows("carol has been removed from your friends list");
		Phone.press("Close");
		Phone.shows("Contacts");
		assertFalse(Phone.describe(Phone.current()).contains("carol"));
		// The service's roster is polled because it may change after the alert is shown.
		Phone.until("the service drops carol", () -> !ChatService.roster("alice").containsKey("carol@chatservice.example"));
	}

	/** Another account asks for the user: Chat on its row opens the confirm form. */
	static void request() throws Exception {
		carol.send("<presence to='alice@chatservice.example' type='subscribe'/>");
		Phone.until("carol's row shows the request", () -> "/pending.png".equals(icon("carol")));
		Phone.choose("carol");
		Phone.shows("carol wants to chat, please confirm below.");
	}

	@Test
	public void step3DenyRefusesTheRequestAndRemovesTheRow() throws Exception {
		request();
		Phone.press("Deny");
		Phone.shows("carol has NOT been added to your friends list");
		Phone.press("Close");
		Phone.shows("Contacts");
		assertFalse(Phone.describe(Phone.current()).contains("carol"));
		// Deny also sends carol's client an unsubscribed presence.
		assertNotNull(carol.waitFor("type='unsubscribed'"));
		Phone.until("the service drops carol", () -> !ChatService.roster("alice").containsKey("carol@chatservice.example"));
	}

	@Test
	public void step4AcceptApprovesAndAsksBack() throws Exception {
		request();
		Phone.press("Accept");
		Phone.shows("has been added to your friends list");
		Phone.press("Close");
		Phone.shows("Contacts | bob | carol");
		// Accept approves carol and asks back, which leaves alice's entry at "from/subscribe" and
		// carol's entry at "to".
		Phone.until("the service holds both ways", () -> "from/subscribe".equals(ChatService.roster("alice").get("carol@chatservice.example"))
			&& "to".equals(ChatService.roster("carol").get("alice@chatservice.example")));
	}

	/** Runs first, while carol is outside the roster: her presence makes a row, then she asks. */
	@Test
	public void step0RequestAfterAStrangersPresenceOpensTheConfirmForm() throws Exception {
		// A presence without a type from someone outside the roster gives an online row, and
		// choosing that row opens a chat, not the confirm form.
		carol.send("<presence to='alice@chatservice.example'/>");
		Phone.until("carol's row shows her online", () -> "/online.png".equals(icon("carol")));
		Phone.choose("carol");
		Phone.shows("[carol]");
		Phone.press("Back");
		Phone.shows("Contacts");
		request();
		Phone.press("Deny");
		Phone.shows("carol has NOT been added to your friends list");
		Phone.press("Close");
		Phone.shows("Contacts");
	}

	/** Actions, Add Contact, the name typed into the field's TextBox, then Ok. */
	static void add(String name) throws Exception {
		Phone.press("Actions");
		Phone.shows("Options");
		Phone.choose("Add Contact");
		Phone.shows("FormScreen: Add Contact");
		if (!name.isEmpty()) {
			Canvas form = (Canvas) Phone.current();
			// DOWN moves focus onto the field and FIRE opens its TextBox.
			Phone.key(form, Canvas.DOWN);
			Phone.key(form, Canvas.FIRE);
			Phone.until("the TextBox opens", () -> Phone.current() instanceof TextBox);
			((TextBox) Phone.current()).setString(name);
			Phone.press("OK");
			Phone.until("the form is back", () -> Phone.current() == form);
		}
		// The form's command is "Ok", distinct from the TextBox's "OK" pressed above.
		Phone.press("Ok");
	}

	/** Moves the contact list focus to the row named name. */
	static void focus(String name) throws Exception {
		final ListScreen list = AppState.roster;
		// A bound of twice the row count stops the loop if the name never gets focus; with two
		// rows, at most four DOWN presses are made.
		for (int i = 0; i < 2 * list.size() && !name.equals(list.getString(list.getSelectedIndex())); i++) {
			final int before = list.getSelectedIndex();
			Phone.key(list, Canvas.DOWN);
			// Each press waits for the index to move, so the next check reads the new focus.
			Phone.until("the focus moves", () -> list.getSelectedIndex() != before);
		}
	}

	/** The icon of the contact list row named name. */
	static String icon(String name) {
		ListScreen list = AppState.roster;
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(name))
				return list.getItem(i).style.getString(6);
		// Returning null keeps the "...".equals(icon(...)) checks false, instead of failing, while
		// a row is missing.
		return null;
	}
}
