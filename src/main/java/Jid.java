/**
 * Holds one roster contact parsed from a user@host/resource string, with its presence and
 * subscription fields, and builds bare or full addresses in lower case. Presence is kept both as
 * show text and as a numeric type from Presence.indexOfStatus. comparePriority uses that type to
 * order contacts: away first, then available, then the rest, with ties broken by user name. Static
 * helpers strip resources or node names from raw address strings and join a name with fixed server
 * domains.
 */
public final class Jid {
  private String user;
  private String host;
  public String resource;
  public String show;
  public String name;
  public String ask;
  public String subscription;
  public boolean removed = false;
  public int presenceType = 0;
  public boolean unread = false;

  public Jid(String jidString) {
    int atIndex = jidString.indexOf('@');
    // Searching from atIndex also works when there is no '@', since indexOf treats -1 as 0. For
    // example, "alice@host/phone" gives user "alice", host "host" and resource "phone", while
    // "host/phone" gives user null and host "host".
    int slashIndex = jidString.indexOf('/', atIndex);

    this.user = atIndex == -1 ? null : jidString.substring(0, atIndex);
    if (slashIndex == -1) {
      host = jidString.substring(atIndex+1);
      resource = null;
    } else {
      host = jidString.substring(atIndex+1, slashIndex).trim();
      resource = jidString.substring(slashIndex+1);
    }
    // Every new contact starts in the unavailable state.
    setShow(Presence.normalizeStatus("unavailable"));
  }

  private boolean isAvailable() {
    // Types 0 and 4 count as not available; any other type counts as available, including 5, which
    // isAway also checks.
    if (presenceType != 0 && presenceType != 4) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isAway() {
    if (presenceType == 5) {
      return true;
    } else {
      return false;
    }
  }

  public final String getHost() {
    return host.toLowerCase();//esta en minusculas
  }

  public final String getUser() {// Como puede ser nulo
    // Falls back to the host when the address has no user part, so a server-only address still
    // sorts by a name.
    return user == null ? host.toLowerCase() : user.toLowerCase();
  }

  public final String getSubscription() {
    // Throws NullPointerException if the field was never assigned; getAsk behaves the same.
    return subscription.toLowerCase();
  }

  public final String getAsk() {
    return ask.toLowerCase();
  }

  public final void setShow(String paShow) {
    show = paShow;
    presenceType = Presence.indexOfStatus(paShow);
  }

  public final String getBareJid() {
    String jid = "";
    if (user != null) {
      jid += user + "@";
    }
    jid += host;
    return jid.toLowerCase();
  }

  public final String getFullJid() {
       String jid = getBareJid();
      if (resource != null) {
          jid += "/" + resource;
      }
    return jid.toLowerCase();
   }

  //Metodo Estatico, devuelve el JID sin el resource, en minusculas
  public static String stripResource(String jidString) {
    int atIndex = jidString.indexOf('@');
    // For example, "Room@Conf/Nick" becomes "room@conf".
    int slashIndex = jidString.indexOf('/', atIndex);

    return (slashIndex != -1) ? jidString.substring(0, slashIndex).toLowerCase() : jidString.toLowerCase();
  }

  public static String getNodeName(String from) {
    if(from.indexOf("@") != -1)
      return from.substring(0 , from.indexOf("@")).toLowerCase();
    else return from.toLowerCase();
  }

  public static String toDomainJid(String user) {
    return user + "@" + "chatservice.example";
  }

  public static String toServerJid(String nick) {
    return nick + "@" + "chatserver.example";
  }

  /**
   * Compare the priority of 2 JID objects.
   * @param jid el objeto Jid a comparar.
   * @return Un integer negativo si este Jid tiene el status mas prioritario en comparacion con el Jid enviado
   */
  public final int comparePriority(Jid jid) {
    if (isAway() && jid.isAway()) {
      return getUser().compareTo(jid.getUser());
    }
    if (isAway()) {
      return -1;
    }
    if (jid.isAway()) {
      return 1;
    }

    if (isAvailable() == jid.isAvailable()) {
      return getUser().compareTo(jid.getUser());
    }
    if (isAvailable()) {
      return -1;
    }
    return 1;
  }
}
