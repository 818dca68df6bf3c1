/*
 * Modal warning dialog with a bundle-supplied title, one formatted, top-aligned message and a
 * Close button that disposes it. There is only one constructor and it always sets the dialog
 * modal. The caller shows it with setVisible, which blocks until Close or the close box ends it.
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
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class GenericWarningDialog extends JDialog {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static final String LABEL_LAYOUT_PARAMS = "growx, growy, span, wrap, gap 5 5 5 10";

	public GenericWarningDialog(JFrame parent, String labelLayoutParams, String errorKey, Object... values) 
	{
		super(parent);
		setModal(true);
		setContentPane(new GradientRectPanel());

		setTitle(getMessage("WARNING_DIALOG_TITLE"));
		JPanel content = new JPanel(new MigLayout("insets dialog"));
		//CHECKSTYLE:OFF
		content.setOpaque(false);
		JLabel label = new JLabel(getMessage(errorKey, values));
		label.setVerticalAlignment(SwingConstants.TOP);

		// Caller parameters are prepended to the defaults unless they are null or one character
		// long.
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
	 * Looks the key up and formats it with the values; on any exception the key text itself is
	 * formatted instead.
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
