package net.nortaria.botg.socket;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import net.nortaria.botg.logger.Log;

/**
 * Serves one client at a time: socket holds the last accepted connection.
 */
public class SimpleTCPServer 
{
	private Socket socket = null;
	private ServerSocket srvSocket = null;
	private BufferedReader bufferedReader = null;
	private int port = 2020;
	private int tcpPacketSize = 512; //size of tcp packet, that the server can handle
	private int maxWaitForClientTime = 180000;// 3 minutes in ms
	
	private Log logger = new Log();
	
	public SimpleTCPServer(int port)
	{
		this.port = port;
	}
	
	
	public SimpleTCPServer(int port, int tcpPacketSize)
	{
		this.port = port;
		this.tcpPacketSize = tcpPacketSize;
	}
	
	
	/**
	 * Instantiates the server socket and waits up to maxWaitForClientTime for an incoming connection 
	 * on a given port.
	 * 
	 * @return
	 * Returns true as soon as a connection was established, false if waiting failed or timed out.
	 */
	public boolean initClientConnection()
	{
		try
		{
			srvSocket = new ServerSocket(port);
			logger.log(Log.Level.INFO, "Opened TCP Server Socket on Port " +port);
		}
		catch (IOException e)
		{
			logger.log(e);
			return false;
		}
		
		try
		{
			// 180000 ms is 3 minutes; the accept times out with SocketTimeoutException after that.
			waitForClient(maxWaitForClientTime);
			return true;
		}
		catch (SocketTimeoutException ste)
		{
			logger.log(ste);
		} catch (IOException e)
		{
			logger.log(e);
		}
		
		return false;
	}
	

	private void waitForClient(int maxWaitTime) throws IOException
	{
		// This timeout stays set on the server socket, so it also bounds the accept in the
		// no-argument overload.
		srvSocket.setSoTimeout(maxWaitTime);
		this.socket = this.srvSocket.accept();
		this.bufferedReader = null;
	}
	
	
	private void waitForClient() throws IOException
	{
		this.socket = this.srvSocket.accept();
		this.bufferedReader = null;
	}


	public String receive()
	{		
		char[] buffer = new char[tcpPacketSize];
		String msg = "";
		//Buffered reader with a socket as stream:
		try
		{
			// One reader per client, so what it reads ahead past tcpPacketSize chars is kept for
			// the next call.
			if (bufferedReader == null) bufferedReader = new BufferedReader(
					new InputStreamReader(
					this.socket.getInputStream()));
			// Returns at most tcpPacketSize chars, whatever arrived so far; TCP keeps no message
			// boundaries, so one call may hold part of or several sends.
			int numOfChars = bufferedReader.read(buffer, 0, tcpPacketSize);
			// read returns -1 at end of stream
			if (numOfChars > 0) msg = new String(buffer, 0, numOfChars);
			
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		
		return msg;
	}


	public void send(String msg)
	{
		//Buffered writer with a socket as stream:
		try
		{
			// OutputStreamWriter uses the platform default charset.
			PrintWriter 	printWriter = new PrintWriter(
					new OutputStreamWriter(
					this.socket.getOutputStream()));
			printWriter.print(msg);
			printWriter.flush();
			
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}
	
	public void send(byte [] bytes) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(this.socket.getOutputStream());
		
		dos.write(bytes);
		
	}


	public void close()
	{
		try
		{
			if (this.srvSocket != null) this.srvSocket.close();
			this.socket.close();
		} 
		catch (IOException e) {e.printStackTrace();} 
		catch (NullPointerException npe) {npe.printStackTrace();}
	}


	public boolean isConnected()
	{
		// Throws NullPointerException before initClientConnection succeeded; isConnected stays
		// true after the peer closes, until close is called.
		if (!this.srvSocket.isClosed() && this.socket.isConnected()) return true;
		return false;
	}

}
