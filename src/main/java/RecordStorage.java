/*
 * Stores key/value settings as "key|value|" records in one record store and loads keyed images
 * from a second store. Also downloads bytes over a connection and runs a background download
 * throttled by a stored timestamp. Every store method opens its store into the shared static store
 * field, works on it and closes it, and the thread started by refreshImageCache calls getSetting
 * and putSetting on that same field. Settings are parsed with Codec.split, so the value is the
 * second '|' field; a value containing '|' reads back only up to that bar.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStorage {
	private static RecordStore store;
	private RecordStorage() {
	}

	/** Does the recordstore exist and is the recordstore empty? */
	public static boolean isStoreEmpty(String storeName, boolean create) {
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, create);
			int numrecs = rs.getNumRecords();
			rs.closeRecordStore();
			if (numrecs == 0)
				return true;
			else
				return false;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns the value of the first record whose first field equals key, or "" when none matches.
	 * On a RecordStoreException it also returns "".
	 */
	public static String getSetting(String key) {
		try {
			store = RecordStore.openRecordStore("FONTERA_NAMESPACE123", true);
			int numrecs = store.getNumRecords();
			numrecs = store.getNumRecords();
			if (numrecs != 0) {
				RecordEnumeration nume = store.enumerateRecords(null, null, true);
				while (nume.hasNextElement()) {
				byte[] ba = nume.nextRecord();
				String s = new String(ba);
				// parts[0] is the key and parts[1] the value; a matching record with no value
				// field throws IndexOutOfBoundsException and is skipped.
				String[] parts = Codec.split(s, '|');
				try {
				if (key.equals(parts[0])) {
				store.closeRecordStore();
				return parts[1];
				}
				}catch (IndexOutOfBoundsException ex) {
					// malformed record, skip it
				}
				}
			} 
			store.closeRecordStore();
			return "";
		} catch (RecordStoreException ex) {
			return "";
		}
	}
	
	public static boolean putBoolean(String key, boolean v) {
		return putSetting(key, v ? "1" : "0");
	}
	
	public static boolean getBoolean(String key) {
		// Only a stored "1" is true; a missing key reads as "" and gives false.
		return getSetting(key).equals("1");
	}
	
	public static boolean putSetting(String key, String value) {
		if (value == "" || value == null) {
			return false;
		}
		try {
			store = RecordStore.openRecordStore("FONTERA_NAMESPACE123", true);
			boolean found = false;
			int numrecs = store.getNumRecords();
			// Reads record IDs 1 through numrecs and rewrites every record whose key matches, so
			// duplicate keys all get the new value.
			for (int i = 0; i < numrecs; i++) {
				byte[] ba = store.getRecord(i+1);
				String s = Codec.bytesToString(ba);
				String[] parts = Codec.split(s, '|');
				if (parts[0].equals(key)) {
					String ss = key + "|" + value + "|";
					ba = ss.getBytes();
					store.setRecord(i+1, ba, 0, ba.length);
					found = true;
					}
			} 
			// Appends a new record when the store was empty or no key matched.
			if (numrecs == 0) {
				String ss = key + "|" + value + "|";
					byte[] ba = ss.getBytes();
					store.addRecord(ba, 0, ba.length);
			} else {
				if (found == false) {
				String ss = key + "|" + value + "|";
					byte[] ba = ss.getBytes();
					store.addRecord(ba, 0, ba.length);
				}
			}
			store.closeRecordStore();
			return true;
		} catch (RecordStoreException ex) {
			return false;
		}
	}
	
	/**
	 * Exceptions while reading close the stream and connection and give an empty array; failures
	 * in Connector.open or openDataInputStream propagate to the caller.
	 */
	public static byte[] fetchBytes(String url) throws IOException {
		// Allocate a connection
		ContentConnection con = (ContentConnection)Connector.open(url);
		DataInputStream dis = con.openDataInputStream();
		try {
			int len = (int) con.getLength();
			// If length is specified...
			if (len > 0) {
				// Read all data into the buffer at once
				String s = "Length " + len;
				// readFully waits for exactly len bytes or throws EOFException, which the catch
				// turns into an empty array.
				byte[] data = new byte[len];
				dis.readFully(data);
				dis.close();
				con.close();
				return data;
			}

			// Otherwise,  Unknown length
			// ContentConnection
			// Bytes are read one by one until there are no more bytes left
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int ch;
			while ((ch = dis.read()) != -1) {
				baos.write(ch);
			}
			byte[] data = baos.toByteArray();
			baos.close();
			dis.close();
			con.close();
			return data;

		} catch (Exception ex) {
			if (dis != null) {
				dis.close();
			}

			if (con != null) {
				con.close();
			}

			return new byte[0];
		}
	}
	
	/**
	 * Each record holds a key in readUTF format followed by image bytes; the bytes after the first
	 * key equal to prefix are returned. A missing store, store errors, read errors or no match all
	 * give an empty array.
	 */
	public static byte[] loadImage(String prefix) {
		try {
			store = RecordStore.openRecordStore("FONTERA_NAMESPACE123_IMAGE", true);
			int numrecs = store.getNumRecords();
			for (int i = 0; i < numrecs; i++) {
				byte[] ba = store.getRecord(i+1);
				ByteArrayInputStream in = new ByteArrayInputStream(ba);
				DataInputStream din = new DataInputStream(in);
				String key = din.readUTF();
				din.close();
				in.close();
				if (key.equals(prefix)) {
					int size = din.available();
					ba = new byte[size];
					din.readFully(ba);
					store.closeRecordStore();
					return ba;
				}
			} 
			store.closeRecordStore();
			return new byte[0];
		} catch (RecordStoreNotFoundException ex) {
			return new byte[0];
		} catch (RecordStoreException ex) {
			return new byte[0];
		} catch (IOException ex) {
		return new byte[0];
		}
	}
	
	public static void refreshImageCache() {
	// Runs on a new thread so store and network work stays off the caller's thread; every
	// exception, including a malformed stored timestamp, is swallowed.
	new Thread(new Runnable() {
            public final void run() {
                try {
                    // fetch the image at most once a minute
                    String lastStr = RecordStorage.getSetting("img_d");
                    long last;
					long now = System.currentTimeMillis();
					// A missing timestamp makes the elapsed time equal to the current clock value,
					// which passes the check; otherwise a fetch happens only after more than 60000
					// ms since the stored time.
					if (lastStr != null && lastStr.length() > 0) {
					last = now - Long.parseLong(lastStr);} else {last =now;}
					String.valueOf(last);
					String.valueOf(1000  * 60L);
                    if (last > 1000 * 60L) {
					String user = RecordStorage.getSetting("user");
					if (user !=null && user.length() > 0) {
					} else {user ="";}
					// The URL is adsUrl, then screen width, platform name and user joined by '_',
					// ending "_.png"; an empty user gives "__.png". The fetched bytes are not
					// kept, and only the time is recorded.
					String adURL = AppState.adsUrl + Device.screenWidth + "_" + AppState.platformName + "_" + user + "_" + ".png";
                    RecordStorage.fetchBytes(adURL);
                    RecordStorage.putSetting("img_d", Long.toString(System.currentTimeMillis()));
                    }
                } catch (Exception t) {
                }

            }
        }).start();
	}
	
	/**
	 * Opens an existing store without creating it and walks every record; a missing store or any
	 * store error is ignored.
	 */
	public static void touchStore(String storeName) {
		try {
			store = RecordStore.openRecordStore(storeName, false);
			store.getNumRecords();
			if (store.getNumRecords() != 0) {
				RecordEnumeration nume = store.enumerateRecords(null, null, true);
				while (nume.hasNextElement()) {
				nume.nextRecord();
				}
			} 
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}
}
