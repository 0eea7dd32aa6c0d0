/*
 * Reads a database file path and one or more entries, each a comma-separated list of
 * attribute=value items, then opens a BTree connector keyed on the first attribute name and runs
 * one delta pass. It raises the stored deltaSequence and adds or updates each entry by key, with
 * that sequence as a property. It then lists the entries that the READ_EXISTING and READ_DELETED
 * modes select, deletes the latter and calls terminate.
 */
import com.ibm.di.connector.BTree;
import com.ibm.di.connector.ConnectorInterface;
import com.ibm.di.entry.Entry;
import com.ibm.di.server.SearchCriteria;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the part of the server that loads connectors: one delta run of BTree over the entries given.
 */
public class BTreeExample {
	/** Runs the connector on filePath and the entries given. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: java BTreeExample filePath attribute=value[,attribute=value...]...");
			return;
		}
		// The key is the first entry's first attribute name: "uid=1,cn=Ann" gives "uid".
		String keyAttribute = args[1].split("=")[0];
		BTree btree = new BTree();
		btree.setName("BTreeExample");
		btree.setParam("filePath", args[0]);
		btree.setParam("keyAttribute", keyAttribute);
		ConnectorInterface connector = btree;
		connector.initialize(null);
		Integer last = (Integer) btree.getDBProperty("deltaSequence");
		// A new file has no deltaSequence, so the first run uses 1; a stored 4 gives 5.
		Integer sequence = last == null ? 1 : last + 1;
		btree.setDBProperty("deltaSequence", sequence);

		for (int i = 1; i < args.length; i++) {
			Entry entry = new Entry();
			for (String attribute : args[i].split(",")) {
				// The limit of 2 keeps any later '=' in the value: "cn=a=b" gives cn and "a=b".
				String[] nameValue = attribute.split("=", 2);
				entry.setAttribute(nameValue[0], nameValue[1]);
			}
			entry.setProperty("sequence", sequence);
			SearchCriteria criteria = byKey(keyAttribute, entry);
			if (connector.findEntry(criteria) != null) {
				connector.modEntry(entry, criteria);
				System.out.println("updated: " + entry);
			} else {
				connector.putEntry(entry);
				System.out.println("added: " + entry);
			}
		}

		btree.setSelectionMode(BTree.READ_EXISTING);
		connector.selectEntries();
		for (Entry entry = connector.getNextEntry(); entry != null; entry = connector.getNextEntry())
			System.out.println("existing: " + entry);

		btree.setSelectionMode(BTree.READ_DELETED);
		connector.selectEntries();
		// Deleted entries are collected first and deleted only after the iteration reaches null.
		List<Entry> deleted = new ArrayList<Entry>();
		for (Entry entry = connector.getNextEntry(); entry != null; entry = connector.getNextEntry()) {
			System.out.println("deleted: " + entry);
			deleted.add(entry);
		}
		for (Entry entry : deleted)
			connector.deleteEntry(entry, byKey(keyAttribute, entry));
		connector.terminate();
	}

	private static SearchCriteria byKey(String keyAttribute, Entry entry) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addCriteria(keyAttribute, entry.getString(keyAttribute));
		return criteria;
	}
}
