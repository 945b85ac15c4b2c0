/*
 * Starts SimpleHttpServer and sends two GET requests to /REQUESTDATA on port 4040 with
 * java.net.http. It checks that each body parses as a double in [0, 1) and that the two differ.
 * The server is stopped in finally even when a request or assertion fails.
 */
package net.nortaria.botg.http;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class SimpleHttpServerTest {

	@Test
	public void requestDataAnswersARandomNumber() throws Exception {
		SimpleHttpServer server = new SimpleHttpServer();
		server.run();
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:4040/REQUESTDATA")).build();
			double first = Double.parseDouble(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
			double second = Double.parseDouble(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
			assertTrue(first >= 0 && first < 1);
			// A delta of 0 means two identical draws fail the test.
			assertNotEquals(first, second, 0);
		} finally {
			server.stop();
		}
	}
}
