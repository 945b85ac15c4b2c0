/*
 * Stores a port and buffer size for a UDP-server data sink, but its publishing methods do nothing
 * and its connection methods report success without checking anything. The udpServer field is
 * private and never assigned here, so getUdpServer returns null; port and bufferSize are only kept
 * and read back through accessors.
 */
package net.nortaria.botg.datasinks;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.socket.SimpleUDPServer;

public class MyUDPServerDataSink extends MyDataSink {
	
	private int port = 0;
	private int bufferSize = 0;
	private SimpleUDPServer udpServer = null;

	public MyUDPServerDataSink(String name) {
		// Passes an empty data source name, a 50 ms sampling period and every timestamp and
		// acquisition flag off; port and bufferSize stay 0 until the setters are called.
		super("", 50, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}

	public MyUDPServerDataSink(MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, int port, int bufferSize) {
		super(dataSource, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing);
		this.port = port;
		this.bufferSize = bufferSize;
	}

	@Override
	public void startPublishing() throws MyDataSinkInterface.MyDataSinkException {
	}

	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkInterface.MyDataSinkException {
	}

	@Override
	public void addPublishing(String definition) throws MyDataSinkInterface.MyDataSinkException {
	}

	@Override
	public boolean connect() {
		return true;
	}

	@Override
	public boolean disconnect() {
		logger.log(this.getClass().getName() + "'" + this.name + "'" + "is being disconnected");
		return true;
	}

	/**
	 * Returns true whether or not connect or disconnect has been called.
	 */
	@Override
	public boolean isConnected() {
		return true;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public SimpleUDPServer getUdpServer() {
		return udpServer;
	}
}
