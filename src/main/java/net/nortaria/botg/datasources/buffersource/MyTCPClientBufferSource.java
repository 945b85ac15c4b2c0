/*
 * Data source that receives byte packets over TCP through a SimpleTCPClient and pushes each packet
 * into its buffer, optionally passed first through ArrayUtility.switchOddToEvenBytes. connect()
 * has to run before isConnected, disconnect, receiveDataForBuffer or any observer update, because
 * all of them use the client it creates. Packets arrive either through the blocking loop in
 * receiveDataForBuffer or one per observer update after startSubscription.
 */
package net.nortaria.botg.datasources.buffersource;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.socket.SimpleTCPClient;

public class MyTCPClientBufferSource<T> extends MyDataBufferSource {

	private SimpleTCPClient tcpClient = null;
	/**
	 * These defaults never survive construction, since the only constructor assigns all five
	 * settings from its arguments.
	 */
	private String hostAddress = "127.0.0.1";
	private int port = 2020;
	private int tcpPacketSize = 512;
	private int socketTimeout = 1000;
	private boolean switchByteOrder = false;
	
	public MyTCPClientBufferSource(	int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, 
									Class<?> bufferType, int maxBufferSize,
									String hostAddress, int port, int tcpPacketSize, int socketTimeout,
									boolean switchByteOrder) {
		
		super(samplingPeriod, accuracy, name, hasSourceTimestamp, bufferType, maxBufferSize);
		this.hostAddress = hostAddress;
		this.port = port;
		this.tcpPacketSize = tcpPacketSize;
		this.socketTimeout = socketTimeout;
		this.switchByteOrder = switchByteOrder;
	}

	/**
	 * Each call builds a new client and replaces the previous reference; the return value is
	 * whatever the new client reports as its connection state.
	 */
	@Override
	public boolean connect() {
		// create connection to device
		this.tcpClient = new SimpleTCPClient(hostAddress, port, tcpPacketSize, true, socketTimeout);
		return isConnected();
	}

	@Override
	public boolean isConnected() {
		return tcpClient.isConnected();
	}

	@Override
	public boolean disconnect() {
		tcpClient.close();
		// Returns the client's connection state after close, not whether the close succeeded.
		return isConnected();
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceInterface.MyDataSourceException {
		// add e.g. a device name to a request poller
	}

	@Override
	public void startSubscription(boolean multiThreading) throws MyDataSourceInterface.MyDataSourceException {
		// starts an observer thread which reads data from the TCP client and pushes it to the buffer
		startObserverThread(new TCPClientBufferObserver(this));
	}

	@Override
	public void startSubscription() throws MyDataSourceInterface.MyDataSourceException {
		// calls the method "startSubscription(boolean multiThreading)" with multiThreading=false
		startSubscription(false);
	}

	/**
	 * Blocking receive loop: its only exit is receiveBytes returning null. After that it logs the
	 * packet count and the elapsed System.nanoTime difference in nanoseconds.
	 */
	public void receiveDataForBuffer() {
		
		byte[] receivedBytes = null;
		boolean timeout = false;
		long startTime = System.nanoTime();
		int receivedPackets = 0;
		logger.log("start receiving data via TCP");
		while (!timeout) {
			receivedBytes = tcpClient.receiveBytes();
			if (receivedBytes == null) {
				logger.log(Log.Level.WARNING, "received bytes where null, exit receive loop");
				break;
			}
			// switch byte order if necessary
			if (switchByteOrder) {
				receivedBytes = ArrayUtility.switchOddToEvenBytes(receivedBytes);
			}
			// send bytes to buffer
			dataBuffer.push(receivedBytes);
			receivedPackets = receivedPackets + 1;
		}
		logger.log("received packets: " + receivedPackets);
		logger.append("elapsed time: " + (System.nanoTime() - startTime));
	}

	public SimpleTCPClient getTcpClient() {
		return tcpClient;
	}

	/**
	 * Does one receive per update. Unlike receiveDataForBuffer, a null result only logs a warning
	 * that includes the client's timeout and leaves the buffer unchanged, so the next update
	 * simply tries again.
	 */
	private class TCPClientBufferObserver extends MyObserver {

		private MyTCPClientBufferSource bufferSource = null;
		
		public TCPClientBufferObserver(MyTCPClientBufferSource bufferSource) {
			this.bufferSource = bufferSource;
		}

		@Override
		public void update() {
			byte[] receivedBytes = bufferSource.getTcpClient().receiveBytes();
			if (receivedBytes == null) {
				// socket receive timeout
				bufferSource.logger.log(Log.Level.WARNING, SimpleTCPClient.class.getSimpleName() + " did not receive any bytes during timeout [" + bufferSource.getTcpClient().getTimeout() + " ms], waiting for new bytes...");
			} else {
				// switch byte order if necessary
				if (bufferSource.switchByteOrder) {
					receivedBytes = ArrayUtility.switchOddToEvenBytes(receivedBytes);
				}
				// send bytes to buffer
				bufferSource.getDataBuffer().push(receivedBytes);
			}
		}
	}
}
