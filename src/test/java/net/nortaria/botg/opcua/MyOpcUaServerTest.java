package net.nortaria.botg.opcua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.nortaria.botg.datatype.DataChannel;

import org.junit.Test;

public class MyOpcUaServerTest {

	private static final String CONTROLS = "EinAchserKgtMini/Controls/";

	@Test
	public void xmlNamespaceAndChannelsThroughTheClient() {
		DataChannel channel = new DataChannel("speed");
		MyOpcUaServer server = new MyOpcUaServer("127.0.0.1");
		server.setNamespace("res/EinAchserMiniOPCNamespace.xml", List.of(channel));
		server.start(false);
		MyOpcUaClient client = new MyOpcUaClient("opc.tcp://127.0.0.1:12686/milo");
		try {
			assertTrue(client.connect());
			assertEquals(2, client.getNamespaceIndexFromNode("EinAchserKgtMini"));
			assertEquals("DISABLED", client.readString(2, CONTROLS + "State"));
			assertTrue(client.writeDouble(2, CONTROLS + "TargetSpeed_min", 60.0));
			assertEquals(60.0, client.readDouble(2, CONTROLS + "TargetSpeed_min"), 0);
			assertTrue(client.writeBoolean(2, CONTROLS + "Enable", true));
			assertTrue(client.readBoolean(2, CONTROLS + "Enable"));
			assertEquals(0.0, client.readDouble(2, "EinAchserKgtMini/FeedAxis/Data/CycleCount"), 0);

			// Setting the channel in the program is visible to the next client read, with no call
			// on the server.
			channel.setValue(7.5);
			assertEquals(7.5, client.readDouble(2, "DataChannels/speed"), 0);
			assertFalse("channel variables are read-only", client.writeDouble(2, "DataChannels/speed", 1.0));
			client.disconnect();

			server.stop();
			server.setNamespace();
			server.start(false);
			// A new client is made because the previous one was disconnected along with the old
			// server.
			client = new MyOpcUaClient("opc.tcp://127.0.0.1:12686/milo");
			assertTrue(client.connect());
			assertTrue(client.writeDouble(2, "TestFolder/Dynamic/Double", 2.5));
			assertEquals(2.5, client.readDouble(2, "TestFolder/Dynamic/Double"), 0);
			client.disconnect();
		} finally {
			server.stop();
		}
		// isHasShutdown becomes true once stop has run.
		assertTrue(server.isHasShutdown());
	}
}
