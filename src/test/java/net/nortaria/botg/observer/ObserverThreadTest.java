/*
 * Checks that an ObserverThread notifies observers added while it runs. One slow observer goes in
 * before the start, 200 more are added during the run, then a last one that sets a flag. The test
 * waits for that flag.
 */
package net.nortaria.botg.observer;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.time.TimeUtility;

import org.junit.Test;

public class ObserverThreadTest {

	/**
	 * Wraps a Runnable as a MyObserver whose update only runs it.
	 */
	private static MyObserver observer(Runnable update) {
		return new MyObserver() {
			@Override
			public void update() {
				update.run();
			}
		};
	}

	@Test
	public void observersAddedWhileRunningAreNotified() throws Exception {
		ObserverThread thread = ObserverThreadBuilder.createObserverThread(Accuracy.MILLI_SECONDS, 1, "observers");
		AtomicBoolean lastNotified = new AtomicBoolean();
		// a slow first observer keeps the loop inside the list while others are added
		thread.addObserver(observer(() -> TimeUtility.sleep(2)));
		thread.startThread();
		for (int i = 0; i < 200; i++) {
			// Two hundred observers are added with 1 ms pauses while the thread is running.
			thread.addObserver(observer(() -> { }));
			Thread.sleep(1);
		}
		thread.addObserver(observer(() -> lastNotified.set(true)));
		long end = System.currentTimeMillis() + 10000;
		while (!lastNotified.get() && System.currentTimeMillis() < end) Thread.sleep(10);
		thread.stopThread();
		assertTrue(lastNotified.get());
	}
}
