/*
 * Base Runnable that holds registered observers, timing settings and a running flag shared between
 * threads. startThread runs run() on a new Thread named after this object. run chooses a loop by
 * accuracy: a nanosecond busy-poll, a millisecond poll with sleeps, or a back-to-back loop. Each
 * loop calls notifyObservers until stopThread clears isRunning, then logs the stop. Subclasses
 * override run with one fixed loop.
 */
package net.nortaria.botg.observer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;

public abstract class ObserverThread implements Runnable {

	protected String name = "";
	protected Accuracy accuracy = Accuracy.UNDEFINED;
	/**
	 * In the units of accuracy (ns or ms). A notification fires once elapsed time exceeds
	 * samplePeriod - safetyDiffTimeUnits.
	 */
	protected long samplePeriod = 0;
	/**
	 * Share of the remaining wait that the millisecond loop sleeps; values below 1 wake early to
	 * re-check the clock.
	 */
	protected double sleepWithHoldFactor = 0.9;
	protected long safetyDiffTimeUnits = 1;
	/**
	 * Copied on write, so observers may be added from other threads while the loop notifies them.
	 */
	protected List<MyObserver> observers = new CopyOnWriteArrayList<MyObserver>();
	// Written by stopThread() from another thread, read by the run loops
	protected volatile boolean isRunning = false;
	protected Log logger = new Log();

	public ObserverThread() {
		this(Accuracy.MILLI_SECONDS, 100, 1, 0.9, "");
		this.name = this.getClass().getName() + " [" + UUID.randomUUID() + "]";
	}

	/**
	 * Fills in safety 1 and factor 0.9. An UNDEFINED accuracy is only logged here; run() throws
	 * later.
	 */
	public ObserverThread(Accuracy accuracy, long samplePeriod, String name) {
		this(accuracy, samplePeriod, 1, 0.9, name);
		if (this.accuracy == Accuracy.UNDEFINED) {
			logger.log(Log.Level.ERROR, Accuracy.class.getSimpleName()
					+ " was not defined in constructor call");
		}
	}

	public ObserverThread(Accuracy accuracy, long samplePeriod,
			long safetyDiffTimeUnits, double sleepWithHoldFactor, String name) {
		
		this.isRunning = false;
		this.accuracy = accuracy;
		this.samplePeriod = samplePeriod;
		this.safetyDiffTimeUnits = safetyDiffTimeUnits;
		this.sleepWithHoldFactor = sleepWithHoldFactor;
		this.name = name;
	}

	/**
	 * Each call starts another thread on this same object; all such loops read the one isRunning
	 * flag.
	 */
	public void startThread() {
		Thread thread = new Thread(this, name);
		// Start the thread and call its run() method
		thread.start();
	}

	/**
	 * Only clears the flag. A loop exits at its next check, and a sleeping millisecond loop first
	 * finishes its sleep.
	 */
	public void stopThread() {
		this.isRunning = false;
		logger.log(Log.Level.INFO, this.name + " will be stopped.");
	}

	/**
	 * Iterates a snapshot of the copy-on-write list. An exception from update() leaves this
	 * method, so the remaining observers are skipped for that round.
	 */
	public void notifyObservers() {
		for (ObserverInterface observer : observers) {
			observer.update();
		}
	}

	public void addObserver(MyObserver observer) {
		observers.add(observer);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * The flag is set here, so a stopThread() that lands before run() starts is overwritten.
	 */
	public void run() {
		isRunning = true;

		// Local variables
		long lastTime = 0;
		long currentTime = 0;
		double diff = 0.0;

		// Start endless loop
		switch (accuracy) {
		case NANO_SECONDS:
			lastTime = System.nanoTime();
			while (isRunning) {
				// Main task
				currentTime = System.nanoTime();
				if (currentTime - lastTime > samplePeriod
						- safetyDiffTimeUnits) {
					try {
						notifyObservers();

					} catch (NullPointerException npe) {
						logger.log(Log.Level.ERROR, npe);
					}
					lastTime = System.nanoTime();
				}
			}
			logger.log(Log.Level.INFO, this.getClass().getSimpleName() + " [" + name
					+ "] has stopped.");
			break;
		case MILLI_SECONDS:
			lastTime = System.currentTimeMillis();
			while (isRunning) {
				// Main task
				currentTime = System.currentTimeMillis();
				if (currentTime - lastTime > samplePeriod
						- safetyDiffTimeUnits) {
					notifyObservers();
					lastTime = System.currentTimeMillis();
				} else {
					// Example: period 100, safety 1, 70 ms elapsed gives diff 29 and a sleep of
					// (long) 26.1 = 26 ms.
					diff = samplePeriod
							- safetyDiffTimeUnits
							- (currentTime - lastTime);
					try {
						Thread.sleep((long) (diff * sleepWithHoldFactor));
					} catch (InterruptedException e) {
						logger.log(Log.Level.ERROR, e);
					}
				}
			}
			logger.log(Log.Level.INFO, this.getClass().getSimpleName() + " [" + name
					+ "] has stopped.");
			break;
		case INSTANT:
			lastTime = System.nanoTime();
			// Start endless loop
			while (isRunning) {
				// Main task
				notifyObservers();
			}
			logger.log(Log.Level.INFO, this.getClass().getSimpleName() + " [" + name
					+ "] has stopped.");
			break;
		// Throws on the worker thread, so startThread's caller doesn't see it.
		case UNDEFINED:
			isRunning = false;
			throw new RuntimeException(Accuracy.class.getSimpleName() + " of "
					+ this.getClass().getSimpleName() + "[" + name
					+ "] was not defined.");
		default:
			isRunning = false;
			throw new RuntimeException(Accuracy.class.getSimpleName() + " of "
					+ this.getClass().getSimpleName() + "[" + name
					+ "] was not defined.");
		}
	}
}
