/*
 * Sends outgoing protocol text in one of two ways chosen by AppState.writeMode. In mode 0, enqueue
 * appends to a shared buffer and wakes this thread, whose loop encodes the buffer as UTF-8 and
 * writes it to the stream. In mode 1, enqueue queues strings that flushMessages later joins and
 * posts through AppState.connection.postHttpRequest. The first constructor supplies the stream for
 * mode 0, the second the queue for mode 1.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public final class OutputWriter extends Thread
{

    private OutputStream out;
    private JabberClient handler;
    private StringBuffer pending;
    private boolean stopped;
    private java.util.Vector messages;

    public OutputWriter(OutputStream out, JabberClient handler)
    {
        this.out = out;
        this.handler = handler;
        pending = new StringBuffer();
    }

    public OutputWriter(JabberClient handler)
    {
        this.handler = handler;
        pending = new StringBuffer();
        Random random = new Random();
        random.setSeed(new Date().getTime());
        messages = new java.util.Vector();
    }

    public final synchronized void stopWriting()
    {
        stopped = true;
        // Wakes writeLoop out of wait() so it sees the flag and returns.
        notify();
    }

    public final synchronized void enqueue(String s)
    {
        if (AppState.writeMode == 0)
        {
            pending.append(s);
            notify();
            return;
        }
        if (AppState.writeMode == 1)
        {
            messages.addElement(s);
            return;
        } else
        {
            return;
        }
    }

    /**
     * An empty queue gets one empty string, so a request carrying only the session prefix is still
     * posted. In HTTP mode, cookie "abc", token "t1" and queued "<a/>" and "<b/>" give
     * "abc;t1,<a/><b/>".
     */
    public final synchronized void flushMessages()
    {
        if (messages.size() == 0)
        {
            messages.addElement("");
        }
        messages.size();
        if (messages.size() > 0)
        {
            try
            {
                StringBuffer buffer = new StringBuffer(50);
                while (messages.size() > 0)
                {
                    String s = messages.elementAt(0).toString();
                    buffer.append(s);
                    messages.removeElementAt(0);
                }
                if (JabberClient.httpMode)
                {
                    String token = SessionRegistry.nextToken();
                    String prefix = (new StringBuffer()).append(SessionRegistry.sessionCookie).append(";").append(token).append(",").toString();
                    AppState.connection.postHttpRequest((new StringBuffer()).append(prefix).append(buffer).toString());
                } else
                if(SessionRegistry.sessionCookie != "")
                {
                    (new StringBuffer()).append(">> HTTP WRITE: +-> ").append(buffer).toString();
                    AppState.connection.postHttpRequest((new StringBuffer()).append(SessionRegistry.sessionCookie).append(",").append(buffer.toString()).toString());
                }
            }
            catch (Exception exception)
            {
                // Failures show an alert with the exception text instead of propagating; the
                // drained messages are already off the queue and are not put back.
                Commands.show(Commands.createAlert((new StringBuffer()).append("Error in writing threads...\n").append(exception.toString()).toString(), Commands.getErrorImage()));
                (new StringBuffer()).append("Couldn't PRINT MESSAGE : ").append(exception.getMessage()).toString();
            }
            return;
        }  else
        {
            return;
        }
    }

    /**
     * Holds the monitor for the whole loop and gives it up only inside wait(), so enqueue and
     * stopWriting get in only while the loop waits for text. Returns at once unless writeMode is
     * 0.
     */
    private synchronized void writeLoop()
        throws IOException
    {
        if (AppState.writeMode == 0)
        {
            stopped = false;
            while (!stopped)
            {
                if (pending.length() == 0)
                {
                    try
                    {
                        wait();
                        continue;
                    }
                    catch (InterruptedException ignored) { }
                    continue;
                }
                String s = pending.toString();
                byte[] bytes = utf8Data(s);
                out.write(bytes);
                out.flush();
                // The whole buffer goes out as one write and is then replaced, so everything
                // enqueued while the loop waited is sent together.
                pending = new StringBuffer(1);
            }
        }
    }

    public final void run()
    {
        try
        {
            writeLoop();
            return;
        }
        catch (IOException ioexception)
        {
            // An IO failure ends the thread after the exception is passed to the client's
            // logError.
            handler.logError(ioexception);
        }
        return;
    }

    private static byte[] utf8Data(String s)
    {
        // utf8Length uses the same thresholds as the loop below, so the array is filled exactly.
        // 'é' (U+00E9) takes the two-byte branch: 0xC0 | 0xE9 >> 6 gives 0xC3 and 0x80 | 0xE9 &
        // 0x3F gives 0xA9.
        byte[] bytes = new byte[utf8Length(s)];
        char[] chars = s.toCharArray();
        int i = 0;
        for(int j = 0; j < chars.length; j++)
        {
            if(chars[j] < '\u0080')
            {
                bytes[i] = (byte)chars[j];
                i++;
                continue;
            }
            if(chars[j] < '\u0800')
            {
                bytes[i] = (byte)(0xc0 | chars[j] >> 6);
                bytes[i + 1] = (byte)(0x80 | chars[j] & 0x3f);
                i += 2;
                continue;
            }
            bytes[i] = (byte)(0xe0 | chars[j] >> 12);
            bytes[i + 1] = (byte)(0x80 | chars[j] >> 6 & 0x3f);
            bytes[i + 2] = (byte)(0x80 | chars[j] & 0x3f);
            i += 3;
        }

        return bytes;
    }

    private static int utf8Length(String s)
    {
        int i = 0;
        char[] chars = s.toCharArray();
        for(int j = 0; j < chars.length; j++)
        {
            if(chars[j] < '\u0080')
            {
                i++;
                continue;
            }
            if(chars[j] < '\u0800')
            {
                i += 2;
                continue;
            } else
            {
                i += 3;
                continue;
            }
        }

        return i;
    }
}
