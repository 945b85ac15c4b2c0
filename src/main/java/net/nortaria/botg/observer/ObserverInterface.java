/*
 * Single callback that ObserverThread.notifyObservers invokes on each registered observer.
 */
package net.nortaria.botg.observer;

public interface ObserverInterface {
	public void update();
}
