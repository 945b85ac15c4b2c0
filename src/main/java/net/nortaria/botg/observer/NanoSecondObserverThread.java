/*
 * Nanosecond-paced observer loop that busy-polls System.nanoTime() without sleeping. It notifies
 * once elapsed time exceeds samplePeriod - safetyDiffTimeUnits ns; with the defaults of 1000 and
 * 1, that means after more than 999 ns.
 */
package net.nortaria.botg.observer;

import java.util.UUID;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;

public class NanoSecondObserverThread extends ObserverThread {

	public NanoSecondObserverThread(long samplePeriod, long safetyDiffTimeUnits, double sleepWithHoldFactor, String name) {
		super(Accuracy.NANO_SECONDS, samplePeriod, safetyDiffTimeUnits, sleepWithHoldFactor, name);
	}

	public NanoSecondObserverThread(long samplePeriod, String name) {
		super(Accuracy.NANO_SECONDS, samplePeriod, name);
	}

	public NanoSecondObserverThread() {
		this(1000, 1, 0.9, "");
		this.name = this.getClass().getName() + "[" + UUID.randomUUID() + "]";
	}

	public void run() {
		isRunning = true;

		//Local variables
		long lastTime = 0;
		long currentTime = 0;

		lastTime = System.nanoTime();
		// Start endless loop
		while (isRunning) {
			// Main task
			currentTime = System.nanoTime();
			if (currentTime - lastTime > samplePeriod - safetyDiffTimeUnits) {
				try {
					notifyObservers();
				} catch (NullPointerException npe) {
					logger.log(Log.Level.ERROR, npe);
				}
				lastTime = System.nanoTime();
			}
		}
		logger.log(Log.Level.INFO, name + " has stopped.");
	}
}
