/*
 * Label that acts as a hyperlink: it is drawn in link blue with a hand cursor and an underline it
 * paints itself, and it listens to its own mouse events. A click does one of three things, chosen
 * by the type field: notify the action listeners, open the mail client, or open the browser on the
 * stored URL. addActionListener, setActionCommand and setUrl each reset type, so whichever ran
 * last decides what a click does.
 */
package com.welvotor.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JHyperlink extends JLabel implements MouseListener {
	private static final Log logger = LogFactory.getLog(JHyperlink.class);

	private static final Color defaultColor = new Color(0,102,255);

	private enum LinkType {
		ACTION,MAIL,WEB;
	}

	boolean drawUnderline = true;
	private String actionCommand;
	/**
	 * Notified in insertion order by fireActionPerformed. setListeners swaps in the caller's
	 * vector itself rather than a copy.
	 */
	private Vector<ActionListener> listeners = new Vector<ActionListener>();
	private LinkType type;
	private String url;

	public JHyperlink() {
		// Delegates to the text and link constructor with an empty link, so the label starts as a
		// web link with an empty URL.
		this("JHyperlink","");
	}

	public JHyperlink(Icon icon,ActionListener fireTo) {
		super(icon);
		if(fireTo==null)
			throw new NullPointerException();
		type = LinkType.ACTION;
		setForeground(defaultColor);
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
		addActionListener(fireTo);
		// An icon-only link has no text to use, so its action command is the empty string.
		setActionCommand("");
	}

	public JHyperlink(Icon icon,String link) {
		super(icon);
		if(link==null)
			throw new NullPointerException();
		// Constructors store the link as given and set the web type without the prefix checks that
		// setUrl applies.
		type = LinkType.WEB;
		setForeground(defaultColor);
		this.url = link;
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	public JHyperlink(String text,ActionListener fireTo) {
		super(text);
		if(fireTo==null)
			throw new NullPointerException();
		type = LinkType.ACTION;
		setForeground(defaultColor);
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
		addActionListener(fireTo);
		setActionCommand(text);
	}

	public JHyperlink(String text,String link) {
		super(text);
		if(link==null)
			throw new NullPointerException();
		type = LinkType.WEB;
		setForeground(defaultColor);
		this.url = link;
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	public JHyperlink(String text,URL url) {
		super(text);
		if(url==null)
			throw new NullPointerException();
		type = LinkType.WEB;
		setForeground(defaultColor);
		this.url = url.toString();
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	public static String getMailAddress(String mailtoLink) {
		if(!isMailtoLink(mailtoLink))
			throw new IllegalArgumentException("url isn't a mailto link.");
		// Returns everything after the first colon, e.g. "mailto:someone" gives "someone". A null
		// argument throws NullPointerException in isMailtoLink.
		return mailtoLink.substring(mailtoLink.indexOf(":")+1, mailtoLink.length());
	}

	public static boolean isMailtoLink(String mailtoLink) {
		return mailtoLink.startsWith("mailto:");
	}

	public void addActionListener(ActionListener fireTo) {
		// Adding a listener switches the link to action mode even if a URL was set earlier.
		type = LinkType.ACTION;
		listeners.add(fireTo);
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public boolean getDrawUnderline() {
		return drawUnderline;
	}

	public String getHyperlinkText() {
		// Builds an HTML, blue, underlined form of the current text; nothing here installs it as
		// the label text.
		return "<html><font color=\"BLUE\"><u>"+getText()+"</u></font></html>";
	}

	public Vector<ActionListener> getListeners() {
		return listeners;
	}

	public String getUrl() {
		return url;	
	}

	public void mouseClicked(MouseEvent e) {
		// Popup-trigger clicks do nothing.
		if(!e.isPopupTrigger()) {
			try {
				switch (type) {
				case ACTION:
					fireActionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, getActionCommand()));
					break;
				case MAIL:
					// URI syntax errors and desktop I/O errors are logged and the click is
					// dropped. Other exceptions, such as UnsupportedOperationException when
					// Desktop is not supported, propagate.
					Desktop.getDesktop().mail(new URI(url));
					break;
				case WEB:
					Desktop.getDesktop().browse(new URI(url));
					break;
				}
			}
			catch (IOException e1) {
				logger.error("mouseClicked(MouseEvent)", e1);
			}
			catch (URISyntaxException e1) {
				logger.error("mouseClicked(MouseEvent)", e1);
			}			
		}
	}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		// An icon-only link has no text to underline.
		if(drawUnderline && getText()!=null) {
			Color color = getForeground();
			Rectangle2D bounds = getFontMetrics(getFont()).getStringBounds(getText(), g);
			// The line sits half the text height below the vertical centre, e.g. a 20-pixel-high
			// label with 14-pixel text bounds draws at y = 10 + 7 = 17.
			int height = getHeight()/2+(int)(bounds.getHeight()/2);
			int width = (int)(bounds.getWidth());
			int iconWidth = 0;
			if(getIcon()!=null)
				iconWidth = getIcon().getIconWidth()+getIconTextGap();
			g.setColor(color);
			g.drawLine(0, height,width+iconWidth,height);
		}
	}

	public void removeActionListener(ActionListener fireTo) {
		listeners.remove(fireTo);
	}

	public void setActionCommand(String actionCommand) {
		this.actionCommand = actionCommand;
		type = LinkType.ACTION;
	}

	public void setDrawUnderline(boolean drawUnderline) {
		this.drawUnderline = drawUnderline;
	}

	public void setListeners(Vector<ActionListener> listeners) {
		this.listeners = listeners;
	}

	public void setUrl(String link) {
		if(link.startsWith("http:") || link.startsWith("https:"))
			type = LinkType.WEB;
		else if(link.startsWith("mailto:"))
			type = LinkType.MAIL;
		else {
			type = LinkType.WEB;
			link = "http://"+link;
		}
		this.url = link;
	}

	protected void fireActionPerformed(ActionEvent e) {
		// Calls each listener on the current thread in registration order.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i).actionPerformed(e);
		}
	}
}
