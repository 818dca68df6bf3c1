/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Carries the type of the system's connection, such as CONNTYPE_IP. */
public class TSSystemConnectionTypeEvent {

	private final String connectionType;

	public TSSystemConnectionTypeEvent(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getConnectionType() {
		return connectionType;
	}
}
