/*
 * Tests MyCSVDataSink fed by a MySimulationDataSource. The sink publishes into a folder created
 * only after publishing starts, and the test waits until the first file holds a header and two
 * data lines. A channel named SampleTimestamp must appear only once in the header. A sink built
 * from a source name alone must show that name in toString.
 */
package net.nortaria.botg.datasinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.nortaria.botg.datasources.MySimulationDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyCSVDataSinkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sampleTimestampColumnOnceInAFolderMadeLater() throws Exception {
		MySimulationDataSource source = new MySimulationDataSource(100, Accuracy.MILLI_SECONDS, "sampled", false, 1, 1);
		source.addSubscription("channelName=SampleTimestamp;signalFrequency=1;signalAmplitude=1");
		source.addSubscription("channelName=a;signalFrequency=1;signalAmplitude=1");
		File later = new File(folder.getRoot(), "later");
		MyCSVDataSink sink = new MyCSVDataSink(source, 20, Accuracy.MILLI_SECONDS, "csv", false, true, false, false,
				later + File.separator, "t", ".csv", 1000, 3);
		sink.startPublishing();
		Thread.sleep(100);
		// The folder appears only after publishing has begun, so the sink must cope with a target
		// missing at start.
		assertTrue(later.mkdir());
		long end = System.currentTimeMillis() + 10000;
		List<String> lines = List.of();
		while (lines.size() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			File[] files = later.listFiles();
			// The folder exists by now, so listFiles gives an array; the first file is read again
			// until it has three lines or the deadline passes.
			if (files.length > 0) lines = Files.readAllLines(files[0].toPath());
		}
		sink.stopPublishing();
		assertEquals("SampleTimestamp;a", lines.get(0));
		assertEquals(2, lines.get(2).split(";").length);

		String byName = new MyCSVDataSink("Sampler", 20, Accuracy.MILLI_SECONDS, "csv", false, false, false, false, "", "t", ".csv", 1, 3).toString();
		assertTrue(byName.contains("Sampler"));
	}
}
