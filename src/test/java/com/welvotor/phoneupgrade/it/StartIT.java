/*
 * Tests start-up by running the program's main on its own thread while a socket of the test holds
 * the TFTP port and a process with the management software's executable name is running. Each
 * retry dialog is answered once while its cause remains, to prove the program asks again. The
 * cause is then removed and the dialog answered again. Afterwards the main thread must have
 * returned, the program must hold port 69 itself, and the main frame must show the bundled
 * firmware versions and the program version.
 */
package com.welvotor.phoneupgrade.it;

import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import static com.welvotor.phoneupgrade.it.SwingDriver.WAIT;
import static com.welvotor.phoneupgrade.it.SwingDriver.answer;
import static com.welvotor.phoneupgrade.it.SwingDriver.message;
import static com.welvotor.phoneupgrade.it.SwingDriver.showsText;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitForDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.Test;

/** Start-up: the TFTP port check, the management software check and the connect card. */
public class StartIT {

	/** A process whose executable is named like the phone system's management software. */
	static Process startManagementSoftware() throws Exception {
		Path dir = Files.createTempDirectory("ts");
		Path exe = dir.resolve(PhoneUpgradeMain.TS_SOFTWARE_EXE);
		// Copying /bin/sleep under PhoneUpgradeMain.TS_SOFTWARE_EXE gives a real process with that
		// executable name, and the argument 120 keeps it alive for two minutes, which is longer
		// than the test runs.
		Files.copy(new File("/bin/sleep").toPath(), exe);
		exe.toFile().setExecutable(true);
		return new ProcessBuilder(exe.toString(), "120").start();
	}

	static Thread startProgram() {
		Thread main = new Thread(() -> PhoneUpgradeMain.main(new String[0]), "program main");
		main.start();
		return main;
	}

	static boolean portTaken(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return false;
		} catch (Exception e) {
			// Only a BindException counts as the port being in use; any other exception on opening
			// the socket counts as not taken.
			return e instanceof BindException;
		}
	}

	@Test
	public void startAsksAgainUntilThePortIsFreeAndTheManagementSoftwareHasGone() throws Exception {
		DatagramSocket taken = new DatagramSocket(PhoneUpgradeMain.TFTP_PORT);
		Process software = startManagementSoftware();
		try {
			Thread main = startProgram();

			// This first answer comes while the port is still held, so the same dialog must appear
			// again; that second dialog stays open until the socket is closed, and only then is it
			// answered.
			answer(waitForDialog("TFTP_PORT_ERROR", 69), "YES_BUTTON");
			JDialog portError = waitForDialog("TFTP_PORT_ERROR", 69);
			taken.close();
			answer(portError, "YES_BUTTON");

			answer(waitForDialog("SHUT_DOWN_SOFTWARE_FIRST"), "YES_BUTTON");
			JDialog softwareRunning = waitForDialog("SHUT_DOWN_SOFTWARE_FIRST");
			software.destroy();
			software.waitFor();
			answer(softwareRunning, "YES_BUTTON");
			// join gives up after WAIT (60 seconds), so the assertion after it fails if main is
			// still stuck in a dialog or has not finished starting up.
			main.join(WAIT);
			assertFalse(main.isAlive());
		} finally {
			// Closing a DatagramSocket a second time and destroying a process that has already
			// ended both do nothing, so cleanup covers whichever step threw.
			taken.close();
			software.destroy();
		}
		// The test's own socket is closed by now, so a taken port here means the program bound it.
		assertTrue("the TFTP server listens on port 69", portTaken(PhoneUpgradeMain.TFTP_PORT));
		assertTrue(PhoneUpgradeMain.getMainFrame().isShowing());
		assertTrue(showsText(PhoneUpgradeMain.getMainFrame(), message("BUNDLED_FIRMWARE_VERSION_MESSAGE", "2.3", "1.6")));
		assertTrue(showsText(PhoneUpgradeMain.getMainFrame(), message("VERSION", "1.0")));
	}
}
