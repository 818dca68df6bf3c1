package com.welvotor.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.View;

/**
 * Static Swing factory methods that share one border colour scheme and texts from the
 * TextResources.messages bundle. The class is not instantiable.
 */
public final class FormHelper {

	/**
	 * Loaded when the class initializes, so a missing bundle makes the first use of FormHelper
	 * fail.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("TextResources.messages");
	private static Color BORDER_TITLE_COLOUR = new Color(0, 70, 213);
	private static Color BORDER_LINE_COLOUR = new Color(49, 95, 183);
	private static Insets BORDER_INSETS = new Insets(10, 10, 10, 10);
	
	private FormHelper(){
		
	}
	
	/**
	 * Function to return the standard border & fixed title float
	 * 
	 * @param title
	 * @return
	 */
	public static Border createTitledBorder(String title) {
		TitledBorder border = new TitledBorder(title);
		border.setBorder(new LineBorder(BORDER_LINE_COLOUR, 1));
		border.setTitleColor(BORDER_TITLE_COLOUR);
		return border;
	}
	
	/**
	 * Function to return the standard border & fixed title float
	 * 
	 * @param title
	 * @return
	 */
	public static Border createTitledBorderWithSpacing(String title) {
		TitledBorder border = new TitledBorder(title);
		border.setBorder(new LineBorder(BORDER_LINE_COLOUR, 1));
		border.setTitleColor(BORDER_TITLE_COLOUR);
		
		// Adds 10 pixels of padding on every side.
		EmptyBorder spacingBorder = new EmptyBorder(BORDER_INSETS);

		// The titled line border is outside and the padding is inside, so the content sits 10
		// pixels within the titled frame.
		CompoundBorder compoundBorder = new CompoundBorder(border, spacingBorder);
		
		return compoundBorder;
	}
	
	/**
	 * Function to apply the title font to a component
	 * 
	 * @param component
	 */
	public static void applyTitleFont(Component component) {
		// Sets only the title colour. The component's font is left as it is.
		component.setForeground(BORDER_TITLE_COLOUR);
	}
	
	/**
	 * Creat a HTML enabled label component
	 * 
	 * @param htmlText
	 * @param width
	 * @return
	 */
	public static JLabel createHTMLLabel(String htmlText, int width) {
		JLabel retval = new JLabel(htmlText);
		
		// Call set size to force label to calculate the correct preferred size
		View view = (View)retval.getClientProperty("html");
		if(view != null){
			// Fixing the width with height 0 makes the view wrap to that width, so the Y span is
			// the wrapped height. Spans are rounded up, for example 300 x 47.2 becomes 300 x 48.
			view.setSize(width, 0f);
			float w = view.getPreferredSpan(View.X_AXIS);
			float h = view.getPreferredSpan(View.Y_AXIS);
			retval.setPreferredSize(new Dimension((int)Math.ceil(w), (int)Math.ceil(h)));
		}
		
		return retval;
	}
	
	/**
	 * Function to create a transparent panel
	 * 
	 * @return
	 */
	public static JPanel createOpaquePanel() {
		JPanel jpTransparent = new JPanel();
		// Not opaque, so the parent's background shows through.
		jpTransparent.setOpaque(false);
		
		return jpTransparent;
	}
	
	/**
	 * Function to create a transparent panel
	 * 
	 * @return
	 */
	public static JPanel createOpaquePanel(LayoutManager layout) {
		JPanel jpTransparent = FormHelper.createOpaquePanel();
		jpTransparent.setLayout(layout);
		return jpTransparent;
	}	
	
	/**
	 * Function to create a loading panel for use with lazy loading
	 * 
	 * @return
	 */
	public static JComponent createLoadingPanel() {
		return FormHelper.createLoadingPanel(null);
	}
	
	/**
	 * Function to create a loading panel for use with lazy loading
	 * @param prefferedSize prefferedSize to set the panel to
	 * @return
	 */
	public static JComponent createLoadingPanel(Dimension prefferedSize){
		JPanel loadingPanel = new JPanel();
		loadingPanel.setOpaque(false);
		// A null size keeps the preferred size that the layout computes.
		if(prefferedSize != null){
			loadingPanel.setPreferredSize(prefferedSize);
		}
		loadingPanel.setLayout(new BoxLayout(loadingPanel, BoxLayout.X_AXIS));
		
	    final JLabel lblLoadingMessage = new JLabel(getMessage("LOADING"));
	    lblLoadingMessage.setFont(new Font("Tahoma", Font.PLAIN, 12));

	    final JLabel lblLoading = new JLabel();
	    lblLoading.setBackground(SystemColor.window);
	    // The icon is loaded from the root of the classpath.
	    lblLoading.setIcon(new ImageIcon(FormHelper.class.getResource("/images/icons/loading.gif")));
		// Glue on both sides centres the icon and text horizontally, with a 10-pixel strut between
		// them.
		loadingPanel.add(Box.createGlue());
		loadingPanel.add(lblLoading);
		loadingPanel.add(Box.createHorizontalStrut(10));
		loadingPanel.add(lblLoadingMessage);
		loadingPanel.add(Box.createGlue());
	    
		return loadingPanel;		
	}
	

	/**
	 * Function to create an error panel for use with lazy loading
	 * 
	 * @return
	 */
	public static JComponent createErrorPanel() {
		return FormHelper.createErrorPanel(null);
	}
	
	/**
	 * Function to create an error panel for use with lazy loading
	 * @param prefferedSize prefferedSize to set the panel to
	 * @return
	 */
	public static JComponent createErrorPanel(Dimension prefferedSize){
		JPanel errorPanel = new JPanel();
		errorPanel.setOpaque(false);
		if(prefferedSize != null){
			errorPanel.setPreferredSize(prefferedSize);
		}
		errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.X_AXIS));
		
	    final JLabel lblErrorMessage = new JLabel(getMessage("ERROR"));
	    lblErrorMessage.setFont(new Font("Tahoma", Font.PLAIN, 12));

	    final JLabel lblErrorIcon = new JLabel();
	    lblErrorIcon.setBackground(SystemColor.window);
	    lblErrorIcon.setIcon(new ImageIcon(FormHelper.class
	            .getResource("/images/icons/exclamation.png")));
	    
		errorPanel.add(Box.createGlue());
		errorPanel.add(lblErrorIcon);
		errorPanel.add(Box.createHorizontalStrut(10));
		errorPanel.add(lblErrorMessage);
		errorPanel.add(Box.createGlue());		
	    
		return errorPanel;
	}
	
	/**
	 * Gets the formatted message from the resource bundle
	 * 
	 * @param key The resource key
	 * @param parameters Parameters to substitute in message
	 * @return Formated string
	 */
	protected static String getMessage(String key, Object ... parameters){
	    // If the key is missing or formatting fails, the key itself is formatted instead, so
	    // callers always get text. For example, "LOADING" with no bundle entry shows "LOADING".
	    String retval = null;
	        
	    try {
	        retval = bundle.getString(key);
	        retval = MessageFormat.format(retval, parameters);
	    } catch (Exception e){
	        // Something went wrong, force a message to be displayed
	        retval = MessageFormat.format(key, parameters);
	    }
	    
	    return retval;
	}	
	
}
