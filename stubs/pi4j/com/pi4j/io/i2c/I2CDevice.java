/*
 * Stand-in for the Raspberry Pi hardware behind pi4j (GPIO, PWM, I2C, SPI): only the com.pi4j
 * members this project calls, keeping the hardware state in memory. The README names it.
 */
package com.pi4j.io.i2c;

import java.io.IOException;

/**
 * A device on a bus as its 256 byte registers: writes are stored, reads return what is stored.
 */
public class I2CDevice {

	private final byte[] registers = new byte[256];

	public synchronized void write(int address, byte value) throws IOException {
		registers[check(address)] = value;
	}

	public synchronized void write(int address, byte[] data, int offset, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			registers[check(address + i)] = data[offset + i];
		}
	}

	/**
	 * The register as unsigned byte, 0..255.
	 */
	public synchronized int read(int address) throws IOException {
		return registers[check(address)] & 0xFF;
	}

	public synchronized int read(int address, byte[] buffer, int offset, int size) throws IOException {
		for (int i = 0; i < size; i++) {
			buffer[offset + i] = registers[check(address + i)];
		}
		return size;
	}

	private int check(int address) throws IOException {
		if (address < 0 || address > 255) {
			throw new IOException("no register " + address);
		}
		return address;
	}
}
