/*
 * Builds a SimpleWebSocketServer for "localhost" on port 4040 and calls run; an
 * UnknownHostException propagates out of main.
 */
package net.nortaria.botg.testing;

import java.net.UnknownHostException;

import net.nortaria.botg.websocket.SimpleWebSocketServer;

public class UnitTest_SimpleWebSocketServer {

	public static void main(String[] args) throws UnknownHostException {

		test1();

	}

	private static void test1() throws UnknownHostException {
		SimpleWebSocketServer swss = new SimpleWebSocketServer("localhost", 4040);

		swss.run();
	}
}
