/*
 * Handles connection events for a Jabber client in a MIDlet: it polls presence on a timer, reacts
 * to login, disconnect, stream errors, chat messages, presence and roster items, and switches the
 * Display to status screens or alerts. State is shared through static fields in AppState and
 * SessionRegistry. AppState.managerState is the mode flag that onPresence branches on:
 * startPolling, onRosterLoaded and resetState set it to 1, reconnect sets 7, errors set 0, and
 * incoming subscribe requests set 4. Roster entries are kept in SessionRegistry.connectionsByJid
 * keyed by bare JID; onRosterItem stores ask and subscription there and onPresence reads them
 * back.
 */
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public final class ConnectionManager   {
   
	/**
	 * Both are created anew by each startPolling call; the task runs Presence.refreshStatus on the
	 * timer's thread.
	 */
	public TimerTask pollTask;
	public Timer pollTimer;
    
    public ConnectionManager()
    {
        new Command("Accept", Command.OK, 1);
        new Command("Accept", Command.OK, 2);
    }
    
    public final void startPolling()
    {
        // The error count starts from zero for each polling session.
        AppState.errorCount = 0;
    	pollTimer = new Timer();
		pollTask = new TimerTask() {
			public void run() {     
				Presence.refreshStatus();
			}
		};
        // With writeMode 0 the first refresh comes after 5 s and then every 60 s; otherwise the
        // first comes after 100 ms and the period is AppState.pollIntervalMs, which Timer.schedule
        // rejects with IllegalArgumentException if it is zero or negative.
        if (AppState.writeMode == 0)
        {
            pollTimer.schedule (pollTask, 5000L, 60000L);
        }
        else
        {
            pollTimer.schedule(pollTask, 100L, AppState.pollIntervalMs);
        }  
        
        // managerState 1 is the state that onPresence uses to update roster entries from incoming
        // presence.
        AppState.managerState = 1;
        // A "Logging In" status screen stays shown until a later event replaces it.
        Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Logging In"));
    }
    
    public static void onDisconnected(String reason)
    {
        new StringBuffer().append("DISCONNECTED : JABBER EVENT LISTENER ").append(reason).toString();
        // The connection is closed before the alert is shown; the alert carries the reason text
        // passed in.
        AppState.connection.disconnect();
   	 	Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed -> " + reason, Commands.getErrorImage()));
    }
   
    public final void showInvalidCredentials()
    {
        // With loggedIn false, reconnect does nothing until onLoggedIn sets it again.
        AppState.loggedIn = false;        
        Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("Invalid username/password", Commands.getMainScreen()));
    }
    
  public final void onLoggedIn()
    {
  	    AppState.loggedIn = true;      
		Commands.show(Commands.statusScreen);
    }
    
    public final void showLoggingIn()
    {      
        // The status screen is shown only on the first attempt, because each reconnect increments
        // retryCount; on a retry the current screen is left as it is.
        if (AppState.retryCount < 1)
        Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Logging in"));
    }
    
    public static void onStreamError(String error)
    {
        // Any error text containing "Stream Error" is reported as a login from another device, for
        // example "Stream Error: conflict" becomes "Disconnected :  You have logged on from
        // another device"; any other text is shown as it came after "Authorisation Error : ".
        AppState.managerState = 0;
       
        
        if (error.indexOf("Stream Error")> -1)
        {
            error = " You have logged on from another device";
            Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("Disconnected : " + error, Commands.getErrorImage()));                
            
        }
        else
        {
            Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("Authorisation Error : " + error, Commands.getErrorImage()));                        	
        }
    }
    
    /**
     * Runs only while loggedIn and managerState is not 13. Clearing loggedIn first makes repeated
     * calls do nothing until onLoggedIn sets it again.
     */
    public static void reconnect() {
        	if (AppState.loggedIn == true && AppState.managerState != 13)
        	{
        		AppState.loggedIn = false;
        		// State 7 is set while the new connection is being built.
        		AppState.managerState = 7;
        		AppState.retryCount++;
        		AppState.chatRooms.clearList();  
        		try
        		{
        			// The roster map and the pending and disco lists are emptied so that the new
        			// session starts with no entries. Any exception in teardown or in the new
        			// connection is swallowed, which leaves loggedIn false and managerState 7.
        			SessionRegistry.connectionsByJid.clear();
        			SessionRegistry.pendingItems.removeAllElements();
        			SessionRegistry.pendingItems.trimToSize();
        			SessionRegistry.discoItems.removeAllElements();
        			SessionRegistry.pendingItems.trimToSize();
               
        			AppState.connection.endSession();
        			// The replacement client is built with AppState.manager and started with
        			// argument 0.
        			AppState.connection = new JabberClient(AppState.manager);
        			AppState.connection.startConnection(0);
        		}
        		catch (Exception e)
        		{  
        		}
        	}
    }
   
  public final void onMessage(Message message)
    {
    	message.getBody();
    }
    
    public static void onDisconnectDetected(boolean detected)
    {
        // Only true raises the alert and resets the state to 0; false is ignored.
        if (detected==true)
        {	
         
            AppState.managerState = 0;
            Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("Disconnect Detected. Please try again", Commands.getErrorImage()));
        }
    }
    
    public final void onChatMessage(Message message, Jid messageSender)
    {
      (new StringBuffer()).append("MESSAGE LISTENER: FROM CONTACT : [").append(messageSender.getUser()).append("] MESSAGE='[").append(message.getBody()).append("] TO ME : [").append(SessionRegistry.ownJid.getFullJid()).append("]\n")
            .toString();
   
        	// Messages are shown only from senders whose bare JID is in connectionsByJid; messages
        	// from any other sender are dropped.
        	if (SessionRegistry.connectionsByJid.containsKey(messageSender.getBareJid()))
            {  
          
            	new StringBuffer().append("from ").append(messageSender.getUser()).toString();
            
        		   ChatScreen chat;
             	   // One ChatScreen per bare JID is cached in AppState.chatScreens; it is created
             	   // on the first message from that sender.
             	   if (AppState.chatScreens.containsKey(messageSender.getBareJid()))
             	   {
             			chat = (ChatScreen)AppState.chatScreens.get(messageSender.getBareJid());	
             	   }
            	   else
            	   {
            		   chat = new ChatScreen(messageSender);
             		   AppState.chatScreens.put(messageSender.getBareJid(),chat);            		   
             	   }
            	   // When the chat is not the current screen, the roster opens it first; the
            	   // message is passed to the chat in either case.
            	   if (Display.getDisplay(AppState.midlet).getCurrent() != chat)
            	   {
             		   AppState.roster.openChat(messageSender,true);
            	   }
            	   
             	   chat.receiveMessage(message);
            }  
    }
    
    public final void onPresence(Jid jid, String pressence)
    {
		new StringBuffer().append("PRESENECE : FROM [").append(jid.getFullJid()).append("]   PR [").append(pressence).append("]").toString();
    	// The placeholder text stays if the stored entry can't be read below.
    	String subscription = "NOT INITIALIZED";
    	String ask = "NOT INITIALIZED";
    	try {
		  // Use the stored roster entry; a sender not in the roster is kept as it came, with no
		  // subscription and no ask yet
		  if (SessionRegistry.connectionsByJid.get(jid.getBareJid()) != null)
		  jid = (Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid());
		  else { jid.subscription = "none"; jid.ask = ""; }
		}
		catch (Exception e) {
		 
		}
		// If the stored entry is missing, subscription and ask keep their placeholder text.
		try { 
			  // When the bare JID has no stored entry, get returns null and the call throws; the
			  // exception is caught, so subscription keeps its placeholder.
			  subscription = ((Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid())).getSubscription();
			}
		    catch (Exception e) {}
		try { ask = ((Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid())).getAsk();}
	    catch (Exception e) {}
	
        String str = (new StringBuffer()).append("PRESENCE LISTENER: FROM CONTACT : [").append(jid.getFullJid()).append("] is [").append(pressence).append("] TO ME : [")
                .append(SessionRegistry.ownJid.getFullJid()).append("]\n").toString();
        (new StringBuffer()).append(str).append("IQ STATE FOR [").append(jid.getFullJid()).append("] is : SUBSCRIPTION='").append(subscription).append("' ASK='").append(ask)
                .append("'\n").toString();
       
        // AppState.lastContact holds the last presence sender. The "subscribed" branch below marks
        // that entry.
        AppState.lastContact = jid;
        // presenceMap is keyed by the user part, whereas connectionsByJid is keyed by bare JID.
        AppState.presenceMap.put(jid.getUser(),pressence);
        jid.setShow(pressence);
        // The entry is stored back so that the map holds the latest show value before the branches
        // below read it.
        SessionRegistry.connectionsByJid.put(jid.getBareJid(), jid);
        
        new StringBuffer().append("Roster pressence sorting ").append(jid.getUser()).append(" ").append(pressence).toString();
        AppState.roster.applyPresence(jid, pressence,true);
        
        // These four values are availability changes; the other branches handle subscription
        // traffic.
        if (pressence.equals("online") || pressence.equals("unavailable") || pressence.equals("away") || pressence.equals("dnd")  )
        {
             // An unavailable presence from an allowed domain removes the entry from the map
             // altogether.
             if (pressence.equals("unavailable") && SessionRegistry.isAllowedDomain(jid.getHost()))
             {
            	 try {
            	SessionRegistry.connectionsByJid.remove(jid.getBareJid());            
             	 }
           	
             	 catch (Exception e) {}
             }           
            
             
             else if (AppState.managerState == 2  && jid.getBareJid().equals(jid.getBareJid()))
            {                 
            	// AppState.lastContact was set to jid above, so this applies the normalized status
            	// to the same entry.
            	try {
                AppState.lastContact.setShow(Presence.normalizeStatus(pressence));
            	}
                catch (Exception e) {}
             }           
             else if (AppState.managerState == 1)
             {
                 // The entry was put at this bare JID above, so the lookup finds it.
                 Jid rosterItem = (Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid());
                 
                 rosterItem.setShow(Presence.normalizeStatus(pressence));
                 
                 jid.getBareJid();               
             
                 (new StringBuffer()).append(jid.getUser()).append(" is ").append(Presence.normalizeStatus(pressence)).toString();
             }             
        }
        else if (pressence.equals("subscribe"))
        {    
        	 // onRosterItem keeps the roster item's ask and subscription. So ask "subscribe"
        	 // with subscription "none" means a pending request with no subscription yet.
        	 AppState.managerState = 4;
        	 AppState.lastContact = jid ;
                    
        // For each subscriptionMap key, subscription and ask are re-read from the stored entry.
        // For example, user "Alice" with key "alice", ask "subscribe" and subscription "none" gets
        // subscribed replies and a roster update to "to". If the entry can't be read, the earlier
        // values stay and may not match.
        Enumeration keys = AppState.subscriptionMap.keys();
        String key;
        while(keys.hasMoreElements()) {
        	key = keys.nextElement().toString() ;
        	try {
        	  	subscription = ((Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid())).getSubscription();
        		ask = ((Jid) SessionRegistry.connectionsByJid.get(jid.getBareJid())).getAsk();
        	}
        	catch (Exception e) {}
        	// The user name is compared with the subscriptionMap keys ignoring case.
        	if (jid.getUser().toLowerCase().equals(key.toLowerCase()) && ask.equals("subscribe") && subscription.equals("none"))
        	    {
	   		 		RosterStanzas.sendSubscribed(jid);
	                RosterStanzas.sendSubscribed(jid);
	                RosterStanzas.sendRosterUpdate(jid,"to");  
                  
        		}
        		
        	} 
        }
        else if (pressence.equals("unsubscribed"))
        {
            // An unsubscribed presence from an allowed domain is ignored.
            if (SessionRegistry.isAllowedDomain(jid.getHost())) return;
            if (SessionRegistry.connectionsByJid.get(jid.getBareJid()) == null) jid.setShow(Presence.normalizeStatus("unsubscribed"));
            // The sender is registered and the state returns to 1.
            SessionRegistry.registerConnection(jid);
            AppState.managerState = 1;
        }
        else if (pressence.equals("subscribed"))
        {   
        	// Unknown senders are registered. For known ones, the entry held in
        	// AppState.lastContact is marked subscribed.
        	if (SessionRegistry.connectionsByJid.get(jid.getBareJid()) == null)
        	{
        		SessionRegistry.registerConnection(jid); 
        	}
        	else AppState.lastContact.setShow("subscribed");                  
        }
    }
    
    /**
     * The roster entry keeps the item's ask and subscription, and onPresence reads them back.
     */
    public final void onRosterItem(Jid jid, String subscription, String ask)
    {
		String str = (new StringBuffer()).append("IQ ROSTER MESSAGE :  User'").append(jid.getUser()).append("' : Subscription='").append(subscription).append("' : Ask='").append(ask).append("'")
		.toString();
		String presence = jid.show;
	
		// The ask and subscription values are written onto the item, which then replaces any
		// stored entry for its bare JID.
		jid.ask=ask;
		jid.subscription=subscription;
		SessionRegistry.connectionsByJid.put(jid.getBareJid(), jid);
    
		(new StringBuffer()).append(str).append("\npresence = ").append(presence).toString();

	// With subscription "none" and no pending "subscribe" ask, the roster shows the item with
	// presence "subscribe".
	if (subscription.equals("none")) {
		if (!ask.equals("subscribe")) {
				AppState.roster.applyPresence(jid, "subscribe",true);
		}

        }
		// For "to" and "from", subscribed replies are sent to the contact.
		if (subscription.equals("to")) {
			RosterStanzas.sendSubscribed(jid);
			RosterStanzas.sendSubscribed(jid);
			}
		if (subscription.equals("from")) {
			RosterStanzas.sendSubscribed(jid);
			RosterStanzas.sendSubscribed(jid);
			}
		if (subscription.equals("both")) {
    	}
		// A removed item's user is dropped from ignoredMap; any exception is ignored.
		if (subscription.equals("remove")) {
    	    try
    	    {
    	        AppState.ignoredMap.remove(jid.getUser());
    	    }
    	    catch (Exception e) {}
    	}
    }
    
    public final void onRosterLoaded()
    {
        // State 1 lets later presences update roster entries; the roster is reloaded after it is
        // set.
        AppState.managerState = 1;
        AppState.roster.reloadRoster();
    }
    
    /**
     * Alerts are suppressed while managerState is 12.
     */
    public final void showAlert(String msg)
    {
        if (AppState.managerState != 12)
        {
        // The alert has the title "Jud alert", no image and type INFO.
        AlertScreen alert = new AlertScreen("Jud alert", msg, null, AlertType.INFO);
        Display.getDisplay(AppState.midlet).setCurrent(alert);
        }
	}
    
    /**
     * managerState 9 and 3 are left unchanged. Every other state returns to 1.
     */
    public final void resetState()
    {
        if (AppState.managerState == 9) return;

        if (AppState.managerState == 3)
        {
            return;
        }                        
        
        AppState.managerState = 1;        
    }
}
