/*
 * Shows one group chat room as a scrolling form of message blocks, and routes commands from three
 * displayables through one commandAction: the room form, a reusable text box for composing, and
 * the shared insert list. Members are kept in a hashtable keyed by resource, with a separate count
 * that addMember and removeMember adjust; showMembers renders the keys as a members block. Typed
 * text is sent as a groupchat stanza and echoed through addChatMessage. That method marks the room
 * unread when the form is not on screen and trims the history to the newest 45 items.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatRoomScreen extends FormScreen implements CommandListener {
	
	
	/**
	 * The room's JID; its name is the first caption and its unread flag is set by addChatMessage.
	 */
	public Jid room = null;
	/**
	 * Keys are resource strings and values the member Jid, so a second join with the same resource
	 * is ignored.
	 */
	public Hashtable members = null;
	/**
	 * When true, joins are announced as system messages and each showMembers appends a new block;
	 * when false, the single members block is replaced and no join message is shown.
	 */
	public boolean showJoins;
	public javax.microedition.lcdui.TextBox inputBox;
	/**
	 * Moves with members: addMember raises it only for a new resource, and removeMember lowers it
	 * only when an entry was actually removed.
	 */
	public int memberCount;
	/**
	 * The members block currently on the form in replace mode, so the next showMembers can find
	 * and remove it.
	 */
	private TextBlock memberBlock;
	
	
	public ChatRoomScreen(Jid j) {
		
		super(j.name, Resources.roomStyle);
		
		this.room = j;
		this.members = new Hashtable();
		this.showJoins = false;
		this.addCommand(Commands.writeCommand);
		this.addCommand(Commands.backCommand);
		this.addCommand(Commands.leaveCommand);
		this.addCommand(Commands.membersCommand);
		this.setCommandListener(this);				
	}
	
	/**
	 * The box is created once, with a 1024-character limit, and reused; every call resets the
	 * title and clears the text, so an unsent draft is lost when Write is chosen again.
	 */
	private javax.microedition.lcdui.TextBox prepareInputBox(String title) {
		if(this.inputBox == null) {
			this.inputBox = new TextBox(title,"",1024,TextField.ANY);
			this.inputBox.addCommand(Commands.sendCommand);
			this.inputBox.addCommand(Commands.insertCommand);
			this.inputBox.addCommand(Commands.backCommand);
			this.inputBox.setCommandListener(this);
		}
		this.inputBox.setTitle(title);
		inputBox.setString("");
		return this.inputBox;
	}
	/**
	 * Dispatches first on which displayable issued the command, then on the command itself.
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		
		if(disp == this) {
			
			if(cmd == Commands.membersCommand) {
				this.showMembers();
			}
		
			if(cmd == Commands.writeCommand) { // message to the room
				// The text box takes the room form's current caption as its title.
				Display.getDisplay(AppState.midlet).setCurrent(this.prepareInputBox(new StringBuffer().append("").append(this.getCaption()).toString()));
				return;
			}		
			if(cmd == Commands.backCommand) {
				Display.getDisplay(AppState.midlet).setCurrent(AppState.chatRooms);
				return;
			}
			if(cmd == Commands.leaveCommand) { 
				new StringBuffer().append("Leaving Chatroom [").append(AppState.selectedRoom).append("]").toString();
				// Leaving hands the room to chatRooms.saveRoom and returns to the room list.
				AppState.chatRooms.saveRoom(this.room);
				Display.getDisplay(AppState.midlet).setCurrent(AppState.chatRooms);
				return;
			}
		}
		else if(disp == this.inputBox) {
			
			// Any command from the text box first switches back to the room form; insert and back
			// then replace it with another screen.
			Display.getDisplay(AppState.midlet).setCurrent(this);
			
			if(cmd == Commands.insertCommand) {
				Commands.show(Commands.getInsertList(this));
				return;
			}
	
			if(cmd == Commands.sendCommand) {
				
				String body = this.inputBox.getString().trim();
				
				// A body that is empty or only whitespace is dropped, and the room form is already
				// showing.
				if(body.length() == 0) return;
				
				Message m =  new Message("",body,AppState.userId);
				
				boolean isSlashCmd = body.startsWith("/");
				
				if(isSlashCmd) {
					
					// "/kick bob" kicks with the reason "Bad behavior", and "/kick bob spam here"
					// joins parts 2 onward with single spaces into the reason "spam here". A bare
					// "/kick" sends nothing, and any exception abandons the command. Other slash
					// texts are neither sent nor echoed.
					if(body.startsWith("/kick")) {
						
						try {
							
							String[] parts = Codec.split(body, ' ');
							
							if(parts.length != 2) {
								
								if(parts.length > 2) {
								
									StringBuffer sb = new StringBuffer(20);
								
									for(int i = 2; i < parts.length; i++ ) {
									
										if(i > 2) sb.append(' ');
										sb.append(parts[i]);
									
									}
							
									Stanzas.sendKick(parts[1], this.room,sb.toString());
								}
								
								return;
							}
							
							Stanzas.sendKick(parts[1], this.room,"Bad behavior");
							
							
						}
						catch(Exception e) {
							return; 
						}
						
					}
					else if(body.startsWith("/op")) {
						// not supported
					}
				}
				else {
					try {
						// The local echo is added only if sending did not throw; a failure is
						// swallowed without notice.
						Stanzas.sendGroupchatMessage(m,this.room);
						this.addChatMessage(AppState.userId, body, false);
					}
					catch(Exception e) { }
					
				}
				return;
			}	
		
			if(cmd == Commands.backCommand) {
				Commands.show(this);
				return;
			}
		}
		else if(disp == Commands.insertList) {
			
			if(cmd == Commands.selectCommand || cmd == ListScreen.SELECT_COMMAND) {
				
				// Either select command inserts the chosen string at the caret, then returns to
				// the text box.
				if(Commands.insertList.getSelectedIndex() > -1) {
					
					this.inputBox.insert(
						Commands.insertList.getString(Commands.insertList.getSelectedIndex()),
						this.inputBox.getCaretPosition()
					);
					Commands.show(this.inputBox); 
					return;
				}
				
			}
			if(cmd == Commands.backCommand) {
				Commands.show(this.inputBox);
			}
		}
	}
	/**
	 * Adding a new member either announces the join or rebuilds the members block, depending on
	 * showJoins.
	 */
	public final void addMember(Jid j) {
		if(!this.members.containsKey(j.resource)) {
			
			this.members.put(j.resource, j);
			
			if(this.showJoins) {
				this.addSystemMessage("***",j.resource + " has joined");
			}
			else {
			    this.showMembers();
			}
	
			this.memberCount++;
		}
	}
	/**
	 * The left or kicked notice is shown even when the resource was not in members. The caption
	 * becomes the user part plus the count, for example "room (4)".
	 */
	public final void removeMember(Jid j, boolean kicked) {
		
		try {
			
			if(this.members.remove(j.resource) != null)
				this.memberCount--;
			
			if(kicked) 
				this.addSystemMessage("***",j.resource + " has been KICKED-" + j.name);
			else
				this.addSystemMessage("***",j.resource + " has left.");
			
			this.setTitleText(new StringBuffer().append("").append(j.getUser()).append(" (").append(memberCount).append(")").toString());
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Names follow the hashtable's enumeration order, joined as "alice, bob", so the order is not
	 * fixed.
	 */
	public final void showMembers() {
		
		StringBuffer s = new StringBuffer();
		
		Enumeration enm = this.members.keys();
		
		while(enm.hasMoreElements()) {
			
			s.append(enm.nextElement().toString());
			
			if(enm.hasMoreElements()) s.append(", ");
		}
		
		TextBlock tb = new TextBlock("Members : " ,s.toString(),Resources.membersStyle);
		tb.weight = 3;
		
		if(!this.showJoins) {
			for(int i = 0; i < this.getItemCount(); i++) {
				if(this.items.get(i) == this.memberBlock) this.removeItem(i);
			}
			this.memberBlock = tb;
			this.addItemWithLayout(tb, Resources.membersStyle);
		}
		else {
			this.addItemWithLayout(tb, Resources.membersStyle);
		}
		
		this.scrollToItem(this.getItemCount()-1, true);
	}
	/**
	 * The prefix plus a space is the label, for example "*** ".
	 */
	public final void addSystemMessage(String prefix,String text) {
		TextBlock t = new TextBlock(((new StringBuffer()).append("").append(prefix)).append(" ").toString(),text);
		t.weight = 3;
		this.addItemWithLayout(t, Resources.noticeStyle);
		this.scrollToItem(this.getItemCount()-1, true);
	}
	/**
	 * Own messages are found by a case-insensitive match of from against AppState.userId. A "/me"
	 * body from bob, such as "/me waves", becomes "*bob waves" in own style whatever the sender.
	 * Math.min guards a bare "/me", which gives "*bob ".
	 */
	public final void addChatMessage(String from, String body, boolean refresh){
		
		RichText rtext = null; 
		
		try {
			
			if(body.startsWith("/me")) {
				rtext = new RichText(new StringBuffer().append("*").append(from).append(" ").append(body.substring(Math.min(4, body.length()))).toString(), "",Resources.ownStyle);
				this.addItemWithLayout(rtext, Resources.ownStyle);
			}

			else {
				
				if(from.toLowerCase().equals(AppState.userId.toLowerCase())) {
					rtext = new RichText(new StringBuffer().append("").append(from).append(": ").toString(),body,Resources.ownStyle);
					this.addItemWithLayout(rtext, Resources.ownStyle);
					
					this.scrollToItem(this.getItemCount()-1, true);
				}
				else {
					rtext = new RichText(new StringBuffer().append("").append(from).append(": ").toString(),body,Resources.peerStyle);
					this.addItemWithLayout(rtext, Resources.peerStyle);
				}
			}
			
			rtext.weight = 3;
			rtext.freeze();

			this.scrollToItem(this.getItemCount()-1, true);
			
			// A visible screen is repainted. Otherwise, when refresh is set, the room is marked
			// unread in the room list.
			if(Display.getDisplay( AppState.midlet).getCurrent() == this ) {
				this.repaint();
			}
			else if(refresh){
				this.room.unread = true;
				AppState.chatRooms.refreshRoomItem(this.room, false);
			}
			
			this.trimHistory();
	
		}
		catch(OutOfMemoryError oe) {
			this.clearItems(this);
			
			ConnectionManager.reconnect();
		}
	}
	public final void setTitleText(String text) {
		this.setCaption(text);
	}
	private static FormScreen clearItems(FormScreen c) {
		
		while(c.getItemCount() > 0) {
			try { 
				
				c.removeItem(0);
				
			} catch(Exception ex) { }
		}
		return c;
	}
	/**
	 * Removes from the front, so the newest 45 items stay.
	 */
	private void trimHistory(){
		
		try {
			while(this.getItemCount() > 45) {
				this.removeItem(0);
			}
		}
		catch(Exception e){}
		
	}
}
