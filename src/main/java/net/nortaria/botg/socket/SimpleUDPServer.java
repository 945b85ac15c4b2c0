/*
 * Binds a DatagramSocket to a local port and serves any sender. Each receive allocates a
 * bufferSize buffer, and replies go to the address and port read from the received packet, either
 * directly or through ClientInfo. A receive timeout is written to the socket only when it is
 * nonzero, so it persists for later receives. sendToSelf addresses the local host on the stored
 * port, which the constructors also bind. The static test routines run either an endless reply
 * loop or a loop that prints each received string with a timestamp.
 */
package net.nortaria.botg.socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.nortaria.botg.time.TimeUtility;

public class SimpleUDPServer
{
	private int port = 0;
	private DatagramSocket dSocket = null;
	/**
	 * Read at every receive, so a setBufferSize call applies to the next receive; longer datagrams
	 * are cut to this size.
	 */
	private int bufferSize = 512; //default buffer
	/**
	 * Set only by the one-argument constructor and never cleared, so testReadToConsole loops until
	 * the process ends.
	 */
	private boolean isRunning = false;

	// END private vars

	public static void main(String[] args)
	{
		testReadToConsole();
	}
	
	
	public SimpleUDPServer(int port)
	{
		setPort(port);

		try
		{
			// Binds to the given port on the wildcard address. If the port cannot be bound, the
			// error is printed and dSocket stays null.
			dSocket = new DatagramSocket(port);
		} catch (SocketException e)
		{
			e.printStackTrace();
			if (dSocket != null) dSocket.close();
		}
		
		isRunning = true;

	}


	public SimpleUDPServer(int port, int bufferSize)
	{
		setPort(port);
		this.bufferSize = bufferSize;

		try
		{
			dSocket = new DatagramSocket(port);
		} catch (SocketException e)
		{
			e.printStackTrace();
			if (dSocket != null) dSocket.close();
		}

	}


	public void runReadAndWriteBackLoop()
	{
		// One receive buffer is reused by every packet in the loop, so each datagram overwrites
		// the previous one.
		byte[] receiveData = new byte[bufferSize];
		byte[] sendData = new byte[bufferSize];

		// The loop has no exit condition and runs until the thread or process ends.
		while (true)
		{
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			try
			{
				dSocket.receive(receivePacket);
			} catch (IOException e1)
			{
				e1.printStackTrace();
				dSocket.close();
			}

			byte[] sentence = receivePacket.getData();
			System.out.println("RECEIVED: " + sentence.toString());

			InetAddress IPAddress = receivePacket.getAddress();

			// This is the sender's source port, which shadows the field, so the reply returns to
			// where the datagram came from.
			int port = receivePacket.getPort();

			// Every reply carries this fixed two-character string, whatever was received.
			String capitalizedSentence = "00";

			sendData = capitalizedSentence.getBytes();

			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
					IPAddress, port);
			try
			{
				dSocket.send(sendPacket);
			} catch (IOException e)
			{
				e.printStackTrace();
				dSocket.close();
			}
		}
	}


	
	/**
	 * Waits without timeout for incoming data from a client and stores it in a string.
	 *  
	 * @return
	 * Returns the string transmitted by the client or null if a timeout exception occurred.
	 */
	public String receiveStr()
	{
		try
		{
			// Passing 0 keeps whatever timeout the socket already has. On a timeout the exception
			// is printed and null is returned.
			return receiveStr(0);
		} catch (SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Attempts to store incoming data from a client in a string. 
	 *  
	 * @param timeout
	 * The timeout in ms to wait for until exiting the reception routine, 0 keeps the current setting.
	 * @return
	 * Returns the string transmitted by the client.
	 * @throws SocketTimeoutException
	 * When the timeout is exceeded.
	 */
	public String receiveStr(int timeout) throws SocketTimeoutException
	{
		DatagramPacket dp = receivePacket(timeout);
		
		// Only the first getLength bytes are decoded, so a 5-byte datagram in a 512-byte buffer
		// gives 5 bytes of text.
		return new String(dp.getData(), 0, dp.getLength());
	}
	
	
	/**
	 * Is invoked by public methods to receive the packet.
	 *  
	 * @return
	 * Returns the read datagrampacket
	 */
	private DatagramPacket receivePacket() throws SocketTimeoutException
	{
		return receivePacket(0);
	}
	
	
	
	/**
	 * Is invoked by public methods to receive the packet.
	 *  
	 * @return
	 * Returns the received datagrampacket
	 */
	private DatagramPacket receivePacket(int timeout) throws SocketTimeoutException
	{
		byte[] receiveData = new byte[bufferSize];
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		try
		{			
			// The timeout is set only when nonzero and then stays on the socket. After
			// receiveStr(1000), a later receiveStr() also gives up after 1000 ms.
			if (timeout != 0) dSocket.setSoTimeout(timeout);

			dSocket.receive(receivePacket);
		} catch (IOException e1)
		{
			e1.printStackTrace();
			// Timeouts are told apart by class name and rethrown. Any other IOException is only
			// printed, and the unfilled packet is returned.
			if (e1.getClass().toString().contains("SocketTimeoutException"))
			{
				throw new SocketTimeoutException(e1.getMessage());
			}
		}
		
		return receivePacket;
	}

	
	public ClientInfo receiveClientInfo() throws SocketTimeoutException
	{
		return receiveClientInfo(0);
	}


	public ClientInfo receiveClientInfo(int timeout) throws SocketTimeoutException
	{
		try
		{
			DatagramPacket dp = receivePacket(timeout);
			
			// Stores the sender as literal IP text plus port, which sendStr with a ClientInfo
			// turns back into an address.
			return new ClientInfo(getPacketHost(dp), getPacketPort(dp), new String(dp.getData(), 0, dp.getLength()));
		}
		catch (SocketTimeoutException ste)
		{
			throw new SocketTimeoutException(ste.getMessage());
		}
	}


	public String getPacketHost(DatagramPacket packet)
	{
		// getHostAddress returns the literal IP text without a reverse name lookup.
		return packet.getAddress().getHostAddress();
	}


	public int getPacketPort(DatagramPacket packet)
	{
		return packet.getPort();
	}


	public boolean sendToSelf(String s, boolean newLine)
	{
		if (newLine) s += "\n"; 
		
		InetAddress localhost;
		try
		{
			// Resolves the machine's own host name. The packet goes to the port field, which the
			// constructors also bound, so it arrives at this socket.
			localhost = InetAddress.getLocalHost();
			//Send to myself
			byte[] data = s.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(data, data.length, localhost, port);
			dSocket.send(sendPacket);
			
			return true;
			
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return false;
	}


	public void receiveAndSendStr(String s)
	{
		byte[] receiveData = new byte[bufferSize];
		

		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		try
		{
			// Blocks under whatever timeout the socket currently has.
			dSocket.receive(receivePacket);
		} catch (IOException e1)
		{
			e1.printStackTrace();
			dSocket.close();
		}

		byte[] sentence = receivePacket.getData();
		System.out.println("RECEIVED: " + sentence.toString());

		InetAddress IPAddress = receivePacket.getAddress();

		int port = receivePacket.getPort();

		// Replies to the sender's address and source port, without a newline.
		sendStr(s, IPAddress, port, false);
	}


	public void sendStr(String s, InetAddress ip, int port, boolean newLine)
	{
		if (newLine) s += "\n";
		
		byte[] data = s.getBytes();
		DatagramPacket sendPacket = new DatagramPacket(data, data.length, ip, port);

		try
		{
			dSocket.send(sendPacket);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	

	public void sendStr(String s, ClientInfo info, boolean newLine) throws UnknownHostException
	{
		if (newLine) s += "\n";
		
		byte[] data = s.getBytes();
		// getByName parses the stored literal IP text; an UnknownHostException reaches the caller.
		DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(info.clientAddress), info.getClientPort());

		try
		{
			dSocket.send(sendPacket);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	
	public void sendDouble(double d, InetAddress ip, int port, boolean newLine)
	{
		String s = Double.toString(d);
		// The newline is appended here, so false is passed on. For example, 2.5 with newLine sends
		// "2.5\n".
		if (newLine) s += "\n";		
		
		sendStr(s, ip, port, false);
	}
	
	
	public void sendDouble(double d, InetAddress ip, int port)
	{
		sendDouble(d, ip, port, false);
	}


	public void close()
	{
		dSocket.close();
	}


	public boolean isSocketOk()
	{
		// Reports whether the socket has a local bound address.
		return dSocket.getLocalSocketAddress() != null;
	}


	public int getBufferSize()
	{
		return bufferSize;
	}


	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}


	public int getPort()
	{
		return port;
	}


	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * ClientInfo is a non-static inner class, so each instance is created through a
	 * SimpleUDPServer instance.
	 */
	public class ClientInfo
	{
		private String clientAddress;
		private int clientPort;
		private String clientData;
		
		public ClientInfo(String clientAddress, int clientPort, String clientData)
		{
			this.clientAddress = clientAddress;
			this.clientPort = clientPort;
			this.clientData = clientData;
		}
		
		
		public String getClientData()
		{
			return clientData;
		}
		public int getClientPort()
		{
			return clientPort;
		}
		public String getClientAddress()
		{
			return clientAddress;
		}
		
		
		@Override
		public String toString()
		{
			return toString(false);
		}
		
		public String toString(boolean all)
		{
			// With port 5000 and data "hi", the full form is the address followed by ":5000 -->
			// hi"; without all, the data part is left out.
			if (all) return clientAddress + ":" + clientPort + " --> " + clientData;
			else return clientAddress + ":" + clientPort;
		}
	}
	
	
	private static void testReadAndWriteBack()
	{
		// Serves on port 2009; the loop never returns.
		SimpleUDPServer sus = new SimpleUDPServer(2009);
		sus.runReadAndWriteBackLoop();
	}
	
	
	private static void testReadToConsole()
	{
		SimpleUDPServer sus = new SimpleUDPServer(2020);
		
		while (sus.isRunning)
		{
			// A timeout makes receiveStr return null, which is printed as "null". The 500 ms pause
			// limits how often the loop reads.
			String r = sus.receiveStr();
			System.out.println(System.currentTimeMillis() + ": " + r);
			TimeUtility.sleep(500L);
		}
	}
	
}
