/*
 * Fills the whole panel with a top-to-bottom gradient on every repaint, in place of the plain
 * background, so non-opaque children show it through.
 */
package com.welvotor.common;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Content pane of the WelvoTor windows and dialogs. It paints a vertical gradient behind its
 * children, which are expected to be non-opaque so that the gradient shows through.
 */
public class GradientRectPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Color TOP_COLOR = new Color(255, 255, 255);
	private static final Color BOTTOM_COLOR = new Color(179, 218, 249);

	@Override
	protected void paintComponent(Graphics g) {
		// Painting on a copy keeps the gradient paint from carrying over to the Graphics that
		// Swing passes on to the children; the copy is disposed right after.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, TOP_COLOR, 0, getHeight(), BOTTOM_COLOR));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
