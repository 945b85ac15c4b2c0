/*
 * Writes channel values of a simulation source to variables of a local OPC UA test server through
 * MyOpcUaClientDataSink, then reads them back with a separate MyOpcUaClient. Each test gets a
 * fresh server and a source with two channels, speed at index 0 and flag at index 1. The source is
 * never subscribed, so channel values change only through setValue. The tests cover double and
 * boolean writes, and a sink created by source name that writes a long beyond int range into a
 * namespace loaded from XML. A third test gives a definition with an unknown data type and expects
 * the variable to stay at its initial value.
 */
package net.nortaria.botg.datasinks;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyOpcUaClientDataSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MyOpcUaServer server;
	private MySimulationDataSource source;

	@Before
	public void startServer() throws Exception {
		server = OpcUaTestServer.start();
		source = new MySimulationDataSource(100, Accuracy.MILLI_SECONDS, "values", false, 1, 1);
		source.addSubscription("channelName=speed;signalFrequency=1;signalAmplitude=1");
		source.addSubscription("channelName=flag;signalFrequency=1;signalAmplitude=1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds a sink bound to the shared source with a 20 ms period and the shared endpoint. The
	 * connect must succeed before addPublishing and startPublishing, and the sink is returned
	 * already publishing.
	 */
	private MyOpcUaClientDataSink sink(String definition) throws Exception {
		MyOpcUaClientDataSink sink = new MyOpcUaClientDataSink(source, 20, Accuracy.MILLI_SECONDS, "sink", false, false, false, false, ENDPOINT);
		assertTrue(sink.connect());
		sink.addPublishing(definition);
		sink.startPublishing();
		return sink;
	}

	@Test
	public void channelsAreWrittenToTheServer() throws Exception {
		MyOpcUaClientDataSink speedSink = sink("channelName=speed;nameSpace=2;identifier=" + CONTROLS + "TargetSpeed_min;dataType=DOUBLE");
		MyOpcUaClientDataSink flagSink = sink("channelName=flag;nameSpace=2;identifier=" + CONTROLS + "Execute;dataType=BOOLEAN");
		MyOpcUaClient reader = new MyOpcUaClient(ENDPOINT);
		assertTrue(reader.connect());
		try {
			// Setting flag to 1 and then 0 must read back as true and false, so the sink converts
			// numbers for the BOOLEAN type.
			source.getDataChannel(0).setValue(12.5);
			source.getDataChannel(1).setValue(1);
			// 200 ms spans about ten 20 ms publishing cycles.
			Thread.sleep(200);
			assertEquals(12.5, reader.readDouble(2, CONTROLS + "TargetSpeed_min"), 0);
			assertTrue(reader.readBoolean(2, CONTROLS + "Execute"));
			source.getDataChannel(0).setValue(-3.0);
			source.getDataChannel(1).setValue(0);
			Thread.sleep(200);
			assertEquals(-3.0, reader.readDouble(2, CONTROLS + "TargetSpeed_min"), 0);
			assertEquals(false, reader.readBoolean(2, CONTROLS + "Execute"));
		} finally {
			speedSink.stopPublishing();
			flagSink.stopPublishing();
			speedSink.disconnect();
			flagSink.disconnect();
			reader.disconnect();
		}
	}

	@Test
	public void sinkByNameKeepsItsVariablesAndWritesLongs() throws Exception {
		// Replaces the default test server with one serving a single Int64 variable F/Count; the
		// @After hook stops this replacement.
		server.stop();
		File namespace = folder.newFile("namespace.xml");
		Files.writeString(namespace.toPath(), "<Namespace><Folder name='F'><Variable name='Count' type='Int64' value='0'/></Folder></Namespace>");
		server = new MyOpcUaServer("127.0.0.1");
		server.setNamespace(namespace.getPath());
		server.start(false);
		// This constructor takes the source's name rather than the source, so setDataSource links
		// the object; addPublishing here runs before connect, the reverse of the helper's order.
		MyOpcUaClientDataSink sink = new MyOpcUaClientDataSink("values", 20, Accuracy.MILLI_SECONDS, "sink", false, false, false, true, ENDPOINT);
		sink.setDataSource(source);
		sink.addPublishing("channelName=speed;nameSpace=2;identifier=F/Count;dataType=LONG");
		assertTrue(sink.connect());
		sink.startPublishing();
		// 5,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so it reads back unchanged only
		// if written as a 64-bit long.
		source.getDataChannel(0).setValue(5000000000L);
		MyOpcUaClient reader = new MyOpcUaClient(ENDPOINT);
		assertTrue(reader.connect());
		long end = System.currentTimeMillis() + 10000;
		while (!Long.valueOf(5000000000L).equals(reader.readValue(2, "F/Count")) && System.currentTimeMillis() < end) Thread.sleep(20);
		sink.stopPublishing();
		assertEquals(5000000000L, reader.readValue(2, "F/Count"));
		reader.disconnect();
		sink.disconnect();
	}

	@Test
	public void unknownDataTypeIsNotWritten() throws Exception {
		// DOUBLEX is not one of the data type names used elsewhere in these tests.
		MyOpcUaClientDataSink sink = sink("channelName=speed;nameSpace=2;identifier=" + CONTROLS + "RelPos_mm;dataType=DOUBLEX");
		source.getDataChannel(0).setValue(7.0);
		Thread.sleep(150);
		sink.stopPublishing();
		MyOpcUaClient reader = new MyOpcUaClient(ENDPOINT);
		assertTrue(reader.connect());
		// The variable must still hold 0.0, the value it has without any write.
		assertEquals(0.0, reader.readDouble(2, CONTROLS + "RelPos_mm"), 0);
		reader.disconnect();
		sink.disconnect();
	}
}
