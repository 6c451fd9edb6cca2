import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Lists chat rooms. Each row's label is a room jid, and the row is matched to
 * SessionRegistry.roomsByName under Codec.stripParens of that label, so a label and its table key
 * must strip to the same string.
 */
public final class ChatRoomsScreen extends ListScreen implements CommandListener {

    // Command objects:
    private Command joinCommand = new Command("Join", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command refreshCommand = new Command("Refresh", Command.ITEM, 4);

    public ChatRoomsScreen() {
        super("Chat Rooms", Choice.IMPLICIT, Resources.roomsIcon);
        new Command("Ok", Command.OK, 1);
        new Command("Select", Command.OK, 1);
        new Command("Chat", Command.ITEM, 1);
        new Command("Write", Command.OK, 1);
        new Command("Yes", Command.OK, 1);
        new Command("No", Command.CANCEL, 2);
        addCommand(this.joinCommand);
        this.setSelectCommand(this.joinCommand);
        addCommand(this.backCommand);
        addCommand(this.refreshCommand);
        this.setCommandListener(this);
    }


    // Navigation
    public final void commandAction(Command cmd, Displayable target) {
        // Commands for any screen but this one are ignored.
        if (target == this) {

            if (cmd == this.joinCommand || cmd == ListScreen.SELECT_COMMAND) {
                try {
                    int currentIndex = this.getSelectedIndex();

                    // An empty list or no selection does nothing.
                    if (this.size() != 0 && currentIndex > -1) {
                        AppState.selectedRoom = this.getString(currentIndex);

                        // Uses the same stripped key that addRoom and saveRoom write, so the
                        // label's parenthesised part does not affect the lookup.
                        Jid room = (Jid) SessionRegistry.roomsByName.get(Codec.stripParens(AppState.selectedRoom));

                        // fall back to a default room when the entry is unknown
                        if (room == null) {
                            room = new Jid("bedroom@conference.chat.example");
                        }

                        // For presenceType 1, the screen already stored in AppState.roomScreens is
                        // reused. Any other value sends a join through openRoom, which stores a
                        // new screen there.
                        if (room.presenceType == 1) {
                            AppState.currentRoom = (ChatRoomScreen) AppState.roomScreens.get(room.getBareJid());
                        } else {
                            openRoom(room);
                        }

                        // Clearing unread makes the refreshed row use the Read style of its
                        // presence type.
                        room.unread = false;
                        refreshRoomItem(room, false);
                        Commands.show(AppState.currentRoom);

                    }
                } catch (Exception e) {
                }
            } else if (cmd == this.backCommand) {
                Commands.show(Commands.getMainScreen());
            }
            // shows a loading screen and registers this screen as the
            // callback before querying the room list
            else if (cmd == this.refreshCommand) {
                Commands.show(Commands.statusScreen("Loading rooms..."));
                // This screen becomes the callback for the room list reply that the query
                // produces.
                Commands.pendingScreen = this;
                Stanzas.sendRoomListQuery();
            }
        }// end if for dispatching corresponding view.
    }// end commandAction().


    // refreshes room item
    // parameter: resort these items?
    public final void refreshRoomItem(Jid room, boolean resort) {
        // Replaces the first row whose stripped label matches with an icon for room.presenceType.
        // Types outside 0, 1, 2, 3 and 5 leave the row unchanged. The sort runs before the lookup
        // and before reading the selection, so the index found still points at the right row.
        try {
            if (resort)
                this.sortItems();

            try {
                if (this.size() > 0) {
                    String label = room.name;
                    String stripped = Codec.stripParens(room.name);
                    int selected = this.getSelectedIndex();
                    int index = -1;
                    for (int i = 0; i < this.size(); ++i) {
                        // Only the first match counts, and later rows with the same stripped label
                        // are left alone.
                        if (index == -1 && stripped.equals(Codec.stripParens(this.getString(i)))) {
                            index = i;
                        }
                    }

                    if (index > -1) {
                        ListItem newListItem = null;
                        switch (room.presenceType) {

                            case 0: {
                                if (room.unread) {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence0Unread);
                                } else {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence0Read);
                                }
                                this.setItem(index, newListItem);
                                break;
                            }
                            case 1: {
                                if (room.unread) {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence1Unread);
                                } else {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence1Read);
                                }
                                this.setItem(index, newListItem);
                                break;
                            }
                            case 2: {
                                if (room.unread) {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence2Unread);
                                } else {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence2Read);
                                }
                                this.setItem(index, newListItem);
                                break;
                            }
                            case 3: {
                                if (room.unread) {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence3Unread);
                                } else {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence3Read);
                                }
                                this.setItem(index, newListItem);
                                break;
                            }
                            case 5: {
                                if (room.unread) {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence5Unread);
                                } else {
                                    newListItem = new ListItem(label, null, Choice.IMPLICIT, Resources.presence5Read);
                                }
                                this.setItem(index, newListItem);
                                break;
                            }
                        }// end switch

                        if (selected > -1 && selected < this.size()) {
                            this.setItemFlag(selected, true);
                        }
                    }

                    // Re-marks the selected index even when no row matched.
                    if (selected > -1 && selected < this.size()) {
                        this.setItemFlag(selected, true);
                    }
                }
            } catch (OutOfMemoryError oom) {
                // Running out of memory while building items triggers a reconnect, and the repaint
                // below still runs.
                ConnectionManager.reconnect();
            }

            this.repaint();

        } catch (Exception e) {
            
        }
    }



    /**
     * Binary insertion sort on labels by String.compareTo, ascending. An equal label ends the
     * search and the item is placed before that match. Example: with "b", "d", "a", at i=2 the
     * search narrows to m=0, "b" and "d" shift up and "a" lands at 0.
     */
    public final void sortItems() {

        try {
            int tmp;
            int low;
            int high;
            int m;
            String tempString;
            ListItem tempItem;
            int i = 1; // Note: items before i are already ordered
            int size = this.size();
            while (i < size) {
                tmp = i;
                low = 0;
                high = i;
                m = (high - low) / 2 + low;
                tempString = this.getString(tmp);

                // Find where the new item is in the list of stored keys (bin search)
                while (low < high) {

                    if (tempString.compareTo(this.getString(m)) > 0) {

                        low = m + 1;
                    } else if (tempString.compareTo(this.getString(m)) < 0) {

                        high = m;
                    } else {

                        break;
                    }
                    m = (high - low) / 2 + low;
                }

                // Position to put it in m
                tempItem = this.getItem(tmp);
                // This item needs to go at index m
                tmp = i - 1;
                // Shifts rows m to i-1 up by one, overwriting slot i, which was saved in tempItem.
                while (tmp >= m) {

                    this.setItem(tmp + 1, this.getItem(tmp));
                    tmp--;
                }
                this.setItem(m, tempItem);
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
        }
        System.gc();
    }

    // remembers and presents new room to the user
    public final void saveRoom(Jid jid) {
        // A room of presenceType 1 is marked with status 5 and left before its screen is dropped
        // from AppState.roomScreens. The jid then replaces any table entry under the same stripped
        // key and the list is resorted.
        try {
            String stripped = Codec.stripParens(jid.name);
            if (jid.presenceType == 1) {
                jid.setShow(Presence.statusName(5));
                Stanzas.sendLeavePresence(AppState.userId, jid);

            }
            AppState.roomScreens.remove(jid.getBareJid());
            SessionRegistry.roomsByName.put(stripped, jid);
            this.refreshRoomItem(jid, true);
        } catch (Exception e) {
        }
    }


    // join a room
    private void openRoom(Jid dj) {
        // Registering the screen in AppState.roomScreens under the bare jid is what lets
        // commandAction reuse it later.
        dj.setShow(Presence.statusName(1));
        AppState.currentRoom = new ChatRoomScreen(dj);
        AppState.roomScreens.put(dj.getBareJid(), AppState.currentRoom);
        Stanzas.sendJoinPresence(AppState.userId, dj);
        AppState.currentRoom.showJoins = false;
        this.refreshRoomItem(dj, true);
    }


    //  Add room jid to list
    public final void addRoom(Jid jid) {

        // A new key is appended with the status 5 read style. A known key keeps the old show
        // value and refreshes its row without resorting. A known key with no matching row (for
        // example after clearList, which keeps the table) changes nothing.
        String key = Codec.stripParens(jid.name);

        if (!SessionRegistry.roomsByName.containsKey(key)) {

            jid.setShow(Presence.statusName(5));
            this.append(jid.name, null, Resources.presence5Read);
            SessionRegistry.roomsByName.put(key, jid);

        } else {

            int index = -1;

            Jid old = (Jid) SessionRegistry.roomsByName.get(key);
            for (int i = 0; i < this.size(); ++i) {
                if (index == -1 && key.equals(Codec.stripParens(this.getString(i)))) {
                    index = i;
                }
            }

            if (index >= 0) {

                jid.setShow(old.show);

                this.setString(index, jid.name, null);

                SessionRegistry.roomsByName.put(key, jid);
                this.refreshRoomItem(jid, false);

                // update room screen if any
                Object o = AppState.roomScreens.get(jid.getBareJid());

                if (o != null) {

                    ChatRoomScreen srn = (ChatRoomScreen) o;

                    // Keeps an open room screen's jid equal to the new label.
                    srn.room.name = jid.name;
                }

            }

        }// end if
    }// end addRoom()


    /**
     * Empties only the visible list. SessionRegistry.roomsByName and AppState.roomScreens are not
     * touched.
     */
    public final void clearList() {
        while (this.size() > 0) {
            try {
                this.deleteItem(0);
            } catch (Exception e) {
            }
        }
    }


}// end class
