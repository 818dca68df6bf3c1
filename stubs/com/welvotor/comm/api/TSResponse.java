/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.util.ArrayList;
import java.util.List;

/** The answer to a request: an overall status and one response step for each request step. */
public class TSResponse {

	private final int status;
	private final String statusMessage;
	private final List<TSResponseStep> steps = new ArrayList<TSResponseStep>();

	public TSResponse(int status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void addStep(TSResponseStep step) {
		steps.add(step);
	}

	public int getStepCount() {
		return steps.size();
	}

	public TSResponseStep getStep(int index) {
		return steps.get(index);
	}
}
