/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.wiringpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PWM unit: the pin modes, and the mode, clock divisor and range shared by the PWM pins, and
 * the value (high counts per range) written to each pin. The output frequency is
 * 19.2 MHz / clock / range.
 */
public class Gpio {

	public static final int PWM_OUTPUT = 2;
	public static final int PWM_MODE_MS = 0;
	public static final int PWM_MODE_BAL = 1;
	public static final double PWM_BASE_CLOCK = 19200000.0;

	private static final Map<Integer, Integer> PIN_MODES = new ConcurrentHashMap<Integer, Integer>();
	private static final Map<Integer, Integer> PWM_VALUES = new ConcurrentHashMap<Integer, Integer>();
	private static volatile int pwmMode = PWM_MODE_BAL;
	private static volatile int pwmClock = 0;
	private static volatile int pwmRange = 1024;

	public static void pinMode(int pin, int mode) {
		PIN_MODES.put(pin, mode);
	}

	public static void pwmSetMode(int mode) {
		pwmMode = mode;
	}

	public static void pwmSetClock(int divisor) {
		pwmClock = divisor;
	}

	public static void pwmSetRange(int range) {
		pwmRange = range;
	}

	public static void pwmWrite(int pin, int value) {
		PWM_VALUES.put(pin, value);
	}

	/**
	 * Stand-in only: the frequency a PWM pin outputs, 0 while its value is 0 or it is no PWM
	 * output.
	 */
	public static double getPwmFrequency(int pin) {
		if (PIN_MODES.getOrDefault(pin, 0) != PWM_OUTPUT || PWM_VALUES.getOrDefault(pin, 0) == 0 || pwmClock == 0) {
			return 0;
		}
		return PWM_BASE_CLOCK / pwmClock / pwmRange;
	}

	/**
	 * Stand-in only: the duty cycle of a PWM pin, 0..1.
	 */
	public static double getPwmDuty(int pin) {
		return (double) PWM_VALUES.getOrDefault(pin, 0) / pwmRange;
	}

	/**
	 * Stand-in only.
	 */
	public static int getPwmMode() {
		return pwmMode;
	}
}
