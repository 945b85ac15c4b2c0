/*
 * Passes the command-line arguments unchanged to SimpleWebServer.main.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.webserver.SimpleWebServer;

public class UnitTest_SimpleWebServer {

	public static void main(String[] args) {
		test1(args);
	}

	private static void test1(String[] args) {
		SimpleWebServer.main(args);
	}
}
