/*
 * Observer loop that calls notifyObservers back to back, with no timing or sleep, until stopThread
 * clears isRunning. It then logs that it stopped.
 */
package net.nortaria.botg.observer;

import java.util.UUID;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;

public class InstantObserverThread extends ObserverThread {

	public InstantObserverThread(String name) {
		super(Accuracy.INSTANT, -1, 0, 0, name);
	}
	
	public InstantObserverThread() {
		super(Accuracy.INSTANT, -1, 0, 0, "");
		// Set after super() because the runtime class can't be read inside the super call.
		this.name = this.getClass().getName() + " [" + UUID.randomUUID() + "]";
	}

	public void run() {
		isRunning = true;
		
		// Start endless loop
		while (isRunning) {
			//Main task
			notifyObservers();
		}
		logger.log(Log.Level.INFO, name + " has stopped.");
	}
}
