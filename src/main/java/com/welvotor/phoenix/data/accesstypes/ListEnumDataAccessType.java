/*
 * Stores a list of constants of the enum class given at construction as comma-joined names.
 * Reading is all-or-nothing: one bad name voids the whole list.
 */
package com.welvotor.phoenix.data.accesstypes;

import com.welvotor.phoenix.data.DataAccessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public class ListEnumDataAccessType extends DataAccessType<List>
{
	@SuppressWarnings("rawtypes")
	private Class enumClass;

	private static final String SEPARATOR = ",";

	public ListEnumDataAccessType(final Class enumClass)
	{
		this.enumClass = enumClass;
	}

	@Override
	public List translateValueForModel(final String fieldName,
			final String value)
	{
		// Null text yields an empty list that cannot be modified.
		if (null == value)
		{
			return Collections.emptyList();
		}
		final List list = new ArrayList();
		final String[] values = value.split(SEPARATOR);

		for (final String v : values)
		{
			try
			{
				list.add(Enum.valueOf(this.enumClass, v));
			}
			catch (final Exception e)
			{
				// One name that fails lookup makes the whole result null. An empty string splits
				// into a single empty name, so it also gives null.
				return null;
			}
		}
		return list;
	}

	@Override
	public String translateValueForDB(final String fieldName,
			final List values)
	{
		final StringBuilder sb = new StringBuilder();

		if (values != null)
		{
			for (final Object o : values)
			{
				sb.append(o.toString()).append(SEPARATOR);
			}
		}

		// Trims the trailing separator. Null or empty input leaves the builder empty and returns
		// an empty string.
		if (sb.length() > 1)
		{
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

}
