package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the server's string resources: a resource bundle whose messages take arguments.
 */
public class ResourceHash {
	private final ResourceBundle bundle;

	/** Loads the resource bundle of that name. */
	public ResourceHash(String name) { bundle = ResourceBundle.getBundle(name); }

	/** @return the key's message with the arguments filled in */
	public String getString(String key, Object... args) { return MessageFormat.format(bundle.getString(key), args); }
}
