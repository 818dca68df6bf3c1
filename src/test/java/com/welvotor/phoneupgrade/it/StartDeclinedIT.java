/*
 * Checks that No ends the program at each start-up question. The first is the port question,
 * raised by holding PhoneUpgradeMain.TFTP_PORT before start. The second is raised while StartIT's
 * management software process runs. Each time the main thread must end and the main frame must be
 * disposed.
 */
package com.welvotor.phoneupgrade.it;

import com.welvotor.phoneupgrade.PhoneUpgradeMain;


import static com.welvotor.phoneupgrade.it.SwingDriver.WAIT;
import static com.welvotor.phoneupgrade.it.SwingDriver.answer;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitForDialog;
import static com.welvotor.phoneupgrade.it.StartIT.portTaken;
import static com.welvotor.phoneupgrade.it.StartIT.startManagementSoftware;
import static com.welvotor.phoneupgrade.it.StartIT.startProgram;
import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

/** Declining either start-up question ends the program. */
public class StartDeclinedIT {

	@Test
	public void noEndsTheProgramAtEitherQuestion() throws Exception {
		// The socket holds the port before start, which makes the program ask. It is closed only
		// after the first check, so the second start finds the port free.
		DatagramSocket taken = new DatagramSocket(PhoneUpgradeMain.TFTP_PORT);
		Thread main = startProgram();
		answer(waitForDialog("TFTP_PORT_ERROR", 69), "NO_BUTTON");
		main.join(WAIT);
		assertFalse(main.isAlive());
		assertFalse(PhoneUpgradeMain.getMainFrame().isDisplayable());
		taken.close();

		Process software = startManagementSoftware();
		try {
			main = startProgram();
			answer(waitForDialog("SHUT_DOWN_SOFTWARE_FIRST"), "NO_BUTTON");
			main.join(WAIT);
			assertFalse(main.isAlive());
			assertFalse(PhoneUpgradeMain.getMainFrame().isDisplayable());
			// After the second No, the TFTP port must be free again.
			assertFalse("disposing stopped the TFTP server", portTaken(PhoneUpgradeMain.TFTP_PORT));
		} finally {
			software.destroy();
		}
	}
}
