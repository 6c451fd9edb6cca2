/**
 * Builds roster-management stanzas for one contact and queues each on SessionRegistry.writer.
 * These cover removing the contact, sending subscribe, subscribed or unsubscribed presence, and
 * setting a roster item to a given subscription. Every stanza names the own bare address from
 * SessionRegistry.ownJid as sender, so that field must be set before any call.
 */
public final class RosterStanzas {
	// Elimina el contacto del roster
	public static void removeContact(Jid contact) {
		// A roster set whose item has subscription 'remove' asks the server to delete that item;
		// the id is fixed.
		String message = "" +
			"<iq from='"+SessionRegistry.ownJid.getBareJid()+"' " +
			"type='set' " +
			"id='roster_2'>" +
			"<query xmlns='jabber:iq:roster'>" +
			"<item jid='"+contact.getBareJid()+"' " +
			"subscription='remove'>" +
			"</item>" +
			"</query>" +
			"</iq>";
		SessionRegistry.writer.enqueue(message);
	}

	public static void sendSubscribe(Jid contact) {
		String message = "" +
			"<presence from='"+SessionRegistry.ownJid.getBareJid()+"'"+
			" to='"+contact.getBareJid()+"'" +
			" type='subscribe'/>";

		SessionRegistry.writer.enqueue(message);
	}

	public static void sendUnsubscribed(Jid contact) {
		String message = "" +
			"<presence from='"+SessionRegistry.ownJid.getBareJid()+"' " +
			"to='"+contact.getBareJid()+"' "+
			"type='unsubscribed'/>";

		SessionRegistry.writer.enqueue(message);
	}

	public static void sendSubscribed(Jid contact) {
		String message = "" +
			"<presence from='"+SessionRegistry.ownJid.getBareJid()+"' " +
			"to='"+contact.getBareJid()+"' "+
			"type='subscribed'/>";

		SessionRegistry.writer.enqueue(message);
	}

	public static void sendRosterUpdate(Jid contact, String subscription) {
		// Sent both from and to the own bare address, with the subscription value inserted as
		// given.
		String stanza = "<iq from=\""+SessionRegistry.ownJid.getBareJid()+"\" type=\"set\" id=\"push\" to=\""+SessionRegistry.ownJid.getBareJid()+"\" >";
		stanza += "<query xmlns=\"jabber:iq:roster\">";
		stanza += "<item subscription=\""+subscription+"\" jid=\""+contact.getBareJid()+"\" />";
		stanza += "</query>";
		stanza += "</iq>";

		SessionRegistry.writer.enqueue(stanza);
	}
}
