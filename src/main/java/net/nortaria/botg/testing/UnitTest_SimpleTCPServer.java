/*
 * Opens a SimpleTCPServer on port 2020 and exits with status 1 if initClientConnection returns
 * false.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.socket.SimpleTCPServer;

public class UnitTest_SimpleTCPServer {

	public static void main(String[] args) {
		test1();
	}

	private static void test1() {
		String received;
		boolean b;

		SimpleTCPServer server = new SimpleTCPServer(2020);
		b = server.initClientConnection();
		if (!b)
			System.exit(1);

		// The loop never ends, so every received string is printed until the process is stopped.
		while (true) {
			received = server.receive();
			System.out.println(received);
		}
	}
}
