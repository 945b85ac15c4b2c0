package net.nortaria.botg.datasinks;

import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;
import net.nortaria.botg.opcua.MyOpcUaClient;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyOpcUaServerDataSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sourceChannelsAndXmlNamespaceAreServed() throws Exception {
		MyGateway gateway = MyGatewayXMLBuilder.build(OpcUaTestServer.gatewayConfig(folder.getRoot(),
				"<MyDataSources><MyDataSource type='MySimulationDataSource' name='Sim'><ConfigOptions><samplingPeriod>20</samplingPeriod>"
				+ "<hasSourceTimestamp>false</hasSourceTimestamp></ConfigOptions><DataChannels>"
				+ "<DataChannel channelName='sinus' signalFrequency='0.7' signalAmplitude='1'/></DataChannels></MyDataSource></MyDataSources>"
				+ "<MyDataSinks><MyDataSink type='MyOpcUaServerDataSink' name='UaServer'><ConfigOptions><dataSourceName>Sim</dataSourceName>"
				+ "<hostName>127.0.0.1</hostName><xmlFilePath>res/EinAchserMiniOPCNamespace.xml</xmlFilePath>"
				+ "<acquireDataChannelsAfterPublishing>true</acquireDataChannelsAfterPublishing></ConfigOptions></MyDataSink></MyDataSinks>"));
		gateway.startDataSourceSubscriptions();
		gateway.startAllDataSinkPublishing();
		MyOpcUaClient client = new MyOpcUaClient(ENDPOINT);
		try {
			assertTrue(gateway.getDataSinks().get(0).isConnected());
			assertTrue(client.connect());
			// DISABLED is the value the test expects this variable to carry from the namespace
			// file.
			assertEquals("DISABLED", client.readString(2, "EinAchserKgtMini/Controls/State"));
			double first = client.readDouble(2, "DataChannels/sinus");
			Thread.sleep(100);
			// With a delta of 0 any difference passes; 100 ms spans about five 20 ms samples of
			// the 0.7 Hz sinus.
			assertNotEquals(first, client.readDouble(2, "DataChannels/sinus"), 0);
			client.disconnect();
		} finally {
			gateway.stopAll();
			gateway.disconnectAll();
		}
		// Checked after the finally block, so it runs only when the body did not throw.
		assertEquals(false, gateway.getDataSinks().get(0).isConnected());
	}
}
