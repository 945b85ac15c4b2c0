/*
 * Reports system RAM in gigabytes and CPU load, asking OSHandler for the OS type on every call to
 * pick a source. On Windows it runs wmic commands, joins their output lines and parses the numbers
 * left after stripping the header or key. Elsewhere it reads the platform OperatingSystemMXBean
 * getters by reflection in getSysInfo. Both paths return 0.0 when a command, lookup or parse
 * yields nothing usable, so a zero reading can mean missing data.
 */
package net.nortaria.botg.os;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.nortaria.botg.math.Round;

public class SystemMonitor {

	public static void main(String[] args) {
		System.out.println("USED RAM: " + getUsedRAM() + "GB");
		System.out.println("FREE RAM: " + getFreeRAM() + "GB");
		System.out.println("TOTAL RAM: " + getTotalRAM() + "GB");
		System.out.println("CPU: " + getUsedCPU() + "%");
	}
	
	public static double getUsedRAM() {
		if(OSHandler.getOSType() == OSHandler.OSType.WIN) {
			return getUsedRAMWin();
		}
		else {
			// getSysInfo yields bytes here, divided by 1000 three times: 16000000000 becomes 16.0
			// before Round.roundToDecimals with 3.
			return Round.roundToDecimals(getSysInfo(SysInfo.USED_RAM) / 1000 / 1000 / 1000, 3);
		}
	}
	
	public static double getFreeRAM() {
		if(OSHandler.getOSType() == OSHandler.OSType.WIN) {
			return getFreeRAMWin();
		}
		else {
			return Round.roundToDecimals(getSysInfo(SysInfo.FREE_RAM) / 1000 / 1000 / 1000, 3);
		}
	}
	
	public static double getTotalRAM() {
		if(OSHandler.getOSType() == OSHandler.OSType.WIN) {
			return getTotalRAMWin();
		}
		else {
			return Round.roundToDecimals(getSysInfo(SysInfo.TOTAL_RAM) / 1000 / 1000 / 1000, 3);
		}
	}
	
	public static double getUsedCPU() {
		if(OSHandler.getOSType() == OSHandler.OSType.WIN) {
			return getUsedCPUWin();
		}
		else {
			// getSystemCpuLoad yields a fraction between 0 and 1, or negative when unavailable, so
			// times 100 it is the load in percent.
			return Round.roundToDecimals(getSysInfo(SysInfo.USED_CPU) * 100, 3);
		}
	}
	
	public static double getUsedDiscSpace(String dir) {
		// TODO
		return 0.0;
	}
	
	public static double getAvailableDiscSpace(String dir) {
		// TODO
		return 0.0;
	}
	
	/**
	 * Maps the requested SysInfo to an MXBean getter name and returns that getter's value as a
	 * double. USED_RAM comes from two recursive calls, total minus free, and any value without a
	 * getter, such as DISC_SPACE, returns 0.0.
	 */
	public static double getSysInfo(SysInfo sysInfo) {
		OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
		
		String methodName = "";
		switch(sysInfo) {
		case USED_CPU:
			methodName = "getSystemCpuLoad";
			break;
			
		case FREE_RAM:
			methodName = "getFreePhysicalMemorySize";
			break;
			
		case TOTAL_RAM:
			methodName = "getTotalPhysicalMemorySize";
			break;
			
		case USED_RAM:
			return getSysInfo(SysInfo.TOTAL_RAM) - getSysInfo(SysInfo.FREE_RAM);
			
		default:
			return 0.0;	
		}
		
		// look up the matching public getter of the platform MXBean by reflection; getMethods also
		// finds the getters that the MXBean interface declares, as on Java 17
		for (Method method : operatingSystemMXBean.getClass().getMethods()) {
		    method.setAccessible(true);
		    // Matching is by name prefix, so the first public method whose name starts with the
		    // getter name is invoked. Its result is parsed through toString, and any invocation or
		    // parse failure gives 0.0.
		    if (method.getName().startsWith(methodName) && Modifier.isPublic(method.getModifiers())) {
		        try {
		            return Double.parseDouble(method.invoke(operatingSystemMXBean).toString());
		        } catch (Exception e) {
		            return 0.0;
		        }
		    }
		}
		
		return 0.0;
	}
	
	private static double getUsedRAMWin() {
		String line = "";
		String out = "";
		double usedRAM = 0.0;
		try {
			// If the command fails to start, out stays empty, the key check below fails and 0.0 is
			// returned.
			Process p = Runtime.getRuntime().exec("wmic OS get FreePhysicalMemory /Value");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if(first) {
					out = line;
					first = false;
					continue;
				}
				out += '\n' + line; 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(out.contains("FreePhysicalMemory=")) {
			String val = out.replace("FreePhysicalMemory=", "").trim();
			// The number is divided by 1000 twice, so 6000000 becomes 6.0. It is subtracted from a
			// fresh getTotalRAMWin reading, which runs a second wmic command: a total of 16.0
			// gives 10.0 used.
			double freeRAM = Double.parseDouble(val);
			freeRAM /= 1000;
			freeRAM /= 1000;
			usedRAM = getTotalRAMWin() - freeRAM;
			usedRAM = Round.roundToDecimals(usedRAM, 3);
		}
		return usedRAM;
	}
	
	private static double getFreeRAMWin() {
		String line = "";
		String out = "";
		double freeRAM = 0.0;
		try {
			Process p = Runtime.getRuntime().exec("wmic OS get FreePhysicalMemory /Value");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if(first) {
					out = line;
					first = false;
					continue;
				}
				out += '\n' + line; 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(out.contains("FreePhysicalMemory=")) {
			String val = out.replace("FreePhysicalMemory=", "").trim();
			freeRAM = Double.parseDouble(val);
			freeRAM /= 1000;
			freeRAM /= 1000;
			freeRAM = Round.roundToDecimals(freeRAM, 3);
		}
		return freeRAM;
	}
	
	public static double getTotalRAMWin() {
		String line = "";
		String out = "";
		double totalRAM = 0.0;
		try {
			// Prints one Capacity line per memory module in bytes; the modules are added up.
			Process p = Runtime.getRuntime().exec("wmic MEMORYCHIP get Capacity");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if(first) {
					out = line;
					first = false;
					continue;
				}
				out += '\n' + line; 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(out.contains("Capacity")) {
			String val = out.replace("Capacity", "").trim();
			// Removing the header leaves one number per module, split on whitespace and summed.
			// Two modules of 8589934592 give 17179869184, which three divisions by 1000 turn into
			// 17.179869184 before rounding.
			for (String module : val.split("\\s+")) totalRAM += Double.parseDouble(module);
			totalRAM /= 1000;
			totalRAM /= 1000;
			totalRAM /= 1000;
			totalRAM = Round.roundToDecimals(totalRAM, 3);
		}
		return totalRAM;
	}
	
	private static double getUsedCPUWin() {
		String line = "";
		String out = "";
		double usedCPU = 0.0;
		try {
			Process p = Runtime.getRuntime().exec("wmic cpu get loadpercentage");
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if(first) {
					out = line;
					first = false;
					continue;
				}
				out += '\n' + line; 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If the output holds more than one number, parsing fails, the exception is printed and
		// 0.0 is returned. Unlike the MXBean path, the parsed value is not scaled.
		if(out.contains("LoadPercentage")) {
			String val = out.replace("LoadPercentage", "").trim();
			try {
				usedCPU = Double.parseDouble(val);
			} 
			catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return usedCPU;
	}
	
	/**
	 * Selects the reading for getSysInfo. Only USED_CPU, FREE_RAM and TOTAL_RAM map to getters.
	 */
	public static enum SysInfo {
		USED_CPU,
		FREE_RAM,
		USED_RAM, // total minus free
		TOTAL_RAM,
		DISC_SPACE // not implemented yet
	}
}
