/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Told of the sequence events that a system reports while it runs an asynchronous command. */
public interface TSSequenceObserver {

	void sequenceEvent(String sequenceId, String data);
}
