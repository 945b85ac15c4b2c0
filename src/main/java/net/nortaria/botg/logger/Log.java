package net.nortaria.botg.logger;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.nortaria.botg.logger.LogWindowHandler.DockingCorner;

/**
 * Sends each message to the console, a file and a window, each switched on by its own flag.
 */
public class Log {

	private String name;
	
	private boolean consoleOut = true;
	
	private boolean fileOut = false;
	private boolean logWindow = false;
	
	private File logFile = null;
	private LogWindowHandler logWindowHandler = null;
	
	private boolean appendFile = true;
	private int maxFileSize = Integer.MAX_VALUE;
	private int numOfFiles = 1;
	private int currentFileNum = 1;
	private int maxFiles = 1;

	/**
	 * Only console output is enabled by default.
	 */
	public Log() {
		//default constructor
		setName("Default Logger");
	}
	
	public static void main(String[] args) {
		Log l = new Log();
		l.log("test");
		l.log("another test");
	}

	/*
	 * ----------------------------------------
	 * 	Constructors with only Name specified
	 * ----------------------------------------
	 * ______________________________________ */
	public Log(String name) {
		setName(name);
	}

	/*
	 * ----------------------------------------
	 * 	Constructors with only console output options
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut) {
		this.consoleOut = consoleOut;
		setName(name);
	}
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and window output options
	 * 
	 * using default window options
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut, boolean logWindow) {
		this.consoleOut = consoleOut;
		setName(name);
		this.logWindow = logWindow;
		if (this.logWindow) {
			// The window is built with the handler's default options.
			this.logWindowHandler = new LogWindowHandler();
		}
	}
	
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and window output options
	 * 
	 * with given window options
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut, boolean logWindow, int width, int height) {
		// The window title is the logger name; file output is off.
		this(name, consoleOut, logWindow, width, height, name, DockingCorner.NONE, false, "", false, Integer.MAX_VALUE, 1);
	}
	
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and window output options
	 * 
	 * with given window options
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut, boolean logWindow, int width, int height, DockingCorner dockingCorner) {
		this(name, consoleOut, logWindow, width, height, name, dockingCorner, false, "", false, Integer.MAX_VALUE, 1);
	}
	
	/*
	 * ----------------------------------------
	 * 	Constructors with only window output options
	 * 
	 * with given window options
	 * ----------------------------------------
	 * ______------------________________------------_____ */
	
	public Log(String name, boolean logWindow, int width, int height) {
		this(name, true, logWindow, width, height, name, DockingCorner.NONE, false, "", false, Integer.MAX_VALUE, 1);
	}
	
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and file output options
	 * 
	 * without given file size limit
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean fileOut, String logFileStr, boolean appendFile) {
		// Console output is always on and no window is created.
		this(name, true, false, 0, 0, name, DockingCorner.NONE, fileOut, logFileStr, appendFile, Integer.MAX_VALUE, 1);
	}
	
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and file output options
	 * 
	 * with given file size limit
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean fileOut, String logFileStr, boolean appendFile, int maxFileSize, int maxFiles) {
		this(name, true, false, 0, 0, name, DockingCorner.NONE, fileOut, logFileStr, appendFile, maxFileSize, maxFiles);
	}
		
	/*
	 * ----------------------------------------
	 * 	Constructors with only console and file output options
	 * 
	 * without given file size limit
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut, boolean fileOut, String logFileStr, boolean appendFile) {
		this(name, consoleOut, false, 0, 0, name, DockingCorner.NONE, fileOut, logFileStr, appendFile, Integer.MAX_VALUE, 1);
	}

	/*
	 * ----------------------------------------
	 * 	Constructors with only console and file output options
	 * 
	 * with given file size limit
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut, boolean fileOut, String logFileStr, boolean appendFile, int maxFileSize, int maxFiles) {
		this(name, consoleOut, false, 0, 0, name, DockingCorner.NONE, fileOut, logFileStr, appendFile, maxFileSize, maxFiles);
	}

	/*
	 * ----------------------------------------
	 * 	Constructors with all parameters
	 * ----------------------------------------
	 * ______________________________________ */
	
	public Log(String name, boolean consoleOut,
			boolean logWindow, int winWidth, int winHeight, String winTitle, DockingCorner dockingCorner,
			boolean fileOut, String logFileStr, boolean appendFile,
			int maxFileSize, int maxFiles) {
		setName(name);
		
		this.consoleOut = consoleOut;
		
		//LOG WINDOW
		this.fileOut = fileOut;
		// fileOut is set before any file exists; the File object is created with the log file below.
		this.logWindow = logWindow;
		if (this.logWindow) {
			this.logWindowHandler = new LogWindowHandler(winWidth, winHeight, winTitle, dockingCorner);
		}

		//LOG FILE
		this.appendFile = appendFile;
		if (this.fileOut) {
			this.logFile = new File(logFileStr);
		}
		
		// maxFileSize is in bytes and is compared with File.length(); maxFiles limits how many
		// numbered files are used.
		this.maxFileSize = maxFileSize;
		this.maxFiles = maxFiles;
	}

	// _______________________________________________________________
	//
	// METHODS:
	// ---------------------------------------------------------------

	/*
	 * ----------------------------------------
	 * 	Console Methodes
	 * ----------------------------------------
	 * ______________________________________ */

	public void log(String msg) {
		log(Level.INFO, msg);
	}

	public void log(Level level, Exception e) {
		// Index 1 of the stack is the method that called this one, so the message names the
		// caller.
		log(level, "ERROR in " + new Throwable().getStackTrace()[1].getMethodName() + " --> "+ e.getClass() + "\n\t" + e.getMessage());
	}

	public void log(Exception e) {
		log(Level.ERROR, "ERROR in " + new Throwable().getStackTrace()[1].getMethodName() + " --> " + e.getClass() + "\n\t" + e.getMessage());
	}
	
	public void log(Level level, String msg) {
		// RAW, APPEND and APPEND_LINE skip the timestamp and caller lookup; every other level is
		// formatted.
		if (level == Level.RAW) {
			//RAW MESSAGE WITHOUT INFORMATION OF CLASS, LINE NUMBER....
			if (fileOut)
				addToFile(msg);
			
			if (consoleOut)
				System.out.println(msg);
			
			if (logWindow)
				this.logWindowHandler.logToWindow(msg);

		} else if (level == Level.APPEND) {
			//ONLY ADDS A TAB TO THE BEGINNING OF THE MESSAGE
			msg = "\t" + msg;
			if (fileOut)
				addToFile(msg);
			
			if (consoleOut)
				System.out.println(msg);
			
			if (logWindow)
				this.logWindowHandler.logToWindow(msg);
		} else if (level == Level.APPEND_LINE) {
			//LIKE APPEND BUT WITHOUT LINE BREAK
			if (fileOut)
				addToFile(msg);
			
			if (consoleOut)
				System.out.print(msg);
			
			// Passing false to the window keeps the text on the same line as the console output.
			if (logWindow)
				this.logWindowHandler.logToWindow(msg, false);
		} else {
			//PRINT INFORMATION
			String className = "*";
			String methodName = "*";
			StackTraceElement[] stack = new Throwable().getStackTrace();
			boolean loggerClassFound = false;
			// getClass() gives the runtime class, so a subclass of Log would not be skipped as
			// part of the logger.
			String loggerClass = getClass().getName();
			// Scan up the stack looking for the first caller outside of the Logger Class.
			for (int ix = 0; ix < stack.length; ix++) {
				StackTraceElement frame = stack[ix];
				String cname = frame.getClassName();
				if (loggerClassFound && !cname.contentEquals(loggerClass)) {
					className = cname;
					methodName = frame.getMethodName();
					break;
				} else if (cname.equals(loggerClass)) {
					loggerClassFound = true;
				}
			}
			formatOut(level, msg, className, methodName);
		}
	}
	
	public void append(String msg) {
		log(Level.APPEND, msg);
	}
	
	/**
	 * Unlike append(String), no tab is added here, and sameLine decides whether a line break
	 * follows.
	 */
	public void append(String msg, boolean sameLine) {
		if (fileOut)
			addToFile(msg, sameLine);
		
		if (consoleOut) {
			if (sameLine) {
				System.out.print(msg);
			} else {
				System.out.println(msg);
			}
		}
		
		if (logWindow)
			this.logWindowHandler.logToWindow(msg, sameLine);
	}
	
	

	/*
	 * ----------------------------------------
	 *	Format and output message 
	 * ----------------------------------------
	 * ______________________________________ */
	
	private void formatOut(Level level, String msg, String className, String methodName) {
		String pattern = "dd.MM.yyyy HH:mm:ss.SSS";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
		String date = simpleDateFormat.format(new Date());

		// Gives the header line "[date] [LEVEL] class.method", then the message on the next line
		// after a tab.
		String format = "[%1$s] [%2$s] %3$s.%4$s %n \t%5$s";
		msg = String.format(format, date, level.toString(), className, methodName, msg);

		switch (level) {
		case INFO:
			msg = info(msg);
			break;
		case WARNING:
			msg = warning(msg);
			break;
		case ERROR:
			msg = error(msg);
			break;
		case CONFIG:
			msg = config(msg);
			break;
		case DEBUG:
			msg = debug(msg);
			break;
		default:
			msg = info(msg);
			break;
		}

		if (fileOut)
			addToFile(msg);

		if (consoleOut)
			System.out.println(msg);
		
		if (logWindow)
			this.logWindowHandler.logToWindow(msg);

		return;
	}
	
	/*
	 * ----------------------------------------
	 *	adding Message to file or creating file if necessary
	 * ----------------------------------------
	 * ______________________________________ */
	
	private void addToFile(String msg) {
		addToFile(msg, false);
	}
	
	private void addToFile(String msg, boolean sameLine) {
		// After a rollover the suffix is added to the current path, so the names grow in sequence:
		// log, log.1, log.1.2 and so on.
		if (this.numOfFiles != this.currentFileNum) {
			this.currentFileNum = this.numOfFiles;
			String filePath = logFile.getAbsolutePath() + "." + (currentFileNum - 1);
			this.logFile = new File(filePath);	
		}
		
		BufferedWriter output = null;
		try {
			// A file that is at or over maxFileSize triggers a rollover rather than a write.
			if (logFile.length() < maxFileSize) {
				output = new BufferedWriter(new FileWriter(logFile, true));
				output.write(msg);
				if (!sameLine) {
					output.newLine();
				}
				output.close();
			} else if (currentFileNum <= maxFiles) {
				numOfFiles++;
				addToFile(msg, sameLine);
			} else {
				// When every file is full, the message is not written to a file.
			}
		} catch (IOException e) {
			// An IOException moves on to the next file; once past maxFiles the counters go back to
			// 1 and the message is not written to a file.
			numOfFiles++;
			if (numOfFiles <= maxFiles) {
				addToFile(msg, sameLine);
			} else {
				this.currentFileNum = 1;
				this.numOfFiles = 1;
			}
		}
	}

	/*
	 * ----------------------------------------
	 * 	FOR LOG WINDOW
	 * ----------------------------------------
	 * ------------------------------------------------
	 */

	public void closeLogWindow() {
		if (this.logWindow)
			this.logWindowHandler.getHandler().getWindow().dispose();
	}
	
	public void getLogWindowFocus() {
		if (this.logWindow) {
			// Minimising and then restoring the window is done before toFront to bring it to the
			// front.
			this.logWindowHandler.getHandler().getWindow().setState(Frame.ICONIFIED);
			this.logWindowHandler.getHandler().getWindow().setState(Frame.NORMAL);
			this.logWindowHandler.getHandler().getWindow().toFront();
		}
	}
	
	/*
	 * ----------------------------------------
	 * 	individual messages
	 * ----------------------------------------
	 * ----------------------------------------
	 */

	private String info(String msg) {
		// Both branches return msg unchanged, so the level has no effect on the text.
		if (fileOut) {
			// [dd.MM.yyyy HH:mm:ss.SSS] [INFO] class.method
			// msg-text
			return msg;
		}

		return msg;
	}

	private String warning(String msg) {
		if (fileOut) {
			// [dd.MM.yyyy HH:mm:ss.SSS] [INFO] class.method
			// msg-text
			return msg;
		}

		return msg;
	}

	private String error(String msg) {
		if (fileOut) {
			// [dd.MM.yyyy HH:mm:ss.SSS] [INFO] class.method
			// msg-text
			return msg;
		}

		return msg;
	}

	private String config(String msg) {
		if (fileOut) {
			// [dd.MM.yyyy HH:mm:ss.SSS] [INFO] class.method
			// msg-text
			return msg;
		}

		return msg;
	}

	private String debug(String msg) {
		if (fileOut) {
			// [dd.MM.yyyy HH:mm:ss.SSS] [INFO] class.method
			// msg-text
			return msg;
		}

		return msg;
	}

	public enum Level {
		/**
		 * used for simple program runtime information
		 */
		INFO,
		/**
		 * problems that are automatically fixed and will probably not cause a
		 * system failure
		 */
		WARNING,
		/**
		 * serious problems the will reduce or prevent the system from working
		 * in any major function
		 */
		ERROR,

		// seldom used
		CONFIG, // can be used for special configurations like window-size, etc.
		DEBUG, // can be used for very detailed logging of tasks executed

		// special tag that will only append string to last line of file in the
		//following line and add a tab before the msg
		APPEND,
		/**
		 * APPEND_LINE prints without a line break, though the file still gets a new line.
		 */
		APPEND_LINE,
		RAW
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isLogWindow() {
		return logWindow;
	}

	public void setLogWindow(boolean logWindow) {
		this.logWindow = logWindow;
	}

	public LogWindowHandler getLogWindowHandler() {
		return logWindowHandler;
	}

	public void setLogWindowHandler(LogWindowHandler logWindowHandler) {
		this.logWindowHandler = logWindowHandler;
	}
}
