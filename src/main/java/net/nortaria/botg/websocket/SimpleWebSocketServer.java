package net.nortaria.botg.websocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import net.nortaria.botg.logger.Log;

/**
 * A WebSocket server on host and port that logs connections and messages and sends each message
 * back to its sender. {@link #run()} blocks while the server runs.
 */
public class SimpleWebSocketServer extends WebSocketServer {

	private Log logger = new Log();

	public SimpleWebSocketServer(String host, int port) throws UnknownHostException {
		// The host is resolved here, so an unknown host throws at construction, not at start.
		super(new InetSocketAddress(InetAddress.getByName(host), port));
	}

	@Override
	public void onStart() {
		logger.log(getClass().getSimpleName() + " listening on " + getAddress());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		logger.log("connection opened: " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		// remote is true when the client closed the connection.
		logger.log("connection closed: " + conn.getRemoteSocketAddress() + " [" + code + "] " + reason);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		logger.log("message from " + conn.getRemoteSocketAddress() + ": " + message);
		// Echoes to the sender only; other connections do not get the message.
		conn.send(message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		// conn can be null for errors that belong to no connection; it is not used here.
		logger.log(Log.Level.ERROR, ex);
	}
}
