/*
 * Checks that a running DataSampler fills its Sample Timestamp [ms] buffer. After a channel and
 * its buffer are added and the subscription starts, the test polls until that buffer exists and
 * holds three entries. It then stops the sampler and expects positive timestamps.
 */
package net.nortaria.botg.datasampler;

import static org.junit.Assert.assertTrue;

import net.nortaria.botg.datatype.DataChannel;
import net.nortaria.botg.gateway.datatypes.Accuracy;

import org.junit.Test;

public class DataSamplerTest {

	@Test
	public void sampleTimestampsAreKeptInTheirBuffer() throws Exception {
		DataSampler sampler = new DataSampler(10, Accuracy.MILLI_SECONDS, "sampler", false, true, false, 1000);
		DataChannel value = new DataChannel("value");
		sampler.addDataChannel(value);
		sampler.addDataChannelBuffer(value);
		sampler.startSubscription();
		// Both waits share one deadline ten seconds ahead, so a stalled sampler fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (sampler.getBufferByName("Sample Timestamp [ms]") == null && System.currentTimeMillis() < end) Thread.sleep(10);
		while (sampler.getBufferByName("Sample Timestamp [ms]").getNumOfElements() < 3 && System.currentTimeMillis() < end) Thread.sleep(10);
		sampler.stopSubscription();
		Object[] times = sampler.getBufferData("Sample Timestamp [ms]");
		assertTrue(times.length >= 3 && ((Number) times[0]).longValue() > 0);
	}
}
