import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Connection loss. The steps run in order in one MIDlet, logged in as alice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest {
	private static RawClient bob;

	/** The icon of the contact list row labelled row. */
	private static String icon(String row) {
		ListScreen list = (ListScreen) Phone.current();
		for (int i = 0; i < list.size(); i++)
			if (row.equals(list.getString(i)))
				return ((ItemLayout) Phone.field(list.getItem(i), "style")).getString(6);
		return null;
	}

	@Test
	public void step1AStreamEndedByTheServiceReconnectsAndLogsInAgain() throws Exception {
		Phone.start(true);
		bob = new RawClient("bob", "builder");
		Phone.press("OK");
		Phone.shows("Menu");
		Phone.choose("Login");
		Phone.shows("Contacts | bob");
		Phone.until("bob shows online", () -> "/online.png".equals(icon("bob")));
		bob.send("<presence type='unavailable'/>");
		Phone.until("bob shows offline", () -> "/offline.png".equals(icon("bob")));
		// The service handles nothing while the test holds its lock: the status stays on screen,
		// and bob's return reaches alice only through her new stream.
		synchronized (ChatService.class) {
			ChatService.drop("alice");
			bob.send("<presence/>");
			Phone.shows("Reconnecting ...");
		}
		Phone.shows("Contacts | bob");
		Phone.until("bob shows online again", () -> "/online.png".equals(icon("bob")));
		assertTrue(ChatService.isOnline("alice"));
	}

	@Test
	public void step2ASecondLoginElsewhereShowsTheAlertThenTheAppLogsInAgain() throws Exception {
		RawClient second;
		// The app clears its contact table before it reconnects: holding that table keeps the alert up.
		synchronized (SessionRegistry.connectionsByJid) {
			second = new RawClient("alice", "wonderland");
			assertTrue(Phone.describe(Phone.shows("You have logged on from another device")).contains("Alert | Disconnected :"));
		}
		Phone.shows("Contacts | bob");
		assertNotNull(second.waitFor("You have logged on from another device"));
	}

	@Test
	public void step3WithTheServiceGoneEveryPortIsTriedThenOneAlertShows() throws Exception {
		int before = AppState.retryCount;
		ChatService.stop();
		Displayable alert = Phone.shows("Chatservice login failed");
		// Each failed connect starts the next attempt before its thread ends: wait for the last.
		for (boolean running = true; running;) {
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof ConnectionThread && t.isAlive()) {
					t.join(20000);
					running = true;
				}
		}
		assertSame("the one alert is still showing", alert, Phone.current());
		assertEquals("the reconnect, then one failed connect per port and one more on the last",
				before + 1 + AppState.defaultPorts.length + 1, AppState.retryCount);
	}
}
