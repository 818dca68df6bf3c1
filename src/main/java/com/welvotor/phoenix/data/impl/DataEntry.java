package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractEntry;

/**
 * DataEntry
 * <p>
 * Represents a system entry.
 * <p>
 * @see com.welvotor.phoenix.data.AbstractBunch
 */
public class DataEntry
extends AbstractEntry
{
	
	//---------------------------------------------------------------------------------
	//Instance Fields
	//---------------------------------------------------------------------------------
	/** Flag that indicates whether this entry goes directly to the box or not */
	private boolean directToBox = false;
	
	
	//---------------------------------------------------------------------------------
	//Constructors
	//---------------------------------------------------------------------------------
	/**
	 * 
	 * @param path Not null
	 */
	public DataEntry( String path ) {
		super( path );
	}
	
	
	//---------------------------------------------------------------------------------
	//Instance Methods
	//---------------------------------------------------------------------------------
	/** @return whether the value should go directly to the box or to a staging area */
	public boolean isDirectToBox() {
		return directToBox;
	}


	/**
	 * Sets whether the value should go directly to the box
	 * @param directToBox
	 */
	public void setDirectToBox(boolean directToBox) {
		this.directToBox = directToBox;
	}
	
	/**
	 * Sets a path for an entry. Transforms the path in a way reminiscent to xpath<br><br>
	 * 
	 * Removes [] brackets if provided in the path<br>
	 * Rejects paths containing \ characters<br>
	 * Adds a forward slash at the beginning of the path<br>
	 * 
	 * @param path Not null
	 */
	@Override
	protected void setPath( String path ) {
		// Only empty bracket pairs are removed, so "db/box[]/x" becomes "db/box/x" while an
		// indexed "box[2]" is kept.
		if ( path.contains("[]") ) {
			path = path.replaceAll("\\[\\]", "");
		}
		// Checked after the brackets are removed; a backslash throws rather than being stripped.
		if ( path.contains("\\") ) {
			throw new UnsupportedOperationException("Cannot create DataEntry with '\\' in the path: " + path );
		}
		// "db/System" becomes "/db/System"; a path already starting with a slash is unchanged.
		if ( !path.startsWith("/") ) {
			path = "/" + path;
		}
		super.setPath(path);
	}
	
	/** @return request type 0 (data request) */
	@Override
	public int getRequestType() {
		return 0;
	}
	
	@Override
	public String toString() {
		// Shows the value, whereas command entries show their response.
		StringBuilder builder = new StringBuilder( getPath() );
		
		builder.append("=");
		builder.append(getValue());
		
		return builder.toString();
	}
	
	@Override
	public DataEntry clone() {
		// Copies only the path and parameters. The value and directToBox are not copied, so the
		// clone starts with directToBox false.
		DataEntry entry = new DataEntry( getPath() );
		
		for ( String key : getParamters().keySet() ) {
			if ( getParamters().get( key ) != null ) {
				// Keys and values are copied into new String objects, and null values are kept as
				// null.
				entry.getParamters().put( new String(key), new String( getParamters().get(key)) );
			}
			else {
				entry.getParamters().put( new String(key), null );
			}
		}
		
		return entry;
	}
}
