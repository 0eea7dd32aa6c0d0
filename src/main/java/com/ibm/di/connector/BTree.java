package com.ibm.di.connector;

import com.ibm.di.btree.DBEnumeration;
import com.ibm.di.btree.DBFile;
import com.ibm.di.entry.Entry;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.server.SearchCriteria;
import com.ibm.di.server.Trace;

/**
 * BTree is an implementation of a Java DI connector with the ability
 * to retrieve, store, modify, delete and search Entries in a B-Tree
 * formatted database file using a simple unique indexing key.
 */
public class BTree extends Connector implements ConnectorInterface {
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Vendor \n(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \nUS Government Users Restricted Rights - Use, duplication or \ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor\n";
	/** The connectors strings properties file */
	private static final String PROPERTIES_FILE = "btreeconnector";

	/** The READ_EXISTING selection mode
	 *  Read only those entries whose sequence is at or after the current delta sequence */
	public static final int READ_EXISTING = 0;
	/** The READ_ALL selection mode
	 *  Read all Entries in the database */
	public static final int READ_ALL = 1;
	/** The READ_DELETED selection mode
	 *  Read only those entries whose sequence is before the current delta sequence */
	public static final int READ_DELETED = 2;

	private DBFile db;
	private DBEnumeration enumeration;
	private String keyAttribute;
	private String filePath;
	private int readMode;
	private Integer curseq;

	/**
	 * Static helper class to manage locale specific string resources for this class
	 */
	private static ResourceHash sResHash = null;

	// static initializer block
	static {
		// load the default properties
		sResHash = new ResourceHash(PROPERTIES_FILE);
	}

	/** If true, modEntry rewrites the entry in place when the new entry fits in the old one's space. The default is a full replace. */
	public boolean fastreplace = false;

	/** BTree constructor.
	 */
	public BTree() {
		Trace.entrymid(this, "BTree");
		readMode = READ_ALL;
		// These are the connector modes this class supports; each maps to one of the entry methods
		// below.
		setModes(new String[] {"AddOnly", "Delete", "Iterator", "Lookup", "Update"});
		Trace.exitmid(this, "BTree");
	}

	//Connector interface
	/**
	 * Must be called once to initialize this connector
	 * @param settings the initialization settings
	 * @throws Exception to indicate a problem
	 */
	public void initialize(Object settings) throws Exception {
		Trace.entrymin(this, "BTree", settings);
		filePath = getParam("filePath");
		if (filePath == null) {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.MISSING.FILEPATH.EXCEP"));
		}
		keyAttribute = getParam("keyAttribute");
		if (keyAttribute == null) {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.MISSING.KEYATTR.EXCEP"));
		}
		String selectionMode = getParam("selectionMode");
		// Matching is case-insensitive; an absent or unrecognised value leaves readMode at
		// READ_ALL as set in the constructor.
		if (selectionMode != null && selectionMode.equalsIgnoreCase("existing")) {
			readMode = BTree.READ_EXISTING;
		}
		if (selectionMode != null && selectionMode.equalsIgnoreCase("all")) {
			readMode = BTree.READ_ALL;
		}
		if (selectionMode != null && selectionMode.equalsIgnoreCase("deleted")) {
			readMode = BTree.READ_DELETED;
		}

		//openDB
		db = new DBFile(filePath, getLog());
		Trace.exitmin(this, "BTree");
	}

	/**
	 * Must be called once to terminate this connector
	 */
	public void terminate() {
		Trace.entrymin(this, "terminate");
		// Close failures are logged but not rethrown so termination always completes; db stays
		// null if initialize failed early.
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
				Trace.exception(this, "terminate", e, "Error while closing BTree file: " + filePath);
				logmsg(sResHash.getString("CONNECTOR.BTREE.FILECLOSE.WARN", 
						new Object[] { filePath, e.toString() }));
			}
		}
		Trace.exitmin(this, "terminate");
	}

	/**  Set the mode for selecting entries to be matched. All, Existing or Deleted
	 * @param readMode the selection mode: READ_EXISTING, READ_ALL or READ_DELETED
	 */
	public void setSelectionMode(int readMode) {
		this.readMode = readMode;
	}

	/**  Select all entries from the database file in order according to the chosen mode.
	 *    All, Existing or Deleted(deltaSequence).
	 */
	public void selectEntries() throws Exception {
		// The delta sequence is read once per selection; a change to the property afterwards does
		// not affect the running enumeration.
		enumeration = db.getValues();
		curseq = (Integer) db.getProperty("deltaSequence");
		if (curseq != null && getName() != null) {
			logmsg(sResHash.getString("CONNECTOR.BTREE.DELTA.INFO", curseq));
		}
	}

	/** DBFile interface special properties methods */
	public Object getDBProperty(Object key) throws Exception {
		return db.getProperty(key);
	}

	/** DBFile interface special properties methods */
	public void setDBProperty(Object key, Object value) throws Exception {
		db.setProperty(key, value);
	}

	/** Read the next Entry from the connector's BTree database file. These tuples will be ordinal by their key attribute.
	 * @return the next Entry object from the BTree file
	 * @throws Exception to indicate a problem
	 */
	public Entry getNextEntry() throws Exception {
		Trace.entrymin(this, "getNextEntry");
		// getNextEntry returns null until selectEntries has created the enumeration.
		if (enumeration == null)
			return null;
		while (enumeration.hasMoreElements()) {
			Object object = enumeration.nextElement();
			if (object instanceof Entry) {
				// return all entries
				if (readMode == BTree.READ_ALL) {
					return (Entry) object;
				// return only the entries which are in delta 
				} else if (curseq == null)
					throw new Exception(sResHash.getString("CONNECTOR.BTREE.NODELTA.EXCEP"));
				else if (readMode == BTree.READ_EXISTING) {
					Integer sequence = (Integer) ((Entry) object).getProperty("sequence");
					// An entry is "existing" when its sequence is at or after the delta sequence,
					// e.g. curseq 5 keeps sequences 5 and 6 and skips 4. Entries with no sequence
					// property are never returned in this mode.
					if (sequence != null && sequence.compareTo(curseq) >= 0) {
						Trace.exitmin(this, "getNextEntry", object);
						return (Entry) object;
					}
					continue;
					// check to see if Entry has been deleted
				} else if (readMode == BTree.READ_DELETED) {
					Integer sequence = (Integer) ((Entry) object).getProperty("sequence");
					// The complement of READ_EXISTING: sequence 4 with curseq 5 counts as deleted.
					// Entries with no sequence property are skipped here as well, so they appear
					// only under READ_ALL.
					if (sequence != null && sequence.compareTo(curseq) < 0) {
						Trace.exitmin(this, "getNextEntry", object);
						return (Entry) object;
					}
					continue;
				}
			}
			// Reached only when the stored value is not an Entry; a non-Entry anywhere in the file
			// stops iteration with an error instead of being skipped.
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.BADENTRY.EXCEP",
													object.getClass().getName()));
		}
		Trace.exitmin(this, "getNextEntry", null);
		return null;
	}

	/** Write the Entry object with the BTree key included in the data attributes.
	 * @param entry the Entry to write
	 * @throws Exception to indicate a problem
	 */
	public void putEntry(Entry entry) throws Exception {
		Trace.entrymin(this, "putEntry", entry);
		String keyValue = entry.getString(keyAttribute);
		// The key is taken from the entry itself; an entry without the key attribute cannot be
		// stored.
		if (keyValue == null)
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.MISSING.KEYATTRNULL.EXCEP", 
						keyAttribute));
		db.insert(keyValue, entry);
		Trace.exitmin(this, "putEntry");
	}

	/** Modify an Entry object in the data file. Locate the key from the criteria.
	 * @param entry the changed Entry
	 * @param criteria the criteria to use to find the entry
	 * @throws Exception to indicate a problem
	 */
	public void modEntry(Entry entry, SearchCriteria criteria) throws Exception {
		Trace.entrymin(this, "modEntry", entry, criteria);
		// Only the first criterion is consulted and it must name the key attribute
		// (case-insensitive); any further criteria are ignored. The same rule applies in findEntry
		// and deleteEntry.
		if (!criteria.getFirstCriteriaName().equalsIgnoreCase(keyAttribute)) {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.MODENTRY.EXCEP",
					new Object[] { criteria.getFirstCriteriaName(), keyAttribute }));
		}

		if (fastreplace == false)
			db.replace(criteria.getFirstCriteriaValue(), entry);
		else {
			// Uses db.last_offset, the offset left by the last DBFile call, so this path relies on
			// a findEntry (or other lookup) for the same key having run just before; the criteria
			// value is not used to locate the in-place slot.
			int objectSize = db.getObjectSize(db.last_offset);
			// The new entry is written in place only when its computed size is no larger than the
			// stored object's size; anything bigger goes through a keyed replace so it cannot
			// overrun the neighbouring object.
			if (db.computeSize(entry) > objectSize) {
				// too large so do a replace
				db.replace(criteria.getFirstCriteriaValue(), entry);
			} else {
				// OK not too large, just replace at this offset
				db.replaceObject(db.last_offset, entry);
			}
		}
		Trace.exitmin(this, "modEntry");
	}

	/** Find an Entry object in the data file. Locate the key from the criteria.
	 * @param criteria the criteria to use to find the entry
	 * @return the found entry
	 * @throws Exception to indicate a problem
	 */
	public Entry findEntry(SearchCriteria criteria) throws Exception {
		Trace.entrymin(this, "findEntry", criteria);
		Object found;
		if (!criteria.getFirstCriteriaName().equalsIgnoreCase(keyAttribute)) {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.FINDENTRY.EXCEP",
					new Object[] { criteria.getFirstCriteriaName(), keyAttribute }));
		}
		String key = criteria.getFirstCriteriaValue();
		found = db.search(key);
		// A missing key is reported as null, not as an error; only a stored value of the wrong
		// type throws.
		if (found == null) {
			Trace.exitmin(this, "findEntry", found);
			return null;
		} else if (found instanceof Entry) {
			Trace.exitmin(this, "findEntry", found);
			return (Entry) found;
		} else {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.FOUNDBADENTRY.EXCEP",
					new Object[] { found.getClass().getName(), keyAttribute, key }));
		}
	}

	/** Delete an Entry object from the tuple file. Locate the key from the criteria.
	 * @param entry the entry to delete
	 * @param criteria the criteria to use to find the entry
	 * @throws Exception to indicate a problem
	 */
	public void deleteEntry(Entry entry, SearchCriteria criteria) throws Exception {
		Trace.entrymin(this, "deleteEntry", entry, criteria);
		if (!criteria.getFirstCriteriaName().equalsIgnoreCase(keyAttribute)) {
			throw new Exception(sResHash.getString("CONNECTOR.BTREE.DELETEENTRY.EXCEP",
					new Object[] { criteria.getFirstCriteriaName(), keyAttribute }));
		}

		db.delete(criteria.getFirstCriteriaValue());
	}

	/** Return database property
	 * @param key the property key
	 * @return the property
	 */
	public Object getProperty(Object key) {
		// Failures are traced and reported as a null result, so callers cannot tell a missing
		// property from a read error.
		try {
			return db.getProperty(key);
		} catch (Exception e) {
			Trace.exception(this, "getProperty", e, "exception in db.getProperty()");
		}
		return null;
	}

	/** Set database property
	 * @param key the property key
	 * @param value the property value
	 */
	public void setProperty(Object key, Object value) {
		// An exception from the write is rethrown unchecked, as this method declares none.
		try {
			db.setProperty(key, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Get database
	 * @return the database
	 */
	public DBFile getDatabase() { return db; }

	/** Get the BTree connector version identification
	 * @return the connector version
	 */
	public String getVersion() {
		return "2.2-di6.1.1 1.18 2006/08/22";
	}
}
