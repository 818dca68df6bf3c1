package com.welvotor.phoneupgrade;

import com.welvotor.common.GradientRectPanel;
import com.welvotor.phoenix.common.ui.filters.LimitedDigitTextComponentFilter;
import com.welvotor.phoenix.common.ui.filters.NumberTextComponentFilter;
import com.welvotor.phoenix.data.CommunicationManager;
import com.welvotor.phoenix.data.DataManager;
import com.welvotor.phoenix.data.TSDataAccessException;
import com.welvotor.phoenix.data.impl.CommandEntry;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Modal password prompt built as three cards: entry, retry and failed. Callers show it, then read
 * isAuthenticated() once setVisible(true) returns.
 */
public class AuthenticationDialog extends JDialog
{
	/** logger */
	protected static Logger logger = Logger.getLogger(AuthenticationDialog.class);
	
	/** resource bundle for internationalization */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	
	/** number of times user can enter the incorrect password before the failed panel is shown */
	private static final int MAX_RETRY = 3;
	
	/** identifiers for each of the top level component cards */
	private static final String AUTH_PANEL = "AUTH_PANEL";
	private static final String RETRY_PANEL = "RETRY_PANEL";
	private static final String FAILED_PANEL = "FAILED_PANEL";
	
	/** number of password attempts left */
	private int retrysLeft;
	
	/** listener called on click of OK button or enter in the password field */
	private final ActionListener AUTHENTICATE_ACTION = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			// A failed check, including a data access error, uses up one attempt.
			if (checkPassword(new String(passwordField.getPassword()))) {
				authenticated = true;
				dispose();
			} else {
				authenticated = false;
				// Pre-decrement: with MAX_RETRY 3, the first two failures (3->2, 2->1) offer a
				// retry and the third (1->0) shows the failed card.
				if (--retrysLeft > 0) {
					showCard(RETRY_PANEL);
					retryButton.requestFocus();
				} else {
					showCard(FAILED_PANEL);
					closeButton.requestFocus();
				}
			}
		}
	};
	
	/** listener called on click of CANCEL button */
	private final ActionListener CANCEL_ACTION = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			authenticated = false;
			dispose();
		}
	};
	
	/** listener called on click of RETRY button */
	private final ActionListener RETRY_ACTION = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			// The previous attempt is cleared so the next entry is not appended to it.
			passwordField.setText("");
			showCard(AUTH_PANEL);
			passwordField.requestFocus();
		}
	};
	
	/** communication manager used to validate password and for api access */
	private CommunicationManager communicationManager;
	
	/** password entry field */
	private JPasswordField passwordField;
	
	/** button that re-opens auth panel on click */
	private JButton retryButton;
	
	/** button that closes dialog on click */
	private JButton closeButton;
	
	/** layout for top level container used to make switching between components seamless */
	private CardLayout cardLayout;
	
	/** keeps track of authenticated state */
	private boolean authenticated;
	
	/**
	 * Create a new dialog
	 * @param frame - parent of this dialog
	 * @param communicationManager - used to validate the entered password
	 */
	public AuthenticationDialog(JFrame frame, CommunicationManager communicationManager)
	{
		// Modal, so setVisible(true) blocks the caller until one of the actions calls dispose().
		super(frame, getMessage("PASSWORD_TITLE"), true);
		
		this.communicationManager = communicationManager;
		// Attempts are counted per dialog instance, so a new dialog starts with the full
		// MAX_RETRY.
		this.retrysLeft = MAX_RETRY;
		initComponents();
	}
	
	/**
	 * initialize this dialog
	 */
	public void initComponents()
	{
		// The content pane is replaced first because setLayout and add below act on whichever
		// content pane is current at that moment.
		setContentPane(new GradientRectPanel());
		
		JPanel authPanel = new JPanel(new MigLayout("fill"));
		authPanel.setOpaque(false);
		{
			authPanel.add(new JLabel(getMessage("PASSWORD_HEADER")), "wrap, spanx, gapbottom u");
			
			authPanel.add(new JLabel(getMessage("PASSWORD_LABEL")), "split 2, spanx");
			
			passwordField = new JPasswordField();
			passwordField.addActionListener(AUTHENTICATE_ACTION);
			// Together these filters allow at most 8 characters, digits only.
			new LimitedDigitTextComponentFilter(8).applyFilter(passwordField);
			new NumberTextComponentFilter().applyFilter(passwordField);
			authPanel.add(passwordField, "wrap, wmin 100");
			
			JButton okButton = new JButton(getMessage("OK_BUTTON"));
			okButton.setOpaque(false);
			okButton.addActionListener(AUTHENTICATE_ACTION);
			authPanel.add(okButton, "pushx, alignx right");
			JButton cancelButton = new JButton(getMessage("CANCEL_BUTTON"));
			cancelButton.setOpaque(false);
			cancelButton.addActionListener(CANCEL_ACTION);
			authPanel.add(cancelButton);
		}
		
		JPanel retryPanel = new JPanel(new MigLayout("fill"));
		retryPanel.setOpaque(false);
		{
			retryPanel.add(new JLabel(getMessage("RETRY_PASSWORD_LABEL")), "aligny top, pushy, spanx, wrap");
			
			retryButton = new JButton(getMessage("RETRY_BUTTON"));
			retryButton.setOpaque(false);
			retryButton.addActionListener(RETRY_ACTION);
			retryPanel.add(retryButton, "pushx, alignx right");
			JButton cancelButton = new JButton(getMessage("CANCEL_BUTTON"));
			cancelButton.setOpaque(false);
			cancelButton.addActionListener(CANCEL_ACTION);
			retryPanel.add(cancelButton);
		}
		
		JPanel failedPanel = new JPanel(new MigLayout("fill"));
		failedPanel.setOpaque(false);
		{
			failedPanel.add(new JLabel(getMessage("INVALID_PASSWORD_LABEL")), "aligny top, pushy, spanx, wrap");
			
			closeButton = new JButton(getMessage("CLOSE_BUTTON"));
			closeButton.setOpaque(false);
			closeButton.addActionListener(CANCEL_ACTION);
			failedPanel.add(closeButton, "pushx, alignx right");
		}
		
		cardLayout = new CardLayout();
		// JDialog forwards setLayout and add to the content pane, so this CardLayout manages the
		// gradient panel. showCard relies on this by passing getContentPane().
		setLayout(cardLayout);
		add(authPanel, AUTH_PANEL);
		add(retryPanel, RETRY_PANEL);
		add(failedPanel, FAILED_PANEL);
		
		// CardLayout takes the largest card's preferred size, so every card fits. A null argument
		// centres the dialog on the screen.
		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * display the required card
	 * @param cardName - element to show, should be one of this class' CONSTANTS
	 */
	public void showCard(String cardName)
	{
		// CardLayout does nothing for an unknown name, so a mistyped card name leaves the current
		// card showing.
		cardLayout.show(getContentPane(), cardName);
	}
	
	/**
	 * if the password entered was correct
	 * @return true if user entered the correct password
	 */
	public boolean isAuthenticated()
	{
		// Stays false until a password is accepted. Cancel and Close both leave it false.
		return authenticated;
	}
	
	/**
	 * ask the system whether the given password is correct
	 * @param password - password entered by the user
	 * @return true if the system accepted the password
	 */
	private boolean checkPassword(String password)
	{
		try {
			CommandEntry commandEntry = new CommandEntry("/db/accessManagement/unlockSystemAccessCommand");
			commandEntry.setValue(password);
			getDataManager().execute(commandEntry);
			
			// Only the exact response "PWD_OK" counts as accepted. Any other response, or none, is
			// a wrong password.
			return "PWD_OK".equals(commandEntry.getResponse());
		} catch (TSDataAccessException e) {
			logger.error("Failed to check password", e);
			return false;
		}
	}
	
	/**
	 * determine if the system we are connected to is password protected
	 * @return true if user must enter a password to access the system
	 */
	public boolean isPasswordProtected()
	{
		try {
			String path = "/db/accessManagement/isPasswordProtected";
			String value = getDataManager().get(path);
			
			if(path.contains("deprecatedPassword")) {
				return !value.isEmpty();
			} else {
				return value.compareTo("1") == 0;
			}
		} catch (TSDataAccessException e) {
			logger.error("Failed to check is password protected", e);
			// If protection cannot be read, the system is treated as protected, so the prompt is
			// shown rather than skipped.
			return true;
		}
	}
	
	/**
	 * @return data manager obtained from communication manager
	 */
	private DataManager getDataManager()
	{
		return communicationManager.getDataManager();
	}
	
	/**
	 * Retrieve localizable message, placing args into the message accordingly
	 * @param key
	 * @param args - substitution parameters passed into message
	 */
	protected static String getMessage(String key, Object... args)
	{
		try {
			return MessageFormat.format(bundle.getString(key), args);
		} catch (Exception e) {
			// A key missing from the bundle is formatted itself, so the UI shows the raw key
			// instead of failing.
			return MessageFormat.format(key, args);
		}
	}
}
