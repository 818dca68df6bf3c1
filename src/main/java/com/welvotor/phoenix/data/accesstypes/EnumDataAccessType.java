/*
 * Maps values of the enum class given at construction to their constant names and back.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

@SuppressWarnings("unchecked")
public class EnumDataAccessType extends DataAccessType {

	@SuppressWarnings("rawtypes")
	private Class enumClass;
	
	public EnumDataAccessType(Class enumClass) {
		this.enumClass = enumClass;
	}
	
	@Override
	public Object translateValueForModel(String fieldName, String value) {
		try {
			// Unknown names and null input both throw inside valueOf, and either case ends up as a
			// null result.
			return Enum.valueOf(enumClass, value);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String translateValueForDB(String fieldName, Object value) {
		// A null value is written as an empty string.
		if (value == null)
			value = "";
		return value.toString();
	}

}
