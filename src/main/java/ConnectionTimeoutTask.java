import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class ConnectionTimeoutTask extends TimerTask {
    ConnectionTimeoutTask(ConnectionThread connectionThread) {
    }

    /**
     * Runs once, 30 seconds after the open. If not connected it rotates ports like a failed open
     * and restarts the connection; once connected it cancels itself.
     */
    public final void run() {
        if (!AppState.connected) {
            if (AppState.portIndex + 1 < AppState.defaultPorts.length) {
                AppState.portIndex++;
            } else {
                AppState.errorCount += 4;
            }
            if (AppState.portIndex < AppState.defaultPorts.length - 1) {
                Display.getDisplay(AppState.midlet).setCurrent(Commands.statusScreen("Reconnecting ..."));
                AppState.connection.startConnection(0);
                return;
            }
            return;
        }
        cancel();
    }
}
