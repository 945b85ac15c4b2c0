/*
 * Feeds MyBinaryFileBufferSink from three buffer source types and reads back what it wrote into
 * the temporary folder. The sink helper connects and starts publishing with a 20 ms period, the
 * file postfix t, a maximum sample count and a depth. The written helper joins every file ending
 * in _t.bin in sorted name order. The tests cover bytes relayed from the TCP server sink, counted
 * integers, a folder created after publishing starts, doubles from a data channel, and a buffer
 * type that writes nothing.
 */
package net.nortaria.botg.datasinks.buffersink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasinks.MyTCPServerDataSink;
import net.nortaria.botg.datasinks.MyTCPServerDataSinkTest;
import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.datasources.buffersource.MyDataChannelBufferSource;
import net.nortaria.botg.datasources.buffersource.MyDataBufferSource;
import net.nortaria.botg.datasources.buffersource.MyTCPClientBufferSource;
import net.nortaria.botg.datasources.buffersource.MyTimeToValueBufferSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.ObserverThread;
import net.nortaria.botg.signals.TimeToValueSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyBinaryFileBufferSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MyBinaryFileBufferSink sink(MyDataBufferSource<?> source, Class<?> type, int maxSamples, int depth) throws Exception {
		MyBinaryFileBufferSink sink = new MyBinaryFileBufferSink(source, type, 20, Accuracy.MILLI_SECONDS, "bin", false, false, false, false,
				folder.getRoot() + File.separator, "t", maxSamples, 200, depth);
		// Fails the test if connect returns false.
		assertTrue(sink.connect());
		sink.startPublishing();
		return sink;
	}

	private byte[] written() throws Exception {
		return written(folder.getRoot());
	}

	private byte[] written(File folder) throws Exception {
		// The folder must exist: listFiles returns null for a missing folder and Arrays.sort would
		// then throw.
		File[] files = folder.listFiles((dir, name) -> name.endsWith("_t.bin"));
		Arrays.sort(files);
		// 1 << 22 is 4,194,304 bytes; if the files hold more than that, put throws
		// BufferOverflowException.
		ByteBuffer all = ByteBuffer.allocate(1 << 22);
		for (File file : files) all.put(Files.readAllBytes(file.toPath()));
		// Keeps only the bytes put so far, not the whole 4 MiB array.
		return Arrays.copyOf(all.array(), all.position());
	}

	@Test
	public void tcpBytesLandInFilesWithSwitchedByteOrder() throws Exception {
		MyTCPServerDataSink server = MyTCPServerDataSinkTest.startSink(40561);
		MyTCPClientBufferSource<byte[]> source = new MyTCPClientBufferSource<>(10, Accuracy.MILLI_SECONDS, "tcp", false,
				byte[].class, 100, "127.0.0.1", 40561, 4096, 1000, true);
		assertTrue(source.connect());
		source.startSubscription();
		// A limit of 600 samples per file and a depth of 8.
		MyBinaryFileBufferSink sink = sink(source, byte[].class, 600, 8);
		Thread.sleep(500);
		// The TCP server stops first; the 600 ms wait gives the sink time to write what the source
		// already buffered before it stops too.
		server.stopPublishing();
		Thread.sleep(600);
		sink.stopPublishing();
		source.stopSubscription();
		server.disconnect();

		assertTrue("a new file after more than 600 samples", folder.getRoot().list().length >= 3);
		// The doubles read back within range only after swapping odd and even bytes, which is how
		// the test checks the switched byte order.
		ByteBuffer values = ByteBuffer.wrap(ArrayUtility.switchOddToEvenBytes(written()));
		// The data must come as whole 4096-byte blocks, the block size the TCP server sink sends.
		assertTrue(values.capacity() >= 4096 && values.capacity() % 4096 == 0);
		while (values.hasRemaining()) {
			assertTrue(Math.abs(values.getDouble()) < 2.02);
		}
	}

	@Test
	public void numbersReadBackAsPushed() throws Exception {
		// A one-element array lets the anonymous class change the count, since captured locals
		// must be effectively final.
		int[] counter = { 0 };
		MyTimeToValueBufferSource source = new MyTimeToValueBufferSource("count", false, new TimeToValueSource(false) {
			@Override
			public Number value() {
				return counter[0]++;
			}
		}, 2000000);
		// The source pushes counter values for 50 ms and stops before the sink is created, so the
		// sink starts with a filled buffer.
		source.startSubscription();
		Thread.sleep(50);
		source.stopSubscription();
		Thread.sleep(50);
		MyBinaryFileBufferSink sink = sink(source, Number.class, 10000000, 1);
		Thread.sleep(800);
		sink.stopPublishing();
		ByteBuffer values = ByteBuffer.wrap(written());
		// Each value is written as a 4-byte int: 1000 pushes give 4000 bytes, read back as 0 to
		// 999 in order.
		assertEquals(counter[0] * 4, values.capacity());
		for (int i = 0; i < counter[0]; i++) {
			assertEquals(i, values.getInt());
		}
	}

	@Test
	public void numbersWaitInTheBufferUntilTheFolderExists() throws Exception {
		MyTimeToValueBufferSource source = new MyTimeToValueBufferSource("count", false, new TimeToValueSource(false) {
			@Override
			public Number value() {
				return 7;
			}
		}, 2000000);
		source.startSubscription();
		Thread.sleep(50);
		source.stopSubscription();
		int pushed;
		// Repeats until two counts 50 ms apart agree, so pushed holds the final number of buffered
		// values.
		do {
			pushed = source.getDataBuffer().getNumOfElements();
			Thread.sleep(50);
		} while (pushed != source.getDataBuffer().getNumOfElements());
		File later = new File(folder.getRoot(), "later");
		// The target folder does not exist yet and connect is not called; values must wait in the
		// buffer until mkdir below.
		MyBinaryFileBufferSink sink = new MyBinaryFileBufferSink(source, Number.class, 20, Accuracy.MILLI_SECONDS, "bin", false, false, false, false,
				later + File.separator, "t", 10000000, 200, 1);
		sink.startPublishing();
		Thread.sleep(100);
		assertTrue(later.mkdir());
		long end = System.currentTimeMillis() + 10000;
		while (written(later).length < pushed * 4 && System.currentTimeMillis() < end) Thread.sleep(20);
		sink.stopPublishing();
		assertEquals(pushed * 4, written(later).length);
	}

	@Test
	public void channelValuesAreWrittenAsDoubles() throws Exception {
		MySimulationDataSource simSource = new MySimulationDataSource(10, Accuracy.MILLI_SECONDS, "sim", false, 1, 1);
		simSource.addSubscription("channelName=ch;signalFrequency=2;signalAmplitude=3");
		simSource.startSubscription();
		// The buffer source reads channel 0 of the simulation source and gets values through the
		// observer added to the source's first observer thread; the cast requires that element to
		// be an ObserverThread.
		MyDataChannelBufferSource source = new MyDataChannelBufferSource(10, Accuracy.MILLI_SECONDS, "buf", false, 1000, simSource.getDataChannel(0));
		((ObserverThread) simSource.getObserverThreads().get(0)).addObserver(source.createObserver());
		MyBinaryFileBufferSink sink = sink(source, Number.class, 1000000, 1);
		Thread.sleep(300);
		simSource.stopSubscription();
		Thread.sleep(400);
		sink.stopPublishing();
		ByteBuffer values = ByteBuffer.wrap(written());
		// At least ten doubles of 8 bytes each, and a whole number of doubles.
		assertTrue(values.capacity() >= 8 * 10 && values.capacity() % 8 == 0);
		double first = values.getDouble(0);
		boolean changed = false;
		while (values.hasRemaining()) {
			double value = values.getDouble();
			// Amplitude 3 bounds every value.
			assertTrue(Math.abs(value) <= 3);
			changed |= value != first;
		}
		assertTrue(changed);
	}

	@Test
	public void bufferTypeWithoutObserverWritesNothing() throws Exception {
		// A source built with null and a String element type; no file may appear within 100 ms.
		MyBinaryFileBufferSink sink = sink(new MyTimeToValueBufferSource(null), String.class, 10, 1);
		Thread.sleep(100);
		assertEquals(0, folder.getRoot().list().length);
		sink.stopPublishing();
	}
}
