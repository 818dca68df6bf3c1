/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The answer to one request step: a status (0 for success) and named parameters. */
public class TSResponseStep {

	private final int status;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public TSResponseStep(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public int getParameterCount() {
		return parameters.size();
	}

	public String getParameterName(int index) {
		List<String> names = new ArrayList<String>(parameters.keySet());
		return names.get(index);
	}

	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
