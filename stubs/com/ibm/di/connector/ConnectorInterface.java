package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.SearchCriteria;

/**
 * Stand-in for the server's connector interface: the calls that the server makes on a connector.
 */
public interface ConnectorInterface {
	/** Prepares the connector. */
	void initialize(Object settings) throws Exception;

	/** Ends the connector's work. */
	void terminate();

	/** Starts an iteration. */
	void selectEntries() throws Exception;

	/** @return the next Entry of the iteration, or null at its end */
	Entry getNextEntry() throws Exception;

	/** Adds an Entry. */
	void putEntry(Entry entry) throws Exception;

	/** Changes the Entry that the criteria find. */
	void modEntry(Entry entry, SearchCriteria criteria) throws Exception;

	/** @return the Entry that the criteria find, or null */
	Entry findEntry(SearchCriteria criteria) throws Exception;

	/** Deletes the Entry that the criteria find. */
	void deleteEntry(Entry entry, SearchCriteria criteria) throws Exception;

	/** @return the connector's version */
	String getVersion();
}
