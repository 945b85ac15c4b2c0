/*
 * java.util.logging Handler that owns one LogWindow, created in its constructor. Callers write to
 * that window through getWindow().
 */
package net.nortaria.botg.logger;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.nortaria.botg.logger.LogWindowHandler.DockingCorner;

class WindowHandler extends Handler {

	private LogWindow window = null;
	private static WindowHandler handler = null;

	public WindowHandler(String title, int width, int height) {
		if (window == null) {
			window = new LogWindow(title, width, height);
		}
	}

	public WindowHandler(String title, int width, int height,
			DockingCorner dockingCorner) {
		if (window == null) {
			window = new LogWindow(title, width, height, dockingCorner);
		}
	}

	/**
	 * Lazily builds one shared instance with an empty title and a 0x0 window. The method is
	 * synchronized, so concurrent first calls create only one.
	 */
	public static synchronized WindowHandler getInstance() {
		if (handler == null)
			handler = new WindowHandler("", 0, 0);
		return handler;
	}

	public LogWindow getWindow() {
		return window;
	}

	public void setWindow(LogWindow window) {
		this.window = window;
	}

	@Override
	public void close() {
	}

	@Override
	public void flush() {
	}

	@Override
	public void publish(LogRecord record) {
	}
}
