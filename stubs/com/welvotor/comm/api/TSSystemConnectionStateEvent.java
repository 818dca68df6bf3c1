/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Carries whether the system answers. */
public class TSSystemConnectionStateEvent {

	private final boolean connectionState;

	public TSSystemConnectionStateEvent(boolean connectionState) {
		this.connectionState = connectionState;
	}

	public boolean getConnectionState() {
		return connectionState;
	}
}
