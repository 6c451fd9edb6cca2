/*
 * Constructing the one listener instance creates the splash canvas, records its width for layout
 * and starts the animation thread. The welcome and menu screens send their commands back to it
 * through AppState.commands, while the smiley list takes whatever listener its caller passes. The
 * menu and the smiley list are built once and reused; the welcome screen and alerts are built anew
 * on each call. commandAction tells screens apart by identity: any command on the welcome screen
 * opens the menu, and a menu command acts on the selected row. The private state moves from 0 to 1
 * on Login and gates Contacts and Chat Rooms.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds the shared screens (welcome, menu, status, alerts, smiley list) and their commands, and
 * starts what the application needs once: the animation thread and, on Login, the connection.
 */
public final class Commands implements CommandListener {

    public static final Command writeCommand = new Command("Write", Command.OK, 1);
    public static final Command backCommand = new Command("Back", Command.BACK, 2);
    public static final Command sendCommand = new Command("Send", Command.OK, 1);
    public static final Command insertCommand = new Command("Insert", Command.ITEM, 3);
    public static final Command selectCommand = new Command("Select", Command.OK, 1);
    public static final Command leaveCommand = new Command("Leave", Command.ITEM, 3);
    public static final Command membersCommand = new Command("Members", Command.ITEM, 4);
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static AnchoredImage logo = new AnchoredImage(-1, "/logo.png", Graphics.TOP | Graphics.LEFT, 0, 0);
    /** The screen that onLoggedIn shows: the contact list, set on Login. */
    public static Displayable statusScreen;
    /** A screen waiting for a reply, shown again when the reply arrives. */
    public static Displayable pendingScreen;
    public static ListScreen insertList;
    /** The login state in which a failed HTTP post is not reported. */
    public static int expectedState = 0;
    /**
     * 0 until Login is chosen from the menu, then 1; nothing here sets it back.
     */
    private static int state = 0;
    private static ListScreen menu;
    private static FormScreen welcome;
    private static SplashCanvas splash;

    public Commands() {
        // statusScreen returns this splash, so it must not be called before the constructor has
        // run.
        splash = new SplashCanvas();
        Device.screenWidth = splash.getWidth();
        new AnimationThread().start();
    }

    public static Displayable createWelcome(String text) {
        // A fresh screen each call; the field keeps the latest one so commandAction can recognise
        // it by identity.
        welcome = new FormScreen("Welcome", Resources.screenLayout);
        welcome.addStringItem(text, Resources.textLayout);
        welcome.addCommand(Resources.okCommand);
        welcome.setCommandListener(AppState.commands);
        return welcome;
    }

    public static Displayable createMenu(Displayable prev) {
        // Built on the first call only; prev is not used.
        if (menu == null) {
            menu = new ListScreen("Menu", Choice.IMPLICIT, Resources.screenLayout);
            menu.append("Login", null, Resources.textLayout);
            menu.append("Contacts", null, Resources.textLayout);
            menu.append("Chat Rooms", null, Resources.textLayout);
            menu.append("Exit", null, Resources.textLayout);
            menu.setCommandListener(AppState.commands);
        }
        return menu;
    }

    public static Displayable getMainScreen() {
        return createMenu(null);
    }

    public static Displayable statusScreen(String message) {
        splash.setMessage(message);
        return splash;
    }

    public static Displayable createAlert(String message, Image image) {
        AlertScreen alert = new AlertScreen("Alert", message, image, null);
        // The alert returns to whatever was showing when it was created.
        alert.returnScreen = Resources.display.getCurrent();
        return alert;
    }

    public static Displayable createAlert(String message, Displayable next) {
        AlertScreen alert = new AlertScreen("Alert", message, null, null);
        alert.returnScreen = next;
        return alert;
    }

    public static Image getErrorImage() {
        try {
            return Resources.loadImage("/alert.png", true);
        } catch (Exception e) {
            // Any load failure yields null, so the alert is shown without an image.
            return null;
        }
    }

    public static void show(Displayable d) {
        Resources.display.setCurrent(d);
    }

    public static void clearPending() {
        pendingScreen = null;
    }

    public static int getState() {
        return state;
    }

    public static ListScreen getInsertList(CommandListener listener) {
        if (insertList == null) {
            insertList = new ListScreen("Smileys", Choice.IMPLICIT, AppState.smileyCodes, null, Resources.textLayout);
            insertList.addCommand(selectCommand);
            insertList.addCommand(backCommand);
        }
        // The list is shared, so each call replaces the listener and only the latest caller
        // receives its commands.
        insertList.setCommandListener(listener);
        return insertList;
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == welcome) {
            show(createMenu(null));
        } else if (d == menu) {
            // Indexes follow the append order in createMenu: 0 Login, 1 Contacts, 2 Chat Rooms, 3
            // Exit.
            switch (menu.getSelectedIndex()) {
                case 0:
                    show(statusScreen("Connecting ..."));
                    // Set before connecting, so Contacts and Chat Rooms open at once, even while
                    // the connection is still being made.
                    state = 1;
                    SessionRegistry.init();
                    AppState.loadResources();
                    statusScreen = AppState.roster;
                    // Probing opens a socket, which can block, so it runs off the event thread
                    // that delivered this command.
                    new Thread() {
                        public void run() {
                            JabberClient.probeServers();
                        }
                    }.start();
                    break;
                case 1:
                    // Before Login this choice does nothing.
                    if (state == 1) {
                        show(AppState.roster);
                    }
                    break;
                case 2:
                    if (state == 1) {
                        show(AppState.chatRooms);
                    }
                    break;
                case 3:
                    ((MainMidlet) AppState.midlet).destroyApp(true);
                    break;
            }
        }
    }
}
