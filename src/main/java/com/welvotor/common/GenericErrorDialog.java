/*
 * Dialog that shows one error message under a bundle-supplied error title, with a single Close
 * button that disposes it. The short constructor makes it modal, while the long one lets the
 * caller choose. Neither constructor shows the dialog; the caller calls setVisible, which blocks
 * only when the dialog is modal.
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

public class GenericErrorDialog extends JDialog {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static final String LABEL_LAYOUT_PARAMS = "growx, growy, span, wrap, gap 5 5 5 10";

	public GenericErrorDialog(JFrame parent, String labelLayoutParams, String errorKey, Object... values) 
	{
		this(true, parent, labelLayoutParams, errorKey, values);

	}

	public GenericErrorDialog(boolean modal, JFrame parent, String labelLayoutParams, String errorKey, Object... values)
	{
		super(parent);
		setModal(modal);
		setContentPane(new GradientRectPanel());

		// The title also goes through getMessage, so a missing title key shows the key text itself
		// instead of throwing.
		setTitle(getMessage("ERROR_DIALOG_TITLE"));
		JPanel content = new JPanel(new MigLayout("insets dialog"));
		//CHECKSTYLE:OFF
		content.setOpaque(false);
		JLabel label = new JLabel(getMessage(errorKey, values));

		// Same rule as in the other dialogs: caller parameters are prepended to the defaults
		// unless they are null or one character long.
		String params = (labelLayoutParams != null && labelLayoutParams.length() != 1)?labelLayoutParams + ", " + LABEL_LAYOUT_PARAMS:LABEL_LAYOUT_PARAMS;

		content.add(label, params);

		JButton okButton = new JButton(bundle.getString("CLOSE_BUTTON"));
		okButton.setOpaque(false);
		okButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				dispose();
			}});
		content.add(okButton, "alignx right");

		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);	
		//CHECKSTYLE:ON

		pack();
		setLocationRelativeTo(getParent());

	}
	/**
	 * Formats the bundle entry for the key with the values. If the lookup or the format throws,
	 * the key itself is used as the pattern, so a literal such as "File {0} missing" also works.
	 * An exception from that second format is not caught.
	 */
	protected String getMessage(String messageKey, Object... values) {
		String message;
		try {
			message = MessageFormat.format(bundle.getString(messageKey), values);
		}
		catch (Exception e) {
			message = MessageFormat.format(messageKey, values);
		}
		return message;
	}
}
