/*
 * Connects to the lab system and checks the phones screen as a user sees it. It covers both
 * tables' rows, which rows can be ticked, how cells render, the warnings some ticks raise, twin
 * ticking in the RTX table, and Refresh. It ends with Cancel, leaving the program disconnected on
 * the connect card.
 */
package com.welvotor.phoneupgrade.it;

import static com.welvotor.phoneupgrade.it.PhonesScreen.rows;
import static com.welvotor.phoneupgrade.it.PhonesScreen.tables;
import static com.welvotor.phoneupgrade.it.PhonesScreen.tick;
import static com.welvotor.phoneupgrade.it.PhonesScreen.ticked;
import static com.welvotor.phoneupgrade.it.SwingDriver.answer;
import static com.welvotor.phoneupgrade.it.SwingDriver.button;
import static com.welvotor.phoneupgrade.it.SwingDriver.click;
import static com.welvotor.phoneupgrade.it.SwingDriver.message;
import static com.welvotor.phoneupgrade.it.SwingDriver.onEdt;
import static com.welvotor.phoneupgrade.it.SwingDriver.showsText;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitForDialog;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

/**
 * The phones screen against the lab's phone system and phone devices, before any upgrade (the
 * failsafe run order is alphabetical, so UpgradeIT comes later).
 */
public class PhoneListIT {

	@Test
	public void registeredPhonesAreListedWithTheVersionsTheyAnswer() throws Exception {
		JFrame frame = PhonesScreen.connectToLab();
		JTable lg = tables(frame).get(0);
		JTable rtx = tables(frame).get(1);
		// Versions arrive after the rows are listed, so the test waits until the first row of each
		// table ends with its version.
		waitUntil("the versions", () -> rows(rtx).get(0).endsWith(" 1.4") && rows(lg).get(0).endsWith(" 2.1"));
		// Phone 108 has no version, so its joined row ends in a blank after the MAC.
		assertEquals(List.of(
				"101 Alice Adams LG_NORTEL_8830 10.77.0.11 0011AA000001 2.1",
				"102 Bob Brown LG_NORTEL_8815 10.77.0.12 0011AA000002 2.3",
				"103 Carol O'Hara LG_NORTEL_8830 10.77.0.13 0011AA000003 2.0",
				"108 Hank Hill LG_NORTEL_8815 10.77.0.18 0011AA000008 "), rows(lg));
		// The two RTX rows share one IP and MAC, which is what makes them twins below.
		assertEquals(List.of(
				"104 Dan Davis RTX_3080 10.77.0.14 0011AA000004 1.4",
				"105 Eve Evans RTX_3080 10.77.0.14 0011AA000004 1.4"), rows(rtx));
		// Row 1 is phone 102 at 2.3, the bundled version, so its tick cell is not editable.
		assertFalse("a phone at the bundled version can't be ticked", onEdt(() -> lg.isCellEditable(1, 0)));
		// prepareRenderer runs the cell's renderer, so the text is what the screen draws. Row 3,
		// column 7 is phone 108's empty version.
		assertEquals("no version shows NO_VERSION", message("NO_VERSION"),
				onEdt(() -> ((JLabel) lg.prepareRenderer(lg.getCellRenderer(3, 7), 3, 7)).getText()));
		// Row 2, column 3 is Carol's last name; the apostrophe must show unchanged.
		assertEquals("a name shows as it is", "O'Hara", onEdt(() -> ((JLabel) lg.prepareRenderer(lg.getCellRenderer(2, 3), 2, 3)).getText()));

		click(onEdt(() -> button(frame, "UPGRADE_BUTTON")));
		// Upgrade with nothing ticked answers NO_PHONES_SELECTED.
		answer(waitForDialog("NO_PHONES_SELECTED"), "CLOSE_BUTTON");

		// the external phone and the phone without a version warn; ticking an RTX handset ticks its twin
		tick(lg, 2, true);
		// Phones 103 and 108 each raise SAME_LAN_WARNING. Their ticks stay after Close, as the
		// check further down shows.
		answer(waitForDialog("SAME_LAN_WARNING"), "CLOSE_BUTTON");
		tick(lg, 3, true);
		answer(waitForDialog("SAME_LAN_WARNING"), "CLOSE_BUTTON");
		// Ticking one RTX handset also ticks the other handset with the same MAC.
		tick(rtx, 0, true);
		waitUntil("the twin ticked", () -> ticked(rtx, 1));
		// Unticking either twin unticks both.
		tick(rtx, 1, false);
		waitUntil("both unticked", () -> !ticked(rtx, 0));
		assertTrue(ticked(lg, 2) && ticked(lg, 3));

		// Refresh reloads the list from the phone system
		click(onEdt(() -> button(frame, "REFRESH_LIST_BUTTON")));
		// After the reload, the LG table again has four rows and row 2 is no longer ticked, so
		// Refresh dropped the earlier ticks.
		waitUntil("the reloaded list", () -> tables(frame).size() == 2 && !ticked(tables(frame).get(0), 2) && rows(tables(frame).get(0)).size() == 4);

		click(onEdt(() -> button(frame, "CANCEL_BUTTON")));
		waitUntil("the connect screen", () -> showsText(frame, message("AUTO_DISCOVERY_INFO")));
		assertFalse(PhoneUpgradeMain.getCommunicationManager().isConnected());
	}
}
