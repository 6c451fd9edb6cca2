/*
 * Background thread that reads the connection's input stream one byte at a time and passes each
 * byte to the XML parser, so the parser runs on this thread.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StreamReaderThread extends Thread {

    private XmlParser parser;
    private InputStream input;

    public StreamReaderThread(InputStream in, XmlParser parser, JabberClient listener) {

        this.parser = parser;
        input = in;

        // The listener is not used.
        setPriority(Thread.MAX_PRIORITY);
    }

    public final void run() {
        int num = 0;

        try {
            // End of stream (-1) simply ends the thread, while an IOException triggers a
            // reconnect.
            while ((num = input.read()) != -1) {
                parser.feed(num);
            }
        } catch (IOException ioe) {
            ConnectionManager.reconnect();
        }
    }
}
