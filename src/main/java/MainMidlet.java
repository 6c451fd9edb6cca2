import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the application. On the first run the login settings are
 * taken from the application properties and a welcome screen is shown,
 * otherwise the stored settings are loaded and the menu is shown.
 */
public class MainMidlet extends MIDlet
{
    private Display display = Display.getDisplay(this);
    
    public MainMidlet() {}
    
    /** Startup routine */
    public void startApp()
    {
        // This is set first, so code that reads Resources.display, such as the animation thread,
        // finds this MIDlet's display.
        Resources.display = Display.getDisplay(this);
        // An empty store marks the first run, and that result picks the branch below.
        AppState.firstRun = RecordStorage.isStoreEmpty("FONTERA_NAMESPACE123", 
            true);
        AppState.initialize(this);
        
        if (AppState.firstRun) {
            AppState.userId       = getPropertyOrDefault("usr", "");
            AppState.userPassword = getPropertyOrDefault("pass", "");
            // remember_me is stored as true only for a non-empty user id, and auto_login only when
            // a password is given too. A user id without a password stores true and false.
            AppState.rememberMe = (AppState.userId.length() > 0);
            AppState.autoLogin = 
                (AppState.rememberMe && AppState.userPassword.length() > 0);
            RecordStorage.putSetting("user", AppState.userId);
            RecordStorage.putSetting("pass", AppState.userPassword);
            RecordStorage.putBoolean("remember_me", AppState.rememberMe);
            RecordStorage.putBoolean("auto_login", AppState.autoLogin);
            AppState.writeMode = 2;
            // The mode is stored as decimal text under AppState.writeModeKey, and later runs
            // parse it back.
            RecordStorage.putSetting(AppState.writeModeKey, String.
                    valueOf(AppState.writeMode));
                 
            String welcome;
            if (AppState.userId.length() > 0) 
               welcome = "Welcome " + AppState.userId + "\n";
            else
               welcome = "";
                 
            // Show welcome screen
            display.setCurrent(Commands.createWelcome(
                welcome + 
                "Now that you have downloaded imii you will get\n" +
                "FREE group chat to PC or Phone.\n" +
                "FREE content.\n" +
                "Manage your Social Network Sites.\n" +
                "Send and receive emails.\n\n" +
                "Mobilize UR World."));
        } else {
            // Stored credentials are read only when remember_me was saved as true.
            if (RecordStorage.getBoolean("remember_me")) {
                AppState.userId = RecordStorage.getSetting("user");
                AppState.userPassword = RecordStorage.getSetting("pass");
            }
            
            try {
                AppState.writeMode = Integer.parseInt(RecordStorage.getSetting(
                        AppState.writeModeKey));
            } catch (Exception nfe) {
                AppState.writeMode = 2;
            }
            
            // Show the menu
            display.setCurrent(Commands.createMenu(null));
        }
    }
    
    private String getPropertyOrDefault(String property, String defValue)
    {
        String value = getAppProperty(property);
        // getAppProperty returns null for an absent property, so an unset usr or pass becomes an
        // empty string.
        return (value == null) ? defValue : value;
    }
    
    /**
     * Nothing to do on pause.
     */
    public void pauseApp() {}
    
    /**
     * Ends the application.
     * 
     * @param unconditional indicates if the destroy request can be refused
     */
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
