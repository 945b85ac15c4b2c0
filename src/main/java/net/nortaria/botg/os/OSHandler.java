package net.nortaria.botg.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Static helpers that classify the running OS from the "os.name" system property and adjust the
 * native library search path at runtime.
 */
public class OSHandler {
	
	public static enum OSType{
		WIN,
		UNIX,
		MAC,
		SOLARIS,
		RASPBIAN_UNIX,
		UNKNOWN
	}
	
	public static void main(String[] args) {
	}
	
	/**
	 * Method to add a new path, that is available at runtime during the first run of the program
	 * @param path The new path which should get added
	 */
	public static void addPATHVariable(String path) {
		// java.library.path holds the information about the meta path where files can be found
		String oldPATH = System.getProperty("java.library.path");
		
		// Concatenate changes to the old PATH
		String newPATH = oldPATH + File.pathSeparator + path;
		
		// Change the PATH
		System.setProperty("java.library.path", newPATH);
	
		// Reset the ClassLoader,
		// since the ClassLoader will read the very first time - i.e. at application start for Swing Applications - the java.library.path and from that time on just uses the loaded content
		// Therefore the ClassLoader just does not see any changes made to the property.
		// As a workaround, the super class ClassLoader has a static class field called sys_paths,
		// where this path is cached in. So we have to nullify the static sys_paths filed.
		// That enforces the ClassLoader to read the meta path tings
		// again (and cache it again in sys_path)
		try {
		    Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
		    sysPathsField.setAccessible(true);
		    sysPathsField.set(null, null);
		} catch ( Exception e) {
		    e.printStackTrace();
		}
		
		// finally check the PATH again
		String s = System.getProperty("java.library.path");
		// If the reflective reset failed, the property still holds the new value, so this check
		// only catches a later change to the property.
		if(!s.equals(newPATH)) {
			System.out.println("PATH was not correctly set!");
		}
	}

	/**
	 * Method to get the current OS type
	 * 
	 * @return OSType enum value
	 */
	public static OSType getOSType() {
		OSType osType = OSType.UNKNOWN;

		// Lower-cased once here because every isX helper matches lower-case substrings only.
		String osStr = System.getProperty("os.name").toLowerCase();
		
		// Order matters: "darwin" contains "win", so a name like that would be classified as WIN
		// before the Mac check is reached.
		if(isWindows(osStr)) {
			osType = OSType.WIN;
		}
		
		else if (isMac(osStr)) {
			osType = OSType.MAC;
		}
		
		else if (isUnix(osStr)) {
			osType = OSType.UNIX;
			// Any read error leaves the result at UNIX; only a line mentioning both "raspbian" and
			// "name" upgrades it.
			File file = new File("/etc", "os-release");
			try {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String line = "";
				while ((line = br.readLine()) != null) {
					if (line.toLowerCase().contains("raspbian") && line.toLowerCase().contains("name")) {
						osType = OSType.RASPBIAN_UNIX;
						break;
					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		else if (isSolaris(osStr)) {
			osType = OSType.SOLARIS;
		}
		
		return osType;
	}
	
	/**
	 * Method to get if the OS is running in 64 bit
	 * 
	 * @return True if 64bit, false if 32 bit
	 */
	public static boolean is64Bit() {
		// check if OS is windows
		boolean is64bit = false;
		// Case-sensitive here, unlike getOSType. A 64-bit Windows defines ProgramFiles(x86) even
		// when the JVM itself is 32-bit.
		if (System.getProperty("os.name").contains("Windows")) {
			is64bit = (System.getenv("ProgramFiles(x86)") != null);
		} else {
			// Reports the JVM architecture, not the OS, e.g. "amd64" or "aarch64" give true, "x86"
			// gives false.
			is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
		}
		return is64bit;
	}
	
	private static boolean isWindows(String osStr) {
		if(osStr.indexOf("win") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean isMac(String osStr) {
		if(osStr.indexOf("mac") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean isUnix(String osStr) {
		// "aix" is checked as a substring, so any name containing it is treated as Unix.
		if(osStr.indexOf("nix") >= 0 || osStr.indexOf("nux") >= 0 || osStr.indexOf("aix") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean isSolaris(String osStr) {
		if(osStr.indexOf("sunos") >= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static boolean isRaspberryPi() {
		return true;
	}
}
