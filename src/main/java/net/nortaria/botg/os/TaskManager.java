/*
 * Checks for and forcibly ends processes by image name, using Windows command-line tools.
 * isProcessRunning scans each line of tasklist output for the name. killProcess calls it first, so
 * taskkill runs only when some line contains the name. The verbose variants log each step to one
 * shared Log instance.
 */
package net.nortaria.botg.os;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.nortaria.botg.logger.Log;

public class TaskManager {

	private static final String TASKLIST = "tasklist";
	private static final String KILL_WIN = "taskkill /F /IM ";
	private static final String KILL_UNIX = "";
	
	private static Log logger = new Log();
	
	public static void main(String[] args) {
		try {
			killProcess("geckodriver.exe");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isProcessRunning(String serviceName, boolean verbose) throws Exception {

		Process p = Runtime.getRuntime().exec(TASKLIST);
		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		if(verbose) {logger.log("looking for process '" + serviceName + "':");}
		while ((line = reader.readLine()) != null) {
			if(verbose) {logger.log(line);}
			// This is a plain substring test, so a short name also matches lines for longer names
			// that contain it. The scan stops at the first hit.
			if (line.contains(serviceName)) {
				if(verbose) {logger.log("process '" + serviceName + "' is running");}
				return true;
			}
		}
		if(verbose) {logger.log("process '" + serviceName + "' was not found");}
		return false;
	}
	
	public static boolean isProcessRunning(String serviceName) throws Exception {
		return isProcessRunning(serviceName, false);
	}

	public static boolean killProcess(String serviceName, boolean verbose) {

		try {

			// The check always runs non-verbose, whatever the verbose flag is.
			if (!isProcessRunning(serviceName))
				return false;

			// pass the image name as a single argument so it cannot add further taskkill options
			Runtime.getRuntime().exec(new String[] {"taskkill", "/F", "/IM", serviceName});
			// True only means taskkill was started; its exit status is never read.
			if(verbose) {logger.log("killing process '" + serviceName + "' succeded");}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			if(verbose) {logger.log("killing process '" + serviceName + "' failed");}
			return false;
		}
	}
	
	public static boolean killProcess(String serviceName) {
		return killProcess(serviceName, false);
	}
}
