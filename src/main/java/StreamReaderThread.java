import java.io.IOException;
import java.io.InputStream;

/**
 * Feeds the parser one byte at a time until the stream ends.
 */
public final class StreamReaderThread extends Thread {

    private XmlParser handler;
    private InputStream input;

    public StreamReaderThread(InputStream in, XmlParser handler1, JabberClient listener) {

        handler = handler1;
        input = in;

        // The listener is not used.
        setPriority(10);
    }

    public final void run() {
        int num = 0;

        try {
            while ((num = input.read()) != -1) {
                handler.feed(num);
            }
        } catch (IOException ioe) {
            // Only an IOException reconnects; a normal end of stream just ends the thread.
            ConnectionManager.reconnect();
        }
    }
}
