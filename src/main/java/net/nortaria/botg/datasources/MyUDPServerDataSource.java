/*
 * Receives data over UDP: connect() opens a SimpleUDPServer on the stored port and buffer size,
 * then startSubscription() blocks for a handshake string from the client, builds the data channels
 * from it and starts one observer thread. The observer reads each datagram and writes its
 * semicolon-separated fields into the channels by position, following timestamp flags set by the
 * handshake. stopSubscription() also closes the server, so connect() must run again before another
 * subscription.
 */
package net.nortaria.botg.datasources;

import java.net.SocketTimeoutException;

import net.nortaria.botg.gateway.datatypes.Accuracy;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.observer.MyObserver;
import net.nortaria.botg.socket.SimpleUDPServer;
import net.nortaria.botg.time.TimeUtility;

public class MyUDPServerDataSource extends MyDataSource {
	private SimpleUDPServer udpServer = null;
	private int port = 50001;
	private int bufferSize = 512;
	/**
	 * Set only by the handshake: recSourceTimestamp switches the observer to time/value pairs,
	 * while recSampleTimestamp and recSinkTimestamp each add one leading timestamp field to every
	 * datagram.
	 */
	private boolean recSourceTimestamp = false;
	private boolean recSampleTimestamp = false;
	private boolean recSinkTimestamp = false;
	/**
	 * Milliseconds, used both as the timeout of each handshake receive and as the overall
	 * handshake limit.
	 */
	private int waitForHandshakeTime = 30000;

	public MyUDPServerDataSource(String name) {
		super(50, Accuracy.MILLI_SECONDS, name, false);
	}

	public MyUDPServerDataSource(int samplingPeriod, Accuracy accuracy, String name, boolean hasSourceTimestamp,
			int port, int bufferSize) {
		super(samplingPeriod, accuracy, name, hasSourceTimestamp);
		this.port = port;
		this.bufferSize = bufferSize;
	}

	@Override
	public void startSubscription(boolean multiThreading) {

		boolean receivedClientHandshake = false;
		String[] receivedArray;

		String receivedStr = "";
		long startTime = System.currentTimeMillis();
		while (!receivedClientHandshake) {
			// wait for client connection
			logger.log(Log.Level.INFO,getClass().getName() + " '" + getName() + "': waiting for handshake from udp client");
			try {
				// After a timeout, receivedStr keeps its previous value; the method returns
				// without channels or thread once the time since startTime exceeds the limit,
				// otherwise it waits again.
				receivedStr = udpServer.receiveStr(waitForHandshakeTime).trim();
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				if (System.currentTimeMillis() - startTime > waitForHandshakeTime) {
					logger.log(Log.Level.ERROR,
							"Handshake failed! Never received String from UDP Client (timeout after "
									+ waitForHandshakeTime / 1000 + " [s])");
					return;
				}
			}
			// Blank strings do not count as a handshake, so the loop keeps waiting.
			if (!receivedStr.contentEquals("")) {
				receivedClientHandshake = true;
			}
		}

		// received data (string) contains information about the topology
		if (receivedStr.startsWith("HANDSHAKE")) {
			// The second '#' field loses its first nine characters and the rest splits at ';' or
			// ':', so a remainder of "a;b:c" gives three channel names.
			receivedArray = receivedStr.split("#");
			if (receivedArray.length < 3 || receivedArray[1].length() < 9) {
				throw new RuntimeException("Handshake failed! Received String from UDP Client: " + receivedStr);
			}
			String[] channelNameArray = receivedArray[1].substring(9).split("[;:]");
			// Element 0 of the third field is skipped; elements 1 to 3 become the pair, sample and
			// sink flags, and any text other than "true" reads as false.
			String[] timestampArray = receivedArray[2].split("[;:]");
			if (timestampArray.length < 4) {
				throw new RuntimeException("Handshake failed! Received String from UDP Client: " + receivedStr);
			}
			setRecClientTimestamp(Boolean.parseBoolean(timestampArray[1]));
			setRecSampleTimestamp(Boolean.parseBoolean(timestampArray[2]));
			setRecPublishTimestamp(Boolean.parseBoolean(timestampArray[3]));
			// The local timestamp channel, if any, takes index 0 and the handshake names follow in
			// order; the observer fills channels by position, so received timestamps land in these
			// named channels too.
			if (hasSourceTimestamp)
				addDataChannel("Source Timestamp " + accuracy);
			for (String channelName : channelNameArray)
				addDataChannel(channelName);

			udpServer.receiveAndSendStr(receivedStr);
			TimeUtility.sleep(1000L);
			// A handshake string that still arrives after the observer starts is skipped in
			// update().
			startObserverThread(new UDPServerObserver(this));
		} else {
			throw new RuntimeException("Handshake failed! Received String from UDP Client: " + receivedStr);
		}

	}

	@Override
	public void startSubscription() {
		startSubscription(false);
	}

	@Override
	public boolean disconnect() {
		logger.log(getClass().getName() + "'" + name + "'" + "is being disconnected");
		udpServer.close();
		return true;
	}

	/**
	 * Returns reference to {@link SimpleUDPServer}.
	 * 
	 * @return udpServer
	 */
	public SimpleUDPServer getUdpServer() {
		return udpServer;
	}

	@Override
	public void stopSubscription() {
		super.stopSubscription();
		disconnect();
	}

	@Override
	public boolean connect() {
		// Each call opens a new server with the current port and buffer size.
		udpServer = new SimpleUDPServer(port, bufferSize);
		return true;

	}

	@Override
	public boolean isConnected() {
		// TODO Auto-generated method stub
		return true;
	}

	private class UDPServerObserver extends MyObserver {
		private MyUDPServerDataSource udpDataSource = null;

		public UDPServerObserver(MyUDPServerDataSource udpDataSource) {
			this.udpDataSource = udpDataSource;
		}

		@Override
		public void update() {
			long sourceTimestamp;
			double valueDbl;
			long tsLong;
			// Handshakes resent by the client are read past until a data datagram arrives.
			String receiveStr = udpDataSource.udpServer.receiveStr();
			while (receiveStr.startsWith("HANDSHAKE")) {
				receiveStr = udpDataSource.udpServer.receiveStr();
			}
			// a receive cut off by closing the port returns an unfilled packet, nothing to parse
			if (!udpDataSource.udpServer.isSocketOk()) {
				return;
			}

			// generate a timestamp
			sourceTimestamp = 0;
			// INSTANT is stamped like NANO_SECONDS; any other accuracy leaves the timestamp at 0.
			switch (udpDataSource.accuracy) {
			case NANO_SECONDS:
				sourceTimestamp = System.nanoTime();
				break;
			case MILLI_SECONDS:
				sourceTimestamp = System.currentTimeMillis();
				break;
			case INSTANT:
				sourceTimestamp = System.nanoTime();
				break;
			}

			// Field order is sink timestamp, then sample timestamp, each only if its flag is set,
			// then the data; every step returns early when fields or channels run out, so later
			// channels keep their old values.
			String[] splitStr = receiveStr.split(";");
			int indexTime = 0;
			int indexSubsCh = 0;
			int channelCount = udpDataSource.dataChannels.size();
			if (udpDataSource.hasSourceTimestamp) {
				if (indexSubsCh >= channelCount) {
					return;
				}
				udpDataSource.dataChannels.get(indexSubsCh).setValue(sourceTimestamp);
				indexSubsCh++;
			}
			if (udpDataSource.recSinkTimestamp) {
				if (indexTime >= splitStr.length || indexSubsCh >= channelCount) {
					return;
				}
				tsLong = Long.parseLong(splitStr[indexTime].trim());
				udpDataSource.dataChannels.get(indexSubsCh).setValue(tsLong);
				indexSubsCh++;
				indexTime++;
			}
			if (udpDataSource.recSampleTimestamp) {
				if (indexTime >= splitStr.length || indexSubsCh >= channelCount) {
					return;
				}
				tsLong = Long.parseLong(splitStr[indexTime].trim());
				udpDataSource.dataChannels.get(indexSubsCh).setValue(tsLong);
				indexSubsCh++;
				indexTime++;
			}
			if (udpDataSource.recSourceTimestamp) {
				// Example with a local timestamp, sink flag, pair flag, five channels and
				// "100;200;1.5;300;2.5": channel 1 gets 100, channels 2 and 3 get 200 and 1.5,
				// then the pair 300/2.5 is dropped because it needs channels 4 and 5; a lone
				// trailing field is also ignored.
				for (int i = indexTime; i < splitStr.length - 1 && indexSubsCh + 1 < channelCount; i++) {
					tsLong = Long.parseLong(splitStr[i].trim());
					i++; // get the value following the time
					valueDbl = Double.parseDouble(splitStr[i].trim());

					udpDataSource.dataChannels.get(indexSubsCh).setValue(tsLong);
					indexSubsCh++;
					udpDataSource.dataChannels.get(indexSubsCh).setValue(valueDbl);
					indexSubsCh++;
				}

			} else {
				// Field i goes to the channel after the ones already written: i starts at indexTime,
				// so the channel index is i - indexTime + indexSubsCh.
				for (int i = indexTime; i < splitStr.length && i - indexTime + indexSubsCh < channelCount; i++) {
					// A field that is not a number throws NumberFormatException out of update().
					valueDbl = Double.parseDouble(splitStr[i].trim());
					udpDataSource.dataChannels.get(i - indexTime + indexSubsCh).setValue(valueDbl);

				}
			}
		}

	}

	/**
	 * Is the gateway waiting for client to set a timestamp when publishing the
	 * data?
	 * 
	 * @return
	 */
	public boolean isRecPublishTimestamp() {
		// Publish and sink name the same flag.
		return recSinkTimestamp;
	}

	/**
	 * Should the gateway expect an additional timestamp from the client device when
	 * publishing the data?
	 * 
	 * @param recPublishTimestamp
	 */
	public void setRecPublishTimestamp(boolean recPublishTimestamp) {
		this.recSinkTimestamp = recPublishTimestamp;
	}

	public boolean isRecSampleTimestamp() {
		return recSampleTimestamp;
	}

	/**
	 * Client here sets the flag that turns on time/value pairs.
	 */
	public void setRecClientTimestamp(boolean recClientTimestamp) {
		this.recSourceTimestamp = recClientTimestamp;
	}

	public void setRecSampleTimestamp(boolean recSampleTimeStamp) {
		this.recSampleTimestamp = recSampleTimeStamp;
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceException {
		// Channels come only from the handshake in startSubscription().
		throw new MyDataSourceException("method is not implemented for " + this.getClass().getName());
	}

	/**
	 * Port and buffer size are read only by connect().
	 */
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
}
