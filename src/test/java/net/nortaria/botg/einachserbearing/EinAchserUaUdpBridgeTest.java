/*
 * Starts an OPC UA test server, runs the bridge's main on a daemon thread bound to UDP port 40123,
 * and exchanges text datagrams with it over loopback. It checks the handshake reply, reads a node,
 * writes nodes with NS, ID, VAL and TYPE fields, sends malformed requests, and then reads the
 * written values back.
 */
package net.nortaria.botg.einachserbearing;

import static net.nortaria.botg.opcua.OpcUaTestServer.CONTROLS;
import static net.nortaria.botg.opcua.OpcUaTestServer.ENDPOINT;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import net.nortaria.botg.opcua.MyOpcUaServer;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.Test;

public class EinAchserUaUdpBridgeTest {

	private DatagramSocket socket;

	private void send(String request) throws Exception {
		byte[] data = request.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 40123));
	}

	private String request(String request) throws Exception {
		send(request);
		DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
		socket.receive(answer);
		// Only the received length is decoded; trim drops surrounding whitespace before comparing.
		return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void udpRequestsReadAndWriteNodes() throws Exception {
		MyOpcUaServer server = OpcUaTestServer.start();
		Thread bridge = new Thread(() -> EinAchserUaUdpBridge.main(new String[] { "40123", "1024", ENDPOINT }));
		bridge.setDaemon(true);
		bridge.start();
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// With the ten-second timeout, a missing reply fails the test instead of blocking forever.
		socket.setSoTimeout(10000);
		try {
			// Gives the bridge time to bind its port before the first request.
			Thread.sleep(1500);
			assertEquals("#HANDSHAKE#CONFIRMATION", request("#HANDSHAKE#START"));
			assertEquals("VAL=DISABLED", request("NS=2;ID=" + CONTROLS + "State"));
			send("NS=2;ID=" + CONTROLS + "TargetSpeed_min;VAL=12.5;TYPE=DOUBLE");
			send("NS=2;ID=" + CONTROLS + "Enable;VAL=1;TYPE=BOOLEAN");
			send("WHAT");
			send("NS=2;ID=" + CONTROLS + "CyclePause;VAL=3;TYPE=INT");
			send("NS=two;ID=" + CONTROLS + "State");
			// malformed requests are refused and the bridge listens on
			send("NS=2;ID=" + CONTROLS + "CyclePause;TYPE=INT;VAL=7");
			send("NS=2;ID=" + CONTROLS + "Enable;VAL=0,TYPE=BOOLEAN");
			assertEquals("VAL=12.5", request("NS=2;ID=" + CONTROLS + "TargetSpeed_min"));
			// true confirms that the VAL=1 write took effect and that the later malformed VAL=0
			// write did not.
			assertEquals("VAL=true", request("NS=2;ID=" + CONTROLS + "Enable"));
		} finally {
			socket.close();
			server.stop();
		}
	}
}
