/*
 * Stores a Boolean inverted: true is written as "0" and false as "1", and only exactly "0" reads
 * back as true.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class NegatedBooleanDataAccessType extends DataAccessType<Boolean> {

	@Override
	public Boolean translateValueForModel(String fieldName, String value) {
		return "0".equals(value);
	}

	@Override
	public String translateValueForDB(String fieldName, Boolean value) {
		return value ? "0" : "1";
	}

}
