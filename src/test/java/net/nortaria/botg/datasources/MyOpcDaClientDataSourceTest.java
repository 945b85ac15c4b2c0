/*
 * Builds a gateway from XML in which an OPC DA client source on localhost reads items of the
 * server Simulation.1. A CSV sink logs them with the postfix da into the temporary folder. One
 * test runs the gateway for its configured duration of 1 and checks the log. The other expects
 * building to fail for a channel without itemName, with the channel named in the message.
 */
package net.nortaria.botg.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayBuilder.MyGatewayBuilderException;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyOpcDaClientDataSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String config(String channel) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), "<MyGateway name='gw'><ConfigOptions><duration>1</duration></ConfigOptions><MyDataSources>"
				+ "<MyDataSource type='MyOpcDaClientDataSource' name='Da'><ConfigOptions><hostAddress>localhost</hostAddress>"
				+ "<serverId>Simulation.1</serverId><samplingPeriod>50</samplingPeriod></ConfigOptions><DataChannels>" + channel
				+ "</DataChannels></MyDataSource></MyDataSources><MyDataSinks><MyDataSink type='MyCSVDataSink' name='Csv'><ConfigOptions>"
				+ "<dataSourceName>Da</dataSourceName><samplingPeriod>50</samplingPeriod><hasSourceTimestamp>true</hasSourceTimestamp>"
				+ "<logFolder>" + folder.getRoot() + File.separator + "</logFolder><logFilePostFix>da</logFilePostFix></ConfigOptions></MyDataSink></MyDataSinks></MyGateway>");
		return file.getPath();
	}

	@Test
	public void itemsReachTheCsvSink() throws Exception {
		MyGateway gateway = MyGatewayXMLBuilder.build(config("<DataChannel itemName='Random.Real8' channelName='r'/>"));
		// The log is read right after run returns, so run is expected to block until the run ends.
		gateway.run(false, false);
		// files[0] throws if no matching file was written; with several, listFiles order decides
		// which is read.
		File[] files = folder.getRoot().listFiles((dir, name) -> name.endsWith("_da.csv"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals("Source Timestamp [ms];r", lines.get(0));
		Set<String> values = new HashSet<>();
		for (String line : lines.subList(1, lines.size())) {
			// Column 0 must hold a positive timestamp and column 1 the item value.
			assertTrue(Double.parseDouble(line.split(";")[0]) > 0);
			values.add(line.split(";")[1]);
		}
		// More than ten distinct values show the item changed during the run.
		assertTrue(values.size() > 10);
	}

	@Test
	public void definitionWithoutItemName() throws Exception {
		try {
			MyGatewayXMLBuilder.build(config("<DataChannel channelName='r'/>"));
			fail("a channel without itemName");
		} catch (MyGatewayBuilderException e) {
			assertTrue(e.getMessage().contains("channelName=r"));
		}
	}
}
