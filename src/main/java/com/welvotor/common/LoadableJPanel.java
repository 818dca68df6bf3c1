/*
 * Panel that shows a loading card while its model loads, then swaps in a freshly built main card,
 * or shows an error card on failure. Making it visible calls load, which runs preLoad, shows the
 * loading card and hands the panel and model to the subclass's ModelLoader. The loader reports
 * back through loadComplete or loadFailed. Both switch cards through invokeLater, so the switch
 * runs on the event thread whatever thread the callback came from.
 */
package com.welvotor.common;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class LoadableJPanel<T> extends JPanel implements
		ModelLoaderListener {
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static String LOADING_PANEL = "LOADING_PANEL";
	private static String ERROR_PANEL = "ERROR_PANEL";
	private static String MAIN_PANEL = "MAIN_PANEL";

	private JComponent mainPanel;
	/**
	 * Lets the inner Runnables name the panel, since inside them this refers to the Runnable.
	 */
	private JPanel loadablePanel = this;


	/**
	 * One Runnable instance is reused for every completed load.
	 */
	private final Runnable mainPanelLoader = new Runnable() {
		public void run() {
			loadMainPanel();
		}
	};

	public LoadableJPanel() {
		this.setOpaque(false);
		setLayout(new CardLayout());

		add(createLoadingPanel(), LOADING_PANEL);
		add(createErrorPanel(), ERROR_PANEL);
	}

	abstract protected T getModel();
	abstract protected ModelLoader<T> getLoader();
	
	protected void preLoad(){}
	protected void postLoad(){}
	
	public void setVisible(boolean b) {
		if (b)
		{
			// Each call to setVisible(true) reloads, even if the panel is already showing, and the
			// load starts before the panel becomes visible.
			load();
		}
		super.setVisible(b);
	}

	final
	protected void load()
	{
		preLoad();
		((CardLayout) getLayout()).show(loadablePanel, LOADING_PANEL);
		// getLoader and getModel are called again on every load, and the loader receives this
		// panel as its listener.
		getLoader().load(this, getModel());

	}

	final
	public void loadComplete() {
		// postLoad runs on whatever thread called loadComplete, before the main card is built;
		// only building and showing the main card is deferred to the event thread.
		postLoad();
		SwingUtilities.invokeLater(mainPanelLoader);
	}

	final
	public void loadFailed() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((CardLayout) getLayout()).show(loadablePanel, ERROR_PANEL);
			}
		});
	}

	/**
	 * The save callbacks do nothing and are final, so subclasses cannot react to saves through
	 * them.
	 */
	final
	public void saveComplete() {

	}

	final
	public void saveFailed() {

	}

	final
	private void loadMainPanel() {
		// Removes the previous main card before building a new one, so repeated loads do not leave
		// old components in the card stack.
		if (mainPanel != null) {
			remove(mainPanel);
		}
		mainPanel = createMainPanel();
		add(mainPanel, MAIN_PANEL);
		((CardLayout) getLayout()).show(loadablePanel, MAIN_PANEL);
	}

	abstract protected JComponent createMainPanel();

	final
	protected JComponent createLoadingPanel() {
		JPanel loadingPanel = new JPanel();
		//CHECKSTYLE:OFF
		loadingPanel.setOpaque(false);
		loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.X_AXIS));
		JLabel loadingLabel = new JLabel(bundle.getString("LOADING"));
		loadingLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel loadingIcon = new JLabel();
		loadingIcon.setBackground(SystemColor.window);
		// The loading animation and the error icon both come from classpath images next to the
		// application icons.
		loadingIcon.setIcon(new ImageIcon(getClass().getResource(
				"/images/icons/loading.gif")));
		loadingPanel.add(Box.createGlue());
		loadingPanel.add(loadingIcon);
		loadingPanel.add(Box.createHorizontalStrut(10));
		loadingPanel.add(loadingLabel);
		loadingPanel.add(Box.createGlue());
		//CHECKSTYLE:ON
		return loadingPanel;
	}
	
	final
	protected JComponent createErrorPanel() {
		JPanel errorPanel = new JPanel();
		//CHECKSTYLE:OFF
		errorPanel.setOpaque(false);
		errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.X_AXIS));
		JLabel errorLabel = new JLabel(bundle.getString("ERROR"));
		errorLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JLabel errorIcon = new JLabel();
		errorIcon.setBackground(SystemColor.window);
		errorIcon.setIcon(new ImageIcon(getClass().getResource(
				"/images/icons/exclamation.png")));
		errorPanel.add(Box.createGlue());
		errorPanel.add(errorIcon);
		errorPanel.add(Box.createHorizontalStrut(10));
		errorPanel.add(errorLabel);
		errorPanel.add(Box.createGlue());
		//CHECKSTYLE:ON
		return errorPanel;
	}
}
