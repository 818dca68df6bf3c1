package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractBunch;

/**
 * DataBunch
 * <p>
 * Responsible for creating and keeping track of data entries
 * <p>
 * @see com.welvotor.phoenix.data.AbstractBunch
 * @see com.welvotor.phoenix.data.impl.DataEntry
 */

public class DataBunch
extends AbstractBunch<DataEntry>
{
	/**
	 * Returns the stored entry for the path if one exists. Otherwise it returns a new DataEntry
	 * that this method does not store.
	 */
	@Override
	public DataEntry createEntry(String path) {
		if ( get(path) != null ) {
			return get(path);
		}
		else {
			return new DataEntry( path );			
		}
	}
}
