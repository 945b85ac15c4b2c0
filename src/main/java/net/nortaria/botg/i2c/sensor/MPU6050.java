/*
 * Drives an MPU6050 motion sensor through MyI2CDevice: the constructor queues five config register
 * writes, and readData joins two register reads into one signed 16-bit value that each read method
 * scales to g, degrees per second or degrees Celsius. printData is overridden, so printDataLoop
 * logs these seven readings rather than the data command list, which this class leaves empty. main
 * runs the start list, also left empty here, then the config list, then loops.
 */
package net.nortaria.botg.i2c.sensor;

import java.io.IOException;

import net.nortaria.botg.i2c.MyI2CDevice;
import net.nortaria.botg.logger.Log;

public class MPU6050 extends MyI2CDevice {

	/**
	 * Raw counts per g; a raw 16384 reads as 1.0 g.
	 */
	private static final double ACC_SENSITIVITY = 16384.0;
	// LSB per degree per second at the range GYRO_CONFIG 0x18 selects, +-2000 degrees per second
	private static final double GYRO_SENSITIVITY = 16.4;

	public static void main(String[] args) {
		// Config writes are sent once, before the endless print loop.
		MPU6050 mpu = new MPU6050(1, 0x68);
		mpu.executeStartCommands();
		mpu.executeConfigCommands();
		if (args.length > 0) {
			mpu.printDataLoop(Integer.parseInt(args[0]));
		} else {
			mpu.printDataLoop(50);
		}
	}

	public MPU6050(int busNumber, int deviceAddress) {
		super(busNumber, deviceAddress);

		int PWR_MGMT_1 = 107;
		int SMPLRT_DIV = 25; // sample rate
		int CONFIG = 26; // ext. sync + low pass filter
		int GYRO_CONFIG = 27; // gyro scale
		int INT_ENABLE = 56;

		addConfigCommand("PWR_MGMT_1", PWR_MGMT_1, (byte) 0x01);
		addConfigCommand("SMPLRT_DIV", SMPLRT_DIV, (byte) 0x07);
		addConfigCommand("CONFIG", CONFIG, (byte) 0x00);
		addConfigCommand("GYRO_CONFIG", GYRO_CONFIG, (byte) 0x18);
		addConfigCommand("INT_ENABLE", INT_ENABLE, (byte) 0x01);
	}

	private int readData(int highBits, int lowBits) {
		int value = 0;
		try {
			int high = this.device.read(highBits);
			int low = this.device.read(lowBits);
			// Example: high 255 and low 246 give 65526, which is at least 32768, so the result is
			// 65526 - 65536 = -10.
			value = (high << 8) | low;
			// convert the 16 bit two's complement value to a signed int
			if (value >= 32768) {
				value = value - 65536;
			}
		} catch (IOException e) {
			// value is assigned only after both reads succeed, so if either read throws the method
			// returns 0.
			logger.log(Log.Level.ERROR, e);
			logger.append("error occured for addresses: " + Integer.toHexString(highBits) + "; " + Integer.toHexString(lowBits));
		}
		return value;
	}

	@Override
	public void printData() {
		logger.log("printing data");
		logger.append("ACC [g] --> x: " + readAccX() + "; y: " + readAccY() + "; z: " + readAccZ());
		logger.append("GYRO [°/s] --> x: " + readGyroX() + "; y: " + readGyroY() + "; z: " + readGyroZ());
		logger.append("TEMP [°C]: " + readTemp());
	}

	public double readAccX() {
		int ACCEL_XOUT_H = 59; // accel high
		int ACCEL_XOUT_L = 60; // accel low
		return (double) readData(ACCEL_XOUT_H, ACCEL_XOUT_L) / MPU6050.ACC_SENSITIVITY;
	}

	public double readAccY() {
		int ACCEL_YOUT_H = 61;
		int ACCEL_YOUT_L = 62;
		return (double) readData(ACCEL_YOUT_H, ACCEL_YOUT_L) / MPU6050.ACC_SENSITIVITY;
	}

	public double readAccZ() {
		int ACCEL_ZOUT_H = 63;
		int ACCEL_ZOUT_L = 64;
		return (double) readData(ACCEL_ZOUT_H, ACCEL_ZOUT_L) / MPU6050.ACC_SENSITIVITY;
	}

	public double readGyroX() {
		int GYRO_XOUT_H = 67;
		int GYRO_XOUT_L = 68;
		// Example: a raw value of 164 gives 10.0.
		return (double) readData(GYRO_XOUT_H, GYRO_XOUT_L) / GYRO_SENSITIVITY;
	}

	public double readGyroY() {
		int GYRO_YOUT_H = 69;
		int GYRO_YOUT_L = 70;
		return (double) readData(GYRO_YOUT_H, GYRO_YOUT_L) / GYRO_SENSITIVITY;
	}

	public double readGyroZ() {
		int GYRO_ZOUT_H = 71;
		int GYRO_ZOUT_L = 72;
		return (double) readData(GYRO_ZOUT_H, GYRO_ZOUT_L) / GYRO_SENSITIVITY;
	}

	public double readTemp() {
		int TEMP_OUT_H = 65;
		int TEMP_OUT_L = 66;
		// Example: raw 0 gives 36.53 and raw -340 gives 35.53.
		return (((double) readData(TEMP_OUT_H, TEMP_OUT_L) / 340.0) + 36.53);
	}
}
