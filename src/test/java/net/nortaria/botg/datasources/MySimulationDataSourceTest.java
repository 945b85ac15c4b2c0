/*
 * Runs MySimulationDataSource with two sinus subscriptions of amplitudes 1 and 100, once in a
 * single thread and once with one thread per subscription. Values are sampled over time to see
 * that each subscription keeps its own amplitude and that values change. A separate test checks
 * which channels addDataChannel copies from another source.
 */
package net.nortaria.botg.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class MySimulationDataSourceTest {

	private void assertEveryChannelWritten(boolean multiThreading) throws Exception {
		// Timestamps are on, so indices 1 and 3 of getDataChannelValues are the value channels of
		// a and b.
		MySimulationDataSource source = new MySimulationDataSource(20, Accuracy.MILLI_SECONDS, "sim", true, 1, 1);
		source.addSubscription("channelName=a;signalFrequency=0.9;signalAmplitude=1");
		source.addSubscription("channelName=b;signalFrequency=0.9;signalAmplitude=100");
		source.startSubscription(multiThreading);
		// 150 ms gives the 20 ms sampling time to produce values before the first snapshot.
		Thread.sleep(150);
		Number[] first = source.getDataChannelValues();
		double maxA = 0;
		double maxB = 0;
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			Number[] values = source.getDataChannelValues();
			maxA = Math.max(maxA, Math.abs(values[1].doubleValue()));
			maxB = Math.max(maxB, Math.abs(values[3].doubleValue()));
		}
		Number[] second = source.getDataChannelValues();
		source.stopSubscription();
		// each subscription keeps its own amplitude
		assertTrue("a: " + maxA + ", b: " + maxB, maxA <= 1.01 && maxB > 2);
		// timestamp a, a, timestamp b, b
		assertTrue(second[0].longValue() > 0 && second[2].longValue() > 0);
		// The snapshots are taken about 450 ms apart, long enough for both sinus values to change.
		assertNotEquals(first[1], second[1]);
		assertNotEquals(first[3], second[3]);
	}

	@Test
	public void channelWithTheOneBeforeIt() throws Exception {
		MySimulationDataSource source = new MySimulationDataSource(20, Accuracy.MILLI_SECONDS, "sim", false, 1, 1);
		source.addSubscription("channelName=a;signalFrequency=1;signalAmplitude=1");
		source.addSubscription("channelName=b;signalFrequency=1;signalAmplitude=1");
		// Adding a brings only a, while adding b also brings the channel before it, giving a, a,
		// b.
		MySimulationDataSource copy = new MySimulationDataSource("copy");
		copy.addDataChannel(source, "a");
		copy.addDataChannel(source, "b");
		assertEquals(List.of("a", "a", "b"), copy.getDataChannelNameList());
	}

	@Test
	public void everySubscriptionIsWrittenInOneThread() throws Exception {
		assertEveryChannelWritten(false);
	}

	@Test
	public void everySubscriptionIsWrittenInItsOwnThread() throws Exception {
		assertEveryChannelWritten(true);
	}
}
