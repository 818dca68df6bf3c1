/*
 * Stand-in for the maker's communication library (com.welvotor.comm.api), which cannot be had.
 * Only the members the program calls; it talks to a phone system over the small TCP protocol of
 * TSWire (the README names this stand-in).
 */
package com.welvotor.comm.api;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Framing of the protocol between this library and a phone system. A connection carries one
 * message: an int kind, then for {@link #PROBE} nothing, for {@link #REQUEST} a request (steps,
 * then the upload's bytes). The system answers a probe with its system ID, and a request with
 * zero or more {@link #EVENT} frames followed by one {@link #RESPONSE} frame (the steps, then the
 * download's bytes). Strings are UTF-8 with an int length, -1 for null; byte blocks likewise.
 */
public final class TSWire {

	public static final int PROBE = 1;
	public static final int REQUEST = 2;
	public static final int EVENT = 3;
	public static final int RESPONSE = 4;

	private TSWire() {
	}

	public static void writeString(DataOutputStream out, String s) throws IOException {
		writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public static String readString(DataInputStream in) throws IOException {
		byte[] bytes = readBytes(in);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			out.write(bytes);
		}
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** Reads what is left of a stream; null for a null stream. */
	public static byte[] readAll(InputStream in) throws IOException {
		return in == null ? null : in.readAllBytes();
	}

	/** Writes bytes to a stream when both are there. */
	public static void writeAll(OutputStream out, byte[] bytes) throws IOException {
		if (out != null && bytes != null) {
			out.write(bytes);
		}
	}
}
