import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A bare socket client for tests: a second user of the stand-in chat service. It logs in
 * (digest auth), sends its initial presence, sends raw XML and waits for text it expects.
 */
public class RawClient {
	private final Socket socket;
	private final InputStream in;
	private final StringBuilder received = new StringBuilder();
	private int seen;

	/** Connects to chatservice.example:9119 and logs in; throws when the login is refused. */
	public RawClient(String user, String password) throws Exception {
		socket = new Socket("chatservice.example", 9119);
		socket.setSoTimeout(200);
		in = socket.getInputStream();
		send("<?xml version='1.0'?><stream:stream to='chatservice.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
		String header = waitFor("xmlns:stream");
		if (header == null)
			throw new IOException("no stream header");
		String id = header.substring(header.indexOf(" id='") + 5);
		id = id.substring(0, id.indexOf('\''));
		StringBuilder digest = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest((id + password).getBytes(StandardCharsets.UTF_8)))
			digest.append(String.format("%02x", b & 0xff));
		send("<iq id='s2' type='set'><query xmlns='jabber:iq:auth'><username>" + user + "</username><resource>raw</resource><digest>" + digest + "</digest></query></iq>");
		String answer = waitFor("id='s2'");
		if (answer == null || !answer.endsWith("<iq type='result' id='s2'"))
			throw new IOException("login refused: " + answer);
		send("<presence/>");
	}

	public void send(String xml) throws IOException {
		socket.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	/**
	 * Waits (10 s at most) until text containing part arrives after what earlier waits matched.
	 * Returns the text received up to and including part, or null.
	 */
	public String waitFor(String part) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		byte[] buf = new byte[4096];
		while (true) {
			int at = received.indexOf(part, seen);
			if (at >= 0) {
				String text = received.substring(seen, at + part.length());
				seen = at + part.length();
				return text;
			}
			if (System.currentTimeMillis() > end)
				return null;
			try {
				int n = in.read(buf);
				if (n < 0)
					return null;
				received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
			} catch (SocketTimeoutException e) {
			}
		}
	}

	/** Everything received so far. */
	public String received() {
		return received.toString();
	}

	public void close() {
		try {
			send("</stream:stream>");
			socket.close();
		} catch (IOException e) {
		}
	}
}
