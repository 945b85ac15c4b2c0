/*
 * Checks MyOpcUaClientDataSource against a fresh local OPC UA test server for each test. A gateway
 * with two channels, speed and enable, must track values that a separate client writes to the
 * server. Each value channel gets a timestamp channel just before it. The tests also check that a
 * source built by name connects once its endpoint is set, and that a definition without identifier
 * makes building fail with the channel named in the message.
 */
package net.nortaria.botg.datasources;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayBuilder.MyGatewayBuilderException;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyOpcUaClientDataSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MyOpcUaServer server;

	@Before
	public void startServer() {
		server = OpcUaTestServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Embeds the source in the shared gateway config with the test endpoint, a 20 ms period and
	 * source timestamps on.
	 */
	private String config(String channel) throws Exception {
		return OpcUaTestServer.gatewayConfig(folder.getRoot(), "<MyDataSources><MyDataSource type='MyOpcUaClientDataSource' name='Ua'>"
				+ "<ConfigOptions><endPointName>" + ENDPOINT + "</endPointName><samplingPeriod>20</samplingPeriod>"
				+ "<hasSourceTimestamp>true</hasSourceTimestamp></ConfigOptions><DataChannels>" + channel + "</DataChannels></MyDataSource></MyDataSources>");
	}

	@Test
	public void channelsFollowTheServerVariables() throws Exception {
		MyGateway gateway = MyGatewayXMLBuilder.build(config(
				"<DataChannel nameSpace='2' identifier='" + CONTROLS + "TargetSpeed_min' channelName='speed'/>"
				+ "<DataChannel nameSpace='2' identifier='" + CONTROLS + "Enable' channelName='enable'/>"));
		MyDataSource source = gateway.getDataSourceByName("Ua");
		// each value channel follows its time channel
		int speed = source.getDataChannelNameList().indexOf("speed");
		int enable = source.getDataChannelNameList().indexOf("enable");
		// Two definitions with timestamps give four channels, so speed - 1 and enable - 1 are
		// their timestamp channels.
		assertEquals(4, source.getDataChannelSize());
		assertTrue(source.getChannelName(speed - 1).startsWith("Source Timestamp"));
		assertTrue(source.getChannelName(enable - 1).startsWith("Source Timestamp"));
		MyOpcUaClient writer = new MyOpcUaClient(ENDPOINT);
		// The writer connects before subscriptions start, so the writes follow as soon as the
		// source is running.
		assertTrue(writer.connect());
		gateway.startDataSourceSubscriptions();
		try {
			writer.writeDouble(2, CONTROLS + "TargetSpeed_min", 42.0);
			writer.writeBoolean(2, CONTROLS + "Enable", true);
			Thread.sleep(200);
			assertEquals(42.0, source.getDataChannel(speed).getValue().doubleValue(), 0);
			// A boolean true on the server reads as 1 in the channel.
			assertEquals(1, source.getDataChannel(enable).getValue().intValue());
			assertTrue(source.getDataChannel(speed - 1).getValue().longValue() > 0);
		} finally {
			gateway.stopAll();
			gateway.disconnectAll();
			writer.disconnect();
		}
	}

	@Test
	public void endpointSetBeforeConnect() throws Exception {
		MyOpcUaClientDataSource source = new MyOpcUaClientDataSource("Ua");
		source.setEndPointName(ENDPOINT);
		assertEquals(ENDPOINT, source.getEndPointName());
		assertTrue(source.connect());
		source.disconnect();
	}

	@Test
	public void definitionWithoutIdentifier() throws Exception {
		try {
			MyGatewayXMLBuilder.build(config("<DataChannel nameSpace='2' channelName='speed'/>"));
			fail("a channel without identifier");
		} catch (MyGatewayBuilderException e) {
			assertTrue(e.getMessage().contains("channelName=speed"));
		}
	}
}
