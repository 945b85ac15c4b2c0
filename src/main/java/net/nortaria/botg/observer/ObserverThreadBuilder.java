/*
 * Maps an Accuracy to the matching ObserverThread subclass. UNDEFINED yields null, and any other
 * unlisted value yields a millisecond thread. createObserverThread uses safety 1 and factor 0.9.
 */
package net.nortaria.botg.observer;

import net.nortaria.botg.gateway.datatypes.Accuracy;

public class ObserverThreadBuilder {

	public static ObserverThread createSubscriberThread(Accuracy accuracy,
			long samplePeriod, long safetyDiffTimeUnits, double sleepWithHoldFactor, String name) {

		switch (accuracy) {
		case NANO_SECONDS:
			return new NanoSecondObserverThread(samplePeriod, safetyDiffTimeUnits,
					sleepWithHoldFactor, name);
		case MILLI_SECONDS:
			return new MilliSecondObserverThread(samplePeriod, safetyDiffTimeUnits,
					sleepWithHoldFactor, name);
		case INSTANT:
			// The instant thread takes only the name, so the timing arguments are dropped.
			return new InstantObserverThread(name);
		case UNDEFINED:
			return null;
		default:
			return new MilliSecondObserverThread(samplePeriod, safetyDiffTimeUnits,
					sleepWithHoldFactor, name);
		}
	}

	public static ObserverThread createObserverThread(Accuracy accuracy,
			long samplePeriod, String name) {

		return createSubscriberThread(accuracy, samplePeriod, 1, 0.9, name);
	}
}
