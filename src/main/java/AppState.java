import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static state shared across the application. loadResources expects initialize to have run first,
 * since RosterScreen is built from midlet.
 */
public final class AppState {

	public static String version = "2-4";
	public static String platformName = "Generic-midp1";
	public static String connectionPrefix = "con_t";
	/**
	 * The default of 2 makes OutputWriter.enqueue drop everything until a mode is set.
	 */
	public static int writeMode = 2;
	public static String pollUrl = "http://messenger.example:80/http-poll/";
	public static int pollIntervalMs = 3000;
	public static JabberClient connection;
	public static Jid screen;
	public static boolean connected = false;
	public static boolean busy = false;
	public static int pendingCount = 0;
	public static int retryCount = 0;
	public static int errorCount = 0;
	public static int counter = 0;
	public static final int[] defaultPorts = { 9119, 5222, 1863, 5190, 5050,
			6667, 110, 23 };
	public static String msgOperationFailed = "Operation not executed! ";
	public static String msgRegistered = "You have been registered to Jud!";
	public static String adsUrl = "http://www.messenger.example/ads/";
	public static boolean adsEnabled;
	public static String userId;
	public static String userPassword;
	public static boolean debugMode;
	public static boolean soundEnabled;
	public static String[] smileyCodes = { ":/", ":)", ";)", ":-)", ":p", "8)",
			":0", ":s", ":'(", "(x)", ":|", "(H)", ":-}", ":e" };
	public static String[] smileyIds = { "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "10", "11", "12", "13" };
	public static final Hashtable imageCache = new Hashtable();
	public static RosterScreen connector;
	public static ChatRoomsScreen store;
	public static String sessionKey;
	public static ConnectionManager settings;
	public static Jid mainScreen;
	public static Jid chatScreen;
	public static Hashtable contacts;
	public static Hashtable groups;
	public static ChatScreen router;
	public static ChatRoomScreen dispatcher;
	public static Hashtable statusMap;
	public static Hashtable avatarMap;
	public static Hashtable pendingMap;
	public static Hashtable visibleMap;
	public static Hashtable idMap;
	public static MIDlet midlet;
	public static Commands logger;
	public static FormScreen scheduler;

	public static void initialize(MIDlet app) {
		midlet = app;
		logger = new Commands();
	}

	public static void loadResources() {
		contacts = new Hashtable();
		SessionRegistry.itemTable = new Hashtable();
		groups = new Hashtable();
		statusMap = new Hashtable();
		avatarMap = new Hashtable();
		new Hashtable();
		visibleMap = new Hashtable();
		idMap = new Hashtable();
		pendingMap = new Hashtable();
		try {
			// Each smiley image is loaded from /s<id>.png and cached under its id. A missing image
			// is simply left out.
			imageCache.put(smileyIds[0], Image.createImage((new StringBuffer())
					.append("/s").append(smileyIds[0]).append(".png")
					.toString()));
		} catch (Exception ignored) {
		}
		for (int i = 1; i < smileyIds.length; i++) {
			try {
				// An id equal to the one before it is not loaded twice.
				if (!smileyIds[i - 1].equals(smileyIds[i])) {
					imageCache.put(smileyIds[i],
							Image.createImage((new StringBuffer()).append("/s")
									.append(smileyIds[i]).append(".png")
									.toString()));
				}
			} catch (Exception ignored) {
			}
		}

		try {
			Image.createImage("/online.png");
			Image.createImage("/offline.png");
			Image.createImage("/away.png");
			Image.createImage("/pending.png");
			Image.createImage("/invite.png");
		} catch (Exception ignored) {
		}
		// settings is created first because JabberClient is built from it.
		settings = new ConnectionManager();
		connection = new JabberClient(settings);
		// If the roster screen cannot be built, connector stays null.
		try {
			connector = new RosterScreen(midlet);
		} catch (Exception ignored) {
		}
		store = new ChatRoomsScreen();
	}
}
