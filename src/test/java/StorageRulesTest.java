/*
 * Starts the phone once, so the first start has already written its settings. The tests then check
 * RecordStorage's reads, writes, updates and emptiness against the record store opened directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the settings rest on: RecordStorage's "key|value|" records in the phone's record store. */
public class StorageRulesTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start(true);
	}

	private static int records() throws Exception {
		// Opening with create set to true never fails for a missing store; the count is that of
		// the store RecordStorage writes its settings to.
		RecordStore rs = RecordStore.openRecordStore("FONTERA_NAMESPACE123", true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void settingsRoundTripAndAnUpdateRewritesTheRecord() throws Exception {
		// An unknown key reads as "" and not null.
		assertEquals("", RecordStorage.getSetting("nick"));
		assertTrue(RecordStorage.putSetting("nick", "Mad Hatter"));
		int n = records();
		assertTrue(RecordStorage.putSetting("nick", "Jos\u00e9"));
		// Updating an existing key rewrites its record, so the record count does not change.
		assertEquals(n, records());
		assertEquals("Jos\u00e9", RecordStorage.getSetting("nick"));
		// An empty value is refused, and the old value stays.
		assertFalse(RecordStorage.putSetting("nick", ""));
		assertEquals("Jos\u00e9", RecordStorage.getSetting("nick"));
		assertEquals("alice", RecordStorage.getSetting("user"));
	}

	@Test
	public void isStoreEmptyOnlyForAnExistingStoreWithoutRecords() throws Exception {
		// A missing store opened without create counts as not empty. With create it is made, has
		// no records and counts as empty. One added record makes it not empty.
		assertFalse(RecordStorage.isStoreEmpty("rules", false));
		assertTrue(RecordStorage.isStoreEmpty("rules", true));
		RecordStore rs = RecordStore.openRecordStore("rules", false);
		rs.addRecord(new byte[] { 1 }, 0, 1);
		assertFalse(RecordStorage.isStoreEmpty("rules", false));
		assertFalse(RecordStorage.isStoreEmpty("FONTERA_NAMESPACE123", true));
	}
}
