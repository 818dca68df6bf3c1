package com.welvotor.phoneupgrade;

import com.welvotor.common.Filter;
import com.welvotor.common.Task;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * State of one extension's phone for the upgrade list. Only version, statusIcon, statusMessage and
 * upgradeFirmware fire property change events. Other setters notify nobody.
 */
public class PhoneInfo
{
	private int extId;
	private int boxId;
	
	private String displayName;
	private String extType;
	private String firstName;
	private String handsetID;
	private String lastName;
	private String location;
	private String macAddress;
	private SupportedPhoneType phoneType;
	private String phoneURL;
	private Integer phonePort;
	private String registered;
	private String version;
	
	private boolean upgradeFirmware = false;
	
	private Task.TaskStatus status = Task.TaskStatus.INITIAL;
	private String statusMessage = "";
	private List<String> statusDetails = new ArrayList<String>();
	
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	
	/**
	 * Both registered and phoneType must be set before filtering, since both are dereferenced. "0"
	 * marks an unregistered phone.
	 */
	public static Filter<PhoneInfo> REGISTERED_FILTER = new Filter<PhoneInfo>() {
		public boolean include(PhoneInfo element) {
			return (!element.getRegistered().equals("0") 
					&& element.getPhoneType().isSupported());
		}
	};
	
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		support.addPropertyChangeListener(l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		support.removePropertyChangeListener(l);
	}
	
	/**
	  * Adds a PropertyChangeListener for a specific property. The listener
	  * will be invoked only when a call on firePropertyChange
	  * names that specific property.
	  *
	  * @param propertyName The name of the property to listen on.
	  * @param listener The PropertyChangeListener to be added
	  */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		support.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Removes a PropertyChangeListener for a specific property.
	 *
	 * @param propertyName The name of the property that was listened on.
	 * @param listener The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		support.removePropertyChangeListener(propertyName, listener);
	}
	
	public PhoneInfo(int extId, int boxId)
	{
		this.extId = extId;
		this.boxId = boxId;
	}
	
	public int getExtId()
	{
		return extId;
	}
	
	public void setExtId(int extId)
	{
		this.extId = extId;
	}
	
	public int getBoxId()
	{
		return boxId;
	}
	
	public void setBoxId(int boxId)
	{
		this.boxId = boxId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getExtType()
	{
		return extType;
	}

	public void setExtType(String extType)
	{
		this.extType = extType;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getHandsetID()
	{
		return handsetID;
	}

	public void setHandsetID(String handsetID)
	{
		this.handsetID = handsetID;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		//Mac addresses are always stored in upper case
		this.macAddress = macAddress.toUpperCase();
	}

	public SupportedPhoneType getPhoneType()
	{
		return phoneType;
	}

	public void setPhoneType(SupportedPhoneType phoneType)
	{
		this.phoneType = phoneType;
	}

	public String getPhoneURL()
	{
		return phoneURL;
	}
	
	public void setPhonePort(Integer phonePort)
	{
		this.phonePort = phonePort;
	}
	
	public Integer getPhonePort()
	{
		return phonePort;
	}
	
	public void setPhoneURL(String phoneURL)
	{
		this.phoneURL = phoneURL;
	}

	public String getRegistered()
	{
		return registered;
	}

	public void setRegistered(String registered)
	{
		this.registered = registered;
	}

	/**
	 * @return true if the version string is not null or an empty string
	 */
	public boolean hasVersion()
	{
		return getVersion() != null && getVersion().length() > 0;
	}
	
	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		String oldVersion = this.version;
		this.version = version;
		// Listeners on "version" run before upgradeFirmware is adjusted below.
		support.firePropertyChange("version", oldVersion, version);
		
		//If phone cannot be upgraded, then prevent firmware upgrade of the device.
		if (!isUpgradable()) {
			setUpgradeFirmware(false);
		}
	}
	
	public ImageIcon getStatusIcon()
	{
		return status.getIcon();
	}
	
	public Task.TaskStatus getStatus()
	{
		return status;
	}

	public void setStatus(Task.TaskStatus status)
	{
		// The event carries icons, not statuses. If old and new status share an icon,
		// PropertyChangeSupport fires nothing.
		ImageIcon oldStatusIcon = getStatusIcon();
		this.status = status;
		support.firePropertyChange("statusIcon", oldStatusIcon, getStatusIcon());
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		String oldStatusMessage = this.statusMessage;
		this.statusMessage = statusMessage;
		support.firePropertyChange("statusMessage", oldStatusMessage, statusMessage);
	}
	
	/**
	 * The live list is returned, so changes made by callers affect hasErrors. appendError and
	 * clearErrors fire no events.
	 */
	public List<String> getStatusDetails()
	{
		return statusDetails;
	}

	/**
	 * @return true if an error has been captured
	 */
	public boolean hasErrors()
	{
		return !statusDetails.isEmpty();
	}
	
	/**
	 * remove all set errors
	 */
	public void clearErrors()
	{
		statusDetails.clear();
	}
	
	/**
	 * append an error
	 * @param s - error's message
	 */
	public void appendError(String s)
	{
		statusDetails.add(s);
	}

	/**
	 * determine if this phone should be upgraded
	 * @return true if selected for upgrade
	 */
	public boolean isUpgradeFirmware()
	{
		return upgradeFirmware;
	}

	/**
	 * set if this phone should be upgraded
	 * @param upgradeFirmware
	 */
	public void setUpgradeFirmware(boolean upgradeFirmware)
	{
		boolean oldUpgradeFirmware = this.upgradeFirmware;
		this.upgradeFirmware = upgradeFirmware;
		support.firePropertyChange("upgradeFirmware", oldUpgradeFirmware, upgradeFirmware);
	}
	
	/**
	 * determine if this phone can be upgraded
	 * @return true if the firmware version can be upgraded
	 */
	public boolean isUpgradable() {
		String currentVersionStr = getVersion();
		String upgradeVersionStr = phoneType.getBundledFirmwareVersion(); 

		//Firmware version is unknown, can upgrade
		if(currentVersionStr == null)
			return true;
		
		//Firmware versions is equal, cannot upgrade
		if(currentVersionStr.equalsIgnoreCase(upgradeVersionStr))
			return false;
		
		//See if phone's firmware version is lower than ours...
		try {
			// Versions compare as decimal numbers, e.g. "2.1" (2.1) < "2.3" (2.3) is upgradable.
			// Strings such as "1.2.3" or "" do not parse.
			float currentVersion = Float.parseFloat(getVersion());
			float upgradeVersion = Float.parseFloat(phoneType.getBundledFirmwareVersion());

			return currentVersion < upgradeVersion;
		} catch (NumberFormatException e) {
			// If either version does not parse, the phone is treated as upgradable.
			return true;
		}
	}
	
	/**
	 * determine if the phone is externally hosted
	 * @return true if the phone is registered to a different system
	 */
	public boolean isExternal() {
		// Only the exact location value "LOC_EXTERNAL" marks a phone registered to another system.
		// A null location is local.
		return "LOC_EXTERNAL".equals(getLocation());
	}
}
