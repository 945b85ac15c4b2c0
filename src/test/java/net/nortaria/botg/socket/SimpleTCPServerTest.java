package net.nortaria.botg.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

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
}
