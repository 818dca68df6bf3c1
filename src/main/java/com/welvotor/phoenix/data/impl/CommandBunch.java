package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractBunch;

/**
 * CommandBunch
 * <p>
 * Responsible for creating and keeping track of command entries. Creates pass-through
 * command entries. 
 * <p>
 * @see com.welvotor.phoenix.data.AbstractBunch
 * @see com.welvotor.phoenix.data.DataManager
 * @see com.welvotor.phoenix.data.impl.CommandEntry
 */
public class CommandBunch
extends AbstractBunch<CommandEntry>
{
	/**
	 * Returns the stored entry for the path if one exists. Otherwise it returns a new CommandEntry
	 * that this method does not store, so repeated calls for an unknown path give separate
	 * instances.
	 */
	@Override
	public CommandEntry createEntry(String path) {
		if ( get(path) != null ) {
			return get(path);
		}
		else {
			return new CommandEntry( path );
		}
	}
}
