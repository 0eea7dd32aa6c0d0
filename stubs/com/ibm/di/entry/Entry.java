package com.ibm.di.entry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server's Entry: named attributes and named properties.
 */
public class Entry implements Serializable {
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/** Sets an attribute's value. */
	public void setAttribute(String name, Object value) { attributes.put(name, value); }

	/** @return the attribute's value as a String, or null where there is no such attribute */
	public String getString(String name) {
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}

	/** Sets a property's value. */
	public void setProperty(String name, Object value) { properties.put(name, value); }

	/** @return the property's value, or null */
	public Object getProperty(String name) { return properties.get(name); }

	/** @return the attributes */
	public String toString() { return attributes.toString(); }
}
