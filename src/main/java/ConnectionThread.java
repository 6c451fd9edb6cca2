/*
 * Runs one connection attempt on its own thread, choosing socket or HTTP by AppState.writeMode. In
 * socket mode it builds a socket URI from the host and the port at AppState.portIndex, then shows
 * a connecting or reconnecting status screen. It opens the stream, arms a 30-second
 * ConnectionTimeoutTask and hands both streams to JabberClient.startStreams. A failed open
 * advances portIndex or raises errorCount, then either starts a new attempt through
 * AppState.connection.startConnection or, past the limit, shows a login-failed alert and resets
 * both counters. In HTTP mode it shows a status screen and runs JabberClient.runHttpSession,
 * showing an alert if that throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public final class ConnectionThread extends Thread {
    private StreamConnection streamConnection = null;
    private String host;
    private Timer timer;
    private TimerTask timeoutTask;
    private JabberClient listener = null;

    public ConnectionThread(String host, int port, JabberClient listener) {
        this.host = host;
        this.listener = listener;
    }

    public ConnectionThread(String host, int port, String url, JabberClient listener) {
        this.host = host;
        this.listener = listener;
    }

    public final void run() {
        // Mode 0 is the socket path and mode 1 the HTTP path; any other value does nothing in run.
        if (AppState.writeMode == 0) {
            if (SessionRegistry.sslEnabled) {
                // SSL mode opens no connection
                new StringBuffer("ssl://");
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("socket://").append(this.host).append(":");
                try {
                    // The port comes from AppState.defaultPorts at AppState.portIndex, not from a
                    // constructor argument; if portIndex is out of range the URI ends at ":".
                    sb.append(String.valueOf(AppState.defaultPorts[AppState.portIndex]));
                } catch (Exception e) {
                }
                sb.append("");

                // A non-zero retryCount, raised by each failed open below, switches the status
                // text to reconnecting.
                if (AppState.retryCount > 0) {
                    try {
                        Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Reconnecting ..."));
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Connecting ..."));
                    } catch (Exception e) {
                    }
                }

                String uri = sb.toString().trim();
                try {
                    streamConnection = (StreamConnection) Connector.open(uri);
                    // Each attempt creates its own Timer, so cancelling it on failure affects only
                    // this attempt's timeout check.
                    timer = new Timer();
                    timeoutTask = new ConnectionTimeoutTask(this);
                    // One timeout check, 30 seconds after the open
                    timer.schedule(timeoutTask, 30000L);
                    // startStreams runs on this thread, so the reader and writer threads it
                    // creates are started from here.
                    listener.startStreams(streamConnection, openInputStream(), openOutputStream());
                } catch (Exception e2) {
                    // The failed attempt's timeout check goes with it.
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Counted so that the next attempt shows the reconnecting text.
                    AppState.retryCount++;
                    if (AppState.portIndex + 1 < AppState.defaultPorts.length) {
                        AppState.portIndex++;
                    } else {
                        AppState.errorCount += 4;
                    }
                    // While portIndex is short of the last port, the next attempt starts at once
                    // on the port just selected.
                    if (AppState.portIndex < AppState.defaultPorts.length - 1) {
                        Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Reconnecting ..."));
                        AppState.connection.startConnection(0);
                        return;
                    }
                    // Starting from zero with three ports, the first two failures move portIndex to
                    // 1 and 2, and the next two add 4 each; only the fourth, at 8, exceeds 4 and
                    // gives up.
                    if (AppState.errorCount > 4) {
                        Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("Chatservice login failed: This could be because the Chatservice service is unavailable or GPRS service is not set up and available. Contact support at support@chatservice.example or your service provider or visit www.chatservice.example/imii for more troubleshooting tips.", Commands.getErrorImage()));
                        AppState.errorCount = 0;
                        AppState.portIndex = 0;
                        return;
                    }
                    // Below the error limit, a failure on the last port also retries, and
                    // errorCount grows by 4 each time.
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Reconnecting ..."));
                    AppState.connection.startConnection(0);
                }
            }
        } else if (AppState.writeMode == 1) {
            new StringBuffer();
            if (AppState.retryCount > 0) {
                try {
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("HTTP Reconnecting ..."));
                } catch (Exception e3) {
                }
            } else {
                try {
                    Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("HTTP Connecting ..."));
                } catch (Exception e4) {
                }
            }
            try {
                // An exception from the HTTP session ends in a failure alert; no port rotation or
                // retry happens on this path.
                listener.runHttpSession();
            } catch (Exception e5) {
                e5.printStackTrace();
                Display.getDisplay(AppState.midlet).setCurrent(Commands.createAlert("HTTP Connection Failed", Commands.getErrorImage()));
            }
        }
    }

    private InputStream openInputStream() throws IOException {
        return this.streamConnection.openInputStream();
    }

    private OutputStream openOutputStream() throws IOException {
        return this.streamConnection.openOutputStream();
    }
}
