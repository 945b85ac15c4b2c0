/*
 * Connects two gateways over UDP. Gateway a sends its simulated sinus channel through a UDP client
 * sink to a UDP server source in gateway b, which logs what it receives to CSV. Both runs are
 * checked to end without uncaught thread exceptions, and b must learn the channel name from the
 * handshake. A second test drives MyUDPServerDataSource directly with raw datagrams, first a valid
 * handshake and data line, then a handshake without timestamp flags that must fail.
 */
package net.nortaria.botg.datasources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyUDPServerDataSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String config(String body) throws Exception {
		return OpcUaTestServer.gatewayConfig(folder.getRoot(), body);
	}

	@Test
	public void udpChainBetweenTwoGateways() throws Exception {
		// Gateway b listens on 40555 and is started 300 ms before a so its socket is ready when a
		// sends.
		MyGateway b = MyGatewayXMLBuilder.build(config("<MyDataSources><MyDataSource type='MyUDPServerDataSource' name='Udp'>"
				+ "<ConfigOptions><port>40555</port><bufferSize>512</bufferSize><samplingPeriod>20</samplingPeriod></ConfigOptions></MyDataSource></MyDataSources>"
				+ "<MyDataSinks><MyDataSink type='MyCSVDataSink' name='Csv'><ConfigOptions><dataSourceName>Udp</dataSourceName><samplingPeriod>50</samplingPeriod>"
				+ "<logFolder>" + folder.getRoot() + File.separator + "</logFolder><logFilePostFix>udp</logFilePostFix></ConfigOptions></MyDataSink></MyDataSinks>"));
		MyGateway a = MyGatewayXMLBuilder.build(config("<MyDataSources><MyDataSource type='MySimulationDataSource' name='Sim'>"
				+ "<ConfigOptions><samplingPeriod>20</samplingPeriod><hasSourceTimestamp>false</hasSourceTimestamp></ConfigOptions><DataChannels>"
				+ "<DataChannel channelName='sinus' signalFrequency='0.7' signalAmplitude='1'/></DataChannels></MyDataSource></MyDataSources>"
				+ "<MyDataSinks><MyDataSink type='MyUDPClientDataSink' name='UdpSink'><ConfigOptions><dataSourceName>Sim</dataSourceName>"
				+ "<samplingPeriod>20</samplingPeriod><hostAddress>127.0.0.1</hostAddress><port>40555</port><bufferSize>512</bufferSize>"
				+ "</ConfigOptions></MyDataSink></MyDataSinks>"));
		// the run's threads end without an uncaught exception, also the observer whose receive the end cuts off
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions of any thread in the list; finally restores the previous
		// handler even on failure.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			CompletableFuture<MyGateway> runB = b.start(false, false);
			Thread.sleep(300);
			CompletableFuture<MyGateway> runA = a.start(false, false);
			// Waits for a first, the sender, then for b.
			runA.get();
			runB.get();
			// Joins each thread named Udp Observer Thread for up to ten seconds, so a late
			// exception is in the list before it is checked.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("Udp Observer Thread"))
					thread.join(10000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(List.of(), uncaught);

		// b's source defines no channels in its config, so the name sinus came over UDP.
		assertArrayEquals(new String[] { "sinus" }, b.getDataSources().get(0).getDataChannelNames());
		File[] files = folder.getRoot().listFiles((dir, name) -> name.endsWith("_udp.csv"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		// The header holds only the received channel name.
		assertEquals("sinus", lines.get(0));
		Set<String> values = new HashSet<>(lines.subList(1, lines.size()));
		// More than ten distinct rows show changing values arrived.
		assertTrue(values.size() > 10);
	}

	/**
	 * The client socket is shared with send and closed in the test's finally block.
	 */
	private DatagramSocket client;

	private void send(String text, int port) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	@Test
	public void timestampFieldsAndHandshakeErrors() throws Exception {
		// Source on port 40556 with a 512-byte buffer; connect opens the socket before any
		// datagram is sent.
		MyUDPServerDataSource source = new MyUDPServerDataSource(20, Accuracy.MILLI_SECONDS, "udp", false, 40556, 512);
		source.connect();
		// Port 0 takes any free port on the loopback address.
		client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			// the source answers the handshake to the client's next datagram, as the UDP sink
			// repeats it until answered
			send("HANDSHAKE#CHANNELS:Sample;a;b#TIMEST:false;true;false", 40556);
			send("HANDSHAKE#CHANNELS:Sample;a;b#TIMEST:false;true;false", 40556);
			source.startSubscription();
			// A data line with three values for the channels Sample, a and b.
			send("123;1.5;2.5", 40556);
			long end = System.currentTimeMillis() + 10000;
			while (!Double.valueOf(2.5).equals(source.getDataChannelValues()[2]) && System.currentTimeMillis() < end) Thread.sleep(20);
			// The first value must come back as the Long 123, the others as doubles.
			assertArrayEquals(new Number[] { 123L, 1.5, 2.5 }, source.getDataChannelValues());
			source.stopSubscription();

			// a port of its own: the first socket is released only once its observer's receive returns
			MyUDPServerDataSource wrong = new MyUDPServerDataSource(20, Accuracy.MILLI_SECONDS, "udp", false, 40557, 512);
			wrong.connect();
			// A handshake with a CHANNELS part but no TIMEST part.
			send("HANDSHAKE#CHANNELS:a", 40557);
			try {
				wrong.startSubscription();
				fail("a handshake without timestamp flags");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("Handshake failed!"));
			}
			// The failing source is disconnected after the expected exception.
			wrong.disconnect();
		} finally {
			client.close();
		}
	}
}
