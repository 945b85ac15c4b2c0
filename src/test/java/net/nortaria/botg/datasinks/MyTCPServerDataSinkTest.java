/*
 * Starts a TCP server sink with an empty source name on a given port, then checks that a
 * SimpleTCPClient receives successive blocks whose leading double changes. startSink is also used
 * by the binary file buffer sink test, which connects a TCP buffer source to it.
 */
package net.nortaria.botg.datasinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.socket.SimpleTCPClient;

import org.junit.Test;

public class MyTCPServerDataSinkTest {

	/**
	 * Starts publishing in a thread, as it waits for the client.
	 */
	public static MyTCPServerDataSink startSink(int port) throws Exception {
		MyTCPServerDataSink sink = new MyTCPServerDataSink("", 50, Accuracy.MILLI_SECONDS, "tcp", false, false, false, false, port, 4096);
		sink.connect();
		// A MyDataSinkException is rethrown unchecked, which ends only this thread; the test sees
		// it only as missing data.
		Thread publisher = new Thread(() -> {
			try {
				sink.startPublishing();
			} catch (MyDataSinkInterface.MyDataSinkException e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread does not keep the JVM alive if publishing is still waiting when the
		// tests end.
		publisher.setDaemon(true);
		publisher.start();
		// Gives the server socket time to listen before a client connects.
		Thread.sleep(300);
		return sink;
	}

	@Test
	public void connectedClientReceivesTheSignalArray() throws Exception {
		MyTCPServerDataSink sink = startSink(40560);
		SimpleTCPClient client = new SimpleTCPClient("127.0.0.1", 40560, 4096, true, 2000);
		try {
			ByteBuffer first = ByteBuffer.wrap(client.receiveBytes());
			double value = first.getDouble(0);
			assertTrue(Math.abs(value) < 2.02);
			ByteBuffer second = ByteBuffer.wrap(client.receiveBytes());
			assertNotEquals(value, second.getDouble(0), 0);
			// 512 doubles of 8 bytes each make 4096 bytes, the buffer size given to both sink and
			// client.
			assertEquals(512 * 8, second.capacity());
		} finally {
			client.close();
			sink.stopPublishing();
			sink.disconnect();
		}
	}
}
