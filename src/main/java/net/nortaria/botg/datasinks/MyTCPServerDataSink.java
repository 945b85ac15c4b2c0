/*
 * Serves data over TCP on the configured port. connect only creates the SimpleTCPServer.
 * startPublishing waits in initClientConnection and, when that returns true, starts one publishing
 * thread driven by a TCPObserver. On every update the observer sends the same array generated from
 * a NoisySinus signal. The data source's channel values are not read.
 */
package net.nortaria.botg.datasinks;

import java.io.IOException;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.signals.NoisySinus;
import net.nortaria.botg.signals.TimeToValueArray;
import net.nortaria.botg.socket.SimpleTCPServer;

public class MyTCPServerDataSink extends MyDataSink {
	
	private SimpleTCPServer tcpServer = null;
	
	private int port = 0;
	private int tcpPacketSize = 0;

	
	public MyTCPServerDataSink( String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, int port, int tcpPacketSize ){
		super( dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.port = port;
		this.tcpPacketSize = tcpPacketSize;
	}

	
	@Override
	public void startPublishing() throws MyDataSinkException {
		// tcpServer is created in connect, so calling this first throws a NullPointerException.
		// Blocks until a client connects, then sends to it every samplingPeriod.
		if (tcpServer.initClientConnection()) startPublishingThread(new TCPObserver(this));
	}

	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkException {
		startPublishing();
	}

	/**
	 * Definitions are accepted and ignored without error.
	 */
	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		
		
		
	}
	
	@Override
	public boolean connect() {
		tcpServer = new SimpleTCPServer( port );
		return true;
	}

	@Override
	public boolean isConnected() {
		return tcpServer.isConnected();
	}

	@Override
	public boolean disconnect() {
		// Closes the server and reports true regardless of outcome.
		tcpServer.close();
		return true;
	}
	
	public SimpleTCPServer getTcpServer() {
		return tcpServer;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTcpPacketSize() {
		return tcpPacketSize;
	}

	public void setTcpPacketSize(int tcpPacketSize) {
		this.tcpPacketSize = tcpPacketSize;
	}

	private class TCPObserver extends MyObserver{

		MyTCPServerDataSink tcpSink = null;
		/**
		 * Built once per observer, so every update sends identical values.
		 */
		TimeToValueArray array = null;

		public TCPObserver( MyTCPServerDataSink tcpSink ){
			this.tcpSink = tcpSink;
			this.array = new TimeToValueArray( new NoisySinus( 2, 0.02, 100, 0, true ), 512 );
		}

		@Override
		public void update() {
			
			
			try {
				// An IOException is printed and not rethrown, so update returns normally.
				tcpSink.tcpServer.send( ArrayUtility.convertNumberArrayToByteArray(array.values(), 64) );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
