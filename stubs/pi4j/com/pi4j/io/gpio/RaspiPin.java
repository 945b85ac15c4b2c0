/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RaspiPin {

	private static final Map<Integer, Pin> PINS = new ConcurrentHashMap<Integer, Pin>();

	/**
	 * The pin of a wiringPi address (0 to 31), null for any other address.
	 */
	public static Pin getPinByAddress(int address) {
		if (address < 0 || address > 31) {
			return null;
		}
		return PINS.computeIfAbsent(address, Pin::new);
	}
}
