package com.welvotor.phoneupgrade.it;

import static com.welvotor.phoneupgrade.it.PhonesScreen.connectTo;
import static com.welvotor.phoneupgrade.it.PhonesScreen.enterPassword;
import static com.welvotor.phoneupgrade.it.SwingDriver.answer;
import static com.welvotor.phoneupgrade.it.SwingDriver.button;
import static com.welvotor.phoneupgrade.it.SwingDriver.click;
import static com.welvotor.phoneupgrade.it.SwingDriver.find;
import static com.welvotor.phoneupgrade.it.SwingDriver.findAll;
import static com.welvotor.phoneupgrade.it.SwingDriver.message;
import static com.welvotor.phoneupgrade.it.SwingDriver.onEdt;
import static com.welvotor.phoneupgrade.it.SwingDriver.showsText;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitForDialog;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotor.comm.api.TSSystemsManager;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;
import com.welvotor.standin.PhoneSystemStandIn;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** The connect screen against phone-system stand-ins: discovery, addresses, password, firmware. */
public class ConnectIT {

	private static PhoneSystemStandIn system;
	private static JFrame frame;

	@BeforeClass
	public static void startProgram() throws Exception {
		system = StandIns.start();
		System.setProperty(TSSystemsManager.DISCOVERY_HOST_PROPERTY, "127.0.0.1");
		System.setProperty(TSSystemsManager.DISCOVERY_PORT_PROPERTY, String.valueOf(system.getPort()));
		PhoneUpgradeMain.main(new String[0]);
		frame = PhoneUpgradeMain.getMainFrame();
	}

	private static boolean connected() {
		return PhoneUpgradeMain.getCommunicationManager().isConnected();
	}

	private static boolean onConnectCard() {
		return showsText(frame, message("AUTO_DISCOVERY_INFO"));
	}

	@Test
	public void discoveredSystemConnectsWithTheRightPasswordAfterWrongOnes() throws Exception {
		@SuppressWarnings("unchecked")
		JComboBox<Object> systems = onEdt(() -> find(frame, JComboBox.class, c -> true));
		String info = "127.0.0.1:" + system.getPort();
		waitUntil("the stand-in in the discovered list", () -> systems.getItemCount() > 0 && info.equals(systems.getItemAt(0).toString()));
		onEdt(() -> {
			systems.setSelectedIndex(0);
			return null;
		});
		// The content pane is kept while it shows the connect card and is reused for the later
		// Connect clicks after each return to that card.
		Container connectCard = frame.getContentPane();

		// a wrong password offers a retry; Cancel disconnects and stays on the connect screen
		click(onEdt(() -> button(connectCard, "CONNECT_BUTTON")));
		JDialog password = waitForDialog("PASSWORD_HEADER");
		// "9999" differs from StandIns.PASSWORD, so it is a wrong password.
		enterPassword(password, "9999");
		waitUntil("the retry card", () -> showsText(password, message("RETRY_PASSWORD_LABEL")));
		answer(password, "CANCEL_BUTTON");
		waitUntil("the disconnect", () -> !connected());
		assertTrue(onConnectCard());

		// the third wrong password shows the failed card; Close disconnects
		click(onEdt(() -> button(connectCard, "CONNECT_BUTTON")));
		JDialog again = waitForDialog("PASSWORD_HEADER");
		// The first two wrong passwords each end on the retry card, where Retry brings back the
		// password card. The third ends on the failed card instead.
		for (int attempt = 1; attempt <= 3; attempt++) {
			if (attempt > 1) {
				click(onEdt(() -> button(again, "RETRY_BUTTON")));
				waitUntil("the password card", () -> showsText(again, message("PASSWORD_HEADER")));
			}
			enterPassword(again, "1111");
			// The header disappears once the program has answered this attempt, with either the
			// retry card or the failed card.
			waitUntil("an answer", () -> !showsText(again, message("PASSWORD_HEADER")));
		}
		assertTrue(showsText(again, message("INVALID_PASSWORD_LABEL")));
		answer(again, "CLOSE_BUTTON");
		waitUntil("the disconnect", () -> !connected());
		assertTrue(onConnectCard());

		// the right one opens the phones screen
		click(onEdt(() -> button(connectCard, "CONNECT_BUTTON")));
		enterPassword(waitForDialog("PASSWORD_HEADER"), StandIns.PASSWORD);
		// The connect card has no table, so a showing JTable marks the phones screen.
		waitUntil("the phones screen", () -> !findAll(frame, JTable.class, JTable::isShowing).isEmpty());
		assertTrue(connected());
		// Cancel on the phones screen disconnects and returns to the connect card.
		click(onEdt(() -> button(frame, "CANCEL_BUTTON")));
		waitUntil("the connect screen", ConnectIT::onConnectCard);
		assertFalse(connected());
	}

	@Test
	public void explicitConnectionFailsWhereNothingListensOrThePortIsNoNumber() throws Exception {
		// A port that was just freed has nothing listening, and "93x3" is not a number. Both
		// attempts end in COULD_NOT_CONNECT, naming the address as it was typed.
		String closedPort = String.valueOf(StandIns.freePort());
		connectTo(frame, "127.0.0.1", closedPort);
		answer(waitForDialog("COULD_NOT_CONNECT", "127.0.0.1:" + closedPort), "CLOSE_BUTTON");
		connectTo(frame, "127.0.0.1", "93x3");
		answer(waitForDialog("COULD_NOT_CONNECT", "127.0.0.1:93x3"), "CLOSE_BUTTON");
		assertFalse(connected());

		connectTo(frame, "127.0.0.1", String.valueOf(system.getPort()));
		enterPassword(waitForDialog("PASSWORD_HEADER"), StandIns.PASSWORD);
		waitUntil("the phones screen", () -> !findAll(frame, JTable.class, JTable::isShowing).isEmpty());
		click(onEdt(() -> button(frame, "CANCEL_BUTTON")));
		waitUntil("the connect screen", ConnectIT::onConnectCard);
	}

	@Test
	public void aSystemBelowTheMinimumFirmwareIsRefused() throws Exception {
		PhoneSystemStandIn old = StandIns.start("<firmwareVerMajor>FW_7<", "<firmwareVerMajor>FW_3<");
		try {
			connectTo(frame, "127.0.0.1", String.valueOf(old.getPort()));
			enterPassword(waitForDialog("PASSWORD_HEADER"), StandIns.PASSWORD);
			// The dialog shows the system's version as 3.00.000 and the minimum as 4.00.000.
			answer(waitForDialog("INVALID_FIRMWARE_VERSION", "3.00.000", "4.00.000"), "CLOSE_BUTTON");
			waitUntil("the disconnect", () -> !connected());
			assertTrue(onConnectCard());
		} finally {
			old.stop();
		}
	}
}
