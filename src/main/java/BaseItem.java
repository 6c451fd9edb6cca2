import java.util.Vector;

/**
 * An item bound to one bare JID, its key, that keeps the messages given to it.
 */
public abstract class BaseItem {
    public String key;
    public Vector messages = new Vector(1, 1);

    public BaseItem(String label) {
        key = label;
    }

    // Accepts a stanza sent from the key's bare JID, whatever the resource.
    public boolean accepts(XmlElement stanza) {
        return Jid.stripResource(stanza.getAttribute("from")).equals(Jid.stripResource(key));
    }

    public void addMessage(Message msg) {
        messages.addElement(msg);
    }
}
