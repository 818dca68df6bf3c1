/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Told of each system that auto-discovery finds. */
public interface TSSystemsManagerObserver {

	void systemDiscovered(TSSystem system);
}
