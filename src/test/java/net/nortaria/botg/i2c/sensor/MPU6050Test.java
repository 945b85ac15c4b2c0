/*
 * Presets MPU6050 registers on bus 1 at 0x68, runs the config commands and checks the scaled
 * readings. It then checks the accelerometer line printed by printData.
 */
package net.nortaria.botg.i2c.sensor;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

public class MPU6050Test {

	@Test
	public void valuesComeFromTheRegisters() throws Exception {
		I2CDevice registers = I2CFactory.getInstance(1).getDevice(0x68);
		registers.write(59, new byte[] { 0x40, 0x00, (byte) 0xC0, 0x00 }, 0, 4); // acc x 16384, y -16384
		registers.write(65, new byte[] { 0x01, 0x54 }, 0, 2); // temperature 340
		registers.write(71, new byte[] { 0x00, (byte) 0xA4 }, 0, 2); // gyro z 164

		MPU6050 mpu = new MPU6050(1, 0x68);
		mpu.executeConfigCommands();
		// The config commands must write 0x18 to register 27.
		assertEquals(0x18, registers.read(27));
		// 16384 counts read as 1.0 g, so -16384 reads as -1.0 g. The unset z registers give 0.
		assertEquals(1.0, mpu.readAccX(), 1e-9);
		assertEquals(-1.0, mpu.readAccY(), 1e-9);
		assertEquals(0.0, mpu.readAccZ(), 1e-9);
		// 340 counts / 340 + 36.53 = 37.53.
		assertEquals(37.53, mpu.readTemp(), 1e-9);
		// 16.4 per degree per second at the +-2000 range that 0x18 selects
		assertEquals(10.0, mpu.readGyroZ(), 1e-9);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// stdout is swapped for a capture and restored in finally, even if printData throws.
			mpu.printData();
		} finally {
			System.setOut(out);
		}
		assertEquals(true, printed.toString().contains("ACC [g] --> x: 1.0; y: -1.0; z: 0.0"));
	}
}
