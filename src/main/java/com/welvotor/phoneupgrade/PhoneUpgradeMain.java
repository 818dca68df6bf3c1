/*
 * Starts the phone-upgrade application: a fixed-size frame with connect, phone-selection and
 * upgrade cards in a CardLayout, plus a footer showing the build version. main shows the frame,
 * then retries starting the TFTP server and waits for the management software process to be gone.
 * At each step the user either confirms a retry or the frame is disposed. Finally, main turns on
 * server auto-discovery. The TFTP server and CommunicationManager are static and are shared with
 * the panels through static getters. dispose interrupts the TFTP thread and stops every SIP helper
 * before closing the frame.
 */
package com.welvotor.phoneupgrade;

import com.welvotor.common.BaseJFrame;
import com.welvotor.common.GenericConfirmationDialog;
import com.welvotor.common.GradientRectPanel;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.impl.CommunicationManagerImpl;
import com.welvotor.util.SIPHelper;
import com.welvotor.util.TFTPThread;
import com.welvotor.util.api.TSNativeUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.io.File;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class PhoneUpgradeMain extends BaseJFrame {
	
	protected static Logger logger = Logger.getLogger(PhoneUpgradeMain.class);

	/*------------------------------------------------------------*/
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");

	/**
	 * The standard TFTP port; if binding it fails at startup, main shows the TFTP_PORT_ERROR retry
	 * dialog.
	 */
	public static final int TFTP_PORT = 69;
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	public static final File TFTP_ROOT = new File("tftp");
	/**
	 * The process name that main polls for; while it is found, the upgrade flow does not proceed.
	 */
	public static final String TS_SOFTWARE_EXE = "TSManagementSystem.exe";
	
	public static final String CONNECT_CARD = "CONNECT_CARD";
	public static final String PHONES_CARD = "PHONES_CARD";
	public static final String UPGRADE_CARD = "UPGRADE_CARD";
	
	/*------------------------------------------------------------*/
	
	private static JFrame mainFrame;
	private static JPanel mainPanel;
	
	private CardLayout cardLayout;
	/**
	 * Created when the class loads, so getTftpServer returns this one thread both before and after
	 * main starts it.
	 */
	private static TFTPThread tftpServer = new TFTPThread(PhoneUpgradeMain.TFTP_ROOT, PhoneUpgradeMain.TFTP_PORT);
	private static CommunicationManager communicationManager = new CommunicationManagerImpl();
	
	private List<String> loadedCards = new ArrayList<String>();
	
	/*------------------------------------------------------------*/
	
	public static void main(final String[] args) {
		
		PhoneUpgradeMain main = new PhoneUpgradeMain();
		// Stored statically so that getMainFrame can return the frame to code that has no
		// reference to it.
		PhoneUpgradeMain.mainFrame = main;
		main.setVisible(true);
		
		//Attempt to start the tftp server and keep trying as long as
		//  the user wants to.
		boolean done = false;
		// Each SocketException asks the user. Confirming retries startServer, and declining
		// disposes the frame and ends main.
		while (!done) {
			try {
				tftpServer.startServer();
				done = true;
			} catch (SocketException e) {
				if (!new GenericConfirmationDialog(main, null, "ERROR_DIALOG_TITLE", "TFTP_PORT_ERROR", TFTP_PORT).isConfirmed()) {
					main.dispose();
					return;
				}
			}
		}
		
		//Make sure that the management software is NOT running before going on:
		done = false;
		while (!done) {			
			// The process check runs again after each confirmation, so the loop ends only when the
			// process is gone or the user declines.
			if (TSNativeUtil.findProcess(PhoneUpgradeMain.TS_SOFTWARE_EXE)) {
				if (!new GenericConfirmationDialog(main, null, "ERROR_DIALOG_TITLE", "SHUT_DOWN_SOFTWARE_FIRST").isConfirmed()) {
					main.dispose();
					return;
				}
			} else {
				done = true;
			}
		}
		
		
		//Check for servers on the LAN:
		PhoneUpgradeMain.communicationManager.enableAutoDiscovery(2);
		
	}
	
	public PhoneUpgradeMain() {
		
		super();

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setContentPane(new GradientRectPanel());
		
		setApplicationLook();

        setIconImages(this.getApplicationIconImages());
		
        setResizable(false);
        setPreferredSize(new Dimension(600,450));
		setLayout(new BorderLayout());
		setTitle(getMessage("PHONE_UPGRADE_TITLE"));
		
		//Do the card panel:
		cardLayout = new CardLayout();
		mainPanel = new JPanel(cardLayout);
		mainPanel.setOpaque(false);
		add(mainPanel, BorderLayout.CENTER);
		
        // The PhoneSelectPanel is built before UpgradePhonesPanel because the upgrade card
        // receives it and reads the selection from it.
        addCard(PhoneUpgradeMain.CONNECT_CARD, new ConnectionPanel(this, communicationManager));

		PhoneSelectPanel phoneSelectPanel = new PhoneSelectPanel(this, communicationManager);
		addCard(PhoneUpgradeMain.PHONES_CARD, phoneSelectPanel);

		addCard(PhoneUpgradeMain.UPGRADE_CARD, new UpgradePhonesPanel(this, phoneSelectPanel));

        
        //Put our little footer panel at the bottom:
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setOpaque( false );
		
        //Get our build version and display it on the bottom-left:
        String version = this.getClass().getPackage().getSpecificationVersion();
        if(version != null){
	        int index = version.lastIndexOf(".");
	        version = version.substring(0, index);
        	
		}
        JLabel label = new JLabel(getMessage("VERSION", version), SwingConstants.TRAILING);
        label.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        panel.add( label, BorderLayout.WEST );
		
        //And our copyright:
        label = new JLabel("\u00A9 2010 Example Vendor", SwingConstants.TRAILING);
        label.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        panel.add( label, BorderLayout.EAST );
		
		add( panel, BorderLayout.SOUTH );
        
        pack();
        setLocationRelativeTo(null);
		
	}
	
	/*------------------------------------------------------------*/
	
	protected String getMessage(String s, Object... args) {
		try {
			return MessageFormat.format(bundle.getString(s), args);
		} catch (Exception e) {
			//fall back to formatting the key itself
		}
		// Unlike PhoneSelectPanel.getMessage, this formats the key as a pattern even when no
		// arguments are given.
		return MessageFormat.format(s, args);
	}
	
	/*------------------------------------------------------------*/
	
	public void showCard(String cardName) {
		// cardName must be one of the names registered through addCard; CardLayout ignores unknown
		// names.
		cardLayout.show(mainPanel, cardName);
	}
	
	/*------------------------------------------------------------*/
	
	private void addCard(String cardName, JComponent card) {
		mainPanel.add(card, cardName);
		loadedCards.add(cardName);
	}
	
	/*------------------------------------------------------------*/
	
	public static TFTPThread getTftpServer() {
		return tftpServer;
	}
	
	public static CommunicationManager getCommunicationManager() {
		return communicationManager;
	}
	
	/*------------------------------------------------------------*/
	
	@Override
	public void dispose() {
		// Also reached from main when the user declines a retry. The TFTP thread is interrupted
		// first, and then the SIP helpers started by updateVersions are stopped.
		if(PhoneUpgradeMain.tftpServer != null){
			PhoneUpgradeMain.tftpServer.interrupt();
		}
		SIPHelper.stopAll();
		super.dispose();
	}

	public static JFrame getMainFrame() {
		return mainFrame;
	}
	
}
