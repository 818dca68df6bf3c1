/*
 * Stores a Boolean as "1" or "0". Reading gives true only for exactly "1", so null or any other
 * text gives false.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class BooleanDataAccessType extends DataAccessType<Boolean> {

	@Override
	public Boolean translateValueForModel(String fieldName, String value) {
		return "1".equals(value);
	}

	@Override
	public String translateValueForDB(String fieldName, Boolean value) {
		return value ? "1" : "0";
	}
}
