/*
 * Checks the protocol building blocks with plain objects and no phone screens. XmlParser is fed
 * whole streams one char at a time and the element tree it leaves is inspected. Codec's base64 and
 * SHA-1 are compared with the JDK's own. Its escaping, splitting and paren stripping, and Jid
 * parsing and presence ordering, are checked against fixed cases. Each test stands alone; parse
 * builds a fresh parser on every call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

/** The rules the protocol rests on: XmlParser, Codec, Jid and StanzaHandler's iq errors (no phone needed). */
public class ProtocolRulesTest {

	/** Feeds the text one char (one byte value) at a time; returns the still open root element. */
	private static XmlElement parse(String stream) {
		// No live connection is passed; the test reads only the tree the parser builds as it is
		// fed.
		XmlParser parser = new XmlParser(new JabberClient(null), null);
		for (int i = 0; i < stream.length(); i++)
			parser.feed(stream.charAt(i));
		// When the text ends, currentNode can sit deep inside an unclosed element, because none of
		// these streams closes its root; climbing parent links reaches the root.
		XmlElement root = parser.currentNode;
		while (root.parent != null)
			root = root.parent;
		return root;
	}

	@Test
	public void xmlParserNestsElementsSkipsThePrologAndDecodesText() {
		// The prolog and its newline must leave no element behind. The body's non-ASCII characters
		// arrive as their UTF-8 byte values, one char each, and are expected back decoded.
		XmlElement root = parse("<?xml version='1.0'?>\n<root id='s1'><message type='chat'>"
				+ "<body>a &lt;b&gt; &amp; caf\u00c3\u00a9 \u00e2\u0082\u00ac</body><x/></message>dropped<iq/>");
		assertEquals("root", root.tagName);
		assertEquals("s1", root.getAttribute("id"));
		// Only message and iq become children; the loose text between them does not.
		assertEquals(2, root.children.size());
		XmlElement message = root.findChild("message");
		assertEquals(message, root.children.elementAt(0));
		assertEquals("iq", ((XmlElement) root.children.elementAt(1)).tagName);
		assertEquals("a <b> & caf\u00e9 \u20ac", message.findChild("body").text);
		assertEquals(0, message.findChild("x").children.size());
		assertEquals(2, message.children.size());
		// Text that lies between the root's children is not kept as the root's text.
		assertEquals("", root.text);
	}

	@Test
	public void xmlParserReadsQuotedUnquotedAndEmptyAttributes() {
		// Five attribute forms: double quotes around an apostrophe, single quotes with
		// backslash-escaped quotes, no quotes, a bare name that gets the value "", and UTF-8 bytes
		// that must decode.
		XmlElement x = parse("<root><x a=\"it's\" b='say \\'hi\\'' c=plain flag d='caf\u00c3\u00a9'/>").findChild("x");
		assertEquals("it's", x.getAttribute("a"));
		assertEquals("say 'hi'", x.getAttribute("b"));
		assertEquals("plain", x.getAttribute("c"));
		assertEquals("", x.getAttribute("flag"));
		assertEquals("caf\u00e9", x.getAttribute("d"));
		assertEquals(5, x.attributes.size());
	}

	/** An error iq that holds only its error child, with or without a type, is taken without a throw (during login). */
	@Test
	public void stanzaHandlerTakesAnErrorIqThatHoldsOnlyItsErrorChild() {
		// The test has no asserts; it passes when neither call throws, with or without the error's
		// type.
		StanzaHandler handler = new StanzaHandler(null, null, 1);
		handler.handleStanza(parse("<root><iq type='error' id='q1'><error code='404' type='cancel'><item-not-found/></error></iq>").findChild("iq"));
		handler.handleStanza(parse("<root><iq type='error' id='q2'><error code='404'/></iq>").findChild("iq"));
	}

	@Test
	public void codecBase64AndSha1MatchTheStandardsAcrossPaddingAndBlocks() throws Exception {
		// Lengths 0 to 4 cover each base64 padding case, and 256 spans many blocks; i * 7 wraps
		// when cast, so negative bytes are covered too.
		for (int n : new int[] { 0, 1, 2, 3, 4, 256 }) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++)
				b[i] = (byte) (i * 7);
			assertEquals(Base64.getEncoder().encodeToString(b), Codec.base64Encode(b));
		}
		// SHA-1 lengths 55 and 56 fall on either side of the point where 55 bytes, one pad byte
		// and the 8-byte length no longer fit one 64-byte block; 64 is exactly one block and 130
		// spans three.
		for (int n : new int[] { 0, 3, 55, 56, 64, 130 }) {
			StringBuilder s = new StringBuilder(), hex = new StringBuilder();
			while (s.length() < n)
				s.append((char) ('a' + s.length() % 26));
			// %02x on a negative byte formats it as unsigned, so each byte gives two hex digits.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.toString().getBytes()))
				hex.append(String.format("%02x", b));
			assertEquals("length " + n, hex.toString(), Codec.sha1Hex(s.toString()));
		}
	}

	@Test
	public void codecEscapesTheFiveEntitiesAndUnescapesOnlyThose() {
		String text = "<a href=\"x\">Tom & Jerry's</a>";
		String escaped = Codec.xmlEscape(text);
		// All five entities are produced: <, >, ", & and '.
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", escaped);
		assertEquals(text, Codec.xmlUnescape(escaped));
		// A bare ampersand that starts no entity is dropped, and unescaping is one pass, so
		// &amp;lt; becomes &lt; and goes no further.
		assertEquals("ab", Codec.xmlUnescape("a&b"));
		assertEquals("&lt;", Codec.xmlUnescape("&amp;lt;"));
	}

	@Test
	public void codecSplitsOnTheDelimiterAndStripsTheLastParens() {
		// A trailing delimiter adds no empty last field, an empty field between two delimiters is
		// kept, and text without a delimiter comes back whole.
		assertArrayEquals(new String[] { "user", "alice" }, Codec.split("user|alice|", '|'));
		assertArrayEquals(new String[] { "a", "", "b" }, Codec.split("a||b", '|'));
		assertArrayEquals(new String[] { "abc" }, Codec.split("abc", '|'));
		// Only the last parenthesised group goes; the space before it stays, so "lobby (3)" gives
		// "lobby ".
		assertEquals("a(b)", Codec.stripParens("a(b)(c)"));
		assertEquals("lobby ", Codec.stripParens("lobby (3)"));
	}

	@Test
	public void jidSplitsUserHostAndResourceInLowerCase() {
		// The user and host are lowercased; resource keeps its case, but getFullJid lowercases it.
		Jid full = new Jid("Bob@ChatService.example/Home");
		assertEquals("bob", full.getUser());
		assertEquals("chatservice.example", full.getHost());
		assertEquals("Home", full.resource);
		assertEquals("bob@chatservice.example", full.getBareJid());
		assertEquals("bob@chatservice.example/home", full.getFullJid());
		// A bare domain has no resource, and getUser returns the whole domain.
		Jid server = new Jid("chatservice.example");
		assertNull(server.resource);
		assertEquals("chatservice.example", server.getUser());
		assertEquals("chatservice.example", server.getBareJid());
		// stripResource cuts at the first slash, so both "x" and "y" go, and the result is
		// lowercased.
		assertEquals("bob@chatservice.example", Jid.stripResource("Bob@chatservice.example/x/y"));
		assertEquals("bob", Jid.getNodeName("Bob@chatservice.example"));
		assertEquals("bob@chatservice.example", new Jid(Jid.toDomainJid("bob")).getFullJid());
	}

	private static Jid jid(String user, String show) {
		Jid j = new Jid(user + "@chatservice.example");
		j.setShow(show);
		return j;
	}

	@Test
	public void jidShowSetsPresenceAndRequestsThenAvailableSortFirst() {
		// A new Jid has presenceType 0, "away" gives 2, and an unknown show value leaves it at 0.
		assertEquals(0, new Jid("bob@chatservice.example").presenceType);
		assertEquals(2, jid("bob", "away").presenceType);
		assertEquals(0, jid("bob", "bogus").presenceType);
		// the order the roster sorts in: subscription requests, then available, then the rest
		Jid[] order = { jid("zed", "subscribe"), jid("amy", "dnd"), jid("bob", "online"), jid("cat", "away"),
				jid("abe", "unavailable"), jid("dan", "unsubscribed") };
		// Every ordered pair is compared, so the array order must agree with comparePriority both
		// ways and give 0 against itself.
		for (int i = 0; i < order.length; i++)
			for (int j = 0; j < order.length; j++)
				assertEquals(order[i].getUser() + " vs " + order[j].getUser(), Integer.signum(Integer.compare(i, j)),
						Integer.signum(order[i].comparePriority(order[j])));
	}
}
