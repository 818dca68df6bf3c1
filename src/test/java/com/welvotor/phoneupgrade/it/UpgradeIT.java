/*
 * End-to-end upgrade test against lab phones reached through PhonesScreen.connectToLab. It ticks
 * rows in the two phone tables, starts the upgrade, and answers the dialogs the program raises
 * along the way. It then checks each phone's final status, the file transfers listed in the
 * details pane, the failed phone's error link, the reloaded versions and the shutdown. The steps
 * follow the order the program's screens require. Each wait polls through SwingDriver until the
 * screen reaches the expected state, and component reads go through onEdt.
 */
package com.welvotor.phoneupgrade.it;

import static com.welvotor.phoneupgrade.it.PhonesScreen.rows;
import static com.welvotor.phoneupgrade.it.PhonesScreen.tables;
import static com.welvotor.phoneupgrade.it.PhonesScreen.tick;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvotor.common.JHyperlink;
import com.welvotor.common.Task.TaskStatus;
import com.welvotor.phoneupgrade.PhoneInfo;
import com.welvotor.phoneupgrade.PhoneSelectPanel;
import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Upgrades in the lab: an LG-Nortel phone, an RTX base and a phone whose upgrade fails. */
public class UpgradeIT {

	/**
	 * Checks only the first endings.length rows, each of which must end in a space followed by the
	 * ending, so "2.1" matches "… 2.1" but not "… 12.1"; extra rows are ignored. Too few rows
	 * throws IndexOutOfBoundsException, which waitUntil treats as not yet.
	 */
	private static boolean versionsAre(JTable table, String... endings) throws Exception {
		List<String> rows = rows(table);
		for (int i = 0; i < endings.length; i++) {
			if (!rows.get(i).endsWith(" " + endings[i])) {
				return false;
			}
		}
		return true;
	}

	/** The files this JVM holds open. */
	private static List<String> openFiles() throws Exception {
		List<String> paths = new ArrayList<String>();
		// Each entry of /proc/self/fd is a link to whatever its descriptor refers to, and
		// getCanonicalPath follows it; on a system without that directory, listFiles returns null
		// and the loop throws NullPointerException.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			paths.add(fd.getCanonicalPath());
		}
		return paths;
	}

	private static String details(JFrame frame) throws Exception {
		// Text of the first JTextPane in tree order, read on the event thread.
		return onEdt(() -> findAll(frame, JTextPane.class, p -> true).get(0).getText());
	}

	@Test
	public void tickedPhonesAreUpgradedAndReportTheBundledVersion() throws Exception {
		JFrame frame = PhonesScreen.connectToLab();
		JTable lg = tables(frame).get(0);
		JTable rtx = tables(frame).get(1);
		waitUntil("the versions", () -> versionsAre(lg, "2.1") && versionsAre(rtx, "1.4"));
		PhoneSelectPanel phonesCard = onEdt(() -> find(frame, PhoneSelectPanel.class, p -> true));

		tick(lg, 0, true);
		tick(lg, 3, true);
		// After the two ticks in the first table the program shows a same-LAN warning, which is
		// closed here before the second table is ticked.
		answer(waitForDialog("SAME_LAN_WARNING"), "CLOSE_BUTTON");
		tick(rtx, 0, true);
		// The selection is a list of groups of phones; it is flattened into phones in selection
		// order, and that order is what the expected results below rely on.
		waitUntil("three groups ticked", () -> phonesCard.getSelectedPhoneInfoList().size() == 3);
		List<PhoneInfo> phones = new ArrayList<PhoneInfo>();
		phonesCard.getSelectedPhoneInfoList().forEach(phones::addAll);
		// The button is looked up on the event thread, but click only queues the press, so the
		// test is free to wait for the dialogs the upgrade opens.
		click(onEdt(() -> button(frame, "UPGRADE_BUTTON")));

		// the RTX base waits for the user to confirm the end of its firmware download, which the
		// user sees once the base has fetched its last file
		var confirmation = waitForDialog("RTX_UPGRADE_WAIT_INFO");
		// by then 108's upgrade has failed to download its configuration
		assertFalse("the failed download left its file open", openFiles().stream().anyMatch(path -> path.endsWith("/0011AA000008")));
		String lastFile = message("SENT_FILE_INFO", "rtx3080_handset.bin", "10.77.0.14");
		waitUntil("the last file", () -> details(frame).contains(lastFile));
		answer(confirmation, "DONE_BUTTON");
		// The upgrade-another button becomes enabled only once every selected phone has finished,
		// whether it succeeded or failed.
		waitUntil("the end of the upgrade", () -> onEdt(() -> button(frame, "UPGRADE_ANOTHER_BUTTON").isEnabled()));
		List<String> results = new ArrayList<String>();
		for (PhoneInfo phone : phones) {
			results.add(phone.getDisplayName() + " " + phone.getStatus() + " " + phone.getStatusMessage());
		}
		String complete = message("UPGRADE_COMPLETE_INFO");
		// The order is that of the flattened selection; the failed phone carries only the generic
		// failure text, and its detailed error is reached through the link below.
		assertEquals(List.of("101 DONE " + complete, "108 FAILED " + message("UPGRADE_FAILED_INFO"), "104 DONE " + complete,
				"105 DONE " + complete), results);
		assertFalse(phones.get(0).hasErrors());

		// the details list each file sent; the failed row's link shows its errors
		String details = details(frame);
		for (String file : List.of("0011AA000001", "boot.img", "lgn8830.img", "Config/0011AA000004.cfg", "DirList.txt",
				"rtx3080_base.bin", "rtx3080_handset.bin")) {
			// Files whose names start with 0011 or end in img are expected to have gone to the
			// first table's phone, and the rest to the second table's base; DirList.txt, for
			// example, is expected with the second address.
			assertTrue(file, details.contains(message("SENT_FILE_INFO", file, file.startsWith("0011") || file.endsWith("img") ? "10.77.0.11" : "10.77.0.14")));
		}
		assertEquals(TaskStatus.FAILED, phones.get(1).getStatus());
		JHyperlink link = onEdt(() -> find(frame, JHyperlink.class, l -> true));
		// A synthetic single click is sent straight to the link's mouseClicked, queued on the
		// event thread so that the test thread is free to wait for the dialog it opens.
		SwingUtilities.invokeLater(() -> link.mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		answer(waitForDialog("DOWNLOAD_CONFIG_FAILED"), "CLOSE_BUTTON");

		// the upgraded phones now report the bundled versions and can't be ticked again
		click(onEdt(() -> button(frame, "UPGRADE_ANOTHER_BUTTON")));
		// Reloading rebuilds both tables; the second must now list two rows, both reporting the
		// new version.
		waitUntil("the new versions", () -> tables(frame).size() == 2 && versionsAre(tables(frame).get(0), "2.3")
				&& versionsAre(tables(frame).get(1), "1.6", "1.6"));
		JTable reloaded = tables(frame).get(0);
		assertFalse(onEdt(() -> reloaded.isCellEditable(0, 0)));

		// Exit: the window closes, the TFTP server and SIP stacks stop
		click(onEdt(() -> button(frame, "CANCEL_BUTTON")));
		waitUntil("the connect screen", () -> showsText(frame, message("AUTO_DISCOVERY_INFO")));
		click(onEdt(() -> button(frame, "EXIT_BUTTON")));
		waitUntil("the frame disposed", () -> !frame.isDisplayable());
		// Shutdown is checked through what it leaves behind: the TFTP port can be bound again, and
		// no thread named EventScannerThread is still alive.
		waitUntil("the TFTP server and SIP stacks stopped", () -> !StartIT.portTaken(PhoneUpgradeMain.TFTP_PORT)
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("EventScannerThread")));
	}
}
