/*
 * Stand-in for the USB-DUX measurement server (a device host) that dux.MyUSBDUX,
 * MyUSBDUXDataSource and MyUSBDUXDataSource2 talk to over TCP. The README names it.
 */
package duxserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one client at a time. Commands are "#HANDSHAKE#SET_PARAM:N=..|CH=..|SR=..",
 * "#HANDSHAKE#SEND_DATA" (N samples per channel), "#HANDSHAKE#LOOP_DATA" (blocks of N samples per
 * channel until SHUTDOWN) and "#HANDSHAKE#SHUTDOWN". Samples are unsigned 16 bit values of a
 * 50 Hz sine around 32768, each sent low byte first, the order the clients switch back.
 */
public class DuxServer implements Runnable {

	private static final String HANDSHAKE = "#HANDSHAKE#";

	private final ServerSocket serverSocket;
	private volatile long numberOfSamples = 1000;
	private volatile int numberOfChannels = 1;
	private volatile int sampleRate = 10000;
	private volatile boolean looping = false;
	private long sampleIndex = 0;

	/**
	 * Usage: DuxServer [port], default 2020, on 127.0.0.1.
	 */
	public static void main(String[] args) throws IOException {
		DuxServer server = new DuxServer(args.length > 0 ? Integer.parseInt(args[0]) : 2020);
		System.out.println("DUX stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}

	public DuxServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket client = serverSocket.accept()) {
				serve(client);
			} catch (IOException e) {
				if (!serverSocket.isClosed()) System.out.println("DUX stand-in: " + e.getMessage());
			}
		}
	}

	private void serve(Socket client) throws IOException {
		InputStream in = client.getInputStream();
		OutputStream out = client.getOutputStream();
		byte[] chunk = new byte[1024];
		int read;
		while ((read = in.read(chunk)) > 0) {
			for (String command : new String(chunk, 0, read, StandardCharsets.US_ASCII).split(HANDSHAKE)) {
				if (!command.isEmpty() && !execute(command.trim(), out)) {
					return;
				}
			}
		}
	}

	/**
	 * False once the client asked to shut down.
	 */
	private boolean execute(String command, OutputStream out) throws IOException {
		System.out.println("DUX stand-in received " + HANDSHAKE + command);
		if (command.startsWith("SET_PARAM:")) {
			String[] parameter = command.substring("SET_PARAM:".length()).split("=");
			switch (parameter[0]) {
				case "N": numberOfSamples = Long.parseLong(parameter[1]); break;
				case "CH": numberOfChannels = Integer.parseInt(parameter[1]); break;
				case "SR": sampleRate = Integer.parseInt(parameter[1]); break;
				default: System.out.println("DUX stand-in: unknown parameter " + parameter[0]);
			}
		} else if (command.equals("SEND_DATA")) {
			sendSamples(out);
		} else if (command.equals("LOOP_DATA")) {
			looping = true;
			Thread loop = new Thread(() -> {
				try {
					while (looping) sendSamples(out);
				} catch (IOException e) {
					looping = false;
				}
			}, "DUX stand-in loop");
			loop.setDaemon(true);
			loop.start();
		} else if (command.equals("SHUTDOWN")) {
			looping = false;
			return false;
		} else {
			System.out.println("DUX stand-in: unknown handshake " + command);
		}
		return true;
	}

	private synchronized void sendSamples(OutputStream out) throws IOException {
		long count = numberOfSamples * numberOfChannels;
		byte[] data = new byte[(int) count * 2];
		for (int s = 0; s < count; s++, sampleIndex++) {
			double t = (double) (sampleIndex / numberOfChannels) / sampleRate;
			int value = (int) Math.round(32768 + 16000 * Math.sin(2 * Math.PI * 50 * t));
			data[2 * s] = (byte) value;
			data[2 * s + 1] = (byte) (value >> 8);
		}
		out.write(data);
		out.flush();
	}
}
