package net.nortaria.botg.datasources;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class MySimulationDataSourceTest {

	private void assertEveryChannelWritten(boolean multiThreading) throws Exception {
		MySimulationDataSource source = new MySimulationDataSource(20, Accuracy.MILLI_SECONDS, "sim", true, 1, 1);
		source.addSubscription("channelName=a;signalFrequency=0.9;signalAmplitude=1");
		source.addSubscription("channelName=b;signalFrequency=0.9;signalAmplitude=1");
		source.startSubscription(multiThreading);
		Thread.sleep(150);
		Number[] first = source.getDataChannelValues();
		Thread.sleep(150);
		Number[] second = source.getDataChannelValues();
		source.stopSubscription();
		// timestamp a, a, timestamp b, b
		assertTrue(second[0].longValue() > 0 && second[2].longValue() > 0);
		assertNotEquals(first[1], second[1]);
		assertNotEquals(first[3], second[3]);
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
