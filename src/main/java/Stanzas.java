/*
 * Composes chat and multi-user room stanzas as strings and queues each on SessionRegistry.writer.
 * It also keeps room occupant lists in SessionRegistry.roomLists. createRoom registers an
 * EntryList under its title. addOccupant and removeOccupant take that list out by the room's bare
 * address, change its items and store it again under its key. Nicks, reasons and thread ids pass
 * through escapeXml before going into an attribute or element.
 */
import java.util.Random;
import java.util.Vector;

public final class Stanzas {
  public static void sendRoomListQuery() {
    String stanza = "<iq type=\"get\" to=\""+"conference." + "chatserver.example" + "\" id=\"discoRooms\" >"
        + "<query xmlns=\"http://jabber.org/protocol/disco#items\"/>";

    stanza = stanza + "</iq>";

    SessionRegistry.writer.enqueue(stanza);
  }

  public static void sendJoinPresence(String alias, Jid grupChat) {
    String id = grupChat.getUser();
    String stanza = "<presence to=\""+id+"@conference."+ "chatserver.example"+ "/" +escapeXml(alias) + "\" >";
    stanza = stanza + "<priority>5</priority>";
    stanza = stanza + "</presence>";
    SessionRegistry.writer.enqueue(stanza);
  }

  public static void sendKick(String nick, Jid room, String motive ) {
    // Role 'none' in a muc#admin query removes that nick from the room, with the escaped motive as
    // reason.
    String stanza = "<iq to=\""+room.getBareJid()+"\" id=\"abbac\" type=\"set\">"   +
      "<query xmlns='http://jabber.org/protocol/muc#admin'>"  +
      "<item nick=\""+escapeXml(nick)+"\" role=\"none\">"  +
      "<reason>"+escapeXml(motive)+"</reason>"  +
      "</item>"  +
      "</query>"  +
      "</iq>";
      SessionRegistry.writer.enqueue(stanza);
  }

  public static void sendLeavePresence(String alias, Jid grupChat) {
    String stanza = "<presence type=\"unavailable\" to=\""+grupChat.getBareJid()+"/"+escapeXml(alias)+"\" />";
    SessionRegistry.writer.enqueue(stanza);
  }

  public static void sendServerRoomsQuery(String servidor) {
    String stanza = "<iq type=\"get\" to=\"conference."+servidor+"\" id=\"discoRooms\" >";
    stanza = stanza + "<query xmlns=\"http://jabber.org/protocol/disco#items\"/>";
    stanza = stanza + "</iq>";
    SessionRegistry.writer.enqueue(stanza);
  }

  public static void sendGroupchatMessage(Message msg, Jid room) {
    String stanza = "<message type=\"groupchat\" id=\"chat02\" to=\""+room.getBareJid()+"\" >";
    stanza = stanza + msg.toXml();
    stanza = stanza + "</message>";
    SessionRegistry.writer.enqueue(stanza);
  }

  //Enviamos un mensaje al usuario solicitado
  public static void sendChatMessage(Jid destinatario, Message msg, String type ,String thread ) {
    Random rand = new Random();

    // A random id for the message; negative values have their sign flipped.
    int value = rand.nextInt();
    if (value < 0)
      value *= -1;
    String stanza = "<message type=\"" + type + "\"  id=\"" + String.valueOf(value)
        + "\"  to =\"" +destinatario.getBareJid()+"\">"+msg.toXml();
    // thread must not be null; an empty thread adds no thread element.
    if (!thread.equals(""))
      stanza = stanza + "<thread>" + escapeXml(thread) + "</thread>";
    // A jabber:x:event composing request is attached to every message sent here.
    stanza = stanza + "<x xmlns=\"jabber:x:event\"><composing/></x>";
    stanza = stanza + "</message>";
    SessionRegistry.writer.enqueue(stanza.toString());
  }

  public static EntryList createRoom(Vector list, String title, String type) {
    EntryList el=new EntryList(list, title, "groupchat", "", type);
    SessionRegistry.roomLists.put(title, el);
    return el;
  }

  public static void addOccupant(String id, String jid) {
    // The room must already be in roomLists, since the removed value is used directly. The key is
    // the id without its resource, so "room@conf/nick" finds "room@conf".
    EntryList el = (EntryList)SessionRegistry.roomLists.remove(Jid.stripResource(id));
    el.items.addElement(jid);
    SessionRegistry.roomLists.put(el.key,el);
  }

  public static void removeOccupant(String id, String jid) {
    EntryList el = (EntryList)SessionRegistry.roomLists.remove(Jid.stripResource(id));
    el.items.removeElement(jid);
    SessionRegistry.roomLists.put(el.key,el);
  }

  /**
   * Replaces the five XML special characters with entities, so a<b&c becomes a&lt;b&amp;c. A null
   * text comes out as the string "null".
   */
  private static String escapeXml(String text) {
    String s = String.valueOf(text);
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
