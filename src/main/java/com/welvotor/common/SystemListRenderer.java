/*
 * Shows each system entry in a list or combo box by its connection info, keeping the default
 * selection and focus look.
 */
package com.welvotor.common;

import com.welvotor.comm.api.TSSystem;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

@SuppressWarnings("serial")
public class SystemListRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		JLabel renderer = (JLabel) super.getListCellRendererComponent(list,
				value, index, isSelected, cellHasFocus);
		// Null, as with no combo box selection, shows blank text; any other value must be a
		// TSSystem or the cast fails.
		if (value == null) {
			renderer.setText("");
		} else {
			TSSystem system = (TSSystem) value;
			renderer.setText(system.getConnectionInfo());
		}
		return renderer;
	}
}
