/*
 * Passes string values through unchanged in both directions.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class StringDataAccessType extends DataAccessType<String> {
	
	@Override
	public String translateValueForModel(String fieldName, String value) {
		return value;
	}
	
	@Override
	public String translateValueForDB(String fieldName, String value) {
		return value;
	}
}
