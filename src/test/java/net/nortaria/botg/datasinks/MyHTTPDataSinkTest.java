/*
 * Starts a gateway from generated XML in which a simulation source feeds one sink of a chosen
 * type, then sends raw requests to the HTTP sink with the JDK HTTP client. The test checks that
 * two reads of a channel taken apart in time differ. It also checks that an unknown channel, a
 * missing query and a wrong path each get their own text answer, and that an OPTIONS preflight
 * gets CORS headers. startGateway is also used by the HTTPS test, so its config layout and start
 * order serve both sinks.
 */
package net.nortaria.botg.datasinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyHTTPDataSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final HttpClient client = HttpClient.newHttpClient();

	/**
	 * The config sets a duration of 1, a 20 ms sampling period and one sinus channel named sinus,
	 * and links the sink to the source named Sim on the given port. Subscriptions start before
	 * publishing so the sink has values to answer with.
	 */
	static MyGateway startGateway(File folder, String sinkType, int port) throws Exception {
		File config = File.createTempFile("gateway", ".xml", folder);
		Files.writeString(config.toPath(), "<MyGateway name='gw'><ConfigOptions><duration>1</duration></ConfigOptions><MyDataSources>"
				+ "<MyDataSource type='MySimulationDataSource' name='Sim'><ConfigOptions><samplingPeriod>20</samplingPeriod>"
				+ "<hasSourceTimestamp>false</hasSourceTimestamp></ConfigOptions><DataChannels>"
				+ "<DataChannel channelName='sinus' signalFrequency='0.7' signalAmplitude='1'/></DataChannels></MyDataSource></MyDataSources>"
				+ "<MyDataSinks><MyDataSink type='" + sinkType + "' name='Web'><ConfigOptions><dataSourceName>Sim</dataSourceName>"
				+ "<port>" + port + "</port></ConfigOptions></MyDataSink></MyDataSinks></MyGateway>");
		MyGateway gateway = MyGatewayXMLBuilder.build(config.getPath());
		gateway.startDataSourceSubscriptions();
		gateway.startAllDataSinkPublishing();
		return gateway;
	}

	private HttpResponse<String> send(String method, String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080" + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void answersChannelValuesAndErrors() throws Exception {
		MyGateway gateway = startGateway(folder.getRoot(), "MyHTTPDataSink", 18080);
		try {
			// Gives the simulation time to produce values; the second sleep lets the sinus move on
			// so the two answers differ.
			Thread.sleep(100);
			String first = send("GET", "/REQUESTDATA?channel=sinus").body();
			Thread.sleep(100);
			assertNotEquals(first, send("GET", "/REQUESTDATA?channel=sinus").body());
			// Throws NumberFormatException, failing the test, unless the body is a plain number.
			Double.parseDouble(first);

			assertEquals("Requested DataChannel [cosinus] could not be found.", send("GET", "/REQUESTDATA?channel=cosinus").body());
			assertEquals("HTTP Request did not contain 'channel='-query", send("GET", "/REQUESTDATA").body());
			assertEquals("HTTP Request did not come from URI = '/REQUESTDATA'", send("GET", "/REQUESTDATA/sinus").body());

			// A CORS preflight is expected to get 204 with no content plus the allowed origin and
			// methods headers.
			HttpResponse<String> preflight = send("OPTIONS", "/REQUESTDATA?channel=sinus");
			assertEquals(204, preflight.statusCode());
			assertEquals("*", preflight.headers().firstValue("Access-Control-Allow-Origin").get());
			assertEquals("GET, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").get());
		} finally {
			// Runs in finally so the gateway is stopped and disconnected even when an assertion
			// fails.
			gateway.stopAll();
			gateway.disconnectAll();
		}
	}
}
