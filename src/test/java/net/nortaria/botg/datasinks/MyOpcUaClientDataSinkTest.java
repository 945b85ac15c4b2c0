package net.nortaria.botg.datasinks;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MyOpcUaClientDataSinkTest {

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
			source.getDataChannel(0).setValue(12.5);
			source.getDataChannel(1).setValue(1);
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
	public void unknownDataTypeIsNotWritten() throws Exception {
		MyOpcUaClientDataSink sink = sink("channelName=speed;nameSpace=2;identifier=" + CONTROLS + "RelPos_mm;dataType=DOUBLEX");
		source.getDataChannel(0).setValue(7.0);
		Thread.sleep(150);
		sink.stopPublishing();
		MyOpcUaClient reader = new MyOpcUaClient(ENDPOINT);
		assertTrue(reader.connect());
		assertEquals(0.0, reader.readDouble(2, CONTROLS + "RelPos_mm"), 0);
		reader.disconnect();
		sink.disconnect();
	}
}
