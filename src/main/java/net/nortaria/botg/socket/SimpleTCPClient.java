package net.nortaria.botg.socket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.time.TimeUtility;

/**
 * Thin wrapper over one java.net.Socket; a new socket is created on every open(), and the data
 * streams are only set when open(true) is used.
 */
public class SimpleTCPClient
{
	private Socket clientSocket = null;
	private String host = "127.0.0.1";
	private int port = 2020;
	
	DataOutputStream outToServer = null;
	DataInputStream inFromServer = null;
	private BufferedReader charReader = null;
	

	/**The size of the byte buffer available for data reception */
	private int bufferSize = 512;
	/**	The time in miliseconds for the client to wait for receiving new data till 
	 * it throws an exception. */
	private int timeout = 10000;
	
	private Log logger = new Log();


	public SimpleTCPClient(String host, int port)
	{
		// Defaults match the field initialisers: 512 byte buffer, streams opened, 10000 ms read
		// timeout.
		this(host, port, 512, true, 10000);
	}


	public SimpleTCPClient(String host, int port, int bufferSize)
	{
		this(host, port, bufferSize, true, 10000);
	}


	public SimpleTCPClient(String host, int port, int bufferSize, boolean openInOutStreams)
	{
		this(host, port, bufferSize, openInOutStreams, 10000);
	}


	/**
	 * Constructor for the SimpleTCPClient class. Make sure that your bufferSize is set
	 * to a reasonable value (not too large).
	 * 
	 * @param host The proposed host to establish a connection to.
	 * @param port The port on the host to establish connection to.
	 * @param bufferSize The size of the transmission buffer.
	 * @param openInOutStreams This determines if the data streams inFromServer and outToServer will be opened. For simple connections,
	 * opening these streams is not mandatory, hence a more performant solution would be to leave them closed.
	 * @param timeout The maximum time in [ms] to wait for an incoming packet.
	 */
	public SimpleTCPClient(String host, int port, int bufferSize, boolean openInOutStreams, int timeout)
	{
		this.host = host;
		this.port = port;
		this.bufferSize = bufferSize;
		// open() must run before setTimeout(), since setTimeout() configures the socket that
		// open() creates; if open fails, clientSocket stays null and only the timeout is kept.
		this.open(openInOutStreams);
		this.setTimeout(timeout);
	}


	/**
	 * Invokes the open method of this class with 'open(false)'.
	 * 
	 * @return True if open was successfull, false if socket creation raised
	 *         an exception.
	 */
	public boolean open()
	{
		return open(false);
	}


	/**
	 * Good practice: Open socket to Server right before you want to establish
	 * connection and transmit data and close it afterwards. Opens the
	 * SimpleTCPClient with the given host and port. The in and out streams are
	 * optional, since some servers may not require incoming data streams,
	 * others not outgoing streams and others none at all, hence default opening
	 * shall be optional. A bufferSize is not given to the method since it is set
	 * during Constructor of this class.
	 * 
	 * @return True if open was successfull, false if socket creation raised
	 *         an exception.
	 */
	public boolean open(boolean openInOutStreams)
	{
		try
		{
			logger.log(Log.Level.INFO, "opening new socket to host '" + this.host + "' under port '" + this.port + "'");
			// The Socket constructor connects immediately, so this blocks until the host accepts
			// or refuses.
			if (this.clientSocket != null) this.clientSocket.close();
			this.clientSocket = new Socket(this.host, this.port);
			this.clientSocket.setSoTimeout(this.timeout);
			this.charReader = null;
			if (openInOutStreams)
			{
				// These fields keep the streams of the socket made here; a later open() replaces
				// the socket, so streams from open(true) must be reopened with it.
				this.outToServer = new DataOutputStream(clientSocket.getOutputStream());
				this.inFromServer = new DataInputStream(clientSocket.getInputStream());
			}

			return true;
		}
		catch (IOException e)
		{
			// Failure is reported only by the false return; clientSocket keeps its previous, now
			// closed, socket.
			logger.log(Log.Level.ERROR, "\n\t" +e.getMessage());
			return false;
		}
	}


	/**
	 * This method sends a byte array over the socket with preassigned streams. No streams
	 * need to be created, but you need to invoke open(true) on this client
	 * to enable sending.
	 * 
	 * @param bytes
	 * The bytes to send.
	 * @return True if the bytes were sent successfully, otherwise false
	 */
	public boolean sendBytes(byte[] bytes)
	{
		return sendBytes(bytes, false);
	}


	/**
	 * Sends bytes over the socket provided with the given byte array. The method uses the
	 * first created outputstream by default.
	 * 
	 * @param bytes
	 * The byte array to sent to the server
	 * @param createOutputStream
	 * Specify if the output Stream should be initialized and started. This is good for resoucre efficiency but annoying
	 * if you have a communication with multiple servers, as you would have to set up and close your outputstream each time
	 * you communicate with another server with a different host name (because you'd have to create a new socket then).
	 * 
	 * @return Returns true for successfull bytes sending, false otherwise
	 */
	public boolean sendBytes(byte[] bytes, boolean createOutputStream)
	{
		boolean success = false;
		DataOutputStream dos = null;
		
		try
		{
			// Closing a stream from getOutputStream() also closes the socket, so the
			// create-and-close path leaves the socket unusable after one send.
			if (createOutputStream)
			{
				dos = new DataOutputStream(this.clientSocket.getOutputStream());
				dos.write(bytes);
			}
			else
			{
				/*NullPointerException is caught (no instantiated DataOutputStream)*/
				this.outToServer.write(bytes);
			}
			
			success = true;
		}
		catch (IOException e)
		{
			logger.log(Log.Level.ERROR, e); success = false;
		}
		catch (NullPointerException npe)
		{
			logger.log(Log.Level.ERROR, npe);
			logger.append("No DataOutputStream was instantiated.");
			success = false;
		}
		finally
		{
			if (createOutputStream && dos != null) 		try {dos.close();} catch (IOException e) {logger.log(Log.Level.ERROR, e);  success = false;}
		}
		return success;
	}
	
	
	public boolean sendBytes(String s)
	{
		return sendBytes(s, false);
	}
	
	
	public boolean sendBytes(String s, boolean createOutputStream)
	{
		// getBytes() uses the platform default charset, so the bytes depend on the JVM's encoding
		// setting.
		return sendBytes(s.getBytes(), createOutputStream);
	}


	public boolean sendStrAsUTF(String s)
	{
		//Once a string is sent using UTF i must be received using UTF. Bytes are not ok.
		try
		{
			// writeUTF prefixes a two byte length, so the peer must read with readUTF; a string
			// whose modified UTF-8 form exceeds 65535 bytes throws UTFDataFormatException.
			DataOutputStream outToServer = new DataOutputStream(  clientSocket.getOutputStream()  );
			outToServer.writeUTF(s);
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * Sends a string to the host by using a socket outputstream writer. The method uses the
	 * first created outputstream which is set up during the construction of the SimpleTCPClient.
	 * If you want to use writestream writing with more than one host, then you should open a new stream and close it
	 * after communication has finished.
	 * 
	 * @param s The string to send to the host.
	 * @return Returns true for successfull bytes sending, false otherwise.
	 */
	public boolean sendStr(String s)
	{
		try
		{
			// writeChars sends two bytes per char, high byte first, e.g. "AB" becomes 4 bytes.
			this.outToServer.writeChars(s);
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (NullPointerException npe)
		{
			logger.log(Log.Level.ERROR, "No DataOutputStream was instantiated.");
			return false;
		}
	}


	public char[] receiveChars()
	{
		try
		{
			char[] cbuf = new char[bufferSize];
			// One reader per socket, so what it reads ahead past cbuf is kept for the next call.
			if (charReader == null) charReader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			charReader.read(cbuf);
			
			return cbuf;
		} catch (IOException e)
		{
			logger.log(Log.Level.ERROR, e);
			return null;
		}
	}


	/**
	 * Tries to read available content into the buffer (byte) array provided. If an issue
	 * occurs during read, null is returned.
	 * @return Bytes read from server
	 */
	public byte[] receiveBytes()
	{
		return receiveBytes(false);
	}


	/**
	 * Tries to read available content into the buffer (byte) array provided. If an issue
	 * occurs during read, null is returned.
	 * 
	 * @param openInputStream
	 * Specify if the input Stream should be initialized and started. This is good for resoucre efficiency but annoying
	 * if you have a communication with multiple servers, as you would have to set up and close your outputstream each time
	 * you communicate with another server with a different host name (because you'd have to create a new socket then).
	 * 
	 * @return Bytes read from server
	 **/
	public byte[] receiveBytes(boolean openInputStream)
	{
		// readFully blocks until exactly bufferSize bytes arrive, e.g. 512, or until the timeout
		// or end of stream.
		byte[] b = new byte[bufferSize];
		DataInputStream dis = null;
		
		try
		{
			if (openInputStream)
			{
				dis = new DataInputStream(clientSocket.getInputStream());
				dis.readFully(b);
			}
			else
			{
				this.inFromServer.readFully(b);
			}
		}
		catch (EOFException ee)
		{
			logger.log(Log.Level.ERROR, ee);
			b = null;
		}
		catch (IOException ie)
		{
			logger.log(Log.Level.ERROR, ie);
			b = null;
		}
		finally
		{
			if (openInputStream)
			{
				try
				{
					// Closing this stream closes the socket too, so a later read needs open()
					// again.
					dis.close();
				} catch (IOException e)
				{
					logger.log(Log.Level.ERROR, e);
				}
			}
		}
		
		return b;
	}


	/**
	 * Opens the socket for the given time in milliseconds
	 * 
	 * @param millis The time to keep the socket open.
	 */
	public void openAndClose(long millis)
	{
		this.open();
		TimeUtility.sleep(millis);
		this.close();
	}


	/**
	 * Invokes the close() method which tries to close the socket. The socket can be renewed by invoking open().
	 */
	public void close()
	{
		close(false);
	}


	/**
	 * Tries to close the socket and optionally its streams. The socket can be renewed by invoking open().
	 */
	public void close(boolean closeInOutStreams)
	{
		try
		{
			logger.log(Log.Level.INFO, "Closing socket to host '" + this.host + "' under port '" + this.port + "'");
			if (closeInOutStreams)
			{
				// outToServer is closed first; if that throws, inFromServer and the socket are
				// left open.
				this.outToServer.close();
				this.inFromServer.close();
			}
			this.clientSocket.close();
		} catch (IOException e)
		{
			logger.log(Log.Level.ERROR, "\n" +e.getMessage());
		}
		/*NPE is caught when inStreams are not defined and still closeInOutStreams = true */
		catch (NullPointerException npe)
		{
			logger.log(Log.Level.ERROR, "socket was never defined or opened\n" +npe.getMessage());
		}
	}


	public boolean isConnected()
	{
		if (this.clientSocket != null && !this.clientSocket.isClosed() && this.clientSocket.isConnected()) return true;
		return false;
	}


	public Log getLogger()
	{
		return logger;
	}


	public void setLogger(Log logger)
	{
		this.logger = logger;
	}


	public int getBufferSize()
	{
		return bufferSize;
	}


	public void setBufferSize(int bufferSize)
	{
		// Applies only to buffers allocated by later receive calls.
		this.bufferSize = bufferSize;
	}


	public int getTimeout()
	{
		return timeout;
	}


	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
		try
		{
			// SO_TIMEOUT only bounds blocking reads, in milliseconds; 0 means wait indefinitely.
			if (clientSocket != null) clientSocket.setSoTimeout(timeout);
		} catch (SocketException e)
		{
			logger.log(Log.Level.ERROR, e);
		}
	}


	public boolean areDataStreamsOpen() {
		if (this.inFromServer != null && this.outToServer != null) return true;
		else return false;
	}
}
