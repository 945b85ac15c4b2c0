/*
 * Builds gateways from XML configurations that OpcUaTestServer.gatewayConfig writes into a
 * temporary folder. The first two tests run the gateways and read the CSV and XML files their
 * sinks write. The other two check the exceptions that bad definitions and configurations raise,
 * at build or at run. SOURCE and SAMPLER are the shared building blocks: a simulated source named
 * Sim, and a sampler fed from it.
 */
package net.nortaria.botg.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.nortaria.botg.dataparser.XMLParser;
import net.nortaria.botg.gateway.MyGateway.MyGatewayConfigurationException;
import net.nortaria.botg.gateway.MyGatewayBuilder.MyGatewayBuilderException;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder.MyGatewayXMLConfigException;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;
import net.nortaria.botg.opcua.OpcUaTestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

public class MyGatewayXMLBuilderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sim has channels a and b with the same frequency and amplitude, a 50 ms period and no source
	 * timestamps.
	 */
	private static final String SOURCE = "<MyDataSource type='MySimulationDataSource' name='Sim'><ConfigOptions>"
			+ "<samplingPeriod>50</samplingPeriod><hasSourceTimestamp>false</hasSourceTimestamp></ConfigOptions><DataChannels>"
			+ "<DataChannel channelName='a' signalFrequency='0.7' signalAmplitude='1'/>"
			+ "<DataChannel channelName='b' signalFrequency='0.7' signalAmplitude='1'/></DataChannels></MyDataSource>";

	/**
	 * The sampler's single DataChannel names only the source. The XML export behind it still shows
	 * both of Sim's channels.
	 */
	private static final String SAMPLER = "<DataSamplers><DataSampler type='DataSampler' name='Sampler'><ConfigOptions><samplingPeriod>50</samplingPeriod></ConfigOptions>"
			+ "<DataChannels><DataChannel dataSourceName='Sim'/></DataChannels></DataSampler></DataSamplers>";

	private String writeConfig(String body) throws Exception {
		return OpcUaTestServer.gatewayConfig(folder.getRoot(), body);
	}

	@Test
	public void gatewayFromXmlWritesCsvAndXml() throws Exception {
		String out = folder.getRoot().getPath();
		// The CSV sink reads through Sampler and uses the postfix t, while the XML sink reads Sim
		// directly and exports dc.xml.
		MyGateway gateway = MyGatewayXMLBuilder.build(writeConfig("<MyDataSources>" + SOURCE + "</MyDataSources>"
				+ SAMPLER
				+ "<MyDataSinks><MyDataSink type='MyCSVDataSink' name='Csv'><ConfigOptions><dataSourceName>Sampler</dataSourceName>"
				+ "<samplingPeriod>50</samplingPeriod><logFolder>" + out + File.separator + "</logFolder><logFilePostFix>t</logFilePostFix></ConfigOptions></MyDataSink>"
				+ "<MyDataSink type='MyXMLDataSink' name='Xml'><ConfigOptions><dataSourceName>Sim</dataSourceName>"
				+ "<samplingPeriod>50</samplingPeriod><exportFolder>" + out + "</exportFolder><exportName>dc</exportName></ConfigOptions></MyDataSink></MyDataSinks>"));
		gateway.run(false, false);

		// Exactly one file ends in _t.csv. Only that ending is fixed, so the file is found by its
		// suffix.
		File[] csvFiles = folder.getRoot().listFiles((dir, name) -> name.endsWith("_t.csv"));
		assertEquals(1, csvFiles.length);
		List<String> lines = Files.readAllLines(csvFiles[0].toPath());
		// The header row is the channel names joined by a semicolon.
		assertEquals("a;b", lines.get(0));
		Set<String> columnA = new HashSet<>();
		Set<String> columnB = new HashSet<>();
		for (String line : lines.subList(1, lines.size())) {
			columnA.add(line.split(";")[0]);
			columnB.add(line.split(";")[1]);
		}
		// More than five distinct values in each column show the values change between rows.
		assertTrue(columnA.size() > 5 && columnB.size() > 5);

		NodeList channels = new XMLParser(out + File.separator + "dc.xml").parseToDOM().getElementsByTagName("DataChannel");
		assertEquals(2, channels.getLength());
		// The export keeps the channel order, so the second element is b.
		assertEquals("b", channels.item(1).getAttributes().getNamedItem("name").getNodeValue());
	}

	/**
	 * The timeout fails the test instead of letting run(true, false) block forever.
	 */
	@Test(timeout = 60000)
	public void samplerBehindASinkWithAutoConnection() throws Exception {
		String out = folder.getRoot().getPath();
		MyGateway gateway = MyGatewayXMLBuilder.build(writeConfig("<MyDataSources>" + SOURCE + "</MyDataSources>"
				+ SAMPLER
				+ "<MyDataSinks><MyDataSink type='MyXMLDataSink' name='Xml'><ConfigOptions><dataSourceName>Sampler</dataSourceName>"
				+ "<samplingPeriod>50</samplingPeriod><exportFolder>" + out + "</exportFolder><exportName>dc</exportName></ConfigOptions></MyDataSink></MyDataSinks>"));
		gateway.run(true, false);
		assertEquals(2, new XMLParser(out + File.separator + "dc.xml").parseToDOM().getElementsByTagName("DataChannel").getLength());

		// no observer thread can be made for an undefined accuracy
		MyGateway broken = MyGatewayXMLBuilder.build(writeConfig("<MyDataSources>"
				+ SOURCE.replace("<samplingPeriod>", "<accuracy>UNDEFINED</accuracy><samplingPeriod>") + "</MyDataSources>"));
		try {
			// The failure surfaces through the returned future as an ExecutionException, whose
			// cause must be a RuntimeException.
			broken.start(true, false).get();
			fail("the run fails");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}

	@Test
	public void definitionsAndComponentsWithoutOptions() throws Exception {
		Map<String, String> definition = MyGatewayConfig.createDefinitionMap("url=http://host/a?b=1;empty=; ");
		assertEquals("http://host/a?b=1", definition.get("url"));
		assertEquals("", definition.get("empty"));
		assertEquals(2, definition.size());
		assertTrue(MyGatewayConfig.createDefinitionMap("").isEmpty());
		assertEquals("[undefined]", Accuracy.convertFromString("UNDEFINED").toString());
		try {
			// A source without ConfigOptions is rejected at build time, and the message names the
			// missing element.
			MyGatewayXMLBuilder.build(writeConfig("<MyDataSources><MyDataSource type='MyGateway' name='g'/></MyDataSources>"));
			fail("no ConfigOptions");
		} catch (MyGatewayXMLConfigException e) {
			assertTrue(e.getMessage().contains("ConfigOptions"));
		}
	}

	@Test
	public void builderErrors() throws Exception {
		try {
			// The message names the unknown type.
			MyGatewayXMLBuilder.build(writeConfig("<MyDataSources><MyDataSource type='MyNoSuchSource'><ConfigOptions/></MyDataSource></MyDataSources>"));
			fail("unknown type");
		} catch (MyGatewayXMLConfigException e) {
			assertTrue(e.getMessage().contains("MyNoSuchSource"));
		}
		try {
			MyGatewayXMLBuilder.build(writeConfig("<MyDataSinks/>"));
			fail("no MyDataSources");
		} catch (MyGatewayXMLConfigException e) {
			assertTrue(e.getMessage().contains("MyDataSource"));
		}
		try {
			// A sampler channel that Sim lacks fails at build time with a
			// MyGatewayBuilderException, not a config exception.
			MyGatewayXMLBuilder.build(writeConfig("<MyDataSources>" + SOURCE + "</MyDataSources><DataSamplers><DataSampler type='DataSampler' name='S'>"
					+ "<ConfigOptions/><DataChannels><DataChannel dataSourceName='Sim' channelName='c'/></DataChannels></DataSampler></DataSamplers>"));
			fail("sampler channel that the source does not have");
		} catch (MyGatewayBuilderException e) {
			assertTrue(e.getMessage().contains("channelName=c"));
		}
		// A sink naming an unknown source still builds. The error comes only from run, with the
		// name in brackets.
		MyGateway gateway = MyGatewayXMLBuilder.build(writeConfig("<MyDataSources>" + SOURCE + "</MyDataSources><MyDataSinks>"
				+ "<MyDataSink type='MyXMLDataSink' name='Xml'><ConfigOptions><dataSourceName>Nobody</dataSourceName></ConfigOptions></MyDataSink></MyDataSinks>"));
		try {
			gateway.run(false, false);
			fail("sink with an unknown source");
		} catch (MyGatewayConfigurationException e) {
			assertTrue(e.getMessage().contains("[Nobody]"));
		}
	}
}
