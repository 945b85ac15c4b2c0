/*
 * Builds a client for a local simulation OPC DA server with a 100 ms update rate. It subscribes
 * one item as channel ch1 and logs each update.
 */
package net.nortaria.botg.opcda;

import net.nortaria.botg.logger.Log;
import net.nortaria.botg.time.TimeUtility;

public class UnitTest_OPCDA {
	
	private static Log logger = new Log();

	public static void main(String[] args) {
		
		test1();
		
		
	}
	
	public static void test1() {
		
		MyOpcDaClient myOpcDaClient = new MyOpcDaClient("localhost", "Matrikon.OPC.Simulation.1", "Matrikon1", 100);
		myOpcDaClient.setPrintSubscription(true);
		myOpcDaClient.addNewVariable("Random.Real8", "ch1");
		myOpcDaClient.addGroup("group1");
		myOpcDaClient.start();
		
		TimeUtility.sleep(1 * 1000);
		// This endless loop keeps the process alive while the listener logs updates.
		while (true) {
			TimeUtility.sleep(10 * 1000);
			System.out.println("...");
		}
		
	}

}
