package net.nortaria.botg.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;

import net.nortaria.botg.socket.SimpleUDPServer.ClientInfo;

import org.junit.Test;

public class SimpleTCPServerTest {

	@Test
	public void clientTextArrivesAtTheServer() throws Exception {
		SimpleTCPServer server = new SimpleTCPServer(40562);
		CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(server::initClientConnection);
		Thread.sleep(300);
		SimpleTCPClient client = new SimpleTCPClient("127.0.0.1", 40562, 512, true, 2000);
		assertTrue(connected.get());
		assertTrue(client.sendStr("hi"));
		// sendStr writes each char as two bytes, high byte first
		assertEquals("\u0000h\u0000i", server.receive());
		client.close();
		server.close();
	}

	private SimpleTCPClient connect(SimpleTCPServer server, int port, int bufferSize) throws Exception {
		CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(server::initClientConnection);
		SimpleTCPClient client = null;
		for (int i = 0; i < 100 && (client == null || !client.isConnected()); i++) {
			Thread.sleep(50);
			client = new SimpleTCPClient("127.0.0.1", port, bufferSize, true, 2000);
		}
		assertTrue(connected.get());
		return client;
	}

	@Test(timeout = 30000)
	public void sessionsErrorsAndPartialReads() throws Exception {
		try (ServerSocket taken = new ServerSocket(40563)) {
			assertFalse("port in use", new SimpleTCPServer(40563).initClientConnection());
		}
		SimpleTCPClient refused = new SimpleTCPClient("127.0.0.1", 40563, 8, true, 500);
		assertFalse(refused.isConnected());

		SimpleTCPServer server = new SimpleTCPServer(40563, 3);
		SimpleTCPClient client = connect(server, 40563, 8);
		assertTrue(client.sendBytes("abcdef".getBytes()));
		assertEquals("abc", server.receive());
		assertEquals("read ahead is kept", "def", server.receive());
		server.close();
		assertFalse(server.isConnected());
		client.close();
		assertFalse("closed socket", client.sendBytes("a".getBytes(), true));

		client = connect(server, 40563, 8);
		assertTrue("port free again after close", server.isConnected());
		client.close();
		server.close();
	}

	@Test
	public void udpStringsAndTimeouts() throws Exception {
		SimpleUDPServer server = new SimpleUDPServer(40564, 64);
		new SimpleUDPServer(40564);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket("hi".getBytes(), 2, InetAddress.getLoopbackAddress(), 40564));
			assertEquals("hi", server.receiveStr(2000));
		}
		SimpleUDPClient answered = new SimpleUDPClient("127.0.0.1", 40564);
		assertTrue(answered.isUdpClientAlive());
		answered.setTimeoutLimit(2000);
		answered.sendStr("ping");
		ClientInfo info = server.receiveClientInfo(2000);
		server.sendStr("pong", info, false);
		assertArrayEquals("pong".getBytes(), answered.receiveBytes());
		server.sendStr("ok", info, false);
		assertArrayEquals("ok".getBytes(), answered.receiveBytes2());
		answered.close();
		server.close();

		SimpleUDPClient client = new SimpleUDPClient("127.0.0.1", 40565);
		client.setTimeoutLimit(200);
		try {
			client.receiveBytes();
			assertTrue("no timeout", false);
		} catch (SocketTimeoutException expected) {
		}
	}
}
