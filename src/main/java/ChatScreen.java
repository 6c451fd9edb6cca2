/*
 * Shows one conversation with a contact as a form of styled message lines, and handles the
 * commands of three displayables through one listener: the chat screen, a text editor built on
 * first use, and the shared insert list. The write command opens the editor. Sending reads the
 * editor text, sends it as a chat stanza unless the contact's roster entry shows "unsubscribed",
 * returns to the chat and appends the message locally through receiveMessage. receiveMessage also
 * takes incoming messages, styles them by whether the sender matches the own user id, and either
 * repaints the visible chat or marks the contact unread in the roster.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ChatScreen extends FormScreen implements CommandListener {

  /**
   * The full jid is kept; its bare form is the lookup key into SessionRegistry.connectionsByJid
   * when sending, and its unread flag is set when a message arrives while the chat is hidden.
   */
  private Jid contact;
  public String contactName;
  public javax.microedition.lcdui.TextBox editor;

  public ChatScreen(Jid jid) {
    super("[" + jid.getUser() + "]", Resources.chatStyle);
    this.contactName = jid.getUser();
    this.contact = jid;
    this.addCommand(Commands.writeCommand);
    this.addCommand(Commands.backCommand);
    this.setCommandListener(this);
  }

  /**
   * The editor is built once and reused, holding at most 1024 characters with constraints 0 (any
   * text); title and content are reset on every call so an earlier draft never reappears.
   */
  private javax.microedition.lcdui.TextBox openEditor(String title) {
    if (this.editor == null) {
      this.editor = new javax.microedition.lcdui.TextBox(title, "", 1024, 0);
      this.editor.addCommand(Commands.sendCommand);
      this.editor.addCommand(Commands.insertCommand);
      this.editor.addCommand(Commands.backCommand);
      this.editor.setCommandListener(this);
    }
    this.editor.setTitle(title);
    this.editor.setString("");
    return this.editor;
  }

  /**
   * The source displayable is checked first because the back command is the same object on the
   * chat and the editor but leads to different screens.
   */
  public final void commandAction(Command cmd, Displayable d) {
    if (d == this) {
      if (cmd == Commands.writeCommand) {
        Display.getDisplay(AppState.midlet).setCurrent(this.openEditor(
            this.contactName));
        return;
      }
      if (cmd == Commands.backCommand) {
        Display.getDisplay(AppState.midlet).setCurrent(AppState.roster);
        return;
      }
    } else {
      if (d == this.editor) {
        if (cmd == Commands.insertCommand) {
          Commands.show(Commands.getInsertList(this));
          return;
        }
        if (cmd == Commands.sendCommand) {
          String text = this.editor.getString();
          Message msg = new Message("", text, AppState.userId);
          // The roster entry is found by bare jid, so every resource of a contact shares the
          // presence "show" value checked here.
          Jid rosterEntry = (Jid) SessionRegistry.connectionsByJid.get(this.contact.getBareJid());
          if (!rosterEntry.show.equals("unsubscribed")) {
            Stanzas.sendChatMessage(this.contact, msg, "chat", "");
          }
          Display.getDisplay(AppState.midlet).setCurrent(this);
          // The sent text is echoed into the chat through receiveMessage with AppState.userId as
          // sender, so it takes the own-message style.
          this.receiveMessage(msg);
          return;
        }
        if (cmd == Commands.backCommand) {
          Display.getDisplay(AppState.midlet).setCurrent(this);
          return;
        }
        return;
      }
      if (d == Commands.insertList) {
        javax.microedition.lcdui.TextBox target = null;
        // Either select command with a selected row inserts that row's text at the editor caret;
        // back returns to the editor without inserting; any other command, or no selection, is
        // ignored.
        if (cmd != Commands.selectCommand && cmd != ListScreen.SELECT_COMMAND
            || Commands.insertList.getSelectedIndex() <= -1) {
          if (cmd != Commands.backCommand) {
            return;
          }
          target = this.editor;
        } else {
          this.editor.insert(Commands.insertList.getString(Commands.insertList.getSelectedIndex()),
              this.editor.getCaretPosition());
          target = this.editor;
        }
        Commands.show(target);
      }
    }
  }

  /**
   * Builds a rich text line "user: body" and appends it, whether the message came from the peer or
   * was echoed after sending.
   */
  public final void receiveMessage(Message msg) {
    try {
      Jid remote = new Jid(msg.from);
      String body = msg.body;
      RichText item;
      // The sender's user part is compared with the own id ignoring case to choose between the own
      // and peer message styles.
      if (remote.getUser().toLowerCase().equals(AppState.userId.toLowerCase())) {
        item = new RichText("" + remote.getUser() + ": ", body, Resources.ownMessageStyle);
        this.addItemWithLayout(item, Resources.ownMessageStyle);
        this.scrollToItem(this.getItemCount() - 1, true);
      } else {
        item = new RichText("" + remote.getUser() + ": ", body, Resources.peerMessageStyle);
        this.addItemWithLayout(item, Resources.peerMessageStyle);
      }
      // Weight and freeze are applied after the item is added to the form.
      item.weight = 3;
      item.freeze();
      this.scrollToItem(this.getItemCount() - 1, true);
      // If this chat is not showing, the contact's row in the contact list is marked instead of
      // the chat being repainted.
      if (Display.getDisplay(AppState.midlet).getCurrent() == this) {
        this.repaint();
        return;
      }
      this.contact.unread = true;
      AppState.roster.updatePresence(this.contact, true);
    } catch (OutOfMemoryError oom) {
      // Running out of memory while adding a line is handled by reconnecting instead of letting
      // the error escape.
      ConnectionManager.reconnect();
    }
  }
}
