/*
 * Starts a SimpleHttpServer on port 4040 with run, then calls TimeUtility.sleep with 10000000.
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.http.SimpleHttpServer;
import net.nortaria.botg.time.TimeUtility;

public class UnitTest_SimpleHttpServer {

	public static void main(String[] args) {
		test1();
	}

	private static void test1() {
		SimpleHttpServer server = new SimpleHttpServer(4040);
		server.run();
		
		TimeUtility.sleep(10000000L);
	}
}
