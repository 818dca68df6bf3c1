/*
 * Stores an integer as the word INDEX followed by its digits, so 7 becomes INDEX7, and strips that
 * prefix again when reading.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class IndexAccessType extends DataAccessType<Integer> {

	private String INDEX_PREFIX = "INDEX";
	
	@Override
	public String translateValueForDB(String fieldName, Integer value) {
		return INDEX_PREFIX+value;
	}

	@Override
	public Integer translateValueForModel(String fieldName, String value) {
		try {
			return Integer.parseInt(value.replace(INDEX_PREFIX, ""));
		} catch (NumberFormatException e) {
			// Text that is still non-numeric after stripping reads as -1.
			return -1;
		}
	}

}
