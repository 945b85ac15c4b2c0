/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;

/**
 * A provisioned digital pin: its state, and the listeners told of every change of it.
 */
public class GpioPinDigital {

	private final Pin pin;
	private volatile PinState state;
	private PinState shutdownState = null;
	private final List<GpioPinListenerDigital> listeners = new CopyOnWriteArrayList<GpioPinListenerDigital>();

	GpioPinDigital(Pin pin, PinState state) {
		this.pin = pin;
		this.state = state;
	}

	public Pin getPin() {
		return pin;
	}

	public PinState getState() {
		return state;
	}

	public void addListener(GpioPinListenerDigital listener) {
		listeners.add(listener);
	}

	/**
	 * The state the pin takes when the controller shuts down (the pin is never unexported here).
	 */
	public void setShutdownOptions(Boolean unexport, PinState state) {
		this.shutdownState = state;
	}

	void shutdown() {
		if (shutdownState != null) {
			changeState(shutdownState);
		}
	}

	/**
	 * Sets the state; the listeners are called on the calling thread if it changed.
	 */
	synchronized void changeState(PinState newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		// Listeners run on the thread that changes the state, while pi4j calls them from its own
		// event threads.
		for (GpioPinListenerDigital listener : listeners) {
			listener.handleGpioPinDigitalStateChangeEvent(new GpioPinDigitalStateChangeEvent(this, newState));
		}
	}
}
