/*
 * Drives MyOpcDaClient through a connect, subscribe, write and stop cycle, checking that a write
 * fails before connect and succeeds after it. After start, the subscribed variables returned by
 * the client are read back, and the test asserts that they change as items are written or
 * refreshed. Fixed 100 ms sleeps leave the client time to pick up each change. After stop, the
 * values must stay the same.
 */
package net.nortaria.botg.opcda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MyOpcDaClientTest {

	@Test
	public void subscribedItemsAndWrites() throws Exception {
		MyOpcDaClient client = new MyOpcDaClient("localhost", "Simulation.1", "test", 20);
		// A write before connect reports false rather than throwing.
		assertFalse("not connected", client.writeToItem("Bucket.Int4", 5));
		assertTrue(client.connect());
		assertTrue(client.writeToItem("Bucket.Int4", 5));
		client.addNewVariable("Random.Real8", "random");
		client.addNewVariable("Bucket.Int4", "bucket");
		client.addGroup("group1");
		client.start();
		assertTrue(client.isConnected());
		Thread.sleep(100);
		// Index 0 is Random.Real8 and index 1 Bucket.Int4, in the order they were added. The same
		// list is checked after later writes, so the client updates these objects in place.
		List<OpcDaVariable> variables = client.getSubscribedVariables();
		double random = variables.get(0).getDoubleValue();
		long time = variables.get(0).getTime();
		assertEquals(5.0, variables.get(1).getDoubleValue(), 0);
		client.writeToItem("Bucket.Int4", 7.5);
		Thread.sleep(100);
		assertEquals(7.5, variables.get(1).getDoubleValue(), 0);
		assertNotEquals(random, variables.get(0).getDoubleValue(), 0);
		assertTrue(variables.get(0).getTime() > time);
		// A boolean true written to the item reads back as 1.0.
		client.writeToItem("Bucket.Int4", true);
		Thread.sleep(100);
		assertEquals(1.0, variables.get(1).getDoubleValue(), 0);

		client.stop();
		// This pause lets any update already under way land before the reference value is taken.
		Thread.sleep(100);
		random = variables.get(0).getDoubleValue();
		Thread.sleep(100);
		assertEquals("no updates after stop", random, variables.get(0).getDoubleValue(), 0);
		client.disconnect();
	}
}
