/*
 * Runs MyI2CDevice command lists and raw register access against bus 1 at address 0x20. It then
 * connects and disconnects a MyI2CDataSource configured with the same bus and address.
 */
package net.nortaria.botg.i2c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.nortaria.botg.datasources.MyI2CDataSource;
import java.util.HashMap;
import java.util.Map;

import net.nortaria.botg.gateway.datatypes.MyGatewayConfig;

import org.junit.Test;

import com.pi4j.io.i2c.I2CFactory;

public class MyI2CDeviceTest {

	@Test
	public void commandListsRunAgainstTheBus() throws Exception {
		MyI2CDevice device = new MyI2CDevice(1, 0x20);
		device.addStartCommand("start", 1, (byte) 0x11);
		device.addConfigCommand("config", 2, (byte) 0x22);
		device.addShutDownCommand("off", 1, (byte) 0x00);
		device.addDataCommand("status", 2, (byte) 0);
		device.addDataCommand("level", 1, (byte) 0);
		device.executeStartCommands();
		device.executeConfigCommands();
		// Start wrote 0x11 to register 1 and config wrote 0x22 to register 2. The data commands
		// read registers 2 and 1 in the order they were added, giving 0x22 then 0x11.
		assertArrayEquals(new int[] { 0x22, 0x11 }, device.executeDataCommands());
		device.executeShutdownCommands();
		// Shutdown wrote 0 to register 1; the value is read straight from the pi4j device.
		assertEquals(0, I2CFactory.getInstance(1).getDevice(0x20).read(1));
		device.write(5, new byte[] { 7, 8 }, 0);
		assertArrayEquals(new byte[] { 7, 8 }, device.read(5, 0, 2));
		// An offset of 1 skips the first array byte, so register 10 gets 2 and 3. Reading 2 bytes
		// at offset 1 places them after a zero at index 0.
		device.write(10, new byte[] { 1, 2, 3 }, 1);
		assertArrayEquals(new byte[] { 0, 2, 3 }, device.read(10, 1, 2));

		Map<String, String> options = new HashMap<>();
		options.put("samplingPeriod", "100");
		options.put("accuracy", "MILLI_SECONDS");
		options.put("busNumber", "1");
		// The address is given as a hex string.
		options.put("deviceAddress", "0x20");
		MyI2CDataSource source = new MyI2CDataSource(new MyGatewayConfig("i2c", "MyI2CDataSource", options, new HashMap<>()));
		assertTrue(source.connect());
		assertTrue(source.isConnected());
		assertTrue(source.disconnect());
	}

	@Test(expected = NullPointerException.class)
	public void busNumberNotFoundLeavesNoDevice() {
		new MyI2CDevice(3, 0x20).read(1);
	}
}
