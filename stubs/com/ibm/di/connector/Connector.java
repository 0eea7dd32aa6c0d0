package com.ibm.di.connector;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the base class of the server that loads connectors: it keeps the
 * parameters, name, modes and log that a connector asks for.
 */
public class Connector {
	private final Map<String, String> params = new HashMap<String, String>();
	private final Logger log = Logger.getLogger(getClass().getName());
	private String name;
	private String[] modes;

	/** @return the value of the named parameter, or null */
	public String getParam(String param) { return params.get(param); }

	/** Sets a parameter, as the server does before initialize. */
	public void setParam(String param, String value) { params.put(param, value); }

	/** @return the connector's name */
	public String getName() { return name; }

	/** Sets the connector's name. */
	public void setName(String name) { this.name = name; }

	/** Keeps the modes that the connector supports. */
	public void setModes(String[] modes) { this.modes = modes; }

	/** @return the connector's log */
	public Logger getLog() { return log; }

	/** Writes a message to the connector's log. */
	public void logmsg(String message) { log.info(message); }
}
