/*
 * Presents several PhoneInfo objects as one entry: its name joins all their display names, while
 * every other read, write and event comes from the first phone in the list. The constructor
 * registers the holder as a listener on that first phone only. propertyChange forwards each of
 * that phone's events to listeners registered on the holder, through the holder's own
 * PropertyChangeSupport. Changes to the other phones in the list are neither observed nor relayed.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import javax.swing.ImageIcon;

public class PhoneInfoListHolder implements PropertyChangeListener {

	/**
	 * The first phone of the constructor's list; all delegating getters and setters, error
	 * handling and forwarded events go through it.
	 */
	private PhoneInfo monitorPhoneInfo;
	/**
	 * Joined name built once in the constructor and not recomputed afterwards.
	 */
	private String displayName;
	
	/**
	 * Holds the holder's own listeners; events fired here carry the holder as their source rather
	 * than the phone.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	
	public PhoneInfoListHolder(List<PhoneInfo> monitorPhones) {
		// An empty list makes get(0) throw IndexOutOfBoundsException here, so the list must
		// contain at least one phone.
		this.monitorPhoneInfo = monitorPhones.get(0);
		monitorPhoneInfo.addPropertyChangeListener(this);
		StringBuilder sb = new StringBuilder();
		for(PhoneInfo phone : monitorPhones) {
			// Each name is followed by ", ", e.g. phones "Lobby" and "Desk" give "Lobby, Desk, "
			// before the trim below.
			sb.append(phone.getDisplayName()).append(", ");
		}
		// Drops the trailing ", " left by the last iteration; the buffer holds at least two
		// characters here because get(0) already showed the list is non-empty.
		sb.setLength(sb.length() - 2);
		this.displayName = sb.toString();
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		support.addPropertyChangeListener(property, listener);
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		support.removePropertyChangeListener(property, listener);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Re-fires the phone's event under the same property name and values;
		// PropertyChangeSupport drops it when old and new values are equal and non-null, so
		// listeners see only actual changes.
		support.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
	}
	
	/**
	 * Errors are recorded on the first phone only, so hasErrors and clearErrors reflect that phone
	 * alone.
	 */
	public void appendError(String error) {
		monitorPhoneInfo.appendError(error);
	}

	public void clearErrors() {
		monitorPhoneInfo.clearErrors();
	}

	public int getBoxId() {
		return monitorPhoneInfo.getBoxId();
	}

	public int getExtId() {
		return monitorPhoneInfo.getExtId();
	}

	public String getExtType() {
		return monitorPhoneInfo.getExtType();
	}

	public String getFirstName() {
		return monitorPhoneInfo.getFirstName();
	}

	public String getHandsetID() {
		return monitorPhoneInfo.getHandsetID();
	}

	public String getLastName() {
		return monitorPhoneInfo.getLastName();
	}

	public String getLocation() {
		return monitorPhoneInfo.getLocation();
	}

	public String getMacAddress() {
		return monitorPhoneInfo.getMacAddress();
	}

	public Integer getPhonePort() {
		return monitorPhoneInfo.getPhonePort();
	}

	public SupportedPhoneType getPhoneType() {
		return monitorPhoneInfo.getPhoneType();
	}

	public String getPhoneURL() {
		return monitorPhoneInfo.getPhoneURL();
	}

	public String getRegistered() {
		return monitorPhoneInfo.getRegistered();
	}

	public Task.TaskStatus getStatus() {
		return monitorPhoneInfo.getStatus();
	}

	public List<String> getStatusDetails() {
		return monitorPhoneInfo.getStatusDetails();
	}

	public ImageIcon getStatusIcon() {
		return monitorPhoneInfo.getStatusIcon();
	}

	public String getStatusMessage() {
		return monitorPhoneInfo.getStatusMessage();
	}

	public String getVersion() {
		return monitorPhoneInfo.getVersion();
	}

	public boolean hasErrors() {
		return monitorPhoneInfo.hasErrors();
	}

	public boolean hasVersion() {
		return monitorPhoneInfo.hasVersion();
	}

	public boolean isExternal() {
		return monitorPhoneInfo.isExternal();
	}

	public boolean isUpgradable() {
		return monitorPhoneInfo.isUpgradable();
	}

	public boolean isUpgradeFirmware() {
		return monitorPhoneInfo.isUpgradeFirmware();
	}

	/**
	 * Setters write to the first phone; if that phone fires a change event, propertyChange relays
	 * it to the holder's listeners.
	 */
	public void setBoxId(int boxId) {
		monitorPhoneInfo.setBoxId(boxId);
	}

	public void setDisplayName(String displayName) {
		monitorPhoneInfo.setDisplayName(displayName);
	}

	public void setExtId(int extId) {
		monitorPhoneInfo.setExtId(extId);
	}

	public void setExtType(String extType) {
		monitorPhoneInfo.setExtType(extType);
	}

	public void setFirstName(String firstName) {
		monitorPhoneInfo.setFirstName(firstName);
	}

	public void setHandsetID(String handsetID) {
		monitorPhoneInfo.setHandsetID(handsetID);
	}

	public void setLastName(String lastName) {
		monitorPhoneInfo.setLastName(lastName);
	}

	public void setLocation(String location) {
		monitorPhoneInfo.setLocation(location);
	}

	public void setMacAddress(String macAddress) {
		monitorPhoneInfo.setMacAddress(macAddress);
	}

	public void setPhonePort(Integer phonePort) {
		monitorPhoneInfo.setPhonePort(phonePort);
	}

	public void setPhoneType(SupportedPhoneType phoneType) {
		monitorPhoneInfo.setPhoneType(phoneType);
	}

	public void setPhoneURL(String phoneURL) {
		monitorPhoneInfo.setPhoneURL(phoneURL);
	}

	public void setRegistered(String registered) {
		monitorPhoneInfo.setRegistered(registered);
	}

	public void setStatus(Task.TaskStatus status) {
		monitorPhoneInfo.setStatus(status);
	}

	public void setStatusMessage(String statusMessage) {
		monitorPhoneInfo.setStatusMessage(statusMessage);
	}

	public void setUpgradeFirmware(boolean upgradeFirmware) {
		monitorPhoneInfo.setUpgradeFirmware(upgradeFirmware);
	}

	public void setVersion(String version) {
		monitorPhoneInfo.setVersion(version);
	}
}
