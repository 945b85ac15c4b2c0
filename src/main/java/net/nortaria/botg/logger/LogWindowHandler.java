/*
 * Front end for an on-screen log. Each constructor stores the title, size and docking corner, then
 * builds a WindowHandler, which opens a LogWindow at once. logToWindow forwards text to that
 * window's showInfo, adding a trailing line break unless told not to. The defaults are a 750x400
 * window titled "Logging Window".
 */
package net.nortaria.botg.logger;

public class LogWindowHandler {

	public static enum DockingCorner {
		TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, CENTER_RIGHT, CENTER, CENTER_LEFT, CENTER_TOP, CENTER_BOTTOM, NONE
	}

	private WindowHandler handler = null;
	private int winHeight = 400;
	private int winWidth = 750;
	private DockingCorner dockingCorner = DockingCorner.TOP_LEFT;
	private String winTitle = "Logging Window";

	/**
	 * Demo that logs a growing counter forever. Because i + "\n" gets a second line break from
	 * logToWindow, "1", "2" and so on appear separated by blank lines.
	 */
	public static void main(String[] args) {
		LogWindowHandler lwh = new LogWindowHandler();

		int i = 0;
		while (true) {
			i++;
			lwh.logToWindow(i + "\n");
		}
	}

	public LogWindowHandler() {
		handler = new WindowHandler(this.winTitle, this.winWidth, this.winHeight);
	}

	/**
	 * The setters run before the handler is built because the handler reads these fields. Changing
	 * them later does not resize the open window.
	 */
	public LogWindowHandler(int width, int height, String title) {
		setWinHeight(height);
		setWinWidth(width);
		setWinTitle(title);
		handler = new WindowHandler(this.winTitle, this.winWidth, this.winHeight);
	}

	public LogWindowHandler(int width, int height, String title,
			DockingCorner dockingCorner) {
		setWinHeight(height);
		setWinWidth(width);
		setWinTitle(title);
		this.dockingCorner = dockingCorner;
		handler = new WindowHandler(this.winTitle, this.winWidth, this.winHeight, this.dockingCorner);
	}

	public void logToWindow(String message) {
		logToWindow(message, true);
	}

	/**
	 * With newLine false, "abc" is appended as-is; with newLine true it becomes "abc\n".
	 */
	public void logToWindow(String message, boolean newLine) {
		if (newLine)
			handler.getWindow().showInfo(message + "\n");
		else
			handler.getWindow().showInfo(message);
	}

	public WindowHandler getHandler() {
		return handler;
	}

	public void setHandler(WindowHandler handler) {
		this.handler = handler;
	}

	public String getWinTitle() {
		return winTitle;
	}

	public void setWinTitle(String winTitle) {
		this.winTitle = winTitle;
	}

	public int getWinWidth() {
		return winWidth;
	}

	public void setWinWidth(int winWidth) {
		this.winWidth = winWidth;
	}

	public int getWinHeight() {
		return winHeight;
	}

	public void setWinHeight(int winHeight) {
		this.winHeight = winHeight;
	}
}
