/**
 * One chat message: built from a received stanza, or from a subject, a body and the sender.
 */
public final class Message {
    public String from;
    public String fromHost;
    public String body;

    public Message(XmlElement stanza) {
        from = stanza.getAttribute("from");
        if (from != null)
            fromHost = new Jid(from).getHost();
        if (stanza.findChild("body") != null)
            body = stanza.findChild("body").text;
    }

    public Message(String subject, String body) {
        this(subject, body, null);
    }

    public Message(String subject, String body, String from) {
        this.body = body;
        this.from = from;
    }

    public final String getBody() {
        return body;
    }

    // The error text takes the place of the body.
    public final void setErrorText(String text) {
        body = text;
    }

    public final String toXml() {
        return "<body>" + Codec.xmlEscape(body) + "</body>";
    }
}
