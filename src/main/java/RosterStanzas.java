public final class RosterStanzas {
	// Elimina el contacto del roster
	public static void removeContact(Jid contact) {
		String message = "" +
			"<iq from='"+Session.connection.getBareJid()+"' " +
			"type='set' " +
			"id='roster_2'>" +
			"<query xmlns='jabber:iq:roster'>" +
			"<item jid='"+contact.getFullJid()+"' " +
			"subscription='remove'>" +
			"</item>" +
			"</query>" +
			"</iq>";
		Session.writer.write(message);
	}

	public static void sendSubscribe(Jid contact) {
		String message = "" +
			"<presence from='"+Session.connection.getBareJid()+"'"+
			" to='"+contact.getBareJid()+"'" +
			" type='subscribe'/>";

		Session.writer.write(message);
	}

	public static void sendUnsubscribed(Jid contact) {
		String message = "" +
			"<presence from='"+Session.connection.getBareJid()+"' " +
			"to='"+contact.getBareJid()+"' "+
			"type='unsubscribed'/>";

		Session.writer.write(message);
	}

	public static void sendSubscribed(Jid contact) {
		String message = "" +
			"<presence from='"+Session.connection.getBareJid()+"' " +
			"to='"+contact.getBareJid()+"' "+
			"type='subscribed'/>";

		Session.writer.write(message);
	}

	public static void sendRosterUpdate(Jid contact, String subscription) {
		String stanza = "<iq from=\""+Session.connection.getBareJid()+"\" type=\"set\" id=\"push\" to=\""+Session.connection.getBareJid()+"\" >";
		stanza += "<query xmlns=\"jabber:iq:roster\">";
		stanza += "<item subscription=\""+subscription+"\" jid=\""+contact.getBareJid()+"\" />";
		stanza += "</query>";
		stanza += "</iq>";

		Session.writer.write(stanza);
	}
}
