/*
 * Runs MyOpcUaClient and MyOpcUaBrowsingClient against a MyOpcUaServer that OpcUaTestServer starts
 * before each test and stops after it. Values are written and read either through an OpcUaVariable
 * or by namespace index and path. Name lookups are checked, and so are reads after disconnect. The
 * browsing client prints to System.out, so its output is captured and matched. The second test
 * checks that connect returns false, not an exception, when nothing listens.
 */
package net.nortaria.botg.opcua;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MyOpcUaClientTest {

	private MyOpcUaServer server;

	@Before
	public void startServer() {
		server = OpcUaTestServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void readWriteAndBrowse() {
		MyOpcUaClient client = new MyOpcUaClient(ENDPOINT);
		assertTrue(client.connect());
		assertTrue(client.isConnected());
		OpcUaVariable pitch = new OpcUaVariable("pitch", 2, "EinAchserKgtMini/FeedAxis/Ball_Screw/Properties/Pitch_mm");
		assertTrue(client.writeDouble(pitch, 5.0));
		assertEquals(5.0, client.readDouble(pitch), 0);
		assertTrue(client.writeString(2, CONTROLS + "State", "MOVING"));
		assertEquals("MOVING", client.readString(new OpcUaVariable("state", 2, CONTROLS + "State")));
		assertTrue(client.writeBoolean(new OpcUaVariable("dir", 2, CONTROLS + "Direction"), true));
		assertTrue(client.readBoolean(2, CONTROLS + "Direction"));
		// Writing an int to the boolean Direction node is refused, so writes respect the node's
		// type.
		assertFalse("type mismatch", client.writeInt(2, CONTROLS + "Direction", 3));

		// getNodeByName finds a node by its bare browse name, without the path.
		assertEquals("Pitch_mm", client.getNodeByName("Pitch_mm").getBrowseName().join().getName());
		assertEquals(2, client.getNamespaceIndexFromNode("Ball_Screw"));
		assertNull(client.getNodeIdByName("NoSuchNode"));
		client.browseNode("", new NodeId(2, "EinAchserKgtMini"));
		assertTrue(client.disconnect());
		// Once disconnected, readValue gives null and readBoolean falls back to false.
		assertNull("read fails", client.readValue(pitch));
		assertFalse(client.readBoolean(2, CONTROLS + "Direction"));

		MyOpcUaBrowsingClient browser = new MyOpcUaBrowsingClient(ENDPOINT);
		assertTrue(browser.connect());
		// Standard output is swapped for a buffer and restored in finally, so a failing browse
		// cannot leave System.out redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			browser.getNodesRecursively(new NodeId(2, "EinAchserKgtMini"));
		} finally {
			System.setOut(out);
		}
		browser.disconnect();
		String logged = log.toString();
		assertTrue(logged.contains("EinAchserKgtMini/FeedAxis/Data/CycleCount"));
		// (?s) lets .* span line breaks. Numeric leaf nodes are printed with this marker, while
		// the string State node is not printed at all.
		assertTrue(logged.matches("(?s).*" + CONTROLS + "Enable\\s+--> leaf node, node is numeric.*"));
		assertFalse("strings are not numeric", logged.contains(CONTROLS + "State"));
	}

	@Test
	public void connectWhereNothingListens() {
		assertFalse(new MyOpcUaClient("opc.tcp://127.0.0.1:12687/milo").connect());
		// An endpoint without a port also fails to connect.
		assertFalse("no port", new MyOpcUaClient("opc.tcp://127.0.0.1/milo").connect());
	}
}
