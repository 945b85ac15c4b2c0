/*
 * Swing frame that shows log text, light gray on black, in a wrapping, scrollable text area. The
 * constructor stores the size and docking choice, builds the text area and scroll pane, and places
 * the frame with setDockingCorner before making it visible. LogWindowHandler reaches showInfo
 * through WindowHandler.getWindow().
 */
package net.nortaria.botg.logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.nortaria.botg.logger.LogWindowHandler.DockingCorner;

class LogWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Kept after setSize so that setDockingCorner positions the frame from the requested size.
	 */
	private int width, height;
	private DockingCorner dockingCorner = DockingCorner.TOP_LEFT;
	private JTextArea textArea = null;
	private JScrollPane pane = null;

	public LogWindow() {
		this("Log Window", 600, 400, DockingCorner.TOP_LEFT);
	}

	public LogWindow(String title, int width, int height) {
		this(title, width, height, DockingCorner.TOP_LEFT);
	}

	public LogWindow(String title, int width, int height,
			DockingCorner dockingCorner) {
		super(title);
		this.width = width;
		this.height = height;
		this.dockingCorner = dockingCorner;

		setSize(width, height);

		textArea = new JTextArea();
		textArea.setLineWrap(true); // Turn automatic line wrapping on.
		textArea.setForeground(Color.LIGHT_GRAY);
		textArea.setBackground(Color.BLACK);
		Font font = new Font("Consolas", Font.PLAIN, 15);
		textArea.setFont(font);

		pane = new JScrollPane(textArea);
		new SmartScroller(pane);
		getContentPane().add(pane);

		// Adjust Window position
		setDockingCorner();

		// Shown last, so the frame first appears already at its docked position.
		setVisible(true);
	}

	/**
	 * Positions use the usable screen area, which is the screen size minus its insets. For
	 * example, take a 1920x1080 screen with a 40 px bottom inset and a 600x400 window.
	 * BOTTOM_RIGHT gives (1320, 640), and CENTER gives (960-300, 520-200) = (660, 320).
	 */
	private void setDockingCorner() {
		if (dockingCorner != null) {
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
			Insets si = Toolkit.getDefaultToolkit().getScreenInsets(
					getGraphicsConfiguration());
			int sw = ss.width - si.left - si.right;
			int sh = ss.height - si.top - si.bottom;
			// NONE matches no branch, and a null corner skips the block, so both leave the default
			// location.
			if (dockingCorner == DockingCorner.TOP_LEFT) {
				// Top left
				setLocation(0, 0);
			} else if (dockingCorner == DockingCorner.TOP_RIGHT) {
				// Top right
				setLocation(sw - width, 0);
			} else if (dockingCorner == DockingCorner.BOTTOM_RIGHT) {
				// Bottom right
				setLocation(sw - width, sh - height);
			} else if (dockingCorner == DockingCorner.BOTTOM_LEFT) {
				// Bottom left
				setLocation(0, sh - height);
			} else if (dockingCorner == DockingCorner.CENTER) {
				// Center
				setLocation(sw / 2 - width / 2, sh / 2 - height / 2);
			} else if (dockingCorner == DockingCorner.CENTER_LEFT) {
				// center left
				setLocation(0, sh / 2 - height / 2);
			} else if (dockingCorner == DockingCorner.CENTER_RIGHT) {
				// center right
				setLocation(sw - width, sh / 2 - height / 2);
			} else if (dockingCorner == DockingCorner.CENTER_TOP) {
				// center top
				setLocation(sw / 2 - width / 2, 0);
			} else if (dockingCorner == DockingCorner.CENTER_BOTTOM) {
				// center bottom
				setLocation(sw / 2 - width / 2, sh - height);
			}
		}
	}

	/**
	 * Text is appended as given, with no added line break; callers supply any newline.
	 */
	public void showInfo(String data) {
		textArea.append(data);

		getContentPane().validate();
	}
}
