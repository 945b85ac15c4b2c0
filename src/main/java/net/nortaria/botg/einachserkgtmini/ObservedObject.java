package net.nortaria.botg.einachserkgtmini;

import java.util.Objects;
import java.util.Observable;

/**
 * Holds one value of the controller; its observers are notified with the new value whenever it
 * changes.
 */
public class ObservedObject extends Observable {

	private volatile Object value;

	public ObservedObject(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Stores the value; the observers are called with it only if it differs from the old one.
	 */
	public void setValue(Object value) {
		// The compare and the store happen under one lock, so two threads setting the same new
		// value notify only once.
		synchronized (this) {
			if (Objects.equals(this.value, value)) {
				return;
			}
			this.value = value;
			setChanged();
		}
		// Called outside the synchronized block, so the observers do not run while this method
		// holds the monitor.
		notifyObservers(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
