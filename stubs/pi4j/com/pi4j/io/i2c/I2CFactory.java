/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.i2c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Pi's I2C buses 0 and 1. The system property pi4j.stub.i2c presets registers, e.g.
 * "1:0x68:59=0x40,1:0x68:60=0" (bus:address:register=value, comma separated).
 */
public class I2CFactory {

	private static final Map<Integer, I2CBus> BUSES = new TreeMap<Integer, I2CBus>();

	static {
		BUSES.put(0, new I2CBus());
		BUSES.put(1, new I2CBus());
		String presets = System.getProperty("pi4j.stub.i2c", "");
		for (String preset : presets.split(",")) {
			if (preset.isBlank()) continue;
			String[] target = preset.split("=")[0].split(":");
			try {
				BUSES.get(Integer.decode(target[0].trim())).getDevice(Integer.decode(target[1].trim()))
						.write(Integer.decode(target[2].trim()), Integer.decode(preset.split("=")[1].trim()).byteValue());
			} catch (IOException e) {
				throw new IllegalArgumentException("pi4j.stub.i2c: " + preset, e);
			}
		}
	}

	public static synchronized int[] getBusIds() throws IOException {
		return BUSES.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public static synchronized I2CBus getInstance(int busNumber) throws UnsupportedBusNumberException, IOException {
		I2CBus bus = BUSES.get(busNumber);
		if (bus == null) {
			throw new UnsupportedBusNumberException();
		}
		return bus;
	}

	public static class UnsupportedBusNumberException extends Exception {

		private static final long serialVersionUID = 1L;
	}
}
