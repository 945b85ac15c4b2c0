/*
 * Abstract base type required by ObserverThread.addObserver; subclasses supply update().
 */
package net.nortaria.botg.observer;

public abstract class MyObserver implements ObserverInterface {
}
