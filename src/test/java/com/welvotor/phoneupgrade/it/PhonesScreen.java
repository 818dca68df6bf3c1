package com.welvotor.phoneupgrade.it;

import static com.welvotor.phoneupgrade.it.SwingDriver.button;
import static com.welvotor.phoneupgrade.it.SwingDriver.click;
import static com.welvotor.phoneupgrade.it.SwingDriver.find;
import static com.welvotor.phoneupgrade.it.SwingDriver.findAll;
import static com.welvotor.phoneupgrade.it.SwingDriver.message;
import static com.welvotor.phoneupgrade.it.SwingDriver.onEdt;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitForDialog;
import static com.welvotor.phoneupgrade.it.SwingDriver.waitUntil;

import com.welvotor.phoneupgrade.PhoneUpgradeMain;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Connects the program from its connect screen, as a user does; to the lab's phone system by default. */
public class PhonesScreen {

	public static final String LAB_SYSTEM = "10.77.0.2";

	public static JFrame connectToLab() throws Exception {
		PhoneUpgradeMain.main(new String[0]);
		JFrame frame = PhoneUpgradeMain.getMainFrame();
		connectTo(frame, LAB_SYSTEM, "9393");
		enterPassword(waitForDialog("PASSWORD_HEADER"), StandIns.PASSWORD);
		// Both tables showing, with rows in the first, means the phone list has loaded.
		waitUntil("the phones screen", () -> tables(frame).size() == 2 && tables(frame).get(0).getRowCount() > 0);
		return frame;
	}

	/** Types into the explicit connection's fields and clicks its Connect button. */
	public static void connectTo(JFrame frame, String ip, String port) throws Exception {
		onEdt(() -> {
			// The first two showing text fields are taken as the address field and the port field,
			// in that order.
			List<JTextField> fields = findAll(frame, JTextField.class, JTextField::isShowing);
			fields.get(0).setText(ip);
			fields.get(1).setText(port);
			return null;
		});
		// Index 1 picks the second showing Connect button, which belongs to the explicit
		// connection; the first is the discovered list's.
		click(onEdt(() -> findAll(frame, JButton.class, b -> b.isShowing() && b.getText().equals(message("CONNECT_BUTTON"))).get(1)));
	}

	public static void enterPassword(JDialog dialog, String password) throws Exception {
		onEdt(() -> {
			find(dialog, JPasswordField.class, f -> true).setText(password);
			return null;
		});
		click(onEdt(() -> button(dialog, "OK_BUTTON")));
	}

	/** The LG-Nortel table, then the RTX table. */
	public static List<JTable> tables(JFrame frame) {
		// Only showing tables are returned, in component order, so hidden tables on other cards
		// are left out.
		return findAll(frame, JTable.class, JTable::isShowing);
	}

	/** Each row's extension, first and last name, type, URL, MAC and version, as the table holds them. */
	public static List<String> rows(JTable table) throws Exception {
		return onEdt(() -> {
			List<String> rows = new ArrayList<String>();
			for (int row = 0; row < table.getRowCount(); row++) {
				StringBuilder text = new StringBuilder();
				for (int column = 1; column < table.getColumnCount(); column++) {
					text.append(column > 1 ? " " : "").append(table.getValueAt(row, column));
				}
				rows.add(text.toString());
			}
			return rows;
		});
	}

	/** Ticks or unticks a row's checkbox as a click in the table does, without waiting. */
	public static void tick(JTable table, int row, boolean ticked) {
		SwingUtilities.invokeLater(() -> {
			// A row whose tick cell is not editable is left as it is, as a click would leave it.
			// invokeLater returns at once, so a dialog opened by the tick does not block the test
			// thread.
			if (table.isCellEditable(row, 0)) {
				table.setValueAt(ticked, row, 0);
			}
		});
	}

	public static boolean ticked(JTable table, int row) throws Exception {
		// Anything other than Boolean.TRUE, null included, counts as unticked.
		return onEdt(() -> Boolean.TRUE.equals(table.getValueAt(row, 0)));
	}
}
