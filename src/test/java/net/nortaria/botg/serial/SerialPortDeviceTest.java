/*
 * socat links two pseudo-terminals under names in a temp folder. SerialPortDevice opens one of
 * them while the test writes ASCII bytes into the other. The bytes are read back with readBytes
 * and with readAndPrintByteLoop, whose printed output is captured from System.out. A second test
 * expects open to return false for a regular file.
 */
package net.nortaria.botg.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads one end of a socat pseudo-terminal pair while the test writes to the other end.
 */
public class SerialPortDeviceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsWhatTheOtherEndWrites() throws Exception {
		File device = new File(folder.getRoot(), "ttyDevice");
		File peer = new File(folder.getRoot(), "ttyPeer");
		// raw,echo=0 keeps the terminals from altering or echoing the bytes, so what is read
		// equals what was written.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + peer).start();
		try {
			// socat creates the links asynchronously, so this polls up to 50 times at 50 ms, 2.5 s
			// in all, until both exist.
			for (int i = 0; i < 50 && !(device.exists() && peer.exists()); i++) Thread.sleep(50);
			// getCanonicalPath resolves the link to the pseudo-terminal it points to.
			SerialPortDevice serial = new SerialPortDevice(device.getCanonicalPath());
			assertTrue(serial.open());
			try (FileOutputStream out = new FileOutputStream(peer)) {
				out.write("ABCD".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// The pause lets the bytes cross the pair before they are read.
				Thread.sleep(100);
				assertArrayEquals("ABCD".getBytes(StandardCharsets.US_ASCII), serial.readBytes(4));

				out.write("gateway".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
				PrintStream stdout = System.out;
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				// readAndPrintByteLoop prints what it reads, so standard output goes to a buffer
				// and is restored in finally.
				System.setOut(new PrintStream(printed, true));
				try {
					serial.readAndPrintByteLoop(1, 7);
				} finally {
					System.setOut(stdout);
				}
				assertTrue(printed.toString().contains("gateway"));
			}
			assertTrue(serial.close());
		} finally {
			// destroy ends socat whatever the outcome of the test.
			socat.destroy();
		}
	}

	@Test
	public void portThatCannotBeOpened() throws Exception {
		// a file that is no terminal
		assertFalse(new SerialPortDevice(folder.newFile("ttyNone").getPath()).open());
	}
}
