/*
 * Runs one MIDlet through three steps in name order. The first start takes the user from the JAD
 * and stores the settings. A second startApp must read them back, and Exit must destroy the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** First start, later start, Exit. The steps run in order in one MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void step1FirstStartGreetsTheJadUserStoresSettingsAndOkOpensTheMenu() throws Exception {
		Phone.start(true);
		Phone.shows("Welcome alice");
		assertEquals("alice", RecordStorage.getSetting("user"));
		assertEquals("wonderland", RecordStorage.getSetting("pass"));
		assertEquals(true, RecordStorage.getBoolean("remember_me"));
		// The write mode setting is stored as "2" on first start.
		assertEquals("2", RecordStorage.getSetting(AppState.writeModeKey));
		Phone.press("OK");
		Phone.shows("Menu | Login | Contacts | Chat Rooms | Exit");
	}

	@Test
	public void step2LaterStartReadsTheStoredSettingsAndShowsTheMenu() throws Exception {
		// Clearing both fields first shows that the values seen afterwards come from storage.
		AppState.userId = null;
		AppState.userPassword = null;
		// startApp is invoked by reflection on the running MIDlet; no new MIDlet is made.
		AppState.midlet.getClass().getMethod("startApp").invoke(AppState.midlet);
		Phone.shows("Menu");
		assertEquals("alice", AppState.userId);
		assertEquals("wonderland", AppState.userPassword);
	}

	@Test
	public void step3ExitEndsTheMidlet() throws Exception {
		Phone.choose("Exit");
		// Exit is done once MIDletBridge no longer reports this MIDlet as current.
		Phone.until("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != AppState.midlet);
	}
}
