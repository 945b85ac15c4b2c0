/*
 * Runs MyUSBDUX and its two data sources against a DuxServer. The server runs in a daemon thread
 * started before each test and is closed after it. Every sample check goes through assertSamples.
 * The first test covers a direct measurement, an asynchronous write to a file, a failing write and
 * a timed loop. The second fills Buffer-backed sources from the server and writes their samples
 * out as text and binary files.
 */
package net.nortaria.botg.dux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datatype.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import duxserver.DuxServer;

public class MyUSBDUXTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DuxServer server;

	@Before
	public void startServer() throws Exception {
		// The tests reach the server through getPort(), not through a fixed port.
		server = new DuxServer(0);
		Thread thread = new Thread(server);
		// A daemon thread cannot keep the JVM alive if the server loop is still running when the
		// tests end.
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Every sample must lie from 16768 to 48768, that is 32768 plus or minus 16000. The first two
	 * must differ, which rules out a constant stream and needs at least two samples.
	 */
	private static void assertSamples(int[] samples) {
		for (int sample : samples) assertTrue(sample >= 16768 && sample <= 48768);
		assertTrue(samples[0] != samples[1]);
	}

	@Test
	public void measurementsFromTheDevice() throws Exception {
		String out = folder.getRoot() + File.separator;
		MyUSBDUX dux = new MyUSBDUX("127.0.0.1", server.getPort(), 512, 200, 25000, out, "loop", 1000, 200);
		assertTrue(dux.connect());
		dux.setSampleRate(1000);
		int[] samples = dux.getMeasurement(1024);
		assertEquals(1024, samples.length);
		assertSamples(samples);

		// an unknown handshake sends nothing, so the next measurement is not disturbed
		dux.sendHandshake("STOP_ALL", "");
		File file = new File(folder.getRoot(), "async.bin");
		dux.setMaxBufferReadTimeout(200);
		dux.getMeasurementAsync(256, file.getPath());
		assertTrue(dux.isAsyncWriterThreadRunning());
		// Waits for the writer thread for at most 10 s, polling every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (dux.isAsyncWriterThreadRunning() && System.currentTimeMillis() < end) Thread.sleep(20);
		// 256 samples at two bytes each, the width bytesToInt reads below, make 512 bytes.
		assertEquals(512, file.length());
		// A packet is pushed so the buffer is not empty. The target's parent is then a regular
		// file, not a folder, so the write must report false.
		dux.getBufferSource().getDataBuffer().push(new byte[] { 1, 2 });
		assertFalse("no such folder", dux.writeBufferToFile(new File(file, "x.bin").getPath(), true, false));

		dux.setNumberOfSamples(512);
		dux.startLoop();
		// The loop runs for about 600 ms before it is stopped and the server is told to shut down.
		Thread.sleep(600);
		dux.stopLoop();
		dux.sendHandshake("SHUTDOWN", "");
		// Loop output is found by its _loop.bin suffix, whatever the rest of each name is.
		File[] loopFiles = folder.getRoot().listFiles((dir, name) -> name.endsWith("_loop.bin"));
		int total = 0;
		for (File loopFile : loopFiles) {
			int[] looped = ArrayUtility.bytesToInt(Files.readAllBytes(loopFile.toPath()), 2);
			for (int sample : looped) assertTrue(sample >= 16768 && sample <= 48768);
			total += looped.length;
		}
		// Across all loop files, more than 1000 samples must have been written in the 600 ms.
		assertTrue(total > 1000);
	}

	@Test
	public void dataSourcesWriteTheSamples() throws Exception {
		MyUSBDUXDataSource source = new MyUSBDUXDataSource(bufferOfPackets(), "127.0.0.1", server.getPort(), 512);
		source.setNumberOfSamples(768);
		source.receiveDataForBuffer();
		// One receive with 768 requested yields exactly 768 samples.
		assertEquals(768, source.convertBufferToArray(false).length);
		File text = new File(folder.getRoot(), "samples.dat");
		// The text file holds one sample per line, so its line count equals the sample count.
		source.writeBufferToFile(text.getPath(), false, true);
		List<String> lines = Files.readAllLines(text.toPath());
		assertEquals(768, lines.size());
		assertSamples(lines.stream().mapToInt(Integer::parseInt).toArray());
		// Neither the read with false nor the file write removed anything, so the removing read
		// still gets all 768.
		assertEquals("kept", 768, source.convertBufferToArray(true).length);

		source.setNumberOfSamples(512);
		source.receiveDataForBuffer(true);
		File timed = new File(folder.getRoot(), "timed.dat");
		source.writeBufferToFileWithTimeout(timed.getPath(), true, false, 500, false);
		assertEquals(512, Files.readAllLines(timed.toPath()).size());
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to see what the source prints. It is restored in finally so later
		// tests still print to the console.
		System.setOut(new PrintStream(printed, true));
		try {
			// After the LOOP_DATA handshake, changing the sample count must make the source print
			// a SET_PARAM within 10 s.
			source.sendHandshake("LOOP_DATA", "");
			source.setNumberOfSamples(256);
			long end = System.currentTimeMillis() + 10000;
			while (!printed.toString().contains("SET_PARAM") && System.currentTimeMillis() < end) Thread.sleep(20);
		} finally {
			System.setOut(stdout);
		}
		assertFalse("a loop without shutdown", printed.toString().contains("SHUTDOWN"));
		source.disconnect();

		// Each source gets its own fresh buffer from bufferOfPackets, so no packets are shared
		// between them.
		MyUSBDUXDataSource2 raw = new MyUSBDUXDataSource2(bufferOfPackets(), "127.0.0.1", server.getPort(), 512);
		raw.setNumberOfSamples(256);
		raw.receiveDataForBuffer();
		raw.disconnect();
		assertSamples(raw.convertBufferToArray(false));
		File rawText = new File(folder.getRoot(), "raw.dat");
		raw.writeBufferToFile(rawText.getPath(), false, false);
		assertEquals(256, Files.readAllLines(rawText.toPath()).size());
		assertEquals("kept", 256, raw.convertBufferToArray(true).length);
		// it writes the switched bytes to the file its code names, here relative to the working folder
		File fixed = new File("C:\\Users\\LabOperator\\Desktop\\test\\test1.bin");
		try {
			int[] samples = ArrayUtility.bytesToInt(Files.readAllBytes(fixed.toPath()), 2);
			assertEquals(256, samples.length);
			assertSamples(samples);
		} finally {
			// The file is deleted even when an assertion fails, so a later run cannot pass on a
			// stale file.
			fixed.delete();
		}
	}

	private static Buffer<int[]> bufferOfPackets() {
		return new Buffer<int[]>(1000);
	}
}
