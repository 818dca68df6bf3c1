/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** One step of a request: a request type, a database path and its parameters. */
public class TSRequestStep {

	private final int type;
	private final String path;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public TSRequestStep(int type, String path) {
		this.type = type;
		this.path = path;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public int getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
