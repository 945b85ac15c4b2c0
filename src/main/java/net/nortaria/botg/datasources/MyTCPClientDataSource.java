/*
 * Wraps a TCP client connection as a data source: connect() builds a SimpleTCPClient from the
 * stored host, port, packet size and socket timeout, and isConnected() and disconnect() pass on to
 * that client. Subscriptions add no channels and start no threads here. The getters and setters
 * only hold settings, so a changed host, port, packet size or timeout reaches the socket at the
 * next connect().
 */
package net.nortaria.botg.datasources;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.socket.SimpleTCPClient;

/**
 * The TCP data source connects to a TCP server.
 * 
 * 
 * 
 */
public class MyTCPClientDataSource extends MyDataSource {
	private SimpleTCPClient tcpClient = null;
	private String hostAddress = "";
	private int port = 2020;
	private int tcpPacketSize = 512;
	private int socketTimeout = 10000;
	private String handshakeMessage = "#HANDSHAKE#START"; // TODO should this be a thing?

	public MyTCPClientDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
			String hostAddress, int port, int tcpPacketSize, int socketTimeout) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);

		this.hostAddress = hostAddress;
		this.port = port;
		this.tcpPacketSize = tcpPacketSize;
		this.socketTimeout = socketTimeout;
	}

	@Override
	public boolean connect() {
		// A new client is built on every call from the current field values, and the method
		// returns true as soon as construction finishes.
		tcpClient = new SimpleTCPClient(hostAddress, port, tcpPacketSize, true, socketTimeout);
		return true; // getting here means it works
	}

	@Override
	public boolean isConnected() {
		// Needs connect() first; until then tcpClient is null.
		return tcpClient.isConnected();
	}

	@Override
	public boolean disconnect() {
		// TODO are there other things to clean?
		tcpClient.close(true);
		return true;
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceException {
		// TODO implement the parsing correctly, is not defined yet for tcp
		// client.

	}

	@Override
	public void startSubscription(boolean multiThreading) throws MyDataSourceException {
		// Both forms end in the same no-argument method, so the threading flag has no effect.
		startSubscription();
	}

	@Override
	public void startSubscription() throws MyDataSourceException {

	}

	/**
	 * Returns null until connect() has run.
	 */
	public SimpleTCPClient getTcpClient() {
		return tcpClient;
	}

	public int getTcpPacketSize() {
		return tcpPacketSize;
	}

	public void setTcpPacketSize(int tcpPacketSize) {
		this.tcpPacketSize = tcpPacketSize;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHandshakeMessage() {
		return handshakeMessage;
	}

	public void setHandshakeMessage(String handshakeMessage) {
		this.handshakeMessage = handshakeMessage;
	}

}
