/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A request of one or more steps, sent as a whole by TSSystem.sendRequestSynchronous. */
public class TSRequest {

	private final List<TSRequestStep> steps = new ArrayList<TSRequestStep>();
	private TSSequenceObserver sequenceObserver;
	private OutputStream downloadOutputStream;
	private InputStream uploadInputStream;

	public static TSRequest createRequest() {
		return new TSRequest();
	}

	public TSRequestStep addRequestStep(int type, String path) {
		TSRequestStep step = new TSRequestStep(type, path);
		steps.add(step);
		return step;
	}

	public List<TSRequestStep> getSteps() {
		return steps;
	}

	public void setSequenceObserver(TSSequenceObserver sequenceObserver) {
		this.sequenceObserver = sequenceObserver;
	}

	public TSSequenceObserver getSequenceObserver() {
		return sequenceObserver;
	}

	public void setDownloadOutputStream(OutputStream downloadOutputStream) {
		this.downloadOutputStream = downloadOutputStream;
	}

	public OutputStream getDownloadOutputStream() {
		return downloadOutputStream;
	}

	public void setUploadInputStream(InputStream uploadInputStream) {
		this.uploadInputStream = uploadInputStream;
	}

	public InputStream getUploadInputStream() {
		return uploadInputStream;
	}
}
