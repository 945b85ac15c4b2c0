/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.gpio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.pi4j.io.gpio.exception.GpioPinExistsException;

/**
 * The provisioned pins, by address. Provisioning an address again throws until its pin is
 * unprovisioned.
 */
public class GpioController {

	private final Map<Integer, GpioPinDigital> pins = new ConcurrentHashMap<Integer, GpioPinDigital>();

	GpioController() {
	}

	public GpioPinDigitalInput provisionDigitalInputPin(Pin pin, String name, PinPullResistance resistance) {
		checkNotProvisioned(pin);
		GpioPinDigitalInput input = new GpioPinDigitalInput(pin, name, resistance);
		pins.put(pin.getAddress(), input);
		return input;
	}

	public GpioPinDigitalOutput provisionDigitalOutputPin(Pin pin, String name, PinState defaultState) {
		checkNotProvisioned(pin);
		GpioPinDigitalOutput output = new GpioPinDigitalOutput(pin, name, defaultState);
		pins.put(pin.getAddress(), output);
		return output;
	}

	public GpioPinDigitalOutput provisionDigitalOutputPin(Pin pin) {
		return provisionDigitalOutputPin(pin, "", PinState.LOW);
	}

	private void checkNotProvisioned(Pin pin) {
		if (pins.containsKey(pin.getAddress())) {
			throw new GpioPinExistsException(pin);
		}
	}

	public void unprovisionPin(GpioPinDigital... pins) {
		for (GpioPinDigital pin : pins) {
			this.pins.remove(pin.getPin().getAddress(), pin);
		}
	}

	public GpioPinDigital getProvisionedPin(Pin pin) {
		return pins.get(pin.getAddress());
	}

	/**
	 * Every pin takes its shutdown state.
	 */
	public void shutdown() {
		// Only the shutdown state is applied here, while pi4j also unexports pins and stops its
		// event threads.
		for (GpioPinDigital pin : pins.values()) {
			pin.shutdown();
		}
	}
}
