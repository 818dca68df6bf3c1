/*
 * Modal yes/no dialog whose title and message text come from the shared message bundle, with the
 * message filled in from the caller's values. Showing the dialog and reading the answer happen in
 * one call: isConfirmed blocks until the dialog ends, then returns the flag that the Yes and No
 * handlers set before disposing.
 */
package com.welvotor.common;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class GenericConfirmationDialog extends JDialog {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static final String LABEL_LAYOUT_PARAMS = "growx, growy, span, wrap, gap 5 5 5 10";

	private boolean confirmed = false;

	//Horizontal layout
	//Flow right to left, stretch label and buttons, pad with spacing, and have an insets of a dialog

	public boolean isConfirmed() {
		// Because the dialog is modal, setVisible blocks here. If the close box ends it instead of
		// a button, the flag keeps its last value, which is false the first time.
		setVisible(true);
		return confirmed;
	}

	public GenericConfirmationDialog(JFrame parent, String labelLayoutParams, String titleKey, String warningKey, Object... values)
	{
		super(parent);

		setModal(true);
		setContentPane(new GradientRectPanel());


		// Both keys are read straight from the bundle with no fallback, so a missing key throws
		// MissingResourceException.
		String message = MessageFormat.format(bundle.getString(warningKey), values);
		setTitle(bundle.getString(titleKey));

		// With rtl, cells fill from the right, so the No button, added first, ends up to the right
		// of Yes.
		JPanel content = new JPanel(new MigLayout("insets dialog, rtl"));
		//CHECKSTYLE:OFF
		content.setOpaque(false);
		JLabel label = new JLabel(message);

		// Caller parameters go in front of the defaults, e.g. "w 300" becomes "w 300, growx,
		// growy, span, wrap, gap 5 5 5 10". A null or one-character value yields the defaults
		// alone.
		String params = (labelLayoutParams != null && labelLayoutParams.length() != 1)?labelLayoutParams + ", " + LABEL_LAYOUT_PARAMS:LABEL_LAYOUT_PARAMS;

		content.add(label, params);

		JButton noButton = new JButton(bundle.getString("NO_BUTTON"));
		noButton.setOpaque(false);
		noButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				dispose();
			}});
		content.add(noButton, "alignx right");

		JButton yesButton = new JButton(bundle.getString("YES_BUTTON"));
		yesButton.setOpaque(false);
		yesButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				dispose();
			}});
		content.add(yesButton, "alignx right");

		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);	
		//CHECKSTYLE:ON

		pack();
		setLocationRelativeTo(getParent());
	}
}
