/*
 * Stores a set of strings as comma-joined text and splits it back into a HashSet, so element order
 * is not kept across a round trip.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StringSetDataAccessType extends DataAccessType<Set<String>> {
	
	
	@Override
	public String translateValueForDB(final String fieldName, final Set<String> value) {
		// Null or empty sets become an empty string, which also keeps setLength below from going
		// negative.
		if (null == value || value.isEmpty()) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		
		for (String s : value)
			sb.append(s).append(",");
		
		sb.setLength(sb.length()-1);
		
		return sb.toString();
	}
	
	@Override
	public Set<String> translateValueForModel(String fieldName, String value) {
		if (null == value || value.length() == 0) {
			return Collections.emptySet();
		}
		
		String[] split = value.split(",");
		
		Set<String> set = new HashSet<String>();
		// Duplicates collapse, so a,b,a reads back as a set holding a and b.
		set.addAll(Arrays.asList(split));
		
		return set;
	}
}
