/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Carries the system's new connection info, host:port. */
public class TSSystemConnectionInfoEvent {

	private final String connectionInfo;

	public TSSystemConnectionInfoEvent(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public String getConnectionInfo() {
		return connectionInfo;
	}
}
