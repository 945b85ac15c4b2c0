/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.i2c;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bus and the devices on it by address; a device keeps its registers for the whole run.
 */
public class I2CBus {

	private final Map<Integer, I2CDevice> devices = new ConcurrentHashMap<Integer, I2CDevice>();

	I2CBus() {
	}

	public I2CDevice getDevice(int address) throws IOException {
		if (address < 0 || address > 127) {
			throw new IOException("no I2C address " + address);
		}
		return devices.computeIfAbsent(address, a -> new I2CDevice());
	}

	/**
	 * Empty here, while pi4j closes the bus file.
	 */
	public void close() throws IOException {
	}
}
