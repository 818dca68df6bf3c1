/*
 * Stores an Integer as its decimal text and parses it back.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class IntegerDataAccessType extends DataAccessType<Integer> {
	
	@Override
	public Integer translateValueForModel(String fieldName, String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			logger.error("Could not parse integer from: " + value, e);
			return 0;
		}
	}
	
	@Override
	public String translateValueForDB(String fieldName, Integer value) {
		return String.valueOf(value);
	}
	
}
