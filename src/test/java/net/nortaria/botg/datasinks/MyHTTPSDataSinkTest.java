/*
 * Generates a self-signed RSA key pair into a temporary keystore with the JDK keytool. It then
 * points the JVM-wide SSL key store and trust store properties at that keystore and starts the
 * HTTPS sink on port 18443 through the HTTP test's startGateway. Using the same file as trust
 * store lets the default HttpClient accept the sink's certificate. Both a known channel and an
 * unknown one are requested.
 */
package net.nortaria.botg.datasinks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.nortaria.botg.gateway.MyGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyHTTPSDataSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void answersChannelValuesOverHttps() throws Exception {
		File keyStore = new File(folder.getRoot(), "botg.jks");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "botg",
				"-keyalg", "RSA", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2").inheritIO().start();
		// A nonzero exit code means the keystore was not written.
		assertEquals(0, keytool.waitFor());
		// Set before the gateway and client are built, since the default SSL context reads these
		// properties when it is first created; they stay set for the rest of the JVM run.
		System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		MyGateway gateway = MyHTTPDataSinkTest.startGateway(folder.getRoot(), "MyHTTPSDataSink", 18443);
		try {
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create("https://localhost:18443/REQUESTDATA?channel=sinus")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, answer.statusCode());
			Double.parseDouble(answer.body());
			assertEquals("Requested DataChannel[x] could not be found.", client.send(
					HttpRequest.newBuilder(URI.create("https://localhost:18443/REQUESTDATA?channel=x")).build(), HttpResponse.BodyHandlers.ofString()).body());
		} finally {
			gateway.stopAll();
			gateway.disconnectAll();
		}
	}
}
