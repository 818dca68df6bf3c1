/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Told when an address that was to be detected does not answer as a system. */
public interface TSInvalidConnectionPointsObserver {

	void invalidConnectionPointsListChanged();
}
