/*
 * Keeps session-wide state in static fields: the user's own JID and password, the stream id and
 * HTTP session cookie, the shared OutputWriter, a table of known JIDs keyed by bare JID, and a
 * list of allowed domains. init must run before the table, list and buildDigest methods are used,
 * and setStreamId must run before buildDigest. nextToken hands out tokens from a hash chain that
 * is rebuilt when it runs low.
 */
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SessionRegistry {
    public static Jid ownJid;
    public static boolean sslEnabled = false;
    public static String sessionCookie;
    private static String streamId;
    private static String password;
    public static Vector pendingItems;
    public static Hashtable roomsByName;
    public static Vector discoItems;
    public static Vector allowedDomains;
    public static Hashtable roomLists;
    public static Hashtable connectionsByJid;
    public static Vector connectionSnapshot;
    public static OutputWriter writer;
    public static boolean rosterLoaded = false;
    public static String seed;
    public static int tokenIndex = 1;
    public static String[] tokens = null;

    /**
     * Tokens come out from the end of the chain backwards, so within one chain each token handed
     * out hashes to the one handed out before it. For example, calls 1 to 3 return out[5], out[4]
     * and out[3]. Call 4 returns out[2], which brings tokenIndex to 1, so a new chain is built and
     * the result is the old out[2], ";" and the new out[5], leaving tokenIndex at 4. out[0] and
     * out[1] are never returned.
     */
    public static String nextToken() {
        if (tokens == null) {
            tokens = generateTokens();
        }
        String token = tokens[tokenIndex--];
        if (tokenIndex == 1) {
            tokens = generateTokens();
            token = token + ";" + tokens[tokenIndex--];
        }
        return token;
    }

    // Builds a chain in which every token is derived from the one before it.
    private static String[] generateTokens() {
        String[] out = new String[6];
        byte[] seedBytes = new byte[20];
        // 20 random bytes, base64-encoded, seed the chain and are also kept in seed.
        new SecureRandom().nextBytes(seedBytes);
        seed = Codec.base64Encode(seedBytes);
        out[0] = seed;
        for (int i = 1; i < out.length; i++) {
            out[i] = Codec.base64Encode(Codec.sha1Raw(out[i - 1]).getBytes());
        }
        tokenIndex = out.length - 1;
        return out;
    }

    public static void init() {
        pendingItems = new Vector(1, 1);
        connectionsByJid = new Hashtable(2);
        roomLists = new Hashtable(1);
        discoItems = new Vector(1, 1);
        allowedDomains = new Vector(3, 1);
        ownJid = new Jid(AppState.userId + "@" + "chatservice.example" + "/" + "imii");
        // The password, which buildDigest joins to the stream id.
        password = AppState.userPassword;
    }

    /**
     * Needs init and setStreamId to have run first; the result is the SHA-1 hex of the stream id
     * followed by the password.
     */
    public static String buildDigest() {
        return Codec.sha1Hex(streamId + password);
    }

    public static void setStreamId(String id) {
        streamId = id;
    }

    public static void registerConnection(Jid j) {
        // Keyed by bare JID, so a second registration for the same bare JID replaces the first.
        connectionsByJid.put(j.getBareJid(), j);
    }

    public static void logRemovalStatus() {
        Enumeration en = connectionsByJid.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement().toString();
            try {
                if (((Jid) connectionsByJid.get(key)).removed) {
                    new StringBuffer().append(key).append(" WAS REMOVED").toString();
                } else {
                    new StringBuffer().append(key).append(" WAS NOT REMOVED").toString();
                }
            } catch (Exception e) {
            }
        }
    }

    public static Vector getConnections(boolean refresh) {
        // Without refresh, the last built snapshot is returned; the field starts as null.
        if (!refresh) {
            return connectionSnapshot;
        }
        Enumeration en = connectionsByJid.elements();
        connectionSnapshot = new Vector();
        while (en.hasMoreElements()) {
            connectionSnapshot.addElement(en.nextElement());
        }
        return connectionSnapshot;
    }

    public static void unregister(Jid jid) {
        try {
            connectionsByJid.remove(jid.getBareJid());
        } catch (Exception e) {
            new StringBuffer().append("Couldn't remove jid [").append(jid.getBareJid()).append("]").toString();
        }
    }

    public static boolean isAllowedDomain(String domain) {
        // With no allowed domains listed, every domain except the service's own is allowed.
        // Otherwise the lower-cased domain must equal an entry exactly, so entries match only if
        // they are stored in lower case.
        if (allowedDomains.size() == 0) {
            if (!domain.toLowerCase().equals("chatservice.example")) {
                return true;
            }
            return false;
        }
        for (int i = 0; i < allowedDomains.size(); i++) {
            if (domain.toLowerCase().equals(allowedDomains.elementAt(i))) {
                return true;
            }
        }
        return false;
    }
}
