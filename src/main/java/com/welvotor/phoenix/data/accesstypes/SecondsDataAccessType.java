/*
 * Stores an integer with a SEC_ prefix, so 30 becomes SEC_30 and reads back as 30.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class SecondsDataAccessType extends DataAccessType<Integer> {

	private static final String PREFIX = "SEC_";
	@Override
	public Integer translateValueForModel(String fieldName, String value) {
		// Text without the prefix still parses. Non-numeric text throws NumberFormatException to
		// the caller.
		return Integer.parseInt(value.replace(PREFIX, ""));
	}

	@Override
	public String translateValueForDB(String fieldName, Integer value) {
		return PREFIX+value;
	}

}
