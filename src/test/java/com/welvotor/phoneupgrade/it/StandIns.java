/*
 * Starts PhoneSystemStandIn servers in the test's JVM, each on a free port. Each one uses a
 * temporary copy of stubs/phone-system.xml, with the first match of a regular expression replaced.
 */
package com.welvotor.phoneupgrade.it;

import com.welvotor.standin.PhoneSystemStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Phone-system stand-ins that a test starts in its own JVM, on loopback. */
public class StandIns {

	public static final File DATA = new File("stubs/phone-system.xml");
	public static final String PASSWORD = "1234";

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts a stand-in on a free port over the lab's data with one text replaced. */
	public static PhoneSystemStandIn start(String text, String replacement) throws Exception {
		File data = File.createTempFile("phone-system", ".xml");
		data.deleteOnExit();
		// replaceFirst treats text as a regular expression. start() passes "", which matches at
		// the very beginning and inserts nothing, so the data stays unchanged.
		Files.writeString(data.toPath(), Files.readString(DATA.toPath()).replaceFirst(text, replacement));
		PhoneSystemStandIn standIn = new PhoneSystemStandIn(data, freePort());
		standIn.start();
		return standIn;
	}

	public static PhoneSystemStandIn start() throws Exception {
		return start("", "");
	}
}
