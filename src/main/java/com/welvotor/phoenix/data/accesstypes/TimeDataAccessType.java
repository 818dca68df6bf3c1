/*
 * Converts times of day to and from text such as 3:45:00 PM. Stored text is accepted with or
 * without seconds, and the AM/PM marker follows the default locale.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeDataAccessType extends DataAccessType<Date> {

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateFormatWithoutSeconds;
	
	public TimeDataAccessType() {
		dateFormat = new SimpleDateFormat("h:mm:ss a");
		dateFormatWithoutSeconds = new SimpleDateFormat("h:mm a");
	}
	
	@Override
	public Date translateValueForModel(String fieldName, String value) {
		try {
			// Tries the seconds format first. Text like 3:45 PM fails it and is then parsed by the
			// shorter format.
			return dateFormat.parse(value);
		} catch (ParseException e) {
			// fall back to the format without seconds
			try {
				return dateFormatWithoutSeconds.parse(value);
			} catch (ParseException e1) {
			// Text that neither format accepts is logged and read as null.
			logger.error("Failed to parse date: " + value, e1);
			return null;
			}
		}
	}

	@Override
	public String translateValueForDB(String fieldName, Date value) {
		// Writing always uses the seconds format, so a value read from 3:45 PM is written back as
		// 3:45:00 PM.
		return dateFormat.format(value);
	}
}
