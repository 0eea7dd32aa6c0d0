/*
 * Each test opens a BTree connector through open on its own temporary file keyed on "uid", and
 * builds entries and single-criterion searches with entry and by. It then checks one behaviour
 * through the connector calls: add and lookup, update with in-place writes, delete, key-order
 * iteration and properties after reopening, the two selection modes, and rejected input.
 */
package com.ibm.di.connector;

import static org.junit.Assert.*;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.SearchCriteria;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each mode of the BTree connector as the server does.
 */
public class BTreeTest {
	/** Holds the database files */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Parameters are set before initialize, which fails without them, as errors checks; the
	 * settings argument is null.
	 */
	private BTree open(File file) throws Exception {
		BTree btree = new BTree();
		btree.setParam("filePath", file.getPath());
		btree.setParam("keyAttribute", "uid");
		btree.initialize(null);
		return btree;
	}

	private static Entry entry(String uid, String cn) {
		Entry entry = new Entry();
		entry.setAttribute("uid", uid);
		entry.setAttribute("cn", cn);
		return entry;
	}

	private static SearchCriteria by(String name, String value) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addCriteria(name, value);
		return criteria;
	}

	/** AddOnly and Lookup */
	@Test
	public void addOnlyAndLookup() throws Exception {
		BTree btree = open(folder.newFile());
		btree.putEntry(entry("1", "Ann"));
		btree.putEntry(entry("2", "Bob"));
		// The criterion name differs in case from keyAttribute and is still expected to match.
		assertEquals("Bob", btree.findEntry(by("UID", "2")).getString("cn"));
		assertNull(btree.findEntry(by("uid", "3")));
	}

	/** Update, also in place */
	@Test
	public void update() throws Exception {
		BTree btree = open(folder.newFile());
		btree.putEntry(entry("1", "Ann"));
		btree.modEntry(entry("1", "Anna"), by("uid", "1"));
		assertEquals("Anna", btree.findEntry(by("uid", "1")).getString("cn"));
		btree.fastreplace = true;
		// The findEntry just before left last_offset at the stored "Anna" record.
		long offset = btree.getDatabase().last_offset;
		btree.modEntry(entry("1", "A"), by("uid", "1"));
		assertEquals("A", btree.findEntry(by("uid", "1")).getString("cn"));
		// "A" is shorter than "Anna", so the update is expected to reuse that record's offset; the
		// longer "Annabelle" below is not.
		assertEquals(offset, btree.getDatabase().last_offset);
		btree.modEntry(entry("1", "Annabelle"), by("uid", "1"));
		assertEquals("Annabelle", btree.findEntry(by("uid", "1")).getString("cn"));
		assertNotEquals(offset, btree.getDatabase().last_offset);
	}

	/** Delete */
	@Test
	public void delete() throws Exception {
		BTree btree = open(folder.newFile());
		btree.putEntry(entry("1", "Ann"));
		btree.putEntry(entry("2", "Bob"));
		btree.deleteEntry(null, by("uid", "1"));
		assertNull(btree.findEntry(by("uid", "1")));
		assertNotNull(btree.findEntry(by("uid", "2")));
	}

	/** Iterator and properties, after reopening */
	@Test
	public void iteratorInKeyOrderAfterReopen() throws Exception {
		File file = folder.newFile();
		BTree btree = open(file);
		btree.setDBProperty("deltaSequence", 4);
		for (int i = 0; i < 300; i++)
			btree.putEntry(entry(String.format("%03d", i * 7 % 300), "x"));
		btree.terminate();
		btree = open(file);
		// The property set before the inserts must survive terminate and reopening.
		assertEquals(4, btree.getProperty("deltaSequence"));
		btree.selectEntries();
		for (int i = 0; i < 300; i++) {
			String uid = String.format("%03d", i);
			assertEquals(uid, btree.getNextEntry().getString("uid"));
			// Lookups interleave with the iteration and are expected not to disturb it.
			assertEquals(uid, btree.findEntry(by("uid", uid)).getString("uid"));
		}
		assertNull(btree.getNextEntry());
	}

	/** Selection modes existing and deleted */
	@Test
	public void selectionModes() throws Exception {
		BTree btree = open(folder.newFile());
		btree.putEntry(entry("0", "none"));
		for (int sequence = 4; sequence <= 6; sequence++) {
			Entry entry = entry("" + sequence, "x");
			entry.setProperty("sequence", sequence);
			btree.putEntry(entry);
		}
		btree.setSelectionMode(BTree.READ_EXISTING);
		btree.selectEntries();
		// Without a deltaSequence property, reading in this mode is expected to fail.
		assertThrows(Exception.class, () -> btree.getNextEntry());
		btree.setDBProperty("deltaSequence", 5);
		btree.selectEntries();
		// With deltaSequence 5, sequences 5 and 6 count as existing; 4 and the entry "0" with no
		// sequence do not.
		assertEquals("5", btree.getNextEntry().getString("uid"));
		assertEquals("6", btree.getNextEntry().getString("uid"));
		assertNull(btree.getNextEntry());
		btree.setSelectionMode(BTree.READ_DELETED);
		btree.selectEntries();
		// Only sequence 4, below deltaSequence, counts as deleted; "0" appears in neither mode.
		assertEquals("4", btree.getNextEntry().getString("uid"));
		assertNull(btree.getNextEntry());
	}

	/** Error paths */
	@Test
	public void errors() throws Exception {
		BTree btree = new BTree();
		assertTrue(assertThrows(Exception.class, () -> btree.initialize(null)).getMessage().contains("filePath"));
		btree.setParam("filePath", folder.newFile().getPath());
		assertThrows(Exception.class, () -> btree.initialize(null));
		btree.setParam("keyAttribute", "uid");
		btree.initialize(null);
		assertThrows(Exception.class, () -> btree.putEntry(new Entry()));
		btree.putEntry(entry("1", "Ann"));
		assertThrows(Exception.class, () -> btree.putEntry(entry("1", "Bob")));
		// Searches on an attribute other than the key are rejected for find, modify and delete
		// alike.
		assertThrows(Exception.class, () -> btree.findEntry(by("cn", "Ann")));
		assertThrows(Exception.class, () -> btree.modEntry(entry("1", "Bob"), by("cn", "Ann")));
		assertThrows(Exception.class, () -> btree.deleteEntry(null, by("cn", "Ann")));
		// The failed calls leave the stored entry unchanged.
		assertEquals("Ann", btree.findEntry(by("uid", "1")).getString("cn"));
	}

}
