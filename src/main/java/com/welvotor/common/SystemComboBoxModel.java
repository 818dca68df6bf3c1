/*
 * Keeps a combo box list of detected systems in step with a CommunicationManager: it copies the
 * systems known at construction, then adds or removes entries as the manager reports discovery,
 * loss and recovery.
 */
package com.welvotor.common;

import com.welvotor.comm.api.TSSystem;
import com.welvotor.phoenix.data.CommunicationManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemComboBoxModel extends DefaultComboBoxModel implements
		PropertyChangeListener {
	private static Log logger = LogFactory.getLog(SystemComboBoxModel.class);

	/**
	 * Registers for events before copying the current systems; the constructor adds entries on the
	 * calling thread, while later changes go through the Swing event queue.
	 */
	public SystemComboBoxModel(CommunicationManager manager) {
		manager.addPropertyChangeListener(this);
		for (TSSystem system : manager.getDetectedSystems().values()) {
			addElement(system);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other property names are ignored, and a recovered system is added back through the same
		// path as a newly discovered one.
		if ("SYSTEM_DISCOVERED".equals(evt.getPropertyName())) {
			systemDiscovered((TSSystem) evt.getNewValue());
		} else if ("SYSTEM_LOST".equals(evt.getPropertyName())) {
			systemLost((TSSystem) evt.getNewValue());
		} else if ("SYSTEM_RECOVERED".equals(evt.getPropertyName())) {
			systemDiscovered((TSSystem) evt.getNewValue());
		}		
	}
	
	public void systemDiscovered(final TSSystem system) {
		logger.info("System Discovered: "+system.getConnectionInfo());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addElement(system);
			}			
		});
	}
	
	public void systemLost(final TSSystem system) {
		logger.info("System Lost: "+system.getConnectionInfo());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				removeElement(system);
			}			
		});
	}
}
