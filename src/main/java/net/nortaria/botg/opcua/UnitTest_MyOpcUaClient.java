/*
 * Hand-run driver for the OPC UA client. main calls only test2. testClientReadExample connects to
 * a fixed endpoint, reads a Double and a Boolean, writes 6.0 and false, and rereads the pressure.
 */
package net.nortaria.botg.opcua;

import net.nortaria.botg.logger.Log;

public class UnitTest_MyOpcUaClient {
	
	private static Log logger = new Log();
	
	public static void main( String[] args )
    {

		test2();
		
    }
	
	private static void testClientReadExample(){
		MyOpcUaClient uaClient = new MyOpcUaClient("opc.tcp://192.168.2.107:12686/milo");
		if(uaClient.connect()) {
			logger.log("client connected");
		} else {
			logger.log("client did not connect");
		}
		OpcUaVariable pressureVar = new OpcUaVariable("pressure", 2, "Testbenches/Testbench_1_Achser_Axial_Bearing/Pneumatic_Cylinder/Data/Pressure_bar");
		OpcUaVariable openVar = new OpcUaVariable("open", 2, "Testbenches/Testbench_1_Achser_Axial_Bearing/Pneumatic_Cylinder/Data/OpenClosed");
		double d = uaClient.readDouble(pressureVar);
		uaClient.readBoolean(openVar);
		// Writing 6.0 and then reading again checks the round trip; the second read overwrites d.
		uaClient.writeDouble(pressureVar, 6.0D);
		d = uaClient.readDouble(pressureVar);
		uaClient.writeBoolean(openVar, false);
	}
	
	private static void test2(){
		MyOpcUaBrowsingClient uaClient = new MyOpcUaBrowsingClient("opc.tcp://192.168.2.104:12686/milo");
		uaClient.connect();
		uaClient.getNodesRecursively(null);
	}

}
