/*
 * Sends a data source's channel values as semicolon-separated text to a UDP server. connect
 * creates the SimpleUDPClient. startPublishing then sends a handshake listing channels and
 * timestamp flags, and starts the publishing thread only when the server echoes that exact string.
 * After that, each update sends one line of values. The line is stripped of the timestamps this
 * sink is set to leave out and, if enabled, prefixed with a sink timestamp.
 */
package net.nortaria.botg.datasinks;

import java.net.SocketTimeoutException;

import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.socket.SimpleUDPClient;

public class MyUDPClientDataSink extends MyDataSink {
	
	private SimpleUDPClient myUDPClient = null;
	
	private String hostAddress = "";
	private int port = 0;
	/**
	 * Used as is by the name-only constructor.
	 */
	private int bufferSize = 512;
	
	public MyUDPClientDataSink( String name ){
		super("", 100, Accuracy.MILLI_SECONDS, name, false, false, false, false);
	}
	
	public MyUDPClientDataSink( String dataSourceName, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String hostAddress, int port, int bufferSize  ){
		super( dataSourceName, samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.hostAddress = hostAddress;
		this.port = port;
		this.bufferSize = bufferSize;
	}
	
	public MyUDPClientDataSink( MyDataSource dataSource, int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp, boolean hasSampleTimestamp, boolean hasSinkTimestamp, boolean acquireDataChannelsAfterPublishing, String hostAddress, int port, int bufferSize ){
		super( dataSource,  samplingPeriod, accuracy, name, hasSourceTimestamp, hasSampleTimestamp, hasSinkTimestamp, acquireDataChannelsAfterPublishing );
		this.hostAddress = hostAddress;
		this.port = port;
		this.bufferSize = bufferSize;
	}
	
	@Override
	public boolean connect() {
		myUDPClient = new SimpleUDPClient( hostAddress, port, bufferSize );
		return true;
	}

	@Override
	public boolean disconnect() {
		logger.log( this.getClass().getName() + "'" + this.name + "'" + "is being disconnected");
		// Only logs and reports true. The UDP client is left as it is.
		return true;
	}

	@Override
	public boolean isConnected() {
		return myUDPClient.isUdpClientAlive() ;
	}

	@Override
	public void startPublishing(boolean multiThreading) throws MyDataSinkException {
		startPublishing();
	}

	@Override
	public void startPublishing() throws MyDataSinkException {
		
		String str = "HANDSHAKE#CHANNELS:";
		
		if( hasSinkTimestamp )
			str += "Sink Timestamp " + accuracy + ";";
		
		// i advances by two, so only even indexes are listed. Names [A, B, C, D] give "A;C;".
		for(int i=0; i<dataSource.getDataChannelNameList().size(); i++, i++)
			str += dataSource.getDataChannelNameList().get( i ) + ";";
		
		// Drops the trailing ';'. For example, "HANDSHAKE#CHANNELS:A;C;" becomes
		// "HANDSHAKE#CHANNELS:A;C".
		str = str.substring(0, str.length() - 1);
		
		str += "#TIMEST:";
		
		// The three flags follow in source, sample, sink order. For example,
		// "...#TIMEST:false;true;false".
		if( hasSourceTimestamp )
			str += "true;";
		else
			str += "false;";

		if( hasSampleTimestamp )
			str += "true;";
		else
			str += "false;";

		if( hasSinkTimestamp )
			str += "true";
		else
			str += "false";
		
		
		logger.log(Log.Level.INFO, "Send string to UDP Server: " + str);
		
		String receivedStr = null;
		int attempts = 0;
		
		// There is no attempt limit: each socket timeout resends the handshake. A null reply also
		// loops and sends again.
		while( receivedStr == null ){
			try{
				receivedStr = myUDPClient.sendStrAndWaitForResponse( str );
			}catch ( SocketTimeoutException e ) {
				attempts++;
				logger.log(Log.Level.INFO, "No response received  from UDP server. Trying again [" + attempts + "]" );
			}
		}
		
		// The trimmed reply must equal the sent string exactly. Otherwise no thread starts and the
		// exception carries the reply.
		if( receivedStr.trim().equals( str ) ){
			logger.log(Log.Level.INFO, "Received string from UDP Server: " + receivedStr.trim() );
			startPublishingThread( new UDPObserver( this ) );
		}else
			throw new MyDataSinkException("Handshake failed! Received String from UDP Server: "  + receivedStr );
		
	}

	@Override
	public void addPublishing(String definition) throws MyDataSinkException {
		throw new MyDataSinkException("");
	}
	
	private class UDPObserver extends MyObserver{

		MyUDPClientDataSink udpSink = null;

		UDPObserver( MyUDPClientDataSink udpSink ){
			this.udpSink = udpSink;
		}
		
		@Override
		public void update() {
			
			String str = udpSink.dataSource.getDataChannelValuesAsString();

			if(!udpSink.hasSourceTimestamp){
				
				// Without source timestamps, only even-indexed fields are kept, as in the
				// handshake. For example, "a;b;c;d;e" gives "a;c;e".
				String[] strArray = str.split(";");
				
				str = "";
				
				for( int i=0; i<strArray.length; i++, i++)
					str += strArray[i] + ";";
				
				// Drops the trailing ';'. An empty value string is split to [""], becomes ";", and
				// ends as "".
				str = str.substring(0, str.length() - 1);
				
			}
			
			if(!udpSink.hasSampleTimestamp){
				// Removes everything up to and including the first ';', so "a;c;e" becomes "c;e".
				// With no ';', indexOf is -1 and the whole string stays.
				int index = str.indexOf(";");
				str = str.substring( index + 1 );
			}
			
			if(!udpSink.hasSinkTimestamp)
				try {
					udpSink.myUDPClient.sendStr( str );
				} catch (SimpleUDPClient.UDPClientExceptions.UDPClientSmallBufferError e) {
					e.printStackTrace();
				}
			else{
				try {

					// NANO_SECONDS and INSTANT prefix System.nanoTime, which has no fixed origin.
					// MILLI_SECONDS prefixes wall-clock milliseconds. Any other accuracy value
					// sends nothing on that update.
					switch( udpSink.accuracy ){
						
						case NANO_SECONDS:
						case INSTANT:	
							udpSink.myUDPClient.sendStr( System.nanoTime() + ";" + str );
							break;

						case MILLI_SECONDS:
							udpSink.myUDPClient.sendStr( System.currentTimeMillis() + ";" + str );
							break;

					}
					
				} catch (SimpleUDPClient.UDPClientExceptions.UDPClientSmallBufferError e) {
					e.printStackTrace();
				}
			}

		}

	}

}
