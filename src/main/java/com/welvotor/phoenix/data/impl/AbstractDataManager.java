package com.welvotor.phoenix.data.impl;

import com.welvotor.phoenix.data.DataAccessType;
import com.welvotor.phoenix.data.DataAccessTypeProvider;
import com.welvotor.phoenix.data.DataManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractDataManager
 * <p>
 * Provides support functionality for coming DataManager implementations
 * <p>
 * @see java.beans.PropertyChangeSupport 
 * @see com.welvotor.phoenix.data.DataAccessTypeProvider
 */
public abstract class AbstractDataManager
implements DataManager
{
	//---------------------------------------------------------------------------------
	// Static Fields
	//---------------------------------------------------------------------------------
	private static Log logger = LogFactory.getLog(AbstractDataManager.class);
	/**
	 * Read once when the class loads, so a later change to the log level does not switch the debug
	 * output in firePathUpdatedEvent on or off.
	 */
	private static boolean isDebug = logger.isDebugEnabled();
	
	
	//---------------------------------------------------------------------------------
	// Instance Fields
	//---------------------------------------------------------------------------------
	/** Core JavaBean component which provides the necessary infrastructure for fire and observing property change events */
	private PropertyChangeSupport propertyChangeSupport =
		new PropertyChangeSupport( this );
	
	/** Provides access type {@link DataAccessType} which will be applied to an entry based on it's path */
	private DataAccessTypeProvider dataAccessTypeProvider; 
	

	//---------------------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------------------
	/**
	 * Sends out log entry and fires a property change event
	 * 
	 * @param name
	 * @param oldValue
	 * @param newValue
	 */
	protected void firePropertyChangeEvent( String name, Object oldValue, Object newValue ) {
		// Logged at info level for every event, and the message string is built even when info
		// logging is off.
		logger.info("Fire property change event: " + name + ", " + oldValue + " > " + newValue );
		// PropertyChangeSupport skips the event when old and new values are equal and non-null.
		// When both are null, the event is still fired.
		propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * Sets a provider for the data access type. The provider will be used to determine what translation
	 * has to occur for a particular value based on the value's path. 
	 * 
	 * @param dataAccessTypeProvider - responsible for providing access types based on the path of a value
	 */
	public void setDataAccessTypeProvider(DataAccessTypeProvider dataAccessTypeProvider) {
		// Read on every firePathUpdatedEvent, so a replacement applies to later updates. Null
		// turns translation off.
		this.dataAccessTypeProvider = dataAccessTypeProvider;
	}
	
	/**
	 * Notify the listeners that a value has been updated. It converts the value using the provider supplied access type
	 * if it exists. This method also fires a property change event
	 * 
	 * @param path
	 * @param value
	 */
	protected void firePathUpdatedEvent( String path, String value ) {
	
		// The raw string is sent unless a provider is set and it returns an access type for this
		// path. The old value is always null, so every update reaches listeners, even when the
		// value did not change.
		Object translatedValue = value;

		//If a data access provider is set then use it to translate the value
		if ( dataAccessTypeProvider != null ) {
		  //Attempt to retrieve a dataAccessType based on a path
			DataAccessType dataAccessType =
			  dataAccessTypeProvider.getDataAccessTypeForPath(path);
			
			//If a data access type for a path has been found translate the value
			if ( dataAccessType != null ) {
				// The translated result can be any Object, so listeners on this path must accept
				// whatever type the access type returns.
				translatedValue = dataAccessType.translateValueForModel( path, value );
			}
		}
		
		// Uses the flag cached at class load, not the logger's current level.
		if ( isDebug ) {
			logger.debug("Fire property change, Property: " + path + ", Value: " + translatedValue );
		}
		
		//Notifiy the listeners of value change
		propertyChangeSupport.firePropertyChange( path, null, translatedValue );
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
		// Listeners added here receive every path update and every named event.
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
		// A path can be used as the name, so the listener hears only updates for that exact path
		// string.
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
		// Removes a listener only from the "any" list; a listener added under a name stays
		// registered.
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
		// The name must match the one used in addPropertyChangeListener, or nothing is removed.
		propertyChangeSupport.removePropertyChangeListener(name, listener);
	}
}
