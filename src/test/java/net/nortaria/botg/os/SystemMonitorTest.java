/*
 * Checks OSHandler and SystemMonitor on the running machine, which must be a 64-bit Unix. RAM
 * figures are in gigabytes, that is bytes divided by 1e9. Used RAM must equal total minus free
 * within 0.2, because free memory moves between the calls.
 */
package net.nortaria.botg.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SystemMonitorTest {

	@Test
	public void memoryAndCpuOfThisMachine() throws Exception {
		assertEquals(OSHandler.OSType.UNIX, OSHandler.getOSType());
		assertTrue(OSHandler.is64Bit());
		double total = SystemMonitor.getTotalRAM();
		double free = SystemMonitor.getFreeRAM();
		long totalBytes = ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		// For example, 16,000,000,000 bytes of memory must give 16.0.
		assertEquals(totalBytes / 1e9, total, 0.001);
		assertTrue(free > 0 && free <= total);
		assertEquals(total - free, SystemMonitor.getUsedRAM(), 0.2);
		assertTrue(SystemMonitor.getUsedRAM() > 0);

		OSHandler.addPATHVariable("/opt/botg/lib");
		// The folder is appended at the end of java.library.path, after a path separator.
		assertTrue(System.getProperty("java.library.path").endsWith(File.pathSeparator + "/opt/botg/lib"));

		// the load is measured between two calls: keep a core busy in between
		SystemMonitor.getUsedCPU();
		long end = System.currentTimeMillis() + 500;
		Thread busy = new Thread(() -> {
			while (System.currentTimeMillis() < end) Math.sqrt(Math.random());
		});
		busy.start();
		// join waits out the full 500 ms, so the second getUsedCPU call covers the busy period.
		busy.join();
		double cpu = SystemMonitor.getUsedCPU();
		assertTrue("CPU load in percent: " + cpu, cpu > 1 && cpu <= 100);
	}
}
