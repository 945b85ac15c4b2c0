/*
 * Streams sample data from a TCP peer into a shared Buffer of int arrays, then moves it out again
 * as text files or as one flat array. receiveDataForBuffer sends the start handshake. For each
 * received byte packet it optionally swaps byte pairs, converts the bytes to ints with width 2,
 * pushes the result on the buffer and copies the bytes to a binary file. The writer and array
 * methods read that same buffer, either draining it or working on a copy, and
 * writeBufferToFileWithTimeout can run while receiving still fills it. Parameters go out as text
 * handshakes; callers send them before receiveDataForBuffer, which issues the start command
 * itself.
 */
package net.nortaria.botg.dux;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.nortaria.botg.array.ArrayUtility;
import net.nortaria.botg.datasources.MyDataSource;
import net.nortaria.botg.datasources.MyDataSourceInterface;
import net.nortaria.botg.datatype.Buffer;
import net.nortaria.botg.filesystem.FileUtilities;
import net.nortaria.botg.logger.Log;
import net.nortaria.botg.socket.SimpleTCPClient;

public class MyUSBDUXDataSource2 extends MyDataSource
{
	// region constants / enumerations

	public static enum DUXHandshake
	{
		/**
		 * sendHandshake maps SEND_DATA, SET_PARAM and SHUTDOWN to text commands. UNDEFINED is what
		 * convertStringToHandshake returns for unrecognised names, and it sends nothing.
		 */
		SEND_DATA,
		SET_PARAM,
		SHUTDOWN,
		UNDEFINED
	}

	// endregion constants / enumerations

	// region attributes

	private SimpleTCPClient tcpClient = null;
	/**
	 * The constructors hand their packet-size argument to the client without storing it here, so
	 * this field holds 512 unless setTcpPacketSize changes it.
	 */
	private int tcpPacketSize = 512;
	private int maxBufferSize = 250000;
	/**
	 * Field initialisers run before constructor bodies, so every constructor builds the client
	 * with this value, 100. setSocketTimeout afterwards changes only the field.
	 */
	private int socketTimeout = 100;
	/**
	 * The swap runs before both the int conversion and the raw file write, so the buffer and the
	 * file both see the reordered bytes.
	 */
	private boolean switchByteOrder = true; // swap odd and even bytes of received data
	/**
	 * Built from the 250000 default. The constructor taking only host, port and packet size keeps
	 * it, the one taking a Buffer replaces it, and the one taking maxBufferSize builds a new one.
	 */
	private Buffer<int[]> buffer = new Buffer<>(maxBufferSize);
	private String remoteScriptCmd = "";
	/**
	 * AsyncWriterThread.run sets this to true and back around its receive-then-write sequence.
	 */
	private boolean isAsyncWriterThreadRunning = false;

	// endregion attributes


	// region constructor

	public MyUSBDUXDataSource2(Buffer<int[]> buffer, String remoteHost, int port, int tcpPacketSize)
	{
		this.tcpClient = new SimpleTCPClient(remoteHost, port, tcpPacketSize, true, socketTimeout);
		// The caller's buffer is stored as is, so caller and source share one queue. maxBufferSize
		// keeps its 250000 default whatever the given buffer holds.
		this.buffer = buffer;
	}

	public MyUSBDUXDataSource2(String remoteHost, int port, int tcpPacketSize)
	{
		this.tcpClient = new SimpleTCPClient(remoteHost, port, tcpPacketSize, true, socketTimeout);
	}

	public MyUSBDUXDataSource2(int maxBufferSize, String remoteHost, int port, int tcpPacketSize)
	{
		this.tcpClient = new SimpleTCPClient(remoteHost, port, tcpPacketSize, true, socketTimeout);
		this.buffer = new Buffer<>(maxBufferSize);
		// Stored after the buffer is built from it, so getMaxBufferSize reports the size passed
		// here.
		this.maxBufferSize = maxBufferSize;
	}

	// endregion constructor

	// region methods - API

	@Override
	public void startSubscription()
	{
		startRemoteServer();
	}

	@Override
	public void addSubscription(String definition) throws MyDataSourceInterface.MyDataSourceException
	{
		// Always throws: subscriptions by definition string are not offered by this source.
		throw new MyDataSourceInterface.MyDataSourceException("method is not implemented for " + this.getClass().getName());
	}

	// endregion method - API

	// region methods - start remote server

	public void startRemoteServer()
	{

	}

	// endregion start remote server

	// region methods - starting measurment

	public void receiveDataForBuffer()
	{
		byte[] bufferAsBytes = null;
		int receivedPackets = 0;
		boolean timeOutOcurred = false;



		// send start command

		sendStartCommand();

		// start receiving loop

		long startTime = System.nanoTime();
		logger.log("start receiving data via TCP");

		// Raw received bytes go to this fixed binary file alongside the buffer. If the file cannot
		// be opened, fos stays null and only the buffer is filled.
		String filePath = "C:\\Users\\LabOperator\\Desktop\\test\\test1.bin";

		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(filePath);

		} catch (FileNotFoundException e)
		{
				e.printStackTrace();
		}
		// The loop ends when receiveBytes returns null, and each non-null packet becomes one
		// buffer element.
		while (!timeOutOcurred)
		{
			// 1 byte = 8 bits => 2 bytes = 16 bits

			bufferAsBytes = tcpClient.receiveBytes();

			if(bufferAsBytes == null)
			{
				logger.log(Log.Level.WARNING, "received bytes where null, exit receive loop");
				break;
			}

			if(switchByteOrder) // switch odd with even bytes (8bit/1Byte)
			{
				bufferAsBytes = ArrayUtility.switchOddToEvenBytes(bufferAsBytes);
			}
			// The writer and array methods take the head element's length for every element, so
			// packets need a steady size for the buffer contents to be read back correctly.
			buffer.push(ArrayUtility.bytesToInt(bufferAsBytes, 2));

			try
			{
				// Skipped if the file could not be opened above.
				if (fos != null) fos.write(bufferAsBytes);

			} catch (IOException e)
			{
				e.printStackTrace();
			}

			receivedPackets = receivedPackets + 1;
		}

		try
		{
			if (fos != null) fos.close();

		} catch (IOException e)
		{
			e.printStackTrace();
		}

		logger.log("received packets: " + receivedPackets);
		// The difference is in nanoseconds, since both stamps come from System.nanoTime.
		logger.append("elapsed time: " + (System.nanoTime() - startTime));
	}

	public void receiveDataForBuffer(boolean async)
	{
		if(!async)
		{
			this.receiveDataForBuffer();
			return;
		}

		// runAsync without an executor runs on the common ForkJoinPool and returns at once. The
		// future is dropped, so callers cannot join it and exceptions from the task are not
		// reported here.
		CompletableFuture.runAsync(()->receiveDataForBuffer());
	}

	/**
	 * Writes one sample per text line. Only removeElements drains the buffer.
	 */
	public void writeBufferToFile(String filePath, boolean removeElements, boolean verbose)
	{
		int i = 0;
		// The count is read once up front, so elements pushed by a concurrent receiver after this
		// point are not written in this call.
		int bufferElems = this.buffer.getNumOfElements();

		if(bufferElems < 1)
		{
			logger.log(Log.Level.WARNING, "buffer is empty");
			return;
		}

		if(removeElements) // we pull elements from buffer and store in file
		{
			// Every element is treated as having the head's length; for example, 4 elements of 256
			// give 1024 lines.
			int bufferElementSize = this.buffer.peek().length;
			int[] ar = null;

			if(verbose)
				logger.log("writing " + bufferElems * bufferElementSize + " samples to " + filePath);

			try
			{
				// FileWriter truncates an existing file, so each call replaces the file's
				// contents.
				BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));


				for(i = 0; i < bufferElems; i++)
				{
					ar = this.buffer.pull();

					for(int j = 0; j < bufferElementSize; j++)
					{

						try
						{
							// An IOException on one value is printed, and the loop goes on with
							// the next value.
							writer.write(ar[j] + "\n");
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}

				}

				writer.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			if(verbose)
				logger.log(FileUtilities.getFileBytes(filePath) + " [bytes] written to " + filePath);
		}
		else // bufferCopy is a copy, so the buffer keeps its elements
		{
			Buffer<int[]> bufferCopy = new Buffer<int[]>(this.buffer);
			for (int[] elem : this.buffer) bufferCopy.push(elem);
			int bufferElementSize = bufferCopy.peek().length;
			int[] ar = null;

			if(verbose)
				logger.log("writing " + bufferElems * bufferElementSize + " samples to " + filePath);

			try
			{
				BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));


				for(i = 0; i < bufferElems; i++)
				{
					ar = bufferCopy.pull();

					for(int j = 0; j < bufferElementSize; j++)
					{

						try
						{
							writer.write(ar[j] + "\n");
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}

				}

				writer.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			if(verbose)
				logger.log(FileUtilities.getFileBytes(filePath) + " [bytes] written to " + filePath);
		}
	}

	/**
	 * Polling writer that can run next to a receiver. The file is opened once; each pass drains
	 * the elements present at its start. On an empty buffer it busy-waits up to timeoutInMillis
	 * and finishes after a full wait with no new element. A timeout below 1 falls back to
	 * single-pass writeBufferToFile. Only removeElements=true is handled.
	 */
	public void writeBufferToFileWithTimeout(String filePath, boolean removeElements, boolean verbose, int timeoutInMillis)
	{
		if(timeoutInMillis < 1)
		{
			this.writeBufferToFile(filePath, removeElements, verbose);
			return;
		}

		boolean timeoutOccurs = false;
		boolean writing = true;
		long startTime = 0L;
		long bytes = 0L;
		int bufferElems = 0;
		int bufferElementSize = 0;
		int i = 0;
		int j = 0;
		int[] ar = null;
		boolean foundElems = false;
		BufferedWriter writer = null;

		try
		{
			writer = new BufferedWriter(new FileWriter(filePath));
		} catch (IOException e1)
		{
			logger.log(e1);
			logger.append("terminated with error, could not create file '" + filePath + "'.");
			return;
		}

		while(!timeoutOccurs)
		{
			// writing is cleared only after a wait that found nothing, so the next pass lands here
			// to close the file and return.
			if(!writing)
			{

				if(verbose)
				{
					bytes = FileUtilities.getFileBytes(filePath);
					logger.log("Async File generation finished. "+ bytes +" [bytes] written to " + filePath + ".");
				}

				try
				{
					writer.close();
				} catch (IOException e)
				{
					logger.log(e);
					logger.append("could not close FileWriter writer for '" + filePath + "'.");
				}

				return;
			}

			bufferElems = this.buffer.getNumOfElements();

			if(bufferElems < 1)
			{
				if(verbose)
					logger.log(Log.Level.WARNING,"buffer is empty, waiting for new elements...");

				startTime = System.currentTimeMillis();

				// This spins without sleeping, and the clock restarts on every empty spell. While
				// data keeps arriving within the timeout, the total run time has no upper bound.
				while( System.currentTimeMillis() - startTime < timeoutInMillis ) // busy wait for new elements until timeout
				{
					bufferElems = this.buffer.getNumOfElements();

					if(bufferElems > 0)
					{
						if(verbose)
							logger.log(Log.Level.INFO,"new elements were found, continueing to write...");

						foundElems = true;
						break;
					}
				}

				if(foundElems)
				{
					// Reset so that the next empty spell starts from a clean flag.
					foundElems = false;
					writing = true;
					continue;
				}
				else
				{
					writing = false;

					if(verbose)
						logger.log(Log.Level.INFO,"No more new elements for timeout=" + timeoutInMillis + " [ms] were found, terminate writing to file.");
					continue;
				}
			}

			if(removeElements) // we pull elements from buffer and store in file
			{
				// The head element's length is used for every pulled element in this pass.
				bufferElementSize = this.buffer.peek().length;
				ar = null;

				if(verbose)
					logger.log("writing " + bufferElems * bufferElementSize + " samples to " + filePath );


				for(i = 0; i < bufferElems; i++)
				{
					ar = this.buffer.pull();

					for(j = 0; j < bufferElementSize; j++)
					{

						try
						{
							writer.write(ar[j] + "\n");
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}

				if(verbose)
				{
					bytes = FileUtilities.getFileBytes(filePath);
					logger.log(bytes + " [bytes] written to " + filePath );
				}

				// Goes back to re-read the count, so elements pushed during this pass are written
				// on the next one.
				continue;
			}
			else
			{
				// Thread.getStackTrace()[1] is normally the calling frame, so the message names
				// this method.
				throw new RuntimeException(Thread.currentThread().getStackTrace()[1].getMethodName() + " is not implemented for removeElements=false yet");
			}
		}
	}

	public void writeBufferToFileWithTimeout(String filePath, boolean removeElements, boolean verbose, int timeoutInMillis, boolean async)
	{
		if(!async)
		{
			this.writeBufferToFileWithTimeout(filePath, removeElements, verbose, timeoutInMillis);
			return;
		}

		// Like the receive variant, this returns at once on the common pool, with no handle to
		// wait on.
		CompletableFuture.runAsync(()->writeBufferToFileWithTimeout(filePath, removeElements, verbose, timeoutInMillis));
	}

	public void receiveAndWriteToFileAsync(String filePath, boolean removeElements)
	{
		// The new thread first runs the whole receive loop and writes the buffer only after
		// receiving returns, with verbose off. This method itself returns immediately.
		Thread thread = new Thread(new AsyncWriterThread(this, filePath, removeElements));
		thread.start();
	}

	/**
	 * Concatenates all buffered elements into one array, e.g. 3 elements of 512 give 1536 ints.
	 * Returns null when the buffer is empty; only removeElements drains it.
	 */
	public int[] convertBufferToArray(boolean removeElements)
	{
		int i = 0;
		int c = 0;

		if(removeElements)
		{
			int bufferElems = this.buffer.getNumOfElements();

			if(bufferElems < 1)
			{
				logger.log(Log.Level.WARNING,"buffer is empty");
				return null;
			}

			int elementSize = this.buffer.peek().length;
			int[] ar = null;
			int[] elemAr = null;

			logger.log("adding "+ (bufferElems * elementSize) +" samples to array");

			ar = new int[bufferElems * elementSize];

			// c starts at -1 and is incremented before each store, so with 2 elements of 3 the
			// stores go to indices 0 through 5.
			c = -1;

			for(i = 0; i < bufferElems; i++)
			{
				elemAr = this.buffer.pull();

				for(int j = 0; j < elementSize; j++)
				{
					c++;

					ar[c] = elemAr[j];

				}
			}

			return ar;
		}
		else // bufferCopy is a copy, so the buffer keeps its elements
		{
			Buffer<int[]> bufferCopy = new Buffer<int[]>(this.buffer);
			for (int[] elem : this.buffer) bufferCopy.push(elem);

			int bufferElems = this.buffer.getNumOfElements();

			if(bufferElems < 1)
			{
				logger.log(Log.Level.WARNING,"buffer is empty");
				return null;
			}

			int elementSize = bufferCopy.peek().length;
			int[] ar = null;
			int[] elemAr = null;

			logger.log("adding "+ (bufferElems * elementSize) +" samples to array");

			ar = new int[bufferElems * elementSize];

			c = -1;

			for(i = 0; i < bufferElems; i++)
			{
				elemAr = bufferCopy.pull();

				for(int j = 0; j < elementSize; j++)
				{
					c++;

					ar[c] = elemAr[j];

				}
			}

			return ar;
		}
	}

	// endregion method - starting measurment

	// region methods - sending handshake

	public void sendHandshake(String handshake, String value)
	{
		// Strings are mapped through convertStringToHandshake. An unrecognised name becomes
		// UNDEFINED, which sends nothing and logs an error.
		this.sendHandshake(this.convertStringToHandshake(handshake), value);
	}

	public void sendHandshake(DUXHandshake handshake, String value)
	{
		String sendStr = "";

		// A null handshake makes the enum switch throw a NullPointerException.
		switch (handshake)
		{
			case SEND_DATA:
				sendStr = "#HANDSHAKE#SEND_DATA";
				tcpClient.sendBytes(sendStr);
				break;
			case SET_PARAM:
				// For example, setSampleRate(1000) sends #HANDSHAKE#SET_PARAM:SR=1000.
				sendStr = "#HANDSHAKE#SET_PARAM:" + value;
				tcpClient.sendBytes(sendStr);
				break;
			case SHUTDOWN:
				sendStr = "#HANDSHAKE#SHUTDOWN";
				tcpClient.sendBytes(sendStr);
				break;
			case UNDEFINED:
				logger.log(Log.Level.ERROR,"no handshake is send, message is [" + handshake.toString() + "]");
				break;
		}
	}

	public void setNumberOfChannels(int numOfChannels)
	{
		this.sendHandshake(DUXHandshake.SET_PARAM, "CH=" + numOfChannels);
	}

	public void setSampleRate(int sampleRate)
	{
		this.sendHandshake(DUXHandshake.SET_PARAM, "SR=" + sampleRate);
	}

	public void setNumberOfSamples(long numOfSamples)
	{
		this.sendHandshake(DUXHandshake.SET_PARAM, "N=" + numOfSamples);
	}

	public void sendStartCommand()
	{
		// SEND_DATA ignores the value, so the empty string is never sent.
		this.sendHandshake(DUXHandshake.SEND_DATA, "");
	}

	private DUXHandshake convertStringToHandshake(String str)
	{
		DUXHandshake handshake = DUXHandshake.UNDEFINED;

		// A switch on a String calls hashCode, so a null argument throws NullPointerException.
		// Matching is case-sensitive.
		switch (str)
		{
			case "SEND_DATA":
				handshake = DUXHandshake.SEND_DATA;
				break;
			case "SET_PARAM":
				handshake = DUXHandshake.SET_PARAM;
				break;
			case "SHUTDOWN":
				handshake = DUXHandshake.SHUTDOWN;
				break;
			// Only the literal UNDEFINED logs here; other unknown strings fall to default
			// silently. sendHandshake then logs for both.
			case "UNDEFINED":
				logger.log(Log.Level.ERROR,"'" + str + "' is not a valid handshake.");
				break;
			default:
				break;
		}

		return handshake;
	}

	// endregion

	// region methods - getter/setter
	public int getMaxBufferSize()
	{
		return maxBufferSize;
	}

	public void setMaxBufferSize(int maxBufferSize)
	{
		// Changes only the stored number; the existing buffer is not rebuilt.
		this.maxBufferSize = maxBufferSize;
	}

	public int getTcpPacketSize()
	{
		return tcpPacketSize;
	}

	public void setTcpPacketSize(int tcpPacketSize)
	{
		// Changes only the stored number; the client keeps the packet size it was built with.
		this.tcpPacketSize = tcpPacketSize;
	}

	public SimpleTCPClient getTcpClient()
	{
		return tcpClient;
	}


	@Override
	public boolean connect()
	{
		// Already open streams are reused instead of being reopened.
		if(this.tcpClient.areDataStreamsOpen())
			return true;

		return this.tcpClient.open(true);
	}

	@Override
	public boolean disconnect()
	{
		this.tcpClient.close(true);

		// Returns true whatever close does, so the result does not show whether closing worked.
		return true;
	}

	@Override
	public void startSubscription(boolean subscribeEachVariableSeparately)
	{

	}

	@Override
	public boolean isConnected()
	{
		return this.tcpClient.areDataStreamsOpen();
	}
	// endregion method - getter/setter

	// region methods - buffer operations

	public Buffer<int[]> getBuffer()
	{
		// Returns the live buffer, not a copy, so callers pulling from it compete with the writer
		// and array methods.
		return buffer;
	}

	// endregion methods - buffer operations

	// region nested classes
	private class AsyncWriterThread implements Runnable
	{
		private MyUSBDUXDataSource2 duxSource = null;
		private String filePath = "";
		private boolean removeElements = true;

		public AsyncWriterThread(MyUSBDUXDataSource2 duxSource, String filePath, boolean removeElements)
		{
			this.duxSource = duxSource;
			this.filePath = filePath;
			this.removeElements = removeElements;
		}

		@Override
		public void run()
		{
			// The flag stays true through both receiving and writing, since the write starts only
			// after receiveDataForBuffer returns.
			this.duxSource.isAsyncWriterThreadRunning = true;
			this.duxSource.receiveDataForBuffer();
			this.duxSource.writeBufferToFile(this.filePath, this.removeElements, false);
			this.duxSource.isAsyncWriterThreadRunning = false;
		}
	}
	// endregion nested classes

	public int getSocketTimeout()
	{
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout)
	{
		// The client was built at construction, so this value reaches no existing connection.
		this.socketTimeout = socketTimeout;
	}
}
