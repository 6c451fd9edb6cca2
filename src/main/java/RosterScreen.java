import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Contact list screen that also handles commands for its own options list and forms, so
 * commandAction first checks which Displayable sent the command. Roster commands match only when d
 * is AppState.roster.
 */
public final class RosterScreen extends ListScreen implements CommandListener {

    /**
     * Commands are compared by identity in commandAction, so each screen must be given these exact
     * instances. Ok and Select share type OK and priority 1.
     */
    private Command okCommand = new Command("Ok", Command.OK, 1);
    private Command selectCommand = new Command("Select", Command.OK, 1);
    private Command chatCommand = new Command("Chat", Command.ITEM, 1);
    private Command actionsCommand = new Command("Actions", Command.ITEM, 2);
    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand = new Command("No", Command.CANCEL, 2);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command acceptCommand = new Command("Accept", Command.OK, 1);
    private Command denyCommand = new Command("Deny", Command.CANCEL, 2);
    /**
     * The options list and the add-contact form are built once and reused. The delete and
     * chat-confirm forms are rebuilt on each request, and the fields keep only the newest, which
     * is the one commandAction compares against.
     */
    private ListScreen optionsList;
    private FormScreen chatConfirmForm;
    private FormScreen addContactForm;
    private FormScreen deleteForm;
    /**
     * The single input of the add-contact form, created together with that form.
     */
    private TextInputField friendField;

    /**
     * chatCommand is also the select command, so picking a row on this implicit list runs the chat
     * branch of commandAction.
     */
    public RosterScreen(MIDlet midlet) {
        super("Contacts", Choice.IMPLICIT, Resources.screenLayout);
        new Command("Write", Command.OK, 1);

        // The user's own JID gets its show from the normalized "online" status before the roster
        // is used.
        SessionRegistry.ownJid.setShow(Presence.normalizeStatus("online"));
        addCommand(backCommand);
        addCommand(chatCommand);
        setSelectCommand(chatCommand);
        addCommand(actionsCommand);
        setCommandListener(this);
    }

    /**
     * Row order matters: index 0 is Add Contact and index 1 is Delete Contact, which is how the
     * options branch of commandAction reads the selection.
     */
    private ListScreen getOptionsList() {
        if (optionsList == null) {
            optionsList = new ListScreen("Options", Choice.IMPLICIT, Resources.screenLayout);
            optionsList.append("Add Contact", null, Resources.textLayout);
            optionsList.append("Delete Contact", null, Resources.textLayout);
            optionsList.addCommand(backCommand);
            optionsList.setCommandListener(this);
        }
        return optionsList;
    }

    /**
     * The form is built only once, but the text field is cleared on every call. Reopening it,
     * including after the empty-input alert, therefore shows a blank entry.
     */
    private FormScreen getAddContactForm() {
        if (addContactForm == null) {
            addContactForm = new FormScreen("Add Contact", Resources.screenLayout);
            friendField = new TextInputField("Friend", "", 255, 0, Resources.inputLayout);
            addContactForm.addItem(friendField);
            addContactForm.addCommand(okCommand);
            addContactForm.addCommand(backCommand);
            addContactForm.setCommandListener(this);
        }
        friendField.setInputText("");
        return addContactForm;
    }

    /**
     * A new form is built on each call and replaces deleteForm, so only the newest confirmation
     * matches in commandAction.
     */
    private FormScreen getDeleteForm(String friend) {
        deleteForm = new FormScreen("Delete " + friend, Resources.screenLayout);
        deleteForm.addStringItem("Are you sure you want to remove " + friend + " from you're friends list?", Resources.textLayout);
        deleteForm.addCommand(yesCommand);
        deleteForm.addCommand(noCommand);
        deleteForm.setCommandListener(this);
        return deleteForm;
    }

    /**
     * The requester is kept in AppState.requester; the Accept and Deny branches read it from
     * there, so it is set before the form is shown.
     */
    private FormScreen getChatConfirmForm(Jid fromJid) {
        String fromUsername = fromJid.getUser();
        String message = fromUsername + " wants to chat, please confirm below.";
        AppState.requester = fromJid;
        // The title is the requester's user name followed by a dash.
        chatConfirmForm = new FormScreen(new StringBuffer().append("").append(fromUsername).append("-").toString(), Resources.screenLayout);
        chatConfirmForm.addStringItem(message, Resources.textLayout);
        chatConfirmForm.addCommand(acceptCommand);
        chatConfirmForm.addCommand(denyCommand);
        chatConfirmForm.setCommandListener(this);
        return chatConfirmForm;
    }

    /**
     * Any exception thrown in a branch is caught at the bottom and printed, which leaves the
     * current screen unchanged.
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            if (d == AppState.roster) {
                // Both the Chat command and the list's implicit select command open a chat with
                // the selected contact.
                if (c == chatCommand || c == ListScreen.SELECT_COMMAND) {
                    try {
                        if (size() == 0) {
                            return;
                        }
                        String to = getString(getSelectedIndex());
                        
                        // The displayed name is turned into a domain JID to find the registry
                        // entry. If no entry exists, toJid is null, reading show throws, and the
                        // inner catch logs the removal status.
                        Jid toJid = (Jid) SessionRegistry.connectionsByJid.get(Jid.toDomainJid(to));
                        String show = toJid.show;
                        String status = toJid.getSubscription();
                        String ask = toJid.getAsk();
                        new StringBuffer().append("LIB JID :::  PRESENCE : ").append(show).append("  SUBSCRIPTION : ").append(status).append("   ASK : ").append(ask).toString();
                        boolean toBreak = false;

                        // A contact whose show is "subscribe" is a pending request. Instead of a
                        // chat, the confirmation form is shown and the registry entry's show
                        // becomes "offline", so the next selection opens a chat.
                        if (show.equals("subscribe")) {
                            Display.getDisplay(AppState.midlet).setCurrent(AppState.roster.getChatConfirmForm(toJid));
                            Jid subscribeJid = (Jid) SessionRegistry.connectionsByJid.get(toJid.getBareJid());
                            subscribeJid.setShow("offline");
                            toBreak = true;
                        }
                        if (toBreak) {
                            return;
                        }
                        AppState.lastContact = toJid;

                        // Chat screens are cached per bare JID, so reopening a contact reuses its
                        // ChatScreen and history.
                        if (AppState.chatScreens.containsKey(toJid.getBareJid())) {
                            AppState.currentChat = (ChatScreen) AppState.chatScreens.get(toJid.getBareJid());
                        } else {
                            AppState.currentChat = new ChatScreen(toJid);
                            AppState.chatScreens.put(toJid.getBareJid(), AppState.currentChat);
                        }
                        // While managerState is 3, applyPresence skips its repaint, so the roster
                        // does not redraw while the chat screen takes over.
                        AppState.managerState = 3;
                        new StringBuffer().append("Mail icong thing ").append(toJid.show).toString();
                        // Passing false clears the unread flag on the registry entry and redraws
                        // the row as read.
                        updatePresence(toJid, false);
                        try {
                            Display.getDisplay(AppState.midlet).setCurrent(AppState.currentChat);
                        } catch (Exception ignored) {
                            return;
                        }
                    } catch (Exception e) {
                        SessionRegistry.logRemovalStatus();
                        e.printStackTrace();
                    }

                } else if (c == actionsCommand) {
                    if (AppState.roster.size() > 0) {
                        AppState.roster.getString(AppState.roster.getSelectedIndex());
                    }
                    Display.getDisplay(AppState.midlet).setCurrent(getOptionsList());
                } else if (c == backCommand) {
                    // Back leaves the roster for the main screen.
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.getMainScreen());
                }
            } else if (d == this.optionsList) {
                if (c == selectCommand || c == SELECT_COMMAND) {
                    Display lDisplay = null;
                    Displayable lDisplayable = null;

                    int selectedIndex = this.optionsList.getSelectedIndex();

                    // Row 0 opens the add-contact form, and row 1 opens a delete confirmation for
                    // the contact selected on the roster. Any other index, including -1 when
                    // nothing is selected, returns without changing screens.
                    switch (selectedIndex) {

                        case 0:
                            lDisplay = Display.getDisplay(AppState.midlet);
                            lDisplayable = getAddContactForm();
                            break;
                        case 1:
                            // Delete is offered only when this list has rows; otherwise the
                            // command does nothing.
                            if (size() > 0) {
                                String selectedFriend = AppState.roster.getString(AppState.roster.getSelectedIndex());
                                // The JID is rebuilt from the displayed user name plus the fixed
                                // domain. AppState.contactToDelete is what the delete confirmation
                                // later reads.
                                AppState.lastContact = new Jid(selectedFriend + "@" + "chat.example");
                                AppState.contactToDelete = new Jid(selectedFriend + "@" + "chat.example");

                                lDisplay = Display.getDisplay(AppState.midlet);
                                lDisplayable = getDeleteForm(AppState.contactToDelete.getUser());
                            } else {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    // Both non-returning cases set lDisplay and lDisplayable, so this call always
                    // has a target.
                    lDisplay.setCurrent(lDisplayable);
                }
                // Checked separately from the select test, so Back from the options list always
                // returns to the roster.
                if (c == backCommand) {
                    Display display = Display.getDisplay(AppState.midlet);

                    display.setCurrent(AppState.roster);
                }
            } else if (d == addContactForm) {
                if (c == okCommand) {
                    String friend = friendField.getText();
                    Display lDisplay = null;
                    String lMessage = null;
                    ListScreen lDisplayable = null;
                    boolean processed = false;

                    // Blank or whitespace-only input shows an alert and then the cleared
                    // add-contact form again.
                    if (!friend.trim().equals("")) {
                        friend = friend.trim();
                        // A name without "@" gets the fixed domain appended, so "user1" becomes
                        // "user1@" plus that domain. Input that already contains "@" is kept as
                        // typed.
                        if (friend.indexOf("@") <= -1) {
                            friend = friend + "@chat.example";
                        }

                        Jid newJid = new Jid(friend);
                        try {
                            // Clears any earlier delete mark. applyPresence ignores JIDs in
                            // ignoredMap unless the show is "subscribe", so without this the
                            // re-added contact would never update.
                            AppState.ignoredMap.remove(newJid.getBareJid());
                        } catch (Exception e) {
                            new StringBuffer().append("Couldn't remove DELETE QUEUE ENTRY : ").append(newJid.getBareJid()).toString();
                        }
                        // Every row is compared with the user part case-insensitively, so typing
                        // "User1" counts as a duplicate of the row "user1".
                        for (int i = 0; i < AppState.roster.size(); i++) {
                            String contact = AppState.roster.getString(i);
                            if (newJid.getUser().toLowerCase().equals(contact.toLowerCase())) {
                                processed = true;
                            }
                        }
                        if (!processed) {
                            // The stored "user" setting is compared case-insensitively as well.
                            // Adding one's own account only shows an alert that returns to the
                            // options list.
                            if (newJid.getUser().toLowerCase().equals(RecordStorage.getSetting("user").toLowerCase())) {
                                lDisplay = Display.getDisplay(AppState.midlet);
                                lMessage = "You can't add yourself as a contact silly ;-)";
                                lDisplayable = getOptionsList();
                            } else {
                                // The contact is shown offline until authorisation arrives;
                                // subscriptionMap records the request as "to".
                                AppState.managerState = 1;
                                AppState.subscriptionMap.put(newJid.getUser(), "to");
                                RosterStanzas.sendSubscribe(newJid);
                                // The new row is appended at the end with the presence-0 read
                                // layout and is not sorted here.
                                AppState.roster.append(newJid.getUser(), null, Resources.presence0ReadLayout);
                                lDisplay = Display.getDisplay(AppState.midlet);
                                lMessage = friend + " has been added to your friends list. Awaiting authorisation.";
                                lDisplayable = AppState.roster;
                            }
                        } else {
                            lDisplay = Display.getDisplay(AppState.midlet);
                            lMessage = newJid.getUser() + " is already in your friends list";
                            lDisplayable = AppState.roster;
                        }

                        // Each of the three outcomes sets the display, message and target, so the
                        // alert always returns to a screen.
                        lDisplay.setCurrent(Commands.createAlert(lMessage, lDisplayable));
                    } else {
                        Display display = Display.getDisplay(AppState.midlet);

                        display.setCurrent(Commands.createAlert("Please enter something", getAddContactForm()));
                    }
                } else if (c == backCommand) {
                    Display lDisplay = Display.getDisplay(AppState.midlet);
                    lDisplay.setCurrent(getOptionsList());
                }
            } else if (d == deleteForm) {
                if (c == yesCommand) {
                    new StringBuffer().append("PREPARING TO DELETE ").append(AppState.contactToDelete.getUser()).toString();
                    // Every row whose text equals the user name exactly, with case counted, is
                    // deleted. The i-- re-checks the index that the next row has just moved into.
                    for (int i = 0; i < AppState.roster.size(); i++) {
                        String theFriend = AppState.roster.getString(i);
                        if (theFriend.equals(AppState.contactToDelete.getUser())) {
                            AppState.roster.deleteItem(i--);

                            // The entry is flagged removed and stored in the registry under its
                            // bare JID before it is unregistered and removed on the server.
                            AppState.contactToDelete.removed = true;

                            SessionRegistry.connectionsByJid.put(AppState.contactToDelete.getBareJid(), AppState.contactToDelete);
                            SessionRegistry.unregister(AppState.contactToDelete);
                            RosterStanzas.removeContact(AppState.contactToDelete);

                            // Marking the bare JID in ignoredMap makes applyPresence ignore later
                            // presence for it, except subscribe.
                            AppState.ignoredMap.put(AppState.contactToDelete.getBareJid(), "");
                            // The bare JID is also recorded in deletedMap.
                            AppState.deletedMap.put(AppState.contactToDelete.getBareJid(), "");
                            new StringBuffer().append("FOUND/DELETED ").append(theFriend).toString();
                        }
                    }
                    SessionRegistry.logRemovalStatus();
                    // The alert is shown even when no row matched the name.
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert(AppState.contactToDelete.getUser() + " has been removed from your friends list", AppState.roster));
                } else if (c == noCommand) {
                    Display.getDisplay(AppState.midlet).setCurrent(AppState.roster);
                }
            } else if (d == chatConfirmForm) {
                if (c == acceptCommand) {
                    String theResponder = "";
                    // Accept acts only if the requester's bare JID is in the registry. Otherwise
                    // nothing is sent and the alert text starts with an empty name.
                    if ((SessionRegistry.connectionsByJid.size() > 0) && (SessionRegistry.connectionsByJid.containsKey(AppState.requester.getBareJid()))) {
                        // In XMPP terms, subscribe asks for the requester's presence and
                        // subscribed grants them ours. This pair is sent twice.
                        RosterStanzas.sendSubscribe(AppState.requester);
                        RosterStanzas.sendSubscribed(AppState.requester);
                        RosterStanzas.sendSubscribe(AppState.requester);
                        RosterStanzas.sendSubscribed(AppState.requester);
                        // The requester is set to the status named by index 0, stored in the
                        // registry, and its row is redrawn with a full sort.
                        AppState.requester.setShow(Presence.statusName(0));
                        SessionRegistry.connectionsByJid.put(AppState.requester.getBareJid(), AppState.requester);
                        AppState.roster.applyPresence(AppState.requester, Presence.statusName(0), true);
                        theResponder = AppState.requester.getBareJid();
                    }
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert(theResponder + " has been added to your friends list", AppState.roster));
                } else if (c == denyCommand) {
                    // Deny refuses the subscription, removes the contact on the server, then drops
                    // every row matching the user name case-insensitively.
                    RosterStanzas.sendUnsubscribed(AppState.requester);
                    RosterStanzas.removeContact(AppState.requester);


                    for (int i = 0; i < AppState.roster.size(); i++) {
                        if (AppState.requester.getUser().toLowerCase().equals(AppState.roster.getString(i).toLowerCase())) {
                            AppState.roster.deleteItem(i--);
                        }
                    }

                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert(AppState.requester.getUser() + " has NOT been added to your friends list", AppState.roster));
                }
            }
        } catch (Exception e) {
            Exception exception = e;
            e.printStackTrace();
        }
    }

    /**
     * The unread flag is set on the registry entry found by user name, not on the Jid passed in;
     * if there is no entry, this throws.
     */
    public final void updatePresence(Jid jid, boolean online) {
        Jid bareJid = (Jid) SessionRegistry.connectionsByJid.get(Jid.toDomainJid(jid.getUser()));
        bareJid.unread = online;
        // Redraws the row from the entry's own show, without sorting.
        applyPresence(bareJid, bareJid.show, false);
    }

    /**
     * Opens the contact's chat as the Chat command does; unread marks its row until the chat is
     * opened from the roster.
     */
    public final void openChat(Jid jid, boolean unread) {
        // A chat screen is created only when none is cached for the bare JID, so repeated calls
        // reuse the same one.
        if (!AppState.chatScreens.containsKey(jid.getBareJid())) {
            AppState.chatScreens.put(jid.getBareJid(), new ChatScreen(jid));
        }
        AppState.currentChat = (ChatScreen) AppState.chatScreens.get(jid.getBareJid());
        updatePresence(jid, unread);
        Display.getDisplay(AppState.midlet).setCurrent(AppState.currentChat);
    }

    // Binary insertion sort of the roster entries by contact priority.
    private void sortRoster() {
        // For each row from index 1 upward, a binary search over rows 0 to index-1 finds the
        // insertion point pt by comparePriority. Rows pt to index-1 then shift down one place.
        // Every row must have a registry entry, or the lookup yields null and the sort stops in
        // the catch.
        try {
            int start = 0;
            int end = this.size();

            for (int index = start + 1; index < end; index++) {

                int low = start;
                int high = index;
                // The first probe is the midpoint of 0 and index, so index 5 starts at pt 2.
                int pt = (index + start) / 2;

                Jid selectedJid = (Jid) SessionRegistry.connectionsByJid.get(Jid.toDomainJid(getString(index)));


                do {
                    Jid comparedJid = (Jid) SessionRegistry.connectionsByJid.get(Jid.toDomainJid(getString(pt)));
                    // A positive result moves low past pt, a negative result moves high to pt, and
                    // equal priority stops at pt. Example: with index 3, the first probe is pt 1.
                    // A positive result gives low 2 and pt 2; a negative result then gives high 2,
                    // the loop ends, and the row is inserted at 2.
                    if (selectedJid.comparePriority(comparedJid) > 0) {
                        low = pt + 1;
                    } else if (selectedJid.comparePriority(comparedJid) < 0) {
                        high = pt;
                    } else {
                        break;
                    }
                    pt = low + (high - low) / 2;
                } while (low < high);


                // Moves rows pt to index-1 down by one, starting from the bottom so that no row is
                // overwritten, then puts the saved row at pt.
                ListItem item = getItem(index);
                for (int i = index - 1; i >= pt; i--) {
                    setItem(i + 1, getItem(i));
                }
                setItem(pt, item);
            }
        } catch (Exception e) {
            Exception error = e;
            error.printStackTrace();

            System.gc();
            String errorMessage = new StringBuffer().append("SORTING Error Caught ").append(error).toString();
        }

        System.gc();
    }

    /**
     * Refreshes one contact's row. Presence for JIDs in ignoredMap is ignored unless show is
     * "subscribe".
     */
    public final void applyPresence(Jid jid, String show, boolean sort) {

        try {
            String lShow = show;
            // Presence for contacts marked in ignoredMap is dropped unless it is a subscription
            // request, which lets a deleted contact ask again.
            if ((AppState.ignoredMap.containsKey(jid.getBareJid())) && (!lShow.equals("subscribe"))) {
                return;
            }

            new StringBuffer().append("Roster Change : JID[").append(jid.getFullJid()).append("]  PRESENCE[").append(lShow).append("]").toString();

            if (jid == null) {
                jid = (Jid) SessionRegistry.connectionsByJid.get(AppState.lastContact);
            }

            // Sorting happens before the row is looked up, so savedIndex refers to the sorted
            // order.
            if (sort) {
                sortRoster();
            }

            try {
                // An empty roster is left alone: no row is updated or appended.
                if (size() > 0) {
                    String fromID = jid.getUser();
                    int savedPosition = getSelectedIndex();

                    int savedIndex = -1;


                    // Takes the first row whose text equals the user name exactly.
                    for (int x = 0; x < size() && savedIndex == -1; x++) {
                        if (fromID.equals(getString(x))) {
                            savedIndex = x;
                        }
                    }

                    // A contact with no row is appended at the end with the presence-5 read
                    // layout, then redrawn below from its actual presence type.
                    if (savedIndex == -1) {
                        append(fromID, null, Resources.presence5ReadLayout);
                        savedIndex = size() - 1;
                    }

                    if (savedIndex > -1) {
                        // The layout comes from presenceType and the unread flag; types other than
                        // 0–3 and 5 leave the row as it was.
                        switch (jid.presenceType) {
                            case 0:
                                if (jid.unread) {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence0UnreadLayout));
                                } else {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence0ReadLayout));
                                }

                                break;
                            case 1:
                                if (jid.unread) {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence1UnreadLayout));
                                } else {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence1ReadLayout));
                                }

                                break;
                            case 2:
                                if (jid.unread) {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence2UnreadLayout));
                                } else {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence2ReadLayout));
                                }
                                break;
                            case 3:
                                if (jid.unread) {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence3UnreadLayout));
                                } else {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence3ReadLayout));
                                }
                                break;
                            case 5:
                                if (jid.unread) {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence5UnreadLayout));
                                } else {
                                    setItem(savedIndex, new ListItem(fromID, null, Choice.IMPLICIT, Resources.presence5ReadLayout));
                                }
                                break;

                            default:
                                new StringBuffer().append("***********Could NOT update the pressence").append(jid).append("  ").append(lShow).toString();
                        }

                        // Re-flags the position that was selected before the update, as long as it
                        // is still within the list.
                        if (savedPosition > -1 && savedPosition < size()) {
                            setItemFlag(savedPosition, true);
                        }
                    }
                    if (savedPosition > -1 && savedPosition < size()) {
                        setItemFlag(savedPosition, true);
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                ConnectionManager.reconnect();
            }

            // Repaints only while the roster is showing and no chat is opening (managerState 3).
            if ((Display.getDisplay(AppState.midlet).getCurrent() == AppState.roster) && AppState.managerState != 3) {
                repaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Appends a row for each connection returned by getConnections(true), then applies its
     * presence and sorts once at the end. Rows already present are not removed first.
     */
    public final void reloadRoster() {
        Vector connections = SessionRegistry.getConnections(true);

        for (int i = 0; i < connections.size(); i++) {
            Jid jid = (Jid) connections.elementAt(i);
            // The row is appended first, so applyPresence finds it instead of appending one with
            // the presence-5 layout.
            append(jid.getUser(), null, Resources.presence0ReadLayout);
            applyPresence(jid, jid.show, false);
        }
        sortRoster();
    }
}
