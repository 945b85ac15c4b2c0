/*
 * main runs only test1, which opens COM7 and calls readAndPrintByteLoop with 1000 and 10; test2
 * only constructs a default device, and test3 calls scanForActiveSerialPort.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.serial.SerialPortDevice;

public class UnitTest_SerialPortDevice {

	public static void main(String[] args) {
		test1();
	}

	private static void test1() {
		SerialPortDevice spd;
		spd = new SerialPortDevice("COM7");
		spd.open();

		spd.readAndPrintByteLoop(1000, 10);
	}

	private static void test2() {
		SerialPortDevice spd;

		spd = new SerialPortDevice();
	}

	private static void test3() {
		SerialPortDevice.scanForActiveSerialPort();
	}

}
