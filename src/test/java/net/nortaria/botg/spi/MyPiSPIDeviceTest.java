/*
 * Presets through Spi.setResponse the bytes the bus returns on a channel, and reads through
 * Spi.getSent what the device sent. The device writes one command byte in a 4-byte frame and reads
 * the reply. A second test checks that a 64 MHz clock makes openDevice fail.
 */
package net.nortaria.botg.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pi4j.io.gpio.PinState;
import com.pi4j.wiringpi.Spi;

public class MyPiSPIDeviceTest {

	@Test
	public void transfersThroughTheBus() {
		Spi.setResponse(Spi.CHANNEL_1, new byte[] { 0x12, 0x34, 0x56 });
		MyPiSPIDevice device = new MyPiSPIDevice(Spi.CHANNEL_1, 1000000, 10);
		assertTrue(device.openDevice());
		device.setSlaveSelectPin(true);
		assertEquals(PinState.HIGH, device.getSlaveSelectPin().getState());
		// Only three response bytes were preset, so the fourth byte of the 4-byte frame reads 0.
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0 }, device.writeReadFromBus((byte) 0x0A, 4));
		// The command 0x0A goes first and the rest of the frame is padded with zeros.
		assertArrayEquals(new byte[] { 0x0A, 0, 0, 0 }, Spi.getSent(Spi.CHANNEL_1));
		device.setSlaveSelectPin(false);
		assertEquals(PinState.LOW, device.getSlaveSelectPin().getState());
	}

	@Test
	public void setupFailsForAClockTheBusCannotRun() {
		assertFalse(new MyPiSPIDevice(Spi.CHANNEL_0, 64000000, 10).openDevice());
	}
}
