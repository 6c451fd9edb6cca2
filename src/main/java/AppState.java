/*
 * Holds the program's shared state as static fields: settings, counters, login details, smiley
 * tables, screen references and the lookup tables other classes read and write directly.
 * initialize stores the MIDlet and builds Commands. loadResources then creates the tables,
 * preloads images, builds ConnectionManager and the JabberClient around it, and creates the roster
 * and chat-room screens. loadResources hands the stored MIDlet to RosterScreen, so initialize is
 * expected to run first.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppState {

	public static String version = "2-4";
	public static String platformName = "Generic-midp1";
	public static String writeModeKey = "con_t";
	/**
	 * OutputWriter.enqueue keeps text only when this is 0 (stream buffer) or 1 (HTTP message
	 * queue); with any other value, including this default of 2, enqueued text is discarded.
	 */
	public static int writeMode = 2;
	public static String pollUrl = "http://messenger.example:80/http-poll/";
	public static int pollIntervalMs = 3000;
	public static JabberClient connection;
	public static Jid lastContact;
	public static boolean connected = false;
	public static boolean loggedIn = false;
	public static int managerState = 0;
	public static int retryCount = 0;
	public static int errorCount = 0;
	public static int portIndex = 0;
	public static final int[] defaultPorts = { 9119, 5222, 1863, 5190, 5050,
			6667, 110, 23 };
	public static String msgOperationFailed = "Operation not executed! ";
	public static String msgRegistered = "You have been registered to Jud!";
	public static String adsUrl = "http://www.messenger.example/ads/";
	public static boolean firstRun;
	public static String userId;
	public static String userPassword;
	public static boolean autoLogin;
	public static boolean rememberMe;
	public static String[] smileyCodes = { ":/", ":)", ";)", ":-)", ":p", "8)",
			":0", ":s", ":'(", "(x)", ":|", "(H)", ":-}", ":e" };
	public static String[] smileyIds = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "10", "11", "12", "13" };
	/**
	 * Keyed by smiley id, one Image per id whose resource loaded; being final, it survives a
	 * second loadResources call while the tables below are replaced.
	 */
	public static final Hashtable imageCache = new Hashtable();
	public static RosterScreen roster;
	public static ChatRoomsScreen chatRooms;
	public static String selectedRoom;
	public static ConnectionManager manager;
	public static Jid requester;
	public static Jid contactToDelete;
	public static Hashtable chatScreens;
	public static Hashtable roomScreens;
	public static ChatScreen currentChat;
	public static ChatRoomScreen currentRoom;
	public static Hashtable subscriptionMap;
	public static Hashtable avatarMap;
	public static Hashtable presenceMap;
	public static Hashtable ignoredMap;
	public static Hashtable deletedMap;
	public static MIDlet midlet;
	public static Commands commands;
	public static FormScreen scheduler;

	public static void initialize(MIDlet app) {
		midlet = app;
		commands = new Commands();
	}

	public static void loadResources() {
		chatScreens = new Hashtable();
		SessionRegistry.roomsByName = new Hashtable();
		roomScreens = new Hashtable();
		subscriptionMap = new Hashtable();
		avatarMap = new Hashtable();
		new Hashtable();
		ignoredMap = new Hashtable();
		deletedMap = new Hashtable();
		presenceMap = new Hashtable();
		// Resource names are "/s" plus the id plus ".png", so id "3" gives "/s3.png"; a failed
		// load is swallowed and that id simply has no cache entry.
		try {
			imageCache.put(smileyIds[0], Image.createImage((new StringBuffer())
					.append("/s").append(smileyIds[0]).append(".png")
					.toString()));
		} catch (Exception ignored) {
		}
		for (int i = 1; i < smileyIds.length; i++) {
			try {
				// An id equal to the one before it is skipped, and each id has its own try, so one
				// missing file does not stop the others.
				if (!smileyIds[i - 1].equals(smileyIds[i])) {
					imageCache.put(smileyIds[i],
							Image.createImage((new StringBuffer()).append("/s")
									.append(smileyIds[i]).append(".png")
									.toString()));
				}
			} catch (Exception ignored) {
			}
		}

		// These images are not stored here, and one try covers all five, so the first failure
		// skips the rest.
		try {
			Image.createImage("/online.png");
			Image.createImage("/offline.png");
			Image.createImage("/away.png");
			Image.createImage("/pending.png");
			Image.createImage("/invite.png");
		} catch (Exception ignored) {
		}
		// manager is created first because JabberClient is built from it.
		manager = new ConnectionManager();
		connection = new JabberClient(manager);
		// If the roster screen cannot be built, roster stays null.
		try {
			roster = new RosterScreen(midlet);
		} catch (Exception ignored) {
		}
		chatRooms = new ChatRoomsScreen();
	}
}
