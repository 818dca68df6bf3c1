package com.welvotor.phoenix.data.impl;

import com.welvotor.comm.api.TSInvalidConnectionPointsObserver;
import com.welvotor.comm.api.TSSystem;
import com.welvotor.comm.api.TSSystemConnectionDiscoveryMethodEvent;
import com.welvotor.comm.api.TSSystemConnectionInfoEvent;
import com.welvotor.comm.api.TSSystemConnectionStateEvent;
import com.welvotor.comm.api.TSSystemConnectionTypeEvent;
import com.welvotor.comm.api.TSSystemObserver;
import com.welvotor.comm.api.TSSystemsManager;
import com.welvotor.comm.api.TSSystemsManagerObserver;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataAccessTypeProvider;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CommunicationManagerImpl
 * <p>
 * Implementation of the <code>CommunicationManager</code> interface, this is the entry point 
 * into SwitchBoard allowing discovery of systems, connecting to systems and also creating a
 * <code>DataManager</code> to read, write and execute operations to and from a box
 * <p>
 * @see com.welvotor.phoenix.data.CommunicationManager
 */
public class CommunicationManagerImpl
implements CommunicationManager, TSSystemsManagerObserver, TSInvalidConnectionPointsObserver, TSSystemObserver, PropertyChangeListener
{
	//---------------------------------------------------------------------------------
	// Instance Fields
	//---------------------------------------------------------------------------------
	private Log logger = LogFactory.getLog(CommunicationManagerImpl.class);
	
	/** Singleton instance of the system manager */
	private TSSystemsManager systemManager = TSSystemsManager.getSystemsManager();
	
	/** Core JavaBean component which provides the necessary infrastructure for 
	 * firing and observing property change events */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	/** Map of all detected systems */
	private Map<Long, TSSystem> systems = new HashMap<Long, TSSystem>();
	
	/** An instance of the a connected system */
	private TSSystem connectedSystem = null;

	/** An instance of a connected file */
	private File connectedFile = null;
	
	/** A data manager which can READ, WRITE or EXECUTE operations on a box/file */
	private DataManager dataManager = null;
	
	/** Flags used to track reboots */
	private boolean waitingForReboot = false;
	/**
	 * waitingForReboot is set before a reboot command runs. rebootingSystem is true between the
	 * connected system's lost and restored state events while waiting.
	 */
	private boolean rebootingSystem = false;
	
	//Min firmware version (4.0.0) for the current reboot commands
	private static final int MIN_REBOOT_FW = 400000;
	
	/** Provides access type {@link DataAccessType} which will be applied to an entry based on it's path */
	private DataAccessTypeProvider dataAccessTypeProvider;
	
	/**
	 * Day first, 24-hour clock, seconds included. The instance is shared by all instances of this
	 * class and SimpleDateFormat keeps mutable state, so rebootAtTime calls must not overlap
	 * across threads.
	 */
	private static final SimpleDateFormat rebootTimeFormat = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss");
	

	//---------------------------------------------------------------------------------
	// Instance Methods
	//---------------------------------------------------------------------------------
	/** @return the data manager; logs an error if CommunicationManager is not connected */
	@Override
	public DataManager getDataManager() {
		
		// Does not throw. It returns whatever is held, which is null before any connect and after
		// disconnect.
		if ( !isConnected() ) {
			logger.error("Not connected to a data manager!");
		}
		
		return dataManager;
	}


	/**
	 * Connects to a system based upon the supplied hostname and port number. <br>
	 * Creates a data manager based upon a {@link SystemDataManagerImpl} types provides support for
	 * DML (execute) operations.
	 * 
	 * @param hostname box's hostname
	 * @param port box's port number
	 */
	@Override
	public boolean connect( String hostname, int port ) {
		
		logger.info("Connecting to WelvoTor at " + hostname + ":" + port);
		
		connectedSystem = systemManager.explicitDetect( hostname, port );
		
		// Neither closes an earlier data manager nor clears connectedFile. Call disconnect before
		// switching targets, or isSystem and isFile can both be true.
		if  ( connectedSystem != null ) {
			// Needed so connection state events reach systemChanged, which drives reboot tracking.
			connectedSystem.setSystemObserver(this);
			
			// Uses the provider set at the time of this call.
			dataManager = new SystemDataManagerImpl(this, dataAccessTypeProvider);
			// Only session timeouts are subscribed; propertyChange forwards them as
			// SYSTEM_TIMEOUT.
			dataManager.addPropertyChangeListener("DB_SESSION_TIMEOUT", this);			
			firePropertyChange("SYSTEM_CONNECTED", null, null);
			
			return true;
		}
		else {
			logger.error("Failed to connect to " + hostname + ":" + port);
			
			// Fired without the info log that firePropertyChange adds.
			propertyChangeSupport.firePropertyChange("SYSTEM_CONNECTION_FAILED", null, null);
			
			return false;
		}
	}
	
	/**
	 * Provided an already connected instance of a <code>TSSystem</code> the data manager is created
	 */
	@Override
	public void connect( TSSystem connectedSystem ) {
		// No null check, unlike connect(hostname, port). The system observer is not set here
		// either, so state events arrive only if it was set elsewhere, for example by
		// systemDiscovered.
		logger.info("Connecting to WelvoTor: " + connectedSystem.getConnectionInfo());

		this.connectedSystem = connectedSystem;
		
		dataManager = new SystemDataManagerImpl(this, dataAccessTypeProvider);
		dataManager.addPropertyChangeListener("DB_SESSION_TIMEOUT", this);
		
		firePropertyChange("SYSTEM_CONNECTED", null, null);
	}
	
	/**
	 * Connects to a file, creates a {@link FileDataManagerImpl} instance and sets it
	 * 
	 * @param xmlFile config file
	 */
	@Override
	public boolean connect( File xmlFile ) {
		
		logger.info("Opening File: " + xmlFile.getAbsolutePath());
		
		// A missing file returns false, fires no event and leaves any current connection as it
		// was.
		if ( ! xmlFile.exists() ) {
			logger.error("File doesn't exist: " + xmlFile.getAbsolutePath());
			
			return false;
		}
		
		connectedFile = xmlFile;
		
		dataManager = new FileDataManagerImpl(this, dataAccessTypeProvider);
		dataManager.addPropertyChangeListener("DB_SESSION_TIMEOUT", this);
		
		firePropertyChange("FILE_OPENED", null, null);
		
		return true;
	}
	
	/**
	 * Disconnects from a box of file
	 */
	@Override
	public void disconnect() {
		
		//Close data manager if one exists
		if ( dataManager != null ) {
			try {
				dataManager.closeSession(false);
				// Reached only if closeSession succeeds; when it throws, this listener stays
				// registered on the dropped manager.
				dataManager.removePropertyChangeListener("DB_SESSION_TIMEOUT", this);
			}
			catch (TSDataAccessException e) {
				//Ignore, session may or may not have existed
			}
			
			// Cleared before the disconnect events fire, so listeners see isConnected still true
			// but getDataManager returning null.
			dataManager = null;			
		}
		
		
		if ( connectedSystem != null ) {
			logger.info("Disconnecting WelvoTor: " + connectedSystem.getConnectionInfo());
			
			connectedSystem.disconnectSystem();
			
			// The dropped system is the new value, so listeners can tell which one was closed.
			firePropertyChange("SYSTEM_DISCONNECTED", null, connectedSystem);
		}
		else if ( connectedFile != null ) {
			firePropertyChange("FILE_CLOSED", null, connectedFile);
		}
		
		// Cleared only after the events, so listeners still see the old target during the
		// callback.
		connectedSystem = null;
		connectedFile = null;
	}
	
	/**
	 * Enables auto discovery (delegates to enableAutoDiscovery(Integer))
	 */
	@Override
	public void enableAutoDiscovery() {
		// Null selects the systems manager's default timeout.
		enableAutoDiscovery( null );
	}
	
	/**
	 * Enables auto discovery for systems
	 * 
	 * @param timeout time for discovery process
	 */
	@Override
	public void enableAutoDiscovery(Integer timeout) {
		
		logger.info("Enabling auto discovery");
		
		if ( timeout != null ) {
			systemManager.autoDetectStart (timeout.intValue());
		}
		else {
			systemManager.autoDetectStart ();
		}
		
		systemManager.setObserver(this);
	}

	/** @return A connected instance of <code>TSSystem</code> if such exists; <code>null</code> otherwise */
	@Override
	public TSSystem getConnectedSystem() {
		return connectedSystem;
	}

	/** @return A connected instance of <code>File</code> if such exists; <code>null</code> otherwise */
	@Override
	public File getConnectedFile() {
		return connectedFile;
	}

	/** @return Map of all detected systems */
	@Override
	public Map<Long, TSSystem> getDetectedSystems() {
		// This is the live map, not a copy. Discovery and loss events change it under the caller,
		// and changes made by the caller affect this class.
		return systems;
	}

	/** @return A connection string if such exists; <code>null</code> otherwise */
	@Override
	public String getSystemConnectionInfo() {
		
		if ( connectedSystem != null ) {
			return connectedSystem.getConnectionInfo();			
		}
		else if ( connectedFile != null ) {
			return connectedFile.getAbsolutePath();
		}
		else {
			return null;
		}
	}

	/** @return connection type (FILE, NOT_CONNECTED or the connected system's connection type) */
	@Override
	public ConnectionType getSystemConnectionType() {
		if ( connectedSystem != null ) {
			return ConnectionType.valueOf( connectedSystem.getConnectionType() );
		}
		else if ( connectedFile != null ) {
			return ConnectionType.CONNTYPE_FILE;
		}
		else {
			return ConnectionType.NOT_CONNECTED;
		}
	}


	/** @return system id of a connected system if it exists, or 0 if no such systems exists */
	@Override
	public long getSystemId() {
		
		// Files and the unconnected state both give 0, so 0 cannot tell them apart.
		if ( connectedSystem != null ) {
			return connectedSystem.getSystemID();	
		}
		else if ( connectedFile != null ) {
			return 0;
		}
		else {
			return 0;
		}
	}


	@Override
	public boolean isSystem() {
		return connectedSystem != null;
	}
	

	@Override
	public boolean isConnected() {
		return isSystem() || isFile();
	}
	
	@Override
	public boolean isFile() {
		return connectedFile != null;
	}
	
	/** @return firmware version of the connected box encoded as major * 100000 + minor * 1000 + build */
	private int getFirmwareVersion() throws TSDataAccessException {
		// Example: major "FW_6", minor "FW_10", build "7" gives 600000 + 10000 + 7 = 610007. Minor
		// must stay below 100 and build below 1000, or the fields overlap. A non-numeric part
		// throws NumberFormatException, and a null value fails at replace.
		String connectedBox = getDataManager().get("/db/System/connectedBox");
		// connectedBox is inserted as it is into the index brackets.
		String xpath = MessageFormat.format("/db/platform/box[{0}]/firmwareVerMajor", connectedBox);
		String value = getDataManager().get(xpath);
		value = value.replace("FW_", "");
		int version = 100000 * Integer.parseInt(value);
		xpath = MessageFormat.format("/db/platform/box[{0}]/firmwareVerMinor", connectedBox);
		value = getDataManager().get(xpath);
		value = value.replace("FW_", "");
		version += 1000 * Integer.parseInt(value);
		xpath = MessageFormat.format("/db/platform/box[{0}]/firmwareBuild", connectedBox);
		value = getDataManager().get(xpath);
		value = value.replace("FW_", "");
		version += Integer.parseInt(value);
		return version;
	}
	

	@Override
	public void lockSystem() throws TSDataAccessException {

		String expectedResult = "";
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			// 610007 is 6.10.7 in the encoding above. Versions from 6.10.7 up, and a version of 0,
			// take the command path.
			if ( firmwareVersion != 0 && firmwareVersion < 610007) {
				xpath = "/db/accessManagement/deprecatedUseSystem";
				expectedResult = "LOCK_OPERATION_SUCCEEDED";
				DataEntry entry = new DataEntry( xpath );
				entry.setValue("lock");
				// Sent straight to the box; the result is then read back from the entry's value.
				entry.setDirectToBox(true);
				dataManager.set(entry);
				String result = entry.getValue();
				if ( !expectedResult.equals(result)  ) {
					throw new TSDataAccessException(result);
				}
			}
			else {
				xpath = "/db/accessManagement/lockSystemCommand";
				expectedResult = "LOCK_OPERATION_SUCCEEDED";
				CommandEntry entry = new CommandEntry( xpath );
				entry.setValue("lock");
				dataManager.execute(entry);
				// The result comes from the response, but the exception carries the entry's value.
				String result = entry.getResponse();
				if ( expectedResult.equals( result )  ) {
					; //Successful
				}
				else {
					throw new TSDataAccessException(entry.getValue());
				}
			}
		}
		else if ( isFile() ) {
			// Files get only a warning and no exception, so callers cannot tell this apart from
			// success.
			logger.warn("Lock system not supported for files");
		}		
	}


	
	@Override
	public void unlockSystem() throws TSDataAccessException {
		
		String expectedResult = "";
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			if ( firmwareVersion != 0 && firmwareVersion < 610007) {
				xpath = "/db/accessManagement/deprecatedUseSystem";
				expectedResult = "UNLOCK_OPERATION_SUCCEEDED";
				DataEntry entry = new DataEntry( xpath );
				entry.setValue("unlock");
				entry.setDirectToBox(true);
				dataManager.set(entry);
				String result = entry.getValue();
				if ( !expectedResult.equals(result)  ) {
					// The exception carries the returned value, which is the result that failed
					// the check.
					throw new TSDataAccessException(entry.getValue());
				}
			}
			else {
				xpath = "/db/accessManagement/unlockSystemCommand";
				expectedResult = "UNLOCK_OPERATION_SUCCEEDED";
				CommandEntry entry = new CommandEntry( xpath );
				entry.setValue("unlock");
				dataManager.execute(entry);
				String result = entry.getResponse();
				if ( expectedResult.equals( result )  ) {
					; //Successful
				}
				else {
					throw new TSDataAccessException(entry.getValue());
				}
			}
		}
		else if ( isFile() ) {
			logger.warn("Unlock system not supported for files");
		}		
	}
	

	@Override
	public boolean isRebooting() {
		// Stays true if the restored event never arrives; cancelReboot does not reset it.
		return rebootingSystem;
	}


	@Override
	public void cancelReboot() throws TSDataAccessException {
		String xpath = "";

		if ( isSystem() ) {
			xpath = "/db/System/reboot/cancelRebootCommand";
			CommandEntry entry = new CommandEntry( xpath );
			getDataManager().execute(entry);
			// Set only after execute succeeds, so a failed cancel leaves reboot tracking active.
			waitingForReboot = false;
		}
		else if ( isFile() ) {
			logger.error("Cannot cancel reboot connected to a file");
		}
		else {
			logger.error("Cannot cancel reboot not connected to a system");
		}
		
	}


	@Override
	public void rebootNow() throws TSDataAccessException {
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			// MIN_REBOOT_FW is 4.0.0 in the version encoding. Unlike lock and unlock, a version of
			// 0 takes the deprecated command here.
			if ( firmwareVersion < MIN_REBOOT_FW ) {
				xpath = "/db/System/reboot/deprecatedRebootNowCommand";
			}
			else {
				xpath = "/db/System/reboot/rebootNowCommand";
			}
			CommandEntry entry = new CommandEntry( xpath );
			// Set before execute so the state change caused by the reboot is recognised even if it
			// arrives during the call. If execute throws, the flag stays set.
			waitingForReboot = true;
			getDataManager().execute(entry);
		}
		else if ( isFile() ) {
			logger.error("Cannot reboot connected to a file");
		}
		else {
			logger.error("Cannot reboot not connected to a system");
		}
	}


	@Override
	public void rebootLockdown() throws TSDataAccessException {
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			if ( firmwareVersion < MIN_REBOOT_FW ) {
				xpath = "/db/System/reboot/deprecatedRebootLockdownCommand";
			}
			else {
				xpath = "/db/System/reboot/rebootLockdownCommand";
			}
			CommandEntry entry = new CommandEntry( xpath );
			waitingForReboot = true;
			getDataManager().execute(entry);
		}
		else if ( isFile() ) {
			logger.error("Cannot reboot connected to a file");
		}
		else {
			logger.error("Cannot reboot not connected to a system");
		}
	}


	@Override
	public void rebootWhenIdle(int hour) throws TSDataAccessException {
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			// The hour is not range-checked and has no leading zero, so 3 is sent as "3:00".
			// waitingForReboot is not set, so the later reboot is reported as SYSTEM_LOST and
			// SYSTEM_RECOVERED.
			if ( firmwareVersion >= MIN_REBOOT_FW ) {
				xpath = "/db/System/reboot/rebootWhenIdleCommand";
				CommandEntry entry = new CommandEntry( xpath );
				entry.setValue(hour + ":00");
				getDataManager().execute(entry);
			}
			else {
				logger.error("RebootWhenIdle command not supported for firmware: " + firmwareVersion);
			}
		}
		else if ( isFile() ) {
			logger.error("Cannot reboot connected to a file");
		}
		else {
			logger.error("Cannot reboot not connected to a system");
		}
	}


	@Override
	public void rebootAtTime(Date date) throws TSDataAccessException {
		String xpath = "";
		
		if ( isSystem() ) {
			int firmwareVersion = getFirmwareVersion();
			if ( firmwareVersion >= MIN_REBOOT_FW ) {
				xpath = "/db/System/reboot/rebootAtTimeCommand";
				CommandEntry entry = new CommandEntry( xpath );
				entry.setValue(rebootTimeFormat.format(date));
				getDataManager().execute(entry);
			}
			else {
				logger.error("RebootAtTime command not supported for firmware: " + firmwareVersion);
			}
		}
		else if ( isFile() ) {
			logger.error("Cannot reboot connected to a file");
		}
		else {
			logger.error("Cannot reboot not connected to a system");
		}
	}

	
	//---------------------------------------------------------------------------------
	// TSSystemsManagerObserver
	//---------------------------------------------------------------------------------
	/**
	 * Invoked when a system is detected by the systems manager
	 */
	public void systemDiscovered(TSSystem system) {
		logger.info("Detected: " + system.getConnectionInfo());
		
		// Keyed by system id, so rediscovering the same id replaces the earlier entry.
		systems.put(system.getSystemID(), system);
		system.setSystemObserver(this);
		
		firePropertyChange("SYSTEM_DISCOVERED", null, system);
	}

	
	//---------------------------------------------------------------------------------
	// TSInvalidConnectionPointsObserver Methods
	//---------------------------------------------------------------------------------
	/** 
	 * Invoked when a connection point is invalid 
	 */
	public void invalidConnectionPointsListChanged() {
		logger.info("Invalid System Connection");
		
		// Fired without the info log that firePropertyChange adds.
		propertyChangeSupport.firePropertyChange("SYSTEM_INVALID_CONNECTION", null, null);
	}

	
	//---------------------------------------------------------------------------------
	// TSSystemObserver Methods
	//---------------------------------------------------------------------------------
	/**
	 * Invoked when a connection type has changed (Network, Simulation, Serial ... etc)
	 * @param system an instance of a detected system
	 * @param event instance of <code>TSSystemConnectionTypeEvent</code> information about the connection type
	 */
	public void systemChanged( TSSystem system, TSSystemConnectionTypeEvent event ) {
		logger.info("System Connection Type Change: " + system.getConnectionInfo() + " - " + event.getConnectionType());
		
		firePropertyChange("SYSTEM_TYPE_CHANGED", null, event.getConnectionType() );
	}


	/**
	 * Invoked when it's necessary to notify the observer of disovery
	 * 
	 * @param system an instance of a detected system
	 * @param event Discovery information
	 */
	public void systemChanged(TSSystem system, TSSystemConnectionDiscoveryMethodEvent event) {
		logger.info("System Discovery Method Change: " + system.getConnectionInfo() + " - " + event.getDiscoveryMethod());
		
		propertyChangeSupport.firePropertyChange("SYSTEM_DISCOVERY_METHOD_CHANGED", null, event.getDiscoveryMethod() );
	}


	/**
	 * Called when TSSystem basic connection info changes
	 * 
	 * @param system an instance of a detected system
	 * @param event Basic connection information
	 */
	public void systemChanged(TSSystem system, TSSystemConnectionInfoEvent event) {
		logger.info("System Info Change: " + system.getConnectionInfo() + " - " + event.getConnectionInfo());
		
		firePropertyChange("SYSTEM_INFO_CHANGED", null, event.getConnectionInfo() );
	}


	/**
	 * Called when the ready state changes. Tracks reboots of the connected system,
	 * otherwise reports lost and recovered systems
	 * 
	 * @param system an instance of a detected system
	 * @param event Connection state information
	 */
	public void systemChanged(TSSystem system, TSSystemConnectionStateEvent event) {
		
		// Only the connected system is treated as rebooting, and only after a reboot command.
		// Every other state change, including the connected system's own outside a reboot, uses
		// the lost and recovered branches.
		if ( waitingForReboot && isSystem() && system.getSystemID() == connectedSystem.getSystemID() ) {
			if ( event.getConnectionState() == false ) {
				logger.info("System Reboot Started: " + system.getConnectionInfo());
				firePropertyChange("REBOOT_STARTED", null, system );
				rebootingSystem = true;
			}
			else {
				logger.info("System Reboot Finished: " + system.getConnectionInfo());
				firePropertyChange("REBOOT_FINISHED", null, system );
				rebootingSystem = false;
				waitingForReboot = false;
			}
		}
		else if ( event.getConnectionState() == false ) {
			logger.info("System Lost: " + system.getConnectionInfo());
			// Removed from the detected map only; connectedSystem stays set if this is the
			// connected system.
			systems.remove( system.getSystemID() );
			firePropertyChange("SYSTEM_LOST", null, system );
		}
		else {
			logger.info("System Recovered: " + system.getConnectionInfo());
			systems.put( system.getSystemID(), system);
			firePropertyChange("SYSTEM_RECOVERED", null, system );
		}
		
	}

	
	/**
	 * Sends out log entry and fires a property change event
	 * 
	 * @param name
	 * @param oldValue
	 * @param newValue
	 */
	private void firePropertyChange( String name, Object oldValue, Object newValue ) {
		logger.info("Fire property change event: " + name + ", " + oldValue + " > " + newValue );
		propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
	}

	
	//---------------------------------------------------------------------------------
	// Property Change Methods
	//---------------------------------------------------------------------------------
	/**
	 * Adds a PropertyChangeListener to the listener list.
	 * The listener is registered for all properties.
	 * 
	 * @param listener The PropertyChangeListener to be added
	 * @see java.beans.PropertyChangeListener
	 */
	@Override
	public void addPropertyChangeListener( PropertyChangeListener listener ) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Adds a PropertyChangeListener for a specific property. 
	 * The listener will be invoked only when a call is made on a 
	 * set/notify method that specifies the particular propertyName.<br><br>
	 * 
	 * name==null is a special case, and the PropertyChangeListener 
	 * is added to the "any" list the same way as the sinle 
	 * addPropertyChangeListener(PropertyChangeListener listener) method.
	 * 
	 * @param name The name of the property to listen on.
	 * @param listener The PropertyChangeListener to be added
	 * @see java.beans.PropertyChangeListener
	 */
	@Override
	public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(name, listener);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. 
	 * This removes a PropertyChangeListener that was registered 
	 * for all properties.
	 * 
	 * @param listener The PropertyChangeListener to be removed
	 */
	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 * @param name The name of the property that was listened on.
	 * 
	 * @param listener The PropertyChangeListener to be removed
	 */
	@Override
	public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(name, listener);
	}
	
	/**
	 * Gets the data access type provider instance
	 * 
	 * @return the data access type provider instance
	 */
	public DataAccessTypeProvider getDataAccessTypeProvider() {
		return dataAccessTypeProvider;
	}
	
	/**
	 * Sets the data access type provider instance
	 * 
	 * @param dataAccessTypeProvider an instance of the data access type provider
	 */
	public void setDataAccessTypeProvider(DataAccessTypeProvider dataAccessTypeProvider) {
		// The provider is handed to data managers when connect creates them.
		this.dataAccessTypeProvider = dataAccessTypeProvider;
	}



	/** Forwards a data manager session timeout as a SYSTEM_TIMEOUT event */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
		// Any other property name is ignored.
		if ( "DB_SESSION_TIMEOUT".equals(event.getPropertyName()) ) {
			firePropertyChange("SYSTEM_TIMEOUT", event.getOldValue(), event.getNewValue() );
		}
	}
}
