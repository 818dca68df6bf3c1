package com.welvotor.phoneupgrade;

import com.welvotor.comm.api.TSSystem;
import com.welvotor.common.GenericErrorDialog;
import com.welvotor.common.SystemComboBoxModel;
import com.welvotor.common.SystemListRenderer;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;
import com.welvotor.util.FormHelper;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * First screen. It connects to a discovered system or to an explicit address, asks for a password
 * when required, checks firmware, and only then opens a session and shows the phones card.
 */
public class ConnectionPanel extends JPanel
{
	/** Logger */
	protected static Logger logger = Logger.getLogger(ConnectionPanel.class);
	
	/** resource bundle for i18n */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	
	/** reference to parent */
	private PhoneUpgradeMain mainFrame;
	
	/** communication manager use to connect to systems */
	private CommunicationManager communicationManager;
	
	/** model for the display systems combo box */
	private SystemComboBoxModel systemComboModel;
	
	/** api paths */
	private static String CONNECTED_BOX_PATH = "/db/System/connectedBox";
	/**
	 * {0} is filled with the value read from CONNECTED_BOX_PATH, selecting the connected box.
	 */
	private static String FIRMWARE_VERSION_MAJOR_PATH = "/db/platform/box[{0}]/firmwareVerMajor";
	private static String FIRMWARE_VERSION_MINOR_PATH = "/db/platform/box[{0}]/firmwareVerMinor";
	private static String FIRMWARE_VERSION_BUILD_PATH = "/db/platform/box[{0}]/firmwareBuild";
	
	/**
	 * Create a new connection panel with a reference to the parent frame so that we can perform cross-component actions
	 * @param mainFrame - parent frame
	 */
	public ConnectionPanel(PhoneUpgradeMain mainFrame, CommunicationManager communicationManager)
	{
		this.mainFrame = mainFrame;
		this.communicationManager = communicationManager;
		this.systemComboModel = new SystemComboBoxModel(communicationManager);
		
		initComponents();
	}
	
	/**
	 * initialize ui
	 */
	private void initComponents()
	{
		setLayout(new MigLayout("fill"));
		setOpaque(false);
		
		String latestLGFirmware = SupportedPhoneType.LG_NORTEL_8815.getBundledFirmwareVersion();
		String latestRTXFirmware = SupportedPhoneType.RTX_3080.getBundledFirmwareVersion();
		
		add(new JLabel(getMessage("BUNDLED_FIRMWARE_VERSION_MESSAGE", latestLGFirmware, latestRTXFirmware)), "aligny top, wrap");

		{
			JPanel autoDiscoveryPanel = new JPanel(new MigLayout());
			autoDiscoveryPanel.setBorder(FormHelper.createTitledBorder(getMessage("AUTO_DISCOVERY_TITLE")));
			autoDiscoveryPanel.setOpaque(false);
			{
				final JComboBox systemComboBox = new JComboBox(systemComboModel);
				systemComboBox.setRenderer(new SystemListRenderer());
							
				JButton autoConnectButton = new JButton(getMessage("CONNECT_BUTTON"));
				autoConnectButton.setOpaque(false);
				autoConnectButton.addActionListener(new ActionListener()
				{					
					public void actionPerformed(ActionEvent event) {
						setCursor(new Cursor(Cursor.WAIT_CURSOR));
						
						//Try to connect to selected system
						if (systemComboModel.getSelectedItem() != null) {							
							// The combo model holds TSSystem entries, so the selected item is cast
							// directly.
							TSSystem selectedSystem = (TSSystem)systemComboModel.getSelectedItem();
												
							try {
								//Connect to selected system
								communicationManager.connect(selectedSystem);
								
								//Require user authentication if configured to do so
								
								boolean authenticated = true;
								AuthenticationDialog authenticationDialog = new AuthenticationDialog(mainFrame, communicationManager);
								// The prompt appears only when the system reports password
								// protection. Otherwise authenticated stays true.
								if (authenticationDialog.isPasswordProtected()) {
									authenticationDialog.setVisible(true);
									authenticated = authenticationDialog.isAuthenticated();
								}
								authenticationDialog.dispose();

								// The session is opened only after both authentication and
								// firmware pass. Any failure disconnects, so no connection stays
								// open without a session.
								if (authenticated && validateFirmwareVersion()) {
									//Open data manager session
									communicationManager.getDataManager().openSession();
									
									//Switch to the phone types card
									mainFrame.showCard(PhoneUpgradeMain.PHONES_CARD);
								} else {
									communicationManager.disconnect();
								}
							} catch (TSDataAccessException e) {
								// Only data access errors are caught here. They report the
								// selected system's connection info, and drop the connection.
								communicationManager.disconnect();
								new GenericErrorDialog(mainFrame, null, "COULD_NOT_CONNECT", new Object[] { selectedSystem.getConnectionInfo() }).setVisible(true);
							}
						}
						
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				});
				
				autoDiscoveryPanel.add(new JLabel(getMessage("AUTO_DISCOVERY_INFO")), "spanx, wrap");
				autoDiscoveryPanel.add(new JLabel(getMessage("AUTO_DISCOVERY_LABEL")), "alignx right");
				autoDiscoveryPanel.add(systemComboBox, "wmin 150");
				autoDiscoveryPanel.add(autoConnectButton);
			}
			add(autoDiscoveryPanel, "sg 1, growx, wrap");
		}

		{
			JPanel explicitPanel = new JPanel(new MigLayout());
			explicitPanel.setBorder(FormHelper.createTitledBorder(getMessage("EXPLICIT_TITLE")));
			explicitPanel.setOpaque(false);
			{				
				final JTextField ipField = new JTextField();
				// The port field is prefilled with 9393.
				final JTextField portField = new JTextField("9393");
				
				JButton explicitConnectButton = new JButton(getMessage("CONNECT_BUTTON"));
				explicitConnectButton.setOpaque(false);
				explicitConnectButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent event) {
						setCursor(new Cursor(Cursor.WAIT_CURSOR));
						
						try {
							// A non-numeric port makes parseInt throw, which ends in the same
							// connection error dialog as a refused connection.
							boolean connected = communicationManager.connect(ipField.getText(), Integer.parseInt(portField.getText()));
							
							if (connected) {
														
								//Require user authentication if configured to do so
								
								boolean authenticated = true;
								AuthenticationDialog authenticationDialog = new AuthenticationDialog(mainFrame, communicationManager);
								if (authenticationDialog.isPasswordProtected()) {
									authenticationDialog.setVisible(true);
									authenticated = authenticationDialog.isAuthenticated();
								}
								authenticationDialog.dispose();
								
								
								
								if (authenticated && validateFirmwareVersion()) {
									//Open data manager session
									communicationManager.getDataManager().openSession();
									
									//Switch to phone card
									mainFrame.showCard(PhoneUpgradeMain.PHONES_CARD);
								} else {
									communicationManager.disconnect();
								}
							} else {
								// A false result from connect is turned into an exception so it
								// shares the single error path below.
								throw new Exception();
							}
						} catch (Exception e) {
							// This catch also covers failures during authentication and firmware
							// checks, and drops the connection. The message shows ip:port exactly
							// as typed.
							communicationManager.disconnect();
							new GenericErrorDialog(mainFrame, null, "COULD_NOT_CONNECT", new Object[] { ipField.getText() + ":" + portField.getText() }).setVisible(true);
						}
						
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				});
				
				explicitPanel.add(new JLabel(getMessage("EXPLICIT_INFO")), "spanx, wrap");
				explicitPanel.add(new JLabel(getMessage("EXPLICIT_IP_LABEL")), "alignx right");
				explicitPanel.add(ipField, "wmin 100");
				explicitPanel.add(explicitConnectButton, "wrap");
				explicitPanel.add(new JLabel(getMessage("EXPLICIT_PORT_LABEL")), "alignx right");
				explicitPanel.add(portField, "wmin 50");
			}
			add(explicitPanel, "sg 1, growx, wrap");
		}
		
		{
			JButton exitButton = new JButton(getMessage("EXIT_BUTTON"));
			exitButton.setOpaque(false);
			exitButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event) {
					mainFrame.dispose();
				}
			});
			add(exitButton, "aligny bottom, alignx right, pushy");
		}
	}
	
	/**
	 * @return true if the connected system has a firmware version greater than or equal to the min required firmware version
	 */
	private boolean validateFirmwareVersion()
	{
		try {
			//Retrieve minimum supported version from localization messages
			int minVersion = Integer.parseInt(getMessage("MINIMUM_FIRMWARE_VERSION"));
			
			//Retrieve connected systems version information
			DataManager dataManager = communicationManager.getDataManager();
			String connectedBox = dataManager.get(CONNECTED_BOX_PATH);
			String firmwareMajor = dataManager.get(MessageFormat.format(FIRMWARE_VERSION_MAJOR_PATH, connectedBox));
			String firmwareMinor = dataManager.get(MessageFormat.format(FIRMWARE_VERSION_MINOR_PATH, connectedBox));
			String firmwareBuild = dataManager.get(MessageFormat.format(FIRMWARE_VERSION_BUILD_PATH, connectedBox));
			
			//Drop the three leading characters of each returned value
			firmwareMajor = firmwareMajor.substring(3);
			firmwareMinor = firmwareMinor.substring(3);
			firmwareBuild = firmwareBuild.substring(3);
			
			//Determine if system has requisit firmware version
			int systemVersion = getVersionAsInt(firmwareMajor, firmwareMinor, firmwareBuild);
			// Packed integers compare in version order, e.g. 3.02.000 (302000) >= 3.01.005
			// (301005).
			boolean isValid = minVersion <= systemVersion;
			if (!isValid) {
				String systemVersionAsString = getVersionAsString(systemVersion);
				String minVersionAsString = getVersionAsString(minVersion);
				new GenericErrorDialog(mainFrame, null, "INVALID_FIRMWARE_VERSION", new Object[] { systemVersionAsString, minVersionAsString }).setVisible(true);
			}
						
			return isValid;
		} catch (Exception e) {
			logger.error("Could not determine required firmware versions", e);
		}
		
		// Any read or parse failure counts as an unsupported firmware version and leads to a
		// disconnect.
		return false;
	}
	
	/**
	 * format a version built by getVersionAsInt as X.XX.XXX
	 */
	private String getVersionAsString(int version)
	{
		// Unpacks getVersionAsInt output: 301005 gives major 3, minor 1, build 5, formatted as
		// "3.01.005".
		int major = version / 100000;
		int minor = ((version % 100000) / 1000);
		int build = version % 1000;
		return String.format("%d.%02d.%03d", major, minor, build);
	}

	/**
	 * combine the version parts into a single comparable integer
	 */
	private int getVersionAsInt(String firmwareMajor, String firmwareMinor, String firmwareBuild)
	{
		int version = 0;
		// Packs major*100000 + minor*1000 + build, e.g. "3","1","5" -> 301005. Ordering holds only
		// while minor < 100 and build < 1000.
		version = version + (Integer.parseInt(firmwareMajor) * 100000);
		version = version + (Integer.parseInt(firmwareMinor) * 1000);
		version = version + Integer.parseInt(firmwareBuild);
		
		return version;
	}
	
	/**
	 * Retrieve localizable message, placing args into the message accordingly
	 * @param key
	 * @param args - substitution parameters passed into message
	 */
	protected String getMessage(String key, Object... args)
	{
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
			return MessageFormat.format(key, args);
		}
	}
}
