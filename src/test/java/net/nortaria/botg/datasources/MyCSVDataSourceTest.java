/*
 * Writes a small CSV file with MyCSVDataSink and builds a MyCSVDataSource for it through
 * MyGatewayBuilder from an options map. It then checks reconnecting and channel naming, and that a
 * subscription replays the rows and starts over after the last one. With hasSourceTimestamp true
 * the source reports three channels, of which index 2 is y.
 */
package net.nortaria.botg.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nortaria.botg.datasinks.MyCSVDataSink;
import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayBuilder;
import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyCSVDataSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsAllRowsOfASinkFileAndWrapsAround() throws Exception {
		String csvPath = new File(folder.getRoot(), "in.csv").getPath();
		MyCSVDataSink writer = new MyCSVDataSink("writer");
		writer.addLineToTxtFile(csvPath, "x;y");
		for (int row = 1; row <= 3; row++) {
			// Writes the rows 1;10, 2;20 and 3;30 after the x;y header.
			writer.addLineToTxtFile(csvPath, row + ";" + (row * 10), true);
		}

		Map<String, String> options = new HashMap<>();
		options.put("csvFilePath", csvPath);
		options.put("samplingPeriod", "20");
		options.put("hasSourceTimestamp", "true");
		MyCSVDataSource source = (MyCSVDataSource) MyGatewayBuilder.buildGatewayObject(
				new MyGatewayConfig("csv", "MyCSVDataSource", options, new HashMap<>()), new MyGateway("gw"));
		assertEquals(3, source.getDataChannelSize());
		assertTrue(source.disconnect());
		assertFalse(source.isConnected());
		// Reconnecting must build the channels again, giving the same count of three.
		assertTrue(source.connect());
		assertEquals("channels built anew", 3, source.getDataChannelSize());
		assertFalse("no parser yet", new MyCSVDataSource("other").isConnected());
		assertEquals("y", source.getChannelName(2));

		List<Double> ySeen = new ArrayList<>();
		source.startSubscription();
		long end = System.currentTimeMillis() + 600;
		// Polls every 5 ms for 600 ms, well below the 20 ms row period, so no row is skipped; only
		// changes are kept, so ySeen lists each new y once.
		while (System.currentTimeMillis() < end) {
			double y = source.getDataChannel(2).getValue().doubleValue();
			if (ySeen.isEmpty() || ySeen.get(ySeen.size() - 1) != y) ySeen.add(y);
			Thread.sleep(5);
		}
		source.stopSubscription();
		assertTrue(source.getDataChannel(0).getValue().longValue() > 0);
		// 0 before the first tick, then 10, 20, 30 and again 10 after the last row
		int first = ySeen.indexOf(10.0);
		// subList throws if fewer than four values follow the first 10.
		assertEquals(List.of(10.0, 20.0, 30.0, 10.0), ySeen.subList(first, first + 4));
	}
}
