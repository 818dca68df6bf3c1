/*
 * Models a command request: it reports request type 3 and prints as path=response, showing the
 * reply from running it rather than the value sent.
 */
package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.AbstractEntry;

public class CommandEntry extends AbstractEntry {

	public CommandEntry(String path) {
		super(path);
	}

	/** @return 3 (command request) */
	@Override
	public int getRequestType() {
		return 3;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder( getPath() );
		builder.append("=");
		builder.append(getResponse());
		
		return builder.toString();
	}

}
