/*
 * Runs one scenario end to end against the app and a RawClient for bob. It logs in, sends two
 * messages and checks that bob's client receives them, then lets bob reply while the contact list
 * is shown. It checks that the unread row style appears and clears, inserts a smiley through the
 * editor, checks that an incoming ":)" is drawn as an image, and lets a stranger open a chat. The
 * helpers read the app's own objects: drawnIn compares a row's style, and lines flattens the chat
 * by reading each item's segments through Phone.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Chat with a contact, both ways; Insert puts a smiley at the caret; ":)" is drawn as its image. */
public class ChatTest {

	@Test
	public void chatBothWaysMarksTheRowInsertsAndDrawsSmileys() throws Exception {
		Phone.start(true);
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Contacts | bob");
		RawClient bob = new RawClient("bob", "builder");
		final RosterScreen contacts = AppState.roster;
		// drawnIn accepts the focused twin too, since the row may hold focus when it is checked.
		Phone.until("bob's row shows him online", () -> drawnIn(row(contacts, "bob"), Resources.presence1ReadLayout));

		Phone.choose("bob");
		final ChatScreen chat = (ChatScreen) Phone.shows("[bob]");
		for (String text : new String[] { "hello bob", "are you there" }) {
			Phone.press("Write");
			editor().setString(text);
			Phone.press("Send");
			assertNotNull(bob.waitFor("<body>" + text + "</body>"));
			// The next iteration presses Write, which needs the chat to be current again.
			Phone.until("the chat shows again", () -> Phone.current() == chat);
		}
		// The code shows the own user name before the user's own messages.
		assertEquals("alice: hello bob|alice: are you there", lines(chat));

		Phone.press("Back");
		Phone.shows("Contacts");
		for (String text : new String[] { "hi alice", "yes I am" })
			bob.send("<message to='alice@chatservice.example' type='chat'><body>" + text + "</body></message>");
		// endsWith skips the two sent lines that come first; the chat is expected to open by
		// itself while the contact list is shown.
		Phone.until("the chat opens with both messages", () -> Phone.current() == chat && lines(chat).endsWith("|bob: hi alice|bob: yes I am"));
		Phone.press("Back");
		Phone.shows("Contacts");
		assertTrue("bob's row shows the unread mark (the Unread variant)", drawnIn(row(contacts, "bob"), Resources.presence1UnreadLayout));
		Phone.choose("bob");
		Phone.shows("[bob]");
		Phone.press("Back");
		Phone.shows("Contacts");
		assertFalse("opening the chat clears the mark", drawnIn(row(contacts, "bob"), Resources.presence1UnreadLayout));

		Phone.choose("bob");
		Phone.shows("[bob]");
		Phone.press("Write");
		final TextBox editor = editor();
		editor.setString("ab");
		Phone.press("Insert");
		Phone.shows("Smileys");
		Phone.choose(":)");
		Phone.until("the editor is back", () -> Phone.current() == editor);
		// The expected text shows the smiley going in after the two typed characters.
		assertEquals("ab:)", editor.getString());
		Phone.press("Back");

		bob.send("<message to='alice@chatservice.example' type='chat'><body>look :) here</body></message>");
		// lines writes an image segment as "[image]", so this waits for the smiley to sit between
		// two text segments.
		Phone.until("the smiley message arrives", () -> lines(chat).endsWith("|bob: look [image] here"));
		bob.close();

		// A message from someone outside the roster opens a chat and a row that opens it again.
		RawClient carol = new RawClient("carol", "songbird");
		carol.send("<message to='alice@chatservice.example' type='chat'><body>hi there</body></message>");
		Phone.shows("[carol]");
		Phone.press("Back");
		// Carol had no row before; her message adds one after bob's.
		Phone.shows("Contacts | bob | carol");
		Phone.choose("carol");
		Phone.shows("[carol]");
		carol.close();
	}

	private static TextBox editor() throws Exception {
		Phone.until("the text box opens", () -> Phone.current() instanceof TextBox);
		return (TextBox) Phone.current();
	}

	/** True when the row is drawn in the style (or in its focused form). */
	private static boolean drawnIn(ListItem row, ItemLayout style) {
		// getObject(1) is the focused twin that Resources.row links to each plain row.
		return row.style == style || row.style == style.getObject(1);
	}

	private static ListItem row(RosterScreen list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(name))
				return list.getItem(i);
		throw new AssertionError("no row " + name);
	}

	/** The chat's messages: the sender label, then each text segment or "[image]" for a drawn image. */
	private static String lines(ChatScreen chat) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < chat.getItemCount(); i++) {
			RichText item = (RichText) chat.panel.getItem(i);
			// Items are joined by "|" with none before the first, so two items give "alice: hello
			// bob|alice: are you there".
			s.append(i == 0 ? "" : "|").append(item.textItem.text);
			for (Object segment : (Vector) Phone.field(item, "segments"))
				if (Phone.field(segment, "image") instanceof Image)
					s.append("[image]");
				else if (Phone.field(segment, "text") != null)
					s.append(Phone.field(segment, "text"));
		}
		return s.toString();
	}
}
