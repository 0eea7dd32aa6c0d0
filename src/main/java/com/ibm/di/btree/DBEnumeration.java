package com.ibm.di.btree;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * The values of a DBFile in key order.
 */
public class DBEnumeration implements Enumeration<Object> {
	private final Iterator<Object> values;

	/**
	 * getValues reads the values before this is built, so later writes to the file don't show
	 * here.
	 */
	DBEnumeration(List<Object> values) {
		this.values = values.iterator();
	}

	/** @return true while values are left */
	public boolean hasMoreElements() {
		return values.hasNext();
	}

	/** @return the next value */
	public Object nextElement() {
		return values.next();
	}
}
