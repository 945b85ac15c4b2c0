/*
 * Exercises Buffer with array packets. One test races a thread that pushes against a loop that
 * drains, and checks that the element count never runs ahead of the stored bytes. The other checks
 * that int arrays come back flattened into boxed values and stay in the buffer unless the read
 * removes them.
 */
package net.nortaria.botg.datatype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferTest {

	@Test
	public void countStaysInStepWhileOneThreadPushesAndAnotherDrains() throws Exception {
		Buffer<byte[]> buffer = new Buffer<byte[]>(25000);
		Thread receiver = new Thread(() -> {
			// A million four-byte packets, none holding a zero. Any zero byte the reader sees must
			// come from a slot that was counted but not yet filled.
			for (int i = 0; i < 1000000; i++) buffer.push(new byte[] { 1, 2, 3, 4 });
		});
		receiver.start();
		int zeros = 0;
		while (receiver.isAlive()) {
			byte[] bytes = buffer.toByteArray(true);
			if (bytes != null) for (byte b : bytes) if (b == 0) zeros++;
		}
		// a count ahead of the elements leaves zero bytes for the packets it misses
		assertEquals(0, zeros);
		// Once the pusher has ended and the loop has exited, the two counts must agree.
		assertEquals(buffer.size(), buffer.getNumOfElements());
	}

	@Test
	public void primitiveArraysAreBoxedAndKeptUnlessRemoved() {
		Buffer<int[]> buffer = new Buffer<int[]>(4);
		buffer.push(new int[] { 1, 2 });
		buffer.push(new int[] { 3, 4 });
		assertArrayEquals(new Object[] { 1, 2, 3, 4 }, buffer.toObjectArray(false));
		assertEquals(2, buffer.getNumOfElements());
		assertArrayEquals(new Object[] { 1, 2, 3, 4 }, buffer.toObjectArray(true));
		// The read with true clears the buffer, so its size falls to 0.
		assertEquals(0, buffer.size());
	}
}
