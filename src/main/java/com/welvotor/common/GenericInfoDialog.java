/*
 * Information dialog built like the error dialog: a bundle-supplied title, one formatted message
 * and one button that disposes it. The button text is looked up through getCloseButtonId, which
 * subclasses can override to relabel it. Modality is chosen by the caller or defaults to modal,
 * and showing the dialog is left to the caller.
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

public class GenericInfoDialog extends JDialog {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static final String LABEL_LAYOUT_PARAMS = "growx, growy, span, wrap, gap 5 5 5 10";

	public GenericInfoDialog(JFrame parent, String labelLayoutParams, String messageKey, Object... values) 
	{
		this(true, parent, labelLayoutParams, messageKey, values);

	}

	public GenericInfoDialog(boolean modal, JFrame parent, String labelLayoutParams, String messageKey, Object... values)
	{
		super(parent);
		setModal(modal);
		setContentPane(new GradientRectPanel());


		setTitle(getMessage("INFO_DIALOG_TITLE"));
		JPanel content = new JPanel(new MigLayout("insets dialog"));
		//CHECKSTYLE:OFF
		content.setOpaque(false);
		JLabel label = new JLabel(getMessage(messageKey, values));
		label.setVerticalAlignment(SwingConstants.TOP);

		// Caller parameters are prepended to the defaults unless they are null or one character
		// long.
		String params = (labelLayoutParams != null && labelLayoutParams.length() != 1)?labelLayoutParams + ", " + LABEL_LAYOUT_PARAMS:LABEL_LAYOUT_PARAMS;

		content.add(label, params);

		// getCloseButtonId is called from the constructor, so an override runs before the
		// subclass's own fields are set. It should return a constant, and its key must exist in
		// the bundle or getString throws.
		JButton okButton = new JButton(bundle.getString(getCloseButtonId() ));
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
	 * Bundle key for the button label; this is the hook subclasses override.
	 */
	protected String getCloseButtonId()
	{
		return "CLOSE_BUTTON";
	}
	/**
	 * Uses the key itself as the pattern when the lookup or formatting fails.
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
