/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Carries how the system was found. */
public class TSSystemConnectionDiscoveryMethodEvent {

	private final String discoveryMethod;

	public TSSystemConnectionDiscoveryMethodEvent(String discoveryMethod) {
		this.discoveryMethod = discoveryMethod;
	}

	public String getDiscoveryMethod() {
		return discoveryMethod;
	}
}
