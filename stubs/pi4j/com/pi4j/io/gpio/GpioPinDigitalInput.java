/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio;

public class GpioPinDigitalInput extends GpioPinDigital {

	GpioPinDigitalInput(Pin pin, String name, PinPullResistance resistance) {
		super(pin, resistance == PinPullResistance.PULL_UP ? PinState.HIGH : PinState.LOW);
	}

	/**
	 * Stand-in only: the level the wired switch or sensor now applies to this input.
	 */
	public void applyInput(PinState level) {
		changeState(level);
	}
}
