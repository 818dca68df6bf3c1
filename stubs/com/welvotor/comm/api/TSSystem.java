/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/** A phone system at an IP address and port. Each request opens a connection of its own. */
public class TSSystem {

	/** How long a connection attempt and a silent answer may take, in milliseconds. */
	static final int CONNECT_TIMEOUT = 3000;
	static final int READ_TIMEOUT = 60000;

	private final String host;
	private final int port;
	private final long systemID;
	private TSSystemObserver systemObserver;
	/** Whether the system answered the last probe; changes are told to the observer. */
	private boolean answering = true;

	TSSystem(String host, int port, long systemID) {
		this.host = host;
		this.port = port;
		this.systemID = systemID;
	}

	public String getConnectionInfo() {
		return host + ":" + port;
	}

	public String getConnectionType() {
		return "CONNTYPE_IP";
	}

	public long getSystemID() {
		return systemID;
	}

	public void setSystemObserver(TSSystemObserver systemObserver) {
		this.systemObserver = systemObserver;
	}

	/** Connections last one request each, so there is no session to close. */
	public void disconnectSystem() {
	}

	/** Records whether the system answers and tells the observer when that changes. */
	void setAnswering(boolean nowAnswering) {
		TSSystemObserver observer = systemObserver;
		if (answering != nowAnswering) {
			answering = nowAnswering;
			if (observer != null) {
				observer.systemChanged(this, new TSSystemConnectionStateEvent(nowAnswering));
			}
		}
	}

	/**
	 * Asks the system at host:port for its system ID.
	 * @return the ID, or null when nothing there answers as a system
	 */
	static Long probe(String host, int port) {
		try (Socket socket = open(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(TSWire.PROBE);
			out.flush();
			return new DataInputStream(socket.getInputStream()).readLong();
		} catch (IOException e) {
			return null;
		}
	}

	/** Asks this system's address for its system ID; null when nothing answers. */
	Long probe() {
		return probe(host, port);
	}

	private static Socket open(String host, int port) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
		return socket;
	}

	/**
	 * Sends the request and waits for its response. When the system can't be reached, every
	 * step carries an error status and an "error" parameter.
	 */
	public TSResponse sendRequestSynchronous(TSRequest request) {
		try (Socket socket = open(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(TSWire.REQUEST);
			out.writeInt(request.getSteps().size());
			for (TSRequestStep step : request.getSteps()) {
				out.writeInt(step.getType());
				TSWire.writeString(out, step.getPath());
				out.writeInt(step.getParameters().size());
				for (Map.Entry<String, String> parameter : step.getParameters().entrySet()) {
					TSWire.writeString(out, parameter.getKey());
					TSWire.writeString(out, parameter.getValue());
				}
			}
			TSWire.writeBytes(out, upload(request));
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			int kind;
			while ((kind = in.readInt()) == TSWire.EVENT) {
				String sequenceId = TSWire.readString(in);
				String data = TSWire.readString(in);
				if (request.getSequenceObserver() != null) {
					request.getSequenceObserver().sequenceEvent(sequenceId, data);
				}
			}
			if (kind != TSWire.RESPONSE) {
				throw new IOException("Unexpected message " + kind);
			}
			TSResponse response = new TSResponse(in.readInt(), TSWire.readString(in));
			int stepCount = in.readInt();
			for (int i = 0; i < stepCount; i++) {
				TSResponseStep step = new TSResponseStep(in.readInt());
				int parameterCount = in.readInt();
				for (int j = 0; j < parameterCount; j++) {
					step.addParameter(TSWire.readString(in), TSWire.readString(in));
				}
				response.addStep(step);
			}
			download(request, TSWire.readBytes(in));
			return response;
		} catch (IOException e) {
			TSResponse response = new TSResponse(-1, e.toString());
			for (int i = 0; i < request.getSteps().size(); i++) {
				TSResponseStep step = new TSResponseStep(-1);
				step.addParameter("error", "Could not reach " + getConnectionInfo() + ": " + e.getMessage());
				response.addStep(step);
			}
			return response;
		}
	}

	/** The bytes to upload: the request's input stream or, with none, the file named by "path". */
	private static byte[] upload(TSRequest request) throws IOException {
		if (request.getUploadInputStream() != null) {
			return TSWire.readAll(request.getUploadInputStream());
		}
		String path = pathParameter(request, 6);
		if (path == null) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			return TSWire.readAll(in);
		}
	}

	/** Hands downloaded bytes to the request's output stream or, with none, the file "path". */
	private static void download(TSRequest request, byte[] bytes) throws IOException {
		if (bytes == null) {
			return;
		}
		if (request.getDownloadOutputStream() != null) {
			TSWire.writeAll(request.getDownloadOutputStream(), bytes);
			return;
		}
		String path = pathParameter(request, 7);
		if (path != null) {
			try (OutputStream out = new FileOutputStream(path)) {
				TSWire.writeAll(out, bytes);
			}
		}
	}

	private static String pathParameter(TSRequest request, int type) {
		for (TSRequestStep step : request.getSteps()) {
			if (step.getType() == type && step.getParameters().get("path") != null) {
				return step.getParameters().get("path");
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getConnectionInfo();
	}
}
