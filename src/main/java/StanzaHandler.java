/*
 * Interprets parsed XMPP stanzas for a chat client: handleStanza stores the id, type, sender and
 * code of each stanza in public fields, then dispatches by tag name to the iq, presence or message
 * handler, or reports a stream error to the client. The login field is a stage counter that iq
 * results advance through jabber:iq:auth login. The reg1 result requests the auth fields at stage
 * 0, the next result sends the credentials and sets 1, the s2 result requests the roster and
 * chat.example disco items and sets 2, and the s3 roster result sets 3, announces presence and
 * marks the user logged in. Outgoing iq replies are collected in one buffer and queued on
 * SessionRegistry.writer, while roster, room and contact changes go to SessionRegistry, AppState
 * and the ConnectionManager callbacks.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public final class StanzaHandler
{
	private JabberClient client;
	private ConnectionManager jicqManager;

    /**
     * Overwritten from the current stanza at the start of each handleStanza call and read by the
     * handlers; each is null when its attribute is absent, and handlePresence and handleMessage
     * may replace stanzaType while handling.
     */
    public String stanzaId;
    public String stanzaType;
    public String sender;
    public String errorCode;

    /**
     * Login stage: handleIq compares it with 0, 1, 3 and 4 and moves it through 0, 1, 2 and 3.
     * Only the constructor can set 4, which makes iq errors count as registration failures.
     */
    public int login;

    public StanzaHandler(JabberClient jabberClient, ConnectionManager jicqClient, int loginStage)
    {
        client = jabberClient;
        jicqManager = jicqClient;
        login =loginStage;
    }
 
    /**
     * All attributes are read before dispatch, so each handler sees this stanza's values; tags
     * other than iq, presence, message and stream:error are ignored.
     */
    public final void handleStanza(XmlElement stanza)
    {
    	stanzaId = stanza.getAttribute("id");
        stanzaType = stanza.getAttribute("type");
        sender = stanza.getAttribute("from");

        String to = stanza.getAttribute("to");
        errorCode = stanza.getAttribute("code");

        if(stanza.tagName.equals("iq"))
        	handleIq(stanza);
        else if (stanza.tagName.equals("presence"))
        	handlePresence(stanza);
        else if (stanza.tagName.equals("message"))
        	handleMessage(stanza);  
        else if (stanza.tagName.equals("stream:error"))
        	client.handleError(new Exception("Stream Error "+stanza.text));
    }

    // Escapes the XML special characters of a value placed inside a stanza.
    private static String escapeXml(String value)
    {
        // A null value stays null, and StringBuffer.append then writes the text "null" into the
        // stanza.
        if (value == null)
            return null;
        // Each character is replaced at most once, so nothing is escaped twice. For example, a<b &
        // 'c' becomes a&lt;b &amp; &apos;c&apos;.
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Branches are chosen by stanzaType first and then by stanzaId or the login stage. Each may
     * append outgoing XML to xml, and the last step sends whatever was appended, so a branch that
     * returns early sends nothing.
     */
    private void handleIq(XmlElement stanza)
    {
        StringBuffer xml=new StringBuffer(0);
        XmlElement msg=null;
        String errMsg=null;

        // An auth-type iq with code 401 means the credentials were rejected; the user is told and
        // nothing else is processed.
        if(stanzaType.equals("auth") && errorCode.equals("401"))
        {
            jicqManager.showInvalidCredentials();
            return;
        }


        if(stanzaType.equals("error"))
        {

        	// Takes the error child of the error iq as the error element.
        	msg = stanza.findChild("error");
        	errMsg = "";

            // The same rejection can arrive as an auth-type error child with code 401; here the
            // user is told, but handling goes on to the id checks below.
            if((msg != null) && (msg.tagName.equals("error")) && ("auth".equals(msg.getAttribute("type"))) && ("401".equals(msg.getAttribute("code"))))
            {
                jicqManager.showInvalidCredentials();
            }

            // Errors for the s2 credential set or the discoitem1 query fall through with nothing
            // sent; during stages 0 and 1, any other error is dropped.
            if (stanzaId.equals("s2") || stanzaId.equals("discoitem1"))
            {

            }
            else if (login == 1 || login == 0)
            {
                return;
            }
            else if(login == 4)
            {
            	// At stage 4 an error is a failed registration. The text is the tag name of the
            	// error's first child, or the error text when it has no child, giving for example
            	// "Registration failed: conflict" for a conflict child.
            	String errorMsg="";
            	msg=stanza.findChild("error");
                if (msg.children.size() > 0)
                {
                    msg = (XmlElement)msg.children.elementAt(0);
                    String errorType = msg.tagName;
                    errorMsg = errorType;
                }
                else
                {
                    errorMsg = msg.text;
                }
                client.handleFatalError(new Exception("Registration failed: "+errorMsg), true);
                return;
            }
            else if (stanzaId.equals("jud_reg"))
            {
                client.handleFatalError(new Exception("Jud Registration failed"), false);
                return;
            }
            else if (stanzaId.equals("regGateway"))
            {
                client.handleFatalError(new Exception("Gateway Registration failed"), false);
                return;
            }
            else
            {
            	// Any other error resets the connection manager; errMsg takes a form such as
            	// "item-not-found (error code:404)", built from the first child's tag and the code
            	// attribute.
            	msg=stanza.findChild("error");
                errMsg = "";
                if((msg!=null) && msg.children != null && !msg.children.isEmpty())
                {
                    XmlElement errData=(XmlElement)msg.children.firstElement();
                    errMsg = errData.tagName+" (error code:"+msg.getAttribute("code")+")";
                }
                jicqManager.resetState();
            }
        }
        else if (stanzaType.equals("result"))
        {

            // Each item child of the disco reply becomes a TextBlock of its name and jid, with ""
            // for a missing name, appended to SessionRegistry.discoItems; other children are
            // skipped.
            if (stanzaId.equals("discoitem1"))
            {
                XmlElement qry = stanza.findChild("query");
                Vector kids=qry.children;
                if(qry !=null && kids !=null && kids.size() > 0)
                {

                    for (int x =0; x < kids.size(); x++)
                    {
                        XmlElement el=(XmlElement)kids.elementAt(x);
                        if (el.tagName.equals("item"))
                        {
                        	if(el.getAttribute("name")!=null )
                        	{
	                            TextBlock tb = new TextBlock(el.getAttribute("name"), el.getAttribute("jid"));
	                            SessionRegistry.discoItems.addElement(tb);    
                        	}
                        	else
                        	{
                        		
	                            TextBlock tb = new TextBlock("", el.getAttribute("jid"));
	                            SessionRegistry.discoItems.addElement(tb);    
                        	}
                            
                        }
                    }
                }
            }
            else if (stanzaId.equals("discoRooms"))
            {
                // Only named room items are added to AppState.chatRooms, and the list is sorted
                // once after all are added. A pending screen is shown only after the rooms are in
                // place, then cleared so it opens once.
                XmlElement qry = stanza.findChild("query");
                Vector kids=qry.children;
                if(qry !=null && kids !=null && kids.size() > 0)
                {

                    for (int x =0; x < kids.size(); x++)
                    {
                        XmlElement el=(XmlElement)kids.elementAt(x);

                        if (el.tagName.equals("item"))
                        {
                            Jid entry = new Jid(el.getAttribute("jid"));
                            if( el.getAttribute("name") != null)
                            {
                                entry.name = el.getAttribute("name");
                                AppState.chatRooms.addRoom(entry);

                            }
                        }

                    }
                    AppState.chatRooms.sortItems();
                    if (Commands.pendingScreen != null)
                    {
                        Commands.show(Commands.pendingScreen);
                        Commands.clearPending();
                    }
                }
            }
            else if (stanzaId.equals("reg1"))
            {
            	// The reg1 result means registration succeeded, so an auth field request with id
            	// s1 is queued for the stored user and the stage returns to 0; its result then
            	// reaches the login == 0 branch.
            	xml.append("<iq id='s1' type='get'><query xmlns='jabber:iq:auth'><username>" ).append(escapeXml(RecordStorage.getSetting("user"))).append("</username></query></iq>");
                login = 0;
                jicqManager.showLoggingIn();
            }

            else if (stanzaId.equals("getNum"))
            {
                // Reads the user attribute from the first child of the query's first child and
                // looks up its bare JID in connectionsByJid; neither the early returns nor the
                // normal path queue anything.
                if(stanza.findChild("query")!=null)
                {
                    msg=(XmlElement)stanza.findChild("query").children.firstElement();
                    if(msg.children.size()==0) //no vcard on server
                        return;
                    msg=(XmlElement)msg.children.firstElement();
                    String fullJid=msg.getAttribute("user");

                    Jid entry = (Jid)SessionRegistry.connectionsByJid.get(Jid.stripResource(fullJid));
                    if (entry==null )
                    {
                        return;
                    }
                }
            }
            else if (stanzaId.equals("setNum"))
            {
            }

            else if (login == 0)
            {
                // Reached by any result not matched by an id above while at stage 0, normally the
                // s1 reply that lists the auth fields the server accepts.
                String password="";
                // A digest built by SessionRegistry.buildDigest() is sent when the server lists a
                // digest field. Otherwise the stored password is sent escaped.
                if ( stanza.findChild("query").findChild("digest") == null)
                {
                    password = "<password>" + escapeXml(RecordStorage.getSetting("pass")) + "</password>";
                }
                else
                {
                    String digest = SessionRegistry.buildDigest();
                    password = "<digest>"+digest+"</digest>";
                }
                String rsc="";
                // The fixed resource chatapp is sent only when the server listed a resource field.
                if (stanza.findChild("query").findChild("resource") != null)
                {
                    rsc = "<resource>chatapp</resource>";
                }

                xml.append("<iq id='s2' type='set'><query xmlns='jabber:iq:auth'><username>");
                xml.append(escapeXml(RecordStorage.getSetting("user"))).append( "</username>").append(rsc ).append(password).append("</query></iq>");
                // Stage 1 makes the s2 result, which matches no id above, take the next branch.
                login = 1;
            }
            else if (login == 1)
            {
                // The roster request s3 and the disco items query for chat.example are appended
                // together and leave in one enqueue; stage 2 keeps later results out of this
                // branch.
                xml.append("<iq id='s3' type='get'><query xmlns='jabber:iq:roster'/></iq>");
                login = 2;

                xml.append( "<iq type='get' from='" ).append(SessionRegistry.ownJid.getFullJid() ).append( "' to='" ).append( "chat.example").append("' id='discoitem1'><query xmlns='http://jabber.org/protocol/disco#items'/></iq>");

            }
            else if (stanzaId.equals("s3"))
            {
                // The s3 result carries the roster. The priority 5 presence is only appended to
                // xml here, so it is enqueued at the end of handleIq, after the roster, the room
                // query and onLoggedIn calls have run.
                login = 3;

                SessionRegistry.ownJid.setShow(Presence.normalizeStatus("online"));
                
                xml.append("<presence><priority>5</priority></presence>");

             
                handleRoster(stanza);

                Stanzas.sendServerRoomsQuery( "chat.example");


                jicqManager.onLoggedIn();
            }
            else if ( stanzaId.equals("jud_reg"))
            {
            	// A successful user directory registration is confirmed with the registered
            	// message.
            	jicqManager.showAlert(AppState.msgRegistered);
            }
            else if (stanzaId.equals("jud_search"))
            {
            }
            else if (stanzaId.equals("regGateway") || stanzaId.equals("unregGateway"))
            {
            }
            else if(login==3)
            {
            }
        }
        else if ( stanzaType.equals("set") && stanza.findChild("query") != null)
        {
            // A roster push from the server (type set with a jabber:iq:roster query) is merged
            // like the initial roster; other set queries get no reply.
            if (stanza.findChild("query").getAttribute("xmlns") != null && (stanza.findChild("query").getAttribute("xmlns")).equals("jabber:iq:roster"))
            {
                handleRoster(stanza);
            }
        }
        
        // Every reply appended above goes out as a single string in one enqueue.
        if(xml.length()>0)
        	SessionRegistry.writer.enqueue(xml.toString());
    }

    /**
     * A missing type means available, so it is set to "online" before anything else reads it. A
     * stanza without a type attribute later takes its state from its show child, or is taken as a
     * room presence. The whole body runs inside a try whose catch is empty, so a presence missing
     * an expected child ends handling quietly.
     */
    private void handlePresence(XmlElement stanza)
    {
    	if(stanzaType==null)
    		stanzaType="online";
        boolean handledMessage=false;
        
     
        Jid entry;
        try
        {
            entry = new Jid(this.sender);
            if( entry.getHost().indexOf( "conference" ) >= -1)
            {
                // Failures while updating the room screen are swallowed by the catch below, so the
                // general presence handling after it still runs.
                try
                {
                    // Room screens are keyed by bare JID; only a presence from a host containing
                    // conference, for a room whose screen is open, updates the member list here.
                    if( entry.getHost().indexOf( "conference" ) > -1 && AppState.roomScreens.containsKey( entry.getBareJid() ) )
                    {
                        ChatRoomScreen sc = (ChatRoomScreen)AppState.roomScreens.get( entry.getBareJid() );
                        // Once showJoins is set, a show child becomes a system line such as ***
                        // alice is now 'away', an unavailable presence removes the member, and
                        // anything else adds one. Before that, each presence only adds the member
                        // and retitles the screen, for example lounge (3).
                        if( sc.showJoins )
                        {
                            if( stanza.findChild( "show" ) != null )
                            {
                                String msg = stanza.findChild( "show" ).text;
                                sc.addSystemMessage( "***", entry.resource + " is now '" + msg + "'" );
                            }
                            
                            else if( stanzaType.equals( "unavailable" ) )
                            {
                                // Status code 307 is treated as a kick, as the alert below shows;
                                // the reason text, when given, is also kept in entry.name.
                                if (stanza.findChild( "x" ).findChild( "status" ) != null)
                                {
                                    if( stanza.findChild( "x" ).findChild( "status" ).getAttribute( "code" ).equals( "307" ) )
                                    {
                                        String reason = "";
                                        if( stanza.findChild( "x" ).findChild( "item" ).findChild( "reason" ) != null )
                                        {
                                            reason = stanza.findChild( "x" ).findChild( "item" ).findChild( "reason" ).text;
                                            entry.name = reason;
                                        }
                                        
                                        // The kicked occupant is this user when the nick matches
                                        // AppState.userId ignoring case; any other kicked occupant
                                        // is removed with the flag true.
                                        if( AppState.userId.toLowerCase().equals( entry.resource.toLowerCase() ) )
                                        {                                        	
                                        	try{

                                                new StringBuffer( "Leaving Chatroom JID [" ).append( entry.getBareJid()).append("]" );
                                        		
	                                        	Enumeration e=SessionRegistry.roomsByName.elements();
	                                        	Jid user=entry;
	                                        	// If no room matches, the loop ends with user on the
	                                        	// last room, which is why the bare JID is compared
	                                        	// again before saving.
	                                        	while(e.hasMoreElements())
	                                        	{
	                                        		user=(Jid)e.nextElement();
	                                        		if( user.getBareJid().equals( entry.getBareJid()  ) )
	                                        		{
	                                        			break;
	                                        		}		
	                                        	}
	                                        	// A failure while removing is swallowed so that the
	                                        	// kick alert is still shown. Only a matching room is removed.
	                                        	if( user.getBareJid().equals( entry.getBareJid() ) )
	                                        		AppState.chatRooms.saveRoom( user ); 
                                        	}
                                        	
                                        	catch(Exception e)
                                        	{
                                        		
                                        	}
                                            Display.getDisplay(AppState.midlet).setCurrent(
                                                    Commands.createAlert( "You have been KICKED out of the '" + entry.getUser() + "' room\n" +
                                                            "Reason: " + reason, AppState.chatRooms)
                                           );
                                            
                                        }
                                        else
                                        {
                                            sc.removeMember( entry, true );
                                        }
                                    }
                                }

                                else
                                {
                                    // An unavailable presence without a status child is an
                                    // ordinary leave and is removed with the flag false.
                                    sc.removeMember( entry, false );
                                }
                            }
                            
                            else
                            {
                                sc.addMember( entry );
                            }
                        }
                        else
                        {
                            sc.addMember( entry );
                            sc.setTitleText( entry.getUser() + " (" + sc.memberCount + ")");
                        }
                    }
                }
                
                catch( Exception e )
                {
                    
                }
            }
            
            // Without a type attribute, the state comes from the show child: none or chat gives
            // online, xa gives away, and any other value is used as it is, so show dnd yields dnd.
            if( stanza.getAttribute( "type" ) == null )
            {
                if( stanza.findChild( "show" ) == null || stanza.findChild( "show" ).text.equals( "chat" ) )
                {
                    stanzaType = "online";
                }
                
                else if( stanza.findChild( "show" ).text.equals( "xa" ) )
                {
                    stanzaType = "away";
                }
                
                else
                {
                    stanzaType = stanza.findChild( "show" ).text;
                }
                
                XmlElement xmlNs = stanza.findChildByAttribute( "x", "xmlns", "http://jabber.org/protocol/muc#user" );							// This is a jabber conference.
                if( xmlNs != null )
                {                    
                    stanzaType = "groupchat";														// We're dealing with a conference.
                    Vector kids = xmlNs.children;															// These are the elements of the conference type message.
                    Vector roster = new Vector( 1 );														// This is a temporary vector which will be used to build the roster for the chat.
                    
                    for( int i = 0; i < kids.size(); i++ )													// Run through the children.
                    {
                        XmlElement el = (XmlElement)kids.elementAt(i);										// The current element.
                        String jd = el.getAttribute("jid");													// Get the attribute.
                        
                        if( jd == null )																	// There is no attribute for the JID for this member of the chat.
                        {
                            roster.addElement( Jid.stripResource( sender ) );								// Use the sender's bare JID instead.
                            break;																			// Stop at the first element without a JID.
                        }
                        
                        else																				// We actually have a JID for this room member.
                        {
                            jd = new String( el.getAttribute( "jid" ) );									// Get the jid.
                            roster.addElement( jd );														// This is simply a vector on Strings. Meaning the proper JIDs.
                        }
                    }
                    
                    String id = sender;																		// This is the current connection.
                    String subject = SessionRegistry.ownJid.getBareJid();											// This is the JID of the current user.
                    
                    if( sender.indexOf( "/" ) != -1 )														// We do have a resource for the sender.
                    {
                        id = sender.substring( 0, sender.indexOf( "/" ) );									// The JID of the group.
                        subject = sender.substring( sender.indexOf( "/" ) + 1, sender.length() );			// This is the alias for the current user.
                    }
                    
                    // Both branches return, so a typeless MUC presence never reaches the
                    // availability handling below. An existing list is removed and put back under
                    // the same id after its first collected JID is added if new.
                    if( SessionRegistry.roomLists.get( id ) != null )													// Session already exists.
                    {
                        EntryList chunk = (EntryList)SessionRegistry.roomLists.remove( id );					// Get it
                        
                        if( !chunk.items.contains( roster.firstElement() ) )								// Add the member if not yet listed.
                        {
                            chunk.items.addElement( roster.firstElement() );								// New person coming on to the list.
                        }
                        
                        SessionRegistry.roomLists.put( id, chunk );													// Put it
                        return;
                    }
                    
                    else
                    {
                        EntryList chunk = Stanzas.createRoom( roster, id, subject );					// First create the room.
                        chunk.addMessage( new Message( "", "Added to this room" ) );									// Add an initial message.
                        SessionRegistry.pendingItems.addElement( chunk );												// Add it to the pending items.
                        return;																				// We are done here.
                    }                                        
                }
            }
            
            // An error presence resets the connection manager and ends handling; the text derived
            // from the error child stays local.
            if (stanzaType.equals("error"))
            {
                String errMsg = "";
                XmlElement msg=stanza.findChild("error");
                if((msg!=null) && msg.children != null && !msg.children.isEmpty())
                {
                    XmlElement errData=(XmlElement)msg.children.firstElement();

                    errMsg = errData.tagName+" (error code:"+msg.getAttribute("code")+")";
                }
                else if(msg!=null)
                {
                    if(msg.getAttribute("code")==null || !msg.getAttribute("code").equals("407"))
                    {
                        if((msg.getAttribute("code") != null) && msg.getAttribute("code").startsWith("5"))
                        {
                            errMsg = "Jabber Server Error: " + msg.text;
                        }
                    }
                }

                jicqManager.resetState();
                return;
            }
            else if  (stanzaType.equals("online") || stanzaType.equals("unavailable") ||stanzaType.equals("away") || stanzaType.equals("dnd"))
            {
                // Senders without a user part (no @) are ignored here.
                if (sender.indexOf("@") == -1)
                    return;

                XmlElement xmlNs=stanza.findChildByAttribute("x", "xmlns", "http://jabber.org/protocol/muc#user");
                if(xmlNs!=null) //this is for jabber conference.
                {


                    int hdl=0;

                    Vector v=SessionRegistry.pendingItems;

                    hdl=0;

                    BaseItem acceptingItem=null;

                    // Offers the MUC presence to the pending items. The first one that accepts it
                    // is kept in acceptingItem and ends the loop.
                    while(hdl<v.size() && !handledMessage)
                    {
                        acceptingItem=(BaseItem)v.elementAt(hdl);
                        if(acceptingItem.accepts(stanza))
                        {
                            // Setting hdl to -1 and then incrementing it leaves 0, but the loop
                            // ends anyway because handledMessage is now true.
                            hdl=-1;
                            handledMessage=true;
                        }
                        else
                        {
                            handledMessage=false;
                        }
                        hdl++;
                    }

                    if(handledMessage)
                    {
                        XmlElement el=xmlNs.findChild("item");
                        acceptingItem.addMessage(new Message("",el.getAttribute("jid")+" is "+stanzaType,Jid.stripResource(sender)));
                        AppState.lastContact = new Jid(el.getAttribute("jid"));
                        if(stanzaType.equals("unavailable"))
                        {
                            Stanzas.removeOccupant(sender, el.getAttribute("jid"));
                        }
                        else
                        {
                            Stanzas.addOccupant(sender, el.getAttribute("jid"));
                        }
                        return;
                    }

                }
                // A presence that no pending item took, or one without a MUC child, updates the
                // contact: the type is normalized into show and passed to the manager along with
                // the raw type.
                entry = new Jid(sender);
                entry.setShow(Presence.normalizeStatus(stanzaType));
                jicqManager.onPresence(entry, stanzaType);
            }

            else if (stanzaType.equals("subscribe"))
            {
            
                entry = new Jid(sender);
                // Requests from senders without @ or from an allowed domain are approved at once,
                // without asking the user.
                if(sender.indexOf("@")==-1 || SessionRegistry.isAllowedDomain(entry.getHost()))
                	RosterStanzas.sendSubscribed(entry);
                else
                {
                	// Contacts outside the allowed domains are shown to the user.
                	jicqManager.onPresence(entry, stanzaType);
                	
                	
                }

            }
            else if (stanzaType.equals("subscribed"))
            {
               
                entry = new Jid(sender);
                jicqManager.onPresence(entry, stanzaType);

            }
            else if (stanzaType.equals("unsubscribe"))
            {
                //Ignore.

            }
            else if (stanzaType.equals("unsubscribed"))
            {
                entry = new Jid(sender);
                jicqManager.onPresence(entry, stanzaType);

            }
            else if (stanzaType.equals("probe"))
            {
                //Ignore.
            }
            else if (stanzaType.equals(""))
            {
                // An empty type attribute reports the contact as offline or with the show of the
                // newly built Jid.
                entry = new Jid(sender);
                if(entry.show=="")
                 jicqManager.onPresence(entry, "offline");
                else
                	jicqManager.onPresence(entry, entry.show);
            }

        }
        catch (Exception err) {}

    }
  
    /**
     * Registers each item of a roster query, from the initial result or a push, as a Jid and
     * reports it to the manager, skipping items that are already known.
     */
    private void handleRoster(XmlElement stanza) 
    {
        XmlElement qry = stanza.findChild("query");                    
        Vector kids=qry.children;
        Jid connection;
        XmlElement el;
        for (int x =0; x < kids.size(); x++)
        {
            
        	el=(XmlElement)kids.elementAt(x);
        	connection = new Jid(el.getAttribute("jid"));

            // Skips items that are already registered, or whose user equals the host, unless their
            // bare JID is listed in deletedMap.
            if ( ( SessionRegistry.connectionsByJid.get(connection.getBareJid() )!= null  || connection.getUser().equals(connection.getHost()) ) && !AppState.deletedMap.containsKey(connection.getBareJid()) )
            {            
                continue;
            }

            // The item's subscription and ask attributes.
            // Appending "" turns an absent attribute into the text "null".
            connection.subscription = el.getAttribute("subscription")+"";
            connection.ask = el.getAttribute("ask")+"";                

           
            new StringBuffer( "REGISTERING ROSTER USER='" ).append(  connection.getUser()).append( "': PRESENCE='" ).append(  connection.show ).append( "'");
             
                
            // For an item not yet in connectionsByJid the lookup yields null and reading show
            // throws, so the catch sets offline; an item re-registered through deletedMap keeps
            // its stored show.
            try
            {
                
            	connection.setShow((   (Jid)SessionRegistry.connectionsByJid.get(  connection.getBareJid()) ).show);
            }
            catch( Exception e ) 
            {
        	connection.setShow("offline");
            }
            	                
            // For example, subscription none with no ask attribute compares "null" with subscribe,
            // so the contact shows as unsubscribed; ask subscribe keeps the show set above.
            if(connection.getSubscription().equals("none") && !connection.getAsk().equals("subscribe"))
            {
                connection.setShow("unsubscribed");  // no subscription and no pending request
            }
                                       
            
            SessionRegistry.registerConnection(connection);            
            jicqManager.onRosterItem(connection, connection.getSubscription(), connection.getAsk());
           
            String sub=el.getAttribute("subscription");
            if(sub!=null && sub.equals("none"))
            {
            }

        }
        
        // rosterLoaded makes onRosterLoaded fire once, after the first roster handled, although
        // later pushes also run this method.
        if (!SessionRegistry.rosterLoaded)
          {
        	  SessionRegistry.rosterLoaded=true;
        	  jicqManager.onRosterLoaded();
          }
    }

    /**
     * Routes a message stanza: room-service messages, invitations, messages a pending item
     * accepts, group chat, one-to-one chat, errors and headlines each take a separate path, and
     * most paths end in a ConnectionManager call.
     */
    private void handleMessage(XmlElement stanza)
    {

        Message message = new Message(stanza);
        Jid entry;
        XmlElement msg;

        if(stanza.findChild("thread")==null)
        {
            try {
                // Without a thread child, a message from the chat.example host goes straight to
                // onChatMessage when it has a body and is otherwise dropped; an exception here,
                // such as from a missing host, falls through to the general handling.
                if(message.fromHost.toLowerCase().equals( "chat.example".toLowerCase() ))
                {
                    Jid fromEntry = new Jid(stanza.getAttribute("from"));
                    if(stanza.findChild("body")!=null) {
                        jicqManager.onChatMessage(message, fromEntry);
                    }
                    return;
                }
            } catch (Exception err) {

            }
        }
        else
        {
            XmlElement current = stanza.findChild("thread");
        }

      
        // Invitations arrive as normal or typeless messages with a jabber:x:conference child. A
        // MUC invite child ends handling, as does a body starting with You have been invited,
        // which also records the sender as the last contact.
        if((stanzaType==null || stanzaType.equals("normal")) && stanza.findChildByAttribute("x", "xmlns", "jabber:x:conference")!=null)
        {
        	if(stanza.findChildByAttribute("x", "xmlns", "http://jabber.org/protocol/muc#user") != null)	
            {
                XmlElement invite=stanza.findChildByAttribute("x", "xmlns", "http://jabber.org/protocol/muc#user");
                if(invite.findChild("invite")!=null)
                {
                	invite = invite.findChild("invite");
                	String who=invite.getAttribute("from");
                	return;
                }
            }
            else if(stanza.findChild("body")!=null && stanza.findChild("body").text.startsWith("You have been invited")) 
            {
            	
                XmlElement xmlNs=stanza.findChildByAttribute("x", "xmlns", "jabber:x:conference");
                String who=sender;
                String conferenceRoom=xmlNs.getAttribute("jid");
               
            	AppState.lastContact = new Jid(who);
            	
                return;
            }
        }
                
        boolean handledMessage=false;
        int hdl=0;
        BaseItem acceptingItem=null;

        Vector pendingItems=SessionRegistry.pendingItems;
        hdl=0;
        // The first pending item that accepts the stanza is kept in acceptingItem for later use.
        while(hdl<pendingItems.size() && !handledMessage)
        {
            acceptingItem=(BaseItem)pendingItems.elementAt(hdl);
            if(acceptingItem.accepts(stanza))
            {
                hdl=-1;
                handledMessage=true;
            }
            else
            {
                handledMessage=false;
            }
            hdl++;
        }

        // Typeless messages count as normal, but only after the pending items were asked, so
        // accepts sees the stanza's own type.
        if(stanzaType==null)
        {
            stanzaType="normal";
        }


        if(stanzaType.equals("groupchat"))
        {
            entry = new Jid(sender);
            String text = message.body;
       
            // Group chat lines without a nick resource are not shown. The first line shown for a
            // room also lists its members and turns on join display, and the user's own lines are
            // skipped.
            if( entry.resource == null ) 	
            { 	
            }

            else if( AppState.roomScreens.containsKey( entry.getBareJid() ) )
            {
                ChatRoomScreen screen = (ChatRoomScreen)AppState.roomScreens.get( entry.getBareJid() );
                if(!screen.showJoins)
                {
                screen.showMembers();
                screen.showJoins=true;
                }
                if( !entry.resource.equals( AppState.userId ) ) 
                screen.addChatMessage( entry.resource, text, true );
            } 
        }

        else if(stanzaType.equals("chat") && stanza.findChild("body") != null)
        {
            entry = new Jid(sender);

            // A chat from an unknown sender registers it as online, with the subscription and ask
            // that roster items carry, and adds it to the list and to the status maps.
            if(!SessionRegistry.connectionsByJid.containsKey(entry.getBareJid()))
            {
                entry.setShow("online");
                entry.subscription = "both";
                entry.ask = "";
                SessionRegistry.registerConnection(entry);
                SessionRegistry.connectionsByJid.get(entry.getBareJid());
                AppState.roster.append(entry.getUser(), null, Resources.onlineIcon);
                AppState.presenceMap.put(entry.getUser(), "online");
                AppState.subscriptionMap.put(entry.getUser(), "both");
                AppState.avatarMap.put(entry.getUser(), "");


            }
            // A message that a pending item takes is delivered once, at the end.
            if(!handledMessage)
                jicqManager.onChatMessage(message, entry);
        }

        if(!handledMessage)
        {
            // For messages no pending item took, an error is reported with the error child's text,
            // and normal, chat, groupchat and every other type except headline stop here; chat
            // bodies were already delivered above, so only headlines reach the code below.
            if(stanzaType.equals("error"))
            {
                message.setErrorText(stanza.findChild("error").text);
                jicqManager.onMessage(message);
                return;
            }

            else if(stanzaType.equals("normal"))
            {
                return;
            }

            else if(stanzaType.equals("chat"))
            {
                return;
            }

            else if(stanzaType.equals("groupchat"))
            {
                return;
            }

            else if(!stanzaType.equals("headline"))
            {
                return;
            }

            // Headline senders are looked up by the full sender string; a new one is registered
            // only when it has a user part.
            entry=(Jid)SessionRegistry.connectionsByJid.get(sender);

            if(entry==null)
            {
                entry=new Jid(sender);
                if(sender.indexOf("@")!=-1)
                    SessionRegistry.registerConnection(entry);
            }


            AppState.lastContact = entry;

            new Jid(sender);
        }
        else
        {



            // For a message a pending item took, an error is reported the same way, a message
            // without a body is dropped, and a body is stored on the accepting item before the
            // final delivery.
            if(stanzaType.equals("error"))
            {
                message.setErrorText(stanza.findChild("error").text);
                jicqManager.onMessage(message);
                return;
            }

            else if((msg=stanza.findChild("body"))==null)
            {
                return;
            }


            acceptingItem.addMessage(message);
            entry =new Jid(sender);

        }


        // Reached by headlines and by bodies a pending item took, each delivered once to the
        // manager as a chat message.
        jicqManager.onChatMessage(message, entry);

    }
}
