/*
 * Connects to a TCP server, sends it text handshake commands, and stores each binary packet it
 * returns as one int array in a Buffer. sendStartCommand asks for data, then receiveDataForBuffer
 * reads packets until the client returns null, optionally swapping byte pairs before converting
 * them to ints. Consumers drain the same buffer: writeBufferToFile and convertBufferToArray take a
 * snapshot of the current element count, while writeBufferToFileWithTimeout keeps writing as long
 * as new elements keep arriving. The async variants run the receiver and the writers on other
 * threads, so the buffer is the state those threads share.
 */
package net.nortaria.botg.dux;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.logger.Log.Level;
import net.nortaria.botg.socket.SimpleTCPClient;

/**
 * Data source that receives samples from a remote TCP server and stores them
 * in a buffer.
 */
public class MyUSBDUXDataSource extends MyDataSource {

	/**
	 * Built in every constructor; all handshake messages and packet reads go through this one
	 * client.
	 */
	private SimpleTCPClient tcpClient = null;

	private int tcpPacketSize = 512;

	/**
	 * Capacity of the default buffer made by the field initializer; setMaxBufferSize only changes
	 * this number and does not rebuild the buffer.
	 */
	private int maxBufferSize = 250000;
	/**
	 * Field initializers run before constructor bodies, so each constructor passes this value to
	 * the client; calling setSocketTimeout afterwards changes only this field.
	 */
	private int socketTimeout = 100;

	/**
	 * swap odd and even bytes of each received packet
	 */
	private boolean switchByteOrder = true;

	/**
	 * Receives one element per packet; the receive loop pushes into it while the writer methods
	 * pull from it, possibly on other threads.
	 */
	private Buffer<int[]> buffer = new Buffer<int[]>(maxBufferSize);

	private String remoteScriptCmd = "";

	/**
	 * Keeps the caller's buffer, so the caller sees every pushed packet and can drain it as well.
	 */
	public MyUSBDUXDataSource(Buffer<int[]> samplesBuffer, String tcpAddress, int tcpPort, int tcpPacketSz) {
		this.tcpClient = new SimpleTCPClient(tcpAddress, tcpPort, tcpPacketSz, true, socketTimeout);
		this.buffer = samplesBuffer;
	}

	/**
	 * Keeps the default buffer with a capacity of 250000 elements.
	 */
	public MyUSBDUXDataSource(String tcpAddress, int tcpPort, int tcpPacketSz) {
		this.tcpClient = new SimpleTCPClient(tcpAddress, tcpPort, tcpPacketSz, true, socketTimeout);
	}

	/**
	 * The parameter shadows the field, so the new buffer is sized from the argument before the
	 * field is updated to match.
	 */
	public MyUSBDUXDataSource(int maxBufferSize, String tcpAddress, int tcpPort, int tcpPacketSz) {
		this.tcpClient = new SimpleTCPClient(tcpAddress, tcpPort, tcpPacketSz, true, socketTimeout);
		this.buffer = new Buffer<int[]>(maxBufferSize);
		this.maxBufferSize = maxBufferSize;
	}

	public void startRemoteServer() {

	}

	/**
	 * Every call throws, whatever the subscription name.
	 */
	@Override
	public void addSubscription(String subscriptionName) throws MyDataSourceInterface.MyDataSourceException {
		throw new MyDataSourceInterface.MyDataSourceException("method is not implemented for " + getClass().getName());
	}

	/**
	 * Sends the SEND_DATA handshake, then blocks reading packets until the client returns null,
	 * and finally logs the packet count and elapsed time.
	 */
	public void receiveDataForBuffer() {

		int[] samples = null;
		byte[] rawBytes = null;
		boolean doCancel = false;

		sendStartCommand();

		long startTime = System.nanoTime();
		int numPackets = 0;

		logger.log("start receiving data via TCP");

		while (!doCancel) {

			rawBytes = tcpClient.receiveBytes();

			// A null read is the end of the stream for this loop; samples already pushed stay in
			// the buffer.
			if (rawBytes == null) {
				logger.log(Level.WARNING, "received bytes where null, exit receive loop");
				break;
			}

			// The swap runs on the raw packet before it is split into ints, so the converted
			// values come from the reordered bytes.
			if (switchByteOrder) {

				rawBytes = ArrayUtility.switchOddToEvenBytes(rawBytes);

			}

			// Each packet becomes one buffer element, so the element length follows the packet
			// size the client delivers.
			samples = ArrayUtility.bytesToInt(rawBytes, 2);
			buffer.push(samples);
			numPackets++;

		}

		logger.log("received packets: " + numPackets);
		// The value is in nanoseconds, measured from just after the start command was sent.
		logger.append("elapsed time: " + (System.nanoTime() - startTime));

	}

	/**
	 * With async true the receiver runs on the common ForkJoinPool; the future is not returned, so
	 * callers cannot wait on it or see exceptions from it.
	 */
	public void receiveDataForBuffer(boolean async) {

		if (!async) {

			receiveDataForBuffer();

		} else {

			CompletableFuture.runAsync(() -> {

				receiveDataForBuffer();

			});

		}

	}

	/**
	 * Writes one value per line, element by element. For example, 3 elements of 4 values each give
	 * totalSamples 12 and a 12-line file.
	 */
	public void writeBufferToFile(String fileAbsPath, boolean removeElements, boolean verbose) {

		int nOfElements = this.buffer.getNumOfElements();
		int bufferElemNOfChannels = 0;
		int totalSamples = 0;

		// When the buffer is empty the method returns before the file is opened, so no file is
		// created or truncated.
		if (nOfElements < 1) {
			logger.log(Level.WARNING, "buffer is empty");
			return;
		}

		if (removeElements) {

			// The first element's length is used as the channel count for every element that
			// follows.
			bufferElemNOfChannels = this.buffer.peek().length;
			totalSamples = nOfElements * bufferElemNOfChannels;

			if (verbose) {
				logger.log("writing " + totalSamples + " samples to " + fileAbsPath);
			}

			try {
				BufferedWriter outWriter = new BufferedWriter(new FileWriter(fileAbsPath));

				// Only the elements counted at entry are pulled; packets pushed during the write
				// stay in the buffer.
				for (int elemItr = 0; elemItr < nOfElements; elemItr++) {

					int[] bufferElemValues = this.buffer.pull();

					for (int sampleItr = 0; sampleItr < bufferElemNOfChannels; sampleItr++) {


						try {
							// A failed write is printed and skipped, so the file can lack values
							// without the method reporting it.
							outWriter.write(bufferElemValues[sampleItr] + "\n");
						} catch (IOException ioExc) {
							ioExc.printStackTrace();
						}

					}

				}

				// Closing the writer flushes its buffered text before the file size is read below.
				outWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (verbose) {

				long fileSize = FileUtilities.getFileBytes(fileAbsPath);
				logger.log(fileSize + " [bytes] written to " + fileAbsPath);

			}

		} else {

			// This branch pulls from copyBuffer, so this.buffer keeps all of its elements.
			Buffer<int[]> copyBuffer = new Buffer<int[]>(this.buffer);
			for (int[] elem : this.buffer) copyBuffer.push(elem);
			bufferElemNOfChannels = copyBuffer.peek().length;
			totalSamples = nOfElements * bufferElemNOfChannels;

			if (verbose) {
				logger.log("writing " + totalSamples + " samples to " + fileAbsPath);
			}

			try {
				BufferedWriter outWriter = new BufferedWriter(new FileWriter(fileAbsPath));

				for (int elemItr = 0; elemItr < nOfElements; elemItr++) {

					int[] bufferElemValues = copyBuffer.pull();

					for (int sampleItr = 0; sampleItr < bufferElemNOfChannels; sampleItr++) {


						try {
							outWriter.write(bufferElemValues[sampleItr] + "\n");
						} catch (IOException ioExc) {
							ioExc.printStackTrace();
						}

					}

				}

				outWriter.close();
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
			}

			if (verbose) {

				long fileSize = FileUtilities.getFileBytes(fileAbsPath);
				logger.log(fileSize + " [bytes] written to " + fileAbsPath);

			}

		}

	}

	/**
	 * Drains the buffer into one file in batches and stops once the buffer has stayed empty for
	 * timeout milliseconds. For example, with timeout 500, a buffer that is refilled every 200 ms
	 * keeps the writer going, and one left empty for 500 ms ends it.
	 */
	public void writeBufferToFileWithTimeout(String fileAbsPath, boolean removeElements, boolean verbose, int timeout) {

		// A timeout of 0 or below falls back to the single snapshot write.
		if (timeout < 1) {
			// if user did not pass a timeout just write buffer elements
			// to file and exit
			writeBufferToFile(fileAbsPath, removeElements, verbose);
		} else {

			boolean doWrite = true;
			BufferedWriter outWriter = null;
			int nOfElements = 0;
			int bufferElemNOfChannels = 0;
			int totalSamples = 0;
			long tStartMillis = 0;
			boolean saveBufferLengthWasPositiv = false;

			try {
				// The file is opened, and so truncated, once before the loop; if it cannot be
				// created, nothing is written.
				outWriter = new BufferedWriter(new FileWriter(fileAbsPath));
			} catch (IOException ioExc) {
				logger.log(ioExc);
				logger.append("terminated with error, could not create file '" + fileAbsPath + "'.");
				return;
			}

			while (doWrite) {

				// The count is read again on every pass so that a batch covers whatever arrived
				// since the previous one.
				nOfElements = this.buffer.getNumOfElements();
				if (nOfElements < 1) {
					// wait for new elements or terminate running loop
					if (verbose) {
						logger.log(Level.WARNING, "buffer is empty, waiting for new elements...");
					}
					// start timer
					tStartMillis = System.currentTimeMillis();
					// Polls the count without sleeping until an element appears or the timeout
					// elapses.
					while ((System.currentTimeMillis() - tStartMillis) < timeout) {
						// ####### T I M E O U T   l o o p ###########

						nOfElements = this.buffer.getNumOfElements();
						if (nOfElements > 0) {

							if (verbose) {
								logger.log(Level.INFO, "new elements were found, continueing to write...");
							}

							saveBufferLengthWasPositiv = true;
							break;
						}
					}

					// ####### E N D   T I M E O U T   l o o p ########

					// check why loop exited and if to continue writing
					if (saveBufferLengthWasPositiv) {
						// buffer had elements to write
						// we can continue to write elements to file
						saveBufferLengthWasPositiv = false;
						// The flag was cleared just before this line, so the next empty phase must
						// again see new elements within its own timeout.
						doWrite = true;
						continue;
					} else {
						// buffer still empty and timeout exceeded, terminate loop
						doWrite = false;
						if (verbose) {
							logger.log(
									Level.INFO, "No more new elements for timeout=" + timeout + " [ms] were found, terminate writing to file.");
						}
						continue;
					}

				} else {

					// This check is reached only when elements exist, so with removeElements false
					// a buffer that stays empty finishes normally with an empty file.
					if (!removeElements) {
						throw new RuntimeException(
								Thread.currentThread().getStackTrace()[1].getMethodName() + " is not implemented for removeElements=false yet");
					}

					// pull elements from buffer
					bufferElemNOfChannels = this.buffer.peek().length;
					totalSamples = nOfElements * bufferElemNOfChannels;

					if (verbose) {
						logger.log("writing " + totalSamples + " samples to " + fileAbsPath);
					}

					// Each batch is limited to the count read for it; anything pushed meanwhile is
					// written on a later pass.
					for (int elemItr = 0; elemItr < nOfElements; elemItr++) {

						int[] bufferElemValues = this.buffer.pull();

						for (int sampleItr = 0; sampleItr < bufferElemNOfChannels; sampleItr++) {


							try {
								outWriter.write(bufferElemValues[sampleItr] + "\n");
							} catch (IOException ioExc) {
								ioExc.printStackTrace();
							}

						}

					}

					if (verbose) {

						long fileSize = FileUtilities.getFileBytes(fileAbsPath);
						logger.log(fileSize + " [bytes] written to " + fileAbsPath);

					}

				}

			}

			// continue, after there had been no new values for a given time, normally the
			// buffer is empty
			if (verbose) {

				long fileSize = FileUtilities.getFileBytes(fileAbsPath);
				logger.log("Async File generation finished. " + fileSize + " [bytes] written to " + fileAbsPath + ".");

			}

			try {
				// Closing after the loop flushes the last batch; a failure here is logged, not
				// thrown.
				outWriter.close();
			} catch (IOException ioExc) {
				logger.log(ioExc);
				logger.append("could not close FileWriter writer for '" + fileAbsPath + "'.");
				return;
			}

		}

	}

	/**
	 * The async branch runs on the common pool without returning the future, just like
	 * receiveDataForBuffer(boolean).
	 */
	public void writeBufferToFileWithTimeout(String fileAbsPath, boolean removeElements, boolean verbose, int timeout, boolean async) {

		if (!async) {

			writeBufferToFileWithTimeout(fileAbsPath, removeElements, verbose, timeout);

		} else {

			CompletableFuture.runAsync(() -> {

				writeBufferToFileWithTimeout(fileAbsPath, removeElements, verbose, timeout);

			});

		}

	}

	/**
	 * Runs on a new dedicated thread that writes only after receiving has ended, unlike the
	 * timeout writer, which drains while data arrives.
	 */
	public void receiveAndWriteToFileAsync(String fileAbsPath, boolean removeElements) {

		// start asynchronous thread, receive elements into 'this.buffer' and write them
		// to file
		Thread asyncThread = new Thread(new AsyncWriterThread(this, fileAbsPath, removeElements));
		asyncThread.start();

	}

	/**
	 * Flattens the elements in order into one array, and returns null if the buffer is empty. For
	 * example, 2 elements of 3 values give an array of 6, filled at indices 0 to 5.
	 */
	public int[] convertBufferToArray(boolean removeElements) {

		int[] ar = null;
		int nOfElements = 0;
		int bufferElemNOfChannels = 0;
		int totalSamples = 0;
		// Starting at -1 and incrementing before each store puts the first value at index 0.
		int index = -1;
		int[] bufferElemValues;

		if (removeElements) {

			nOfElements = this.buffer.getNumOfElements();
			if (nOfElements < 1) {
				logger.log(Level.WARNING, "buffer is empty");
				return ar;
			}

			// Every element is assumed to hold at least the first element's length; any extra
			// values in longer elements are not copied.
			bufferElemNOfChannels = this.buffer.peek().length;
			totalSamples = nOfElements * bufferElemNOfChannels;

			logger.log("adding " + totalSamples + " samples to array");

			ar = new int[totalSamples];

			for (int elemItr = 0; elemItr < nOfElements; elemItr++) {

				bufferElemValues = this.buffer.pull();

				for (int sampleItr = 0; sampleItr < bufferElemNOfChannels; sampleItr++) {

					index++;

					ar[index] = bufferElemValues[sampleItr];

				}

			}

		} else {

			// The count comes from this.buffer after the copy, and the pulls come from copyBuffer,
			// so this.buffer stays untouched.
			Buffer<int[]> copyBuffer = new Buffer<int[]>(this.buffer);
			for (int[] elem : this.buffer) copyBuffer.push(elem);
			nOfElements = this.buffer.getNumOfElements();
			if (nOfElements < 1) {
				logger.log(Level.WARNING, "buffer is empty");
				return ar;
			}

			bufferElemNOfChannels = copyBuffer.peek().length;
			totalSamples = nOfElements * bufferElemNOfChannels;

			logger.log("adding " + totalSamples + " samples to array");

			ar = new int[totalSamples];

			for (int elemItr = 0; elemItr < nOfElements; elemItr++) {

				bufferElemValues = copyBuffer.pull();

				for (int sampleItr = 0; sampleItr < bufferElemNOfChannels; sampleItr++) {

					index++;

					ar[index] = bufferElemValues[sampleItr];

				}

			}

		}

		return ar;

	}

	/**
	 * Names are matched exactly; any name without a match becomes UNDEFINED, so nothing is sent.
	 */
	public void sendHandshake(String whichHandshake, String value) {

		sendHandshake(convertStringToHandshake(whichHandshake), value);

	}

	/**
	 * Sends "#HANDSHAKE#" followed by the handshake name; value is used only for SET_PARAM.
	 */
	public void sendHandshake(DUXHandshake whichHandshake, String value) {

		String sendStr = "";

		switch (whichHandshake) {

		case LOOP_DATA:

			// The enum's toString gives its constant name, so the message is
			// "#HANDSHAKE#LOOP_DATA".
			sendStr = "#HANDSHAKE#" + whichHandshake.toString();
			tcpClient.sendBytes(sendStr);
			break;

		case SHUTDOWN:

			sendStr = "#HANDSHAKE#SHUTDOWN";
			tcpClient.sendBytes(sendStr);
			break;

		case SEND_DATA:

			sendStr = "#HANDSHAKE#SEND_DATA";
			tcpClient.sendBytes(sendStr);
			break;

		case SET_PARAM:

			// 'value' should be COMMAND=VALUE

			sendStr = "#HANDSHAKE#SET_PARAM:" + value;
			// For example, setNumberOfChannels(8) sends "#HANDSHAKE#SET_PARAM:CH=8".
			tcpClient.sendBytes(sendStr);

			break;

		case UNDEFINED:

			// Nothing is sent to the server; the error log is the only result.
			logger.log(Level.ERROR, "no handshake is send, message is [" + whichHandshake.toString() + "]");

			break;

		}

	}

	public void setNumberOfChannels(int numOfChannels) {

		sendHandshake(DUXHandshake.SET_PARAM, "CH=" + numOfChannels);

	}

	/**
	 * For example, 1000 sends "#HANDSHAKE#SET_PARAM:SR=1000".
	 */
	public void setSampleRate(int sampleRate) {

		sendHandshake(DUXHandshake.SET_PARAM, "SR=" + sampleRate);

	}

	/**
	 * A long is accepted, so counts above the int range are written in full into "N=...".
	 */
	public void setNumberOfSamples(long numOfSamples) {

		sendHandshake(DUXHandshake.SET_PARAM, "N=" + numOfSamples);

	}

	/**
	 * Called by receiveDataForBuffer before its first read.
	 */
	public void sendStartCommand() {

		sendHandshake(DUXHandshake.SEND_DATA, "");

	}

	/**
	 * Case-sensitive: "send_data" returns UNDEFINED without a log here. A null name throws
	 * NullPointerException from the String switch.
	 */
	private DUXHandshake convertStringToHandshake(String handshakeName) {

		DUXHandshake handshake = DUXHandshake.UNDEFINED;

		switch (handshakeName) {

		case "SEND_DATA":

			handshake = DUXHandshake.SEND_DATA;
			break;

		case "SET_PARAM":

			handshake = DUXHandshake.SET_PARAM;
			break;

		case "LOOP_DATA":

			handshake = DUXHandshake.LOOP_DATA;
			break;

		case "SHUTDOWN":

			handshake = DUXHandshake.SHUTDOWN;
			break;

		case "UNDEFINED":

			// Only the literal name "UNDEFINED" is logged here; other unknown names are logged
			// later by sendHandshake.
			logger.log(Level.ERROR, "'" + handshakeName + "' is not a valid handshake.");

		}

		return handshake;

	}

	public int getMaxBufferSize() {

		return maxBufferSize;

	}

	public void setMaxBufferSize(int maxBufferSize) {

		this.maxBufferSize = maxBufferSize;

	}

	public int getTcpPacketSize() {

		return tcpPacketSize;
	}

	public void setTcpPacketSize(int tcpPacketSize) {
		this.tcpPacketSize = tcpPacketSize;
	}

	/**
	 * Returns the live client, so calls made through it act on this data source's connection.
	 */
	public SimpleTCPClient getTcpClient() {
		return tcpClient;
	}

	/**
	 * Receives data into the buffer and then writes the buffer to a file
	 */
	private class AsyncWriterThread implements Runnable {

		private MyUSBDUXDataSource duxSource = null;

		private String filePath = "";
		private boolean removeElements = true;

		public AsyncWriterThread(MyUSBDUXDataSource duxSource, String fileAbsPath, boolean removeElements) {

			this.duxSource = duxSource;
			this.filePath = fileAbsPath;
			this.removeElements = removeElements;

		}

		/**
		 * Receiving must end before writing starts, because the file is written from a snapshot of
		 * the buffer taken after the stream has ended.
		 */
		@Override
		public void run() {

			duxSource.isAsyncWriterThreadRunning = true;

			duxSource.receiveDataForBuffer();
			duxSource.writeBufferToFile(this.filePath, this.removeElements, false);

			duxSource.isAsyncWriterThreadRunning = false;

		}

	}

	/**
	 * Opens the client only when its streams are closed; if they are already open, it returns true
	 * without reopening.
	 */
	@Override
	public boolean connect() {

		if (tcpClient.areDataStreamsOpen()) {

			// socket is already open, do nothing

		} else {

			return tcpClient.open(true);

		}

		return true;

	}

	/**
	 * Returns true whatever close does.
	 */
	@Override
	public boolean disconnect() {

		tcpClient.close(true);

		return true;

	}

	@Override
	public void startSubscription() {

		startRemoteServer();

	}

	@Override
	public void startSubscription(boolean subscribeEachVariableSeparately) {

	}

	/**
	 * Reports the client's stream state, which is the same check connect uses.
	 */
	@Override
	public boolean isConnected() {

		return tcpClient.areDataStreamsOpen();

	}

	/**
	 * Returns the same instance the receive loop pushes into, not a copy.
	 */
	public Buffer<int[]> getBuffer() {
		return buffer;
	}

	private boolean isAsyncWriterThreadRunning = false;

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	/**
	 * The constant names SEND_DATA, SET_PARAM, LOOP_DATA and SHUTDOWN are the exact strings
	 * convertStringToHandshake accepts and the names used in the handshake messages.
	 */
	public static enum DUXHandshake {

		SEND_DATA,

		/**
		 * Set a parameter
		 */
		SET_PARAM,

		LOOP_DATA,

		SHUTDOWN,

		UNDEFINED;
	}

}
