/*
 * Starts SimpleWebServer on port 0 with a given web root, accepting clients on a daemon thread,
 * and sends raw HTTP request lines over a socket. It checks served files with their content type,
 * 404 pages for missing files and for paths that climb out of the root with "..", 501 for POST,
 * and the index page served for "/".
 */
package net.nortaria.botg.webserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SimpleWebServerTest {

	private int port;

	private String request(String requestLine) throws Exception {
		// readAllBytes returns only once the server closes the connection, so each response must
		// end with a close or the request hangs.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write((requestLine + "\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void serve(String webRoot) {
		// The web root is set statically, so each test sets it before starting its own server.
		SimpleWebServer.setWebRoot(new File(webRoot));
		SimpleWebServer server = new SimpleWebServer(0, false);
		// Port 0 lets the system pick a free port, and the real one is read back from the server
		// socket.
		port = server.getServerSocket().getLocalPort();
		// addNewClientThread runs in an endless loop. The daemon flag lets the JVM exit while the
		// thread still waits for clients.
		Thread accept = new Thread(() -> {
			while (true) server.addNewClientThread();
		});
		accept.setDaemon(true);
		accept.start();
	}

	@Test
	public void servesFilesAndErrorPages() throws Exception {
		serve("res");
		String index = request("GET /gateway.xml HTTP/1.1");
		assertTrue(index.startsWith("HTTP/1.1 200 OK"));
		assertTrue(index.contains("Content-type: text/xml"));
		assertTrue(index.contains("<MyGateway name=\"ExampleGateway\">"));

		assertTrue(request("GET /EinAchserMiniOPCNamespace.xml HTTP/1.1").startsWith("HTTP/1.1 200 OK"));

		String missing = request("GET /nothing.html HTTP/1.1");
		assertTrue(missing.startsWith("HTTP/1.1 404"));
		assertTrue(missing.contains("<h1>404 Not Found</h1>"));

		// The ".." path would point at pom.xml beside the root; a 404 is expected and none of that
		// file's content may appear.
		String outside = request("GET /../pom.xml HTTP/1.1");
		assertTrue(outside.startsWith("HTTP/1.1 404"));
		assertTrue(!outside.contains("<project"));

		String post = request("POST /gateway.xml HTTP/1.1");
		assertTrue(post.startsWith("HTTP/1.1 501 Not Implemented"));
		assertTrue(post.contains("<h1>501 Not Implemented</h1>"));
	}

	@Test
	public void configuratorRootServesItsIndex() throws Exception {
		serve("res/drawio/webapp-test");
		String index = request("GET / HTTP/1.1");
		assertTrue(index.startsWith("HTTP/1.1 200 OK"));
		assertTrue(index.contains("Content-type: text/html"));
		assertTrue(index.contains("<title>Gateway configurator</title>"));
	}
}
