package net.nortaria.botg.websocket;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimpleWebSocketServerTest {

	@Test
	public void echoesMessagesToTheSender() throws Exception {
		SimpleWebSocketServer server = new SimpleWebSocketServer("127.0.0.1", 18887);
		Thread serverThread = new Thread(server::run);
		serverThread.setDaemon(true);
		serverThread.start();
		// The pause gives run time to bind the port before the client connects.
		Thread.sleep(300);
		CompletableFuture<String> echo = new CompletableFuture<>();
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:18887"), new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						echo.complete(data.toString());
						// This override never calls request, so only the first message is taken,
						// which is all the test needs.
						return null;
					}
				}).get(5, TimeUnit.SECONDS);
		socket.sendText("hello gateway", true);
		assertEquals("hello gateway", echo.get(5, TimeUnit.SECONDS));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(5, TimeUnit.SECONDS);
		server.stop(1000);
	}
}
