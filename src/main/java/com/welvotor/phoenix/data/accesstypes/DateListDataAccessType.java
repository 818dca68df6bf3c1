/*
 * Stores a list of dates as comma-separated text, each entry in the same MONTH/_DAY/_YEAR pattern,
 * and parses it back entry by entry.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateListDataAccessType extends DataAccessType<List<Date>> {

	private SimpleDateFormat dateFormat;
	
	public DateListDataAccessType() {
		dateFormat = new SimpleDateFormat("'MONTH'MM'_DAY'dd'_YEAR'yy");
	}
	
	@Override
	public List<Date> translateValueForModel(String fieldName, String value) {
		List<Date> date = new ArrayList<Date>();
		try {
			for (String s : value.split(",")) {
				// Empty pieces from doubled commas are skipped. A parse failure ends the loop, so
				// the list keeps only the dates before the bad entry.
				if (s.length() != 0)
					date.add(dateFormat.parse(s));
			}
		} catch (ParseException e) {
			logger.error("Failed to parse date: " + value, e);
		}
		return date;
	}

	@Override
	public String translateValueForDB(String fieldName, List<Date> value) {
		StringBuilder sb = new StringBuilder();
		for (Date date : value) {
			sb.append(dateFormat.format(date));
			sb.append(",");
		}
		// Drops the trailing comma. An empty list leaves the builder empty and yields an empty
		// string.
		if (sb.length() > 1)
			sb.setLength(sb.length()-1);
		return sb.toString();
	}
}
