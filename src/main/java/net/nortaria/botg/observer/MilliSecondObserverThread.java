/*
 * Millisecond-paced observer loop. It notifies once more than samplePeriod - safetyDiffTimeUnits
 * ms have passed since the last notification; otherwise it sleeps part of the remaining time.
 */
package net.nortaria.botg.observer;

import java.util.UUID;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;

public class MilliSecondObserverThread extends ObserverThread {

	public MilliSecondObserverThread(long samplePeriod, long safetyDiffTimeUnits, double sleepWithHoldFactor, String name) {
		super(Accuracy.UNDEFINED, samplePeriod, safetyDiffTimeUnits, sleepWithHoldFactor, name);
		this.accuracy = Accuracy.MILLI_SECONDS;
	}

	public MilliSecondObserverThread(long samplePeriod, String name) {
		super(Accuracy.UNDEFINED, samplePeriod, name);
		this.accuracy = Accuracy.MILLI_SECONDS;
	}

	public MilliSecondObserverThread() {
		this(100, 1, 0.9, "");
		this.name = this.getClass().getName() + "[" + UUID.randomUUID() + "]";
	}

	@Override
	public void run() {
		isRunning = true;
		
		//Local variables
		long lastTime = 0;
		long currentTime = 0;
		double diff = 0.0;
		
		lastTime = System.currentTimeMillis();
		// Start endless loop
		while (isRunning) {
			// Main task
			currentTime = System.currentTimeMillis();
			if (currentTime - lastTime > samplePeriod - safetyDiffTimeUnits) {
				notifyObservers();
				// Read after notifying, so time spent in observers does not count toward the next
				// period.
				lastTime = System.currentTimeMillis();
			} else {
				// With samplePeriod 100, safety 1 and 40 ms elapsed, diff is 59. The sleep is
				// (long) (59 * 0.9) = 53 ms, leaving slack to re-check.
				diff = samplePeriod - safetyDiffTimeUnits - (currentTime - lastTime);
				try {
					Thread.sleep((long) (diff * sleepWithHoldFactor));
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged; the loop keeps running.
					logger.log(Log.Level.ERROR, e);
				}
			}
		}
		logger.log(Log.Level.INFO, name + " has stopped.");
	}
}
