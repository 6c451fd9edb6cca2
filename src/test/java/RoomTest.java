/*
 * Drives one MIDlet, logged in as alice, through a chat room's life against ChatService, with the
 * RawClient bob as the other occupant. Each step relies on the state the steps before it leave
 * behind, and the name order fixes the sequence. That state is the logged-in app, the static bob,
 * the joined lobby and the screen left showing. write sends a line through the app's own input
 * box, and until waits on texts. texts reads what the current room's panel shows, taking RichText
 * segments by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Room list and refresh, join and talk, kick and be kicked, leave. The steps run in order in one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
	/**
	 * bob joins this room by sending presence to the room plus "/bob", which gives him the nick
	 * bob.
	 */
	static final String LOBBY = "lobby@conference.chat.example";
	static RawClient bob;

	@Test
	public void step1RoomListIsFilledAfterLoginAndRefreshReloadsIt() throws Exception {
		Phone.start(true);
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Contacts | bob");
		Phone.press("Back");
		Phone.shows("Menu");
		Phone.choose("Chat Rooms");
		// The number in each row is its occupant count; both rooms are empty before bob joins.
		Phone.shows("Chat Rooms | lobby (0) | music (0)");
		bob = new RawClient("bob", "builder");
		bob.send("<presence to='" + LOBBY + "/bob'/>");
		// Waiting for the room to echo bob's presence makes sure he is in before Refresh, so the
		// count shown is 1 and not a stale 0.
		assertNotNull(bob.waitFor("from='" + LOBBY + "/bob'"));
		Phone.press("Refresh");
		Phone.shows("Chat Rooms | lobby (1) | music (0)");
		// splash is a private static field of Commands; its text ending in the loading message
		// shows that Refresh went through it.
		Field splash = Commands.class.getDeclaredField("splash");
		splash.setAccessible(true);
		assertTrue(Phone.describe((Displayable) splash.get(null)).endsWith("| Loading rooms..."));
	}

	@Test
	public void step2JoinShowsMembersAndTalkFlowsBothWays() throws Exception {
		// The row label still carries the count from the refresh.
		Phone.choose("lobby (1)");
		Phone.until("the room lists bob and alice", () -> Phone.current() instanceof ChatRoomScreen
				&& ((ChatRoomScreen) Phone.current()).members.size() == 2);
		// The caption's count follows the member list, now 2.
		assertEquals("lobby (2)", ((CanvasScreen) Phone.current()).getCaption());
		// Occupants are listed in the order they joined.
		assertEquals(Arrays.asList("bob", "alice"), ChatService.occupants("lobby"));
		bob.send("<message type='groupchat' to='" + LOBBY + "'><body>hello</body></message>");
		until("bob: hello");
		bob.send("<message type='groupchat' to='" + LOBBY + "'><body>/me waves</body></message>");
		// A "/me" line from bob is shown as an action line, "*bob waves".
		until("*bob waves");
		write("hi bob");
		assertNotNull(bob.waitFor("<body>hi bob</body>"));
		write("/me is slashed");
		// The "Members : " blocks are counted before the press, so the wait can spot exactly one
		// new block; split gives one more piece than there are blocks.
		final int blocks = texts().split("Members : ").length;
		Phone.press("Members");
		Phone.until("a new member list", () -> texts().split("Members : ").length == blocks + 1);
		// The new block is the panel's last item, with the names in either order.
		assertTrue(texts(), texts().matches(".*Members : (alice, bob|bob, alice)$"));
		// alice's own line is shown exactly once.
		assertTrue(texts().indexOf("alice: hi bob") == texts().lastIndexOf("alice: hi bob"));

		Phone.press("Write");
		Phone.until("the input box", () -> Phone.current() instanceof TextBox);
		Phone.press("Insert");
		Phone.shows("Smileys");
		Phone.choose(":)");
		Phone.until("the smiley is in the input box", () -> Phone.current() instanceof TextBox
				&& ((TextBox) Phone.current()).getString().equals(":)"));
		Phone.press("Send");
		assertNotNull(bob.waitFor("<body>:)</body>"));
		// The earlier "/me is slashed" line never reached bob.
		assertTrue(!bob.received().contains("slashed"));
		Phone.until("the room", () -> Phone.current() instanceof ChatRoomScreen);

		// members that join before the room's first message replace the member list, not the talk
		ChatRoomScreen music = new ChatRoomScreen(new Jid("music@conference.chat.example"));
		// This screen is built directly and never shown. Each pass adds one member and then one
		// message.
		for (String nick : new String[] { "bob", "carol", "dave" }) {
			music.addMember(new Jid("music@conference.chat.example/" + nick));
			music.addChatMessage("alice", "hi " + nick, false);
		}
		// The expected panel: the first two messages, then a single Members block, then the third
		// message.
		assertTrue(texts(music), texts(music).matches(" \\| alice: hi bob \\| alice: hi carol \\| Members : [^|]* \\| alice: hi dave"));
	}

	@Test
	public void step3KickAndBeKicked() throws Exception {
		write("/kick bob go away");
		// bob is told of his kick by status code 307, and the room screen shows the reason after a
		// hyphen.
		assertNotNull(bob.waitFor("<status code='307'/>"));
		until("bob has been KICKED-go away");
		assertEquals(Arrays.asList("alice"), ChatService.occupants("lobby"));

		bob.send("<presence to='" + LOBBY + "/bob'/>");
		// The room screen is looked up in AppState.roomScreens by the room's bare JID, whatever
		// screen is current.
		Phone.until("bob is back", () -> ((ChatRoomScreen) AppState.roomScreens.get(LOBBY)).members.containsKey("bob"));
		// bob kicks alice with an admin iq that sets her role to none; the app must answer with
		// the kick alert.
		bob.send("<iq type='set' to='" + LOBBY + "' id='k1'><query xmlns='http://jabber.org/protocol/muc#admin'><item nick='alice' role='none'><reason>r</reason></item></query></iq>");
		Phone.until("the kick alert", () -> Phone.current() instanceof AlertScreen);
		assertTrue(texts(), texts().contains("You have been KICKED out of the 'lobby' room"));
		assertEquals(Arrays.asList("bob"), ChatService.occupants("lobby"));
		Phone.press("Close");
		Phone.until("the room list", () -> Phone.current() == AppState.chatRooms);
	}

	@Test
	public void step4LeaveSendsTheLeavePresenceAndReturnsToTheRoomList() throws Exception {
		// The row reads "lobby (1)" because only bob is left after the kick.
		Phone.choose("lobby (1)");
		Phone.until("alice is in again", () -> ChatService.occupants("lobby").contains("alice"));
		Phone.until("the room", () -> Phone.current() instanceof ChatRoomScreen);
		Phone.press("Leave");
		Phone.until("the room list", () -> Phone.current() == AppState.chatRooms);
		Phone.until("alice has left", () -> ChatService.occupants("lobby").equals(Arrays.asList("bob")));
	}

	/** Write, type text, Send: back in the room. */
	static void write(String text) throws Exception {
		Phone.press("Write");
		Phone.until("the input box", () -> Phone.current() instanceof TextBox);
		((TextBox) Phone.current()).setString(text);
		Phone.press("Send");
		Phone.until("the room", () -> Phone.current() instanceof ChatRoomScreen);
	}

	static void until(final String text) throws Exception {
		// A wrong screen type makes the cast in texts throw, and Phone.until swallows
		// RuntimeException and retries, so a room not yet shown only delays the check.
		Phone.until("the screen showing '" + text + "'", () -> texts().contains(text));
	}

	/** The texts of the current screen's items, labels and rich text included. */
	static String texts() {
		return texts((CanvasScreen) Phone.current());
	}

	static String texts(CanvasScreen screen) {
		StringBuilder s = new StringBuilder();
		ContainerItem panel = screen.panel;
		for (int i = 0; i < panel.size(); i++) {
			DisplayItem it = (DisplayItem) panel.getItem(i);
			// Every item adds a separator, even one with no text, so the item count stays visible
			// in the result.
			s.append(" | ");
			if (it.textItem != null)
				s.append(it.textItem.text);
			if (it instanceof TextBlock)
				s.append(((TextBlock) it).text);
			// RichText keeps its words in a private segments vector; segments without text are
			// skipped.
			if (it instanceof RichText)
				for (Object w : (Vector) Phone.field(it, "segments"))
					if (Phone.field(w, "text") != null)
						s.append(Phone.field(w, "text"));
		}
		return s.toString();
	}
}
