import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is an XmlElement tree structure with getAttribute function calls
 * Also a basic function to write out the tree as a string.
 */

public final class XmlElement {


    public XmlElement parent = null;
    public String tagName;
    public Hashtable attributes = null;
    public String text = "";
    /**
     * All children <code>XmlElement</code> instances are linked to their parent at instantiation.
     */
    public Vector children = null;

    /**
     * Passing a parent appends this element to the parent's children at once.
     */
    public XmlElement(XmlElement parent) {
        this.parent = parent;
        this.tagName = "";
        this.attributes = new Hashtable(4);
        this.text = "";
        this.children = new Vector(3, 1);
        if (this.parent != null) {
            this.parent.children.addElement(this);
        }
    }




    /**
     * Returns null when the attribute is absent.
     */
    public final String getAttribute(String key) {
        return (String) this.attributes.get(key);
    }

    // Accesses the first-found child element for the specified tag name.
    public final XmlElement findChild(String tn) {
        boolean found = false;
        XmlElement tmp = null;
        for (int i = 0; i < this.children.size() && !found; i++) {
            tmp = (XmlElement) this.children.elementAt(i);
            if (tmp.tagName.equals(tn)) {
                found = true;
            }
        }
        if (!found) {
            tmp = null;
        }
        return tmp;
    }

    /**
     * Every child tagged tn is expected to carry attribute an. A missing one throws
     * NullPointerException, because its value is compared directly.
     */
    public final XmlElement findChildByAttribute(String tn, String an, String av) {
        boolean found = false;
        XmlElement tmp = null;
        for (int i = 0; i < this.children.size() && !found; i++) {
            tmp = (XmlElement) this.children.elementAt(i);
            if (tmp.tagName.equals(tn) && tmp.getAttribute(an).equals(av)) {
                found = true;
            }
        }
        if (!found) {
            tmp = null;
        }
        return tmp;
    }




    /**
     * Renders the object as a string (of readable XML).
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer(64);
        buf.append('<');
        buf.append(this.tagName);
        // enumerate and include attributes
        Enumeration kz = this.attributes.keys();
        while (kz.hasMoreElements()) {
            String key = (String) kz.nextElement();
            buf.append(' ');
            buf.append(key);
            String value = (String) this.attributes.get(key);
            if (value != "") {
                buf.append("='");
                buf.append(value);
                buf.append("'");
            }
        }
        buf.append('>');
        // Text is written before all children. Example: tag "a" with x=1, text "t" and child "b"
        // renders <a x='1'>t<b></b></a>.
        buf.append(this.text);
        for (int i = 0; i < this.children.size(); i++) {
            buf.append(((XmlElement) this.children.elementAt(i)).toString());
        }
        buf.append("</");
        buf.append(this.tagName);
        buf.append('>');
        return buf.toString();
    }
}// end class
