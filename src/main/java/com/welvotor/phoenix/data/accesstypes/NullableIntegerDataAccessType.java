/*
 * Stores an Integer as decimal text, reading null or empty text as 0 without logging.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

public class NullableIntegerDataAccessType extends DataAccessType<Integer> {
	
	@Override
	public Integer translateValueForModel(String fieldName, String value) {
		if(null == value || value.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			// Other unparseable text is logged and also read as 0, so a stored 0 and bad data give
			// the same result.
			logger.error("Could not parse integer from: " + value, e);
			return 0;
		}
	}
	
	@Override
	public String translateValueForDB(String fieldName, Integer value) {
		return String.valueOf(value);
	}
}
