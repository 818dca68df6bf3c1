/*
 * Converts dates to and from text built from the literal MONTH, a two-digit month, the literal
 * _DAY, a two-digit day, the literal _YEAR and a two-digit year. One formatter is built per
 * instance and used for both directions.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDataAccessType extends DataAccessType<Date> {

	private SimpleDateFormat dateFormat;
	
	public DateDataAccessType() {
		dateFormat = new SimpleDateFormat("'MONTH'MM'_DAY'dd'_YEAR'yy");
	}
	
	@Override
	public Date translateValueForModel(String fieldName, String value) {
		try {
			return dateFormat.parse(value);
		} catch (ParseException e) {
			logger.error("Failed to parse date: " + value, e);
			// Text that does not match the pattern is logged and read as null instead of throwing.
			return null;
		}
	}

	@Override
	public String translateValueForDB(String fieldName, Date value) {
		return dateFormat.format(value);
	}
}
