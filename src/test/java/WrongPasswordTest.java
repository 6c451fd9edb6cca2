/*
 * Saves a wrong password setting, restarts the MIDlet through a reflective startApp call, chooses
 * Login, then expects the refusal text while the chat service reports the account offline.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A wrong password in the stored settings is refused. */
public class WrongPasswordTest {

	@Test
	public void aWrongStoredPasswordShowsInvalidUsernamePassword() throws Exception {
		Phone.start(true);
		Phone.press("OK");
		Phone.shows("Menu");
		RecordStorage.putSetting("pass", "wrong");
		AppState.midlet.getClass().getMethod("startApp").invoke(AppState.midlet);
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Invalid username/password");
		assertFalse(ChatService.isOnline("alice"));
	}
}
