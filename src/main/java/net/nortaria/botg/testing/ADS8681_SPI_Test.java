/*
 * Polls an SPI device forever, printing each 16-bit reading while pulsing the slave-select pin low
 * around every transfer.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.spi.MyPiSPIDevice;

public class ADS8681_SPI_Test {

	public static void main(String[] args) {
		test1();
	}

	private static void test1() {

		MyPiSPIDevice dev = new MyPiSPIDevice();
		
		dev.openDevice();
		
		dev.setSlaveSelectPin(true);

		byte command = 0x00;
		int data = 0x00;

		while (true) {
			dev.setSlaveSelectPin(false);

			byte[] buf = dev.writeReadFromBus(command, 2);
			// The high byte sign-extends and the low byte is masked: {0x12, 0x34} gives 4660, and
			// a negative high byte gives a negative value.
			data = buf[0] << 8 | (buf[1] & 0xFF);
			System.out.println(data);
			
			dev.setSlaveSelectPin(true);
		}
	}

}
