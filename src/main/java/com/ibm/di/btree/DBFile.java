package com.ibm.di.btree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * A B-Tree database file of values under unique keys, and properties: a header with the offsets
 * of the root node and of the properties, then records of (size, serialized object).
 */
public class DBFile {
	/** The most keys a node holds before it splits */
	private static final int ORDER = 16;
	/** The value offset that marks a deleted key */
	private static final long DELETED = -1;

	private final RandomAccessFile file;
	private long root;
	private HashMap<Object, Object> properties;

	/** The offset of the value that the last search, insert or replace found or wrote */
	public long last_offset;

	/** A node of the tree: sorted keys, the offsets of their values and, above the leaves, of the children. */
	private static class Node implements Serializable {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Long> values = new ArrayList<Long>();
		ArrayList<Long> children = new ArrayList<Long>();
	}

	/** Opens the database file at path, creating an empty one where there is none. */
	@SuppressWarnings("unchecked")
	public DBFile(String path, Logger log) throws Exception {
		file = new RandomAccessFile(path, "rw");
		if (file.length() == 0) {
			log.info("Creating the database file " + path);
			// The header holds two longs, the root offset and then the properties offset, so the
			// first record starts at 16.
			file.setLength(16);
			root = write(new Node());
			properties = new HashMap<Object, Object>();
			setProperties();
		} else {
			// A newly opened RandomAccessFile is at offset 0, so the header is read in its stored
			// order.
			root = file.readLong();
			properties = (HashMap<Object, Object>) read(file.readLong());
		}
	}

	/** Stores a value under a key that is not stored yet. */
	public void insert(String key, Object value) throws Exception {
		if (search(key) != null)
			throw new Exception("Key already stored: " + key);
		// A deleted key searches as null, so it can be inserted again.
		store(key, last_offset = write(value));
	}

	/** Stores a value over the key's stored value. */
	public void replace(String key, Object value) throws Exception {
		stored(key);
		// The new value is appended. The old record stays in the file, so the file only grows.
		store(key, last_offset = write(value));
	}

	/** Removes a key and its value. */
	public void delete(String key) throws Exception {
		stored(key);
		// The key stays in its node with offset -1, and search and collect skip it. Nodes never
		// shrink.
		store(key, DELETED);
	}

	private void stored(String key) throws Exception {
		if (search(key) == null)
			throw new Exception("Key not stored: " + key);
	}

	/** @return the value stored under the key, or null */
	public Object search(String key) throws Exception {
		Node node = (Node) read(root);
		while (true) {
			int i = Collections.binarySearch(node.keys, key);
			if (i >= 0 && node.values.get(i) != DELETED) {
				last_offset = node.values.get(i);
				return read(last_offset);
			}
			// A key is in the tree at most once, because put overwrites it where it is found. A
			// key marked deleted therefore ends the search.
			if (i >= 0 || node.children.isEmpty())
				return null;
			// -i - 1 is the insertion point, which is also the index of the child between the
			// keys. For keys [b, d], c gives -2 and child 1.
			node = (Node) read(node.children.get(-i - 1));
		}
	}

	/** @return all stored values in key order */
	public DBEnumeration getValues() throws Exception {
		List<Object> values = new ArrayList<Object>();
		collect(root, values);
		return new DBEnumeration(values);
	}

	/** @return the database property, or null */
	public Object getProperty(Object key) throws Exception {
		return properties.get(key);
	}

	/** Sets a database property. */
	public void setProperty(Object key, Object value) throws Exception {
		// Every change appends the whole map and rewrites both header offsets.
		properties.put(key, value);
		setProperties();
	}

	/** @return the size of the value stored at offset */
	public int getObjectSize(long offset) throws Exception {
		file.seek(offset);
		return file.readInt();
	}

	/** @return the size that the object takes stored */
	public int computeSize(Object object) throws Exception {
		return serialize(object).length;
	}

	/** Writes the object over the value stored at offset. */
	public void replaceObject(long offset, Object object) throws Exception {
		// The new serialized size must not exceed getObjectSize(offset). A larger one runs into
		// the record after it.
		write(offset, serialize(object));
	}

	/** Closes the file. */
	public void close() throws Exception {
		file.close();
	}

	/**
	 * A record is an int size followed by that many bytes of a Java-serialized object.
	 */
	private Object read(long offset) throws IOException {
		file.seek(offset);
		byte[] bytes = new byte[file.readInt()];
		file.readFully(bytes);
		try {
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private long write(Object object) throws IOException {
		long offset = file.length();
		write(offset, serialize(object));
		return offset;
	}

	private void write(long offset, byte[] bytes) throws IOException {
		file.seek(offset);
		file.writeInt(bytes.length);
		file.write(bytes);
	}

	private static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	private void setProperties() throws IOException {
		long offset = write(properties);
		file.seek(0);
		file.writeLong(root);
		file.writeLong(offset);
	}

	/** Points the key at the value, writing the changed nodes anew at the end of the file. */
	private void store(String key, long value) throws IOException {
		// Changed nodes are never written in place. Every node on the path is appended, and a
		// split root grows the tree by one level.
		Object[] up = put(root, key, value);
		if (up.length > 1) {
			Node top = new Node();
			top.keys.add((String) up[1]);
			top.values.add((Long) up[2]);
			top.children.add((Long) up[0]);
			top.children.add((Long) up[3]);
			up[0] = write(top);
		}
		root = (Long) up[0];
		// The header is changed only after all the new nodes are written.
		file.seek(0);
		file.writeLong(root);
	}

	/** @return the new subtree's offset or, where it split, the left one's, the middle key and value, the right one's */
	private Object[] put(long offset, String key, long value) throws IOException {
		Node node = (Node) read(offset);
		int i = Collections.binarySearch(node.keys, key);
		if (i >= 0) {
			// An existing key, deleted or not, only gets its value offset replaced.
			node.values.set(i, value);
		} else if (node.children.isEmpty()) {
			node.keys.add(-i - 1, key);
			node.values.add(-i - 1, value);
		} else {
			Object[] up = put(node.children.get(-i - 1), key, value);
			// The child was rewritten at a new offset, so the parent must point to it.
			node.children.set(-i - 1, (Long) up[0]);
			if (up.length > 1) {
				// The middle key goes where the descent went, and the right half goes just after
				// the left half.
				node.keys.add(-i - 1, (String) up[1]);
				node.values.add(-i - 1, (Long) up[2]);
				node.children.add(-i, (Long) up[3]);
			}
		}
		// A node holds up to ORDER keys and splits at 17.
		if (node.keys.size() <= ORDER)
			return new Object[] { write(node) };
		// With 17 keys and m = 8, keys 9..16 move right, key 8 moves up and keys 0..7 stay. Of the
		// 18 children, 9 go to each side.
		int m = ORDER / 2;
		Node right = new Node();
		move(node.keys, m + 1, right.keys);
		move(node.values, m + 1, right.values);
		// Leaves have no children. Inner nodes have one more child than keys.
		if (!node.children.isEmpty())
			move(node.children, m + 1, right.children);
		String upKey = node.keys.remove(m);
		Long upValue = node.values.remove(m);
		return new Object[] { write(node), upKey, upValue, write(right) };
	}

	/**
	 * Clearing the subList view removes the tail from the source list.
	 */
	private static <T> void move(List<T> from, int index, List<T> to) {
		List<T> tail = from.subList(index, from.size());
		to.addAll(tail);
		tail.clear();
	}

	private void collect(long offset, List<Object> values) throws IOException {
		Node node = (Node) read(offset);
		// This runs keys.size() + 1 times so that the last child is visited. Child i comes before
		// key i, which gives key order.
		for (int i = 0; i <= node.keys.size(); i++) {
			if (!node.children.isEmpty())
				collect(node.children.get(i), values);
			if (i < node.keys.size() && node.values.get(i) != DELETED)
				values.add(read(node.values.get(i)));
		}
	}
}
