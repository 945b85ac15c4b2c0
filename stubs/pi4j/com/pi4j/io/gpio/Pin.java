/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio;

/**
 * A GPIO pin by its wiringPi address.
 */
public class Pin {

	private final int address;

	Pin(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}
}
