/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

/** Told of changes to one system's connection. */
public interface TSSystemObserver {

	void systemChanged(TSSystem system, TSSystemConnectionTypeEvent event);

	void systemChanged(TSSystem system, TSSystemConnectionDiscoveryMethodEvent event);

	void systemChanged(TSSystem system, TSSystemConnectionInfoEvent event);

	void systemChanged(TSSystem system, TSSystemConnectionStateEvent event);
}
