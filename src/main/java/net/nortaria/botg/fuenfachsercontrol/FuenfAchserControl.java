/*
 * Builds a gateway from an XML configuration file, runs it on a background thread, and blocks the
 * main thread until that run ends.
 */
package net.nortaria.botg.fuenfachsercontrol;

import net.nortaria.botg.gateway.MyGateway;
import net.nortaria.botg.gateway.MyGatewayXMLBuilder;

public class FuenfAchserControl  {
	
	public static void main(String[] args) throws Exception {
		
		/**
		 * START Configuration using MyXML
		 */

		String configFilePath = "C:\\Users\\Operator\\Desktop\\FuenfAchserControl_v2\\res\\Configuration5Achser.xml" ;
		MyGateway gateway = MyGatewayXMLBuilder.build(configFilePath);
		
		// With false, sinks' sources are resolved by name rather than auto-connected; true logs
		// sampler values each loop; get() rethrows a run's unchecked exception as
		// ExecutionException.
		gateway.start(false, true).get(); 
		
		/**
		 * END Configuration using MyXML
		 */
		
	}
	
}
