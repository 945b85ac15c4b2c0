/*
 * Sends strings to one host and port, fixed when the client is built, over an unconnected
 * DatagramSocket, and reads replies of at most maxBufferSize bytes. Before a string is sent, its
 * encoded length is checked against maxBufferSize. Each receive is trimmed to the real datagram
 * length. All receive methods share the socket's timeout, so a timeout set by
 * sendStrAndWaitForResponse stays in force for later receives. Timeouts are rethrown so callers
 * can tell "no reply" apart from an error, while most other I/O failures are only printed.
 */
package net.nortaria.botg.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SimpleUDPClient
{
	private int port = 0;
	private InetAddress hostAddress = null;
	private DatagramSocket dSocket = null;
	/**
	 * Set from isBound only when the socket is created; if creation fails it keeps its initial
	 * true.
	 */
	private boolean udpClientAlive = true;
	/**MAX_BUFFER_SIZE for incoming and outgoing packets*/
	private int maxBufferSize = 512; 
	
	/**
	 * Sends one handshake string to port 2020, using the two-argument constructor's 2048-byte
	 * buffer.
	 */
	public static void main(String[] args) throws SocketTimeoutException, UDPClientExceptions.UDPClientSmallBufferError
	{
		SimpleUDPClient suc = new SimpleUDPClient("192.168.0.111", 2020);
		suc.sendStr("#HANDSHAKE#START");
	}
	
	
	public SimpleUDPClient(String host, int port, int bufferSize)
	{
		try
		{
			// If the name cannot be resolved, the failure is printed and hostAddress stays null.
			hostAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e1)
		{
			e1.printStackTrace();
		}
		this.port = port;
		maxBufferSize = bufferSize;
		try
		{
			// The no-argument DatagramSocket binds to an ephemeral local port, so a server must
			// reply to the source port it sees in each packet.
			dSocket = new DatagramSocket();
			udpClientAlive = dSocket.isBound();
		} catch (SocketException e)
		{
			e.printStackTrace();
		} 
	}
	

	public SimpleUDPClient(String host, int port)
	{
		// This default is 2048, not the field's initial 512.
		this(host, port, 2048);
	}
		
	
	public void sendDouble(double d)
	{
		
	}
	
	
	public void sendStr(String sendStr, boolean newLine, boolean bufferCheck)  throws UDPClientExceptions.UDPClientSmallBufferError
	{
		if (newLine)
		{
			sendStr += "\n";
		}
		
		// The limit is compared with the encoded byte length after the optional newline is added,
		// not with the character count. With maxBufferSize 4, "abc" plus a newline is 4 bytes and
		// is sent, while "abcd" plus a newline is 5 bytes and throws.
		if (sendStr.getBytes().length <= maxBufferSize)
		{
			byte[] sendBytes = new byte[maxBufferSize];
			// The array is replaced by the getBytes result, so the packet carries exactly the
			// string's bytes rather than a full maxBufferSize block.
			sendBytes = sendStr.getBytes();
			DatagramPacket sendPacket = new DatagramPacket(sendBytes, sendBytes.length , hostAddress, port);
	
			try
			{
				dSocket.send(sendPacket);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			throw new UDPClientExceptions.UDPClientSmallBufferError("the string '" + sendStr + "' exceeds set up buffer limit of " + maxBufferSize + " [B]");
		}
		
	}
	public void sendStr(String sendStr, boolean newLine) throws UDPClientExceptions.UDPClientSmallBufferError
	{
		sendStr(sendStr, newLine, false);
	}
	
	
	public void sendStr(String sendStr) throws UDPClientExceptions.UDPClientSmallBufferError
	{
		sendStr(sendStr, false, false);
	}
	

	public String receiveStr() throws SocketTimeoutException
	{
		String receiveString = "";
		// A datagram longer than this buffer is cut to maxBufferSize bytes by receive.
		byte[] receiveBytes = new byte[maxBufferSize];
		DatagramPacket receivePacket = new DatagramPacket(receiveBytes, receiveBytes.length);
		
		try
		{
			dSocket.receive(receivePacket);
			// getLength bounds the decode to the bytes actually received: a 10-byte datagram in a
			// 2048-byte buffer yields 10 bytes of text. Other I/O errors leave the empty string to
			// be returned.
			receiveString = new String(receivePacket.getData(), 0, receivePacket.getLength());
		}
		catch (SocketTimeoutException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return receiveString;
	}
	
	
	public byte[] receiveBytes() throws SocketTimeoutException
	{
		byte[] receiveBytes = new byte[maxBufferSize];
		DatagramPacket receivePacket = new DatagramPacket(receiveBytes, receiveBytes.length);
		
		try
		{
			dSocket.receive(receivePacket);
			
			// Trims the copy to the datagram length, so a 3-byte reply gives a 3-element array.
			return Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
		}
		catch (SocketTimeoutException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached on any IOException other than a timeout, which is rethrown above.
		return null;
	}
	
	
	/**
	 * Unlike receiveBytes, every IOException, including a timeout, reaches the caller.
	 */
	public byte[] receiveBytes2() throws IOException
	{
		byte[] receiveBytes = new byte[maxBufferSize];
		DatagramPacket receivePacket = new DatagramPacket(receiveBytes, receiveBytes.length);
		
		dSocket.receive(receivePacket);
		
		return Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
		
	}
	
	
	public void setTimeoutLimit(int millis) 
	{
		try
		{
			// A value of 0 makes later receives wait without limit.
			dSocket.setSoTimeout(millis);
		} catch (SocketException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public int getTimeoutLimit()
	{
		try
		{
			return dSocket.getSoTimeout();
		} catch (SocketException e)
		{
			e.printStackTrace();
		}
		// -1 signals that the timeout could not be read.
		return -1;
	}
	
	public String sendStrAndWaitForResponse(String s) throws SocketTimeoutException
	{
		return sendStrAndWaitForResponse(s, 5000);
	}
	
	
	/**
	 * Method sends the given string to the udpServer previously determined and waits
	 * for a reply.
	 * 
	 * @param s
	 * The string to send to the server.
	 * @param timeout
	 * The time in ms after which to exit the reply waiting method with a exception.
	 * 
	 * @return The String reply obtained from the udp server.
	 * @throws SocketTimeoutException 
	 * When the timeout was set and it was reached without receiving a reply from the server.
	 */
	public String sendStrAndWaitForResponse(String s, int timeout) throws SocketTimeoutException
	{
		try
		{
			// If the string is too long, the error is only printed and the method still waits for
			// a reply.
			sendStr(s);
		}
		catch (UDPClientExceptions.UDPClientSmallBufferError e1)
		{
			e1.printStackTrace();
		}
		String receivedString = "";
		try
		{
			dSocket.setSoTimeout(timeout);
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		} //set timeout in milisecs
			
		// Uses the timeout just set; it stays on the socket for later receives.
		receivedString = receiveStr();
		
		return receivedString;
	}
	
	
	public void sendUserInputAndGetServerResponse()
	{
		// Blocks for one line of standard input, then for the reply. A receive timeout is an
		// IOException, so it is printed by the first catch.
		BufferedReader inFromUser = new BufferedReader(new InputStreamReader(System.in));
		
		String sendString = "";
		
		try
		{
			sendString = inFromUser.readLine();
			sendStr(sendString);
			
			System.out.println("FROM SERVER:" + receiveStr());
			
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (UDPClientExceptions.UDPClientSmallBufferError e)
		{
			e.printStackTrace();
		}
	
	}


	public void close()
	{
		dSocket.close();
	}
	
	
	public boolean isUdpClientAlive() {
		return udpClientAlive;
	}



	/**
	 * Container class for every UDPClientException
	 */
	public static class UDPClientExceptions
	{
		/**
		 * Thrown by sendStr when the encoded string, with its optional newline, exceeds
		 * maxBufferSize.
		 */
		public static class UDPClientSmallBufferError extends Exception
		{
			private static final long serialVersionUID = 1L;
			public UDPClientSmallBufferError(String message)
			{
				super(message);
			}
		}
	}
}
