/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio.event;

import com.pi4j.io.gpio.GpioPinDigital;
import com.pi4j.io.gpio.PinState;

public class GpioPinDigitalStateChangeEvent {

	private final GpioPinDigital pin;
	private final PinState state;

	public GpioPinDigitalStateChangeEvent(GpioPinDigital pin, PinState state) {
		this.pin = pin;
		this.state = state;
	}

	public GpioPinDigital getPin() {
		return pin;
	}

	public PinState getState() {
		return state;
	}
}
