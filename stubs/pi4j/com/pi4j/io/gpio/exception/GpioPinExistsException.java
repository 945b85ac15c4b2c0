/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio.exception;

import com.pi4j.io.gpio.Pin;

/**
 * A pin was provisioned while its address was still provisioned.
 */
public class GpioPinExistsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GpioPinExistsException(Pin pin) {
		super("pin " + pin.getAddress() + " is already provisioned");
	}
}
