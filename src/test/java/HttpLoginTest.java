import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

/** With no socket on 9119, the login and a chat run through port 80 polling. */
public class HttpLoginTest {

	@Test
	public void loginOverHttpPollingFillsTheContactListAndChats() throws Exception {
		Phone.start(false);
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Contacts | bob");
		assertEquals(1, AppState.writeMode);
		// Alice's probe found no socket; now open it (HTTP stays as it is) so that bob can log in.
		ChatService.start(true, 0);
		RawClient bob = new RawClient("bob", "builder");

		Phone.choose("bob");
		final ChatScreen chat = (ChatScreen) Phone.shows("[bob]");
		Phone.press("Write");
		Phone.until("the editor shows", () -> Phone.current() == chat.editor);
		chat.editor.setString("hello bob");
		Phone.press("Send");
		assertNotNull(bob.waitFor("<body>hello bob</body>"));

		bob.send("<message to='alice@chatservice.example' type='chat'><body>hi</body></message>");
		Phone.until("bob's message shows in the chat", () -> "hi".equals(lastText(chat)));
		bob.close();
	}

	/** The text of the chat's last message. */
	static String lastText(ChatScreen chat) {
		StringBuilder s = new StringBuilder();
		for (Object run : (Vector) Phone.field(chat.items.get(chat.getItemCount() - 1), "segments"))
			s.append(Phone.field(run, "text"));
		return s.toString();
	}
}
