/*
 * Stores a list of constants of the enum class given at construction as their names joined by
 * commas. It rebuilds the list by looking up each name in turn.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class EnumListDataAccessType extends DataAccessType<List> {

	private static final String SPLIT_STR = ",";

	/**
	 * Messages from this class go to a logger under its own class name.
	 */
	private static Log logger = LogFactory.getLog(EnumListDataAccessType.class);



	@SuppressWarnings("rawtypes")
	private Class enumClass;
	
	public EnumListDataAccessType(Class enumClass) {
		this.enumClass = enumClass;
	}
	
	@Override
	public List translateValueForModel(String fieldName, String value) {
		
		List<Enum<?>> list = new ArrayList<Enum<?>>();
		
		String[] split = value.split(SPLIT_STR);

		// A name that fails lookup is logged and skipped, so the remaining names still load. An
		// empty string splits into one empty piece, which fails, so the result is an empty list.
		for (String s : split) {

			try {
				list.add(Enum.valueOf(enumClass, s));
			} catch (Exception e) {
				logger.error("Failed to add enum value " + s, e);
			}
			
		}
		
		return list;
	}

	@Override
	public String translateValueForDB(String fieldName, List value) {

		if (value == null)
			return "";

		StringBuilder sb = new StringBuilder();
		
		for (Object o : value)
			sb.append(o.toString()).append(SPLIT_STR);
		
		// Removes the final comma. For constants A and B the builder holds A,B, and ends as A,B.
		if (sb.length() > 0)
			sb.setLength(sb.length()-1);
		
		return sb.toString();
		
	}
}
