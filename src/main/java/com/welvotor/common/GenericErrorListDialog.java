/*
 * Modal error dialog that joins several messages into one HTML label, placed top-aligned above a
 * Close button that disposes it. Each message loses its own html wrapper first so the pieces can
 * share one html document. The column argument goes unchanged to FormHelper.createHTMLLabel.
 */
package com.welvotor.common;

import com.welvotor.util.FormHelper;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class GenericErrorListDialog extends JDialog {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static final String LABEL_LAYOUT_PARAMS = "growx, growy, span, wrap, gap 5 5 5 10";

	// Strips a surrounding <html>...</html> so messages can be joined into one label.
	private static String removeHTML(String input)
	{
		String output;
		
		// Only the exact lowercase tags are stripped, e.g. "<html>A</html>" becomes "A", while
		// "<HTML>A" stays as it is. A null message throws NullPointerException here.
		if (input.startsWith("<html>")) {
			output = input.substring(6);
		} else {
			output = input;
		}
		
		if (output.endsWith("</html>")) {
			// 7 is the length of "</html>".
			output = output.substring(0, output.length() - 7);
		}
		
		return output;
	}
	
	public GenericErrorListDialog(JFrame parent, int column, List<String> messages)
	{
		super(parent);
		setModal(true);
		setContentPane(new GradientRectPanel());

		setTitle(getMessage("ERROR_DIALOG_TITLE"));
		JPanel content = new JPanel(new MigLayout("insets dialog, fill"));
		//CHECKSTYLE:OFF
		content.setOpaque(false);
		String html = "<html>";
		for (String message : messages)
		{
			// Each message adds its body and two breaks, so ["<html>A</html>", "B"] gives
			// "<html>A<br><br>B<br><br></html>"; an empty list gives "<html></html>".
			html += (removeHTML(message) + "<br><br>");
		}
		html += "</html>";
		JLabel label = FormHelper.createHTMLLabel(html, column);
		// The layout uses fill, so the label can grow taller than its text; top alignment keeps
		// the text from floating to the middle.
		label.setVerticalAlignment(SwingConstants.TOP);

		content.add(label, LABEL_LAYOUT_PARAMS);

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
	 * Falls back to using the key as the format pattern when the bundle lookup or formatting
	 * throws.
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
