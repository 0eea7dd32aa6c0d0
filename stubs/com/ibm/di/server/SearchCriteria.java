package com.ibm.di.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the server's search criteria: a list of attribute names with their values.
 */
public class SearchCriteria {
	private final List<String[]> criteria = new ArrayList<String[]>();

	/** Adds a criterion. */
	public void addCriteria(String name, String value) { criteria.add(new String[] { name, value }); }

	/** @return the first criterion's attribute name */
	public String getFirstCriteriaName() { return criteria.get(0)[0]; }

	/** @return the first criterion's value */
	public String getFirstCriteriaValue() { return criteria.get(0)[1]; }
}
