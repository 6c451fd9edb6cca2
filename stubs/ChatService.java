// STAND-IN: a small replacement for the real chat service that the MIDlet talks to, which cannot
// be had. It speaks what the client speaks (legacy jabber:iq:auth, roster, presence and
// subscriptions, chat messages, rooms) on a socket (127.0.0.1:9119) and over HTTP polling
// (127.0.0.1:80, path /http-poll/). JDK only. State lives in memory, seeded from
// stubs/chatservice.properties (or the file named by -Dchatservice.properties).
// Run alone: java -Djdk.net.hosts.file=stubs/hosts -cp <classes> ChatService [--no-socket]
// [--http-port N]; console lines: "drop <user>" ends that user's streams, "stop" ends all.
// Tests start it in the same JVM: start(socket, httpPort), stop(), drop(user), roster(user),
// occupants(room), isOnline(user).

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import javax.xml.stream.*;
import com.sun.net.httpserver.*;

public final class ChatService {
	public static final String DOMAIN = "chatservice.example", ROOM_HOST = "conference.chat.example";
	public static final int SOCKET_PORT = 9119;
	static final String CLIENT = "jabber:client", MUC_USER = "http://jabber.org/protocol/muc#user",
		DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String CONFLICT = "<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
		+ "<text xmlns='urn:ietf:params:xml:ns:xmpp-streams'>You have logged on from another device</text></stream:error>";
	static final long POLL_TIMEOUT = 60000;

	static final Map<String, String> passwords = new HashMap<String, String>();
	static final Map<String, Map<String, Item>> rosters = new HashMap<String, Map<String, Item>>();
	static final Map<String, Set<String>> pendingSubscribes = new HashMap<String, Set<String>>();
	static final Map<String, Map<String, Session>> rooms = new LinkedHashMap<String, Map<String, Session>>();
	static final List<Session> sessions = new ArrayList<Session>();
	static final Map<String, Session> polled = new HashMap<String, Session>();
	static ServerSocket server;
	static HttpServer http;
	static Timer timer;
	static int pushCount;
	static boolean verbose;
	static final Random random = new Random();
	static final XMLInputFactory factory = XMLInputFactory.newInstance();
	static {
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
	}

	static final class Item {
		String sub = "none", ask;
	}

	/** One client stream: a socket (out) or an HTTP polling session (queue). */
	static final class Session {
		final String id = Long.toHexString(random.nextLong() & 0xffffffffffL);
		String user, resource;
		boolean available;
		List<Elem> status = new ArrayList<Elem>();
		Socket socket;
		OutputStream out;
		StringBuilder queue;
		long lastPoll;

		String jid() {
			return user + "@" + DOMAIN + "/" + resource;
		}

		void send(String xml) {
			if (queue != null) {
				queue.append(xml);
				return;
			}
			try {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the reader thread sees the broken socket and ends the session
			}
		}
	}

	/** A parsed element: name, namespace, attributes, text and child elements. */
	static final class Elem {
		String name, ns, text = "";
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Elem> kids = new ArrayList<Elem>();

		String attr(String n) {
			return attrs.get(n);
		}

		Elem child(String n) {
			for (Elem k : kids)
				if (k.name.equals(n)) return k;
			return null;
		}

		String xml(String parentNs) {
			StringBuilder b = new StringBuilder("<").append(name);
			if (ns != null && !ns.isEmpty() && !ns.equals(parentNs)) b.append(" xmlns='").append(esc(ns)).append('\'');
			for (Map.Entry<String, String> a : attrs.entrySet())
				b.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
			if (kids.isEmpty() && text.isEmpty()) return b.append("/>").toString();
			b.append('>').append(esc(text));
			for (Elem k : kids)
				b.append(k.xml(ns));
			return b.append("</").append(name).append('>').toString();
		}

		static Elem read(XMLStreamReader r) throws XMLStreamException {
			Elem e = new Elem();
			e.name = qname(r.getPrefix(), r.getLocalName());
			e.ns = r.getNamespaceURI();
			for (int i = 0; i < r.getAttributeCount(); i++)
				e.attrs.put(qname(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeValue(i));
			while (true) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) e.kids.add(read(r));
				else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) e.text += r.getText();
				else if (ev == XMLStreamConstants.END_ELEMENT) return e;
			}
		}

		static String qname(String prefix, String local) {
			return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
		}
	}

	// ---- API for tests and main ----

	/** Loads the data file and listens on 127.0.0.1: the socket (when socket) and HTTP polling (when httpPort > 0). */
	public static synchronized void start(boolean socket, int httpPort) throws IOException {
		load();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (socket) {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(lo, SOCKET_PORT));
			final ServerSocket ss = server;
			daemon(new Runnable() {
				public void run() {
					try {
						while (true) {
							final Socket s = ss.accept();
							daemon(new Runnable() {
								public void run() {
									serve(s);
								}
							});
						}
					} catch (IOException e) {
						// closed by stop()
					}
				}
			});
		}
		if (httpPort > 0) {
			http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
			http.createContext("/http-poll/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					poll(ex);
				}
			});
			http.start();
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				public void run() {
					expirePolls();
				}
			}, 5000, 5000);
		}
	}

	public static void start() throws IOException {
		start(true, 80);
	}

	/** Ends every stream with </stream:stream> and stops listening. */
	public static synchronized void stop() {
		for (Session s : new ArrayList<Session>(sessions))
			end(s, "");
		try {
			if (server != null) server.close();
		} catch (IOException e) {
		}
		if (http != null) http.stop(0);
		if (timer != null) timer.cancel();
		server = null;
		http = null;
		timer = null;
	}

	/** Ends the streams of one user (the service keeps running). */
	public static synchronized void drop(String user) {
		for (Session s : sessionsOf(user, false))
			end(s, "");
	}

	/** The user's roster: contact JID -> subscription, or "subscription/ask" when an ask is pending. */
	public static synchronized Map<String, String> roster(String user) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Item> e : rosterOf(user).entrySet())
			m.put(e.getKey() + "@" + DOMAIN, e.getValue().sub + (e.getValue().ask == null ? "" : "/" + e.getValue().ask));
		return m;
	}

	/** The nicks in a room, in order of joining. */
	public static synchronized List<String> occupants(String room) {
		Map<String, Session> occ = rooms.get(room);
		return occ == null ? new ArrayList<String>() : new ArrayList<String>(occ.keySet());
	}

	/** Whether the user has a logged-in stream. */
	public static synchronized boolean isOnline(String user) {
		return !sessionsOf(user, false).isEmpty();
	}

	public static void main(String[] args) throws Exception {
		boolean socket = true;
		int port = 80;
		verbose = true;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--no-socket")) socket = false;
			else if (args[i].equals("--http-port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--quiet")) verbose = false;
			else throw new IllegalArgumentException("options: [--no-socket] [--http-port N (0 = off)] [--quiet]");
		}
		start(socket, port);
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				stop();
			}
		}));
		System.out.println("Stand-in chat service on 127.0.0.1: socket " + (socket ? "" + SOCKET_PORT : "off")
			+ ", HTTP polling " + (port > 0 ? port + " /http-poll/" : "off") + ". Type 'drop <user>' or 'stop'.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("drop ")) {
				drop(line.substring(5).trim());
				System.out.println("dropped " + line.substring(5).trim());
			} else if (line.equals("stop") || line.equals("quit")) {
				System.exit(0);
			} else if (!line.isEmpty()) {
				System.out.println("commands: drop <user>, stop");
			}
		}
		Thread.sleep(Long.MAX_VALUE); // no console: run until killed
	}

	// ---- transports ----

	static void serve(Socket sock) {
		Session s = new Session();
		s.socket = sock;
		try {
			s.out = sock.getOutputStream();
			XMLStreamReader r = factory.createXMLStreamReader(sock.getInputStream());
			while (r.next() != XMLStreamConstants.START_ELEMENT) {
			}
			synchronized (ChatService.class) {
				sessions.add(s);
				s.send(header(s.id));
			}
			while (true) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT) handle(s, Elem.read(r));
				else if (ev == XMLStreamConstants.END_ELEMENT || ev == XMLStreamConstants.END_DOCUMENT) break;
			}
		} catch (Exception e) {
			// a closed or broken stream (or a port probe that sent nothing)
		}
		end(s, "");
		try {
			sock.close();
		} catch (IOException e) {
		}
	}

	static void poll(HttpExchange ex) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		for (int c; (c = in.read()) != -1;)
			buf.write(c);
		String body = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
		int comma = body.indexOf(',');
		String head = comma < 0 ? body : body.substring(0, comma), xml = comma < 0 ? "" : body.substring(comma + 1);
		// The key after ';' is cut off and never checked, so any body with a known ID is accepted,
		// whereas XEP-0025 polling requires each key to match the key sequence sent earlier.
		String sid = (head.indexOf(';') < 0 ? head : head.substring(0, head.indexOf(';'))).trim(), answer = "";
		synchronized (ChatService.class) {
			Session s = polled.get(sid);
			if (sid.equals("0")) {
				s = new Session();
				s.queue = new StringBuilder();
				polled.put(s.id, s);
				sessions.add(s);
				answer = header(s.id);
				sid = s.id;
			} else if (s == null) {
				sid = "0:0";
			} else {
				feed(s, xml);
				answer = s.queue.toString();
				s.queue.setLength(0);
			}
			if (s != null) s.lastPoll = System.currentTimeMillis();
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Set-Cookie", "ID=" + sid + "; path=/");
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		if (b.length > 0) ex.getResponseBody().write(b);
		ex.close();
	}

	/** Parses one polled body (bare stanzas, maybe the closing tag) and handles each stanza. */
	static void feed(Session s, String xml) {
		boolean closing = xml.contains("</stream:stream>");
		xml = xml.replace("</stream:stream>", "");
		try {
			XMLStreamReader r = factory.createXMLStreamReader(new StringReader(
				"<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>" + xml + "</stream:stream>"));
			r.nextTag();
			while (r.nextTag() == XMLStreamConstants.START_ELEMENT)
				handle(s, Elem.read(r));
		} catch (XMLStreamException e) {
			log("bad polled xml: " + e.getMessage());
		}
		if (closing) end(s, "");
	}

	static synchronized void expirePolls() {
		for (Session s : new ArrayList<Session>(polled.values()))
			if (System.currentTimeMillis() - s.lastPoll > POLL_TIMEOUT) end(s, "");
	}

	static String header(String id) {
		return "<?xml version='1.0'?><stream:stream from='" + DOMAIN + "' id='" + id
			+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
	}

	/** Ends a stream: leaves its rooms, tells contacts, then writes last + </stream:stream> and closes. */
	static synchronized void end(Session s, String last) {
		if (!sessions.remove(s)) return;
		polled.remove(s.id);
		for (Map.Entry<String, Map<String, Session>> r : rooms.entrySet()) {
			String nick = nickOf(r.getValue(), s);
			if (nick != null) leave(r.getKey(), nick, null);
		}
		if (s.available) {
			s.available = false;
			broadcast(s);
		}
		if (s.user != null) log("end " + s.jid());
		if (s.socket != null) {
			s.send(last + "</stream:stream>");
			try {
				s.socket.close();
			} catch (IOException e) {
			}
		}
	}

	// ---- stanzas ----

	static synchronized void handle(Session s, Elem st) {
		if (verbose) log((s.user == null ? s.id : s.user) + " -> " + st.xml(CLIENT));
		String type = st.attr("type"), to = st.attr("to");
		if (st.name.equals("iq")) iq(s, st, type, st.attr("id"), to);
		else if (s.user == null) return;
		else if (st.name.equals("presence")) presence(s, st, type, to);
		else if (st.name.equals("message")) message(s, st, type, to);
	}

	static void iq(Session s, Elem st, String type, String id, String to) {
		if (!"get".equals(type) && !"set".equals(type)) return;
		Elem q = st.kids.isEmpty() ? null : st.kids.get(0);
		String ns = q == null ? "" : q.ns;
		if (ns.equals("jabber:iq:auth")) {
			auth(s, q, type, id);
		} else if (s.user == null) {
			s.send(result(id, to, ""));
		} else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
			StringBuilder b = new StringBuilder("<query xmlns='jabber:iq:roster'>");
			for (Map.Entry<String, Item> e : rosterOf(s.user).entrySet())
				b.append(itemXml(e.getKey(), e.getValue()));
			s.send(result(id, null, b.append("</query>").toString()));
		} else if (ns.equals("jabber:iq:roster") && q.child("item") != null && "remove".equals(q.child("item").attr("subscription"))) {
			String c = node(q.child("item").attr("jid"));
			if (rosterOf(s.user).remove(c) != null) push(s.user, "<item jid='" + esc(c) + "@" + DOMAIN + "' subscription='remove'/>");
			Item back = rosterOf(c).get(s.user);
			if (back != null && (!back.sub.equals("none") || back.ask != null)) {
				back.sub = "none";
				back.ask = null;
				push(c, itemXml(s.user, back));
			}
			s.send(result(id, null, ""));
		} else if (ns.equals(DISCO_ITEMS) && type.equals("get")) {
			StringBuilder b = new StringBuilder("<query xmlns='" + DISCO_ITEMS + "'>");
			if (to != null && host(to).startsWith("conference."))
				for (Map.Entry<String, Map<String, Session>> r : rooms.entrySet())
					b.append("<item jid='").append(esc(r.getKey())).append('@').append(ROOM_HOST).append("' name='")
						.append(esc(r.getKey())).append(" (").append(r.getValue().size()).append(")'/>");
			s.send(result(id, to, b.append("</query>").toString()));
		} else if (ns.equals("http://jabber.org/protocol/muc#admin") && type.equals("set") && to != null) {
			Elem item = q.child("item");
			Map<String, Session> occ = rooms.get(node(to));
			if (item != null && occ != null && occ.containsKey(item.attr("nick"))) {
				Elem reason = item.child("reason");
				leave(node(to), item.attr("nick"), reason == null ? "" : reason.text);
			}
			s.send(result(id, node(to) + "@" + ROOM_HOST, ""));
		} else {
			// Every other get or set, whatever its namespace, gets an empty result here, whereas
			// RFC 6120 requires an error such as service-unavailable for a namespace the service
			// does not understand.
			s.send(result(id, to, ""));
		}
	}

	static void auth(Session s, Elem q, String type, String id) {
		String user = text(q, "username");
		if (type.equals("get")) {
			s.send(result(id, null, "<query xmlns='jabber:iq:auth'><username>" + esc(user == null ? "" : user)
				+ "</username><password/><digest/><resource/></query>"));
			return;
		}
		String real = user == null ? null : passwords.get(user), digest = text(q, "digest");
		if (real == null || !(real.equals(text(q, "password")) || (digest != null && digest.trim().equalsIgnoreCase(sha1hex(s.id + real))))) {
			log("refused " + user);
			s.send("<iq type='error'" + idAttr(id) + ">" + q.xml(CLIENT)
				+ "<error code='401' type='auth'><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			return;
		}
		for (Session old : sessionsOf(user, false))
			if (old != s) end(old, CONFLICT);
		String rsc = text(q, "resource");
		s.user = user;
		// A missing or blank resource falls back to a fixed one here, whereas XEP-0078 has the
		// server refuse such a login with a not-acceptable error.
		s.resource = rsc == null || rsc.trim().isEmpty() ? "chatapp" : rsc.trim();
		log("login " + s.jid() + (s.queue != null ? " (HTTP polling)" : " (socket)"));
		s.send(result(id, null, ""));
	}

	static void presence(Session s, Elem st, String type, String to) {
		if (to != null && host(to).startsWith("conference.")) {
			roomPresence(s, st, type, node(to), resource(to));
		} else if (to != null && ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribed".equals(type))) {
			subscription(s.user, node(to), type);
		} else if (to != null) {
			for (Session o : sessionsOf(node(to), false))
				o.send(stanza("presence", s.jid(), o.jid(), type, st));
		} else if ("unavailable".equals(type)) {
			if (!s.available) return;
			s.available = false;
			broadcast(s);
		} else if (type == null) {
			boolean initial = !s.available;
			s.available = true;
			s.status = st.kids;
			broadcast(s);
			if (!initial) return;
			for (Map.Entry<String, Item> e : rosterOf(s.user).entrySet())
				if (has(e.getValue().sub, "to"))
					for (Session o : sessionsOf(e.getKey(), true))
						s.send(presenceOf(o, s));
			Set<String> waiting = pendingSubscribes.remove(s.user);
			if (waiting != null)
				for (String r : waiting)
					s.send("<presence type='subscribe' from='" + esc(r) + "@" + DOMAIN + "' to='" + esc(s.user) + "@" + DOMAIN + "'/>");
		}
	}

	/** Sends the session's current presence to every contact subscribed to its user. */
	static void broadcast(Session s) {
		for (Map.Entry<String, Item> e : rosterOf(s.user).entrySet())
			if (has(e.getValue().sub, "from"))
				for (Session o : sessionsOf(e.getKey(), true))
					o.send(presenceOf(s, o));
	}

	static String presenceOf(Session from, Session to) {
		if (!from.available) return "<presence type='unavailable' from='" + esc(from.jid()) + "' to='" + esc(to.jid()) + "'/>";
		StringBuilder b = new StringBuilder("<presence from='" + esc(from.jid()) + "' to='" + esc(to.jid()) + "'");
		if (from.status.isEmpty()) return b.append("/>").toString();
		b.append('>');
		for (Elem k : from.status)
			b.append(k.xml(CLIENT));
		return b.append("</presence>").toString();
	}

	/** u sends a subscription presence to c. */
	static void subscription(String u, String c, String type) {
		boolean known = passwords.containsKey(c);
		String from = esc(u) + "@" + DOMAIN;
		if (type.equals("subscribe")) {
			Item mine = rosterOf(u).get(c);
			if (mine == null) rosterOf(u).put(c, mine = new Item());
			if (!has(mine.sub, "to") && !"subscribe".equals(mine.ask)) {
				mine.ask = "subscribe";
				push(u, itemXml(c, mine));
			}
			if (!known) return;
			if (!rosterOf(c).containsKey(u)) {
				rosterOf(c).put(u, new Item());
				push(c, itemXml(u, rosterOf(c).get(u)));
			}
			List<Session> targets = sessionsOf(c, true);
			if (targets.isEmpty()) pendingSubscribes(c).add(u);
			for (Session o : targets)
				o.send("<presence type='subscribe' from='" + from + "' to='" + esc(o.jid()) + "'/>");
			return;
		}
		boolean subscribed = type.equals("subscribed");
		Item mine = rosterOf(u).get(c), theirs = known ? rosterOf(c).get(u) : null;
		if (subscribed && mine == null) rosterOf(u).put(c, mine = new Item());
		if (subscribed && known && theirs == null) rosterOf(c).put(u, theirs = new Item());
		if (!subscribed && pendingSubscribes.containsKey(u)) pendingSubscribes.get(u).remove(c);
		if (mine != null) {
			String sub = subscribed ? plus(mine.sub, "from") : minus(mine.sub, "from");
			if (!sub.equals(mine.sub)) {
				mine.sub = sub;
				push(u, itemXml(c, mine));
			}
		}
		if (theirs != null) {
			String sub = subscribed ? plus(theirs.sub, "to") : minus(theirs.sub, "to");
			if (!sub.equals(theirs.sub) || theirs.ask != null) {
				theirs.sub = sub;
				theirs.ask = null;
				push(c, itemXml(u, theirs));
			}
		}
		for (Session o : sessionsOf(c, true)) {
			o.send("<presence type='" + type + "' from='" + from + "' to='" + esc(o.jid()) + "'/>");
			if (subscribed)
				for (Session mineS : sessionsOf(u, true))
					o.send(presenceOf(mineS, o));
		}
	}

	static void message(Session s, Elem st, String type, String to) {
		if (to == null) return;
		if ("groupchat".equals(type)) {
			Map<String, Session> occ = rooms.get(node(to));
			String nick = occ == null ? null : nickOf(occ, s);
			if (nick == null) return;
			for (Session o : occ.values())
				o.send(stanza("message", node(to) + "@" + ROOM_HOST + "/" + nick, o.jid(), type, st));
		} else if (!host(to).startsWith("conference.")) {
			for (Session o : sessionsOf(node(to), false))
				o.send(stanza("message", s.jid(), o.jid(), type, st));
		}
	}

	static void roomPresence(Session s, Elem st, String type, String room, String nick) {
		Map<String, Session> occ = rooms.get(room);
		if (occ == null) rooms.put(room, occ = new LinkedHashMap<String, Session>());
		String old = nickOf(occ, s), roomJid = room + "@" + ROOM_HOST;
		if ("unavailable".equals(type)) {
			if (old != null) leave(room, old, null);
			return;
		}
		if (type != null || nick == null || nick.isEmpty()) return;
		if (old == null && occ.containsKey(nick)) {
			s.send("<presence type='error' from='" + esc(roomJid + "/" + nick) + "' to='" + esc(s.jid())
				+ "'><error code='409' type='cancel'><conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></presence>");
			return;
		}
		if (old == null) {
			for (Map.Entry<String, Session> o : occ.entrySet())
				s.send(mucPresence(roomJid + "/" + o.getKey(), o.getValue(), s, null, null));
			occ.put(nick, s);
			log(s.jid() + " joined " + room + " as " + nick);
		}
		// The joiner's own presence goes out without status code 110, which XEP-0045 adds to the
		// self-presence a room sends to the occupant who joined.
		for (Session o : occ.values())
			o.send(mucPresence(roomJid + "/" + (old == null ? nick : old), s, o, null, null));
	}

	/** Tells every occupant (the leaving one too) that nick left; a reason means kicked (307). */
	static void leave(String room, String nick, String reason) {
		Map<String, Session> occ = rooms.get(room);
		Session who = occ.get(nick);
		for (Session o : occ.values())
			if (sessions.contains(o)) // a stream being ended is not told
				o.send(mucPresence(room + "@" + ROOM_HOST + "/" + nick, who, o, "unavailable", reason));
		occ.remove(nick);
		log(who.jid() + (reason == null ? " left " : " kicked from ") + room);
	}

	static String mucPresence(String from, Session who, Session to, String type, String reason) {
		return "<presence from='" + esc(from) + "' to='" + esc(to.jid()) + "'" + (type == null ? "" : " type='" + type + "'")
			+ "><x xmlns='" + MUC_USER + "'><item jid='" + esc(who.jid()) + "' affiliation='none' role='"
			+ (type == null ? "participant'/>" : "none'" + (reason == null ? "/>" : "><reason>" + esc(reason) + "</reason></item><status code='307'/>"))
			+ "</x></presence>";
	}

	// ---- helpers ----

	static void load() throws IOException {
		Properties p = new Properties();
		Reader r = new InputStreamReader(new FileInputStream(System.getProperty("chatservice.properties", "stubs/chatservice.properties")), StandardCharsets.UTF_8);
		try {
			p.load(r);
		} finally {
			r.close();
		}
		synchronized (ChatService.class) {
			passwords.clear();
			rosters.clear();
			pendingSubscribes.clear();
			rooms.clear();
			for (String u : list(p.getProperty("accounts"))) {
				passwords.put(u, p.getProperty(u + ".password", ""));
				for (String c : list(p.getProperty(u + ".roster"))) {
					String[] f = c.split(":");
					Item i = new Item();
					i.sub = f.length > 1 ? f[1] : "none";
					i.ask = f.length > 2 ? f[2] : null;
					rosterOf(u).put(f[0], i);
				}
			}
			for (String room : list(p.getProperty("rooms")))
				rooms.put(room, new LinkedHashMap<String, Session>());
		}
	}

	static List<String> list(String s) {
		return s == null || s.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(s.trim().split("\\s*,\\s*"));
	}

	static Map<String, Item> rosterOf(String user) {
		Map<String, Item> m = rosters.get(user);
		if (m == null) rosters.put(user, m = new LinkedHashMap<String, Item>());
		return m;
	}

	static Set<String> pendingSubscribes(String user) {
		Set<String> set = pendingSubscribes.get(user);
		if (set == null) pendingSubscribes.put(user, set = new LinkedHashSet<String>());
		return set;
	}

	/** Logged-in sessions of a user; with availableOnly, only those that sent available presence. */
	static List<Session> sessionsOf(String user, boolean availableOnly) {
		List<Session> l = new ArrayList<Session>();
		for (Session s : sessions)
			if (s.user != null && s.user.equals(user) && (s.available || !availableOnly)) l.add(s);
		return l;
	}

	static String nickOf(Map<String, Session> occ, Session s) {
		for (Map.Entry<String, Session> e : occ.entrySet())
			if (e.getValue() == s) return e.getKey();
		return null;
	}

	static void push(String user, String item) {
		for (Session o : sessionsOf(user, false))
			o.send("<iq type='set' id='push" + (++pushCount) + "' to='" + esc(o.jid()) + "'><query xmlns='jabber:iq:roster'>" + item + "</query></iq>");
	}

	static String itemXml(String contact, Item i) {
		return "<item jid='" + esc(contact) + "@" + DOMAIN + "' subscription='" + i.sub + "'" + (i.ask == null ? "" : " ask='" + i.ask + "'") + "/>";
	}

	/** A stanza re-addressed from/to, keeping the received children. */
	static String stanza(String name, String from, String to, String type, Elem st) {
		StringBuilder b = new StringBuilder("<" + name + " from='" + esc(from) + "' to='" + esc(to) + "'");
		if (type != null) b.append(" type='").append(esc(type)).append('\'');
		if (st.attr("id") != null) b.append(" id='").append(esc(st.attr("id"))).append('\'');
		if (st.kids.isEmpty()) return b.append("/>").toString();
		b.append('>');
		for (Elem k : st.kids)
			b.append(k.xml(CLIENT));
		return b.append("</").append(name).append('>').toString();
	}

	static String result(String id, String from, String inner) {
		return "<iq type='result'" + idAttr(id) + (from == null ? "" : " from='" + esc(from) + "'") + (inner.isEmpty() ? "/>" : ">" + inner + "</iq>");
	}

	static String idAttr(String id) {
		return id == null ? "" : " id='" + esc(id) + "'";
	}

	static boolean has(String sub, String part) {
		return sub.equals(part) || sub.equals("both");
	}

	static String plus(String sub, String part) {
		return has(sub, part) ? sub : sub.equals("none") ? part : "both";
	}

	static String minus(String sub, String part) {
		return sub.equals("both") ? (part.equals("to") ? "from" : "to") : sub.equals(part) ? "none" : sub;
	}

	static String text(Elem e, String child) {
		Elem c = e == null ? null : e.child(child);
		return c == null ? null : c.text;
	}

	static String node(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? "" : jid.substring(0, at);
	}

	static String host(String jid) {
		String h = jid.substring(jid.indexOf('@') + 1);
		return h.indexOf('/') < 0 ? h : h.substring(0, h.indexOf('/'));
	}

	static String resource(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	static String sha1hex(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "chatservice");
		t.setDaemon(true);
		t.start();
	}

	static void log(String line) {
		if (verbose) System.out.println(line);
	}
}
