/*
 * Gives application windows a shared set of icon images in four sizes, plus a way to install the
 * system look and feel with colour, font and tab overrides on top. setApplicationLook writes into
 * the global UIManager defaults. Components pick up those values when their UI is installed, so it
 * should run before any Swing component is built.
 */
package com.welvotor.common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * Common base class for WelvoTor windows. This implements looking for the
 * window icon.
 * 
 * 
 */
abstract public class BaseJFrame extends JFrame {

	private static final long serialVersionUID = -841066201996921743L;

	/**
	 * Loads the 16, 24, 32 and 48 pixel icons from the classpath, smallest first. A caller can
	 * then hand the list to setIconImages and let the platform choose the best size.
	 */
	protected List<Image> getApplicationIconImages()
	{
		List<Image> images = new Vector<Image>();
		images.add(new ImageIcon(getClass().getResource("/images/icons/ts16.png")).getImage());
		images.add(new ImageIcon(getClass().getResource("/images/icons/ts24.png")).getImage());
		images.add(new ImageIcon(getClass().getResource("/images/icons/ts32.png")).getImage());
		images.add(new ImageIcon(getClass().getResource("/images/icons/ts48.png")).getImage());
		return images;
	}
	protected void setApplicationLook() {
		try {
			// Any failure to install the system look and feel is swallowed and the current one
			// stays in place; the overrides below are still written either way.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// Application-specific overrides.
		Object[][] overrides = new Object[][] {
				new Object[] { new String[] { "MenuBar.background" },
						new ColorUIResource(179, 218, 249) },
				new Object[] { new String[] { "Label.font" },
						new FontUIResource("Arial", Font.PLAIN, 11) },
				new Object[] { new String[] { "TitledBorder.titleColor" },
						new ColorUIResource(new Color(0, 70, 213)) },
				new Object[] { new String[] { "TabbedPane.darkShadow" },
						new ColorUIResource(127, 127, 127) },
				new Object[] { new String[] { "TabbedPane.shadow" },
						new ColorUIResource(127, 127, 127) },
				new Object[] { new String[] { "TabbedPane.lightHighlight" },
						new ColorUIResource(127, 127, 127) },
				new Object[] { new String[] { "TableHeader.background" },
						new ColorUIResource(153, 190, 228) }, };

		UIDefaults defaults = UIManager.getDefaults();

		// Each row pairs an array of keys with one value, so a single value can go under several
		// keys; every row here has exactly one key.
		for (Object[] override : overrides) {
			for (String key : (String[]) override[0]) {
				defaults.put(key, override[1]);
			}
		}

		// Try to force use of the basic look-and-feel TabbedPaneUI.
		defaults.put("TabbedPaneUI",
				"javax.swing.plaf.basic.BasicTabbedPaneUI");
		// Tabs overlap the content border, tab and content areas stay transparent, and Insets(0,
		// 0, 0, 25) pads each tab by 25 pixels on its right side only.
		defaults.put("TabbedPane.tabsOverlapBorder", new Boolean(true));
		defaults.put("TabbedPane.tabsOpaque", new Boolean(false));
		defaults.put("TabbedPane.contentOpaque", new Boolean(false));
		defaults.put("TabbedPane.tabInsets", new Insets(0, 0, 0, 25));
		defaults.put("TabbedPane.selectedForeground", new Color(0, 70, 213));
	}
}
