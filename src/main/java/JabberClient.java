/*
 * Runs a Jabber client session either over a socket stream or by polling with HTTP POST requests,
 * chosen by AppState.writeMode. startConnection starts a ConnectionThread, which calls back
 * startStreams for a socket or runHttpSession for HTTP. Both create the XmlParser, OutputWriter
 * and StanzaHandler and publish the writer in SessionRegistry. The parser reports back through
 * onStreamStart, which sends the auth query and starts polling, and through onNodeEnd, which
 * passes finished stanzas to the handler. Streams, isParsing and requestCount are static and
 * shared by all instances; disconnect and the error handlers tear the session down.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public final class JabberClient {
    public ConnectionManager manager;
    public StreamConnection streamConnection;
    /**
     * Static: startStreams overwrites these for every instance, and disconnect closes whatever the
     * last session stored.
     */
    public static InputStream inputStream;
    public static OutputStream outputStream;
    public ConnectionThread connectionThread;
    public StreamReaderThread reader;
    public OutputWriter writer;
    private XmlParser parser;
    /**
     * Set true by postHttpRequest while it feeds a reply body to the parser and false after it;
     * runHttpSession also clears it on a non-200 reply.
     */
    public static boolean isParsing;
    public static int requestCount = 0;
    public static boolean httpMode = false;
    public StanzaHandler handler;
    /**
     * Passed to StanzaHandler by startStreams; the HTTP paths use 0.
     */
    public int connectType;

    public JabberClient(ConnectionManager manager) {
        this.manager = manager;
    }

    public final void startConnection(int connectType) {
        this.connectionThread = new ConnectionThread("chatservice.example", 9119, this);
        // Stored before start so that startStreams, running on the new thread, passes this value
        // to StanzaHandler.
        this.connectType = connectType;
        this.connectionThread.start();
    }

    public static void probeServers() {
        // Mode 2 probes for a reachable socket port and settles on mode 0 if one opens, otherwise
        // on mode 1 (HTTP).
        if (AppState.writeMode == 2) {
            StreamConnection probe = null;
            AppState.portIndex = 0;
            int i = 0;
            // With a bound of 1, only defaultPorts[0] is tried, and portIndex ends at 0.
            while (i < 1) {
                AppState.portIndex = i;
                try {
                    probe = (StreamConnection) Connector.open("socket://chatservice.example:" + String.valueOf(AppState.defaultPorts[i]));
                    if (probe != null) {
                        probe.close();
                    }
                } catch (Exception e) {
                    try {
                        if (probe != null) {
                            probe.close();
                        }
                    } catch (Exception e2) {
                    }
                }
                i++;
            }
            // probe stays null only when Connector.open threw, so a successful open selects socket
            // mode even though that connection was just closed.
            AppState.writeMode = probe == null ? 1 : 0;
            AppState.connection.startConnection(0);
            return;
        }
        // Modes 0 and 1 are kept as they are and start a connection; any other mode returns
        // without connecting.
        int mode = 1;
        if (AppState.writeMode != 1) {
            mode = 0;
            if (AppState.writeMode != 0) {
                return;
            }
        }
        AppState.writeMode = mode;
        AppState.connection.startConnection(0);
    }

    private void connectHttp(String url) {
        httpMode = true;
        this.connectionThread = new ConnectionThread("chatservice.example", 80, url, this);
        this.connectType = 0;
        this.connectionThread.start();
    }

    public final void startStreams(StreamConnection rawConnection, InputStream inputStream, OutputStream outputStream) {
        this.streamConnection = rawConnection;
        JabberClient.inputStream = inputStream;
        JabberClient.outputStream = outputStream;
        try {
            // Marked connected before the threads start, so the pending ConnectionTimeoutTask
            // cancels itself instead of rotating ports.
            AppState.connected = true;
            new Object();
            this.reader = new StreamReaderThread(JabberClient.inputStream, new XmlParser(this, this), this);
            this.writer = new OutputWriter(JabberClient.outputStream, this);
            this.writer.start();
            SessionRegistry.writer = this.writer;
            // The stream header is queued before the handler exists and before the reader starts;
            // the handler is created next so it is ready before the reader can deliver any stanza
            // to onNodeEnd.
            this.writer.enqueue("<?xml version='1.0'?><stream:stream to='chatservice.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
            this.handler = new StanzaHandler(this, this.manager, this.connectType);
            this.reader.start();
        } catch (Exception e) {
            new StringBuffer().append("Stream Init Error ").append(e).toString();
        }
    }

    public final void runHttpSession() throws IOException {
        // First POST of an HTTP session to AppState.pollUrl; its reply supplies the session cookie
        // that postHttpRequest compares against later.
        HttpConnection httpConnection = (HttpConnection) Connector.open(AppState.pollUrl);
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuffer stringBuffer = new StringBuffer();
        String xmlMessageString = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            AppState.connected = true;
            this.parser = new XmlParser(AppState.connection, AppState.connection);
            this.writer = new OutputWriter(AppState.connection);
            SessionRegistry.writer = this.writer;
            this.handler = new StanzaHandler(AppState.connection, this.manager, 0);
            // The body is the text "0, " followed by the stream header, written one char at a
            // time; OutputStream.write keeps only the low 8 bits of each char.
            xmlMessageString = "0, <stream:stream to='chatservice.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
            stringBuffer.append("HTTP WRITE : \n +->").append(xmlMessageString);
            outputStream = httpConnection.openOutputStream();
            for (int i = 0; i < xmlMessageString.length(); i++) {
                outputStream.write(xmlMessageString.charAt(i));
            }
            int responseCode = httpConnection.getResponseCode();
            new StringBuffer().append("RESPONSE CODE : ").append(responseCode).append(" : isParsing? = ").append(isParsing).toString();
            stringBuffer = new StringBuffer();
            // Any status other than 200 reports "error code" plus the number to
            // ConnectionManager.onDisconnected and ends this attempt.
            if (responseCode != 200) {
                isParsing = false;
                ConnectionManager.onDisconnected(new StringBuffer().append("error code ").append(responseCode).toString());
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    new StringBuffer().append("").append(e.getMessage()).toString();
                }
                return;
            } else {
                inputStream = httpConnection.openDataInputStream();
                // Set-Cookie2 is tried only when Set-Cookie is absent; with neither, the attempt
                // ends with an alert and disconnect.
                SessionRegistry.sessionCookie = httpConnection.getHeaderField("Set-Cookie");
                if (SessionRegistry.sessionCookie == null) {
                    SessionRegistry.sessionCookie = httpConnection.getHeaderField("Set-Cookie2");
                }
                if (SessionRegistry.sessionCookie == null) {
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed\n please try another connection type or contact \n support@chatservice.example\n\n code=HTTP-blccH", Commands.getErrorImage()));
                    AppState.connection.disconnect();
                    return;
                } else if (SessionRegistry.sessionCookie.endsWith(":0")) {
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed\nplease try another connection type or contact\nsupport@chatservice.example\n\n code=HTTP-ckie:0", Commands.getErrorImage()));
                    AppState.connection.disconnect();
                    return;
                } else {
                    // Keeps the text from index 3 up to the first ";", so "ID=abc123;path=/" gives
                    // "abc123". A value with no ";" throws into the outer catch, which reports it.
                    SessionRegistry.sessionCookie = SessionRegistry.sessionCookie.substring(3, SessionRegistry.sessionCookie.indexOf(";"));
                    new StringBuffer().append("WRITER STATE : ").append(this.writer.isAlive()).toString();
                    while (true) {
                        // Every byte of the first reply goes to the parser until end of stream, so
                        // any stanzas in it reach onNodeEnd before the writer starts.
                        int b = inputStream.read();
                        if (b == -1) {
                            break;
                        }
                        this.parser.feedChar(b);
                    }
                }
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
            this.writer.start();
        } catch (Exception e2) {
            // Any exception in setup, writing, reading or cookie trimming is reported by its text
            // to ConnectionManager.onDisconnected.
            ConnectionManager.onDisconnected(e2.toString());
        }
    }

    /**
     * Sends one message as a POST and parses the reply only when its cookie carries the session id
     * saved by runHttpSession; requestCount counts every call, including failed ones.
     */
    public final void postHttpRequest(String xmlMessageString) {
        requestCount++;
        try {
            HttpConnection httpConnection = (HttpConnection) Connector.open(AppState.pollUrl);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Keep-Alive", "300");
            httpConnection.setRequestMethod("POST");
            OutputStream outputStream = httpConnection.openOutputStream();
            for (int i = 0; i < xmlMessageString.length(); i++) {
                outputStream.write(xmlMessageString.charAt(i));
            }
            InputStream inputStream = httpConnection.openDataInputStream();
            // The input stream is opened before the response code is read; a non-200 code skips
            // parsing and falls through to the closing block.
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == 200) {
                String cookie = httpConnection.getHeaderField("Set-Cookie");
                if (cookie == null) {
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed\n please try another connection type or contact \n support@chatservice.example", Commands.getErrorImage()));
                    AppState.connection.disconnect();
                    return;
                }
                // Cut the same way as in runHttpSession, from index 3 to the first ";", so the two
                // values compare directly; a cookie with no ";" throws into the outer catch.
                String sessionId = cookie.substring(3, cookie.indexOf(";"));
                if (sessionId.endsWith(":0")) {
                    AppState.connection.disconnect();
                    return;
                } else if (responseCode == 200 && sessionId.equals(SessionRegistry.sessionCookie)) {
                    try {
                        // Each matching reply gets a new XmlParser, so no parse state carries over
                        // from the previous reply.
                        this.parser = new XmlParser(AppState.connection, AppState.connection);
                    } catch (Exception e) {
                        new StringBuffer().append("Error Creating Parser : ").append(e.getMessage()).toString();
                    }
                    isParsing = true;
                    try {
                        long length = httpConnection.getLength();
                        // With a known length, exactly that many reads are made and any -1 is
                        // skipped; with length -1, reading goes on to end of stream. In both cases
                        // a byte that fails to parse is printed and skipped, and reading
                        // continues.
                        if (length > -1) {
                            new StringBuffer().append("USING CONTENT LENGTH : ").append(String.valueOf(length)).toString();
                            for (int i = 0; i < length; i++) {
                                int read = inputStream.read();
                                if (read != -1) {
                                    try {
                                        this.parser.feedChar(read);
                                    } catch (Exception e2) {
                                        new StringBuffer().append("Couldn't Parse : (").append(String.valueOf(read)).append(") [").append((char) read).append("]").toString();
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            while (true) {
                                int read2 = inputStream.read();
                                if (read2 == -1) {
                                    break;
                                }
                                try {
                                    this.parser.feedChar(read2);
                                } catch (Exception e3) {
                                    new StringBuffer().append("Couldn't Parse : (").append(String.valueOf(read2)).append(") [").append((char) read2).append("]").toString();
                                    e3.printStackTrace();
                                }
                            }
                        }
                        isParsing = false;
                    } catch (Exception e4) {
                        new StringBuffer().append("Couldn't Parse OUTSIDE WHILE : ").append(e4.getMessage()).toString();
                        e4.printStackTrace();
                    }
                    isParsing = false;
                } else if (!sessionId.equals(SessionRegistry.sessionCookie)) {
                    isParsing = false;
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (httpConnection != null) {
                            httpConnection.close();
                        }
                        AppState.connection.connectHttp(AppState.pollUrl);
                    } catch (Exception e5) {
                        new StringBuffer().append("").append(e5.getMessage()).toString();
                    }
                }
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    isParsing = false;
                    outputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception e6) {
            }
            isParsing = false;
        } catch (Exception e7) {
            // Failures show an alert and disconnect only when Commands.getState() differs from
            // Commands.expectedState; otherwise they pass silently.
            if (Commands.getState() != Commands.expectedState) {
                Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed\n Error code= pstLast\n or contact \n support@chatservice.example", Commands.getErrorImage()));
                disconnect();
            }
        }
    }

    public final void endSession() {
        this.writer.enqueue("</stream:stream>");
        disconnect();
    }

    public final void disconnect() {
        // The poll timer is cancelled first; in HTTP mode with a live connection, queued messages
        // are flushed through SessionRegistry.writer before the writer stops.
        if (AppState.manager.pollTimer != null) {
            AppState.manager.pollTimer.cancel();
            if (AppState.writeMode == 1 && AppState.connected) {
                try {
                    SessionRegistry.writer.flushMessages();
                } catch (Exception e) {
                }
            }
        }
        try {
            this.writer.stopWriting();
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (this.streamConnection != null) {
                this.streamConnection.close();
            }
        } catch (IOException e2) {
        }
    }

    public final void onStreamStart(XmlElement rootElement) {
        // Only the opening root stream element counts; its id becomes the first half of the SHA-1
        // input in SessionRegistry.buildDigest.
        if (rootElement.parent == null && rootElement.tagName.equals("stream:stream")) {
            SessionRegistry.setStreamId(rootElement.getAttribute("id"));
            // A jabber:iq:auth get for the user name stored under the "user" setting; once it is
            // queued, polling starts.
            String request = "<iq id='s1' type='get'><query xmlns='" + "jabber:iq:auth" + "'><username>" + RecordStorage.getSetting("user") + "</username>" + "</query>" + "</iq>";
            try {
                this.writer.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.manager.startPolling();
        }
    }

    public final void onNodeEnd(XmlElement xmlElement) {
        try {
            xmlElement.toString();
        } catch (Exception e) {
        }
        if (xmlElement != null) {
            // In socket mode the parser builds everything under one stream:stream root, so depth
            // decides what to do: the end of the root itself means the server closed the stream,
            // and direct children of the root are complete stanzas.
            if (AppState.writeMode == 0) {
                if (xmlElement.parent == null) {
                    if (xmlElement.tagName.equals("stream:stream")) {
                        new StringBuffer().append("NODE END DISSCONNECT!!!!!").append(xmlElement.toString()).toString();
                        disconnect();
                        ConnectionManager.reconnect();
                        return;
                    }
                    // Any other top-level element that ends is treated as an error and thrown to
                    // the caller.
                    throw new IllegalStateException();
                } else if (xmlElement.parent.parent == null) {
                    // Deeper elements are ignored here; they reach the handler as part of their
                    // stanza.
                    this.handler.handleStanza(xmlElement);
                }
            } else if (AppState.writeMode == 1) {
                // HTTP replies have no stream root, so stanzas are picked by tag name, and handler
                // errors are printed rather than thrown.
                try {
                    if (xmlElement.tagName.equals("iq") || xmlElement.tagName.equals("presence") || xmlElement.tagName.equals("message")) {
                        this.handler.handleStanza(xmlElement);
                    }
                } catch (Exception e2) {
                    new StringBuffer().append("CM.NODE END ERROR : ").append(e2.getMessage()).toString();
                    e2.printStackTrace();
                }
            }
        }
    }

    public final void logError(Exception e) {
        new StringBuffer().append("Error ").append(e).toString();
    }

    public final void handleError(Exception e) {
        new StringBuffer().append("Error ").append(e).toString();
        // Queues the stream close and disconnects before reporting the message to
        // ConnectionManager.onStreamError.
        endSession();
        ConnectionManager.onStreamError(new StringBuffer().append("Error: ").append(e.getMessage()).toString());
    }

    public final void handleFatalError(Exception e, boolean sendStreamEnd) {
        new StringBuffer().append("Error ").append(e).toString();
        // The stream close is sent only when sendStreamEnd is true; the same flag is passed on to
        // ConnectionManager.onDisconnectDetected.
        if (sendStreamEnd) {
            endSession();
        }
        ConnectionManager.onDisconnectDetected(sendStreamEnd);
    }
}
