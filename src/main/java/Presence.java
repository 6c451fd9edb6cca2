/**
 * Maps status names to indexes in STATUSES and back; refreshStatus either enqueues an empty string
 * or flushes the writer, depending on AppState.writeMode.
 */
public final class Presence {
    /*
     * Complete list of status options
     */
    public static String[] STATUSES = {"unavailable", "online", "away", "dnd", "unsubscribed", "subscribe"};

    public static int indexOfStatus(final String s) {
      for (int i = 0; i < STATUSES.length; i++)
        if (STATUSES[i].equals(s)) return i;

      // Unknown names give 0, the same as "unavailable".
      return 0;
    }

    public static String normalizeStatus(final String s) {
      return s;
    }

    public static String statusName(final int i) {
      return STATUSES[i];
    }

    public static void refreshStatus() {
if (AppState.writeMode == 0) {
SessionRegistry.writer.enqueue("");
} else {
    	SessionRegistry.writer.flushMessages();
}
    }
}
